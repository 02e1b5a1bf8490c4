package com.cyderex.commons.mf.operations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * What a copy of a selection produced (see {@link IMFClipboardHandler#createCopy}): the copied
 * elements, their connections and layout items, the owner attribute changes and the common parent
 * of the selection.
 */
public class CopyInfo {

	/** The closest common ancestor of the copied elements. */
	public static final class OldCommonParent {
		public final String id;
		public final String qualifiedName;
		public final String xpath;

		public OldCommonParent(String id, String qualifiedName, String xpath) {
			this.id = id;
			this.qualifiedName = qualifiedName;
			this.xpath = xpath;
		}

		@Override
		public String toString() {
			return qualifiedName + "[" + id + "]";
		}
	}

	public final Set<ClipboardElement> clipboardElems;
	public final OldCommonParent oldCommonParent;
	/** The connections of the copied elements. */
	public final Collection<ClipboardElement> datas;
	/** The layout items of the copied connections. */
	public final Collection<ClipboardElement> datas2;
	public final List<IMFClipboardHandler.ExtraClipboardAttributeChange> attrChanges;
	public final ClipboardElementSet.CopyInfoContributor copyInfoContributor;

	public CopyInfo(Set<ClipboardElement> clipboardElems, OldCommonParent oldCommonParent, Collection<ClipboardElement> datas,
			Collection<ClipboardElement> datas2, List<IMFClipboardHandler.ExtraClipboardAttributeChange> attrChanges,
			ClipboardElementSet.CopyInfoContributor copyInfoContributor) {
		this.clipboardElems = clipboardElems;
		this.oldCommonParent = oldCommonParent;
		this.datas = datas;
		this.datas2 = datas2;
		this.attrChanges = attrChanges != null ? attrChanges : new ArrayList<IMFClipboardHandler.ExtraClipboardAttributeChange>();
		this.copyInfoContributor = copyInfoContributor != null ? copyInfoContributor : new ClipboardElementSet.CopyInfoContributor();
	}
}
