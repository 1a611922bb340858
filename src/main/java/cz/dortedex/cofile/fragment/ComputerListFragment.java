/*
 * Lists saved computers from the content provider, sorted by name, and lets the user add, open or
 * delete them. Adding and tapping a row both start the computer detail screen for a result, and
 * any return from it reloads the list. A long press starts a multi-select action mode whose
 * checked rows are tracked in the adapter. Delete asks for confirmation, then removes each chosen
 * row by id. Every reload builds a new cursor and adapter and switches between the list and a
 * no-data text. The DirInterface calls do nothing here.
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
import cz.dortedex.cofile.activity.ComputerDetailActivity;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.adapters.ComputersAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * computer manager with list of computers screen
 * 
 */
public class ComputerListFragment extends Fragment implements DirInterface {

	/**
	 * for ending activity
	 */
	private static final int ACTIVITY_CREATE = 0;
	/**
	 * Request code for opening an existing row; onActivityResult handles it the same way as
	 * ACTIVITY_CREATE.
	 */
	private static final int ACTIVITY_EDIT = 1;

	/**
	 * id of delete menu item
	 */
	private static final int DELETE_ID = Menu.FIRST;
	/**
	 * list view with all computers
	 */
	private ListView listView;
	/**
	 * text view wich says no data found
	 */
	private TextView textViewDataFound;
	/**
	 * list adapter to display computers
	 */
	ComputersAdapter adapter;

	/**
	 * view for fragment
	 */
	private View mainView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this call onCreateOptionsMenu is not invoked, so the add action would not
		// appear.
		setHasOptionsMenu(true);
		mainView = inflater.inflate(cz.dortedex.cofile.R.layout.fragment_computer_list,
				container, false);
		// Views must be bound before loadData, which writes to listView and textViewDataFound.
		initComponents();
		loadData();

		// The title is only set when the host is MainActivity; other hosts get no title update.
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity())
					.updateFolderName(getString(cz.dortedex.cofile.R.string.activity_title_computer_list));
		}
		return mainView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.computer_list, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.action_add:
			Intent i = new Intent(getActivity(),
					ComputerDetailActivity.class);
			// No extra is attached here, unlike the row click, which passes the row id as "_id".
			startActivityForResult(i, ACTIVITY_CREATE);
			break;
		}
		;

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The list is reloaded whatever resultCode is, so a cancelled detail screen also causes a
		// new query.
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

		// Modal multiple choice turns a long press into the action mode handled below.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				Long id = adapter.getItemId(position);
				Intent i = new Intent(getActivity(),
						ComputerDetailActivity.class);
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
				// Clears the adapter's marks whenever the mode ends: by back, after delete, or
				// when the count drops to zero.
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
				// The checked positions are read before clearSelection below. They are kept for
				// the dialog callback, which runs later.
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
											// Ids are gathered first because every deleteItem call
											// reloads and replaces adapter, after which old
											// positions would point to other rows. For checked
											// positions 0 and 2, both ids come from the same
											// cursor before the first delete.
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
					// The mode closes right away, while the dialog stays open and deletion waits
					// for the yes button.
					mode.finish();
					adapter.clearSelection();
					break;
				}
				return false;
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode,
					int position, long id, boolean checked) {
				// updateSelection returns the new number of checked rows. That number sets the
				// title, and at zero the mode closes itself.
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
	 * load computers for displaying in list
	 */
	private void loadData() {
		// With no selection arguments every computer row is returned, ordered by the name column.
		Cursor groupCursor = getActivity().getContentResolver().query(
				DbContract.CONTENT_URI_SELECT_COMPUTERS,
				DbAdapter.colsComputers, null, null,
				"name");
		String[] from = new String[] { "name" };
		int[] to = new int[] { R.id.textViewName };
		// The activity takes over the cursor's lifecycle, so the cursor is not closed here.
		getActivity().startManagingCursor(groupCursor);
		// Each call replaces the adapter, so earlier selection marks do not carry over. The name
		// column fills textViewName in each row.
		adapter = new ComputersAdapter(this,
				cz.dortedex.cofile.R.layout.comp_computer_list_item_row, groupCursor,
				from, to, 0, true);
		listView.setAdapter(adapter);
		// With zero rows the list is hidden and the no-data text is shown instead.
		if (groupCursor.getCount() == 0) {
			textViewDataFound.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			textViewDataFound.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	public void deleteItem(Long rowId) {
		// Deletes by _id through the provider and reloads at once. A batch of three deletions
		// therefore reloads three times, plus the caller's final reload.
		getActivity().getContentResolver().delete(
				DbContract.CONTENT_URI_DELETE_COMPUTER,
				"_id = " + rowId, null);
		loadData();
	}

	/**
	 * The directory operations of DirInterface are no-ops on this screen.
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
