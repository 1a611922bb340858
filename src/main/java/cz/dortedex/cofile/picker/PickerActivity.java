/*
 * Full-screen file picker built around a FileDialogView that starts at the external storage root.
 * OK returns the first selected file as a file Uri in the result intent with RESULT_OK, and Cancel
 * returns RESULT_CANCELED. The back key and the action bar's up arrow both move the view to its
 * parent folder and close the activity only when back2ParentLevel returns false.
 */
package cz.dortedex.cofile.picker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import cz.dortedex.cofile.R;

import java.io.File;
import java.util.ArrayList;

public class PickerActivity extends AppCompatActivity {

	private FileDialogView pickerView;	
	private Button cancelButton;
	private Button okButton;	
			
    @Override
   	protected void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);
   		
   		setContentView(R.layout.activity_picker);   		
   		setTitle(getString(R.string.app_name));
   		
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
   		pickerView = (FileDialogView) findViewById(R.id.picker);
        pickerView.setFileMode(5);
        pickerView.setInitialPath(Environment.getExternalStorageDirectory().getAbsolutePath());
        pickerView.setActivity(this);
        pickerView.openFolder();
               
        // Both buttons are looked up inside the picker view, not in the activity's layout.
        cancelButton = (Button)pickerView.findViewById(R.id.button_dialog_file_cancel);
        okButton = (Button)pickerView.findViewById(R.id.button_dialog_file_ok);
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	ArrayList<File> files = pickerView.getSelectedFiles();
            	// With nothing selected OK does nothing and the activity stays open; with several
            	// selected only the first is returned.
            	if(files!=null && files.size()>0) {            		
            		File file = files.get(0);
            		Intent intent = new Intent();
					Uri uri = Uri.fromFile(file);
					intent.setData(uri);					
	                setResult(RESULT_OK, intent);
	                finish();            		
            	}                
            }
        });               
   	}
   
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
   	boolean retValue = true;
   	
   	// Back is consumed whether it moved up or finished; finishing here sets no result, so the
   	// caller gets Android's default RESULT_CANCELED. Other keys get the default handling.
   	if(keyCode==KeyEvent.KEYCODE_BACK) {
   		if(pickerView.back2ParentLevel()==false) {
   			finish();
   		}
   	}else{   		
   		retValue = super.onKeyDown(keyCode, event);
   	}
   	
   	return retValue;
   }
           
   @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean retValue = true;
		switch (item.getItemId()) {
		// The up arrow behaves like the back key: parent level first, finish only when there is
		// none.
		case android.R.id.home:
			if(pickerView.back2ParentLevel()==false) {
	   			finish();
	   		}
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		
		return retValue;
	} 

}
