/*
 * Background service that opens TimeoutActivity once the timer runs out while a user exists, and
 * right away when it is created without a user. Callers reach it through the static instance and
 * call resetTimer to restart the countdown; only resetTimer arms the timer.
 */
package com.dalviro.customerportalapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.activity.TimeoutActivity;
import com.dalviro.customerportalapp.model.User;

public class TimeoutService extends Service
{

	private static final String TAG = "TimeoutService";
	/**
	 * Delay in milliseconds: 800000 ms is 800 seconds, about 13 minutes 20 seconds.
	 */
	private static final long TIMEOUT = 800000L;
	private static TimeoutService instance;
	private Runnable timer;
	private Handler handler;

	public TimeoutService()
	{
	}

	public void resetTimer()
	{
		// Before onCreate the handler is null, so calls made earlier are ignored.
		if (handler != null)
		{
			handler.removeCallbacks(timer);
			handler.postDelayed(timer, TIMEOUT);
		}
	}

	public static TimeoutService getInstance()
	{
		return instance;
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_STICKY;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		instance = this;
		timer = () -> {
			if (User.exists())
			{
				instance.doLogout("Timeout");
			}
		};
		handler = new Handler();
		if (!User.exists())
		{
			doLogout("Timeout: User doesn't exist.");
		}
	}

	@Override
	public void onDestroy()
	{
		handler.removeCallbacks(timer);
		instance = null;
		super.onDestroy();
	}

	private void doLogout(String message)
	{
		Log.i(TAG, message);
		Intent logoutActivity = new Intent(TimeoutService.this, TimeoutActivity.class);
		// Needed because the activity is started from a service context rather than from an
		// activity.
		logoutActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(logoutActivity);
	}
}
