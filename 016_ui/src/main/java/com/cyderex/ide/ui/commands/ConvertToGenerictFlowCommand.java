/*
 * Replaces a parameter flow with a new flow element of the chosen type and records every model
 * change so the conversion can be undone and redone. The new flow keeps the old flow's source,
 * target, name, bendpoints, set flags and copied attributes. internalExecute runs four phases in
 * order: it deletes the old flow through the model updater, adds the new flow under the old flow's
 * source element, pastes the supplied clipboard content into it, and runs the updater's
 * post-update pass. During the paste phase it also repoints downstream parameter bindings whose
 * source binding ids the paste remapped. Each phase stores its redo and undo lists in one
 * ConvertOperations instance; undo replays those lists in reverse phase order and redo replays
 * them in forward order.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.core.operations.ParameterBindingUpdateStrategy;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * Command whose type parameter NFT is the flow type produced; subclasses fix it together with the
 * matching publicType class.
 */
public abstract class ConvertToGenerictFlowCommand<NFT extends IParameterFlow> extends AbstractMFCommand {
	/**
	 * Flow being replaced; every phase reads it, and the constructor rejects null.
	 */
	private final IParameterFlow oldFlow;

	/**
	 * Element type given to createElement and to the id provider for the new flow; it also
	 * supplies the command label.
	 */
	private final Class<? extends IMFElement> publicType;

	/**
	 * Stays null until execute has run, and undo and redo do nothing while it is null.
	 */
	private ConvertOperations convertOperations;

	/**
	 * May be null, in which case no paste operations are built and the new flow gets no pasted
	 * content.
	 */
	private final ClipboardElementSet clipboardElementSet;

	/**
	 * Holds the redo and undo lists of the four phases (delete, create, paste, post-update). All
	 * eight lists are assigned inside internalExecute.
	 */
	private static class ConvertOperations {
		public List<IMFOperation> redoDeleteOp;
		public List<IMFOperation> undoDeleteOp;

		public List<IMFOperation> redoCreateOp;
		public List<IMFOperation> undoCreateOp;

		public List<IMFOperation> redoPasteOp;
		public List<IMFOperation> undoPasteOp;

		public List<IMFOperation> redoPostUpdateOp;
		public List<IMFOperation> undoPostUpdateOp;

		/**
		 * True only when all four undo lists are empty, which makes undo skip its work.
		 */
		public boolean isUndoEmpty() {
			if (undoDeleteOp.isEmpty() && undoCreateOp.isEmpty() && undoPasteOp.isEmpty() && undoPostUpdateOp.isEmpty()) {
				return true;
			}
			return false;
		}

		/**
		 * True only when all four redo lists are empty, which makes redo skip its work.
		 */
		public boolean isRedoEmpty() {
			if (redoDeleteOp.isEmpty() && redoCreateOp.isEmpty() && redoPasteOp.isEmpty() && redoPostUpdateOp.isEmpty()) {
				return true;
			}
			return false;
		}
	}

	/**
	 * The label is built from the generic text of publicType. A null flow is passed to the
	 * superclass first and then rejected by checkNotNull with a NullPointerException.
	 */
	public ConvertToGenerictFlowCommand(IParameterFlow flow, Class<? extends IMFElement> publicType, ClipboardElementSet clipboardElementSet) {
		super(flow);
		this.publicType = publicType;
		setLabel("Convert to " + WebMLElementLabelProvider.getGenericText(publicType));
		this.oldFlow = Preconditions.checkNotNull(flow);
		this.clipboardElementSet = clipboardElementSet;
	}

