package com.cyderex.ide.debug.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.ide.debug.core.WebDebugConstants;
import com.cyderex.ide.debug.core.WebDebugCore;
import com.cyderex.ide.debug.core.WebDebugLaunchConfigurations;
import com.cyderex.ide.debug.ui.propertypages.WebDebugPropertyPage;
import com.cyderex.rtx.debug.LocationStep;
import com.cyderex.rtx.debug.LocationType;
import com.cyderex.stubs.debugruntime.DebugRuntime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The web debugger against the debug run time stand-in: launch (start call and handshake),
 * request threads suspended, stepped and resumed, the application's properties page, disconnect, and the
 * reconnection after the web container restarts.
 */
public class WebDebugTargetTest {

	private DebugRuntime runtime;

	private IProject project;

	private IFile modelFile;

	@Before
	public void deployApplication() throws Exception {
		// no perspective switch (a question dialog) when a thread suspends
		DebugUITools.getPreferenceStore().setValue("org.eclipse.debug.ui.switch_perspective_on_suspend", "never");
		runtime = new DebugRuntime(0, 150).deploy("shop", "/srv/webapps/shop").start();
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		modelFile = project.getFile("Model.wr");
		modelFile.create(stream("<WebProject name=\"shop\" httpPort=\"" + runtime.getHttpPort() + "\"/>"), true, null);
		IFolder temp = project.getFolder(".Temp~");
		temp.create(true, true, null);
		temp.getFile(".deployPath").create(stream("/srv/webapps/shop"), true, null);
	}

	@After
	public void undeploy() throws Exception {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		for (ILaunch launch : manager.getLaunches()) {
			if (launch.canTerminate()) {
				launch.terminate();
			}
			manager.removeLaunch(launch);
		}
		for (ILaunchConfiguration configuration : manager.getLaunchConfigurations()) {
			configuration.delete();
		}
		runtime.stop();
		project.delete(true, true, null);
	}

	@Test
	public void debugsARequestThroughItsModelLocations() throws Exception {
		ILaunch launch = newConfiguration().launch(ILaunchManager.DEBUG_MODE, null);
		WebDebugTarget target = (WebDebugTarget) launch.getDebugTarget();
		String modelPath = modelFile.getLocation().toString();
		assertEquals(modelPath, launch.getAttribute(WebDebugConstants.DEBUGGING_MODEL_FILE_ATTRIBUTE_NAME));
		assertTrue(WebDebugCore.isDebugging(modelPath));
		assertTrue(launch.getProcesses()[0].getLabel().startsWith("/srv/webapps/shop ("));
		waitFor(() -> runtime.isDebugging());

		FutureTask<String> request = new FutureTask<String>(get("/shop/home.do?units=list,detail&city=Rome"));
		new Thread(request).start();
		waitFor(() -> hasThreads(target));
		WebThread thread = (WebThread) target.getThreads()[0];
		assertEquals("GET /shop/home.do", thread.getName());

		thread.suspend();
		waitFor(() -> thread.isSuspended() && !thread.isStepping());
		// step into until a view component runs, then return from it: the page renders next
		for (int i = 0; i < 9 && top(thread).type != LocationType.VIEW_COMPONENT; i++) {
			WebStackFrame before = (WebStackFrame) thread.getTopStackFrame();
			waitFor(() -> thread.canStepInto());
			thread.stepInto();
			waitFor(() -> thread.isSuspended() && thread.getTopStackFrame() != before && !thread.isStepping());
		}
		assertEquals(2, thread.getStackFrames().length);
		waitFor(() -> thread.canStepReturn());
		thread.stepReturn();
		waitFor(() -> thread.isSuspended() && thread.getStackFrames().length == 1 && !thread.isStepping());
		assertEquals(LocationType.PAGE, top(thread).type);
		assertEquals(LocationStep.PAGE_RENDER, top(thread).step);
		assertEquals(thread, target.getThreads()[0]);

		waitFor(() -> thread.canResume());
		thread.resume();
		String page = request.get(10, TimeUnit.SECONDS);
		assertTrue(page, page.contains("list(city=Rome)") && page.contains("detail(city=Rome)"));
		waitFor(() -> !hasThreads(target));

		// the Properties page of the process asks the application for its properties (stored on the launch)
		Shell shell = new Shell();
		try {
			WebDebugPropertyPage propertyPage = new WebDebugPropertyPage();
			propertyPage.setElement(launch.getProcesses()[0]);
			propertyPage.createControl(shell);
			propertyPage.setVisible(true);
			waitFor(() -> launch.getAttribute("rtx.properties") != null);
			assertEquals("1", launch.getAttribute("service.elements.count"));
			assertTrue(launch.getAttribute("rtx.properties").contains("application.shop=/srv/webapps/shop"));
			propertyPage.dispose();
		} finally {
			shell.dispose();
		}

		target.disconnect();
		assertTrue(launch.isTerminated());
		waitFor(() -> !runtime.isDebugging());
	}

