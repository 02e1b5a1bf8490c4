/*
 * Shows log files for the web project open in the active WebProjectEditor, using a table viewer
 * and a text viewer stacked as cards, with only the current card visible. A part listener and a
 * shell listener track which editor is active and decide whether a background SyncThread should
 * poll the opened file for changes. Toolbar actions open the standard log files (located through
 * WebInfoFolders), open a chosen file, reload, delete, and switch the presentation and linking;
 * every read is passed to both viewers. Calls follow the workbench order: init registers listeners
 * and the Find handler, createPartControl builds cards and actions, and dispose unregisters and
 * stops polling.
 */
package com.cyderex.ide.ui.views;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.StackLayoutHelper;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.IMFImageProvider;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.viewers.IWRLogViewer;
import com.cyderex.ide.ui.viewers.WRLogTableViewer;
import com.cyderex.ide.ui.viewers.WRLogTextViewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.FindReplaceAction;
import org.eclipse.ui.texteditor.IUpdate;

public final class WRLogView extends ViewPart {
	
	/**
	 * The view id is the fully qualified class name.
	 */
	public static final String VIEW_ID = WRLogView.class.getName();

	/**
	 * Supplies the "find_replace_action_" prefixed keys that FindReplaceAction reads for its label
	 * and tooltip.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE =
			ResourceBundle.getBundle("com.cyderex.ide.ui.views.WRLogViewResourceBundleMessages");
	
	private static final boolean DEBUG = false;	
	
	public static final String RTX_LOG_FILE_NAME = "RTX.log";
	
	public static final String RTX_ERROR_LOG_FILE_NAME = "RTXError.log";
	
	public static final String MVC_LOG_FILE_NAME = "MVC.log";
	
	public static final String MVC_ERROR_LOG_FILE_NAME = "MVCError.log";
	
	/**
	 * Name of this view's section inside the plugin's dialog settings.
	 */
	private static final String PREFERENCES_SECTION_ID = WRLogView.class.getName() + ".Settings";
	
	/**
	 * Keys inside that section holding the two toggle states; the sync toggle's initial checked
	 * state comes from the plugin preference store, not from this key.
	 */
	private static final String TOGGLE_SYNC_LOG_FILE = "TOGGLE_SYNC_LOG_FILE";
	
	private static final String TOGGLE_TABLE_VIEWER = "TOGGLE_TABLE_VIEWER";
	
	/**
	 * @see VIEWER_IDS
	 */
	private static final String TABLE_VIEWER_ID = "TABLE_VIEWER_ID";
	
	/**
	 * @see VIEWER_IDS
	 */
	private static final String TEXT_VIEWER_ID = "TEXT_VIEWER_ID";
	
	/**
	 * Array order fixes card indexes: the table viewer is card 0 and the text viewer card 1, which
	 * createPartControl and updateViewerType both depend on.
	 */
	private static final String[] VIEWER_IDS = {TABLE_VIEWER_ID, TEXT_VIEWER_ID };
	
	/**
	 * Lets a viewer handle Find itself: the view's FindReplaceAction calls performRun and
	 * performUpdate for such targets instead of its standard behaviour, so the IFindReplaceTarget
	 * query methods below are final stubs returning fixed values or throwing.
	 */
	public static abstract class CustomFindReplaceTarget implements IFindReplaceTarget {
		
		/**
		 * @see FindReplaceAction.run
		 */
		public abstract void performRun();
		
		/**
		 * @see FindReplaceAction.update
		 */
		public abstract void performUpdate(FindReplaceAction findReplaceAction);
		
		@Deprecated
		public final boolean canPerformFind() {
			throw new RuntimeException("Unsupported method");
		}
		
		@Deprecated
		public final int findAndSelect(int widgetOffset, String findString, boolean searchForward, boolean caseSensitive, boolean wholeWord) {
			throw new RuntimeException("Unsupported method");
		}
		
		@Deprecated
		public final Point getSelection() {
			throw new RuntimeException("Unsupported method");
		}
		
		@Deprecated
		public final String getSelectionText() {
			return "";
		}
		
		@Deprecated
		public final boolean isEditable() {
			return false;
		}
		
		@Deprecated
		public final void replaceSelection(String text) {
		}
		
	}

	/**
	 * Set together by setWebProjectEditor; both stay null unless the active editor's model is an
	 * IWebProject.
	 */
	private IWebProject webProject; // can be null
	
	private IProject project; // can be null
	
	/**
	 * Null until createPartControl calls updateViewerType, so callers must handle null before
	 * that.
	 */
	private IWRLogViewer currentViewer;

	public static final IDialogSettings getDialogSettings() { return fDialogSettings; }

	/**
	 * Built once in the constructor and unmodifiable; holds exactly one viewer per entry of
	 * VIEWER_IDS.
	 */
	private final Map<String, IWRLogViewer> viewers;
	
	private StackLayoutHelper stackLayoutHelper;
	
	private FindReplaceAction findReplaceAction;
	
	private IPartListener2 partListener;
	
	private ShellListener shellListener;
	
	private IAction[] actions;
	
