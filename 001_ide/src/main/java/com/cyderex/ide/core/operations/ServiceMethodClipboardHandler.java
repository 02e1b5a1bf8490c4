/*
 * Configures clipboard copying for a service method node and declares it as a model documentation
 * sheet provider that produces nothing. Three attributes are copied: the method kind, the custom
 * behaviour flag as a boolean, and the id references of the assigned user association roles. Data
 * service restrictions are its only child type. The node has no name attribute and cannot contain
 * another main model. It offers no documentation sheet for any sheet kind and has no diagram, so
 * no diagram links are shown. ServiceMethodPostUpdateStrategy reads and rewrites the same
 * assignedUserAssociationRoles attribute that this handler copies.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IDataServiceRestriction;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ServiceMethodClipboardHandler extends UnmodifiableWithoutIdClipboardHandler implements ModelDocSheetProvider {

	/*--[ Attributes to copy ]-------------------------------------*/


	public static final IClipboardAttributeDescriptor METHOD_PROPERTY =
		new ClipboardAttributeDescriptor("method", "Method", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);
	/**
	 * Copied as a boolean. ServiceMethodUpdateStrategy clears the method's definition whenever
	 * this attribute is set to anything other than "true".
	 */
	public static final IClipboardAttributeDescriptor CUSTOM_BEHAVIOUR_PROPERTY =
		new ClipboardBooleanAttributeDescriptor("customBehaviour", "Custom Behaviour", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);
	/**
	 * Holds role ids separated by spaces, which is how ServiceMethodPostUpdateStrategy splits
	 * them. On a create method, that strategy drops ids that are unknown, not assignable or
	 * repeated.
	 */
	public static final IClipboardAttributeDescriptor ASSIGNED_USER_ASSOCIATION_ROLES_PROPERTY =
		new ClipboardIdRefsAttributeDescriptor("assignedUserAssociationRoles", "Associations", false, ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);

	/*--[ Constructors ]-------------------------------------------*/

	public ServiceMethodClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/*--[ template methods ]---------------------------------------*/

	@Override
	protected boolean hasNameAttribute() {
		// Service methods report no name attribute.
		return false;
	}

	/*--[ public methods ]-----------------------------------------*/

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> l) {
		// The descriptors are shared static instances, so every handler instance adds the same
		// three objects in this order.
		l.add(METHOD_PROPERTY);
		l.add(CUSTOM_BEHAVIOUR_PROPERTY);
		l.add(ASSIGNED_USER_ASSOCIATION_ROLES_PROPERTY);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> m) {
		// Data service restrictions are the only child type registered for a service method.
		addChildNodeType(m, IDataServiceRestriction.class);
	}

	@Override
	protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> customPublicTypes) {
		// Adds no public types beyond those of the parent handler.
		super.fillCustomPublicTypes(customPublicTypes);
	}

	public boolean canContainOtherMainModel() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider#createModelDocSheet(com.cyderex.commons.mf.IMFElement, java.lang.String, com.cyderex.commons.mf.modeldoc.IModelDocContext, com.cyderex.commons.mf.modeldoc.DocSheetKind)
	 */
	public ModelDocSheet createModelDocSheet(IMFElement model,
			String nodeName, IModelDocContext modelDocContext,
			DocSheetKind sheetKind) {
		// Returns null for every sheet kind, so a service method gets no documentation sheet of
		// its own.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider#getDiagramChildren(com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.IMFElement)
	 */
	public Collection<? extends IMFElement> getDiagramChildren(IMFElement diagramElem,
			IMFElement elem) {
		// No diagram children are supplied, in line with hasDiagram returning false.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider#hasDiagram()
	 */
	public boolean hasDiagram() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider#showLinksInDiagram(com.cyderex.commons.mf.IMFElement)
	 */
	public boolean showLinksInDiagram(IMFElement node) {
		// Delegates to hasDiagram, which returns false, so links are not shown.
		return hasDiagram();
	}

}
