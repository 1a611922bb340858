/*
 * Copies a list of local files and folders to an SMB location in the background, with a horizontal
 * progress dialog that shows how many files have been copied. onPreExecute builds the dialog and
 * locks the screen orientation. doInBackground runs processAction, which first counts every file
 * (recursing through folders with getFilesCnt) to set the dialog's maximum, then walks the list
 * again, creating remote folders and calling uploadDirectory and uploadFile. Each file bumps a
 * shared counter that publishProgress hands to onProgressUpdate. The dialog's cancel button clears
 * processRunning, which the loops check between entries, and failed makes onPostExecute show an
 * error toast before it unlocks orientation and asks a MainActivity host to reload.
 */
package cz.dortedex.cofile.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.widget.Toast;

import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.jslib.files.FileData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * Progress values are two strings, the file counter and the current file name; doInBackground
 * always returns null and onPostExecute does not read its argument.
 */
public class ShareFilesUpload extends AsyncTask<String, String, Long> {

    Activity activity;
    List<FileData> fileData = null;
    String targetDir = "";
    /**
     * Credentials handed to every SmbFile this task creates, for folders and files alike.
     */
    NtlmPasswordAuthentication auth = null;
    
    private ProgressDialog progressDialog;      
    /**
     * Cleared only by the dialog's cancel button; the counting and copy loops read it and return
     * early, but uploadFile does not check it, so a file already being streamed still finishes.
     */
    private Boolean processRunning = true;
    /** Set when a file was not copied or the run broke off; onPostExecute then says so. */
    private boolean failed = false;
    
    /**
     * Total from the counting pass, used as the dialog maximum, so a counter of 3 with a total of
     * 12 fills a quarter of the bar.
     */
    int filesAllCntToCopy = 0;
    /**
     * Incremented before each file's copy starts, so the dialog counts the file in progress as
     * already done.
     */
    private int filesProcessCnt = 0;
    
    /**
     * Running total of bytes written across every file in this run.
     */
    protected long totalBytesUpload = 0; 
    
    public ShareFilesUpload(Activity activity, List<FileData> fileData, String targetDir, NtlmPasswordAuthentication auth) {
        super();
        this.activity = activity;
        this.fileData = fileData;
        this.targetDir = targetDir;
        this.auth = auth;
    }       
    
