/*
 * Meta-model singleton with id "validation" that registers the element types and namespaces. The
 * constructor builds, once, an immutable list of thirty-two element interfaces and a one-entry
 * namespace list holding TempNamespace. The getters return those same lists with no copying.
 */
package com.cyderex.ide.components.core.model.validation;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.mf.core.IMetaModel;
import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.IModelNamespace;

import java.util.List;

public enum ValidationMetaModel implements IMetaModel {
	INSTANCE;

	private List<Class<? extends IModelElement>> publicTypes;
	private List<? extends IModelNamespace> namespaces;

	/**
	 * Only concrete element kinds are listed; the shared bases IValidationElement,
	 * IValidationContainer and IValidationProperty are not, so a new element interface must be
	 * added here to be registered.
	 */
	private ValidationMetaModel() {
		List<Class<? extends IModelElement>> types = Lists.newArrayList();
		types.add(IAttributeProperty.class);
		types.add(IAttributesCondition.class);
		types.add(IAttributesProperty.class);
		types.add(IBooleanProperty.class);
		types.add(ICompanionProperty.class);
		types.add(IDatabaseProperty.class);
		types.add(IDescription.class);
		types.add(IEnabledCondition.class);
		types.add(IDomainClassProperty.class);
		types.add(IEnumItem.class);
		types.add(IEnumProperty.class);
		types.add(IFileProperty.class);
		types.add(IFloatProperty.class);
		types.add(IKeyCondition.class);
		types.add(IInputDescription.class);
		types.add(IIntegerProperty.class);
		types.add(IListProperty.class);
		types.add(IOrderingProperty.class);
		types.add(IProposalsScript.class);
		types.add(IAssociationRoleCondition.class);
		types.add(IAssociationRoleChainProperty.class);
		types.add(IConditionalExpression.class);
		types.add(ISelectionExpressionProperty.class);
		types.add(IStoredProcedureProperty.class);
		types.add(IStringProperty.class);
		types.add(ISubElement.class);
		types.add(ISubElementReference.class);
		types.add(ITextProperty.class);
		types.add(IValidationRule.class);
		types.add(IValidationLinksProperty.class);
		types.add(IXsdProviderProperty.class);
		types.add(IXsdTypeProperty.class);
		// Immutable copy, so callers of getPublicTypes cannot change the registered set.
		publicTypes = ImmutableList.copyOf(types);
		// TempNamespace is the one namespace, needed for the Storage property of IValidationRule.
		namespaces = ImmutableList.of(TempNamespace.INSTANCE);
	}

	public String getId() {
		return "validation";
	}

	public Iterable<Class<? extends IModelElement>> getPublicTypes() {
		return publicTypes;
	}

	public Iterable<? extends IModelNamespace> getNamespaces() {
		return namespaces;
	}
}
