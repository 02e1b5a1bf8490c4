/*
 * Handles pasting a copied validation-rule element so that it lands inside a VRules container. The
 * paste target is redirected to an IVRules element, which is created under the target when none is
 * found. The unit path is extended to match before the inherited paste logic runs. Copying adds
 * one attribute to the parent's list, and the contributor set is widened with the default
 * contributor.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFClipboardHandlerContributor;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IVRules;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public final class VRuleClipboardHandler extends SubVRuleClipboardHandler {
	
	public VRuleClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> map, Class<? extends IMFElement> imfElementClz) {
		super(map, imfElementClz);
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		// Keeps the inherited descriptors first and then appends errorMessage, so it is copied
		// along with the base attributes.
		super.fillAttributesToCopy(list);
		list.add(new ClipboardAttributeDescriptor("errorMessage", "Error Message ", ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
	}

	@Override
	public final Pair<IMFElement, IMFElement> getElementToPaste(
			Element copy, ClipboardContext clipboardContext,
			String pathToUnit, IMFElement targetElem, String parentId,
			IProgressMonitor monitor) {
		// we must be sure that we reach the container ivrules element even if the target element is ivrules or an element nested in ivrules
		
		IMFElement newTargetElem = targetElem;
		
		// if the target element is not ivrules
		if(!(newTargetElem instanceof IVRules)) {
			// search for the ivrules element from target element
			newTargetElem = newTargetElem.selectSingleElement("VRules");
			
			if(newTargetElem == null) {
				// if not found then we need to create the ivrules element
				MFDebugHelper.printOutPending();
				// The new container comes from the model factory registered under that name. It is
				// attached as a child of the original target before the precondition below checks
				// its type.
				newTargetElem = MFRegistry.getModelFactory("webml").createGenericElement(IVRules.class, "VRules");
				
				((MFElement) targetElem).addChild(newTargetElem, null);
			}
		}
		
		// Throws IllegalStateException if the lookup returned an element of another type, so the
		// superclass never receives a non-VRules target.
		Preconditions.checkState(newTargetElem instanceof IVRules, "Invalid target element:\n%s", newTargetElem);
		
		// Appends the segment only when it is missing, so a path such as "unit/VRules" is not
		// doubled to "unit/VRules/VRules".
		if(!pathToUnit.endsWith("VRules"))
			pathToUnit += "/VRules";
		
		return super.getElementToPaste(copy, clipboardContext, pathToUnit, newTargetElem, parentId, monitor);
	}
	
	@Override
	public Set<IMFClipboardHandlerContributor> getClipboardHandlerContributors() {
		Set<IMFClipboardHandlerContributor> contributors = super.getClipboardHandlerContributors();
		// Copies into a fresh HashSet instead of adding to the returned set. A null or empty
		// inherited result still yields a set holding the default contributor.
		Set<IMFClipboardHandlerContributor> result = new HashSet<IMFClipboardHandlerContributor>();
		if(contributors != null && !contributors.isEmpty()) {
			result.addAll(contributors);
		}
		result.add(DefaultClipboardHandlerContributor.INSTANCE);
		return result;
	}
}
