/*
 * Clipboard handler for data service restrictions. It copies the default policy, boolean operator
 * and expression attributes, and it declares attribute restriction conditions and user association
 * role restriction conditions as child node types. It refuses to paste into a restriction
 * container that already holds a restriction. It reports no name attribute, provides no model doc
 * sheet and has no diagram.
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
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IAttributesRestrictionCondition;
import com.cyderex.ide.model.IDataServiceRestrictionContainer;
import com.cyderex.ide.model.IUserAssociationRoleRestrictionCondition;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public final class DataServiceRestrictionClipboardHandler extends
		AbstractWebMLElementClipboardHandler implements ModelDocSheetProvider {

	public final static IClipboardAttributeDescriptor DEFAULT_POLICY_PROPERTY = new ClipboardAttributeDescriptor(
			"defaultPolicy", "Default Policy", ModelDocAttributeType.GENERAL,
			MFCommonPropertyGroup.GENERAL);

	public final static IClipboardAttributeDescriptor BOOLEAN_OPERATOR_PROPERTY = new ClipboardAttributeDescriptor(
		"booleanOperator", "Boolean Operator", ModelDocAttributeType.GENERAL,
		MFCommonPropertyGroup.GENERAL);

	public final static IClipboardAttributeDescriptor EXPRESSION_PROPERTY = new ClipboardAttributeDescriptor(
		"expression", "Expression", ModelDocAttributeType.GENERAL,
		MFCommonPropertyGroup.GENERAL);

	public DataServiceRestrictionClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> idHandlers, Class<? extends IMFElement> publicType) {
		super(idHandlers, publicType);
	}

	@Override
	protected boolean hasNameAttribute() {
		return false;
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attrs) {
		// Adding attributes in this order fixes their order in the shared attrs list.
		attrs.add(DEFAULT_POLICY_PROPERTY);
		attrs.add(BOOLEAN_OPERATOR_PROPERTY);
		attrs.add(EXPRESSION_PROPERTY);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childIds) {
		// Registers both condition types in childIds through addChildNodeType, so copied children
		// of these kinds are recognised when pasting.
		addChildNodeType(childIds, IAttributesRestrictionCondition.class);
		addChildNodeType(childIds, IUserAssociationRoleRestrictionCondition.class);
	}

	@Override
	public Pair<IMFElement, IMFElement> getElementToPaste(Element copy,
			ClipboardContext clipboardContext, String sourcePath,
			IMFElement parent, String destinationPath,
			IProgressMonitor monitor) {
		// Parents that are not restriction containers go straight to the inherited paste logic
		// with no extra check.
		if ( !(parent instanceof IDataServiceRestrictionContainer)) {
			return super.getElementToPaste(copy, clipboardContext, sourcePath,
				parent, destinationPath, monitor);
		}
		
		IDataServiceRestrictionContainer dataServiceRestrictionContainer = (IDataServiceRestrictionContainer) parent; 
		// A container holds at most one restriction. If it already has one, null is returned and
		// the paste is skipped rather than adding a second restriction.
		if (dataServiceRestrictionContainer.getDataServiceRestriction() != null) {
			return null;
		}
		
		return super.getElementToPaste(copy, clipboardContext, sourcePath,
				parent, destinationPath, monitor);
	}

	/**
	 * Only delegates to the superclass and adds no public types of its own.
	 */
	@Override
	protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> publicTypes) {
		super.fillCustomPublicTypes(publicTypes);
	}

	@Override
	public boolean canContainOtherMainModel() {
		return false;
	}

	@Override
	public ModelDocSheet createModelDocSheet(IMFElement mainElement, String id,
			IModelDocContext context, DocSheetKind sheetKind) {
		// Null means this element provides no model doc sheet.
		return null;
	}

	@Override
	public Collection<? extends IMFElement> getDiagramChildren(
			IMFElement parent, IMFElement child) {
		// Returns null rather than an empty collection, so callers must handle null.
		return null;
	}

	@Override
	public boolean hasDiagram() {
		return false;
	}

	/**
	 * Follows hasDiagram, so links are never shown for this element.
	 */
	@Override
	public boolean showLinksInDiagram(IMFElement parent) {
		return hasDiagram();
	}

}
