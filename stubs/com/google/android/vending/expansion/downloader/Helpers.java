// Stand-in for Google Play's APK expansion downloader library
// (com.google.android.vending.expansion.downloader), in the changed form that this project calls:
// where the expansion files are kept, their names, and the name of each download state.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

public class Helpers
{
	// The names of the states, in the order of IDownloaderClient's numbers from STATE_IDLE
	private static final String[] STATE_NAMES_EN =
	{
		"Idle", "Getting the download address", "Connecting to the download server", "Downloading",
		"Download complete", "Download paused", "Paused: Wi-Fi is off and mobile data is not allowed",
		"Paused: mobile data is not allowed", "Paused while roaming", "Paused: the storage is unavailable",
		"Download failed: not licensed", "Download failed: no download address", "Download canceled",
		"Download failed"
	};
	private static final String[] STATE_NAMES_JA =
	{
		"待機中", "ダウンロード先を取得中", "サーバーに接続中", "ダウンロード中",
		"ダウンロード完了", "一時停止中", "一時停止中（Wi-Fiが無効でモバイル通信が未許可）",
		"一時停止中（モバイル通信が未許可）", "一時停止中（ローミング中）", "一時停止中（ストレージが利用不可）",
		"ダウンロード失敗（ライセンスなし）", "ダウンロード失敗（ダウンロード先なし）", "ダウンロードキャンセル",
		"ダウンロード失敗"
	};

	/** The obb folder of the app: {@code <external storage>/Android/obb/<package>}. */
	public static String getSaveFilePath(Context context)
	{
		return Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + context.getPackageName();
	}

	/** {@code main.<version>.<package>.obb}, or {@code patch.…} */
	public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode)
	{
		return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
	}

	/** The state's name, in Japanese for "ja" and in English otherwise. */
	public static String getDownloaderStatusNameFromState(int state, String langCd)
	{
		String[] names = "ja".equals(langCd) ? STATE_NAMES_JA : STATE_NAMES_EN;
		if (state < IDownloaderClient.STATE_IDLE || state > names.length) { return Integer.toString(state); }
		return names[state - IDownloaderClient.STATE_IDLE];
	}
}
