/*
 * Shared constants for web debugging: default host and port strings, an editor id, plain key
 * strings, two launch attribute keys prefixed with the declaring bundle's symbolic name, and a
 * predicate that tests whether a project carries a supported nature.
 */
package com.cyderex.ide.debug.core;

import com.google.common.base.Predicate;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.osgi.Bundles;

import org.eclipse.core.resources.IProject;

public interface WebDebugConstants {

    public static final String DEFAULT_WEB_APP_HOST = "localhost"; //$NON-NLS-1$
    public static final String DEFAULT_WEB_APP_PORT = "8080"; //$NON-NLS-1$
    public static final String WEBPROJECT_EDITOR_ID = "com.cyderex.ide.ui.editors.WebProjectEditor"; //$NON-NLS-1$
    public static final String GRAPHEDITOR_PATH = "GRAPHEDITOR_PATH"; //$NON-NLS-1$
    public static final String GRAPHEDITOR_INPUT_PATH = "GRAPHEDITOR_INPUT_PATH"; //$NON-NLS-1$
    public static final String LOCATIONS = "LOCATIONS"; //$NON-NLS-1$
    /**
     * Computed once when the interface is initialized, so the declaring bundle must be resolvable
     * by then; the value has the form "<symbolic name>.LAUNCH_ID_ATTRIBUTE_NAME".
     */
    public static final String LAUNCH_ID_ATTRIBUTE_NAME = Bundles.getDeclaringBundle(WebDebugConstants.class).getSymbolicName() +'.'+ "LAUNCH_ID_ATTRIBUTE_NAME"; //$NON-NLS-1$
    /**
     * WebDebugCore.isDebugging compares a launch's value under this key with a model file path.
     */
    public static final String DEBUGGING_MODEL_FILE_ATTRIBUTE_NAME = Bundles.getDeclaringBundle(WebDebugConstants.class).getSymbolicName() +'.'+ "DEBUGGING_MODEL_FILE_ATTRIBUTE_NAME"; //$NON-NLS-1$
    public static final Predicate<IProject> SUPPORTED_PROJECT_NATURES_PREDICATE = new Predicate<IProject>() {
        @Override
        public boolean apply(IProject project) {
            // A project passes if it has any one of these four natures;
            // WebDebugLaunchConfigurations.getURLInfo checks this before parsing deployment paths.
            if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature") //$NON-NLS-1$
                    || ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature") //$NON-NLS-1$
                    || ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature") //$NON-NLS-1$
                    || ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) { //$NON-NLS-1$
                return true;
            }
            return false;
        }        
    };
    
    
    
}
