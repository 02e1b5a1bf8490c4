/*
 * Shows an attribute that holds a space-separated list of element ids as a read-only text of
 * labels, and lets the user reorder the referenced elements in a dialog opened from the first
 * hyperlink. refresh splits the attribute, and refreshText turns each id into a label, or into
 * ?id? when isValidElement rejects the resolved element, joining the parts with '|'. The link
 * handler lists the referenced elements that are available, in attribute order, then appends the
 * remaining available ones. It shows them in an OrderSelectionDialog and writes the chosen id
 * order back through the property section only when the result differs from the referenced list.
 * Subclasses decide validity and may override the available elements, the label provider, the
 * dialog option and the empty case.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.CommonUIPlugin;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.OrderSelectionDialog;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public abstract class AbstractOrderPropertyItem extends AbstractMFPropertyItem {

	protected final String attrName;

	protected final String titleDialog;

	protected final String baseXPath;

	protected String descriptionDialog;

	public AbstractOrderPropertyItem(String attrName, String labelText, String titleDialog, String baseXPath,
			int externalEditorsCount) {
		super(labelText, externalEditorsCount);
		this.attrName = attrName;
		this.titleDialog = titleDialog;
		this.baseXPath = baseXPath;
	}

	protected Collection<? extends IMFElement> getAvailableElements(IMFElement element) {
		return element.selectElements(baseXPath);
	}

	public void refresh(List<IMFElement> models, IMFElement element, IMFElement commonParent, Object data) {
		// A null element yields no ids, so the text becomes empty and the item is disabled.
		// StringUtils.split drops empty tokens, so "a  b" gives [a, b].
		String[] idRefs = element != null ? StringUtils.split(element.valueOf('@' + attrName), ' ') : new String[0];
		refreshText(element, idRefs);
		setEnabled(element != null);
	}

	protected final void refreshText(IMFElement element, String[] idRefs) {
		List<String> elements = new ArrayList<String>();
		for (String idRef : idRefs) {
			// element is non-null whenever idRefs is non-empty, because refresh passes an empty
			// array for a null element. Example: ids [a1, x9] where only a1 is valid give
			// "LabelOfA1|?x9?".
			IMFElement elem = element.getElementById(idRef);
			if (isValidElement(elem)) {
				elements.add(getElementLabelProvider().getText(elem));
			} else {
				elements.add('?' + idRef + '?');
			}
		}
		String str = StringUtils.join(elements.iterator(), '|');
		// Abbreviation is applied only for a positive width; otherwise the full joined text is
		// shown.
		if (WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0) {
			str = StringUtils.abbreviate(str, WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
		}
		((Text) ctrl).setText(str);
	}

	public abstract boolean isValidElement(IMFElement element);

	protected boolean enableAlphabeticOrderButton() {
		return false;
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent,
		final MFPropertySection propSection, int index) {
		// Only hyperlink slot 0 gets the sort link; every other slot gets no link.
		if (index != 0)
			return null;
		final ImageHyperlink editLink = createSortHyperlink(parent, propSection);
		editLink.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				try {
					IWebMLElement element = (IWebMLElement) propSection.getSingleModel();
					if (element == null) {
						return;
					}
					String attrValue = element.valueOf('@' + attrName);
					Collection<? extends IMFElement> availableElements = getAvailableElements(element);
					// Sorted available elements in specified order
					List<IMFElement> oldList = new ArrayList<IMFElement>();
					List<IMFElement> fullOldList = new ArrayList<IMFElement>();
					// oldList keeps the referenced elements found among the available ones, in
					// attribute order and without duplicates, and fullOldList adds the
					// unreferenced available ones after them. Example: attribute "b a z" with
					// available [a, b, c] gives oldList [b, a] and fullOldList [b, a, c]; z is
					// dropped because it is not available.
					if (!attrValue.equals("")) {
						for (String idRef : StringUtils.split(attrValue, " ")) {
							IMFElement current = null;
							for (IMFElement availableElement : availableElements) {
								if (availableElement.valueOf("@id").equals(idRef)) {
									current = availableElement;
									break;
								}
							}
							if (current != null && !fullOldList.contains(current)) {
								fullOldList.add(current);
								oldList.add(current);
							}
						}
						// Add remaining available elements
						for (IMFElement elem : availableElements) {
							if (!fullOldList.contains(elem)) {
								fullOldList.add(elem);
							}
						}
					} else {
						fullOldList.addAll(availableElements);
					}
					// With nothing to order, the dialog is skipped and the overridable hook runs
					// instead; by default the hook does nothing.
					if (fullOldList.isEmpty()) {
						manageNoElementsToOrder();
						return;
					}
					final OrderSelectionDialog selDialog = new OrderSelectionDialog(titleDialog, editLink
							.getShell(), fullOldList, enableAlphabeticOrderButton(),
							getElementLabelProvider());
					if (descriptionDialog != null) {
						selDialog.setDescription(descriptionDialog);
					}

					selDialog.setHelpId("com.cyderex.ide.ui.OrderSelectionDialog");
					// The settings key uses the runtime subclass name, so each concrete item keeps
					// its own saved dialog size and location.
					IDialogSettings selDialogSettings = //
					Dialogs.getDialogSettings(CommonUIPlugin.getDefault(), AbstractOrderPropertyItem.this.getClass()
							+ ".DialogSettings");
					selDialog.setDialogBoundsSettings(selDialogSettings, Dialog.DIALOG_PERSISTSIZE
							| Dialog.DIALOG_PERSISTLOCATION);
					if (selDialog.open() == Dialog.OK) {
						List<?> newList = Arrays.asList(selDialog.getResult());
						// The result is compared with oldList, not fullOldList. If the result also
						// holds elements that were not referenced, it differs, and their ids are
						// written too. Example: [b, a, c] against [b, a] writes "b a c".
						if (!newList.equals(oldList)) {
							String[] names = new String[newList.size()];
							for (int i = 0; i < newList.size(); i++) {
								names[i] = ((IMFElement) newList.get(i)).valueOf("@id");
							}
							String value = StringUtils.join(names, " ");
							propSection.valueChanged(attrName, value, "Change " + getLabelText());
						}
					}
				} catch (Throwable exception) {
					// Every failure in the handler is logged here instead of escaping into the SWT
					// event loop.
					Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
				}
			}
		});
		return editLink;
	}

	protected IMFElementLabelProvider getElementLabelProvider() {
		return WebMLElementLabelProvider.INSTANCE;
	}

	protected void manageNoElementsToOrder() {
	}

	/**
	 * @param descriptionDialog
	 *            the descriptionDialog to set
	 */
	protected final void setDescriptionDialog(String descriptionDialog) {
		this.descriptionDialog = descriptionDialog;
	}

	@Override
	protected Control createPropertyControl(Composite parent, MFPropertySection propSection) {
		// refreshText casts ctrl to Text, so this control must stay a Text.
		return propSection.getWidgetFactory().createText(parent, "");
	}

	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// The requested state is ignored and false is always passed, so the text is never editable
		// and the order changes only through the dialog.
		super.setEnabledCtrl(false);
	}
}
