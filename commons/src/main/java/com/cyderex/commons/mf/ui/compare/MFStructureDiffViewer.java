package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.compare.comparators.IMFStructureComparator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.IDiffContainer;
import org.eclipse.compare.structuremergeviewer.IDiffElement;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.compare.structuremergeviewer.StructureDiffViewer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;

/**
 * The structure compare of two models: the tree of their nodes with the differences found. The
 * listeners registered with {@link MFComparePlugin} hear before and after each diff.
 */
public class MFStructureDiffViewer extends StructureDiffViewer {

	/** Hears the diffs of the viewers. */
	public interface MFStructureDiffListener {

		void preDiff(MFStructureDiffViewer viewer, IProgressMonitor monitor);

		void postDiff(MFStructureDiffViewer viewer, IProgressMonitor monitor);
	}

	private final IMFCompareManager compareManager;

	public MFStructureDiffViewer(Composite parent, CompareConfiguration configuration, IMFCompareManager compareManager) {
		super(parent, configuration);
		this.compareManager = compareManager;
		setStructureCreator(compareManager.createStructureCreator(configuration));
	}

	public IMFCompareManager getCompareManager() {
		return compareManager;
	}

	/** The contents saved for a model. */
	protected byte[] getContents(IMFRootElement rootElement) throws IOException {
		return ((com.cyderex.commons.internal.mf.MFElement) rootElement).getDOMElement().getDocument().asXML()
				.getBytes(StandardCharsets.UTF_8);
	}

	/** The path of names leading to elem, shown in messages; "" by default. */
	public String getNamePath(IMFElement elem) {
		return "";
	}

	@Override
	protected void preDiffHook(IStructureComparator ancestor, IStructureComparator left, IStructureComparator right,
			IProgressMonitor monitor) {
		super.preDiffHook(ancestor, left, right, monitor);
		for (MFStructureDiffListener l : MFComparePlugin.getDefault().getStructureDiffListeners()) {
			l.preDiff(this, monitor);
		}
	}

	@Override
	protected void postDiffHook(Differencer differencer, IDiffContainer root, IProgressMonitor monitor) {
		super.postDiffHook(differencer, root, monitor);
		if (root instanceof DiffNode) {
			MFCompareHelper.fixKind((DiffNode) root);
		}
		for (MFStructureDiffListener l : MFComparePlugin.getDefault().getStructureDiffListeners()) {
			l.postDiff(this, monitor);
		}
	}

	/** The nodes (of the current diff) whose element, on either side, has one of ids. */
	public DiffNodeList getDiffNodesById(Set<String> ids, DiffNodeList.PredicateType predicateType) {
		DiffNodeList list = new DiffNodeList();
		Object input = getInput();
		Object root = getRoot();
		collect(root instanceof IDiffElement ? (IDiffElement) root : input instanceof IDiffElement ? (IDiffElement) input : null,
				ids, predicateType, list);
		return list;
	}

	private static void collect(IDiffElement element, Set<String> ids, DiffNodeList.PredicateType type, DiffNodeList out) {
		if (!(element instanceof DiffNode)) {
			return;
		}
		DiffNode node = (DiffNode) element;
		Object side = node.getLeft() != null ? node.getLeft() : node.getRight();
		if (side instanceof IMFStructureComparator && ((IMFStructureComparator) side).getElement() != null
				&& ids.contains(((IMFStructureComparator) side).getElement().valueOf("@id"))
				&& (type == DiffNodeList.PredicateType.INCLUDE_ALL_NODES || node.getKind() != Differencer.NO_CHANGE)) {
			out.add(node);
		}
		for (IDiffElement child : node.getChildren()) {
			collect(child, ids, type, out);
		}
	}

	/** Selects the nodes (revealing them) and, with open, shows the first one's content. */
	public void selectAndOpen(Object[] nodes, boolean reveal, boolean open) {
		setSelection(new StructuredSelection(nodes), reveal);
		if (open && nodes.length > 0) {
			expandToLevel(nodes[0], 1);
		}
	}
}
