package com.cyderex.commons.mf.ui.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.commands.PasteCommand;

/**
 * The clipboard of a model editor. It keeps one slot ({@link ClipboardManagerData}) per data id: the elements selected
 * now (copy sources or paste target) and the elements copied last, in any editor of the model. Copying and pasting go
 * through the model's clipboard handlers ({@link MFRegistry#getClipboardHandlers}).
 */
public class ClipboardManager {

	public static final String DEFAULT_DATA_ID = "DEFAULT_DATA_ID";

	/** One clipboard slot. */
	public static class ClipboardManagerData {
		public final String dataId;
		/** The model elements selected now. */
		public Set<IMFElement> selectedElements = Collections.emptySet();
		/** What was copied last, null when nothing. */
		public ClipboardElementSet clipboardElementSet;
		/** Where the context menu was last opened (viewer coordinates), null if unknown. */
		public Point lastCursorLocation;

		public ClipboardManagerData(String dataId) {
			this.dataId = dataId;
		}
	}

	/**
	 * What was copied last in the editors of each model, by model id and data id: any of them pastes it (into another
	 * project too).
	 */
	private static final Map<String, ClipboardElementSet> COPIED = new HashMap<String, ClipboardElementSet>();

	private final CommandStack commandStack;
	private final String modelId;
	private final Map<String, ClipboardManagerData> datas = new LinkedHashMap<String, ClipboardManagerData>();

	public ClipboardManager(CommandStack commandStack, String modelId, String[] dataIds) {
		this.commandStack = commandStack;
		this.modelId = modelId;
		for (String dataId : dataIds) {
			datas.put(dataId, new ClipboardManagerData(dataId));
		}
		if (!datas.containsKey(DEFAULT_DATA_ID)) {
			datas.put(DEFAULT_DATA_ID, new ClipboardManagerData(DEFAULT_DATA_ID));
		}
	}

	public String getModelId() {
		return modelId;
	}

	public CommandStack getCommandStack() {
		return commandStack;
	}

	/** The slot of the data id, holding what was copied last in an editor of the model. */
	public ClipboardManagerData getDataByDataId(String dataId) {
		ClipboardManagerData data = datas.get(dataId);
		if (data != null) {
			data.clipboardElementSet = COPIED.get(modelId + '/' + dataId);
		}
		return data;
	}

	/** The selection of every slot. */
	public void setSelection(ISelection selection) {
		for (ClipboardManagerData data : datas.values()) {
			setSelection(selection, data);
		}
	}

	public void setSelection(ISelection selection, ClipboardManagerData data) {
		Set<IMFElement> elements = new LinkedHashSet<IMFElement>();
		if (selection instanceof IStructuredSelection) {
			for (Object o : ((IStructuredSelection) selection).toList()) {
				Object model = o instanceof EditPart ? ((EditPart) o).getModel() : o;
				if (model instanceof IMFElement) {
					elements.add((IMFElement) model);
				}
			}
		}
		data.selectedElements = elements;
	}

	public void setCursorLocation(Point location) {
		for (ClipboardManagerData data : datas.values()) {
			data.lastCursorLocation = location;
		}
	}

	private IMFClipboardHandler handler(IMFElement element) {
		Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers = MFRegistry.getClipboardHandlers(element.getModelId());
		return handlers == null ? null : handlers.get(element.getPublicType());
	}

	public boolean canCopy(String dataId) {
		ClipboardManagerData data = datas.get(dataId);
		if (data == null || data.selectedElements.isEmpty()) {
			return false;
		}
		for (IMFElement element : data.selectedElements) {
			IMFClipboardHandler handler = handler(element);
			if (handler == null || !handler.canCopy(element, data.selectedElements)) {
				return false;
			}
		}
		return true;
	}

