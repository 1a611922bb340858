package cz.dortedex.cofile.activity;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.jslib.files.FileData;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheGivenFolderAndListsItsEntries() throws Exception {
        File home = Jobs.dir("Start");
        Jobs.dir("Start", "Photos");
        Jobs.file(home, "b.txt", "bb");
        Jobs.file(home, "a.txt", "a");
        MainActivity activity = Jobs.startOn(home);
        final ListView list = activity.findViewById(R.id.listViewDir);
        Jobs.waitFor(() -> Jobs.count(list.getAdapter()) == 3);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) names.add(((FileData) list.getAdapter().getItem(i)).getName());
        assertEquals("[Photos, a.txt, b.txt]", names.toString());
    }
}
