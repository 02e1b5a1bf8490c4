/*
 * Maps project nature IDs to one shared converter instance each, in a table built once when the
 * class loads. Callers find a project's converter through getProjectConverterFor, then call
 * convert and openConvertionResults on it. The enterprise converter is registered only if
 * EnterpriseCore reports itself enabled at class-load time.
 */
package com.cyderex.ide.ui.projectconverters;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.model.transform.IProjectConverterHandler;
import com.cyderex.ide.ui.projectconverters.style.StyleProjectConverter;
import com.cyderex.ide.ui.projectconverters.units2components.UnitsProjectConverter;
import com.cyderex.ide.ui.projectconverters.webml2ifml.EnterpriseProjectConverter;
import com.cyderex.ide.ui.projectconverters.webml2ifml.WebProjectConverter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.dom4j.DocumentException;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;

public final class ProjectConverters {
    /**
     * Contract every converter in the table must follow. AbstractProjectConverter puts argument
     * checks in front of convert.
     */
    public interface IProjectConverter {
        String getConverterName();

        boolean convert(IProject project, IProjectConverterHandler converterHandler, Shell shell, boolean silent) throws InvocationTargetException, InterruptedException,
                IOException, DocumentException;

        void openConvertionResults(IProject project, IProjectConverterHandler converterHandler) throws PartInitException;
    }

    /**
     * Read-only after static initialisation, so the same converter instances are shared by every
     * caller.
     */
    private static final Map<String, IProjectConverter> PROJECT_CONVERTERS;
    static {
        Map<String, IProjectConverter> map = Maps.newHashMap();
        map.put("com.cyderex.ide.wrprojectnature", new WebProjectConverter());
        // Checked only once, when the class loads. Enabling enterprise support later does not add
        // this converter.
        if (EnterpriseCore.isEnabled()) {
            map.put("com.cyderex.ide.EnterpriseNature", new EnterpriseProjectConverter());
        }
        map.put("com.cyderex.ide.units.wrunitsnature", new UnitsProjectConverter());
        map.put("com.cyderex.ide.styles.wrstylenature", new StyleProjectConverter());
        PROJECT_CONVERTERS = Collections.unmodifiableMap(map);
    }

    private ProjectConverters() {
    }

    public static Collection<String> getSupportedProjectNatures() {
        // Returns a read-only view of the registered nature IDs.
        return Collections.unmodifiableSet(PROJECT_CONVERTERS.keySet());
    }

    public static IProjectConverter getProjectConverterFor(IProject project) {
        Preconditions.checkNotNull(project);
        IProjectConverter projectConverter = null;
        // HashMap iteration order is unspecified. If a project has several supported natures, the
        // converter returned is whichever matching nature comes first, not a fixed one.
        for (String natureId : PROJECT_CONVERTERS.keySet()) {
            if (ProjectNatures.hasNature(project, natureId)) {
                projectConverter = PROJECT_CONVERTERS.get(natureId);
                break;
            }
        }
        // If no registered nature matches, this throws a NullPointerException naming the project
        // instead of returning null.
        return Preconditions.checkNotNull(projectConverter, "Unsupported project conveter %s", project);
    }
}
