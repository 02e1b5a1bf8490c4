package com.cyderex.ide.ui.explorer.views;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Compares the resources selected in the CydeRex Explorer with each other: two files (or two
 * folders), or three where the first one is the common ancestor. Save writes the files merges changed.
 */
public class WRCustomCompareInput extends CompareEditorInput {

	private IResource[] resources = new IResource[0];

	/** The sides whose contents merges changed. */
	private final Set<ResourceNode> changed = new LinkedHashSet<ResourceNode>();

	public WRCustomCompareInput(CompareConfiguration configuration) {
		super(configuration);
	}

	/** Two or three resources of the same kind (all files or all folders). */
	public static boolean isEnabled(IStructuredSelection selection) {
		return getResources(selection) != null;
	}

	public void setSelection(IStructuredSelection selection) {
		IResource[] selected = getResources(selection);
		resources = selected != null ? selected : new IResource[0];
	}

	/** Left and right are the last two resources; their names label the panes. */
	public void initializeCompareConfiguration() {
		CompareConfiguration cc = getCompareConfiguration();
		if (resources.length < 2) {
			return;
		}
		IResource left = resources[resources.length - 2];
		IResource right = resources[resources.length - 1];
		cc.setLeftLabel(left.getFullPath().toString());
		cc.setRightLabel(right.getFullPath().toString());
		if (resources.length == 3) {
			cc.setAncestorLabel(resources[0].getFullPath().toString());
		}
		setTitle("Compare (" + left.getName() + " - " + right.getName() + ")");
	}

	@Override
	protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		if (resources.length < 2) {
			return null;
		}
		boolean threeWay = resources.length == 3;
		ResourceNode ancestor = threeWay ? new ResourceNode(resources[0]) : null;
		ResourceNode left = createNode(resources[resources.length - 2]);
		ResourceNode right = createNode(resources[resources.length - 1]);
		return new Differencer().findDifferences(threeWay, monitor, null, ancestor, left, right);
	}

	@Override
	public void saveChanges(IProgressMonitor monitor) throws CoreException {
		super.saveChanges(monitor);
		for (ResourceNode node : changed) {
			((IFile) node.getResource()).setContents(node.getContents(), true, true, monitor);
		}
		changed.clear();
		setDirty(false);
	}

	/** A node that records content changes in itself and in every child it creates. */
	private ResourceNode createNode(IResource resource) {
		ResourceNode node = new ResourceNode(resource) {
			@Override
			protected IStructureComparator createChild(IResource child) {
				return createNode(child);
			}
		};
		node.addContentChangeListener(n -> changed.add((ResourceNode) n));
		return node;
	}

	private static IResource[] getResources(IStructuredSelection selection) {
		if (selection == null || selection.size() < 2 || selection.size() > 3) {
			return null;
		}
		Object[] elements = selection.toArray();
		IResource[] result = new IResource[elements.length];
		for (int i = 0; i < elements.length; i++) {
			IResource resource = elements[i] instanceof IAdaptable
					? ((IAdaptable) elements[i]).getAdapter(IResource.class) : null;
			if (resource == null || !resource.isAccessible()
					|| (i > 0 && resource.getType() != result[0].getType())) {
				return null;
			}
			result[i] = resource;
		}
		return result;
	}
}
