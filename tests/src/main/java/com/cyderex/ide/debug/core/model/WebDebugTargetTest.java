package com.cyderex.ide.debug.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.debug.protocol.BreakpointPart;
import com.cyderex.ide.core.CoreTests;
import com.cyderex.ide.debug.core.WebDebugConstants;
import com.cyderex.ide.debug.core.WebDebugCore;
import com.cyderex.ide.debug.core.WebDebugLaunchConfigurations;
import com.cyderex.ide.debug.ui.propertypages.WebDebugPropertyPage;
import com.cyderex.ide.ui.editors.WebMLDebugElementListener;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.rtx.debug.LocationStep;
import com.cyderex.rtx.debug.LocationType;
import com.cyderex.stubs.debugruntime.DebugRuntime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementEditor;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Launch (start call and handshake), breakpoints pushed, disabled and removed, suspend,
 * step, resume and disconnect, variables read and edited, source lookup,
 * the application's properties page, reconnection after the web container restarts,
 * the run time's error notification, editors and views following the debugger: the web
 * debugger against the debug run time stand-in. Any modal dialog is closed (and its text kept) while a test runs.
 */
public class WebDebugTargetTest {

	private DebugRuntime runtime;

	private IProject project;

	private IFile modelFile;

	/** Title and labels of the modal dialogs closed while the test ran. */
	private final StringBuffer closedDialogs = new StringBuffer();

	private Runnable dialogCloser;

	/**
	 * The SUSPEND events of the web threads, which the Debug view waits for: a thread is suspended before it holds the
	 * breakpoint that stopped it, and fires the event once it holds its frames and that breakpoint.
	 */
	private final List<DebugEvent> suspensions = new CopyOnWriteArrayList<DebugEvent>();

	private final IDebugEventSetListener suspensionsListener = events -> {
		for (DebugEvent event : events) {
			if (event.getKind() == DebugEvent.SUSPEND && event.getSource() instanceof WebThread) {
				suspensions.add(event);
			}
		}
	};