	/**
	 * Copies code and codeRef when they are non-empty. It also copies every attribute that the new
	 * flow's clipboard handler lists for copying and that has the AJAX doc attribute type, again
	 * only when non-empty.
	 */
	private void setExtraAttributes(IParameterFlow newFlow, IParameterFlow oldFlow, IMFElement sourceModel, IMFElement targetModel) {
		String oldCaseCode = oldFlow.valueOf("@code");
		if (!oldCaseCode.equals("")) {
			setAttribute(newFlow, "code", oldCaseCode);
		}
		oldCaseCode = oldFlow.valueOf("@codeRef");
		if (!oldCaseCode.equals("")) {
			setAttribute(newFlow, "codeRef", oldCaseCode);
		}
		// The cast expects the new flow's clipboard handler to be an AbstractMFClipboardHandler;
		// any other handler throws ClassCastException.
		AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) newFlow.getClipboardHandler();
		for (IClipboardAttributeDescriptor attrDescr : clipboardHandler.getAttributesToCopy()) {
			if (WebMLDocAttributeType.AJAX == attrDescr.getDocAttributeType()) {
				// The '@' prefix turns the descriptor's attribute name into the attribute path
				// that valueOf expects.
				String value = oldFlow.valueOf('@' + attrDescr.getAttributeName());
				if (!value.equals("")) {
					setAttribute(newFlow, attrDescr.getAttributeName(), value);
				}
			}
		}
	}

	/**
	 * Builds the new flow element and sets its attributes, but does not insert it into the model;
	 * insertion happens in the create phase of internalExecute.
	 */
	private NFT createNewFlow(IParameterFlow oldFlow, final Class<? extends IMFElement> publicType, IMFElement parentNewFlow) {
		IWebMLElement targetModel = oldFlow.getTargetElement();
		NFT newFlow = (NFT) createElement(publicType, oldFlow.getModelId());
		// Asks the root element's id provider for the first free id, seeded with the parent's id
		// and the new type. The idValue of that result becomes the new flow's id.
		setAttribute(newFlow, "id", oldFlow.getRootElement().getIdProvider().getFirstFreeId(parentNewFlow.valueOf("@id"), publicType, null, true).idValue);
		setAttribute(newFlow, "name", oldFlow.valueOf("@name"));
		// The new flow points at the old flow's target by taking that target element's id.
		setAttribute(newFlow, "to", targetModel.valueOf("@id"));
		setAttribute(newFlow, "gr:bendpoints", oldFlow.valueOf("@gr:bendpoints"));
		// The boolean flags are written only when they are true, so a false or missing value
		// leaves the attribute unset on the new flow.
		boolean automaticCoupling = BooleanUtils.toBoolean(oldFlow.valueOf("@automaticCoupling"));
		if (automaticCoupling) {
			setAttribute(newFlow, "automaticCoupling", "true");
		}
		if (oldFlow.useCustomDescriptor()) {
			setAttribute(newFlow, "customDescriptor", "true");
		}
		boolean preserveForm = BooleanUtils.toBoolean(oldFlow.valueOf("@preserveForm"));
		if (preserveForm) {
			setAttribute(newFlow, "preserveForm", "true");
		}
		setExtraAttributes(newFlow, oldFlow, parentNewFlow, targetModel);
		return newFlow;
	}

	protected final IParameterFlow getOldFlow() {
		return oldFlow;
	}

	private void internalExecute() {
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		IMFRootElement targetRootElement = oldFlow.getRootElement();
		// Binds the command's operations and session to the root element of the old flow.
		setRootElement(targetRootElement);
		convertOperations = new ConvertOperations();
		List<IMFElement> elems = new ArrayList<>();
		elems.add(oldFlow);
		// The new flow is added as a child of the old flow's source element, so it leaves from the
		// same element.
		IMFElement parentNewFlow = oldFlow.getSourceElement();
		// Created before the delete phase because it reads the old flow's attributes and its
		// target element.
		NFT newFlow = createNewFlow(oldFlow, publicType, parentNewFlow);
		// Collected while the old flow and its subtree are still in the model, because the map
		// depends on their ids.
		Map<IParameterBinding, String> parameterBindingsToFix = getParameterBindingsToFix(elems);
		try {
			// Deletion through ParameterBindingUpdateStrategy is disabled for the bindings to fix
			// while the old flow is removed. The finally block enables it again, even when a later
			// step throws.
			ParameterBindingUpdateStrategy.disableDelete(parameterBindingsToFix.keySet());
			// delete flow
			MFUpdater updater = targetRootElement.getModelUpdater();
			updater.prepareToDelete(elems, getClass(), debugInfo);
			// update(false) returns the delete phase's operations as a RedoUndoOperations pair,
			// which is stored for undo and redo.
			RedoUndoOperations undoRedoOperations = updater.update(false);
			convertOperations.redoDeleteOp = undoRedoOperations.getRedoOperations();
			convertOperations.undoDeleteOp = undoRedoOperations.getUndoOperations();

			// create new flow
			convertOperations.redoCreateOp = new ArrayList<>();
			convertOperations.undoCreateOp = new ArrayList<>();
			// After adding the flow, this operation reports every descendant to the operation
			// manager as added, so nested elements are announced as well as the flow itself.
			convertOperations.redoCreateOp.add(new AddChildMFOperation(newFlow, parentNewFlow, null, targetRootElement) {
				@Override public Object execute() {
					Object res = super.execute();
					MFOperationManager opMgr = MFRegistry.getOperationManager(getModelId());
					for (IMFElement e : elem.selectElements(".//*")) {
						opMgr.added(e, rootElem);
					}
					return res;
				}
			});
			// The undo counterpart reports each descendant as about to be deleted before it runs
			// the delete.
			convertOperations.undoCreateOp.add(new DeleteMFOperation(newFlow, targetRootElement) {
				@Override public Object execute() {
					MFOperationManager opMgr = MFRegistry.getOperationManager(getModelId());
					for (IMFElement e : elem.selectElements(".//*")) {
						opMgr.aboutToDelete(e, rootElem);
					}
					return super.execute();
				}
			});
			executeOperations(convertOperations.redoCreateOp);
			// paste old flow content into the newly created flow
			AbstractWebMLElementClipboardHandler handler = (AbstractWebMLElementClipboardHandler) newFlow.getClipboardHandler();
			// Paste operations are only requested when a clipboard set was supplied; otherwise
			// pasteOpInfo stays null and both paste lists stay empty.
			PasteOperationInfo pasteOpInfo = clipboardElementSet != null ? handler.getPasteOperations(targetRootElement, newFlow, clipboardElementSet, null, null) : null;
			convertOperations.redoPasteOp = new ArrayList<>();
			convertOperations.undoPasteOp = new ArrayList<>();
			Collection<IMFElement> createdElements = null;
			if (pasteOpInfo != null) {
				convertOperations.redoPasteOp.addAll(pasteOpInfo.redoOperations);
				// The paste undo operations are prepended, so the binding undo operations added
				// below end up in front of them.
				convertOperations.undoPasteOp.addAll(0, pasteOpInfo.undoOperations);
				// fix parameter bindings after pasted operations
				for (IParameterBinding param : parameterBindingsToFix.keySet()) {
					String oldParameterBindingerBindingIdRef = parameterBindingsToFix.get(param);
					String newSourceParameterBindingIdRef = StringUtils.defaultIfEmpty(pasteOpInfo.oldId2newIdMap.get(oldParameterBindingerBindingIdRef),
							oldParameterBindingerBindingIdRef);
					if (!oldParameterBindingerBindingIdRef.equals(newSourceParameterBindingIdRef)) {
						convertOperations.redoPasteOp.add(new SetAttributeMFOperation(param, "sourceParameterBinding", newSourceParameterBindingIdRef, getRootElement()));
						convertOperations.undoPasteOp.add(0, new SetAttributeMFOperation(param, "sourceParameterBinding", oldParameterBindingerBindingIdRef, getRootElement()));
					}
				}
				createdElements = pasteOpInfo.createdElements;
			}
			// Runs even when the list is empty.
			executeOperations(convertOperations.redoPasteOp);
			if (createdElements != null && !createdElements.isEmpty()) {
				// Each pasted element is registered with the updater as added and is also queued
				// for the post-update pass.
				for (IMFElement elem : createdElements) {
					updater.added(elem, getClass(), debugInfo);
					updater.prepareToPostUpdate(elem, getClass(), debugInfo);
				}
			}
			// post update
			updater.prepareToPostUpdate(newFlow, getClass(), debugInfo);
			deselectAll();
			RedoUndoOperations postOperations = updater.update(false);
			convertOperations.redoPostUpdateOp = postOperations.getRedoOperations();
			convertOperations.undoPostUpdateOp = postOperations.getUndoOperations();
			endOperationSession();
		} finally {
			ParameterBindingUpdateStrategy.enableDelete(parameterBindingsToFix.keySet());
		}
		// Opens direct editing on the new flow after bindings have been re-enabled.
		directEdit(newFlow);
	}

	/**
	 * Runs the conversion synchronously inside an SWT busy indicator; the null display means the
	 * current display is used.
	 */
	@Override public void execute() {
		BusyIndicator.showWhile(null, new Runnable() {
			@Override public void run() {
				internalExecute();
			}
		});
	}

	/**
	 * Undoes the phases in reverse order: post-update, paste, create, delete.
	 */
	@Override public void undo() {
		if (convertOperations != null && !convertOperations.isUndoEmpty()) {
			executeOperations(convertOperations.undoPostUpdateOp);
			executeOperations(convertOperations.undoPasteOp);
			executeOperations(convertOperations.undoCreateOp);
			executeOperations(convertOperations.undoDeleteOp);
			endOperationSession();
		}
	}

	/**
	 * Replays the stored operations instead of calling internalExecute again, so the same new
	 * element and ids are reused.
	 */
	@Override public void redo() {
		if (convertOperations != null && !convertOperations.isRedoEmpty()) {
			executeOperations(convertOperations.redoDeleteOp);
			executeOperations(convertOperations.redoCreateOp);
			executeOperations(convertOperations.redoPasteOp);
			executeOperations(convertOperations.redoPostUpdateOp);
			endOperationSession();
		}
	}

	/**
	 * Finds bindings outside elems whose sourceParameterBinding points at a binding inside elems.
	 * It keeps only flows inside elems whose target lies outside, and scans bindings on the
	 * physical outgoing flows of those targets. For example, if the old flow holds binding b1 and
	 * its target's outgoing flow has a binding with sourceParameterBinding "b1", the map holds
	 * that binding with the value "b1". A null or empty elems gives an empty map.
	 */
	private final static Map<IParameterBinding, String> getParameterBindingsToFix(Collection<IMFElement> elems) {
		Map<IParameterBinding, String> res = new HashMap<>();
		Set<IParameterBinding> paramSet = new HashSet<>();

		if (elems != null && !elems.isEmpty()) {
			Set<String> parameterBindingIds = Sets.newHashSet();
			Set<String> ids = Sets.newHashSet();
			Set<IParameterFlow> outgoingFlows = Sets.newHashSet();
			for (IMFElement elem : elems) {
				// Each element's descendants plus the element itself are scanned, and only those
				// with a non-empty id count.
				List<IMFElement> elems2 = new ArrayList<>(elem.selectElements(".//*"));
				elems2.add(elem);
				for (IMFElement elem2 : elems2) {
					String id = elem2.valueOf("@id");
					if (!id.equals("")) {
						ids.add(id);
						if (elem2 instanceof IParameterFlow) {
							outgoingFlows.add((IParameterFlow) elem2);
						} else if (elem2 instanceof IParameterBinding) {
							parameterBindingIds.add(id);
						}
					}
				}
			}
			// keep only flows whose target lies outside the given elements
			Iterator<IParameterFlow> i = outgoingFlows.iterator();
			while (i.hasNext()) {
				IParameterFlow flow = i.next();
				// A flow whose "to" id belongs to the scanned set is removed.
				if (ids.contains(flow.valueOf("@to"))) {
					i.remove();
				}
			}
			for (IParameterFlow flow : outgoingFlows) {
				IWebMLElement tgElem = flow.getTargetElement();
				// Flows without a resolvable target are skipped.
				if (tgElem != null) {
					for (IParameterFlow flow2 : Flows.getOutgoingFlowsPhysically(tgElem)) {
						for (IParameterBinding parameterBinding : flow2.getParameterBindingList()) {
							String sourceParameterBinding = parameterBinding.valueOf("@sourceParameterBinding");
							if (!Strings.isNullOrEmpty(sourceParameterBinding)) {
								paramSet.add(parameterBinding);
							}
						}
					}
				}
			}

			Iterator<IParameterBinding> i1 = paramSet.iterator();
			while (i1.hasNext()) {
				IParameterBinding param = i1.next();
				String sourceParameterValue = param.valueOf("@sourceParameterBinding");
				// Bindings whose source id is not a binding inside elems are dropped; the rest
				// enter the map with that source id.
				if (!parameterBindingIds.contains(sourceParameterValue)) {
					i1.remove();
				} else {
					res.put(param, sourceParameterValue);
				}
			}
		}
		// The returned map cannot be modified.
		return Collections.unmodifiableMap(res);
	}
}
