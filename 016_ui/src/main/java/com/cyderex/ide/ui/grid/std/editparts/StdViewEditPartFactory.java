/*
 * Creates the graphical edit parts for standard grid views. A static table maps each element's
 * public type to an edit part class, which is then created reflectively through its no-argument
 * constructor and bound to the model. Grid controls get a fixed edit part type. WebML elements
 * with no entry cause an exception, while any other model yields null.
 */
package com.cyderex.ide.ui.grid.std.editparts;

import com.google.common.base.Throwables;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutFragment;
import com.cyderex.ide.model.ILayoutModule;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

/**
 * Factory for Standard Grid EditPart objects.
 */
public final class StdViewEditPartFactory implements EditPartFactory {

	/**
	 * The page, screen, toolbar, master container and content module types all share PageEditPart.
	 * Lookup is by exact public type.
	 */
	private static final Map<Class<? extends IWebMLElement>, Class<? extends EditPart>> EDIT_PART_CLASSES_BY_PUBLIC_TYPE = new HashMap<>();
	static {
		EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(IPage.class, PageEditPart.class);
		EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(IScreen.class, PageEditPart.class);
		EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(IToolbar.class, PageEditPart.class);
		EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(IMasterContainer.class, PageEditPart.class);
		EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(IContentModuleDefinition.class, PageEditPart.class);
		
		EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(IViewComponents.class, CustomLocationGroupEditPart.class);
		EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(IGrid.class, GridEditPart.class);
		EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(ICell.class, CellEditPart.class);
		
		EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(ICustomLocation.class, CustomLocationEditPart.class);
		
		EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(ISubPage.class, LayoutSubPageEditPart.class);
		EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(ILayoutAttribute.class, LayoutAttributeEditPart.class);
		EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(ILayoutField.class, LayoutFieldEditPart.class);
		EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(ILayoutEvent.class, LayoutEventEditPart.class);
		EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(ILayoutFragment.class, LayoutFragmentEditPart.class);
		EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(ILayoutComponent.class, LayoutComponentEditPart.class);
		EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(ILayoutModule.class, LayoutModuleEditPart.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EditPart createEditPart(EditPart context, Object model) {
		EditPart editPart = null;
		if (model instanceof IWebMLElement) {
			
			Class<? extends EditPart> cl = EDIT_PART_CLASSES_BY_PUBLIC_TYPE.get(((IWebMLElement) model).getPublicType());
			
			if (cl == null) {
				// An unmapped WebML element throws here instead of returning null as the outline
				// factory does.
				throw new IllegalArgumentException("Could not find an edit part for element "+model.getClass());
			}
			
			try {
				// The mapped class needs an accessible no-argument constructor. Any failure is
				// logged and then rethrown through Throwables.propagate, which rethrows unchecked
				// exceptions as they are and wraps checked ones in a RuntimeException.
				editPart = (EditPart) cl.newInstance();
			} catch (Throwable e) {
				Logs.logError(e, "Unable to create edit part for element "+model.getClass(), WRUIPlugin.getDefault().getBundle());
				throw Throwables.propagate(e);
			}
		} else if (model instanceof GridControl) {
			editPart = new GridControlEditPart();
		}
		// Models that are neither WebML elements nor grid controls return null without being
		// logged.
		if (editPart != null) {
			editPart.setModel(model);
		}
		return editPart;
	}
}
