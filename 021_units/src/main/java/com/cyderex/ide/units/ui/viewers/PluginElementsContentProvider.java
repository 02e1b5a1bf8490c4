/*
 * Supplies the units model tree to a JFace viewer. The model yields its unit projects, and a
 * project yields its top plugin types. A top type yields its existing Logic template files and
 * then its sub types, and a sub type yields its sub types and then their references. Project and
 * top type lists are sorted by natural order. Once inputChanged provides a viewer, the provider
 * listens for component model changes and refreshes that viewer on the display thread; dispose
 * stops listening.
 */
package com.cyderex.ide.units.ui.viewers;

import com.google.common.collect.Lists;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ComponentModelChangedEvent;
import com.cyderex.ide.units.core.IComponentModelChangedListener;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

public class PluginElementsContentProvider implements
		ITreeContentProvider, IComponentModelChangedListener {

	private Viewer viewer;
	/**
	 * Passed unchanged to each IPluginModel.getUnitProjects call.
	 */
	private final IProject[] fReferencedProjects;

	public PluginElementsContentProvider(IProject[] referencedProjects) {
		fReferencedProjects = referencedProjects;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof IPluginModel) {
			List<IUnitProject> unitProjects = ((IPluginModel) parentElement)
					.getUnitProjects(fReferencedProjects);
			// Sorts the list returned by getUnitProjects in place.
			Collections.sort(unitProjects);
			return unitProjects.toArray();
		} else if (parentElement instanceof IUnitProject) {
			// Copied into a new list before sorting, so the project's own collection is not
			// reordered.
			List<ITopPluginType<?, ?, ?>> types = Lists
					.newArrayList(((IUnitProject) parentElement)
							.getTopPluginTypes());
			Collections.sort(types);
			return types.toArray();
		} else if (parentElement instanceof ITopPluginType) {
			ITopPluginType<?, ?, ?> unitType = (ITopPluginType<?, ?, ?>) parentElement;
			List<Object> children = new ArrayList<>();

			// Workspace types yield IFile children and other types yield plain java.io.File
			// children; PluginElementsLabelProvider handles both. Only files that exist are added,
			// in the order Input, Output, Logic.
			if (unitType.isWorkspaceType()) {
				IFolder folder = unitType.getFolder();
				IFile file = folder.getFile("Logic/Input.template"); //$NON-NLS-1$
				if (file.isAccessible()) {
					children.add(file);
				}

				file = folder.getFile("Logic/Output.template"); //$NON-NLS-1$
				if (file.isAccessible()) {
					children.add(file);
				}

				file = folder.getFile("Logic/Logic.template"); //$NON-NLS-1$
				if (file.isAccessible()) {
					children.add(file);
				}
			} else {
				File dir = new File(unitType.getAbsolutePath());
				if (dir.exists() && dir.isDirectory()) {
					// '/' is replaced with the platform separator because this java.io.File path
					// is built by hand.
					File file = new File(dir, "Logic/Input.template".replace( //$NON-NLS-1$
							'/', IOUtils.DIR_SEPARATOR));
					if (file.exists() && file.isFile()) {
						children.add(file);
					}

					file = new File(dir, "Logic/Output.template".replace( //$NON-NLS-1$
							'/', IOUtils.DIR_SEPARATOR));
					if (file.exists() && file.isFile()) {
						children.add(file);
					}

					file = new File(dir, "Logic" + IOUtils.DIR_SEPARATOR //$NON-NLS-1$
							+ "Logic.template"); //$NON-NLS-1$
					if (file.exists() && file.isFile()) {
						children.add(file);
					}
				}
			}

			children.addAll(unitType.getSubPluginTypes());

			return children.toArray();
		} else if (parentElement instanceof ISubPluginType) {
			List<IPluginModelElement> children = Lists.newArrayList();
			children.addAll(((ISubPluginType) parentElement)
					.getSubPluginTypes());
			children.addAll(((ISubPluginType) parentElement)
					.getSubPluginTypeReferences());
			return children.toArray();
		} else {
			// Any other element, including template files, is a leaf.
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		}
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof IPluginModelElement) {
			return ((IPluginModelElement) element).getParent();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Builds the full child array, including the file existence checks, only to test whether
		// it is empty.
		if (getChildren(element).length > 0) {
			return true;
		}
		return false;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// The input is expanded like any parent, so an IPluginModel input shows its unit projects
		// as roots.
		return getChildren(inputElement);
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Keeps the viewer for componentModelChanged; registration happens here, once the viewer
		// is known, rather than in the constructor.
		this.viewer = viewer;
		UnitsPlugin.getDefault().addModelChangedListener(this);
	}

	@Override
	public void componentModelChanged(ComponentModelChangedEvent event) {
		Control ctrl = viewer.getControl();
		// SWT widgets may only be touched on the display thread. The viewer is refreshed directly
		// there; otherwise the refresh is queued, and the queued task rechecks disposal because
		// the control may close before it runs.
		if (ctrl.getDisplay().getThread() == Thread.currentThread()) {
			viewer.refresh();
		} else {
			ctrl.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					Control ctrl = viewer.getControl();
					if (ctrl != null && !ctrl.isDisposed()) {
						viewer.refresh();
					}
				}
			});
		}
	}

	@Override
	public void dispose() {
		// Pairs with the registration made in inputChanged.
		UnitsPlugin.getDefault().removeModelChangedListener(this);
	}
}
