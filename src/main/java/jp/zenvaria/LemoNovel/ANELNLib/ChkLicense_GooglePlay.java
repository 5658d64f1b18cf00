/*
 * Runs a Google Play license check for the AIR side and reports its outcome later as status
 * events. call reads the public key, display language and policy type, builds a retry dialog and a
 * spinner, creates a LicenseChecker with the chosen policy and starts checkAccess. It returns true
 * once the check has started, or false on bad input or an exception. The nested callback then
 * dispatches LICENSED, NOTLICENSED or NG, or shows the retry dialog when the reason is
 * Policy.RETRY, and onClick either restarts the check or dispatches CANCEL. Every ending path goes
 * through EndProc, which sets the cancel flag so that any later callback is ignored.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.provider.Settings;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.android.vending.licensing.StrictPolicy;

//---------------------------------------------------------------------------
// GooglePlayへのライセンス番号確認
//---------------------------------------------------------------------------
public class ChkLicense_GooglePlay implements FREFunction, DialogInterface.OnClickListener
{
	//----- 定数類
	private static final String EVCODE_CHKLICENSE_LICENSED = "ANEEV_CHKLICENSE_LICENSED";			// 確認成功
	private static final String EVCODE_CHKLICENSE_NOTLICENSED = "ANEEV_CHKLICENSE_NOTLICENSED";		// 確認失敗
	private static final String EVCODE_CHKLICENSE_NG = "ANEEV_CHKLICENSE_NG";						// 実行エラー
	private static final String EVCODE_CHKLICENSE_CANCEL = "ANEEV_CHKLICENSE_CANCEL";				// 処理キャンセル

	// Google側ポリシータイプ指定用
	private static final int POLICYTYPE_SERVER_MANAGED = 0;
	private static final int POLICYTYPE_STRICT = 1;
	
	// 独自のSALT値を設定して下さい（20バイト）
	private static final byte[] SALT = new byte[]
		{ (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
		, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
		, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
		, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
		, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
		};

	//----- 変数類
	private static FREContext m_context = null;	// Air側との通信用
	private String m_pubKey = null;				// Google Play Developer Consoleで発行されたBase64公開鍵
	private String m_langCd = null;				// 表示メッセージの言語設定
	private int m_policyType;					// ライセンス確認のポリシーを指定

	/**
	 * Created inside call, so runnables posted to it run on the thread that invoked call.
	 */
	private Handler m_handler = null;						// ライセンス確認のコールバック用ハンドラー
	private LicenseChecker m_lChecker = null;				// Google Playサービスのライセンス確認クラスのインスタンス
	private LicenseCheckerCallback m_lChecker_CB = null;	// Google Playサービスからのライセンス確認のコールバック用インスタンス
	private ProgressDialog m_progDlg = null;				// プログレスダイアログのインスタンス
	private AlertDialog m_confirmDlg = null;				// 確認ダイアログのインスタンス
	private AlertDialog.Builder m_confirmDlgB = null;		// 確認ダイアログのビルダー
	/**
	 * Set to false at the start of each call and to true by EndProc; each callback checks it
	 * first, so a result that arrives after cancel, failure or completion does nothing.
	 */
	private boolean m_cancelFlg;							// 処理キャンセル指定が行われたかを示すフラグ
	
	//----- メンバーメソッド類
	/**
	 * Air側からの当該ANEの呼び出し処理
	 */
	@Override
	public FREObject call(FREContext arg_context, FREObject[] arg_params)
	{
		// The returned boolean only tells whether the check started; the license outcome itself is
		// sent later as a status event.
		FREObject result = null;
		
		// ここではarg_params[0]：Base64公開鍵、[1]：ダイアログの表示言語、[2]：ポリシータイプ が必要
		if (arg_params.length < 3)
		{
			// With too few parameters nothing has been created and no dialog is shown yet, so
			// false can be returned here without any cleanup.
			arg_context.dispatchStatusEventAsync(ANELNLibMain.EVCODE_LOG_ERROR, "[ANE] ライセンス認証確認のパラメータ数(" + Integer.toString(arg_params.length) + ")が不正のため処理を中止しました。");
			try { result = FREObject.newObject(false); } catch (Exception e) { }
			return result;
		}
		
		// キャンセルフラグを初期化（まだキャンセルされていない）しておく
		m_cancelFlg = false;
		
		Activity atv = arg_context.getActivity();
		try
		{
			// ライセンス認証の実行に必要な情報を取得
			m_pubKey = arg_params[0].getAsString();
			m_langCd = arg_params[1].getAsString();
			m_policyType = arg_params[2].getAsInt();
			
			//----- 日本語の場合（日本語以外は英語）
			// 確認用ダイアログ（キャンセルボタンは、キャンセルイベントの発生に差し替え）
			m_confirmDlgB = new AlertDialog.Builder(atv);
			// Only the exact code "ja" selects Japanese; "ja-JP", "en" or any other value gets the
			// English texts.
			if (m_langCd.equals("ja"))
			{
				m_confirmDlgB.setTitle("リトライ確認");
				m_confirmDlgB.setMessage("ライセンス認証確認に失敗しました。\nリトライしますか？");
				m_confirmDlgB.setPositiveButton("はい", this);
				m_confirmDlgB.setNegativeButton("いいえ", this);
			}
			else
			{
				m_confirmDlgB.setTitle("Retry confirmation");
				m_confirmDlgB.setMessage("Activation check fails.\nDo you want to retry?");
				m_confirmDlgB.setPositiveButton("Yes", this);
				m_confirmDlgB.setNegativeButton("No", this);
			}
			// Not cancelable, so the dialog can close only through one of its two buttons, and
			// both buttons are routed to onClick.
			m_confirmDlgB.setCancelable(false);
			
			// 処理中表示のプログレスダイアログ
			m_progDlg = new ProgressDialog(atv);
			m_progDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			if (m_langCd.equals("ja")) { m_progDlg.setTitle("ライセンス認証確認中..."); }
			else { m_progDlg.setTitle("Checking license authentication..."); }
			m_progDlg.setCancelable(false);
			// The spinner is shown before the checker exists, so each failure path below must
			// reach EndProc to dismiss it.
			m_progDlg.show();
			
			// The callbacks and onClick send their events through this field, and EndProc sets it
			// back to null.
			m_context = arg_context;
			
			//----- Google Playへのライセンス確認準備
			m_handler = new Handler();		// コールバック用ハンドラーを準備
			
			// Settings.Secure.ANDROID_IDでデバイスIDを入手
			String deviceId = Settings.Secure.getString(atv.getContentResolver(), Settings.Secure.ANDROID_ID);
			
			m_lChecker_CB = new MyLicenseCheckerCallback();
			// 機器間でライセンスを共有しないように、SALT値とデバイスIDを渡してライセンス確認状態の暗号化復号キーを生成
			AESObfuscator aesObf = new AESObfuscator(SALT, atv.getPackageName(), deviceId);
			// ポリシータイプ指定で、LicenseCheckerの生成（以後のGoogleとのライセンス番号の確認作業はLicenseCheckerクラスのインスタンスが担う）
			switch (m_policyType)
			{
			case POLICYTYPE_SERVER_MANAGED:
				m_lChecker = new LicenseChecker(atv, new ServerManagedPolicy(atv, aesObf), m_pubKey); break;
			case POLICYTYPE_STRICT:
				m_lChecker = new LicenseChecker(atv, new StrictPolicy(), m_pubKey); break;
			// Any policy type other than 0 or 1 ends here: the error is logged, the spinner is
			// closed through EndProc and false is returned, so no license event follows.
			default:
				arg_context.dispatchStatusEventAsync(ANELNLibMain.EVCODE_LOG_ERROR, "[ANE] ライセンス認証確認のパラメータ「policyType」(" + Integer.toString(m_policyType) + ")の値が不正のため処理を中止しました。");
				EndProc();
				try { result = FREObject.newObject(false); } catch (Exception e) { }
				return result;
			}
			
			//----- ライセンス確認開始
			StartCheckLicense();
		}
		catch (Exception e)
		{
			// Any exception, for example a non-string key or a non-integer policy type, is logged,
			// and the partial setup is torn down by EndProc before false is returned.
			arg_context.dispatchStatusEventAsync(ANELNLibMain.EVCODE_LOG_ERROR, "[ANE] ライセンス認証確認で例外(" + e.toString() + ")が発生したため処理を中止しました。");
			EndProc();
			try { result = FREObject.newObject(false); } catch (Exception e2) { }
			return result;
		}
		
		arg_context.dispatchStatusEventAsync(ANELNLibMain.EVCODE_LOG_NORMAL, "[ANE] ライセンス認証確認を開始しました。");
		try { result = FREObject.newObject(true); } catch (Exception e) { }
		return result;
	}
	
	/**
	 * 終了処理
	 */
	private void EndProc()
	{
		// The flag is set first, so any callback that arrives after this point returns at once.
		m_cancelFlg = true;
		
		if (m_confirmDlg != null) { m_confirmDlg.dismiss(); m_confirmDlg = null; }
		m_confirmDlgB = null;
		if (m_progDlg != null) { m_progDlg.dismiss(); m_progDlg = null; }
		if (m_lChecker != null) { m_lChecker.onDestroy(); }

		m_context= null;
	}
	
	/**
	 * ライセンス確認開始
	 */
	private void StartCheckLicense()
	{
		// Each call starts a new asynchronous query whose result arrives in one method of
		// m_lChecker_CB; onClick calls this again on retry.
		m_lChecker.checkAccess(m_lChecker_CB);
	}
	
	/**
	 * リトライダイアログを表示（ライセンス確認のコールバック内では、直接ダイアログの[show()]は行えないので、ハンドラー経由で呼び出す）
	 */
	private void ShowRetryDialog()
	{
		m_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// A new dialog is created from the builder each time, so m_confirmDlg refers to
				// the dialog currently on screen, which onClick compares against.
				m_confirmDlg = m_confirmDlgB.create();
				m_confirmDlg.show();
			}
		});
	}

	/**
	 * 確認ダイアログのイベントハンドラー
	 */
	@Override
	public void onClick(DialogInterface arg_dialog, int arg_btnId)
	{
		// 確認ダイアログからのイベント以外は処理せずに抜ける
		if (arg_dialog != m_confirmDlg) { return; }

		// 選択されたボタンで処理を分岐
		if (arg_btnId == DialogInterface.BUTTON_POSITIVE)
		{
			// リトライ
			m_confirmDlg = null;
			// The spinner that dontAllow dismissed is shown again, and the same checker and
			// callback start another query.
			m_progDlg.show();
			StartCheckLicense();
		}
		else if (arg_btnId == DialogInterface.BUTTON_NEGATIVE)
		{
			// キャンセルの場合は、Air側にキャンセル要求が行われたとして、終了処理＆イベント送信
			m_context.dispatchStatusEventAsync(EVCODE_CHKLICENSE_CANCEL, "");
			// The cancel event is sent before EndProc, because EndProc sets m_context to null.
			EndProc();
		}
	}
	
	//----- サブクラス
	//---------- Google Playサービスのコールバック処理インスタンス作成用クラス
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback
	{

		@Override
		public void allow(int arg_policyReason)
		{
			if (m_cancelFlg) { return; }	// すでにキャンセルされていた場合は、コールバック処理は無視
			
			// ライセンス番号が確認出来た場合の処理
			m_progDlg.dismiss();
			m_progDlg = null;
			// The event is dispatched before EndProc, since EndProc sets m_context to null.
			m_context.dispatchStatusEventAsync(EVCODE_CHKLICENSE_LICENSED, "");
			EndProc();
		}	// allow
		
		@Override
		public void dontAllow(int arg_policyReason)
		{
			if (m_cancelFlg) { return; }	// すでにキャンセルされていた場合は、コールバック処理は無視
			
			// The spinner is dismissed in both cases; on the retry path the field keeps the
			// dialog, so onClick can show it again.
			m_progDlg.dismiss();
			
			// ライセンス番号が確認出来なかった場合の処理
			if (arg_policyReason == Policy.RETRY)
			{
				// 最新のライセンス情報が入手出来なかった場合は、再試行を促す
				ShowRetryDialog();	
			}
			else
			{
				//----- ライセンス認証NGとして終了処理
				m_context.dispatchStatusEventAsync(EVCODE_CHKLICENSE_NOTLICENSED, "");
				EndProc();
			}
		}	// dontAllow
		
		@Override
		public void applicationError(int arg_errorCode)
		{
			if (m_cancelFlg) { return; }	// すでにキャンセルされていた場合は、コールバック処理は無視
			
			// エラーメッセージは、デバッグしやすいように英表記とする
			String errReason;
			// Codes 1 to 6 are mapped to names for the event text; any other code, for example 9,
			// becomes "ERROR(9)".
			switch (arg_errorCode)
			{
			case 1: errReason = "INVALID_PACKAGE_NAME"; break;
			case 2: errReason = "NON_MATCHING_UID"; break;
			case 3: errReason = "NOT_MARKET_MANAGED"; break;
			case 4: errReason = "CHECK_IN_PROGRESS"; break;
			case 5: errReason = "INVALID_PUBLIC_KEY"; break;
			case 6: errReason = "MISSING_PERMISSION"; break;
			default: errReason = "ERROR(" + arg_errorCode + ")"; break;
			}
			
			// The reason string goes out as the second argument of the NG event, and then the run
			// is ended.
			m_context.dispatchStatusEventAsync(EVCODE_CHKLICENSE_NG, errReason);
			EndProc();
		}	// applicationError
	}	// MyLicenseCheckerCallback
}	// ChkLicense_GooglePlay
