package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IJoinColumn;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A GeneralizationClipboardHandler is a clipboard handler for a IGeneralizationMFElement
 */
public final class GeneralizationClipboardHandler extends UnmodifiableWithoutIdClipboardHandler {

	/**
	 * The super class is stored as an id reference, and getElementToPaste checks that reference
	 * before anything is pasted.
	 */
	public static final IClipboardAttributeDescriptor SUPER_ENTITY = new ClipboardIdRefsAttributeDescriptor("superClass", "Super Class", true, ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);
	
	/**
     * Constructor
     */
    public GeneralizationClipboardHandler(Map<Class<? extends IMFElement>,IMFClipboardHandler> allItHandlers, Class<? extends IMFElement> myPublicType) {
    	super(allItHandlers, myPublicType);
    }
    
    /**
     * Deletion is never blocked, whereas cutting requires the super class to go as well.
     */
    @Override
	public final boolean canDelete(IMFElement myElement, Set<IMFElement> deletingElementSet) {
    	return true;
    }

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributesToCopy) {
		attributesToCopy.add( SUPER_ENTITY );
	}

	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> childNodeTypesMap) {

        addChildNodeType(childNodeTypesMap, IJoinColumn.class);	
	}

	@Override
	public final Pair<IMFElement, IMFElement> getElementToPaste(Element copy, ClipboardContext clipboardContext,
			String pathToUnit, IMFElement targetElem, String parentId, IProgressMonitor monitor) {
		// 3 cases: 
		// 1) the needed reference is in the copied set but the element has not been yet paste
		// 2) the reference exists in the project and is allowed to stay as external
		// 3) the reference doesn't exists or it is external but not allowed
		String superClassId = copy.attributeValue("superClass");
		// Skip the paste when the super class is not among the pasted elements and is either
		// missing from the project or external links are excluded (case 3 above).
		if (!clipboardContext.isUsedInClipboardElementSet(superClassId)
				&& (!clipboardContext.isUsedInProject(superClassId) || clipboardContext.excludeExternalConnections())) {
			return null;
		}
		
		// Check if a Generalization already exists in target
		IMFElement genInTarget = targetElem.selectSingleElement(copy.getQualifiedName());
		if (genInTarget != null) {
			return null;
		}			
		return super.getElementToPaste(copy, clipboardContext, pathToUnit, targetElem, parentId, monitor);
	}

	@Override
	public final boolean canCut(IMFElement myElement, Set<IMFElement> deletingElementSet) {
		// a Generalization can be cut only together with its Super
		String superClassId = myElement.valueOf( "@superClass" );
		// Only the super class referenced by this Generalization is checked, not the other members
		// of the hierarchy.
		if (deletingElementSet.contains(myElement.getElementById(superClassId))) {
			// Super is going to be cut as well
			return true;
		}
		return false;
	}
}
