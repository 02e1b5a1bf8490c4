package com.cyderex.ide.ui.preferences;

import java.util.Comparator;

import org.eclipse.swt.graphics.Image;

/**
 * One row of the id prefixes page: the element type's label and image, the preference key of its
 * prefix and the prefix. Two infos are equal when key and prefix are.
 */
public class PrefixInfo {

	/** Orders by label, ignoring case. */
	public static final Comparator<PrefixInfo> PREFIX_INFO_COMPARATOR = new Comparator<PrefixInfo>() {
		public int compare(PrefixInfo o1, PrefixInfo o2) {
			return String.valueOf(o1.getLabel()).compareToIgnoreCase(String.valueOf(o2.getLabel()));
		}
	};

	private final String label;
	private final String key;
	private String value;
	private final Image image;

	public PrefixInfo(String label, String key, String value, Image image) {
		this.label = label;
		this.key = key;
		this.value = value;
		this.image = image;
	}

	public PrefixInfo(PrefixInfo info) {
		this(info.label, info.key, info.value, info.image);
	}

	public String getLabel() {
		return label;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Image getImage() {
		return image;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PrefixInfo)) {
			return false;
		}
		PrefixInfo other = (PrefixInfo) obj;
		return eq(key, other.key) && eq(value, other.value);
	}

	@Override
	public int hashCode() {
		return (key != null ? key.hashCode() : 0) * 31 + (value != null ? value.hashCode() : 0);
	}

	private static boolean eq(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}
}
