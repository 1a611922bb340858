package cz.dortedex.cofile.components;

import android.content.Context;

/**
 * One crumb of BreadCrumbLayout: a path and the text shown for it. The crumb handed to
 * BreadCrumbLayout.switchPath carries the whole path and, as title, the prefix of the list
 * ("", "LAN: ", "FTP: ", an archive name ...); the crumbs built from it carry the path up to one
 * folder and that folder's name.
 */
public class Crumb {

    private final String path;
    private final String title;

    /**
     * The context is taken for symmetry with the views; the crumb itself needs nothing from it.
     */
    public Crumb(Context context, String path, String title) {
        this.path = path;
        this.title = title;
    }

    /**
     * Path of this crumb; null when there is none.
     */
    public String getPath() {
        return path;
    }

    /**
     * Text of this crumb, never null.
     */
    public String getTitle() {
        return title == null ? "" : title;
    }
}
