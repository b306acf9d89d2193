/*
 * Reads the running app's own version code and name from the package manager, and on a failed
 * lookup logs the error and returns -1 or an empty string instead of throwing.
 */
package com.obtenia.appupdate;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

public class CurrentVersion {

	/**
	 * Both getters log their lookup failure under this tag.
	 */
	private static String tag = "Config";

	/**
	 * 获得当前应用的版本号
	 */
	public static int getVersionCode(Context context){
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			Log.e(tag, e.getMessage());
			return -1;
		}
	}

	/**
	 * 获得当前应用的版本名称
	 */
	public static String getVersionName(Context context){
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			Log.e(tag, e.getMessage());
			return "";
		}
	}
}
