package cz.dortedex.cofile.picker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Browses the folders and files under an initial path and lets the user tap one file. Its own
 * OK and Cancel buttons (button_dialog_file_ok, button_dialog_file_cancel) are wired by the
 * activity that hosts it (PickerActivity).
 */
public class FileDialogView extends LinearLayout {

    private TextView textViewPath;
    private ListView listViewFiles;

    /**
     * Kept as the caller sets it; this view picks one file whatever the mode.
     */
    private int fileMode = 0;
    private Activity activity = null;

    private String initialPath = "/";
    private File currentFolder = null;

    /**
     * The entries shown, folders first, in list order.
     */
    private final ArrayList<File> files = new ArrayList<File>();
    private final ArrayList<File> selectedFiles = new ArrayList<File>();

    public FileDialogView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LayoutInflater.from(context).inflate(R.layout.comp_file_dialog_view, this, true);

        textViewPath = (TextView) findViewById(R.id.textViewDialogFilePath);
        listViewFiles = (ListView) findViewById(R.id.listViewDialogFile);
        listViewFiles.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listViewFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final File file = files.get(position);
                if (file.isDirectory()) {
                    currentFolder = file;
                    openFolder();
                } else {
                    // One file at a time: a new tap replaces the previous choice.
                    selectedFiles.clear();
                    selectedFiles.add(file);
                    listViewFiles.setItemChecked(position, true);
                    textViewPath.setText(file.getAbsolutePath());
                }
            }
        });
    }

    public void setFileMode(final int fileMode) {
        this.fileMode = fileMode;
    }

    /**
     * The folder shown first and the top of the Back walk.
     */
    public void setInitialPath(final String initialPath) {
        this.initialPath = initialPath;
        this.currentFolder = new File(initialPath);
    }

    /**
     * The hosting activity; the rows are built with its context (and theme).
     */
    public void setActivity(final Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the current folder: its folders, then its files, each sorted by name. Hidden entries
     * show only with the "show hidden files" setting. The file choice is cleared.
     */
    public void openFolder() {
        if (currentFolder == null) {
            currentFolder = new File(initialPath);
        }

        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getContext());
        final boolean showHiddenFiles = preference.getBoolean(Const.SETTINGS_SHOW_HIDDEN_FILES, false);

        final ArrayList<File> listDir = new ArrayList<File>();
        final ArrayList<File> listFiles = new ArrayList<File>();
        // null when the folder cannot be read: it is shown empty.
        final File[] children = currentFolder.listFiles();
        if (children != null) {
            for (final File child : children) {
                if (!showHiddenFiles && child.getName().startsWith(".")) {
                    continue;
                }
                if (child.isDirectory()) {
                    listDir.add(child);
                } else {
                    listFiles.add(child);
                }
            }
        }
        final Comparator<File> byName = new Comparator<File>() {
            @Override
            public int compare(final File lhs, final File rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        };
        Collections.sort(listDir, byName);
        Collections.sort(listFiles, byName);

        files.clear();
        files.addAll(listDir);
        files.addAll(listFiles);
        selectedFiles.clear();

        final ArrayList<String> names = new ArrayList<String>();
        for (final File file : files) {
            // A trailing slash marks a folder.
            names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }

        final Context context = (activity != null) ? activity : getContext();
        listViewFiles.clearChoices();
        listViewFiles.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_activated_1, names));
        textViewPath.setText(currentFolder.getAbsolutePath());
    }

    /**
     * The file tapped in the current folder; empty until one is.
     */
    public ArrayList<File> getSelectedFiles() {
        return new ArrayList<File>(selectedFiles);
    }

    /**
     * Goes one folder up and shows it. False, without a change, at the initial path (or at the
     * file system root), so the caller can close.
     */
    public boolean back2ParentLevel() {
        if (currentFolder == null) {
            return false;
        }
        final File parent = currentFolder.getAbsoluteFile().getParentFile();
        if ((parent == null) || currentFolder.getAbsolutePath().equals(new File(initialPath).getAbsolutePath())) {
            return false;
        }
        currentFolder = parent;
        openFolder();
        return true;
    }
}
