/*
 * Base class for project converters. It holds the converter's name and makes convert final, so
 * every conversion first passes the argument checks before reaching the subclass's doConvert.
 * Subclasses implement only doConvert and openConvertionResults.
 */
package com.cyderex.ide.ui.projectconverters;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.ide.model.transform.IProjectConverterHandler;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.annotation.Nonnull;

import org.dom4j.DocumentException;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Shell;

public abstract class AbstractProjectConverter implements ProjectConverters.IProjectConverter {
    private final String converterName;

    protected AbstractProjectConverter(String converterName) {
        // A null name is stored as an empty string, so getConverterName never returns null.
        this.converterName = Strings.nullToEmpty(converterName);
    }

    @Override
    public final String getConverterName() {
        return converterName;
    }

    @Override
    public final boolean convert(@Nonnull IProject project, @Nonnull IProjectConverterHandler converterHandler, Shell shell, boolean silent) throws InvocationTargetException, InterruptedException,
            IOException, DocumentException {
        // The project must exist and be open, or an IllegalArgumentException is thrown. The shell
        // must be non-null even for a silent conversion.
        Preconditions.checkArgument(project.isAccessible());
        Preconditions.checkNotNull(converterHandler);
        Preconditions.checkNotNull(shell);
        return doConvert(project, converterHandler, shell, silent);
    }

    protected abstract boolean doConvert(IProject project, IProjectConverterHandler converterHandler, Shell shell, boolean silent)
            throws InvocationTargetException, InterruptedException, IOException, DocumentException;

}
