/*
 * Data holder for one navigation drawer row: an id, a title, an image resource id and a type code
 * from the ITEM_TYPE constants. Constructors that take no type make a section, except the
 * id/title/image constructor, which makes a regular item.
 */
package cz.dortedex.jslib.components.navigationdrawer;

/**
 * Drawer navigation item
 *
 */
public class DrawerItem {

    public static final int ITEM_TYPE_HEADER = 0;
    public static final int ITEM_TYPE_SECTION = 1;
    public static final int ITEM_TYPE_ITEM = 2;
    public static final int ITEM_TYPE_MENU = 3;
    public static final int ITEM_TYPE_GROUPS = 4;

    int id;
    /**
     * Every constructor overwrites this initial 0, so a header only arises when a caller passes
     * that type explicitly.
     */
    int itemType = 0;
    String title;
    int imgResID;

    public DrawerItem()
    {
        itemType = ITEM_TYPE_SECTION;
    }

    public DrawerItem(int itemType)
    {
        this.itemType = itemType;
    }

    public DrawerItem(String title)
    {
        this.title = title;
        itemType = ITEM_TYPE_SECTION;
    }

    public DrawerItem(int id, String title, int imgResID)
    {
        this.id = id;
        this.title = title;
        this.imgResID = imgResID;
        itemType = ITEM_TYPE_ITEM;
    }

    public DrawerItem(int id, String title, int imgResID, int itemType)
    {
        this.id = id;
        this.title = title;
        this.imgResID = imgResID;
        this.itemType = itemType;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
    public int getItemType() {return itemType;}
    public int getImgResID() {return imgResID;}
}