	/**
	 * File last handed to the viewers, or null when nothing is shown; the file-dependent actions
	 * enable themselves from it.
	 */
	private File openedFile;
	
	/**
	 * File length recorded at the last read (0 when there is no regular file); the sync check
	 * reloads when the current length differs.
	 */
	private long openedFile_length;
	
	/**
	 * Acts as a token: a SyncThread keeps polling only while it is the object stored here, so
	 * replacing or nulling the field ends the old loop at its next check.
	 */
	private Thread syncThread;
	
	private ToggleSyncLogFileAction toggleSyncLogFileAction;
	
	private ToggleLogTableViewerAction toggleLogTableViewerAction;
	
	/**
	 * Static, so all instances of this view share and overwrite the same settings section.
	 */
	private static final IDialogSettings fDialogSettings;
	
	static {
	    // Fetches the view's settings section, creating it on first use so later get/put calls
	    // never see a null section.
	    IDialogSettings globalDialogSettings = WRUIPlugin.getDefault().getDialogSettings();
	    IDialogSettings dialogSettings = globalDialogSettings.getSection(PREFERENCES_SECTION_ID);
	    if (dialogSettings == null) {
	    	dialogSettings = globalDialogSettings.addNewSection(PREFERENCES_SECTION_ID);
	    }
	    fDialogSettings = dialogSettings;
	}
	
	/**
	 * Builds one viewer per id and asserts the id list and the map agree, so every lookup by
	 * VIEWER_IDS returns a viewer.
	 */
	private static final Map<String, IWRLogViewer> createLogViewer(
			final WRLogView logView) {
		
		Map<String, IWRLogViewer> viewers = new HashMap<String, IWRLogViewer>();
		viewers.put(TABLE_VIEWER_ID, new WRLogTableViewer(TABLE_VIEWER_ID, logView));
		viewers.put(TEXT_VIEWER_ID, new WRLogTextViewer(TEXT_VIEWER_ID, logView));
		for (String id : VIEWER_IDS) {
			Assert.isTrue(viewers.containsKey(id), "Missing viewer '" + id + "'");
		}
		
		return viewers;
	}

	private void setCurrentViewer(final IWRLogViewer viewer) {
		
		this.currentViewer = viewer;
	}
	
	public final IWRLogViewer getCurrentViewer() {
		
		return this.currentViewer;
	}
	
	/**
	 * Clears the project first, so a null editor or a model that is not an IWebProject leaves both
	 * fields null; then each viewer still alive is told of the change, and a failure in one is
	 * logged without skipping the other.
	 */
	private void setWebProjectEditor(final WebProjectEditor part) {
		
		this.webProject = null;
		this.project = null;
		if (part != null) {
			IMFRootElement rootElem = part.getInputModel();
			if (rootElem instanceof IWebProject) {
				this.webProject = (IWebProject) rootElem;
				this.project = part.getModelFile().getProject();
			}
		}
		
		for (String id : VIEWER_IDS) {
			IWRLogViewer viewer = viewers.get(id);
			try {
				if (!viewer.isDisposed()) {
					viewer.notifyWebProjectChanged();
				}
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			}
		}
	}
	
	/**
	 * Viewers exist before any widgets; their controls are created later in createPartControl.
	 */
	public WRLogView() {
		
		this.viewers = Collections.unmodifiableMap(createLogViewer(this));
	}
	
