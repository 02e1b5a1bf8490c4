/*
 * Supplies one tester that decides whether each palette entry is available, based on the nature of
 * the project that owns the editor's model file. Projects with the data service nature defer to
 * DataServiceProjectUI. Otherwise, projects with the business modeling nature defer to
 * BusinessProjectUI. Any other project, and any case where both checks throw, shows the entry.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPart;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.commons.mf.ui.palette.VerticalPaletteEditPartFactory;
import com.cyderex.ide.ui.BusinessProjectUI;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.mobile.DataServiceProjectUI;

import java.util.Collection;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.palette.PaletteEntry;

public final class ServiceEditorViewVerticalPaletteEditPartFactory
        extends
            VerticalPaletteEditPartFactory {
    public IMFPaletteEditPart.Tester getTester() {
        return TESTER;
    }

    /**
     * A single static tester is returned by every factory instance.
     */
    private static final IMFPaletteEditPart.Tester TESTER = new IMFPaletteEditPart.AbstractTester() {
        public boolean computeIsAvailable(final PaletteEntry paletteEntry,
                final ISpecialInputElementType specialInputElementType,
                final MFGraphEditor editor) {
            if (editor == null) {
                Logs.logError("Missing graph editor", //$NON-NLS-1$
                        WRUIPlugin.getDefault().getBundle());
                return false;
            }
            // If resolving the project or checking the data service nature throws, the error is
            // logged and the business modeling check still runs, so the entry is not hidden.
            try {
                IProject project = editor.getMultiEditor().getModelFile()
                        .getProject();
                if (ProjectNatures.hasNature(project,
                        "com.cyderex.ide.DataServiceNature")) { //$NON-NLS-1$
                    return DataServiceProjectUI.isAvailablePaletteEntry(
                            paletteEntry, specialInputElementType, editor);
                }
            } catch (Throwable t) {
                Logs.logError(t, t.getLocalizedMessage(),
                        WRUIPlugin.getDefault().getBundle());
            }
            // Reached when the project lacks the data service nature or the first check threw. A
            // project without the business modeling nature gets every entry.
            try {
                IProject project = editor.getMultiEditor().getModelFile()
                        .getProject();
                if (!ProjectNatures.hasNature(project,
                        "com.cyderex.bpm.businessmodelingnature")) { //$NON-NLS-1$ 
                    return true;
                }
                return BusinessProjectUI.isAvailablePaletteEntry(paletteEntry,
                        specialInputElementType, editor);
            } catch (Throwable t) {
                Logs.logError(t, t.getLocalizedMessage(),
                        WRUIPlugin.getDefault().getBundle());
            }

            // Reached only when the second check threw, so an error leaves the entry visible.
            return true;
        }

        // No special input element types are offered; callers receive null, not an empty
        // collection.
        public Collection<ISpecialInputElementType> getSpecialInputElementTypes() {
            return null;
        }
    };
}
