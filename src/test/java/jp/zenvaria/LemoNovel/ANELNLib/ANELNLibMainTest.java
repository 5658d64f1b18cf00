/*
 * Tests the extension's entry point and its IsSupported_Func function. The context must expose
 * exactly six named functions, and IsSupported_Func must answer true for those names and false for
 * others. Bad arguments must yield false with an error event.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ANELNLibMainTest
{
	/**
	 * The function names the context must expose; the set comparison below ignores their order.
	 */
	private static final List<String> NAMES = Arrays.asList("ChkLicense_GooglePlay", "DownAPKExpFile", "GetPath", "IsSupported_Func", "MsgBoxControl", "VibeControl");

	@Test
	public void extensionStartHandsTheSixFunctions()
	{
		ANELNLibMain extension = new ANELNLibMain();
		extension.initialize();
		FREContext context = extension.createContext("");
		assertEquals(new HashSet<String>(NAMES), context.getFunctions().keySet());
		assertTrue(context.getFunctions().get("VibeControl") instanceof VibeControl);
		context.dispose();
		extension.dispose();
	}

	@Test
	public void isSupportedFuncTrueForTheSixNamesOnly() throws Exception
	{
		ANELNLibExample host = new ANELNLibExample().start();
		for (String name : NAMES) { assertTrue(name, host.call("IsSupported_Func", "[\"" + name + "\"]").getAsBool()); }
		// The match is case-sensitive, so a lower-case name gives false, as the empty string does.
		assertFalse(host.call("IsSupported_Func", "[\"getpath\"]").getAsBool());
		assertFalse(host.call("IsSupported_Func", "[\"\"]").getAsBool());
		// Unknown names give a plain false, not an error, so no status event has been sent.
		assertTrue(host.events.isEmpty());
	}

	@Test
	public void isSupportedFuncErrorsGiveFalse() throws Exception
	{
		ANELNLibExample host = new ANELNLibExample().start();
		assertFalse(host.call("IsSupported_Func", "[]").getAsBool());
		assertTrue(host.hasEvent("ANEEV_LOG_ERROR [ANE] 機能のサポート有無チェックのパラメータ数(0)"));
		// A number where a name is expected throws inside the function, which reports it as an
		// exception event and still answers false.
		assertFalse(host.call("IsSupported_Func", "[42]").getAsBool());
		assertTrue(host.hasEvent("ANEEV_LOG_ERROR [ANE] 機能のサポート有無チェックで例外"));
	}
}
