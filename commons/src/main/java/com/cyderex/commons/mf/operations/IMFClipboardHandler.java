package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.startup.commons.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Copies and pastes the elements of one public type: which attributes and children are copied,
 * how a copy becomes a new element under a target.
 */
public interface IMFClipboardHandler {

	/**
	 * What copying one element gives: the element, the connections and layout items copied with
	 * it, and the attribute changes of its owners.
	 */
	final class Copy {
		public final ClipboardElement clipboardElement;
		public final Collection<ClipboardElement> datas;
		public final Collection<ClipboardElement> layoutDatas;
		public final List<ExtraClipboardAttributeChange> attrChanges;

		public Copy(ClipboardElement clipboardElement, Collection<ClipboardElement> datas, Collection<ClipboardElement> layoutDatas,
				List<ExtraClipboardAttributeChange> attrChanges) {
			this.clipboardElement = clipboardElement;
			this.datas = datas;
			this.layoutDatas = layoutDatas;
			this.attrChanges = attrChanges;
		}
	}

	/**
	 * An attribute of an owner of a copied element that refers to it (e.g. the home page of a site
	 * view): on paste, the attribute of the matching owner in the target gets the (remapped)
	 * value.
	 */
	class ExtraClipboardAttributeChange {
		public final String ownerRefElementId;
		public final String attributeName;
		public final String value;
		/** Whether the value holds ids to remap. */
		public final boolean idRefs;
		/** Whether the owner's attribute is set only when it has no value yet. */
		public final boolean onlyIfUnset;
		private String ownerRootElementId = "";

		public ExtraClipboardAttributeChange(IMFElement ownerRefElement, String attributeName, boolean idRefs) {
			this(ownerRefElement, attributeName, idRefs, false);
		}

		public ExtraClipboardAttributeChange(IMFElement ownerRefElement, String attributeName, boolean idRefs, boolean onlyIfUnset) {
			this.ownerRefElementId = ownerRefElement != null ? ownerRefElement.valueOf("@id") : "";
			this.attributeName = attributeName;
			String current = ownerRefElement != null ? ownerRefElement.valueOf("@" + attributeName) : "";
			this.value = current;
			this.idRefs = idRefs;
			this.onlyIfUnset = onlyIfUnset;
		}

		/**
		 * The owner in the target model (by default the element with the old owner's id).
		 */
		public IMFElement selectOwnerRefElement(IMFRootElement targetRootElement, IMFElement mainTargetElem) {
			return ownerRefElementId.length() > 0 ? targetRootElement.getElementById(ownerRefElementId) : null;
		}

		public final String getOwnerRootElementId() {
			return ownerRootElementId;
		}

		public static void setOwnerRootElementId(String ownerRootElementId, Collection<? extends ExtraClipboardAttributeChange> changes) {
			for (ExtraClipboardAttributeChange change : changes) {
				change.ownerRootElementId = ownerRootElementId != null ? ownerRootElementId : "";
			}
		}

		@Override
		public String toString() {
			return ownerRefElementId + "@" + attributeName + "=" + value;
		}
	}

	String getModelId();

	Class<? extends IMFElement> getPublicType();

	Set<Class<? extends IMFElement>> getPublicTypes();

	/** The handler of another type (of the same model). */
	IMFClipboardHandler getClipboardHandler(Class<? extends IMFElement> publicType);

	List<IClipboardAttributeDescriptor> getAttributesToCopy();

	/** The types of the children that are copied, by qualified name. */
	Map<String, Class<? extends IMFElement>> getChildNodeTypesMap();

	void fillExtraClipboardAttributeChanges(List<ExtraClipboardAttributeChange> extraClipboardAttributeChanges, IMFElement element);

	Copy createCopy(IMFElement elem, Collection<UnknownElement> unknownElements, Set<String> allInputElements);

	Collection<UnknownElement> getUnknownChildren(IMFElement elem);

	boolean canCopy(IMFElement elem, Set<IMFElement> selection);

	boolean canDelete(IMFElement elem, Set<IMFElement> selection);

	boolean canCut(IMFElement elem, Set<IMFElement> selection);

	boolean canPaste(IMFElement target, ClipboardElementSet copiedElements);

	/**
	 * The operations pasting the copied elements under the target (not executed).
	 *
	 * @return null when nothing can be pasted there.
	 */
	PasteOperationInfo getPasteOperations(IMFElement mainTargetElem, ClipboardElementSet copiedElements, Map<String, Object> params,
			IProgressMonitor monitor);

	/**
	 * The new element made from a copy, and the parent it goes under; null if it is not pasted.
	 */
	Pair<IMFElement, IMFElement> getElementToPaste(Element copy, ClipboardContext clipboardContext, String pathToUnit,
			IMFElement targetElem, String parentId, IProgressMonitor monitor);
}
