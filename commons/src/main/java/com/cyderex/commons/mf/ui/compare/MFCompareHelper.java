package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.mf.ui.compare.comparators.IMFBaseComparator;
import com.cyderex.commons.mf.ui.compare.comparators.IMFStructureComparator;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.IDiffElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;

/**
 * Compares property contents as the structure compare does: texts differing only in white space
 * are equal.
 */
public final class MFCompareHelper {

	private MFCompareHelper() {
	}

	static String normalize(String s) {
		return s == null ? "" : s.trim().replaceAll("\\s+", " ");
	}

	/** The Differencer kind of a property whose contents are left, right and ancestor (may be null). */
	public static int compare(String leftContent, String rightContent, String ancestorContent) {
		String l = normalize(leftContent);
		String r = normalize(rightContent);
		if (ancestorContent == null) {
			return l.equals(r) ? Differencer.NO_CHANGE : Differencer.CHANGE;
		}
		String a = normalize(ancestorContent);
		boolean leftChanged = !a.equals(l);
		boolean rightChanged = !a.equals(r);
		if (leftChanged && rightChanged) {
			return l.equals(r) ? Differencer.CONFLICTING | Differencer.PSEUDO_CONFLICT | Differencer.CHANGE
					: Differencer.CONFLICTING | Differencer.CHANGE;
		}
		if (leftChanged) {
			return Differencer.LEFT | Differencer.CHANGE;
		}
		if (rightChanged) {
			return Differencer.RIGHT | Differencer.CHANGE;
		}
		return Differencer.NO_CHANGE;
	}

	/**
	 * Recomputes the kind of the changed nodes of the tree by their property contents (so white
	 * space alone is no change) and returns the kind of root: NO_CHANGE when nothing is left.
	 */
	public static int fixKind(DiffNode root) {
		int kind = root.getKind();
		if ((kind & Differencer.CHANGE_TYPE_MASK) == Differencer.CHANGE && root.getLeft() instanceof IMFStructureComparator
				&& root.getRight() instanceof IMFStructureComparator) {
			IMFStructureComparator left = (IMFStructureComparator) root.getLeft();
			IMFStructureComparator right = (IMFStructureComparator) root.getRight();
			IMFStructureComparator ancestor = root.getAncestor() instanceof IMFStructureComparator
					? (IMFStructureComparator) root.getAncestor() : null;
			int own = Differencer.NO_CHANGE;
			int pseudo = Differencer.NO_CHANGE;
			for (IPropertyDescriptor d : left.getPropertyDescriptors()) {
				int k = compare(d.getContent(left.getElement(), left.getProject()),
						d.getContent(right.getElement(), right.getProject()),
						ancestor != null ? d.getContent(ancestor.getElement(), ancestor.getProject()) : null);
				// a property both sides changed alike makes the node a pseudo conflict only when nothing else changed
				if ((k & Differencer.PSEUDO_CONFLICT) != 0) {
					pseudo |= k;
				} else {
					own |= k;
				}
			}
			kind = own != Differencer.NO_CHANGE ? own : pseudo;
		}
		boolean childChanged = false;
		for (IDiffElement child : root.getChildren()) {
			if (child instanceof DiffNode && fixKind((DiffNode) child) != Differencer.NO_CHANGE) {
				childChanged = true;
			}
		}
		root.setKind(kind);
		return kind == Differencer.NO_CHANGE && childChanged ? Differencer.CHANGE : kind;
	}

	/** The descriptors of the node whose contents differ on no side only by white space. */
	public static List<IPropertyDescriptor> getPropertyDescriptorsWithIgnoreWhiteSpace(IMFBaseComparator comparator) {
		List<IPropertyDescriptor> result = new ArrayList<IPropertyDescriptor>();
		for (IPropertyDescriptor d : comparator.getPropertyDescriptors()) {
			if (!normalize(d.getContent(comparator.getElement(), comparator.getProject())).isEmpty() || d.isEnabled()) {
				result.add(d);
			}
		}
		return result;
	}
}
