/*
 * Supplies a vertical palette whose rules come from one shared static tester. The tester decides
 * whether a palette entry is available by loading the class named by the entry's id from the
 * plugin bundle. It then asks EnterpriseUI whether that action is enabled for the editor's input
 * element. It also hides the left tool bar for projects that have either of two natures.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPart;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.commons.mf.ui.palette.VerticalPaletteEditPartFactory;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.jface.action.IAction;

public final class WebProjectViewVerticalPaletteEditPartFactory extends VerticalPaletteEditPartFactory {
    
    private static final Set<ISpecialInputElementType> SPECIAL_INPUT_ELEMENT_TYPES;

    static {
        // Built empty and wrapped read-only, so the tester reports no special input element types
        // and callers cannot add any.
        Set<ISpecialInputElementType> specialPublicTypes = Sets.newHashSet();
        SPECIAL_INPUT_ELEMENT_TYPES = Collections.unmodifiableSet(specialPublicTypes);
    }
    
    final static IMFPaletteEditPart.Tester TESTER = new IMFPaletteEditPart.AbstractTester() {
        @Override
        public boolean computeIsAvailable(PaletteEntry paletteEntry, ISpecialInputElementType inputElementType, MFGraphEditor graphEditor) {
            // A null editor is logged and makes the entry unavailable.
            if (graphEditor == null) {
                Logs.logError("Missing graph editor", WRUIPlugin.getDefault().getBundle());
                return false;
            }
            
            try {
                String entryId = paletteEntry.getId();
                @SuppressWarnings("unchecked")
                Class<? extends IAction> clazz = (Class<? extends IAction>) WRUIPlugin.getDefault().getBundle().loadClass(entryId);
                IMFElement graphEditorInputElement = graphEditor.getGraphEditorInputElement();
                return EnterpriseUI.getDefault().calculateEnabledAction(clazz, graphEditorInputElement);
            } catch (Throwable t) {
                // Any failure while loading or checking is logged, and the entry then stays
                // available through the return below.
                Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
            }
            return true;
        }

        @Override
        public Collection<ISpecialInputElementType> getSpecialInputElementTypes() {
            return SPECIAL_INPUT_ELEMENT_TYPES;
        }

        @Override
        public boolean hasLeftToolBar(MFGraphEditor graphEditor) {
            try {
                // Resolves the editor's input element to its model file and that file's project.
                // Any failure here, including a null editor, is logged and falls through to true.
                IMFElement graphEditorInputElement = graphEditor.getGraphEditorInputElement();
                IFile file = MFPlugin.getDefault().getFile(graphEditorInputElement.getRootElement());
                IProject project = file.getProject();
                // Projects with either nature get no left tool bar; all other projects keep it.
                if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
                    return false;
                }
                if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")) {
                    return false;
                }
            } catch (Throwable t) {
                Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
            }
            return true;
        }
    };
    
    @Override
    public IMFPaletteEditPart.Tester getTester() {
        // Every factory instance returns the same static tester.
        return TESTER;
    }
}
