package cz.dortedex.cofile;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.AbsListView;
import android.widget.Adapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.jslib.files.FileData;

/** Test helpers for lists of FileData rows: their names, a tap on a row by name. */
public final class Rows {
    private Rows() {}

    public static List<String> names(AbsListView list) {
        List<String> names = new ArrayList<>();
        Adapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) names.add(((FileData) a.getItem(i)).getName());
        return names;
    }

    public static void tap(AbsListView list, String name) {
        int i = names(list).indexOf(name);
        if (i < 0) throw new AssertionError(name + " not in " + names(list));
        list.performItemClick(null, i, i);
    }

    public static FileData row(AbsListView list, String name) {
        return (FileData) list.getAdapter().getItem(names(list).indexOf(name));
    }

    public static Fragment shown(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
    }

    /** Starts a screen with the intent the app sent, as Android would. */
    public static <T extends Activity> T start(Class<T> cls, Intent sent) {
        return Robolectric.buildActivity(cls, new Intent(sent).setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    /** MainActivity with the "param_file" extra, as FileUtilsEx.openFileEx sends a .zip. */
    public static MainActivity mainWithFile(String path) {
        Jobs.grantStorage();
        return Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("param_file", path)).setup().get();
    }
}
