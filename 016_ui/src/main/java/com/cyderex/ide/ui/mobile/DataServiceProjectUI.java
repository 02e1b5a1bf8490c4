/*
 * Static hooks that adjust the model editor for data service projects. One hook builds the domain
 * model synchronize action by loading its class through another bundle and caching the
 * constructor. The others answer filtering questions for property sections, palette entries and
 * component types. acceptPropertySection runs an optional debug check on the section and then
 * leaves the decision to DataServiceProject.acceptProperties.
 */
package com.cyderex.ide.ui.mobile;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.commons.mf.ui.palette.MFPaletteToolbar;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.mobile.DataServiceProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.units.core.ITopPluginType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.gef.palette.PaletteEntry;

public final class DataServiceProjectUI {
	/**
	 * Stays null until a lookup succeeds, so a failed lookup is tried again on the next call.
	 */
	private static Constructor<? extends PluginSelectionAction> ACTION_CONSTRUCTOR;

	private DataServiceProjectUI() {
	}

	public static PluginSelectionAction createSynchronizeMobileDomainModelAction() {
		try {
			if (ACTION_CONSTRUCTOR == null) {
				// The class is resolved by that bundle's class loader. asSubclass throws
				// ClassCastException if the class does not extend PluginSelectionAction.
				ACTION_CONSTRUCTOR = Platform
						.getBundle(
								"com.cyderex.ide.mobile.ui")
						.loadClass(
								"com.cyderex.ide.mobile.ui.actions.SynchronizeMobileDomainModelAction")
						.asSubclass(PluginSelectionAction.class).getConstructor();
			}
			return ACTION_CONSTRUCTOR.newInstance();
		} catch (Exception e) {
			Logs.logError(e, "Cannot create domain model synchronizer",
					WRUIPlugin.getDefault().getBundle());
			// propagate always throws. It rethrows unchecked exceptions as they are and wraps
			// checked ones, so callers get an exception after logging, not null.
			Throwables.propagate(e);
			return null;
		}
	}

	public static boolean acceptPropertySection(IMFElement current,
			IProject project, ISectionDescriptor descriptor) {
		Preconditions.checkNotNull(current);
		Preconditions.checkNotNull(project);

		try {
			ISection sectionClass = descriptor.getSectionClass();
			if (sectionClass == null) {
				return false;
			} else if (WRCoreDebug.MOBILE_PROJECT.isEnabled()) {
				Class<? extends ISection> sectionType = sectionClass.getClass();
				Method evaluateEditablePropertySection = sectionType
						.getMethod("evaluateEditablePropertySection",
								IMFElement.class, IProject.class);
				Class<?> declaringClass = evaluateEditablePropertySection
						.getDeclaringClass();
				Preconditions
						.checkState(declaringClass != MFPropertySection.class);
			}

		} catch (Throwable e) {
			// A failed check, including a missing method, is only logged, and filtering below
			// still runs.
			Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault()
					.getBundle());
		}
		// A null target tab is passed on as the empty string.
		String targetTab = Strings.nullToEmpty(descriptor.getTargetTab());
		return DataServiceProject.acceptProperties(targetTab, current, project);
	}

	/**
	 * Editable only when an element is given; the project and section are ignored.
	 */
	public static boolean evaluateEditablePropertySection(IMFElement current,
			IProject project, ISection section) {
		if (current != null) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isAvailablePaletteEntry(PaletteEntry paletteEntry,
			ISpecialInputElementType eltType, MFGraphEditor editor) {
		String category = paletteEntry.getId();

		// Palette ids are MFPaletteToolbar's qualified class name plus a category suffix. Session
		// Components and Events entries are hidden, and every other id is kept.
		if ((MFPaletteToolbar.class.getName() + ".Session Components")
				.equals(category)) {
			return false;
		}

		if ((MFPaletteToolbar.class.getName() + ".Events").equals(category)) {
			return false;
		}

		return true;
	}

	public static boolean isComponentTypeEnabled(ITopPluginType pluginType,
			MFGraphEditor graphEditor) {
		// This matches the Session Components palette category hidden above.
		if ("Session Components".equals(pluginType.getUnitProject()
				.getExternalName())) {
			return false;
		}

		return true;
	}

}
