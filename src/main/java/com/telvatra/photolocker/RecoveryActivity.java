/*
 * Moves locked photos back into a public PhotoRecovery folder on external storage. The static
 * recoverylist is the shared work queue. If it is already filled when the screen opens, recovery
 * starts at once; otherwise the button starts it and TransferFiles fills the list by walking the
 * PhotoLocker folder. A DoinBackground task copies the files off the main thread. TaskCompleted
 * then reports the count on the UI thread and sets the list back to null, so the next run scans
 * again, while a looping frame animation in a non-cancelable dialog shows progress.
 */
package com.telvatra.photolocker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatra.photolocker.support.FileRenamer;

import java.io.File;
import java.util.ArrayList;

public class RecoveryActivity extends Activity implements View.OnClickListener
{
	private TextView text;
	private Button button;
	private Dialog dialog;
	private ImageView progress_indicator;
    private Runnable animationRunner;
    private Runnable startAnimationRunner;
    private Handler handler;
    private AnimationDrawable frameAnimation;
    /**
     * Shared, static queue of .plp files to restore. Null means not yet collected, which makes
     * TransferFiles scan the PhotoLocker folder itself; TaskCompleted always sets it back to null.
     */
    public static ArrayList<File> recoverylist;
    private File recoverydir;
    /**
     * Count of files copied successfully in the current run, compared against the list size to
     * choose the final message.
     */
    int restored = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recovery);
		
		text = (TextView) findViewById(R.id.run_text);
		button = (Button) findViewById(R.id.run_recovery);
		button.setOnClickListener(RecoveryActivity.this);
		
		text.setText("Recovery restores all locked photos. If you have trouble restoring photos Run recovery. "
	                  + "Make sure you have enough storage space available in SdCard. " );
		
		restored = 0;
		// The dialog is not cancelable, so the user cannot dismiss it while the background copy is
		// still running; TaskCompleted closes it.
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.progresslayout);
		dialog.setCancelable(false);
		
		progress_indicator = (ImageView)dialog.findViewById(R.id.progressindicator);
		progress_indicator.setBackgroundResource(R.drawable.myanimation);
	    frameAnimation = (AnimationDrawable) progress_indicator.getBackground();                                  
        frameAnimation.setOneShot(false);
        handler = new Handler();
        
        // Stop followed by start restarts the frame animation from its first frame.
        animationRunner = new Runnable() {                
                @Override
                public void run() {
                    frameAnimation.stop();
                    frameAnimation.start();
                }
            };
            
            startAnimationRunner = new Runnable() {                
                @Override
                public void run() {
                    startAnimation();
                }
            };

            // Both the recovery folder and the automatic start depend on mounted external storage.
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
	            recoverydir = new File(Environment.getExternalStorageDirectory(),"/PhotoRecovery");
		    	if(!recoverydir.exists())
		    	   recoverydir.mkdirs();
		    	// A list already filled elsewhere starts recovery at once, without waiting for the
		    	// button.
		    	if(recoverylist != null)
		    	{
		    		button.setEnabled(false);
		    		text.setText("Recovering " + recoverylist.size() + " files");
		    		button.setText("Running Recovery");
			    	dialog.show();
		    		startAnimation();
		    		new DoinBackground().execute("");  //Starting Recovery
		    	}
            }
		    else
		    	Toast.makeText(this,"SdCard Not Found",Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * If the dialog is showing, the animation is restarted every 250 ms from 250 to 2000 ms (eight
	 * posts). If the dialog is not showing yet, this polls again after 250 ms until it is.
	 */
	private void startAnimation()
	{
		try
		{
			if(dialog.isShowing())
			{
				frameAnimation.start();
				handler.postDelayed(animationRunner, 250);
				handler.postDelayed(animationRunner, 500);
				handler.postDelayed(animationRunner, 750);
				handler.postDelayed(animationRunner, 1000);
				handler.postDelayed(animationRunner, 1250);
				handler.postDelayed(animationRunner, 1500);
				handler.postDelayed(animationRunner, 1750);
				handler.postDelayed(animationRunner, 2000);
			}
			else
			{
				handler.postDelayed(startAnimationRunner, 250);
			}
		}
		catch(Exception | Error e){}
	}

	@Override
	public void onClick(View v)
	{
		if(v == button)
		{
			button.setEnabled(false);
    		button.setText("Running Recovery");
	    	dialog.show();
    		startAnimation();
    		new DoinBackground().execute("");  //Starting Recovery
		}
	}
	
	/**
	 * Runs the copy on a worker thread. onPostExecute returns to the UI thread, which
	 * TaskCompleted needs because it touches views and the dialog.
	 */
	class DoinBackground extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			TransferFiles();
	    	return "";
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			TaskCompleted();
		}
	}
	
	/**
	 * Runs on the worker thread. Each file is copied into recoverydir with ".plp" replaced by
	 * ".png", so IMG1.plp becomes IMG1.png. The source is deleted and counted only when copyFile
	 * reports success, so a failed copy leaves the locked file in place for a later run.
	 */
	private void TransferFiles()
	{
		if(recoverylist == null)
		{
			recoverylist = new ArrayList<File>();
			ClearThumb();
		}
		for(int i=0; i<recoverylist.size(); i++)
		{
			File recovered = new File(recoverydir,"/" + recoverylist.get(i).getName().replace(".plp", ".png"));
			if(FileRenamer.copyFile(recoverylist.get(i), recovered))
			{
				scanFile(recovered);
				restored += 1;
				recoverylist.get(i).delete();
			}
		}
	}
	
	/**
	 * Chooses among three messages: the list was empty, every file was restored (restored equals
	 * the list size), or some copies failed, which hints at a lack of storage space.
	 */
	private void TaskCompleted()
	{
		frameAnimation.stop();
        dialog.dismiss();
		AllFinish();
		Toast.makeText(this,"Completed ",Toast.LENGTH_SHORT).show();
		
		if(recoverylist.size()==0)
			text.setText("Everything Fine , Nothing to Restore");
		else
		{
			if(recoverylist.size() == restored)
				text.setText("Restored " + restored + " photos , Please check Recovery Folder in SDcard");
			else
				text.setText("Make sure you have enough storage space available in SdCard. Restored " 
			                  + restored + " photos , Please check Recovery Folder in SdCard");
			
			recoverylist.clear();
		}
		// Reset to null so that a new run scans the PhotoLocker folder again instead of reusing a
		// stale list.
		recoverylist = null;
		button.setText("Press back to Exit");
	}
	
	/**
	 * Fills recoverylist by walking the PhotoLocker folder. Along the way it deletes the plain
	 * files inside any folder whose path ends in "thumb".
	 */
	private void ClearThumb()
	{
		try
		{
			File dir = new File(Environment.getExternalStorageDirectory(),"/PhotoLocker");
			if(dir.exists())
			{
				DeleteFolder(dir.listFiles());
			}
		}
		catch(Exception | Error e){}
	}
	
	/**
	 * Recursive walk: "thumb" folders are emptied rather than descended into, other folders are
	 * walked, and files ending in .plp are queued. Any other file is ignored.
	 */
	private void DeleteFolder(File[] files)
	{
		try
		{
			for(int i=0; i<files.length; i++)
			{
				File file = files[i];
				if(file.exists() && file.isDirectory())
				{
					if(file.getAbsolutePath().endsWith("thumb"))
					{
						DeleteThumbFolder(file);
					}
					else
						DeleteFolder(file.listFiles());
				}
				else if(file.getAbsolutePath().endsWith(".plp"))
				{
					recoverylist.add(file);
				}
			}
		}
		catch(Exception | Error e){}	
	}
	
	/**
	 * Deletes only direct files; subfolders of a thumb folder are left untouched.
	 */
	private void DeleteThumbFolder(File f)
	{
		try
		{
			File[] files = f.listFiles();
			for(int i=0; i<files.length; i++)
			{
				if(files[i].exists() && files[i].isFile())
				{
						files[i].delete();
				}
			}
		}
		catch(Exception | Error e){}	
	}
	
	/**
	 * From KitKat on, a MediaScannerConnection client scans the single file; older versions get a
	 * scan-file broadcast instead.
	 */
	private void scanFile(File src)
	{
		try
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				new SingleMediaScanner(RecoveryActivity.this, src);
			}
			else
			{
				Uri uri = Uri.fromFile(src);
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
				sendBroadcast(intent);
			}
		}
		catch(Exception | Error e){}
	}
	
	/**
	 * Broadcasts a media-mounted intent for the whole storage root once, after all copies, so the
	 * media index picks up the new folder.
	 */
	private void AllFinish()
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
			sendBroadcast(intent);
		}
		catch(Exception | Error e){}
	}
	
	/**
	 * Connects in the constructor and asks for the scan only once the connection callback arrives.
	 * It disconnects when the scan finishes, and each instance handles one file.
	 */
	public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
	{
	    private MediaScannerConnection mMs;
	    private File mFile;

	    public SingleMediaScanner(Context context, File f)
	    {
	        mFile = f;
	        mMs = new MediaScannerConnection(context, this);
	        mMs.connect();
	    }

	    @Override
	    public void onMediaScannerConnected() 
	    {
	    	Log.e("Scanner","connected");
	        mMs.scanFile(mFile.getPath(), null);
	    }

	    @Override
	    public void onScanCompleted(String path, Uri uri) 
	    {
	    	Log.e("ScanComplete","scanned");
	        mMs.disconnect();
	    }
	}

}
