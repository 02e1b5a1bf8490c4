/*
 * Base for model elements that hold module definitions; all subclasses share one post-update
 * strategy. It finds the project's module view whose definitionsBagType attribute equals the
 * qualified name of this element's public type. It then builds a graph list from the other module
 * views followed by the definitions held in that container view. The lookup depends on each
 * subclass returning a public type with a qualified name.
 */
package com.cyderex.ide.internal.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.ide.core.operations.DefinitionsBagPostUpdateStrategy;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IGenericModularizationElement;
import com.cyderex.ide.model.IModuleView;

import java.util.List;

import org.dom4j.Element;

abstract class DefinitionsBag extends WebMLElement implements IDefinitionsBag {

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new DefinitionsBagPostUpdateStrategy();

	public DefinitionsBag(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final IModuleView getTopLevelGenericModuleDefinitionsContainer() {
		String type = MFElementHelper.readQualifiedName(getPublicType());
		// Throws IllegalStateException when the public type has no qualified name, since a null or
		// empty type could not identify a container view.
		Preconditions.checkState(!Strings.isNullOrEmpty(type));
		for (IModuleView m : getWebProject().getModuleViewList()) {
			// The first matching view in list order wins, and null is returned when none matches.
			if (type.equals(m.valueOf("@definitionsBagType"))) return m; //$NON-NLS-1$
		}
		return null;
	}

	@Override
	public final List<IGenericModularizationElement> getGraphGenericModularizationElementList() {
		List<IGenericModularizationElement> list = Lists.newArrayList();
		for (IModuleView m : getWebProject().getModuleViewList()) {
			// The container view itself is left out here because its contents, not the view, are
			// added below.
			if (m.isTopLevelGenericModuleDefinitionsContainer()) {
				continue;
			}
			list.add(m);
		}

		IModuleView m = getTopLevelGenericModuleDefinitionsContainer();
		if (m != null) {
			// Result order is the other module views first, then the container's content, hybrid
			// and action definitions in that order; if no container exists only the views are
			// returned.
			list.addAll(m.getContentModuleDefinitionList());
			list.addAll(m.getHybridModuleDefinitionList());
			list.addAll(m.getActionDefinitionList());
		}
		return list;
	}
}
