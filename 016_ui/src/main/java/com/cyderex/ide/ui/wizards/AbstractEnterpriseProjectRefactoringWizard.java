/*
 * Base class for enterprise-project refactoring wizards. init stores the workbench and the
 * selected elements, then calls notifyInitDone under a busy indicator, so subclasses can read
 * getSelectedElements there. addPages lets the subclass add its pages and marks the wizard useless
 * if none were added. performFinish releases the two kinds of moving-element pages before it hands
 * off to doPerformFinish.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.wizards.MFWizard;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbench;

abstract public class AbstractEnterpriseProjectRefactoringWizard extends MFWizard implements IEnterpriseProjectRefactoringWizard {

	private final List<IMFElement> fSelectedElements = Lists.newArrayList();
	private IWorkbench fWorkbench;
	/**
	 * Stays false until addPages has run. It becomes true only when the subclass added no pages.
	 */
	private boolean isUseless = false;

	public final void addPages() {
		doAddPages();
		isUseless = getPageCount() > 0 ? false : true;
	}

	protected abstract void doAddPages();

	public final void init(IWorkbench workbench, IStructuredSelection selection) {
		// The field is set before the null check, so a null workbench is stored first and then
		// NullPointerException is thrown.
		this.fWorkbench = workbench;
		Preconditions.checkNotNull(workbench);
		Preconditions.checkNotNull(selection);
		Iterator<?> selectionElements = selection.iterator();
		while (selectionElements.hasNext()) {
			// Each selected item is cast to IMFElement, and a mismatch throws ClassCastException.
			// Calling init again adds to the list rather than replacing it.
			fSelectedElements.add((IMFElement) selectionElements.next()); 
		}
		// showWhile runs the task on the calling thread with a busy cursor. Errors are logged, so
		// init still returns normally.
		BusyIndicator.showWhile(workbench.getDisplay(), new Runnable() {
			public void run() {
				try {
					notifyInitDone();
				} catch (Throwable e) {
					Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				}
			}
		});
	}
	
	protected abstract void notifyInitDone(); 

	protected final IWorkbench getWorkbench() {
		return fWorkbench;
	}
	
	protected final List<IMFElement> getSelectedElements() {
		// Subclasses get a read-only view that still shows any later additions.
		return Collections.unmodifiableList(fSelectedElements);
	}
	
	public final boolean isUseless() {
		return isUseless;
	}

	public final boolean performFinish() {
		long startTime = System.currentTimeMillis();
		if (WebToEnterpriseImportProjectWizardContext.DEBUG) {
			System.err.println(getClass().getSimpleName() + " started");
		}
		try {
			for (IWizardPage page : getPages()) {
				// Only these two page types get release before the subclass's finish logic runs.
				if (page instanceof ShowOtherRequiredMovingElementsWizardPage) {
					((ShowOtherRequiredMovingElementsWizardPage) page).release();
				} else if (page instanceof ShowBrokenReferencesPromotingElementsWizardPage) {
					((ShowBrokenReferencesPromotingElementsWizardPage)page).release();
				} 
			}
			return doPerformFinish();
		} finally {
			// Because this is in finally, the elapsed time in milliseconds is printed even when
			// release or doPerformFinish throws.
			if (WebToEnterpriseImportProjectWizardContext.DEBUG) {
				System.err.println(getClass().getSimpleName()+ " finished in "+(System.currentTimeMillis() - startTime));
			}
		}
	}

	protected abstract boolean doPerformFinish();
}