	/** Conditions are evaluated here, never on the UI thread (which only runs its events meanwhile). */
	private static final ExecutorService CHECKER = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "WebDebugTargetTest condition");
		thread.setDaemon(true);
		return thread;
	});

	@Before
	public void deployApplication() throws Exception {
		// no perspective switch (a question dialog) when a thread suspends
		DebugUITools.getPreferenceStore().setValue("org.eclipse.debug.ui.switch_perspective_on_suspend", "never");
		// nor the Debug view, whose selection would open the model editor (behind the licence check: an error dialog)
		DebugUITools.getPreferenceStore().setValue("org.eclipse.debug.ui.activate_debug_view", false);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IViewPart debugView = page.findView(IDebugUIConstants.ID_DEBUG_VIEW);
		if (debugView != null) {
			page.hideView(debugView);
		}
		Display display = Display.getCurrent();
		dialogCloser = new Runnable() {
			public void run() {
				if (dialogCloser != this) {
					return;
				}
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof Dialog
							|| (shell.getStyle() & (SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL | SWT.SYSTEM_MODAL)) != 0) {
						closedDialogs.append(shell.getText()).append('\n');
						collectLabels(shell, closedDialogs);
						shell.close();
					}
				}
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, dialogCloser);
		DebugPlugin.getDefault().addDebugEventListener(suspensionsListener);
		runtime = new DebugRuntime(0, 150).deploy("shop", "/srv/webapps/shop").start();
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		modelFile = project.getFile("Model.wr");
		modelFile.create(stream("<WebProject name=\"shop\" sample2=\"true\" httpPort=\"" + runtime.getHttpPort() + "\"/>"), true, null);
		IFolder temp = project.getFolder(".Temp~");
		temp.create(true, true, null);
		temp.getFile(".deployPath").create(stream("/srv/webapps/shop"), true, null);
		// the workspace's build notification of the new project is over before the test begins
		Thread build = new Thread(() -> {
			try {
				Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
			} catch (InterruptedException e) {
				// the wait below fails
			}
		});
		build.setDaemon(true);
		build.start();
		waitFor(() -> !build.isAlive());
	}

	@After
	public void undeploy() throws Exception {
		try {
			// a reconnection still trying would relaunch a deleted project (and end in a warning)
			waitFor(() -> !WebDebugCore.getDefault().isReconnecting(modelFile.getLocation().toString()));
		} finally {
			tearDown();
		}
	}

	private void tearDown() throws Exception {
		DebugPlugin.getDefault().removeDebugEventListener(suspensionsListener);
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
		IBreakpointManager breakpoints = DebugPlugin.getDefault().getBreakpointManager();
		breakpoints.removeBreakpoints(breakpoints.getBreakpoints("web.debugModel"), true);
		runtime.stop();
		project.delete(true, true, null);
		while (Display.getCurrent().readAndDispatch()) {
			// the events the test left queued, dialogs still closed
		}
		dialogCloser = null;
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
		// source lookup: a frame shows the project's model
		assertEquals(modelFile, launch.getSourceLocator().getSourceElement(thread.getTopStackFrame()));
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
	public void pushesModelBreakpointsToTheRunTime() throws Exception {
		// the generator's id map (run-time id = model id) the IDE reads to turn a location into run-time items
		project.getFile(".Temp~/.multiFileIdConversionMap").create(stream("list=list\n"), true, null);
		WebBreakpoint breakpoint = new WebBreakpoint(modelFile, "VIEW_COMPONENT", "EXECUTE", "id('list')", "", "", "List");
		DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(breakpoint);
		ILaunch launch = newConfiguration().launch(ILaunchManager.DEBUG_MODE, null);
		WebDebugTarget target = (WebDebugTarget) launch.getDebugTarget();
		waitFor(() -> runtime.isDebugging());
		assertEquals(1, runtime.getBreakpoints().size());
		BreakpointPart part = runtime.getBreakpoints().values().iterator().next();
		assertSame(LocationType.VIEW_COMPONENT, part.getLocation().getType());
		assertEquals("list", part.getLocation().getItem());
		// disabled (Breakpoints view, property page): off the run time; enabled again: back on it
		breakpoint.setEnabled(false);
		waitFor(() -> runtime.getBreakpoints().isEmpty());
		breakpoint.setEnabled(true);
		waitFor(() -> runtime.getBreakpoints().size() == 1);

		FutureTask<String> request = new FutureTask<String>(get("/shop/home.do?units=list&city=Rome"));
		new Thread(request).start();
		waitFor(() -> suspensions.size() == 1);
		WebThread thread = (WebThread) target.getThreads()[0];
		assertEquals("id('list')", top(thread).location);
		assertSame(breakpoint, thread.getBreakpoints()[0]);
		// the model editors follow the debugger: the executing location, until the request ends
		Collection<String> executing = WebMLDebugElementListener.EXECUTING_DEBUG_LOCATION_MANAGER
				.getModelExecutingLocationsByFile(modelFile);
		assertTrue(executing.toString(), executing.contains("id('list')"));
		// the Debug and Breakpoints views' labels
		IDebugModelPresentation presentation = DebugUITools.newDebugModelPresentation();
		assertEquals("GET /shop/home.do (Suspended)", presentation.getText(thread));
		assertTrue(presentation.getText(breakpoint), presentation.getText(breakpoint).startsWith("List : "));
		presentation.dispose();

		// removing the breakpoint (Breakpoints view) takes it off the run time
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint(breakpoint, true);
		waitFor(() -> runtime.getBreakpoints().isEmpty());
		thread.resume();
		assertTrue(request.get(10, TimeUnit.SECONDS).contains("list(city=Rome)"));
		waitFor(() -> WebMLDebugElementListener.EXECUTING_DEBUG_LOCATION_MANAGER.getModelExecutingLocationsByFile(modelFile)
				.isEmpty());
	}

	/** Of two requests stopped at the same model location, the one that goes on leaves it executing for the other. */
	@Test
	public void aLocationStaysExecutingWhileAnotherRequestIsStoppedAtIt() throws Exception {
		project.getFile(".Temp~/.multiFileIdConversionMap").create(stream("list=list\n"), true, null);
		WebBreakpoint breakpoint = new WebBreakpoint(modelFile, "VIEW_COMPONENT", "EXECUTE", "id('list')", "", "", "List");
		DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(breakpoint);
		WebDebugTarget target = (WebDebugTarget) newConfiguration().launch(ILaunchManager.DEBUG_MODE, null).getDebugTarget();
		waitFor(() -> runtime.isDebugging() && runtime.getBreakpoints().size() == 1);
		FutureTask<String> rome = new FutureTask<String>(get("/shop/home.do?units=list&city=Rome"));
		new Thread(rome).start();
		waitFor(() -> suspensions.size() == 1);
		FutureTask<String> oslo = new FutureTask<String>(get("/shop/home.do?units=list&city=Oslo"));
		new Thread(oslo).start();
		waitFor(() -> suspensions.size() == 2);
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint(breakpoint, true);
		waitFor(() -> runtime.getBreakpoints().isEmpty());
		((WebThread) target.getThreads()[0]).resume();
		waitFor(() -> rome.isDone() || oslo.isDone());
		Collection<String> executing = WebMLDebugElementListener.EXECUTING_DEBUG_LOCATION_MANAGER
				.getModelExecutingLocationsByFile(modelFile);
		assertTrue(executing.toString(), executing.contains("id('list')"));
		((WebThread) target.getThreads()[0]).resume();
		assertTrue(rome.get(10, TimeUnit.SECONDS).contains("list(city=Rome)"));
		assertTrue(oslo.get(10, TimeUnit.SECONDS).contains("list(city=Oslo)"));
	}

	/**
	 * A site view of one page with a form, drawn in the site view page of the model editor, and the generator's id map
	 * (run-time id = model id), as the generation leaves it.
	 */
	private void writeSiteView() throws CoreException {
		project.getFile(".Temp~/.multiFileIdConversionMap").create(stream("sv2#page1=sv2#page1\nsv2#page1#frm1=sv2#page1#frm1\n"),
				true, null);
		modelFile.setContents(stream("<WebProject name=\"shop\" sample2=\"true\" httpPort=\"" + runtime.getHttpPort()
				+ "\" xmlns:gr=\"http://www.cyderex.com/2006/WebML/Graph\"><DomainModel/><WebModel homeSiteView=\"sv2\">"
				+ "<SiteView id=\"sv2\" name=\"Public\" home=\"sv2#page1\"><Page id=\"sv2#page1\" name=\"Products\" gr:x=\"30\" "
				+ "gr:y=\"25\"><ViewComponents><Form id=\"sv2#page1#frm1\" name=\"Search\" gr:x=\"10\" gr:y=\"30\"/>"
				+ "</ViewComponents></Page></SiteView></WebModel></WebProject>"), true, false, null);
	}

	/**
	 * The breakpoint that the page's menu in the site view sets (Breakpoints,
	 * its first entry: before the page's computation) reaches the run time and stops a request to the page there.
	 */
	@Test
	public void aBreakpointFromThePageMenuStopsARequest() throws Exception {
		writeSiteView();
		CoreTests.acceptLicence(true);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		try {
			MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(page, modelFile, WebProjectEditor.class.getName());
			// saved in the model's folder (a model in one file opens dirty, and a launch asks to save a dirty editor)
			editor.doSave(null);
			IMFElement products = editor.getInputModel().getElementById("sv2#page1");
			MFGraphEditor siteView = editor.getEditor(products);
			editor.setActiveEditor(siteView);
			siteView.getGraphicalViewer().setSelection(
					new StructuredSelection(siteView.getGraphicalViewer().getEditPartRegistry().get(products)));
			while (Display.getCurrent().readAndDispatch()) {
				// the selection reaches the workbench window
			}
			ContextMenuProvider menu = (ContextMenuProvider) siteView.getGraphicalViewer().getContextMenu();
			menu.menuAboutToShow(menu);
			MenuManager breakpoints = null;
			for (IContributionItem item : menu.getItems()) {
				if (item instanceof MenuManager && "Breakpoints".equals(((MenuManager) item).getMenuText())) {
					breakpoints = (MenuManager) item;
				}
			}
			((ActionContributionItem) breakpoints.getItems()[0]).getAction().run();
			IBreakpoint set = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("web.debugModel")[0];

			WebDebugTarget target = (WebDebugTarget) newConfiguration().launch(ILaunchManager.DEBUG_MODE, null).getDebugTarget();
			waitFor(() -> runtime.isDebugging() && runtime.getBreakpoints().size() == 1);
			FutureTask<String> request = new FutureTask<String>(get("/shop/sv2%23page1.do?units=sv2%23page1%23frm1&city=Rome"));
			new Thread(request).start();
			waitFor(() -> suspensions.size() == 1);
			WebThread thread = (WebThread) target.getThreads()[0];
			assertSame(set, thread.getBreakpoints()[0]);
			assertEquals("id('sv2#page1')", top(thread).location);
			assertSame(LocationStep.PROPAGATE, top(thread).step);
			// the group's other step, the page's computation, stops there too
			WebStackFrame first = (WebStackFrame) thread.getTopStackFrame();
			thread.resume();
			waitFor(() -> suspensions.size() == 2);
			assertSame(set, thread.getBreakpoints()[0]);
			assertSame(LocationStep.PAGE_COMPUTE, top(thread).step);
			assertNotSame(first, thread.getTopStackFrame());
			thread.resume();
			assertTrue(request.get(10, TimeUnit.SECONDS).contains("sv2#page1#frm1(city=Rome)"));
		} finally {
			page.closeAllEditors(false);
			CoreTests.acceptLicence(false);
		}
	}

	@Test
	public void aSuspendedFrameShowsItsElementInTheSiteView() throws Exception {
		writeSiteView();
		CoreTests.acceptLicence(true);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		try {
			ILaunch launch = newConfiguration().launch(ILaunchManager.DEBUG_MODE, null);
			WebDebugTarget target = (WebDebugTarget) launch.getDebugTarget();
			waitFor(() -> runtime.isDebugging());
			FutureTask<String> request = new FutureTask<String>(get("/shop/sv2%23page1.do?units=sv2%23page1%23frm1&city=Rome"));
			new Thread(request).start();
			inputOfFirstComponent(target, "city");
			WebStackFrame frame = (WebStackFrame) target.getThreads()[0].getTopStackFrame();
			// the Debug view's selection of the frame: its source looked up and shown by the registered presentation
			DebugUITools.displaySource(DebugUITools.lookupSource(frame, launch.getSourceLocator()), page);
			MFMultiEditor editor = (MFMultiEditor) page.getActiveEditor();
			IMFElement form = editor.getInputModel().getElementById("sv2#page1#frm1");
			assertEquals(frame.getWebDebugLocation(), editor.getDebugLocationManager().getSelectedWebLocation());
			assertEquals(new StructuredSelection(editor.getEditor(form).getGraphicalViewer().getEditPartRegistry().get(form)),
					editor.getEditor(form).getGraphicalViewer().getSelection());
			target.getThreads()[0].resume();
			request.get(10, TimeUnit.SECONDS);
		} finally {
			page.closeAllEditors(false);
			CoreTests.acceptLicence(false);
		}
	}

	@Test
	public void editsAVariableOfASuspendedRequest() throws Exception {
		WebDebugTarget target = (WebDebugTarget) newConfiguration().launch(ILaunchManager.DEBUG_MODE, null).getDebugTarget();
		waitFor(() -> runtime.isDebugging());
		FutureTask<String> request = new FutureTask<String>(get("/shop/home.do?units=list,detail&city=Rome"));
		new Thread(request).start();
		WebVariable city = inputOfFirstComponent(target, "city");
		assertEquals("Rome", city.getValue().getValueString());

		edit(city, "Milan");
		waitFor(() -> "Milan".equals(city.getValue().getValueString()));
		target.getThreads()[0].resume();
		String page = request.get(10, TimeUnit.SECONDS);
		assertTrue(page, page.contains("list(city=Milan)") && page.contains("detail(city=Rome)"));
	}

	@Test
	public void showsTheRunTimesRefusalOfAValue() throws Exception {
		WebDebugTarget target = (WebDebugTarget) newConfiguration().launch(ILaunchManager.DEBUG_MODE, null).getDebugTarget();
		waitFor(() -> runtime.isDebugging());
		FutureTask<String> request = new FutureTask<String>(get("/shop/home.do?units=list&count=3"));
		new Thread(request).start();
		WebVariable count = inputOfFirstComponent(target, "count");

		// the UI's error listener opens an error dialog (read and closed by the test's dialog closer)
		boolean automated = ErrorDialog.AUTOMATED_MODE;
		ErrorDialog.AUTOMATED_MODE = false;
		try {
			edit(count, "many");
			waitFor(() -> closedDialogs.toString().contains("Invalid number many"));
		} finally {
			ErrorDialog.AUTOMATED_MODE = automated;
		}
		assertTrue(closedDialogs.toString(), closedDialogs.toString().contains("Error\n"));
		assertEquals("3", count.getValue().getValueString());
		target.getThreads()[0].resume();
		assertTrue(request.get(10, TimeUnit.SECONDS).contains("list(count=3)"));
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

	/** Suspends the target's request in its first view component and returns a variable of that component's input. */
	private static WebVariable inputOfFirstComponent(WebDebugTarget target, String name) throws Exception {
		waitFor(() -> hasThreads(target));
		WebThread thread = (WebThread) target.getThreads()[0];
		thread.suspend();
		waitFor(() -> thread.isSuspended() && !thread.isStepping());
		while (top(thread).type != LocationType.VIEW_COMPONENT) {
			WebStackFrame before = (WebStackFrame) thread.getTopStackFrame();
			waitFor(() -> thread.canStepInto());
			thread.stepInto();
			waitFor(() -> thread.isSuspended() && thread.getTopStackFrame() != before && !thread.isStepping());
		}
		WebStackFrame frame = (WebStackFrame) thread.getTopStackFrame();
		waitFor(() -> find(frame.getVariables(), "input") != null);
		IVariable input = find(frame.getVariables(), "input");
		waitFor(() -> find(input.getValue().getVariables(), name) != null);
		return (WebVariable) find(input.getValue().getVariables(), name);
	}

	/** Edits the value as the Variables view's value cell does. */
	private static void edit(WebVariable variable, String value) {
		String column = "org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_VALUE";
		ICellModifier modifier = ((IElementEditor) variable.getAdapter(IElementEditor.class)).getCellModifier(null,
				variable);
		assertTrue(modifier.canModify(variable, column));
		modifier.modify(variable, column, value);
	}

	private static void collectLabels(Composite parent, StringBuffer text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Label) {
				text.append(((Label) child).getText()).append('\n');
			} else if (child instanceof Composite) {
				collectLabels((Composite) child, text);
			}
		}
	}

	private static IVariable find(IVariable[] variables, String name) throws Exception {
		for (IVariable variable : variables) {
			if (name.equals(variable.getName())) {
				return variable;
			}
		}
		return null;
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

	/**
	 * Waits up to 40 s for the condition, evaluated off the UI thread (it may wait for a lock whose holder
	 * syncExecs), running the UI's events meanwhile (the tests run on the UI thread).
	 */
	private static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 40000;
		Display display = Display.getCurrent();
		while (true) {
			Future<Boolean> check = CHECKER.submit(condition::holds);
			while (!check.isDone()) {
				if (System.currentTimeMillis() > end) {
					fail("condition not met in time");
				}
				if (!display.readAndDispatch()) {
					Thread.sleep(10);
				}
			}
			if (check.get()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time");
			}
		}
	}
}
