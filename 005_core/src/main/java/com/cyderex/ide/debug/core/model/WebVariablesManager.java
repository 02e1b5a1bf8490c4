/*
 * Keeps the ordered variables of one thread/frame/path and applies born, died and changed deltas
 * from the debug protocol to them. A new manager has neither state flag set. The first
 * getVariables call marks it waiting and asks the debug target for variables. A resetting born
 * delta then fills the map and calls initVariablesDone, and only after that are incremental deltas
 * applied instead of ignored. Each applied delta takes the variable list before and after, while
 * holding the map lock, and hands both lists to the target's matching notify method. A manager can
 * also be rebuilt from a WebVariablesManagerDescriptor, which restores the map directly.
 */
package com.cyderex.ide.debug.core.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.debug.profile.IVariableType;
import com.cyderex.debug.protocol.ChangedVariablePart;
import com.cyderex.debug.protocol.DiedVariablePart;
import com.cyderex.debug.protocol.VariablePart;
import com.cyderex.ide.debug.core.debug.WebDebugCoreDebug;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IVariable;

/**
 * Manages the variables of a variables container
 */
final class WebVariablesManager {

    /**
     * Shared empty result, returned while the container is not alive or while variables are still
     * awaited.
     */
    private static final IVariable[] NO_VARIABLES = new IVariable[0];

    /** Ref to the parent container */
    private final WebVariablesContainer fWebVariablesContainer;
    /** Manager id is immutable */
    final WebVariablesManagerId id;

    /** true if built from a descriptor */
    final boolean builtByDescriptor;

    /**
     * Variables keyed by local id. Insertion order is kept, so getVariables and the old/new lists
     * follow the order in which variables were born. Reads and delta updates lock on this map.
     */
    private final LinkedHashMap<String,WebVariable> fVariables = Maps.newLinkedHashMap();
    /**
     * Set once a request has gone out, and cleared by initVariablesDone. After that fInitVariables
     * stays true, so the two flags are never true together.
     */
    private boolean fWaitingForVariables = false;
    private boolean fInitVariables = false;

    /**
     * Creates an empty manager for a fresh id; variables are only requested on the first
     * getVariables call.
     */
    WebVariablesManager(WebVariablesContainer webVariablesContainer, WebVariablesManagerId id) {
        this.builtByDescriptor = false;
        this.fWebVariablesContainer = webVariablesContainer;
        Preconditions.checkNotNull(this.fWebVariablesContainer);
        this.id = id;
        Preconditions.checkNotNull(this.id);

        WebDebugCoreDebug.WEB_VARIABLES.debug(new StringBuilder("Created ")
                .append(WebVariablesManager.class.getSimpleName())
                .append(" (%s)").toString(),
                this.id);
    }

    /**
     * Rebuilds a manager from a saved descriptor. The id uses the descriptor's thread, frame and
     * path, and variables are recreated for newFrameId. Both flags stay false here; buildManager
     * on the descriptor replays them afterwards.
     */
    WebVariablesManager(WebVariablesContainer webVariablesContainer, WebVariablesManagerDescriptor webVariablesManagerDescriptor, String newFrameId) throws DebugException {
        this.builtByDescriptor = true;
        this.fWebVariablesContainer = webVariablesContainer;
        Preconditions.checkNotNull(this.fWebVariablesContainer);
        Preconditions.checkNotNull(webVariablesManagerDescriptor);
        this.id = webVariablesManagerDescriptor.createWebVariablesManagerId();
        // restoreVariables requires an empty map, which holds because fVariables was just created.
        webVariablesManagerDescriptor.restoreVariables(webVariablesContainer.getWebDebugTarget(), fVariables, newFrameId);

        WebDebugCoreDebug.WEB_VARIABLES.debug(new StringBuilder("Created ")
                .append(WebVariablesManager.class.getSimpleName())
                .append(" from descriptor (%s) (varSize=%s)").toString(),
                this.id,
                fVariables.size());
    }

