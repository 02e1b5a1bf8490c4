/*
 * Migrates a project's Layout.xml to newer names. It parses the workspace file and has the
 * recursive convertContent rename tags, attribute names and some attribute values using the two
 * static maps. The file is written back in place only when the walk reports a change. Either way,
 * the file is then passed to the handler's notifyConverted.
 */
package com.cyderex.ide.ui.projectconverters.style;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.io.CharSink;
import com.google.common.io.Closer;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.ide.model.transform.IProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import javax.annotation.Nonnull;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

final class LayoutXMLConverter {

  /**
   * Maps old element qualified names to new ones; an element whose name is absent from the map
   * keeps it.
   */
  private static final Map<String, String> TAG_NAMES_CONVERTER;

  /**
   * Maps old attribute names to new ones, for example linkLayout to eventLayout; the attribute
   * value is carried over unchanged.
   */
  private static final Map<String, String> ATTRIBUTE_NAMES_CONVERTER;

  static {
    ImmutableMap.Builder<String, String> builder;
    builder = ImmutableMap.builder();
    builder.put("UnitConfiguration", "ComponentConfiguration");
    TAG_NAMES_CONVERTER = builder.build();

    builder = ImmutableMap.builder();
    builder.put("linkLayout", "eventLayout");
    builder.put("unitType", "componentType");
    builder.put("unitLayout", "componentLayout");
    ATTRIBUTE_NAMES_CONVERTER = builder.build();
  }

  private LayoutXMLConverter() {}

  public static void convertFile(
          final IFile layoutXMLFile, @Nonnull final IProjectConverterHandler converterHandler)
          throws IOException, DocumentException, CoreException {
    /* Log */
    converterHandler.logInfo(new StringBuilder(
        LayoutXMLConverter.class.getSimpleName()).append(": converting ").append(layoutXMLFile).toString());
    /* Parse document */
    Preconditions.checkNotNull(layoutXMLFile);
    Element element = Documents.parse(
        Workspaces.asByteSource(layoutXMLFile),
        DocumentFactory.getInstance()).getRootElement();
    // The parsed document's root must be named Layout, otherwise IllegalStateException is thrown
    // before anything is converted.
    Preconditions.checkState("Layout".equals(element.getDocument().getRootElement().getQualifiedName()));
    /* Model conversion */
    boolean changed = convertContent(element);
    /* Save only if necessary */
    IFile tgxFile = layoutXMLFile;
    // An unchanged tree is not rewritten, so the file on disk is left exactly as it was.
    if (changed) {
      Closer closer = Closer.create();
      try {
        CharSink out = Workspaces.asCharSink(tgxFile, tgxFile.getCharset());
        Writer writer = closer.register(out.openStream());
        OutputFormat outFormat = OutputFormat.createPrettyPrint();
        outFormat.setEncoding("UTF-8");
        XMLWriter xmlWriter = Documents.newFilteredXmlWriter(outFormat, null, null);
        xmlWriter.setWriter(writer);
        // Characters above 127 are written as character references, so the output bytes are plain
        // ASCII whatever charset the sink was opened with, which keeps them consistent with the
        // UTF-8 declaration.
        xmlWriter.setMaximumAllowedCharacter(127);
        xmlWriter.write(element.getDocument());
        xmlWriter.flush();
      } catch (final Throwable e) {
        // Closer rethrows IOException, CoreException and unchecked throwables as they are and
        // wraps anything else in RuntimeException; finally then closes the registered writer.
        throw closer.rethrow(e, CoreException.class);
      } finally {
        closer.close();
      }
    }
    converterHandler.notifyConverted(tgxFile);
  }

  /**
   * Converts XML nodes
   * @param element to be converted
   * @return <code>true</code> if this node and/or children nodes has been
   *         changed
   */
  private static boolean convertContent(Element element) {
    /*
     * Manage tag name
     */
    boolean changed = false;
    final String oldTag = element.getQualifiedName();
    // dom4j addAttribute replaces the value of an existing attribute, so type="link" becomes
    // type="event" on the same element.
    if ("LayoutParameter".equals(oldTag) && "link".equals(element.attributeValue("type"))) {
      element.addAttribute("type", "event");
      changed = true;
    }
    if ("LayoutParameter".equals(oldTag) && "unit".equals(element.attributeValue("type"))) {
      element.addAttribute("type", "component");
      changed = true;
    }
    if ("Layout".equals(oldTag)) {
      String fieldLayout = element.attributeValue("fieldLayout");
      if (fieldLayout != null && fieldLayout.startsWith("WRDefault/")) {
        // For fieldLayout="WRDefault/Foo" the remainder Foo is mapped, and the attribute is
        // rewritten only when the mapped name differs from Foo.
        final String oldQualifiedName = fieldLayout.substring("WRDefault/".length());
        final String newQualifiedName = PreTransformer.getNewComponentQualifiedName(oldQualifiedName);
        if (!oldQualifiedName.equals(newQualifiedName)) {
          element.addAttribute("fieldLayout", new StringBuilder("WRDefault/").append(newQualifiedName).toString());
        }
      }
    }

    final String newTag = TAG_NAMES_CONVERTER.get(oldTag);
    if (newTag != null) {
      // Rejects an empty target name or a mapping of a name to itself.
      Preconditions.checkState(!Strings.isNullOrEmpty(newTag));
      Preconditions.checkState(!newTag.equals(oldTag));
      element.setName(newTag);
      changed = true;
    }

    /*
     * Manage attributes
     */
    for (Attribute attribute: Lists.newArrayList(Elements.attributes(element))) {
      final String oldAttrName = attribute.getName();
      final String newAttrName = ATTRIBUTE_NAMES_CONVERTER.get(oldAttrName);
      final String oldValue = attribute.getValue();
      if (newAttrName != null) {
        Preconditions.checkState(!Strings.isNullOrEmpty(newAttrName));
        Preconditions.checkState(!newAttrName.equals(oldAttrName));
        // Renaming is done by removal and re-adding. The loop iterates over a copied list, so
        // removal does not disturb it, and the renamed attribute ends up after the element's other
        // attributes.
        element.remove(attribute);
        element.addAttribute(newAttrName, oldValue);
        changed = true;
      }
    }

    /*
     * Manage children
     */
    for (Element child: Elements.elements(element)) {
      // The non-short-circuit | visits every child even after a change was already recorded; ||
      // would skip the remaining subtrees.
      changed = changed | convertContent(child);
    }
    return changed;
  }

}
