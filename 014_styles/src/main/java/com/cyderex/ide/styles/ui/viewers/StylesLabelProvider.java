/*
 * Chooses the tree icon for each kind of style element. Labels come from the default LabelProvider
 * text, which is the element's toString, so group nodes show their names. Elements of any other
 * kind, including the component grouping nodes and the Others group, get no image.
 */
package com.cyderex.ide.styles.ui.viewers;

import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.ILayoutParameterDeclaration;
import com.cyderex.ide.styles.core.IStyleComponentType;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ITopPluginType;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class StylesLabelProvider extends LabelProvider {
	@Override
	public Image getImage(Object element) {
		// Layout and page groups share the workbench's shared folder icon.
		if (element instanceof ElementLayoutGroupNode
				|| element instanceof StylePageGroupNode) {
			IWorkbench workbench = PlatformUI.getWorkbench();
			ISharedImages images = workbench.getSharedImages();
			return images.getImage(ISharedImages.IMG_OBJ_FOLDER);
		} else if (element instanceof IStyleProject) {
			IStyleProject project = (IStyleProject) element;
			return StylesImages.get(project);
		} else if (element instanceof IElementLayout) {
			IElementLayout elemLayout = (IElementLayout) element;
			return StylesImages.getByLayoutType(elemLayout.getType());
		}else if (element instanceof IStylePage){
			IStylePage stylePage = (IStylePage) element;
			return StylesImages.getByStylePageType(stylePage.getType());
		}else if (element instanceof ILayoutParameterDeclaration) {
			return StylesImages.get(StylesImages.Key.PARAMETER);
		}else if (element instanceof IStyleComponentType){
			IStyleComponentType styleComponentType = (IStyleComponentType) element;
			// A component type's icon comes from the unit model of its project's components type,
			// looked up by the component type's name; when no top plugin type matches, a generic
			// unknown-component icon is used.
			ComponentsProjectType type = ComponentsProjectType.getSupportedType(styleComponentType.getProject().getNatureId());
			ITopPluginType unitType = UnitsPlugin.getUnitModel(type).getTopPluginType(styleComponentType.getName(), null);
			if (unitType != null) {
				return unitType.getSmallIcon();
			}
			return ComponentsImages.UNKNOWN_COMPONENT.get();
		}
		return null;
	}
}
