/*
 * Provides clipboard and model documentation hooks for a user service operation. Pasted operations
 * are built fresh by the parent class and copy only the type and the assigned role references.
 * Such operations cannot be cut or deleted through the clipboard. The element has no name
 * attribute and declares no child node types. For model documentation it reports no diagram and
 * produces no sheet.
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

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UserServiceOperationClipboardHandler extends
		UnmodifiableWithoutIdClipboardHandler implements ModelDocSheetProvider {

	/** 
	 * Clipboard attribute descriptor describing the attribute <code>type</code>
	 */
	public static final IClipboardAttributeDescriptor TYPE_PROPERTY = new ClipboardAttributeDescriptor(
			"type", "Type", ModelDocAttributeType.GENERAL,
			MFCommonPropertyGroup.GENERAL);
	
	/** 
	 * Clipboard attribute descriptor describing the attribute <code>assignedRoles</code>
	 */
	public static final IClipboardAttributeDescriptor ASSIGNED_ROLES_PROPERTY = new ClipboardIdRefsAttributeDescriptor(
			"assignedRoles", "Assigned Roles", false, ModelDocAttributeType.GENERAL,
			MFCommonPropertyGroup.GENERAL);

	public UserServiceOperationClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> classIndex,
			Class<? extends IMFElement> publicType) {
		super(classIndex, publicType);
	}

	@Override protected boolean hasNameAttribute() {
		return false;
	}

	/**
	 * Type is copied as a plain value and assigned roles as id references. Here the flag passed to
	 * the id-refs descriptor is false, while the role descriptor of restriction conditions passes
	 * true.
	 */
	@Override void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributesToCopy) {
		attributesToCopy.add(TYPE_PROPERTY);
		attributesToCopy.add(ASSIGNED_ROLES_PROPERTY);
	}

	/**
	 * Left empty, so an operation maps no child element types.
	 */
	@Override void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> classIndex) {
	}

	/**
	 * Adds nothing beyond the parent's public types.
	 */
	@Override protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> publicTypes) {
		super.fillCustomPublicTypes(publicTypes);
	}

	public boolean canContainOtherMainModel() {
		return false;
	}

	public ModelDocSheet createModelDocSheet(IMFElement model, String tabID,
			IModelDocContext modelDocContext, DocSheetKind sheetKind) {
		// No documentation sheet is built for any tab or sheet kind; callers receive null.
		return null;
	}

	public Collection<? extends IMFElement> getDiagramChildren(IMFElement diagram, IMFElement node) {
		// Returns null rather than an empty collection, matching the absent diagram.
		return null;
	}

	public boolean hasDiagram() {
		return false;
	}

	public boolean showLinksInDiagram(IMFElement node) {
		// Tied to hasDiagram, so this is always false.
		return hasDiagram();
	}
	
}
