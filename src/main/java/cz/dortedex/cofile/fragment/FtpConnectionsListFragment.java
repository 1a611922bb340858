/*
 * Lists stored FTP connections from the content provider, ordered by name, with add, open and
 * delete. The add action and a row tap both open the connection detail screen for a result, and
 * the list reloads on return. A long press starts a multi-select action mode backed by the
 * adapter's selection. Deleting asks for confirmation, removes each chosen row by id and reloads.
 * Each reload creates a fresh cursor and adapter and shows either the list or the no-data text.
 * The DirInterface methods do nothing here.
 */
package cz.dortedex.cofile.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dortedex.cofile.DbAdapter;
import cz.dortedex.cofile.DbContract;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.FtpConnectionDetailActivity;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.adapters.FTPConnectionsAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * ftp connections manager with list of ftp connections screen
 * 
 */
public class FtpConnectionsListFragment extends Fragment implements DirInterface {

	/**
	 * for ending activity
	 */
	private static final int ACTIVITY_CREATE = 0;
	/**
	 * Request code for editing a connection; it leads to the same reload as ACTIVITY_CREATE.
	 */
	private static final int ACTIVITY_EDIT = 1;

	/**
	 * id of delete menu item
	 */
	private static final int DELETE_ID = Menu.FIRST;
	/**
	 * list view with all ftp connections
	 */
	private ListView listView;
	/**
	 * text view wich says no data found
	 */
	private TextView textViewDataFound;
	/**
	 * list adapter to display ftp connections
	 */
	FTPConnectionsAdapter adapter;

	/**
	 * view for fragment
	 */
	private View mainView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Required for onCreateOptionsMenu to be called, which adds the add action.
		setHasOptionsMenu(true);
		mainView = inflater.inflate(cz.dortedex.cofile.R.layout.fragment_ftp_connections_list,
				container, false);
		// Binds the views that loadData writes to, so it must run first.
		initComponents();
		loadData();

		// Only a MainActivity host gets its title updated to the connections title.
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity())
					.updateFolderName(getString(cz.dortedex.cofile.R.string.title_activity_ftp_connections));
		}
		return mainView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.ftp_connections, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.action_add:
			Intent i = new Intent(getActivity(),
					FtpConnectionDetailActivity.class);
			// Starts the detail screen with no "_id" extra, unlike the row click, which passes
			// one.
			startActivityForResult(i, ACTIVITY_CREATE);
			break;
		}
		;

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any result, including a cancel, triggers a fresh query for both request codes.
		switch (requestCode) {
		case ACTIVITY_CREATE:
		case ACTIVITY_EDIT:
			loadData();
			break;
		default:
			break;
		}
	}

	private void initComponents() {
		listView = (ListView) mainView.findViewById(R.id.profileList);
		textViewDataFound = (TextView) mainView
				.findViewById(R.id.textViewDataFound);

		// With this mode a long press starts the action mode set up below.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				Long id = adapter.getItemId(position);
				Intent i = new Intent(getActivity(),
						FtpConnectionDetailActivity.class);
				i.putExtra("_id", id);
				startActivityForResult(i, ACTIVITY_EDIT);
			}
		});
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			private int nr = 0;

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Selection marks are cleared whenever the action mode ends, by any route.
				adapter.clearSelection();
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				nr = 0;
				menu.add(0, DELETE_ID, 0, R.string.action_delete);
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Captured before clearSelection below, because the dialog's yes handler reads
				// them only later.
				final Set<Integer> positions = adapter
						.getCurrentCheckedPosition();
				switch (item.getItemId()) {
				case DELETE_ID:
					nr = 0;
					adapter.clearSelection();
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.app_name)
							.setMessage(R.string.confirm_delete)
							.setPositiveButton(
									R.string.default_buttons_yes,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Row ids are collected before deleting, because each
											// deleteItem reloads and swaps the adapter, and the
											// stored positions would then refer to the new cursor.
											// With positions 1 and 3 checked, both ids are read
											// before the first row is removed.
											List<Long> idsToDel = new ArrayList<Long>();
											for (Integer pos : positions) {
												Long id = adapter
														.getItemId(pos);
												idsToDel.add(id);
											}
											for (Long idDel : idsToDel) {
												deleteItem(idDel);
											}
											loadData();
										}
									})
							.setNegativeButton(R.string.default_buttons_no,
									null).show();
					// The action mode ends now; the rows are only removed if yes is pressed in the
					// dialog.
					mode.finish();
					adapter.clearSelection();
					break;
				}
				return false;
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode,
					int position, long id, boolean checked) {
				// The count returned by the adapter drives the "selected" title, and when it
				// reaches zero the mode is finished.
				nr = adapter.updateSelection(position, checked);
				mode.setTitle(getString(R.string.panel_bar_selected, nr));
				if (nr == 0) {
					mode.finish();
					adapter.clearSelection();
				}
			}
		});
	}

	/**
	 * load ftp connections for displaying in list
	 */
	private void loadData() {
		// Queries every FTP connection row, with no filter, sorted by the name column.
		Cursor groupCursor = getActivity().getContentResolver()
				.query(DbContract.CONTENT_URI_SELECT_FTP, DbAdapter.colsFtp,
						null, null, "name");
		String[] from = new String[] { "name" };
		int[] to = new int[] { R.id.textViewName };
		// Hands the cursor's lifecycle to the activity instead of closing it here.
		getActivity().startManagingCursor(groupCursor);
		// A new adapter on every call drops any previous selection state; "name" is shown in
		// textViewName, and the fragment is passed in twice.
		adapter = new FTPConnectionsAdapter(this,
				cz.dortedex.cofile.R.layout.comp_ftp_connection_list_item_row, groupCursor, from,
				to, 0, this, true);
		listView.setAdapter(adapter);
		// An empty result hides the list and shows the no-data text.
		if (groupCursor.getCount() == 0) {
			textViewDataFound.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			textViewDataFound.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	public void deleteItem(Long rowId) {
		// Removes the row with this _id through the provider and reloads right away, so deleting n
		// rows reloads n times before the caller's final reload.
		getActivity().getContentResolver().delete(
				DbContract.CONTENT_URI_DELETE_FTP,
				"_id = " + rowId, null);
		loadData();
	}

	/**
	 * The directory calls from DirInterface have no effect on this screen.
	 */
	@Override
	public void loadData(String dir) {
	}

	@Override
	public void addDir() {
	}

	@Override
	public Boolean goParent() {
		return false;
	}

	@Override
	public void pasteFromClipBoard() {
	}

}
