/*
 * Shows and edits one web breakpoint in a property page. createContents builds a read-only summary
 * of the element and type, an Enabled check box set from the breakpoint, and a tree with the
 * breakpoint's model file at its root and a chain of path elements below it. performOk writes the
 * check box state back to the breakpoint. Every breakpoint read goes through a cast of the page
 * element, so the page must be opened on a WebBreakpoint. The presentation field supplies all
 * labels, images and path elements.
 */
package com.cyderex.ide.debug.ui.propertypages;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.debug.core.model.WebBreakpoint;
import com.cyderex.ide.debug.ui.adapters.IWebDebugModelPresentation;
import com.cyderex.ide.debug.ui.adapters.WebDebugAdapterProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Property page for configuring web breakpoint properties.
 */
public final class WebBreakpointPropertyPage extends PropertyPage {

	private Button fEnabledButton;

	/**
	 * Fetched once when the page is constructed and shared by createContents, getElementText and
	 * the tree building.
	 */
	private final IWebDebugModelPresentation fWebDebugModelPresentation = WebDebugAdapterProvider
			.getWebDebugModelPresentation();

	/**
	 * Get the WebBreakpoint represented by this property page (input element).
	 * 
	 * @return the WebBreakpoint represented by this property page
	 */
	private WebBreakpoint getBreakpoint() {
		// Throws ClassCastException if the page was opened on anything other than a WebBreakpoint.
		return (WebBreakpoint) getElement();
	}

	/**
	 * Overrides method in PreferencePage.
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {
		// set the breakpoint's enabled state
		IWorkspaceRunnable wr = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
				// fEnabledButton is only assigned in createContents, so this relies on the
				// contents having been created before OK is pressed.
				getBreakpoint().setEnabled(fEnabledButton.getSelection());
			}
		};
		try {
			// Runs with no scheduling rule, no flags and no progress monitor; IWorkspace.run
			// batches any resource change notifications made by setEnabled into one.
			ResourcesPlugin.getWorkspace().run(wr, null, 0, null);			
		} catch (CoreException e) {
			// A failure is only logged; the page still closes normally because super.performOk is
			// returned regardless.
			Logs.logError(e, null, null);
		}
		return super.performOk();
	}

	/**
	 * Overrides method in PreferencePage
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents(Composite parent) {
		// Without Default and Apply buttons, the enabled state is written back only when OK is
		// pressed.
		noDefaultAndApplyButton();

		setTitle("Web Breakpoint");
		
		Composite mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setFont(mainComposite.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(mainComposite);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 5).margins(0, 0).applyTo(mainComposite);
				
		Composite genericPanel = new Composite(mainComposite, SWT.NONE);
		genericPanel.setFont(genericPanel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(genericPanel);
		// Two columns so that each caption label sits beside its value label.
		GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(8, 5).margins(0, 0).applyTo(genericPanel);
		
		Label lbl = new Label(genericPanel, SWT.NONE);
		lbl.setFont(parent.getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).applyTo(lbl);
		lbl.setText("Element:");
		
		Label elementLabel = new Label(genericPanel, SWT.NONE);
		elementLabel.setFont(parent.getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).applyTo(elementLabel);
		elementLabel.setText(getElementText());
		
		Label typeTitle = new Label(genericPanel, SWT.NONE);
		typeTitle.setFont(parent.getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).applyTo(typeTitle);
		typeTitle.setText("Type:");
		
		Label typeLabel = new Label(genericPanel, SWT.NONE);
		typeLabel.setFont(parent.getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).applyTo(typeLabel);
		typeLabel.setText(getTypeText());
		
		
		// An empty label with a 35 pixel height hint acts only as vertical spacing before the
		// check box.
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).hint(-1, 35).applyTo(new Label(mainComposite, SWT.NONE));
		
		fEnabledButton = new Button(mainComposite, SWT.CHECK);
		fEnabledButton.setFont(parent.getFont());
		fEnabledButton.setText("&Enabled");
		try {
			// If isEnabled throws, the box keeps its default unchecked state.
			fEnabledButton.setSelection(getBreakpoint().isEnabled());
		} catch (CoreException e) {
			Logs.logError(e, null, null);
		}
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(fEnabledButton);
		
		Tree tree = new Tree(mainComposite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		tree.setFont(parent.getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(tree);
		

		IFile modelFile = null;
		// Any Throwable leaves modelFile null, which skips the whole tree and leaves it empty.
		try {
			modelFile = getBreakpoint().getModelFile();
		} catch (Throwable e) {
			// Ignored: without a model file the tree stays empty
		}
		if (modelFile != null){
			// Tree item for the model file node
			TreeItem oldTreeItem = new TreeItem(tree, SWT.NONE);
			oldTreeItem.setExpanded(true);
			oldTreeItem.setImage(fWebDebugModelPresentation.getImage(modelFile));
			oldTreeItem.setText(fWebDebugModelPresentation.getText(modelFile));
			
			// Each path element becomes a child of the previous item, giving a single chain; for
			// path elements A and B the tree is file, A, B, and oldTreeItem ends on B.
			Iterable<Object> pathElements = fWebDebugModelPresentation.getPathElements(getBreakpoint());
			for (Object obj : pathElements) {
				TreeItem treeItem = new TreeItem(oldTreeItem, SWT.NONE);
				oldTreeItem.setExpanded(true);
				oldTreeItem = treeItem;
				treeItem.setExpanded(true);
				treeItem.setImage(fWebDebugModelPresentation.getImage(obj));
				treeItem.setText(fWebDebugModelPresentation.getText(obj));
			}
			
			if (oldTreeItem != null){
				// Selects the deepest item, or the model file node when there are no path
				// elements.
				tree.select(oldTreeItem);
			}

			
		}
		setValid(true);
		return mainComposite;
	}
	
	private String getTypeText() {
		try {
			// A null description shows as an empty string; only an exception, including a null
			// group, yields "Unknown".
			return Strings.nullToEmpty(getBreakpoint().getGroup().getDescription());
		} catch (Throwable e) {
			Logs.logError(e, null, null);
		}
		return "Unknown";
	}

	private String getElementText() {
		String text = null;
		try {
			text = fWebDebugModelPresentation.getElementText(getBreakpoint());
		} catch (Throwable e) {
			Logs.logError(e, null, null);
		}
		// Both a null result and a caught exception fall through to "Unknown".
		if (text == null){
			return "Unknown";
		}
		
		return text;
	}

	
}
