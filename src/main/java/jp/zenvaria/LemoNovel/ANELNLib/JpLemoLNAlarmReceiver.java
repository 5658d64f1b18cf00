/*
 * Restarts the expansion-file download service when its alarm fires. The broadcast carries the
 * service's pending intent, and the downloader library starts JpLemoLNDownloaderService with it
 * only if it judges that a download is still required.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

// APK拡張機能のダウンロードサービスのアラーム受信（ダウンロードサービスを再開する）
public class JpLemoLNAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			PendingIntent pendInt = intent.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendInt, JpLemoLNDownloaderService.class);
		}
		catch (Exception e)
		{
			// Any failure is only printed, so the broadcast never throws out of onReceive.
			e.printStackTrace();
		}
	}
}
