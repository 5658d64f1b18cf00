/*
 * Shows an Android alert dialog for AIR and reports the user's choice back as a status event. call
 * reads the title, message, cancel flag and an optional label array, closes any dialog still open,
 * and builds either a message dialog with up to three buttons or a list dialog. It then stores the
 * dialog, its type and the context in fields. onClick and the cancel listener read those fields to
 * send ANEEV_MSGBOX_END, ANEEV_MSGBOX_NG or ANEEV_MSGBOX_CANCEL, then reset them so the next call
 * starts empty.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

// メッセージボックス操作
public class MsgBoxControl implements FREFunction, DialogInterface.OnClickListener
{
	// ============================================
	// definitions
	// ============================================
	// event code
	// メッセージボックス終了(ボタン選択)
	private static final String	EVCODE_MSGBOX_END		= "ANEEV_MSGBOX_END";
	// メッセージボックスキャンセル
	private static final String	EVCODE_MSGBOX_CANCEL	= "ANEEV_MSGBOX_CANCEL";
	// メッセージボックス制御不正
	private static final String	EVCODE_MSGBOX_NG		= "ANEEV_MSGBOX_NG";

	// control type
	private static final int	TYPE_UNKNOWN		= -1;
	// 通常ダイアログ(最大ボタン3つ)
	private static final int	TYPE_DIALOG_NORMAL	=  0;
	// リストダイアログ(ボタン無し)
	private static final int	TYPE_DIALOG_LIST	=  1;

	// ============================================
	// members
	// ============================================
	// コンテキスト
	private FREContext	m_context;
	// アラートダイアログ
	private AlertDialog	m_alertDlg;
	// タイプ
	private int			m_type;

	// ============================================
	// override functions
	// ============================================
	// FREFunction
	// 実行
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject ret = null;

		// With fewer than three arguments, false is returned and any dialog already open stays as
		// it is. The button list, the fourth argument, may be left out.
		if(args.length < 3){
			// パラメータ不正
			context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] メッセージボックス制御のパラメータ数(" + Integer.toString(args.length) + ")が不正のため処理を中止しました。");
			try
			{
				// 失敗時の結果を返す
				ret = FREObject.newObject(false);
			} catch (Exception dummy) {}
			return ret;
		}

		try
		{
			// パラメータ解析
			String		title = args[0].getAsString();
			String		msg = args[1].getAsString();
			boolean		cancel = args[2].getAsBool();
			FREArray	btnList = (args.length > 3) ? (FREArray)args[3] : null;

			// 先にダイアログが開いていれば閉じる
			if(m_alertDlg != null)
			{
				// Cancelling the old dialog can still run its cancel listener and send
				// ANEEV_MSGBOX_CANCEL for it; the identity check in that listener keeps it from
				// clearing the dialog built below.
				m_alertDlg.cancel();
				m_alertDlg = null;
			}
			m_type = TYPE_UNKNOWN;

			if(btnList == null || btnList.getLength() == 0)
			{
				// ボタンが無くタイトル・メッセージも空なら、なにもしない
				// タイトル・メッセージがあれば強制的にキャンセル可能にする
				if(!"".equals(title) || !"".equals(msg))
				{
					// Without buttons the dialog has nothing to press, so it is made cancelable to
					// let the user dismiss it with back.
					cancel = true;
				}else{
					// パラメータ不正
					try
					{
						// 失敗時の結果を返す
						ret = FREObject.newObject(false);
					} catch (Exception dummy) {}
					return ret;
				}
			}

			// Routing example: message "Save?" with three labels gives a message dialog with three
			// buttons. The same message with four labels, or an empty message with any labels,
			// gives a list of the labels with no message shown.
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context.getActivity());
			// アラートダイアログ生成
			// キャンセル可否
			dlgBuilder.setCancelable(cancel);

			// タイトル
			if(!"".equals(title)){
				dlgBuilder.setTitle(title);
			}

			// メッセージ
			if(msg != null){
				// メッセージ文中の改行\rを\nに置き換える
				msg = msg.replaceAll("\r", "\n");
			}

			// メッセージが空、またはボタン数が4以上ならリストダイアログ
			if(!"".equals(msg) && (btnList == null || btnList.getLength() < 4)){
				// それ以外は通常ダイアログ
				// メッセージ
				dlgBuilder.setMessage(msg);
				// 指定された数(最大3個)のボタンを表示する
				if(btnList != null)
				{
					// ポジティブ
					if(btnList.getLength() >= 1)
					{
						// Positive, neutral and negative carry labels 0, 1 and 2, the order
						// onClick maps them back to; passing this routes every press there.
						dlgBuilder.setPositiveButton(btnList.getObjectAt(0).getAsString(), this);
					}
					// ニュートラル
					if(btnList.getLength() >= 2)
					{
						dlgBuilder.setNeutralButton(btnList.getObjectAt(1).getAsString(), this);
					}
					// ネガティブ
					if(btnList.getLength() >= 3)
					{
						dlgBuilder.setNegativeButton(btnList.getObjectAt(2).getAsString(), this);
					}
				}
				m_type = TYPE_DIALOG_NORMAL;

			}else{
				// リストダイアログ
				int numItems = (btnList == null) ? 0 : (int)btnList.getLength();
				CharSequence[] items = new CharSequence[numItems];
				int ii;

				// Reached, for example, with title "Info", an empty message and no labels: the
				// empty message sends it to the list branch, and an empty list gives false.
				if(numItems <= 0){
					// パラメータ不正
					context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] メッセージボックス制御のパラメータが不正(メッセージが空且つボタンなし)のため処理を中止しました。");
					try
					{
						// 失敗時の結果を返す
						ret = FREObject.newObject(false);
					} catch (Exception dummy) {}
					return ret;
				}

				// リスト項目をかき集める
				for(ii = 0; ii < numItems; ii++){
					items[ii] = btnList.getObjectAt(ii).getAsString();
				}

				// A tap reaches onClick with the item's position as btnId, so tapping the fifth
				// label reports "4".
				dlgBuilder.setItems(items, this);
				m_type = TYPE_DIALOG_LIST;
			}

			// 作成
			m_alertDlg = dlgBuilder.create();

			// キャンセル可能なら
			if(cancel == true){
				// ダイアログがキャンセルされたときのイベントリスナー
				m_alertDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					// ダイアログキャンセル
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// AIRに終了通知
						m_context.dispatchStatusEventAsync(EVCODE_MSGBOX_CANCEL, "-1");
						// After cancelling, the state is cleared so the next call starts fresh,
						// unless a newer call has already replaced this dialog.
						if(dialog == m_alertDlg)
						{
							m_context = null;
							m_alertDlg = null;
							m_type = TYPE_UNKNOWN;
						}
					}
				});
			}

			// ダイアログ表示
			m_alertDlg.show();

			// コンテキスト記録
			m_context = context;

		} catch (Exception e) {
			context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] メッセージボックス制御で例外(" + e.toString() + ")が発生したため処理を中止しました。");
			try
			{
				// 失敗時の結果を返す
				ret = FREObject.newObject(false);
			} catch (Exception dummy) {}
			return ret;
		}

		try
		{
			// 成功時の結果を返す
			ret = FREObject.newObject(true);
		} catch (Exception dummy) {}
		return ret;
	}
	
	// ============================================
	// event : DialogInterface.OnClickListener
	// ============================================
	// ボタンorリスト選択されたとき
	@Override
	public void onClick(DialogInterface dlg, int btnId)
	{
		int btnIdx = -1;

		switch(m_type)
		{
		case TYPE_DIALOG_NORMAL:
			// A click from a dialog that was already replaced keeps btnIdx at -1 and is sent as
			// ANEEV_MSGBOX_NG.
			if(dlg == m_alertDlg)
			{
				// ボタンIDを0-2に変換
				switch(btnId)
				{
				// Example: pressing the neutral, second button sends ANEEV_MSGBOX_END with "1".
				case DialogInterface.BUTTON_POSITIVE:
					btnIdx = 0;
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					btnIdx = 1;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					btnIdx = 2;
					break;
				}
			}
			break;
		case TYPE_DIALOG_LIST:
			if(dlg == m_alertDlg){
				// リストからの引数はそのまま
				btnIdx = btnId;
				break;
			}
		// A click from a replaced list dialog skips the break above and falls through here, so it
		// is also reported as ANEEV_MSGBOX_NG.
		default:
			// 不明
			btnIdx = -1;
			break;
		}

		if(btnIdx < 0)
		{
			// 不明なボタンが返ってきた
			m_context.dispatchStatusEventAsync(EVCODE_MSGBOX_NG, "[ANE] メッセージボックスで不明なボタンインデックス[" + Integer.toString(btnIdx) + "が返されました。");
		}else{
			m_context.dispatchStatusEventAsync(EVCODE_MSGBOX_END, Integer.toString(btnIdx));
		}

		// Fields are cleared after every click, valid or not, because an AlertDialog closes itself
		// on a button or list choice.
		m_context = null;
		m_alertDlg = null;
		m_type = TYPE_UNKNOWN;
	}

}