	public boolean canCut(String dataId) {
		if (!canCopy(dataId)) {
			return false;
		}
		ClipboardManagerData data = datas.get(dataId);
		for (IMFElement element : data.selectedElements) {
			if (!handler(element).canCut(element, data.selectedElements)) {
				return false;
			}
		}
		return true;
	}

	public boolean canPaste(String dataId) {
		ClipboardManagerData data = getDataByDataId(dataId);
		return data != null && data.clipboardElementSet != null && !data.clipboardElementSet.isEmpty()
				&& computePasteEnabledStatus(data);
	}

	/** Whether the slot's copied elements can go under its selected element (exactly one). */
	protected boolean computePasteEnabledStatus(ClipboardManagerData data) {
		if (data.selectedElements == null || data.selectedElements.size() != 1) {
			return false;
		}
		IMFElement target = data.selectedElements.iterator().next();
		IMFClipboardHandler handler = handler(target);
		return handler != null && handler.canPaste(target, data.clipboardElementSet);
	}

	/** Copies the selection of every slot into it (a slot whose copy is empty is cleared). */
	public void copy() {
		for (ClipboardManagerData data : datas.values()) {
			CopyInfo copyInfo = doCreateCopyInfo(data.selectedElements, data.dataId);
			if (copyInfo == null || copyInfo.clipboardElems == null || copyInfo.clipboardElems.isEmpty()) {
				data.clipboardElementSet = null;
			} else {
				data.clipboardElementSet = new ClipboardElementSet(copyInfo.clipboardElems, copyInfo.oldCommonParent,
						copyInfo.datas, copyInfo.datas2, copyInfo.attrChanges, copyInfo.copyInfoContributor);
			}
			COPIED.put(modelId + '/' + data.dataId, data.clipboardElementSet);
		}
	}

	/**
	 * Copies, then deletes the selected elements (one undoable command). An element that its clipboard
	 * handler lets be cut but not deleted (a layout cell, cut out of the cell-type grid that wraps it) is
	 * deleted with its nearest ancestor that may be deleted.
	 */
	public void cut(EditPartViewer viewer) {
		ClipboardManagerData data = datas.get(DEFAULT_DATA_ID);
		if (data.selectedElements.isEmpty()) {
			return;
		}
		copy();
		List<IMFElement> elements = new ArrayList<IMFElement>();
		for (IMFElement element : data.selectedElements) {
			IMFElement deleted = element;
			while (deleted.getParentElement() != null && handler(deleted) != null
					&& !handler(deleted).canDelete(deleted, data.selectedElements)) {
				deleted = deleted.getParentElement();
			}
			elements.add(deleted.getParentElement() != null ? deleted : element);
		}
		DeleteCommand command = new DeleteCommand(elements);
		command.setLabel("Cut");
		command.setEditPartViewer(viewer);
		commandStack.execute(command);
	}

	/** Pastes the slot's copied elements under its selected element; returns the command run, null if none. */
	public PasteCommand paste(EditPartViewer viewer, Shell shell, boolean excludeExternalConnections,
			Map<String, Object> extraParamsMap, String dataId) {
		PasteCommand command = createPasteCommand(viewer, shell, excludeExternalConnections,
				extraParamsMap != null ? extraParamsMap : new HashMap<String, Object>(), dataId, true);
		if (command == null || !command.canExecute()) {
			return null;
		}
		executePasteCommand(command, dataId);
		return command;
	}

	protected PasteCommand createPasteCommand(EditPartViewer editPartViewer, Shell shell,
			boolean excludeExternalConnections, Map<String, Object> extraParamsMap, String dataId,
			boolean enableEndOperationSession) {
		ClipboardManagerData data = getDataByDataId(dataId);
		if (data == null || data.clipboardElementSet == null || data.selectedElements.size() != 1) {
			return null;
		}
		IMFElement target = data.selectedElements.iterator().next();
		Map<String, Object> params = new HashMap<String, Object>(extraParamsMap);
		params.put(PasteCommand.EXCLUDE_EXTERNAL_CONNECTIONS_PARAM, Boolean.valueOf(excludeExternalConnections));
		if (data.lastCursorLocation != null) {
			params.put(PasteCommand.LOCATION_PARAM, data.lastCursorLocation.getCopy());
		}
		PasteCommand command = new PasteCommand(target, data.clipboardElementSet, params, enableEndOperationSession);
		command.setEditPartViewer(editPartViewer);
		return command;
	}

