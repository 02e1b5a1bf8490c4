/*
 * Sets several attributes of one model element as a single undoable command. The constructor turns
 * the name-to-value map into entries; the first canExecute or execute reads the current values
 * once and decides whether any entry differs. Execute sends every entry to the root element's
 * model updater in one update and keeps the returned undo and redo lists, which undo and redo
 * replay only when a change was found.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPartViewer;

public final class SetAttributesCommand extends AbstractMFCommand {
    
    /**
     * One requested attribute change; the new value is fixed at construction, and the old value is
     * filled in by compute.
     */
    private static class Info {
        public final String attrName;
        public final String newValue;
        public String oldValue;

        public Info(String attrName, String newValue) {
            this.attrName = attrName;
            this.newValue = StringUtils.defaultIfEmpty(newValue, "");
        }
        
        /**
         * Null and empty count as equal, e.g. a new empty value against a missing attribute is no
         * change.
         */
        public boolean changed() {
            return !newValue.equals(StringUtils.defaultIfEmpty(oldValue, ""));
        }
    }
    
    
    private IMFElement modelElem;
    /**
     * Old values are read only once, so a later canExecute or execute does not re-read the
     * element.
     */
    private boolean computed;
    private boolean changed;
    private List<IMFOperation> undoOperations;
    private List<IMFOperation> redoOperations;
    private List<Info> infos;

    public SetAttributesCommand(IMFElement modelElem, Map<String, String> valueMap, String modelId, EditPartViewer viewer) {
        super(modelElem);
        this.modelElem = modelElem;
        this.infos = new ArrayList<>();
        // A null or empty map gives no entries, so changed stays false and the command never
        // executes.
        if(valueMap!=null && !valueMap.isEmpty()) {
            for(String attrName:valueMap.keySet()) {
                String newValue = valueMap.get(attrName);
                this.infos.add(new Info(attrName, newValue));
            }
        }
        setEditPartViewer(viewer);
    }

    @Override
    public boolean canExecute() {
        if (!computed) {
            this.compute();
        }
        return this.changed;
    }
    
    private final void compute() {
        changed = false;
        for(Info info:this.infos) {
            info.oldValue = this.modelElem.valueOf('@' + info.attrName);
            // One differing entry is enough to mark the whole command as changed.
            changed |= info.changed();
        }
        this.computed = true;
    }

    @Override
    public void execute() {
        if (!computed) {
            this.compute();
        }
        if (changed) {
            if(this.modelElem.getRootElement() != null) {
                MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
                MFUpdater updater = modelElem.getRootElement().getModelUpdater();
                // Every entry is sent, including those whose value did not change.
                for(Info info:this.infos) {
                    // An empty new value is handed to the updater as null.
                    String newValue = StringUtils.defaultIfEmpty(info.newValue, null);
                    updater.prepareToSetAttribute(modelElem, info.attrName, newValue, this.getClass(), debugInfo);
                }
                RedoUndoOperations undoRedoOperations = updater.update(true);
                redoOperations = undoRedoOperations.getRedoOperations();
                undoOperations = undoRedoOperations.getUndoOperations();
            }
            if (redoOperations != null) {
                reveal(modelElem);
            }
        }
    }

    @Override
    public void undo() {
        // When nothing changed, execute recorded no operations, so undo and redo do nothing.
        if (changed) {
            if (undoOperations != null) {
                executeOperations(undoOperations);
                endOperationSession();
                reveal(modelElem);
            }
        }
    }

    @Override
    public void redo() {
        if (changed) {
            if (redoOperations != null) {
                executeOperations(redoOperations);
                endOperationSession();
                reveal(modelElem);
            }
        }
    }
}
