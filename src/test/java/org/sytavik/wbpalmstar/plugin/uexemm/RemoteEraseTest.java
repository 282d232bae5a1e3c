/*
 * Tests the eraseData policy. For the main widget, the notice shows first, then the app data is
 * deleted except lib and files/widget, and the process ends. The main test also expects
 * erased_data_flg in "app" to read "true". For a sub-widget, its folder is emptied except its
 * widget folder, and it is finished without ending the process.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.sytavik.wbpalmstar.plugin.uexemm.MainWidgetStartTest.killed;
import static org.sytavik.wbpalmstar.plugin.uexemm.MainWidgetStartTest.shown;

import java.io.File;

import org.junit.Test;
import org.sytavik.emm.example.HostExample;
import org.sytavik.wbpalmstar.base.BUtility;

public class RemoteEraseTest extends EmmTestBase {
	private static final String ERASED = "Your administrator has erased this app's data. The app will close.";

	/**
	 * Creates the file and its parent folders, so a test can seed paths it later expects gone or
	 * kept.
	 */
	private static File file(File dir, String path) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f;
	}

	@Test
	public void eraseDeletesTheAppDataThenEndsTheProcess() throws Exception {
		// The parent of the files folder is the app's own data folder, which holds files,
		// databases and lib.
		File box = activity.getFilesDir().getParentFile();
		File[] gone = { file(box, "files/notes.txt"), file(box, "databases/app.db") };
		File[] kept = { file(box, "lib/libapp.so"), file(box, "files/widget/config.xml") };
		server.setPolicy(main.m_appId, policy("eraseData", "true"));
		startMain();
		until(() -> ERASED.equals(shown()));
		// While the notice shows, the process has not ended yet; it ends only after the notice.
		assertFalse(killed());
		until(MainWidgetStartTest::killed);
		assertEquals(null, shown());
		for (File f : gone) {
			assertFalse(f.getPath(), f.exists());
		}
		for (File f : kept) {
			assertTrue(f.getPath(), f.exists());
		}
		assertEquals("true", activity.getSharedPreferences("app", 0).getString("erased_data_flg", null));
	}

	@Test
	public void eraseOfASubWidgetFinishesIt() throws Exception {
		File app = new File(BUtility.getSdCardRootPath() + "widgetone/apps/sub1");
		File gone = file(app, "data/cache.txt"), kept = file(app, "widget/config.xml");
		server.setPolicy("sub1", policy("eraseData", "true"));
		startMain();
		engine.onWidgetStart(1, HostExample.subWidget("sub1", "sub-key"), activity);
		until(() -> ERASED.equals(shown()));
		// The sub-widget is not finished while the notice still shows.
		assertTrue(finishedWidgets.isEmpty());
		until(() -> finishedWidgets.contains("sub1"));
		assertEquals(null, shown());
		assertFalse(gone.exists());
		assertTrue(kept.exists());
		assertFalse(killed());
	}
}
