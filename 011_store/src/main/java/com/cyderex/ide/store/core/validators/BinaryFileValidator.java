/*
 * Checks that an existing file is a zip archive holding a path for the given resource type, by
 * handing the archive to StoreBinaryPaths.findUniquePath.
 */
package com.cyderex.ide.store.core.validators;

import com.google.common.io.Files;
import com.cyderex.commons.base.zip.ZipResource;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.ide.store.core.StoreBinaryPaths;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IItem;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IStatus;

final class BinaryFileValidator extends AbstractFileValidator {

    private IItem.ResourceType resType;

    BinaryFileValidator(File file, String fileLabel, IItem.ResourceType resType, boolean allowEmpty) {
        super(file, fileLabel, allowEmpty);
        this.resType = resType;
    }

    protected IStatus doAdditionalValidate() {
        try {
            // Opening the file as a zip can fail with IOException, and the path lookup with
            // StoreException; either becomes an error status carrying the exception and its
            // message, while a successful lookup leads to null.
            ZipResource zipRes = ZipResource.create(Files.asByteSource(getFile()));

            StoreBinaryPaths.findUniquePath(zipRes, resType, getFileLabel());
        } catch (StoreException e) {
            return Statuses.getErrorStatus(e, e.getMessage(), null);
        } catch (IOException e) {
            return Statuses.getErrorStatus(e, e.getMessage(), null);
        }
        return null;
    }
}
