/*
 * Supplies the three settings the expansion-file DownloaderService base class asks its subclass
 * for: public key, salt and alarm receiver class name. The key is copied from
 * DownAPKExpansionFile's static field when the service is constructed, so that field must be set
 * before the service starts, and reassigning it later does not change an existing instance.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

// APK拡張機能のダウンロードサービス
public class JpLemoLNDownloaderService extends DownloaderService
{
	// salt (definition)
	private static final byte[]	SALT = new byte[] 
	{
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	
	// ============================================
	// members
	// ============================================
	private String m_pubKey;
	
	// ============================================
	// constructor
	// ============================================
	public JpLemoLNDownloaderService()
	{
		m_pubKey = DownAPKExpansionFile.m_pubKey;
	}

	// ============================================
	// getter
	// ============================================
	// clientType:publicKey
	@Override
	public String getPublicKey() 
	{
		return m_pubKey;
	}
	
	// clientType:SALT
	@Override
	public byte[] getSALT() 
	{
		return SALT;
	}
	
	// clientType:AlarmReceiver's name
	@Override
	public String getAlarmReceiverClassName() 
	{
		return JpLemoLNAlarmReceiver.class.getName();
	}
}
