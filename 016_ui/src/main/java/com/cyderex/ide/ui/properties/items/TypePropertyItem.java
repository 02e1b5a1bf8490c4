/*
 * Drives a read-only combo that picks a type for the selected model elements, offering the
 * predefined attribute types and, when the model has any, its SubType elements after a separator
 * line. getInfo builds the combo labels together with parallel types and subTypes arrays that
 * share the combo's indices. refresh rebuilds those arrays from the first model's root before
 * selecting the current value, and the selection listener reads the same arrays. Choosing an entry
 * sends a TypeValue carrying both the type and the sub-type to the property section.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.ui.properties.AbstractWebMLPropertySection;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class TypePropertyItem extends AbstractMFPropertyItem {

	public static final String ID = TypePropertyItem.class.getSimpleName();
	private final String typeId;
	private final String subTypeId;
	/**
	 * Starts empty so every type is offered; a null set passed to setExcludedTypes also excludes
	 * nothing, because both filters test for null.
	 */
	private Set<String> excludedTypes = Collections.emptySet();
	private String[] types;
	private String[] subTypes;
	/**
	 * Index of the separator entry when sub-types exist; it equals types.length when they do not.
	 */
	private int predefinedTypeCount;

	public TypePropertyItem(String labelText, String typeId, String subTypeId, int externalEditorsCount) {
		super(labelText, externalEditorsCount);
		this.typeId = typeId;
		this.subTypeId = subTypeId;
	}

	protected void setExcludedTypes(Set<String> excludedTypes) {
		this.excludedTypes = excludedTypes;
	}

	@Override
	public final void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		CCombo2 combo = (CCombo2) ctrl;
		IMFElement aModel = models.get(0);
		// Only the first model's root is consulted, so the combo lists the types of that element's
		// project.
		Info info = getInfo(aModel.getRootElement(), excludedTypes);
		types = info.types;
		subTypes = info.subTypes;
		predefinedTypeCount = info.predefinedTypeCount;
		combo.setItems(info.comboInput);
		String type = AbstractWebMLPropertySection.getCommonValue(models, typeId);
		String subType = AbstractWebMLPropertySection.getCommonValue(models, subTypeId);
		int newIndex = -1;
		String newText = "";
		String errMsg = null;
		// When either common value is null, the combo shows "<Different Values>" and no error is
		// set.
		if (type != null && subType != null) {
			// A non-empty sub-type takes priority: it is matched by id in subTypes, and a missing
			// id is shown as raw text with an error.
			if (!subType.equals("")) {
				newIndex = ArrayUtils.indexOf(subTypes, subType);
				if (newIndex == -1) {
					newText = subType;
					errMsg = "SubType not found";
				}
			} else {
				// With no sub-type, the first equal entry in types is selected; that can be a
				// predefined type even when a sub-type has the same @type.
				newIndex = ArrayUtils.indexOf(types, type);
				if (newIndex == -1) {
					// An unknown plain type is shown as raw text but, unlike a missing sub-type,
					// sets no error.
					newText = type;
				}
			}
			if (newIndex != -1) {
				combo.select(newIndex);
			} else {
				combo.setText(newText);
			}
		} else {
			combo.setText("<Different Values>");
		}
		// A null message is passed when the value was found or differs across models.
		setErrorStatus(errMsg);
	}

	/**
	 * Example: 3 predefined types left after filtering and 2 sub-types give 6 entries, namely
	 * types at 0-2, separator at 3 and sub-types at 4-5; types[3] and subTypes[0..3] stay null.
	 */
	public static final Info getInfo(IMFRootElement rootElement, Set<String> excludedTypes) {
		List<IMFElement> subTypeElems = filterSubTypes(new ArrayList<>(rootElement.getElementsByQualifiedName("SubType")), excludedTypes);
		String[] comboInput = null;
		String[] types = null;
		String[] subTypes = null;
		int predefinedTypeCount = 0;
		if (!subTypeElems.isEmpty()) {
			// Sorting before the copy loop keeps the combo labels and the types/subTypes arrays in
			// the same order.
			Collections.sort(subTypeElems, WebMLTreeChildrenComparator.INSTANCE);
			String[] predefinedTypes = filterTypes(DomainModelHelper.ATTR_TYPES, excludedTypes);
			predefinedTypeCount = predefinedTypes.length;
			String[] names = new String[predefinedTypeCount + 1 + subTypeElems.size()];
			types = new String[names.length];
			subTypes = new String[names.length];
			System.arraycopy(predefinedTypes, 0, names, 0, predefinedTypeCount);
			System.arraycopy(predefinedTypes, 0, types, 0, predefinedTypeCount);
			names[predefinedTypeCount] = "------------";
			for (int i = 0; i < subTypeElems.size(); i++) {
				names[predefinedTypeCount + i + 1] = WebMLElementLabelProvider.INSTANCE.getText(subTypeElems.get(i));
				types[predefinedTypeCount + i + 1] = subTypeElems.get(i).valueOf("@type");
				subTypes[predefinedTypeCount + i + 1] = subTypeElems.get(i).valueOf("@id");
			}
			comboInput = names;
		} else {
			// Without sub-types the combo input is the types array itself, and subTypes is left
			// all null so any sub-type lookup fails.
			types = filterTypes(DomainModelHelper.ATTR_TYPES, excludedTypes);
			predefinedTypeCount = types.length;
			subTypes = new String[predefinedTypeCount];
			comboInput = types;
		}
		return new Info(comboInput, types, subTypes, predefinedTypeCount);
	}

	private static String[] filterTypes(String[] types, Set<String> excludedTypes) {
		List<String> temp = new ArrayList<>(types.length);
		for (String type : types) {
			if (excludedTypes == null || !excludedTypes.contains(type)) {
				temp.add(type);
			}
		}
		return temp.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}

	private static List<IMFElement> filterSubTypes(ArrayList<IMFElement> subTypes, Set<String> excludedTypes) {
		List<IMFElement> temp = new ArrayList<>();
		for (IMFElement subType : subTypes) {
			// A sub-type is dropped when its @type attribute is one of the excluded types.
			if (excludedTypes != null && excludedTypes.contains(subType.valueOf("@type"))) {
				continue;
			} else {
				temp.add(subType);
			}
		}
		return temp;
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
		// The item creates no hyperlink for any index.
		return null;
	}

	@Override
	protected Control createPropertyControl(Composite parent, final MFPropertySection propSection) {
		final CCombo2 combo = CCombo2.createFormCCombo2(parent, SWT.READ_ONLY, propSection.getWidgetFactory());
		SelectionListener comboListener = new SelectionAdapter() {

			public void widgetSelected(SelectionEvent event) {
				int index = combo.getSelectionIndex();
				// the entry at predefinedTypeCount is the separator line
				if (index >= 0 && index < types.length && index != predefinedTypeCount) {
					// A predefined type is sent with a null sub-type, and a sub-type entry is sent
					// with both its @type and @id.
					TypeValue value = new TypeValue(types[index], subTypes[index], typeId, subTypeId);
					propSection.valueChanged(ID, value, "Change " + getLabelText());
				} else {
					// A separator or out-of-range pick sends nothing and refreshes the section,
					// which puts back the model's value.
					propSection.refresh();
				}
			};
		};
		combo.addSelectionListener(comboListener);
		return combo;
	}

	public Object getValue() {
		return ((CCombo2) ctrl).getText();
	}

	/**
	 * Holds the combo labels and the parallel types and subTypes arrays, all indexed like the
	 * combo.
	 */
	public static final class Info {

		public final String[] comboInput;
		public final String[] types;
		public final String[] subTypes;
		public final int predefinedTypeCount;

		public Info(String[] comboInput, String[] types, String[] subTypes, int predefinedTypeCount) {
			this.comboInput = comboInput;
			this.types = types;
			this.subTypes = subTypes;
			this.predefinedTypeCount = predefinedTypeCount;
		}
	}

	/**
	 * Built only by the combo listener; it carries both attribute names so the receiver knows
	 * which two attributes to write.
	 */
	public static final class TypeValue {

		public final String newTypeValue;
		public final String newSubTypeValue;
		public final String typeAttrName;
		public final String subTypeAttrName;

		private TypeValue(String newTypeValue, String newSubTypeValue, String typeAttrName, String subTypeAttrName) {
			super();
			this.newTypeValue = newTypeValue;
			this.newSubTypeValue = newSubTypeValue;
			this.typeAttrName = typeAttrName;
			this.subTypeAttrName = subTypeAttrName;
		}
	}
}
