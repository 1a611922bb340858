package cz.dortedex.cofile;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.jslib.crypt.CryptText;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for the SMB tests: a folder of its own in the Samba share that scripts/smb-start.sh serves
 * on 127.0.0.1 (share "share", user cofile), computers saved in the app's database, and the drawer.
 */
public final class SmbShare {
    public static final String HOST = "127.0.0.1";
    public static final String USER = "cofile";
    public static final String PASS = "cofile-pass";
    public static final File ROOT = new File(System.getenv().getOrDefault("SMB_ROOT", "/tmp/cofile-smb"), "share");

    private SmbShare() {}

    /** An empty folder of the share for one test; remove it with {@link #delete(File)}. */
    public static File folder(String name) {
        File f = new File(ROOT, name);
        delete(f);
        f.mkdirs();
        return f;
    }

    public static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /** Saves a computer as ComputerDetailActivity does (password encrypted) and returns its id. */
    public static long computer(String name, String sharedDir, String password) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("computer_name", HOST);
        v.put("domain", "");
        v.put("shared_dir", sharedDir);
        v.put("user_name", USER);
        v.put("user_passw", CryptText.encrypt("cz.dortedex.cofile", null, password));
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(DbContract.CONTENT_URI_INSERT_COMPUTER, v).getLastPathSegment());
    }

    /** Opens the first computer of the list (ComputerListFragment) in a share list. */
    public static void openRow(MainActivity activity) {
        ListView computers = activity.findViewById(R.id.profileList);
        shadowOf(computers).populateItems();
        computers.getChildAt(0).findViewById(R.id.imageViewOpenFileChooser).performClick();
    }

    /** Presses the positive button of the latest dialog; its listener runs through the main looper. */
    public static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks rows as a long press does, then clicks an item of the action mode it starts. */
    public static void actionMode(AbsListView list, int itemId, int... positions) {
        for (int p : positions) list.setItemChecked(p, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        AbsListView.MultiChoiceModeListener callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(itemId));
    }

    /** Clicks a button of the drawer's menu block (linearLayoutShowNet, ...). */
    public static void drawerButton(MainActivity activity, int id) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        View menu = drawer.getAdapter().getView(0, null, drawer);
        menu.findViewById(id).performClick();
    }
}
