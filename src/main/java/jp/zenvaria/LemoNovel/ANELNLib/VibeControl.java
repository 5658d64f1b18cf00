/*
 * Vibrates the device for a number of milliseconds passed from the AIR side and answers true. If
 * the argument is missing, or if reading it or reaching the vibrator throws, it sends an
 * ANEEV_LOG_ERROR status event and answers false.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import android.content.Context;
import android.os.Vibrator;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

// 指定時間バイブレーション
public class VibeControl implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		// Stays null if FREObject.newObject itself throws, so the caller may get null rather than
		// a boolean.
		FREObject ret = null;

		// パラメータの数チェック
		if(args.length < 1){
			context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] バイブレーション制御のパラメータ数(" + Integer.toString(args.length) + ")が不正のため処理を中止しました。");
			try
			{
				// 失敗時の結果を返す
				ret = FREObject.newObject(false);
			} catch (Exception dummy) {}
			return ret;
		}

		try
		{
			// パラメータから振動時間(ミリ秒)を取得してバイブレーション
			int time = args[0].getAsInt();
			// The vibrator is looked up through the context's Activity, so an Activity must be set
			// on the context before the call.
			Vibrator vibrator = (Vibrator)context.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(time);
		} catch (Exception e) {
			context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] バイブレーション制御で例外(" + e.toString() + ")が発生したため処理を中止しました。");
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
}
