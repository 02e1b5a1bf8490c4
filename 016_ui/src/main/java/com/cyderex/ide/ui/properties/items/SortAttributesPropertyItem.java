/*
 * Shows and edits the sort attributes of a model element, which are stored as its child elements.
 * A read-only text field lists each child's referenced attribute label, adds "[desc]" for
 * descending order and joins the entries with '|'. A sort hyperlink opens a selection dialog. The
 * dialog lists the current sort entries first, then the remaining valid attributes in label order.
 * When the confirmed choice differs from the list before editing, an
 * UpdateSortAttributesPropertyCommand is submitted through the property section. The element name,
 * attribute name and two expressions given to the constructor drive both the display and the
 * dialog.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IMFSpecialBehavior;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.commands.units.UpdateSortAttributesPropertyCommand;
import com.cyderex.ide.ui.dialogs.SortAttributeInfo;
import com.cyderex.ide.ui.dialogs.SortAttributesSelectionDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class SortAttributesPropertyItem extends AbstractMFPropertyItem {

	/**
	 * Selector passed to selectElements to find the child elements that each hold one sort entry;
	 * the text display, the dialog and the update command all use it.
	 */
	private final String elemName;

	/**
	 * Name of the attribute on each child element that holds the attribute reference; it is read
	 * as '@' + attrName.
	 */
	private final String attrName;

	/**
	 * Expression placed inside "id(...)" to find the domain class whose attributes can be sorted;
	 * it is also passed to UnitHelper to compute the valid references.
	 */
	private final String classIdExpr;

	/**
	 * Optional expression evaluated on the model to narrow the valid attributes; when it is null
	 * or empty, an empty string is passed instead.
	 */
	private final String attributeIdsExpr;

	/**
	 * Orders the unsorted dialog entries by displayed label, ignoring case, and falls back to the
	 * raw reference so entries with equal labels still get a fixed order; two attributes both
	 * labeled "name" are ordered by their ref strings.
	 */
	private static final class AttributeLabelComparator implements
			Comparator<SortAttributeInfo> {

		/**
		 * The comparator holds no state, so one shared instance serves every sort.
		 */
		public static final AttributeLabelComparator INSTANCE = new AttributeLabelComparator();

		@Override
		public int compare(SortAttributeInfo info1,
				SortAttributeInfo info2) {
			int res = WebMLElementLabelProvider.INSTANCE.getText(
					info1.attribute).compareToIgnoreCase(
					WebMLElementLabelProvider.INSTANCE.getText(
							info2.attribute));
			if (res == 0) {
				res = info1.ref.compareTo(info2.ref);
			}
			return res;
		}
	}

	public SortAttributesPropertyItem(String attrName,
			String label, String classIdExpr, String attributeIdsExpr,
			String elemName, int externalEditorsCount) {
		super(label, externalEditorsCount);
		this.attrName = attrName;
		this.elemName = elemName;
		this.classIdExpr = classIdExpr;
		this.attributeIdsExpr = attributeIdsExpr;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem#createImageHyperlink(org.eclipse.swt.widgets.Composite, com.cyderex.commons.mf.ui.properties.MFPropertySection, int)
	 */
	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {
		// Only the first hyperlink slot gets a link; any other index returns null.
		if (index != 0) {
			return null;
		}
		final ImageHyperlink editLink = createSortHyperlink(parent,
				propSection);
		editLink.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				// Without a single model, activating the link does nothing.
				final IMFElement model = propSection.getSingleModel();
				if (model == null) {
					return;
				}
				List<SortAttributeInfo> dialogInput = new ArrayList<SortAttributeInfo>();
				List<SortAttributeInfo> sortAtts = new ArrayList<SortAttributeInfo>();
				// When the class cannot be resolved, both lists stay empty and the dialog opens
				// with no choices.
				IDomainClass entity = (IDomainClass) model.selectSingleElement("id("+classIdExpr+")");
				if (entity != null) {
					// Each existing sort entry removes its ref from this set, so afterwards the
					// set holds only the valid attributes that are not yet sorted.
					Set<String> validRefs = UnitHelper
							.getValidSortAttributeRefs(
									model,
									classIdExpr,
									Strings.isNullOrEmpty(attributeIdsExpr) ? ""
											: model.valueOf(attributeIdsExpr));
					List<IWebMLElement> subElems = model.selectElements(elemName);
					for (IWebMLElement subElem : subElems) {
						String ref = subElem.valueOf('@' + attrName);
						// Empty refs and refs outside the valid set are dropped. Duplicates are
						// dropped too: the first occurrence removes the ref from validRefs, so a
						// second child with the same ref fails the contains check.
						if (!StringUtils.isEmpty(ref) && validRefs.contains(ref)) {
							validRefs.remove(ref);
							IAttribute attr = getAttribute(
									ref, model.getRootElement());
							if (attr != null) {
								// Any order value other than "descending", including a missing
								// one, is treated as ascending.
								String order = subElem.valueOf("@order").equals("descending")? "descending" : "ascending";
								sortAtts.add(new SortAttributeInfo(
										ref, attr, order));
							}
						}
					}
					// Valid refs that no child used become unsorted entries with an empty order
					// string.
					List<SortAttributeInfo> unsortAtts = new ArrayList<SortAttributeInfo>();
					for (String ref : validRefs) {
						IAttribute attr = getAttribute(ref, model.getRootElement());
						if (attr != null) {
							unsortAtts.add(new SortAttributeInfo(ref, attr, ""));
						}
					}
					Collections.sort(unsortAtts, AttributeLabelComparator.INSTANCE);
					// Existing sort entries keep their model order at the top, followed by the
					// label-sorted unsorted entries.
					dialogInput.addAll(sortAtts);
					dialogInput.addAll(unsortAtts);
				}
				// Drops attributes whose special behavior exists and is not bindable; the explicit
				// Iterator allows removal during the loop without a
				// ConcurrentModificationException.
				for (Iterator<SortAttributeInfo> i = dialogInput.iterator(); i.hasNext();) {
					SortAttributeInfo sortAttributeInfo = i.next();
					IMFSpecialBehavior specialBehavior = sortAttributeInfo.attribute.getSpecialBehavior();
					if (specialBehavior != null && !specialBehavior.isBindable()) {
						i.remove();
					}
				}
				// Snapshot taken with the copy constructor before the dialog runs, so the equals
				// check afterwards compares against the state before editing.
				List<SortAttributeInfo> oldSortAtts = new ArrayList<SortAttributeInfo>(
						sortAtts.size());
				for (SortAttributeInfo sortAttr : sortAtts) {
					oldSortAtts.add(new SortAttributeInfo(sortAttr));
				}
				SortAttributesSelectionDialog selDialog = new SortAttributesSelectionDialog(
						editLink.getShell(), dialogInput) {

					@Override
					protected String getDescriptionDialog() {
						return new StringBuilder("Choose sort attributes for '")
								.append(WebMLElementLabelProvider.INSTANCE
										.getText(model)).append("':")
								.toString();
					}
				};
				// Pre-selects the current sort entries in the dialog.
				selDialog.setInitialElementSelections(sortAtts);
				MFEditorHelper.workaroundBug8205(selDialog);
				if (selDialog.open() == IDialogConstants.OK_ID) {
					List newSortAtts = Arrays.asList(selDialog
							.getResult());
					// List equality depends on element order and on SortAttributeInfo.equals; when
					// the selection is unchanged, no command is sent.
					if (!newSortAtts.equals(oldSortAtts)) {
						propSection.valueChanged(
								"",
								new UpdateSortAttributesPropertyCommand(
										model, newSortAtts,
										elemName, attrName),
								new StringBuilder("Change ")
										.append(getLabelText())
										.toString());
					}
				}
			}
		});
		return editLink;
	}

	/**
	 * Resolves a reference string to an IAttribute of the root element by id, in one of three
	 * forms. In "agg(x.y)", where agg is an Aggregate value, the id is y. In "x.y" the id is y. A
	 * plain ref is its own id. Returns null for a blank ref, a null root, or an element that is
	 * not an IAttribute.
	 */
	private static final IAttribute getAttribute(String ref,
			IMFRootElement rootElement) {
		if (StringUtils.isBlank(ref) || rootElement == null) {
			return null;
		} else {
			IMFElement refElem = null;
			int indexOpenBr = ref.indexOf('(');
			// indexOpenBr > 0 requires a non-empty prefix before '(', and the ref must end with
			// ')' to count as the aggregate form.
			if (indexOpenBr > 0 && ref.endsWith(")")) {
				for (NavigationHelper.Aggregate agg : NavigationHelper.Aggregate.values()) {
					String aggregatePrefix = agg.value + '(';
					if (ref.startsWith(aggregatePrefix)) {
						String refName = StringUtils.removeEnd(
								ref.substring(aggregatePrefix.length()),
								")");
						// Only a dot after the first character is treated as a path separator, so
						// a leading dot keeps the name whole.
						if (refName.indexOf('.') > 0) {
							refName = StringUtils.substringAfterLast(refName,
									".");
						}
						refElem = rootElement.getElementById(refName);
					}
				}
			} else if(ref.indexOf('.') > 0) {
				String refName = StringUtils.substringAfterLast(ref, ".");
				refElem = rootElement.getElementById(refName);
			} else {
				refElem = rootElement.getElementById(ref);
			}
			// Missing or non-attribute elements give null, and callers skip them.
			if (refElem instanceof IAttribute) {
				return (IAttribute) refElem;
			} else {
				return null;
			}
		}
	}

	/**
	 * @see com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem#createPropertyControl(org.eclipse.swt.widgets.Composite,
	 *      com.cyderex.commons.mf.ui.properties.MFPropertySection)
	 */
	@Override
	protected Control createPropertyControl(Composite parent,
			MFPropertySection propSection) {
		// Plain text that only displays the sort list.
		return propSection.getWidgetFactory().createText(parent, "");
	}

	/**
	 * @see com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem#setEnabledCtrl(boolean)
	 */
	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// Ignores the requested state and always disables the text, so editing is possible only
		// through the hyperlink.
		super.setEnabledCtrl(false);
	}

	/**
	 * @see com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem#refresh(java.util.List,
	 *      com.cyderex.commons.mf.IMFElement,
	 *      com.cyderex.commons.mf.IMFElement, java.lang.Object)
	 */
	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		// With no model, the empty list leaves the text empty.
		List<IMFElement> subElems = model != null ? model.selectElements(elemName)
				: new ArrayList<IMFElement>();
		List<String> atts = new ArrayList<String>(
				subElems.size());
		for (IMFElement subElem : subElems) {
			String attrLabel = WebMLElementLabelProvider.INSTANCE.getIdRefsValueAsText(
					subElem.getRootElement(), subElem.valueOf('@' + attrName),
					null, true);
			if(subElem.valueOf("@order").equals("descending")){
				atts.add(attrLabel+"[desc]");
			} else {
				atts.add(attrLabel);
			}
		}
		// Children that reference labels A (ascending) and B (descending) give "A|B[desc]".
		String joinedAttrs = StringUtils.join(atts.iterator(), '|');
		// Abbreviation applies only when the width is positive; longer text is cut and ends with
		// "...".
		if (WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0) {
			joinedAttrs = StringUtils.abbreviate(joinedAttrs,
					WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
		}
		((Text) ctrl).setText(joinedAttrs);
	}
}
