// Stand-in for Google Play's APK expansion downloader library
// (com.google.android.vending.expansion.downloader): what a client asks of the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService
{
	void requestAbortDownload();

	void requestPauseDownload();

	void requestContinueDownload();

	/** The client that hears the download's state from now on. */
	void onClientUpdated(Messenger clientMessenger);
}
