/*
 * Gives store file validators a shared first step: validate rejects an unset or missing file and,
 * only for an existing file, hands over to the subclass's doAdditionalValidate, whose result it
 * returns unchanged.
 */
package com.cyderex.ide.store.core.validators;

import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IVersion;

import java.io.File;

import org.eclipse.core.runtime.IStatus;

abstract class AbstractFileValidator implements IStoreValidator {
    private File file;

    private String fileLabel;

    private boolean allowEmpty;

    AbstractFileValidator(File file, String fileLabel, boolean allowEmpty) {
        this.file = file;
        this.fileLabel = fileLabel;
        this.allowEmpty = allowEmpty;
    }

    /**
     * {@inheritDoc}
     */
    public final IStatus validate() {
        // The sentinel files are compared by reference, so only those exact CLEAR_FILE instances
        // count as unset; with allowEmpty an unset file passes as null, otherwise it yields an
        // Unspecified error.
        if (file == null || file == IVersion.CLEAR_FILE || file == IItem.CLEAR_FILE) {
            return allowEmpty ? null : Statuses.getErrorStatus(null, String.format("Unspecified %s", fileLabel), null);
        }
        if (!file.isFile() || !file.exists()) {
            return Statuses.getErrorStatus(null, String.format("Specified %s does not exist", fileLabel), null);
        }
        return doAdditionalValidate();
    }

    protected abstract IStatus doAdditionalValidate();

    /**
     * @return the file
     */
    protected final File getFile() {
        return file;
    }

    /**
     * @return the fileLabel
     */
    protected final String getFileLabel() {
        return fileLabel;
    }

}
