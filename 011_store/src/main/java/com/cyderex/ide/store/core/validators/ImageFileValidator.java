/*
 * Checks that an existing image file is non-empty and that its first image is a PNG of exactly the
 * expected width and height, returning an error status for the first failed check and null when
 * all pass.
 */
package com.cyderex.ide.store.core.validators;

import com.cyderex.commons.eclipse.core.runtime.Statuses;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

final class ImageFileValidator extends AbstractFileValidator {

    private final int expectedWidth;
    private final int expectedHeight;

    ImageFileValidator(File file, int expectedWidth, int expectedHeight, String imageLabel, boolean allowEmpty) {
        super(file, imageLabel, allowEmpty);
        this.expectedWidth = expectedWidth;
        this.expectedHeight = expectedHeight;
    }

    protected IStatus doAdditionalValidate() {
        // An empty file is reported before the loader runs, giving a plain message rather than an
        // SWT decoding error.
        if (getFile().length() == 0) {
            return Statuses.getErrorStatus(null, String.format("The %s is empty", getFileLabel()), null);
        }

        ImageLoader loader = new ImageLoader();

        try {
            ImageData[] data = loader.load(getFile().getAbsolutePath());
            // Only the first image of the loaded data is checked; any further frames are ignored.
            int height = data[0].height;
            int width = data[0].width;
            if (data[0].type != SWT.IMAGE_PNG) {
                return Statuses.getErrorStatus(
                    null, String.format("Invalid %s type: expected PNG", getFileLabel()), null);
            }
            // For example, with 64x64 expected, a PNG that is 64 wide and 32 high yields "expected
            // 64x64 but got 64x32".
            if (width != expectedWidth || height != expectedHeight) {
                return Statuses.getErrorStatus(
                    null, 
                    String.format(
                        "Invalid %s dimension: expected %dx%d but got %dx%d",
                        getFileLabel(), expectedWidth, expectedHeight, width, height),
                    null);
            }
        } catch (SWTException e) {
            // Files that SWT cannot decode end up here, with SWT's message appended to the label.
            return Statuses.getErrorStatus(
                e, String.format("Invalid %s: %s", getFileLabel(), e.getMessage()), null);
        }
        return null;
    }
}
