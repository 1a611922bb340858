/*
 * Edits one saved computer entry used for SMB access: it reads the row chosen by the "_id" extra
 * through the content resolver into six text fields, and writes them back with the password passed
 * through CryptText, inserting a new row or updating the existing one. The menu can test the typed
 * settings on a worker thread, which reports back through displayConnectionStatus on the UI
 * thread, or open a network scan. Tapping the share field opens a share browser. Both helpers hand
 * their pick back through onActivityResult, which writes it into the matching field. The id in
 * mComputerId decides between insert and update, and it survives recreation through the saved
 * instance state.
 */
package cz.dortedex.cofile.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cz.dortedex.cofile.DbAdapter;
import cz.dortedex.cofile.DbContract;
import cz.dortedex.cofile.R;
import cz.dortedex.jslib.crypt.CryptText;
import cz.dortedex.jslib.date.DateOper;
import cz.dortedex.jslib.net.NetUtils;

import java.net.MalformedURLException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class ComputerDetailActivity extends CoFileActivity {

	private TextView editTextName;
	private TextView editTextComputerName;
	private TextView editTextDomain;
	private TextView editTextSharedDir;
	private TextView editTextUserName;
	private TextView editTextUserPassw;
	
	private TextView textViewDateInfoCreated;
	private TextView textViewDateInfoModified;
	
    private ProgressDialog progressDialogState;
	
	/**
	 * Row id of the entry being edited; null means a new entry that has not been saved yet. It is
	 * set from the intent, from saved state, or by the first insert in saveData.
	 */
	private Long mComputerId;

	/**
	 * Request codes that let onActivityResult tell the share browser's answer (20) from the
	 * computer scanner's (30).
	 */
	private static final int RESULT_EDIT_DIRECORY = 20;
	private static final int RESULT_SELECT_COMPUTER = 30;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_computer_detail);
		// processBundle runs before initInstance, so an id in the saved state wins over the intent
		// extra: a new entry that was inserted and then rotated comes back with its new id, and
		// its next save updates instead of inserting a second row.
		processBundle();
		initInstance(savedInstanceState);
		initComponents();
		initTextWatcher(editTextName);
		initTextWatcher(editTextComputerName);
		initTextWatcher(editTextDomain);
		initTextWatcher(editTextSharedDir);
		initTextWatcher(editTextUserName);
		initTextWatcher(editTextUserPassw);
		// loadData has to run after initComponents because it writes into the views that method
		// looks up.
		loadData();
		if (mComputerId!=null) {
			// Neni novy zaznam, schovam nasazovane podito
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
	}

	public void processBundle() {
		Bundle extras = getIntent().getExtras();
		if (extras!=null) {
			if (extras.containsKey("_id")) {
				mComputerId = extras.getLong("_id");
			}
		}
	}

	public void initInstance(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("_id")) {
				mComputerId = savedInstanceState.getLong("_id");
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is stored for an unsaved entry, so after recreation mComputerId stays null and
		// the entry is still treated as new.
		if (mComputerId!=null) {
			outState.putLong("_id", mComputerId);
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.computer_detail, menu);
        return true;
    }	
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Up button returns true at once; save, test and scan break out of the switch and
		// still pass the item to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();  
			return true;
	    case R.id.action_save:
	    	saveData();
	    	break;
	    case R.id.action_check_connection:
            // A new dialog is made on each test, and the field is overwritten;
            // displayConnectionStatus dismisses whichever dialog is current when it runs.
            progressDialogState = new ProgressDialog(this);
            progressDialogState.setMessage(getString(R.string.common_testing_state));
            progressDialogState.show();
		    Thread thread = new Thread(new Runnable() {
		    @Override
		    public void run() {
		    	try {                          
		    	   // The Wi-Fi check comes first, so a device without Wi-Fi reports not connected
		    	   // even when every field is filled in; an empty computer name is then refused
		    	   // before any SMB object is built. Every branch below, the three catches
		    	   // included, ends in a displayConnectionStatus call, which is what closes the
		    	   // progress dialog.
		    	   if (!NetUtils.isWifiConnected(ComputerDetailActivity.this)) {
		    		  // Neni platna sitova karta, tak odejdu pryc                            	   
		    	      displayConnectionStatus(getString(R.string.common_not_connect),true);
		    	   } else if (ComputerDetailActivity.this.editTextComputerName.getText().toString().length()==0) {
		    	 	  // Prazdne nastaveni?
		       	      displayConnectionStatus(getString(R.string.common_not_connect),true);    		  
		    	   } else {
		    		  // Pokusim se pripojit
		    		  NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(   		
			   			      editTextDomain.getText().toString(),
			                  editTextUserName.getText().toString(),
			                  editTextUserPassw.getText().toString());		                     
                       
		    		  SmbFile fileTest = new SmbFile("smb://"+editTextComputerName.getText().toString()+"/"+editTextSharedDir.getText().toString()+"/", auth);
	                  // A folder that cannot be read (one that does not exist) counts as not
	                  // connected, so every outcome dismisses the progress dialog.
	                  if (fileTest.canRead()) {
	                 	 displayConnectionStatus(getString(R.string.common_connect),false);
			          } else {
	                 	 displayConnectionStatus(getString(R.string.common_not_connect),true);
			          }
                    }
		    	} catch (SmbException e) {
			       	  // The exception message is shown as the error text in place of a localized
			       	  // string.
			       	  displayConnectionStatus(e.getMessage(),true);
	                  e.printStackTrace();
			    } catch (MalformedURLException e) {
			       	  displayConnectionStatus(e.getMessage(),true);
	                  e.printStackTrace();
			    } catch (Exception e) {
			       	  displayConnectionStatus(e.getMessage(),true);
	                  e.printStackTrace();
			    }  
		    }
		    });  
		   thread.start();  
	       break;
	    case R.id.action_scan_computer:               
            Intent i = new Intent(this, ComputersScanerSelectActivity.class);
            startActivityForResult(i, RESULT_SELECT_COMPUTER);	    	
	    	break;
		}
	    return super.onOptionsItemSelected(item);		
	}
	/**
	 * Posts to the UI thread because it is called from the test thread, and the dialog and info
	 * views may only be touched there; isError only picks the icon shown next to the text.
	 */
	private void displayConnectionStatus(final String state, final Boolean isError) {
        runOnUiThread(new Runnable() {
            public void run() {
        	   progressDialogState.dismiss();
        	   if (isError) {
                  showInfoText(state,R.drawable.ic_state_error);
               } else {
                  showInfoText(state,R.drawable.ic_state_ready);
               }
            }
        });      
   }

	/**
	 * Must run before the initTextWatcher calls and loadData in onCreate, since both use the
	 * fields assigned here.
	 */
	private void initComponents() {
		editTextName = (TextView)findViewById(R.id.editTextName);
		editTextComputerName = (TextView)findViewById(R.id.editTextComputerName);
		editTextDomain = (TextView)findViewById(R.id.editTextDomain);
		editTextSharedDir = (TextView)findViewById(R.id.editTextSharedDir);
		editTextUserName = (TextView)findViewById(R.id.editTextUserName);
		editTextUserPassw = (TextView)findViewById(R.id.editTextUserPassw);
		
		textViewDateInfoCreated = (TextView)findViewById(R.id.textViewDateInfoCreated);
		textViewDateInfoModified = (TextView)findViewById(R.id.textViewDateInfoModified);
		
		// Pokud stisknu kliknu na adresar, tak zobrazim v dialogovem okne 
		// strukturu pripojeneho adresare a nechci byt napojen na klavesnici
		editTextSharedDir.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Zavolam aktivitu pro prohlizeni nastroje a vratim to do editu jako text pro 
				// shared_dir
				Intent intent = new Intent(ComputerDetailActivity.this, SelectShareActivity.class);
				// The current, possibly unsaved, connection settings are handed over so the
				// browser can connect with what is typed now; the present shared_dir goes along
				// too.
				intent.putExtra("computer_name", editTextComputerName.getText().toString());
				intent.putExtra("domain", editTextDomain.getText().toString());
				intent.putExtra("shared_dir", editTextSharedDir.getText().toString());
				intent.putExtra("user_name", editTextUserName.getText().toString());
				intent.putExtra("user_passw", editTextUserPassw.getText().toString());
				startActivityForResult(intent, RESULT_EDIT_DIRECORY);	
			}
		});	
	}

	public void onActivityResult (int requestCode, int resultCode, Intent intent){
	    super.onActivityResult(requestCode, resultCode, intent);
	    switch(requestCode){
	     // Only RESULT_OK writes back, so a cancelled pick leaves the field as it was. A share
	     // pick replaces only the shared_dir field, a computer pick only the computer name.
	     case RESULT_EDIT_DIRECORY:	  
	             if (resultCode == RESULT_OK) {
	                 String shared_dir = intent.getStringExtra("shared_dir");
	                 editTextSharedDir.setText(shared_dir);
	             }
	             break;	 
	     case RESULT_SELECT_COMPUTER:	  
              if (resultCode == RESULT_OK) {
                 String computer_name = intent.getStringExtra("computer_name");
                 editTextComputerName.setText(computer_name);
              }
              break;	     
	    }
	}

	public void loadData() {
    	if (mComputerId!=null) {
    		// Nactu data z db pro upravu
    		Cursor computerCursor = getContentResolver().query(DbContract.CONTENT_URI_SELECT_COMPUTERS, DbAdapter.colsComputers,"_id = " + mComputerId, null, null);
            // With no row for this id moveToFirst is false, so the fields are left untouched and
            // only the cursor is closed.
            if (computerCursor.moveToFirst()) {            	
            	String name = computerCursor.getString(computerCursor.getColumnIndexOrThrow("name"));
            	editTextName.setText(name);
            	String computerName = computerCursor.getString(computerCursor.getColumnIndexOrThrow("computer_name"));
            	editTextComputerName.setText(computerName);
            	String domain = computerCursor.getString(computerCursor.getColumnIndexOrThrow("domain"));
            	editTextDomain.setText(domain);
            	String sharedDir = computerCursor.getString(computerCursor.getColumnIndexOrThrow("shared_dir"));
            	editTextSharedDir.setText(sharedDir);
            	String userName = computerCursor.getString(computerCursor.getColumnIndexOrThrow("user_name"));
            	editTextUserName.setText(userName);
            	String passw = computerCursor.getString(computerCursor.getColumnIndexOrThrow("user_passw"));
            	// The stored password is encrypted; it is decrypted here with the same arguments
            	// saveData uses to encrypt, so the two calls must change together.
            	passw = CryptText.decrypt("cz.dortedex.cofile",null, passw);
            	editTextUserPassw.setText(passw);
            	//-- datum a cas vytvoreni + provedene upravy
            	long date = computerCursor.getLong(computerCursor.getColumnIndexOrThrow("created"));
            	textViewDateInfoCreated.setText(DateOper.reformatDateTime(date, "dd.MM.yyyy HH:mm:ss"));
            	date = computerCursor.getLong(computerCursor.getColumnIndexOrThrow("modified"));
            	textViewDateInfoModified.setText(DateOper.reformatDateTime(date, "dd.MM.yyyy HH:mm:ss"));            	
            } 
            computerCursor.close();
    	}
    }
		
	/**
	 * Collects all six fields, encrypting the password, then updates or inserts depending on
	 * whether mComputerId is set.
	 */
	public void saveData() {
		ContentValues values = new ContentValues();
		values.put("name",editTextName.getText().toString());
		values.put("computer_name",editTextComputerName.getText().toString());
		values.put("domain",editTextDomain.getText().toString());
		values.put("shared_dir",editTextSharedDir.getText().toString());
		values.put("user_name",editTextUserName.getText().toString());
		String passw = editTextUserPassw.getText().toString();
		// Encrypted with the same arguments loadData uses to decrypt, so the stored value reads
		// back as the typed password.
		passw = CryptText.encrypt("cz.dortedex.cofile",null, passw);
		values.put("user_passw",passw);
    	if (mComputerId!=null) {
    		getContentResolver().update(DbContract.CONTENT_URI_UPDATE_COMPUTER, values,"_id=" + mComputerId, null);
        } else {
		   Uri uriRet = getContentResolver().insert(DbContract.CONTENT_URI_INSERT_COMPUTER, values);
		   // The new row id is taken from the last path segment of the returned Uri: a last
		   // segment of "7" sets mComputerId to 7, so later saves on this screen update that row.
		   // A segment that is not a number makes parseLong throw.
		   String retPk = uriRet.getLastPathSegment();
		   mComputerId = Long.parseLong(retPk);
        }    		
		// The parent's saveData is called only after the row is written and mComputerId holds its
		// id.
		super.saveData();
    }		

}
