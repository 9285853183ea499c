package com.welnevel.videodownloader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.b.a.g_2;
import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;
import com.welnevel.videodownloader.util.PackageUtils;

import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import videodownloader.R;

public class PushReceiver extends ParsePushBroadcastReceiver {
	private static final String TAG = PushReceiver.class.getSimpleName();
	
	@Override
	protected void onPushReceive(Context context, Intent intent) {
		// check for a custom push notification
		JSONObject pushData = parsePushData(intent);
		if (pushData == null) {
			// Not a valid push payload!
			return;
		}
		
		PushPayload payload = new PushPayload(pushData);
		showNotification(context, intent, payload);
	}
	
	private void showNotification(final Context context, final Intent pushIntent, 
			final PushPayload payload) {
		Intent intent = buildIntent(context, payload);
		
		if (payload.title == null && payload.text == null) {
			ParseAnalytics.trackAppOpenedInBackground(pushIntent);
			launchIntent(context, intent);
			return;
		}
		// If they have push data we need to build a NotificationCompat.
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		final int notificationId = payload.hashCode() & 0xFFFF;		
		Intent clickIntent = new Intent(context, PushReceiver.class).setAction(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN)
				.putExtras(pushIntent.getExtras());
		Intent deleteIntent = new Intent(context, PushReceiver.class).setAction(ParsePushBroadcastReceiver.ACTION_PUSH_DELETE)
				.putExtras(pushIntent.getExtras());
		PendingIntent piClick = PendingIntent.getBroadcast(context, notificationId, clickIntent, 0);
		int rc = new Random().nextInt();
		PendingIntent piDelete = PendingIntent.getBroadcast(context, rc, deleteIntent, 0);
	    // Notification
		if (payload.title != null) {
			builder.setContentTitle(payload.title);
		} else {
			builder.setContentTitle(PackageUtils.getAppName(context));
		}
		if (payload.text != null) {
			builder.setContentText(payload.text);
		} else {
			builder.setContentText("Notification received.");
		}
		builder.setTicker(String.format("%s: %s", builder.mContentTitle, builder.mContentText));
		builder.setSmallIcon(R.mipmap.ic_launcher);
		builder.setContentIntent(piClick);
		builder.setDeleteIntent(piDelete);
        builder.setAutoCancel(true); // Just automatically hide from notification bar on click.			
		if (payload.imageUrl != null) {
			g_2.b(context).a(payload.imageUrl).d().a().a(640, 640).a(new com.b.a.h.b.c_2() {								
				@Override
				public void a(Object obj, com.b.a.h.a.c_2 info) {
					onBitmapLoaded((Bitmap)obj, info);
				}
				
				public void onBitmapLoaded(final Bitmap bmp, com.b.a.h.a.c_2 info) {
					NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle().bigPicture(bmp);
		    		builder.setStyle(s);
					postNotification(context, notificationId, builder);
				}
				
				@Override
				public void a(Exception e, Drawable errorDrawable) {
					postNotification(context, notificationId, builder);
				}
			});
		} else {
			postNotification(context, notificationId, builder);
		}
	}
	
    @Override
    protected void onPushOpen(Context context, Intent intent) {
    	ParseAnalytics.trackAppOpenedInBackground(intent);
    	final JSONObject pushData = intent.getStringExtra("com.parse.Data") != null ? parsePushData(intent) : null;
    	Intent launchIntent = pushData != null ? buildIntent(context, new PushPayload(pushData)) : null;
    	if (launchIntent == null) {
    		launchIntent = PackageUtils.getMainIntent(context);
    		launchIntent.putExtras(intent.getExtras());
    	}
    	launchIntent(context, launchIntent);
    }	
	
	@Override
	protected void onPushDismiss(Context context, Intent intent) {
	}
	
	private static Intent buildIntent(Context context, PushPayload payload) {
    	Intent intent = new Intent();
    	if (payload.action != null) {
    		intent.setAction(payload.action);
    	} else {
    		if (payload.data != null) {
    			intent.setAction(Intent.ACTION_VIEW);
    		}
    	}
    	
    	if (payload.data != null && payload.type != null) {
    		intent.setDataAndType(Uri.parse(payload.data), payload.type);
    	} else if (payload.data != null) {
    		intent.setData(Uri.parse(payload.data));
    	} else if (payload.type != null) {
    		intent.setType(payload.type);
    	}
    	
		if (payload.packageName != null && payload.className != null) {
	    	intent.setClassName(payload.packageName, payload.className);
		} else if (payload.packageName != null) {
			intent.setPackage(payload.packageName);
		} else if (payload.className != null) {
			intent.setClassName(context, payload.className);
		}
		
		if (payload.action == null && payload.data == null && payload.className == null) {
	        Intent localIntent = context.getPackageManager().getLaunchIntentForPackage(context
	                .getPackageName());
	        intent.setClassName(context, localIntent.getComponent().getClassName());
		}
        
        for (Map.Entry pair : (Set<Map.Entry>) payload.extras.entrySet()) {
        	intent.putExtra((String) pair.getKey(), (String) pair.getValue());
        }
        return intent;
	}
	
	private static void launchIntent(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageUtils.startActivity(context, intent);
	}	
	
	private static void postNotification(final Context context, int id, final NotificationCompat.Builder builder) {
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id & 0xFFFF, builder.build());
	}

	@Nullable
	private static JSONObject parsePushData(Intent intent) {
		JSONObject pushData = null;
		String customData = intent.getStringExtra("com.parse.Data");
		try {
			pushData = new JSONObject(customData);
		} catch (JSONException je) {
			Log.e(TAG, "JSONException: " + je.getMessage(), je);
		}
		return pushData;
	}
}
