/*
 * Configures clipboard copying for a service role node and declares it as a model documentation
 * provider that yields no sheet and no diagram. The only copied attribute is the role id
 * reference. Its children may be service methods and data service restrictions. It reports no name
 * attribute and cannot contain another main model. When ServiceRolePostUpdateStrategy runs, it
 * removes a role whose service method list is empty.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IServiceMethod;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ServiceRoleClipboardHandler extends UnmodifiableWithoutIdClipboardHandler implements ModelDocSheetProvider {

	/*--[ Attributes to copy ]-------------------------------------*/

	public static final String AUTHENTICATED_USER_ROLE_NAME = "Authenticated User";

	/**
	 * Copies the role reference as an id-refs attribute; it is the only attribute this handler
	 * copies.
	 */
	public static final IClipboardAttributeDescriptor ROLE_PROPERTY =
		new ClipboardIdRefsAttributeDescriptor("role", "Role", false, ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);

	/*--[ Constructors ]-------------------------------------------*/

	public ServiceRoleClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/*--[ template methods ]---------------------------------------*/

	@Override
	protected boolean hasNameAttribute() {
		// Service roles report no name attribute.
		return false;
	}

	/*--[ public methods ]-----------------------------------------*/

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> l) {
		l.add(ROLE_PROPERTY);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> m) {
		// Service methods and data service restrictions are the two child types a role accepts.
		addChildNodeType(m, IServiceMethod.class);
		addChildNodeType(m, IDataServiceRestriction.class);
	}

	@Override
	protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> customPublicTypes) {
		// Adds no public types beyond those of the parent handler.
		super.fillCustomPublicTypes(customPublicTypes);
	}

	/**
	 * A service role never contains another main model.
	 */
	public boolean canContainOtherMainModel() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider#createModelDocSheet(com.cyderex.commons.mf.IMFElement, java.lang.String, com.cyderex.commons.mf.modeldoc.IModelDocContext, com.cyderex.commons.mf.modeldoc.DocSheetKind)
	 */
	public ModelDocSheet createModelDocSheet(IMFElement model,
			String nodeName, IModelDocContext modelDocContext,
			DocSheetKind sheetKind) {
		// Returns null for every sheet kind, so a service role gets no documentation sheet.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider#getDiagramChildren(com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.IMFElement)
	 */
	public Collection<? extends IMFElement> getDiagramChildren(IMFElement diagramElem,
			IMFElement elem) {
		// Returns null because the node has no diagram.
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
		// Always false, through hasDiagram.
		return hasDiagram();
	}

}
