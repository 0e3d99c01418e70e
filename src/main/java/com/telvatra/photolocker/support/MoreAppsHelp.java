package com.telvatra.photolocker.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MoreAppsHelp
{
	/**
	 * Opens the store page of the given package.
	 */
	public static void GoToMarket(String packagename, Context context)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename)));
	}
}
