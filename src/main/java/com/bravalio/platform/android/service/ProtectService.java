/*
 * A service that cannot be bound and starts ExternalService on every start. START_STICKY asks
 * Android to recreate it after the system kills it, and that start begins ExternalService again.
 */
package com.bravalio.platform.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the push service alive: starts ExternalService again whenever it is started.
 */
public class ProtectService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startService(new Intent(this, ExternalService.class));
		return Service.START_STICKY;
	}
}
