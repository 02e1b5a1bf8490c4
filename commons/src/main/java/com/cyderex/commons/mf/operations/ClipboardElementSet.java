/*
 * Gathers what one copy produced so a paste can rebuild it: the copied elements, their old common
 * parent, two extra element collections, owner attribute changes and per-element contributions.
 * The constructor snapshots the elements into an insertion-ordered unmodifiable set, turns null
 * collections into empty ones and merges the layout items of all elements into one id-keyed map.
 * It then uses the first source root it finds to look up the source project, its referenced
 * projects and the handler contributors of each element's type, and lets each contributor fill one
 * shared info set. getElementsByTypes filters the snapshot by type afterwards.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * The content of the clipboard: the copied elements with their connections, layout items, owner
 * attribute changes and what the contributors recorded.
 */
public class ClipboardElementSet {

	/**
	 * What handlers record per copied element (e.g. the cell bounds a grid element had).
	 */
	public static final class CopyInfoContributor {
		/**
		 * Keyed by object identity rather than equals.
		 */
		private final Map<ClipboardElement, List<Object>> contributions = new IdentityHashMap<ClipboardElement, List<Object>>();

		/**
		 * The list for an element is created on its first add; contributions then keep their call
		 * order.
		 */
		public void add(ClipboardElement clipboardElement, Object contribution) {
			List<Object> list = contributions.get(clipboardElement);
			if (list == null) {
				list = new ArrayList<Object>();
				contributions.put(clipboardElement, list);
			}
			list.add(contribution);
		}

		/** @return the contributions of the element, null if none. */
		public Collection<?> get(ClipboardElement clipboardElement) {
			List<Object> list = contributions.get(clipboardElement);
			return list != null ? Collections.unmodifiableList(list) : null;
		}
	}

	/** Tells all the types a copied element can be pasted as. */
	public interface ElementsByTypeHelper {
		Set<Class<? extends IMFElement>> getAllTypesFor(ClipboardElement elem);
	}

	public final Set<ClipboardElement> elements;
	public final CopyInfo.OldCommonParent oldCommonParent;
	public final Collection<ClipboardElement> datas;
	public final Collection<ClipboardElement> datas2;
	public final List<IMFClipboardHandler.ExtraClipboardAttributeChange> attrChanges;
	public final CopyInfoContributor copyInfoContributor;
	/** The ids of the elements that layout items placed, in copy order. */
	public final List<String> placedElemOldIds;
	public final Map<String, Element> placedElemOldId2copiedLayoutElem;
	/** The project the elements were copied from (null if unknown). */
	public final IProject project;
	public final IProject[] referencedProjects;
	public final Set<IMFClipboardHandlerContributor> clipboardHandlerContributors;
	public final Set<IMFClipboardHandlerContributor.Info> contributorsInfo;

	public ClipboardElementSet(Set<ClipboardElement> elements, CopyInfo.OldCommonParent oldCommonParent,
			Collection<ClipboardElement> datas, Collection<ClipboardElement> datas2,
			List<IMFClipboardHandler.ExtraClipboardAttributeChange> attrChanges, CopyInfoContributor copyInfoContributor) {
		// Copying into a LinkedHashSet keeps the caller's order, and later changes to the caller's
		// set are not seen.
		this.elements = Collections.unmodifiableSet(new LinkedHashSet<ClipboardElement>(elements));
		this.oldCommonParent = oldCommonParent;
		// Null inputs become empty collections so readers need no null checks; non-null ones are
		// kept as passed, not copied.
		this.datas = datas != null ? datas : Collections.<ClipboardElement>emptySet();
		this.datas2 = datas2 != null ? datas2 : Collections.<ClipboardElement>emptySet();
		this.attrChanges = attrChanges != null ? attrChanges : Collections.<IMFClipboardHandler.ExtraClipboardAttributeChange>emptyList();
		this.copyInfoContributor = copyInfoContributor != null ? copyInfoContributor : new CopyInfoContributor();
		List<String> placedIds = new ArrayList<String>();
		Map<String, Element> placed = new LinkedHashMap<String, Element>();
		IMFRootElement sourceRoot = null;
		for (ClipboardElement elem : this.elements) {
			for (Map.Entry<String, Element> entry : elem.oldPlacedId2copiedLayoutElem.entrySet()) {
				// An id placed by several elements keeps the first layout copy: if elements A and
				// B both carry id p1, placedIds holds p1 once, mapped to A's copy.
				if (!placed.containsKey(entry.getKey())) {
					placedIds.add(entry.getKey());
					placed.put(entry.getKey(), entry.getValue());
				}
			}
			// Only the first non-null source root is kept, so elements copied from other roots do
			// not affect the project lookup.
			if (sourceRoot == null) {
				sourceRoot = elem.sourceRootElement;
			}
		}
		this.placedElemOldIds = Collections.unmodifiableList(placedIds);
		this.placedElemOldId2copiedLayoutElem = Collections.unmodifiableMap(placed);
		// With no source root, project and referencedProjects stay null and no contributors are
		// collected.
		IFile file = sourceRoot != null ? MFPlugin.getDefault().getFile(sourceRoot) : null;
		this.project = file != null ? file.getProject() : null;
		this.referencedProjects = sourceRoot != null ? MFPlugin.getDefault().getReferencedProjects(sourceRoot) : null;
		Set<IMFClipboardHandlerContributor> contributors = new LinkedHashSet<IMFClipboardHandlerContributor>();
		if (sourceRoot != null) {
			// Handlers are looked up by each element's type in the source root's model; only
			// AbstractMFClipboardHandler instances supply contributors, and the set drops
			// duplicates.
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers = MFRegistry.getClipboardHandlers(sourceRoot.getModelId());
			for (ClipboardElement elem : this.elements) {
				IMFClipboardHandler handler = handlers.get(elem.type);
				if (handler instanceof AbstractMFClipboardHandler) {
					contributors.addAll(((AbstractMFClipboardHandler) handler).getClipboardHandlerContributors());
				}
			}
		}
		this.clipboardHandlerContributors = Collections.unmodifiableSet(contributors);
		Set<IMFClipboardHandlerContributor.Info> infos = new LinkedHashSet<IMFClipboardHandlerContributor.Info>();
		for (IMFClipboardHandlerContributor contributor : contributors) {
			// Contributors receive this object while contributorsInfo is still null, since it is
			// assigned only after this loop.
			contributor.fillInfoSet(infos, this, referencedProjects);
		}
		this.contributorsInfo = Collections.unmodifiableSet(infos);
	}

	/**
	 * The copied elements that can be pasted as one of the given types.
	 */
	public Set<ClipboardElement> getElementsByTypes(Set<Class<? extends IMFElement>> types, ElementsByTypeHelper helper) {
		Set<ClipboardElement> result = new LinkedHashSet<ClipboardElement>();
		for (ClipboardElement elem : elements) {
			// Without a helper only the element's own type is tested; an element is added once
			// even if several types match, and results follow element order.
			Set<Class<? extends IMFElement>> elemTypes = helper != null ? helper.getAllTypesFor(elem)
					: Collections.<Class<? extends IMFElement>>singleton(elem.type);
			for (Class<? extends IMFElement> type : elemTypes) {
				if (types.contains(type)) {
					result.add(elem);
					break;
				}
			}
		}
		return result;
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}
}
