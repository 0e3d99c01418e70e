/*
 * Gate screen with a numeric keypad that either sets a first PIN or checks the saved one before
 * opening LandingScreen. onCreate reads the "applocker" preferences. An empty "password" puts the
 * screen in "new" mode, otherwise "own" mode, and a "policy" value of 0 shows a privacy-policy
 * dialog first. Each digit press appends to the password list and PrintPassword redraws it; num_l
 * submits through SetPassword and num_c removes the last digit.
 */
package com.telvatra.photolocker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.util.ArrayList;

public class SplashScreen extends Activity implements View.OnClickListener
{
	private ImageView titlelayout;
	private TextView pass_view;
	private Button num_1, num_2, num_3, num_4, num_5, num_6, num_7, num_8, num_9, num_c, num_0, num_l;
	/**
	 * Digits entered so far, in order; pass is rebuilt from this list on every redraw or submit.
	 */
	private ArrayList<Integer> password = new ArrayList<Integer>();
	private String pass="";
	/**
	 * "new" when no password is stored, "own" otherwise; SetPassword branches on this value.
	 */
	private String title = "";
	private Context cont;
	private SharedPreferences preferences;
	private SharedPreferences.Editor prefEditor;
	private String defaultpassword = "";
	/**
	 * Stays 0 until either dialog button stores 1, so the dialog appears on every launch until it
	 * is acknowledged.
	 */
	private int policyshown = 0;
	
	
	private TextView link;
	private Button dismiss;
	private Dialog dialog; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		
		cont = this;
		
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
		StartAppSDK.setUserConsent (this, "pas", System.currentTimeMillis(), false);
		
		
		preferences = getSharedPreferences("applocker", MODE_PRIVATE);
		defaultpassword = preferences.getString("password", "");
		
		policyshown = preferences.getInt("policy", 0);
		
		titlelayout = (ImageView) findViewById(R.id.lock_title);
		
		if(defaultpassword.equals(""))
		{
			title = "new";
			titlelayout.setImageResource(R.drawable.setpassword);
		}
		else
		{
			title = "own";
			titlelayout.setImageResource(R.drawable.enterpassword);
		}
		
		// The dialog is not cancelable, so it stays until one of its two buttons is pressed.
		if(policyshown == 0)
		{
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.privacypolicy);
			dialog.setCancelable(false);
			link = (TextView) dialog.findViewById(R.id.dialog_link);
			link.setOnClickListener(this);
			dismiss = (Button) dialog.findViewById(R.id.dialog_dismiss);
			dismiss.setOnClickListener(this);
			
