package com.cyderex.commons.mf.ui.editors;

import java.util.List;

import com.cyderex.commons.mf.IMFElement;

/** Where a node stands in its diagram, and how its children are ordered. */
public interface IMFGraphNodePresentation {

	IMFGraphNodeConfig.GraphModelInfo getGraphModelInfo(IMFElement model, IMFGraphNodeConfig nodeConfig);

	List<?> processModelChildren(List<?> children, IModelChildrenBuilderContext context);
}
