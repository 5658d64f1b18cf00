/*
 * Entry point that the AIR runtime calls to get the extension's context. Each context exposes six
 * native functions under the string names declared below, and maps each name to a function object
 * built when getFunctions runs. The two log event codes are shared by the function classes, which
 * use them to send normal and error messages back to the AIR side as status events. Initialization
 * and disposal do nothing, so no state is kept here.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

//---------------------------------------------------------------------------
// Airからの呼び出しの玄関口
//---------------------------------------------------------------------------
public class ANELNLibMain implements FREExtension
{
	//----- 定数類
	// Air側に提供する機能の定義
	public static final String FUNCNAME_DOWNAPKEXPFILE = "DownAPKExpFile";			// Expansion File取得
	public static final String FUNCNAME_CHKLICENSE_GP = "ChkLicense_GooglePlay";	// GooglePlayライセンス確認
	public static final String FUNCNAME_GETPATH = "GetPath";						// 各種フォルダ/ファイルパス取得
	public static final String FUNCNAME_MSGBOXCONTROL = "MsgBoxControl";			// ライブラリが提供するダイアログの制御
	public static final String FUNCNAME_VIBECONTROL = "VibeControl";				// 指定時間バイブレーション
	public static final String FUNCNAME_ISSUPPORTED_FUNC = "IsSupported_Func";		// 各種提供機能サポート判定

	// Air側に戻すイベント名の定義
	public static final String EVCODE_LOG_NORMAL = "ANEEV_LOG_NORMAL";	// ログ表示用（通常レベル）
	public static final String EVCODE_LOG_ERROR = "ANEEV_LOG_ERROR";	// ログ表示用（エラーレベル）
	
	//----- メンバーメソッド類
	/**
	 * Airランタイム側からのエクステンションコンテキストを生成
	 * @param arg_compName コンテキストの種類指定。無視
	 */
	@Override
	public FREContext createContext(String arg_compName)
	{
		return new FREContext()
		{
			@Override
			public void dispose() { }

			@Override
			public Map<String, FREFunction> getFunctions()
			{
				// A new map with new function instances is built on each call; the keys are the
				// names the AIR side must pass to reach each function.
				Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
				functionMap.put(FUNCNAME_CHKLICENSE_GP, new ChkLicense_GooglePlay());
				functionMap.put(FUNCNAME_DOWNAPKEXPFILE, new DownAPKExpansionFile());
				functionMap.put(FUNCNAME_GETPATH, new GetPath());
				functionMap.put(FUNCNAME_ISSUPPORTED_FUNC, new IsSupported_Func());
				functionMap.put(FUNCNAME_MSGBOXCONTROL, new MsgBoxControl());
				functionMap.put(FUNCNAME_VIBECONTROL, new VibeControl());
				return functionMap;
			}
			
		};
	}

	/**
	 * 機能停止時の処理
	 */
	@Override
	public void dispose() { }

	/**
	 * 初期化処理（処理なし）
	 */
	@Override
	public void initialize() { }

}