    @Override
    protected void onPreExecute() { 
        processRunning = true;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(R.string.common_copy_process));
        
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.default_buttons_cancel),  new ProgressDialogOnClickListener());     
        // Back key and outside touches cannot close the dialog, so its negative button is the only
        // way it offers to stop the copy.
        progressDialog.setCancelable(false);
                        
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
        
        // lock the current orientation while copying
        if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
        
    @Override
    protected void onProgressUpdate(String... values) {
        // values[0] is the counter that publishProgress turned into a string and is parsed back to
        // an int here; values[1] is the file name shown as the message.
        progressDialog.setProgress(Integer.parseInt(""+values[0]));
        progressDialog.setMessage(""+values[1]);
    }
    
    @Override
    protected void onPostExecute(Long count) {
        progressDialog.cancel();
        
        // process finished, reset rotation
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        if (failed) {
            Toast.makeText(activity, R.string.common_copy_error, Toast.LENGTH_LONG).show();
        }
        
        // Only a MainActivity host gets loadDataExt(true) after the copy; any other host gets no
        // refresh.
        if(activity instanceof MainActivity) {
            ((MainActivity)activity).loadDataExt(true);
        }
    }
    
    @Override
    protected Long doInBackground(String... params) {
        
        // An IOException escaping processAction ends the whole run at that point and marks it
        // failed, while errors caught inside uploadFile also set failed but let the loops go on.
        try {
            processAction();
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        }                        
        
        return null;
    }
    
    protected void processAction() throws IOException{
        File fileCurrent = null;                    
        String currentTargetPath;
        SmbFile sm = null;
                 
        // get count for copy
        filesAllCntToCopy=0;            
        for(FileData fileDataCurrent : fileData) {
            if(processRunning==false) return;

            fileCurrent = new File(fileDataCurrent.getPath());
            if(fileCurrent.isDirectory()) {
                getFilesCnt(fileCurrent);
            }else{
                filesAllCntToCopy++;
            }
        }
        
        progressDialog.setMax(filesAllCntToCopy);
                
        // do copy
        for(FileData fileDataCurrent : fileData) {
            if(processRunning==false) return;                
            
            // Each entry starts again from targetDir, so a folder name added for one entry never
            // carries over to the next.
            currentTargetPath=targetDir;
            // object type 1 is a directory
            if(fileDataCurrent.getObjectType()==FileData.OBJECT_TYPE_FOLDER) {                        
                // vytvor priecinok ak je
                if(currentTargetPath.endsWith("/")==false) currentTargetPath+="/";
                currentTargetPath+=fileDataCurrent.getName();
                
                sm = new SmbFile(currentTargetPath, auth);
                try{
                    sm.mkdirs();
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
            
            fileCurrent = new File(fileDataCurrent.getPath());
            // A local directory is mirrored into the path built above; a plain file goes straight
            // under currentTargetPath, joined with exactly one slash.
            if(fileCurrent.isDirectory()) {                
                uploadDirectory(fileCurrent, currentTargetPath);                
            }else{
                if(currentTargetPath.endsWith("/")) {
                    sm = new SmbFile(currentTargetPath+fileCurrent.getName(), auth);
                }else{
                    sm = new SmbFile(currentTargetPath+"/"+fileCurrent.getName(), auth);
                }
                
                try{
                    // An absent remote file is created empty first; errors here are only printed,
                    // and uploadFile then checks existence and length on its own.
                    if(sm.exists()==false) sm.createNewFile();
                }catch(Exception e){
                    e.printStackTrace();
                }
                // Counter and name are published before the copy starts, so the dialog names the
                // file being sent.
                filesProcessCnt++;
                publishProgress(""+filesProcessCnt, fileCurrent.getName());
                uploadFile(fileCurrent, sm);
            }
        }                
    }
    
    /**
     * Recursively adds every file under source to filesAllCntToCopy; any exception while listing,
     * including a directory that listFiles cannot read, is printed and ends the count for that
     * directory.
     */
    private void getFilesCnt(File source) {
        if(processRunning==false) return;
        
        try{                        
            File[] fileReadList = source.listFiles();
            for(File currentFile : fileReadList) {
                if(currentFile.isDirectory()) {
                      getFilesCnt(currentFile);
                }else{
                    filesAllCntToCopy++;
                }                      
            }
        }catch(Exception e){
            e.printStackTrace();
        }                    
    }
    
    /**
     * Mirrors the source tree under target: each subdirectory is created with mkdirs and recursed
     * into, and each file is created if absent, counted, published and copied. Cancel is checked
     * on entry and before each subdirectory; a source that listFiles returns null for is skipped.
     */
    void uploadDirectory(File source, String target) throws IOException {
        if(processRunning==false) return;
        String targertCurrent;
        
        SmbFile sm = null;
        
        File[] fileReadList = source.listFiles();
        if(fileReadList!=null) {            
            for(File currentFile : fileReadList) {
                if(currentFile.isDirectory()) {                      
                    if(processRunning==false) return;                      
                    targertCurrent=target;
                    
                    if(target.endsWith("/")) {
                        target=target+currentFile.getName();
                    }else{
                        target=target+"/"+currentFile.getName();
                    }
                    sm = new SmbFile(target, auth);
                    
                    try{
                        sm.mkdirs();
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                    
                    uploadDirectory(currentFile, target);
                    // back target
                    target=targertCurrent;
                }else{
                    if(target.endsWith("/")) {
                        sm = new SmbFile(target+currentFile.getName(), auth);
                    }else{
                        sm = new SmbFile(target+"/"+currentFile.getName(), auth);
                    }
                    try{
                        if(sm.exists()==false) {
                            sm.createNewFile();
                        }                        
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                    // Same path as currentFile, rebuilt from the parent directory and the name.
                    File sourceFile = new File(source, currentFile.getName());
                                        
                    filesProcessCnt++;
                    publishProgress(""+filesProcessCnt, currentFile.getName());
                    uploadFile(sourceFile, sm);
                }                      
            }                    
        }                
    }
    
    /**
     * Copies only when the target is missing or its length differs from the source: a 500-byte
     * local file over a 500-byte remote file is skipped, while the 0-byte file just created gets
     * the whole content, streamed in chunks of Const.SMB_COPY_FILE_BUFFER bytes.
     */
    private void uploadFile(File sourceFile, SmbFile targetFile) throws IOException{
        if(targetFile.exists()==false || sourceFile.length()!=targetFile.length()) {                                
            OutputStream os = null;
            FileInputStream is = null;
            try{
                os = targetFile.getOutputStream();
                is = new FileInputStream(sourceFile);
                int bufferSize = Const.SMB_COPY_FILE_BUFFER;
                byte[] b = new byte[bufferSize];
                int noOfBytes = 0;       
                // read returns -1 at end of file; only noOfBytes bytes are written each time
                // because the last read usually fills just part of b.
                while( (noOfBytes = is.read(b)) != -1 ) {
                    os.write(b, 0, noOfBytes);            
                    totalBytesUpload += noOfBytes;                        
                }

            }catch(Exception e){  e.printStackTrace();  failed = true;
            }finally{
                // Both streams are closed in finally whether the copy succeeded or not.
                if(os!=null) os.close();
                if(is!=null) is.close();
            }
        }        
    }     
    
    /**
     * Reacts only to the negative button; any other button index is ignored.
     */
    private class ProgressDialogOnClickListener implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {
            switch(which){             
            case DialogInterface.BUTTON_NEGATIVE:
            {
                // This does not interrupt a copy; the loops see the flag at their next check.
                processRunning=false;     
                break;
            }
            default:
                break;
            }                                               
        }
    }
}
