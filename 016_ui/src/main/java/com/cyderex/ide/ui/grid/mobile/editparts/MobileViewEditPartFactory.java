/*
 * Creates the mobile view's grid edit parts by looking up an edit part class for each element's
 * public type and instantiating it reflectively. Unmapped types fall back to FooEditPart. Each
 * part receives the factory's configuration before its model.
 */
package com.cyderex.ide.ui.grid.mobile.editparts;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.mobile.views.MobileViewPageConfiguration;

import java.util.Map;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

public final class MobileViewEditPartFactory
implements EditPartFactory
{
	
	private final MobileViewPageConfiguration configuration;
	public MobileViewEditPartFactory(MobileViewPageConfiguration configuration)
	{
		this.configuration = Preconditions.checkNotNull(configuration);
	}

	@SuppressWarnings("unchecked")
	@Override
	public EditPart createEditPart(EditPart context, Object model)
	{
		GridItemEditPart<?, ?> editPart = null;
		if (model instanceof IWebMLElement) {
			Class<? extends GridItemEditPart<?, ?>> cl =
					EDIT_PART_CLASSES_BY_PUBLIC_TYPE.get(((IWebMLElement) model).getPublicType());
			if (cl == null)
				editPart = new FooEditPart();
			else {
				try {
					// The mapped class needs an accessible no-argument constructor.
					editPart = cl.newInstance();
				} catch (Throwable e) {
					Logs.logError(
							e,
							"Unable to create edit part for element "+model.getClass(),
							WRUIPlugin.getDefault().getBundle());
					// Rethrows after logging, wrapping checked exceptions in a RuntimeException.
					Throwables.propagate(e);
				}
			}
		}
		if (editPart != null) {
			// The configuration must come first because setModel checks it. Models that are not
			// elements get no part, and null is returned.
			editPart.setConfiguration(configuration);
			editPart.setModel(model);
		}
		return editPart;
	}
	
	/**
	 * Keyed by public type; only screens and toolbars are mapped.
	 */
	private static final Map<Class<? extends IWebMLElement>, Class<? extends GridItemEditPart<?, ?>>>
	EDIT_PART_CLASSES_BY_PUBLIC_TYPE =
		Maps.newHashMap();
	static {
		EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(
				IScreen.class,
				ScreenEditPart.class);
		EDIT_PART_CLASSES_BY_PUBLIC_TYPE.put(
				IToolbar.class,
				ToolbarEditPart.class);
	}
	
}