    /**
     * Dispose model
     */
    void dispose() {
        WebDebugCoreDebug.WEB_VARIABLES.debug("%s.dispose", this);
    }

    /** Creates a descriptor of this manager */
    WebVariablesManagerDescriptor createDescriptor() throws DebugException {
        return new WebVariablesManagerDescriptor(this);
    }

    /**
     * Delegates to the container's check for INITIALIZED status. It guards getVariables, both flag
     * transitions and getIterableVariables.
     */
    private void checkInitialized() {
        Preconditions.checkNotNull(this.fWebVariablesContainer);
        this.fWebVariablesContainer.checkStatus(WebDebugElement.LiveStatus.INITIALIZED);
    }

    //
    // Delegate Web Variable
    //

    public IVariable[] getVariables() throws DebugException {
        // A container that is no longer alive yields no variables, and no request is sent.
        if (fWebVariablesContainer != null) {
            // If not alive return
            if (!fWebVariablesContainer.isAlive())
                return NO_VARIABLES;
        }
        checkInitialized();
        // if never asked to be initialized
        if (!isInitVariables() && !isWaitingForVariables()) {
            // The manager is marked waiting before askVariables is called. Later calls made while
            // the answer is pending skip this block, so no second request is sent.
            setWaitingForVariables();
            fWebVariablesContainer.getWebDebugTarget().askVariables(this);
        }
        // This also covers the call that just sent the request: callers get an empty array until
        // initVariablesDone runs.
        if (isWaitingForVariables()) {
            // Empty list
            return NO_VARIABLES;
        }
        // Copies the values, in insertion order, into a new array so later map changes don't alter
        // the result.
        synchronized(fVariables) {
            IVariable[] ret = new IVariable[fVariables.size()];
            int i=0;
            for (IVariable var : fVariables.values()) {
                ret[i]=var;
                i++;
            }
            return ret;
        }
    }

    /**
     * A structured container reports children before they are loaded; after initialization the
     * actual map decides. A non-structured container always answers false. Unlike getVariables,
     * this does not check whether the container is alive.
     */
    public boolean hasVariables() throws DebugException {
        synchronized(fVariables) {
            boolean structured = fWebVariablesContainer.isStructured();
            if (!structured)
                return false;
            // Hypothesis structured
            if (!isInitVariables())
                return true;
            // Here initialized
            return !fVariables.isEmpty();
        }
    }


    //
    // SYNCHRO VARIABLES HELPER
    //

    /** Waiting for variables */
    void setWaitingForVariables() {
        // Requires an initialized container and that variables have not yet been received. A
        // repeat call while already waiting returns without logging.
        checkInitialized();
        Preconditions.checkState(!fInitVariables);
        if (fWaitingForVariables) {
            return;
        }
        WebDebugCoreDebug.WEB_VARIABLES.debug(new StringBuilder(WebVariablesManager.class.getSimpleName())
                .append("(").append(this.id).append(").setWaitingForVariables").toString());
        this.fWaitingForVariables = true;
        this.fInitVariables = false;
    }

    /** true if waiting for variables */
    boolean isWaitingForVariables() {
        return fWaitingForVariables;
    }

    /** Notify init vars , waiting isnt true */
    void initVariablesDone() {
        // Does nothing more once initialized. Otherwise it must follow setWaitingForVariables, or
        // the checkState below throws IllegalStateException.
        checkInitialized();
        if (fInitVariables){
            Preconditions.checkState(!fWaitingForVariables);
            return;
        }
        Preconditions.checkState(fWaitingForVariables);
        WebDebugCoreDebug.WEB_VARIABLES.debug(new StringBuilder(WebVariablesManager.class.getSimpleName())
                .append("(").append(this.id).append(").initVariablesDone").toString());
        this.fWaitingForVariables = false;
        this.fInitVariables = true;
    }

    /** Has variables */
    boolean isInitVariables() {
        return fInitVariables;
    }


