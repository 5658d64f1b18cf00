// Stand-in for Google Play's licence verification library (com.google.android.vending.licensing)
// and for Google Play's licence server behind it, which always refuses: every check answers
// dontAllow(Policy.NOT_LICENSED), from the checker's own thread after checkAccess has returned.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class LicenseChecker
{
	private final Context m_context;
	private final Policy m_policy;
	private final PublicKey m_publicKey;
	private final HandlerThread m_thread = new HandlerThread("LicenseChecker");
	private final Handler m_handler;

	/**
	 * @param encodedPublicKey the Base64 X.509 RSA public key; one that can't be decoded throws
	 *        IllegalArgumentException
	 */
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
	{
		m_context = context;
		m_policy = policy;
		try
		{
			m_publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encodedPublicKey)));
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("invalid public key", e);
		}
		m_thread.start();
		m_handler = new Handler(m_thread.getLooper());
	}

	public void checkAccess(final LicenseCheckerCallback callback)
	{
		m_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}

	/** Ends the check: an answer not yet given is dropped. */
	public void onDestroy()
	{
		m_handler.removeCallbacksAndMessages(null);
		m_thread.quit();
	}
}
