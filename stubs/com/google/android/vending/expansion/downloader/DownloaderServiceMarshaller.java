// Stand-in for Google Play's APK expansion downloader library
// (com.google.android.vending.expansion.downloader): the client asks the download service through
// the service's Messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller
{
	private static final int MSG_REQUEST_ABORT_DOWNLOAD = 1;
	private static final int MSG_REQUEST_PAUSE_DOWNLOAD = 2;
	private static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 3;
	private static final int MSG_CLIENT_UPDATED = 4;	// replyTo: the client's Messenger

	/** The client's view of the service behind this Messenger. */
	public static IDownloaderService CreateProxy(final Messenger service)
	{
		return new IDownloaderService()
		{
			private void send(int what, Messenger replyTo)
			{
				Message msg = Message.obtain(null, what);
				msg.replyTo = replyTo;
				try { service.send(msg); } catch (RemoteException e) { e.printStackTrace(); }
			}

			@Override
			public void requestAbortDownload() { send(MSG_REQUEST_ABORT_DOWNLOAD, null); }

			@Override
			public void requestPauseDownload() { send(MSG_REQUEST_PAUSE_DOWNLOAD, null); }

			@Override
			public void requestContinueDownload() { send(MSG_REQUEST_CONTINUE_DOWNLOAD, null); }

			@Override
			public void onClientUpdated(Messenger clientMessenger) { send(MSG_CLIENT_UPDATED, clientMessenger); }
		};
	}

	/** The service's Messenger, which hands each request on to the service on the main thread. */
	public static Messenger CreateStub(final IDownloaderService service)
	{
		return new Messenger(new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case MSG_REQUEST_ABORT_DOWNLOAD: service.requestAbortDownload(); break;
				case MSG_REQUEST_PAUSE_DOWNLOAD: service.requestPauseDownload(); break;
				case MSG_REQUEST_CONTINUE_DOWNLOAD: service.requestContinueDownload(); break;
				case MSG_CLIENT_UPDATED: service.onClientUpdated(msg.replyTo); break;
				}
			}
		});
	}
}
