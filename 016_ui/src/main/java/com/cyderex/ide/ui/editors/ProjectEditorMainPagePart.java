/*
 * Builds the overview page of a project editor: a header form showing the project's name, nature
 * label and icon, plus a body that holds up to three sub-parts (local views, enterprise structure
 * and project dependencies), chosen from the project's natures. The constructor picks the
 * dependencies sub-part from the natures, and createControl later lays out whichever panels apply,
 * then calls refresh to fill them. Refresh, dispose and selection events are forwarded to all
 * three sub-parts. A static FormToolkit is shared by every instance and by the static title-bar
 * helpers. A static provider maps model element types to the tree-node configs used by the quick
 * outline.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Adaptables;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.graphics.IImageProvider;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.actions.QuickOutlineAction;
import com.cyderex.commons.mf.ui.editors.AbstractMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodePresentation;
import com.cyderex.commons.mf.ui.editors.INonGraphEditorMainPagePart;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.operations.WebProjectClipboardHandler;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLTreePresentation;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.EditPolicy;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

final class ProjectEditorMainPagePart implements INonGraphEditorMainPagePart {

	private static FormToolkit formToolkit;
	/**
	 * Resolves a tree-node config for a model type in three stages. First, five view types are
	 * matched by exact class identity, so their subclasses do not match here. Next, any
	 * IDefinitionsBag subtype is matched through isAssignableFrom. Last, the seven config maps are
	 * searched in order and the first non-null entry wins. A type found nowhere logs a warning and
	 * yields null, so callers must handle a null config.
	 */
	static final QuickOutlineAction.IMFTreeNodeConfigProvider TREE_NODE_CONFIG_PROVIDER = new QuickOutlineAction.IMFTreeNodeConfigProvider() {
        // Shared config for definitions bags: it adds the bag's graph generic modularization
        // elements after the children that the base class supplies.
        private final CustomTreeNodeConfig<IDefinitionsBag> fDefinitionBagTreeNodeConfig = new CustomTreeNodeConfig<IDefinitionsBag>() {
			@Override
			Object getOtherChildren(IDefinitionsBag element) {
				return element.getGraphGenericModularizationElementList();
			}
        };
        
		@Override
        public IMFTreeNodeConfig<? extends IMFElement> get(final Class<? extends IMFElement> publicType, MFGraphEditor graphEditor) {
			if (publicType == IDomainModel.class) {
				return DomainModelEditorConfigs.TREE_NODE_CONFIGS.get(publicType);
			}
			
			if (publicType == ISiteView.class) {
				return SiteViewEditorConfigs.TREE_NODE_CONFIGS.get(publicType);
			}
			
			if (publicType == IWebView.class) {
				return WebViewEditorConfigs.TREE_NODE_CONFIGS.get(publicType);
			}

			if (publicType == IServiceView.class) {
				return ServiceViewEditorConfigs.TREE_NODE_CONFIGS.get(publicType);
			}

			if (publicType == IAppView.class) {
				return AppViewEditorConfigs.TREE_NODE_CONFIGS.get(publicType);
			}
			
			if (IDefinitionsBag.class.isAssignableFrom(publicType)) {
				return fDefinitionBagTreeNodeConfig;
			}
			
			// The array is built on every call that gets past the direct checks. Its order decides
			// which map wins when a type appears in more than one, with ProjectFormEditorConfigs
			// checked first.
			@SuppressWarnings("unchecked")
			Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> maps[] = new Map[]{
					ProjectFormEditorConfigs.TREE_NODE_CONFIGS,
					DomainModelEditorConfigs.TREE_NODE_CONFIGS,
					SiteViewEditorConfigs.TREE_NODE_CONFIGS,
					WebViewEditorConfigs.TREE_NODE_CONFIGS,
					ServiceViewEditorConfigs.TREE_NODE_CONFIGS,
					DefinitionsEditorConfigs.TREE_NODE_CONFIGS, 
					AppViewEditorConfigs.TREE_NODE_CONFIGS
				};
			
			for (Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> map : maps) {
				IMFTreeNodeConfig<? extends IMFElement> config = map.get(publicType);
				if (config != null) {
					return config;
				}
			}
			
			Logs.logWarning("Unexpected element type " + publicType, WRUIPlugin.getDefault().getBundle());
			
			return null;
        }
	};
	
	/**
	 * Base for tree-node configs that use the "webml" key and the WebMLTree presentation and add
	 * extra children supplied by a subclass. The hooks are final, so subclasses can only choose
	 * which additional children are appended.
	 */
	static abstract class CustomTreeNodeConfig<E extends IWebMLElement> extends AbstractWebTreeNodeConfig<E> {
		public CustomTreeNodeConfig() {
			super("webml");
		}
		protected final IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}
        /**
         * Calling this always throws UnsupportedOperationException, so these configs cannot supply
         * a tree container edit policy.
         */
        public final EditPolicy createTreeContainerEditPolicy() {
            throw new UnsupportedOperationException();
        }

		@Override
		protected final void fillModelChildren(AbstractMFTreeNodeConfig.ModelChildrenInfo<E> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			E element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, getOtherChildren(element));
		}
		
		abstract Object getOtherChildren(E element);
	};
	
	/**
	 * Creates the shared toolkit lazily on the default display the first time it is needed. Later
	 * calls return the same instance, and it is stored in a static field, so every page part
	 * shares it.
	 */
	static final FormToolkit getFormToolkit() {
		if (formToolkit == null) {
			formToolkit = new FormToolkit(Display.getDefault());
			
			// Custom colors are currently disabled: the code after this check is kept but never reached
			if ("".equals("")) {
				return formToolkit;
			}
			// Initialize the colors only on Windows
			if ("true".equals(System.getProperty("disableProjectEditorMainPagePartColors")) || SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC) {
				return formToolkit;
			}
			
			if (!"true".equals(System.getProperty("disableProjectEditorMainPagePartInitializeSectionToolBarColors"))) {
				formToolkit.getColors().initializeSectionToolBarColors(); 
			}
			
			formToolkit.getColors().getColor("org.eclipse.ui.forms.TB_"); // Keys - Sections topToolbar
			formToolkit.getColors().getColor("org.eclipse.ui.forms.H_"); // Keys - Sections headToolbar

			formToolkit.getColors().createColor("org.eclipse.ui.forms.TITLE", 94, 92, 86);				// Labels - Form		
			formToolkit.getColors().createColor("org.eclipse.ui.forms.BORDER", MFGraphEditor.TOOLBAR_SUB_BTN_BG_COLOR_1.getRGB());				// Chooser - Sections header borders
			
			formToolkit.getColors().createColor("org.eclipse.ui.forms.TB_BG", 236, 233, 216);			// Keys - Body background

			formToolkit.getColors().createColor("org.eclipse.ui.forms.TB_BORDER", formToolkit.getColors().getColor("org.eclipse.ui.forms.BORDER").getRGB());	// Keys - Head body border
			formToolkit.getColors().createColor("org.eclipse.ui.forms.H_BOTTOM_KEYLINE1", 255, 255, 255); 		// Keys - Dot, without border
			formToolkit.getColors().createColor("org.eclipse.ui.forms.H_BOTTOM_KEYLINE2", formToolkit.getColors().getColor("org.eclipse.ui.forms.BORDER").getRGB());		// Dot - Head body border and section toolbar border
			formToolkit.getColors().createColor("org.eclipse.ui.forms.TB_TOGGLE", formToolkit.getColors().getColor("org.eclipse.ui.forms.TITLE").getRGB()); // Labels + Dot
			formToolkit.getColors().createColor("org.eclipse.ui.forms.TB_TOGGLE_HOVER", formToolkit.getColors().getColor("org.eclipse.ui.forms.TB_TOGGLE").getRGB()); // Labels + Dot
			
			formToolkit.getColors().createColor("org.eclipse.ui.forms.SEPARATOR", formToolkit.getColors().getColor("org.eclipse.ui.forms.TITLE").getRGB());			// Labels - Form
			formToolkit.getColors().createColor("org.eclipse.ui.forms.H_GRADIENT_END", 236, 233, 216); 	// Keys - Sections header
			formToolkit.getColors().createColor("org.eclipse.ui.forms.H_GRADIENT_START", 211, 208, 193);  	// Keys - Sections header
		}
		return formToolkit;
	}
	/**
	 * The editor that owns this page. getModelFile reads it, so it must be assigned before
	 * getProject is called.
	 */
	private final MFGraphEditor fGraphEditor;
	/**
	 * Filled lazily by getModelFile and cached; getProject is derived from it.
	 */
	private IFile modelFile;
	private IProject project;
	/**
	 * Created in createFormContent. It stays null until createControl has run.
	 */
	private Composite contentPanel;
	private final AbstractProjectEditorSubPart fLocalViewsPart;
	private final AbstractProjectEditorSubPart fEnterpriseStructurePart;
	/**
	 * Which subclass is used depends on the project's natures, as chosen in the constructor.
	 */
	private final AbstractProjectEditorDependenciesPart fProjectEditorAllReferencedProjectsPart; 

	public ProjectEditorMainPagePart(MFGraphEditor graphEditor) {
		// The toolkit is created before anything else, so the checkNotNull on formToolkit below
		// cannot fail.
		getFormToolkit();
		fGraphEditor = graphEditor;
		Preconditions.checkNotNull(graphEditor);
		Preconditions.checkNotNull(formToolkit);
		fLocalViewsPart = new ProjectEditorLocalViewsPart(this, "Views", "This lists what is included in this project.");
		fEnterpriseStructurePart = new ProjectEditorEnterpriseStructurePart(this, "Enterprise Project Structure", "The model projects composing the enterprise project.");
		// getProject works here only because fGraphEditor was assigned above, since it resolves
		// the model file through the editor's input.
		IProject prj = getProject();
		// The branches are tested in order and the first matching nature wins. For example, a
		// project with both MobileNature and WebNature gets the mobile dependencies part. Only the
		// plain wrprojectnature branch passes true together with a text saying that all workspace
		// projects are dependencies by default. A project with none of the listed natures makes
		// the constructor throw.
		if (ProjectNatures.hasNature(prj, "com.cyderex.ide.MobileNature")) {
			fProjectEditorAllReferencedProjectsPart = new ProjectEditorMobileDependenciesPart(this, "Use the Add button to indicate each project on which this project depends.", false);
		} else if (ProjectNatures.hasNature(prj, "com.cyderex.ide.DataServiceNature")){
			fProjectEditorAllReferencedProjectsPart = new ProjectEditorDataServiceDependenciesPart(this, "Use the Add button to indicate each project on which this project depends.", false);
		} else if (ProjectNatures.hasNature(prj, "com.cyderex.bpm.businessmodelingnature")){
			fProjectEditorAllReferencedProjectsPart = new ProjectEditorBusinessDependenciesPart(this, "Use the Add button to indicate each project on which this project depends.", false);
		} else if (ProjectNatures.hasNature(prj, "com.cyderex.ide.EnterpriseNature") || ProjectNatures.hasNature(prj, "com.cyderex.ide.DataModelNature") || ProjectNatures.hasNature(prj, "com.cyderex.ide.WebModelNature") || ProjectNatures.hasNature(prj, "com.cyderex.ide.ModuleNature")) {
			fProjectEditorAllReferencedProjectsPart = new WebProjectEditorWebDependenciesPartOld(this, "Use the Add button to indicate each project on which this project depends.", false);
		} else if (ProjectNatures.hasNature(prj, "com.cyderex.ide.wrprojectnature")) {
			fProjectEditorAllReferencedProjectsPart = new WebProjectEditorWebDependenciesPartOld(this, "By default this project depends on all the projects in the workspace; enable dependencies to specify a filtered list of projects on which this project depends.", true);
		} else if (ProjectNatures.hasNature(prj, "com.cyderex.ide.WebNature")) {
			fProjectEditorAllReferencedProjectsPart = new WebProjectEditorWebDependenciesPart(this, "Use the Add button to indicate each project on which this project depends.", false);
		} else{
			throw new RuntimeException("Unexpected project type " + prj);
		}
	}

	MFGraphEditor getGraphEditor() {
		return fGraphEditor;
	}
	
	/**
	 * Adapts the multi-editor's input to an IFile once and caches it. checkNotNull throws a
	 * NullPointerException when the input cannot be adapted.
	 */
	IFile getModelFile() {
		if (modelFile == null) {
			modelFile = Adaptables.getAdapter(this.fGraphEditor.getMultiEditor().getEditorInput(), IFile.class);
			Preconditions.checkNotNull(modelFile);						
		}
		return modelFile;
	}

	/**
	 * Derived from the cached model file and cached in turn, so the project is fixed for the
	 * lifetime of this part.
	 */
	IProject getProject() {
		if (project == null) {
			project = getModelFile().getProject();			
			Preconditions.checkNotNull(project);
		}
		return project;
	}
	
	/**
	 * The scrolled form is only the header strip, with a height hint of 40 and no vertical grab.
	 * The body panel is added later as a sibling in the same parent, not inside the form.
	 */
	public void createControl(final Composite parent) {
		final ScrolledForm form = new ScrolledForm(parent, SWT.NULL);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).hint(SWT.DEFAULT, 40).applyTo(form);
		parent.setBackground(ColorConstants.white);
		// The body is built inside BusyIndicator, so the busy cursor stays visible while the
		// sub-parts create their controls.
		BusyIndicator.showWhile(parent.getDisplay(), new Runnable() {
			public void run() {
				createFormContent(form, parent);
			}
		});
	}
	
	private void createFormContent(ScrolledForm form, Composite parent) {

		// The title bar is set up first, so the toolbar filled below belongs to a form that
		// already has its heading.
		doInitTitleBar(form, parent);
		
		try {
			IToolBarManager toolBarManager = form.getToolBarManager();			
			// The toolbar is filled through reflection on a static method of the deploy UI class,
			// which is why null is passed as the receiver. Any Throwable, such as a missing class
			// or method, is only logged, and the rest of the page is still built.
			Method fillProjectFormEditorToolBarMethod = WebProjectClipboardHandler.DEPLOY_UI_PLUGIN_CLASS.getMethod("fillProjectFormEditorToolBar", new Class<?>[]{IToolBarManager.class, MFGraphEditor.class});
			fillProjectFormEditorToolBarMethod.invoke(null, new Object[]{toolBarManager, getGraphEditor()});
			toolBarManager.update(true);
		} catch (Throwable e) {
			Logs.logError(e, "Cannot fill the title toolbar", WRUIPlugin.getDefault().getBundle());
		}
		
		// The content panel is created in parent after the header form, so it lies below it. It is
		// adapted to the shared toolkit so its colors match the form.
		contentPanel = new Composite(parent, SWT.NONE);
		contentPanel.setFont(contentPanel.getParent().getFont());
		getFormToolkit().adapt(contentPanel);

		GridDataFactory.fillDefaults().grab(true, true).indent(0,2).applyTo(contentPanel);
		GridLayoutFactory.swtDefaults()
			.numColumns(1)
			.equalWidth(false)
			.spacing(0, 0)
			.margins(0, 0)
			.applyTo(contentPanel);			

		// Filling the body also replaces this panel's layout with one that has side and bottom
		// margins.
		fillFormBody(contentPanel);
		
		relayoutContentPanel();
	}

	/**
	 * An overridable hook that passes this part's project to the static title-bar builder.
	 */
	protected void doInitTitleBar(ScrolledForm form, Composite parent) {
		initTitleBar(form, parent, getProject());
	}

	/**
	 * Sets up the header look shared by every caller: it expands in both directions, uses the
	 * toolkit background, the TITLE color and the header font, and gets the toolkit's form-heading
	 * decoration.
	 */
	static void initTitleBar(ScrolledForm form) {
		form.setExpandHorizontal(true);
		form.setExpandVertical(true);

		form.setBackground(getFormToolkit().getColors().getBackground());
		form.setForeground(getFormToolkit().getColors().getColor("org.eclipse.ui.forms.TITLE"));
		form.setFont(JFaceResources.getHeaderFont());
		getFormToolkit().decorateFormHeading(form.getForm());
	}
	
	/**
	 * Adds the nature-specific icon and title to the basic header. For a project named "shop", the
	 * title reads "shop - " followed by the label from CydeRexNatures.
	 */
	static void initTitleBar(ScrolledForm form, Composite parent, IProject project) {
		initTitleBar(form);
		
		String natureDescription = CydeRexNatures.getProjectNatureLabel(project); 
		
		IImageProvider ovr = null; 
		// The web natures are tested before all others, so a web project gets the web overlay even
		// if it has other natures as well. If no listed nature matches, ovr stays null and is
		// passed on as null.
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature") || ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature")) {
			ovr = WebMLImages.WEB_PROJECT_NATURE_OVR;
		} else {
			if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
				ovr = WebMLImages.ENTERPRISE_PROJECT_NATURE_OVR;
			} else if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")) {
				ovr = WebMLImages.DATAMODEL_PROJECT_NATURE_OVR;
			} else if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")) {
				ovr = WebMLImages.WEBMODEL_PROJECT_NATURE_OVR;
			} else if (ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")) {
				ovr = WebMLImages.MODULE_PROJECT_NATURE_OVR;
			}  else if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
				ovr = WebMLImages.MOBILE_PROJECT_NATURE_OVR;
			} else if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) {
				ovr = WebMLImages.DATASERVICE_PROJECT_NATURE_OVR;
			} else if (ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
				ovr = WebMLImages.BPM_OVR;
			}
		}
		
		form.setImage(WebMLImages.SUB_PROJECT.get(null, ovr, null, null));
		form.setText(project.getName() + " - " + natureDescription);
	}	
	
	/**
	 * Forces a full relayout of the body panel and all its descendants. Any failure is logged
	 * rather than thrown; this includes a call made before createControl, when contentPanel is
	 * still null.
	 */
	void relayoutContentPanel() {
		try {
			contentPanel.layout(true, true);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}
	
	private void fillFormBody(Composite parent) {
		
		// Used both as the left and right margin and as the extra bottom margin of the body
		// layout.
		final int margins = 6;
		
		// Set body border and margin to the left of the form.
		GridLayoutFactory.swtDefaults()
			.numColumns(1)
			.equalWidth(false)
			.spacing(0, 0)
			.margins(margins, 0)
			.extendedMargins(0, 0, 0, margins)
			.applyTo(parent);
		
		Composite formBodyContent = new Composite(parent, SWT.NONE);
		formBodyContent.setFont(formBodyContent.getParent().getFont());
		formBodyContent.setBackground(parent.getBackground());
		GridDataFactory.fillDefaults().grab(true, true).indent(0,4).applyTo(formBodyContent);
		
		IProject prj = getProject();		

		boolean hasLocalViewsPanel = false;
		// Local views are shown for every listed nature except EnterpriseNature.
		if (ProjectNatures.hasNature(prj, "com.cyderex.ide.DataModelNature") || ProjectNatures.hasNature(prj, "com.cyderex.ide.WebModelNature") || ProjectNatures.hasNature(prj, "com.cyderex.ide.ModuleNature") || 
				ProjectNatures.hasNature(prj, "com.cyderex.ide.wrprojectnature") || ProjectNatures.hasNature(prj, "com.cyderex.ide.WebNature") ||
				ProjectNatures.hasNature(prj, "com.cyderex.ide.MobileNature") || ProjectNatures.hasNature(prj, "com.cyderex.ide.DataServiceNature") || ProjectNatures.hasNature(prj, "com.cyderex.bpm.businessmodelingnature")) {
			hasLocalViewsPanel = true;
		}
		
		boolean hasEnterpriseProjectStructurePanel = false;
		// The isShared check runs only when one of the four natures matches, because of
		// short-circuit evaluation. A shared enterprise sub-project gets no structure panel. For
		// example, a non-shared DataModelNature project shows both local views and structure, but
		// no dependencies panel.
		if ((ProjectNatures.hasNature(prj, "com.cyderex.ide.EnterpriseNature") || ProjectNatures.hasNature(prj, "com.cyderex.ide.DataModelNature") || ProjectNatures.hasNature(prj, "com.cyderex.ide.WebModelNature") || ProjectNatures.hasNature(prj, "com.cyderex.ide.ModuleNature")) && !EnterpriseCore.getDefault().getEPSubProject(prj).isShared()) {				
			hasEnterpriseProjectStructurePanel = true;
		}

		boolean hasProjectDependenciesPanel = false;
		// Dependencies are shown for enterprise, web, mobile, data service and business modeling
		// projects, but not for data model, web model or module projects.
		if (ProjectNatures.hasNature(prj, "com.cyderex.ide.EnterpriseNature") || ProjectNatures.hasNature(prj, "com.cyderex.ide.wrprojectnature") || ProjectNatures.hasNature(prj, "com.cyderex.ide.WebNature")
				|| ProjectNatures.hasNature(prj, "com.cyderex.ide.MobileNature") || ProjectNatures.hasNature(prj, "com.cyderex.ide.DataServiceNature") || ProjectNatures.hasNature(prj, "com.cyderex.bpm.businessmodelingnature")) {
			hasProjectDependenciesPanel = true;
		}

		Composite leftPanel = null;
		Composite rightPanel = null;		

		// Two columns are used only when there is something for both the left side and the right
		// side. A WebNature project, for example, has local views and dependencies, so it gets the
		// split.
		if ((hasLocalViewsPanel || hasEnterpriseProjectStructurePanel) && hasProjectDependenciesPanel) {
			ImmutablePair<Composite, Composite> panels = Controls.createSplit(formBodyContent, false, 60, 0, 0);
			
			leftPanel = panels.first;
			leftPanel.setBackground(parent.getBackground());
			GridLayoutFactory.fillDefaults().extendedMargins(0, 3, 0, 0).spacing(0, 10).applyTo(leftPanel);

			rightPanel = panels.second;
			rightPanel.setBackground(parent.getBackground());
			GridLayoutFactory.fillDefaults().extendedMargins(3, 1, 0, 0).applyTo(rightPanel);						
			
		} else {						
			GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(formBodyContent);
						
			Composite commonPanel = new Composite(formBodyContent, SWT.NONE);
			commonPanel.setFont(commonPanel.getParent().getFont());
			commonPanel.setBackground(parent.getBackground());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(commonPanel);
			GridLayoutFactory.fillDefaults().extendedMargins(0, 1, 0, 0).spacing(0, 10).applyTo(commonPanel);			
			
			if (hasLocalViewsPanel || hasEnterpriseProjectStructurePanel) {
				leftPanel = commonPanel;
			} else {
				rightPanel = commonPanel;
			}
		}
		
		// The checkNotNull calls below hold because the branch above always assigns leftPanel
		// whenever a left-side flag is set, and assigns rightPanel whenever dependencies are shown
		// without a left side.
		if (hasLocalViewsPanel) {
			Preconditions.checkNotNull(leftPanel);
			
			Control panel = fLocalViewsPart.createControl(leftPanel);
			GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
		}
		
		if (hasEnterpriseProjectStructurePanel) {
			Preconditions.checkNotNull(leftPanel);
			
			Composite strPanel = new Composite(leftPanel, SWT.NONE);
			strPanel.setFont(strPanel.getParent().getFont());
			// The structure panel grabs vertical space only when there are no local views.
			// Otherwise the views panel takes the spare height.
			GridDataFactory.fillDefaults().grab(true, !hasLocalViewsPanel).applyTo(strPanel);
			GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(strPanel);
			
			Control panel = fEnterpriseStructurePart.createControl(strPanel);			
			GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
		}
		
		if (hasProjectDependenciesPanel) {
			Preconditions.checkNotNull(rightPanel);
			
			Control panel = fProjectEditorAllReferencedProjectsPart.createControl(rightPanel);			
			GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
		}
		
		// Fills the newly created sub-parts once, using a null event to mean there is no specific
		// model change.
		refresh(null);
	}
	
	@Override
	public void refresh(MFElementChangedEvent event) {
		fLocalViewsPart.refresh(event);
		fEnterpriseStructurePart.refresh(event);
		fProjectEditorAllReferencedProjectsPart.refresh(event);		
	}

	@Override
	public void dispose() {
		fLocalViewsPart.dispose();
		fEnterpriseStructurePart.dispose();
		fProjectEditorAllReferencedProjectsPart.dispose();
	}

	@Override
	public void notifyMultiEditorSelectionChanged(MFGraphEditor graphEditor, ISelection selection) {
		Preconditions.checkState(fGraphEditor == graphEditor);
		if (graphEditor.getMultiEditor().getActiveGraphEditor() != graphEditor) {
			return;
		}
		
		fLocalViewsPart.notifyMultiEditorSelectionChanged(selection);
		fEnterpriseStructurePart.notifyMultiEditorSelectionChanged(selection);
		fProjectEditorAllReferencedProjectsPart.notifyMultiEditorSelectionChanged(selection);
	}
	
}
