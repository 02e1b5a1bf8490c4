/*
 * Reads a web project's "Model.wr" file into a tree of WebProjectNode objects, together with the
 * sub project models and the "Model/DomainModel/Properties.wr" data model files when the project
 * has the enterprise nature. From that tree it serves the label and value lists that deploy launch
 * settings offer. setProject runs resetCache, which clears every cached list, parses the files,
 * hangs the nodes under webProjectRoot and then fills per-project suppliers for running profiles,
 * cookie storage providers, SMTP servers, web services, XSD providers and resources, custom
 * service providers and databases. The static tables map each launch attribute to its model
 * attribute name under a given element tag, in both directions, and record its value type.
 * Instance getters only return what the last reset built, so a project must be set first.
 */
package com.cyderex.ide.deploy.core;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.base.collect.LoadingCaches;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.core.operations.WebProjectClipboardHandler;
import com.cyderex.ide.core.operations.WebProjectUpdateStrategy;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IServiceDataProviderType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * The static members translate between launch attributes and model attribute names and need no
 * instance. The instance members hold one project's parsed tree and option lists, and all of them
 * are rebuilt together whenever setProject switches to a different project.
 */
public final class WebProjectPropertiesProvider {

  /**
   * A read-only view of one parsed model element: a tag, an id, a display label, string
   * attributes, and children grouped by tag.
   */
  public static interface IWebProjectNode {

    IProject getOwnerProject();

    String getTag();

    String getId();

    String getLabel();

    /**
     * In WebProjectNode an absent attribute yields an empty string rather than null, so callers
     * can compare the result without a null check.
     */
    String get(String attributeName);

    /**
     * In WebProjectNode the result is sorted by label ignoring case and cannot be modified.
     */
    List<IWebProjectNode> getChildren(String tag);

    /**
     * In WebProjectNode direct children are checked first and then their descendants, but only
     * children that carry a non-empty id are visited.
     */
    IWebProjectNode getChildByIdRecursively(String id);

    String asXML();
  }

  /**
   * Built from a dom4j Element. Attributes are copied once in the constructor and then adjusted
   * per tag. Children are attached only by the enclosing provider while resetCache runs, and each
   * tag must receive all its children before getChildren is first called for it.
   */
  private static final class WebProjectNode implements IWebProjectNode {

    /**
     * A null node compares as an empty label and so sorts first. Case is ignored, so "smtp" and
     * "SMTP" compare equal and keep their insertion order, because Collections.sort is stable.
     */
    private static final Comparator<IWebProjectNode> LABEL_COMPARATOR = new Comparator<IWebProjectNode>() {
      @Override
      public int compare(IWebProjectNode o1, IWebProjectNode o2) {
        String s1 = o1 != null ? o1.getLabel() : "";
        String s2 = o2 != null ? o2.getLabel() : "";
        return s1.compareToIgnoreCase(s2);
      }
    };

    /**
     * The project whose file the element was read from. Nodes built by addChildRecursively take
     * their parent's project, and resetCache groups its suppliers by this project's name.
     */
    private final IProject fOwnerProject;
    private final String fTag;
    private final String fId;
    private final String fLabel;
    /**
     * Never holds empty values, because set removes the key instead of storing null or "".
     */
    private final Map<String, String> attributesMap = Maps.newHashMap();
    /**
     * Children per tag in the order addChild received them; getChildren never exposes this list
     * directly.
     */
    private final Map<String, List<IWebProjectNode>> childrenMap = Maps.newHashMap();
    /**
     * Sorted, unmodifiable copies per tag, filled lazily by getChildren. Once a tag is present
     * here, addChild refuses further children with that tag, because the cached list would not
     * show them.
     */
    private final Map<String, List<IWebProjectNode>> childrenOrderedByLabelMap = Maps.newHashMap();
    /**
     * Only direct children with a non-empty id, unique per parent across all tags.
     * getChildByIdRecursively and asXML walk this map, so children without an id are invisible to
     * both.
     */
    private final Map<String, IWebProjectNode> childById = Maps.newHashMap();

    /**
     * Uses the element's own qualified name as the tag and always copies its attributes.
     */
    private WebProjectNode(final Element pElement, final String pLabel, final IProject pOwnerProject) {
      this(pElement.getQualifiedName(), pElement, pLabel, true, pOwnerProject);
    }

    /**
     * pTag may differ from the element's name, as for the "SubWebProject" nodes built from a sub
     * project's root element. With a null pElement the node has an empty id and no attributes. A
     * null pOwnerProject or pLabel throws NullPointerException.
     */
    private WebProjectNode(final String pTag, final Element pElement, final String pLabel, final boolean pCopyAttriburtes,
        final IProject pOwnerProject) {
      Preconditions.checkNotNull(pOwnerProject);
      this.fOwnerProject = pOwnerProject;
      // "db:Database" elements from data model files are stored under the tag "Database", which is
      // the tag getModelAttributes, the attribute tables and the database step of resetCache look
      // for.
      if ("db:Database".equals(pTag)) {
        this.fTag = "Database";
      }
      else {
        this.fTag = pTag;
      }
      if (pElement != null) {
        // When false, as for the root of an enterprise project, no element attributes are copied,
        // but the per-tag adjustments below still run.
        if (pCopyAttriburtes) {
          for (final Object obj : pElement.attributes()) {
            final Attribute attr = (Attribute) obj;
            this.set(attr.getQualifiedName(), Strings.nullToEmpty(attr.getStringValue()));
          }
        }

        if (this.fTag.equals("DeploymentTask")) {
          final String type = this.attributesMap.get(TYPE_ATTRIBUTE_NAME);
          // A DeploymentTask whose type reads "Generate Full Web Project" gets the id of
          // DeploymentTaskType.GENERATE_WEB_APPLICATION instead, so readers of the type compare
          // against that single value.
          if ("Generate Full Web Project".equals(type)) {
            this.set(TYPE_ATTRIBUTE_NAME, DeploymentTaskType.GENERATE_WEB_APPLICATION.id);
          }
        }
        else if (this.fTag.equals("WebProject")) {
          // the current running profile is taken from the RunningProfiles element
          final List<?> runningProfilesList = pElement.elements("RunningProfiles");
          // Only the first RunningProfiles element is read; a missing or empty current attribute
          // leaves runningProfile unset.
          if ((runningProfilesList != null) && !runningProfilesList.isEmpty()) {
            final Element runningProfiles = (Element) runningProfilesList.iterator().next();
            final String runningProfile = runningProfiles.attributeValue("current");
            if (!Strings.isNullOrEmpty(runningProfile)) {
              this.set("runningProfile", runningProfile);
            }
          }
        }
        else if (this.fTag.equals("DeploymentConfiguration")) {
          // currentRunningProfile is exposed as runningProfile
          final String runningProfile = this.attributesMap.remove("currentRunningProfile");
          // The old key is removed even when its value is empty, so a DeploymentConfiguration node
          // never keeps currentRunningProfile.
          if (!Strings.isNullOrEmpty(runningProfile)) {
            this.set("runningProfile", runningProfile);
          }
        }
        else if (this.fTag.equals("SubWebProject")) {
          // Because set drops empty values, this removes any outputPath copied from the sub
          // project's root, and get("outputPath") then returns "".
          this.set("outputPath", "");
        }

        // A missing id attribute gives "", and such a node is not entered in its parent's
        // childById map.
        this.fId = pElement.attributeValue("id", "");
      }
      else {
        this.fId = "";
      }
      this.fLabel = pLabel;
      // The check reads the stored label through the getter, so a null pLabel fails here after
      // every other field has been set.
      Preconditions.checkNotNull(this.getLabel());
    }

    @Override
    public IProject getOwnerProject() {
      return this.fOwnerProject;
    }

    @Override
    public String getTag() {
      return this.fTag;
    }

    @Override
    public String getId() {
      return this.fId;
    }

    @Override
    public String getLabel() {
      return this.fLabel;
    }

    /**
     * A null or empty value removes the attribute. For example, set("runningProfile", "dev")
     * followed by set("runningProfile", "") leaves get("runningProfile") returning "".
     */
    public void set(final String pAttributeName, final String pValue) {
      if (Strings.isNullOrEmpty(pValue)) {
        this.attributesMap.remove(pAttributeName);
      }
      else {
        this.attributesMap.put(pAttributeName, pValue);
      }
    }

    @Override
    public String get(final String pAttributeName) {
      // A null name is looked up as "", and a missing key gives "".
      return Strings.nullToEmpty(this.attributesMap.get(Strings.nullToEmpty(pAttributeName)));
    }

    /**
     * The checks run in this order. IllegalStateException comes first once getChildren has cached
     * the tag. IllegalArgumentException comes next for a non-empty id already used by any child of
     * this node, whatever its tag. IllegalStateException comes last when the same instance is
     * added twice. During resetCache any of these ends the parse through its outer catch, leaving
     * the tree partly built.
     */
    private void addChild(final IWebProjectNode pChild) {
      Preconditions.checkNotNull(pChild);
      final String tag = pChild.getTag();
      Preconditions.checkState(!this.childrenOrderedByLabelMap.containsKey(tag));
      final String childId = pChild.getId();
      if (!Strings.isNullOrEmpty(childId)) {
        Preconditions.checkArgument(!this.childById.containsKey(childId));
        this.childById.put(childId, pChild);
      }
      List<IWebProjectNode> children = this.childrenMap.get(tag);
      if (children == null) {
        children = Lists.newArrayList();
        this.childrenMap.put(tag, children);
      }
      else {
        Preconditions.checkState(!children.contains(pChild));
      }
      children.add(pChild);
    }

    @Override
    public List<IWebProjectNode> getChildren(final String pTag) {
      List<IWebProjectNode> children = this.childrenOrderedByLabelMap.get(pTag);
      if (children == null) {
        children = this.computeChildren(pTag);
        Preconditions.checkNotNull(children);
        this.childrenOrderedByLabelMap.put(pTag, children);
      }
      return children;
    }

    private List<IWebProjectNode> computeChildren(final String pTag) {
      // A null, empty or unknown tag gives an immutable empty list. Otherwise the children are
      // copied before sorting, so childrenMap keeps its insertion order.
      List<IWebProjectNode> children = null;
      if (!Strings.isNullOrEmpty(pTag)) {
        children = this.childrenMap.get(pTag);
      }
      if (children == null) {
        return Collections.<IWebProjectNode> emptyList();
      }
      children = Lists.newArrayList(children);
      Collections.sort(children, LABEL_COMPARATOR);
      return Collections.unmodifiableList(children);
    }

