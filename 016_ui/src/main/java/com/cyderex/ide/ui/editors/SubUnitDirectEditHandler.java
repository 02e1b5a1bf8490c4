/*
 * Enables in-place name editing as the parent does, with two exceptions for sub units. A sub unit
 * whose model has no backing file cannot be edited. Neither can one whose sub-component type,
 * resolved through the project's supported components type, is a conditional expression.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.ISubComponentType;

import org.eclipse.core.resources.IFile;

public class SubUnitDirectEditHandler extends NameDirectEditHandler {
    @Override
    public boolean isEnabled(IMFElement model) {
        if (model instanceof ISubUnit) {
            IFile file = MFPlugin.getDefault().getFile(
                    model.getRootElement());
            if (file == null) {
                return false;
            }
            // checkNotNull throws when the project has no supported components type, so isEnabled
            // fails instead of returning false.
            ComponentsProjectType type = Preconditions
                    .checkNotNull(ComponentsProjectType
                            .getSupportedType(file.getProject()));
            ISubComponentType ruleType = UnitHelper
                    .getSubComponentType((ISubUnit) model, type);
            if (ruleType instanceof IConditionalExpression) {
                return false;
            }
        }
        // Models that are not sub units go straight to the parent check.
        return super.isEnabled(model);
    }
}
