/*
 * Opens the built-in help page that documents the currently selected model element. At class load
 * a static table maps each registered public element type to a fixed page path under the user
 * documentation plug-in. Validation-rule containers, plugin components and sub units, and plugin
 * events and sub events are handled separately; their page paths are built from the validation
 * rule or the top plugin type. calculateEnabled and run use the same type dispatch, so the action
 * is enabled only for elements for which run can find a page. run prefixes the path with "topic="
 * and hands it to the workbench help system.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.core.operations.AbstractEventClipboardHandler;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IAttributesRestrictionCondition;
import com.cyderex.ide.model.IBPMResource;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IGenericPluginComponent;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutFragment;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.IRoles;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IServicePort;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.ITrigger;
import com.cyderex.ide.model.IUserAssociationRoleRestrictionCondition;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.units.core.ITopPluginType;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

public class ContextualHelpAction extends LazySelectionAction {

	/**
	 * Fetched once in the constructor from the running workbench; run reads it from inside the
	 * BusyIndicator runnable.
	 */
	private IWorkbenchHelpSystem helpSystem;

	/**
	 * Keyed by the element's public type and filled only in the static initializer below;
	 * afterwards it is only read, by calculateEnabled and run.
	 */
	private static final Map<Class<? extends IMFElement>, String> PATHS = new HashMap<>();

	static {
		registerDomainModelHelpPath(IAttribute.class);
		registerDomainModelHelpPath(IDomainClass.class);
		registerDomainModelHelpPath(IGeneralization.class);
		registerDomainModelHelpPath(IProperty.class);
		registerDomainModelHelpPath(IAssociation.class);
		// The two association roles have no page of their own and point to anchors on the
		// Association page, so they are put directly instead of going through
		// registerDomainModelHelpPath.
		PATHS
				.put(
						IAssociationRole1.class,
						"/com.cyderex.ide.ui.doc.user/HTML/Reference/ElementsReference/DataModelElements/Association.html#AssociationRole1");
		PATHS
				.put(
						IAssociationRole2.class,
						"/com.cyderex.ide.ui.doc.user/HTML/Reference/ElementsReference/DataModelElements/Association.html#AssociationRole2");
		registerDomainModelHelpPath(ISubType.class);
		registerDomainModelHelpPath(IPackage.class);
		registerDomainModelHelpPath(IDataServiceRestriction.class);
		registerDomainModelHelpPath(IAttributesRestrictionCondition.class);
		registerDomainModelHelpPath(IUserAssociationRoleRestrictionCondition.class);

		registerWebModelHelpPath(IAlternative.class);
		registerWebModelHelpPath(IArea.class);
		registerWebModelHelpPath(IContextParameter.class);
		registerWebModelHelpPath(IContentModuleDefinition.class);
		registerWebModelHelpPath(IErrorFlow.class);
		registerWebModelHelpPath(IDataFlow.class);
		registerWebModelHelpPath(INavigationFlow.class);
		registerWebModelHelpPath(IParameterBinding.class);
		registerWebModelHelpPath(IMasterContainer.class);
		registerWebModelHelpPath(IAbstractPage.class);
		registerWebModelHelpPath(ISuccessFlow.class);
		registerWebModelHelpPath(IActionDefinition.class);
		registerWebModelHelpPath(IHybridModuleDefinition.class);
		registerWebModelHelpPath(IPage.class);
		registerWebModelHelpPath(IServicePort.class);
		registerWebModelHelpPath(IJob.class);
		registerWebModelHelpPath(ITrigger.class);
		registerWebModelHelpPath(IServiceView.class);
		registerWebModelHelpPath(ISiteView.class);
		registerWebModelHelpPath(IWebView.class);
		registerWebModelHelpPath(IAppView.class);
		registerWebModelHelpPath(IScreenSet.class);
		registerWebModelHelpPath(IScreen.class);
		registerWebModelHelpPath(IToolbar.class);
		registerWebModelHelpPath(IModuleView.class);
		registerWebModelHelpPath(IConditionExpression.class);
		registerWebModelHelpPath(IVariable.class);
		registerWebModelHelpPath(IModulePackage.class);
		// Each event public type known to the clipboard handler gets a WebModel page named after
		// its type; a type listed twice under different tags is simply put again with the same
		// path.
		for (Class<? extends IWebMLElement> publicType : AbstractEventClipboardHandler.ALL_EVENT_PUBLIC_BUILTIN_TYPES_BY_TAG
				.values()) {
			registerWebModelHelpPath(publicType);
		}

		registerLayoutHelpPath(ICell.class);
		registerLayoutHelpPath(ICustomLocation.class);
		registerLayoutHelpPath(IGrid.class);
		registerLayoutHelpPath(ILayoutAttribute.class);
		registerLayoutHelpPath(ILayoutField.class);
		registerLayoutHelpPath(ILayoutEvent.class);
		registerLayoutHelpPath(ILayoutComponent.class);
		registerLayoutHelpPath(ISubPage.class);
		registerLayoutHelpPath(ILayoutFragment.class);
		registerLayoutHelpPath(IRow.class);

		// The database and the provider types below share one ServiceDataProviders page and are
		// told apart by anchors, so their paths are written out rather than derived.
		PATHS
				.put(
						IDatabase.class,
						"/com.cyderex.ide.ui.doc.user/HTML/Reference/ElementsReference/WebProjectElements/ServiceDataProviders.html#Database");
		registerWebProjectHelpPath(IDomainModel.class);
		registerWebProjectHelpPath(IServiceDataProviders.class);
		registerWebProjectHelpPath(IRoles.class);
		registerWebProjectHelpPath(IRole.class);
		registerWebProjectHelpPath(IBPMResources.class);
		registerWebProjectHelpPath(IBPMResource.class);
		registerWebProjectHelpPath(IRunningProfiles.class);
		registerWebProjectHelpPath(IRunningProfile.class);
		PATHS
				.put(
						ISMTPServer.class,
						"/com.cyderex.ide.ui.doc.user/HTML/Reference/ElementsReference/WebProjectElements/ServiceDataProviders.html#SMTPServer");
		PATHS
				.put(
						ICookieStorageProvider.class,
						"/com.cyderex.ide.ui.doc.user/HTML/Reference/ElementsReference/WebProjectElements/ServiceDataProviders.html#CookieStorageProvider");
		PATHS
				.put(
						IWebServiceProvider.class,
						"/com.cyderex.ide.ui.doc.user/HTML/Reference/ElementsReference/WebProjectElements/ServiceDataProviders.html#WebServiceProvider");
		registerWebProjectHelpPath(IWebModel.class);
		registerWebProjectHelpPath(IWebProject.class);
	}

	/**
	 * The label and tooltip are both "Reference", and the help system is captured here for later
	 * use by run.
	 */
	public ContextualHelpAction(IWorkbenchPart part) {
		super(part);
		setText("Reference");
		setToolTipText(getText());
		setImageDescriptor(WebMLImages.CONTEXTUAL_HELP.getDescriptor());
		helpSystem = PlatformUI.getWorkbench().getHelpSystem();
	}

	/**
	 * Each of the four helpers only fixes the folder prefix that registerHelpPath turns into
	 * "<prefix>Elements/".
	 */
	private static void registerDomainModelHelpPath(
			Class<? extends IWebMLElement> publicType) {
		registerHelpPath(publicType, "DomainModel");
	}

	private static void registerWebModelHelpPath(
			Class<? extends IWebMLElement> publicType) {
		registerHelpPath(publicType, "WebModel");
	}

	private static void registerWebProjectHelpPath(
			Class<? extends IWebMLElement> publicType) {
		registerHelpPath(publicType, "WebProject");
	}

	private static void registerLayoutHelpPath(
			Class<? extends IWebMLElement> publicType) {
		registerHelpPath(publicType, "Layout");
	}

	/**
	 * The page name is the simple name with its first character dropped. For example, IDomainClass
	 * with "DomainModel" gives
	 * "/com.cyderex.ide.ui.doc.user/HTML/Reference/ElementsReference/DomainModelElements/DomainClass.html".
	 * A second registration of the same type replaces the first.
	 */
	private static void registerHelpPath(
			Class<? extends IWebMLElement> publicType, String prefix) {
		// For IWebModel with "WebProject" this gives
		// ".../ElementsReference/WebProjectElements/WebModel.html"; a simple name of one character
		// would give an empty page name.
		PATHS
				.put(
						publicType,
						new StringBuilder(
								"/com.cyderex.ide.ui.doc.user/HTML/Reference/ElementsReference/")
								.append(prefix)
								.append("Elements/")
								.append(
										publicType.getSimpleName().substring(1))
								.append(".html").toString());
	}

	@Override
	protected final boolean calculateEnabled() {
		// The second argument is passed as true in both calculateEnabled and run, so the same
		// element is resolved in both.
		IMFElement element = SelectionHelper.getModelElement(getSelection(),
				true);
		if (element == null) {
			return false;
		}
		// checkNotNull throws NullPointerException instead of returning false when the element's
		// file has no project, so elements outside a project make enabling fail with an exception.
		IProject project = Preconditions.checkNotNull(MFPlugin.getDefault()
				.getFile(element.getRootElement()).getProject());
		ComponentsProjectType componentsProjectType = ComponentsProjectType
				.getSupportedType(project);
		// Validation-rule containers are checked first, so an element that is also a sub unit or
		// plugin component is treated as a validation-rule container.
		if (element instanceof ISubVRulesContainer) {
			IValidationContainer validationContainer = VRuleHelper
					.getValidationContainer((ISubVRulesContainer) element,
							project);
			if (validationContainer == null) {
				return false;
			}
			// The action is enabled only when a container exists and its rule has no workspace
			// folder; every other case returns false.
			if (validationContainer.getValidationRule().getWorkspaceFolder() == null) {
				return true;
			}
			return false;
		} else if (element instanceof ISubUnit) {
			return calculateEnabled(((ISubUnit) element)
					.getClosestPluginComponent(), componentsProjectType);
		} else if (element instanceof ISubEvent) {
			return calculateEnabled(((ISubEvent) element)
					.getClosestPluginEvent(), componentsProjectType);
		} else if (element instanceof IPluginComponent) {
			return calculateEnabled((IGenericPluginComponent) element,
					componentsProjectType);
		} else if (element instanceof IPluginEvent) {
			return calculateEnabled((IGenericPluginComponent) element,
					componentsProjectType);
		} else {
			// The lookup uses the exact public type as key, so a type that was never registered
			// disables the action even if a related type has a page.
			return PATHS.containsKey(element.getPublicType());
		}
	}

	/**
	 * Requires a top plugin type with a unit project, and that unit project must not be a
	 * workspace project; a null element or missing type or project returns false.
	 */
	private static boolean calculateEnabled(IGenericPluginComponent element,
			ComponentsProjectType componentsProjectType) {
		if (element == null) {
			return false;
		}
		ITopPluginType<?, ?, ?> type = UnitHelper.getTopPluginType(element,
				componentsProjectType);
		if (type == null || type.getUnitProject() == null) {
			return false;
		}
		return !type.getUnitProject().isWorkspaceProject();
	}

	@Override
	public void run() {
		// Stays null unless one branch below builds a path; a null path at the end means no help
		// is shown.
		String path = null;
		IMFElement element = SelectionHelper.getModelElement(getSelection(),
				true);
		if (element == null) {
			return;
		}
		IProject project = Preconditions.checkNotNull(MFPlugin.getDefault()
				.getFile(element.getRootElement()).getProject());
		ComponentsProjectType componentsProjectType = ComponentsProjectType
				.getSupportedType(project);
		if (element instanceof ISubVRulesContainer) {
			IValidationContainer validationContainer = VRuleHelper
					.getValidationContainer((ISubVRulesContainer) element,
							project);
			// A missing container leaves path null, matching calculateEnabled, which disables the
			// action in that case.
			if (validationContainer != null) {
				IValidationRule validationRule = validationContainer
						.getValidationRule();
				String projectName = validationRule.getProject().getBundle()
						.getSymbolicName();
				String ruleName = validationRule.getName();
				try {
					// The page is "ValidationRulesReference/<bundle symbolic name>/<rule
					// name>.html", and the whole path is URL-encoded as UTF-8.
					path = URLEncoder
							.encode(
									new StringBuilder(
											"/com.cyderex.ide.ui.doc.user/HTML/Reference/ValidationRulesReference/")
											.append(projectName).append("/")
											.append(ruleName).append(".html")
											.toString(), "UTF-8");
				} catch (Throwable e) {
					// Any failure while building or encoding the path leaves path null, so run
					// ends silently.
					path = null;
				}
			}
		} else if (element instanceof IPluginComponent
				|| element instanceof ISubUnit) {
			IPluginComponent<?> pluginComponent = null;
			// Sub units are resolved to their closest plugin component before the type lookup, so
			// a sub unit opens the page of its enclosing component type.
			if (element instanceof ISubUnit) {
				pluginComponent = ((ISubUnit) element)
						.getClosestPluginComponent();
			} else if (element instanceof IPluginComponent) {
				pluginComponent = (IPluginComponent<?>) element;
			}
			if (pluginComponent == null) {
				return;
			}
			ITopPluginType<?, ?, ?> type = UnitHelper.getTopPluginType(
					pluginComponent, componentsProjectType);
			// These early returns mirror the checks in the static calculateEnabled helper.
			if (type == null || type.getUnitProject() == null) {
				return;
			}
			try {
				// The page is "ComponentsReference/<unit project internal name>/<type name>.html",
				// encoded like the validation path.
				path = URLEncoder
						.encode(
								new StringBuilder(
										"/com.cyderex.ide.ui.doc.user/HTML/Reference/ComponentsReference/")
										.append(
												type.getUnitProject()
														.getInternalName())
										.append("/").append(type.getName())
										.append(".html").toString(), "UTF-8");
			} catch (Throwable e) {
				path = null;
			}
		} else if (element instanceof IPluginEvent
				|| element instanceof ISubEvent) {
			IPluginEvent pluginEvent = null;
			if (element instanceof ISubEvent) {
				pluginEvent = ((ISubEvent) element).getClosestPluginEvent();
			} else if (element instanceof IPluginEvent) {
				pluginEvent = (IPluginEvent) element;
			}
			if (pluginEvent == null) {
				return;
			}
			ITopPluginType<?, ?, ?> type = UnitHelper.getTopPluginType(
					pluginEvent, componentsProjectType);
			if (type == null || type.getUnitProject() == null) {
				return;
			}
			try {
				// Events use the same scheme as components, but under "EventReference".
				path = URLEncoder
						.encode(
								new StringBuilder(
										"/com.cyderex.ide.ui.doc.user/HTML/Reference/EventReference/")
										.append(
												type.getUnitProject()
														.getInternalName())
										.append("/").append(type.getName())
										.append(".html").toString(), "UTF-8");
			} catch (Throwable e) {
				path = null;
			}
		} else {
			// Every other element is looked up only by its public type; an unregistered type
			// yields null and the method returns below.
			path = PATHS.get(element.getPublicType());
		}
		if (path == null) {
			return;
		}
		// For example, the path for IPage becomes
		// "topic=/com.cyderex.ide.ui.doc.user/HTML/Reference/ElementsReference/WebModelElements/Page.html".
		final String helpPath = new StringBuilder().append("topic=")
				.append(path).toString();
		// With a null display SWT uses the current thread's display and runs the runnable
		// synchronously while a busy cursor is shown.
		BusyIndicator.showWhile(null, new Runnable() {

			public void run() {
				helpSystem.displayHelpResource(helpPath);
			}
		});
	}
}