			dialog.show();
		}
		
		
		pass_view = (TextView) findViewById(R.id.textview);
		
		num_0 = (Button) findViewById(R.id.but_0);
		num_0.setOnClickListener(SplashScreen.this);
		
		num_1 = (Button) findViewById(R.id.but_1);
		num_1.setOnClickListener(SplashScreen.this);
		
		num_2 = (Button) findViewById(R.id.but_2);
		num_2.setOnClickListener(SplashScreen.this);
		
		num_3 = (Button) findViewById(R.id.but_3);
		num_3.setOnClickListener(SplashScreen.this);
		
		num_4 = (Button) findViewById(R.id.but_4);
		num_4.setOnClickListener(SplashScreen.this);
		
		num_5 = (Button) findViewById(R.id.but_5);
		num_5.setOnClickListener(SplashScreen.this);
		
		num_6 = (Button) findViewById(R.id.but_6);
		num_6.setOnClickListener(SplashScreen.this);
		
		num_7 = (Button) findViewById(R.id.but_7);
		num_7.setOnClickListener(SplashScreen.this);
		
		num_8 = (Button) findViewById(R.id.but_8);
		num_8.setOnClickListener(SplashScreen.this);
		
		num_9 = (Button) findViewById(R.id.but_9);
		num_9.setOnClickListener(SplashScreen.this);
		
		num_l = (Button) findViewById(R.id.but_l);
		num_l.setOnClickListener(SplashScreen.this);
		
		num_c = (Button) findViewById(R.id.but_c);
		num_c.setOnClickListener(SplashScreen.this);
	}
	
	@Override
	public void onClick(View v)
	{
		if(v == link)
		{
			// Following the link also counts as acknowledgement and stores policy = 1, the same as
			// the dismiss button.
			dialog.dismiss();
			prefEditor = preferences.edit();
			prefEditor.putInt("policy", 1);
			prefEditor.commit();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacypolicy")));
		}
		else if(v == dismiss)
		{
			dialog.dismiss();
			prefEditor = preferences.edit();
			prefEditor.putInt("policy", 1);
			prefEditor.commit();	
		}
		else
		{
			if(v == num_0)
			{
				password.add(0);
			}
			else if(v == num_1)
			{
				password.add(1);
			}
			else if(v == num_2)
			{
				password.add(2);
			}
			else if(v == num_3)
			{
				password.add(3);
			}
			else if(v == num_4)
			{
				password.add(4);
			}
			else if(v == num_5)
			{
				password.add(5);
			}
			else if(v == num_6)
			{
				password.add(6);
			}
			else if(v == num_7)
			{
				password.add(7);
			}
			else if(v == num_8)
			{
				password.add(8);
			}
			else if(v == num_9)
			{
				password.add(9);
			}
			else if(v == num_l)
			{
				SetPassword();
			}
			else if(v == num_c)
			{
				// On an empty list remove(-1) throws, and the catch turns the clear key into a
				// no-op.
				try
				{ password.remove(password.size()-1); }
				catch(Exception | Error e){}
			}
			// Runs after every keypad press, including submit and clear, to redraw the digits and
			// the keypad state.
			PrintPassword();
		}
	}
	
	/**
	 * Joins the digits into pass, so 4, 2, 7 gives "427". Fewer than two digits is rejected. In
	 * "own" mode the string must equal the saved one; in "new" mode it is saved as the password
	 * and LandingScreen opens. finish() removes this screen from the back stack.
	 */
	private void SetPassword()
	{
		try
		{
			pass = ""; 
			for(int i=0; i<password.size(); i++)
			{
				pass += String.valueOf(password.get(i));
			}
			
			if(pass.length() < 2)
			{
				Toast.makeText(this, "Too Short", Toast.LENGTH_SHORT).show();
			}
			else if(title.equals("own"))
			{
				if(defaultpassword.equals(pass))
				{
					startActivity(new Intent(SplashScreen.this, LandingScreen.class));
					finish();
				}
				else
					Toast.makeText(this, "Incorrect Paccword", Toast.LENGTH_SHORT).show();
			}
			else if(title.equals("new"))
			{
				prefEditor = preferences.edit();
				prefEditor.putString("password", pass);
				prefEditor.commit();
				Toast.makeText(this, "Password set : " + pass, Toast.LENGTH_SHORT).show();
				startActivity(new Intent(SplashScreen.this, LandingScreen.class));
				finish();
			}
		}
		catch(Exception | Error e){}
	}
	
	/**
	 * Disables the digit keys once a ninth digit exists (index 8) and re-enables them below nine,
	 * which caps entry at nine digits. The clear and submit keys are never disabled, so removing a
	 * digit reopens the keypad.
	 */
	private void PrintPassword()
	{
		try
		{
			pass = ""; 
			for(int i=0; i<password.size(); i++)
			{
				pass += String.valueOf(password.get(i));
				if(i == 8)
				{
					EnableKeypad(false);
				}
			}
			pass_view.setText("");
			pass_view.setText(pass);
			if(password.size() < 9)
				EnableKeypad(true);
		}
		catch(Exception | Error e){}
	}
	
	/**
	 * Covers only the ten digit buttons.
	 */
	private void EnableKeypad(boolean val)
	{
		num_0.setEnabled(val);
		num_1.setEnabled(val);
		num_2.setEnabled(val);
		num_3.setEnabled(val);
		num_4.setEnabled(val);
		num_5.setEnabled(val);
		num_6.setEnabled(val);
		num_7.setEnabled(val);
		num_8.setEnabled(val);
		num_9.setEnabled(val);
	}
}
