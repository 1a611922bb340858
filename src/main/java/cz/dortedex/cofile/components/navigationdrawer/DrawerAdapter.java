/*
 * Builds the rows of a navigation drawer list from DrawerItem entries, choosing one of three
 * layouts per entry by its item type: a section header, a plain item with an icon left of its
 * title, or a menu block. The menu block wires four shortcut rows to one shared listener, which
 * reports the clicked view's id through OnButtonClicked. It also hosts a favorites grid whose
 * visibility is toggled with an arrow animation and remembered in default SharedPreferences under
 * "show_favorite_list". The grid takes whatever adapter is in the public favoriteAdapter field
 * when the menu row is built, and grid taps go out through OnFavoriteClicked.
 */
package cz.dortedex.cofile.components.navigationdrawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dortedex.cofile.R;
import cz.dortedex.cofile.adapters.FavoriteAdapter;
import cz.dortedex.jslib.components.AnimationShowHide;
import cz.dortedex.jslib.components.navigationdrawer.DrawerItem;
import cz.dortedex.jslib.utils.PrefUtils;

import java.util.List;

public class DrawerAdapter extends ArrayAdapter<DrawerItem> {

    /**
     * Handling the click of the buttons.
     */
    public interface OnButtonClicked {
        public void buttonClick(int button);
    }

    /**
     * Receives the id that the favorites grid reports for the tapped cell, not the cell's
     * position, whatever the parameter is called.
     */
    public interface OnFavoriteClicked {
        public void favoriteClick(int position);
    }
	private Context context;
	private LayoutInflater inflater;
	/**
	 * The same list is handed to the ArrayAdapter superclass, and getView reads entries from it by
	 * position.
	 */
	private List<DrawerItem> drawerItemList;
	private int layoutID;
    private OnButtonClicked mButtonClicked;
    private OnFavoriteClicked mFavoriteClicked;
	/**
	 * Default SharedPreferences, holding the favorites-grid visibility flag that getMenuView reads
	 * and writes.
	 */
	private SharedPreferences preference;
    /**
     * Must be assigned before the menu row is built for the favorites grid to get an adapter; an
     * assignment made later reaches only rows built after it.
     */
    public FavoriteAdapter favoriteAdapter;


    /**
     * Both listeners are called without null checks, so callers should pass non-null
     * implementations whenever a menu row or a shortcut row can be tapped.
     */
    public DrawerAdapter(Context context, int layoutResID, List<DrawerItem> listItems, OnButtonClicked buttonClicked, OnFavoriteClicked favoriteClicked) {
		super(context, layoutResID, listItems);
		this.context = context;
		drawerItemList = listItems;
		layoutID = layoutResID;
        mButtonClicked = buttonClicked;
        mFavoriteClicked = favoriteClicked;
		inflater = LayoutInflater.from(context);
		preference = PreferenceManager.getDefaultSharedPreferences(context);

    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every type other than section and menu, including unknown values, falls through to the
		// plain item layout.
		DrawerItem drawerItem = drawerItemList.get(position);
		View view;

		// Item type 1 is a section header, 3 is the menu block.
		if (drawerItem.getItemType() == DrawerItem.ITEM_TYPE_SECTION) {
			view = getSectionView(convertView, parent, drawerItem);
		} else if (drawerItem.getItemType() == DrawerItem.ITEM_TYPE_MENU) {
            view = getMenuView(convertView, parent, drawerItem);
        } else {
			view = getItemView(convertView, parent, drawerItem);
		}
		
		return view;
	}

	public View getSectionView(View convertView, ViewGroup parent,
			DrawerItem drawerItem) {
		// Inflates a fresh view on every call; convertView is not reused, so each bind builds a
		// new row.
		View view = inflater.inflate(R.layout.comp_navigation_drawer_section, parent, false);
		DrawerItemHolder drawerHolder = new DrawerItemHolder();
		drawerHolder.headerTitle = (TextView) view
				.findViewById(R.id.headerTitle);
		drawerHolder.headerTitle.setText(drawerItem.getTitle());
		
		return view;
	}

	public View getItemView(View convertView, ViewGroup parent,
			DrawerItem drawerItem) {
		View view = inflater.inflate(R.layout.comp_navigation_drawer_item, parent, false);
		DrawerItemHolder drawerHolder = new DrawerItemHolder();
		drawerHolder.itemTitle = (TextView) view
				.findViewById(R.id.itemTitle);
		// Places the entry's image resource as the left compound drawable of the title; 0 for the
		// other three sides means no drawable there.
		drawerHolder.itemTitle.setCompoundDrawablesWithIntrinsicBounds(
				drawerItem.getImgResID(), 0, 0, 0);
		drawerHolder.itemTitle.setText(drawerItem.getTitle());
		
		return view;
	}

