/*
 * Shows a read-only table of the model elements whose ids are passed in, each with the chain of
 * containers it sits in. The constructor does the loading: it reads the project's Model.wr model,
 * looks up each id, keeps the hits that are web elements sorted case-insensitively by label, and
 * logs the misses. If loading fails, the failure is logged and the list stays empty. createControl
 * shows the list in an Element and Location table, and release empties both the list and the
 * table. The page is complete from construction, so it never blocks the wizard.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.AbstractMFIdProvider;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLCaseInsensitiveLabelComparator;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Lists the elements that move together with the selected ones (promoted to or demoted from the
 * enterprise project) because the selected ones use them: each element with its place in the model.
 */
final class ShowOtherRequiredMovingElementsWizardPage extends WizardPage {

	/**
	 * The ids to show, wrapped read-only; a null set is refused at once with a
	 * NullPointerException from checkNotNull.
	 */
	private final Set<String> fElementIds;

	/** The elements found in the project's model, sorted by label; empty once released. */
	private List<IWebMLElement> fElements = Collections.emptyList();

	private TableViewer fViewer;

	public ShowOtherRequiredMovingElementsWizardPage(String title, String message, Set<String> elementIds,
			IProject project) {
		super(title, null, null);
		setTitle(title);
		setMessage(message);
		setPageComplete(true);
		fElementIds = Collections.unmodifiableSet(Preconditions.checkNotNull(elementIds));
		try {
			// The model is read from the file Model.wr at the root of the given project.
			IWebProject webProject = (IWebProject) MFUIPlugin.getDefault().createModel(project.getFile("Model.wr"),
					"webml", false, null);
			((AbstractMFIdProvider) webProject.getIdProvider()).removeListeners();
			List<IWebMLElement> elements = Lists.newArrayList();
			for (String id : fElementIds) {
				IMFElement element = webProject.getElementById(id);
				// An id that resolves to nothing, or to an element that is not a web element, is
				// logged and left out, so the table can have fewer rows than there are ids.
				if (element instanceof IWebMLElement) {
					elements.add((IWebMLElement) element);
				} else {
					Logs.logError("Null element for id " + id);
				}
			}
			Collections.sort(elements, WebMLCaseInsensitiveLabelComparator.INSTANCE);
			// The field is assigned only after the whole list is built and sorted, so a failure
			// midway keeps the empty default instead of a partial list.
			fElements = elements;
		} catch (Throwable e) {
			// Throwable is caught, so even a model that cannot be read still yields a page, with
			// an empty table.
			Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	public void createControl(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setFont(parent.getFont());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
		GridLayoutFactory.swtDefaults().applyTo(panel);
		fViewer = new TableViewer(panel, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		Table table = fViewer.getTable();
		GridDataFactory.fillDefaults().grab(true, true).applyTo(table);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		String[] columns = { "Element", "Location" };
		for (String column : columns) {
			TableColumn tableColumn = new TableColumn(table, SWT.LEFT);
			tableColumn.setText(column);
			tableColumn.setWidth(250);
		}
		fViewer.setContentProvider(ArrayContentProvider.getInstance());
		fViewer.setLabelProvider(new ElementsLabelProvider());
		// The input is whatever list exists now; if release has already run, this is the empty
		// list.
		fViewer.setInput(fElements);
		setControl(panel);
	}

	/** Drops the loaded model and empties the list. */
	public void release() {
		fElements = Collections.emptyList();
		// The table is absent until createControl runs and is disposed along with the wizard; the
		// check avoids touching it in either state.
		if (fViewer != null && !fViewer.getTable().isDisposed()) {
			fViewer.setInput(fElements);
		}
	}

	/**
	 * Column 0 gets the element's icon and label, and column 1 the location text built from its
	 * containers.
	 */
	private static final class ElementsLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return columnIndex == 0 ? WebMLElementLabelProvider.INSTANCE.getImage(element) : null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (columnIndex == 0) {
				return WebMLElementLabelProvider.INSTANCE.getText(element);
			}
			// The containers up to the web model, e.g. "Page/Area/Site View".
			StringBuilder sb = new StringBuilder();
			IMFElement parent = ((IMFElement) element).getParentElement();
			// Walks up to, but not including, the IWebModel; a chain that has no IWebModel stops
			// where the parent is null.
			while (parent != null && !(parent instanceof IWebModel)) {
				// IViewComponents and IOperations containers are skipped and the nearest container
				// comes first. Parents Components, P, A, S, WebModel give "P/A/S" from their
				// labels.
				if (!(parent instanceof IViewComponents || parent instanceof IOperations)) {
					if (sb.length() > 0) {
						sb.append("/");
					}
					sb.append(WebMLElementLabelProvider.INSTANCE.getText(parent));
				}
				parent = parent.getParentElement();
			}
			return sb.toString();
		}
	}
}
