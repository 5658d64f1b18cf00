/*
 * Answers an AIR query on whether a named native function is available by comparing the first
 * argument with a fixed set of six names, returning true only for an exact, case-sensitive match.
 * Missing arguments or any exception send an ANEEV_LOG_ERROR status event and give false, and if
 * building the Boolean result itself throws, null is returned.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

// 機能のサポート有無を返す
public class IsSupported_Func implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] params)
	{
		FREObject	ret = null;

		// パラメータの数チェック
		if(params.length < 1){
			context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 機能のサポート有無チェックのパラメータ数(" + Integer.toString(params.length) + ")が不正のため無効を返しました。");
			try
			{
				// 失敗時の結果を返す
				ret = FREObject.newObject(false);
			} catch (Exception dummy) {}
			return ret;
		}

		try{
			// パラメータから機能名を取得して存在チェック
			String	key = params[0].getAsString();

			// The set includes this function's own name, so a caller can probe for the probe
			// itself; "getpath" gives false because only exact spellings match.
			if(key.equals("ChkLicense_GooglePlay") || key.equals("DownAPKExpFile") || key.equals("GetPath") 
			|| key.equals("IsSupported_Func") || key.equals("MsgBoxControl") || key.equals("VibeControl")){
				// サポートしている
				try
				{
					// 成功時の結果を返す
					ret = FREObject.newObject(true);
				} catch (Exception dummy) {}
			}else{
				// サポートしていない名前
				try
				{
					// 失敗時の結果を返す
					ret = FREObject.newObject(false);
				} catch (Exception dummy) {}
			}

		}catch (Exception e){
			context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 機能のサポート有無チェックで例外(" + e.toString() + ")が発生したため無効を返しました。");
			try
			{
				// 失敗時の結果を返す
				ret = FREObject.newObject(false);
			} catch (Exception dummy) {}
		}

		return ret;
	}
}