    @Override
    public IWebProjectNode getChildByIdRecursively(final String pId) {
      // A null id returns null. Direct children win over deeper matches. Between two subtrees the
      // search follows childById's hash order depth first, so when an id repeats in two sibling
      // subtrees, which node is returned is not fixed.
      if (pId == null) return null;
      IWebProjectNode child = this.childById.get(pId);
      if (child != null) return child;
      for (final IWebProjectNode child2 : this.childById.values()) {
        child = child2.getChildByIdRecursively(pId);
        if (child != null) return child;
      }
      return null;
    }

    @Override
    public final String asXML() {
      final StringBuilder sb = new StringBuilder(new StringBuilder().append('<').append(this.getTag()).append(' ').toString());
      sb.append(new StringBuilder().append("id=\"").append(this.getId()).append("\" ").toString());
      sb.append(new StringBuilder().append("label=\"").append(this.getLabel()).append("\" ").toString());
      final List<String> attrNames = Lists.newArrayList(this.attributesMap.keySet());
      // id and label were already written from the fields, so any copies in the attribute map are
      // removed to keep them from appearing twice.
      attrNames.remove("id");
      attrNames.remove("label");
      Collections.sort(attrNames);
      for (final String attrName : attrNames) {
        final String attrValue = this.attributesMap.get(attrName);
        if (!Strings.isNullOrEmpty(attrValue)) {
          sb.append(new StringBuilder().append(attrName).append("=\"").append(attrValue).append("\" ").toString());
        }
      }
      sb.append(">\n");
      // Children follow childById's hash order, not label order, so the output order of siblings
      // is not stable across runs.
      final List<String> childIds = Lists.newArrayList(this.childById.keySet());
      for (final String childId : childIds) {
        sb.append(new StringBuilder().append(this.childById.get(childId).asXML()).append('\n').toString());
      }
      sb.append(new StringBuilder().append("</").append(this.getTag()).append(">").toString());
      return sb.toString();
    }

  }

  public static final String ID_TASK_PREFIX = ".task";
  /**
   * The attribute read to normalize DeploymentTask types, to choose the label of
   * ServiceDataProvider elements, and to group custom providers by type.
   */
  public static final String TYPE_ATTRIBUTE_NAME = "type";

  // Native map
  private static final Map<ILaunchAttributeProvider, String> WEB_PROJECT_ATTRIBUTES_MAP;
  /**
   * Model attribute name to launch attribute for "WebProject" elements; getLaunchAttribute and
   * getModelAttributes use it.
   */
  private static final Map<String, ILaunchAttributeProvider> WEB_PROJECT_ATTRIBUTES_MAP_INV;
  /**
   * Attributes that every sub web project shares. getModelAttributeNameByContext uses this table
   * for "SubWebProject" only when no context is given.
   */
  private static final Map<ILaunchAttributeProvider, String> EP_WEB_PROJECT_ATTRIBUTES_MAP;
  /**
   * Extra attributes used for a "SubWebProject" whose context carries the enterprise nature.
   */
  private static final Map<ILaunchAttributeProvider, String> ONLY_EP_WEB_PROJECT_ATTRIBUTES_MAP;
  /**
   * Extra attributes used for a "SubWebProject" whose context carries the web model, module or
   * wrproject nature.
   */
  private static final Map<ILaunchAttributeProvider, String> ONLY_WMP_WEB_PROJECT_ATTRIBUTES_MAP;
  /**
   * The union of the three sub project tables, used by the context-free lookups for
   * "SubWebProject".
   */
  private static final Map<ILaunchAttributeProvider, String> ALL_EP_WEB_PROJECT_ATTRIBUTES_MAP;
  private static final Map<String, ILaunchAttributeProvider> ALL_EP_WEB_PROJECT_ATTRIBUTES_MAP_INV;

  private static final Map<ILaunchAttributeProvider, String> COOKIE_STORAGE_PROVIDER_ATTRIBUTES_MAP;
  private static final Map<String, ILaunchAttributeProvider> COOKIE_STORAGE_PROVIDER_ATTRIBUTES_MAP_INV;

  private static final Map<ILaunchAttributeProvider, String> DATA_BASE_ATTRIBUTES_MAP;
  private static final Map<String, ILaunchAttributeProvider> DATA_BASE_ATTRIBUTES_MAP_INV;

  private static final Map<ILaunchAttributeProvider, String> SMTP_SERVER_ATTRIBUTES_MAP;
  private static final Map<String, ILaunchAttributeProvider> SMTP_SERVER_ATTRIBUTES_MAP_INV;

  private static final Map<ILaunchAttributeProvider, String> WEB_SERVICE_ATTRIBUTES_MAP;
  private static final Map<String, ILaunchAttributeProvider> WEB_SERVICE_ATTRIBUTES_MAP_INV;

  private static final Map<ILaunchAttributeProvider, String> XSD_RESOURCE_ATTRIBUTES_MAP;
  private static final Map<String, ILaunchAttributeProvider> XSD_RESOURCE_ATTRIBUTES_MAP_INV;

  /**
   * Value class, String or Boolean, of every attribute registered in any table. All tables share
   * it, so an attribute registered in several tables keeps the type of its last registration.
   */
  private static final Map<ILaunchAttributeProvider, Class<?>> NATIVE_LAUNCH_ATTRIBUTES_TYPES;

