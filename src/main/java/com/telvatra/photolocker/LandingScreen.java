/*
 * Home screen that sends taps to the locked-folder list, the device gallery list, the recovery
 * screen, a store listing, and a privacy-policy dialog. Before opening either folder list it
 * clears both changed flags, so a flag left over from an earlier visit cannot trigger a reload.
 * The policy dialog is built once and reused.
 */
package com.telvatra.photolocker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvatra.photolocker.support.MoreAppsHelp;
import com.startapp.android.publish.adsCommon.StartAppAd;

public class LandingScreen extends Activity implements OnClickListener {

	private Dialog dialog;
	private Button dismiss;
	private TextView link,policy;
	private ImageView recovery;
	private LinearLayout hiddenfiles,lockgallery,gallery;	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.landingscreen);
		
		hiddenfiles = (LinearLayout) findViewById(R.id.land_lockedfiles);
		hiddenfiles.setOnClickListener(this);
		
		gallery = (LinearLayout) findViewById(R.id.land_gallery);
		gallery.setOnClickListener(this);
		
		lockgallery = (LinearLayout) findViewById(R.id.land_lockgallery);
		lockgallery.setOnClickListener(this);
		
		policy = (TextView) findViewById(R.id.app_5);
		policy.setOnClickListener(this);
		
		recovery = (ImageView) findViewById(R.id.app_1);
		recovery.setOnClickListener(this);
		
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.privacypolicy);
		// It cannot be cancelled, so only the dismiss button or the link closes it.
		dialog.setCancelable(false);
		
		link = (TextView) dialog.findViewById(R.id.dialog_link);
		link.setOnClickListener(this);
		
		dismiss = (Button) dialog.findViewById(R.id.dialog_dismiss);
		dismiss.setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the default back handling and before the activity is finished explicitly.
		StartAppAd.onBackPressed(this);
		finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();		
	}
	
	@Override
	public void onPause() {
		super.onPause();		
	}
	
	@Override
	public void onClick(View v) {
		
		if(v == hiddenfiles){
			// Both flags are cleared whichever folder list opens.
			HiddenFolders.changed  = false;
			GalleryFolders.changed = false;
		 	startActivity(new Intent(this, HiddenFolders.class));
		}else if(v == gallery){
			HiddenFolders.changed  = false;
			GalleryFolders.changed = false;
			startActivity(new Intent(this, GalleryFolders.class));
		}else if(v == lockgallery){
			// Opens the store page for the named package through the helper.
			MoreAppsHelp.GoToMarket("com.telvatra.applocker" , this);
		}else if(v == policy){
			dialog.show();
		} else if (v == recovery){
			startActivity(new Intent(this,RecoveryActivity.class));
		}else if(v == link){
			// Opens the policy page in a browser, then closes the dialog behind it.
			startActivity(new Intent(Intent.ACTION_VIEW, 
	         Uri.parse("https://policy.example/privacypolicy")));
			dialog.dismiss();
		}else if(v == dismiss){
			dialog.dismiss();
		}
	}
}
