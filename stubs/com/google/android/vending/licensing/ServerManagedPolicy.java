// Stand-in for Google Play's licence verification library (com.google.android.vending.licensing):
// the policy that keeps the server's answer, obfuscated, between checks. It carries what it is
// handed; the stand-in's server decides alone.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy
{
	private final Context m_context;
	private final AESObfuscator m_obfuscator;

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
	{
		m_context = context;
		m_obfuscator = obfuscator;
	}
}
