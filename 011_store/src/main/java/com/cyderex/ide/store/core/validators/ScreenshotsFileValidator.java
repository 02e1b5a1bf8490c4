/*
 * Checks that an existing screenshots file is a zip archive containing at least one file entry,
 * and that every file entry decodes as a PNG. Entries are read one at a time, and the loop stops
 * at the first bad image by returning its error status. Only when every entry passes and at least
 * one was found does the method return null.
 */
package com.cyderex.ide.store.core.validators;

import com.google.common.io.Files;
import com.cyderex.commons.base.io.Closeables2;
import com.cyderex.commons.base.zip.ZipFileEntry;
import com.cyderex.commons.base.zip.ZipResource;
import com.cyderex.commons.base.zip.ZipResourceEntry;
import com.cyderex.commons.eclipse.core.runtime.Statuses;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

/**
 * Validator for compressed screenshots file.
 */
final class ScreenshotsFileValidator extends AbstractFileValidator {

    ScreenshotsFileValidator(File file, boolean allowEmpty) {
        super(file, "screenshots file", allowEmpty);
    }

    protected IStatus doAdditionalValidate() {
        try {
            boolean fileFound = false;
            ZipResource zipRes = ZipResource.create(Files.asByteSource(getFile()));
            for (ZipResourceEntry res : zipRes.getDescendants()) {
                // Only file entries are read and counted; any other entry kind leaves fileFound
                // unchanged.
                if (res instanceof ZipFileEntry) {
                    fileFound = true;
                    ZipFileEntry file = (ZipFileEntry) res;
                    InputStream in = null;
                    // The entry's stream is closed quietly in the finally block, even when the
                    // check returns early from inside this try.
                    try {
                        in = file.asByteSource().openStream();
                        ImageLoader loader = new ImageLoader();
                        try {
                            ImageData[] data = loader.load(in);
                            // As with single images, only the first image decoded from the entry
                            // is checked for the PNG type.
                            if (data[0].type != SWT.IMAGE_PNG) {
                                return Statuses.getErrorStatus(
                                    null, String.format("Invalid file type for %s (%s): expected PNG", file.getName(), getFileLabel()), null);
                            }
                        } catch (SWTException e) {
                            return Statuses.getErrorStatus(
                                e, String.format("Invalid file %s (%s): %s", file.getName(), getFileLabel(), e.getMessage()), null);
                        }
                    } finally {
                        Closeables2.closeQuietly(in);
                    }
                }
            }
            // An archive with no file entries fails here, even though it opened without error.
            if (!fileFound) {
                return Statuses.getErrorStatus(null, String.format("No screenshots file selected", getFileLabel()), null);
            }
        } catch (IOException e) {
            // Errors from opening the archive or reading an entry become an error status carrying
            // the exception.
            return Statuses.getErrorStatus(e, e.getMessage(), null);
        }
        return null;
    }
}