  // Custom attributes have no required specially registration
  static {
    // typeMap collects types across every block below, while each block builds and publishes its
    // own BiMap.
    final Map<ILaunchAttributeProvider, Class<?>> typeMap = Maps.newHashMap();
    {
      // HashBiMap refuses a model attribute name that is already bound to a different launch
      // attribute, so names must be unique within a block. A clash throws IllegalArgumentException
      // while the class initializes.
      @SuppressWarnings("unchecked")
      BiMap<ILaunchAttributeProvider, String> map = HashBiMap.create();

      // Names with the "db:" prefix match qualified attribute names, which is how WebProjectNode
      // stores copied attributes.
      register(map, DeployLaunchAttribute.BPM_ENGINE_DATABASE, "db:database", typeMap, String.class);
      register(map, DeployLaunchAttribute.BPM_ENGINE_SCHEMA, "db:schema", typeMap, String.class);
      register(map, DeployLaunchAttribute.BPM_ENGINE_TABLE_PREFIX, "db:tablePrefix", typeMap, String.class);
      register(map, DeployLaunchAttribute.BPM_ENGINE_SMTP_SERVER, "mailProvider", typeMap, String.class);

      register(map, DeployLaunchAttribute.OUTPUT_PATH, "outputPath", typeMap, String.class);
      register(map, DeployLaunchAttribute.HTTP_PORT, "httpPort", typeMap, String.class);
      register(map, DeployLaunchAttribute.HTTPS_PORT, "httpsPort", typeMap, String.class);

      register(map, DeployLaunchAttribute.DEFAULT_APPLICATION_ENCODING, "defaultApplicationEncoding", typeMap, String.class);
      register(map, DeployLaunchAttribute.DEFAULT_SERVER_ENCODING, "defaultServerEncoding", typeMap, String.class);

      register(map, DeployLaunchAttribute.SERVER_NAME, "serverName", typeMap, String.class);
      register(map, DeployLaunchAttribute.USE_ABSOLUTE_URL, "useAbsoluteURL", typeMap, Boolean.class);
      register(map, DeployLaunchAttribute.USE_DEFAULT_URL_ENCODING, "useDefaultURLEncoding", typeMap, Boolean.class);

      register(map, DeployLaunchAttribute.SESSION_TIMEOUT, "sessionTimeout", typeMap, String.class);
      register(map, DeployLaunchAttribute.MAX_UPLOAD_SIZE, "maxUploadFileSize", typeMap, String.class);
      register(map, DeployLaunchAttribute.DEFAULT_COOKIE_TIMEOUT, "defaultCookieTimeout", typeMap, String.class);

      register(map, DeployLaunchAttribute.RESOURCE_SERVLET_PATH, "resourceServletPath", typeMap, String.class);
      register(map, DeployLaunchAttribute.BROWSER_INTEGRATION, "enableBrowserIntegration", typeMap, Boolean.class);
      register(map, DeployLaunchAttribute.INSPECT_ELEMENTS, "enableInspectElements", typeMap, Boolean.class);
      register(map, DeployLaunchAttribute.PROTECT_URL, "protectURL", typeMap, Boolean.class);
      register(map, DeployLaunchAttribute.PROTECT_BLOB, "protectBLOB", typeMap, Boolean.class);

      register(map, DeployLaunchAttribute.DIGEST_ID, "digestId", typeMap, String.class);
      register(map, DeployLaunchAttribute.DIGEST_WITH_SESSION_ID, "digestWithSessionId", typeMap, Boolean.class);
      register(map, DeployLaunchAttribute.DIGEST_TYPE, "digestType", typeMap, String.class);
      register(map, DeployLaunchAttribute.DIGEST_PROVIDER, "digestProviderClass", typeMap, String.class);
      register(map, DeployLaunchAttribute.DIGEST_ALGORITHM, "digestAlgorithm", typeMap, String.class);

      register(map, DeployLaunchAttribute.MODULE_DOMAIN_NAME, "moduleDomainName", typeMap, String.class);
      register(map, DeployLaunchAttribute.STRICT_MODULE_ACCESS, "strictModuleAccess", typeMap, Boolean.class);

      register(map, DeployLaunchAttribute.ENABLE_ADMIN_AREA, "adminArea", typeMap, Boolean.class);
      register(map, DeployLaunchAttribute.ADMIN_PATH, "adminPath", typeMap, String.class);
      register(map, DeployLaunchAttribute.ADMIN_USERNAME, "adminUser", typeMap, String.class);
      register(map, DeployLaunchAttribute.THREAD_POOL_SIZE, "threadPoolSize", typeMap, String.class);

      register(map, DeployLaunchAttribute.TARGET_NAMESPACE_URI, "wsTnsUri", typeMap, String.class);
      register(map, DeployLaunchAttribute.SOAP_VERSION, "wsSoapVersion", typeMap, String.class);
      register(map, DeployLaunchAttribute.SOAP_BINDING_STYLE, "wsSoapBindingStyle", typeMap, String.class);
      register(map, DeployLaunchAttribute.ENABLE_REST_SUMMARY_PAGE, "wsEnableRestSummaryPage", typeMap, Boolean.class);

      register(map, DeployLaunchAttribute.JOB_STORE_TYPE, "jobStoreType", typeMap, String.class);
      register(map, DeployLaunchAttribute.JOB_DATABASE, "db:jobDatabase", typeMap, String.class);
      register(map, DeployLaunchAttribute.JOB_SCHEMA, "db:jobSchema", typeMap, String.class);
      register(map, DeployLaunchAttribute.JOB_TABLE_PREFIX, "db:jobTablePrefix", typeMap, String.class);
      register(map, DeployLaunchAttribute.CLUSTERED_JOB_STORE, "db:clusteredJobStore", typeMap, Boolean.class);
      register(map, DeployLaunchAttribute.JOB_GROUP_NAME, "jobGroupName", typeMap, String.class);

      register(map, DeployLaunchAttribute.ADMIN_PASSWORD, "adminPassword", typeMap, String.class);
      register(map, DeployLaunchAttribute.ADMIN_ENCRYPT_PASSWORD, "adminCryptedPassword", typeMap, Boolean.class);

      register(map, DeployLaunchAttribute.RUNNING_PROFILE, "runningProfile", typeMap, String.class);

      // These three names come from WebProjectClipboardHandler properties rather than literals, so
      // this table follows whatever attribute names those properties declare.
      register(map, DeployLaunchAttribute.APP_NAME, WebProjectClipboardHandler.APP_NAME_PROPERTY.getAttributeName(), typeMap, String.class);
      register(map, DeployLaunchAttribute.BACK_END_BASE_URL, WebProjectClipboardHandler.BACK_END_BASE_URL_PROPERTY.getAttributeName(), typeMap,
          String.class);
      register(map, DeployLaunchAttribute.CHECK_CREDENTIALS_ON_RESUME,
          WebProjectClipboardHandler.CHECK_CREDENTIALS_ON_RESUME_PROPERTY.getAttributeName(), typeMap, Boolean.class);

      // The table is published read-only. The inverse is a view of the same BiMap, so both
      // directions stay in step.
      WEB_PROJECT_ATTRIBUTES_MAP = Collections.unmodifiableMap(map);
      WEB_PROJECT_ATTRIBUTES_MAP_INV = Collections.unmodifiableMap((Map<String, ILaunchAttributeProvider>) map.inverse());
    }

    {
      // EP_WEB_PROJECT_ATTRIBUTES_MAP
      @SuppressWarnings("unchecked")
      BiMap<ILaunchAttributeProvider, String> map = HashBiMap.create();

      register(map, DeployLaunchAttribute.OUTPUT_PATH, "outputPath", typeMap, String.class);
      register(map, DeployLaunchAttribute.HTTP_PORT, "httpPort", typeMap, String.class);
      register(map, DeployLaunchAttribute.HTTPS_PORT, "httpsPort", typeMap, String.class);

      register(map, DeployLaunchAttribute.DEFAULT_APPLICATION_ENCODING, "defaultApplicationEncoding", typeMap, String.class);
      register(map, DeployLaunchAttribute.DEFAULT_SERVER_ENCODING, "defaultServerEncoding", typeMap, String.class);

      register(map, DeployLaunchAttribute.SERVER_NAME, "serverName", typeMap, String.class);
      register(map, DeployLaunchAttribute.USE_ABSOLUTE_URL, "useAbsoluteURL", typeMap, Boolean.class);
      register(map, DeployLaunchAttribute.USE_DEFAULT_URL_ENCODING, "useDefaultURLEncoding", typeMap, Boolean.class);

      register(map, DeployLaunchAttribute.SESSION_TIMEOUT, "sessionTimeout", typeMap, String.class);
      register(map, DeployLaunchAttribute.DEFAULT_COOKIE_TIMEOUT, "defaultCookieTimeout", typeMap, String.class);
      register(map, DeployLaunchAttribute.MAX_UPLOAD_SIZE, "maxUploadFileSize", typeMap, String.class);

      register(map, DeployLaunchAttribute.RESOURCE_SERVLET_PATH, "resourceServletPath", typeMap, String.class);
      register(map, DeployLaunchAttribute.BROWSER_INTEGRATION, "enableBrowserIntegration", typeMap, Boolean.class);
      register(map, DeployLaunchAttribute.INSPECT_ELEMENTS, "enableInspectElements", typeMap, Boolean.class);

      register(map, DeployLaunchAttribute.ENABLE_ADMIN_AREA, "adminArea", typeMap, Boolean.class);
      register(map, DeployLaunchAttribute.ADMIN_PATH, "adminPath", typeMap, String.class);
      register(map, DeployLaunchAttribute.ADMIN_USERNAME, "adminUser", typeMap, String.class);
      register(map, DeployLaunchAttribute.THREAD_POOL_SIZE, "threadPoolSize", typeMap, String.class);

      register(map, DeployLaunchAttribute.TARGET_NAMESPACE_URI, "wsTnsUri", typeMap, String.class);
      register(map, DeployLaunchAttribute.SOAP_VERSION, "wsSoapVersion", typeMap, String.class);
      register(map, DeployLaunchAttribute.SOAP_BINDING_STYLE, "wsSoapBindingStyle", typeMap, String.class);
      register(map, DeployLaunchAttribute.ENABLE_REST_SUMMARY_PAGE, "wsEnableRestSummaryPage", typeMap, Boolean.class);

      register(map, DeployLaunchAttribute.JOB_STORE_TYPE, "jobStoreType", typeMap, String.class);
      register(map, DeployLaunchAttribute.JOB_DATABASE, "db:jobDatabase", typeMap, String.class);
      register(map, DeployLaunchAttribute.JOB_SCHEMA, "db:jobSchema", typeMap, String.class);
      register(map, DeployLaunchAttribute.JOB_TABLE_PREFIX, "db:jobTablePrefix", typeMap, String.class);
      register(map, DeployLaunchAttribute.CLUSTERED_JOB_STORE, "db:clusteredJobStore", typeMap, Boolean.class);
      register(map, DeployLaunchAttribute.JOB_GROUP_NAME, "jobGroupName", typeMap, String.class);

      register(map, DeployLaunchAttribute.ADMIN_PASSWORD, "adminPassword", typeMap, String.class);
      // This is the same launch attribute as in the WebProject table under another name:
      // "cryptedPassword" here and "adminCryptedPassword" there. A lookup must therefore go
      // through the table of the right tag.
      register(map, DeployLaunchAttribute.ADMIN_ENCRYPT_PASSWORD, "cryptedPassword", typeMap, Boolean.class);

      register(map, DeployLaunchAttribute.RUNNING_PROFILE, "runningProfile", typeMap, String.class);

      EP_WEB_PROJECT_ATTRIBUTES_MAP = Collections.unmodifiableMap(map);
    }

    {
      // ONLY_EP_WEB_PROJECT_ATTRIBUTES_MAP
      @SuppressWarnings("unchecked")
      BiMap<ILaunchAttributeProvider, String> map = HashBiMap.create();

      // PROTECT_BLOB sits in this table and the WebProject table but not in the module table. As a
      // result, getModelAttributeNameByContext returns "protectBLOB" for an enterprise-nature
      // context and null for a module-nature context.
      register(map, DeployLaunchAttribute.PROTECT_BLOB, "protectBLOB", typeMap, Boolean.class);

      ONLY_EP_WEB_PROJECT_ATTRIBUTES_MAP = Collections.unmodifiableMap(map);
    }

    {
      // ONLY_WMP_WEB_PROJECT_ATTRIBUTES_MAP
      @SuppressWarnings("unchecked")
      BiMap<ILaunchAttributeProvider, String> map = HashBiMap.create();

      // These URL and digest attributes are used only for sub projects with the web model, module
      // or wrproject nature.
      register(map, DeployLaunchAttribute.PROTECT_URL, "protectURL", typeMap, Boolean.class);

      register(map, DeployLaunchAttribute.DIGEST_ID, "digestId", typeMap, String.class);
      register(map, DeployLaunchAttribute.DIGEST_WITH_SESSION_ID, "digestWithSessionId", typeMap, Boolean.class);
      register(map, DeployLaunchAttribute.DIGEST_TYPE, "digestType", typeMap, String.class);
      register(map, DeployLaunchAttribute.DIGEST_PROVIDER, "digestProviderClass", typeMap, String.class);
      register(map, DeployLaunchAttribute.DIGEST_ALGORITHM, "digestAlgorithm", typeMap, String.class);

      register(map, DeployLaunchAttribute.BLOB_DIGEST_ID, "blobDigestId", typeMap, String.class);
      register(map, DeployLaunchAttribute.BLOB_DIGEST_WITH_SESSION_ID, "blobDigestWithSessionId", typeMap, Boolean.class);
      register(map, DeployLaunchAttribute.BLOB_DIGEST_TYPE, "blobDigestType", typeMap, String.class);
      register(map, DeployLaunchAttribute.BLOB_DIGEST_PROVIDER, "blobDigestProviderClass", typeMap, String.class);
      register(map, DeployLaunchAttribute.BLOB_DIGEST_ALGORITHM, "blobDigestAlgorithm", typeMap, String.class);

      register(map, DeployLaunchAttribute.MODULE_DOMAIN_NAME, "moduleDomainName", typeMap, String.class);
      register(map, DeployLaunchAttribute.STRICT_MODULE_ACCESS, "strictModuleAccess", typeMap, Boolean.class);

      ONLY_WMP_WEB_PROJECT_ATTRIBUTES_MAP = Collections.unmodifiableMap(map);
    }

    {
      // ALL_EP_WEB_PROJECT_ATTRIBUTES_MAP
      @SuppressWarnings("unchecked")
      BiMap<ILaunchAttributeProvider, String> map = HashBiMap.create();

      // putAll into a BiMap throws if two source tables bind one model name to different
      // attributes. The three tables use disjoint names, so the union holds every entry of each.
      map.putAll(EP_WEB_PROJECT_ATTRIBUTES_MAP);
      map.putAll(ONLY_EP_WEB_PROJECT_ATTRIBUTES_MAP);
      map.putAll(ONLY_WMP_WEB_PROJECT_ATTRIBUTES_MAP);

      ALL_EP_WEB_PROJECT_ATTRIBUTES_MAP = Collections.unmodifiableMap(map);
      ALL_EP_WEB_PROJECT_ATTRIBUTES_MAP_INV = Collections.unmodifiableMap((Map<String, ILaunchAttributeProvider>) map.inverse());
    }

    {
      // COOKIE_STORAGE_PROVIDER_ATTRIBUTES_MAP
      @SuppressWarnings("unchecked")
      BiMap<ILaunchAttributeProvider, String> map = HashBiMap.create();

      // The names "domain" and "timeout" are plain attribute names of CookieStorageProvider
      // elements. They cannot clash with other tables, because each tag has its own BiMap.
      register(map, DeployLaunchAttribute.COOKIE_STORAGE_PROVIDER_COOKIE_NAME, "cookieName", typeMap, String.class);
      register(map, DeployLaunchAttribute.COOKIE_STORAGE_PROVIDER_DOMAIN, "domain", typeMap, String.class);
      register(map, DeployLaunchAttribute.COOKIE_STORAGE_PROVIDER_TIMEOUT, "timeout", typeMap, String.class);
      register(map, DeployLaunchAttribute.COOKIE_STORAGE_PROVIDER_ENCRYPTION_KEY, "encryptionKey", typeMap, String.class);

      COOKIE_STORAGE_PROVIDER_ATTRIBUTES_MAP = Collections.unmodifiableMap(map);
      COOKIE_STORAGE_PROVIDER_ATTRIBUTES_MAP_INV = Collections.unmodifiableMap((Map<String, ILaunchAttributeProvider>) map.inverse());
    }

    {
      // DATA_BASE_ATTRIBUTES_MAP
      @SuppressWarnings("unchecked")
      BiMap<ILaunchAttributeProvider, String> map = HashBiMap.create();

      // "type", "url", "username", "password" and "cryptedPassword" also appear in the SMTP table.
      // That is allowed because the lookup methods pick the table by element tag before any name
      // is compared.
      register(map, DeployLaunchAttribute.DATABASE_MAPPING_TYPE, "type", typeMap, String.class);
      register(map, DeployLaunchAttribute.DATABASE_MAPPING_URL, "url", typeMap, String.class);
      register(map, DeployLaunchAttribute.DATABASE_MAPPING_USERNAME, "username", typeMap, String.class);
      register(map, DeployLaunchAttribute.DEFAULT_SCHEMA, "schema", typeMap, String.class);
      register(map, DeployLaunchAttribute.SCHEMA_MASK, "schemaRegex", typeMap, String.class);
      register(map, DeployLaunchAttribute.TABLE_MASK, "tableRegex", typeMap, String.class);
      register(map, DeployLaunchAttribute.SHOW_SQL_IN_CONSOLE, "showSQL", typeMap, Boolean.class);
      register(map, DeployLaunchAttribute.READ_INDEXES, "readIndexes", typeMap, Boolean.class);
      register(map, DeployLaunchAttribute.READ_PROCEDURES, "readProcedures", typeMap, Boolean.class);
      register(map, DeployLaunchAttribute.TABLE_EXPORT_PREFIX, "tableExportPrefix", typeMap, String.class);
      register(map, DeployLaunchAttribute.VIEW_EXPORT_PREFIX, "viewExportPrefix", typeMap, String.class);
      register(map, DeployLaunchAttribute.DISABLE_VIEW_EXPORT_SUFFIX, "disableViewExportSuffix", typeMap, Boolean.class);
      register(map, DeployLaunchAttribute.DATABASE_JNDI_NAME, "jndiName", typeMap, String.class);
      register(map, DeployLaunchAttribute.CONNECTIONS, "connectionCount", typeMap, String.class);
      register(map, DeployLaunchAttribute.VALIDATE_CONNECTION, "validateConnection", typeMap, Boolean.class);
      register(map, DeployLaunchAttribute.VALIDATION_QUERY, "validationQuery", typeMap, String.class);
      register(map, DeployLaunchAttribute.TRANSACTION_ISOLATION, "isolation", typeMap, String.class);

      register(map, DeployLaunchAttribute.DATABASE_RUNTIME_TYPE, "runtimeType", typeMap, String.class);
      register(map, DeployLaunchAttribute.DATABASE_RUNTIME_URL, "runtimeURL", typeMap, String.class);
      register(map, DeployLaunchAttribute.DATABASE_RUNTIME_USERNAME, "runtimeUsername", typeMap, String.class);
      register(map, DeployLaunchAttribute.CONNECTION_PROVIDER, "connectionProvider", typeMap, String.class);
      register(map, DeployLaunchAttribute.IGNORE_SCHEMA, "ignoreSchema", typeMap, Boolean.class);

      // Each password attribute pairs with a Boolean attribute under a separate name in the same
      // table, so the BiMap keeps both.
      register(map, DeployLaunchAttribute.DATABASE_MAPPING_PASSWORD, "password", typeMap, String.class);
      register(map, DeployLaunchAttribute.ENCRYPT_DATABASE_MAPPING_PASSWORD, "cryptedPassword", typeMap, Boolean.class);
      register(map, DeployLaunchAttribute.DATABASE_RUNTIME_PASSWORD, "runtimePassword", typeMap, String.class);
      register(map, DeployLaunchAttribute.ENCRYPT_DATABASE_RUNTIME_PASSWORD, "runtimeCryptedPassword", typeMap, Boolean.class);

      DATA_BASE_ATTRIBUTES_MAP = Collections.unmodifiableMap(map);
      DATA_BASE_ATTRIBUTES_MAP_INV = Collections.unmodifiableMap((Map<String, ILaunchAttributeProvider>) map.inverse());
    }

    {
      // SMTP_SERVER_ATTRIBUTES_MAP
      @SuppressWarnings("unchecked")
      BiMap<ILaunchAttributeProvider, String> map = HashBiMap.create();

      register(map, DeployLaunchAttribute.SMTP_JNDI_NAME, "jndiName", typeMap, String.class);
      register(map, DeployLaunchAttribute.SMTP_URL, "url", typeMap, String.class);
      register(map, DeployLaunchAttribute.SMTP_PORT, "port", typeMap, String.class);
      register(map, DeployLaunchAttribute.SMTP_USE_SSL, "useSsl", typeMap, Boolean.class);
      register(map, DeployLaunchAttribute.SMTP_USERNAME, "username", typeMap, String.class);
      register(map, DeployLaunchAttribute.SMTP_FROM, "defaultFrom", typeMap, String.class);
      register(map, DeployLaunchAttribute.SMTP_PASSWORD, "password", typeMap, String.class);
      register(map, DeployLaunchAttribute.ENCRYPT_SMTP_PASSWORD, "cryptedPassword", typeMap, Boolean.class);

      SMTP_SERVER_ATTRIBUTES_MAP = Collections.unmodifiableMap(map);
      SMTP_SERVER_ATTRIBUTES_MAP_INV = Collections.unmodifiableMap((Map<String, ILaunchAttributeProvider>) map.inverse());
    }

    {
      // WEB_SERVICE_ATTRIBUTES_MAP
      @SuppressWarnings("unchecked")
      BiMap<ILaunchAttributeProvider, String> map = HashBiMap.create();

      // "file" and "uri" are reused by the XSD resource table, in a separate map.
      register(map, DeployLaunchAttribute.WEB_SERVICE_WSDL_FILE, "file", typeMap, String.class);
      register(map, DeployLaunchAttribute.WEB_SERVICE_WSDL_URI, "uri", typeMap, String.class);

      WEB_SERVICE_ATTRIBUTES_MAP = Collections.unmodifiableMap(map);
      WEB_SERVICE_ATTRIBUTES_MAP_INV = Collections.unmodifiableMap((Map<String, ILaunchAttributeProvider>) map.inverse());
    }

    {
      // XSD_RESOURCE_ATTRIBUTES_MAP
      @SuppressWarnings("unchecked")
      BiMap<ILaunchAttributeProvider, String> map = HashBiMap.create();

      register(map, DeployLaunchAttribute.XSD_RESOURCE_TYPE, "resourceType", typeMap, String.class);
      register(map, DeployLaunchAttribute.XSD_RESOURCE_FILE, "file", typeMap, String.class);
      register(map, DeployLaunchAttribute.XSD_RESOURCE_URI, "uri", typeMap, String.class);

      XSD_RESOURCE_ATTRIBUTES_MAP = Collections.unmodifiableMap(map);
      XSD_RESOURCE_ATTRIBUTES_MAP_INV = Collections.unmodifiableMap((Map<String, ILaunchAttributeProvider>) map.inverse());
    }

    // Published only after every block has run, so it covers each attribute registered in any
    // table.
    NATIVE_LAUNCH_ATTRIBUTES_TYPES = Collections.unmodifiableMap(typeMap);
  }

