package com.cyderex.commons.mf.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base of the clipboard handlers: a copy is a detached deep copy of the XML element; pasting it
 * builds a new element of the handler's type, gives it (and each descendant) a new id through the
 * clipboard context, copies the attributes the handler lists and pastes the children through the
 * handlers of their types.
 */
public abstract class AbstractMFClipboardHandler implements IMFClipboardHandler {

	public static final IPropertyGroup APPEARANCE_PROPERTY_TYPE = MFCommonPropertyGroup.APPEARANCE;

	public static final IClipboardAttributeDescriptor UUID_PROPERTY = new ClipboardAttributeDescriptor("uuid", "UUID",
			ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);

	public static final IClipboardAttributeDescriptor NAME_PROPERTY = new ClipboardAttributeDescriptor("name", "Name",
			ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);

	public static final List<IClipboardAttributeDescriptor> XY_ATTRIBUTES_TO_COPY = Collections.unmodifiableList(Arrays
			.<IClipboardAttributeDescriptor>asList(
					new ClipboardAttributeDescriptor("gr:x", "X", ModelDocAttributeType.APPEARANCE, APPEARANCE_PROPERTY_TYPE),
					new ClipboardAttributeDescriptor("gr:y", "Y", ModelDocAttributeType.APPEARANCE, APPEARANCE_PROPERTY_TYPE)));

	public static final IClipboardAttributeDescriptor BENDPOINTS_ATTRIBUTE_TO_COPY = new ClipboardAttributeDescriptor(
			"gr:bendpoints", "Bendpoints", ModelDocAttributeType.APPEARANCE, APPEARANCE_PROPERTY_TYPE);

