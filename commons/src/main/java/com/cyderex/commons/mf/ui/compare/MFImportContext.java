package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;

/**
 * What a merge that imports elements of the source model into the target model needs: the
 * references of the target (attributes holding ids) registered by {@link #initMaps()}, so that
 * when {@link #replaceId(IMFElement, String, String)} changes an id every reference follows, each
 * change recorded in the compound operation.
 */
public class MFImportContext {

	/** The reserved parameter names of the clipboard, which id replacement in parameter names skips. */
	protected static final List<String> RESERVED_PARAM_INTRANAMES = ClipboardContext.RESERVED_PARAM_INTRANAMES;

	protected static final List<ClipboardContext.StartingEndingParameterInfo> RESERVED_PARAM_STARTING_ENDING_NAMES = ClipboardContext.RESERVED_PARAM_STARTING_ENDING_NAMES;

	protected static final List<String> RESERVED_PARAM_STARTING_NAMES = ClipboardContext.RESERVED_PARAM_STARTING_NAMES;

	protected static final List<String> RESERVED_PARAM_ENDING_NAMES = ClipboardContext.RESERVED_PARAM_ENDING_NAMES;

	private final IMFRootElement sourceRootElement;

	private final IMFRootElement targetRootElement;

	private final UndoManager.CompoundOperation compOp;

	private final IProject project;

	private final Map<String, Set<ClipboardContext.MapInfo>> references = new HashMap<String, Set<ClipboardContext.MapInfo>>();

	private final Map<String, String> oldId2newIdMap = new HashMap<String, String>();

	private boolean initialized;

	public MFImportContext(IMFRootElement sourceRootElement, IMFRootElement targetRootElement,
			UndoManager.CompoundOperation compOp, IProject project) {
		this.sourceRootElement = sourceRootElement;
		this.targetRootElement = targetRootElement;
		this.compOp = compOp;
		this.project = project;
	}

	public IMFRootElement getSourceRootElement() {
		return sourceRootElement;
	}

	public IMFRootElement getTargetRootElement() {
		return targetRootElement;
	}

	public IProject getProject() {
		return project;
	}

	public UndoManager.CompoundOperation getCompoundOperation() {
		return compOp;
	}

	public void addOperation(UndoManager.Operation op) {
		compOp.add(op);
	}

	/** The prefix of the ids made for the sub-unit path; none by default. */
	public MFAbstractClipboardContext.IdPrefixInfo getIdPrefix(String subUnitPath, IProject[] referencedProjects) {
		return null;
	}

	/** Registers the references of the target model; nothing by default. */
	protected void initMaps() {
	}

	/** Registers every id of the value of elem's attribute (tokens split by separatorChars). */
	public void registerProperty(MFElement elem, String attrName, String separatorChars) {
		for (String idRef : StringUtils.split(elem.valueOf("@" + attrName), separatorChars)) {
			registerAttribute(idRef, elem, attrName, separatorChars, null, null);
		}
	}

	/** Registers that elem's attribute refers to idRef (between the starting and ending strings). */
	public void registerAttribute(String idRef, MFElement elem, String attrName, String separatorChars,
			String startingString, String endingString) {
		Set<ClipboardContext.MapInfo> infos = references.get(idRef);
		if (infos == null) {
			infos = new LinkedHashSet<ClipboardContext.MapInfo>();
			references.put(idRef, infos);
		}
		infos.add(new ClipboardContext.MapInfo(elem, attrName, separatorChars, startingString, endingString));
	}

	public Map<String, String> getOldId2newIdMap() {
		return oldId2newIdMap;
	}

	/** Gives elem the id newId and points the registered references to oldId at it. */
	public void replaceId(IMFElement elem, String oldId, String newId) {
		if (!initialized) {
			initialized = true;
			initMaps();
		}
		oldId2newIdMap.put(oldId, newId);
		MFElement e = (MFElement) elem;
		e.setAttribute("id", newId);
		addOperation(UndoManager.Factory.getChangeAttributeOperation(e, "id", newId, oldId));
		Set<ClipboardContext.MapInfo> infos = references.get(oldId);
		if (infos != null) {
			for (ClipboardContext.MapInfo info : new ArrayList<ClipboardContext.MapInfo>(infos)) {
				String oldValue = info.elem.valueOf("@" + info.attrName);
				String newValue = computeNewValue(oldValue, info.attrName, info, oldId2newIdMap, oldId, newId,
						info.separatorChars.toCharArray());
				if (!oldValue.equals(newValue)) {
					info.elem.setAttribute(info.attrName, newValue);
					addOperation(UndoManager.Factory.getChangeAttributeOperation(info.elem, info.attrName, newValue, oldValue));
				}
			}
		}
		handleReplacedId(elem, oldId, newId, oldId2newIdMap);
	}

