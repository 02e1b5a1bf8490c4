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

	@Override
	protected String computeKey() {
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