    /** Internal get variable for internal use */
    Iterable<WebVariable> getIterableVariables() {
        // Returns a copy taken under the lock, so callers such as the descriptor can iterate while
        // deltas change the map.
        checkInitialized();
        Iterable<WebVariable> iterable;
        synchronized(fVariables) {
            iterable = Lists.newArrayList(fVariables.values());
        }
        return iterable;
    }

    /** Get variable by id */
    WebVariable getWebVariableByLocalId(String localId) {
        synchronized(fVariables) {
            return fVariables.get(localId);
        }
    }


    /** Get variable container */
    WebVariablesContainer getWebVariableContainerFor(String localId) {
        // Returns the variable's value as its child container. It returns null when no variable
        // has this local id or when getValue throws DebugException. Any other throwable is logged
        // and also gives null, including a ClassCastException for a value that is not a
        // WebVariableValue.
        WebVariable var = getWebVariableByLocalId(localId);
        if (var == null)
            return  null;
        try {
            return (WebVariableValue) var.getValue();
        } catch (DebugException e) {
            // no value ...

        } catch (Throwable e) {
            Logs.logError(e, null, null);
        }
        return null;
    }


    //
    // DELTA
    //
    /*
     * Resetting is true if an update of the frame reset all variable
     * If initVars is false and not resetting it ignores the variables
     */
    public boolean processBornDelta(Collection<? extends VariablePart> variablesPart, String threadId, String frameId, String parentVarId, boolean resetting) {
        // A null collection counts as empty, so a resetting delta with no parts still clears the
        // map and completes initialization.
        if (variablesPart == null) {
            variablesPart = Collections.emptyList();
        }
        // A resetting delta is the initial fill and is accepted while waiting; incremental born
        // deltas need initialization. Example: with resetting=false and fInitVariables=false,
        // ignore is true and the method returns false with no notification.
        boolean ignore = !resetting && !isInitVariables();
        WebDebugCoreDebug.WEB_VARIABLES.debug(new StringBuilder(WebVariablesManager.class.getSimpleName())
                .append("(").append(this.id).append(").processBornDelta (%s) : ").append(variablesPart.size()).append(" variables for %s-%s-%s ")
                .append(resetting ? "  -resetting-" : "")
                .append(ignore? " IGNORED" : "")
                .toString(),
                fWebVariablesContainer.getLiveStatus(), threadId, frameId, parentVarId);
        // Delta regarding variables, while not initialized is ignored ...
        if (ignore) {
            return false;
        }

        boolean changed = false;
        synchronized(fVariables) {
            WebDebugTarget target = fWebVariablesContainer.getWebDebugTarget();
            // Build model delta
            List<WebVariable> oldValue = Lists.newArrayList(fVariables.values());

            if (resetting) {
                // Empty model
                this.fVariables.clear();
            }

            // For each variable
            IWebDebugElementListener listener = WebDebugTarget.getWebDebugElementListener();
            // The provider is obtained once per delta and reused to compute each part's name and
            // model location.
            IWebDebugElementListener.IVariablePropertiesProvider provider = listener.getVariablePropertiesProvider(target);
            for (VariablePart part : variablesPart) {
                IVariableType type = part.getType();
                // Parts without a type are skipped silently.
                if (type == null) {
                    continue;
                }
                // Create web variable
                String localId = part.getLocalId();
                // A duplicate local id is logged and skipped, keeping the first occurrence. The
                // duplicate may already be known or may be repeated within this delta; after a
                // reset only the latter can happen.
                if (fVariables.containsKey(localId)) {
                    Logs.logError(null, new StringBuilder("Variable local id ").append(localId).append(" already registered") .toString(), null);
                    continue;
                }

                WebVariable var = null;
                // A DebugException from computing the name or location, or from the constructor,
                // is logged and that part is dropped; the remaining parts are still applied.
                try {
                    String name = listener.computeVariableName(part, provider);
                    String location = listener.computeVariableModelLocation(part, provider);
                    var = new WebVariable(target,
                                name,
                                threadId,
                                frameId,
                                parentVarId,
                                part.getLocalId(),
                                part.getValue(),
                                part.getDetailValue(),
                                type.getProtocolCode(),
                                part.isEditable(),
                                part.isStructured(),
                                location
                                );
                } catch (DebugException e) {
                    Logs.logError(e, null, null);
                }
                if (var == null) {
                    continue;
                }
                // Keeps the invariant that a map key equals the variable's own local id, which
                // getWebVariableByLocalId relies on.
                Preconditions.checkState(localId.equals(var.getLocalId()));
                fVariables.put(localId, var);
                // changed
                changed = true;
                var.setLiveStatus(WebDebugElement.LiveStatus.INITIALIZED);
                // Variables from a resetting fill are not passed to setChanged; only those born
                // through a later incremental delta are.
                if (!resetting) {
                    var.setChanged();
                }
            }
            // A resetting delta ends the waiting state, while an incremental one notifies the
            // container. The target's born notification below is sent in both cases, even when
            // nothing was added.
            if (resetting)
                initVariablesDone();
            else
                fWebVariablesContainer.notifyChanged();

            // #New model
            List<WebVariable> newValue = Lists.newArrayList(fVariables.values());

            // Notify new model with old values
            target.notifyBornVariables(this, newValue, oldValue);
            // True when at least one variable was added.
            return changed;
        }
    }


