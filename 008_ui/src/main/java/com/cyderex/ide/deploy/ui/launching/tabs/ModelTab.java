/*
 * Builds the model tab of a deploy launch configuration: each supported DeployLaunchAttribute
 * becomes a widget binding, and addBinding layers onto it, in a fixed order, a widget kind, an
 * enabler, a validator and a default-value provider read from the web project description. Before
 * the widgets are filled, doAdditionalPreInitializeFrom copies model values from the web project
 * nodes into a working copy, but only for keys the configuration does not hold yet. Inner manager
 * classes open dialogs for values edited outside the form and turn stored space-separated ids back
 * into labels. Inner validators check running profiles and numeric fields. Subclasses decide which
 * attributes appear, which base node tag is used and what the properties tab contains.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.dialogs.CheckedListSelectionDialogBuilder;
import com.cyderex.commons.eclipse.ui.dialogs.ElementListSelectionDialogBuilder;
import com.cyderex.commons.eclipse.ui.launching.ExternalEditorLaunchBinding;
import com.cyderex.commons.eclipse.ui.launching.ILaunchConfigurationTab2;
import com.cyderex.commons.eclipse.ui.launching.IWidgetLaunchBindingDefaultProvider;
import com.cyderex.commons.eclipse.ui.launching.IWidgetLaunchBindingEnabler;
import com.cyderex.commons.eclipse.ui.launching.IWidgetLaunchBindingValidator;
import com.cyderex.commons.eclipse.ui.launching.WidgetLaunchBinding;
import com.cyderex.commons.eclipse.ui.launching.WidgetLaunchBindingEnablers;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.ide.deploy.core.IEnterpriseProjectContext;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider.IWebProjectNode;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.deploy.ui.CydeRexIDEPropertiesProvider;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.dialogs.ModuleDomainNameDialog;
import com.cyderex.ide.ui.dialogs.OutputPathDialog;
import com.cyderex.ide.ui.properties.AbstractServicesPropertySection;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.core.LaunchConfigurationWorkingCopy;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Subclasses supply isSupported, getBaseWebProjectNodeTag and createPropertiesControl. The five
 * manager fields are assigned in the instance initializer, and addBinding hands them to the
 * external editor bindings it creates.
 */
abstract class ModelTab extends AbstractDeployTab2 {
	/**
	 * Digest fields only matter while URL or blob protection is switched on. This enabler
	 * therefore passes when either PROTECT_URL or PROTECT_BLOB is true in the configuration, and
	 * later enablers combine it with the digest type check.
	 */
	private static final IWidgetLaunchBindingEnabler DIGEST_TYPE_ENABLER = WidgetLaunchBindingEnablers.or(
		WidgetLaunchBindingEnablers.hasAttribute(DeployLaunchAttribute.PROTECT_URL, true),
		WidgetLaunchBindingEnablers.hasAttribute(DeployLaunchAttribute.PROTECT_BLOB, true));
	
