/*
 * Snapshots a variables manager so an equivalent manager can later be rebuilt under another frame.
 * The snapshot holds the thread, frame and path, both state flags and a descriptor per variable.
 * buildManager creates the manager, whose constructor calls restoreVariables to fill its map. It
 * then replays the flags, calling setWaitingForVariables before initVariablesDone as the manager's
 * state checks require.
 */
package com.cyderex.ide.debug.core.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.ide.debug.core.debug.WebDebugCoreDebug;

import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.debug.core.DebugException;

/**
 * Variable container descriptor
 */
final class WebVariablesManagerDescriptor {

    private final String fThreadId;
    /**
     * Not final, because setFrameId can retarget the descriptor and so change the ids created
     * afterwards.
     */
    private String fFrameId;
    private final String fPath;

    private final List<WebVariable.WebVariableDescriptor> fVariableDescriptors = Lists.newArrayList();

    private final boolean fWaitingForVariables;
    private final boolean fInitVariables;

    /** build descriptor */
    WebVariablesManagerDescriptor(WebVariablesManager manager) throws DebugException {
        // Variables are read through getIterableVariables, which copies under the lock and
        // requires an initialized container.
        Preconditions.checkNotNull(manager);
        this.fThreadId = manager.id.threadId;
        setFrameId(manager.id.frameId);
        this.fPath = manager.id.path;
        for (WebVariable variable : manager.getIterableVariables()) {
            WebVariable.WebVariableDescriptor descriptor = variable.createDescriptor();
            this.fVariableDescriptors.add(descriptor);
        }
        this.fWaitingForVariables = manager.isWaitingForVariables();
        this.fInitVariables = manager.isInitVariables();
    }

    /** Sets the frame id and returns the resulting manager id */
    WebVariablesManagerId setFrameId(String frameId) {
        // Rejects a null or empty frame id before storing it.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(frameId), "Invalid empty frame");
        this.fFrameId = frameId;
        return createWebVariablesManagerId();
    }

    /** get id */
    WebVariablesManagerId createWebVariablesManagerId() {
        return new WebVariablesManagerId(fThreadId, fFrameId, fPath);
    }

    /**
     * Build model from descriptor
     * @param parent
     * @throws DebugException
     */
    WebVariablesManager buildManager(WebVariablesContainer parent, String newFrameId) throws DebugException {
        WebDebugCoreDebug.BASE.debug("%s.buildManager : %s", this, parent);
        WebVariablesManager variablesManager = new WebVariablesManager(parent, this, newFrameId);
        // An initialized snapshot must pass through waiting first, because initVariablesDone
        // throws unless the manager is waiting.
        if (fWaitingForVariables || fInitVariables) {
            variablesManager.setWaitingForVariables();
        }
        if (fInitVariables) {
            variablesManager.initVariablesDone();
        }
        return variablesManager;
    }

    void restoreVariables(WebDebugTarget target, LinkedHashMap<String,WebVariable> map, String newFrameId) throws DebugException {
        Preconditions.checkNotNull(map);
        Preconditions.checkArgument(map.isEmpty());
        for (WebVariable.WebVariableDescriptor var : fVariableDescriptors) {
            // The map is handed to buildWebVariable and is not written here; only a null result is
            // checked.
            WebVariable build = var.buildWebVariable(target, map, newFrameId);
            Preconditions.checkNotNull(build);
        }
    }


}
