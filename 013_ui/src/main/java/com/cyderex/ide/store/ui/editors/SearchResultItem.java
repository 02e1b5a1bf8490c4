/*
 * Builds and drives one search-result entry of a store browser: a two-column form that shows an
 * item's title, images, description, community statistics and install controls, and runs the
 * install, uninstall, update, review and vote actions behind its links. The instance registers
 * with the search engine as a listener when it is built and removes itself when its main composite
 * is disposed. Each remote action runs through an operation dialog; on success the returned item
 * replaces the cached one and the engine is told, which calls back into itemUpdated so that
 * updateItem refreshes every label. Installing may first create or open the workspace projects an
 * item type depends on.
 */
package com.cyderex.ide.store.ui.editors;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.ByteSource;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.base.zip.ZipFileEntry;
import com.cyderex.commons.base.zip.ZipResource;
import com.cyderex.commons.base.zip.ZipResourceEntry;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.ProgressMonitors;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.dialogs.ErrorDialogBuilder;
import com.cyderex.commons.eclipse.ui.graphics.FontProvider;
import com.cyderex.commons.eclipse.ui.graphics.IImageProvider;
import com.cyderex.commons.eclipse.ui.graphics.Images;
import com.cyderex.commons.eclipse.ui.graphics.JFaceFont;
import com.cyderex.commons.eclipse.ui.graphics.SystemColor;
import com.cyderex.commons.eclipse.ui.operations.IOperationWithProgress;
import com.cyderex.commons.eclipse.ui.operations.OperationResult;
import com.cyderex.commons.eclipse.ui.operations.OperationRunner;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.eclipse.ui.widgets.ExpandedLabel;
import com.cyderex.commons.eclipse.ui.widgets.ImageShowDialog;
import com.cyderex.commons.eclipse.ui.wizards.Wizards;
import com.cyderex.commons.startup.RunningMode;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IResourceBinding;
import com.cyderex.ide.store.core.model.IReview;
import com.cyderex.ide.store.core.model.IStoreMapping;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.core.model.IfmlNature;
import com.cyderex.ide.store.ui.StoreUI;
import com.cyderex.ide.store.ui.dialogs.InstallationStatusDialog;
import com.cyderex.ide.store.ui.dialogs.ItemInstalledDialog;
import com.cyderex.ide.store.ui.dialogs.ReviewDialog;
import com.cyderex.ide.store.ui.dialogs.ShowReviewsDialog;
import com.cyderex.ide.store.ui.dialogs.UninstallDialog;
import com.cyderex.ide.store.ui.graphics.StoreImage;
import com.cyderex.ide.store.ui.operations.StoreOperations;
import com.cyderex.ide.store.ui.viewers.StoreViewers;
import com.cyderex.ide.store.ui.wizards.InstallStoreItemWizard;
import com.cyderex.ide.store.ui.wizards.UpdateStoreItemWizard;
import com.cyderex.ide.styles.ui.wizards.StyleProjectCreatorHelper;
import com.cyderex.ide.units.ui.wizards.MobileComponentsProjectWizard;
import com.cyderex.ide.units.ui.wizards.UnitsProjectWizard;
import com.cyderex.mf.core.IModelProperty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Document;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.ide.IDE;

/**
 * Every widget reference below is filled by createControl and its helpers, so updateItem and the
 * link handlers may only touch them after that call; controlCreated records whether it has
 * happened.
 */
final class SearchResultItem implements SearchEngine.Listener {
	
	/**
	 * Cached store item; not final because refresh, review, vote and engine callbacks each replace
	 * it with a newer copy that has the same id.
	 */
	private IItem item;
	private SearchEngine engine;
	private final FormToolkit toolkit;
	private ReleasePart authorPart;
	private Hyperlink readReviewLink;
	private Hyperlink writeReviewLink;
	private IHyperlinkListener writeReviewListener;
	private Label reviewCountLabel;
	private Label downloadCountLabel;
	private InstallPart installPart;
	/**
	 * Static, so one font instance is shared by the titles of all result entries rather than one
	 * per instance.
	 */
	private static final Font TITLE_FONT = FontProvider.fromJFace(JFaceFont.BANNER_FONT).height(18).get();
	private final SearchCategory category;
	/**
	 * Guards updateItem: the engine listener is registered in the constructor, so item updates can
	 * arrive before any widget exists.
	 */
	private boolean controlCreated = false;
	private VoteUpPart voteUpPart;
	private Listener fToggleVoteUpListener;
	private ScreenshotsPart screenshotsPart;
	/**
	 * Current thumbnail shown on the screenshots link; updateItem disposes the old one after
	 * setting a new one.
	 */
	private Image thumbnailImage;

	SearchResultItem(IItem item, SearchEngine engine,
			FormToolkit toolkit, SearchCategory category) {
		this.item = item;
		this.engine = engine;
		this.toolkit = toolkit;
		// Registration happens here, but removal is only wired up in createControl through a
		// dispose listener on the main area.
		this.engine.addListener(this);
		this.category = category;
	}

