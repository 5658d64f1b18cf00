/*
 * Tests GetPath, which returns a path chosen by a keyword: the external storage root, the app's
 * external files folder, the obb folder, or a main or patch obb file for a version given as a
 * string. Unknown keywords, missing versions, non-string arguments and unmounted storage give null
 * with an ANEEV_LOG_ERROR event.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetPathTest
{
	private final ANELNLibExample host = new ANELNLibExample();
	private String root;
	private String obb;

	@Before
	public void start()
	{
		host.start();
		root = Environment.getExternalStorageDirectory().toString();
		// The obb folder is Android/obb/<package> under the storage root.
		obb = root + "/Android/obb/air.net.roseverte.usodama.ja";
	}

	private String path(String args) throws Exception
	{
		return host.call("GetPath", args).getAsString();
	}

	@Test
	public void givesEachPath() throws Exception
	{
		assertEquals(root, path("[\"ExternalStorageDir\"]"));
		assertEquals(host.activity.getExternalFilesDir(null).toString(), path("[\"ExternalFileDir\"]"));
		assertEquals(obb, path("[\"ApkExpFileDir\"]"));
		// Version "5" for the main file gives main.5.<package>.obb inside that folder.
		assertEquals(obb + "/main.5.air.net.roseverte.usodama.ja.obb", path("[\"ApkExpFile_Main\",\"5\"]"));
		assertEquals(obb + "/patch.7.air.net.roseverte.usodama.ja.obb", path("[\"ApkExpFile_Patch\",\"7\"]"));
		assertTrue(host.events.isEmpty());
	}

	@Test
	public void storageMustBeMounted() throws Exception
	{
		// A read-only mount still yields the path, while removed storage yields null and an error
		// naming the state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertEquals(obb, path("[\"ApkExpFileDir\"]"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(host.call("GetPath", "[\"ApkExpFileDir\"]"));
		assertTrue(host.hasEvent("ANEEV_LOG_ERROR [ANE] SDカードが利用可能な状態でマウントされていない(removed)"));
	}

	@Test
	public void errorsGiveNull() throws Exception
	{
		assertNull(host.call("GetPath", "[]"));
		assertTrue(host.hasEvent("ANEEV_LOG_ERROR [ANE] パス取得のパラメータ数(0)"));
		assertNull(host.call("GetPath", "[\"ApkExpFile_Main\"]"));
		assertTrue(host.hasEvent("ANEEV_LOG_ERROR [ANE] Expansion Fileパス取得のパラメータ数(1)"));
		assertNull(host.call("GetPath", "[\"Nope\",\"1\"]"));
		assertTrue(host.hasEvent("ANEEV_LOG_ERROR [ANE] パス取得で処理対象外の指定(Nope)"));
		// A number where the keyword string is expected throws inside and is reported as an
		// exception.
		assertNull(host.call("GetPath", "[5]"));
		assertTrue(host.hasEvent("ANEEV_LOG_ERROR [ANE] パス取得で例外"));
	}
}
