// Stand-in for Google Play's APK expansion downloader library
// (com.google.android.vending.expansion.downloader): a client's connection to the download
// service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub
{
	Messenger getMessenger();

	void connect(Context context);

	void disconnect(Context context);
}
