/*
 * Tests that WebProjectMultiEditorContributor.preInit lets the editor open only when Engine holds
 * a licence configuration. Both tests write Engine's static currentConfiguration field by
 * reflection. One installs a Configuration made through its declared constructor and expects
 * preInit to return. The other leaves the field null and expects a PartInitException, while a
 * repeating display timer closes the modal dialog the refusal shows.
 */
package com.cyderex.ide.ui.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Date;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * The Web Project editor on Model.wr opens only behind the licence check its
 * multi-editor contributor makes before the editor is initialised.
 */
public class WebProjectMultiEditorContributorTest {

	/**
	 * A null target works because the field is static, and setAccessible lets the write through
	 * whatever its access modifier.
	 */
	private static void setConfiguration(Configuration configuration) throws Exception {
		Field current = Engine.class.getDeclaredField("currentConfiguration");
		current.setAccessible(true);
		current.set(null, configuration);
	}

	/** Puts in the state an accepted licence leaves. */
	private static void acceptLicence() throws Exception {
		// The constructor is looked up by these exact parameter types, so a change to its
		// signature makes this throw NoSuchMethodException.
		Constructor<Configuration> accepted = Configuration.class.getDeclaredConstructor(CredentialsInfo.class, Date.class,
				Configuration.BombRTMode.class, boolean.class);
		accepted.setAccessible(true);
		setConfiguration(accepted.newInstance(new CredentialsInfo("test", "", ""), null, Configuration.BombRTMode.DAYS_90, false));
	}

	@After
	public void noLicence() throws Exception {
		// Runs after every test, so a licence set by acceptLicence never carries into the next
		// test.
		setConfiguration(null);
	}

	@Test
	public void withALicenceTheEditorMayOpen() throws Exception {
		acceptLicence();
		// The test passes by not throwing: with the licence in place, preInit must return
		// normally.
		WebProjectMultiEditorContributor.preInit();
	}

	@Test
	public void withoutALicenceTheEditorIsRefused() throws Exception {
		final Display display = PlatformUI.getWorkbench().getDisplay();
		// the refused activation shows a modal message: close it
		Runnable closeDialogs = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof Dialog) {
						((Dialog) shell.getData()).close();
					}
				}
				// Reschedules itself, so the sweep repeats every 300 ms until the finally block
				// cancels it; a single run could fire before the dialog has opened.
				display.timerExec(300, this);
			}
		};
		// Scheduled before preInit because the modal dialog blocks this thread until it is closed;
		// the timer then fires inside the dialog's own event loop.
		display.timerExec(300, closeDialogs);
		try {
			WebProjectMultiEditorContributor.preInit();
			fail("opened without a licence");
		} catch (PartInitException e) {
			assertEquals("This copy of CydeRex is not registered", e.getMessage());
		} finally {
			// A negative delay cancels the pending timer for this runnable, which ends the
			// self-rescheduling loop.
			display.timerExec(-1, closeDialogs);
		}
	}
}
