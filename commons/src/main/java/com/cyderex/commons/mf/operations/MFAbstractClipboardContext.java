package com.cyderex.commons.mf.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

/**
 * The state of a paste: each copied id gets a free id of the target model (its id provider), and
 * the attributes holding ids are remapped once all new ids are known.
 */
public abstract class MFAbstractClipboardContext implements ClipboardContext {

	/** How the id of an element is made: its prefix and the kind of element. */
	public static class IdPrefixInfo {
		public final String idPrefix;
		public final IDPrefixComponentType type;

		public IdPrefixInfo(String idPrefix, IDPrefixComponentType type) {
			this.idPrefix = idPrefix;
			this.type = type;
		}
	}

	/** An attribute of a pasted element whose ids are remapped by {@link #replaceIds}. */
	public static final class IdRefAttributeInfo {
		public final Element element;
		public final String attributeName;

		IdRefAttributeInfo(Element element, String attributeName) {
			this.element = element;
			this.attributeName = attributeName;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof IdRefAttributeInfo && ((IdRefAttributeInfo) obj).element == element
					&& ((IdRefAttributeInfo) obj).attributeName.equals(attributeName);
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(element) * 31 + attributeName.hashCode();
		}
	}

	private final Set<ClipboardElement> copiedElemSet;
	private final IMFRootElement targetRootElement;
	private final IMFElement mainTargetElem;
	private final int x;
	private final int y;
	private final boolean hasCursorLocation;
	private final boolean translateCoordinates;
	private final boolean excludeExternalConnections;
	private final IProject project;
	private final Map<String, String> oldId2newIdMap = new LinkedHashMap<String, String>();
	private final Map<String, IMFElement> createdElementsByOldId = new HashMap<String, IMFElement>();
	private final Set<IMFElement> createdElements = new LinkedHashSet<IMFElement>();
	private final Set<IMFElement> elems = new LinkedHashSet<IMFElement>();
	private final Set<IdRefAttributeInfo> idRefAttributes = new LinkedHashSet<IdRefAttributeInfo>();
	private final Set<String> unknownTags = new LinkedHashSet<String>();
	private final Set<String> clipboardIds = new HashSet<String>();
	private final Set<String> topLevelIds = new HashSet<String>();
	private final Set<String> usedIds = new HashSet<String>();
	private IProject[] referencedProjects;

	protected MFAbstractClipboardContext(Set<ClipboardElement> copiedElemSet, IMFRootElement targetRootElement,
			IMFElement mainTargetElem, int x, int y, boolean hasCursorLocation, boolean translateCoordinates,
			boolean excludeExternalConnections, Map<String, String> initOldId2newIdMap, IProject project) {
		this.copiedElemSet = copiedElemSet;
		this.targetRootElement = targetRootElement;
		this.mainTargetElem = mainTargetElem;
		this.x = x;
		this.y = y;
		this.hasCursorLocation = hasCursorLocation;
		this.translateCoordinates = translateCoordinates;
		this.excludeExternalConnections = excludeExternalConnections;
		this.project = project;
		if (initOldId2newIdMap != null) {
			oldId2newIdMap.putAll(initOldId2newIdMap);
			usedIds.addAll(initOldId2newIdMap.values());
		}
		for (ClipboardElement elem : copiedElemSet) {
			addAllIds(elem.copy, clipboardIds);
			if (elem.id != null) {
				topLevelIds.add(elem.id);
			}
		}
	}

	public String getModelId() {
		return targetRootElement.getModelId();
	}

	public IProject getProject() {
		return project;
	}

	public IProject[] getReferencedProjects() {
		if (referencedProjects == null) {
			referencedProjects = MFPlugin.getDefault().getReferencedProjects(targetRootElement);
		}
		return referencedProjects;
	}

	public IMFRootElement getRootElement() {
		return targetRootElement;
	}

