package com.cyderex.commons.mf.modeldoc;

/**
 * A kind of documentation sheet (e.g. the standard sheet of an element, its layout sheet): the
 * prefixes and infixes naming its pages and anchors.
 */
public class DocSheetKind {

	public final String id;
	public final String pagePrefix;
	public final String anchorInfix;
	public final String imagePrefix;

	public DocSheetKind(String id, String pagePrefix, String anchorInfix, String imagePrefix) {
		this.id = id;
		this.pagePrefix = pagePrefix;
		this.anchorInfix = anchorInfix;
		this.imagePrefix = imagePrefix;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DocSheetKind && ((DocSheetKind) obj).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
