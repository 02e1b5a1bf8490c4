/*
 * Static hooks that adjust the model editor for mobile projects and leave the final property
 * decision to MobileProject.acceptProperties. acceptPropertySection first runs an optional debug
 * check on the section class, then filters by target tab. The palette filter hides only the Events
 * category.
 */
package com.cyderex.ide.ui.mobile;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.commons.mf.ui.palette.MFPaletteToolbar;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.mobile.MobileProject;
import com.cyderex.ide.ui.WRUIPlugin;

import java.lang.reflect.Method;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.palette.PaletteEntry;

public final class MobileProjectUI {
	private MobileProjectUI() {
	}

	public static boolean acceptPropertySection(IMFElement current,
			IProject project, ISectionDescriptor descriptor) {
		Preconditions.checkNotNull(current);
		Preconditions.checkNotNull(project);

		try {
			// A descriptor without a section class is rejected before any further check.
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
			// The debug check never blocks filtering: its failures, including a missing method,
			// are only logged.
			Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault()
					.getBundle());
		}

		// A null target tab reaches MobileProject as the empty string.
		String targetTab = Strings.nullToEmpty(descriptor.getTargetTab());
		return MobileProject.acceptProperties(targetTab, current, project);
	}

	/**
	 * True exactly when an element is given; the project and section play no part.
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

		// Only the Events entry, whose id is MFPaletteToolbar's qualified name plus ".Events", is
		// hidden. Session Components stays available here.
		if ((MFPaletteToolbar.class.getName() + ".Events").equals(category)) {
			return false;
		}

		return true;
	}
}
