/*
 * Layout entry that places a module, found by id from its "moduleId" attribute. The owner
 * interaction element and the reference element are the same module, with no parent fallback.
 * Update and post-update use module-specific strategy instances shared by all LayoutModule
 * objects.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.LayoutModulePostUpdateStrategy;
import com.cyderex.ide.core.operations.LayoutModuleUpdateStrategy;
import com.cyderex.ide.model.IInteractionFlowElement;
import com.cyderex.ide.model.ILayoutModule;
import com.cyderex.ide.model.IModule;

import org.dom4j.Element;
import org.dom4j.QName;

public final class LayoutModule extends WebMLElement implements ILayoutModule {

	public static final QName QNAME = getQName("layout:Module");
	private static final Class<ILayoutModule> PUBLIC_TYPE = ILayoutModule.class;
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new LayoutModuleUpdateStrategy();
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new LayoutModulePostUpdateStrategy();

	public LayoutModule(final Element elem, final String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public final Class<ILayoutModule> getPublicType() {
		return PUBLIC_TYPE;
	}

	public final IInteractionFlowElement getOwnerInteractionFlowElement() {
		return getReferenceElement();
	}

	public final IModule getReferenceElement() {
		// Looks up the id held in "@moduleId" and casts the result to IModule.
		return (IModule) getElementById(getReferenceValue());
	}

	public final String getReferenceValue() {
		// Builds "@moduleId" from getReferenceAttributeName() and reads its value.
		return valueOf(new StringBuilder(String.valueOf('@')).append(getReferenceAttributeName()).toString());
	}

	public final String getReferenceAttributeName() {
		return "moduleId";
	}
}
