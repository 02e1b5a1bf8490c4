/*
 * Builds a new dom4j document that holds the elements picked from one model view plus every
 * ancestor needed to place them, so the copy keeps the source nesting. extract makes a fresh
 * instance for each call. The constructor picks a builder and a retriever by the starting
 * element's qualified name. doExtract asks the retriever for elements, and getElement builds each
 * one and then, recursively, its parents, caching them in elementById so shared ancestors are
 * built once. mayBeShared is a separate check that decides by project nature whether an attribute
 * may be shared.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.MFRegistry;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

/** Takes an element and recursively extracts it and its parent ones. */
final class ModelInterfaceExtractor {

  /**
   * The instance and its id cache last for one call only, so nothing carries over between
   * extractions.
   */
  public static final Document extract(Element startingElement) {
    return new ModelInterfaceExtractor(startingElement).doExtract();
  }

  /**
   * Natures are tested in a fixed order (included web project, enterprise, data model, web model,
   * module) and the first match decides. Enterprise projects always return true, and a project
   * with none of these natures throws.
   */
  public static boolean mayBeShared(@Nonnull Attribute attribute, @Nonnull IProject project) {
    if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature")) {
      if (ElementsRetrievers.getByViewTag("SiteView").mayBeShared(attribute, project)) return true;
      if (ElementsRetrievers.getByViewTag("ModuleView").mayBeShared(attribute, project)) return true;
      return false;
    }
    if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
      return true;
    }
    if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")) {
      if (ElementsRetrievers.getByViewTag("DomainModel").mayBeShared(attribute, project)) return true;
      return false;
    }
    if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")) {
      if (ElementsRetrievers.getByViewTag("SiteView").mayBeShared(attribute, project)) return true;
      return false;
    }
    if (ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")) {
      if (ElementsRetrievers.getByViewTag("ModuleView").mayBeShared(attribute, project)) return true;
      return false;
    }
    throw new RuntimeException("Unsupported project nature for project " + project.getName());
  }

  /**
   * Built once with every namespace registered for "webml", so prefixed names in created documents
   * resolve.
   */
  static final DocumentFactory DOC_FACTORY;

  static {
    FastDocumentFactory.Builder builder = new FastDocumentFactory.Builder();
    for (Map.Entry<String, String> namespace : MFRegistry.getNamespaceURIs("webml").entrySet()) {
      builder.namespace(namespace.getKey(), namespace.getValue());
    }
    DOC_FACTORY = builder.build();
  }

  private ModelInterfaceExtractor(Element startingElement) {
    Preconditions.checkNotNull(startingElement);
    this.fStartingElement = startingElement;
    doc = DOC_FACTORY.createDocument();
    String tag = startingElement.getQualifiedName();
    // A tag with no registered builder or retriever leaves either field null; doExtract then
    // returns the empty document.
    fBuilder = ElementsBuilders.getByViewTag(tag);
    fElementsRetriever = ElementsRetrievers.getByViewTag(tag);
  }

  private final Element fStartingElement;
  private final ElementsBuilders.IElementsBuilder fBuilder;
  private final ElementsRetrievers.IElementsRetriever fElementsRetriever;

  private final Document doc;
  /**
   * Keyed by the source "id" attribute, or by the unique path for elements without one.
   */
  private final Map<String, Element> elementById = Maps.newHashMap();

  private Document doExtract() {
    if (fBuilder == null) return doc;
    if (fElementsRetriever == null) return doc;
    Collection<Element> elements = fElementsRetriever.retrieve(fStartingElement);
    if (elements != null)
      for (Element element : elements) {
        getElement(element);
      }
    return doc;
  }

  private Element getElement(Element input) {
    String qualifiedName = input.getQName().getQualifiedName();
    // Container tags are never built themselves: the parent is built first, then its existing
    // container child is reused or a new one is added, so siblings end up under one shared
    // container.
    if ("ViewComponents".equals(qualifiedName)
        || "Operations".equals(qualifiedName)
        || "Events".equals(qualifiedName)) {
      Element parent = getElement(input.getParent());
      Element res = (Element) parent.selectSingleNode(qualifiedName);
      if (res == null) res = parent.addElement(qualifiedName);
      return res;
    }
    String id = input.attributeValue("id");
    // With no id, the element's dom4j unique path (an XPath with positional indexes) serves as its
    // key.
    if (id == null) id = input.getUniquePath();
    Element element = elementById.get(id);
    if (element == null) {
      // Cached before the parent is resolved, so any later visit returns this same instance
      // instead of building it again.
      element = fBuilder.build(input);
      elementById.put(id, element);
      // Identity check: the starting element becomes the document root and stops the upward
      // recursion; every other element is attached under its recursively resolved parent.
      if (fStartingElement == input) doc.setRootElement(element);
      else {
        Element parent = getElement(input.getParent());
        parent.add(element);
      }
    }
    return element;
  }
}
