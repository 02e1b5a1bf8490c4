/*
 * Applies a batch of edits to a parameter flow's bindings and records each change as a pair of
 * operations, so undo and redo replay recorded lists instead of recomputing. Callers fill a
 * ParameterBindingGroupInfo with one ParameterBindingInfo per binding, leaving the id empty for a
 * new binding. execute sets the automaticCoupling flag. In manual mode it updates bindings found
 * by id, creates new ones with fresh ids, and marks every binding not mentioned for deletion; in
 * automatic mode every existing binding is marked. It then names bindings with computed labels and
 * lets the MFUpdater perform deletions and post-updates, appending the operations it returns.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.ParametersLabels;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;

public final class UpdateLinkCouplingCommand extends AbstractMFCommand {
	
	/**
	 * The flow whose parameter binding children are edited; its root element supplies the model
	 * updater and the id provider.
	 */
	private final IParameterFlow flow;
	/** 
	 * A ParameterBindingGroupInfo contains the info about the ParameterBindings that have been changed.
	 */
	private final ParameterBindingGroupInfo fParameterBindingInfo;
	
	/**
	 * Filled only by execute, through changeAttribute, createParameterBinding and the updater's
	 * result; undo and redo run these lists and never read fParameterBindingInfo again.
	 */
	private final List<IMFOperation> redoOperations = Lists.newArrayList();
	private final List<IMFOperation> undoOperations = Lists.newArrayList();
	
	/**
	 * Collects the requested state of a flow's bindings: the automaticCoupling flag plus one entry
	 * per binding, created through addInfo and then filled with the chained setters.
	 */
	public static final class ParameterBindingGroupInfo {
		
		private final boolean automaticCoupling;
		
		public ParameterBindingGroupInfo(boolean automaticCoupling) {
			this.automaticCoupling = automaticCoupling;
		}

		public boolean isAutomaticCoupling() {
			return automaticCoupling;
		}
		
		/**
		 * Each setter returns this so calls can be chained; the getters are private and are read
		 * only by the enclosing command, which interprets the flags with fromPassing first, then
		 * passing, then constant, then a plain source.
		 */
		public static final class ParameterBindingInfo {
			
			/** The id of the updated binding (can be empty if it is a new one) */
			private String id;
			private boolean isPassing;
			private boolean isFromPassing;
			private boolean isConstant;
			private String target;
			private String targetVariableId;
			/**
			 * Stored as sourceParameterBinding when fromPassing, as sourceValue when constant, and
			 * as source otherwise.
			 */
			private String source;
			
			public ParameterBindingInfo setId(String parameterBindingId) {
				this.id = parameterBindingId;
				return this;
			}
			
			private String getId() {
				return id;
			}

			private boolean isPassing() {
				return isPassing;
			}

			public ParameterBindingInfo setPassing(boolean isPassing) {
				this.isPassing = isPassing;
				return this;
			}

			private boolean isFromPassing() {
				return isFromPassing;
			}

			public ParameterBindingInfo setFromPassing(boolean isFromPassing) {
				this.isFromPassing = isFromPassing;
				return this;
			}

			private boolean isConstant() {
				return isConstant;
			}
			
			public ParameterBindingInfo setConstant(boolean isConstant) {
				this.isConstant = isConstant;
				return this;
			}
			
			private String getTarget() {
				return target;
			}
			
			public ParameterBindingInfo setTarget(String target) {
				this.target = target;
				return this;
			}
			
			private String getTargetVariableId() {
				return targetVariableId;
			}
			
			public ParameterBindingInfo setTargetVariableId(String targetVariableId) {
				this.targetVariableId = targetVariableId;
				return this;
			}
			
			private String getSource() {
				return source;
			}
			
			public ParameterBindingInfo setSource(String source) {
				this.source = source;
				return this;
			}
		}
		
		/**
		 * Entries are processed by execute in the order addInfo created them; they are ignored
		 * entirely when automaticCoupling is true.
		 */
		private final List<ParameterBindingInfo> fInfoList = Lists.newArrayList();
		
		/**
		 * Appends a fresh entry and returns it, so the caller fills it after it is already in the
		 * list.
		 */
		public ParameterBindingInfo addInfo() {
			final ParameterBindingInfo info = new ParameterBindingInfo();
			fInfoList.add(info);
			return info;
		}
	}
	
	
	public UpdateLinkCouplingCommand(IParameterFlow flow, final ParameterBindingGroupInfo parameterBindingGroupInfo) {
		super(flow);
		this.flow = flow;
		// A null group info fails here with a NullPointerException rather than later in execute.
		fParameterBindingInfo = Preconditions.checkNotNull(parameterBindingGroupInfo);
	}

	@Override
	public final void execute() {
		final MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		final MFUpdater updater = flow.getRootElement().getModelUpdater();

		// setting the automatic coupling information
		changeAttribute(flow, "automaticCoupling", fParameterBindingInfo.isAutomaticCoupling() ? "true" : null, updater, debugInfo);
		// Starts as the flow's current bindings; each binding matched by id is removed, and
		// whatever remains is deleted at the end, which in automatic mode is all of them.
		final List<IParameterBinding> paramsToDelete = flow.getParameterBindingList();
		Set<IParameterBinding> newParameterBindings = Sets.newHashSet();
		if(!fParameterBindingInfo.isAutomaticCoupling()) {
			// Collects the ids given to new bindings in this batch and is passed to each later
			// getFirstFreeId call.
			final Set<String> reservedIds = new HashSet<>();
			for(ParameterBindingGroupInfo.ParameterBindingInfo info : fParameterBindingInfo.fInfoList) {
				final String id = info.getId();
				// A null or empty id marks a binding to create; any other id must resolve to a
				// binding of this flow, since the result is cast to IParameterBinding.
				if(Strings.isNullOrEmpty(id)) {
					// it is a new parameter binding
					IParameterBinding parameterBinding = createParameterBinding(info, reservedIds, updater, debugInfo);
					newParameterBindings.add(parameterBinding);
				} else {
					IParameterBinding parameterBinding = (IParameterBinding) flow.getElementById(id);
					updateParameterBinding(parameterBinding, info, updater, debugInfo);
					// Removing the binding from the list keeps it from being deleted.
					paramsToDelete.remove(parameterBinding);
				}
			}
		}
		// The project and the label set are looked up once and shared by every label computation
		// in the loop.
		IProject project = MFPlugin.getDefault().getFile(flow.getRootElement()).getProject();
		final ParametersLabels parametersLabels = ParametersLabels.get(flow, project);
		// The flow's list now also holds the bindings attached by createParameterBinding; bindings
		// about to be deleted get no label.
		for (IParameterBinding parameterBinding : flow.getParameterBindingList()) {
			if (paramsToDelete.contains(parameterBinding)) {
				continue;
			}
			final String label = WebMLElementLabelProvider.ParameterBindingProvider.computeLabel(parameterBinding, parametersLabels, project);
			// New bindings get their name directly on the element without a recorded operation, so
			// the name travels with the element the add and delete operations hold. Existing
			// bindings are named through changeAttribute only when they have no name, and existing
			// names are kept.
			if(newParameterBindings.contains(parameterBinding)) {
				((MFElement)parameterBinding).setAttribute("name", label);
			}
			else {
				if(Strings.isNullOrEmpty(parameterBinding.valueOf("@name"))) {
					// set the name for parameter bindings that have none
					changeAttribute(parameterBinding, "name", label, updater, debugInfo);
				}
			}
		}
		
		// Deletion goes through the updater, which also runs the post-updates queued above, and its
		// returned operations are appended after the recorded attribute and add operations.
		if(!paramsToDelete.isEmpty()) {
			updater.prepareToDelete(paramsToDelete, getClass(), debugInfo);
		}
		final RedoUndoOperations undoRedoOperations = updater.update(false);
		redoOperations.addAll(undoRedoOperations.getRedoOperations());
		undoOperations.addAll(undoRedoOperations.getUndoOperations());
		
		// Ending the session comes after the updater has run, so the deletions and post-updates
		// belong to the same session as the attribute changes.
		endOperationSession();
	}
	
	/**
	 * Chooses one source attribute by priority (fromPassing, then passing, then constant, then
	 * plain source) and clears the other source attributes. It then either marks the binding as
	 * passing with no target or sets target and targetVariable. Each change goes through
	 * changeAttribute, so values that already match record nothing. For example, a constant with
	 * source "" sets sourceValue to "" and blank to "true", but the sourceValue change is skipped
	 * if the old value was already blank.
	 */
	private void updateParameterBinding(IParameterBinding parameterBinding, ParameterBindingGroupInfo.ParameterBindingInfo info, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		final String source = info.getSource();
		final String target = info.getTarget();
		final String targetVariable = info.getTargetVariableId();
		final boolean constant = info.isConstant();
		final boolean fromPassing = info.isFromPassing();
		final boolean passing = info.isPassing();
		
		if(fromPassing) {
			changeAttribute(parameterBinding, "sourceParameterBinding", source, updater, debugInfo);
			changeAttribute(parameterBinding, "source", null, updater, debugInfo);
			changeAttribute(parameterBinding, "sourceValue", null, updater, debugInfo);
			changeAttribute(parameterBinding, "blank", null, updater, debugInfo);
		} else if(passing) {
			changeAttribute(parameterBinding, "source", source, updater, debugInfo);
			changeAttribute(parameterBinding, "sourceValue", null, updater, debugInfo);
			changeAttribute(parameterBinding, "blank", null, updater, debugInfo);
			changeAttribute(parameterBinding, "sourceParameterBinding", null, updater, debugInfo);
		} else if(constant) {
			changeAttribute(parameterBinding, "sourceValue", source, updater, debugInfo);
			changeAttribute(parameterBinding, "blank", StringUtils.isBlank(source) ? "true" : null, updater, debugInfo);
			changeAttribute(parameterBinding, "source", null, updater, debugInfo);
			changeAttribute(parameterBinding, "sourceParameterBinding", null, updater, debugInfo);
		} else {
			changeAttribute(parameterBinding, "source", source, updater, debugInfo);
			changeAttribute(parameterBinding, "sourceValue", null, updater, debugInfo);
			changeAttribute(parameterBinding, "sourceParameterBinding", null, updater, debugInfo);
			changeAttribute(parameterBinding, "blank", null, updater, debugInfo);
		}
		
		// A passing binding carries no target or targetVariable; keyword is cleared in both
		// branches.
		if(passing) {
			changeAttribute(parameterBinding, "target", null, updater, debugInfo);
			changeAttribute(parameterBinding, "targetVariable", null, updater, debugInfo);
			changeAttribute(parameterBinding, "passing", "true", updater, debugInfo);
			changeAttribute(parameterBinding, "keyword", null, updater, debugInfo);
		} else {
			changeAttribute(parameterBinding, "target", target, updater, debugInfo);
			changeAttribute(parameterBinding, "targetVariable", targetVariable, updater, debugInfo);
			changeAttribute(parameterBinding, "passing", null, updater, debugInfo);
			changeAttribute(parameterBinding, "keyword", null, updater, debugInfo);
		}
	}
	
	/**
	 * Records nothing when the value is unchanged or both old and new are blank, so null, "" and
	 * whitespace count as equal; for example, old "" and new null is a no-op. Otherwise it applies
	 * the new value at once and queues the element for post-update, and the undo operation
	 * restores the old value. The old value is dereferenced, so valueOf must return a non-null
	 * string for a missing attribute.
	 */
	private void changeAttribute(IMFElement element,  String attribute, String value, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		final String oldValue = element.valueOf('@' + attribute);
		if(oldValue.equals(value) || (StringUtils.isBlank(oldValue) && StringUtils.isBlank(value))) {
			return;
		}
		final SetAttributeMFOperation redoSetAttr = new SetAttributeMFOperation(element, attribute, value, getRootElement());
		final SetAttributeMFOperation undoSetAttr = new SetAttributeMFOperation(element, attribute, oldValue, getRootElement());
		// Applied immediately, so later steps in execute, such as the label computation, see the
		// new value.
		redoSetAttr.execute();
		updater.prepareToPostUpdate(element, getClass(), debugInfo);
		redoOperations.add(redoSetAttr);
		undoOperations.add(undoSetAttr);
	}
	
	/**
	 * Builds a binding with a fresh id under the flow's id and adds that id to reservedIds. Its
	 * source attribute follows the same priority as updateParameterBinding, and a binding that is
	 * both fromPassing and passing gets sourceParameterBinding and passing. target and
	 * targetVariable are set only when it is not passing. The binding is attached at once and
	 * reported to the updater, and the add and delete operations are recorded as the redo/undo
	 * pair.
	 */
	private IParameterBinding createParameterBinding(ParameterBindingGroupInfo.ParameterBindingInfo info, final Set<String> reservedIds, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		final String source = info.getSource();
		final String target = info.getTarget();
		final String targetVariable = info.getTargetVariableId();
		final boolean constant = info.isConstant();
		final boolean fromPassing = info.isFromPassing();
		final boolean passing = info.isPassing();
		
		final String id = flow.getRootElement().getIdProvider().getFirstFreeId(flow.valueOf("@id"), IParameterBinding.class, reservedIds, true).idValue;
		reservedIds.add(id);
		IParameterBinding parameterBinding = createElement(IParameterBinding.class, "webml");
		setAttribute(parameterBinding, "id", id);
		if(fromPassing) {
			setAttribute(parameterBinding, "sourceParameterBinding", source);
			if(passing) {
				setAttribute(parameterBinding, "passing", "true");
			}
		} else if(passing) {
			setAttribute(parameterBinding, "source", source);
			setAttribute(parameterBinding, "passing", "true");
		} else if(constant) {
			setAttribute(parameterBinding, "sourceValue", source);
			if(StringUtils.isBlank(source)) {
				setAttribute(parameterBinding, "blank", "true");
			}
		} else {
			setAttribute(parameterBinding, "source", source);
		}
		// Passing bindings get no target or targetVariable, matching the passing branch of
		// updateParameterBinding.
		if(!passing) {
			setAttribute(parameterBinding, "target", target);
			setAttribute(parameterBinding, "targetVariable", targetVariable);
		}
		
		final IMFOperation addOp = new AddChildMFOperation(parameterBinding, flow, null, getRootElement());
		// The delete operation targets the same element object, so undo removes exactly the
		// binding that redo adds back.
		final IMFOperation delOp = new DeleteMFOperation(parameterBinding, getRootElement());
		addOp.execute();
		
		// Throws IllegalStateException if the attached binding has no id.
		Preconditions.checkState(!Strings.isNullOrEmpty(parameterBinding.valueOf("@id")));
		
		// The updater is told of the addition before the post-update is queued; update() in
		// execute then processes both.
		updater.added(parameterBinding, getClass(), debugInfo);
		updater.prepareToPostUpdate(parameterBinding, getClass(), debugInfo);
		
		redoOperations.add(addOp);
		undoOperations.add(delOp);
		
		return parameterBinding;
	}
	
	@Override
	public final void undo() {
		// An empty list means execute recorded nothing, and executeOperations is skipped, but the
		// session is still ended.
		if(!undoOperations.isEmpty()) {
			executeOperations(undoOperations);
		}
		endOperationSession();
	}

	@Override
	public final void redo() {
		if(!redoOperations.isEmpty()) {
			executeOperations(redoOperations);
		}
		endOperationSession();
	}
}