	public final IMFElement getMainTargetElem() {
		return mainTargetElem;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final Set<ClipboardElement> getCopiedElemSet() {
		return copiedElemSet;
	}

	protected final IMFIdProvider getIdProvider() {
		return targetRootElement.getIdProvider();
	}

	public boolean excludeExternalConnections() {
		return excludeExternalConnections;
	}

	public boolean isUsedInProject(String id) {
		return id != null && targetRootElement.getElementById(id) != null;
	}

	public boolean isUsedInClipboardElementSet(String id) {
		return id != null && clipboardIds.contains(id);
	}

	public void setExternalConnectionSet(Collection<Object> externalConnectionSet) {
		addExternalConnectionSet(usedIds, externalConnectionSet);
	}

	// ---------------------------------------------------------------- ids

	/**
	 * @return how the ids of the elements at the given (plug-in) path are made.
	 */
	protected IdPrefixInfo computeIdPrefix(String subUnitPath, IProject[] referencedProjects) {
		return new IdPrefixInfo(null, null);
	}

	/**
	 * @return a new id, free in the target model and not among the used ids.
	 */
	protected abstract String computeNewId(IdPrefixInfo idPrefixInfo, IMFElement elem, String parentId, Set<String> usedIds);

	public void registerFullId(Element copy, IMFElement elem, String parentId) {
		registerFullId(copy, elem, "", parentId);
	}

	public IRegisteredFullIdInfo registerFullId(Element copy, IMFElement elem, String subUnitPath, String parentId) {
		String oldId = copy.attributeValue("id");
		if (oldId == null || oldId.length() == 0) {
			return null;
		}
		IdPrefixInfo prefixInfo = computeIdPrefix(subUnitPath, getReferencedProjects());
		String newId = oldId2newIdMap.get(oldId);
		if (newId == null) {
			Set<String> reserved = new HashSet<String>(usedIds);
			reserved.addAll(clipboardIds);
			newId = computeNewId(prefixInfo, elem, parentId, reserved);
			oldId2newIdMap.put(oldId, newId);
		}
		usedIds.add(newId);
		((MFElement) elem).setAttribute("id", newId);
		createdElementsByOldId.put(oldId, elem);
		createdElements.add(elem);
		if (topLevelIds.contains(oldId)) {
			elems.add(elem);
		}
		return new RegisteredFullIdInfo(oldId, newId, prefixInfo != null ? prefixInfo.type : null);
	}

	public final Map<String, String> getOldId2newIdMap() {
		return oldId2newIdMap;
	}

	/** The new ids mapped back to the old ones. */
	public final Map<String, String> getNewId2OldIdMap() {
		Map<String, String> inverse = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> entry : oldId2newIdMap.entrySet()) {
			inverse.put(entry.getValue(), entry.getKey());
		}
		return inverse;
	}

	/** The created elements by the id of the element they copy. */
	public final Map<String, IMFElement> getOldId2NewElemMap() {
		return Collections.unmodifiableMap(createdElementsByOldId);
	}

	/** The top-level view (element below the root) the paste goes into. */
	public final IMFElement getTopLevelTargetView() {
		return computeClipboardTopLevelView(mainTargetElem);
	}

	public final Map<String, String> getOldId2newIdMapCloned() {
		return new LinkedHashMap<String, String>(oldId2newIdMap);
	}

	/**
	 * @return the element created for the copied element with the given id, null if none.
	 */
	public final IMFElement getCreatedElement(String oldId) {
		return createdElementsByOldId.get(oldId);
	}

	public Set<IMFElement> getCreatedElements() {
		return Collections.unmodifiableSet(createdElements);
	}

	/** The elements created for the copied elements themselves (not their descendants). */
	public final Set<IMFElement> getElems() {
		return Collections.unmodifiableSet(elems);
	}

	public void notifyCreatedElement(IMFElement createdElement) {
		createdElements.add(createdElement);
	}

	public void notifyUnCreatedElement(IMFElement createdElement) {
		createdElements.remove(createdElement);
		elems.remove(createdElement);
		createdElementsByOldId.values().remove(createdElement);
	}

	public void registerUnknownTag(String unknownTag) {
		unknownTags.add(unknownTag);
	}

	public final Set<String> getUnknownTags() {
		return Collections.unmodifiableSet(unknownTags);
	}

	public boolean checkMultipleCardinality() {
		return true;
	}

	// ---------------------------------------------------------------- attributes

	public void registerIdRefAttribute(Element elem, String attrName) {
		idRefAttributes.add(new IdRefAttributeInfo(elem, attrName));
	}

	public final Collection<IdRefAttributeInfo> getIdRefAttributes() {
		return Collections.unmodifiableCollection(new ArrayList<IdRefAttributeInfo>(idRefAttributes));
	}

	/**
	 * Copies the attribute (coordinates moved to the paste location); id references are registered
	 * to be remapped.
	 */
	public String copyAttribute(Element copy, IMFElement newElem, IClipboardAttributeDescriptor attrDescr, IMFElement targetElem) {
		String name = attrDescr.getAttributeName();
		if (!isAvailableAttributeFor(name, newElem)) {
			return null;
		}
		String value = attributeValue(copy, name, newElem);
		if (value == null) {
			return null;
		}
		if (translateCoordinates) {
			if ("gr:x".equals(name)) {
				value = updateNewGrX(value, newElem, targetElem, hasCursorLocation);
			} else if ("gr:y".equals(name)) {
				value = updateNewGrY(value, newElem, targetElem, hasCursorLocation);
			}
		}
		((MFElement) newElem).setAttribute(name, value);
		if (attrDescr.isIdRefsType()) {
			registerIdRefAttribute(((MFElement) newElem).getDOMElement(), name);
		}
		return value;
	}

