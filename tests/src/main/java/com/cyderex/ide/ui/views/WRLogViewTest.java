/*
 * Opens the runtime log view in the running workbench: once on a temporary two-line log file in
 * the plain text presentation, searching it for a message, and once with stored column settings
 * that name an unknown column. Both tests change the view's dialog settings, which cleanUp puts
 * back after each test, after hiding the view and deleting the temporary directory.
 */
package com.cyderex.ide.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * The runtime log view opens a runtime log file and finds a message in it (plain text
 * presentation).
 */
public class WRLogViewTest {

	/**
	 * Set only by the first test; cleanUp passes null for the directory when it was never made.
	 */
	private File log;

	@After
	public void cleanUp() {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		page.hideView(page.findView(WRLogView.VIEW_ID));
		// Puts back the table presentation and nulls the stored columns, so the next test starts
		// from the same settings.
		WRLogView.getDialogSettings().put("TOGGLE_TABLE_VIEWER", true);
		WRLogView.getDialogSettings().put("WRLogTableViewer.columns", (String) null);
		// The parent is the directory from createTempDirectory, so the log goes with it.
		FileUtils.deleteQuietly(log == null ? null : log.getParentFile());
	}

	@Test
	public void opensTheLogAndFindsAMessage() throws Exception {
		log = new File(Files.createTempDirectory("log").toFile(), WRLogView.RTX_LOG_FILE_NAME);
		FileUtils.write(log, "2026-12-15 01:00:00,000 INFO [main] Started\n"
				+ "2026-12-15 01:00:01,000 ERROR [http-1] Page page1 failed\n", StandardCharsets.UTF_8);
		// False selects the text presentation before the view is created, so getCurrentViewer
		// gives a viewer with a find/replace target.
		WRLogView.getDialogSettings().put("TOGGLE_TABLE_VIEWER", false);
		WRLogView view = (WRLogView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(WRLogView.VIEW_ID);

		view.loadLogFile(log);
		assertEquals(log, view.getOpenedFile());
		// Searches forward from offset 0, case-sensitive, not whole-word; the match lies on the
		// second line, so its offset is above 0, while a miss gives -1.
		assertTrue(view.getCurrentViewer().getFindReplaceTarget().findAndSelect(0, "Page page1 failed", true, true,
				false) > 0);
	}

	/** Column settings stored by an earlier version, naming a column that is gone, still let the view open. */
	@Test
	public void opensWithAStoredColumnThatIsGone() throws Exception {
		// "GONE" names no column the table has.
		WRLogView.getDialogSettings().put("WRLogTableViewer.columns", "ROW_ID=60|GONE=80|MESSAGE=400");
		IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(WRLogView.VIEW_ID);

		assertTrue(String.valueOf(view), view instanceof WRLogView);
		assertTrue(((WRLogView) view).getCurrentViewer() != null);
	}
}
