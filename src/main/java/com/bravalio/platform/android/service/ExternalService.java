/*
 * Background service and static helper for push messages. Each start whose intent carries
 * isNeedRegistration=true launches a thread that gets a GCM registration token and, when a client
 * ID and token exist, posts it with the OS type to the platform URL; the token lives in instance
 * fields shared with that thread. Creation and destruction both start ProtectService from a new
 * thread, and START_STICKY lets the system recreate the service. The static pushNotification turns
 * one JSON message into a system notification that opens the game activity and, when the message
 * has a notice_id, reports its receipt.
 */
package com.bravalio.platform.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bravalio.platform.android.extra.XinydExtra;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalService extends Service{
	/**
	 * Written only by the registration thread; each flagged start runs another thread over these
	 * same fields.
	 */
	private GoogleCloudMessaging gcm = null;
	private String gcmToken = "";
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		Thread thread=new Thread(){
            public void run() {
                try {
					startService(new Intent(ExternalService.this,ProtectService.class));
				} catch (Exception e) {}
                super.run();
            }
        };
        thread.start();

		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("xydSDKextra", "Main service is starting");
		// A null intent comes when the system restarts the sticky service after killing it, so no
		// registration runs then.
		if(intent == null){
			Log.e("xydSDKextra", "intent == null");
		}else{
			if(intent.getBooleanExtra("isNeedRegistration", false)){
				new Thread(){
					@Override
					public void run() {
						try {
							Log.e("xydSDKextra","start geting registration_id");
   					    	// GCM registration blocks on network I/O, so it runs here rather than
   					    	// on the main thread that calls onStartCommand.
   					    	gcm = GoogleCloudMessaging.getInstance(ExternalService.this);
   					    	Log.e("xydSDKextra","getInstance finished");
   					    	// Uses the configured sender ID, or the fixed literal when none is
   					    	// set.
   					    	gcmToken = gcm.register(TextUtils.isEmpty(XinydExtra.senderID)?"YOUR_GCM_SENDER_ID":XinydExtra.senderID);
   					    	Log.e("xydSDKextra","register success");
   					    	Map<String, String> params = new HashMap<String, String>();
   					    	params.put("reg_id", gcmToken);
   					    	params.put("os_type", "android");
   					    	// The token is sent only if both a client ID and a non-empty token
   					    	// exist; otherwise the failure is logged with whatever token came
   					    	// back.
   					    	if(!TextUtils.isEmpty(XinydExtra.clientID) && !TextUtils.isEmpty(gcmToken)){
   					    		XinydExtra.makeRequest(XinydExtra.platformURL, params, 65290);
   					    		Log.e("xydSDKextra", "regist success");
   					    	}else{
   					    		Log.e("xydSDKextra", "makeRequest failed,"+gcmToken);
   					    	}
   					    } catch (IOException ex) {
   					    	Log.e("xydSDKextra", "IOException(Service)");
   					    } catch(Exception e){
   					    	Log.e("xydSDKextra", "some exception happens:"+e.getMessage());
   					    }
						// gcmToken keeps its value from an earlier run if this attempt threw
						// before assigning it.
						if(TextUtils.isEmpty(gcmToken)){
							Log.e("xydSDKextra", "get registration_id failed");
						}else{
							Log.e("xydSDKextra", "registration_id:"+gcmToken);
						}
					}
				}.start();
			}
		}
		return Service.START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Thread thread=new Thread(){
            public void run() {
                try {
					startService(new Intent(ExternalService.this,ProtectService.class));
				} catch (Exception e) {}
                super.run();
            }
        };
        thread.start();
		super.onDestroy();
	}
	@SuppressWarnings("unused")
	public static void pushNotification(Context context, String message) {
		try {
			JSONObject obj = new JSONObject(message);
			String text = obj.optString("text", "");
			String title = obj.optString("title", "");
			int notifyID = obj.optInt("notify_id", 2234);
			boolean overWrite = obj.optBoolean("overwrite", false);
			String noticeId = obj.optString("notice_id", "");
			String frontend_params = obj.optString("frontend_params", "");

			
			if(TextUtils.isEmpty(text)){
				text = "";
			}
			if(TextUtils.isEmpty(title)){
				title = "";
			}

			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Intent intentToNotification = new Intent(Intent.ACTION_MAIN);
			
			
			
			String activityName = "";
			// Picks the target activity by game ID; a null gameID makes the string switch throw,
			// which the outer catch logs, and no notification is shown.
			switch (XinydExtra.gameID) {
			case "93":
				activityName = "com.game168.gameofmafia.MainActivity";
				break;
			
			default:
				activityName = "org.cocos2dx.lua.AppActivity";
				break;
			}

			// With no package name set, the activity and the icons come from the app's own package.
			String packageName = TextUtils.isEmpty(XinydExtra.packageName) ? context.getPackageName() : XinydExtra.packageName;
			intentToNotification.setComponent(new ComponentName(packageName, activityName));
			// NEW_TASK is needed because the activity is started from outside an activity context.
			intentToNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK  
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// notice_id and frontend_params are handed on to the opened activity.
			intentToNotification.putExtra("notice_id", noticeId);
			intentToNotification.putExtra("frontend_params", frontend_params);
			
			// One request code per shown notification (the tag and id that notify gets below), so an
			// older notification keeps its own extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, (overWrite ? "SDK notification" : text).hashCode() + notifyID, intentToNotification,  
			        PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_CATEGORIES | Intent.FILL_IN_PACKAGE);


			NotificationCompat.Builder  mBuilder = new NotificationCompat.Builder(context);
	
			try {
				// The small icon is looked up as drawable "smallicon", then "platform", in
				// resPackageName when set, else in packageName; getIdentifier returns 0 when a
				// name is not found.
				if(TextUtils.isEmpty(XinydExtra.resPackageName)){
					int smallIcon = context.getResources().getIdentifier("smallicon", "drawable", packageName);
					if(smallIcon == 0){
						smallIcon = context.getResources().getIdentifier("platform", "drawable", packageName);
					}
					mBuilder.setSmallIcon(smallIcon);
				}else{
					int smallIcon = context.getResources().getIdentifier("smallicon", "drawable", XinydExtra.resPackageName);
					if(smallIcon == 0){
						smallIcon = context.getResources().getIdentifier("platform", "drawable", XinydExtra.resPackageName);
					}
					mBuilder.setSmallIcon(smallIcon);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			//获取largeicon
			try {
				if(TextUtils.isEmpty(XinydExtra.resPackageName)){
					// If the largeicon lookup or decode fails, the null bitmap leaves the large
					// icon unset, and any thrown exception is caught below.
					int largeIcon = context.getResources().getIdentifier("largeicon", "drawable", packageName);
					Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), largeIcon);
					if(bitmap != null){
						mBuilder.setLargeIcon(bitmap);
					}
				}else{
					int largeIcon = context.getResources().getIdentifier("largeicon", "drawable", XinydExtra.resPackageName);
					Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), largeIcon);
					if(bitmap != null){
						mBuilder.setLargeIcon(bitmap);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Auto-cancel removes the notification when it is tapped; default sound and vibration
			// play.
			Notification note = mBuilder.setContentTitle(title)
					.setContentText(text)
					.setContentIntent(pendingIntent)
					.setAutoCancel(true)
					.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
					.getNotification();
			// With overwrite the fixed tag means a later message with the same notify_id replaces
			// the shown one; without it the text is the tag, so texts "a" and "b" with id 5 show
			// as two notifications, while a repeat of "a" replaces the first.
			if (overWrite) {
				mNotificationManager.notify("SDK notification", notifyID, note);
			} else {
				mNotificationManager.notify(text, notifyID, note);
			}
			Log.e("xydSDKextra", "noticeId:"+noticeId); 
			// Receipt is reported only for messages with a notice_id, on a new thread because the
			// receiver calls this from onReceive on the main thread.
			if(!TextUtils.isEmpty(noticeId)){
				final Map<String, String> params = new HashMap<>();
				params.put("game_id", XinydExtra.gameID);
				params.put("device_id", XinydExtra.deviceID);
				params.put("type", "receive");
				params.put("notice_id", noticeId);
				new Thread(){
					@Override
					public void run() {
						try {
							XinydExtra.makeRequest(XinydExtra.platformURL, params, 65325);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("xydSDKextra", "JSON error");
		} catch(Exception e2){
			e2.printStackTrace();
			Log.e("xydSDKextra", "notification_error" + e2.getMessage());
		}
	}

}