    /**
     * Died parts are ignored until initialization, returning false with no notification.
     */
    public boolean processDiedDelta(Collection<DiedVariablePart> variablesPart, String threadId, String frameId, String parentVarId) {
        if (variablesPart == null) {
            variablesPart = Collections.emptyList();
        }
        boolean ignore = false;
        // If not initialized
        if (!isInitVariables()) {
            ignore = true;
        }

        WebDebugCoreDebug.WEB_VARIABLES.debug(new StringBuilder(WebVariablesManager.class.getSimpleName())
        .append("(").append(this.id).append(").processDiedDelta (%s) : ").append(variablesPart.size()).append(" variables for %s-%s-%s")
        .append(ignore? " IGNORED" : "")
        .toString(),
        fWebVariablesContainer.getLiveStatus(), threadId, frameId, parentVarId);
        // Delta regarding variables, while not initialized is ignored ...
        if (ignore) {
            return false;
        }

        boolean changed = false;
        synchronized(fVariables) {
            WebDebugTarget target = fWebVariablesContainer.getWebDebugTarget();

            // Old value
            List<WebVariable> oldValue = Lists.newArrayList(fVariables.values());

            // For each variable
            boolean hadDied = false;
            for (DiedVariablePart part : variablesPart) {

                String localId = part.getLocalId();
                // Removal happens under the lock. An unknown id is logged and skipped; for
                // example, two parts naming the same id remove it once and log the second.
                WebVariable var = fVariables.remove(localId);
                if (var == null) {
                    Logs.logError(null, new StringBuilder("Variable local id ").append(localId).append(" not found") .toString(), null);
                    continue;
                }
                hadDied = true;
                // A removed variable is marked DIED and can no longer be reached through this
                // manager.
                var.setLiveStatus(WebDebugElement.LiveStatus.DIED);
            }
            // The container is notified even when no part matched, unlike processChangedDelta,
            // which notifies only on a real change.
            fWebVariablesContainer.notifyChanged();
            if (hadDied) {
                changed = true;
            }
            // #New model
            List<WebVariable> newValue = Lists.newArrayList(fVariables.values());

            // Notify new model with old values
            target.notifyDiedVariables(this, newValue, oldValue);
            return changed;
        } // sync
    }

