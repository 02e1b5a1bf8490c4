/*
 * Template editor that, when constructed, registers one configuration for every input path. A
 * static helper opens a file in this editor on a workbench page, and logs instead of throwing when
 * the editor part cannot be initialized.
 */
package com.cyderex.ide.ui.editors.template;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.script.AnyPathPredicate;
import com.cyderex.commons.mf.ui.editors.script.TemplateEditor;
import com.cyderex.commons.mf.ui.editors.script.TemplateEditorInput;

import java.io.File;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public class RuntimeTemplateEditor extends TemplateEditor {

    public RuntimeTemplateEditor() {
        // Registered in the constructor, so the configuration is already in place before the
        // workbench gives the editor any input.
        registerConfiguration(new AnyPathPredicate(),
                new RuntimeTemplateEditorConfiguration());
    }

    public static void openTemplate(File f, IWorkbenchPage page) {
        try {
            // The editor id is this class's fully qualified name, so opening works only if the
            // editor is registered under that id.
            IDE.openEditor(page, new TemplateEditorInput(f,
                    TemplateEditorInput.ITemplateEditorPerceivedPathProvider.DEFAULT),
                    RuntimeTemplateEditor.class.getName());
        } catch (PartInitException e) {
            // The failure is logged against the MFUI plugin bundle with the file name, and the
            // method then returns normally, so callers cannot tell whether the editor opened.
            Logs.logError(
                    e,
                    "Unable to open the editor for the template: "
                            + f.getName(), MFUIPlugin.getDefault().getBundle());
        }
    }

}