  /**
   * Returns the model attribute names known for a tag as a read-only set. "SubWebProject" gets the
   * union of all sub project tables. Any other tag, including "ServiceDataProvider", gives null.
   */
  public static Collection<String> getModelAttributes(final String pTag) {
    if ("WebProject".equals(pTag)) return Collections.unmodifiableSet(WEB_PROJECT_ATTRIBUTES_MAP_INV.keySet());

    if ("SubWebProject".equals(pTag)) return Collections.unmodifiableSet(ALL_EP_WEB_PROJECT_ATTRIBUTES_MAP_INV.keySet());

    if ("CookieStorageProvider".equals(pTag)) return Collections.unmodifiableSet(COOKIE_STORAGE_PROVIDER_ATTRIBUTES_MAP_INV.keySet());

    if ("Database".equals(pTag)) return Collections.unmodifiableSet(DATA_BASE_ATTRIBUTES_MAP_INV.keySet());

    if ("SMTPServer".equals(pTag)) return Collections.unmodifiableSet(SMTP_SERVER_ATTRIBUTES_MAP_INV.keySet());

    if ("WebServiceProvider".equals(pTag)) return Collections.unmodifiableSet(WEB_SERVICE_ATTRIBUTES_MAP_INV.keySet());

    if ("XsdResource".equals(pTag)) return Collections.unmodifiableSet(XSD_RESOURCE_ATTRIBUTES_MAP_INV.keySet());
    return null;
  }

