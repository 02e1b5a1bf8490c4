/*
 * Builds, once at class load, one shared label provider for components model elements. The static
 * block registers a DefaultLabelSupplier for each validation element type with a builder that is
 * limited to the meta model's public types. The built provider is wrapped in
 * ComponentsLabelProvider. For text and images, the wrapper routes containers, rules,
 * sub-elements, other validation elements and components projects to their own sources, and hands
 * anything else to BasicLabelProvider.
 */
package com.cyderex.ide.components.ui.viewers;

import com.cyderex.commons.eclipse.ui.viewers.BasicLabelProvider;
import com.cyderex.commons.eclipse.ui.viewers.LabelSupplierProviderBuilder;
import com.cyderex.ide.components.core.IComponentsProject;
import com.cyderex.ide.components.core.model.validation.IAssociationRoleChainProperty;
import com.cyderex.ide.components.core.model.validation.IAssociationRoleCondition;
import com.cyderex.ide.components.core.model.validation.IAttributeProperty;
import com.cyderex.ide.components.core.model.validation.IAttributesCondition;
import com.cyderex.ide.components.core.model.validation.IAttributesProperty;
import com.cyderex.ide.components.core.model.validation.IBooleanProperty;
import com.cyderex.ide.components.core.model.validation.ICompanionProperty;
import com.cyderex.ide.components.core.model.validation.IConditionalExpression;
import com.cyderex.ide.components.core.model.validation.IDatabaseProperty;
import com.cyderex.ide.components.core.model.validation.IDescription;
import com.cyderex.ide.components.core.model.validation.IDomainClassProperty;
import com.cyderex.ide.components.core.model.validation.IEnabledCondition;
import com.cyderex.ide.components.core.model.validation.IEnumItem;
import com.cyderex.ide.components.core.model.validation.IEnumProperty;
import com.cyderex.ide.components.core.model.validation.IFileProperty;
import com.cyderex.ide.components.core.model.validation.IFloatProperty;
import com.cyderex.ide.components.core.model.validation.IInputDescription;
import com.cyderex.ide.components.core.model.validation.IIntegerProperty;
import com.cyderex.ide.components.core.model.validation.IKeyCondition;
import com.cyderex.ide.components.core.model.validation.IListProperty;
import com.cyderex.ide.components.core.model.validation.IOrderingProperty;
import com.cyderex.ide.components.core.model.validation.IProposalsScript;
import com.cyderex.ide.components.core.model.validation.ISelectionExpressionProperty;
import com.cyderex.ide.components.core.model.validation.IStoredProcedureProperty;
import com.cyderex.ide.components.core.model.validation.IStringProperty;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.ISubElementReference;
import com.cyderex.ide.components.core.model.validation.ITextProperty;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationElement;
import com.cyderex.ide.components.core.model.validation.IValidationLinksProperty;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.core.model.validation.IXsdProviderProperty;
import com.cyderex.ide.components.core.model.validation.IXsdTypeProperty;
import com.cyderex.ide.components.core.model.validation.ValidationMetaModel;
import com.cyderex.ide.components.ui.ComponentsUI;
import com.cyderex.ide.components.ui.graphics.ValidationImage;
import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.ModelFunctions;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Provides jface viewers related to the components model.
 */
public final class ComponentsViewers {

	/**
	 * Returns the default label provider.
	 */
	public static final ILabelProvider LABEL_PROVIDER;

	/**
	 * Not instantiable; callers use only LABEL_PROVIDER.
	 */
	private ComponentsViewers() {
	}

