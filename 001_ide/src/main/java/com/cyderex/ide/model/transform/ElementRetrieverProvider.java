/*
 * Hands out an ElementRetriever for each document while that document is being transformed,
 * resolving IDs through the transform's declared ID tokens. As a transform listener, begin records
 * which TransformContext owns each document and end forgets it. Retrievers are built lazily on
 * request and dropped at both boundaries, so none outlives its transform.
 */
package com.cyderex.ide.model.transform;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.transform.DefaultTransformListener;
import com.cyderex.commons.dom4j.transform.Token;
import com.cyderex.commons.dom4j.transform.TransformContext;
import com.cyderex.ide.core.AbstractWorkspaceElementRetriever;
import com.cyderex.model.ElementRetriever;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public final class ElementRetrieverProvider extends DefaultTransformListener {

    /**
     * Identity maps: documents are matched by reference, so two distinct but equal documents are
     * tracked separately.
     */
    private final Map<Document, TransformContext> contexts   = Maps.newIdentityHashMap();
    private final Map<Document , ElementRetriever>  retrievers = Maps.newIdentityHashMap();

    public void begin(TransformContext context) {
        for (Document document : context.getDocuments()) {
            // A document may belong to only one running transform; a second begin for it throws
            // IllegalStateException.
            Preconditions.checkState(!contexts.containsKey(document),
                "Document %s is being transformed concurrently", document);
            contexts.put(document, context);
            // Drops any retriever left over, so the next request builds one against the current
            // context.
            retrievers.remove(document);
        }
    }

    public void end(TransformContext context) {
        for (Document document : context.getDocuments()) {
            contexts.remove(document);
            retrievers.remove(document);
        }
    }

    public ElementRetriever getElementRetriever(Document document) {
        Preconditions.checkNotNull(document);
        ElementRetriever retriever = retrievers.get(document);
        if (retriever == null) {
            TransformContext context = contexts.get(document);
            // Asking for a document that is not in a running transform throws
            // IllegalArgumentException.
            Preconditions.checkArgument(context != null, "Unknown document %s",
                document);
            retrievers.put(document, retriever = new ElementRetrieverImpl(document, context));
        }
        return retriever;
    }

    private static final class ElementRetrieverImpl extends AbstractWorkspaceElementRetriever {

        private final Document                          document;
        private final TransformContext           context;

        private ElementRetrieverImpl(Document document, TransformContext context) {
            this.document = document;
            this.context = context;
        }

        @Override
        public Element getById(String id) {
            // The declarer of an ID token is the id attribute, so its parent is the element
            // carrying the ID; an IllegalArgumentException from the lookup becomes a null result.
            try {
                Node idAttribute = context.getTokenDeclarer(document,
                    Token.of(IdType.ID, id));
                return idAttribute.getParent();
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

}
