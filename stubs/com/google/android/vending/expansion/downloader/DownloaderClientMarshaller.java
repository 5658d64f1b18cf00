// Stand-in for Google Play's APK expansion downloader library
// (com.google.android.vending.expansion.downloader): starts the download service and connects a
// client to it. The service speaks to the client through the client's Messenger.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	/** A message to the client: the download's new state is in arg1. */
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

	/**
	 * Starts the download service, which is only asked for when a file is missing.
	 * @param notificationClient handed on to the service, and from it to its alarm
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
	{
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		return DOWNLOAD_REQUIRED;
	}

	/** The client's side of the connection: its messages are handled on the main thread. */
	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
	{
		return new IStub()
		{
			private boolean m_bound = false;

			private final Messenger m_messenger = new Messenger(new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) { client.onDownloadStateChanged(msg.arg1); }
				}
			});

			private final ServiceConnection m_connection = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					client.onServiceConnected(new Messenger(service));
				}

				@Override
				public void onServiceDisconnected(ComponentName name) { }
			};

			@Override
			public Messenger getMessenger()
			{
				return m_messenger;
			}

			@Override
			public void connect(Context context)
			{
				m_bound = context.bindService(new Intent(context, serviceClass), m_connection, Context.BIND_AUTO_CREATE);
			}

			@Override
			public void disconnect(Context context)
			{
				if (m_bound) { context.unbindService(m_connection); }
				m_bound = false;
			}
		};
	}
}
