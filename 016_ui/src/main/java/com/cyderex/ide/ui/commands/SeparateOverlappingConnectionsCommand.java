/*
 * Gives new bendpoints to groups of connections that share the same pair of end elements, so that
 * they can be told apart in the diagram. The map groups connections by their end pair. Execute
 * computes one bendpoint string per connection from the two end edit parts, records a set
 * operation and a restoring operation for each, and runs the set operations as one session. Undo
 * and redo replay the recorded lists and then reveal each moved connection.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.GraphicalEditPart;

public final class SeparateOverlappingConnectionsCommand extends AbstractMFCommand {
   

    /**
     * Connections that received new bendpoints, revealed after execute, undo and redo; stays null
     * until execute runs.
     */
    private Collection<IMFElement> overlappedConnections;

    /**
     * Key holds the two end elements (first, second) of every connection in its value set; both
     * are looked up in the viewer's edit part registry.
     */
    private final Map<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> map;
    /**
     * Built during execute from the same loop, so each undo operation restores exactly the
     * attribute its redo counterpart sets.
     */
    private List<IMFOperation> undoOperations = new ArrayList<IMFOperation>();
    private List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();

    /**
     * Set only when at least one connection got new bendpoints and the operations were run.
     */
    private boolean done = false; 
    
    public SeparateOverlappingConnectionsCommand(
            Map<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> map,
            MFGraphEditor graphEditor) {
        super("webml");
        // Read-only view of the caller's map; the command never changes the grouping.
        this.map = Collections.unmodifiableMap(map);
        setEditPartViewer(graphEditor.getGraphicalViewer());
        setEditor(graphEditor);
    }

    @Override
    public boolean canExecute() {
        // An empty grouping leaves nothing to separate, so the command refuses to run.
        if(map==null || map.isEmpty()) {
            return false;
        }
        
        return true;
    }
    
  
    public boolean isDone() {
        return done;
    }
    
    @Override
    public void execute() {
        IMFRootElement rootElement = getEditor().getRootModelElement();
        Map<Object, GraphicalEditPart> editPartRegistry = EditParts
                .getEditPartRegistry(getMFScrollingGraphicalViewer());
        // Holds this run's connections only; a connection whose bendpoints could not be computed
        // is not added.
        overlappedConnections = new ArrayList<IMFElement>();
        for(Map.Entry<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> entry : map.entrySet())  {
            
            try {
                UnmodifiablePair<IMFElement, IMFElement> key = entry.getKey();
               
                GraphicalEditPart graphicalSource = editPartRegistry.get(key.first);
                GraphicalEditPart graphicalTarget = editPartRegistry.get(key.second);

                // Gathers the bendpoint strings already assigned within this end pair and is
                // passed to computeBendpoints, so each later connection in the group is computed
                // with the earlier ones known.
                Set<String> newBendpoints = Sets.newHashSet();
                for(IMFElement conn : entry.getValue()) {
                    int[] bendpointValues = WebMLConnectionHelper.computeBendpoints(graphicalSource, graphicalTarget, newBendpoints);
                    // A null result leaves this connection untouched: it gets no operation and is
                    // not revealed.
                    if(bendpointValues==null) {
                        continue;
                    }
                    // Read before any operation runs, so the undo operation restores the value the
                    // connection had when execute began.
                    String oldValue = conn.valueOf("@gr:bendpoints");
                    // Joins the computed coordinates with commas, e.g. {10, 20, 30, 40} becomes
                    // "10,20,30,40".
                    String newValue = StringUtils.join(ArrayUtils.toObject(bendpointValues), ",");
                    newBendpoints.add(newValue);
                    
                    redoOperations.add(new SetAttributeMFOperation(conn, "gr:bendpoints", newValue, rootElement));
                    undoOperations.add(new SetAttributeMFOperation(conn, "gr:bendpoints", oldValue, rootElement));
                    overlappedConnections.add(conn);
                    
                }
            }catch(Throwable exception) {
                // A failure for one end pair is logged and the loop moves on to the next pair;
                // operations already recorded for the failed pair stay in the lists.
                Logs.logError(exception,exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
            }
        }

        // When no connection got bendpoints nothing is executed and done stays false.
        if (!redoOperations.isEmpty()) {
            done = true;
            executeOperations(redoOperations);
            endOperationSession();
            reveal();
        }

    }

    @Override
    public void undo() {
        if (undoOperations != null && !undoOperations.isEmpty()) {
            executeOperations(undoOperations);
            endOperationSession();
            reveal();
        }
    }

    @Override
    public void redo() {
        if (redoOperations != null && !redoOperations.isEmpty()) {
            executeOperations(redoOperations);
            endOperationSession();
            reveal();
        }
    }

    /**
     * Scrolls to each moved connection; does nothing before execute has filled the list.
     */
    private void reveal() {
        if (overlappedConnections == null) {
            return;
        }
        for (IMFElement elem : overlappedConnections) {
            reveal(elem);
        }
    }
}