	@Test
	public void reconnectsAfterTheContainerRestarts() throws Exception {
		ILaunch first = newConfiguration().launch(ILaunchManager.DEBUG_MODE, null);
		waitFor(() -> runtime.isDebugging());
		String modelPath = modelFile.getLocation().toString();

		runtime.shutdownContainer();
		waitFor(() -> first.isTerminated());
		// the UI's disconnect listener relaunches (every 3 s) until the restarted container answers
		waitFor(() -> runtime.isDebugging() && WebDebugCore.isDebugging(modelPath));
		ILaunch second = null;
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			if (!launch.isTerminated()) {
				second = launch;
			}
		}
		assertNotSame(first, second);
		assertEquals(modelPath, second.getAttribute(WebDebugConstants.DEBUGGING_MODEL_FILE_ATTRIBUTE_NAME));
	}

	@Test
	public void refusesAnApplicationTheContainerDoesNotServe() throws Exception {
		ILaunchConfigurationWorkingCopy configuration = newConfiguration().getWorkingCopy();
		configuration.setAttribute(WebDebugLaunchConfigurations.Constants.USE_CUSTOM_PROPERTIES.key, "true");
		configuration.setAttribute(WebDebugLaunchConfigurations.Constants.WEB_APPLICATION_HOST.key, "localhost");
		configuration.setAttribute(WebDebugLaunchConfigurations.Constants.WEB_APPLICATION_PORT.key,
				String.valueOf(runtime.getHttpPort()));
		configuration.setAttribute(WebDebugLaunchConfigurations.Constants.WEB_APPLICATION_NAME.key, "other");
		try {
			configuration.launch(ILaunchManager.DEBUG_MODE, null);
			fail("launched an application the container does not serve");
		} catch (CoreException e) {
			assertEquals("Failed to connect to Web application", e.getStatus().getMessage());
		}
		configuration.setAttribute(WebDebugLaunchConfigurations.Constants.WEB_APPLICATION_NAME.key, "");
		try {
			configuration.launch(ILaunchManager.DEBUG_MODE, null);
			fail("launched without an application name");
		} catch (CoreException e) {
			assertEquals("Missing application name", e.getStatus().getMessage());
		}
		assertNull(findDebugTarget());
	}

	private ILaunchConfiguration newConfiguration() throws CoreException {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationWorkingCopy workingCopy = manager
				.getLaunchConfigurationType(WebDebugLaunchConfigurations.ID_WEB_LAUNCH_CONFIGURATION_TYPE).newInstance(null, "shop");
		workingCopy.setAttribute(WebDebugLaunchConfigurations.Constants.WEB_PROJECT.key, "shop");
		return workingCopy.doSave();
	}

	private static Object findDebugTarget() {
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			if (launch.getDebugTarget() != null) {
				return launch.getDebugTarget();
			}
		}
		return null;
	}

	private static WebDebugLocation top(WebThread thread) throws Exception {
		return ((WebStackFrame) thread.getTopStackFrame()).getWebDebugLocation();
	}

	private static boolean hasThreads(WebDebugTarget target) {
		try {
			return target.hasThreads();
		} catch (Exception e) {
			return false;
		}
	}

	private Callable<String> get(String path) {
		int port = runtime.getHttpPort();
		return () -> {
			try (InputStream in = new URL("http://localhost:" + port + path).openStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		};
	}

	private static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	private interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to 40 s, running the UI's events meanwhile (the tests run on the UI thread). */
	private static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 40000;
		Display display = Display.getCurrent();
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time");
			}
			if (display == null || !display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
	}
}
