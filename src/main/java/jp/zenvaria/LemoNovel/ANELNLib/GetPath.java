/*
 * Returns the path string for the location named in the first parameter, or null with an error log
 * when it can't. After checking that external storage is mounted, it resolves in turn the app's
 * external files folder, the storage root, the app's folder under /Android/obb, or a main or patch
 * expansion file name built from the version string in the second parameter. Every failure,
 * exceptions included, leaves the result null.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import android.app.Activity;
import android.os.Environment;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.File;

//---------------------------------------------------------------------------
// パス取得の関数クラス
//---------------------------------------------------------------------------
public class GetPath implements FREFunction
{
	//----- 定数
	private static final String PATHNAME_EXTSTORAGE_DIR = "ExternalStorageDir";	// 外部ストレージフォルダ（ストレージのルートまで指定）
	private static final String PATHNAME_EXTFILE_DIR = "ExternalFileDir";		// 外部ストレージの当アプリケーション専用ルートフォルダ情報
	private static final String PATHNAME_APK_EXPFILE_DIR = "ApkExpFileDir";	// Apkに関連付けられた拡張ファイルが置かれるパス（所定フォルダ名までを指定）
	private static final String PATHNAME_APK_EXPFILE_MAIN = "ApkExpFile_Main";	// Apkに関連付けられたメイン拡張ファイルの名前付きパス
	private static final String PATHNAME_APK_EXPFILE_PATCH = "ApkExpFile_Patch";// Apkに関連付けられたパッチ拡張ファイルの名前付きパス
	/**
	 * Joined directly to the storage root and the package name, so it carries both slashes itself.
	 */
	private static final String APK_EXPFILE_DIR = "/Android/obb/";				// APK関連拡張ファイルが格納されているフォルダ

	//----- メンバーメソッド
	/**
	 * Air側からの当該ANEの呼び出し処理
	 */
	@Override
	public FREObject call(FREContext arg_context, FREObject[] arg_params)
	{
		// Stays null on each failure path, so the AIR side receives null rather than an error.
		FREObject result = null;
		String filePath;
		
		// 第一パラメータに取得したいパスの名称指定が必要
		if (arg_params.length < 1)
		{
			arg_context.dispatchStatusEventAsync(ANELNLibMain.EVCODE_LOG_ERROR, "[ANE] パス取得のパラメータ数(" + Integer.toString(arg_params.length) + ")が不正のためnullを返しました。");
		}
		else
		{
			try
			{
				String pathName = arg_params[0].getAsString();
				
				//----- まずは外部ストレージがマウントされているか確認
				String mediaSts = Environment.getExternalStorageState();
				// Read-only storage passes as well; any other state, such as MEDIA_REMOVED, is
				// logged and null is returned.
				if (!mediaSts.equals(Environment.MEDIA_MOUNTED) && !mediaSts.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
				{
					arg_context.dispatchStatusEventAsync(ANELNLibMain.EVCODE_LOG_ERROR, "[ANE] SDカードが利用可能な状態でマウントされていない(" + mediaSts + ")ため、パス取得に失敗しました。");
					return result;
				}
				
				//----- Androidアプリケーション用の外部ストレージ
				// →パスは「/storage/sdcard?/Android/data/＜パッケージ名＞/files」となる
				if (pathName.equals(PATHNAME_EXTFILE_DIR))
				{
					// Checked before the storage root is fetched, because this path comes from the
					// activity rather than from Environment.
					filePath = arg_context.getActivity().getExternalFilesDir(null).toString();
					try { result = FREObject.newObject(filePath); } catch (Exception er) { }
					return result;
				}
				
				// 以下はすべて外部ストレージ関連のパスとなる
				File sdDir = Environment.getExternalStorageDirectory();
				
				//----- 外部ストレージのルート
				if (pathName.equals(PATHNAME_EXTSTORAGE_DIR))
				{
					filePath = sdDir.toString();
					try { result = FREObject.newObject(filePath); } catch (Exception er) { }
					return result;
				}
				
				//----- ダウンロードファイルフォルダ（＝Google Playストアからダウンロードされる関連ファイル保存用）
				// →パスは「/storage/sdcard?/Android/obb/＜パッケージ名＞」となる
				// とりあえずExpansion Fileのフォルダまでを算出しておく
				Activity atv = arg_context.getActivity();
				String pkgName = atv.getPackageName();
				// For example, with storage root /sd and package p.q this gives
				// /sd/Android/obb/p.q, with no trailing separator.
				String apkExpFilePath = sdDir.toString() + APK_EXPFILE_DIR + pkgName;
				
				if (pathName.equals(PATHNAME_APK_EXPFILE_DIR))
				{
					filePath = apkExpFilePath;
					try { result = FREObject.newObject(filePath); } catch (Exception er) { }
					return result;
				}
				
				//----- 当アプリに関連したダウンロードファイルフォルダ内のExpansion File（＝Google Playストアから関連ファイル）
				// →パスは「/storage/sdcard?/Android/obb/＜パッケージ名＞/＜main or patch＞.＜版数＞.＜パッケージ名＞.obb」となる
				// 別途、バージョンコードの指定が必要となる
				if (arg_params.length < 2)
				{
					// The version check comes before the name check, so an unknown name passed
					// with a single parameter is reported as a parameter count error, not as an
					// unsupported name.
					arg_context.dispatchStatusEventAsync(ANELNLibMain.EVCODE_LOG_ERROR, "[ANE] Expansion Fileパス取得のパラメータ数(" + Integer.toString(arg_params.length) + ")が不正のためnullを返しました。");
					return result;
				}
				String verStr = arg_params[1].getAsString();
				if (pathName.equals(PATHNAME_APK_EXPFILE_MAIN))
				{
					// For example, version "12" and package p.q give
					// /sd/Android/obb/p.q/main.12.p.q.obb; the version string is inserted as
					// given.
					filePath = apkExpFilePath + File.separator + "main." + verStr + "." + pkgName + ".obb";
				}
				else if (pathName.equals(PATHNAME_APK_EXPFILE_PATCH))
				{
					filePath = apkExpFilePath + File.separator + "patch." + verStr + "." + pkgName + ".obb";
				}
				else
				{
					// 想定外の指定項目がここに来る場合
					arg_context.dispatchStatusEventAsync(ANELNLibMain.EVCODE_LOG_ERROR, "[ANE] パス取得で処理対象外の指定(" + pathName + ")だったためnullを返しました。");
					return result;
				}
				
				try { result = FREObject.newObject(filePath); } catch (Exception er) { }
				return result;
			}
			catch (Exception e)
			{
				// Exceptions, such as one from a parameter that is not a string, are logged, and
				// result stays null.
				arg_context.dispatchStatusEventAsync(ANELNLibMain.EVCODE_LOG_ERROR, "[ANE] パス取得で例外(" + e.toString() + ")が発生したためnullを返しました。");
			}
		}

		return result;
	}

}	// GetPath
