package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.compare.comparators.IMFStructureComparator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.IEditableContent;
import org.eclipse.compare.contentmergeviewer.IFlushable;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.compare.structuremergeviewer.IDiffContainer;
import org.eclipse.compare.structuremergeviewer.IDiffElement;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.compare.structuremergeviewer.StructureDiffViewer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;

/**
 * The structure compare of two models: the tree of their nodes with the differences found. The
 * listeners registered with {@link MFComparePlugin} hear before and after each diff. On save
 * (flush) the models changed by merges are written back to the sides of its input.
 */
public class MFStructureDiffViewer extends StructureDiffViewer implements IFlushable {

	/** Hears the diffs of the viewers. */
	public interface MFStructureDiffListener {

		void preDiff(MFStructureDiffViewer viewer, IProgressMonitor monitor);

		void postDiff(MFStructureDiffViewer viewer, IProgressMonitor monitor);
	}

	/** The property of the compare configuration holding the models changed by merges. */
	private static final String CHANGED_MODELS = MFStructureDiffViewer.class.getName() + ".changedModels";

	private final IMFCompareManager compareManager;

	private IStructureComparator leftStructure;

	private IStructureComparator rightStructure;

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
		leftStructure = left;
		rightStructure = right;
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

	/** Notes that a merge changed the model of node (in the compare of config), to be written back on save. */
	public static void modelChanged(CompareConfiguration config, IMFStructureComparator node) {
		changedModels(config).add(node.getElement().getRootElement());
	}

	@SuppressWarnings("unchecked")
	private static Set<IMFRootElement> changedModels(CompareConfiguration config) {
		if (config.getProperty(CHANGED_MODELS) == null) {
			config.setProperty(CHANGED_MODELS, new HashSet<IMFRootElement>());
		}
		return (Set<IMFRootElement>) config.getProperty(CHANGED_MODELS);
	}

	@Override
	public void flush(IProgressMonitor monitor) {
		if (getInput() instanceof ICompareInput) {
			write(leftStructure, ((ICompareInput) getInput()).getLeft());
			write(rightStructure, ((ICompareInput) getInput()).getRight());
		}
	}

	/** Sets the contents of side to its model, when a merge changed it. */
	private void write(IStructureComparator structure, Object side) {
		IMFRootElement root = structure instanceof IMFStructureComparator && ((IMFStructureComparator) structure).getElement() != null
				? ((IMFStructureComparator) structure).getElement().getRootElement() : null;
		if (side instanceof IEditableContent && ((IEditableContent) side).isEditable()
				&& changedModels(getCompareConfiguration()).remove(root)) {
			IFile file = MFPlugin.getDefault().getFile(root);
			try {
				if (file != null) {
					// the whole model of a project (AbstractCompareManager): into its files, as its editor saves it
					MFUIPlugin.saveProject(root, file, new NullProgressMonitor());
				} else {
					((IEditableContent) side).setContent(getContents(root));
				}
			} catch (IOException | CoreException e) {
				throw new IllegalStateException(e);
			}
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
