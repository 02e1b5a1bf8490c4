/*
 * Plugin activator that publishes its running instance through a static field between start and
 * stop. Each instance keeps a set of model file paths marked as reconnecting, toggled by
 * setTryToReconnect and read by isReconnecting. The static isDebugging asks the Eclipse launch
 * manager whether a live debug-mode launch carries a given model file path under the attribute key
 * from WebDebugConstants.
 */
package com.cyderex.ide.debug.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Set;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.osgi.framework.BundleContext;

public final class WebDebugCore extends Plugin {
    
    /**
     * A plain HashSet with no synchronization; adding a path already present or removing one that
     * is absent changes nothing.
     */
    private final Set<String> reconnectingModelFilePath = Sets.newHashSet();
    
    private static WebDebugCore plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // getDefault returns null before start and after stop, so static initializers such as the
        // one in WebDebugLaunchConfigurations need the plugin to be started first.
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static WebDebugCore getDefault() {
        return plugin;
    }
    
    public void setTryToReconnect(String modelFilePath, boolean reconnecting) {
        // A null or empty path fails with IllegalStateException rather than
        // IllegalArgumentException.
        Preconditions.checkState( !Strings.isNullOrEmpty(modelFilePath));
        if (reconnecting)
            reconnectingModelFilePath.add(modelFilePath);
        else
            reconnectingModelFilePath.remove(modelFilePath);
    }
    
    public boolean isReconnecting(String modelFilePath) {
        return reconnectingModelFilePath.contains(modelFilePath);
    }
    
    public static final boolean isDebugging(final String modelFileLocationPath) {
        Preconditions.checkArgument( !Strings.isNullOrEmpty(modelFileLocationPath));
        for (final ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
            // Null, terminated and non-debug launches are skipped, so a run-mode launch of the
            // same model file never counts.
            if (launch != null && !launch.isTerminated() && ILaunchManager.DEBUG_MODE.equals(launch.getLaunchMode())) {
                final String path = launch.getAttribute(WebDebugConstants.DEBUGGING_MODEL_FILE_ATTRIBUTE_NAME);
                if (modelFileLocationPath.equals(path))
                    return true;
            }
        }
        return false;
    }
    
}
