/*
 * Reads the app's label, version name and version code from the package manager, and opens outside
 * screens for bug reports. Email goes out as a mailto view; the web path builds a GET URL with
 * encoded subject and message fields and then starts this activity in a new task. The intent, URL
 * and app name are kept in static fields shared by every call, and onCreate only calls the
 * superclass.
 */
package com.elvivia.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

/**
 * Bugsender activity class.
 *
 */
public class BugSender extends Activity
{	
	private static Intent launchEmail = null;
	private static String appName = null;
	
	private static String webGetUrl = null;
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	public static String getApplicationVersion(Activity app)
	{
		String[] data = BugSender.getApplicationDatas(app);
		
		// Example: label Foo, versionName 1.2 and versionCode 7 give "Foo v1.2r7"; when the
		// package cannot be found the result is an empty string.
		return data != null ? (data[0] + " v" + data[1] + "r" + data[2]) : "";
	}
		
	public static String[] getApplicationDatas(Activity app)
	{
		String ret[] = null;
		
		PackageInfo packageInfo;
		try
		{
			packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_META_DATA);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return ret;
		}
		
		String app_name;
		// With no label resource (labelRes 0), the package name stands in for the label.
		if (packageInfo.applicationInfo.labelRes != 0)
		{
			app_name = app.getString(packageInfo.applicationInfo.labelRes);
		}
		else
		{
			app_name = packageInfo.packageName;
		}
		
		ret = new String[3];
		
		ret[0] = app_name;
		ret[1] = packageInfo.versionName;
		ret[2] = Integer.toString(packageInfo.versionCode);
		
		return ret;
	}
		
	static public void sendEmail(Activity app, String emails, String subject, String message)
	{
		// Uri.encode percent-encodes the subject and body, while the address list is inserted as
		// given.
		BugSender.launchEmail = new Intent(android.content.Intent.ACTION_VIEW,
			Uri.parse("mailto:" + emails +
			"?subject=" + Uri.encode(subject) +
			"&body=" + Uri.encode(message)));
		
		app.startActivity(BugSender.launchEmail);
	}
	
	static public void sendToWebWithGetMethod(Activity app, String url, String subject_field_name, String subject_field_content, String message_field_name, String message_field_content)
	{
		BugSender.webGetUrl = url +
			"?" + Uri.encode(subject_field_name) + "=" + Uri.encode(subject_field_content) +
			"&" + Uri.encode(message_field_name) + "=" + Uri.encode(message_field_content);
		
		BugSender.startBugSender(app);
	}
	
	static public void startBugSender(Activity app)
	{
		// Add good application name or default one
		String[] dataName = getApplicationDatas(app);
		if (dataName != null)
		{
			BugSender.appName = dataName[0];
		}

		// Launch bugsender
		Intent bugSenderIntent = new Intent(app.getBaseContext(), BugSender.class);
	
		// Start it in an independent task
		bugSenderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
		app.startActivity(bugSenderIntent);
	}
}
