package com.cyderex.ide.ui.propagation;

import com.cyderex.ide.ui.editors.WebProjectEditor;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.MessagePage;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.PageBookView;

/**
 * The propagation view: for each Web Project editor a PropagationViewPage, which shows the link
 * sequences and propagations of the page selected in that editor. Other editors get a message page.
 */
public class PropagationView extends PageBookView implements ISelectionListener {

	public static final String VIEW_ID = PropagationView.class.getName();

	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		getSite().getPage().addSelectionListener(this);
	}

	public void dispose() {
		getSite().getPage().removeSelectionListener(this);
		super.dispose();
	}

	protected IPage createDefaultPage(PageBook book) {
		MessagePage page = new MessagePage();
		initPage(page);
		page.createControl(book);
		page.setMessage("Propagations are available for the pages of a web project editor.");
		return page;
	}

	protected PageRec doCreatePage(IWorkbenchPart part) {
		if (!(part instanceof WebProjectEditor))
			return null;

		PropagationViewPage page = new PropagationViewPage((WebProjectEditor) part);
		initPage(page);
		page.createControl(getPageBook());
		// the page selected in the editor before the view was shown
		ISelection selection = part.getSite().getSelectionProvider().getSelection();
		if (selection instanceof IStructuredSelection)
			page.updateSelectedElements((IStructuredSelection) selection);
		return new PageRec(part, page);
	}

	protected void doDestroyPage(IWorkbenchPart part, PageRec pageRecord) {
		pageRecord.page.dispose();
		pageRecord.dispose();
	}

	protected IWorkbenchPart getBootstrapPart() {
		IWorkbenchPage page = getSite().getPage();
		return page == null ? null : page.getActiveEditor();
	}

	protected boolean isImportant(IWorkbenchPart part) {
		return part instanceof IEditorPart;
	}

	/**
	 * Hands the selection of the editor shown by the view on to its page.
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if (part == getCurrentContributingPart() && getCurrentPage() instanceof PropagationViewPage
				&& selection instanceof IStructuredSelection)
			((PropagationViewPage) getCurrentPage()).updateSelectedElements((IStructuredSelection) selection);
	}
}
