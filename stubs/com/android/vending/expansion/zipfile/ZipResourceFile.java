// Replacement for the APK expansion zip library (com.android.vending.expansion.zipfile), which no
// registry serves, on java.util.zip: a zip's entries and their bytes.
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile
{
	/** One entry of the zip, as its central directory gives it. */
	public static final class ZipEntryRO
	{
		public final String mZipFileName;
		public final String mFileName;
		public final long mCompressedLength;
		public final long mUncompressedLength;
		public final long mCRC32;	// -1 where unknown

		ZipEntryRO(String zipFileName, ZipEntry entry)
		{
			mZipFileName = zipFileName;
			mFileName = entry.getName();
			mCompressedLength = entry.getCompressedSize();
			mUncompressedLength = entry.getSize();
			mCRC32 = entry.getCrc();
		}

		public String getZipFileName()
		{
			return mZipFileName;
		}
	}

	private final String m_zipFileName;
	private final ZipFile m_zipFile;

	public ZipResourceFile(String zipFileName) throws IOException
	{
		m_zipFileName = zipFileName;
		m_zipFile = new ZipFile(zipFileName);
	}

	public ZipEntryRO[] getAllEntries()
	{
		List<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();
		for (Enumeration<? extends ZipEntry> e = m_zipFile.entries(); e.hasMoreElements(); )
		{
			entries.add(new ZipEntryRO(m_zipFileName, e.nextElement()));
		}
		return entries.toArray(new ZipEntryRO[0]);
	}

	/** The entry's uncompressed bytes, or null where the zip has no such entry. */
	public InputStream getInputStream(String assetPath) throws IOException
	{
		ZipEntry entry = m_zipFile.getEntry(assetPath);
		return entry == null ? null : m_zipFile.getInputStream(entry);
	}
}