	static {

		LabelSupplierProviderBuilder<IModelElement> builder = new LabelSupplierProviderBuilder<IModelElement>(
				IModelElement.class);
		// Only the validation meta model's public types are handled by the builder.
		builder.types(ValidationMetaModel.INSTANCE.getPublicTypes());
		// Supplies the function that maps an element to its public type, which the registrations
		// below are keyed on.
		builder.typeFunction(ModelFunctions.publicTypeFunction());

		// Each call pairs a type with a label property, tried first, and a name property. The name
		// property is used only when the label is empty, and its camel case value is turned into a
		// phrase and capitalized.
		register(builder, IAttributeProperty.class,
				IAttributeProperty.Label.class,
				IAttributeProperty.AttributeName.class);

		// A null label property means the text comes from the element name alone, and from the
		// public type's display text when that name is empty.
		register(builder, IAttributesCondition.class, null,
				ISubElement.ElementName.class);

		register(builder, IAttributesProperty.class,
				IAttributesProperty.Label.class,
				IAttributesProperty.AttributeName.class);

		register(builder, IBooleanProperty.class,
				IBooleanProperty.Label.class,
				IBooleanProperty.AttributeName.class);

		register(builder, IDatabaseProperty.class,
				IDatabaseProperty.Label.class,
				IDatabaseProperty.AttributeName.class);

		// With both properties null, the supplier's text is always the public type's display text.
		register(builder, IDescription.class,
				null,
				null);

		register(builder, IEnabledCondition.class,
				null,
				null);

		register(builder, IDomainClassProperty.class,
				IDomainClassProperty.Label.class,
				IDomainClassProperty.AttributeName.class);

		register(builder, IEnumItem.class,
				IEnumItem.Label.class,
				IEnumItem.Value.class);

		register(builder, IEnumProperty.class,
				IEnumProperty.Label.class,
				IEnumProperty.AttributeName.class);

		register(builder, ICompanionProperty.class,
				ICompanionProperty.Label.class,
				ICompanionProperty.AttributeName.class);

		register(builder, IFileProperty.class,
				IFileProperty.Label.class,
				IFileProperty.AttributeName.class);

		register(builder, IFloatProperty.class,
				IFloatProperty.Label.class,
				IFloatProperty.AttributeName.class);

		register(builder, IKeyCondition.class,
				null,
				ISubElement.ElementName.class);

		register(builder, IInputDescription.class,
				null,
				null);

		register(builder, IIntegerProperty.class,
				IIntegerProperty.Label.class,
				IIntegerProperty.AttributeName.class);

		register(builder, IListProperty.class,
				IListProperty.Label.class,
				IListProperty.ElementName.class);

		register(builder, IOrderingProperty.class,
				IOrderingProperty.Label.class,
				IOrderingProperty.AttributeName.class);

		register(builder, IProposalsScript.class,
				null,
				null);

		register(builder, IAssociationRoleCondition.class,
				null,
				ISubElement.ElementName.class);

		register(builder, IAssociationRoleChainProperty.class,
				IAssociationRoleChainProperty.Label.class,
				IAssociationRoleChainProperty.AttributeName.class);

		register(builder, IConditionalExpression.class,
				IConditionalExpression.Label.class,
				IConditionalExpression.ElementName.class);

		register(builder, ISelectionExpressionProperty.class,
				ISelectionExpressionProperty.Label.class,
				ISelectionExpressionProperty.AttributeName.class);

		register(builder, IStoredProcedureProperty.class,
				IStoredProcedureProperty.Label.class,
				IStoredProcedureProperty.AttributeName.class);

		register(builder, IStringProperty.class,
				IStringProperty.Label.class,
				IStringProperty.AttributeName.class);

		// Sub-elements read their label through the container's Label property rather than through
		// one of their own.
		register(builder, ISubElement.class,
				IValidationContainer.Label.class,
				ISubElement.ElementName.class);

		// The element name fills the label slot here, and no fallback is given, so the name is
		// shown as stored, without phrase conversion. An empty name falls back to the type's
		// display text.
		register(builder, ISubElementReference.class,
				ISubElementReference.ElementName.class,
				null);

		register(builder, ITextProperty.class,
				ITextProperty.Label.class,
				ITextProperty.ElementName.class);

		register(builder, IValidationRule.class,
				null,
				null);

		register(builder, IXsdProviderProperty.class,
				IXsdProviderProperty.Label.class,
				IXsdProviderProperty.AttributeName.class);

		register(builder, IXsdTypeProperty.class,
				IXsdTypeProperty.Label.class,
				IXsdTypeProperty.AttributeName.class);

		register(builder, IValidationLinksProperty.class,
				IValidationLinksProperty.Label.class,
				IValidationLinksProperty.ElementName.class);

		// The built provider handles only registered validation element types; the wrapper adds
		// the remaining cases.
		ILabelProvider validationLabelProvider = builder.build();
		LABEL_PROVIDER = new ComponentsLabelProvider(validationLabelProvider);

	}

	/**
	 * Wraps the two property classes in a DefaultLabelSupplier for the given type; either property
	 * may be null, which skips that step of the text lookup.
	 */
	private static void register(
			LabelSupplierProviderBuilder<IModelElement> builder,
			Class<? extends IValidationElement> propType,
			Class<? extends IModelProperty> labelProp,
			Class<? extends IModelProperty> attrProp) {
		builder.register(propType, new ValidationLabelSuppliers.DefaultLabelSupplier(labelProp, attrProp));
	}

	/**
	 * Component label provider
	 */
	private static final class ComponentsLabelProvider extends
			BasicLabelProvider {

		/**
		 * Built from the registrations and used for validation elements that the checks before it
		 * do not answer.
		 */
		private ILabelProvider validationLabelProvider;

		/**
		 * Constructor
		 * 
		 * @param validationLabelProvider
		 *            the label provider used for validation elements
		 */
		public ComponentsLabelProvider(ILabelProvider validationLabelProvider) {
			this.validationLabelProvider = validationLabelProvider;
		}

		@Override
		public String getText(Object element) {
			// Containers are checked first, so an element that is also an IValidationContainer
			// shows its normalized label instead of its registered supplier's text.
			if (element instanceof IValidationContainer) {
				return ((IValidationContainer) element).getNormalizedLabel();
			} else if (element instanceof IValidationElement) {
				return validationLabelProvider.getText(element);
			} else
				return super.getText(element);
		}

		@Override
		public Image getImage(Object element) {
			// Rules and then sub-elements first try the plugin's own image lookup. A null result
			// falls through to the later checks instead of returning.
			if (element instanceof IValidationRule) {
				Image img = ComponentsUI.getDefault().getImage(
						(IValidationRule) element);
				if (img != null)
					return img;
			}
			if (element instanceof ISubElement) {
				Image img = ComponentsUI.getDefault().getImage(
						(ISubElement) element);
				if (img != null)
					return img;
			}
			if (element instanceof IValidationElement) {
				return validationLabelProvider.getImage(element);
			} else if (element instanceof IComponentsProject) {
				// Components projects get a fixed project image; any other object uses the base
				// provider's image.
				return ValidationImage.COMPONENTS_PROJECT.get();
			} else
				return super.getImage(element);
		}
	}
}
