// Stand-in for Google Play's APK expansion downloader library
// (com.google.android.vending.expansion.downloader.impl) and for Google Play's download server:
// the service asks the licence server (the licence library's stand-in, which always refuses) for
// the expansion files, so a download never begins and the client hears STATE_FAILED_UNLICENSED.
// While the service runs, an alarm to the app's receiver stands ready to start it again.
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public abstract class DownloaderService extends Service implements IDownloaderService
{
	/** The PendingIntent that the service is started with, and hands on to its alarm. */
	public static final String EXTRA_PENDING_INTENT = "EPI";

	private static final long ALARM_DELAY = 60 * 1000;	// ms

	private final Messenger m_serviceMessenger = DownloaderServiceMarshaller.CreateStub(this);
	private volatile Messenger m_client;
	private volatile int m_state = IDownloaderClient.STATE_IDLE;
	private PendingIntent m_notificationClient;
	private LicenseChecker m_checker;

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		m_notificationClient = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
		((AlarmManager)getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_DELAY, getAlarm());
		requestContinueDownload();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return m_serviceMessenger.getBinder();
	}

	@Override
	public void onDestroy()
	{
		((AlarmManager)getSystemService(ALARM_SERVICE)).cancel(getAlarm());
		if (m_checker != null) { m_checker.onDestroy(); }
		super.onDestroy();
	}

	private PendingIntent getAlarm()
	{
		Intent alarm = new Intent().setClassName(this, getAlarmReceiverClassName());
		alarm.putExtra(EXTRA_PENDING_INTENT, m_notificationClient);
		return PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/** Asks the licence server for the files. */
	@Override
	public void requestContinueDownload()
	{
		setState(IDownloaderClient.STATE_FETCHING_URL);
		if (m_checker != null) { m_checker.onDestroy(); }
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		AESObfuscator obfuscator = new AESObfuscator(getSALT(), getPackageName(), deviceId);
		m_checker = new LicenseChecker(this, new ServerManagedPolicy(this, obfuscator), getPublicKey());
		m_checker.checkAccess(new LicenseCheckerCallback()
		{
			// No download server stands behind the licence server.
			@Override
			public void allow(int reason) { setState(IDownloaderClient.STATE_FAILED_FETCHING_URL); }

			@Override
			public void dontAllow(int reason) { setState(IDownloaderClient.STATE_FAILED_UNLICENSED); }

			@Override
			public void applicationError(int errorCode) { setState(IDownloaderClient.STATE_FAILED); }
		});
	}

	@Override
	public void requestPauseDownload()
	{
		setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
	}

	@Override
	public void requestAbortDownload()
	{
		stopSelf();
	}

	@Override
	public void onClientUpdated(Messenger clientMessenger)
	{
		m_client = clientMessenger;
		setState(m_state);
	}

	private void setState(int state)
	{
		m_state = state;
		if (m_client == null) { return; }
		try { m_client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0)); }
		catch (RemoteException e) { e.printStackTrace(); }
	}
}
