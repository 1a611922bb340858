/*
 * Lists computers found by a subnet scan and returns the one the user taps to the caller as the
 * "computer_name" extra. The search item clears the list and starts a SubnetScanThread on a new
 * thread, handing it this activity. Results come back through addComputer, ForceUpdate and
 * updateVisibilityProgress, which each post their work to the UI thread, so the list and the menu
 * are only changed there. Choosing a row sets the result, clears runningThread, interrupts the
 * scan thread and closes the screen.
 */
package cz.dortedex.cofile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import cz.dortedex.cofile.R;
import cz.dortedex.cofile.adapters.ComputerScannerAdapter;
import cz.dortedex.cofile.adapters.ComputerScannerData;
import cz.dortedex.cofile.net.SubnetScanThread;

import java.util.ArrayList;
import java.util.List;

public class ComputersScanerSelectActivity extends AppCompatActivity {
	
	private ListView listView;
	/**
	 * The list created in initComponents is the one the adapter holds, and every later add and
	 * clear goes to that same object; assigning a new list here would leave the adapter showing
	 * the old one.
	 */
	private List<ComputerScannerData> computerScannerData;
	private ComputerScannerAdapter computerScannerAdapter;
	private Thread m_updateThread;
    /**
     * Public so code outside this activity can read it; set to false when a row is chosen, just
     * before the scan thread is interrupted.
     */
    public Boolean runningThread = true;
    
	private MenuItem menuProgress;
	private MenuItem menuSearch;    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // A window feature has to be requested before setContentView, which is why this line comes
	    // first; it lets updateVisibilityProgress set FEATURE_PROGRESS later.
	    getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_computers_scaner);	
		computerScannerData = new ArrayList<>();
		initComponents();	
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {		
	    getMenuInflater().inflate(R.menu.computer_scanner, menu);	
	    
		// Kept so the scan can swap the search item for a spinner and back; both are only set once
		// the menu has been created.
		menuProgress = menu.findItem(R.id.action_progress);		
		menuSearch = menu.findItem(R.id.action_search);			
		return true;
    }	
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	  
	    switch(item.getItemId()) {
	    case android.R.id.home:
           finish();  
           handled = true;
           break;

	    case R.id.action_search:
           // Old results are dropped here, and the list is told at once, so no old row stays
           // to be tapped.
           computerScannerData.clear();
           computerScannerAdapter.notifyDataSetChanged();
           // The spinner stays in place of the search item until updateVisibilityProgress is
           // called with PROGRESS_VISIBILITY_OFF, which undoes both steps.
           menuProgress.setActionView(R.layout.progress);        
           menuSearch.setVisible(false);
    	   m_updateThread = new Thread(new SubnetScanThread(this));
           m_updateThread.start();    
	    }

	    // Only Up marks the item handled; search and any other item also go to the superclass.
	    if (!handled) handled = super.onOptionsItemSelected(item);

	    return handled;  
	}
	
	private void initComponents() {		
		listView = (ListView) findViewById(R.id.listViewComputers);
		computerScannerData = new ArrayList<>();
	    computerScannerAdapter = new ComputerScannerAdapter(computerScannerData,this);
	    listView.setAdapter(computerScannerAdapter);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener( ) {
	        @Override
	        public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
		       ComputerScannerData computerScannerCurrent = computerScannerData.get(position);
		       Intent resultIntent = new Intent(); 
		       resultIntent.putExtra("computer_name", computerScannerCurrent.getName());
		       setResult(RESULT_OK, resultIntent);
               runningThread = false;
		       // runningThread is cleared and the thread interrupted before finish, so the scan
		       // gets both signals before the screen closes.
		       m_updateThread.interrupt();
		       m_updateThread = null;
		       finish();
	        }
	    });
    }
	
    /**
     * Adds a row but does not refresh the list; a following ForceUpdate call does that. Both go
     * through runOnUiThread, so calls from one background thread run on the UI thread in the order
     * they were made.
     */
    public void addComputer(final String hostName,final String inetAddress) {
    	runOnUiThread(new Runnable() {
            @Override
            public void run() {   
			   ComputersScanerSelectActivity.this.computerScannerData.add(new ComputerScannerData(hostName, inetAddress));
            }
        });
   }
    
    public void ForceUpdate() {
    	runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				  computerScannerAdapter.notifyDataSetChanged();
			}
		});
    }

    //------------ Aktualizacni moznosti ----------------/ 
    
    public void updateVisibilityProgress(final int visibility) {
	        // Azk tady budu menit komponenty jelikoz to pobezi na jinem
            // vlakne nez hlavni, tak musim jinak chyti vyjimka
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// Any value other than PROGRESS_VISIBILITY_OFF only changes the window
                	// progress; OFF also removes the spinner and shows search again, ready for a
                	// new scan.
                	ComputersScanerSelectActivity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, visibility);
                	if (visibility==Window.PROGRESS_VISIBILITY_OFF) {
                	  menuProgress.setActionView(null);
                      menuSearch.setVisible(true);
                	}
                }
            });
	  }


}
