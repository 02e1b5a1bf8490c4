/*
 * Lazily builds and caches, per dom4j document, a query context whose explorer resolves bindings
 * against that document. getTransitionalContextExplorer takes the project id from the root
 * element, asks the converter handler for that project's directory and referenced projects, and
 * combines them with a per-document element retriever backed by the id manager. Neither map is
 * ever emptied within this class, so each document keeps one context and one retriever for the
 * life of this transformation.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.TransitionalContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.model.ElementRetriever;
import com.cyderex.model.query.AbstractElementRetriever;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.Explorer;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

/**
 * Base class for transformations that needs to resolve bindings explicitly.
 * 
 * <div>
 * Provides an {@link #getTransitionalContextExplorer(Document) explorer}
 * that allows to resolve bindings against the original document (the one passed
 * to {@link #transform(Node, TransformationContext)} method.
 * </div> 
 * 
 */
abstract class AbstractExplicitBindingsTransformation extends AbstractNodeTransformation {
  private final AbstractWebML2IFMLProjectConverterHandler fConverterHandler;
  private final Map<Document, Context> fTransformationContexts = Maps.newHashMap();
  private final Map<Document, ElementRetriever> fElementRetrievers = Maps.newHashMap();
 
  public AbstractExplicitBindingsTransformation(IdManager idManager, AbstractWebML2IFMLProjectConverterHandler converterHandler) {
    super(idManager);
    fConverterHandler = Preconditions.checkNotNull(converterHandler);
  }

  protected final Explorer getTransitionalContextExplorer(Document document) {
    Context context = fTransformationContexts.get(document);
    if (context == null) {
      // A root without an id attribute is looked up under an empty project id rather than null.
      String projectId = document.getRootElement().attributeValue("id", "");
      ElementRetriever elementRetriever = getElementRetriever(document);
      assert elementRetriever != null;
      String projectDir = fConverterHandler.getProjectDir(projectId);
      assert projectDir != null;
      IProject[] referencedProjects = fConverterHandler.getReferencedProjects(projectId);
      // The context is built on the document's root element with the old web project type, so
      // queries through its explorer run against this document.
      context = TransitionalContext.newContext(document.getRootElement(), elementRetriever, projectDir, referencedProjects, ComponentsProjectType.WEB_OLD);
      fTransformationContexts.put(document, context);
    }
    return context.getExplorer();
  }
  
  private ElementRetriever getElementRetriever(final Document document) {
    ElementRetriever elementRetriever = fElementRetrievers.get(document);
    if (elementRetriever == null) {
      // The assignment inside put both caches the new retriever and keeps it in the local variable
      // returned below.
      fElementRetrievers.put(document, elementRetriever = new AbstractElementRetriever() {
        @Override
        public Element getById(String id) {
          // Null or empty ids return null without consulting the id manager.
          if (Strings.isNullOrEmpty(id)) {
            return null;
          }
          try {
            // Calling get() on an absent Optional throws; that and any other lookup failure is
            // rethrown unchecked with the id in the message.
            return AbstractExplicitBindingsTransformation.this.getIdManager().getElementById(document, id).get();
          } catch (Exception e) {
            throw new RuntimeException("Cannot retrieve element by id='" + id + "'", e);
          }
        }
      });
    }
    return elementRetriever;
  }

}
