// Stand-in for Google Play's licence verification library (com.google.android.vending.licensing):
// the obfuscator of the kept licence state. It carries what it is handed.
package com.google.android.vending.licensing;

public class AESObfuscator
{
	private final byte[] m_salt;
	private final String m_applicationId;
	private final String m_deviceId;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
		m_salt = salt;
		m_applicationId = applicationId;
		m_deviceId = deviceId;
	}
}
