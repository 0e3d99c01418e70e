package com.telvatra.photolocker;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tells how to restore a locked photo, and how Recovery helps when a restore fails.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
