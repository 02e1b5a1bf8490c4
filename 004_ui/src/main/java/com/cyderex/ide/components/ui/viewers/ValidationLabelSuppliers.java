package com.cyderex.ide.components.ui.viewers;

import com.google.common.base.CaseFormat;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.ui.viewers.ILabelSupplier;
import com.cyderex.ide.components.core.model.validation.IValidationElement;
import com.cyderex.ide.components.ui.graphics.ValidationImage;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.ui.viewers.ModelViewers;

import org.eclipse.swt.graphics.Image;

/**
 * Label suppliers for validation elements. This class only holds nested types and cannot be
 * instantiated.
 */
final class ValidationLabelSuppliers {

	/**
	 * Default {@link ILabelSupplier}
	 */
	static class DefaultLabelSupplier implements
			ILabelSupplier<IValidationElement> {

		private final Class<? extends IModelProperty> labelProp;

		private final Class<? extends IModelProperty> attrProp;

		/**
		 * Constructor
		 * 
		 * @param labelProp
		 *            the property holding the label, or null
		 * @param attrProp
		 *            the property used when no label is set, or null
		 */
		public DefaultLabelSupplier(Class<? extends IModelProperty> labelProp,
				Class<? extends IModelProperty> attrProp) {
			super();
			this.labelProp = labelProp;
			this.attrProp = attrProp;
		}

		@Override
		public String getText(IValidationElement item) {
			// Text falls back in order: label property, then the attribute value as a phrase, then
			// the public type name. An empty string counts as unset at each step.
			String label = "";
			if (labelProp != null) {
				label = item.getStringValue(labelProp);
			}
			if (label.equals("") && attrProp != null) {
				label = Strings2.capitalize(Strings2
						.camelCaseToPhrase(item.getStringValue(attrProp)));
			}
			if (label.equals("")) {
				label = ModelViewers.getText(item.getPublicType());
			}
			return label;
		}

		/**
		 * Looks up the image whose name is the public type's simple name,
		 * without the leading "I", in upper underscore form.
		 */
		@Override
		public Image getImage(IValidationElement item) {
			String typeName = item.getPublicType().getSimpleName();
			// Drops the first character of the simple name and converts it, so IStringProperty
			// gives STRING_PROPERTY. Each public type needs a ValidationImage constant with that
			// name.
			String imageName = CaseFormat.UPPER_CAMEL.to(
					CaseFormat.UPPER_UNDERSCORE, typeName.substring(1));
			return ValidationImage.valueOf(imageName).get();
		}

	}

	private ValidationLabelSuppliers() {
	}

}