	/** Called after an id was replaced, for the changes of kind-specific references. */
	protected void handleReplacedId(IMFElement elem, String oldId, String newId, Map<String, String> oldId2newIdMap) {
	}

	/** The value with each token equal to oldId (between the separators) replaced by newId. */
	protected String computeNewValue(String oldValue, String qName, ClipboardContext.MapInfo info,
			Map<String, String> oldId2newIdMap, String oldId, String newId, char[] separatorChars) {
		String seps = new String(separatorChars);
		StringBuilder sb = new StringBuilder();
		StringBuilder token = new StringBuilder();
		for (int i = 0; i <= oldValue.length(); i++) {
			char c = i < oldValue.length() ? oldValue.charAt(i) : 0;
			if (i == oldValue.length() || seps.indexOf(c) >= 0) {
				String t = token.toString();
				String start = info != null && info.hasStartingString && t.startsWith(info.startingString) ? info.startingString : "";
				String end = info != null && info.hasEndingString && t.endsWith(info.endingString) ? info.endingString : "";
				String core = t.substring(start.length(), t.length() - end.length());
				sb.append(start).append(core.equals(oldId) ? newId : core).append(end);
				if (i < oldValue.length()) {
					sb.append(c);
				}
				token.setLength(0);
			} else {
				token.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Adds a copy of sourceElement as the last child of targetParent, an element of the target; each element of the
	 * target holding an id of the copy is first given a free id (its references following).
	 */
	public IMFElement importElement(IMFElement sourceElement, IMFElement targetParent) {
		for (IMFElement clashing : getClashingElements(sourceElement)) {
			String id = clashing.valueOf("@id");
			String prefix = id.replaceAll("[0-9]*$", "");
			int i = 1;
			while (targetRootElement.getElementById(prefix + i) != null || sourceRootElement.getElementById(prefix + i) != null) {
				i++;
			}
			replaceId(targetRootElement.getElementById(id), id, prefix + i);
		}
		IMFElement copy = MFElementHelper.createElement(
				MFElementHelper.createCopy(((MFElement) sourceElement).getDOMElement(), sourceElement.getModelId()),
				sourceElement.getModelId());
		((MFElement) targetParent).addChild(copy);
		addOperation(UndoManager.Factory.getToggleElementOperation(copy, (MFElement) targetParent, true));
		// its place in the order lists of the parent (an attribute's in its class's attributeOrder), after the ids
		// that come before it on the source side
		String id = sourceElement.valueOf("@id");
		for (IClipboardAttributeDescriptor descriptor : targetParent.getClipboardHandler().getAttributesToCopy()) {
			if (!(descriptor instanceof ClipboardOrderAttributeDescriptor)) {
				continue;
			}
			String name = descriptor.getAttributeName();
			List<String> sourceOrder = Arrays.asList(StringUtils.split(sourceElement.getParentElement().valueOf("@" + name)));
			List<String> order = new ArrayList<String>(Arrays.asList(StringUtils.split(targetParent.valueOf("@" + name))));
			if (sourceOrder.contains(id) && !order.contains(id)) {
				int at = 0;
				for (String before : sourceOrder.subList(0, sourceOrder.indexOf(id))) {
					at = Math.max(at, order.indexOf(before) + 1);
				}
				order.add(at, id);
				String oldValue = ((MFElement) targetParent).getAttribute(name);
				String newValue = StringUtils.join(order, ' ');
				((MFElement) targetParent).setAttribute(name, newValue);
				addOperation(UndoManager.Factory.getChangeAttributeOperation((MFElement) targetParent, name, newValue, oldValue));
			}
		}
		return copy;
	}

	/** The elements of the source whose ids also stand in the target. */
	public List<IMFElement> getClashingElements(IMFElement sourceElement) {
		List<IMFElement> result = new ArrayList<IMFElement>();
		for (IMFElement e : sourceElement.<IMFElement> selectElements("descendant-or-self::*[@id]")) {
			if (targetRootElement.getElementById(e.valueOf("@id")) != null) {
				result.add(e);
			}
		}
		return result;
	}
}