    /**
     * Changed parts are ignored until initialization, returning false with no notification.
     */
    public boolean processChangedDelta(Collection<ChangedVariablePart> variablesPart, String threadId, String frameId, String parentVarId) {
        // For each variables details
        if (variablesPart == null) {
            variablesPart = Collections.emptyList();
        }
        boolean ignore = false;
        // If not initialized
        if (!isInitVariables()) {
            ignore = true;
        }

        WebDebugCoreDebug.WEB_VARIABLES.debug(new StringBuilder(WebVariablesManager.class.getSimpleName())
        .append("(").append(this.id).append(").processChangedDelta (%s) : ").append(variablesPart.size()).append(" variables for %s-%s-%s")
        .append(ignore? " IGNORED" : "")
        .toString(),
        fWebVariablesContainer.getLiveStatus(), threadId, frameId, parentVarId);
        // Delta regarding variables, while not initialized is ignored ...
        if (ignore) {
            return false;
        }

        boolean changed = false;
        synchronized(fVariables) {
            WebDebugTarget target = fWebVariablesContainer.getWebDebugTarget();

            // Build old model
            List<WebVariable> oldValue = Lists.newArrayList(fVariables.values());

            for (ChangedVariablePart part : variablesPart) {
                String localId = part.getLocalId();
                WebVariable var = fVariables.get(localId);
                if (var == null) {
                    Logs.logError(null, new StringBuilder("Variable local id ").append(localId).append(" not found") .toString(), null);
                    continue;
                }
                boolean localChanged = false;
                // A property is touched only when the part carries it (non-null). Each setter's
                // boolean result is ORed into localChanged.
                Boolean newEditable = part.getNewEditable();
                if (newEditable != null) {
                    boolean editable = newEditable;
                    // Changed update value
                    boolean update = var.setEditable(editable, WebDebugElement.LiveStatus.INITIALIZED);
                    localChanged |= update;

                }
                Boolean newStructured = part.getNewStructured();
                if (newStructured != null) {
                    boolean structured = newStructured;
                    boolean update = var.setStructured(structured, WebDebugElement.LiveStatus.INITIALIZED);
                    localChanged |= update;
                }
                IVariableType newType = part.getNewType();
                if (newType != null) {
                    boolean update = var.setType(newType.getProtocolCode(), WebDebugElement.LiveStatus.INITIALIZED);
                    localChanged |= update;
                }
                // The new value is not null-checked here, unlike the other fields, so verifyValue
                // decides. A DebugException is logged, and the detail update below still runs.
                String value = part.getNewValue();
                // Changed value
                try {
                    if (var.verifyValue(value)) {
                        boolean update = var.setExpression(value, WebDebugElement.LiveStatus.INITIALIZED);
                        localChanged |= update;
                    }
                } catch (DebugException e) {
                    Logs.logError(e, null, null);
                }
                String detailValue = part.getNewDetailValue();
                if (detailValue != null) {
                    boolean update = var.setDetails(detailValue, WebDebugElement.LiveStatus.INITIALIZED);
                    localChanged |= update;
                }
                // setChanged runs for every variable that was found, even when no setter reported
                // an update, while the returned flag counts only real updates. Example: a part
                // whose setters all return false still marks its variable but leaves changed
                // false.
                var.setChanged();
                changed |= localChanged;
            }
            // The container is notified only when some setter reported an update, but the target
            // below always receives the old and new lists.
            if (changed) {
                fWebVariablesContainer.notifyChanged();
            }

            // #New model
            List<WebVariable> newValue = Lists.newArrayList(fVariables.values());

            // Notify new model with old values
            target.notifyChangedVariables(this, newValue, oldValue);
            return changed;
        }
    }



    /**
     * Holds the map lock because the output includes the map's contents.
     */
    @Override
    public String toString() {
        synchronized(fVariables) {
            return new StringBuilder(WebVariablesManager.class.getSimpleName())
                .append("(").append(this.id).append(")")
                .append(" ").append(builtByDescriptor? "(byDescr)" :  "")
                .append(".").append(fVariables)
                .toString();
        }
    }

}
