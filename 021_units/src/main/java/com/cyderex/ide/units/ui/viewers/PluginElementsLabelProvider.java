/*
 * Gives images and texts for the nodes that PluginElementsContentProvider produces. getImage tests
 * element kinds in a fixed order and the first match wins, so an object implementing several of
 * these interfaces gets the earliest image. Top types show their own small icon or a fallback, and
 * properties show their property type's image. Template files get an image chosen by exact file
 * name, and anything unmatched gets no image. getText labels top types by their label and template
 * files by their name without the .template extension.
 */
package com.cyderex.ide.units.ui.viewers;

import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.core.IAssociationRoleCondition;
import com.cyderex.ide.units.core.IAttributesCondition;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IEnumItem;
import com.cyderex.ide.units.core.IKeyCondition;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ISubPluginTypeReference;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class PluginElementsLabelProvider extends LabelProvider {

	@Override
	public Image getImage(Object element) {
		if (element instanceof ITopPluginType<?, ?, ?>) {
			ITopPluginType<?, ?, ?> type = (ITopPluginType<?, ?, ?>) element;
			Image image = type.getSmallIcon();
			if (image != null) {
				return image;
			} else {
				// Fallback, so that top types without an icon still show an image.
				return ComponentsImages.NO_ICON.get();
			}
		} else if (element instanceof IPluginProperty<?>) {
			IPluginProperty<?> prop = (IPluginProperty<?>) element;
			// The property type is cast to IPluginProperty.IPropertyType to reach its image.
			return ((IPluginProperty.IPropertyType) prop.getPropertyType()).getImage();
		} else if (element instanceof IEnumItem) {
			return ComponentsImages.ENUM_ITEM.get();
		} else if (element instanceof IConditionalExpression) {
			return ComponentsImages.CONDITIONAL_EXPRESSION.get();
		} else if (element instanceof IKeyCondition) {
			return ComponentsImages.KEY_CONDITION.get();
		} else if (element instanceof IAttributesCondition) {
			return ComponentsImages.ATTRIBUTES_CONDITION.get();
		} else if (element instanceof IAssociationRoleCondition) {
			return ComponentsImages.ASSOCIATION_ROLE_CONDITION.get();
		} else if (element instanceof ISubPluginType) {
			return ComponentsImages.SUB_COMPONENT.get();
		} else if (element instanceof ISubPluginTypeReference) {
			return ComponentsImages.SUB_COMPONENT_REF.get();
		} else if (element instanceof IUnitProject) {
			return ComponentsImages.COMPONENTS_PROJECT.get();
		} else if (element instanceof IFile) {
			IFile file = (IFile) element;
			// Exact, case-sensitive names of the three template files the content provider lists;
			// any other file name falls through to a null image.
			if (file.getName().equals("Input.template")) { //$NON-NLS-1$
				return ComponentsImages.INPUT_PARAMS.get();
			} else if (file.getName().equals("Output.template")) { //$NON-NLS-1$
				return ComponentsImages.OUTPUT_PARAMS.get();
			} else if (file.getName().equals("Logic.template")) { //$NON-NLS-1$
				return ComponentsImages.LOGIC.get();
			}
		} else if (element instanceof File) {
			File file = (File) element;
			if (file.getName().equals("Input.template")) { //$NON-NLS-1$
				return ComponentsImages.INPUT_PARAMS.get();
			} else if (file.getName().equals("Output.template")) { //$NON-NLS-1$
				return ComponentsImages.OUTPUT_PARAMS.get();
			} else if (file.getName().equals("Logic.template")) { //$NON-NLS-1$
				return ComponentsImages.LOGIC.get();
			}
		}
		return null;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof ITopPluginType<?, ?, ?>) {
			return ((ITopPluginType<?, ?, ?>) element).getLabel();
		} else if (element instanceof IFile) {
			String name = ((IFile) element).getName();
			// Strips the nine-character .template suffix, so Input.template becomes Input.
			return name.substring(0, name.length() - ".template".length()); //$NON-NLS-1$
		} else if (element instanceof File) {
			String name = ((File) element).getName();
			return name.substring(0, name.length() - ".template".length()); //$NON-NLS-1$
		}

		// Other elements fall back to JFace LabelProvider, which uses toString.
		return super.getText(element);
	}
}
