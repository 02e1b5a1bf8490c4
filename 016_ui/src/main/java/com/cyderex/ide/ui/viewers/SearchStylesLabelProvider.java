/*
 * Supplies text and images for nodes in a styles search view. For a component layout group node,
 * it looks up the top plugin type for the node's unit among the referenced projects and uses that
 * plugin's label and small icon. Element layouts get an image chosen by their layout type, and
 * anything unresolved falls back to StylesLabelProvider.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.ui.viewers.ElementLayoutGroupNode.ElementComponentLayoutGroupNode;
import com.cyderex.ide.styles.ui.viewers.StylesLabelProvider;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ITopPluginType;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;

public class SearchStylesLabelProvider extends StylesLabelProvider {
	/**
	 * Projects passed to every top plugin lookup; the constructor keeps the array as given.
	 */
	private IProject [] referencedProjects;
	
	public SearchStylesLabelProvider(IProject[] referencedProjects) {
		super();
		this.referencedProjects = referencedProjects;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof ElementComponentLayoutGroupNode) {
			ElementComponentLayoutGroupNode layoutGroup = 
				(ElementComponentLayoutGroupNode) element;
			String unitName = layoutGroup.unitName;
			
			// When no top plugin type is found for the unit, control falls through to the parent's
			// text.
			ITopPluginType topPlugin = UnitsPlugin.getUnitModel(layoutGroup.componentsProjectType).getTopPluginType(unitName, referencedProjects);
			if (topPlugin != null) {
				return topPlugin.getLabel();
			}
		}
		return super.getText(element);
	}
	
	@Override
	public Image getImage(Object element) {
		if (element instanceof ElementComponentLayoutGroupNode) {
			ElementComponentLayoutGroupNode layoutGroup = 
				(ElementComponentLayoutGroupNode) element;
			String unitName = layoutGroup.unitName;
			ITopPluginType topPlugin = UnitsPlugin.getUnitModel(layoutGroup.componentsProjectType).getTopPluginType(unitName, referencedProjects);
			if (topPlugin != null) {
				return topPlugin.getSmallIcon();
			}
		}
		// Reached for non-group elements, or for group nodes without a top plugin; an element
		// layout's image then depends only on its layout type.
		if (element instanceof IElementLayout) {
			IElementLayout elemLayout = (IElementLayout) element;
			return StylesImages.getByLayoutType(elemLayout.getType());
		}
		return super.getImage(element);
	}

}
