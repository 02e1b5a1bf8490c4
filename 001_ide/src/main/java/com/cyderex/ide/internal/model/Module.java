/*
 * Wraps a Module element and reads its flags, definition reference and ports from the underlying
 * XML on every call instead of caching them. The update and post-update strategies and the public
 * type are static, so every Module instance hands out the same objects. The definition is found by
 * using the @definition attribute as an id and resolving it through getElementById.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.DefinitionTypes;
import com.cyderex.ide.core.operations.ModulePostUpdateStrategy;
import com.cyderex.ide.core.operations.ModuleUpdateStrategy;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.model.ILandmarkElementsReference;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleDefinition;
import com.cyderex.ide.model.IOutputPort;
import com.cyderex.ide.model.IPort;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class Module extends AbstractModuleOrAction implements IModule {

	public static final QName QNAME = getQName("Module");

	private static final Class<IModule> PUBLIC_TYPE = IModule.class;

	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new ModuleUpdateStrategy();

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new ModulePostUpdateStrategy();

	public Module(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public final Class<IModule> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Returns null when the parent does not implement ILandmarkElementsReference, so callers must
	 * handle modules with any other kind of parent.
	 */
	public final ILandmarkElementsReference getParentLandmarkElementsReference() {
		IMFElement parent = getParentElement();
		if (parent instanceof ILandmarkElementsReference) {
			return (ILandmarkElementsReference) parent;
		}
		return null;
	}

	/**
	 * Only the exact value "true" counts; a missing attribute or other text such as "TRUE" yields
	 * false, and the protected and secure flags below follow the same rule.
	 */
	public final boolean contributeLandmarks() {
		return "true".equals(valueOf("@contributeLandmarks"));
	}

	public final boolean isProtected() {
		return "true".equals(valueOf("@protected"));
	}

	public final boolean isSecureLocally() {
		return "true".equals(valueOf("@secure"));
	}

	public final String getDefinitionIdRef() {
		return valueOf("@definition");
	}

	/**
	 * The cast assumes the referenced id names a module definition; an id that resolves to another
	 * kind of element fails here with ClassCastException.
	 */
	public final IModuleDefinition<?> getDefinition() {
		return (IModuleDefinition<?>) getElementById(getDefinitionIdRef());
	}

	public final DefinitionTypes.ModuleType getDefinitionType() {
		return (DefinitionTypes.ModuleType) DefinitionTypes.getType(this);
	}

	/**
	 * The union expression returns input and output ports together in one list, and
	 * getBoundaryElementList hands out this same list.
	 */
	public final List<IPort<?>> getPortList() {
		return selectElements("InputPort|OutputPort", null);
	}

	public final List<IInputPort> getInputPortList() {
		return selectElements("InputPort", null);
	}

	public final List<IOutputPort> getOutputPortList() {
		return selectElements("OutputPort", null);
	}

	public final List<? extends IBoundaryElement> getBoundaryElementList() {
		return getPortList();
	}
}
