/*
 * Builds edit parts for WebML graph diagrams. The root public types and the node and connection
 * configurations are passed unchanged to the base factory, and only the lookup of each diagram's
 * comment location is supplied here.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.editors.IMFGraphConnectionConfig;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.MFGraphEditorEditPartFactory;
import com.cyderex.ide.core.WebMLCommentProvider;

import java.util.Map;
import java.util.Set;

public class WebMLGraphEditorEditPartFactory extends
        MFGraphEditorEditPartFactory {

    public WebMLGraphEditorEditPartFactory(
            Set<Class<? extends IMFElement>> rootPublicTypes,
            Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs,
            Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connConfigs) {
        super(rootPublicTypes, nodeConfigs, connConfigs);
    }

    /**
     * @see com.cyderex.commons.mf.ui.editors.MFGraphEditorEditPartFactory#getCommentXPath(com.cyderex.commons.mf.IMFRootElement)
     */
    @Override
    protected final String getCommentXPath(IMFRootElement root) {
        // The comment XPath for each root element comes from the shared WebMLCommentProvider
        // instance, and subclasses cannot change it.
        return WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(root);
    }


}
