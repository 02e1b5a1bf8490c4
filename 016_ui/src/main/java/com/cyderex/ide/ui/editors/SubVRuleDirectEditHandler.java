/*
 * Enables in-place name editing as the parent does, except for sub validation rules with no
 * backing file or project. Rules whose validation container, resolved for the project, is a
 * conditional expression are also excluded.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler;
import com.cyderex.ide.components.core.model.validation.IConditionalExpression;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ISubVRulesContainer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class SubVRuleDirectEditHandler extends NameDirectEditHandler {
    @Override
    public boolean isEnabled(IMFElement model) {
        if (model instanceof ISubVRule) {
            IFile file = MFPlugin.getDefault().getFile(
                    model.getRootElement());
            if (file == null) {
                return false;
            }
            IProject project = file.getProject();
            if (project == null) {
                return false;
            }
            if (VRuleHelper.getValidationContainer(
                    (ISubVRulesContainer) model, project) instanceof IConditionalExpression) {
                return false;
            }
        }
        // Other models go straight to the parent check.
        return super.isEnabled(model);
    }
}
