/*
 * Turns an edited array of variable entries into a diff against the holder's current variables and
 * applies it as model operations. compute builds a redo list and a matching undo list. A variable
 * whose name matches an entry gets attribute updates only for values that differ, a variable with
 * no matching entry is deleted, and each leftover entry becomes a new variable. canExecute and
 * execute run compute on demand, and undo and redo replay the stored lists. Nothing runs unless
 * the diff produced at least one operation.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IVariableHolder;
import com.cyderex.ide.ui.dialogs.VariablesDialog.VarInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A command updating the variables of a variable holder.
 */
public final class UpdateVariablesPropertyCommand extends AbstractMFCommand {
	private final IVariableHolder fVariableHolder;	
	/**
	 * computed makes compute run at most once per command; changed records whether the diff
	 * produced any operation.
	 */
	private boolean computed, changed;
	/**
	 * undoOperations is filled by inserting at index 0, so it holds the inverses in reverse order
	 * of redoOperations.
	 */
	private List<IMFOperation> redoOperations, undoOperations;
	private VarInfo[] varInfos;
	
	/**
	 * Creates a new instance of this command.
	 * 
	 * @param variableHolder The variable holder.
	 * @param varInfos The array of entered information.
	 */
	public UpdateVariablesPropertyCommand(final IVariableHolder variableHolder, final VarInfo[] varInfos) {
		super(variableHolder);
		fVariableHolder = variableHolder;
		this.varInfos = varInfos;
	}

	/**
	 * Returns a redo/undo pair of set-attribute operations, or null when nothing changes: old "a"
	 * and new "a" gives null, while old "a" and new "b" gives a redo setting "b" and an undo
	 * restoring "a".
	 */
	private Pair<IMFOperation, IMFOperation> modifyVariable(final IVariable var, final String qName, final String newValue) {
		final String oldValue = var.valueOf('@' + qName);
		if(oldValue.equals(newValue)) return null;
		final IMFOperation redoOp = new SetAttributeMFOperation(var, qName, newValue, getRootElement());
		final IMFOperation undoOp = new SetAttributeMFOperation(var, qName, oldValue, getRootElement());
		return new Pair<IMFOperation, IMFOperation>(redoOp, undoOp);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean canExecute() {
		// Returns false when the entered entries match the model exactly, because compute then
		// leaves changed false.
		if(!computed) {
			compute();
		}
		return changed;
	}

	private final void compute() {
		changed = false;
		redoOperations = new ArrayList<IMFOperation>();
		undoOperations = new ArrayList<IMFOperation>();		
		final IMFIdProvider idProvider = fVariableHolder.getRootElement().getIdProvider();
		// Entries are indexed by name, so a later entry with the same name replaces an earlier
		// one; a null array leaves the map empty and every existing variable gets deleted.
		final Map<String, VarInfo> map = new HashMap<String, VarInfo>();
		for(int i=0; varInfos!=null && i<varInfos.length; i++){
			final VarInfo varInfo = varInfos[i];
			map.put(varInfo.getName(), varInfo);
		}
		Pair<IMFOperation, IMFOperation> p = null;
		for(final IVariable var:fVariableHolder.getVariableList()) {
			// Removing the match leaves in the map only entries with no existing variable, and the
			// loop below creates those.
			final VarInfo varInfo = map.remove(var.valueOf("@name"));
			if(varInfo!=null) {
				p = modifyVariable(var, "componentId", varInfo.getPageComponentId());
				if(p!=null) {
					redoOperations.add(p.first);
					undoOperations.add(0, p.second);
				}
				p = modifyVariable(var, "parameter", varInfo.getParam());
				if(p!=null) {
					redoOperations.add(p.first);
					undoOperations.add(0, p.second);
				}
				p = modifyVariable(var, "value", varInfo.getValue());
				if(p!=null) {
					redoOperations.add(p.first);
					undoOperations.add(0, p.second);
				}
			} else {
				redoOperations.add(new DeleteMFOperation(var, getRootElement()));
				undoOperations.add(0, new AddChildMFOperation(var, fVariableHolder, null, getRootElement()));
			}
		}
		
		for(final VarInfo varInfo:map.values()) {			
			// A new variable gets its id from the root's id provider, keyed on the holder's id,
			// and has every attribute set before its add operation is recorded.
			final IVariable var = createElement(IVariable.class, "webml");
			setAttribute(var, "id", idProvider.getFirstFreeId(fVariableHolder.valueOf("@id"), IVariable.class, null, true).idValue);
			setAttribute(var, "name", varInfo.getName());
			setAttribute(var, "componentId", varInfo.getPageComponentId());
			setAttribute(var, "parameter", varInfo.getParam());
			setAttribute(var, "value", varInfo.getValue());
			redoOperations.add(new AddChildMFOperation(var, fVariableHolder, null, getRootElement()));
			undoOperations.add(0, new DeleteMFOperation(var, getRootElement()));
		}		
		// runOperations checks this flag, so a command with no operations does nothing on execute,
		// undo or redo.
		changed = !redoOperations.isEmpty();
		computed = true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void execute() {
		if(!computed) {
			compute();
		}
		runOperations(redoOperations);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void undo() {
		runOperations(undoOperations);
	}	
	
	/**
	 * {@inheritDoc}
	 */
	public void redo() {
		runOperations(redoOperations);
	}

	/**
	 * Executes the list, closes the operation session and reveals the holder in the editor.
	 */
	private void runOperations(final List<IMFOperation> operations) {
		if(changed && operations!=null && !operations.isEmpty()) {
			executeOperations(operations);
			endOperationSession();
			reveal(fVariableHolder);
		}
	}
}