    /**
     * Registers listeners on the workbench window and installs the Find handler; dispose removes
     * the same listeners.
     */
    public void init(final IViewSite site) throws PartInitException {

    	super.init(site);
    	
		this.partListener = new IPartListener2() {
			
			public void partActivated(final IWorkbenchPartReference partRef) {
				
				// getPart(false) does not restore a part that is not yet created and returns null
				// for it, which the instanceof checks treat as neither case.
				IWorkbenchPart part = partRef.getPart(false);
				if (part instanceof WebProjectEditor) {
					// Activating an editor switches the shown project; activating this view
					// re-evaluates polling.
					setWebProjectEditor((WebProjectEditor) part);
				} else if (part == WRLogView.this) {
					updateSyncThread();
				}
			}

			public void partBroughtToTop(final IWorkbenchPartReference partRef) {
			}

			public void partClosed(final IWorkbenchPartReference partRef) {
				
				IWorkbenchPart part = partRef.getPart(false);
				if (part instanceof WebProjectEditor) {
					setWebProjectEditor(null);
				}
			}

			public void partDeactivated(final IWorkbenchPartReference partRef) {
				
				IWorkbenchPart part = partRef.getPart(false);
				if (part == WRLogView.this) {
					updateSyncThread();
				}
			}

			public void partHidden(final IWorkbenchPartReference partRef) {
			}

			public void partInputChanged(final IWorkbenchPartReference partRef) {
			}

			public void partOpened(final IWorkbenchPartReference partRef) {
				
				IWorkbenchPart part = partRef.getPart(false);
				if (part == WRLogView.this) {
					// Covers the view being opened while an editor is already active, which would
					// otherwise leave no project until the editor is activated again.
					IEditorPart editorPart = partRef.getPage().getActiveEditor();
					if (editorPart instanceof WebProjectEditor) {
						setWebProjectEditor((WebProjectEditor) editorPart);
					}
				}
			}

			public void partVisible(final IWorkbenchPartReference partRef) {
				
				IWorkbenchPart part = partRef.getPart(false);
				if (part == WRLogView.this) {
					updateSyncThread();
				}
			}
		};
		
		getSite().getWorkbenchWindow().getPartService().addPartListener(this.partListener);
		
		// Re-evaluates polling whenever the workbench window regains activation.
		this.shellListener = new ShellAdapter() {
			
			public void shellActivated(final ShellEvent e) {
				
				updateSyncThread();
			}
			
		};
		
		Shell shell = getSite().getWorkbenchWindow().getShell();
		shell.addShellListener(this.shellListener);
		
    	IActionBars bars = getViewSite().getActionBars();
    	
		// Routes Find to the current viewer: nothing happens without a target, custom targets
		// handle it themselves, other targets get the standard dialog; errors are logged, not
		// thrown.
		this.findReplaceAction = new FindReplaceAction(WRLogView.RESOURCE_BUNDLE, "find_replace_action_", this) {
			
			public void run() {
				
				try {
					IFindReplaceTarget target = getCurrentFindReplaceTarget();
					if (target == null) {
						return;
					}
					
					if (target instanceof CustomFindReplaceTarget) {
						((CustomFindReplaceTarget) target).performRun();
						return;
					}

					super.run();
				} catch (Throwable exception) {
					Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
				}
			}
			
			public void update() {
				
				try {
					IFindReplaceTarget target = getCurrentFindReplaceTarget();
					if (target == null) {
						return;
					}
					
					if (target instanceof CustomFindReplaceTarget) {
						((CustomFindReplaceTarget) target).performUpdate(this);
						return;
					}

					super.update();
				} catch (Throwable exception) {
					Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
				}
			}
		};
		// Registered as the global Find handler so the workbench Find command runs this action
		// while the view is active.
		bars.setGlobalActionHandler(ActionFactory.FIND.getId(), this.findReplaceAction);
		
		bars.updateActionBars();
    }
    
	public final FindReplaceAction getFindReplaceAction() {
		
		return this.findReplaceAction;
	}
    
	/**
	 * Gives Find the current viewer's target, or null before a viewer is chosen.
	 */
	@SuppressWarnings("unchecked")
	public Object getAdapter(final Class adapter) {
		
		if (adapter == IFindReplaceTarget.class) {
			return getCurrentFindReplaceTarget();
		}
		
		return super.getAdapter(adapter);
	}
	
	private IFindReplaceTarget getCurrentFindReplaceTarget() {
		
		return getCurrentViewer() == null ? null : getCurrentViewer().getFindReplaceTarget();
	}

