/*
 * Reacts to a broadcast by always starting ExternalService, asking it to register only when the
 * action is the platform's active broadcast, then takes the JSON string under the extra key
 * "default" and passes it to ExternalService.pushNotification unless the static
 * shouldPushNotification switch is off.
 */
package com.bravalio.platform.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bravalio.platform.android.service.ExternalService;

public class ExternalReceiver extends BroadcastReceiver {
	/**
	 * Process-wide switch; setting it false still lets the service start but drops the
	 * notification.
	 */
	public static boolean shouldPushNotification = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("xydSDKextra", "received action:"+intent.getAction());
		Intent sIntent = new Intent(context, ExternalService.class);
		if("com.bravalio.platform.android.broadcast.active".equals(intent.getAction())){
			sIntent.putExtra("isNeedRegistration", true);
		}else{
			sIntent.putExtra("isNeedRegistration", false);
		}
		try {
			// A failure to start the service is swallowed so the extras below are still handled.
			context.startService(sIntent);
		} catch (Exception e) {}
		
		if (intent != null) {
			Bundle extras = intent.getExtras();
			String message = "";
			if (extras != null) {
				for (String key : extras.keySet()) {
					Log.e("xydSDKextra", "key:"+key+",value:"+extras.getString(key));
					// Only the value under "default" is used; other keys are only logged, and
					// getString gives null for a non-string value.
					if(key.equals("default")){
						message = extras.getString(key);
						Log.e("xydSDKextra", message);
					}
				}
			}else{
				Log.e("xydSDKextra", "extras is empty");
			}
			if (!TextUtils.isEmpty(message)) {
				if(shouldPushNotification){
					Log.e("xydSDKextra", "start pushing");
					try {
						ExternalService.pushNotification(context, message);
					} catch (Exception e) {}
				}else{
					Log.e("xydSDKextra", "shouldPushNotification is false -> stop pushing notification");
				}
			}else{
				Log.e("xydSDKextra", "message is empty");
			}
		}
	}

}
