/*
 * Module-project variant of the navigation project: it binds the module nature to the "ModuleView"
 * tag and provides nested strategy classes for enterprise handling of that nature. The line check
 * spots module markup in raw text. The visibility provider rules which definitions may be made
 * visible, and the properties validator limits which tabs domain models show. The destination
 * factory chooses where promoted and demoted elements go and copies moved elements into a
 * web-model Properties.wr file. The remaining classes let every attribute be written and report
 * Action and Module elements as affected.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WRImportMultiFileProjectContext;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.QName;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

final class ModuleProject extends AbstractNavigationProject {

  ModuleProject(IProject project) {
    super(project, "com.cyderex.ide.ModuleNature", VIEW_TAGS);
  }

  private static final String[] VIEW_TAGS = {"ModuleView"};

  @Override
  boolean containsDocumentParts(@Nonnull String line) {
    return doContainsDocumentParts(line);
  }

  /**
   * Plain substring tests on one text line. The trailing space in each pattern means a tag with no
   * attributes, such as "<ModulePackage>", or a tag split across lines is not matched.
   */
  static boolean doContainsDocumentParts(@Nonnull String line) {
    if (line.indexOf("<ModulePackage ") >= 0) return true;
    if (line.indexOf("<ActionDefinition ") >= 0) return true;
    if (line.indexOf("<HybridModuleDefinition ") >= 0) return true;
    else return false;
  }

  /**
   * Qualified name for the layout:singleLayout attribute, resolved against the "webml" namespaces.
   */
  static final QName SINGLE_LAYOUT_ATTRIBUTE_QNAME =
      MFElementHelper.getQName("layout:singleLayout", "webml");

  static final class ElementsVisibilityProvider
      extends ElementsVisibilityProviders.AbstractElementsVisibilityProvider {
    public ElementsVisibilityProvider() {
      super("com.cyderex.ide.ModuleNature");
    }

    @Override
    public Boolean canMakeVisible(Element element) {
      String tag = element.getQualifiedName();
      if ("ActionDefinition".equals(tag)) return true;
      else if ("ContentModuleDefinition".equals(tag)) return false;
      else if ("HybridModuleDefinition".equals(tag)) {
        if (!Strings.isNullOrEmpty(element.attributeValue("contentPage"))) return false;
        Object singleLayoutAttr = element.attributeValue(SINGLE_LAYOUT_ATTRIBUTE_QNAME);
        if (!"true".equals(singleLayoutAttr)) return false;
      }
      return null;
    }
  }

  static final class PropertiesValidator
      extends AbstractViewProject._PropertiesValidator {
    @Override
    public boolean acceptProperties(String tabId, IMFElement model) {
      boolean typeAccepted = super.acceptProperties(tabId, model);
      if (!typeAccepted) return false;
      if (model instanceof IDomainModel) {
        if (WebMLPropertyGroup.STATISTICS.getId().equals(tabId)) return true;
        else if (MFCommonPropertyGroup.XML.getId().equals(tabId)) return true;
        else return false;
      }
      return true;
    }
  }

  static final class DestintationInfoFactory
      extends IDestintationInfoFactory._AbstractDestintationInfoFactory {

    DestintationInfoFactory(IProject project) {
      super(project);
    }

    @Override
    public IDestintationInfoFactory.DestintationInfo computePromotingDestinationInfo(
        MFElement masterElement, DestinationFileInfoCache destinationFileInfoCache) {
      // Only module views have a promotion destination, the web model; anything else gets null.
      if (masterElement instanceof IModuleView)
        return getWebModelDestinationInfo(destinationFileInfoCache);
      return null;
    }

    @Override
    public Element computeTargetElementForPromotingAttributeFrom(
        String qualifiedAttributeName,
        IMFElement masterAttribute,
        DestinationFileInfoCache destinationFileInfoCache) {
      // No target element is offered for promoting attributes, so the result is always null.
      return null;
    }

    @Override
    public void movePromotingElementsTo(
        TargetEnterpriseSubProjectInfo targetSubProjectInfo,
        Set<String> masterElementsMovedIds,
        IWebProject masterProject,
        List<WRImportMultiFileProjectContext.ReplaceIdInfo> replaceIdInfoList,
        DestinationFileInfoCache destinationFileInfoCache)
        throws IOException {
      // Nothing is moved without a target or a parent XPath.
      if (targetSubProjectInfo == null || targetSubProjectInfo.parentXPath == null) return;
      String parentWebModelXPath = targetSubProjectInfo.parentXPath;
      Map<String, String> oldId2newIdMap = Maps.newHashMap();
      // Only "id" replacements are mapped from old to new. A second entry for the same old id
      // fails checkState, so each old id maps to exactly one new id.
      for (WRImportMultiFileProjectContext.ReplaceIdInfo replaceIdInfo : replaceIdInfoList) {
        if ("id".equals(replaceIdInfo.attrName)) {
          Preconditions.checkState(
              !oldId2newIdMap.containsKey(replaceIdInfo.oldValue),
              "Already set %s to %s instead of %s",
              replaceIdInfo.oldValue,
              replaceIdInfo.newValue,
              oldId2newIdMap.get(replaceIdInfo.oldValue));
          oldId2newIdMap.put(replaceIdInfo.oldValue, replaceIdInfo.newValue);
        }
      }
      // The web-model parent is resolved in the master project; its id and the owner project id
      // found from it give the destination path.
      IMFElement webModelParentElement = masterProject.selectSingleElement(parentWebModelXPath);
      String parentWebModelId = webModelParentElement.valueOf("@id");
      IMFElement ownerProjectIdElement =
          EnterpriseCore.getOwnerProjectIdElement(webModelParentElement);
      String ownerProjectIdValue =
          ownerProjectIdElement.valueOf("@ownerProjectId");
      Preconditions.checkState(!Strings.isNullOrEmpty(ownerProjectIdValue));
      // Every '#' becomes '/' and every occurrence of the owner id becomes "WebModel". For
      // example, with id "P1#sv1#a2" and owner "P1", the path is "WebModel/sv1/a2", and the file
      // is "Model/WebModel/sv1/a2/Properties.wr".
      String webModelParentResourcePath =
          parentWebModelId
              .replace('#', '/')
              .replace(ownerProjectIdValue, "WebModel");
      String filePath =
          new StringBuilder().append("Model").append('/').append(webModelParentResourcePath).append('/').append("Properties.wr").toString();
      IFile webModelSrcFile = targetSubProjectInfo.project.getFile(filePath);
      // The file must be accessible in the target project and its root id must equal the parent
      // id; otherwise the method throws before anything is copied.
      Preconditions.checkState(webModelSrcFile.isAccessible());
      DestinationFileInfo destinationFileInfo =
          destinationFileInfoCache.get(webModelSrcFile);
      Preconditions.checkState(
          parentWebModelId.equals(
              destinationFileInfo.getRootElement().attributeValue("id")));
      // copy all elements
      for (String movedElementId : masterElementsMovedIds) {
        String newMovedId = oldId2newIdMap.get(movedElementId);
        Preconditions.checkState(
            !Strings.isNullOrEmpty(newMovedId), "Empty moved element id from %s", movedElementId);
        MFElement currentMovedElem = (MFElement) masterProject.getElementById(newMovedId);
        Preconditions.checkNotNull(
            currentMovedElem,
            "Moved element not found: oldId='%s' ; newId='%s'",
            movedElementId,
            newMovedId);
        // Each copy is appended to the destination root. A single save after the loop writes all
        // of them.
        Element copy =
            MFElementHelper.createCopy(
                currentMovedElem.getDOMElement(), "webml", null);
        destinationFileInfo.getRootElement().add(copy);
      }
      destinationFileInfo.save();
    }

    @Override
    public Set<Element> createDemotingCopy(Iterable<Element> masterCopiedElements) {
      Set<Element> set = Sets.newHashSet();
      for (Element masterCopiedElement : masterCopiedElements) {
        Element copy =
            MFElementHelper.createCopy(masterCopiedElement, "webml", null);
        set.add(copy);
      }
      return set;
    }

    @Override
    public IDestintationInfoFactory.DestintationInfo computeDemotingDestinationInfo(
        String qualifiedName, DestinationFileInfoCache destinationFileInfoCache) {
      // Demoted tags are routed as follows: context parameters and condition expressions go to the
      // web model. SMTP, cookie storage, XSD, web service and service data providers go to service
      // data providers. Package, Class, Association and db:Database go to the domain model. Any
      // other name gets null.
      if ("ContextParameter".equals(qualifiedName)) {
        return getWebModelDestinationInfo(destinationFileInfoCache);
      } else if ("ConditionExpression".equals(qualifiedName)) {
        return getWebModelDestinationInfo(destinationFileInfoCache);
      } else if ("SMTPServer".equals(qualifiedName)) {
        return getServiceDataProvidersDestinationInfo(destinationFileInfoCache);
      } else if ("CookieStorageProvider".equals(qualifiedName)) {
        return getServiceDataProvidersDestinationInfo(destinationFileInfoCache);
      } else if ("XsdProvider".equals(qualifiedName)) {
        return getServiceDataProvidersDestinationInfo(destinationFileInfoCache);
      } else if ("WebServiceProvider".equals(qualifiedName)) {
        return getServiceDataProvidersDestinationInfo(destinationFileInfoCache);
      } else if ("ServiceDataProvider".equals(qualifiedName)) {
        return getServiceDataProvidersDestinationInfo(destinationFileInfoCache);
      } else if ("Package".equals(qualifiedName)) {
        return getDomainModelDestinationInfo(destinationFileInfoCache);
      } else if ("Class".equals(qualifiedName)) {
        return getDomainModelDestinationInfo(destinationFileInfoCache);
      } else if ("Association".equals(qualifiedName)) {
        return getDomainModelDestinationInfo(destinationFileInfoCache);
      } else if ("db:Database".equals(qualifiedName)) {
        return getDomainModelDestinationInfo(destinationFileInfoCache);
      } else return null;
    }
  }

  static final class WritingAttributeFilter
      implements WritingAttributeFilterProvider.IWritingAttributeFilter {
    /**
     * Every attribute may be written in any project.
     */
    @Override
    public boolean canBeWrittenInProject(Attribute attribute, IProject project) {
      return true;
    }
  }

  static final class AffectedElementsFinder extends IAffectedElementsFinder.DefaultAffectedElementsFinder {

    @Override
    public void computeAffectedElements(
        @Nonnull IMFRootElement masterRootElement, Collection<IMFElement> result) {
      // Adds all Action and Module elements of the master root to the caller's collection, without
      // clearing what it already holds.
      String[] tags = new String[] {"Action", "Module",};
      for (String tag : tags) {
        result.addAll(masterRootElement.getElementsByQualifiedName(tag));
      }
    }
  }
}
