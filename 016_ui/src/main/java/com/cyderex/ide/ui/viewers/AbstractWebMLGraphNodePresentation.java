/*
 * Base graph node presentation for WebML elements. Child lists are handed to a single shared tree
 * presentation. Each time graph model info is requested, the element's public type is checked once
 * per presentation instance: XY element types must be paired with gr:x/gr:y coordinate attributes,
 * and a mismatch is logged as an error rather than thrown. Boundary elements are refused outright,
 * because they need WebMLBoundaryGraphNodePresentation.
 */
package com.cyderex.ide.ui.viewers;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.DefaultGraphNodePresentation;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodePresentation;
import com.cyderex.commons.mf.ui.editors.IModelChildrenBuilderContext;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IWebMLXYElement;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.List;
import java.util.Set;

abstract class AbstractWebMLGraphNodePresentation extends DefaultGraphNodePresentation {
	/**
	 * A single static instance, shared by every subclass and instance.
	 */
	private static final WebMLTreePresentation WEBML_TREE_PRESENTATION = new WebMLTreePresentation();
	/**
	 * Records which public types this instance has already checked, so each mismatch is logged at
	 * most once per type.
	 */
	private final Set<Class<? extends IMFElement>> checkedPublicTypes = Sets.newHashSet();
	
	public AbstractWebMLGraphNodePresentation(String xQualifiedName, String yQualifiedName) {
		super(xQualifiedName, yQualifiedName);
	}

	public final List<?> processModelChildren(List<?> children, IModelChildrenBuilderContext context) {
		return WEBML_TREE_PRESENTATION.processModelChildren(children);
	}
	
	@Override
	public IMFGraphNodeConfig.GraphModelInfo getGraphModelInfo(IMFElement model, IMFGraphNodeConfig nodeConfig) {
		Class<? extends IMFElement> publicType = model.getPublicType();
		if (!checkedPublicTypes.contains(publicType)) {
			checkedPublicTypes.add(publicType);
			checkModelPublicType(publicType);
		}
		// Throws IllegalStateException for boundary elements; this runs after the type check, so
		// the check still happens first.
		Preconditions.checkState(!(model instanceof IBoundaryElement), "For %s must use %s", model, WebMLBoundaryGraphNodePresentation.class);
		return super.getGraphModelInfo(model, nodeConfig);
	}
	
	protected void checkModelPublicType(Class<? extends IMFElement> publicType) {
		// XY elements and gr:x/gr:y coordinate attributes must go together
		boolean isWebMLXYElement = IWebMLXYElement.class.isAssignableFrom(publicType);
		boolean hasXYAtrributes = "gr:x".equals(getXQualifiedName()) && "gr:y".equals(getYQualifiedName());
		// Equal flags mean the pairing is consistent, either an XY type with gr:x/gr:y or a non-XY
		// type with other attributes.
		if (isWebMLXYElement == hasXYAtrributes) {
			return;
		}
		// Only the direction of the mismatch changes the logged message; in both cases rendering
		// continues.
		if (!isWebMLXYElement) {
			Logs.logError(new RuntimeException("The " + publicType + " must implement " + IWebMLXYElement.class), WRUIPlugin.getDefault().getBundle());
		} else {
			Logs.logError(new RuntimeException("The " + publicType + " must use " + IMFGraphNodePresentation.class.getSimpleName() + " with gr:x and gr:y attributes"), WRUIPlugin.getDefault().getBundle());
		}
	}
}