	/**
	 * Shared by both digest algorithm links. A click opens the runtime preference page on the
	 * active shell of the event's display, because the link text sends the user there to configure
	 * the algorithm.
	 */
	private static final SelectionListener DIGEST_ALGORITHM_SELECTION_LISTENER = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			PreferencesUtil.createPreferenceDialogOn(e.display.getActiveShell(), "com.cyderex.ide.ui.preferences.RuntimePreferencePage", null, null).open();
		}
	};

	/**
	 * Not static because it reads the tab's current project. Fields bound to it are disabled for
	 * projects that carry the data service nature and enabled for every other project.
	 */
	private final IWidgetLaunchBindingEnabler DATA_SERVICE_ENABLER = new IWidgetLaunchBindingEnabler() {
		@Override
		public boolean isEnabled(ILaunchConfiguration conf, WidgetLaunchBinding<?> binding) {
			IProject project = ModelTab.this.getProject();
			if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) return false;
			return true;
		}
	};
	
	/**
	 * Validators without per-tab state are shared as statics. The running profile validator is
	 * built per binding in addBinding, because it needs this tab's properties provider.
	 */
	private static final IWidgetLaunchBindingValidator SESSION_TIMEOUT_VALIDATOR = new TimeoutValidator(DeployLaunchAttribute.SESSION_TIMEOUT);
	private static final IWidgetLaunchBindingValidator THREAD_POOL_SIZE_VALIDATOR = new ThreadPoolSizeValidator(DeployLaunchAttribute.THREAD_POOL_SIZE);
	
	// Values for private data of the groups.
	
	protected static final String UNIQUE_TAB_FOLDER_DATA = "$UNIQUE_TAB_FOLDER_DATA$";
	
	// Managers
	
	private final OutputPathManager fOutputPathManager;
	private final DatabaseManager fDatabaseManager;
	private final SMTPServerManager fSMTPServerManager;
	private final ModuleDomainNameManager fModuleDomainNameManager;
	private final RunningProfilesManager fRunningProfilesManager;
	
	{
		// Each manager backs the external editor of a single attribute. The SMTP, database and
		// running profile managers also turn stored ids into display labels.
		fOutputPathManager = new OutputPathManager();
		fDatabaseManager = new DatabaseManager();
		fSMTPServerManager = new SMTPServerManager();
		fModuleDomainNameManager = new ModuleDomainNameManager();
		fRunningProfilesManager = new RunningProfilesManager();
	}

	/**
	 * Binds the tab to the MODEL category. The provider supplies the project, the web project node
	 * tree, and the label and value lists used by the combos and managers.
	 */
	ModelTab(WebProjectPropertiesProvider webProjectPropertiesProvider) {
		super(DeployLaunchAttribute.MODEL, webProjectPropertiesProvider);
	}
	
	/**
	 * The main area holds a single tab folder of MODEL sub-categories. The data value passed here
	 * is the one addBinding later insists on.
	 */
	@Override
	public void createControl(Composite parent) {
		Composite mainArea = createMainArea(parent);
		addTabFolder(mainArea, DeployLaunchAttribute.MODEL, UNIQUE_TAB_FOLDER_DATA);
	}
	

	/**
	 * Seeds a launch working copy from the web project description before the widgets read it. A
	 * new configuration therefore starts from the project's own settings, and values already
	 * stored are never overwritten.
	 */
	@Override
	protected void doAdditionalPreInitializeFrom(ILaunchConfiguration configuration) {
		// The project is taken from the provider only when the tab has none yet, so a project set
		// earlier is kept.
		if (getProject()==null)
			setProject(getWebProjectPropertiesProvider().getProject());

		// Without a web project root there is nothing to copy from, and the configuration is left
		// untouched.
		if (getWebProjectPropertiesProvider().getWebProjectRoot() == null) {
			return;
		}
		
		String baseWebProjectNodeTag = getBaseWebProjectNodeTag();
		
		WebProjectPropertiesProvider.IWebProjectNode webPrjRoot = getWebProjectPropertiesProvider().getWebProjectRoot();
		
		// Each SubWebProject child is handled on its own. A root without such children is treated
		// as the only node, so the loop below always runs at least once.
		List<IWebProjectNode> subProjects = Lists.newArrayList();
		subProjects.addAll(webPrjRoot.getChildren("SubWebProject"));
		if(subProjects.isEmpty()) 
			subProjects.add(webPrjRoot);
		
		// Entries are typed as Object, so anything that is not an IWebProjectNode is skipped
		// before the casts below.
		for (Object subProject : subProjects) {
			if(!(subProject instanceof IWebProjectNode)) continue;
				
			// The attribute names depend on the base node tag chosen by the subclass, so each node
			// is walked through that tag's model attributes.
			for (String attributeName : WebProjectPropertiesProvider.getModelAttributes(baseWebProjectNodeTag)) {
				try {
					ILaunchAttributeProvider attribute = WebProjectPropertiesProvider.getLaunchAttribute(attributeName, baseWebProjectNodeTag);
					String attributeKey = "";
					// Keys are used as they are for the WebProject tag and for enterprise-nature
					// nodes. Otherwise the sub-project name is spliced into the first
					// dot-separated segment: key a.b for project P splits into a and b, the first
					// token becomes a.$P$, and the join gives a.$P$.b.
					if("WebProject".equals(baseWebProjectNodeTag) || 
					   ((IWebProjectNode)subProject).get("natureId").equals("com.cyderex.ide.EnterpriseNature")) {
						attributeKey = attribute.getKey();
					}
					else {
						String[] tokens = Iterables.toArray(Splitter.on(".").split(attribute.getKey()), String.class);
						String subPrjName = ((IWebProjectNode)subProject).get("project");
						tokens[0] = tokens[0] + ".$" + subPrjName + "$";
						attributeKey = Joiner.on(".").join(tokens);
					} 
					// Three cases are skipped: the output path key, any key the configuration
					// already holds, and any configuration that is not a working copy. The last is
					// needed because the value is written through a cast to
					// LaunchConfigurationWorkingCopy.
					if (DeployLaunchAttribute.OUTPUT_PATH.getKey().equals(attributeKey)
							|| configuration.getAttributes().containsKey(attributeKey)
							|| !(configuration instanceof LaunchConfigurationWorkingCopy)) {
						continue;
					}
					// The node's own attribute name is looked up per base tag, not derived from
					// the launch key, so the prefixed key and the stored node name can differ.
					String attributeValueFromPrj = ((IWebProjectNode)subProject).get(WebProjectPropertiesProvider.getModelAttributeName(attribute, baseWebProjectNodeTag));
					AbstractDeployTab.setAttributeValue((LaunchConfigurationWorkingCopy) configuration, attributeValueFromPrj, attribute, attributeKey);
				} catch (CoreException e) {
					Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
				}
			}
		}
	}
	
	/**
	 * Decided by each subclass. addBinding returns null for attributes that are not supported, so
	 * no widget is made for them.
	 */
	abstract boolean isSupported(DeployLaunchAttribute attr);
	
	/**
	 * Runs five switches in order: the widget kind, then an enabler tied to another attribute,
	 * then a validator, then the default-value provider, and finally the combined admin password
	 * defaults. Attributes that return early in the first switch get no widget, and null tells the
	 * caller nothing was built.
	 */
	@Override
	final WidgetLaunchBinding<?> addBinding(DeployLaunchAttribute attr, Composite parent, String data) {
		if (!isSupported(attr)) return null;
		
		// Throws IllegalStateException when called for any folder other than the one created in
		// createControl.
		Preconditions.checkState(UNIQUE_TAB_FOLDER_DATA.equals(data));
		WidgetLaunchBinding<?> binding = null;
		
		switch (attr) {
		case OUTPUT_PATH: {
			// External editors store one string that is edited through the manager's dialog. The
			// same manager object fills both manager roles of the editor.
			binding = addExternalEditor(parent, attr, false, fOutputPathManager, fOutputPathManager);
			break;
		}
		case USE_ABSOLUTE_URL:
		case USE_DEFAULT_URL_ENCODING:
		case BROWSER_INTEGRATION:
		case INSPECT_ELEMENTS:
		case ENABLE_ADMIN_AREA:
		case PROTECT_URL:
		case PROTECT_BLOB:
		case DIGEST_WITH_SESSION_ID:
		case BLOB_DIGEST_WITH_SESSION_ID:
		case STRICT_MODULE_ACCESS:
		case ENABLE_REST_SUMMARY_PAGE:
		case CLUSTERED_JOB_STORE:
		case CHECK_CREDENTIALS_ON_RESUME: {
			// Each of these is an on/off option and is shown as a checkbox-style boolean field.
			binding = addBooleanField(parent, attr);
			break;
		}
		case RUNNING_PROFILE: {
			binding = addExternalEditor(parent, attr, false, fRunningProfilesManager, fRunningProfilesManager);
			break;
		}
		case BPM_ENGINE_DATABASE: {
			binding = addExternalEditor(parent, attr, false, fDatabaseManager, fDatabaseManager);
			break;
		}
		case BPM_ENGINE_SMTP_SERVER: {
			binding = addExternalEditor(parent, attr, false, fSMTPServerManager, fSMTPServerManager);
			break;
		}
		case ADMIN_PASSWORD: {
			// The password field is given ADMIN_ENCRYPT_PASSWORD as well, which is why that
			// attribute gets no widget of its own further down.
			binding = addPasswordField(parent, attr, DeployLaunchAttribute.ADMIN_ENCRYPT_PASSWORD);
			break;
		}
		case DIGEST_TYPE:
		case BLOB_DIGEST_TYPE: {
			// The labels CRC and Provider map by position to the stored values. The stored value
			// provider is what the enablers of the digest provider and algorithm fields test for.
			binding = addRadioField(parent, attr, true, ImmutableList.of("CRC", "Provider"), Suppliers.ofInstance((List<String>) ImmutableList.of("", "provider")));
			break;
		}
		case DIGEST_PROVIDER:
		case BLOB_DIGEST_PROVIDER: {
			// Labels and values arrive as one pair and are read when the binding is made, so the
			// combo offers the provider list as it was at that moment.
			ImmutablePair<List<String>, List<String>> digestProviderContents = CydeRexIDEPropertiesProvider.getDigestProviders();
			binding = addComboField(parent, attr, Suppliers.ofInstance(digestProviderContents.first), Suppliers.ofInstance(digestProviderContents.second));
			break;
		}
		case DIGEST_ALGORITHM_LINK_TO_PREFERENCE_PAGE: {
			// The text between the <a> tags is the part that triggers
			// DIGEST_ALGORITHM_SELECTION_LISTENER when clicked.
			binding = addLinkField(parent, attr, Suppliers.ofInstance("Configure "+DeployLaunchAttribute.DIGEST_ALGORITHM.toString()+" from the <a>Runtime preference page</a>"), DIGEST_ALGORITHM_SELECTION_LISTENER);
			break;
		}
		case BLOB_DIGEST_ALGORITHM_LINK_TO_PREFERENCE_PAGE: {
			binding = addLinkField(parent, attr, Suppliers.ofInstance("Configure "+DeployLaunchAttribute.BLOB_DIGEST_ALGORITHM.toString()+" from the <a>Runtime preference page</a>"), DIGEST_ALGORITHM_SELECTION_LISTENER);
			break;
		}
		case MODULE_DOMAIN_NAME: {
			binding = addExternalEditor(parent, attr, false, fModuleDomainNameManager, fModuleDomainNameManager);
			break;
		}
		case SOAP_VERSION: {
			binding = addComboField(parent, attr, Suppliers.ofInstance(ImmutableList.copyOf(AbstractServicesPropertySection.SOAP_VERSIONS_LABELS)),
					Suppliers.ofInstance(ImmutableList.copyOf(AbstractServicesPropertySection.SOAP_VERSIONS_VALUES)));
			break;
		}
		case SOAP_BINDING_STYLE: {
			binding = addComboField(parent, attr, Suppliers.ofInstance(ImmutableList.copyOf(AbstractServicesPropertySection.SOAP_BINDING_STYLE_LABELS)),
					Suppliers.ofInstance(ImmutableList.copyOf(AbstractServicesPropertySection.SOAP_BINDING_STYLE_VALUES)));
			break;
		}
		case JOB_STORE_TYPE: {
			// The labels Memory and Database map by position to the stored values. The job
			// database, schema, prefix and clustering fields are enabled only while the stored
			// value is Database.
			binding = addComboField(parent, attr, Suppliers.ofInstance(ImmutableList.of("Memory","Database")), Suppliers.ofInstance(ImmutableList.of("", "Database")));
			break;
		}
		case JOB_DATABASE: {
			// The main database suppliers are handed over as they are, unlike the fixed
			// ImmutableList suppliers used above.
			ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> databases = getWebProjectPropertiesProvider().getMainDatabases();
			binding = addComboField(parent, attr, databases.first, databases.second);
			break;
		}
		// These attributes get no widget of their own. The admin encrypt flag travels with the
		// ADMIN_PASSWORD field and its defaults, and these returns skip all later switches.
		case ADMIN_ENCRYPT_PASSWORD:
		case HOST_ALWAYS_ALLOWED:
		case FAKE_CONFIGURATION: {
			return null;
		}
		// Every other supported attribute becomes a plain text field.
		default:
			binding = addTextField(parent, attr);
		}
		
		// Each enabler ties the widget to another attribute's current value. For example,
		// INSPECT_ELEMENTS is usable only while BROWSER_INTEGRATION is true, and the admin path,
		// user name and password are usable only while ENABLE_ADMIN_AREA is true.
		switch (attr) {
		case INSPECT_ELEMENTS: {
			binding.enabler(WidgetLaunchBindingEnablers.hasAttribute(DeployLaunchAttribute.BROWSER_INTEGRATION, true));
			break;
		}
		case ADMIN_PATH:
		case ADMIN_USERNAME:
		case ADMIN_PASSWORD: {
			binding.enabler(WidgetLaunchBindingEnablers.hasAttribute(DeployLaunchAttribute.ENABLE_ADMIN_AREA, true));
			break;
		}
		case DIGEST_ID:
		case DIGEST_WITH_SESSION_ID:
		case DIGEST_TYPE:
		case BLOB_DIGEST_ID:
		case BLOB_DIGEST_WITH_SESSION_ID:
		case BLOB_DIGEST_TYPE: {
			binding.enabler(DIGEST_TYPE_ENABLER);
			break;
		}
		case DIGEST_PROVIDER:
		case DIGEST_ALGORITHM:
		case DIGEST_ALGORITHM_LINK_TO_PREFERENCE_PAGE: {
			// Provider-specific fields need two things: DIGEST_TYPE must be set to provider, and
			// URL or blob protection must be on.
			binding.enabler(WidgetLaunchBindingEnablers.and(WidgetLaunchBindingEnablers.hasAttribute(DeployLaunchAttribute.DIGEST_TYPE, "provider"), DIGEST_TYPE_ENABLER));
			break;
		}
		case BLOB_DIGEST_PROVIDER:
		case BLOB_DIGEST_ALGORITHM:
		case BLOB_DIGEST_ALGORITHM_LINK_TO_PREFERENCE_PAGE: {
			binding.enabler(WidgetLaunchBindingEnablers.and(
					WidgetLaunchBindingEnablers.hasAttribute(DeployLaunchAttribute.BLOB_DIGEST_TYPE, "provider"), DIGEST_TYPE_ENABLER));
			break;
		}
		case MODULE_DOMAIN_NAME: {
			// Enabled only when the project description has a module domain name element, and
			// disabled when the tab has no provider.
			binding.enabler(fModuleDomainNameManager.enabler);
			break;
		}
		case JOB_DATABASE:
		case JOB_SCHEMA:
		case JOB_TABLE_PREFIX:
		case CLUSTERED_JOB_STORE: {
			// Job database, schema, prefix and clustering settings matter only for the database
			// job store.
			binding.enabler(WidgetLaunchBindingEnablers.hasAttribute(DeployLaunchAttribute.JOB_STORE_TYPE, "Database"));
			break;
		}
		case APP_PUBLIC_URL:
		case FAKE_CONFIGURATION: {
			// APP_PUBLIC_URL is disabled for data service projects.
			binding.enabler(DATA_SERVICE_ENABLER);
			break;
		}
		default:
			break;
		}
		
		// Running profiles are checked against the project's current list. Session timeout and
		// thread pool size must parse as non-negative numbers.
		switch (attr) {
		case RUNNING_PROFILE: {
			// The provider is reached through a supplier, so the validator uses whatever provider
			// the tab returns when validation runs.
			binding.validator(new RunningProfileValidator(attr, new Supplier<WebProjectPropertiesProvider>() {
				@Override
				public WebProjectPropertiesProvider get() {
					return getWebProjectPropertiesProvider();
				}}));
			break;
		}			
		case SESSION_TIMEOUT: {
			binding.validator(SESSION_TIMEOUT_VALIDATOR);
			break;
		}			
		case THREAD_POOL_SIZE: {
			binding.validator(THREAD_POOL_SIZE_VALIDATOR);
			break;
		}		
		default:
			break;
		}

		// Node attribute name, taken for the current base tag, that the default-value providers
		// below read from the project description.
		String attributeName = WebProjectPropertiesProvider.getModelAttributeName(attr, getBaseWebProjectNodeTag());
		// The listed attributes get the data service enabler and then fall through to the shared
		// default provider. OUTPUT_PATH, the two ports and the upload size get only the default
		// provider.
		switch (attr) {
		case DEFAULT_APPLICATION_ENCODING:
		case DEFAULT_SERVER_ENCODING:
		case SERVER_NAME:
		case USE_ABSOLUTE_URL:
		case USE_DEFAULT_URL_ENCODING:
		case RESOURCE_SERVLET_PATH:
		case BROWSER_INTEGRATION:
		case INSPECT_ELEMENTS:
		case RUNNING_PROFILE:
		case SESSION_TIMEOUT:
		case DEFAULT_COOKIE_TIMEOUT:
		case ENABLE_ADMIN_AREA:
		case ADMIN_PATH:
		case ADMIN_USERNAME:
		case PROTECT_URL:
		case PROTECT_BLOB:
		case DIGEST_ID:
		case DIGEST_WITH_SESSION_ID:
		case DIGEST_TYPE:
		case DIGEST_PROVIDER:
		case DIGEST_ALGORITHM:
		case BLOB_DIGEST_ID:
		case BLOB_DIGEST_WITH_SESSION_ID:
		case BLOB_DIGEST_TYPE:
		case BLOB_DIGEST_PROVIDER:
		case BLOB_DIGEST_ALGORITHM:
		case MODULE_DOMAIN_NAME:
		case STRICT_MODULE_ACCESS:
		case TARGET_NAMESPACE_URI:
		case SOAP_VERSION:
		case SOAP_BINDING_STYLE:
		case ENABLE_REST_SUMMARY_PAGE:
		case THREAD_POOL_SIZE:
		case JOB_STORE_TYPE:
		case JOB_DATABASE:
		case JOB_SCHEMA:
		case JOB_TABLE_PREFIX:
		case CLUSTERED_JOB_STORE:
		case JOB_GROUP_NAME:
		case BACK_END_BASE_URL: 
		case CHECK_CREDENTIALS_ON_RESUME: {
			binding.enabler(DATA_SERVICE_ENABLER);
			//No break
		}
		case OUTPUT_PATH:
		case HTTP_PORT:
		case HTTPS_PORT:
		case MAX_UPLOAD_SIZE:
			binding.defaultValueProvider(
					buildStaticWebProjectRootDefaultProvider(attr, attributeName));
			break;
		default:
			break;
		}
		
		// ADMIN_PASSWORD needs two defaults at once, the password and its encrypt flag, so both
		// providers are added to one composite provider.
		switch (attr) {
			case ADMIN_PASSWORD: {
				DefaultProviders.CompositeWidgetLaunchBindingDefaultProvider compositeDefaultProvider = new DefaultProviders.CompositeWidgetLaunchBindingDefaultProvider();
				compositeDefaultProvider.add(buildStaticWebProjectRootDefaultProvider(attr, attributeName));
				compositeDefaultProvider.add(buildStaticWebProjectRootDefaultProvider(DeployLaunchAttribute.ADMIN_ENCRYPT_PASSWORD, 
						WebProjectPropertiesProvider.getModelAttributeName(DeployLaunchAttribute.ADMIN_ENCRYPT_PASSWORD, getBaseWebProjectNodeTag())));
				binding.defaultValueProvider(compositeDefaultProvider);	
				binding.enabler(DATA_SERVICE_ENABLER);
				break;
			}
			default:
		}
		
		return binding;
	}
	
	protected abstract String getBaseWebProjectNodeTag();
	
	/**
	 * Builds a default provider that reads the attribute from the web project root. For an
	 * enterprise context it reads from the web project node that the context references.
	 */
	private IWidgetLaunchBindingDefaultProvider buildStaticWebProjectRootDefaultProvider(ILaunchAttributeProvider attribute, String attributeName) {
		return new DefaultProviders.SingleWidgetLaunchBindingDefaultProvider(getWebProjectPropertiesProvider(), attribute, attributeName) {
			private final EnterpriseProjectContextBuilder fEnterpriseProjectContextBuilder = EnterpriseProjectContextBuilder.get(DeployLaunchAttribute.MODEL);
			@Override
			IWebProjectNode getWebProjectNode(IWebProjectNode webProjectRoot, ILaunchAttributeProviderContext context) {
				if (context==null) {
					IProject project = ModelTab.this.getWebProjectPropertiesProvider().getProject();
					if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature"))
						context = fEnterpriseProjectContextBuilder.build(project);
				}
				if (context instanceof IEnterpriseProjectContext) {
					return LaunchAttributeProviderContextManager.retrieveReferencedWebProjectNode(context, webProjectRoot);
				}
				return webProjectRoot;
			}
		};
	}

	/**
	 * Only MODEL_PROPERTIES gets custom content built by the subclass. Every other category is
	 * left to the superclass.
	 */
	@Override
	protected void addTabItem(CTabFolder folder, DeployLaunchAttribute cat, String data) {
		if (DeployLaunchAttribute.MODEL_PROPERTIES==cat) {
			CTabItem item = createTabItem(folder, cat, null);
			Composite area = (Composite)item.getControl();
			GridLayout gridLayout = (GridLayout)area.getLayout();
			// The layout is copied before the margins change, so the GridLayout object the item
			// came with is not modified. The copy removes the side margins and keeps a 5-pixel
			// left margin.
			gridLayout = GridLayoutFactory.copyLayout(gridLayout);
			gridLayout.marginWidth = 0;
			gridLayout.marginLeft = 5;
			area.setLayout(gridLayout);
			
			createPropertiesControl(area, cat, item);
			return;
		}
		super.addTabItem(folder, cat, data);
	}
	
	protected abstract void createPropertiesControl(Composite parent, DeployLaunchAttribute attr, CTabItem item);
	
	@Override
	public final Image getImage() {
		return DeployImage.CYDEREX.get();
	}
	
	/**
	 * Edits the module domain name through a dialog that starts from the current value and the
	 * project's default name.
	 */
	private final class ModuleDomainNameManager extends AbstractStringExternalEditorManager {
		private final IWidgetLaunchBindingEnabler enabler = new IWidgetLaunchBindingEnabler() {
			@Override
			public boolean isEnabled(ILaunchConfiguration conf, WidgetLaunchBinding<?> binding) {
				// Without a provider there is no project description to check, so the field stays
				// disabled.
				if(getWebProjectPropertiesProvider() == null) return false;
				return getWebProjectPropertiesProvider().hasModuleDomainNameAttributeElement();
			}
		};
		
		@Override
		protected String performString(String oldValue, ILaunchConfigurationTab2 tab) {
			String defaultValue="";
			if(getWebProjectPropertiesProvider() != null) {
				// A null default becomes the empty string so the dialog always receives a string.
				defaultValue = Strings.nullToEmpty(getWebProjectPropertiesProvider().getDefaultModuleDomainName());
			} 
			ModuleDomainNameDialog dialog = new ModuleDomainNameDialog(Displays.getDisplay().getActiveShell(), oldValue, defaultValue);
			// Cancelling keeps the old value. Otherwise the dialog's first result becomes the new
			// value.
			if (dialog.open()!=Dialog.OK) return oldValue;
			return (String) dialog.getFirstResult();
		}
	}

	/**
	 * Edits the output path in a dialog seeded with the current value, and holds back default
	 * values for business modeling projects.
	 */
	private final class OutputPathManager extends AbstractStringExternalEditorManager {
		@Override
		public void apply(ILaunchConfigurationWorkingCopy conf,
			ILaunchAttributeProvider attr, ExternalEditorLaunchBinding.IValue result, boolean defaultValue)
			throws CoreException {
			// Default-value writes are dropped for projects with the business modeling nature, so
			// their output path is stored only when a value is committed. Every other write goes
			// to the superclass.
			if (defaultValue && ProjectNatures.hasNature(conf.getFile().getProject(), "com.cyderex.bpm.businessmodelingnature")) {
				// Act only if we are asked to commit the value
				// or if the project has no BPM nature. 
				return;
			}
			// Call the super implementation
			super.apply(conf, attr, result, defaultValue);
		}

		@Override
		protected String performString(String oldValue, ILaunchConfigurationTab2 tab) {
			OutputPathDialog dialog = new OutputPathDialog(Displays.getDisplay().getActiveShell(), oldValue);
			if (dialog.open()!=Dialog.OK) return oldValue;
			return (String) dialog.getFirstResult();
		}
	}

	/**
	 * Stores SMTP server ids as a sorted, space-separated string and shows them as labels joined
	 * by |.
	 */
	private final class SMTPServerManager extends AbstractStringExternalEditorManager {
		@Override
		String computeText(final String value) {
			// Without a project there are no servers to look up, so the text is empty.
			if (getWebProjectPropertiesProvider().getProject()==null) return "";
			
			ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> smtpServers = getWebProjectPropertiesProvider().getSMTPServers(getWebProjectPropertiesProvider().getProject());
			List<String> labels = smtpServers.first.get();
			List<String> values = smtpServers.second.get();
			
			List<String> list = Lists.newArrayList();
			for (String idRef : Splitter.on(" ").omitEmptyStrings().split(value)) {
				int index = values.indexOf(idRef);
				if (index<0) {
					list.add("?"+idRef+"?");
				} else {
					list.add(labels.get(index));
				}
			}
			return Joiner.on("|").join(list);
		}
		
		@Override
		protected String performString(String oldValue, ILaunchConfigurationTab2 tab) {
			// The old ids become a set, used only to preselect the matching entries in the dialog.
			Set<String> oldIdRefs = Sets.newHashSet(Splitter.on(" ").omitEmptyStrings().split(oldValue));
			List<_Data> selectedElements = Lists.newArrayList();
			
			ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> smtpServers = getWebProjectPropertiesProvider().getSMTPServers(getWebProjectPropertiesProvider().getProject());
			List<String> labels = smtpServers.first.get();
			List<String> values = smtpServers.second.get();
			
			List<_Data> input = Lists.newArrayList();
			// Labels and values are parallel lists, and each pair becomes one entry. The _Data
			// constructor throws IllegalArgumentException for a null or empty label or id.
			for (int i = 0; i < labels.size(); i++) {
				final _Data data = new _Data(labels.get(i), values.get(i));
				input.add(data);
				if (oldIdRefs.contains(data.idRef)) selectedElements.add(data);
			}
			
			// Entries are shown sorted by label, ignoring case. The preselection list keeps its
			// original order, since it is matched by object rather than by position.
			Collections.sort(input, new Comparator<_Data>() {
				@Override
				public int compare(_Data o1, _Data o2) {
					return o1.label.compareToIgnoreCase(o2.label);
				}
			});
			
			// A single-selection list, so one server is stored per choice even though the stored
			// format allows several ids.
			final ElementListSelectionDialog dialog = new ElementListSelectionDialogBuilder()
				.shell(Displays.getDisplay().getActiveShell())
				.title("Select")
				.singleSelection()
				.items(input)
				.labelProvider(new LabelProvider() {
					@Override
					public String getText(Object element) {
						return ((_Data) element).label;
					}
					@Override
					public Image getImage(Object element) {
						return ((_Data) element).image;
					}
				})
				.build();
			
			dialog.setInitialSelections(selectedElements.toArray());
			
			if (dialog.open()!=Dialog.OK) return oldValue;
			
			// Duplicate ids are dropped and the rest are sorted, so the same selection always
			// stores the same string; choosing b then a stores a b.
			List<String> idRefs = Lists.newArrayList();
			for (Object selection : dialog.getResult()) {
				_Data data = (_Data) selection;
				if (!idRefs.contains(data.idRef)) idRefs.add(data.idRef);
			}
			Collections.sort(idRefs);
			return Joiner.on(" ").join(idRefs);
		}
		
		/**
		 * Pairs a label and an id with the database image. Its fields are read by the label
		 * provider and by the result loop.
		 */
		private final class _Data {
			final String label;
			final String idRef;
			final Image image = WebMLImages.DB.get();
			private _Data(String label, String value) {
				this.label = label;
				this.idRef = value;
				Preconditions.checkArgument(!Strings.isNullOrEmpty(label));
				Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
			}
		}
	}

	/**
	 * Uses the same id-to-label scheme as the SMTP manager, but for running profiles, and lets the
	 * user check several profiles.
	 */
	private final class RunningProfilesManager extends AbstractStringExternalEditorManager {
		@Override
		String computeText(final String value) {
			if (getWebProjectPropertiesProvider().getProject()==null) return "";
			
			// The labels and ids come from the provider's running profile pair, not from the
			// project passed in, as the other managers do.
			ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> runningProfiles = getWebProjectPropertiesProvider().getRunningProfiles();
			List<String> labels = runningProfiles.first.get();
			List<String> values = runningProfiles.second.get();
			
			List<String> list = Lists.newArrayList();
			for (String idRef : Splitter.on(" ").omitEmptyStrings().split(value)) {
				int index = values.indexOf(idRef);
				if (index<0) {
					list.add("?"+idRef+"?");
				} else {
					list.add(labels.get(index));
				}
			}
			return Joiner.on("|").join(list);
		}
		
		@Override
		protected String performString(String oldValue, ILaunchConfigurationTab2 tab) {
			Set<String> oldIdRefs = Sets.newHashSet(Splitter.on(" ").omitEmptyStrings().split(oldValue));
			List<_Data> selectedElements = Lists.newArrayList();
			
			ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> runningProfiles = getWebProjectPropertiesProvider().getRunningProfiles();
			List<String> labels = runningProfiles.first.get();
			List<String> values = runningProfiles.second.get();
			
			List<_Data> input = Lists.newArrayList();
			for (int i = 0; i < labels.size(); i++) {
				final _Data data = new _Data(labels.get(i), values.get(i));
				input.add(data);
				if (oldIdRefs.contains(data.idRef)) selectedElements.add(data);
			}
			
			Collections.sort(input, new Comparator<_Data>() {
				@Override
				public int compare(_Data o1, _Data o2) {
					return o1.label.compareToIgnoreCase(o2.label);
				}
			});
			
			// A checked list allows several profiles to be selected at once, unlike the
			// single-selection dialogs of the database and SMTP managers.
			final ListSelectionDialog dialog = new CheckedListSelectionDialogBuilder()
				.shell(Displays.getDisplay().getActiveShell())
				.title("Select")
				.items(input)
				.labelProvider(new LabelProvider() {
					@Override
					public String getText(Object element) {
						return ((_Data) element).label;
					}
					@Override
					public Image getImage(Object element) {
						return ((_Data) element).image;
					}
				})
				.build();
			
			dialog.setInitialSelections(selectedElements.toArray());
			
			if (dialog.open()!=Dialog.OK) return oldValue;
			
			// The checked entries are reduced to distinct, sorted ids joined by spaces, which is
			// the format computeText and RunningProfileValidator split again.
			List<String> idRefs = Lists.newArrayList();
			for (Object selection : dialog.getResult()) {
				_Data data = (_Data) selection;
				if (!idRefs.contains(data.idRef)) idRefs.add(data.idRef);
			}
			Collections.sort(idRefs);
			return Joiner.on(" ").join(idRefs);
		}
		
		private final class _Data {
			final String label;
			final String idRef;
			final Image image = WebMLImages.RUNNING_PROFILE.get();
			private _Data(String label, String value) {
				this.label = label;
				this.idRef = value;
				Preconditions.checkArgument(!Strings.isNullOrEmpty(label));
				Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
			}
		}
	}

	/**
	 * Checks THREAD_POOL_SIZE as an int.
	 */
	private static final class ThreadPoolSizeValidator extends AbstractAttributeValidator {
		ThreadPoolSizeValidator(DeployLaunchAttribute attr) {
			super(attr);
		}
		
		@Override
		public IStatus isValid(ILaunchAttributeProvider attribute, ILaunchConfiguration input) throws CoreException {
			String value = LaunchConfigurations.getString(attribute, input);
			// An empty value is accepted, so the size can be left unset.
			if (value.equals("")) return Status.OK_STATUS;
			
			try {
				// Values such as 8 or 0 pass and return null, and -1 gives an error status. Text
				// such as 8x, or a number beyond int range, ends in the NumberFormatException
				// branch.
				int intValue = Integer.parseInt(value);
				return intValue >= 0
					? null
					: Statuses.getErrorStatus(null, "The thread pool size value must be greater than 0", DeployUI.getDefault().getBundle());
			} catch (NumberFormatException e) {
				return Statuses.getErrorStatus(null, "The thread pool size must be an integer", DeployUI.getDefault().getBundle());
			}
		}
	}

	/**
	 * Picks one BPM engine database from the project's databases. It stores and displays ids in
	 * the same way as the SMTP manager.
	 */
	private final class DatabaseManager extends AbstractStringExternalEditorManager {
		@Override
		String computeText(final String value) {
			if (getWebProjectPropertiesProvider().getProject()==null) return "";
			
			ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> databases = getWebProjectPropertiesProvider().getDatabases(getWebProjectPropertiesProvider().getProject());
			List<String> labels = databases.first.get();
			List<String> values = databases.second.get();
			
			List<String> list = Lists.newArrayList();
			for (String idRef : Splitter.on(" ").omitEmptyStrings().split(value)) {
				int index = values.indexOf(idRef);
				if (index<0) {
					list.add("?"+idRef+"?");
				} else {
					list.add(labels.get(index));
				}
			}
			return Joiner.on("|").join(list);
		}
		
		@Override
		protected String performString(String oldValue, ILaunchConfigurationTab2 tab) {
			Set<String> oldIdRefs = Sets.newHashSet(Splitter.on(" ").omitEmptyStrings().split(oldValue));
			List<_Data> selectedElements = Lists.newArrayList();
			
			ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> databases = getWebProjectPropertiesProvider().getDatabases(getWebProjectPropertiesProvider().getProject());
			List<String> labels = databases.first.get();
			List<String> values = databases.second.get();
			
			List<_Data> input = Lists.newArrayList();
			for (int i = 0; i < labels.size(); i++) {
				final _Data data = new _Data(labels.get(i), values.get(i));
				input.add(data);
				if (oldIdRefs.contains(data.idRef)) selectedElements.add(data);
			}
			
			Collections.sort(input, new Comparator<_Data>() {
				@Override
				public int compare(_Data o1, _Data o2) {
					return o1.label.compareToIgnoreCase(o2.label);
				}
			});
			
			final ElementListSelectionDialog dialog = new ElementListSelectionDialogBuilder()
				.shell(Displays.getDisplay().getActiveShell())
				.title("Select")
				.singleSelection()
				.items(input)
				.labelProvider(new LabelProvider() {
					@Override
					public String getText(Object element) {
						return ((_Data) element).label;
					}
					@Override
					public Image getImage(Object element) {
						return ((_Data) element).image;
					}
				})
				.build();
			
			dialog.setInitialSelections(selectedElements.toArray());
			
			if (dialog.open()!=Dialog.OK) return oldValue;
			
			List<String> idRefs = Lists.newArrayList();
			for (Object selection : dialog.getResult()) {
				_Data data = (_Data) selection;
				if (!idRefs.contains(data.idRef)) idRefs.add(data.idRef);
			}
			Collections.sort(idRefs);
			return Joiner.on(" ").join(idRefs);
		}
		
		private final class _Data {
			final String label;
			final String idRef;
			final Image image = WebMLImages.DB.get();
			private _Data(String label, String value) {
				this.label = label;
				this.idRef = value;
				Preconditions.checkArgument(!Strings.isNullOrEmpty(label));
				Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
			}
		}
	}

	/**
	 * Checks that every stored running profile id still exists in the project.
	 */
	private static final class RunningProfileValidator extends AbstractAttributeValidator {
		private final Supplier<WebProjectPropertiesProvider> webProjectPropertiesProviderSupplier;
		
		RunningProfileValidator(DeployLaunchAttribute attr, Supplier<WebProjectPropertiesProvider> webProjectPropertiesProviderSupplier) {
			super(attr);
			this.webProjectPropertiesProviderSupplier = webProjectPropertiesProviderSupplier;
			// The supplier is required, because isValid reads the running profile list through it
			// at each validation.
			Preconditions.checkNotNull(this.webProjectPropertiesProviderSupplier);
		}

		@Override
		public IStatus isValid(ILaunchAttributeProvider attribute, ILaunchConfiguration input) throws CoreException {
			String value = LaunchConfigurations.getString(attribute, input);
			// An empty value means no profile is chosen, and it is accepted.
			if (value.equals("")) return Status.OK_STATUS;
			
			// The ids are read fresh at each validation. Any stored id missing from the current
			// profiles fails the whole value, so p1 p7 is rejected when only p1 is defined.
			Collection<String> avaiableRunningProfileIds = webProjectPropertiesProviderSupplier.get().getRunningProfiles().second.get();
			for (String idRef : Splitter.on(" ").omitEmptyStrings().split(value)) {
				if (!avaiableRunningProfileIds.contains(idRef)) {
					return Statuses.getErrorStatus(null, "Invalid current "+fAttribute, DeployUI.getDefault().getBundle());
				}
			}
			
			return null;
		}
	}

	
	/**
	 * Checks SESSION_TIMEOUT as a long.
	 */
	private static final class TimeoutValidator extends AbstractAttributeValidator {
		TimeoutValidator(DeployLaunchAttribute attr) {
			super(attr);
		}
		
		@Override
		public IStatus isValid(ILaunchAttributeProvider attribute, ILaunchConfiguration input) throws CoreException {
			String value = LaunchConfigurations.getString(attribute, input);
			// An empty value is accepted, so the timeout can be left unset.
			if (value.equals("")) return Status.OK_STATUS;
			
			try {
				// Parsing as long accepts values up to Long.MAX_VALUE. Negative numbers give one
				// error status, and text that does not parse, such as 30s, gives the other.
				long longValue = Long.parseLong(value);
				return longValue >= 0
					? null
					: Statuses.getErrorStatus(null, "The timeout value must be greater than 0", DeployUI.getDefault().getBundle());
			} catch (NumberFormatException e) {
				return Statuses.getErrorStatus(null, "The timeout value must be a long", DeployUI.getDefault().getBundle());
			}
		}
	}
}
