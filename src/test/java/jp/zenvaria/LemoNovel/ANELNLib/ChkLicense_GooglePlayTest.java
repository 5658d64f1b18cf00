/*
 * Tests ChkLicense_GooglePlay through the ANELNLibExample host. A call with a key, a language and
 * a policy type (0 or 1) answers true at once and shows a dialog titled in that language. The
 * check then ends in ANEEV_CHKLICENSE_NOTLICENSED with the dialog gone. Bad arguments give false
 * with an error event and no dialog.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import static jp.zenvaria.LemoNovel.ANELNLib.ANELNLibExample.describe;
import static jp.zenvaria.LemoNovel.ANELNLib.ANELNLibExample.showingDialog;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChkLicense_GooglePlayTest
{
	private final ANELNLibExample host = new ANELNLibExample();

	/** A Base64 X.509 RSA public key, as Google Play gives one. */
	static String newPublicKey() throws Exception
	{
		// A fresh 1024-bit RSA key, encoded in the form the function takes as its key argument.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
	}

	@Before
	public void start()
	{
		host.start();
	}

	private void assertRefused(String args, String title) throws Exception
	{
		assertTrue(host.call("ChkLicense_GooglePlay", args).getAsBool());
		// The answer comes later, so settle waits until an ANEEV_CHKLICENSE_ event has arrived,
		// not just until the looper is idle.
		host.settle(() -> host.hasEvent("ANEEV_CHKLICENSE_"));
		// The dialog is closed by now, so the latest shown dialog is read instead of the showing
		// one; its title shows which language was used.
		assertTrue(describe((AlertDialog)ShadowDialog.getLatestDialog()).startsWith("dialog: " + title + " |"));
		assertTrue(host.hasEvent("ANEEV_CHKLICENSE_NOTLICENSED"));
		assertNull(showingDialog());
	}

	@Test
	public void theLicenceServerRefuses() throws Exception
	{
		assertRefused("[\"" + newPublicKey() + "\",\"en\",0]", "Checking license authentication...");
	}

	@Test
	public void strictPolicyInJapanese() throws Exception
	{
		assertRefused("[\"" + newPublicKey() + "\",\"ja\",1]", "ライセンス認証確認中...");
	}

	@Test
	public void errorsGiveFalse() throws Exception
	{
		// Policy type 2 is outside 0 and 1, so the call fails before any dialog appears.
		assertFalse(host.call("ChkLicense_GooglePlay", "[\"" + newPublicKey() + "\",\"en\",2]").getAsBool());
		assertTrue(host.hasEvent("ANEEV_LOG_ERROR [ANE] ライセンス認証確認のパラメータ「policyType」(2)"));
		assertNull(showingDialog());
		// An empty key makes the call throw IllegalArgumentException inside; this is reported and
		// answered with false.
		assertFalse(host.call("ChkLicense_GooglePlay", "[\"\",\"en\",0]").getAsBool());
		assertTrue(host.hasEvent("ANEEV_LOG_ERROR [ANE] ライセンス認証確認で例外(java.lang.IllegalArgumentException"));
		assertNull(showingDialog());
		// With two arguments the count check fails first; since no check ever started, no
		// ANEEV_CHKLICENSE_ event was sent.
		assertFalse(host.call("ChkLicense_GooglePlay", "[\"\",\"en\"]").getAsBool());
		assertTrue(host.hasEvent("ANEEV_LOG_ERROR [ANE] ライセンス認証確認のパラメータ数(2)"));
		assertFalse(host.hasEvent("ANEEV_CHKLICENSE_"));
	}
}