	/**
	 * Builds the full entry under parent and returns its top composite; must be called on the UI
	 * thread, and addSeparator adds a horizontal line spanning both columns below the content.
	 */
	Control createControl(final Composite parent, boolean addSeparator) {
		this.controlCreated  = true;
		// first search for a valid 'ScrolledComposite' parent component. 
		ScrolledComposite scrolledComposite = null;
		{
			// Walks up the parent chain until it meets a ScrolledComposite; the loop has no other
			// exit, so the entry is expected to sit inside one.
			Composite cursor = parent;
			while(true){
				if(cursor instanceof ScrolledComposite){
					scrolledComposite = (ScrolledComposite) cursor;
					break;
				}
				cursor = cursor.getParent();
			}
		}
		// Created before the areas are built because createCommunityArea attaches this listener to
		// the write-review link.
		writeReviewListener = new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				doWriteReview(parent.getShell());
			}
		};
		// Two equal-width columns: title and release part on the first row, info and auxiliary
		// areas on the second.
		Composite mainArea = toolkit.createComposite(parent);
		GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(true).margins(4, 4)
				.applyTo(mainArea);

		Control titleArea = createTitleArea(mainArea);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(titleArea);

		this.authorPart = new ReleasePart(toolkit);
		Control authorControl = authorPart.createControl(mainArea);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(authorControl);
		
		Control infoArea = createInfoArea(mainArea);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(infoArea);

		Control auxArea = createAuxiliaryArea(mainArea);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(auxArea);

		if(addSeparator) {
			Control separator = createSeparator(mainArea);
			GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(separator);
		}

		// Fills the counts, links and thumbnail from the current item now that all widgets exist.
		updateItem();
		if (scrolledComposite != null) {
			// Mouse entry anywhere in the entry gives focus to the scrolled container, so wheel
			// scrolling keeps working over nested widgets.
			redirectMouseEntrOn(mainArea,scrolledComposite);
		}
		// Pairs with the registration in the constructor so a disposed entry no longer receives
		// engine callbacks.
		mainArea.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				engine.removeListener(SearchResultItem.this);
			}});
		return mainArea;
	}

	/**
	 * Adds the MouseEnter focus listener to composite and, recursively, to every descendant
	 * composite; plain controls are not given the listener themselves.
	 */
	private void redirectMouseEntrOn (Composite composite, final ScrolledComposite scrolledComposite) {
		composite.addListener(SWT.MouseEnter, new Listener() {
			public void handleEvent(Event event) {
				scrolledComposite.setFocus();
			}});
		Control[] children = composite.getChildren();
		for (Control child : children) {
			if (child instanceof Composite) {
				redirectMouseEntrOn((Composite)child , scrolledComposite);
				continue;
			}
		}
	}

	/**
	 * Left column holds the 64x64 item image spanning two rows; right column holds the title label
	 * above the version and compatibility label.
	 */
	private Control createTitleArea(Composite parent) {
		Composite titleArea = toolkit.createComposite(parent);
		GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).applyTo(titleArea);

		Label imgLabel = toolkit.createLabel(titleArea, "", SWT.LEFT);
		// Uses the item's encoded image only if it is exactly 64 by 64 pixels; otherwise the
		// bundled logo image is shown.
		imgLabel.setImage(getItemImage(imgLabel, IItem.ImageData.class, 64,
				64, StoreImage.CYDEREX_LOGO_64));
		GridDataFactory.fillDefaults().grab(false, true).span(1, 2)
				.applyTo(imgLabel);

		Label textLabel = toolkit.createLabel(titleArea, "", SWT.LEFT);
		textLabel.setFont(TITLE_FONT);
		textLabel.setForeground(toolkit.getColors().getColor(
				IFormColors.TITLE));
		// Internal items get a gray title background to set them apart from public ones.
		if(item.getVisibility() == IItem.Visibility.INTERNAL) {
			textLabel.setBackground(SystemColor.GRAY.get());
		}
		GridDataFactory.fillDefaults().grab(true, false).applyTo(textLabel);
		textLabel.setText(StoreViewers.LABEL_PROVIDER.getText(item));
		
		Label versionLabel = toolkit.createLabel(titleArea, "", SWT.LEFT);
		// Prefers the newest installable version and falls back to the newest visible one; with
		// neither, only the compatibility line is shown.
		IVersion version = item.getLastInstallableVersion();
		if(version == null){
			version = item.getLastVisibleVersion();
		}
		String line0 = "";
		if(version != null) {
			line0 = String.format("Version %s\n", version.getName());
			if(version.getReleaseType() == IVersion.ReleaseType.NIGHTLY) {
				versionLabel.setBackground(SystemColor.GRAY.get());
			}
		}
		// For example a version named 2.1 gives "Version 2.1" and then the compatibility text on a
		// second line.
		versionLabel.setText(line0 + String.format("Compatibility %s", item.getCompatibility()));

		// Only in debug mode under UI tests: prints the id left-padded with zeros to six digits,
		// so id 42 prints as 000042, plus name and installability.
		if( MFDebugHelper.ENABLED && RunningMode.isUITestsMode() ){
			System.out.println(Strings.padStart("" + item.getId(), 6, '0') + "   '" + item.getName() + "'     installable: " + (item.getLastInstallableVersion()!=null) );
		}
		GridDataFactory.fillDefaults().grab(true, false).applyTo(versionLabel);

		return titleArea;
	}

	/**
	 * Builds the General Information section: description, screenshots link with thumbnail, and
	 * category.
	 */
	private Control createInfoArea(final Composite parent) {
		Composite infoArea = toolkit.createComposite(parent);
		GridLayoutFactory.fillDefaults().numColumns(1).spacing(0, 0)
				.applyTo(infoArea);

		Section section = toolkit.createSection(infoArea,
				ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED);
		section.setText("General Information");
		GridDataFactory.fillDefaults().grab(true, false).applyTo(section);

		// Plain composite that copies the section parent's background and font so it blends with
		// the toolkit-made widgets around it.
		Composite innerArea = new Composite(infoArea, SWT.NONE);
		innerArea.setBackground(innerArea.getParent().getBackground());
		innerArea.setFont(innerArea.getParent().getFont());
		GridDataFactory.fillDefaults().grab(true, false).applyTo(innerArea);
		GridLayoutFactory.fillDefaults().numColumns(2).margins(4, 3)
				.applyTo(innerArea);

		// The multi-line style makes addInfoField use an ExpandedLabel instead of a plain label.
		addInfoField(innerArea, "Description", getFullDescription(), SWT.MULTI | SWT.WRAP | SWT.V_SCROLL );

		// Its thumbnail and visibility are set later by updateItem, not here.
		screenshotsPart = new ScreenshotsPart(toolkit);
		screenshotsPart.addControls(innerArea, 
				new HyperlinkAdapter() {
					@Override
					public void linkActivated(HyperlinkEvent e) {
						showScreenshots(parent.getShell());
					}
				});
		
		addInfoField(innerArea, "Category", StoreViewers.LABEL_PROVIDER.getText(item.getResourceType()), SWT.SINGLE);

		return infoArea;
	}

	/**
	 * Joins the trimmed description with the release notes of the last installable version, when
	 * those are non-empty, under a heading; for example description "Fast grid " and notes "Bug
	 * fixes" give "Fast grid", a blank line, "What's new in this version:", then "Bug fixes".
	 */
	private String getFullDescription() {
		StringBuilder sb = new StringBuilder();
		sb.append( this.item.getDescriptionText().trim()) ;
		IVersion version = item.getLastInstallableVersion();
		if(version!=null){
			String relNotes = version.getReleaseNotesText().trim();
			if(relNotes.length()>0){
				// append version-specific release notes of last installable version
				sb.append('\n');
				sb.append('\n');
				sb.append("What's new in this version:");
				sb.append('\n');
				sb.append(relNotes);
			}
		}
		// Final trim removes leading blank lines when the description itself is empty.
		return sb.toString().trim();
	}

	/**
	 * Downloads the screenshot archive with a progress dialog and, on success, shows its file
	 * entries in an 800 by 600 image viewer; on failure nothing is shown here.
	 */
	private void showScreenshots(Shell shell) {
		IOperationWithProgress<ZipResource> op = StoreOperations.newRetrieveScreenshotsOperation(item);
		OperationResult<ZipResource> result = OperationRunner.runWithDialog(op, shell);
		if(result.isOk()){
			ZipResource zipRes = result.get();
			List<ZipFileEntry> imageFiles = Lists.newArrayList();
			// Directory entries are skipped so the viewer's indexes map only to files.
			for (ZipResourceEntry entry : zipRes.getDescendants()) {
				if(entry instanceof ZipFileEntry){
					imageFiles.add((ZipFileEntry) entry);
				}
			}
			ImageShowDialog.DataProvider dataProvider = new ScreenshotsDataProvider(imageFiles);
			ImageShowDialog dialog = new ImageShowDialog(shell, 
					new DialogConfiguration.Builder().dialogTitle("Screenshots").build() 
					, dataProvider, 800, 600);
			dialog.open();
		}
	}
	
	    /**
	     * Adds a title label and a value control; multi-line values use an ExpandedLabel.
		 * @param parent
		 * @param title
		 * @param value
		 */
		private void addInfoField(Composite parent, String title, String value,
				int textStyle) {
			Label label = toolkit.createLabel(parent, title + ":", SWT.LEFT);
			label.setForeground(toolkit.getColors().getColor(
					IFormColors.TITLE));
			GridDataFactory.fillDefaults().grab(false, false).applyTo(label);

			Control ctrl = null;
			// Single-line values become a plain label with the MULTI bit cleared; any style with
			// MULTI set goes to the expandable label.
			if ((textStyle & SWT.MULTI) == 0) {
				ctrl = toolkit.createLabel(parent, value, textStyle & ~SWT.MULTI);
			} else {
				ExpandedLabel expandedLabel = new ExpandedLabel(parent, SWT.NONE, textStyle,6);
				expandedLabel.setText(value);
				ctrl = expandedLabel;
			}
			GridDataFactory.fillDefaults().grab(true, true).applyTo(ctrl);
		}

		/**
		 * Right column of the second row: community statistics on top, install controls below,
		 * each link routed to the action methods of this class.
		 */
		private Control createAuxiliaryArea(Composite parent) {
			Composite auxArea = toolkit.createComposite(parent);
			GridLayoutFactory.fillDefaults().applyTo(auxArea);

			Control communityArea = createCommunityArea(auxArea);
			GridDataFactory.fillDefaults().grab(true, false)
					.applyTo(communityArea);
			// The install part receives this instance, so it can query the item through it.
			installPart = new InstallPart(toolkit,this);
			
			IHyperlinkListener installListener = new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					install(parent.getShell(),null,null);
				}
			};
			
			IHyperlinkListener uninstallListener = new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					uninstall(parent.getShell());
				}
			};
			
			IHyperlinkListener updateListener = new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					update(parent.getShell());
				}
			};
			
			// The status dialog receives the install listener so it can start an install itself.
			IHyperlinkListener showInstallStatusListener = new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					showInstallStatus(parent.getShell(),installListener);
				}
			};
			
			Control installArea = installPart.createControl(auxArea,
					installListener, uninstallListener,updateListener,showInstallStatusListener);
			GridDataFactory.fillDefaults().grab(true, true)
					.applyTo(installArea);

			return auxArea;
		}
		
		/**
		 * Id and name as string properties of the cached item, read at call time so they reflect
		 * the latest refresh.
		 */
		String getItemId(){
			return this.item.getStringValue(IItem.Id.class);
		}
		
		String getItemName(){
			return this.item.getStringValue(IItem.Name.class);
		}
		
		/**
		 * Entry point for automated installs: returns null once install has been started, or a
		 * message when the install link is unavailable outside silent mode.
		 */
		String tryToInstall(Shell shell,String resourcePathToOpen, SearchPage searchPage) {
			if(StoreUI.getDefault().isSilentMode() || installPart.installButtonIsAvailable() ) {
				install(shell,resourcePathToOpen,searchPage);
				return null;
			} else {
				return "Add-on already installed";
			}
		}
		
		/**
		 * Checks in order the user profile, the presence of an installable version, edition
		 * availability and the prerequisite projects, stopping at the first failure; in silent
		 * mode the two compatibility failures throw instead of showing a dialog.
		 */
		private void install(Shell shell, final String resourcePathToOpen, final SearchPage searchPage) {
			if(!StoreUI.getDefault().checkProfile(shell)) {
				return;
			}
			IVersion version = item.getLastInstallableVersion();
			if(version == null){
				String msg = "The selected item is not compatible with this version of CydeRex";
				if(StoreUI.getDefault().isSilentMode()){
					throw new RuntimeException(msg);
				} else {
					MessageDialog.openInformation(shell, "Not Applicable", msg);
					return;
				}
			}
			if(!installPart.isAvailable()) {
				String msg = "The selected item is not compatible with this edition of CydeRex";
				if(StoreUI.getDefault().isSilentMode()) {
					throw new RuntimeException(msg);
				} else {
					MessageDialog.openInformation(shell, "Not Applicable", msg);
					return;
				}
			}
			// May create or open workspace projects before the wizard runs; a false result means
			// that step failed, and the wizard is not opened.
			if(!checkPredefinedProjects( version, shell)){
				return;
			}
			boolean silentMode = StoreUI.getDefault().isSilentMode();
			final InstallStoreItemWizard installStoreItemWizard = new InstallStoreItemWizard(version);
			// The silentMode flag is passed to the wizard helper, so the same path serves
			// interactive and silent installs.
			final int wizRetVal = Wizards.openDialog(
					shell, installStoreItemWizard, silentMode);
			if (wizRetVal == Window.OK) {
				// Re-fetches the item so install counts and buttons reflect the new state before
				// any further dialog is shown.
				refreshItemAfterInstall( shell);
				if (!silentMode) {
					// Deferred with asyncExec so the confirmation and the optional editor open run
					// after the wizard has fully closed.
					shell.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							ItemInstalledDialog.open(shell, String.format("%s Installed",
									Enums2.toString(item.getResourceType(),
											WordFormat.CAPITALIZED_WORDS)),
									String.format("The %s has been installed",
											Enums2.toString(item.getResourceType(),
													WordFormat.UNCAPITALIZED_WORDS)));

							try {
								// Opening a file needs exactly one installed project; any other
								// count fails the state check and the error is only logged.
								if(!Strings.isNullOrEmpty(resourcePathToOpen)) {
									Collection<IProject> projects = installStoreItemWizard.getInstalledProjects();
									Preconditions.checkState(projects!=null && projects.size()==1, "Unexpected projects value: %s",projects);
									IProject project = projects.iterator().next();
									// Backslashes become forward slashes so Windows-style paths
									// resolve, for example "pages\\home.xml" becomes
									// "pages/home.xml" inside the project.
									IFile fileToOpen = project.getFile(new Path(resourcePathToOpen.replace('\\', '/')));
									Preconditions.checkState(fileToOpen!=null && fileToOpen.isAccessible(), "Unaccessible resource %s",fileToOpen);
									if(!Strings.isNullOrEmpty(resourcePathToOpen)) {
										// The search restart is queued for a later UI cycle, after
										// the editor below has been opened.
										Displays.getDisplay().asyncExec(new Runnable() {
											@Override
											public void run() {
												try { searchPage.startSearch(); } catch ( Throwable exception) { Logs.logError(exception, Bundles.getDeclaringBundle(getClass())); }
											}
										});
									}
									IDE.openEditor(Workbenches.getActivePage(), fileToOpen);
								}
							} catch (Throwable exception) {
								Logs.logError(exception, Bundles.getDeclaringBundle(getClass()));
							}
						};
					});
				}
			}
		}
		
		/**
		 * Replaces the cached item with a fresh copy from the store and tells the engine to
		 * recount installations and broadcast the new item; if the fetch fails, the old item
		 * stays.
		 */
		private void refreshItemAfterInstall(Shell shell) {
			IOperationWithProgress<IItem> op = StoreOperations.newRetrieveItemOperation(item.getId());
			OperationResult<IItem> result = OperationRunner.runWithDialog(op, shell);
			if(result.isOk()){
				item = result.get();
				engine.refreshInstallations();
				engine.updated(item);
			}
		}
		
		/**
		 * Shows the projects bound to this item, lets the user pick which to uninstall, and runs
		 * the uninstall only for the checked projects after OK.
		 */
		private void uninstall(Shell shell) {
			if(!StoreUI.getDefault().checkProfile(shell)) {
				return;
			}
			UninstallDialog dialog = new UninstallDialog(shell, this.item, engine.getBindings(item));
			if(dialog.open() == Window.OK) {
				IOperationWithProgress<Void> op = StoreOperations.newUninstallItemOperation(item, dialog.getCheckedProjects());
				OperationResult<Void> result = OperationRunner.runWithDialog(op, shell);
				if(result.isOk()){
					ItemInstalledDialog.open(shell, String.format("%s Uninstalled",Enums2.toString(item.getResourceType(), WordFormat.CAPITALIZED_WORDS)), 
							String.format("The %s has been uninstalled",Enums2.toString(item.getResourceType(), WordFormat.UNCAPITALIZED_WORDS)));
					engine.refreshInstallations();
					engine.updated(item);
				}
			}
		}

		/**
		 * Collects every workspace project having at least one binding that canUpdate accepts for
		 * the last installable version, then runs the update wizard on that set.
		 */
		private void update(Shell shell) {
			if(!StoreUI.getDefault().checkProfile(shell)) {
				return;
			}
			IVersion version = item.getLastInstallableVersion();
			// A set, so a project with several matching bindings is updated only once.
			Set<IProject> projectsToUpdate = Sets.newHashSet();
			for (IProject project : ResourcesPlugin.getWorkspace().getRoot()
					.getProjects()) {
				IStoreMapping mapping = StoreCore.getDefault().getMapping(
						project);
				if (mapping != null) {
					for (IResourceBinding binding : mapping
							.getResourceBindingList()) {
						if(canUpdate(binding,version)){
							projectsToUpdate.add(project);
						}
					}
				}
			}
			// Informs the user when nothing qualifies instead of opening an empty wizard.
			if(projectsToUpdate.isEmpty()){
				MessageDialog.openInformation(shell, "No Updates", "There are no updates available");
			} else {
				UpdateStoreItemWizard wiz = new UpdateStoreItemWizard( version, projectsToUpdate);
				if(Wizards.openDialog(shell, wiz) == Window.OK){
					ItemInstalledDialog.open(shell, String.format("%s Updated",Enums2.toString(item.getResourceType(), WordFormat.CAPITALIZED_WORDS)), 
							String.format("The %s has been updated",Enums2.toString(item.getResourceType(), WordFormat.UNCAPITALIZED_WORDS)));
					engine.refreshInstallations();
					engine.updated(item);
				}
			}

		}
		
		private void showInstallStatus(Shell shell,  IHyperlinkListener installListener) {
			// Reads item and bindings from the enclosing instance on each call, so the dialog
			// always sees the latest cached item.
			InstallationStatusDialog.DataProvider dataProvider = new InstallationStatusDialog.DataProvider() {
				@Override
				public IItem getItem() {
					return SearchResultItem.this.item;
				}
				@Override
				public Set<IResourceBinding> getBindings() {
					return SearchResultItem.this.engine.getBindings(SearchResultItem.this.item);
				}
			};
			InstallationStatusDialog dialog = new InstallationStatusDialog(
					dataProvider, installListener,
					shell);
			dialog.open();
		}

		/**
		 * Builds the community section: votes row across both columns, then review count with read
		 * link, write/edit link, and download count.
		 */
		private Control createCommunityArea(final Composite parent) {
			Composite communityArea = toolkit.createComposite(parent);
			GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(communityArea);

			Section section = toolkit.createSection(communityArea,
					ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED);
			section.setText("CydeRex Community");
			GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(section);

			Composite innerArea = new Composite(communityArea, SWT.NONE);
			innerArea.setBackground(innerArea.getParent().getBackground());
			innerArea.setFont(innerArea.getParent().getFont());
			GridDataFactory.fillDefaults().grab(true, false).applyTo(innerArea);
			// Wide 32-pixel horizontal gap separates the reviews and downloads groups, keeping the
			// toolkit's default vertical spacing.
			GridLayoutFactory.fillDefaults().numColumns(2).spacing(32, LayoutConstants.getSpacing().y).margins(4, 4)
					.applyTo(innerArea);

			fToggleVoteUpListener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					doToggleVoteUp(parent.getShell());
				}
			};
			voteUpPart = new VoteUpPart("Votes:", fToggleVoteUpListener, toolkit);
			Control ratingControl = voteUpPart.createControl(innerArea);
			GridDataFactory.fillDefaults().grab(false, false).span(2, 1).applyTo(ratingControl);
			
			Composite reviewsArea = toolkit.createComposite(innerArea);
			GridLayoutFactory.fillDefaults().numColumns(3).applyTo(reviewsArea);
			Label reviewsLabel = toolkit
					.createLabel(reviewsArea, "Reviews:", SWT.LEFT);
			reviewsLabel.setForeground(toolkit.getColors().getColor(
					IFormColors.TITLE));
			GridDataFactory.fillDefaults().grab(false, false).align(SWT.FILL, SWT.CENTER)
					.applyTo(reviewsLabel);

			this.reviewCountLabel = toolkit.createLabel(reviewsArea, "",
					SWT.LEFT);
			GridDataFactory.fillDefaults().grab(false, false).align(SWT.FILL, SWT.CENTER)
					.applyTo(reviewCountLabel);

			// Made visible by updateItem only when the item has at least one review.
			this.readReviewLink = toolkit.createHyperlink(reviewsArea, "(read)",
					SWT.NONE);
			this.readReviewLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					readReviews(parent.getShell());
				}
			});
			GridDataFactory.fillDefaults().grab(false, false).align(SWT.FILL, SWT.CENTER)
					.applyTo(readReviewLink);

			// Text is empty until updateItem sets either "Edit review" or "Write a review".
			this.writeReviewLink = toolkit.createHyperlink(innerArea,
					"",
					SWT.NONE);
			this.writeReviewLink.addHyperlinkListener(writeReviewListener);
			GridDataFactory.swtDefaults().grab(false, false)
					.applyTo(writeReviewLink);

			Composite downloadsArea = toolkit.createComposite(innerArea);
			GridLayoutFactory.fillDefaults().numColumns(2).applyTo(downloadsArea);
			Label downloadsLabel = toolkit.createLabel(downloadsArea,
					"Downloads:", SWT.LEFT);
			downloadsLabel.setForeground(toolkit.getColors().getColor(
					IFormColors.TITLE));
			GridDataFactory.fillDefaults().grab(false, false)
					.applyTo(downloadsLabel);

			this.downloadCountLabel = toolkit.createLabel(downloadsArea, "",
					SWT.LEFT);
			GridDataFactory.fillDefaults().grab(false, false)
					.applyTo(downloadCountLabel);

			return communityArea;
		}
		
		/**
		 * Ensures the project for the item's own type is ready, then, for component types whose
		 * version has templates, also the matching template project; returns false as soon as one
		 * step fails or is refused.
		 */
		static boolean checkPredefinedProjects(IVersion version, Shell shell) {
			IItem.ResourceType resType = version.getItem().getResourceType();
			if(!checkPredefinedProject(resType,shell)){
				return false;
			}
			if(version.hasTemplates()){
				if(resType == IItem.ResourceType.COMPONENT){
					if(!checkPredefinedProject(IItem.ResourceType.TEMPLATE,shell)){
						return false;
					}
				}
				if(resType == IItem.ResourceType.MOBILE_COMPONENT){
					if(!checkPredefinedProject(IItem.ResourceType.MOBILE_TEMPLATE,shell)){
						return false;
					}
				}
			}
			return true;
		}
		
		/**
		 * Maps the type to its predefined project: components and validation rules use the
		 * components project of their nature, templates the templates project; a missing project
		 * is created, a closed one opened, and other types need nothing.
		 */
		private static boolean checkPredefinedProject(final IItem.ResourceType resourceType, final Shell shell) {
			if(resourceType==IItem.ResourceType.COMPONENT || resourceType == IItem.ResourceType.VALIDATION_RULE){
				String storeComponentsProjectName = resourceType.getIfmlNature().getStoreComponentsProjectName();
				IProject project = Workspaces.getRoot().getProject(storeComponentsProjectName);
				if(!project.exists()){
					return createComponentsProjectUI(storeComponentsProjectName,shell,IfmlNature.WEB);
				} else if(!project.isOpen()){
					return openPredefinedProject(project,shell);
				}
			} else if(resourceType==IItem.ResourceType.MOBILE_COMPONENT || resourceType == IItem.ResourceType.MOBILE_VALIDATION_RULE) {
				String storeComponentsProjectName = resourceType.getIfmlNature().getStoreComponentsProjectName();
				IProject project = Workspaces.getRoot().getProject(storeComponentsProjectName);
				if(!project.exists()){
					return createComponentsProjectUI(storeComponentsProjectName,shell,IfmlNature.MOBILE);
				} else if(!project.isOpen()){
					return openPredefinedProject(project,shell);
				}
			} else if(resourceType==IItem.ResourceType.TEMPLATE || resourceType==IItem.ResourceType.MOBILE_TEMPLATE){
				String storeTemplatesProjectName = resourceType.getIfmlNature().getStoreTemplatesProjectName();
				IProject project = Workspaces.getRoot().getProject(storeTemplatesProjectName);
				if(!project.exists()){
					return createStyleProjectUI(storeTemplatesProjectName, shell,resourceType.getIfmlNature());
				} else if(!project.isOpen()){
					return openPredefinedProject(project,shell);
				}
			}
			return true;
		}
		
		/**
		 * Opens a closed existing project in a forked, non-cancelable progress dialog; returns
		 * false after scheduling an error dialog if opening fails.
		 */
		private static boolean openPredefinedProject(final IProject project, Shell shell) {
			// Callers must pass an existing but closed project; anything else fails this check
			// with an exception.
			Preconditions.checkState(project.exists() && !project.isOpen());
			final String projectName = project.getName();
			IRunnableWithProgress op = new WorkspaceModifyOperation() {
				@Override
				protected void execute(IProgressMonitor monitor) throws CoreException {
					project.open(monitor);
				}
			};
			try {
				new ProgressMonitorDialog(shell).run(true, false, op);
			} catch (InvocationTargetException e) {
				// The error dialog is scheduled asynchronously rather than opened while the
				// progress dialog is still unwinding.
				Displays.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						new ErrorDialogBuilder()
							.shell(Workbenches.getActiveShell())
							.title("Error")
							.message(new StringBuilder().append("An error occurred opening the predefined project ").append(projectName).toString())
							.exception(e.getCause())
							.build().open();
					}
				});
				return false;
			} catch (InterruptedException e) {
				//NOP
			}
			return true;
		}

		/**
		 * Creates a new components project of the given nature inside a workspace operation,
		 * returning false after scheduling an error dialog when creation fails.
		 */
		private static boolean createComponentsProjectUI(final String name, Shell shell, final IfmlNature ifmlNature) {
			final IProject newProjectHandle = Workspaces
					.getRoot().getProject(name);
			Preconditions.checkState(!newProjectHandle.exists());
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			final IProjectDescription description = workspace
					.newProjectDescription(newProjectHandle.getName());
			// WorkspaceModifyOperation batches the workspace changes of project creation into one
			// operation.
			IRunnableWithProgress op = new WorkspaceModifyOperation() {
				@Override
				protected void execute(IProgressMonitor monitor)
						throws CoreException {
					if (IfmlNature.WEB == ifmlNature){
						UnitsProjectWizard.createProject(description,
								newProjectHandle, monitor);
					}
					else if ((IfmlNature.MOBILE == ifmlNature)){
						MobileComponentsProjectWizard.createProject(description,
								newProjectHandle, monitor);
					}
					else
						throw new RuntimeException("Unsupported ifml nature " + ifmlNature);
				}
			};
			try {
				new ProgressMonitorDialog(shell).run(true, false, op);
			} catch (InvocationTargetException e) {
				Displays.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						new ErrorDialogBuilder()
							.shell(Workbenches.getActiveShell())
							.title("Error")
							.message(new StringBuilder().append("An error occurred creating the components project ").append(name).toString())
							.exception(e.getCause())
							.build().open();
					}
				});
				return false;
			} catch (InterruptedException e) {
				//NOP
			}
			return true;
		}
		
		/**
		 * Creates a style project for the given nature and, when the name equals that nature's
		 * templates project name, seeds it with a Layout.xml file.
		 */
		private static boolean createStyleProjectUI(final String name, final Shell shell, final IfmlNature ifmlNature ) {
			final IProject project = Workspaces.getRoot().getProject(name);
			Preconditions.checkState(!project.exists());
			// The description carries the nature-specific style project nature id taken from the
			// nature.
			final IProjectDescription description = StyleProjectCreatorHelper.createStyleProjectDescription(project.getName(), null, ifmlNature.getStyleProjectNatureId());
			IRunnableWithProgress op = new WorkspaceModifyOperation() {
				@Override
				protected void execute(IProgressMonitor monitor) throws CoreException {
						try {
							StyleProjectCreatorHelper.createProject(description, project, monitor);
							String storeTemplatesProjectName = ifmlNature.getStoreTemplatesProjectName();
							if(name.equals(storeTemplatesProjectName)){
								// replaces a folder named like the project with a Layout.xml file
								// holding an empty Layout element
								IFolder folder = project.getFolder(storeTemplatesProjectName);
								if(folder.exists()){
									folder.delete(true, ProgressMonitors.emptyMonitor());
								}
								Document layoutXmlDoc = new FastDocumentFactory.Builder().build().createDocument();
								layoutXmlDoc.addElement("Layout");
								String layoutXmlContent = Documents.toString(layoutXmlDoc);
								IFile layoutXmlFile = project.getFile("Layout.xml");
								// Uses the platform default charset for the XML bytes.
								ByteSource in = ByteSource.wrap(layoutXmlContent.getBytes());
								Workspaces.writeFile(layoutXmlFile, in, ProgressMonitors.emptyMonitor());
							}							
						} catch (Throwable e){
							// errors are logged and then propagated to the error dialog below
							Logs.logError(e, new StringBuilder().append("Unable to create the style project").append(name).toString(), StoreUI.getDefault().getBundle());
							throw new RuntimeException(e);
						}
				}
			};
			try {
				new ProgressMonitorDialog(shell).run(true, false, op);
			} catch (InvocationTargetException e) {
				Displays.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						new ErrorDialogBuilder()
							.shell(Workbenches.getActiveShell())
							.title("Error")
							.message("An error occurred creating the style project")
							.exception(e.getCause())
							.build().open();
						}
				});
				return false;
			} catch (InterruptedException e) {
				//NOP
			}
			return true;
		}

		/**
		 * Horizontal separator label placed under the entry when createControl is asked for one.
		 */
		private Control createSeparator(Composite parent) {
			return toolkit.createLabel(parent, "",SWT.HORIZONTAL | SWT.SEPARATOR);
		}

		/**
		 * Loads the user's existing review, lets them edit it, and sends it only when the trimmed
		 * text changed; for example old "Nice" and new " Nice " are equal after trimming, so
		 * nothing is sent.
		 */
		private void doWriteReview(Shell shell) {
			if(!StoreUI.getDefault().checkProfile(shell)) {
				return;
			}
			IOperationWithProgress<IReview> op = StoreOperations.newRetrieveReviewOperation(item.getId());
			OperationResult<IReview> result = OperationRunner.runWithDialog(op, shell);
			if(result.isOk()){
				IReview review = op.get();
				// A missing review or missing text becomes an empty string, so a first review
				// compares against "".
				String oldReview = Strings.nullToEmpty(review!=null?review.getText():null).trim();
				ReviewDialog reviewDialog = new ReviewDialog(shell, oldReview);
				if(reviewDialog.open() == Window.OK) {
					String newReview = reviewDialog.getReview();
					if(!oldReview.equals(Strings.nullToEmpty(newReview).trim())) {
						doWriteReview(item.getId(), newReview, shell);
					}
				}
			}
		}

		/**
		 * Sends the review and, on success, caches and broadcasts the returned item so the review
		 * count and link text refresh.
		 */
		private void doWriteReview(int itemId, String review, Shell shell) {
			OperationResult<IItem> result = OperationRunner.runWithDialog(StoreOperations.newWriteReviewOperation(item.getId(), review), shell);
			if(result.isOk()){
				item = result.get();
				engine.updated(item);
			}
		}

		/**
		 * Fetches all reviews for the item and lists them in a dialog; nothing is shown if the
		 * fetch fails.
		 */
		private void readReviews(Shell shell) {
			IOperationWithProgress<List<IReview>> op = StoreOperations.newRetrieveReviewsOperation(item.getId());
			OperationResult<List<IReview>> result = OperationRunner.runWithDialog(op, shell);
			if(result.isOk()){
				new ShowReviewsDialog(shell, result.get()).open();
			}
		}

		/**
		 * Decodes a Base64 image property and returns it only if its size matches, where -1
		 * accepts any width or height; otherwise it returns the default provider's image, or null
		 * when there is none.
		 */
		private Image getItemImage(final Control control,
				Class<? extends IModelProperty> prop, int expectedWidth, int expectedHeight,
				IImageProvider defaultImageProvider) {
			String imageData = item.getStringValue(prop);
			// An empty property skips decoding entirely and goes straight to the fallback.
			if (!imageData.equals("")) {
				try {
					byte[] data = Base64.decodeBase64(imageData.getBytes("ASCII"));
					final Image img = new Image(control.getDisplay(),
							new ByteArrayInputStream(data));
					// Registered before the size check, so even an image of the wrong size is
					// disposed together with the control.
					control.addDisposeListener(new DisposeListener() {
						public void widgetDisposed(DisposeEvent e) {
							img.dispose();
						};
					});
					int width = img.getBounds().width;
					// Example: the thumbnail call passes -1 and 96, so a 140x96 image is accepted,
					// while a 140x100 one falls back.
					if (width == expectedWidth || expectedWidth == -1) {
						int height = img.getBounds().height;
						if (height == expectedHeight || expectedHeight == -1){
							return img;
						}
					}
				} catch (UnsupportedEncodingException e1) {
					// Can't happen
				} catch(SWTException e1) { 
					/*nop: fall back to defaultImageProvider*/
				}
			}
			if(defaultImageProvider!=null){
				return defaultImageProvider.get();
			}
			return null;
		}

		/**
		 * Engine callback: applies only updates for the same item id, replacing the cache and
		 * refreshing the widgets.
		 */
		@Override
		public void itemUpdated(IItem item) {
			if(this.item.getId() == item.getId()){
				this.item = item;
				updateItem();
			}
		}

		@Override
		public void installationChanged() {
			// intentionally does nothing
		}

		/**
		 * Refreshes every dynamic widget from the cached item; it returns at once before
		 * createControl has run, since the widgets are still null then.
		 */
		private void updateItem() {
			if(!controlCreated) {
				return;
			}
			this.downloadCountLabel.setText(Integer.toString(item
					.getDownloadCount()));
			int reviewCount = item.getReviewCount();
			try {
				// In debug mode, checks the stored review count against a fresh fetch of the
				// reviews; a mismatch or fetch error is only logged and the displayed count is
				// kept.
				if (MFDebugHelper.ENABLED) {
					// double check the review count field of item against the retrieved reviews
					List<IReview> itemReviews;
					itemReviews = StoreCore.getDefault().getReviews(item.getId());
					int getItemReviewsSize = itemReviews.size();
					Preconditions.checkState(reviewCount==getItemReviewsSize, "Invalid review count of item %s: %s instead of %s (by getItemReviews)",item.getId(),reviewCount, getItemReviewsSize );
				}
			} catch (Exception e) {
				Logs.logError(e, StoreUI.getDefault().getBundle());
			}
			readReviewLink.setVisible(reviewCount>0);
			reviewCountLabel.setText(Integer.toString(reviewCount));

			voteUpPart.update(item.isVoteUp(), item.getVoteUpCount());

			// Install state combines the engine's installation count and update flag with the last
			// installable version; availability is passed as true.
			int installedCount = engine.getInstallationCount(item);
			boolean available = true;
			IVersion lastInstallableVersion = item.getLastInstallableVersion();
			installPart.update(installedCount,engine.isUpdateRequired(item),available,lastInstallableVersion);
			authorPart.update(item);
			Image oldThumbnail = thumbnailImage;
			// A new thumbnail is loaded on each refresh with any width and height 96, and no
			// fallback image, so the link may show no image.
			thumbnailImage = getItemImage(screenshotsPart.getLink(), IItem.ThumbnailData.class, -1, 96, null);
			screenshotsPart.getLink().setImage(thumbnailImage);
			// The previous thumbnail is disposed only after the link has switched to the new one,
			// so the link never holds a disposed image.
			if(oldThumbnail != null) {
				oldThumbnail.dispose();
			}
			screenshotsPart.setVisible(item.hasScreenshots());
			writeReviewLink.setText(item.hasRequesterReview()? "Edit review":"Write a review");
			// Relayout is needed because the link text length changes between "Write a review" and
			// "Edit review".
			writeReviewLink.getParent().layout(true, true);
		}

		/**
		 * Feeds the image viewer from the screenshot zip's file entries, loading each image lazily
		 * for the requested index.
		 */
		private static final class ScreenshotsDataProvider implements
				ImageShowDialog.DataProvider {
			private List<ZipFileEntry> zipEntries;

			public ScreenshotsDataProvider(List<ZipFileEntry> zipEntries) {
				this.zipEntries = zipEntries;
			}

			@Override
			public int getSize() {
				return zipEntries.size();
			}

			@Override
			public Image create(int index, Device device) {
				ZipFileEntry zipEntry = zipEntries.get(index);
				try {
					return Images.loadImage(
							zipEntries.get(index).asByteSource(), device);
				} catch (SWTException e) {
					Logs.logError(
							e,
							String.format(
									"An error occurred loading the image %s",
									zipEntry.getPath()), StoreUI.getDefault()
									.getBundle());
				} catch (IOException e) {
					Logs.logError(
							e,
							String.format(
									"An error occurred loading the image %s",
									zipEntry.getPath()), StoreUI.getDefault()
									.getBundle());
				}
				return null;
			}
		}

		/**
		 * True only for a binding of the same store and item whose installed version is older, by
		 * ordinal, than the given version; the same version id never counts.
		 */
		private static boolean canUpdate(IResourceBinding binding, IVersion version){
			IItem item = version.getItem();
			if(!canMatch(binding,version)){
				return false;
			}
			if(binding.getVersionId() == version.getId() ) {
				return false;
			}
			// If the bound version id is absent from the item's version list, the ordinal stays at
			// the minimum, so any listed version counts as newer.
			int bindingOrdinal = Integer.MIN_VALUE;
			for (IVersion tempVersion : item.getVersionList()) {
				if( tempVersion.getId() == binding.getVersionId() ) {
					bindingOrdinal = tempVersion.getOrdinal();
					break;
				}
			}
			// Example: bound version with ordinal 2 and target ordinal 3 gives true; ordinals 3
			// and 3, or 4 and 3, give false.
			if(bindingOrdinal<version.getOrdinal()) {
				return true;
			}
			return false;
		}

		/**
		 * Matches the binding's store name against the item's parent store, treating two nulls as
		 * equal, and the binding's item id against the item's id.
		 */
		private static boolean canMatch(IResourceBinding binding, IVersion version){
			IItem item = version.getItem();
			if( !Objects.equal(item.getParentStore().getName(), binding.getStore()) ) {
				return false;
			}
			if(item.getId() != binding.getItemId() ) {
				return false;
			}
			return true;
		}

		/**
		 * Diagnostic string with class name, item id, category, creation flag and identity hash; a
		 * null item prints as "null".
		 */
		public String getDebugDescription() {
			return new StringBuilder().append(getClass().getSimpleName()).append(" itemId=").append(item!=null?item.getId():null)
					.append(" category=").append(category).append(" controlCreated=").append(controlCreated)
					.append("  hashCode=").append(hashCode()).toString();
		}

		/**
		 * Toggles the user's vote on the server after the profile check, then caches and
		 * broadcasts the returned item so the vote part shows the new state and count.
		 */
		private void doToggleVoteUp(Shell shell) {
			if(!StoreUI.getDefault().checkProfile(shell)) {
				return;
			}
			OperationResult<IItem> result = OperationRunner.runWithDialog(StoreOperations.newToggleVoteUpItemOperation(item.getId()), shell);
			if(result.isOk()){
				item = result.get();
				engine.updated(item);
			}
		}
}
