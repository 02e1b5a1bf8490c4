/*
 * Shows generation errors in a two-level tree, with projects at the top and each project's
 * GenerationError objects beneath. addGenerationErrors and clear update errorMap, which is the
 * viewer's input, and errorsToProjectMap, the reverse lookup the content provider needs for
 * getParent. Both run under a lock on the viewer, so createPartControl must have run first.
 * Double-clicking an error opens the project editor at the error's element, and the context menu
 * offers the template marker and error details. The toolbar action clears everything, including
 * the workspace's generation markers.
 */
package com.cyderex.ide.ui.views;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.model.mobile.problems.MissingServerMappingException;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.ViewPart;

/**
 * This class implements the "Generation Errors" view.
 * 
 */
public final class GenerationErrorsView extends ViewPart {

	/**
	 * The tree viewer.
	 */
	private TreeViewer viewer;

	/**
	 * Each project can have more generation errors
	 */
	private final Map<IProject, List<GenerationError>> errorMap = Maps
			.newHashMap();

	/**
	 * Reverse of errorMap, filled by addGenerationErrors, so the tree can find an error's project
	 * without searching every list.
	 */
	private final Map<GenerationError, IProject> errorsToProjectMap = Maps
			.newHashMap();

	/**
	 * {@inheritDoc}
	 */
	public void createPartControl(final Composite parent) {
		// Create and configure tree viewer
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new TreeContentProvider());
		viewer.setLabelProvider(new TreeLabelProvider());
		// The map itself is the input; TreeContentProvider recognises the root by identity with
		// errorMap.
		viewer.setInput(errorMap);
		// Level 2 expands each project so its errors show without a click.
		viewer.setAutoExpandLevel(2);
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				handleDoubleClick();
			}
		});
		final IAction jumtpToTemplateAction = new Action("Go to Template") {
			public void run() {
				// The context menu adds this action only when the selection is a GenerationError
				// with a template marker; the null checks still stop it when nothing is selected.
				GenerationError error = (GenerationError) getSelectedTreeElement();
				if (error == null) {
					return;
				}
				
				IMarker marker = error.getTemplateMarker();
				if(marker == null)
					return;
				
				try {
					// The marker's resource is cast to IFile so it can be opened in an editor;
					// IDE.gotoMarker then moves to the marker's recorded position.
					IEditorPart editor = IDE.openEditor(WRUIPlugin.getDefault()
							.getWorkbench().getActiveWorkbenchWindow()
							.getActivePage(), (IFile) marker.getResource());
					IDE.gotoMarker(editor, marker);
				} catch (Throwable e) {
					// Any failure is only logged, not shown to the user.
					Logs.logError(e, "Cannot jump to template",
							WRUIPlugin.getDefault().getBundle());
				}
			}
		};		
		final IAction showDetailsAction = new Action("Show Details") {
			public void run() {
				try {
					showDetails();
				} catch (Exception exception) {
					Logs.logError(exception, WRUIPlugin.getDefault()
							.getBundle());
				}
			}
		};
		MenuManager popupMenuManager = new MenuManager();
		// Rebuilt every time the menu opens because of setRemoveAllWhenShown, so the items always
		// match the current selection; a selected project gets an empty menu.
		IMenuListener listener = new IMenuListener() {
			public void menuAboutToShow(IMenuManager menuMgr) {
				Object obj = getSelectedTreeElement();
				if (!(obj instanceof GenerationError))
					return;
				
				if(((GenerationError)obj).getTemplateMarker() != null) {
					menuMgr.add(jumtpToTemplateAction);
				}
				
				menuMgr.add(showDetailsAction);
			}
		};
		popupMenuManager.addMenuListener(listener);
		popupMenuManager.setRemoveAllWhenShown(true);
		Menu menu = popupMenuManager.createContextMenu(viewer.getTree());
		viewer.getTree().setMenu(menu);
		IActionBars bars = getViewSite().getActionBars();
		// Create toolbar
		IToolBarManager toolBarManager = bars.getToolBarManager();
		final ISharedImages sharedImages = PlatformUI.getWorkbench()
				.getSharedImages();
		IAction clearErrorsAction = new Action("Clear Errors",
				sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE)) {
			public void run() {
				// The question is asked only when there is something to clear; with an empty map
				// the action does nothing.
				if (!MapUtils.isEmpty((Map) viewer.getInput())
						&& MessageDialog
								.openQuestion(parent.getShell(),
										"Confirm Delete",
										"Are you sure you want to delete all logged errors?")) {
					clear();
				}
			}
		};
		toolBarManager.add(clearErrorsAction);
	}

	/**
	 * Shows details for selected element
	 */
	private void showDetails() {
		GenerationError error = (GenerationError) getSelectedTreeElement();
		if (error == null) {
			return;
		}
		// A null cause becomes empty so the contains check below cannot fail.
		String cause = Strings.nullToEmpty(error.getCause());
		// The cause is matched as text: any cause that mentions the MissingServerMappingException
		// class name gets the fixed mapping message instead of the raw cause.
		if (cause.contains(MissingServerMappingException.class.getName())) {
			MessageDialog
					.openError(
							Workbenches.getActiveShell(),
							"Error Details",
							"This project cannot be generated because mapping information is missing.\n"
									+ "Please select the \"Synchronize Domain Model\" command from the Domain Model\n"
									+ "context menu and fix the mapping information.");
		} else {
			ExceptionDialog.openException(Workbenches.getActiveShell(),
					"Error Details", error.getReason(), "", error.getCause(),
					true);
		}
	}

	/**
	 * Finds and locates affected problem element in its editor.
	 */
	@SuppressWarnings("unchecked")
	private void handleDoubleClick() {
		Object selection = getSelectedTreeElement();
		if (selection instanceof GenerationError) {
			final GenerationError error = (GenerationError) selection;
			try {
				// The two functions receive the opened model root, cast to IWebProject, and let
				// the error compute its root XPath and graph editor input path from it.
				MFMultiEditor.gotoOpeningEditor(error.getProjectFile(),
						WebProjectEditor.class.getName(), error.getXPath(),
						new Function<IMFRootElement, String>() {
							public String apply(IMFRootElement input) {
								return error.getRootXPath((IWebProject) input);
							}
						}, new Function<IMFRootElement, String>() {
							public String apply(IMFRootElement input) {
								return error
										.getGraphEditorInputPath((IWebProject) input);
							}
						}, true);
			} catch (PartInitException e) {
				// Both failure types get the same dialog.
				ExceptionDialog.openException(viewer.getTree().getShell(),
						"Locate Problems",
						"Unable to show generation error element", e);
			} catch (CoreException e) {
				ExceptionDialog.openException(viewer.getTree().getShell(),
						"Locate Problems",
						"Unable to show generation error element", e);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setFocus() {
		viewer.getTree().setFocus();
	}

	public void clear() {
		// Same lock as addGenerationErrors, so a clear cannot interleave with an add.
		synchronized (viewer) {
			errorMap.clear();
			errorsToProjectMap.clear();
			// Resetting the input makes the viewer re-read the now empty map.
			viewer.setInput(errorMap);
			
			// Markers are removed from the workspace root down, covering every project, and the
			// template marker cache is emptied with them.
			GenerationErrorMarker.clearErrors(ResourcesPlugin.getWorkspace().getRoot());
		}
	}

	public void addGenerationErrors(IProject project,
			List<GenerationError> errors) {
		// Null or empty lists are ignored, so a project never appears with nothing under it.
		if (errors == null || errors.isEmpty()) {
			return;
		}
		synchronized (viewer) {
			// A project's earlier list is replaced, not merged.
			errorMap.put(project, errors);

			// Every entry in errorMap is registered again, not just the new list.
			for (Map.Entry<IProject, List<GenerationError>> entry : errorMap
					.entrySet()) {
				for (GenerationError error : entry.getValue()) {
					errorsToProjectMap.put(error, entry.getKey());
				}
			}

			// Setting the same map again makes the tree refresh with the new content.
			viewer.setInput(errorMap);
		}
	}

	/**
	 * This class provides the content for the generation errors tree
	 */
	private final class TreeContentProvider implements ITreeContentProvider {
		public void dispose() {
			// Nothing to do
		}

		public Object[] getElements(Object inputElement) {
			// Top-level elements come from the same method, with the input map as the parent.
			return getChildren(inputElement);
		}

		@SuppressWarnings({ "unchecked" })
		public Object[] getChildren(Object parentElement) {
			// Identity check: only the exact map instance set as input yields the project keys.
			if (parentElement == errorMap) {
				return errorMap.keySet().toArray();
			}
			if (parentElement instanceof IProject) {
				List<GenerationError> errors = errorMap
						.get(parentElement);
				// A project with no list yields no children instead of failing.
				return errors != null ? errors.toArray()
						: ArrayUtils.EMPTY_OBJECT_ARRAY;
			}
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		}

		public Object getParent(Object element) {
			if (element instanceof IProject) {
				return null;
			} else if (element instanceof GenerationError) {
				// Looked up in errorsToProjectMap; an error not registered there has no parent.
				return errorsToProjectMap.get(element);
			}
			return null;
		}

		public boolean hasChildren(Object element) {
			// Builds the full child array just to test emptiness; an error always falls through to
			// the empty array, so errors are leaves.
			if (getChildren(element).length > 0) {
				return true;
			} else {
				return false;
			}
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		}

	}

	/**
	 * This class provides the labels for the generation errors tree. The
	 * labels for projects are retrieved using WorkbenchLabelProvider, those
	 * for errors come from the errors themselves.
	 */
	private static final class TreeLabelProvider extends LabelProvider {

		/**
		 * A wrapped label provider.
		 */
		private final ILabelProvider wbLabelProvider = WorkbenchLabelProvider
				.getDecoratingWorkbenchLabelProvider();

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Image getImage(Object element) {
			// Projects use the workbench's decorating provider, while errors supply their own
			// image.
			if (element instanceof IProject) {
				return wbLabelProvider.getImage(element);
			} else if (element instanceof GenerationError) {
				return ((GenerationError) element).getImage();
			}
			return super.getImage(element);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getText(Object element) {
			if (element instanceof IProject) {
				return wbLabelProvider.getText(element);
			} else if (element instanceof GenerationError) {
				return ((GenerationError) element).getText();
			}
			return super.getText(element);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void dispose() {
			// The wrapped provider is disposed together with this one.
			wbLabelProvider.dispose();
			super.dispose();
		}

	}

	private Object getSelectedTreeElement() {
		ISelection sel = viewer.getSelection();
		if (sel instanceof IStructuredSelection) {
			// Only the first selected element is used, even though the tree allows multiple
			// selection.
			return ((IStructuredSelection) sel).getFirstElement();
		}
		return null;
	}

}