  /**
   * Works like getModelAttributeName, except for "SubWebProject", where the table depends on the
   * context. A null context selects the shared table, while an IEnterpriseProjectContext selects a
   * table by its nature id. For example, PROTECT_URL with the module nature gives "protectURL",
   * and with the enterprise nature it gives null.
   */
  public static String getModelAttributeNameByContext(final ILaunchAttributeProvider pLaunchAttribute, final String pTag,
      final ILaunchAttributeProviderContext pContext) {
    if ("WebProject".equals(pTag)) return WEB_PROJECT_ATTRIBUTES_MAP.get(pLaunchAttribute);

    if ("SubWebProject".equals(pTag)) {
      if (pContext == null) return EP_WEB_PROJECT_ATTRIBUTES_MAP.get(pLaunchAttribute);

      if (pContext instanceof IEnterpriseProjectContext) {
        final IEnterpriseProjectContext enterpriseProjectContext = (IEnterpriseProjectContext) pContext;
        final String natureId = enterpriseProjectContext.getNatureId();
        if ("com.cyderex.ide.EnterpriseNature".equals(natureId)) return ONLY_EP_WEB_PROJECT_ATTRIBUTES_MAP.get(pLaunchAttribute);
        if ("com.cyderex.ide.WebModelNature".equals(natureId) || "com.cyderex.ide.ModuleNature".equals(natureId)
            || "com.cyderex.ide.wrprojectnature".equals(natureId)) return ONLY_WMP_WEB_PROJECT_ATTRIBUTES_MAP.get(pLaunchAttribute);
      }
      // Reached for any context that is not an IEnterpriseProjectContext, and for one whose nature
      // id matches none of the four listed. A null context has already returned above, so pContext
      // is non-null here.
      throw new RuntimeException("Unexpected context " + pContext.getClass() + ": " + pContext);
    }

    if ("CookieStorageProvider".equals(pTag)) return COOKIE_STORAGE_PROVIDER_ATTRIBUTES_MAP.get(pLaunchAttribute);

    if ("Database".equals(pTag)) return DATA_BASE_ATTRIBUTES_MAP.get(pLaunchAttribute);

    if ("SMTPServer".equals(pTag)) return SMTP_SERVER_ATTRIBUTES_MAP.get(pLaunchAttribute);

    if ("WebServiceProvider".equals(pTag)) return WEB_SERVICE_ATTRIBUTES_MAP.get(pLaunchAttribute);

    if ("XsdResource".equals(pTag)) return XSD_RESOURCE_ATTRIBUTES_MAP.get(pLaunchAttribute);

    // Custom service providers have no table. The launch attribute's own key serves as the model
    // name, but only when the context holds a non-null value for it; otherwise the result is null.
    if ("ServiceDataProvider".equals(pTag) && pContext != null) {
      final Object obj = pContext.getAttribute(pLaunchAttribute);
      if (obj != null) return pLaunchAttribute.getKey();
    }
    return null;
  }

  /**
   * Picks the table by tag, with "SubWebProject" always using the full union whatever the nature.
   * Returns null for an unlisted tag or for an attribute missing from that tag's table.
   */
  public static String getModelAttributeName(final ILaunchAttributeProvider pLaunchAttribute, final String pParentTag) {
    if ("WebProject".equals(pParentTag)) return WEB_PROJECT_ATTRIBUTES_MAP.get(pLaunchAttribute);

    if ("SubWebProject".equals(pParentTag)) return ALL_EP_WEB_PROJECT_ATTRIBUTES_MAP.get(pLaunchAttribute);

    if ("CookieStorageProvider".equals(pParentTag)) return COOKIE_STORAGE_PROVIDER_ATTRIBUTES_MAP.get(pLaunchAttribute);

    if ("Database".equals(pParentTag)) return DATA_BASE_ATTRIBUTES_MAP.get(pLaunchAttribute);

    if ("SMTPServer".equals(pParentTag)) return SMTP_SERVER_ATTRIBUTES_MAP.get(pLaunchAttribute);

    if ("WebServiceProvider".equals(pParentTag)) return WEB_SERVICE_ATTRIBUTES_MAP.get(pLaunchAttribute);

    if ("XsdResource".equals(pParentTag)) return XSD_RESOURCE_ATTRIBUTES_MAP.get(pLaunchAttribute);

    // Can't handled for a custom provider
    return null;
  }

  /**
   * The reverse of getModelAttributeName, picked by the same tags. For example,
   * ("adminCryptedPassword", "WebProject") gives ADMIN_ENCRYPT_PASSWORD, while
   * ("adminCryptedPassword", "SubWebProject") gives null, because the sub project tables use
   * "cryptedPassword".
   */
  public static ILaunchAttributeProvider getLaunchAttribute(final String pModelAttributeName, final String pParentTag) {
    if ("WebProject".equals(pParentTag)) return WEB_PROJECT_ATTRIBUTES_MAP_INV.get(pModelAttributeName);

    if ("SubWebProject".equals(pParentTag)) return ALL_EP_WEB_PROJECT_ATTRIBUTES_MAP_INV.get(pModelAttributeName);

    if ("CookieStorageProvider".equals(pParentTag)) return COOKIE_STORAGE_PROVIDER_ATTRIBUTES_MAP_INV.get(pModelAttributeName);

    if ("Database".equals(pParentTag)) return DATA_BASE_ATTRIBUTES_MAP_INV.get(pModelAttributeName);

    if ("SMTPServer".equals(pParentTag)) return SMTP_SERVER_ATTRIBUTES_MAP_INV.get(pModelAttributeName);

    if ("WebServiceProvider".equals(pParentTag)) return WEB_SERVICE_ATTRIBUTES_MAP_INV.get(pModelAttributeName);

    if ("XsdResource".equals(pParentTag)) return XSD_RESOURCE_ATTRIBUTES_MAP_INV.get(pModelAttributeName);

    // Can't handled for a custom provider
    return null;
  }

  /**
   * Records the name and the type together, so every attribute in a table also has an entry in the
   * type map. The BiMap put throws if the name is already bound to another attribute.
   */
  private static final void register(final BiMap<ILaunchAttributeProvider, String> pMap, final ILaunchAttributeProvider pLaunchAttribute,
      final String pModelAttribute, final Map<ILaunchAttributeProvider, Class<?>> pTypeMap, final Class<?> pType) {
    pMap.put(pLaunchAttribute, pModelAttribute);
    pTypeMap.put(pLaunchAttribute, pType);
  }

  /**
   * Registered types are checked first. For an OtherServiceLaunchAttributeProvider, the unit
   * property's type is then mapped: BOOLEAN gives Boolean and STRING gives String. Any other
   * property type, a missing property or any other provider gives null.
   */
  public static Class<?> getNativeAttributeType(final ILaunchAttributeProvider pLaunchAttribute) {
    final Class<?> type = NATIVE_LAUNCH_ATTRIBUTES_TYPES.get(pLaunchAttribute);
    if (type != null) return type;
    if (pLaunchAttribute instanceof OtherServiceLaunchAttributeProvider) {
      final IPluginProperty unitProperty = ((OtherServiceLaunchAttributeProvider) pLaunchAttribute).getUnitProperty();
      if (unitProperty != null) {
        if (IComponentProperty.Type.BOOLEAN == unitProperty.getPropertyType()) return Boolean.class;
        if (IComponentProperty.Type.STRING == unitProperty.getPropertyType()) return String.class;
      }
    }
    return null;
  }

  /*------------------------------------------------------------------*/

  // Suppliers

  private final ElementsSupplier.ElementsSupplierFactory runningProfilesElementsSupplierFactory = new ElementsSupplier.ElementsSupplierFactory();
  /**
   * Each factory keeps label and id suppliers per project name. They are cleared and refilled by
   * resetCache, and their getters look them up by project name.
   */
  private final ElementsSupplier.ElementsSupplierFactory cookieStorageProviderSupplierFactory = new ElementsSupplier.ElementsSupplierFactory();
  private final ElementsSupplier.ElementsSupplierFactory smtpServersElementsSupplierFactory = new ElementsSupplier.ElementsSupplierFactory();
  private final ElementsSupplier.ElementsSupplierFactory webServicesElementsSupplierFactory = new ElementsSupplier.ElementsSupplierFactory();
  private final ElementsSupplier.ElementsSupplierFactory xsdProvidersElementsSupplierFactory = new ElementsSupplier.ElementsSupplierFactory();

  /**
   * The resource labels of each XSD provider, keyed by provider id and filled at the end of
   * resetCache.
   */
  final LoadingCache<String, List<String>> xsdResourcesLabelsCache = LoadingCaches.newArrayListCache();
  /**
   * The resource ids matching xsdResourcesLabelsCache position by position for the same provider
   * id.
   */
  final LoadingCache<String, List<String>> xsdResourcesValuesCache = LoadingCaches.newArrayListCache();
  /**
   * For each provider id, pairs suppliers over the two lists above. A LoadingCache returns the
   * same list for a key until it is invalidated, so the pair shows the lists resetCache filled.
   * resetCache invalidates all three caches together so that no pair keeps an old list.
   */
  final LoadingCache<String, ImmutablePair<Supplier<List<String>>, Supplier<List<String>>>> xsdResourcesCache = CacheBuilder.newBuilder()
      .build(new CacheLoader<String, ImmutablePair<Supplier<List<String>>, Supplier<List<String>>>>() {
        @Override
        public ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> load(final String pXsdProviderId) throws Exception {
          return ImmutablePair.of(Suppliers.ofInstance(xsdResourcesLabelsCache.getUnchecked(pXsdProviderId)),
              Suppliers.ofInstance(xsdResourcesValuesCache.getUnchecked(pXsdProviderId)));
        }
      });

  /**
   * Project name to a map from service data provider type to CustomServerInfo entries, filled by
   * the last step of the service provider pass in resetCache.
   */
  final LoadingCache<String, Map<String, Iterable<CustomServerInfo>>> customProvidersCache = LoadingCaches.newHashMapCache();

  private final ElementsSupplier.ElementsSupplierFactory databasesElementsElementsSupplierFactory = new ElementsSupplier.ElementsSupplierFactory();
  /**
   * Labels of databases from data model, wrproject, data service or business modeling projects;
   * index i pairs with index i of mainDatabasesValues.
   */
  private final List<String> mainDatabasesLabels = Lists.newArrayList();
  private final List<String> mainDatabasesValues = Lists.newArrayList();
  /**
   * Wraps the two lists themselves. resetCache clears and refills them in place, so a pair
   * obtained earlier shows the current contents after a reset.
   */
  private final ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> mainDatabases = ImmutablePair.of(
      Suppliers.ofInstance(this.mainDatabasesLabels), Suppliers.ofInstance(this.mainDatabasesValues));

  /*------------------------------------------------------------------*/

