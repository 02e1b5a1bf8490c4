/*
 * The data-model sub-project of an enterprise project. It reads the DomainModel part of a model
 * document, or for a shared "*_DMP_" instance a document rendered from a template. storeInfo
 * caches the DomainModel attributes and child elements under CacheKeys and records package names,
 * and the doUpdate methods later write those cached parts into another project's model or
 * document. The nested classes plug into shared mechanisms: which elements may be made visible,
 * which property tabs show, which elements an edit affects, where promoted elements go, and which
 * attributes a project may write.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.mutable.MutableInt;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

@SuppressWarnings("restriction")
final class DomainModelProject extends AbstractViewProject {

  /**
   * Answers true for the listed data-model tags and null, not false, for every other tag. Tags are
   * compared by qualified name, so the database element must carry its "db:" prefix to match.
   */
  final static class ElementsVisibilityProvider
          extends ElementsVisibilityProviders.AbstractElementsVisibilityProvider {

    public ElementsVisibilityProvider() {
      super("com.cyderex.ide.DataModelNature");
    }

    @Override
    public Boolean canMakeVisible(final Element element) {
      final String tag = element.getQualifiedName();
      if ("SubType".equals(tag)) {
        return true;
      }
      if ("Class".equals(tag)) {
        return true;
      }
      if ("Attribute".equals(tag)) {
        return true;
      }
      if ("AssociationRole1".equals(tag)) {
        return true;
      }
      if ("AssociationRole2".equals(tag)) {
        return true;
      }
      if ("Association".equals(tag)) {
        return true;
      }
      if ("db:Database".equals(tag)) {
        return true;
      }
      return null;
    }

  }

  /**
   * Child tags of DomainModel whose elements are cached and transferred; they come from the keys
   * of the DomainModel clipboard handler's child node types.
   */
  private static final Set<String> DOMAIN_MODEL_CHILDREN_TAGS;

  /**
   * Attribute names that the DomainModel clipboard handler copies; WritingAttributeFilter refuses
   * them on the DomainModel node outside data-model projects.
   */
  private static final Set<String> DOMAIN_MODEL_RESERVED_ATTRIBUTE_NAMES;

  /**
   * Has a single entry, and doUpdateModelWithViews uses VIEW_TAGS[0] as the tag of the attribute
   * cache key.
   */
  private static final String[] VIEW_TAGS;

  static {
    final Set<String> attributes = Sets.newHashSet();
    // Both sets are derived from this one handler, so they follow whatever it is configured to
    // copy.
    final AbstractMFClipboardHandler webProjectClipboardHandler = getClipboardHandlerForQualifiedName("DomainModel");
    for (final IClipboardAttributeDescriptor descr : webProjectClipboardHandler
            .getAttributesToCopy()) {
      final String attrName = descr.getAttributeName();
      attributes.add(attrName);
    }

    final Set<String> childrenTags = Sets.newHashSet(webProjectClipboardHandler
            .getChildNodeTypesMap().keySet());

    DOMAIN_MODEL_RESERVED_ATTRIBUTE_NAMES = Collections.unmodifiableSet(attributes);
    DOMAIN_MODEL_CHILDREN_TAGS = Collections.unmodifiableSet(childrenTags);
    VIEW_TAGS = new String[] {"DomainModel"};
  }

  /**
   * After the base check passes, a web project root keeps only the General, Comment and XML tabs,
   * a web model keeps only XML, and any other element keeps every tab the base accepted.
   */
  static final class PropertiesValidator extends AbstractViewProject._PropertiesValidator {

    @Override
    public boolean acceptProperties(final String tabId, final IMFElement model) {
      if (!super.acceptProperties(tabId, model)) {
        return false;
      }
      if (model instanceof IWebProject) {
        if (!MFCommonPropertyGroup.GENERAL.getId().equals(tabId) && !WebMLPropertyGroup.COMMENT.getId().equals(tabId)
                && !MFCommonPropertyGroup.XML.getId().equals(tabId)) {
          return false;
        }
      } else if (model instanceof IWebModel) {
        if (MFCommonPropertyGroup.XML.getId().equals(tabId)) {
          return true;
        }
        return false;
      }
      return true;
    }
  }

  /**
   * Collects the root, its DomainModel child when one exists, and the direct children ("*") of
   * each ViewComponents, Operations and Events element the root returns.
   */
  static final class AffectedElementsFinder extends IAffectedElementsFinder.DefaultAffectedElementsFinder {

    @Override
    public void computeAffectedElements(@Nonnull final IMFRootElement rootElement, final Collection<IMFElement> set) {
      set.add(rootElement);
      final IMFElement dataModelElement = rootElement.selectSingleElement("DomainModel");
      if (dataModelElement != null) {
        set.add(dataModelElement);
      }
    	
      for (final String tag : new String[]{
              "ViewComponents", "Operations", "Events"}) {
        for (final IMFElement p : rootElement.getElementsByQualifiedName(tag)) {
          set.addAll(p.selectElements("*"));
        }
      }
    }
  }

  /**
   * Marks a shared-project instance: EPSubProjectFactory matches it for inaccessible projects, and
   * readModelDocument strips it, so "*_DMP_Shop" maps to the enterprise project "*_EP_Shop".
   */
  final static String PREFIX_PROJECT_NAME_FOR_SHARED_PROJECT = "*_DMP_";

  static final class DestintationInfoFactory extends IDestintationInfoFactory._AbstractDestintationInfoFactory {

    /**
     * Doc attribute types that count as mapping data; transferMissingMapping copies only these
     * onto a target.
     */
    private final static Set<ModelDocAttributeType> MAPPING_ATTRIBUTE_TYPES;

    static {
      final Set<ModelDocAttributeType> set = Sets.newHashSet();
      set.add(WebMLDocAttributeType.MAPPING);
      set.add(WebMLDocAttributeType.XSD);
      set.add(WebMLDocAttributeType.BLOB);
      MAPPING_ATTRIBUTE_TYPES = Collections.unmodifiableSet(set);
    }

    DestintationInfoFactory(final IProject project) {
      super(project);
    }

    /**
     * Direct children of the domain model, as well as any package or domain class, go to the
     * domain model destination; every other element yields null.
     */
    @Override
    public DestintationInfo computePromotingDestinationInfo(
            final MFElement mfElement,
            final DestinationFileInfoCache destinationFileInfoCache) {
      if (mfElement.getParentElement() instanceof IDomainModel) {
        return getDomainModelDestinationInfo(destinationFileInfoCache);
      } else if (mfElement instanceof IPackage || mfElement instanceof IDomainClass) {
        return getDomainModelDestinationInfo(destinationFileInfoCache);
      }
      return null;
    }

    /**
     * No attribute has a separate target element here, so null is returned for every name.
     */
    @Override
    public Element computeTargetElementForPromotingAttributeFrom(final String attrName,
            final IMFElement sourceElement,
            final DestinationFileInfoCache destinationFileInfoCache) {
      return null;
    }

    /**
     * Before the base move, merges source data into target elements that exist on both sides but
     * are not being promoted. For each target child of the domain model whose id is in the
     * unchangeable set, it fills in missing mapping data and moves over class attributes the
     * target lacks. It then merges the two attributeOrder lists.
     */
    @Override
    public void movePromoting(final Set<IMFElement> elements,
            final Set<AttributesToMove> attributesToMoveSet,
            final DestinationFileInfoCache destinationFileInfoCache) {
      if (elements != null && !elements.isEmpty()) {
        // All elements are taken to share the root of the first one, and the cast requires that
        // root to be an IWebProject.
        final IWebProject webProject = (IWebProject) elements.iterator().next().getRootElement();
        final IDomainModel srcDomainModel = webProject.getDomainModel();
        final DestintationInfo domainModelDestintationInfo = getDomainModelDestinationInfo(destinationFileInfoCache);
        final Element targetDomainModel = domainModelDestintationInfo.targetParent;
        // dom4j's elements() is a raw list of direct children, hence the cast.
        for (final Object targetObj : targetDomainModel.elements()) {
          final Element targetElement = (Element) targetObj;
          final String elementId = targetElement.attributeValue("id");
          if (WebMLElementHelper.getUnchangeableIds().contains(elementId)) {
            final IMFElement sourceMFElement = srcDomainModel.getElementById(elementId);
            // Elements being promoted are skipped; the super call moves them.
            if (sourceMFElement != null && !elements.contains(sourceMFElement)) {
              // move mapping attributes
              if (sourceMFElement instanceof IDomainClass || sourceMFElement instanceof IAssociation) {
                transferMissingMapping(targetElement, sourceMFElement);
              }
              if (sourceMFElement instanceof IDomainClass) {
                final IDomainClass sourceDomainClass = (IDomainClass) sourceMFElement;
                for (final IAttribute attribute : sourceDomainClass.getAttributeList()) {
                  final String attributeId = attribute.valueOf("@id");
                  boolean alreadyExists = false;
                  // An attribute counts as present when any direct child of the target has the
                  // same id.
                  for (final Object obj : targetElement.elements()) {
                    if (obj instanceof Element) {
                      if (attributeId.equals(((Element) obj).attributeValue("id"))) {
                        alreadyExists = true;
                        break;
                      }
                    }
                  }
                  if (!alreadyExists) {
                    final Element sourceAttribute = ((MFElement) attribute).getDOMElement();
                    // The node is detached from its source parent first, because dom4j refuses to
                    // add a node that still has a parent.
                    sourceAttribute.getParent().remove(sourceAttribute);
                    targetElement.add(sourceAttribute);
                  }
                }
                if (WebMLElementHelper.getUnchangeableIds().contains(elementId)) {
                  final String srcAttributeOrder = sourceMFElement.valueOf("@attributeOrder");
                  final String attributeOrder = targetElement.attributeValue("attributeOrder", "");
                  // Keeps the source order first and appends ids found only in the target: source
                  // "a1 a2" and target "a2 a3" give "a1 a2 a3".
                  if (!srcAttributeOrder.equals(attributeOrder)) {
                    final List<String> idRefs = Lists.newArrayList(Splitter.on(' ').split(
                            srcAttributeOrder));
                    for (final String idRef : Splitter.on(' ').split(attributeOrder)) {
                      if (!idRefs.contains(idRef)) {
                        idRefs.add(idRef);
                      }
                    }
                    final String newAttributeOrder = Joiner.on(' ').join(idRefs);
                    targetElement.addAttribute("attributeOrder", newAttributeOrder);
                  }
                }
              }
            }
          }
        }
      }

      // move attributes
      super.movePromoting(elements, attributesToMoveSet, destinationFileInfoCache);
    }

    /**
     * Copies each mapping-type attribute that is empty on the target and non-empty on the source
     * under its webml QName, so an existing target value is never overwritten. It then recurses
     * into target children whose ids resolve in the source. A target whose id is outside the
     * unchangeable set is left untouched, which also stops the recursion below it.
     */
    private void transferMissingMapping(final Element targetElement,
            final IMFElement sourceMFElement) {
      if (!WebMLElementHelper.getUnchangeableIds().contains(targetElement.attributeValue("id"))) {
        return;
      }
      final AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) sourceMFElement
              .getClipboardHandler();
      for (final IClipboardAttributeDescriptor descr : clipboardHandler
              .getAttributesToCopy()) {
        if (MAPPING_ATTRIBUTE_TYPES.contains(descr.getDocAttributeType())) {
          final String attrName = descr.getAttributeName();
          final QName attrQName = MFElementHelper.getQName(attrName, "webml");
          if (Strings.isNullOrEmpty(targetElement.attributeValue(attrQName))) {
            final String value = sourceMFElement.valueOf('@' + attrName);
            if (!Strings.isNullOrEmpty(value)) {
              targetElement.addAttribute(attrQName, value);
            }
          }
        }
      }

      // the JoinColumn children are not copied as mapping attributes,
      // so they are transferred here explicitly
      if (sourceMFElement instanceof IAttribute || sourceMFElement instanceof IAssociationRole) {
        final List<IMFElement> joinColumns = sourceMFElement.selectElements("db:JoinColumn");
        if (!joinColumns.isEmpty()) {
          // All or nothing: if the target already has any JoinColumn, no source JoinColumn is
          // added, so none are duplicated.
          if (targetElement.selectSingleNode("db:JoinColumn") == null) {
            final QName joinColumnQName = MFElementHelper.getQName("db:JoinColumn", "webml");
            for (final IMFElement joinColumn : joinColumns) {
              targetElement.addElement(joinColumnQName)
                      .addAttribute("name", joinColumn.valueOf("@name"))
                      .addAttribute("attribute", joinColumn.valueOf("@attribute"));
            }
          }
        }

      }

      for (final Object obj : targetElement.elements()) {
        final Element targetChild = (Element) obj;
        final String childId = targetChild.attributeValue("id");
        // Children without an id, or with no source match, are skipped.
        if (!Strings.isNullOrEmpty(childId)) {
          final IMFElement sourceMFChild = sourceMFElement.getElementById(childId);
          if (sourceMFChild != null) {
            transferMissingMapping(targetChild, sourceMFChild);
          }
        }
      }
    }

  }

  /**
   * Data-model projects may write every attribute. In any other project an attribute is refused
   * only when its name is reserved for DomainModel and it sits on the DomainModel element itself,
   * so a reserved name on a Class element is still written.
   */
  static final class WritingAttributeFilter implements WritingAttributeFilterProvider.IWritingAttributeFilter {

    @Override
    public boolean canBeWrittenInProject(final Attribute attribute, final IProject project) {
      if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")) {
        return true;
      }
      final String attrName = attribute.getQualifiedName();
      final Element parent = attribute.getParent();
      // A detached attribute with no owner throws NullPointerException naming the attribute.
      Preconditions.checkNotNull(parent, "Missing owner element for attribute %s", attrName);
      final String parentTag = parent.getQualifiedName();
      if (DOMAIN_MODEL_RESERVED_ATTRIBUTE_NAMES.contains(attrName)) {
        // accept if parent is not the "DomainModel" node
        if ("DomainModel".equals(parentTag)) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * The only file canContainsDocumentParts accepts; its path is resolved relative to the project.
   */
  private final IFile dataModelFile;

  /**
   * Filled only by storeInfo, from the name of each Package child of DomainModel.
   */
  private final Set<String> fPackageNames = Sets.newHashSet();

  /**
   * Registers the data-model nature and the DomainModel view tag with the base class.
   */
  DomainModelProject(final IProject project) {
    super(project, "com.cyderex.ide.DataModelNature", VIEW_TAGS);
    this.dataModelFile = this.project.getFile(new Path("Model/DomainModel/Properties.wr"));
  }

  /**
   * Regular projects read their own document through super. A shared instance "*_DMP_X" instead
   * renders the template with enterpriseProject set to "*_EP_X". Any failure, unchecked ones
   * included, is rethrown as MFException naming the project.
   */
  @Override
  protected Document readModelDocument(final IProject project,
          final IEnterpriseProject ownerEnterpriseProject)
          throws MFException, IMFModelConverter.ModelConverterException, CoreException {
    final String prjectName = project.getName();
    if (!prjectName.startsWith(PREFIX_PROJECT_NAME_FOR_SHARED_PROJECT)) {
      return super.readModelDocument(project, ownerEnterpriseProject);
    }
    // it is a shared project instance: the fake model part is rendered from a template
    final String sharedProjectName = prjectName.substring(PREFIX_PROJECT_NAME_FOR_SHARED_PROJECT
            .length());
    final String epName = "*_EP_" + sharedProjectName;
    try {
      final Map<String, Object> params = Maps.newHashMap();
      params.put("enterpriseProject", epName);
      final Document fakeDocument = EnterpriseCore.createFakeModelFromTemplate(
              "SharedProjectParts/DomainModelProjectPart.template", params);
      return fakeDocument;
    } catch (final Throwable exception) {
      throw new MFException("Cannot create model part for " + project, exception);
    }
  }

  @Override
  boolean canContainsDocumentParts(final IFile file) {
    if (this.dataModelFile.equals(file)) {
      return true;
    }
    return false;
  }

  @Override
  boolean containsDocumentParts(@Nonnull final String line) {
    // Every line is accepted whatever its content.
    return true;
  }

  /**
   * DomainModel attributes are cached under the relative enterprise project name, while children
   * are cached under ep and their tag.
   */
  @Override
  protected void storeInfo(final Element rootElement, final IProject ep) {
    super.storeInfo(rootElement, ep);
    // Cleared first, so a document without a DomainModel leaves an empty set instead of stale
    // names.
    this.fPackageNames.clear();
    final Element dataModelElement = (Element) rootElement.selectSingleNode("DomainModel");
    if (dataModelElement == null) {
      return;
    }
    storeAttributes(DOMAIN_MODEL_RESERVED_ATTRIBUTE_NAMES, dataModelElement, new CacheKey(
            getRelativeEnterpriseProjectName(), "DomainModel"));
    for (final Object obj : dataModelElement.elements()) {
      if (obj instanceof Element) {
        final Element child = (Element) obj;
        final String tag = child.getQualifiedName();
        // The two checks are independent, so one Package child can be both cached and recorded.
        if (DOMAIN_MODEL_CHILDREN_TAGS.contains(tag)) {
          store(child, new CacheKey(ep, tag));
        }
        if ("Package".equals(tag)) {
          final String packageName = child.attributeValue("name");
          // Packages without a name are not recorded, and duplicate names collapse into one.
          if (!Strings.isNullOrEmpty(packageName)) {
            this.fPackageNames.add(packageName);
          }
        }
      }
    }
  }

  @Override
  protected Element getParentElement(final Element rootElement) {
    // At document level the root itself is the parent, while the model-level overload below
    // returns the DomainModel child.
    return rootElement;
  }

  @Override
  protected MFElement getParentElement(
          final IMFRootElement rootElement) {
    // Null when the root has no DomainModel child.
    return (MFElement) rootElement.selectSingleElement("DomainModel");
  }

  @Override
  protected void doUpdateModelWithViews(
          final IMFRootElement rootElement, final MFOperationManager opMgr,
          final MutableInt modelChangesCount, final String usedProjectId,
          final IProject mainEnterpriseProject) {
    // Applies the cached DomainModel attributes, then the cached children of each child tag from
    // mainEnterpriseProject. Edits go through opMgr and are counted in modelChangesCount.
    final MFElement parent = getParentElement(rootElement);
    applyAttributesChanges(parent, new CacheKey(getRelativeEnterpriseProjectName(),
            VIEW_TAGS[0]), opMgr, modelChangesCount, usedProjectId);
    final MFElement childrenParent = getParentElement(rootElement);
    for (final String tag : DOMAIN_MODEL_CHILDREN_TAGS) {
      applyChildrenChanges(childrenParent, new CacheKey(mainEnterpriseProject, tag),
              opMgr, modelChangesCount, usedProjectId);
    }
  }

  @Override
  protected void doUpdateDocumentWithViews(final Element targetRootElement,
          final IProject project, final String usedProjectId,
          final IProject mainEnterpriseProject) {
    final Element dataModelElement = (Element) targetRootElement.selectSingleNode("DomainModel");
    // A document without a DomainModel throws NullPointerException naming IDomainModel.
    Preconditions.checkNotNull(dataModelElement, "Missing %s node", IDomainModel.class);
    updateAttributes(dataModelElement, new CacheKey(getRelativeEnterpriseProjectName(),
            "DomainModel"));
    // Obsolete children tied to usedProjectId are removed before the cached children are
    // transferred, so this removal cannot touch what the loop below adds.
    removeObsolatedChildren(dataModelElement.elements(), usedProjectId);
    for (final String childTag : DOMAIN_MODEL_CHILDREN_TAGS) {
      transferElements(dataModelElement, new CacheKey(mainEnterpriseProject, childTag),
              usedProjectId);
    }
  }

  /**
   * Returns the names of the packages of the domain model.
   *
   * @return a readonly set
   */
  public Set<String> getPackageNames() {
    checkStatus();
    // A read-only view over the live set, so later storeInfo calls change what callers see.
    return Collections.unmodifiableSet(this.fPackageNames);
  }

}
