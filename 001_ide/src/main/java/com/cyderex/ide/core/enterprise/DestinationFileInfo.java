/*
 * Holds one workspace XML file, parsed with the "webml" document factory, so it can be edited in
 * memory and written back. An accessible file is parsed eagerly in the constructor. Otherwise
 * getRootElement makes one lazy attempt, ignores failures and may return null. save writes only
 * when a document has been loaded: it first updates the control code, then pretty-prints the
 * document as UTF-8.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.CharSink;
import com.cyderex.commons.base.io.Closeables2;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.model.WebMLModelConverter;

import java.io.IOException;
import java.io.Writer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;

final class DestinationFileInfo {

  public final IFile file;

  private Document document = null;
  private Element rootElement = null;

  /**
   * Set once a read has been attempted, so getRootElement never retries after a failure.
   */
  private boolean documentReadDone;

  /**
   * For an accessible file, the root element must be available at construction. A failed read or
   * parse is thrown from here.
   */
  DestinationFileInfo(IFile file) throws IOException, DocumentException {
    super();
    this.file = file;
    Preconditions.checkNotNull(file);

    if (file.isAccessible()) {
      readDocument();
      documentReadDone = true;
      Preconditions.checkNotNull(rootElement);
    }
  }

  public Element getRootElement() {
    // Read errors are swallowed here, leaving the root element null; the document then stays null
    // as well, so save writes nothing.
    if (!documentReadDone) {
      try {
        readDocument();
      } catch (IOException e) {
        // Nothing can be done here
      } catch (DocumentException e) {
        // Nothing can be done here
      } finally {
        documentReadDone = true;
      }
    }

    return rootElement;
  }

  private void readDocument() throws IOException, DocumentException {
    // An inaccessible file leaves both the document and the root element null.
    if (!file.isAccessible()) {
      return;
    }

    document = Documents.parse(Workspaces.asByteSource(file), MFRegistry.getDocumentFactory("webml"));
    rootElement = document.getRootElement();
    Preconditions.checkNotNull(rootElement);
  }

  void save() throws IOException {
    // Avoid saving files whose content has not been loaded
    if (document == null) {
      return;
    }

    // Can modify the document before it is written; a non-null result is only logged.
    String controlCode = WebMLModelConverter.updateControlCode(document);
    if (controlCode != null) {
      WRCoreDebug.ENTERPRISE_PROJECT.debug("Updated control code for project %s (file: %s)",
          file.getProject().getName(), file);
    }

    Writer writer = null;
    try {
      CharSink out = Workspaces.asCharSink(file, Charsets.UTF_8.name());

      writer = out.openStream();
      Preconditions.checkNotNull(writer);
      OutputFormat outFormat = OutputFormat.createPrettyPrint();
      outFormat.setEncoding("UTF-8");
      XMLWriter xmlWriter = Documents.newFilteredXmlWriter(outFormat, null, null);

      xmlWriter.setWriter(writer);
      // Characters above 127 are written as character references, so the output stays ASCII.
      xmlWriter.setMaximumAllowedCharacter(127);

      xmlWriter.write(document);
      xmlWriter.flush();
    } finally {
      // The writer is closed even when writing fails, and errors during close are ignored.
      Closeables2.closeQuietly(writer);
    }
  }
}