	/** The attributes that only place elements in diagrams. */
	public static final Set<String> GRAPH_ATTRIBUTES = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(
			"gr:x", "gr:y", "gr:bendpoints")));

	private final Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers;
	private final Class<? extends IMFElement> publicType;
	private final String modelId;
	private Set<Class<? extends IMFElement>> publicTypes;

	protected AbstractMFClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType, String modelId) {
		this.handlers = handlers;
		this.publicType = publicType;
		this.modelId = modelId;
	}

	/** Adds the type to a child node types map, under its qualified name. */
	protected static void addChildNodeType(Map<String, Class<? extends IMFElement>> map, Class<? extends IMFElement> type) {
		map.put(MFElementHelper.readQualifiedName(type), type);
	}

	public final String getModelId() {
		return modelId;
	}

	public Class<? extends IMFElement> getPublicType() {
		return publicType;
	}

	/**
	 * The types of the elements this handler pastes into its element: the types of the children
	 * ({@link #getChildNodeTypesMap()}) and the custom ones (see {@link #fillCustomPublicTypes}); its
	 * own type only as one of those, else an element of it is pasted beside (see PasteCommand).
	 */
	public Set<Class<? extends IMFElement>> getPublicTypes() {
		if (publicTypes == null) {
			Set<Class<? extends IMFElement>> types = new LinkedHashSet<Class<? extends IMFElement>>();
			types.addAll(getChildNodeTypesMap().values());
			fillCustomPublicTypes(types);
			publicTypes = Collections.unmodifiableSet(types);
		}
		return publicTypes;
	}

	/** Adds the other types whose elements this handler pastes. */
	protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> types) {
	}

	public IMFClipboardHandler getClipboardHandler(Class<? extends IMFElement> type) {
		return handlers.get(type);
	}

	public final Set<String> getAttributeNamesToCopy() {
		Set<String> names = new LinkedHashSet<String>();
		for (IClipboardAttributeDescriptor descr : getAttributesToCopy()) {
			names.add(descr.getAttributeName());
		}
		return names;
	}

	/** The attributes listed in the model documentation of the elements (those copied by default). */
	public List<IClipboardAttributeDescriptor> getModelDocAttributeDescriptors() {
		return getAttributesToCopy();
	}

	public final IClipboardAttributeDescriptor getAttributeDescriptorByName(String attributeName) {
		for (IClipboardAttributeDescriptor descr : getAttributesToCopy()) {
			if (descr.getAttributeName().equals(attributeName)) {
				return descr;
			}
		}
		return null;
	}

	/** The types of the children that every element of this type has, by qualified name. */
	public Map<String, Class<? extends IMFElement>> getRequiredChildNodeTypesMap() {
		return Collections.emptyMap();
	}

	public void fillExtraClipboardAttributeChanges(List<ExtraClipboardAttributeChange> extraClipboardAttributeChanges,
			IMFElement element) {
	}

	public final List<ExtraClipboardAttributeChange> getExtraClipboardAttributeChange(IMFElement element) {
		List<ExtraClipboardAttributeChange> changes = new ArrayList<ExtraClipboardAttributeChange>();
		fillExtraClipboardAttributeChanges(changes, element);
		return changes;
	}

	public Set<IMFClipboardHandlerContributor> getClipboardHandlerContributors() {
		return new LinkedHashSet<IMFClipboardHandlerContributor>();
	}

	/** Records what this handler needs at paste time for the copied element. */
	public void contribute(ClipboardElementSet.CopyInfoContributor copyInfoContributor, IMFElement elem,
			ClipboardElement clipboardElement) {
	}

	// ---------------------------------------------------------------- permissions

	public boolean canCopy(IMFElement elem, Set<IMFElement> selection) {
		return true;
	}

	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		return elem.getParentElement() != null;
	}

	public boolean canCut(IMFElement elem, Set<IMFElement> selection) {
		return canDelete(elem, selection);
	}

	/**
	 * True when one of the copied elements is of a type this handler pastes into its element: a child type, or one
	 * of the custom public types (a component into a page); not its own type, pasted beside it.
	 */
	public boolean canPaste(IMFElement target, ClipboardElementSet copiedElements) {
		Set<Class<? extends IMFElement>> types = new HashSet<Class<? extends IMFElement>>(getPublicTypes());
		types.remove(publicType);
		types.addAll(getChildNodeTypesMap().values());
		for (ClipboardElement elem : copiedElements.elements) {
			if (types.contains(elem.type)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the connections of the element are shown when it is shown in a diagram. */
	public boolean showLinksInDiagram(IMFElement element) {
		return true;
	}

	/** Whether the paste keeps the position of the copied elements in their old common parent. */
	public boolean useOldCommonParentPosition() {
		return false;
	}

	/**
	 * The element of the target model matching the old common parent of the copied elements: the
	 * one with its id, else the first with its qualified name under the target.
	 */
	public IMFElement getOldCommonElement(IMFElement targetElem, CopyInfo.OldCommonParent oldCommonParent) {
		if (oldCommonParent == null) {
			return null;
		}
		IMFRootElement root = targetElem.getRootElement();
		if (oldCommonParent.id != null && oldCommonParent.id.length() > 0 && root != null) {
			IMFElement found = root.getElementById(oldCommonParent.id);
			if (found != null) {
				return found;
			}
		}
		if (oldCommonParent.qualifiedName != null && oldCommonParent.qualifiedName.equals(targetElem.getQualifiedName())) {
			return targetElem;
		}
		if (oldCommonParent.qualifiedName != null && oldCommonParent.qualifiedName.length() > 0) {
			for (Object descendant : ((MFElement) targetElem).selectElements("descendant::" + oldCommonParent.qualifiedName)) {
				return (IMFElement) descendant;
			}
		}
		return null;
	}

	/** Whether a pasted element is kept once the paste operations ran (true by default). */
	public boolean isValidAfterPasteOperation(IMFElement pasteElem) {
		return true;
	}

	/** Adjusts a new element (and its parent) before its paste is recorded; nothing by default. */
	protected void fixElementToPaste(Pair<IMFElement, IMFElement> pair) {
	}

	/** An XPath condition the pasted elements must satisfy, null for none. */
	public String getXPathCondition() {
		return null;
	}

	/** The element to paste into instead of the selected one (the same by default). */
	public IMFElement recomputeTargetElement(IMFElement targetElem, ClipboardElementSet copiedElements,
			List<IMFOperation> redoOperations, List<IMFOperation> undoOperations) {
		return targetElem;
	}

	// ---------------------------------------------------------------- copy

	public Copy createCopy(IMFElement elem, Collection<UnknownElement> unknownElements, Set<String> allInputElements) {
		Set<String> invalidIds = new LinkedHashSet<String>();
		if (unknownElements != null) {
			for (UnknownElement unknown : unknownElements) {
				if (unknown.id.length() > 0) {
					invalidIds.add(unknown.id);
				}
			}
		}
		if (invalidIds.contains(elem.valueOf("@id"))) {
			return null;
		}
		IMFElement topLevelView = MFAbstractClipboardContext.computeClipboardTopLevelView(elem);
		String ownerRootElementId = topLevelView != null ? topLevelView.valueOf("@id") : "";
		List<ExtraClipboardAttributeChange> changes = getExtraClipboardAttributeChange(elem);
		ExtraClipboardAttributeChange.setOwnerRootElementId(ownerRootElementId, changes);
		ClipboardElement clipboardElement = new ClipboardElement(elem, "", null, invalidIds, ownerRootElementId);
		return new Copy(clipboardElement, new ArrayList<ClipboardElement>(), new ArrayList<ClipboardElement>(), changes);
	}

	public Collection<UnknownElement> getUnknownChildren(IMFElement elem) {
		return Collections.emptySet();
	}

	// ---------------------------------------------------------------- paste

	public Pair<IMFElement, IMFElement> getElementToPaste(Element copy, ClipboardContext clipboardContext, String pathToUnit,
			IMFElement targetElem, String parentId, IProgressMonitor monitor) {
		IMFElement newElem = createElement(copy, clipboardContext, pathToUnit, getPublicType(), parentId, targetElem);
		if (newElem == null) {
			return null;
		}
		appendRequiredChildren((MFElement) newElem, copy, clipboardContext, null);
		appendChildren((MFElement) newElem, copy, clipboardContext, pathToUnit, null, parentId, monitor);
		return new Pair<IMFElement, IMFElement>(newElem, targetElem);
	}

	/**
	 * A new element of the type, reported to the context as created.
	 */
	protected IMFElement createElement(Class<? extends IMFElement> type, ClipboardContext clipboardContext) {
		IMFElement elem = MFRegistry.getModelFactory(modelId).createElement(type);
		clipboardContext.notifyCreatedElement(elem);
		return elem;
	}

	/**
	 * The new element made from a copy: a new element of the type, with a new id (when the copy
	 * has one) and the attributes this handler copies.
	 */
	protected IMFElement createElement(Element copy, ClipboardContext clipboardContext, String pathToUnit,
			Class<? extends IMFElement> type, String parentId, IMFElement targetElem) {
		IMFElement newElem = MFRegistry.getModelFactory(modelId).createGenericElement(type, copy.getQualifiedName());
		clipboardContext.notifyCreatedElement(newElem);
		if (copy.attributeValue("id") != null) {
			clipboardContext.registerFullId(copy, newElem, parentId);
		}
		copyAttributes(copy, newElem, getAttributesToCopy(), clipboardContext, targetElem);
		return newElem;
	}

	protected final void copyAttributes(Element copy, IMFElement newElem, List<IClipboardAttributeDescriptor> attrDescrs,
			ClipboardContext clipboardContext, IMFElement targetElem) {
		for (IClipboardAttributeDescriptor descr : attrDescrs) {
			clipboardContext.copyAttribute(copy, newElem, descr, targetElem);
		}
	}

	/** Copies the text of the copy (e.g. of a comment). */
	protected final void copyText(Element copy, IMFElement newElem) {
		String text = copy.getText();
		if (text != null && text.length() > 0) {
			((MFElement) newElem).setText(text);
		}
	}

	/**
	 * The type a child of a copy is pasted as (from the child node types), null if none.
	 */
	protected Class<? extends IMFElement> getPublicType(Element child) {
		return getChildNodeTypesMap().get(child.getQualifiedName());
	}

	/**
	 * Adds to the new element the required children that the copy lacks.
	 */
	protected final void appendRequiredChildren(MFElement newElement, Element copy, ClipboardContext clipboardContext,
			Set<Class<? extends IMFElement>> publicTypesToSkip) {
		for (Map.Entry<String, Class<? extends IMFElement>> entry : getRequiredChildNodeTypesMap().entrySet()) {
			if (publicTypesToSkip != null && publicTypesToSkip.contains(entry.getValue())) {
				continue;
			}
			if (hasChild(copy, entry.getKey()) || !newElement.selectElements(entry.getKey()).isEmpty()) {
				continue;
			}
			newElement.addChild(createElement(entry.getValue(), clipboardContext), null);
		}
	}

	private static boolean hasChild(Element copy, String qualifiedName) {
		for (Object child : copy.elements()) {
			if (((Element) child).getQualifiedName().equals(qualifiedName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pastes the children of the copy under the new element, each through the handler of its type;
	 * children of unknown types are skipped. Their ids begin with the new element's id (with the
	 * given parent id when it has none, as a bag).
	 */
	protected final void appendChildren(MFElement newElement, Element copy, ClipboardContext clipboardContext, String pathToUnit,
			Set<Class<? extends IMFElement>> publicTypesToSkip, String parentId, IProgressMonitor monitor) {
		String newId = newElement.getAttribute("id");
		if (newId != null && newId.length() > 0) {
			parentId = newId;
		}
		for (Object o : copy.elements()) {
			Element child = (Element) o;
			Class<? extends IMFElement> childType = getPublicType(child);
			if (childType == null || (publicTypesToSkip != null && publicTypesToSkip.contains(childType))) {
				continue;
			}
			IMFClipboardHandler handler = getClipboardHandler(childType);
			if (handler == null) {
				continue;
			}
			Pair<IMFElement, IMFElement> pair = handler.getElementToPaste(child, clipboardContext, pathToUnit, newElement,
					parentId, monitor);
			if (pair != null && pair.first != null) {
				IMFElement parent = pair.second != null ? pair.second : newElement;
				((MFElement) parent).addChild(pair.first, null);
			}
		}
	}

	/**
	 * Adds the owner attribute changes of a paste: each owner found in the target gets the copied
	 * value, its ids remapped to those of the pasted elements when the operation runs.
	 */
	public static void fillOperationsWithExtraClipboardAttributeChange(List<IMFOperation> redoOperations,
			List<IMFOperation> undoOperations, Collection<? extends ExtraClipboardAttributeChange> changes,
			IMFElement mainTargetElem, IMFRootElement targetRootElement, String ownerRootElementId,
			final ClipboardContext clipboardContext) {
		if (changes == null) {
			return;
		}
		for (final ExtraClipboardAttributeChange change : changes) {
			final IMFElement owner = change.selectOwnerRefElement(targetRootElement, mainTargetElem);
			if (owner == null) {
				continue;
			}
			final String oldValue = ((MFElement) owner).getAttribute(change.attributeName);
			if (change.onlyIfUnset && oldValue != null && oldValue.length() > 0) {
				continue;
			}
			final Map<String, String> idMap = clipboardContext instanceof MFAbstractClipboardContext
					? ((MFAbstractClipboardContext) clipboardContext).getOldId2newIdMap() : new HashMap<String, String>();
			redoOperations.add(new SetAttributeMFOperation(owner, change.attributeName, change.value, targetRootElement) {
				@Override
				public Object execute() {
					String newValue = change.idRefs ? MFAbstractClipboardContext.computeNewValue(change.value,
							MFAbstractClipboardContext.GENERIC_IDREF_SEPERATORS, idMap) : change.value;
					MFRegistry.getOperationManager(getModelId()).aboutToChangeAttribute(elem, name, rootElem);
					((MFElement) elem).setAttribute(name, newValue);
					return null;
				}
			});
			undoOperations.add(0, new SetAttributeMFOperation(owner, change.attributeName, oldValue, targetRootElement));
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + (publicType != null ? publicType.getSimpleName() : "-") + "]";
	}

	static String parentIdOf(IMFElement elem) {
		return MFElementHelper.getParentId(elem);
	}
}