  private IProject fProject;
  /**
   * Read from the main model file during resetCache. It stays null when no project is set or when
   * parsing the main model fails.
   */
  private IProject[] fReferencedProjects;
  /**
   * Root of the parsed tree. It is null without a project or when the main model cannot be parsed,
   * and it may be only partly filled if a later step of resetCache throws.
   */
  private WebProjectNode webProjectRoot;
  /**
   * Becomes true once any scanned data model file declares a "Module" class with a
   * "moduleDomainName" attribute element; false after every reset until then.
   */
  private boolean hasModuleDomainNameAttributeElement;
  /**
   * Computed by WebProjectUpdateStrategy for the current project during resetCache, and null when
   * no project is set.
   */
  private String defaultModuleDomainName;
  /**
   * Starts with no project, so the getters return empty or null results until setProject is
   * called.
   */
  public WebProjectPropertiesProvider() {
  }

  /**
   * Sets the project, and so parses its files, right away.
   */
  WebProjectPropertiesProvider(final IProject pProject) {
    this.setProject(pProject);
  }

  public IProject[] getReferencedProjects() {
    return this.fReferencedProjects;
  }

  public IWebProjectNode getWebProjectRoot() {
    return this.webProjectRoot;
  }

  public boolean hasModuleDomainNameAttributeElement() {
    return this.hasModuleDomainNameAttributeElement;
  }

  public String getDefaultModuleDomainName() {
    return this.defaultModuleDomainName;
  }

  /**
   * An inaccessible project is treated as null, which leaves the provider empty. Passing the
   * project already set does nothing, so files changed since the last parse are only reread after
   * switching to another project, or to null, and back.
   */
  public void setProject(final IProject pProject) {
    IProject project = pProject;
    if ((project != null) && !project.isAccessible()) {
      project = null;
    }
    if (Objects.equal(this.fProject, project)) return;
    this.fProject = project;
    this.resetCache();
  }

  public IProject getProject() {
    return this.fProject;
  }

  /**
   * Returns the types of the available service data providers, optionally looked up in the referenced projects.
   */
  public final Collection<String> getServiceDataProviderTypes(final boolean pUseProjectReferences, final ComponentsProjectType pType) {
    // The set removes duplicate type names. When pUseProjectReferences is true but no model was
    // parsed, fReferencedProjects is null and that null is what UnitHelper receives.
    final Set<String> types = Sets.newHashSet();
    for (final IServiceDataProviderType serviceDataProviderType : UnitHelper
        .getServiceDataProviderTypes(pUseProjectReferences ? this.fReferencedProjects : null, pType)) {
      types.add(serviceDataProviderType.getType());
    }
    return types;
  }

  public final IServiceDataProviderType getServiceDataProviderType(final String pCustomType, final ComponentsProjectType pType) {
    // Unlike getServiceDataProviderTypes, this lookup never passes referenced projects; it always
    // passes null.
    return UnitHelper.getServiceDataProviderType(pCustomType, null, pType);
  }

  /**
   * Computed on the first request and kept for the life of the instance; resetCache does not clear
   * it.
   */
  private ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> databaseTypes;

  public ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> getDatabaseTypes() {
    if (this.databaseTypes == null) {
      this.databaseTypes = computeDatabaseTypes();
    }
    return this.databaseTypes;
  }

  private static ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> computeDatabaseTypes() {
    final List<String> labels = new ArrayList<>(DomainModelHelper.getDatabaseTypeNames());
    // Labels and values are the same list, so the stored value equals the shown name, and "" at
    // index 0 offers an empty choice. For example, type names [A, B] give labels and values ["",
    // A, B].
    labels.add(0, "");
    return ImmutablePair.<Supplier<List<String>>, Supplier<List<String>>> of(Suppliers.ofInstance(labels), Suppliers.ofInstance(labels));
  }

  /**
   * Labels and values pair by position: "Database Default" stores "", "Read Committed" stores "2"
   * and "Serializable" stores "8".
   */
  private static final ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> TRANSACTION_ISOLATIONS = ImmutablePair
      .of(Suppliers.ofInstance(Arrays.asList("Database Default", "None", "Read Committed", "Read Uncommitted", "Repeatable Read", "Serializable")),
          Suppliers.ofInstance(Arrays.asList("", "0", "2", "1", "4", "8")));

  public ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> getTransactionIsolations() {
    return TRANSACTION_ISOLATIONS;
  }

  /**
   * Labels and values pair by position: "XML Schema" stores "" and "Embedded WSDL Schema" stores
   * "embeddedWsdlSchema".
   */
  private static final ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> RESOURCE_TYPE = ImmutablePair
      .of(Suppliers.ofInstance(Arrays.asList("XML Schema", "Embedded WSDL Schema")),
          Suppliers.ofInstance(Arrays.asList("", "embeddedWsdlSchema")));

  public ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> getResourceType() {
    return RESOURCE_TYPE;
  }

  /*------------------------------------------------------------------*/

  // Whether the model files of the enterprise sub projects are read too
  private static boolean includeSubProjectFiles = "".equals("");

  // Suppliers getters
  public ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> getRunningProfiles() {
    // Uses the provider's own project, under whose name resetCache put the running profiles of
    // every scanned model file.
    final IProject project = this.getProject();
    if (project == null) return getEmptyDueMissingProject();
    return this.runningProfilesElementsSupplierFactory.get(project.getName()).getSupplier();
  }

  private static ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> getEmptyDueMissingProject() {
    // Logs an error on each call, then returns the shared EMPTY supplier pair.
    Logs.logError("Missing project");
    return ElementsSupplier.EMPTY.getSupplier();
  }

  /**
   * Model project dependency.
   */
  public ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> getDatabases(final IProject pProject) {
    if (pProject == null) return getEmptyDueMissingProject();

    // Looked up by project name, matching how resetCache grouped Database nodes by their owner
    // project.
    return this.databasesElementsElementsSupplierFactory.get(pProject.getName()).getSupplier();
  }

  /**
   * Model project dependency.
   */
  public Set<IProject> getDatabasesOwnerProjects() {
    final Set<IProject> prjs = Sets.newHashSet();
    // The names come from the factory's keys. Workspaces.getRoot().getProject yields a handle even
    // for a missing project, so the isAccessible test drops names of closed or deleted projects.
    for (final String prjName : this.databasesElementsElementsSupplierFactory.keySet()) {
      final IProject prj = Workspaces.getRoot().getProject(prjName);
      if ((prj == null) || !prj.isAccessible() || prjs.contains(prj)) {
        continue;
      }
      prjs.add(prj);
    }
    return Collections.unmodifiableSet(prjs);
  }

  public ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> getMainDatabases() {
    // Returns the same pair every time; its lists hold what the last reset found.
    return this.mainDatabases;
  }

  /**
   * Model project dependency.
   */
  public ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> getCookieStorageProviders(final IProject pProject) {
    if (pProject == null) return getEmptyDueMissingProject();

    return this.cookieStorageProviderSupplierFactory.get(pProject.getName()).getSupplier();
  }

  /**
   * Model project dependency.
   */
  public ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> getSMTPServers(final IProject pProject) {
    if (pProject == null) return getEmptyDueMissingProject();

    return this.smtpServersElementsSupplierFactory.get(pProject.getName()).getSupplier();
  }

  /**
   * Model project dependency.
   */
  public ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> getWebServices(final IProject pProject) {
    if (pProject == null) return getEmptyDueMissingProject();

    return this.webServicesElementsSupplierFactory.get(pProject.getName()).getSupplier();
  }

  /**
   * Model project dependency.
   */
  public ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> getXSDProviders(final IProject pProject) {
    if (pProject == null) return getEmptyDueMissingProject();

    return this.xsdProvidersElementsSupplierFactory.get(pProject.getName()).getSupplier();
  }

  /**
   * Model project dependency.
   */
  public ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> getXSDResouces(final String pXsdProviderEternalId) {

    return this.xsdResourcesCache.getUnchecked(pXsdProviderEternalId);
  }

  public Iterable<CustomServerInfo> getCustomServers(final String pCustomType, final IProject pProject) {
    // pProject must not be null, because its name is read. An unseen project name loads a new
    // cache entry, and a type with no providers gives an empty set.
    final Iterable<CustomServerInfo> iter = this.customProvidersCache.getUnchecked(pProject.getName()).get(pCustomType);

    if (iter == null) return Collections.emptySet();

    return iter;
  }