	private static String attributeValue(Element copy, String qualifiedName, IMFElement newElem) {
		String value = MFPlugin.getAttribute(copy, qualifiedName, newElem.getModelId());
		if (value.length() == 0 && copy.attribute(qualifiedName) == null && qualifiedName.indexOf(':') < 0) {
			return null;
		}
		if (value.length() == 0) {
			for (int i = 0, n = copy.attributeCount(); i < n; i++) {
				if (copy.attribute(i).getQualifiedName().equals(qualifiedName)) {
					return copy.attribute(i).getValue();
				}
			}
			return null;
		}
		return value;
	}

	/** The x of a pasted element (unchanged by default). */
	protected String updateNewGrX(String value, IMFElement newElem, IMFElement targetElem, boolean hasCursorLocation) {
		return value;
	}

	/** The y of a pasted element (unchanged by default). */
	protected String updateNewGrY(String value, IMFElement newElem, IMFElement targetElem, boolean hasCursorLocation) {
		return value;
	}

	/**
	 * Moves the pasted elements that have coordinates (see {@link #doRealignCoordinates}).
	 */
	public final void realignCoordinates() {
		if (!translateCoordinates) {
			return;
		}
		Set<MFElement> affected = new LinkedHashSet<MFElement>();
		for (IMFElement elem : elems) {
			if (!elem.valueOf("@gr:x").equals("")) {
				affected.add((MFElement) elem);
			}
		}
		if (!affected.isEmpty()) {
			doRealignCoordinates(affected);
		}
	}

	protected void doRealignCoordinates(Set<MFElement> elemsAffectedByDelta) {
	}

	/**
	 * Remaps the registered id reference attributes of the pasted elements.
	 */
	public void replaceIds(List<IMFOperation> redoOperations, List<IMFOperation> undoOperations) {
		checkDuplications(getClass().getSimpleName() + ".replaceIds()", oldId2newIdMap);
		for (IdRefAttributeInfo info : idRefAttributes) {
			replace(info.element, info.attributeName, GENERIC_IDREF_SEPERATORS, oldId2newIdMap, getModelId());
		}
	}

	public PasteOperationInfo buildPasteOperationInfo(List<IMFOperation> redoOperations, List<IMFOperation> undoOperations) {
		return new PasteOperationInfo(getCreatedElements(), getElems(), redoOperations, undoOperations, targetRootElement,
				getOldId2newIdMapCloned(), getUnknownTags(), getClass().getSimpleName());
	}

	// ---------------------------------------------------------------- static helpers

	/**
	 * The element under the root element that contains the element (e.g. its site view), null for
	 * the root element itself.
	 */
	public static IMFElement computeClipboardTopLevelView(IMFElement elem) {
		if (elem == null) {
			return null;
		}
		IMFElement current = elem;
		IMFElement parent = current.getParentElement();
		if (parent == null) {
			return null;
		}
		while (parent.getParentElement() != null) {
			current = parent;
			parent = current.getParentElement();
		}
		return current;
	}

	/**
	 * Whether the handler of the element copies the attribute (true for types without a handler).
	 */
	public static boolean isAvailableAttributeFor(String attrName, IMFElement elem) {
		IMFClipboardHandler handler = elem.getClipboardHandler();
		if (!(handler instanceof AbstractMFClipboardHandler)) {
			return true;
		}
		return ((AbstractMFClipboardHandler) handler).getAttributeNamesToCopy().contains(attrName);
	}

	/** Adds the ids of the element and of its descendants. */
	public static void addAllIds(Element element, Set<String> ids) {
		String id = element.attributeValue("id");
		if (id != null && id.length() > 0) {
			ids.add(id);
		}
		for (Object child : element.elements()) {
			addAllIds((Element) child, ids);
		}
	}

	/** Adds the element and its descendants. */
	public static void fillElementSet(Set<Element> elems, Element element) {
		elems.add(element);
		for (Object child : element.elements()) {
			fillElementSet(elems, (Element) child);
		}
	}

	/** Adds the ids of the copied connections (clipboard elements) of the set. */
	public static void addExternalConnectionSet(Set<String> ids, Collection<Object> externalConnectionSet) {
		if (externalConnectionSet == null) {
			return;
		}
		for (Object obj : externalConnectionSet) {
			if (obj instanceof ClipboardElement) {
				addAllIds(((ClipboardElement) obj).copy, ids);
			}
		}
	}