    public View getMenuView(View convertView, ViewGroup parent,
                           DrawerItem drawerItem) {
        View view = inflater.inflate(R.layout.comp_navigation_drawer_menu, parent, false);
        LinearLayout linearLayoutShowDirHome = (LinearLayout)view.findViewById(R.id.linearLayoutShowDirHome);
        LinearLayout linearLayoutShowDirNet = (LinearLayout)view.findViewById(R.id.linearLayoutShowNet);
        LinearLayout linearLayoutShowDirFtp = (LinearLayout)view.findViewById(R.id.linearLayoutShowFtp);
        LinearLayout linearLayoutShowDirGDrive = (LinearLayout)view.findViewById(R.id.linearLayoutShowGDrive);

        // All four rows share btnListener, which forwards the row's view id, so the receiver tells
        // them apart by their R.id values.
        linearLayoutShowDirHome.setOnClickListener(btnListener);
        linearLayoutShowDirNet.setOnClickListener(btnListener);
        linearLayoutShowDirFtp.setOnClickListener(btnListener);
        linearLayoutShowDirGDrive.setOnClickListener(btnListener);

        final RelativeLayout relativeLayoutShowHide = (RelativeLayout)view.findViewById(R.id.relativeLayoutShowHide);
        final ImageView imageViewShowHide = (ImageView)view.findViewById(R.id.imageViewShowHide);
        final GridView gridViewBookmark = (GridView)view.findViewById(R.id.gridViewBookmark);

        // A missing preference defaults to 1, so the grid is shown on first run, and only a stored
        // 0 hides it. The arrow image is set to match, so it shows which way the next tap will
        // move the grid.
        if (preference.getInt("show_favorite_list", 1) == 0){
            gridViewBookmark.setVisibility(View.GONE);
            imageViewShowHide.setImageResource(R.drawable.ic_arrow_open_b);
        }else{
            gridViewBookmark.setVisibility(View.VISIBLE);
            imageViewShowHide.setImageResource(R.drawable.ic_arrow_close_b);
        }

        relativeLayoutShowHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility is sampled before the toggle starts. This captured value drives both
                // the icon chosen when the animation ends and the hide-or-show branch below.
                final Boolean isVisible = (gridViewBookmark.getVisibility() == View.VISIBLE) ? true : false;

                // Clearing any static rotation makes the spin start from the upright icon. The
                // spin turns the arrow 0 to 180 degrees about its centre in 500 ms at constant
                // speed, and when it ends the image is swapped for the resource that matches the
                // new state.
                imageViewShowHide.setRotation(0);
                Animation animationRotate = new RotateAnimation(0,180,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                animationRotate.setInterpolator(new LinearInterpolator());
                animationRotate.setRepeatCount(0);
                animationRotate.setDuration(500);
                imageViewShowHide.startAnimation(animationRotate);

                animationRotate.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (isVisible) {
                            imageViewShowHide.setImageResource(R.drawable.ic_arrow_open_b);
                        } else {
                            imageViewShowHide.setImageResource(R.drawable.ic_arrow_close_b);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // The new state is written as 0 or 1 at once, so the next getMenuView call
                // restores it even if the row is rebuilt during the animation.
                if (isVisible) {
                    AnimationShowHide.hideView(context, gridViewBookmark);
                    PrefUtils.writePrefInt(preference, "show_favorite_list", 0);
                } else {
                    AnimationShowHide.showView(context, gridViewBookmark);
                    PrefUtils.writePrefInt(preference, "show_favorite_list", 1);
                }
            }
        });
        if (favoriteAdapter != null) {
            gridViewBookmark.setAdapter(favoriteAdapter);
        }
        gridViewBookmark.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the grid adapter's item id, narrowed to int, rather than the tapped
                // position.
                mFavoriteClicked.favoriteClick((int) id);
            }
        });

        return view;
    }


	private static class DrawerItemHolder {
		TextView itemTitle;
		TextView headerTitle;
	}

    /**
     * Click handler.
     */
    View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // view.getId() is the R.id of the tapped row, for example R.id.linearLayoutShowFtp for
            // the FTP row.
            mButtonClicked.buttonClick(view.getId());
        }
    };
}