  /**
   * Clears everything first, so a null project or a failure leaves empty or partial state instead
   * of the previous project's data. It then parses the main model, the sub projects, every model
   * file's contents and the data model files, and fills the suppliers from the tree. Any Throwable
   * is logged, and whatever was built before it stays in place.
   */
  private void resetCache() {
    this.webProjectRoot = null;
    this.hasModuleDomainNameAttributeElement = false;
    this.defaultModuleDomainName = null;
    this.fReferencedProjects = null;
    this.runningProfilesElementsSupplierFactory.clear();
    this.databasesElementsElementsSupplierFactory.clear();
    this.mainDatabasesLabels.clear();
    this.mainDatabasesValues.clear();
    this.cookieStorageProviderSupplierFactory.clear();
    this.smtpServersElementsSupplierFactory.clear();
    this.webServicesElementsSupplierFactory.clear();
    this.xsdProvidersElementsSupplierFactory.clear();
    this.xsdResourcesCache.invalidateAll();
    this.xsdResourcesLabelsCache.invalidateAll();
    this.xsdResourcesValuesCache.invalidateAll();
    this.customProvidersCache.invalidateAll();

    try {
      // Without a project, the provider stays in the cleared state.
      if (this.getProject() == null) return;

      this.defaultModuleDomainName = WebProjectUpdateStrategy.computeDefaultValue(this.getProject());

      // A project counts as enterprise only when EnterpriseCore is enabled and the project has the
      // enterprise nature; its sub project object is then cast to IEnterpriseProject.
      final boolean isEnterpriseProject = EnterpriseCore.isEnabled()
          && ProjectNatures.hasNature(this.getProject(), "com.cyderex.ide.EnterpriseNature");
      final IEnterpriseProject enterpriseProject = isEnterpriseProject
          ? (IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(this.getProject())
          : null;

      final IFile mainModelFile = this.getProject().getFile("Model.wr");

      // A failure to parse the main model goes to the outer catch, so nothing else is read and
      // webProjectRoot stays null.
      final Element mainWebProjectElement = Documents.parse(Workspaces.asByteSource(mainModelFile), MFRegistry.getDocumentFactory("webml"))
          .getRootElement();
      // Root attributes are copied only for non-enterprise projects, and the root's tag is the
      // main element's own name.
      this.webProjectRoot = new WebProjectNode(mainWebProjectElement.getQualifiedName(), mainWebProjectElement, "WebProject", enterpriseProject == null,
          this.getProject());
      // Fetched now and filled near the end. Every RunningProfile found in any scanned file goes
      // into this supplier, under the main project's name.
      final ElementsSupplier runningProfilesElementsSupplier = this.runningProfilesElementsSupplierFactory.get(this.getProject().getName());

      this.fReferencedProjects = MFPlugin.getSavedReferencedProjects(mainModelFile);

      // A set, so each model file is scanned at most once.
      final Set<IFile> mainModelFiles = Sets.newHashSet();

      mainModelFiles.add(mainModelFile);

      if (enterpriseProject != null) {
        for (final IEPSubProject subProject : enterpriseProject.getEPSubProjects()) {
          final IProject prj = subProject.getProject();
          // Closed or missing sub projects are skipped and leave no node.
          if (!prj.isAccessible()) {
            continue;
          }
          final String prjName = prj.getName();

          final String natureId = CydeRexNatures.getComponingEnterpriseProjectNature(prj);

          final IFile modelFile = prj.getFile("Model.wr");

          if (includeSubProjectFiles) {
            mainModelFiles.add(modelFile);
          }

          Element subRootElement = null;
          // A sub model that fails to parse is logged and skipped; the other sub projects are still read.
          try {
            subRootElement = Documents.parse(Workspaces.asByteSource(modelFile), MFRegistry.getDocumentFactory("webml"))
                .getRootElement();
          }
          catch (final Throwable e) {
            Logs.logError(e, DeployCore.getDefault().getBundle());
          }
          if (subRootElement == null) {
            continue;
          }
          // The node is labeled by project name with the sub root's attributes copied. The
          // constructor drops outputPath, and a null natureId is not stored, because set removes
          // empty values.
          final WebProjectNode subWebProjectNode = new WebProjectNode("SubWebProject", subRootElement, prjName, true, prj);
          subWebProjectNode.set("project", prjName);
          subWebProjectNode.set("natureId", natureId);

          // The node enters the root's childById under the sub root's id, so two sub projects
          // whose root elements share a non-empty id make addChild throw and stop the reset.
          this.webProjectRoot.addChild(subWebProjectNode);

          for (final Object child : subRootElement.elements()) {
            if (!(child instanceof Element)) {
              continue;
            }
            final Element node = (Element) child;
            if (!node.getQualifiedName().equals("Property")) {
              continue;
            }
            // The label falls back from name to id, and an element with neither is skipped. For
            // example, <Property id="p1"/> gets the label "p1".
            final String label = node.attributeValue("name", node.attributeValue("id"));

            if (label == null) {
              continue;
            }

            // Properties of sub projects hang under their SubWebProject node. With
            // includeSubProjectFiles true, the same sub model file is scanned again below, and its
            // Properties then also appear under the root.
            subWebProjectNode.addChild(new WebProjectNode(node, label, prj));
          }
        }
      }

      /*
       * Model files content
       */
      for (final IFile modelFile : mainModelFiles) {
        // Nodes from each file are owned by that file's project, which later decides the supplier
        // they land in.
        final IProject prj = modelFile.getProject();
        Element webProjectElement = null;
        try {
          webProjectElement = Documents.parse(Workspaces.asByteSource(modelFile), MFRegistry.getDocumentFactory("webml")).getRootElement();
        }
        catch (final Throwable e) {
          Logs.logError(e, DeployCore.getDefault().getBundle());
        }

        if (webProjectElement == null) {
          continue;
        }

        for (final Object child : webProjectElement.elements()) {
          if (!(child instanceof Element)) {
            continue;
          }
          final Element node = (Element) child;

          // Only the top-level tags tested here are read; any other child of the model root is
          // ignored.
          if (node.getQualifiedName().equals("RunningProfiles")) {
            for (final Object profileChild : node.elements()) {
              if (!(profileChild instanceof Element)) {
                continue;
              }
              final Element profileNode = (Element) profileChild;
              if (!profileNode.getQualifiedName().equals("RunningProfile")) {
                continue;
              }
              final String label = profileNode.attributeValue("name", profileNode.attributeValue("id"));

              if (label == null) {
                continue;
              }

              // Running profiles go straight under the root with the tag "RunningProfile", so a
              // non-empty id repeated across files makes addChild throw.
              this.webProjectRoot.addChild(new WebProjectNode(profileNode, label, prj));
            }
          }

          else if (node.getQualifiedName().equals("ServiceDataProviders")) {
            for (final Object providerChild : node.elements()) {
              if (!(providerChild instanceof Element)) {
                continue;
              }
              final Element providerNode = (Element) providerChild;
              // The four fixed provider kinds are handled alike: the label comes from name or id,
              // the node goes under the root, and nested elements are added recursively.
              if (providerNode.getQualifiedName().equals("CookieStorageProvider")) {
                final String label = providerNode.attributeValue("name", providerNode.attributeValue("id"));

                if (label != null) {
                  final WebProjectNode childNode = new WebProjectNode(providerNode, label, prj);
                  this.webProjectRoot.addChild(childNode);
                  addChildrenRecursively(childNode, providerNode);
                }
              }
              else if (providerNode.getQualifiedName().equals("SMTPServer")) {
                final String label = providerNode.attributeValue("name", providerNode.attributeValue("id"));

                if (label != null) {
                  final WebProjectNode childNode = new WebProjectNode(providerNode, label, prj);
                  this.webProjectRoot.addChild(childNode);
                  addChildrenRecursively(childNode, providerNode);
                }
              }
              else if (providerNode.getQualifiedName().equals("WebServiceProvider")) {
                final String label = providerNode.attributeValue("name", providerNode.attributeValue("id"));

                if (label != null) {
                  final WebProjectNode childNode = new WebProjectNode(providerNode, label, prj);
                  this.webProjectRoot.addChild(childNode);
                  addChildrenRecursively(childNode, providerNode);
                }
              }
              else if (providerNode.getQualifiedName().equals("XsdProvider")) {
                final String label = providerNode.attributeValue("name", providerNode.attributeValue("id"));

                if (label != null) {
                  final WebProjectNode childNode = new WebProjectNode(providerNode, label, prj);
                  this.webProjectRoot.addChild(childNode);
                  addChildrenRecursively(childNode, providerNode);
                }
              }
              else if (providerNode.getQualifiedName().equals("ServiceDataProvider")) {
                // A ServiceDataProvider takes its label from customServiceGetLabelFunction. A null
                // label, meaning an unknown or missing type, skips the element and its whole
                // subtree.
                final String label = this.customServiceGetLabelFunction.apply(providerNode);

                if (label != null) {
                  final WebProjectNode childNode = new WebProjectNode(providerNode, label, prj);
                  this.webProjectRoot.addChild(childNode);
                  addChildrenRecursively(childNode, providerNode);
                }
              }
            }
          }

          else if (node.getQualifiedName().equals("Property")) {
            final String label = node.attributeValue("name", node.attributeValue("id"));

            if (label == null) {
              continue;
            }

            this.webProjectRoot.addChild(new WebProjectNode(node, label, prj));

          }

          else if (node.getQualifiedName().equals("XsdResource")) {
            final String label = node.attributeValue("name", node.attributeValue("id"));

            if (label == null) {
              continue;
            }

            // Top-level XsdResource elements go under the root, while those nested in an
            // XsdProvider are reached through addChildrenRecursively under their provider.
            this.webProjectRoot.addChild(new WebProjectNode(node, label, prj));

          }

          else if (node.getQualifiedName().equals("DeploymentConfiguration") || node.getQualifiedName().equals("DeploymentPlan")) {
            // The whole subtree is added. An element without name and id is dropped together with
            // all its descendants.
            addChildRecursively(this.webProjectRoot, node);
          }
        }
      }

      // Opportually finalize ElementsSupplier
      /*
       * RunningProfile
       */
      for (final IWebProjectNode child : this.webProjectRoot.getChildren("RunningProfile")) {
        final String label = child.getLabel();
        final String id = child.getId();

        // Duplicates are removed by label, so the first node in label order wins, and nodes
        // without an id are skipped. For example, two profiles labeled "Dev" with ids d1 and d2
        // keep only one. Which one survives depends on insertion order, because the sort is
        // stable.
        if (runningProfilesElementsSupplier.containsLabel(label) || Strings.isNullOrEmpty(id)) {
          continue;
        }

        runningProfilesElementsSupplier.add(label, id);
      }
      /*
       * CookieStorageProvider
       */
      for (final IWebProjectNode child : this.webProjectRoot.getChildren("CookieStorageProvider")) {
        final String label = child.getLabel();
        final String id = child.getId();
        // Grouped by the owner project's name, so the same label may appear once per project.
        final ElementsSupplier cookieStorageProviderSupplier = this.cookieStorageProviderSupplierFactory.get(child.getOwnerProject().getName());
        if (cookieStorageProviderSupplier.containsLabel(label) || Strings.isNullOrEmpty(id)) {
          continue;
        }

        cookieStorageProviderSupplier.add(label, id);
      }
      /*
       * SMTPServer
       */
      for (final IWebProjectNode child : this.webProjectRoot.getChildren("SMTPServer")) {
        final String label = child.getLabel();
        final String id = child.getId();
        final ElementsSupplier smtpServersElementsSupplier = this.smtpServersElementsSupplierFactory.get(child.getOwnerProject().getName());

        if (smtpServersElementsSupplier.containsLabel(label) || Strings.isNullOrEmpty(id)) {
          continue;
        }

        smtpServersElementsSupplier.add(label, id);
      }
      /*
       * WebServiceProvider
       */
      for (final IWebProjectNode child : this.webProjectRoot.getChildren("WebServiceProvider")) {
        final String label = child.getLabel();
        final String id = child.getId();
        final ElementsSupplier webServicesElementsSupplier = this.webServicesElementsSupplierFactory.get(child.getOwnerProject().getName());
        if (webServicesElementsSupplier.containsLabel(label) || Strings.isNullOrEmpty(id)) {
          continue;
        }

        webServicesElementsSupplier.add(label, id);
      }
      /*
       * XsdProvider
       */
      for (final IWebProjectNode child : this.webProjectRoot.getChildren("XsdProvider")) {
        final String xsdProviderLabel = child.getLabel();
        final String xsdProviderId = child.getId();
        final ElementsSupplier xsdProvidersElementsSupplier = this.xsdProvidersElementsSupplierFactory.get(child.getOwnerProject().getName());
        // A provider whose label already exists for that project is skipped together with all of
        // its resources, which never reach the caches.
        if (xsdProvidersElementsSupplier.containsLabel(xsdProviderLabel) || Strings.isNullOrEmpty(xsdProviderId)) {
          continue;
        }

        xsdProvidersElementsSupplier.add(xsdProviderLabel, xsdProviderId);

        for (final IWebProjectNode resourceChild : child.getChildren("XsdResource")) {
          final String xsdResourceLabel = resourceChild.getLabel();
          final String xsdResourceId = resourceChild.getId();

          // Keyed by provider id rather than label. These are the lists that xsdResourcesCache
          // later wraps for getXSDResouces.
          final List<String> labels = this.xsdResourcesLabelsCache.getUnchecked(xsdProviderId);
          final List<String> values = this.xsdResourcesValuesCache.getUnchecked(xsdProviderId);

          // Within one provider, resource labels are unique, and each label and id land at the
          // same index.
          if (labels.contains(xsdResourceLabel) || Strings.isNullOrEmpty(xsdResourceId)) {
            continue;
          }

          labels.add(xsdResourceLabel);
          values.add(xsdResourceId);
        }
      }
      /*
       * ServiceDataProvider -> customProviders
       */
      final LoadingCache<IProject, List<IWebProjectNode>> projectNodesCache = LoadingCaches.newArrayListCache();
      for (final IWebProjectNode child : this.webProjectRoot.getChildren("ServiceDataProvider")) {
        projectNodesCache.getUnchecked(child.getOwnerProject()).add(child);
      }

      for (final Map.Entry<IProject, List<IWebProjectNode>> projectEntry : projectNodesCache.asMap().entrySet()) {
        final IProject ownerProject = projectEntry.getKey();

        final LoadingCache<String, List<IWebProjectNode>> typeNodesCache = LoadingCaches.newArrayListCache();
        for (final IWebProjectNode child : projectEntry.getValue()) {
          // The group key is the type attribute, or the node's id when the type is empty. For
          // example, type "" and id "sp1" give the group "sp1".
          final String type = Strings2.defaultIfEmpty(child.get(WebProjectPropertiesProvider.TYPE_ATTRIBUTE_NAME), child.getId());
          typeNodesCache.getUnchecked(type).add(child);
        }
        for (final Map.Entry<String, List<IWebProjectNode>> typeEntry : typeNodesCache.asMap().entrySet()) {
          final String type = typeEntry.getKey();
          final List<String> fLabels = Lists.newArrayList();
          final List<String> fValues = Lists.newArrayList();
          final List<String> fNames = Lists.newArrayList();
          // Labels are visited in sorted order, and the three lists stay parallel. A node without
          // a name attribute contributes "", because get returns "" for absent attributes.
          for (final IWebProjectNode node : typeEntry.getValue()) {
            fLabels.add(node.getLabel());
            fValues.add(node.getId());
            fNames.add(node.get("name"));
          }
          final Map<String, Iterable<CustomServerInfo>> customProvidersTypesMap = this.customProvidersCache.getUnchecked(ownerProject.getName());
          // One CustomServerInfo iterable per project and type. A later group with the same type
          // replaces the earlier one in the map.
          customProvidersTypesMap.put(type, CustomServerInfo.asIterable(type, fLabels, fValues, fNames));
        }
      }

      /*
       * DataModel Database -> databases
       */
      final Set<IFile> dataModelFiles = Sets.newHashSet();

      try {
        // The path is relative to each project that is searched.
        final IPath dataModelRelativePath = new Path("Model/DomainModel/Properties.wr");
        if (enterpriseProject != null) {
          // Uses the first data model project of the enterprise. If there is none, the exception
          // is caught below, and no data model file is read.
          final IProject dataModelProject = ((IEPSubProject) enterpriseProject.getDataModelProjects().iterator().next()).getProject();
          final IFile dataModelFile = dataModelProject.getFile(dataModelRelativePath);
          dataModelFiles.add(dataModelFile);

          if (includeSubProjectFiles) {
            for (final IEPSubProject subProject : enterpriseProject.getEPSubProjects()) {
              final IProject prj = subProject.getProject();
              // The enterprise project itself and the data model project already added are
              // skipped, so only the other sub projects contribute files.
              if (this.getProject().equals(prj) || dataModelProject.equals(prj)) {
                continue;
              }
              final IFile dataModelFile2 = prj.getFile(dataModelRelativePath);
              dataModelFiles.add(dataModelFile2);
            }
          }

        }
        else {
          final IFile dataModelFile = this.getProject().getFile(dataModelRelativePath);
          dataModelFiles.add(dataModelFile);
        }
      }
      catch (final Throwable e) {
        // ignore, not included file
      }

      for (final IFile dataModelFile : dataModelFiles) {
        final IProject prj = dataModelFile.getProject();
        Element dataModelElement = null;
        try {
          // Parse failures here are silently skipped, unlike model file failures, which are
          // logged.
          dataModelElement = Documents.parse(Workspaces.asCharSource(dataModelFile), MFRegistry.getDocumentFactory("webml")).getRootElement();
        }
        catch (final Throwable e) {
          // ignore: not included, opportually not a correct file
        }

        if (dataModelElement == null) {
          continue;
        }

        for (final Object child : dataModelElement.elements()) {
          if (!(child instanceof Element)) {
            continue;
          }
          final Element node = (Element) child;
          final String tag = node.getQualifiedName();
          // The constructor turns "db:Database" into a node tagged "Database".
          if ("db:Database".equals(tag)) {
            final String label = node.attributeValue("name", node.attributeValue("id"));

            if (label != null) {
              final WebProjectNode childNode = new WebProjectNode(node, label, prj);
              this.webProjectRoot.addChild(childNode);
              addChildrenRecursively(childNode, node);
            }
          }
          else if (!this.hasModuleDomainNameAttributeElement && "Class".equals(tag) && "Module".equals(node.attributeValue("id"))) {
            for (final Object attributeChild : node.elements()) {
              if (!(attributeChild instanceof Element)) {
                continue;
              }
              final Element attributeNode = (Element) attributeChild;
              final String attributeTag = attributeNode.getQualifiedName();
              if ("Attribute".equals(attributeTag) && "moduleDomainName".equals(attributeNode.attributeValue("id"))) {
                this.hasModuleDomainNameAttributeElement = true;
                break;
              }
            }
          }
        }
      }
      // Database nodes are sorted by label at this point, so duplicate labels resolve as for the
      // other suppliers.
      for (final IWebProjectNode child : this.webProjectRoot.getChildren("Database")) {
        final String label = child.getLabel();
        final String id = child.getId();
        final IProject prj = child.getOwnerProject();

        final ElementsSupplier databasesElementsSupplier = this.databasesElementsElementsSupplierFactory.get(prj.getName());

        // Each owner project gets its own database list, with duplicate labels and nodes without
        // an id skipped.
        if (!databasesElementsSupplier.containsLabel(label) && !Strings.isNullOrEmpty(id)) {
          databasesElementsSupplier.add(label, id);
        }

        // Only databases from projects with one of these four natures enter the main list,
        // deduplicated by label across all projects, so the first owner in label order wins.
        if ((ProjectNatures.hasNature(prj, "com.cyderex.ide.DataModelNature") || ProjectNatures.hasNature(prj, "com.cyderex.ide.wrprojectnature")
            || ProjectNatures.hasNature(prj, "com.cyderex.ide.DataServiceNature")
            || ProjectNatures.hasNature(prj, "com.cyderex.bpm.businessmodelingnature")) && !this.mainDatabasesLabels.contains(label)
            && !Strings.isNullOrEmpty(id)) {
          this.mainDatabasesLabels.add(label);
          this.mainDatabasesValues.add(id);
        }
      }

    }
    catch (final Throwable e) {
      // Whatever was filled before the failure stays in place; the message includes the project.
      Logs.logError(e, "Cannot parse web project " + this.getProject(), DeployCore.getDefault().getBundle());
    }
  }

  /**
   * The child takes the parent's owner project. An element without name and id is skipped with its
   * subtree, and a duplicate non-empty id under the same parent throws from addChild.
   */
  private static void addChildRecursively(final WebProjectNode parent, final Element node) {
    final String label = node.attributeValue("name", node.attributeValue("id"));
    if (label == null) {
      return;
    }
    final WebProjectNode childNode = new WebProjectNode(node, label, parent.getOwnerProject());
    parent.addChild(childNode);
    addChildrenRecursively(childNode, node);
  }

  private static void addChildrenRecursively(final WebProjectNode childNode, final Element node) {
    // Walks only direct child elements; deeper levels are reached through the mutual recursion
    // with addChildRecursively.
    for (final Object obj : node.elements()) {
      if (!(obj instanceof Element)) {
        continue;
      }
      final Element node2 = (Element) obj;
      addChildRecursively(childNode, node2);
    }
  }

  /**
   * An instance field, so it reads the provider's current project while resetCache runs. Field
   * initializers run before any constructor body, so it is ready when the constructor that takes a
   * project calls setProject.
   */
  private final Function<Element, String> customServiceGetLabelFunction = new Function<Element, String>() {

    @Override
    public String apply(final Element pNode) {
      // TYPE_ATTRIBUTE_NAME selector only
      final String type = pNode.attributeValue(WebProjectPropertiesProvider.TYPE_ATTRIBUTE_NAME);

      // A blank or missing type attribute returns null, which makes resetCache skip the element.
      if (Strings2.isBlank(type)) {
        return null;
      }

      // Resolved per element from the current project. An unsupported project logs an error and
      // returns null for every ServiceDataProvider.
      final ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(WebProjectPropertiesProvider.this.getProject());
      if (componentsProjectType == null) {
        Logs.logError("Missing supported components project type", DeployCore.getDefault().getBundle());
        return null;
      }

      // An unknown provider type returns null, so the element is skipped without logging.
      final IServiceDataProviderType serviceDataProviderType = WebProjectPropertiesProvider.this.getServiceDataProviderType(type, componentsProjectType);

      if (serviceDataProviderType == null) {
        return null;
      }

      // the name, or the type when no name is set
      final String name = pNode.attributeValue("name", null);
      return Strings2.defaultIfEmpty(name, type);
    }

  };

}
