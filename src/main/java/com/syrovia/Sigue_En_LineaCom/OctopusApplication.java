/*
 * Application subclass that stores itself in a static field on creation, so static helpers can
 * reach resources, the bitmap cache, the external image cache directory and a device id from
 * anywhere. onCreate must have run before those helpers are called. isDebug and isTablet return
 * false when no instance is set, while the resource, cache and directory accessors use the
 * instance directly. It also builds an in-memory bitmap cache, trims it on low memory, and in
 * debuggable builds turns on StrictMode logging for the thread and the VM.
 */
package com.syrovia.Sigue_En_LineaCom;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;

import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import android.util.Base64;

import java.io.File;
import java.util.Locale;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class OctopusApplication  extends Application
{
	/** SHARED **/
	public static Locale SPANISH_LOCALE = new Locale("ES");
	public static Locale ENGLISH_LOCALE = java.util.Locale.ENGLISH;

	/**
	 * The word basic followed by the Base64 encoding of the literal's bytes in the platform
	 * default charset; NO_WRAP keeps the result on one line with no trailing newline.
	 */
	public static final String CREDENTIALS = "basic "+Base64.encodeToString("USERNAME:PASSWORD".getBytes(), Base64.NO_WRAP);

	/** static **/
	private static OctopusApplication mApp;
	/** end_static **/

	/** public **/
	public static File EXTERNAL_IMAGE_CACHE_DIR;
	/** @end_public **/

	private boolean isTablet;
	private boolean isDebug;

	private BitmapLruCache mCache;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate() 
	{
		/** static **/
		mApp = this;
		/** @end_static **/

		super.onCreate();

		Resources res = getResources();

		// Tablet only when the resource flag is set and the device family integer differs from the
		// SMARTPHONE ordinal, so reordering that enum changes the result.
		this.isTablet = res.getBoolean(R.bool.isTablet) && res.getInteger(R.integer.device_family) != ConfigHelper.Navigation.Family.SMARTPHONE.ordinal();

		try
		{
			// Read from the installed app's flags, so it follows whether the build is debuggable.
			isDebug = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		}
		catch(Exception ex)
		{
			isDebug = false;
		}

		// MAP: Initialize cache
		mCache = initCache();

		if(isDebug && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			// penaltyLog only writes violations to the log; nothing is thrown.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
		}
	}
	
	/**
	 * Is the app debuggable?
	 */
	public static boolean isDebug()
	{
		if(mApp != null)
		{
			return mApp.isDebug;
		}
		return false;
	}

	/** MAP: CACHE **/
	protected BitmapLruCache initCache() 
	{
		return new BitmapLruCache.Builder().build();
	}

	@Override
	public void onLowMemory() 
	{
		if(mCache != null)
		{
			mCache.trimMemory();
		}

		super.onLowMemory();
	}
	/** @END_MAP: CACHE **/

	/** GETTER_SETTER **/
	public static boolean isTablet()
	{
		if(mApp != null)
		{
			return mApp.isTablet;
		}
		return false;
	}

	/** static **/
	public static OctopusApplication getApplication()
	{
		return mApp;
	}

	/** MAP: CACHE **/
	public static BitmapLruCache getBitmapCache() 
	{
		return mApp.mCache;
	}
	/** @END_MAP: CACHE **/

	public static String[] getResourceStringArray(int id)
	{
		return mApp.getResources().getStringArray(id);	
	}

	public static String getResourceString(int id)
	{
		return mApp.getString(id);	
	}
	/** @end_static **/

	/** MAP: FILE_CACHE **/
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static File getExternalCacheImageDir() 
	{
		// Created lazily on the first call under the class lock and kept for later calls; mkdirs
		// adds the image subfolder under the app's external cache dir when it is missing.
		if(EXTERNAL_IMAGE_CACHE_DIR == null)
		{
			synchronized(OctopusApplication.class)
			{
				EXTERNAL_IMAGE_CACHE_DIR = new File(mApp.getExternalCacheDir(), "image");
				if (!EXTERNAL_IMAGE_CACHE_DIR.exists()) 
				{
					EXTERNAL_IMAGE_CACHE_DIR.mkdirs();
				}
			}
		}
		return EXTERNAL_IMAGE_CACHE_DIR;
	}
	/** @END_MAP: FILE_CACHE **/
	
	/**
	 * Get a device unique id, falling back to the serial or package name hash */
	public static String getUniqueDeviceId() 
	{
		String androidId = "";
		
		// Below Froyo nothing is looked up and the initial value is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			androidId = Settings.Secure.getString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID); 
			
			// An id shorter than two characters counts as missing; the fallback is the hash of the
			// hardware serial or of the package name, as a decimal string that may be negative.
			if (TextUtils.isEmpty(androidId) || androidId.length() < 2)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !TextUtils.isEmpty(Build.SERIAL))
					androidId = String.valueOf(Build.SERIAL.hashCode());
				else
					androidId = String.valueOf(mApp.getPackageName().hashCode());
			}
		}
		
		return androidId;
	}
}
