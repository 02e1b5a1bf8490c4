package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

import org.eclipse.core.resources.IProject;

/**
 * Nodes matched by the values of key attributes given when the element is set; the key
 * "$POSITION$" stands for the position among the siblings of the same name, "$NOATTRIBUTE$" for
 * nothing.
 */
public abstract class AbstractDynamicComparator extends AbstractMFStructureComparator {

	public static final String POSITION = "$POSITION$";

	public static final String NO_ATTRIBUTE = "$NOATTRIBUTE$";

	private String[] keyAttributes = new String[0];

	protected AbstractDynamicComparator(IMFCompareManager compareManager) {
		super(compareManager);
	}

	public void setElement(IMFElement elem, IProject project, String[] keyAttributes) {
		super.setElement(elem, project);
		this.keyAttributes = keyAttributes == null ? new String[0] : keyAttributes;
	}

	/**
	 * The node's id when a subclass computes it itself (data is unused here); null keys the node by
	 * its key attributes.
	 */
	protected String createId(Object data) {
		return null;
	}

	/**
	 * The element's position among its siblings of the given qualified name (of its own name when
	 * null), as text.
	 */
	protected String getPositionId(IMFElement element, String qualifiedName) {
		IMFElement parent = element.getParentElement();
		if (parent == null) {
			return "0";
		}
		String name = qualifiedName != null ? qualifiedName : element.getQualifiedName();
		int i = 0;
		for (IMFElement sibling : parent.getChildren()) {
			if (sibling == element) {
				break;
			}
			if (sibling.getQualifiedName().equals(name)) {
				i++;
			}
		}
		return Integer.toString(i);
	}

	@Override
	protected String computeKey() {
		String id = createId(null);
		if (id != null) {
			return id;
		}
		StringBuilder sb = new StringBuilder();
		for (String attr : keyAttributes) {
			if (NO_ATTRIBUTE.equals(attr)) {
				continue;
			}
			sb.append(POSITION.equals(attr) ? Integer.toString(MFPositionComparator.position(getElement()))
					: getElement().valueOf("@" + attr)).append('|');
		}
		return sb.toString();
	}
}