	/**
	 * Fails if two old ids were given the same new id.
	 */
	public static void checkDuplications(String where, Map<String, String> oldId2newIdMap) {
		Map<String, String> oldIdByNewId = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : oldId2newIdMap.entrySet()) {
			String previous = oldIdByNewId.put(entry.getValue(), entry.getKey());
			if (previous != null && !previous.equals(entry.getKey())) {
				throw new IllegalStateException(where + ": ids " + previous + " and " + entry.getKey() + " both map to "
						+ entry.getValue());
			}
		}
	}

	private static boolean isSeparator(char c, char[] separators) {
		for (char s : separators) {
			if (s == c) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces each mapped id of the value; ids are the tokens between the separators, which are
	 * kept as they are.
	 */
	public static String computeNewValue(String oldValue, char[] separators, Map<String, String> oldId2newIdMap) {
		if (oldValue == null || oldValue.length() == 0) {
			return oldValue;
		}
		StringBuilder result = new StringBuilder();
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < oldValue.length(); i++) {
			char c = oldValue.charAt(i);
			if (isSeparator(c, separators)) {
				result.append(map(token.toString(), oldId2newIdMap)).append(c);
				token.setLength(0);
			} else {
				token.append(c);
			}
		}
		result.append(map(token.toString(), oldId2newIdMap));
		return result.toString();
	}

	public static String computeNewValue(String oldValue, char separator, Map<String, String> oldId2newIdMap) {
		return computeNewValue(oldValue, new char[] { separator }, oldId2newIdMap);
	}

	private static String map(String token, Map<String, String> oldId2newIdMap) {
		String newId = token.length() > 0 ? oldId2newIdMap.get(token) : null;
		return newId != null ? newId : token;
	}

	/**
	 * Replaces, in the tokens between separators, only the given ids: with wholeTokens a token must
	 * be the id; otherwise a token starting with the id (e.g. "att1Array") has that part replaced,
	 * the longest id first. Without ids nothing is replaced.
	 */
	public static String computeNewValue(String oldValue, char separator, Map<String, String> oldId2newIdMap, String[] ids,
			boolean wholeTokens) {
		if (oldValue == null || oldValue.length() == 0 || ids == null || ids.length == 0) {
			return oldValue;
		}
		List<String> sortedIds = new ArrayList<String>();
		Collections.addAll(sortedIds, ids);
		Collections.sort(sortedIds, new java.util.Comparator<String>() {
			public int compare(String o1, String o2) {
				return o2.length() - o1.length();
			}
		});
		StringBuilder result = new StringBuilder();
		int start = 0;
		while (start <= oldValue.length()) {
			int end = oldValue.indexOf(separator, start);
			if (end < 0) {
				end = oldValue.length();
			}
			String token = oldValue.substring(start, end);
			result.append(replaceToken(token, sortedIds, oldId2newIdMap, wholeTokens));
			if (end < oldValue.length()) {
				result.append(separator);
			}
			start = end + 1;
		}
		return result.toString();
	}

	private static String replaceToken(String token, List<String> ids, Map<String, String> oldId2newIdMap, boolean wholeTokens) {
		for (String id : ids) {
			String newId = oldId2newIdMap.get(id);
			if (newId == null || id.length() == 0) {
				continue;
			}
			if (token.equals(id)) {
				return newId;
			}
			if (!wholeTokens && token.startsWith(id)) {
				return newId + token.substring(id.length());
			}
		}
		return token;
	}

	/**
	 * Remaps the ids of an attribute of a (pasted, not yet added) element in place.
	 */
	public static void replace(Element elem, String attrName, char[] separators, Map<String, String> oldId2newIdMap, String modelId) {
		String oldValue = MFPlugin.getAttribute(elem, attrName, modelId);
		if (oldValue.length() == 0) {
			return;
		}
		String newValue = computeNewValue(oldValue, separators, oldId2newIdMap);
		if (!newValue.equals(oldValue)) {
			MFPlugin.setAttribute(elem, attrName, newValue, modelId);
		}
	}

	/**
	 * Remaps the given ids of an attribute of a model element through operations: the change is
	 * added to the redo operations and its inverse to the undo operations.
	 */
	public static void replace(Element elem, String attrName, char separator, Map<String, String> oldId2newIdMap, String[] ids,
			boolean wholeTokens, List<IMFOperation> redoOperations, List<IMFOperation> undoOperations, String modelId) {
		String oldValue = MFPlugin.getAttribute(elem, attrName, modelId);
		if (oldValue.length() == 0) {
			return;
		}
		String newValue = computeNewValue(oldValue, separator, oldId2newIdMap, ids, wholeTokens);
		if (newValue.equals(oldValue)) {
			return;
		}
		Object data = elem.getData();
		if (data instanceof MFElement && ((MFElement) data).getDOMElement() == elem) {
			IMFElement modelElem = (IMFElement) data;
			IMFRootElement root = modelElem.getRootElement();
			redoOperations.add(new SetAttributeMFOperation(modelElem, attrName, newValue, root));
			undoOperations.add(0, new SetAttributeMFOperation(modelElem, attrName, oldValue, root));
		} else {
			MFPlugin.setAttribute(elem, attrName, newValue, modelId);
		}
	}
}