	protected void executePasteCommand(Command pasteCommand, String dataId) {
		commandStack.execute(pasteCommand);
	}

	protected CopyInfo doCreateCopyInfo(Set<IMFElement> selectedElements, String dataId) {
		return createCopyInfo(selectedElements == null ? Collections.<IMFElement>emptySet() : selectedElements);
	}

	/**
	 * The copy of the elements (an element whose ancestor is among them is copied with the ancestor) through their
	 * clipboard handlers; elements without a handler, or that their handler refuses, are left out.
	 */
	public static CopyInfo createCopyInfo(Collection<? extends IMFElement> elements) {
		Set<IMFElement> all = new LinkedHashSet<IMFElement>(elements);
		Set<IMFElement> tops = new LinkedHashSet<IMFElement>();
		for (IMFElement element : all) {
			boolean nested = false;
			for (IMFElement other : all) {
				if (other != element && MFElementHelper.isDescendantFrom(element, other)) {
					nested = true;
					break;
				}
			}
			if (!nested) {
				tops.add(element);
			}
		}
		Set<String> ids = new LinkedHashSet<String>();
		for (IMFElement element : tops) {
			String id = element.valueOf("@id");
			if (id.length() > 0) {
				ids.add(id);
			}
		}
		Set<ClipboardElement> clipboardElems = new LinkedHashSet<ClipboardElement>();
		List<ClipboardElement> datas = new ArrayList<ClipboardElement>();
		List<ClipboardElement> datas2 = new ArrayList<ClipboardElement>();
		List<IMFClipboardHandler.ExtraClipboardAttributeChange> attrChanges = new ArrayList<IMFClipboardHandler.ExtraClipboardAttributeChange>();
		ClipboardElementSet.CopyInfoContributor contributor = new ClipboardElementSet.CopyInfoContributor();
		for (IMFElement element : tops) {
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers = MFRegistry.getClipboardHandlers(element.getModelId());
			IMFClipboardHandler handler = handlers == null ? null : handlers.get(element.getPublicType());
			if (handler == null || !handler.canCopy(element, tops)) {
				continue;
			}
			IMFClipboardHandler.Copy copy = handler.createCopy(element, handler.getUnknownChildren(element), ids);
			if (copy == null || copy.clipboardElement == null) {
				continue;
			}
			clipboardElems.add(copy.clipboardElement);
			if (copy.datas != null) {
				datas.addAll(copy.datas);
			}
			if (copy.layoutDatas != null) {
				datas2.addAll(copy.layoutDatas);
			}
			if (copy.attrChanges != null) {
				attrChanges.addAll(copy.attrChanges);
			}
			if (handler instanceof AbstractMFClipboardHandler) {
				((AbstractMFClipboardHandler) handler).contribute(contributor, element, copy.clipboardElement);
			}
		}
		return new CopyInfo(clipboardElems, commonParent(tops), datas, datas2, attrChanges, contributor);
	}

	private static CopyInfo.OldCommonParent commonParent(Set<IMFElement> elements) {
		IMFElement common = null;
		for (IMFElement element : elements) {
			IMFElement parent = element.getParentElement();
			if (common == null) {
				common = parent;
			} else {
				while (common != null && parent != null && common != parent
						&& !MFElementHelper.isDescendantFrom(parent, common)) {
					common = common.getParentElement();
				}
			}
		}
		if (common == null) {
			return null;
		}
		return new CopyInfo.OldCommonParent(common.valueOf("@id"), common.getQualifiedName(), common.getXPath());
	}
}
