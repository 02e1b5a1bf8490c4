/*
 * Sets up the plugin search for component types, labelled "Components Search" with the components
 * image. It builds its own result and engine, and keeps only plugin component elements.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.core.IComponentType;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;

public final class ComponentSearchQuery
		extends
			AbstractPluginSearchQuery<IComponentType, ComponentSearchQueryEngine, ComponentSearchResult> {

	public ComponentSearchQuery(List<IComponentType> types, IProject project) {
		super(types, project, "Components Search");
	}

	@Override
	ImageDescriptor getImageDescriptor() {
		return ComponentsImages.COMPONENTS.getDescriptor();
	}

	@Override
	protected ComponentSearchResult buildResult() {
		return new ComponentSearchResult(this);
	}

	@Override
	protected ComponentSearchQueryEngine buildSearchQueryEngine() {
		return new ComponentSearchQueryEngine(this);
	}

	@Override
	boolean isSupported(IMFElement element) {
		return element instanceof IPluginComponent;
	}

}
