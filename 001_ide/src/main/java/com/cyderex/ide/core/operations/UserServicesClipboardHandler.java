/*
 * Provides clipboard and model documentation hooks for the user services element. A pasted copy is
 * created fresh by the parent class and receives the user class, attribute and association role
 * references plus the token duration. The element cannot be cut or deleted. User service
 * operations are registered as its only child node type. It has no name attribute, no diagram and
 * no documentation sheet.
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
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IUserServiceOperation;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UserServicesClipboardHandler extends
		UnmodifiableWithoutIdClipboardHandler implements ModelDocSheetProvider {

	/** 
	 * Clipboard attribute descriptor describing the attribute <code>userClass</code>
	 */
	public static final IClipboardAttributeDescriptor USER_CLASS_PROPERTY = new ClipboardIdRefsAttributeDescriptor(
			"userClass", "User Class", false, ModelDocAttributeType.GENERAL,
			MFCommonPropertyGroup.GENERAL);

	/** 
	 * Clipboard attribute descriptor describing the attribute <code>tokenDuration</code>
	 */
	public static final IClipboardAttributeDescriptor TOKEN_DURATION_PROPERTY = new ClipboardAttributeDescriptor(
			"tokenDuration", "Token Duration", WebMLDocAttributeType.SECURITY,
			WebMLPropertyGroup.SECURITY);

	/** 
	 * Clipboard attribute descriptor describing the attribute <code>attributes</code>
	 */
	public static final IClipboardAttributeDescriptor ATTRIBUTES_PROPERTY = new ClipboardIdRefsAttributeDescriptor(
			"attributes", "Attributes", false, ModelDocAttributeType.GENERAL,
			MFCommonPropertyGroup.GENERAL);

	/** 
	 * Clipboard attribute descriptor describing the attribute <code>associationRoles</code>
	 */
	public static final IClipboardAttributeDescriptor ASSOCIATION_ROLES_PROPERTY = new ClipboardIdRefsAttributeDescriptor(
			"associationRoles", "Associations", false,
			ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);

	public UserServicesClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> classIndex,
			Class<? extends IMFElement> publicType) {
		super(classIndex, publicType);
	}

	@Override protected boolean hasNameAttribute() {
		return false;
	}

	/**
	 * Token duration is the only entry filed under the security doc type and property group. The
	 * other three are id-reference descriptors in the general group.
	 */
	@Override void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributesToCopy) {
		attributesToCopy.add(USER_CLASS_PROPERTY);
		attributesToCopy.add(ATTRIBUTES_PROPERTY);
		attributesToCopy.add(ASSOCIATION_ROLES_PROPERTY);
		attributesToCopy.add(TOKEN_DURATION_PROPERTY);
	}

	@Override void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> classIndex) {
		// Registers IUserServiceOperation as the single child type, the same elements that the
		// post-update strategy walks to find a Login operation.
		addChildNodeType(classIndex, IUserServiceOperation.class);
	}

	@Override protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> publicTypes) {
		// Contributes no public types beyond the parent's.
		super.fillCustomPublicTypes(publicTypes);
	}

	public boolean canContainOtherMainModel() {
		return false;
	}

	public ModelDocSheet createModelDocSheet(IMFElement model, String tabID,
			IModelDocContext modelDocContext, DocSheetKind sheetKind) {
		// No documentation sheet is built; null is returned for every tab and sheet kind.
		return null;
	}

	public Collection<? extends IMFElement> getDiagramChildren(IMFElement diagram, IMFElement node) {
		// Returns null, not an empty collection, in line with hasDiagram reporting false.
		return null;
	}

	public boolean hasDiagram() {
		return false;
	}

	public boolean showLinksInDiagram(IMFElement node) {
		// Delegates to hasDiagram, so links are never shown.
		return hasDiagram();
	}
}
