/*
 * Pairs a dom4j document with its Eclipse project and an estimated node count, which a transform
 * run adds to the total for progress; document and project must be non-null.
 */
package com.cyderex.ide.model.transform;

import com.google.common.base.Preconditions;

import org.dom4j.Document;
import org.eclipse.core.resources.IProject;

public final class Input {
    
    private final Document document;
    private final IProject project;
    private final int nodesEstimate;

    public Input(Document document, IProject project, int nodesEstimate) {
        this.document = Preconditions.checkNotNull(document);
        this.project = Preconditions.checkNotNull(project);
        // Not checked here; a negative estimate is rejected with IllegalStateException only when
        // the input is transformed.
        this.nodesEstimate = nodesEstimate;
    }
    
    public Document getDocument() {
        return document;
    }
    
    public IProject getProject() {
        return project;
    }
    
    public int getNodesEstimate() {
        return nodesEstimate;
    }
    
    @Override
    public String toString() {
        // Uses "<no id>" when the root element has no id attribute.
        return "Document " 
                + document.getRootElement().attributeValue("id", "<no id>") 
                + " from " + project;
    }
}
