package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IPropertyGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;

/**
 * An attribute listing the ids of children in the order they are shown; remapped like id refs.
 */
public class ClipboardOrderAttributeDescriptor extends ClipboardIdRefsAttributeDescriptor {

	private final String childrenXPath;
	private boolean useStructuredCompareLayout;

	public ClipboardOrderAttributeDescriptor(String attributeName, String label, String childrenXPath,
			ModelDocAttributeType docAttributeType) {
		super(attributeName, label, docAttributeType);
		this.childrenXPath = childrenXPath;
	}

	public ClipboardOrderAttributeDescriptor(String attributeName, String label, String childrenXPath,
			ModelDocAttributeType docAttributeType, IPropertyGroup propertyGroup) {
		super(attributeName, label, docAttributeType, propertyGroup);
		this.childrenXPath = childrenXPath;
	}

	/** Whether comparisons show the ordered children as a structure rather than as the text. */
	public final boolean isUseStructuredCompareLayout() {
		return useStructuredCompareLayout;
	}

	public final void setUseStructuredCompareLayout(boolean useStructuredCompareLayout) {
		this.useStructuredCompareLayout = useStructuredCompareLayout;
	}

	/** The XPath selecting the ordered children, or null. */
	public final String getChildrenXPath() {
		return childrenXPath;
	}

	/**
	 * The elements the attribute orders, in its order: the children the XPath selects (those the
	 * attribute does not list last, in document order) or, without an XPath, the elements of the
	 * listed ids.
	 */
	public List<IMFElement> getSortChildren(IMFElement element) {
		final List<String> ids = new ArrayList<String>();
		String value = element.valueOf("@" + getAttributeName());
		for (StringTokenizer tokenizer = new StringTokenizer(value); tokenizer.hasMoreTokens();) {
			ids.add(tokenizer.nextToken());
		}
		if (childrenXPath == null) {
			List<IMFElement> result = new ArrayList<IMFElement>();
			for (String id : ids) {
				IMFElement child = element.getElementById(id);
				if (child != null) {
					result.add(child);
				}
			}
			return result;
		}
		List<IMFElement> children = new ArrayList<IMFElement>(element.<IMFElement>selectElements(childrenXPath));
		Collections.sort(children, new Comparator<IMFElement>() {
			public int compare(IMFElement o1, IMFElement o2) {
				return index(o1) - index(o2);
			}

			private int index(IMFElement e) {
				int i = ids.indexOf(e.valueOf("@id"));
				return i < 0 ? Integer.MAX_VALUE / 2 : i;
			}
		});
		return children;
	}
}
