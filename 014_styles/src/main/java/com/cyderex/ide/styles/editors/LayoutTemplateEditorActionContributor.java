/*
 * Adds preview and validation actions to the template editor's toolbar, but only while
 * PreviewAction.ENABLED is set. On each editor switch both actions are bound to the new editor and
 * are enabled only for a workspace file input whose name ends with the page layout suffix followed
 * by ".template".
 */
package com.cyderex.ide.styles.editors;

import com.cyderex.ide.styles.ui.actions.PreviewAction;
import com.cyderex.model.layout.LayoutType;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.editors.text.TextEditorActionContributor;
import org.eclipse.ui.part.FileEditorInput;

public class LayoutTemplateEditorActionContributor extends TextEditorActionContributor {

    private PreviewAction previewAction;
    /**
     * This is the PreviewAction constructed with the true flag.
     */
    private PreviewAction validationAction;

    public LayoutTemplateEditorActionContributor() {
        // While previews are disabled both actions stay null, and every method returns before it
        // uses them.
        if (!PreviewAction.ENABLED) {
            return;
        }
        this.previewAction = new PreviewAction();
        this.validationAction = new PreviewAction(true);
    }

    public void contributeToToolBar(IToolBarManager tbm) {
        super.contributeToToolBar(tbm);
        if (!PreviewAction.ENABLED) {
            return;
        }
        tbm.add(new Separator());
        tbm.add(previewAction);
        tbm.add(validationAction);
    }

    public void setActiveEditor(IEditorPart targetEditor) {
        super.setActiveEditor(targetEditor);
        boolean en = false;
        // The parent contributor still sees every editor switch, even while the actions do not
        // exist.
        if (!PreviewAction.ENABLED) {
            return;
        }
        if (targetEditor != null) {
            IEditorInput editorInput = targetEditor.getEditorInput();
            // Only FileEditorInput counts, so templates opened from the file system through
            // TemplateEditorInput leave the actions disabled. If the page suffix were S, the name
            // would have to end in "S.template".
            en = (editorInput instanceof FileEditorInput)
                    && editorInput.getName().endsWith(LayoutType.PAGE.getFileSuffix() + '.' + "template"); //$NON-NLS-1$
        }
        // Both actions are updated on every switch, so a null editor leaves them disabled and
        // unbound from the previous editor.
        previewAction.setEnabled(en);
        previewAction.setActiveEditor(targetEditor);
        validationAction.setEnabled(en);
        validationAction.setActiveEditor(targetEditor);
    }
}
