/*
 * Shows the components model as an Eclipse tree view whose root input is the ComponentsCore
 * singleton; projects expand into validation rules, and each validation element expands into
 * whatever its select("*") query returns. The view subscribes to model changes when its control is
 * built and unsubscribes in dispose. Model events and the toolbar refresh action both trigger a
 * full refresh. Double-clicking a validation element opens its ValidationRule.xml in the rule
 * editor and moves to a marker for that element.
 */
package com.cyderex.ide.components.ui.views;

import com.google.common.collect.Iterables;
import com.cyderex.base.Objects2;
import com.cyderex.eclipse.core.runtime.Logs;
import com.cyderex.eclipse.osgi.Bundles;
import com.cyderex.eclipse.ui.Workbenches;
import com.cyderex.eclipse.ui.editors.EditorInputs;
import com.cyderex.eclipse.ui.editors.Editors;
import com.cyderex.eclipse.ui.graphics.CommonImage;
import com.cyderex.eclipse.ui.viewers.AbstractTreeContentProvider;
import com.cyderex.eclipse.ui.viewers.Selections;
import com.cyderex.eclipse.ui.widgets.Displays;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsModelChangedEvent;
import com.cyderex.ide.components.core.IComponentsModelChangedListener;
import com.cyderex.ide.components.core.IComponentsProject;
import com.cyderex.ide.components.core.model.validation.IValidationElement;
import com.cyderex.ide.components.ui.ComponentsUI;
import com.cyderex.ide.components.ui.editors.validation.ValidationRuleEditor;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.ViewPart;

public final class ComponentsView extends ViewPart implements IComponentsModelChangedListener {
	private TreeViewer viewer;

	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.MULTI);
		viewer.setContentProvider(TreeContentProvider.INSTANCE);
		viewer.setLabelProvider(ComponentsViewers.LABEL_PROVIDER);
		viewer.setInput(ComponentsCore.getDefault());
		IToolBarManager mgr = getViewSite().getActionBars().getToolBarManager();
		mgr.add(new RefreshAction());
		// Registration happens only after the viewer and its input exist, so a model event can
		// never refresh a null viewer; dispose undoes it.
		ComponentsCore.getDefault().addModelChangedListener(this);
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// A selection that is not a validation element leaves validationElem null, and the
				// double-click does nothing.
				IValidationElement validationElem = Objects2.as(
						Selections.getSingleElement(event.getSelection()), IValidationElement.class);
				if (validationElem!=null) {
					Object o = null;
					// The workspace folder takes precedence over the bundle entry; if the rule has
					// neither, o stays null and no editor opens.
					if (validationElem.getValidationRule().getWorkspaceFolder()!=null) {
						o = new FileEditorInput(validationElem.getValidationRule().getWorkspaceFolder().getFile("ValidationRule.xml")); //$NON-NLS-1$
					} else if (validationElem.getValidationRule().getBundleEntry()!=null) {
						o = EditorInputs.bundleEntryStorageEditorInput(validationElem.getValidationRule().getBundleEntry().append(new Path("ValidationRule.xml"))); //$NON-NLS-1$
					}			
					if (o!=null) {
						try {
							IEditorPart editor = Workbenches.getActivePage().openEditor((IEditorInput) o, Editors
									.getId(ValidationRuleEditor.class), true);
							// Editors that do not implement IGotoMarker still open, just without
							// being positioned on the element.
							if (editor instanceof IGotoMarker) {
								try {
									((IGotoMarker)editor).gotoMarker(ComponentsCore.getDefault().newGotoMarker(validationElem));
								} catch (CoreException e) {
									Logs.logError(e, null, ComponentsUI.getDefault().getBundle());
								}
							}
						} catch (PartInitException e) {
			                Logs.logError(e, null, Bundles.getDeclaringBundle(getClass()));
						}
					}
				}
			}
		});
	}	
	    
    public void setFocus() {
        viewer.getTree().setFocus();
    }
    
	@Override
	public void componentsModelChanged(ComponentsModelChangedEvent event) {
		// Model events may come from a non-UI thread, so the refresh is posted to the display
		// thread, where SWT widgets must be accessed; refresh(true) also updates the labels of
		// existing items.
		Displays.getDisplay().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				viewer.refresh(true);
			}
		});
	}	
	
	@Override
	public void dispose() {
		ComponentsCore.getDefault().removeModelChangedListener(this);
		super.dispose();
	}
	
	private static final class TreeContentProvider extends
	AbstractTreeContentProvider {
/**
 * One stateless instance serves every viewer, because the provider keeps no fields and derives
 * children purely from the element's type.
 */
private static ITreeContentProvider INSTANCE = new TreeContentProvider();

/**
 * Always returning null means the tree can only be navigated downward from the root; parent
 * lookups yield nothing.
 */
public Object getParent(Object element) {
		return null;
}

/**
 * Children are chosen by runtime type: core to projects, project to rules, validation element to
 * its selected children; any other object gets an empty array and therefore shows no children.
 */
public Object[] getChildren(Object parentElement) {
	if (parentElement instanceof ComponentsCore) {
		return Iterables.toArray(((ComponentsCore)parentElement).getAllProjects(), Object.class);
	} else if (parentElement instanceof IComponentsProject) {
		return Iterables.toArray(((IComponentsProject)parentElement).getValidationRules(), Object.class);
	} else if (parentElement instanceof IValidationElement) {
		return ((IValidationElement)parentElement).select("*").toArray();
	} else {
		return new Object[0];
	}
}
}
	
	/**
	 * Non-static so that run can reach the enclosing view's viewer field.
	 */
	private final class RefreshAction extends Action {
		
		public RefreshAction() {
		    super("Refresh", CommonImage.REFRESH_TOOL //$NON-NLS-1$
		            .getDescriptor());
		}
		
		public void run() {
			viewer.refresh(true);
        }
	}
}
