/*
 * Builds the launch tab where each provider of a web project (databases, cookie storage, SMTP, web
 * services, XSD, plugin-defined types) gets its settings edited per provider instance. A tree on
 * the left lists providers, and a stack of cards on the right holds one tab folder per provider
 * type. Building the cards fills staticAttributesByProviderType, which records the attributes each
 * type owns. A ProviderContext turns each of those attributes into an ExtendedLaunchAttribute
 * keyed by the provider id. Initialization copies project model values into these keys, apply
 * removes keys of vanished providers, and a tree selection swaps the active context before
 * re-initializing from the stored configuration.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.cloud.CloudServiceType;
import com.cyderex.cloud.model.ICloudService;
import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.dialogs.StackLayoutHelper;
import com.cyderex.commons.eclipse.ui.launching.AbstractLaunchConfigurationTab2;
import com.cyderex.commons.eclipse.ui.launching.ILaunchConfigurationTab2;
import com.cyderex.commons.eclipse.ui.launching.IWidgetLaunchBindingDefaultProvider;
import com.cyderex.commons.eclipse.ui.launching.IWidgetLaunchBindingEnabler;
import com.cyderex.commons.eclipse.ui.launching.WidgetLaunchBinding;
import com.cyderex.commons.eclipse.ui.launching.WidgetLaunchBindingEnablers;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.eclipse.cloud.core.CloudCore;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.deploy.core.ExtendedLaunchAttribute;
import com.cyderex.ide.deploy.core.OtherServiceLaunchAttributeProvider;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.ui.CloudPropertiesProvider;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;
import com.cyderex.ide.deploy.ui.widget.enablers.IExternalWidgetLaunchBindingEnabler;
import com.cyderex.ide.ui.dialogs.WorkspaceFileSelectionDialog;
import com.cyderex.ide.ui.properties.RealWorkspaceFilePropertyItem;
import com.cyderex.ide.ui.properties.WebServicesDescriptionFilePropertyItem;
import com.cyderex.ide.ui.properties.XSDFilePropertyItem;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IEnumItem;
import com.cyderex.ide.units.core.IEnumPluginProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IServiceDataProviderType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.core.LaunchConfigurationWorkingCopy;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

class ProvidersTab extends AbstractDeployTab2 implements
    ProvidersTreePart.IProvidersTreePartListener {

  /**
   * Wraps hasAttribute(DATABASE_CLOUD, "") in not(). The runtime connection widgets in addBinding
   * negate it once more, so for them it reduces to the plain hasAttribute check.
   */
  private static final IWidgetLaunchBindingEnabler HAS_DATABASE_CLOUD = WidgetLaunchBindingEnablers
      .not(WidgetLaunchBindingEnablers.hasAttribute(
          DeployLaunchAttribute.DATABASE_CLOUD, ""));
  /**
   * Same construction as HAS_DATABASE_CLOUD, but for DATABASE_JNDI_NAME. It is likewise negated
   * again wherever it is used below.
   */
  private static final IWidgetLaunchBindingEnabler HAS_DATABASE_RTX_JNDI_NAME = WidgetLaunchBindingEnablers
      .not(WidgetLaunchBindingEnablers.hasAttribute(
          DeployLaunchAttribute.DATABASE_JNDI_NAME, ""));

  /**
   * One shared manager per file kind serves every WSDL or XSD file field across tabs. Each manager
   * keeps only its immutable property item.
   */
  private static final WebServicesDescriptionFileManager WSDL_FILE_MANAGER = new WebServicesDescriptionFileManager();
  private static final XSDFileManager XSD_FILE_MANAGER = new XSDFileManager();

  /**
   * Context with no provider: ProviderContext.getAttribute returns null for every attribute. It is
   * used when nothing is selected, and for the properties tab parts of types other than the
   * selected one.
   */
  private final ProviderContext emptyProviderContext = new ProviderContext(
      null);

  private final ProvidersTreePart providersTreePart;
  private final CloudServiceType serviceType;
  private final ComponentsProjectType componentsProjectType;
  private ICloudService currentCloudService;
  private String currentCloudApplicationName;
  private StackLayoutHelper stackLayoutHelper;
  /**
   * Cards keyed by provider type id. The "" key holds a card with no tab folder, which
   * performApply falls back to when the selected type has no card.
   */
  private final Map<String, Composite> cardsByType = Maps.newHashMap();
  /**
   * Last configuration given to doAdditionalPreInitializeFrom. selectionChanged and
   * doAdditionalPrePerformDefault call initializeFrom again with it, so pre-initialization must
   * have run first.
   */
  private ILaunchConfiguration initializingConfiguration;
  /**
   * Static attributes owned by each provider type, filled by both addBinding overloads, addTabItem
   * and createCard while the cards are built. getUnchecked creates an empty mutable list on first
   * access, so callers add without checking presence. ProviderContext.getAttribute and
   * updateConfiguration read it back.
   */
  private final LoadingCache<String, Collection<ILaunchAttributeProvider>> staticAttributesByProviderType = CacheBuilder
      .newBuilder().build(
          new CacheLoader<String, Collection<ILaunchAttributeProvider>>() {
            @Override
            public Collection<ILaunchAttributeProvider> load(String providerType)
                throws Exception {
              return Lists.newArrayList();
            }
          });
  /**
   * Insertion order follows the providers passed to inputChanged. getAllAvailableContexts returns
   * the contexts in that same order.
   */
  private final Map<ProvidersTreePart.IProvider, ProviderContext> contextByProvider = new LinkedHashMap<ProvidersTreePart.IProvider, ProviderContext>();
  private ProvidersTreePart.IProvider fSelectedProvider;
  /**
   * A provider passes unless getStatus finds an error or warning for it. A null result counts as
   * valid, like an OK status.
   */
  private final Predicate<ProvidersTreePart.IProvider> providerValidator = new Predicate<ProvidersTreePart.IProvider>() {
    @Override
    public boolean apply(ProvidersTreePart.IProvider input) {
      IStatus status = getStatus(input);
      if (status == null || status.isOK()) {
        return true;
      }
      return false;
    }
  };
  /**
   * Keys of the seven provider property categories, collected in the constructor.
   */
  private final Set<String> providerPropertyAttributes = Sets.newHashSet();

  /**
   * Icons come from the service data provider type of the provider. Unknown types and providers
   * without a context (not yet delivered through inputChanged) get no image.
   */
  private final LabelProvider customLabelProvider = new LabelProvider() {

    @Override
    public Image getImage(Object element) {
      if (!(element instanceof ProvidersTreePart.IProvider)) {
        return null;
      }
      ProvidersTreePart.IProvider provider = (ProvidersTreePart.IProvider) element;
      String type = provider.getProviderType().getId();
      IServiceDataProviderType<?, ?, ?> serviceDataProviderType = getWebProjectPropertiesProvider()
          .getServiceDataProviderType(type, componentsProjectType);
      if (serviceDataProviderType == null) {
        return null;
      }
      ProviderContext context = contextByProvider.get(provider);
      if (context == null) {
        return null;
      }
      // The icon is chosen by the provider's "name" data, so providers of one type can show
      // different icons.
      return serviceDataProviderType.getIcon(provider.getData("name"));
    }
  };

  /**
   * Parallel to cloudDatabaseNames: index i of one list pairs with index i of the other. The
   * DATABASE_CLOUD combo reads both through Suppliers.ofInstance, so refilling them in place in
   * setCurrentCloudService changes its choices without rebuilding the widget.
   */
  private final List<String> cloudDatabaseIds = Lists.newArrayList();

  private final List<String> cloudDatabaseNames = Lists.newArrayList();

  /**
   * The tree part is built here but its controls come later in createControl. The provider type
   * parameter is handed to it directly.
   */
  ProvidersTab(WebProjectPropertiesProvider webProjectPropertiesProvider,
      CloudServiceType serviceType,
      @Nullable ComponentsProjectType componentsProjectType) {
    super(DeployLaunchAttribute.PROVIDERS, webProjectPropertiesProvider);
    this.serviceType = serviceType;
    providersTreePart = new ProvidersTreePart(this, providerValidator,
        customLabelProvider, componentsProjectType);
    // Registers the key of each provider properties category.
    providerPropertyAttributes
        .add(DeployLaunchAttribute.COOKIE_STORAGE_PROVIDER_PROPERTIES.getKey());
    providerPropertyAttributes
        .add(DeployLaunchAttribute.DATABASE_PROPERTIES.getKey());
    providerPropertyAttributes
        .add(DeployLaunchAttribute.OTHER_PROVIDER_PROPERTIES.getKey());
    providerPropertyAttributes
        .add(DeployLaunchAttribute.SMTP_SERVER_PROPERTIES.getKey());
    providerPropertyAttributes
        .add(DeployLaunchAttribute.WEB_SERVICE_PROPERTIES.getKey());
    providerPropertyAttributes
        .add(DeployLaunchAttribute.XSD_PROVIDER_PROPERTIES.getKey());
    providerPropertyAttributes
        .add(DeployLaunchAttribute.XSD_RESOURCE_PROPERTIES.getKey());
    this.componentsProjectType = componentsProjectType;
  }

  private final Map<String, PropertiesTabPart> propertiesTabParts = Maps
      .newHashMap();

  /**
   * At most one PropertiesTabPart per provider type. A second call for the same type fails the
   * checkState with IllegalStateException instead of replacing the part.
   */
  private PropertiesTabPart createPropertiesTabPart(Composite area,
      ILaunchAttributeProvider attrCategory, String providerType) {
    Preconditions.checkState(
        !propertiesTabParts.containsKey(providerType),
        "PropertiesTabPart already created for provider '%s' and attribute '%s'",
        providerType, attrCategory);
    PropertiesTabPart propertiesTabPart = new PropertiesTabPart(this,
        attrCategory);
    propertiesTabParts.put(providerType, propertiesTabPart);
    propertiesTabPart.createControl(area, this);
    return propertiesTabPart;
  }

  /**
   * Returns the first ERROR at once; otherwise the first WARNING seen; otherwise null. Null
   * entries and other severities are skipped. Example: [WARNING w1, null, ERROR e1] gives e1, and
   * [INFO i, WARNING w1, WARNING w2] gives w1.
   */
  private IStatus getStatus(ProvidersTreePart.IProvider provider) {
    ProviderContext providerContext = contextByProvider.get(provider);
    IStatus firstWarningStatus = null;
    for (IStatus status : getBinder().getComputedStatuses(providerContext)) {
      if (status == null) {
        continue;
      }
      if (status.getSeverity() == IStatus.ERROR) {
        return status;
      } else if (status.getSeverity() == IStatus.WARNING
          && firstWarningStatus == null) {
        firstWarningStatus = status;
      }
    }
    return firstWarningStatus;
  }

  /**
   * Lays out the tree on the left and a stack of cards on the right, then registers this tab as
   * the tree's selection listener. The provider type set mixes the six built-in ids, the
   * plugin-declared types and "", which makes one card per distinct type.
   */
  public void createControl(Composite parent) {
    Composite mainArea = createMainArea(parent);
    ImmutablePair<Composite, Composite> parents = Controls.createSplit(
        mainArea, false, 26, 0, 0);
    GridLayoutFactory.swtDefaults().spacing(0, 0).margins(0, 0)
        .extendedMargins(5, 2, 5, 5).applyTo(parents.first);
    GridLayoutFactory.swtDefaults().spacing(0, 0).margins(0, 0)
        .extendedMargins(2, 5, 5, 5).applyTo(parents.second);
    providersTreePart.createControl(parents.first);
    providersTreePart.addSelectionChangedListener(this);
    Composite rightPanel = parents.second;
    Set<String> providerTypes = Sets.newHashSet();
    providerTypes.add(ProvidersTreePart.COOKIE_STORAGE_PROVIDER.getId());
    providerTypes.add(ProvidersTreePart.DATABASE_TYPE.getId());
    providerTypes.add(ProvidersTreePart.SMTP_SERVER.getId());
    providerTypes.add(ProvidersTreePart.WEB_SERVICE.getId());
    providerTypes.add(ProvidersTreePart.XSD_PROVIDER.getId());
    providerTypes.add(ProvidersTreePart.XSD_RESOURCE.getId());
    for (String type : getWebProjectPropertiesProvider()
        .getServiceDataProviderTypes(false, componentsProjectType)) {
      providerTypes.add(type);
    }
    // The empty type gets a blank card, since createCard adds no tab folder for "".
    providerTypes.add("");
    List<Composite> cards = Lists.newArrayList();
    // createCard drives addTabFolder, which reaches addTabItem and addBinding. Attribute
    // registration per type therefore happens during this loop, once per tab instance.
    for (String providerType : providerTypes) {
      Composite newCard = createCard(rightPanel, providerType);
      GridLayoutFactory.swtDefaults().margins(0, 0)
          .extendedMargins(2, 5, 5, 5).applyTo(newCard);
      cardsByType.put(providerType, newCard);
      cards.add(newCard);
    }
    stackLayoutHelper = new StackLayoutHelper(cards.toArray(new Composite[0]));
    // Index 0 is whichever card the HashSet iterates first. performApply later turns to the card
    // that matches the selection.
    stackLayoutHelper.turnCard(0);
  }

  /**
   * Runs before the normal initialization. It refreshes the cloud database choices and seeds
   * per-provider attribute keys from the project model. Without a project root it keeps only the
   * configuration reference and returns.
   */
  @Override
  protected void doAdditionalPreInitializeFrom(ILaunchConfiguration configuration) {
    initializingConfiguration = configuration;
    WebProjectPropertiesProvider.IWebProjectNode projectRoot = getWebProjectPropertiesProvider()
        .getWebProjectRoot();
    if (projectRoot == null) {
      return;
    }
    try {
      ICloudService newCurrentCloudService = getCurrentService(serviceType,
          initializingConfiguration);
      String newCloudApplicationName = configuration.getAttribute(
          DeployLaunchAttribute.CLOUD_APPLICATION.getKey(), "");
      // Reloads the cloud database lists only when the service instance or the application name
      // differs from the cached pair. The service is compared by reference, which works because
      // getCurrentService returns instances from the shared cloud service list.
      if (currentCloudService != newCurrentCloudService
          || !newCloudApplicationName.equals(currentCloudApplicationName)) {
        setCurrentCloudService(
            newCurrentCloudService,
            configuration.getAttribute(
                DeployLaunchAttribute.CLOUD_APPLICATION.getKey(), ""));
      }
    } catch (Throwable e) {
      Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault()
          .getBundle());
    }
    providersTreePart.select(getWebProjectPropertiesProvider().getProject());
    // ServiceDataProvider nodes carry their own "type" attribute. Every other node kind below maps
    // to a fixed built-in type id, along with the tag used to resolve model attribute names.
    for (WebProjectPropertiesProvider.IWebProjectNode provider : projectRoot
        .getChildren("ServiceDataProvider")) {
      updateConfiguration(configuration, provider, provider.get("type"),
          "ServiceDataProvider");
    }
    for (WebProjectPropertiesProvider.IWebProjectNode cookieProvider : projectRoot
        .getChildren("CookieStorageProvider")) {
      updateConfiguration(configuration, cookieProvider,
          ProvidersTreePart.COOKIE_STORAGE_PROVIDER.getId(),
          "CookieStorageProvider");
    }
    for (WebProjectPropertiesProvider.IWebProjectNode database : projectRoot
        .getChildren("Database")) {
      updateConfiguration(configuration, database,
          ProvidersTreePart.DATABASE_TYPE.getId(),
          "Database");
    }
    for (WebProjectPropertiesProvider.IWebProjectNode smtpServer : projectRoot
        .getChildren("SMTPServer")) {
      updateConfiguration(configuration, smtpServer,
          ProvidersTreePart.SMTP_SERVER.getId(),
          "SMTPServer");
    }
    for (WebProjectPropertiesProvider.IWebProjectNode webService : projectRoot
        .getChildren("WebServiceProvider")) {
      updateConfiguration(configuration, webService,
          ProvidersTreePart.WEB_SERVICE.getId(),
          "WebServiceProvider");
    }
    for (WebProjectPropertiesProvider.IWebProjectNode xsdProvider : projectRoot
        .getChildren("XsdProvider")) {
      updateConfiguration(configuration, xsdProvider,
          ProvidersTreePart.XSD_PROVIDER.getId(),
          "XsdProvider");
    }
    for (WebProjectPropertiesProvider.IWebProjectNode xsdResource : projectRoot
        .getChildren("XsdResource")) {
      updateConfiguration(configuration, xsdResource,
          ProvidersTreePart.XSD_RESOURCE.getId(),
          "XsdResource");
    }
  }

  /*
   * Creates the provider specific attributes (first key token followed by .$id$) from the static attributes of the
   * provider type, taking the initial values from the project node.
   */
  private void updateConfiguration(ILaunchConfiguration configuration,
      WebProjectPropertiesProvider.IWebProjectNode node,
      String serviceDataProviderType, String tag) {
    // Nodes without an "id" are skipped entirely, since the per-provider key is built from that
    // id.
    String elementId = node.get("id");
    for (ILaunchAttributeProvider attribute : staticAttributesByProviderType
        .getUnchecked(Strings.nullToEmpty(serviceDataProviderType))) {
      try {
        if (elementId != null) {
          // Inserts the id after the first key segment. Example: key "a.b_c" with id "db1" gives
          // tokens ["a", "b_c"], then "a.$db1$", then the new key "a.$db1$.b_c". This is the
          // ".$id$." form that removeInvalidValues parses back.
          String[] tokens = Iterables.toArray(Splitter.on(".").split(attribute
              .getKey()), String.class);
          tokens[0] = tokens[0] + ".$" + elementId + "$";
          String newAttributeKey = Joiner.on(".").join(tokens);
          // Existing keys are left untouched, so values already in the configuration win over the
          // project. Only a LaunchConfigurationWorkingCopy can be written, so other configurations
          // add nothing.
          if (configuration.getAttributes().containsKey(newAttributeKey)
              || !(configuration instanceof LaunchConfigurationWorkingCopy)) {
            continue;
          }
          // The project attribute name is the part after the last underscore of the last key
          // segment, e.g. "b_c" gives "c".
          String[] attributeTokens = Iterables.toArray(Splitter.on("_").split(
              tokens[tokens.length - 1]), String.class);
          String attributeName = attributeTokens[attributeTokens.length - 1];
          // Falls back to the model attribute name derived from the attribute and tag when the
          // node has no or an empty value under the short name.
          String attributeValueFromPrj = Strings.isNullOrEmpty(node
              .get(attributeName)) ? node.get(WebProjectPropertiesProvider
              .getModelAttributeName(attribute, tag)) : node
              .get(attributeName);
          AbstractDeployTab.setAttributeValue(
              (LaunchConfigurationWorkingCopy) configuration,
              attributeValueFromPrj, attribute, newAttributeKey);
        }
      } catch (CoreException e) {
        Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault()
            .getBundle());
        continue;
      }
    }
  }

  /**
   * Every properties tab part must already exist through createControl. A CoreException becomes
   * the tab's error message and skips the parts not yet reached.
   */
  protected void doAdditionalInitializeFrom(ILaunchConfiguration configuration) {
    try {
      for (PropertiesTabPart propertiesTabPart : propertiesTabParts.values()) {
        Preconditions.checkState(propertiesTabPart.isCreated());
        propertiesTabPart.select(configuration);
      }
    } catch (CoreException e) {
      setErrorMessage(e.getStatus().getMessage());
    }
  }

  protected void doAdditionalPrePerformDefault(
      ILaunchConfigurationWorkingCopy configuration) {
    // Defaults must be computed against the configuration stored at pre-initialization. Any other
    // instance throws IllegalArgumentException; the same one is re-initialized before the defaults
    // are applied.
    Preconditions.checkArgument(initializingConfiguration == configuration);
    initializeFrom(initializingConfiguration);
  }

  protected void doAdditionalPerformDefault(
      ILaunchConfigurationWorkingCopy configuration,
      Iterable<ILaunchAttributeProviderContext> contexts) {
    // Each properties tab part writes its own defaults for the given provider contexts.
    for (PropertiesTabPart propertiesTabPart : propertiesTabParts.values()) {
      Preconditions.checkState(propertiesTabPart.isCreated());
      propertiesTabPart.performDefault(configuration, contexts);
    }
  }

  protected void doAdditionalPerformApply(
      ILaunchConfigurationWorkingCopy configuration) {
    // Stale per-provider keys are removed before the parts write their values, so only keys of
    // current providers remain.
    removeInvalidValues(configuration);
    Composite card = null;
    if (fSelectedProvider != null) {
      String type = fSelectedProvider.getProviderType().getId();
      card = cardsByType.get(type);
    }
    // Falls back to the blank card when nothing is selected or the selected type has no card of
    // its own.
    if (card == null) {
      card = cardsByType.get("");
    }
    stackLayoutHelper.turnCard(card);
    for (PropertiesTabPart propertiesTabPart : propertiesTabParts.values()) {
      Preconditions.checkState(propertiesTabPart.isCreated());
      propertiesTabPart.performApply(configuration);
    }
  }

  /**
   * Groups every attribute under this tab's category by the provider id token embedded in its
   * name, then deletes each group whose token matches no current provider. Names without a token
   * fall into the "" group. That group is kept only if computeExtendedIdToken returns "" for some
   * provider.
   */
  private void removeInvalidValues(
      ILaunchConfigurationWorkingCopy configuration) {
    // Local, per-call grouping. getUnchecked creates each group list on first use.
    final LoadingCache<String, Collection<String>> cache = CacheBuilder
        .newBuilder().build(new CacheLoader<String, Collection<String>>() {
          @Override
          public Collection<String> load(String providerType) throws Exception {
            return Lists.newArrayList();
          }
        });
    try {
      // findAttributeNames receives the category key followed by an escaped dot and any rest, so
      // only names under this category are considered.
      String categoryKey = ProvidersTab.this.getAttributeCategory().getKey();
      for (String attrName : LaunchConfigurations.findAttributeNames(
          categoryKey + "\\..*", configuration)) {
        String selectedProviderToken = null;
        // Example: "providers.$db1$.url" gives beginIndex 9, rest "db1$.url", tokenEnd 3 and
        // token "db1". Both checks are "> 0", so a marker at the very start or an empty id "$$"
        // leaves the token null.
        int beginIndex = attrName.indexOf(".$");
        if (beginIndex > 0) {
          String rest = attrName.substring(beginIndex + 2);
          final int tokenEnd = rest.indexOf("$.");
          if (tokenEnd > 0) {
            selectedProviderToken = rest.substring(0, tokenEnd);
          }
        }
        // A null token is grouped under "".
        cache.getUnchecked(Strings.nullToEmpty(selectedProviderToken)).add(
            attrName);
      }
    } catch (CoreException e) {
      // If listing the names fails, the groups collected so far are still used and nothing else is
      // removed.
      Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault()
          .getBundle());
    }
    // cache groups the attribute names by the provider id token they carry

    Collection<String> availableProviderIds = Sets.newHashSet();
    // Tokens are computed with the same helper used for per-provider keys, so they compare
    // directly with the parsed tokens.
    for (ProvidersTreePart.IProvider provider : contextByProvider.keySet()) {
      availableProviderIds.add(ExtendedLaunchAttribute
          .computeExtendedIdToken(provider.getId()));
    }
    Collection<String> attributeNamesToRemove = Sets.newHashSet();
    for (Map.Entry<String, Collection<String>> entry : cache.asMap().entrySet()) {
      if (!availableProviderIds.contains(entry.getKey())) {
        attributeNamesToRemove.addAll(entry.getValue());
      }
    }
    // Removal happens after grouping ends; the set also keeps each name from being removed twice.
    for (String attrName : attributeNamesToRemove) {
      configuration.removeAttribute(attrName);
    }
  }

  /**
   * Refreshing the tree re-runs providerValidator and the label provider, so tree icons follow the
   * current statuses. This tab adds no status of its own.
   */
  protected IStatus computeAdditionalStatus(ILaunchConfiguration configuration,
      Iterable<ILaunchAttributeProviderContext> contexts) {
    providersTreePart.refreshTree();
    return null;
  }

  /**
   * The data string is the provider type and must be non-blank. Four switches in a row pick the
   * widget kind, then enablers, then validators, then default value providers. A non-null widget
   * is finally registered as a static attribute of that type. Returning null registers nothing for
   * the attribute.
   */
  @Override
  WidgetLaunchBinding<?> addBinding(DeployLaunchAttribute attr,
      Composite parent, String data) {
    Preconditions.checkArgument(!Strings2.isBlank(data));
    String providerType = data;
    WidgetLaunchBinding<?> binding = null;
    WidgetLaunchBinding<?> widget = null;
    switch (attr) {
    case DATABASE_MAPPING_TYPE:
    case DATABASE_RUNTIME_TYPE:
      ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> dbTypes = getWebProjectPropertiesProvider()
          .getDatabaseTypes();
      widget = addComboField(parent, attr, dbTypes.first, dbTypes.second);
      break;
    case ENCRYPT_DATABASE_MAPPING_PASSWORD:
      // The encrypt flags get no widget of their own. They are edited through the password fields
      // that name them, and createCard registers some of them directly.
      return null;
    case DATABASE_MAPPING_PASSWORD:
      widget = addPasswordField(parent, attr,
          DeployLaunchAttribute.ENCRYPT_DATABASE_MAPPING_PASSWORD);
      break;
    case ENCRYPT_DATABASE_RUNTIME_PASSWORD:
    case ENCRYPT_SMTP_PASSWORD:
      return null;
    case SHOW_SQL_IN_CONSOLE:
    case READ_INDEXES:
    case READ_PROCEDURES:
    case DISABLE_VIEW_EXPORT_SUFFIX:
    case VALIDATE_CONNECTION:
    case IGNORE_SCHEMA:
    case SMTP_USE_SSL:
      widget = addBooleanField(parent, attr);
      break;
    // DATABASE_CLOUD exists only with a cloud service type and DATABASE_JNDI_NAME only without
    // one, so a database card shows exactly one of the two.
    case DATABASE_CLOUD:
      if (serviceType == null) {
        return null;
      }
      // Backed by the live cloud database lists, so the combo follows setCurrentCloudService
      // refills.
      ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> cloudDatabases = ImmutablePair
          .of(Suppliers.ofInstance(cloudDatabaseNames),
              Suppliers.ofInstance(cloudDatabaseIds));
      widget = addComboField(parent, attr, cloudDatabases.first,
          cloudDatabases.second);
      break;
    case DATABASE_JNDI_NAME:
      if (serviceType != null) {
        return null;
      }
      widget = addTextField(parent, attr);
      break;
    case TRANSACTION_ISOLATION:
      ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> transactionIsolations = getWebProjectPropertiesProvider()
          .getTransactionIsolations();
      widget = addComboField(parent, attr, transactionIsolations.first,
          transactionIsolations.second);
      break;
    case DATABASE_RUNTIME_PASSWORD:
      widget = addPasswordField(parent, attr,
          DeployLaunchAttribute.ENCRYPT_DATABASE_RUNTIME_PASSWORD);
      break;
    case SMTP_PASSWORD:
      widget = addPasswordField(parent, attr,
          DeployLaunchAttribute.ENCRYPT_SMTP_PASSWORD);
      break;
    case WEB_SERVICE_WSDL_FILE:
      widget = addExternalEditor(parent, attr, true, WSDL_FILE_MANAGER,
          WSDL_FILE_MANAGER);
      break;
    case XSD_RESOURCE_TYPE:
      ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> resourceType = getWebProjectPropertiesProvider()
          .getResourceType();
      widget = addComboField(parent, attr, resourceType.first,
          resourceType.second);
      break;
    case XSD_RESOURCE_FILE:
      widget = addExternalEditor(parent, attr, true, XSD_FILE_MANAGER,
          XSD_FILE_MANAGER);
      break;
    default: {
      widget = addTextField(parent, attr);
      break;
    }
    }
    // Runtime connection fields are enabled only while both HAS_ constants are false. Without a
    // cloud service type only the JNDI one is checked.
    switch (attr) {
    case CONNECTIONS:
    case VALIDATE_CONNECTION:
    case TRANSACTION_ISOLATION:
    case DATABASE_RUNTIME_TYPE:
    case DATABASE_RUNTIME_URL:
    case DATABASE_RUNTIME_USERNAME:
    case CONNECTION_PROVIDER:
      if (serviceType != null) {
        widget.enabler(WidgetLaunchBindingEnablers.and(new IWidgetLaunchBindingEnabler[] {
            WidgetLaunchBindingEnablers.not(HAS_DATABASE_CLOUD),
            WidgetLaunchBindingEnablers.not(HAS_DATABASE_RTX_JNDI_NAME) }));
      } else {
        widget.enabler(WidgetLaunchBindingEnablers.not(HAS_DATABASE_RTX_JNDI_NAME));
      }
      break;
    // The validation query additionally needs VALIDATE_CONNECTION set to true.
    case VALIDATION_QUERY:
      if (serviceType != null) {
        widget.enabler(WidgetLaunchBindingEnablers
            .and(new IWidgetLaunchBindingEnabler[] {
                WidgetLaunchBindingEnablers.hasAttribute(
                    DeployLaunchAttribute.VALIDATE_CONNECTION, true),
                WidgetLaunchBindingEnablers.not(HAS_DATABASE_CLOUD),
                WidgetLaunchBindingEnablers.not(HAS_DATABASE_RTX_JNDI_NAME) }));
      } else {
        widget.enabler(WidgetLaunchBindingEnablers
            .and(new IWidgetLaunchBindingEnabler[] {
                WidgetLaunchBindingEnablers.hasAttribute(
                    DeployLaunchAttribute.VALIDATE_CONNECTION, true),
                WidgetLaunchBindingEnablers.not(HAS_DATABASE_RTX_JNDI_NAME) }));
      }
      break;
    case DATABASE_RUNTIME_PASSWORD:
      widget.enabler(WidgetLaunchBindingEnablers.not(HAS_DATABASE_RTX_JNDI_NAME));
      break;
    case IGNORE_SCHEMA:
      if (serviceType != null) {
        widget.enabler(WidgetLaunchBindingEnablers.not(HAS_DATABASE_CLOUD));
      }
      break;
    case SMTP_URL:
    case SMTP_PORT:
    case SMTP_USE_SSL:
    case SMTP_USERNAME:
    case ENCRYPT_SMTP_PASSWORD:
    case SMTP_PASSWORD:
      // The SMTP connection fields stay enabled only while SMTP_JNDI_NAME equals "".
      widget.enabler(WidgetLaunchBindingEnablers.hasAttribute(
          DeployLaunchAttribute.SMTP_JNDI_NAME, ""));
      break;
    }
    switch (attr) {
    case CONNECTIONS:
      // Empty input passes. Non-integers fail in isValid, and the override rejects values up to
      // zero. Example: "0" gives "... must be greater than 0", "abc" gives "... must be an
      // integer", and "" gives no status.
      widget.validator(new IntegerAttributeValidator(attr) {
        @Override
        IStatus valuateIntegerValue(int integerValue) {
          if (integerValue <= 0) {
            return Statuses.getErrorStatus(null, label + " must be greater than 0",
                DeployUI.getDefault().getBundle());
          }
          return null;
        }
      });
      break;
    }
    // Defaults are read from the project node of the selected provider. The tag names the model
    // element used to derive the model attribute name for each group.
    switch (attr) {
    case DATABASE_MAPPING_TYPE:
    case DATABASE_MAPPING_URL:
    case DATABASE_MAPPING_USERNAME:
    case DEFAULT_SCHEMA:
    case SCHEMA_MASK:
    case TABLE_MASK:
    case SHOW_SQL_IN_CONSOLE:
    case READ_INDEXES:
    case READ_PROCEDURES:
    case TABLE_EXPORT_PREFIX:
    case VIEW_EXPORT_PREFIX:
    case DISABLE_VIEW_EXPORT_SUFFIX:
    case DATABASE_JNDI_NAME:
    case CONNECTIONS:
    case VALIDATE_CONNECTION:
    case VALIDATION_QUERY:
    case TRANSACTION_ISOLATION:
    case DATABASE_RUNTIME_TYPE:
    case DATABASE_RUNTIME_URL:
    case DATABASE_RUNTIME_USERNAME:
    case CONNECTION_PROVIDER:
    case IGNORE_SCHEMA:
      widget.defaultValueProvider(buildDefaultProvider(
          attr,
          WebProjectPropertiesProvider.getModelAttributeName(attr,
              "Database")));
      break;
    case DATABASE_MAPPING_PASSWORD:
      // A composite default so that the password and its encrypt flag are both taken from the
      // project together.
      DefaultProviders.CompositeWidgetLaunchBindingDefaultProvider mappingPswDefaultProvider = new DefaultProviders.CompositeWidgetLaunchBindingDefaultProvider();
      mappingPswDefaultProvider.add(buildDefaultProvider(
          attr,
          WebProjectPropertiesProvider.getModelAttributeName(attr,
              "Database")));
      mappingPswDefaultProvider
          .add(buildDefaultProvider(
              DeployLaunchAttribute.ENCRYPT_DATABASE_MAPPING_PASSWORD,
              WebProjectPropertiesProvider
                  .getModelAttributeName(
                      DeployLaunchAttribute.ENCRYPT_DATABASE_MAPPING_PASSWORD,
                      "Database")));
      widget.defaultValueProvider(mappingPswDefaultProvider);
      break;
    case COOKIE_STORAGE_PROVIDER_COOKIE_NAME:
    case COOKIE_STORAGE_PROVIDER_DOMAIN:
    case COOKIE_STORAGE_PROVIDER_TIMEOUT:
    case COOKIE_STORAGE_PROVIDER_ENCRYPTION_KEY:
      widget.defaultValueProvider(buildDefaultProvider(
          attr,
          WebProjectPropertiesProvider.getModelAttributeName(attr,
              "CookieStorageProvider")));
      break;
    case DATABASE_RUNTIME_PASSWORD:
      DefaultProviders.CompositeWidgetLaunchBindingDefaultProvider rtxPswDefaultProvider = new DefaultProviders.CompositeWidgetLaunchBindingDefaultProvider();
      rtxPswDefaultProvider.add(buildDefaultProvider(
          attr,
          WebProjectPropertiesProvider.getModelAttributeName(attr,
              "Database")));
      rtxPswDefaultProvider
          .add(buildDefaultProvider(
              DeployLaunchAttribute.ENCRYPT_DATABASE_RUNTIME_PASSWORD,
              WebProjectPropertiesProvider
                  .getModelAttributeName(
                      DeployLaunchAttribute.ENCRYPT_DATABASE_RUNTIME_PASSWORD,
                      "Database")));
      widget.defaultValueProvider(rtxPswDefaultProvider);
      break;
    case SMTP_JNDI_NAME:
    case SMTP_URL:
    case SMTP_PORT:
    case SMTP_USERNAME:
    case SMTP_FROM:
      widget.defaultValueProvider(buildDefaultProvider(attr,
          WebProjectPropertiesProvider.getModelAttributeName(attr,
              "SMTPServer")));
      break;
    case SMTP_PASSWORD:
      DefaultProviders.CompositeWidgetLaunchBindingDefaultProvider smtpPswDefaultProvider = new DefaultProviders.CompositeWidgetLaunchBindingDefaultProvider();
      smtpPswDefaultProvider.add(buildDefaultProvider(attr,
          WebProjectPropertiesProvider.getModelAttributeName(attr,
              "SMTPServer")));
      smtpPswDefaultProvider.add(buildDefaultProvider(
          DeployLaunchAttribute.ENCRYPT_SMTP_PASSWORD,
          WebProjectPropertiesProvider.getModelAttributeName(
              DeployLaunchAttribute.ENCRYPT_SMTP_PASSWORD,
              "SMTPServer")));
      widget.defaultValueProvider(smtpPswDefaultProvider);
      break;
    case WEB_SERVICE_WSDL_FILE:
    case WEB_SERVICE_WSDL_URI:
      widget.defaultValueProvider(buildDefaultProvider(attr,
          WebProjectPropertiesProvider.getModelAttributeName(attr,
              "WebServiceProvider")));
      break;
    case XSD_RESOURCE_TYPE:
    case XSD_RESOURCE_FILE:
    case XSD_RESOURCE_URI:
      widget.defaultValueProvider(buildDefaultProvider(attr,
          WebProjectPropertiesProvider.getModelAttributeName(attr,
              "XsdResource")));
      break;
    }
    // Each attribute may be registered once per provider type. A repeat throws
    // IllegalStateException before the list is touched.
    if (widget != null) {
      Preconditions.checkState(!staticAttributesByProviderType.getUnchecked(
          providerType).contains(attr),
          "%s already registered for provider type %s", attr, providerType);
      staticAttributesByProviderType.getUnchecked(providerType).add(attr);
    }
    return widget;
  }

  /**
   * Builds one widget for a plugin-declared property of a provider type and registers its
   * attribute, plus the optional encrypted flag attribute, for that type. The "name" attribute
   * gets no widget and no registration.
   */
  private void addBinding(IPluginProperty prop, Composite parent,
      String providerType, IServiceDataProviderType serviceDataProviderType) {
    Preconditions.checkNotNull(prop);
    WidgetLaunchBinding<?> binding = null;

    String attributeName = prop.get("attributeName");
    if ("name".equals(attributeName)) {
      return;
    }
    WidgetLaunchBinding<?> widget = null;
    IPluginProperty.IPropertyType propertyType = prop.getPropertyType();
    String label = prop.getLabel();
    OtherServiceLaunchAttributeProvider attr = OtherServiceLaunchAttributeProvider
        .get(providerType, attributeName, serviceDataProviderType);
    String cryptedAttributeName = prop.get("cryptedAttributeName");
    // A property naming a cryptedAttributeName gets a second attribute that holds its encrypt
    // flag.
    final OtherServiceLaunchAttributeProvider cryptedAttr = !Strings
        .isNullOrEmpty(cryptedAttributeName) ? OtherServiceLaunchAttributeProvider
        .get(providerType, cryptedAttributeName, serviceDataProviderType)
        : null;
    boolean enumAceptEmptyString = false;
    if (IComponentProperty.Type.BOOLEAN == propertyType) {
      widget = addBooleanField(parent, label, attr);
    } else if (IComponentProperty.Type.ENUM == propertyType) {
      List<String> labels = Lists.newArrayList();
      List<String> values = Lists.newArrayList();

      for (IEnumItem enumItem : ((IEnumPluginProperty<?>) prop).getItems()) {
        labels.add(enumItem.getLabel());
        String value = enumItem.getValue();
        values.add(value);
      }

      // When no item has the value "", a blank entry is put first so the combo can start empty.
      // Example: items A and B give labels ["", a, b] and values ["", A, B]. The validator added
      // below then reports "Missing <label>" while the blank entry is chosen.
      enumAceptEmptyString = values.contains("");
      if (!enumAceptEmptyString) {
        labels.add(0, "");
        values.add(0, "");
      }

      widget = addComboField(parent, label, attr,
          Suppliers.ofInstance(labels), Suppliers.ofInstance(values));

    } else if (IComponentProperty.Type.PASSWORD == propertyType) {
      // Only a password with an encrypt flag gets a password field with the "Encrypt Password"
      // toggle. Without one it falls back to a text field.
      if (cryptedAttr != null) {
        widget = addPasswordField(parent, "Encrypt Password", label, attr,
            cryptedAttr);
      } else {
        widget = addTextField(parent, label, attr);
      }
    } else if (IComponentProperty.Type.FILE == propertyType) {
      // A new manager per property, since each carries the file extension from that property.
      WorkspaceFileManager workspaceFileManager = new WorkspaceFileManager(
          prop);
      widget = addExternalEditor(parent, label, attr, true,
          workspaceFileManager, workspaceFileManager);
    } else {
      widget = addTextField(parent, label, attr);
    }
    // The enabler class name is read from the property under the fully qualified name of the
    // enabler interface.
    String externalWidgetLaunchBindingEnablerName = prop
        .get(IExternalWidgetLaunchBindingEnabler.class.getName());
    if (!Strings.isNullOrEmpty(externalWidgetLaunchBindingEnablerName)) {
      IExternalWidgetLaunchBindingEnabler enabler = buildExternalWidgetLaunchBindingEnabler(
          externalWidgetLaunchBindingEnablerName, prop);
      if (enabler != null) {
        // Adapts the external enabler to the binding enabler interface. A null from
        // buildExternalWidgetLaunchBindingEnabler leaves the widget without an enabler.
        widget.enabler(new IWidgetLaunchBindingEnabler() {
          public boolean isEnabled(ILaunchConfiguration conf,
              WidgetLaunchBinding<?> binding) {
            return enabler.isEnabled(conf, binding);
          }
        });
      }
    }
    if (IComponentProperty.Type.ENUM == propertyType && !enumAceptEmptyString) {
      widget.validator(new ProvidersAttributeValidator(attr) {

        @Override
        IStatus isValid(ILaunchAttributeProvider attr, ILaunchConfiguration conf)
            throws CoreException {
          if (Strings.isNullOrEmpty(LaunchConfigurations.getString(attr, conf))) {
            return Statuses.getErrorStatus(null, "Missing " + label,
                DeployUI.getDefault().getBundle());
          }
          return null;
        }
      });
    }
    // A password with an encrypt flag gets a composite default covering both attributes; a plain
    // password gets no default provider. Every other property gets a single default keyed by its
    // attribute name.
    if (IComponentProperty.Type.PASSWORD == propertyType) {
      if (cryptedAttr != null) {
        DefaultProviders.CompositeWidgetLaunchBindingDefaultProvider pswDefaultProvider = new DefaultProviders.CompositeWidgetLaunchBindingDefaultProvider();
        pswDefaultProvider.add(buildDefaultProvider(attr, attributeName));
        pswDefaultProvider.add(buildDefaultProvider(cryptedAttr,
            cryptedAttributeName));
        widget.defaultValueProvider(pswDefaultProvider);
      }
    } else {
      widget.defaultValueProvider(buildDefaultProvider(attr, attributeName));
    }
    // Both checks run after the widget has been configured. They guard the registration below,
    // which must not add a duplicate attribute for the type.
    Preconditions.checkNotNull(widget, "Unsupported property %s", prop);
    Preconditions.checkNotNull(attr);
    Preconditions.checkState(!staticAttributesByProviderType.getUnchecked(
        providerType).contains(attr),
        "%s already registered for provider type %s", attr, providerType);
    staticAttributesByProviderType.getUnchecked(providerType).add(attr);
    // The encrypt flag is registered too, so ProviderContext can map it to a per-provider key.
    if (cryptedAttr != null) {
      staticAttributesByProviderType.getUnchecked(providerType).add(
          cryptedAttr);
    }
  }

  /**
   * Loads the named class through the DeployUI bundle, creates it with its no-argument constructor
   * and initializes it with the property. Any exception is logged and yields null.
   */
  private IExternalWidgetLaunchBindingEnabler buildExternalWidgetLaunchBindingEnabler(
      String externalWidgetLaunchBindingEnablerName, IPluginProperty prop) {
    try {
      Class<IExternalWidgetLaunchBindingEnabler> clazz = (Class<IExternalWidgetLaunchBindingEnabler>) DeployUI
          .getDefault().getBundle().loadClass(externalWidgetLaunchBindingEnablerName);
      IExternalWidgetLaunchBindingEnabler enabler = clazz.newInstance();
      enabler.initialize(prop);
      return enabler;
    } catch (Exception e) {
      Logs.logError(e, DeployUI.getDefault().getBundle());
      return null;
    }
  }

  /**
   * Routes each category to its builder. With a cloud service type, database subcategories other
   * than RUNTIME and DATABASE_PROPERTIES get no tab. Properties categories get a
   * PropertiesTabPart, OTHER_PROVIDER_GENERAL gets bindings built from plugin properties, and the
   * rest go to the superclass.
   */
  @Override
  protected void addTabItem(CTabFolder folder, DeployLaunchAttribute cat,
      String providerType) {
    if ((serviceType != null)
        && (cat != null)
        && cat.parent == DeployLaunchAttribute.DATABASE_PROVIDER
        && (DeployLaunchAttribute.RUNTIME != cat)
        && (DeployLaunchAttribute.DATABASE_PROPERTIES != cat)) {
      return;
    }
    if (DeployLaunchAttribute.DATABASE_PROPERTIES == cat
        || DeployLaunchAttribute.COOKIE_STORAGE_PROVIDER_PROPERTIES == cat
        || DeployLaunchAttribute.SMTP_SERVER_PROPERTIES == cat
        || DeployLaunchAttribute.WEB_SERVICE_PROPERTIES == cat
        || DeployLaunchAttribute.XSD_PROVIDER_PROPERTIES == cat
        || DeployLaunchAttribute.XSD_RESOURCE_PROPERTIES == cat
        || DeployLaunchAttribute.OTHER_PROVIDER_PROPERTIES == cat) {
      CTabItem item = createTabItem(folder, cat, providerType);
      Composite area = (Composite) item.getControl();
      GridLayout gridLayout = (GridLayout) area.getLayout();
      // Works on a copy so the margin change affects only this area's layout object.
      gridLayout = GridLayoutFactory.copyLayout(gridLayout);
      gridLayout.marginWidth = 0;
      gridLayout.marginLeft = 5;
      area.setLayout(gridLayout);
      createPropertiesTabPart(area, cat, providerType);
      // The properties category itself is registered, so ProviderContext maps it for providers of
      // this type.
      staticAttributesByProviderType.getUnchecked(providerType).add(cat);
    } else if (DeployLaunchAttribute.OTHER_PROVIDER_GENERAL == cat) {
      CTabItem item = createTabItem(folder, cat, providerType);
      Composite area = (Composite) item.getControl();
      IServiceDataProviderType<?, ?, ?> serviceDataProviderType = getWebProjectPropertiesProvider()
          .getServiceDataProviderType(providerType, componentsProjectType);
      // One binding per plugin property declared by the provider type.
      for (IPluginProperty prop : serviceDataProviderType.getProperties()) {
        addBinding(prop, area, providerType, serviceDataProviderType);
      }
      return;
    } else {
      super.addTabItem(folder, cat, providerType);
    }
  }

  /**
   * Builds the card for one provider type. The "" type stays a blank composite. Unmatched
   * non-empty types are treated as plugin-defined and get the OTHER_PROVIDER folder.
   */
  private Composite createCard(Composite parent, String providerType) {
    Composite card = new Composite(parent, SWT.NULL);
    GridLayoutFactory.swtDefaults().margins(0, 0).extendedMargins(2, 5, 8, 5)
        .applyTo(card);
    if (!Strings.isNullOrEmpty(providerType)) {
      if (ProvidersTreePart.DATABASE_TYPE.getId().equals(providerType)) {
        addTabFolder(card, DeployLaunchAttribute.DATABASE_PROVIDER,
            providerType);
        // addBinding returns null for the encrypt flags, so they are registered here. For
        // databases this happens only without a cloud service type; for SMTP it always happens.
        if (serviceType == null) {
          staticAttributesByProviderType.getUnchecked(providerType).add(
              DeployLaunchAttribute.ENCRYPT_DATABASE_MAPPING_PASSWORD);
          staticAttributesByProviderType.getUnchecked(providerType).add(
              DeployLaunchAttribute.ENCRYPT_DATABASE_RUNTIME_PASSWORD);
        }
      } else if (ProvidersTreePart.COOKIE_STORAGE_PROVIDER.getId().equals(
          providerType)) {
        addTabFolder(card, DeployLaunchAttribute.COOKIE_STORAGE_PROVIDER,
            providerType);
      } else if (ProvidersTreePart.SMTP_SERVER.getId().equals(providerType)) {
        addTabFolder(card, DeployLaunchAttribute.SMTP_SERVER, providerType);
        staticAttributesByProviderType.getUnchecked(providerType).add(
            DeployLaunchAttribute.ENCRYPT_SMTP_PASSWORD);
      } else if (ProvidersTreePart.WEB_SERVICE.getId().equals(providerType)) {
        addTabFolder(card, DeployLaunchAttribute.WEB_SERVICE, providerType);
      } else if (ProvidersTreePart.XSD_PROVIDER.getId().equals(providerType)) {
        addTabFolder(card, DeployLaunchAttribute.XSD_PROVIDER, providerType);
      } else if (ProvidersTreePart.XSD_RESOURCE.getId().equals(providerType)) {
        addTabFolder(card, DeployLaunchAttribute.XSD_RESOURCE, providerType);
      } else {
        addTabFolder(card, DeployLaunchAttribute.OTHER_PROVIDER, providerType);
      }
    }
    return card;
  }

  /**
   * Makes the selected provider's context active for the tab's bindings. Only the properties tab
   * part of the selected type receives it; every other part gets the empty context. The stored
   * configuration is then re-initialized so widgets show that provider's values.
   */
  @Override
  public void selectionChanged(
      final ProvidersTreePart.IProvider selectedProvider) {
    fSelectedProvider = selectedProvider;
    ProviderContext context = getContext(selectedProvider);
    setContext(context);
    PropertiesTabPart selectedPropertiesTabPart = selectedProvider != null ? propertiesTabParts
        .get(selectedProvider.getProviderType().getId()) : null;
    for (PropertiesTabPart propertiesTabPart : propertiesTabParts.values()) {
      Preconditions.checkState(propertiesTabPart.isCreated());
      if (selectedPropertiesTabPart == propertiesTabPart) {
        propertiesTabPart.setContext(context);
      } else {
        propertiesTabPart.setContext(emptyProviderContext);
      }
    }
    initializeFrom(initializingConfiguration);
    updateLaunchConfigurationDialog();
    updateStatusImage();
  }

  /**
   * Null maps to the empty context. A provider not delivered through inputChanged fails
   * checkNotNull with NullPointerException.
   */
  private ProviderContext getContext(ProvidersTreePart.IProvider provider) {
    if (provider == null) {
      return emptyProviderContext;
    }
    ProviderContext context = contextByProvider.get(provider);
    Preconditions.checkNotNull(context,
        "Context not available for provider %s", provider);
    return context;
  }

  /**
   * Rebuilds every context from scratch, dropping contexts of providers no longer listed. A
   * provider appearing twice keeps the later context.
   */
  @Override
  public void inputChanged(Iterable<ProvidersTreePart.IProvider> providers) {
    contextByProvider.clear();
    for (ProvidersTreePart.IProvider provider : providers) {
      contextByProvider.put(provider, new ProviderContext(provider));
    }
  }

  protected List<? extends ILaunchAttributeProviderContext> getAllAvailableContexts(
      ILaunchConfiguration configuration) {
    return Lists.newArrayList(contextByProvider.values());
  }

  @Override
  public Image getImage() {
    return DeployImage.SERVICE_DATA_PROVIDERS.get();
  }

  /**
   * Resolves the service whose type and id both match the CLOUD_SERVICE attribute. It returns null
   * when the attribute is empty or no service matches.
   */
  private static final ICloudService getCurrentService(
      CloudServiceType serviceType, ILaunchConfiguration configuration)
      throws CoreException {
    final String serviceId = LaunchConfigurations.getString(
        DeployLaunchAttribute.CLOUD_SERVICE, configuration);
    if (Strings.isNullOrEmpty(serviceId)) {
      return null;
    }
    for (ICloudService service : CloudCore.getDefault().getCloudServices()
        .getCloudServiceList()) {
      if (service.getType() != serviceType) {
        continue;
      }
      if (serviceId.equals(service.getId())) {
        return service;
      }
    }
    return null;
  }

  /**
   * Resets both lists to the ("", "None") entry, then appends each valid cloud database. Null
   * entries, repeated ids and repeated names are logged and skipped, which keeps the lists
   * parallel. Example: (d1, "Main"), (d1, "Copy"), (d2, "Main") give ids ["", d1] and names
   * ["None", "Main"].
   */
  private void setCurrentCloudService(ICloudService newCurrentCloudService,
      String applicationName) {
    this.currentCloudService = newCurrentCloudService;
    this.currentCloudApplicationName = applicationName;
    this.cloudDatabaseIds.clear();
    this.cloudDatabaseNames.clear();
    this.cloudDatabaseIds.add("");
    this.cloudDatabaseNames.add("None");
    if (currentCloudService == null) {
      return;
    }
    for (CloudPropertiesProvider.CloudDatabaseInfo cloudDatabaseInfo : CloudPropertiesProvider
        .getAvailableCloudDatabaseInfo(currentCloudService.getId(),
            currentCloudApplicationName)) {
      if (cloudDatabaseInfo == null) {
        Logs.logWarning(
            null,
            "Invalid null "
                + CloudPropertiesProvider.CloudDatabaseInfo.class
                    .getSimpleName(),
            DeployUI.getDefault().getBundle());
        continue;
      }
      String id = cloudDatabaseInfo.id;
      if (cloudDatabaseIds.contains(id)) {
        Logs.logWarning(null,
            CloudPropertiesProvider.CloudDatabaseInfo.class.getSimpleName()
                + "[id=" + id + "] is already added", DeployUI.getDefault()
                .getBundle());
        continue;
      }
      String name = cloudDatabaseInfo.name;
      if (cloudDatabaseNames.contains(name)) {
        Logs.logWarning(null,
            CloudPropertiesProvider.CloudDatabaseInfo.class.getSimpleName()
                + "[name=" + name + "] is already added", DeployUI.getDefault()
                .getBundle());
        continue;
      }
      cloudDatabaseIds.add(id);
      cloudDatabaseNames.add(name);
    }
  }

  /**
   * The default comes from the project node whose id equals the selected provider's id, found
   * recursively from the project root. A null context gives no node. setNullToEmpty is applied to
   * the single provider before it is returned.
   */
  private IWidgetLaunchBindingDefaultProvider buildDefaultProvider(
      ILaunchAttributeProvider attribute, String attributeName) {
    DefaultProviders.SingleWidgetLaunchBindingDefaultProvider provider = new DefaultProviders.SingleWidgetLaunchBindingDefaultProvider(
        getWebProjectPropertiesProvider(), attribute, attributeName) {

      @Override
      WebProjectPropertiesProvider.IWebProjectNode getWebProjectNode(
          WebProjectPropertiesProvider.IWebProjectNode webProjectRoot,
          ILaunchAttributeProviderContext context) {
        if (context == null) {
          return null;
        }
        return webProjectRoot.getChildByIdRecursively(((ProviderContext) context).selectedProvider.getId());
      }
    };
    provider.setNullToEmpty();
    return provider;
  }

  /**
   * Context that also exposes which tree provider it stands for.
   */
  interface IProviderContext extends ILaunchAttributeProviderContext {

    ProvidersTreePart.IProvider getProvider();
  }

  /**
   * Inner class, so it reads the tab's staticAttributesByProviderType and attribute category.
   */
  private final class ProviderContext implements IProviderContext {

    public final ProvidersTreePart.IProvider selectedProvider;

    private ProviderContext(ProvidersTreePart.IProvider selectedProvider) {
      this.selectedProvider = selectedProvider;
    }

    /**
     * Maps a static attribute to the per-provider ExtendedLaunchAttribute built from the category,
     * the attribute and the provider id. This happens only if the provider's type registered that
     * attribute; otherwise it returns null, so widgets of other types bind to nothing.
     */
    @Override
    public ILaunchAttributeProvider getAttribute(
        ILaunchAttributeProvider staticAttribute) {
      if (selectedProvider == null) {
        return null;
      }
      String providerType = selectedProvider.getProviderType().getId();
      if (!staticAttributesByProviderType.getUnchecked(providerType).contains(
          staticAttribute)) {
        return null;
      }
      return new ExtendedLaunchAttribute(getAttributeCategory(),
          staticAttribute, selectedProvider.getId());
    }

    @Override
    public ProvidersTreePart.IProvider getProvider() {
      return selectedProvider;
    }

    @Override
    public String toString() {
      StringBuilder buffer = new StringBuilder();
      buffer.append(ProviderContext.class.getSimpleName()).append('.')
          .append(selectedProvider);
      return buffer.toString();
    }
  }

  /**
   * Any subclass validator sees a null attribute when there is no context. The method is final so
   * subclasses cannot bypass that check.
   */
  private static abstract class ProvidersAttributeValidator extends
      AbstractAttributeValidator {

    ProvidersAttributeValidator(ILaunchAttributeProvider attribute) {
      super(attribute);
    }

    @Override
    final ILaunchAttributeProvider getAttribute(
        ILaunchAttributeProviderContext context,
        ILaunchAttributeProvider attribute) {
      if (context == null) {
        return null;
      }
      return super.getAttribute(context, attribute);
    }

  }

  /**
   * Validates attributes that must hold an integer. The label used in error messages defaults to
   * the attribute's toString and must be non-empty.
   */
  private static class IntegerAttributeValidator extends
      ProvidersAttributeValidator {

    protected final String label;

    IntegerAttributeValidator(ILaunchAttributeProvider attribute) {
      this(attribute, attribute.toString());
    }

    IntegerAttributeValidator(ILaunchAttributeProvider attribute, String label) {
      super(attribute);
      this.label = label;
      Preconditions.checkArgument(!Strings.isNullOrEmpty(label));
    }

    /**
     * Empty values pass. A value Integer.parseInt rejects, such as "12a" or one beyond the int
     * range, gives an error. Anything else goes to valuateIntegerValue.
     */
    @Override
    final IStatus isValid(ILaunchAttributeProvider attr,
        ILaunchConfiguration conf) throws CoreException {
      String value = LaunchConfigurations.getString(attr, conf);
      if (Strings.isNullOrEmpty(value)) {
        return null;
      }
      int integerValue = 0;
      try {
        integerValue = Integer.parseInt(value);
      } catch (NumberFormatException e) {
        return Statuses.getErrorStatus(null, label + " must be an integer",
            DeployUI.getDefault().getBundle());
      }
      return valuateIntegerValue(integerValue);
    }

    /**
     * Hook for range checks; the base accepts every integer.
     */
    IStatus valuateIntegerValue(int integerValue) {
      return null;
    }
  }

  /**
   * Picks a workspace file through the property item's dialog. The previous value is kept when the
   * tab has no project or the dialog returns null.
   */
  private static abstract class AbstractRealWorkspaceFileManager extends
      AbstractStringExternalEditorManager {

    private final RealWorkspaceFilePropertyItem propertyItem;

    private AbstractRealWorkspaceFileManager(
        RealWorkspaceFilePropertyItem propertyItem) {
      this.propertyItem = propertyItem;
      Preconditions.checkNotNull(propertyItem);
    }

    @Override
    protected String performString(String oldValue, ILaunchConfigurationTab2 tab) {
      IProject currentProject = ((AbstractLaunchConfigurationTab2) tab).getProject();
      if (currentProject == null) {
        return oldValue;
      }
      String newValue = propertyItem.openDialog(Displays.getDisplay()
          .getActiveShell(), oldValue, currentProject, null, null);
      if (newValue == null) {
        return oldValue;
      }
      return newValue;
    }
  }

  private static class WebServicesDescriptionFileManager extends
      AbstractRealWorkspaceFileManager {

    public WebServicesDescriptionFileManager() {
      super(new WebServicesDescriptionFilePropertyItem("file", "File", 3));
    }
  }

  private static class XSDFileManager extends AbstractRealWorkspaceFileManager {

    public XSDFileManager() {
      super(new XSDFilePropertyItem("file", "File", 3));
    }
  }

  /**
   * Picks a file from the project's workspace for plugin FILE properties, filtered by the
   * property's "extension", which is trimmed and "" when absent.
   */
  private final static class WorkspaceFileManager extends
      AbstractStringExternalEditorManager {

    private final String extension;

    public WorkspaceFileManager(IPluginProperty prop) {
      extension = Strings.nullToEmpty(prop.get("extension")).trim();
    }

    @Override
    protected String performString(String oldValue, ILaunchConfigurationTab2 tab) {
      // The dialog is anchored on the project's "Model.wr" file and seeded with the current value.
      IFile file = ((AbstractDeployTab) tab).getWebProjectPropertiesProvider()
          .getProject().getFile("Model.wr");
      WorkspaceFileSelectionDialog.DialogResult path_file = WorkspaceFileSelectionDialog
          .chooseFileWithInitialValue(file, oldValue, extension, Displays
              .getDisplay().getActiveShell(), "Select a file", true, true,
              null, null, null, "File Selection", true, true);
      // A null result or null path keeps the old value; otherwise the path's string form is
      // returned.
      IPath path = path_file != null ? path_file.path : null;
      if (path != null) {
        return ObjectUtils.toString(path, "");
      }
      return oldValue;
    }
  }
}
