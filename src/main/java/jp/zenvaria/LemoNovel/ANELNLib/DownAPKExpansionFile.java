/*
 * Makes sure a set of Google Play expansion (OBB) files is present, CRC-checks every entry and
 * extracts the archives into the app's external files directory, reporting to the AIR side through
 * status events. call reads the parameters, counts the files that are missing or the wrong size,
 * and builds a progress dialog and a cancel-confirmation dialog. If anything is missing it starts
 * the downloader service, and the IDownloaderClient callbacks then drive the dialog. Otherwise it
 * goes straight to VerifyZipFiles, whose background task on success chains into ExtractZipFiles;
 * each path ends in EndProc. All of these steps share state through instance and static fields,
 * and m_cancelFlg stops the background loops and later callbacks once EndProc has run.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.View;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.DataInputStream;
import java.io.File;
import java.util.List;
import java.util.zip.CRC32;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class DownAPKExpansionFile implements FREFunction, IDownloaderClient, DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
    /**
     * Set near the end of call and nulled by EndProc; the background tasks and download callbacks
     * send all their status events through it.
     */
    public static FREContext	m_context = null;

    private static final String EVCODE_DOWNEXPFILE_COMP		= "ANEEV_DOWNEXPFILE_COMP";		/* 成功(ダウンロード + 解凍完了) イベントコード */
    private static final String EVCODE_DOWNEXPFILE_CANCEL	= "ANEEV_DOWNEXPFILE_CANCEL";	/* キャンセルボタン タップ イベントコード */
    private static final String EVCODE_DOWNEXPFILE_NG		= "ANEEV_DOWNEXPFILE_NG";		/* 失敗 イベントコード */

    /**
     * Weight of the newest sample in the exponential moving average of verify speed; with 0.005
     * each sample moves the average by half a percent of the difference.
     */
    private static final float 		SMOOTHING_FACTOR		= 0.005f;

    /**
     * Overwritten from the first argument on each call; public and static, so it outlives this
     * instance.
     */
    public static String			m_pubKey;				/* Google Play 公開鍵			*/
    private static Context			m_appContext = null;

    private ProgressDialog			m_progDlg;
    private AlertDialog				m_confirmDlg;
    private AlertDialog.Builder		m_confirmDlgB;
    private IStub					m_dwnLdrClientStub;
    private IDownloaderService		m_remoteService;
    /**
     * One entry per element of the file-info array, in argument order; verification, extraction,
     * completion checks and OBB deletion all index it the same way.
     */
    private DownFileData[]			m_downFileInfo;
    /**
     * Per-file sum of compressed entry sizes, with 0 meaning not yet computed; VerifyZipFiles
     * fills it so ExtractZipFiles can skip a second scan of the zip directory.
     */
    private long[]					m_extSize;
    private String					m_downDir;
    private String					m_extractDir;
    private String					m_langCd;
    private String					m_procFName;
    /**
     * Last download state shown; SetDownloadSts only rewrites the dialog message when a different
     * state arrives.
     */
    private int						m_downSts;
    private boolean					m_delObb;
    private boolean					m_pauseSts;
    /**
     * True while the positive button reads as pause, so the next press pauses; false when it reads
     * as resume or retry, so the next press continues.
     */
    private boolean					m_pauseBtnSts;
    /**
     * Set only by EndProc; background loops poll it to stop early, and callbacks check it before
     * touching dialogs that EndProc has already nulled.
     */
    private boolean                 m_cancelFlg;
    /**
     * Guards against starting verification twice, since STATE_COMPLETED can be reported more than
     * once and call may already have started verification itself.
     */
    private boolean					m_downCompFlg;

    
	/**
	 * Returns an FREObject boolean: true once the download service is connected or verification
	 * has started, false on bad arguments, an exception, or a service that did not start.
	 * Arguments are the public key, an array of objects with mainFlg, version and size properties,
	 * a language code and a delete-after-extract flag.
	 */
	public FREObject call(FREContext context, FREObject[] args) 
	{
		// Fewer than four arguments fails before any field is changed or any dialog is created.
		if(args.length < 4) {
			context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 拡張ファイルダウンロードのパラメータ数("+ Integer.toString(args.length) + ")が不正のため処理を中止しました。");
			try { return FREObject.newObject(false); } catch (Exception e) { return null; }
		}

		// Per-run flags are reset here because an earlier run on this instance may have left
		// cancel or completion set.
		m_downCompFlg = false;
		m_pauseSts    = false;
        m_pauseBtnSts = true;
        m_cancelFlg   = false;
        m_procFName   = "";

        Activity atv = context.getActivity();

		try {
			m_pubKey     = args[0].getAsString();
			m_langCd     = args[2].getAsString();
			m_delObb     = args[3].getAsBool();

			// 拡張ファイル情報格納域の取得
			FREArray fileDataList = (FREArray)args[1];
			// An empty or missing file list fails early, before the arrays are sized and before
			// any dialog exists.
			if(fileDataList == null || fileDataList.getLength() == 0){
				context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 拡張ファイルダウンロードで、ファイルの情報が空のため処理を中止しました。");
				try { return FREObject.newObject(false); } catch (Exception e) { return null; }
			}
			
			//  ＯＢＢ（拡張パッケージファイル）の格納先の取得
			m_downDir = Helpers.getSaveFilePath(atv) + "/";

			// 拡張ファイルの解凍先の取得
			m_extractDir = atv.getExternalFilesDir(null).getPath()+"/";
			
			// 取得した拡張ファイルの情報をメンバ変数にセットします。また、ダウンロードの必要が有るかのチェックを行います。
			int ii_ed   = (int)fileDataList.getLength();
			// Both arrays are sized to the list length, so every later loop can use
			// m_downFileInfo.length as the file count.
			m_downFileInfo = new DownFileData[ii_ed];
			m_extSize      = new long[ii_ed];

			int needDownNum = 0;
			for(int ii = 0; ii < ii_ed; ++ii){
				FREObject tmpObj = fileDataList.getObjectAt(ii);
				if(tmpObj == null){
					context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 拡張ファイルダウンロードで、ファイル情報("+ Integer.toString(ii) + "が空のため処理を中止しました。");
					try { return FREObject.newObject(false); } catch (Exception e) { return null; }
				}

				// The expected OBB name comes from the Helpers library, using the mainFlg and
				// version properties of each element.
				String tmpFName = Helpers.getExpansionAPKFileName(atv,
						tmpObj.getProperty("mainFlg").getAsBool(),
						tmpObj.getProperty("version").getAsInt());
				
				// The size arrives as an ActionScript Number, read as a double and truncated to
				// long; it must equal the file's exact byte length.
				m_downFileInfo[ii] = new DownFileData(tmpFName, (long)tmpObj.getProperty("size").getAsDouble());
				m_extSize[ii] = 0L;

				// A missing file or one with a different length counts as needing download; delete
				// is off, so nothing on disk is changed here.
				if (!ChkExistFile(m_downDir + tmpFName, m_downFileInfo[ii].m_size, false)){
					++needDownNum;
					context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] 拡張ファイル["+ tmpFName + "]は未ダウンロードです。");
				} else {
					context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] 拡張ファイル["+ tmpFName + "]は既にダウンロード済みです。");
				}
			}

			// Only the builder is kept; onCancel creates a new confirmation dialog from it each
			// time the user tries to cancel.
			m_confirmDlgB = new AlertDialog.Builder(atv);
			// Any language code other than "ja" gets the English texts; the same test picks button
			// labels throughout the file.
			if(m_langCd.equals("ja")){
				m_confirmDlgB.setTitle   ("キャンセル確認");
				m_confirmDlgB.setMessage ("ダウンロードをキャンセルします。\nよろしいですか？");
				m_confirmDlgB.setPositiveButton("はい",     this);
				m_confirmDlgB.setNegativeButton("いいえ",   this);
			} else {
				m_confirmDlgB.setTitle   ("Cancellation confirmation");
				m_confirmDlgB.setMessage ("I want to cancel the download.\nWould you like?");
				m_confirmDlgB.setPositiveButton("Yes",  this);
				m_confirmDlgB.setNegativeButton("No",   this);
			}
			// Backing out of the confirmation dialog reaches onCancel, which reopens the progress
			// dialog.
			m_confirmDlgB.setCancelable(true);
			m_confirmDlgB.setOnCancelListener(this);
			
			m_progDlg = new ProgressDialog(atv);
			m_progDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			if(m_langCd.equals("ja")){
				m_progDlg.setTitle("ダウンロード進捗");
				m_progDlg.setMessage("準備中...");
				// The positive button is pause/resume/retry; its real handler is the view listener
				// installed after show, and the negative button goes through onClick to the cancel
				// confirmation.
				m_progDlg.setButton ("一時停止",  this);
				m_progDlg.setButton2("キャンセル", this);
			} else {
				m_progDlg.setTitle("Download Progress");
				m_progDlg.setMessage("It is under preparation.");
				m_progDlg.setButton ("Pause",  this);
				m_progDlg.setButton2("Cancel", this);
			}
			// Back on the progress dialog also reaches onCancel, which asks for confirmation
			// instead of quitting at once.
			m_progDlg.setCancelable(true);
			m_progDlg.setOnCancelListener(this);
			// Stays indeterminate until a download state, or the no-download branch below,
			// switches it to a real bar.
			m_progDlg.setIndeterminate(true);
			m_progDlg.show();
			m_progDlg.setMax(0);
			m_progDlg.setProgress(0);
			// getButton only returns the button after show(), so the listener is attached here;
			// replacing the view listener also keeps the press from closing the dialog.
			m_progDlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// A pause press relabels the button to resume and asks the service to pause; a
					// resume press does the reverse.
					if(m_pauseBtnSts){
						if(m_langCd.equals("ja")){
							m_progDlg.getButton(DialogInterface.BUTTON_POSITIVE).setText("再開");
						} else {
							m_progDlg.getButton(DialogInterface.BUTTON_POSITIVE).setText("Restart");
						}
						if (null != m_remoteService) {
							m_remoteService.requestPauseDownload();
						}
					} else {
						if(m_langCd.equals("ja")){
							m_progDlg.getButton(DialogInterface.BUTTON_POSITIVE).setText("一時停止");
						} else {
							m_progDlg.getButton(DialogInterface.BUTTON_POSITIVE).setText("Pause");
						}
						if (null != m_remoteService) {
							m_remoteService.requestContinueDownload();
						}
					}

					// The button stays disabled until onDownloadStateChanged enables it again
					// through showCB, so no second request can go out before the service reacts.
					m_progDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					m_pauseBtnSts = !m_pauseBtnSts;
				}
			});
	
			// Stored only after the dialogs exist; callbacks and AsyncTasks reach the AIR context
			// through this static.
			m_context      = context;
			m_appContext   = context.getActivity().getApplicationContext();
			
			if(needDownNum > 0){
				// The stub forwards service messages to this object's onServiceConnected,
				// onDownloadStateChanged and onDownloadProgress.
				m_dwnLdrClientStub = DownloaderClientMarshaller.CreateStub(this, JpLemoLNDownloaderService.class);
	
				// Rebuilds an intent for the same activity class, copying the launch action and
				// categories, so the PendingIntent can bring it back to the front.
				Intent launchIntent = atv.getIntent();
				Intent toLaunch     = new Intent(atv, atv.getClass());
				toLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				toLaunch.setAction(launchIntent.getAction());
				if (launchIntent.getCategories() != null) {
					for (String category : launchIntent.getCategories()) {
						toLaunch.addCategory(category);
					}
				}
	
				// Build PendingIntent used to open this activity from Notification
				PendingIntent pendInt = PendingIntent.getActivity(atv, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
	
				// Any result other than NO_DOWNLOAD_REQUIRED means the service was started; that
				// result is only logged here, and control falls through to the failure path after
				// the try block.
				int rslt = DownloaderClientMarshaller.startDownloadServiceIfRequired(atv, pendInt, JpLemoLNDownloaderService.class);
				if (rslt != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
					// Connecting the stub registers this client, and from then on progress arrives
					// through the callbacks, not through this return value.
					context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] 拡張ファイルのダウンロードを開始します。");
					
					// リスナ登録
					m_dwnLdrClientStub.connect(m_appContext);
					try { return FREObject.newObject(true);	} catch (Exception e) { return null; }
				} else {
					context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] ダウンロードサービスが開始されませんでした。 (rslt=["+ Integer.toString(rslt) + "])");
				}
			} else {
				// Nothing to download: completion is marked first so a later STATE_COMPLETED can't
				// start a second verification, and pause, cancel and back are locked before
				// verification starts.
				m_downCompFlg = true;
				
				context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] ダウンロードするファイルがないため、解凍処理に移行します。");
				m_progDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				m_progDlg.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
				m_progDlg.setOnCancelListener(null);
				m_progDlg.setCancelable(false);
				m_progDlg.setIndeterminate(false);
				VerifyZipFiles();
				try { return FREObject.newObject(true);	} catch (Exception e) { return null; }
			}
		} catch (Exception e){
			// Any exception, including one from reading an element's properties, tears down the
			// dialogs and service through EndProc and returns false.
			context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 拡張ファイルダウンロードで例外("+ e.toString() + ")が発生したため処理を中止しました。");
			EndProc();
			try { return FREObject.newObject(false); } catch (Exception f) { return null; }
		}
		
		// Reached only when the download service was not started.
		context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 拡張ファイルのダウンロードが開始できなかったため処理を中止しました。");
		EndProc();
		try { return FREObject.newObject(false); } catch (Exception e) { return null; }
	}

	/**
	 *  ----------------------------------
	 *    処理状態の設定、表示
	 *  ----------------------------------
	 */
	private void SetDownloadSts (int newSts)
	{
		// The localized state text from Helpers replaces the dialog message only on a real change.
		if (m_downSts != newSts) {
			m_downSts = newSts;
			m_progDlg.setMessage(Helpers.getDownloaderStatusNameFromState(newSts, m_langCd));
		}
	}

	private void ChgPauseSts(boolean sts)
	{
		m_pauseSts = sts;
	}

	/**
	 * Sets the cancel flag first so running tasks and later callbacks stop touching the dialogs,
	 * then closes both dialogs, aborts any remote download and disconnects the stub. It nulls the
	 * static contexts, so nothing may use m_context after it.
	 */
	private void EndProc()
    {
		m_cancelFlg = true;
		
		if(m_confirmDlg != null) {
			m_confirmDlg.dismiss();
			m_confirmDlg = null;
		}
		m_confirmDlgB  = null;
		
		if(m_progDlg != null) {
			m_progDlg.dismiss();
			m_progDlg = null;
		}
        if (m_remoteService != null) {
            m_remoteService.requestAbortDownload();
            
            m_remoteService = null;
        }
        
        if(m_dwnLdrClientStub != null){
        	m_dwnLdrClientStub.disconnect(m_appContext);
        }
        m_appContext     = null;
        m_context        = null;
	}
	
	/**
	 *  ----------------------------------
	 *    ファイルチェック用処理
	 *  ----------------------------------
	 */
    boolean ChkExistFile(String fPath, long size, boolean delFlgOnMismatch)
    {
        // Returns true only for an existing file whose length equals size exactly, for example
        // 1000 against 1000; 999 gives false, and the file is deleted too if delFlgOnMismatch is
        // set. A missing file returns false.
        File chkFile = new File(fPath);

        if (chkFile.exists()) {
			if(chkFile.length() == size){
                return true;
            } else {
            	if(delFlgOnMismatch){
            		chkFile.delete();
            	}
            }
        }
        
        return false;
    }

	/**
	 *  ----------------------------------
	 *    ＺＩＰ解凍処理
	 *  ----------------------------------
	 */
	void ExtractZipFiles()
	{
		// 状態をログ出力
		m_context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] ZIPファイルの解凍を開始します。");

		// doInBackground runs on a worker thread; onPreExecute, onProgressUpdate and onPostExecute
		// run on the UI thread, so the dialog is only changed in those three.
		AsyncTask<Object, DownloadProgressInfo, Boolean> extractTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>(){
			protected void onPreExecute() {
				if(m_langCd.equals("ja")){
					m_progDlg.setTitle("ZIPファイルを解凍中...");
				} else {
					m_progDlg.setTitle("Extract zip files...");
				}
				m_progDlg.setMax(0);
				m_progDlg.setProgress(0);

				super.onPreExecute();
			}

			protected Boolean doInBackground(Object... param) {
				String tmpFPath;
				long   totalSize;

		        // Files are handled in order; the first one that is missing or the wrong size ends
		        // the whole extraction with failure.
		        int ii_ed = m_downFileInfo.length;

				for(int ii = 0; ii < ii_ed; ++ii){
					// 拡張ファイルのパス名
					tmpFPath = m_downDir + m_downFileInfo[ii].m_fName;

					// ダウンロードファイルと拡張ファイルの情報が不一致の場合、処理を中止する。
					if (!ChkExistFile(tmpFPath, m_downFileInfo[ii].m_size, false)){
						m_context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 拡張ファイルダウンロードの解凍処理で、ファイル("+ tmpFPath + ")がダウンロードされていないため処理を中止しました。");
						return false;
					}
		
					// ファイルの切り替わりを表示用に設定。
					m_procFName = m_downFileInfo[ii].m_fName;
					// A zero progress value resets the bar when moving to the next file, and the
					// update shows m_procFName as the message.
					publishProgress(new DownloadProgressInfo(0, 0, 0, 0));

					totalSize = 0;
					try {
						// 展開ファイルの展開先の合計サイズをあらかじめ計算しておく。
						if(m_extSize[ii] == 0){
						    // Without a cached total from verification, the compressed lengths of
						    // all entries are summed here, publishing the running total as the
						    // bar's maximum.
						    ZipResourceFile zipF = new ZipResourceFile(tmpFPath);
						    ZipResourceFile.ZipEntryRO [] zEntROs = zipF.getAllEntries();

						    for(ZipResourceFile.ZipEntryRO zEntRO : zEntROs){
								totalSize += zEntRO.mCompressedLength;
								publishProgress(new DownloadProgressInfo(totalSize, 0, 0, 0));
							}
						}else{
						    totalSize = m_extSize[ii];
							publishProgress(new DownloadProgressInfo(totalSize, 0, 0, 0));
	                    }

						long compSize = 0;
						// Extraction itself uses zip4j; progress counts compressed sizes so it is
						// in the same unit as the total worked out above.
						ZipFile zipF = new ZipFile(tmpFPath);
						@SuppressWarnings("unchecked")
						List<FileHeader> fHeadList = zipF.getFileHeaders();

						int jj_ed = fHeadList.size();
						for(int jj = 0; jj < jj_ed; ++jj){
							FileHeader fHead = fHeadList.get(jj);
							
						    // Each entry is written under m_extractDir with its path inside the
						    // archive kept.
						    zipF.extractFile(fHead, m_extractDir);

						    // ディレクトリは解凍済みサイズに含めない
						    if (!fHead.isDirectory()){
							    compSize += fHead.getCompressedSize();
								publishProgress(new DownloadProgressInfo(totalSize, compSize, 0, 0));
							}

							// Cancellation is checked after each entry, so the entry in progress
							// always finishes before the task stops.
							if(m_cancelFlg){
								return false;
							}
						}
						
						// Forces the bar to full for this file before the next file resets it.
						publishProgress(new DownloadProgressInfo(totalSize, totalSize, 0, 0));
					} catch (Exception e) {
						m_context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 拡張ファイルダウンロードの解凍処理で例外("+ e.toString() + ")が発生しました。");
						return false;
					}
				}
				
			    return true;
			}

			// Verification uses the same handler; only the first value of each batch is shown,
			// through onDownloadProgress.
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				m_progDlg.setMessage(m_procFName);
				onDownloadProgress(values[0]);
				super.onProgressUpdate(values);
			}

			// On success the OBB files are deleted only when the fourth argument was true, then
			// the completion event is sent; on failure the NG event is sent. EndProc runs either
			// way.
			protected void onPostExecute(Boolean result) {
				if (result) {
					m_context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] ZIPファイルの解凍処理が完了しました。");

					// OBBファイルの削除
					if (m_delObb){
						int ii_ed = m_downFileInfo.length;						
						for(int ii = 0; ii < ii_ed; ++ii){
				            String tmpFPath = m_downDir + m_downFileInfo[ii].m_fName;
				            File chkFile = new File(tmpFPath);
				            if (chkFile.exists()){
				            	chkFile.delete();
				            }
						}
					}
					
					m_context.dispatchStatusEventAsync(EVCODE_DOWNEXPFILE_COMP, "");
				} else {
					m_context.dispatchStatusEventAsync("ANEEV_LOG_ERROR",   "[ANE] ZIPファイルの解凍処理に失敗しました。");
					m_context.dispatchStatusEventAsync(EVCODE_DOWNEXPFILE_NG, "");
				}

				EndProc();

				super.onPostExecute(result);
			}
		};

		extractTask.execute(new Object());
	}

	/**
	 *  ----------------------------------
	 *    ＣＲＣチェック処理
	 *  ----------------------------------
	 */
	void VerifyZipFiles()
	{
		// Verification always runs before extraction; on success its onPostExecute starts
		// ExtractZipFiles.
		m_context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] ベリファイ処理を開始します。");

		AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>(){
			protected void onPreExecute() {
				if(m_langCd.equals("ja")){
					m_progDlg.setTitle("CRCチェック中...");
				} else {
					m_progDlg.setTitle("Checking CRC...");
				}
				
				m_progDlg.setMax(0);
				m_progDlg.setProgress(0);
		        
		        super.onPreExecute();
			}

			protected Boolean doInBackground(Object... param) {
		        int ii_ed = m_downFileInfo.length;
				for(int ii = 0; ii < ii_ed; ++ii){
		            String tmpFPath = m_downDir + m_downFileInfo[ii].m_fName;
		
		            // ダウンロードファイルと拡張ファイルの情報が不一致の場合、処理を中止する。
					if (!ChkExistFile(tmpFPath, m_downFileInfo[ii].m_size, false)){
						m_context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 拡張ファイルダウンロードのベリファイ処理で、ファイル("+ tmpFPath + ")がダウンロードされていないため処理を中止しました。");
						return false;
					}
					
					// ファイルの切り替わりを表示用に設定。
					m_procFName = m_downFileInfo[ii].m_fName;
					publishProgress(new DownloadProgressInfo(0, 0, 0, 0));

					// A 256 KiB buffer is reused for every entry of this file.
					byte[] data = new byte[262144];
			        try {
						ZipResourceFile zipF = new ZipResourceFile(tmpFPath);
					    ZipResourceFile.ZipEntryRO [] entries = zipF.getAllEntries();
			
						// エントリの圧縮済みデータサイズの合計値を算出する。
						long totalCompressedLength = 0;
						// The summed compressed lengths become the bar maximum and are cached in
						// m_extSize for extraction.
						for (ZipResourceFile.ZipEntryRO entry : entries) {
							totalCompressedLength += entry.mCompressedLength;
							publishProgress(new DownloadProgressInfo(totalCompressedLength, 0, 0, 0));
						}
						
						float averageVerifySpeed = 0;
						long totalBytesRemaining = totalCompressedLength;
						
						// 解凍処理で使うため合計サイズを保存しておく。
						m_extSize[ii] = totalCompressedLength;

						for (ZipResourceFile.ZipEntryRO entry : entries) {
							// Entries whose CRC field is -1 are skipped and not checked.
							if (-1 != entry.mCRC32) {
								// The stream yields decompressed bytes, so the loop reads the
								// uncompressed length and the CRC covers the uncompressed data.
								long length = entry.mUncompressedLength;
								CRC32 crc = new CRC32();
								DataInputStream dis = null;
								try {
									dis = new DataInputStream(zipF.getInputStream(entry.mFileName));
		
									long startTime = SystemClock.uptimeMillis();
									while (length > 0) {
										// Each read is the smaller of the remaining bytes and the
										// buffer size; 600000 bytes are read as 262144, 262144 and
										// 75712.
										int seek = (int) (length > data.length ? data.length : length);
										dis.readFully(data, 0, seek);
										crc.update(data, 0, seek);
										length -= seek;
		
										long currentTime = SystemClock.uptimeMillis();
										long timePassed = currentTime - startTime;
										if (timePassed > 0) {
											// Speed in bytes per millisecond for this chunk only,
											// because startTime is reset after every chunk.
											float currentSpeedSample = (float) seek / (float) timePassed;
											if (0 != averageVerifySpeed) {
												// Moving average: an average of 100 and a sample of
												// 200 give 0.005*200 + 0.995*100 = 100.5.
												averageVerifySpeed = SMOOTHING_FACTOR * currentSpeedSample + (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
											} else {
												averageVerifySpeed = currentSpeedSample;
											}
											// Remaining bytes go down only when time has passed;
											// time left is remaining divided by speed, for example
											// 1,000,000 bytes at 500 bytes/ms gives 2000 ms.
											totalBytesRemaining -= seek;
											long timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
											publishProgress(new DownloadProgressInfo(totalCompressedLength, totalCompressedLength - totalBytesRemaining, timeRemaining, averageVerifySpeed));
										}
										startTime = currentTime;
										// Cancellation is polled after every chunk, so a large
										// entry can be stopped part way through.
										if(m_cancelFlg){
											return false;
										}
									}
									
									// A single mismatched entry fails the whole verification, and
									// extraction is never started.
									if (crc.getValue() != entry.mCRC32) {
										m_context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 拡張ファイルダウンロードのベリファイ処理で、["+ entry.getZipFileName() + "]におけるエントリ「"+ entry.mFileName + "」のCRCが一致していません。");
										return false;
									}
								} finally {
									// The stream is closed on every exit, including the early
									// return on cancel.
									if (null != dis) {
										dis.close();
									}
								}
							}
						}
					} catch (Exception e) {
						m_context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 拡張ファイルダウンロードのベリファイ処理で例外("+ e.toString() + ")が発生しました。");
						return false;
					}
				}
				
		        return true;
			}

			protected void onProgressUpdate(DownloadProgressInfo... values) {
				m_progDlg.setMessage(m_procFName);
				onDownloadProgress(values[0]);
				super.onProgressUpdate(values);
			}

			// Success hands off to extraction, which calls EndProc itself; failure sends the NG
			// event and ends here.
			protected void onPostExecute(Boolean result) {
				if (result) {
					m_context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] ベリファイ処理が完了しました。(異常なし)");
		            ExtractZipFiles();
				} else {
					m_context.dispatchStatusEventAsync("ANEEV_LOG_ERROR",   "[ANE] ベリファイ処理に失敗しました。");
					m_context.dispatchStatusEventAsync(EVCODE_DOWNEXPFILE_NG, "");
		            EndProc();
				}
				super.onPostExecute(result);
			}
		};

		validationTask.execute(new Object());
	}

	/**
	 *  ----------------------------------
	 *    IDownloaderClient インタフェース
	 *  ----------------------------------
	 */
	@Override
	public void onServiceConnected(Messenger m)
	{
		// After cancellation the connection is ignored; otherwise a proxy is built and the stub's
		// messenger handed over so the service sends its callbacks here.
		if(!m_cancelFlg){
	        m_remoteService = DownloaderServiceMarshaller.CreateProxy(m);
	        m_remoteService.onClientUpdated(m_dwnLdrClientStub.getMessenger());
		}
	}

	@Override
	public void onDownloadStateChanged (int newSts)
	{
		// Ignored after EndProc, when m_progDlg is already null.
		if(!m_cancelFlg){
			SetDownloadSts(newSts);
			
	        boolean showDash  = true;
	        boolean showCB    = false;
	        boolean paused = false;

	        boolean capChg = false;
			// The switch sets three outputs applied below: showDash for an indeterminate bar,
			// showCB to enable the positive button, and paused.
			switch (newSts) {
            case IDownloaderClient.STATE_IDLE:
                showDash = true;
                showCB = false;
            	break;
            case IDownloaderClient.STATE_FETCHING_URL:
            case IDownloaderClient.STATE_CONNECTING:
                showDash = true;
                showCB = false;
                break;
            // While downloading, the button reads pause and the next press will request a pause.
            case IDownloaderClient.STATE_DOWNLOADING:
                if(m_langCd.equals("ja")){
                    m_progDlg.getButton(DialogInterface.BUTTON_POSITIVE).setText("一時停止");
				} else {
	                m_progDlg.getButton(DialogInterface.BUTTON_POSITIVE).setText("Pause");
				}
                m_pauseBtnSts = true;
                showDash = false;
                showCB = true;
                break;

            // Failure states relabel the button to retry; capChg stops the paused block below from
            // overwriting that label, and the next press requests continuation.
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_CANCELED:
                if(m_langCd.equals("ja")){
                    m_progDlg.getButton(DialogInterface.BUTTON_POSITIVE).setText("リトライ");
				} else {
	                m_progDlg.getButton(DialogInterface.BUTTON_POSITIVE).setText("Retry");
				}
                capChg = true;

                paused = true;
                showDash = false;
                showCB = true;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                showDash = false;
                showCB = true;
                break;

            // Scans from the last file; at the first one still missing or wrong-sized it logs the
            // previous file as done and waits for a later completion. With three files and the
            // third missing, it logs the second.
            case IDownloaderClient.STATE_COMPLETED:
            	if(!m_downCompFlg){
	            	// ＯＢＢファイルの存在チェック
	        		for(int ii = m_downFileInfo.length - 1; ii >= 0; --ii){
                		String tmpFPath = m_downDir + m_downFileInfo[ii].m_fName;
	                	if (!ChkExistFile(tmpFPath, m_downFileInfo[ii].m_size, false)){
	                		if(ii > 0){
	        					m_context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] 拡張ファイル["+ m_downFileInfo[ii - 1].m_fName + "]のダウンロードが完了しました。");
	                		}
	            			return;
	                	}
	        		}
	        		// Set before verifying so a repeated completion report does nothing.
	        		m_downCompFlg = true;
	        		
	        		m_context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] 拡張ファイル["+ m_downFileInfo[m_downFileInfo.length - 1].m_fName + "]のダウンロードが完了しました。");

	        		// An open cancel confirmation is closed and the progress dialog shown again,
	        		// because cancelling is no longer offered once all files are present.
	        		if(m_confirmDlg != null) {
	        			m_confirmDlg.dismiss();
	        			m_confirmDlg = null;
	        			m_progDlg.show();
	        		}
	                
	                m_progDlg.setProgress(m_progDlg.getMax());
	        		m_progDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	        		m_progDlg.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
	                m_progDlg.setOnCancelListener(null);
	                m_progDlg.setCancelable(false);
	                VerifyZipFiles();
            	}
            	return;
            // Unknown states are shown as paused with an indeterminate bar and the button
            // disabled.
            default:
            	paused = true;
                m_context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] onDownloadStateChanged -> UNKNOWN("+ newSts + ")");
                showDash = true;
                showCB = false;
                break;
	        }
	
	        // Paused states relabel the button to resume unless a failure label was already set,
	        // and the next press requests continuation.
	        if(paused){
	        	if(!capChg){
		            if(m_langCd.equals("ja")){
		                m_progDlg.getButton(DialogInterface.BUTTON_POSITIVE).setText("再開");
					} else {
		                m_progDlg.getButton(DialogInterface.BUTTON_POSITIVE).setText("Restart");
					}
	        	}
	        	m_pauseBtnSts = false;
	        }
	        
			m_progDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(showCB);
	
			m_progDlg.setIndeterminate(showDash);
	
			ChgPauseSts(paused);
		}
	}

	@Override
	public void onDownloadProgress (DownloadProgressInfo progress)
	{
		if(!m_cancelFlg){
			// Used both by the download service and by the two AsyncTasks; the long totals are
			// cast to int for the dialog.
			m_progDlg.setMax((int) progress.mOverallTotal);
			m_progDlg.setProgress((int) progress.mOverallProgress);
		}
	}

	
	/**
	 *  ----------------------------------
	 *    ＤＩＡＬＯＧインタフェース
	 *  ----------------------------------
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The positive button does nothing here, because its press is handled by the view listener
		// set in call; the negative button goes to onCancel and the confirmation dialog.
		if(dialog == m_progDlg){
	        switch(which) {
	            default:
	            case DialogInterface.BUTTON_POSITIVE:
	            	return;
	            case DialogInterface.BUTTON_NEGATIVE:
	            	onCancel(dialog);
	            	return;
	        }
		} else if(dialog == m_confirmDlg){
			// Yes sends the cancel event and ends everything; No drops the confirmation and shows
			// the progress dialog again.
			if(which == DialogInterface.BUTTON_POSITIVE){
				m_context.dispatchStatusEventAsync(EVCODE_DOWNEXPFILE_CANCEL, "");
				EndProc();
			} else if(which == DialogInterface.BUTTON_NEGATIVE){
				m_confirmDlg = null;
				m_progDlg.show();
			}
		}
	}

	/**
	 *  ----------------------------------
	 *    ＤＩＡＬＯＧインタフェース
	 *  ----------------------------------
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Cancelling the progress dialog, by back or the cancel button, opens a fresh
		// confirmation; backing out of that confirmation restores the progress dialog.
		if(dialog == m_progDlg){
			m_confirmDlg = m_confirmDlgB.create();
			m_confirmDlg.show();
		} else if(dialog == m_confirmDlg){
			m_confirmDlg = null;
			m_progDlg.show();
		}
	}

	/**
	 *  ----------------------------------
	 *    ダウンロードファイルデータ（内部クラス）
	 *  ----------------------------------
	 */
	private static class DownFileData
	{
		/**
		 * Expected OBB file name and its exact byte size, set once in call and never changed.
		 */
		public final String				m_fName;
		public final long				m_size;

		public DownFileData(String fName, long size)
		{
			m_fName			= fName;
			m_size			= size;
		}
	}
}
