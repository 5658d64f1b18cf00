/*
 * Tests DownAPKExpFile, which takes a key, a list of expansion file descriptions (main or patch
 * flag, version, size), a language and whether to delete the obb files afterwards. When the files
 * already lie in the obb folder with the given sizes, it checks each zip entry's CRC and extracts
 * the entries into the external files folder. It then ends with ANEEV_DOWNEXPFILE_COMP, or with
 * ANEEV_DOWNEXPFILE_NG on a mismatch. A size that differs starts the download service instead; its
 * dialog, cancellation and restart alarm are driven by the other tests.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import static jp.zenvaria.LemoNovel.ANELNLib.ANELNLibExample.describe;
import static jp.zenvaria.LemoNovel.ANELNLib.ANELNLibExample.showingDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DownAPKExpansionFileTest
{
	/**
	 * Named main.<version>.<package>.obb, the form GetPath also gives. Version 1 matches the
	 * description the tests pass.
	 */
	private static final String MAIN = "main.1.air.net.roseverte.usodama.ja.obb";
	private static final String PATCH = "patch.2.air.net.roseverte.usodama.ja.obb";

	private final ANELNLibExample host = new ANELNLibExample();
	private File obbDir;
	private String key;

	@Before
	public void start() throws Exception
	{
		host.start();
		// The obb folder the function reads, under the external storage root; it is created here
		// so that zip can write into it.
		obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/air.net.roseverte.usodama.ja");
		obbDir.mkdirs();
		// A freshly made RSA key used as the key argument.
		key = ChkLicense_GooglePlayTest.newPublicKey();
	}

	/** Writes an obb zip of stored entries (name, content, ...) and gives its size. */
	private long zip(String obbName, String... entries) throws Exception
	{
		// Entries are STORED, so size and CRC must be set before putNextEntry. The content then
		// stands unaltered in the file, which aCrcMismatchFails relies on to find and change a
		// byte.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(obbDir, obbName))))
		{
			// Entries come in name and content pairs; an odd count throws
			// ArrayIndexOutOfBoundsException at the last name.
			for (int ii = 0; ii < entries.length; ii += 2)
			{
				byte[] data = entries[ii + 1].getBytes(StandardCharsets.UTF_8);
				CRC32 crc = new CRC32();
				crc.update(data);
				ZipEntry entry = new ZipEntry(entries[ii]);
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				entry.setCrc(crc.getValue());
				out.putNextEntry(entry);
				out.write(data);
			}
		}
		// The size on disk is returned because the tests put it into the file description, where a
		// match means the file is already downloaded.
		return new File(obbDir, obbName).length();
	}

	private boolean call(String fileData, boolean deleteObb) throws Exception
	{
		// Builds the argument array: key, file descriptions, language "en" and the delete flag,
		// e.g. [key,[{...}],"en",false].
		return host.call("DownAPKExpFile", "[\"" + key + "\",[" + fileData + "],\"en\"," + deleteObb + "]").getAsBool();
	}

	private static String file(boolean main, int version, long size)
	{
		// For example, file(true, 1, 42) gives {"mainFlg":true,"version":1,"size":42}.
		return "{\"mainFlg\":" + main + ",\"version\":" + version + ",\"size\":" + size + "}";
	}

	private String extracted(String name) throws Exception
	{
		// Reads an extracted file from the app's external files folder as UTF-8 text.
		return new String(Files.readAllBytes(new File(host.activity.getExternalFilesDir(null), name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void verifiesAndExtractsThenDeletesTheObbFiles() throws Exception
	{
		long mainSize = zip(MAIN, "readme.txt", "hello", "data/story.txt", "chapter one");
		long patchSize = zip(PATCH, "patch.txt", "patched");
		assertTrue(call(file(true, 1, mainSize) + "," + file(false, 2, patchSize), true));
		// Checking and extracting may finish after the looper goes idle, so settle waits for the
		// final ANEEV_DOWNEXPFILE_ event.
		host.settle(() -> host.hasEvent("ANEEV_DOWNEXPFILE_"));
		assertTrue(host.hasEvent("ANEEV_LOG_NORMAL [ANE] ベリファイ処理が完了しました。"));
		assertTrue(host.hasEvent("ANEEV_DOWNEXPFILE_COMP"));
		assertEquals("hello", extracted("readme.txt"));
		assertEquals("chapter one", extracted("data/story.txt"));
		assertEquals("patched", extracted("patch.txt"));
		// Both obb files are gone because deleteObb was true.
		assertFalse(new File(obbDir, MAIN).exists() || new File(obbDir, PATCH).exists());
		assertNull(showingDialog());
	}

	@Test
	public void aCrcMismatchFails() throws Exception
	{
		long size = zip(MAIN, "story.txt", "chapter one");
		File obb = new File(obbDir, MAIN);
		byte[] bytes = Files.readAllBytes(obb.toPath());
		// Finds the stored content as Latin-1 text and changes its first byte from 'c' to 'C'. The
		// size stays the same, but the entry's recorded CRC no longer matches.
		bytes[new String(bytes, StandardCharsets.ISO_8859_1).indexOf("chapter one")] = 'C';
		Files.write(obb.toPath(), bytes);
		assertTrue(call(file(true, 1, size), false));
		host.settle(() -> host.hasEvent("ANEEV_DOWNEXPFILE_"));
		assertTrue(host.hasEvent("ANEEV_LOG_ERROR [ANE] 拡張ファイルダウンロードのベリファイ処理で、[" + obb + "]におけるエントリ「story.txt」のCRCが一致していません。"));
		assertTrue(host.hasEvent("ANEEV_DOWNEXPFILE_NG"));
		assertFalse(host.hasEvent("ANEEV_DOWNEXPFILE_COMP"));
		assertFalse(new File(host.activity.getExternalFilesDir(null), "story.txt").exists());
	}

	@Test
	public void theRefusedDownloadEndsInACancel() throws Exception
	{
		// a file of another size is downloaded again
		long size = zip(MAIN, "story.txt", "chapter one");
		// A size of size + 1 makes the existing file count as not downloaded, so the download
		// service starts instead of the check.
		assertTrue(call(file(true, 1, size + 1), false));
		assertTrue(host.hasEvent("ANEEV_LOG_NORMAL [ANE] 拡張ファイル[" + MAIN + "]は未ダウンロードです。"));
		String refused = "dialog: Download Progress | Download failed: not licensed | [Retry] [Cancel]";
		// The refusal reaches the dialog only after the service answers, so settle waits until the
		// dialog shows it.
		host.settle(() -> refused.equals(describe(showingDialog())));
		assertEquals(refused, describe(showingDialog()));
		// Retry is tapped: the button comes back only with the service's new answer
		host.tap("Retry");
		host.settle(() -> refused.equals(describe(showingDialog())));
		assertEquals(refused, describe(showingDialog()));
		// Cancel first asks for confirmation: No returns to the refused dialog, and Yes ends with
		// ANEEV_DOWNEXPFILE_CANCEL.
		host.tap("Cancel");
		assertTrue(describe(showingDialog()).startsWith("dialog: Cancellation confirmation |"));
		host.tap("No");
		assertEquals(refused, describe(showingDialog()));
		host.tap("Cancel");
		host.tap("Yes");
		assertTrue(host.hasEvent("ANEEV_DOWNEXPFILE_CANCEL"));
		assertNull(showingDialog());
		// the service has stopped, and with it its alarm
		assertTrue(shadowOf((AlarmManager)host.activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}

	@Test
	public void theServicesAlarmStartsItAgain() throws Exception
	{
		// A size of 1 does not match any file, so the download service starts and schedules its
		// alarm.
		assertTrue(call(file(true, 1, 1), false));
		ShadowAlarmManager alarms = shadowOf((AlarmManager)host.activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(JpLemoLNAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// Firing the alarm runs JpLemoLNAlarmReceiver on the main looper, which starts the
		// downloader service again.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(JpLemoLNDownloaderService.class.getName(), shadowOf(host.activity.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void errorsGiveFalse() throws Exception
	{
		// An empty file list is refused before anything starts.
		assertFalse(call("", false));
		assertTrue(host.hasEvent("ANEEV_LOG_ERROR [ANE] 拡張ファイルダウンロードで、ファイルの情報が空"));
		// Three arguments fail the count check, because the delete flag is required.
		assertFalse(host.call("DownAPKExpFile", "[\"" + key + "\",[],\"en\"]").getAsBool());
		assertTrue(host.hasEvent("ANEEV_LOG_ERROR [ANE] 拡張ファイルダウンロードのパラメータ数(3)"));
		assertNull(showingDialog());
	}
}
