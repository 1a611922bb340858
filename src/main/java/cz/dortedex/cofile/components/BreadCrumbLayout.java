package cz.dortedex.cofile.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal bread crumbs of the current folder. The first view shows the title (the prefix of the
 * list: "", "LAN: ", "FTP: " ...), then one clickable view per folder of the path; each of these
 * crumbs holds the path up to its folder. A tapped crumb is handed to the callback with its index;
 * a tapped title is handed with index -1 (the caller treats it as Back).
 */
public class BreadCrumbLayout extends LinearLayout {

    /**
     * Called when a crumb (or, with index -1, the title) is tapped.
     */
    public interface SelectionCallback {
        void onCrumbSelection(Crumb crumb, int index);
    }

    private final List<Crumb> crumbs = new ArrayList<Crumb>();
    private final List<TextView> crumbViews = new ArrayList<TextView>();
    private TextView titleView;
    private Crumb titleCrumb;
    private int activeIndex = -1;
    private SelectionCallback callback;

    public BreadCrumbLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        titleView = createTextView();
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setVisibility(GONE);
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCrumbSelection(titleCrumb, -1);
                }
            }
        });
        addView(titleView);
    }

    public void setCallback(SelectionCallback callback) {
        this.callback = callback;
    }

    /**
     * Index of the active crumb, -1 when there is none.
     */
    public int getActiveIndex() {
        return activeIndex;
    }

    public Crumb getCrumb(int index) {
        return crumbs.get(index);
    }

    /**
     * Makes the crumb's path the active one. With forceRecreate (or a path not shown yet) the
     * crumbs are built again from the crumb's title and path; otherwise the crumb already shown
     * for that path becomes active and the deeper ones stay, so the user can go forward again.
     */
    public void switchPath(Crumb crumb, boolean forceRecreate, boolean userAction) {
        if (!forceRecreate) {
            int index = indexOfPath(crumb.getPath());
            if (index > -1) {
                setActive(index);
                return;
            }
        }

        // title
        titleCrumb = crumb;
        String title = crumb.getTitle();
        titleView.setText(title);
        titleView.setVisibility(title.length() == 0 ? GONE : VISIBLE);

        // one crumb per folder
        for (TextView view : crumbViews) {
            removeView(view);
        }
        crumbViews.clear();
        crumbs.clear();
        activeIndex = -1;

        String path = crumb.getPath();
        if (path == null) {
            return;
        }
        boolean absolute = path.startsWith("/");
        StringBuilder current = new StringBuilder(absolute ? "/" : "");
        for (String part : path.split("/")) {
            if (part.length() == 0) {
                continue;
            }
            if (current.length() > 0 && current.charAt(current.length() - 1) != '/') {
                current.append('/');
            }
            current.append(part);
            addCrumb(new Crumb(getContext(), current.toString(), part), absolute || !crumbs.isEmpty());
        }
        setActive(crumbs.size() - 1);
    }

    private void addCrumb(final Crumb crumb, boolean withSlash) {
        final int index = crumbs.size();
        TextView view = createTextView();
        view.setText((withSlash ? "/" : "") + crumb.getTitle());
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCrumbSelection(crumb, index);
                }
            }
        });
        crumbs.add(crumb);
        crumbViews.add(view);
        addView(view);
    }

    private int indexOfPath(String path) {
        if (path == null) {
            return -1;
        }
        String wanted = trimSlash(path);
        for (int i = 0; i < crumbs.size(); i++) {
            if (trimSlash(crumbs.get(i).getPath()).equals(wanted)) {
                return i;
            }
        }
        return -1;
    }

    private static String trimSlash(String path) {
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * The active crumb is bold, the others are dimmed.
     */
    private void setActive(int index) {
        activeIndex = index;
        for (int i = 0; i < crumbViews.size(); i++) {
            TextView view = crumbViews.get(i);
            boolean active = (i == index);
            view.setTypeface(active ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            view.setAlpha(active ? 1f : 0.7f);
        }
    }

    private TextView createTextView() {
        TextView view = new TextView(getContext());
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setSingleLine(true);
        view.setClickable(true);
        view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return view;
    }
}
