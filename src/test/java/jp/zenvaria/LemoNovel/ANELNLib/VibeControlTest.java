/*
 * Tests VibeControl through the host. A millisecond count starts the vibrator for that long and
 * answers true. A missing or non-numeric argument answers false with an error event and leaves the
 * vibrator off.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class VibeControlTest
{
	private final ANELNLibExample host = new ANELNLibExample();
	private ShadowVibrator vibrator;

	@Before
	public void start()
	{
		host.start();
		vibrator = shadowOf((Vibrator)host.activity.getSystemService(Context.VIBRATOR_SERVICE));
	}

	@Test
	public void vibratesForTheGivenTime() throws Exception
	{
		assertTrue(host.call("VibeControl", "[300]").getAsBool());
		assertTrue(vibrator.isVibrating());
		// The shadow vibrator records the requested 300 ms unchanged.
		assertEquals(300, vibrator.getMilliseconds());
	}

	@Test
	public void errorsGiveFalse() throws Exception
	{
		assertFalse(host.call("VibeControl", "[]").getAsBool());
		assertTrue(host.hasEvent("ANEEV_LOG_ERROR [ANE] バイブレーション制御のパラメータ数(0)"));
		// A string cannot be read as an int, so reading it throws and the exception branch reports
		// it.
		assertFalse(host.call("VibeControl", "[\"abc\"]").getAsBool());
		assertTrue(host.hasEvent("ANEEV_LOG_ERROR [ANE] バイブレーション制御で例外"));
		assertFalse(vibrator.isVibrating());
	}
}
