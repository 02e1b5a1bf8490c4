/*
 * Checks only that a file is set and exists, as AbstractFileValidator does; no check on its
 * content follows.
 */
package com.cyderex.ide.store.core.validators;

import java.io.File;

import org.eclipse.core.runtime.IStatus;

final class SimpleFileValidator extends AbstractFileValidator {

    SimpleFileValidator(File file, String fileLabel, boolean allowEmpty) {
        super(file, fileLabel, allowEmpty);
    }

    protected IStatus doAdditionalValidate() {
        return null;
    }
}
