/*
 * Static checks that decide which property sections and palette entries a web project shows.
 * acceptPropertySection turns down a descriptor that has no section instance. With web-project
 * debugging on, it also makes sure the section provides its own evaluateEditablePropertySection.
 * It then leaves the final answer to WebProject.acceptProperties, which works from the section's
 * target tab.
 */
package com.cyderex.ide.ui.web;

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
import com.cyderex.ide.core.web.WebProject;
import com.cyderex.ide.ui.WRUIPlugin;

import java.lang.reflect.Method;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.palette.PaletteEntry;

public final class WebProjectUI {

	private WebProjectUI() {
		// do nothing
	}

	public static boolean acceptPropertySection(IMFElement element, IProject project, ISectionDescriptor section) {
		Preconditions.checkNotNull(element);
		Preconditions.checkNotNull(project);
		try {
			ISection targetSection = section.getSectionClass();
			// With no section instance there is nothing to show, so the tab is never checked.
			if (targetSection == null) {
				return false;
			}
			if (WRCoreDebug.WEB_PROJECT.isEnabled()) {
				// in debug mode, sections must override evaluateEditablePropertySection
				Class<? extends ISection> targetSectionClass = targetSection.getClass();
				// getMethod also finds inherited public methods, so the declaring class shows
				// whether MFPropertySection's version is still in use. The checkState failure is
				// caught below, so it is only logged and does not reject the section.
				Method targetSectionMethod = targetSectionClass.getMethod("evaluateEditablePropertySection", IMFElement.class, IProject.class);
				Class<?> method = targetSectionMethod.getDeclaringClass();
				Preconditions.checkState(method != MFPropertySection.class);
			}
		} catch (Throwable e) {
			// Any failure here, such as a missing method or a failed debug check, is logged, and
			// the code then goes on to the tab check.
			Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
		// A null target tab becomes an empty string before it is passed on.
		String targetTab = Strings.nullToEmpty(section.getTargetTab());
		return WebProject.acceptProperties(targetTab, element, project);
	}
	
	public static boolean evaluateEditablePropertySection(IMFElement element, IProject project, ISection section) {
		// A section counts as editable whenever an element exists, whatever the project or
		// section.
		return element != null;
	}

	public static boolean isAvailablePaletteEntry(PaletteEntry entry, ISpecialInputElementType parentType, MFGraphEditor graphicalEditor) {
		String entryId = entry.getId();
		// Only the entry whose id is the toolbar class name followed by ".Events" is hidden. The
		// parent type and the editor are not looked at.
		if ((MFPaletteToolbar.class.getName() + ".Events").equals(entryId)) {
			return false;
		}
		return true;
	}
}
