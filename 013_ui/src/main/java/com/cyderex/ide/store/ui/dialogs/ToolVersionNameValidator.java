/*
 * Checks a proposed tool version name for a JFace input dialog, returning an error text for a
 * blank name or for one equal (case-sensitive) to an existing version's name, and null, meaning
 * valid, otherwise.
 */
package com.cyderex.ide.store.ui.dialogs;

import com.cyderex.commons.base.Strings2;
import com.cyderex.ide.store.core.model.IToolVersion;

import java.util.List;

import org.eclipse.jface.dialogs.IInputValidator;

public final class ToolVersionNameValidator implements IInputValidator {

    /**
     * May be null, in which case only the blank check applies.
     */
    private final List<IToolVersion> toolVersions;

    public ToolVersionNameValidator(List<IToolVersion> toolVersions) {
        this.toolVersions = toolVersions;
    }

    public String isValid(String newText) {
        if (Strings2.isBlank(newText)) {
            return "The name is blank";
        }
        if (toolVersions != null) {
            for (IToolVersion toolVersion : toolVersions) {
                if (toolVersion.getName().equals(newText)) {
                    return "A tool version with that name already exists";
                }
            }
        }
        return null;
    }

}
