package com.pelrezo.videocatcher.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.pelrezo.videocatcher.App;
import com.pelrezo.videocatcher.BuildInfo;
import com.pelrezo.videocatcher.Store;

/**
 * Creates commonly used store and launch intents.
 */
public class DialogBuilder 
{
	public static boolean tryStartActivity(Context context, Intent intent)
	{
		// Returns false for a null intent or when no activity handles it. Other exceptions from
		// startActivity propagate.
		boolean handled = false;
		
		if (intent != null) {
			try {
				context.startActivity(intent);
				handled = true;
			} catch(ActivityNotFoundException e) {
			}
		}
		
		return handled;
	}
	
	
	public static Intent rateIntent(Context context)
	{
		Intent intent = null;
		
		// Google Play opens a publisher search, while Amazon and AndroidPit open this app's own
		// page. Any other store yields null, which tryStartActivity reports as not handled.
		switch (BuildInfo.store)
		{
		case GOOGLE_PLAY: {
				Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
				intent = new Intent(Intent.ACTION_VIEW, uri);
				// NEW_TASK is needed to start an activity from a context that is not an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			break;
		case AMAZON:
			intent = storeViewIntent(context, context.getPackageName());
			break;
		case ANDROID_PIT:
			intent = storeViewIntent(context, context.getPackageName());
			break;
		default:
			break;
		}
				
		return intent;
	}
	
	/**
	 * Creates an <code>Intent</code> to share a link for an application.
	 * Store will be set at compile time.
	 * 
	 * @param applicationId
	 * @return An Intent.
	 */
	public static Intent shareIntent(String applicationId)
	{
		return shareIntent(BuildInfo.store, applicationId);
	}
	
	/**
	 * Creates an <code>Intent</code> to share a link for an application.
	 * 
	 * @param store			The store in which the app resides.
	 * @param applicationId	The application ID.
	 * @return An Intent.
	 */
	public static Intent shareIntent(Store store, String applicationId)
	{
		Uri uri;
		
		// A null store throws NullPointerException from the switch.
		switch (store) {
		case ANDROID_PIT:
			// applicationId is inserted without URL encoding.
			uri = Uri.parse(String.format("http://www.androidpit.com/en/android/market/apps/app/%s", applicationId));
			break;
		case AMAZON:
			uri = Uri.parse(String.format("http://www.amazon.com/gp/mas/dl/android?p=%s&showAll=1", applicationId));
			break;
		case GOOGLE_PLAY:
			uri = Uri.parse(String.format("http://market.android.com/details?id=%s", applicationId));
			break;
		default:
			// Unsupported stores yield null, which callers must check.
			return null;
		}
		
		// Shares the web link as plain text for the user to pick a target app. It does not open
		// the store.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, uri.toString());
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		return i;
	}
	
	public static Intent storeViewIntent(Context context, String applicationId)
	{
		return storeViewIntent(context, BuildInfo.store, applicationId);
	}
	
	/**
	 * 
	 * @param context
	 * @param applicationId
	 * @return An Intent.
	 */
	public static Intent storeViewIntent(Context context, Store store, String applicationId)
	{
		Uri uri;
		Intent intent;
		
		// These use store-specific URI schemes. Starting them throws ActivityNotFoundException
		// when no store app handles the scheme, so they go through tryStartActivity.
		switch (store) {
		case GOOGLE_PLAY:
			uri = Uri.parse(String.format("market://details?id=%s", applicationId));
			intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			break;
		case ANDROID_PIT:
			uri = Uri.parse(String.format("appcenter://package/%s", applicationId));
			intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			break;
		case AMAZON:
			uri = Uri.parse(String.format("amzn://apps/android?p=%s&showAll=1", applicationId));
			intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			break;
		default:
			return null;
		}
				
		return intent;
	}
	
	public static void openInStore(Context context, String applicationId)
	{
		// Does nothing visible when the store is unsupported or no store app is installed. The
		// result is ignored.
		Intent i = storeViewIntent(context, applicationId);
		
		tryStartActivity(context, i);
	}
	
	/**
	 * Uses the package manager to determine if an application is installed.
	 * 
	 * @param context		Context reference.
	 * @param applicationId The application Id
	 * @return True if installed, otherwise, false.
	 */
	public static boolean isInstalled(Context context, String applicationId)
	{
		boolean installed = false;
		
		try {
			// Only NameNotFoundException is read as "not installed". Any other failure propagates.
			context.getPackageManager().getPackageInfo(applicationId, PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return installed;
	} 
	
	/**
	 * Returns an activity's icon.
	 * 
	 * @param name A ComponentName for the activity.
	 * @return The icon.
	 * @throws PackageManager.NameNotFoundException If the activity cannot be found.
	 */
	public static Drawable getActivityIcon(ComponentName name) throws PackageManager.NameNotFoundException 
	{
		return packageManager().getActivityIcon(name);
	}
	
	private static PackageManager packageManager() 
	{
		// Always uses the application context from App, not a caller's context.
		return App.getAppContext().getPackageManager();
	}
	
	public static Intent launchIntent(Context context) 
	{
		// The caller's context supplies only the package name. The result is null when the package
		// has no launcher activity.
		return packageManager().getLaunchIntentForPackage(context.getPackageName());
	}
}
