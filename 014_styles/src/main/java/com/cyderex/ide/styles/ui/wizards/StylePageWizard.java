/*
 * Creates a style page file through two pages, a target page and a page-type page, which share one
 * string-keyed map as their context. The constructor may store the "type" key, and addPages stores
 * the "selection" key before building the pages. Both pages receive the same map instance. On
 * finish the target page creates the file, which is then selected in the active part and opened in
 * an editor.
 */
package com.cyderex.ide.styles.ui.wizards;

import com.google.common.collect.Maps;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.core.IStylePage;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public class StylePageWizard extends BasicNewResourceWizard implements INewWizard {
	private WizardStylePageTypePage pageTypePage;
	private WizardStylePageTargetPage chooseStylePage;

	/**
	 * Written here under two keys: "type" (an IStylePage.Type) and "selection" (an
	 * IStructuredSelection). Values are stored as Object, so readers must cast them.
	 */
	private Map<String, Object> wizardContext = Maps.newHashMap();

	/**
	 * Create a new wizard.
	 */
	public StylePageWizard() {
		this(null);
	}

	/**
	 * Create a new wizard.
	 */

	public StylePageWizard(IStylePage.Type pageType) {
		// A null type leaves the key absent instead of mapping it to null.
		if (pageType != null) {
			wizardContext.put("type", pageType);
		}

	}

	@Override
	protected void initializeDefaultPageImageDescriptor() {
		setDefaultPageImageDescriptor(StylesImages.getDescriptor(StylesImages.Key.ADD_TEMPLATE_WIZBAN));
	}

	@Override
	public void addPages() {
		// The selection is available here because init runs before addPages.
		wizardContext.put("selection", this.getSelection());

		chooseStylePage = new WizardStylePageTargetPage(WizardStylePageTargetPage.class.getName(), wizardContext);
		pageTypePage = new WizardStylePageTypePage(WizardStylePageTypePage.class.getName(), wizardContext);

		addPage(chooseStylePage);
		addPage(pageTypePage);
	}

	@Override
	public boolean performFinish() {
		// A null result means no file was created; finish returns false and the dialog stays open.
		IFile newFile = chooseStylePage.createNewFile();
		if (newFile != null) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window.getActivePage();
			IWorkbenchPart focusPart = page.getActivePart();
			if (focusPart instanceof ISetSelectionTarget) {
				ISelection selection = new StructuredSelection(newFile);
				((ISetSelectionTarget) focusPart).selectReveal(selection);
			}
			try {
				IDE.openEditor(page, newFile, true);
			} catch (PartInitException e) {

			}

			return true;
		}

		return false;

	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// super.init stores the selection that addPages puts into the context map.
		super.init(workbench, selection);
		setWindowTitle("New Style Page");
		setNeedsProgressMonitor(true);
	}
}
