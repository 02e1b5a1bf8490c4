/*
 * Adds a browse link to a combo property so the user can pick one model element from a list.
 * setElements supplies the list and the current name, and must be called before the link is
 * clicked. The dialog preselects the element whose @name matches that name. On OK, the chosen
 * element's @name goes to the property section as a change labelled "Change <label>".
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class DBElementPropertyItem extends ComboPropertyItem {
	private List<? extends IMFElement> elems;
	private String elemName;
	
	public DBElementPropertyItem(String id, String labelText,
			int externalEditorsCount) {
		super(id, labelText, externalEditorsCount);
	}

	public DBElementPropertyItem(String id, String labelText,
			int externalEditorsCount, boolean acceptEmptyCurrentValue) {
		super(id, labelText, externalEditorsCount, acceptEmptyCurrentValue);
	}

	protected final ImageHyperlink createImageHyperlink(final Composite parent,
			final MFPropertySection propSection, int index) {
		// Only external editor slot 0 gets a link; every other index returns null and shows no
		// editor.
		if (index == 0) {
			final ImageHyperlink editLink = createBrowseHyperlink(parent,
					propSection);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					ListSelectionDialog selDialog = new ListSelectionDialog(
							parent.getShell(), elems, true);
					selDialog.setLabelProvider(new LabelProvider() {
						/**
						 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
						 */
						public Image getImage(Object element) {
							return WebMLElementLabelProvider.INSTANCE
									.getImage(element);
						}

						/**
						 * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
						 */
						public String getText(Object element) {
							// Tables are labelled by their @name attribute alone, while every
							// other element falls back to the shared label provider for text.
							if (element instanceof ITable) {
								return ((ITable) element).valueOf("@name");
							} else {
								return WebMLElementLabelProvider.INSTANCE
										.getText(element);
							}
						}
					});

					selDialog.setTitle(getLabelText() + " Selection");
					selDialog.setDescription("Choose a "
							+ StringUtils.uncapitalize(getLabelText()));
					selDialog.setInitialSelections(getInitialSelection());
					if (selDialog.open() == IDialogConstants.OK_ID) {
						// Only the first result is used even though the dialog is built with a
						// list of many elements.
						IMFElement element = (IMFElement) selDialog
								.getFirstResult();
						// A null first result means nothing was chosen, so the property is left
						// unchanged.
						if (element != null) {
							propSection.valueChanged(id, element
									.valueOf("@name"), "Change "
									+ getLabelText());
						}
					}
				}
			});
			return editLink;
		} else {
			return null;
		}
	}

	public void setElements(List<? extends IMFElement> elems, String elemName) {
		this.elems = elems;
		this.elemName = elemName;
	}

	private Object[] getInitialSelection() {
		if (elems != null) {
			for (Iterator iterator = elems.iterator(); iterator.hasNext();) {
				IMFElement elem = (IMFElement) iterator.next();
				String name = elem.valueOf("@name");
				if (name.equals(elemName)) {
					return new Object[]{elem};
				}
			}
		}
		return ArrayUtils.EMPTY_OBJECT_ARRAY;
	}

}