    /**
     * The finally block refreshes the Find action even when focusing fails, so its state follows
     * the current viewer.
     */
    public void setFocus() {
    	
    	try {
	    	if (getCurrentViewer() != null) {
	    			getCurrentViewer().checkNotDisposed();
	    			getCurrentViewer().setFocus();
	    	}
    	} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		} finally {
			findReplaceAction.update();
    	}
    }
    
    /**
     * Viewers are disposed first; the later setWebProjectEditor(null) then finds them disposed and
     * notifies neither.
     */
    @Override
    public void dispose() {
    	
    	for (String id : VIEWER_IDS) {
			IWRLogViewer viewer = viewers.get(id);
			try {
				viewer.dispose();
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			}
    	}
    	
    	Shell shell = getSite().getWorkbenchWindow().getShell();
    	if (shell != null && !shell.isDisposed()) {
    		shell.removeShellListener(this.shellListener);
    	}
    	
    	getSite().getWorkbenchWindow().getPartService().removePartListener(this.partListener);
    	
    	setWebProjectEditor(null);
	    // Order matters here. stopSyncThread runs after super.dispose, and clearing actions last
	    // makes any remaining sync loop stop at its next check.
	    super.dispose();
	    stopSyncThread();
	    actions = null;
    }
    
    public void createPartControl(final Composite parent) {
    	
    	// One card per viewer in VIEWER_IDS order, so cards[i] matches the index that
    	// updateViewerType computes.
    	Composite[] cards = new Composite[VIEWER_IDS.length];
    	int i = 0;
    	for (String id : VIEWER_IDS) {
			IWRLogViewer viewer = this.viewers.get(id);
			viewer.checkNotDisposed();
    		cards[i] = viewer.createPartControl(parent);
    		++i;
    	}
    	
    	stackLayoutHelper = new StackLayoutHelper(cards);
    	
        // Actions must exist before updateViewerType, which reads the table toggle's checked
        // state.
        createActions();
        
        updateViewerType();
    }
    
    private void updateViewerType() {
    	
    	// With the toggle checked, TABLE_VIEWER_ID is chosen and indexOf gives card 0; unchecked,
    	// TEXT_VIEWER_ID gives card 1.
    	String viewerId = isTableViewerOn() ? TABLE_VIEWER_ID : TEXT_VIEWER_ID;
    	IWRLogViewer viewer = viewers.get(viewerId);
    	viewer.checkNotDisposed();
		int card = ArrayUtils.indexOf(VIEWER_IDS, viewerId);
		stackLayoutHelper.turnCard(card);
		setCurrentViewer(viewer);
		// setFocus also refreshes the Find action for the newly current viewer.
		setFocus();
    }
    
    /**
     * @param automatic
     */
    private void reloadOpenedFile(final boolean automatic) {
    	
    	// Reads the same file again with reloadingSameLogFile set; automatic is true for
    	// sync-thread reloads and false for the Reload action, and the viewers receive it
    	// unchanged.
    	Shell shell = getSite().getShell();
    	try {
    		readLogFile(this.openedFile, true, automatic);
    	} catch (Throwable exception) {
			MessageDialog.openError(shell, "Reload Problems", "Unable to reload file.");
		}
    }
    
	public final File getOpenedFile() {
		
		return this.openedFile;
	}

    /**
     * When sync is on, each call starts a new thread that takes over the syncThread field, so an
     * older thread exits at its next check; for example, activating the view and then its shell
     * starts two threads and the first one stops. When sync is off the field is cleared.
     */
    private void updateSyncThread() {

    	try {
	    	if (this.isSyncOn()) {
	    		startSyncThread();
	    		return;
	    	}
    	} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
    	try {
    		stopSyncThread();
    	} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
    }
    
    /**
     * @param id
     * @return
     */
    private boolean syncWithOpenedLogFile(final long id) {
    	
    	try {
    		Display display = getSite().getWorkbenchWindow().getShell().getDisplay();
			
			display.syncExec(new Runnable() {
				
				@Override
				public void run() {
			    	
			    	doSyncWithOpenedLogFile(id);
				}
			});
			
			return true;
		} catch (Throwable exception) {
			return false;
		}
    }
    
    /**
     * @param id
     */
    private void doSyncWithOpenedLogFile(final long id) {

    	try {
			boolean sync =
				isSyncOn() &&
				openedFile != null && openedFile.isFile() &&
				openedFile_length != openedFile.length();
			
			if (sync) {
				reloadOpenedFile(true);
			}
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
    }
    
    private void startSyncThread() {

    	this.syncThread = new SyncThread();
    	syncThread.start();
    }
    
    private void stopSyncThread() {
    	
    	// Clearing the token is what stops polling; the running thread notices at its next loop
    	// check.
    	this.syncThread = null;
    }
    
    /**
     * Nine slots with fixed indexes; the separator is not stored. The two toggle fields are
     * assigned here, so isSyncOn and isTableViewerOn return false before this runs.
     */
    private void createActions() {
    	
    	this.actions = new IAction[9];
    	
    	IToolBarManager toolBarManager = getViewSite().getActionBars().getToolBarManager();
    	toolBarManager.add(actions[0] = new ShowLogFileAction(RTX_LOG_FILE_NAME, "Open Runtime Log File", WebMLImages.OPEN_LOG_RTX));
    	toolBarManager.add(actions[1] = new ShowLogFileAction(RTX_ERROR_LOG_FILE_NAME, "Open Runtime Error Log File", WebMLImages.OPEN_LOG_RTX_ERR));
    	toolBarManager.add(actions[2] = new ShowLogFileAction(MVC_LOG_FILE_NAME, "Open CydeRex MVC Log File", WebMLImages.OPEN_LOG_MVC));
    	toolBarManager.add(actions[3] = new ShowLogFileAction(MVC_ERROR_LOG_FILE_NAME, "Open CydeRex MVC Error Log File", WebMLImages.OPEN_LOG_MVC_ERR));
    	
    	toolBarManager.add(actions[4] = new ShowGenericLogFileAction());
    	toolBarManager.add(new Separator());
    	
    	toolBarManager.add(actions[5] = toggleLogTableViewerAction = new ToggleLogTableViewerAction());
    	
    	toolBarManager.add(actions[6] = toggleSyncLogFileAction = new ToggleSyncLogFileAction());
    	
    	toolBarManager.add(actions[7] = new ReloadLogFileAction());
    	
    	toolBarManager.add(actions[8] = new DeleteLogFileAction());

		// Sets the initial enabled states and saves settings from the toggles just created.
		updateActions();
    }
    
	/**
	 * @param openedFile
	 */
	public void loadLogFile(final File openedFile) {
		
    	// A null file is passed on to clear the viewers; a missing file only shows a message and
    	// keeps the current file.
    	if (openedFile != null && !openedFile.isFile()) {
    		MessageDialog.openInformation(Workbenches.getActiveShell(), "Information", "Log file not found: " + openedFile.getPath());
    		return;
		}

		readLogFile(openedFile, false, false);
	}
    
    /**
     * @param openedFile
     * @param reloadingSameLogFile
     * @param automatic
     */
    private void readLogFile(final File openedFile,
    		final boolean reloadingSameLogFile, final boolean automatic) {
    	
    	// Exceptions collected by the four-argument read are logged here, one by one.
    	List<Throwable> exceptions = new ArrayList<Throwable>();
		readLogFile(openedFile, reloadingSameLogFile, automatic, exceptions);
		if (exceptions != null && !exceptions.isEmpty()) {
			for (Throwable exception : exceptions) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			}
			return;
		}
    }
    
    /**
     * @param openedFile
     * @param reloadingSameLogFile
     * @param automatic
     * @param exceptions
     */
    private void readLogFile(final File openedFile,
    		final boolean reloadingSameLogFile, final boolean automatic, final List<Throwable> exceptions) {
    	
    	// The file and its length are recorded before the viewers read, so the sync check compares
    	// against the state at load time.
    	this.openedFile = openedFile;
		this.openedFile_length =
			this.openedFile != null && this.openedFile.isFile() ?
			this.openedFile.length() :
			0;
		
    	// Each viewer reads the file; a failure in one is logged and the other still reads.
    	for (String id : VIEWER_IDS) {
			try {
		    	IWRLogViewer viewer = this.viewers.get(id);
				viewer.checkNotDisposed();
				viewer.readLogFile(openedFile, reloadingSameLogFile, automatic);
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			}
    	}
		
		// Refreshing actions enables or disables reload, delete and sync for the new file, and may
		// start polling through the sync toggle's update.
		updateActions();
		setFocus();
    }
    
    private void updateActions() {
    	
    	// Needs createActions to have run; only actions implementing IUpdate are refreshed.
    	for (IAction action : actions) {
    		if (action instanceof IUpdate) {
    			((IUpdate) action).update();
    		}
    	}
    	
    	saveDialogSettings();
    }
    
    private void saveDialogSettings() {
    	
		fDialogSettings.put(TOGGLE_SYNC_LOG_FILE, this.isSyncOn());
		fDialogSettings.put(TOGGLE_TABLE_VIEWER, this.isTableViewerOn());
    }
    
    private boolean isTableViewerOn() {
    	
    	return (toggleLogTableViewerAction != null && toggleLogTableViewerAction.isChecked());
    }
    
    /**
     * Needs the toggle enabled too, so sync counts as off while no existing file is open even if
     * the box is checked.
     */
    private boolean isSyncOn() {
    	
    	return (toggleSyncLogFileAction != null && toggleSyncLogFileAction.isChecked() && toggleSyncLogFileAction.isEnabled());
    }
    
    public final WebInfoFolders getWebInfoFolders() {
    	
    	// Null when no web project is active; a new instance is built on every call.
    	return getWebInfoFolders(this.webProject, this.project);
    }
    
    /**
     * @param webProject
     * @param project
     * @return
     */
    public final static WebInfoFolders getWebInfoFolders(final IWebProject webProject, final IProject project) {
    	
		return webProject == null ? null : new WebInfoFolders(webProject, project);
    }
    
    public final IWebProject getWebProject() {
    	
    	return this.webProject;
    }
    
    /**
     * Computes a web project's output paths and its log directory: projects with one of four
     * enterprise-related natures use an .ear layout with a WorkDir folder, others use a WEB-INF
     * layout.
     */
    public static final class WebInfoFolders {
    	
        public final String outputPath;
        
        public final String specificOutputPath;
        
        private final String fWorkDir;
        
        private final String logDirTemp;
        
        private String logDir;
        
        public final File fileRTXConfig;
        
        public final File fileAppLogConfig;
        
        public final boolean isEnterpriseProject;
        
        public WebInfoFolders(final IWebProject webProject, final IProject project) {
			
        	// Enterprise if the project has any one of these four natures.
        	isEnterpriseProject =
        		ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature") ||
        		ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature") ||
        		ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature") ||
        		ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature");
        	
        	if (isEnterpriseProject) {
				String outputPathAttrValue = webProject.valueOf("@outputPath");
		        String earDir = "";
		        if (Strings.isNullOrEmpty(outputPathAttrValue)) {
		            this.outputPath = "";
		            this.specificOutputPath = "";
		        } else {
		        	// The substring "project_name" in the attribute is replaced before variables
		        	// are resolved, and ".ear" is appended; e.g. "out/project_name" becomes
		        	// "out/enterprise_project_name.ear" before resolution.
		        	String resolvedOutputPath = outputPathAttrValue.replace("project_name", "enterprise_project_name");
		        	this.outputPath = WRVariablesUtils.resolveVariables(resolvedOutputPath + ".ear", webProject);
		        	// Checks if the project is a WebModel or Module project
		        	if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature") ||
		        			ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")) {
		        		// WebModel and Module projects map to a .war inside the ear, e.g.
		        		// "/o/app.ear" and project "shop" give "/o/app.ear/shop.war".
		        		this.specificOutputPath = this.outputPath + SystemUtils.FILE_SEPARATOR + project.getName() + ".war";
		        	}
		        	// Checks if the project is a DataModel project
		        	else if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")) {
		        		this.specificOutputPath = this.outputPath + SystemUtils.FILE_SEPARATOR + project.getName() + ".jar";
		        	}
		        	// Other kinds of enterprise projects
		        	else this.specificOutputPath = this.outputPath;
		        }
		        
		        // An empty output path gives an empty work directory, so logDirTemp becomes just
		        // the separator followed by "log".
		        this.fWorkDir =
					Strings.isNullOrEmpty(this.outputPath) ?
					"" :
					this.outputPath + SystemUtils.FILE_SEPARATOR + "WorkDir";
		        
		        this.logDirTemp = this.fWorkDir + SystemUtils.FILE_SEPARATOR + "log";
		
		        // Enterprise config lives under ROOT.jar/conf inside the ear path and is named
		        // AppConfig.properties.
		        String confDir = this.outputPath + SystemUtils.FILE_SEPARATOR + "ROOT.jar" + SystemUtils.FILE_SEPARATOR + "conf";
		        this.fileRTXConfig = new File(confDir + SystemUtils.FILE_SEPARATOR +  "AppConfig.properties");
		        this.fileAppLogConfig = new File(confDir + SystemUtils.FILE_SEPARATOR +  "AppLogConfig.properties");
        	} else {
        		String outputPathAttrValue = webProject.valueOf("@outputPath");
		        if (Strings.isNullOrEmpty(outputPathAttrValue)) {
		            this.outputPath = "";
		        } else {
		        	this.outputPath = WRVariablesUtils.resolveVariables(outputPathAttrValue, webProject);
		        }
		        this.specificOutputPath = this.outputPath;
		        
		        // Non-enterprise projects use the output path itself as work directory, with the
		        // default log folder and config under WEB-INF.
		        this.fWorkDir = this.outputPath;  
		        String webInfoPath = this.outputPath + SystemUtils.FILE_SEPARATOR + "WEB-INF";
		        this.logDirTemp = webInfoPath + SystemUtils.FILE_SEPARATOR + "log";
		        String confDir = webInfoPath + SystemUtils.FILE_SEPARATOR + "conf";
		        this.fileRTXConfig = new File(confDir + SystemUtils.FILE_SEPARATOR +  "RTXConfig.properties");
		        this.fileAppLogConfig = new File(confDir + SystemUtils.FILE_SEPARATOR +  "AppLogConfig.properties");
        	}
	    }

	    /**
	     * Computed once per instance and cached. It starts from logDirTemp, and if the config file
	     * loads it is rebuilt from workDirectory, logDirectory and logDirectoryIsAbsolute; a load
	     * failure keeps the default. E.g. empty workDirectory, fWorkDir "/o/app.ear/WorkDir" and
	     * relative logDirectory "logs" give "/o/app.ear/WorkDir/logs"; no logDirectory in a
	     * non-enterprise project with output "/o" gives "/o/WEB-INF/log".
	     */
	    public String getLogDir() {
	
	        if (this.logDir == null) {
	        	
	            this.logDir = logDirTemp;
	            
	            Properties confProps = null;
	            if (this.fileRTXConfig.isFile()) {
	                InputStream inStream = null;
	            	try {
	            		confProps = new Properties();
	                    inStream = new FileInputStream(this.fileRTXConfig);
	            		confProps.load(inStream);
					} catch (Throwable exception) {
						confProps = null;
					} finally {
						IOUtils.closeQuietly(inStream);
	            	}
	            }
	    	        
	            if (confProps != null) {
	            	
	            	String workDir = "";
		    		// A blank workDirectory falls back to the computed fWorkDir.
		    		String confWorkDir = confProps.getProperty("workDirectory", "").trim();
		    		if (!confWorkDir.equals("")) {
		    			workDir = confWorkDir;
		    		} else {
		    			workDir = this.fWorkDir;
		    		}
		    		
		    		this.logDir = "";
		    		String confLogDir = confProps.getProperty("logDirectory");
	    		    if (confLogDir != null && !confLogDir.equals("")) {
	    		    	boolean logDirIsAbsolute = "true".equals(confProps.getProperty("logDirectoryIsAbsolute"));
	    		    	if (logDirIsAbsolute) {
	    		    		this.logDir = confLogDir;
	    		    	} else {
	    		    		// Relative log directories are joined with '/' rather than the
	    		    		// platform separator.
	    		    		this.logDir = workDir + '/' + confLogDir;
	    		    	}
	    		    } else { // Uses default location
						this.logDir = workDir;
						if (!this.isEnterpriseProject) {
							this.logDir += "/WEB-INF";
						}
						this.logDir += "/log";
	    		    }
	            }
	            
	            // Guarantees a non-null result; ShowLogFileAction treats a blank one as "nothing
	            // to open".
	            this.logDir = StringUtils.defaultString(this.logDir);
	        }
	        
	        return this.logDir;
	    }
	}
      
    /**
     * Checkbox that chooses the table card; it starts checked unless the saved value is exactly
     * "false", so a fresh workspace starts in table mode.
     */
    private class ToggleLogTableViewerAction extends Action implements IUpdate {
    	
    	public ToggleLogTableViewerAction() {
    		
			super("Structured Presentation", Action.AS_CHECK_BOX);
			setToolTipText(getText());
			
			setImageDescriptor(WebMLImages.WRLOG_TABLE_VIEWER.getDescriptor());
			setDisabledImageDescriptor(WebMLImages.WRLOG_TABLE_VIEWER.getDisabledDescriptor());
			
			boolean b = !"false".equals(fDialogSettings.get(TOGGLE_TABLE_VIEWER));
			setChecked(b);
    	}
    	
    	/**
    	 * JFace flips the checked state before run, so updateViewerType sees the new choice.
    	 */
    	public void run() {
    		
    		updateViewerType();
    		
    		saveDialogSettings();
    	}
    	
    	public void update() {
    		
    		setEnabled(true);
    	}
    	
    }
    
    /**
     * Forces table mode by checking the toggle and running it, so the current viewer is the table
     * viewer when cast; requires createPartControl to have run.
     */
    public final WRLogTableViewer activeLogTableViewer() {
    	if (!toggleLogTableViewerAction.isChecked()) {
    		toggleLogTableViewerAction.setChecked(true);
    		toggleLogTableViewerAction.run();
    	}
    	
    	IWRLogViewer v = getCurrentViewer();
    	return (WRLogTableViewer) v;
    }
    
    /**
     * Deletes the opened file after confirmation, then loads null to clear the viewers and disable
     * the file-dependent actions; a failed delete or assertion shows an error dialog.
     */
    private class DeleteLogFileAction extends Action implements IUpdate {
    	
    	public DeleteLogFileAction() {
    		
			super("Delete Log File");
			setToolTipText(getText());
			
			ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
			setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
			setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
    	}
    	
    	public void run() {
    		
    		if (openedFile == null) {
    			return;
    		}
    		
    		Shell shell = getSite().getShell();
    		if (!MessageDialog.openQuestion(shell, "Confirm Delete", "Are you sure you want to delete the following file?\n" + openedFile.getPath() + "'")) {
    			return;
    		}
    		
    		try {
				if (openedFile.exists()) {
					openedFile.delete();
					Assert.isTrue(!openedFile.exists());
				}
				
				loadLogFile(null);
			} catch (Throwable exception) {
				MessageDialog.openError(shell, "Remove Problems", "Unable to remove file.");
			}
    	}
    	
    	public void update() {
    		
    		setEnabled(openedFile != null && openedFile.exists());
    	}
    	
    }
    
    /**
     * Checkbox for automatic reloading; its initial state and each change go to the plugin
     * preference RUNTIME_AUTO_UPDATE_RUNTIME_LOG.
     */
    private class ToggleSyncLogFileAction extends Action implements IUpdate {
    	
    	public ToggleSyncLogFileAction() {
    		
			super("Link with Log File", Action.AS_CHECK_BOX);
			setToolTipText(getText());
			
			setImageDescriptor(WebMLImages.SYNCED.getDescriptor());
			setDisabledImageDescriptor(WebMLImages.SYNCED.getDisabledDescriptor());
			
			boolean b = WRUIPlugin.getDefault().getPreferenceStore().getBoolean("RUNTIME_AUTO_UPDATE_RUNTIME_LOG");
			setChecked(b);
    	}
    	
    	public void run() {
    		
    		updateSyncThread();
    		
    		saveDialogSettings();

    		WRUIPlugin.getDefault().getPreferenceStore().setValue("RUNTIME_AUTO_UPDATE_RUNTIME_LOG", isChecked());
    	}
    	
    	/**
    	 * When the action goes from disabled to enabled while checked, it runs itself to start
    	 * polling; e.g. checked at startup with no file, the first loaded file starts the thread.
    	 */
    	public void update() {
    		
    		boolean oldState = isEnabled();
    		
    		setEnabled(openedFile != null && openedFile.exists());
    		
    		if (oldState != isEnabled() && isEnabled() && isChecked()) {
    			run();
    		}
    	}
    }

    /**
     * Unchecking and running the toggle stops polling and writes false to the preference store.
     */
    public final void disableSyncLogFile() {
    	if (!toggleSyncLogFileAction.isChecked()) {
    		return;
		}
    	
    	toggleSyncLogFileAction.setChecked(false);
    	toggleSyncLogFileAction.run();
	}
    
    private class ReloadLogFileAction extends Action implements IUpdate {
    	
    	public ReloadLogFileAction() {
    		
			super("Reload Log File");
			setToolTipText(getText());
			
			setImageDescriptor(MFUIPlugin.getEclipseIDEImageDescriptor("elcl16/refresh_nav.gif"));
			setDisabledImageDescriptor(MFUIPlugin.getEclipseIDEImageDescriptor("dlcl16/refresh_nav.gif"));
    	}
    	
    	public void run() {
    		
    		// Manual reload, so automatic is false.
    		reloadOpenedFile(false);
    	}
    	
    	public void update() {
    		
    		setEnabled(openedFile != null && openedFile.exists());
    	}
    	
    }
    
    private class ShowGenericLogFileAction extends Action {
    	
    	public ShowGenericLogFileAction() {
    		
			super("Open Generic Log");
			setToolTipText(getText());
			
			setImageDescriptor(WebMLImages.OPEN_LOG_FILE.getDescriptor());
			setDisabledImageDescriptor(WebMLImages.OPEN_LOG_FILE.getDisabledDescriptor());
    	}
    	
    	/**
    	 * Returns null when the dialog is cancelled or the chosen path is not a regular file.
    	 */
    	private File getLogFile() {
    		 
    		FileDialog fileDialog = new FileDialog(getSite().getShell(), SWT.OPEN);
    		fileDialog.setFilterExtensions(new String[] { "*.log", "*.*" });
    		
    		String choosenFileName = fileDialog.open();
    		if (choosenFileName == null) {
    			return null;
    		}
    		
    		File file = new File(choosenFileName);
    		if (file.isFile()) {
    			return file;
    		}
    		
    		return null;
    	}
    	
    	public void run() {
    		
    		File logFile = getLogFile();
    		if (logFile == null || !logFile.isFile()) {
    			return;
    		}
    		
    		loadLogFile(logFile);
    	}
    	
    }
        
    /**
     * Opens a fixed file name inside the active web project's log directory, resolved again on
     * each run.
     */
    private class ShowLogFileAction extends Action {
    	
    	private final String fileName;
    	    	
    	/**
    	 * @param fileName
    	 * @param label
    	 * @param imageProvider
    	 */
    	public ShowLogFileAction(final String fileName, final String label, final IMFImageProvider imageProvider) {
    		
    		super(label);
    		this.fileName = fileName;    		
			setToolTipText(getText());
			
			setImageDescriptor(imageProvider.getDescriptor());
			setDisabledImageDescriptor(imageProvider.getDisabledDescriptor());
    	}
    
    	public void run() {
    		
    		// Does nothing without an active web project or with a blank log directory; a missing
    		// file is reported by loadLogFile.
    		WebInfoFolders webInfoFolders = getWebInfoFolders();
    		if (webInfoFolders == null) {
    			return;
    		}
    		
    		String logDir = webInfoFolders.getLogDir();
    		if (StringUtils.isBlank(logDir)) {
    			return;
    		}
			loadLogFile(new File(logDir, fileName));
    	}
    }
    
    /**
     * Periodically reloads the opened log file while it is the view's current sync thread.
     * 
     * @see WRLogView.syncThread
     */
    private final class SyncThread extends Thread {
    	
    	/**
    	 * The interval preference is in seconds, e.g. "5" gives 5000 ms; it is read when the
    	 * thread is built, so a change applies only to threads started later.
    	 */
    	private final long DELAY = 1000L * Long.valueOf(WRUIPlugin.getDefault().getPreferenceStore().getString("RUNTIME_AUTO_UPDATE_INTERVAL"));
    	
    	/**
    	 * Creation time, used only to name the thread.
    	 */
    	private final long id = System.currentTimeMillis();
    	
    	public SyncThread() {
    		
    		setName(
    			WRLogView.class.getSimpleName() +
    			"." +
    			SyncThread.class.getSimpleName() +
    			"." +
    			this.id);
    	}
    	
    	public void run() {
    		
    		try {
	    		boolean ok;
	    		// Stops when another thread has replaced this one, when sync was switched off, or
	    		// when dispose has cleared actions; a sleeping thread notices only after waking.
	    		while (syncThread == this && actions != null) {
	    			ok = syncWithOpenedLogFile(this.id);
	    			if (!ok) {
	    				break;
	    			}
	    			
	    			Thread.sleep(this.DELAY);
	    		}
    		} catch (Throwable exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			}
    	}
    	
    }
    
	/**
	 * Base for both viewers: keeps the id and owning view and allows disposal once, with
	 * checkNotDisposed guarding later use.
	 */
	public static abstract class AbstractWRLogViewer implements IWRLogViewer {

		private final String id;

		private final WRLogView logView;

		private boolean isDisposed = false;
	
		/**
		 * @param id
		 * @param logView
		 */
		public AbstractWRLogViewer(final String id, final WRLogView logView) {
			
			super();
			// A null id becomes an empty string.
			this.id = StringUtils.defaultString(id);
			this.logView = logView;
			Assert.isNotNull(this.logView);
		}
		
		public final Shell getShell() {
			
			return getLogView().getSite().getShell();
		}
		
		public final String getId() { return this.id; }
		
		public final WRLogView getLogView() { return this.logView; }
		
		/**
		 * A second call throws through checkNotDisposed; errors from doDispose are logged, and the
		 * viewer is marked disposed in every case.
		 */
		@Override
		public final void dispose() {
			checkNotDisposed();
			try {
				doDispose();
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			} finally {
				this.isDisposed = true;
			}
		}
		
		@Override
		public final boolean isDisposed() {
			return this.isDisposed;
		}
		
		protected abstract void doDispose();
		
		@Override
		public final void checkNotDisposed() {
			if (isDisposed()) {
				throw new LogViewerDisposedException(this);
			}
		}
		
		/**
		 * Thrown by checkNotDisposed; the message adds the viewer id when one is given.
		 */
		private static final class LogViewerDisposedException extends RuntimeException {
			
			private static final String BASE_TEXT = "Log viewer is disposed";
			
			private static final long serialVersionUID = -7737120686979728657L;
			
			private LogViewerDisposedException(final IWRLogViewer logViewer) {
				super(
					BASE_TEXT +
					(logViewer == null ? "" : " (id=" + logViewer.getId() + ")")
				);
			}
			
		}
		
	}
	
}
