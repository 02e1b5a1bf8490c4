/*
 * Helpers for wizards that promote model elements into enterprise projects. A fixed table gives
 * the public element types that may be promoted, their display order, and whether each may be
 * promoted during import. computeOtherRequiredElementIds walks the chosen elements and their
 * descendants and collects ids of the elements they reference outside the selection.
 * WebProjectsCache loads the model of each accessible sub-project once and maps each model back to
 * its project; searchRecursiveReferences relies on that map when it adds ids found by reference
 * searches. AccessibleChecker tests whether an element's id is stored by its owner project, and
 * readModel loads a project model with its id listeners removed.
 */
package com.cyderex.ide.ui.wizards;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.AbstractMFIdProvider;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.SearchRecursiveReferencesAction;
import com.cyderex.ide.ui.search.SearchQuery;
import com.cyderex.ide.ui.search.SearchQueryEngine;
import com.cyderex.ide.ui.search.SearchResult;
import com.cyderex.ide.ui.search.SearchResultModelBasedProject;
import com.cyderex.ide.units.core.IComponentProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public final class EnterpriseProjectWizardsHelper {

  /**
   * Keys of the validation table, in insertion order; PROMOTING_PUBLIC_TYPE_COMPARATOR sorts by
   * position in this list.
   */
  public static final List<Class<? extends IMFElement>> PROMOTING_PUBLIC_TYPES;
  /**
   * Built from a linked map, so iteration order is the order of the put calls below.
   */
  private static final Map<Class<? extends IMFElement>, PromotingValidation> PROMOTING_VALIDATION_BY_PUBLIC_TYPES; 
  /**
   * Characters that split IDREF attribute values into single ids: a space plus every separator of
   * every unit property type. They are gathered in a hash set, so duplicates merge and the joined
   * order is unspecified.
   */
  public static final String SEPARATOR_CHARS_FOR_ID_REFS;
  public static final Comparator<Class<? extends IMFElement>> PROMOTING_PUBLIC_TYPE_COMPARATOR;

  static {
    final Map<Class<? extends IMFElement>, PromotingValidation> map = Maps.newLinkedHashMap();
    map.put(IContextParameter.class,            PromotingValidation.AVAILABLE_ALWAYS);
    map.put(IConditionExpression.class,         PromotingValidation.AVAILABLE_ALWAYS);
    map.put(IRunningProfile.class,              PromotingValidation.IMPLIED); // currently the user cannot choose them
    map.put(ISMTPServer.class,                  PromotingValidation.AVAILABLE_NOT_DURING_IMPORT);
    map.put(ICookieStorageProvider.class,       PromotingValidation.AVAILABLE_NOT_DURING_IMPORT);
    map.put(IWebServiceProvider.class,          PromotingValidation.AVAILABLE_NOT_DURING_IMPORT);
    map.put(IServiceDataProvider.class,         PromotingValidation.AVAILABLE_NOT_DURING_IMPORT);
    map.put(IXsdProvider.class,                 PromotingValidation.AVAILABLE_NOT_DURING_IMPORT);
    map.put(IDatabase.class,                    PromotingValidation.AVAILABLE_NOT_DURING_IMPORT);
    map.put(ISubType.class,                     PromotingValidation.IMPLIED); // currently the user cannot choose them
    // The list is built from this map's key set, so the types and their order stay identical in
    // both structures.
    PROMOTING_VALIDATION_BY_PUBLIC_TYPES = Collections.unmodifiableMap(map);
    PROMOTING_PUBLIC_TYPES = Collections.unmodifiableList(Lists.newArrayList(PROMOTING_VALIDATION_BY_PUBLIC_TYPES.keySet()));
    
    final Set<Character> separatorChars = Sets.newHashSet();
    separatorChars.add(' ');
    for (final IComponentProperty.Type unitType : IComponentProperty.Type.values()) {
      if (unitType.getSeparatorChars()!=null) {
        for (final char c : unitType.getSeparatorChars().toCharArray()) {
          separatorChars.add(c);
        }
      }
    }
    // StringUtils.split treats each character of this string as a separator, so joining with no
    // delimiter is enough.
    SEPARATOR_CHARS_FOR_ID_REFS = Joiner.on("").join(separatorChars);

    PROMOTING_PUBLIC_TYPE_COMPARATOR = new Comparator<Class<? extends IMFElement>>() {
      @Override
      public int compare(final Class<? extends IMFElement> o1,
                         final Class<? extends IMFElement> o2) {
        // indexOf returns -1 for an unlisted type, so such a type sorts before every listed one.
        // For example, IContextParameter (index 0) against IDatabase (index 8) gives -8, so
        // context parameters come first.
        final int index1 = PROMOTING_PUBLIC_TYPES.indexOf(o1);
        final int index2 = PROMOTING_PUBLIC_TYPES.indexOf(o2);
        return index1-index2;
      } 
    };
  }

  private EnterpriseProjectWizardsHelper() {
  }

  /**
   * Immutable pair of flags. Only the three private constants exist: IMPLIED allows neither
   * promotion, AVAILABLE_ALWAYS allows both, and AVAILABLE_NOT_DURING_IMPORT allows promotion but
   * not during import.
   */
  public static final class PromotingValidation {
    
    private static final PromotingValidation IMPLIED = new PromotingValidation(false, false);
    private static final PromotingValidation AVAILABLE_ALWAYS = new PromotingValidation(true, true);
    private static final PromotingValidation AVAILABLE_NOT_DURING_IMPORT = new PromotingValidation(true, false);
    public final boolean canBePromoted;
    public final boolean canBePromotedDuringImport;

    private PromotingValidation(final boolean canBePromoted, final boolean canBePromotedDuringImport) {
      this.canBePromoted = canBePromoted;
      this.canBePromotedDuringImport = canBePromotedDuringImport;
    }
  }

  /**
   * Returns null for any type missing from the table, including module views, packages, domain
   * classes and associations.
   */
  public static PromotingValidation getPromotingValidation(final Class<? extends IMFElement> publicType) {
    return PROMOTING_VALIDATION_BY_PUBLIC_TYPES.get(publicType);
  }

  /**
   * The four types checked first are promotable even though the table does not list them. Other
   * types follow the table flag. An unlisted type returns false, as does any throwable, which is
   * logged first.
   */
  public static boolean canBePromoted(final Class<? extends IMFElement> publicType) {
    try {
      if (publicType==IModuleView.class) return true;
      if (publicType==IPackage.class) return true;
      if (publicType==IDomainClass.class) return true;
      if (publicType==IAssociation.class) return true;
      final PromotingValidation v = getPromotingValidation(publicType);
      if (v!=null) {
        return v.canBePromoted;
      }
    } catch (Throwable exception) {
      Logs.logError(exception, "Unsupported public type "+publicType, WRUIPlugin.getDefault().getBundle());
    }
    return false;
  }
  
  /**
   * Returns the ids that the given elements and their descendants reference, leaving out any id
   * that is a given element or lies beneath one. Null or empty input yields an empty mutable set.
   * For example, with a selected entity A that has an association to entity B, the result holds
   * B's id and the association's id, but not A's.
   */
  public static Set<String> computeOtherRequiredElementIds(final Collection<IMFElement> elements) {
    final Set<String> allReferencedIdRefs = Sets.newHashSet();
    if (elements==null || elements.isEmpty()) {
      return allReferencedIdRefs;
    }
    
    // Every id is resolved against the root of the first element, so all elements are assumed to
    // share one model.
    final IMFRootElement rootElement = elements.iterator().next().getRootElement();
    for (final IMFElement element : elements) {
      // The cast to MFElement is needed because the recursive walk reads the raw DOM attributes.
      retrieveAllIdRefsValues((MFElement) element, allReferencedIdRefs, rootElement);
    }
    // filter out all references to other elements, that belongs to the given
    // elements, 
    checkNotNull(rootElement);
    // An explicit iterator lets entries be removed while the set is being scanned.
    for (final Iterator<String> iter = allReferencedIdRefs.iterator(); iter.hasNext();) {
      final String idRef = iter.next();
      final IMFElement referencedElement = rootElement.getElementById(idRef);
      if ( referencedElement==null) {
        iter.remove();
        // this should never happen! So we skip this id
        // so that the next code does not fail.
        continue;
      }
      // The walk goes up the ancestor chain, so a reference to something nested inside a selected
      // element, such as one of its children, counts as already carried by the selection.
      for (IMFElement elem = referencedElement; elem != null; elem = elem.getParentElement()) {
        if (elements.contains(elem)) {
          iter.remove();
          break;
        }
      }
    }
    return allReferencedIdRefs;
  }

  /**
   * Collects all the id refs of elements related to the given one and to its descendants.
   * No empty strings are left in the given set.
   */
  private static void retrieveAllIdRefsValues(final MFElement element, final Set<String> allIdRefs, final IMFRootElement rootElement) {
    // A domain class also pulls in its super entity, the owner of each incoming generalization,
    // and every incoming and outgoing association, even when no attribute names them.
    if (element instanceof IDomainClass) {
      final IDomainClass entity = (IDomainClass) element;
      {
        final IGeneralization gen = entity.getGeneralization();
        final IDomainClass superEntity = gen == null? null : gen.getSuperDomainClass();
        if (superEntity != null)
          allIdRefs.add(superEntity.valueOf("@id"));
      }
      
      for (final IGeneralization gen : entity.getIncomingGeneralizationList()) {
        final IMFElement parentEntity = gen == null? null : gen.getParentElement();
        if (parentEntity != null)
          allIdRefs.add(parentEntity.valueOf("@id"));
      }
      
      for(final IAssociation rel : entity.getIncomingAssociationList()) {
        allIdRefs.add(rel.valueOf("@id"));
      }

      for (final IAssociation rel : entity.getOutgoingAssociationList()) {
        allIdRefs.add(rel.valueOf("@id"));
      }
    } else if (element instanceof IAssociation) {
      // An association needs both of its end entities; a null end is skipped.
      final IAssociation rel = (IAssociation) element;
      IMFElement entity = rel.getSourceDomainClass();
      if (entity != null)
        allIdRefs.add(entity.valueOf("@id"));
      entity = rel.getTargetDomainClass();
      if (entity != null)
        allIdRefs.add(entity.valueOf("@id"));
    }
    // The clipboard handler describes each attribute and tells which ones hold IDREF(S) values.
    final AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) element.getClipboardHandler();
    for(final Iterator<?> iter = element.getDOMElement().attributeIterator(); iter.hasNext();) {
      final Attribute attribute = (Attribute) iter.next();
      final String name = attribute.getQualifiedName();
      // The element's own id and name are never treated as references.
      if ("id".equals(name) || "name".equals(name)) continue;
      final IClipboardAttributeDescriptor attributeDescriptor = clipboardHandler.getAttributeDescriptorByName(name);
      // Attributes that have no descriptor are still scanned. Only attributes described as
      // non-IDREFS are skipped.
      if (attributeDescriptor!=null && !attributeDescriptor.isIdRefsType()) {
        // excluded (they are not dynamic IDREF)
        continue;
      }
      // note that we are not retrieving all IDREF(S) values from DOM 
      // but all values that references valid elements (the others are ignored)
      final String value = attribute.getValue();
      if (Strings.isNullOrEmpty(value)) {
        continue; 
      }
      // A value with several ids, joined by any separator character, yields one token per id. The
      // empty-token check guards each token.
      for (final String idRef : StringUtils.split(value, SEPARATOR_CHARS_FOR_ID_REFS)) {
        if (Strings.isNullOrEmpty(idRef)) {
          continue;
        }
        final IMFElement refElement = rootElement.getElementById(idRef);
        // A reference to an association role or an attribute is recorded as the id of its parent
        // element, so the result names the containing element rather than the nested part.
        if (refElement instanceof IAssociationRole) {
          allIdRefs.add(refElement.getParentElement().valueOf("@id"));
        } else if (refElement instanceof IAttribute) {
          allIdRefs.add(refElement.getParentElement().valueOf("@id"));
        } else if (refElement!=null) {
          allIdRefs.add(idRef);
        }
      }
    }
    
    // Children are processed with the same set and the same root, so ids from the whole subtree
    // add up in one place.
    for (final IMFElement child : element.selectElements("*")) {
      retrieveAllIdRefsValues((MFElement) child, allIdRefs, rootElement);
    }

    // Removes any empty string added by the valueOf calls above, which keeps the promise in the
    // method comment.
    allIdRefs.remove("");
  }

  /**
   * Per-wizard cache of the web models of an enterprise project's sub-projects, with a reverse map
   * from model to project.
   */
  public static final class WebProjectsCache {

    private final Set<IProject> fProjects;
    /**
     * Filled only by the loader, one entry per loaded model. It is a plain HashMap with no
     * synchronization.
     */
    final Map<IWebProject, IProject> projectsByWebProject = Maps.newHashMap();

    /**
     * Loads a project's Model.wr once. Later lookups return the same instance until the cache is
     * invalidated.
     */
    private final LoadingCache<IProject, IWebProject> webProjects = CacheBuilder.newBuilder().build(
        new CacheLoader<IProject, IWebProject>() {

          @Override
          public IWebProject load(final IProject project) throws Exception {
            try {
              final IWebProject webProject = (IWebProject) MFUIPlugin.getDefault().createModel(project.getFile("Model.wr"),
                                                                            "webml",
                                                                            false,
                                                                            null);
              ((AbstractMFIdProvider) webProject.getIdProvider()).removeListeners();
              checkNotNull(webProject);
              // These checks make the map one-to-one: no model and no project is registered twice.
              checkState(!projectsByWebProject.containsKey(webProject));
              checkState(!projectsByWebProject.containsValue(project));
              projectsByWebProject.put(webProject, project);
              return webProject;
            } catch (Throwable e) {
              Logs.logError(e, e.getLocalizedMessage(),
                  WRUIPlugin.getDefault().getBundle());
              // The exception is rethrown so that getUnchecked fails. A failed load is not cached,
              // so a later call tries again.
              throw new RuntimeException(e);
            }
          };
        });

    /**
     * Only sub-projects that are non-null and accessible are kept. Each one is loaded eagerly
     * here, so projectsByWebProject is complete before getElementById or getProject is used.
     */
    public WebProjectsCache(final IEnterpriseProject enterpriseProject) {
      checkNotNull(enterpriseProject);
      final Set<IProject> projects = Sets.newHashSet();
      for (final IEPSubProject subProject : enterpriseProject.getEPSubProjects()) {
        final IProject project = subProject.getProject();
        if (project!=null && project.isAccessible()) {
          projects.add(project);
        }
      }
      fProjects = Collections.unmodifiableSet(projects);
      for (final IProject project : getProjects()) {
        getModel(project);
      }
    }

    public Set<IProject> getProjects() {
      return fProjects;
    }
    
    public IWebProject getModel(final IProject project) {
      return webProjects.getUnchecked(project); 
    }
    
    /**
     * Discards the cached models; projectsByWebProject is left as it is.
     */
    public void dispose() {
      webProjects.invalidateAll();
    }

    /**
     * Fails with a NullPointerException for a model that this cache did not load.
     */
    public IProject getProject(final IWebProject webProject) {
      final IProject project = projectsByWebProject.get(webProject);
      checkNotNull(project, "Project not avaialble");
      return project;
    }

    /**
     * Returns the first match in hash-map order, skipping elements that belong to another project.
     * It returns null for a null or empty id, or when no model has a match.
     */
    public IMFElement getElementById(final String id) {
      if (Strings.isNullOrEmpty(id)) {
        return null; 
      }
      for (final Map.Entry<IWebProject, IProject> entry : projectsByWebProject.entrySet()) {
        final IWebProject webProject = entry.getKey();
        final IMFElement element = webProject.getElementById(id);
        if (element!=null && !EnterpriseCore.belongsToOtherProject(element)) {
        // we are returning an element if it is one of the elements that will be stored in the project:
        // we do not consider elements located in other project that the context one
          return element;
        }
      }
      return null;
    }
  }

  /**
   * Runs the reference search for the pattern in each cached project. Each hit's location is used
   * as an XPath into that project's model, and the id of the element found is added to
   * allInvolvedIds. A failure in one project is logged, and the search goes on with the next
   * project.
   */
  public static void searchRecursiveReferences(
      final Set<String> allInvolvedIds, 
      final WebProjectsCache webProjectsCache,
      final String searchRefPattern) {
    // search all referenced other web elements
    for (final IProject project : webProjectsCache.getProjects()) {
      try {
        final SearchQuery searchQuery = SearchRecursiveReferencesAction.createSearchQuery(searchRefPattern, project, false, false);
       
        // Passing null runs the search with no progress monitor.
        new SearchQueryEngine(searchQuery).search(null);
  
        final List<SearchResultModelBasedProject> results = 
            ((SearchResult) searchQuery.getSearchResult()).getResultProjects();
  
        // loop on the search results for the project
        for (final SearchResultModelBasedProject result: results) {
          for (final ISearchResultElement resultElement: result.getResultElements()) {
            // Looking the project up again from the model checks that the cache's two maps agree
            // for this project.
            final IWebProject webProject = webProjectsCache.getModel(project);
            final IProject prj = webProjectsCache.getProject(webProject);
            checkState(project.equals(prj));
            // searching the current element from the location. We'll need it to get the id
            // and to know the path.
            final String xPath = resultElement.getLocation();
            if (Strings.isNullOrEmpty(xPath)) {
              continue;
            }
            // The location is an XPath; if it selects nothing, the result is skipped because its
            // id is null.
            final IMFElement foundElem = webProject.selectSingleElement(xPath);
            final String id = foundElem == null? null : foundElem.valueOf("@id");
            if(!Strings.isNullOrEmpty(id) && !allInvolvedIds.contains(id)) {
              allInvolvedIds.add(id);
            }
          }
        }
      } catch (Throwable e) {
        Logs.logError(e, e.getLocalizedMessage(),
            WRUIPlugin.getDefault().getBundle());
      }
    }
  }

  /**
   * Answers whether an element is stored by its owner project. Each owner project's stored ids are
   * loaded once per checker instance.
   */
  public static final class AccessibleChecker {

    /**
     * Maps each owner project to the ids its sub-project stores recursively. The loader assumes
     * EnterpriseCore knows a sub-project for that project.
     */
    private final LoadingCache<IProject, Collection<String>> storedElementIdsRecursivelyCache = CacheBuilder.newBuilder().build(
        new CacheLoader<IProject, Collection<String>>() {

          @Override
          public Collection<String> load(final IProject project) throws Exception {
            return EnterpriseCore.getDefault().getEPSubProject(project).getStoredElementIdsRecursively();
          };
        });

    /**
     * A null element is not accessible. Unchangeable ids are always accessible. Any other element
     * must have an owner project, or a NullPointerException is thrown, and is accessible only if
     * that project's stored ids contain its id.
     */
    public boolean isAccesible(final IMFElement element) {
      if (element==null) {
        return false;
      }
      final String elementId = element.valueOf("@id");
      if (WebMLElementHelper.getUnchangeableIds().contains(elementId)) {
        return true;
      }
      final IProject ownerProject = EnterpriseCore.retrieveOwnerProject(element);
      checkNotNull(ownerProject, "Missing owner project for %s :\n%s", elementId, element);
      return storedElementIdsRecursivelyCache.getUnchecked(ownerProject).contains(elementId);
    }

    /**
     * Adds the element and every descendant for which canBeVisibleTo returns false to the set. A
     * null verdict counts as no restriction, and a null element is ignored.
     */
    static final void findUnaccesibleElementsByProjectNature(final IMFElement element,
        @Nonnull final Set<IMFElement> unsharableElements,
        final String natureId) {
      if (element==null) {
        return;
      }
      checkNotNull(unsharableElements);
      final Boolean canBeVisibleTo = EnterpriseCore.canBeVisibleTo(element, natureId);
      if (canBeVisibleTo!=null && !canBeVisibleTo) {
        unsharableElements.add(element);
      }
      for (final IMFElement child : element.selectElements("*")) {
        findUnaccesibleElementsByProjectNature(child, unsharableElements, natureId);
      }
    }
  }

  /**
   * True when the set is closed: every entity's super entity, the owners of its incoming
   * generalizations, and all its associations are in the set, and both ends of every association
   * are too. An empty set is closed.
   */
  static boolean isAutoContained(final Set<IMFElement> erElements) {
    for (final IMFElement element : erElements) {
      if (element instanceof IDomainClass) {
        final IDomainClass entity = (IDomainClass) element;
        {
          final IGeneralization gen = entity.getGeneralization();
          if (gen!=null && !erElements.contains(gen.getSuperDomainClass())) {
            return false;
          }
        }
        for (final IGeneralization gen : entity.getIncomingGeneralizationList()) {
          if (!erElements.contains(gen.getParentElement())) {
            return false;
          }
        }
        for (final IAssociation rel : entity.getIncomingAssociationList()) {
          if (!erElements.contains(rel)) {
            return false;
          }
        }
        for (final IAssociation rel : entity.getOutgoingAssociationList()) {
          if (!erElements.contains(rel)) {
            return false;
          }
        }
      } else if (element instanceof IAssociation) {
        final IAssociation rel = (IAssociation) element;
        if (!erElements.contains(rel.getSourceDomainClass())
            || !erElements.contains(rel.getTargetDomainClass())) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * The model file must exist and be accessible, or checkState throws.
   */
  static IWebProject readModel(final IProject project, final IProgressMonitor monitor) throws MFException, CoreException {
    checkNotNull(project);
    final IFile modelFile = project.getFile("Model.wr");
    checkState(modelFile.isAccessible());
    final IWebProject rootElement = (IWebProject) 
        MFRegistry.getModelPersister("webml").readModel(modelFile, monitor).rootElement;
    // The id provider is set up first so that the listener removal on the next line acts on it.
    MFUIPlugin.initIdProvider(rootElement, project);
    ((AbstractMFIdProvider) rootElement.getIdProvider()).removeListeners();
    // Only projects with this nature get their referenced projects made explicit. A failure there
    // is logged, and the model is still returned.
    if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature")) {
      try {
        WebToEnterpriseImportProjectWizardContext.explicitReferencedProjects(rootElement, project);
      } catch (Throwable exception) {
        Logs.logError(exception, "Cannot explicit referenced projects", WRUIPlugin.getDefault().getBundle());
      }
    }
    return rootElement;
  }

}
