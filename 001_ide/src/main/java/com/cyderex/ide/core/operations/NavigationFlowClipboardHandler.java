/*
 * Describes how a navigation flow is copied and pasted. fillFlowAttributesToCopy lists the
 * attributes that travel with a copy: the new-window and preserve-form flags, then the AJAX
 * request, window and waiting-dialog settings. Each setting becomes a boolean or plain descriptor
 * tagged with a documentation type and a property group. fillChildNodeTypesMap adds component
 * computations to the inherited child types. getElementToPaste skips a copied flow whose target is
 * neither in the copied set nor an allowed external connection.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IComponentComputation;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public final class NavigationFlowClipboardHandler extends
		ParameterFlowClipboardHandler {

	/**
	 * Name of the attribute that switches AJAX navigation on; the first AJAX descriptor in the
	 * copy list uses it.
	 */
	public static final String AJAX_ENABLED_ATTRIBUTE_NAME = "ajaxEnabled";
	
	/**
	 * Names of the attributes that configure the AJAX window. All sixteen also appear among the
	 * descriptors added in fillFlowAttributesToCopy, in a slightly different order.
	 */
	public static final String[] AJAX_WINDOWS_PROPERTIES = {
		"ajaxOpenWindow" ,
		"ajaxReplaceWindow" ,
		"ajaxWindowUseTitle" ,
		"ajaxWindowTitle" ,
		"ajaxWindowWidth",
		"ajaxWindowHeight" , 
		"ajaxWindowResizable",
		"ajaxWindowAutoResizing",
		"ajaxWindowClosable",
		"ajaxWindowMaximizable",
		"ajaxWindowMinimizable",
		"ajaxWindowModal",
		"ajaxWindowClassName",
		"ajaxWindowShowEffect",
		"ajaxWindowHideEffect",
		"ajaxWindowDraggable"		
	};
	
	/**
	 * Shared descriptor for the boolean preserveForm attribute, kept as a constant so the same
	 * instance is added each time the copy list is filled.
	 */
	public static final IClipboardAttributeDescriptor PRESERVE_FORM_ATTRIBUTE_TO_COPY =
			new ClipboardBooleanAttributeDescriptor("preserveForm" , "Preserve Form" ,
					ModelDocAttributeType.GENERAL , MFCommonPropertyGroup.GENERAL);

	public NavigationFlowClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> definitionClipboardHandlers,
			Class<? extends IMFElement> publicType) {
		super(definitionClipboardHandlers, publicType);
	}

	/**
	 * Appends descriptors grouped as they are shown: two general flags first, then the AJAX
	 * request options, the AJAX window options and the waiting-dialog options. Boolean descriptors
	 * are used for flags such as newWindow or ajaxWindowModal, and plain descriptors for values
	 * such as titles, sizes and class names.
	 */
	@Override
	void fillFlowAttributesToCopy(
			List<IClipboardAttributeDescriptor> attributesToCopy) {
		attributesToCopy.add(new ClipboardBooleanAttributeDescriptor(
				"newWindow", "New Window", ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
		attributesToCopy.add(PRESERVE_FORM_ATTRIBUTE_TO_COPY);
		
		
		//AJAX Navigation
		attributesToCopy.add(
				new ClipboardBooleanAttributeDescriptor(AJAX_ENABLED_ATTRIBUTE_NAME, "Enable AJAX",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		// The failure callback is a free value, so it gets a plain descriptor, unlike the enable
		// flag above.
		attributesToCopy.add(
				new ClipboardAttributeDescriptor("ajaxOnFailureCallback",
						"On Failure Callback", WebMLDocAttributeType.AJAX,
						WebMLPropertyGroup.AJAX));				
		
		// Window options start here; their names are the ones in AJAX_WINDOWS_PROPERTIES.
		attributesToCopy.add(
				new ClipboardBooleanAttributeDescriptor("ajaxOpenWindow", "Open Window",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		attributesToCopy.add(
				new ClipboardBooleanAttributeDescriptor("ajaxReplaceWindow", "Replace Existing Window",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		attributesToCopy.add(
				new ClipboardBooleanAttributeDescriptor("ajaxWindowUseTitle", "Use Title",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		attributesToCopy.add(
				new ClipboardAttributeDescriptor("ajaxWindowTitle", "Window Title",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		attributesToCopy.add(
				new ClipboardAttributeDescriptor("ajaxWindowWidth", "Window Width",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));		
		attributesToCopy.add(
				new ClipboardAttributeDescriptor("ajaxWindowHeight", "Window Height",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		attributesToCopy.add(
				new ClipboardBooleanAttributeDescriptor("ajaxWindowResizable", "Resizable",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		attributesToCopy.add(
				new ClipboardBooleanAttributeDescriptor("ajaxWindowAutoResizing", "Auto Resizing",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));		
		attributesToCopy.add(
				new ClipboardBooleanAttributeDescriptor("ajaxWindowClosable", "Closable",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		attributesToCopy.add(
				new ClipboardBooleanAttributeDescriptor("ajaxWindowMaximizable", "Maximizable",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		attributesToCopy.add(
				new ClipboardBooleanAttributeDescriptor("ajaxWindowMinimizable", "Minimizable",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		
		attributesToCopy.add(
				new ClipboardBooleanAttributeDescriptor("ajaxWindowDraggable", "Draggable",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		attributesToCopy.add(
				new ClipboardBooleanAttributeDescriptor("ajaxWindowModal", "Modal",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		attributesToCopy.add(
				new ClipboardAttributeDescriptor("ajaxWindowClassName", "Class",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		attributesToCopy.add(
				new ClipboardBooleanAttributeDescriptor("ajaxWindowShowEffect", "Show Effect",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		attributesToCopy.add(
				new ClipboardBooleanAttributeDescriptor("ajaxWindowHideEffect", "Hide Effect",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));		
		
		// Waiting-dialog options: a flag to open the dialog, then its message, minimum duration,
		// width, height and class name.
		attributesToCopy.add(
				new ClipboardBooleanAttributeDescriptor("ajaxOpenWaitingDialog", "Open Waiting Dialog",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		attributesToCopy.add(
				new ClipboardAttributeDescriptor("ajaxWaitingDialogMessage", "Dialog Message",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		attributesToCopy.add(
				new ClipboardAttributeDescriptor("ajaxWaitingDialogMinDuration", "Dialog Show Time",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		attributesToCopy.add(
				new ClipboardAttributeDescriptor("ajaxWaitingDialogWidth", "Dialog Width",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		attributesToCopy.add(
				new ClipboardAttributeDescriptor("ajaxWaitingDialogHeight", "Dialog Height",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
		attributesToCopy.add(
				new ClipboardAttributeDescriptor("ajaxWaitingDialogClassName", "Dialog Class Name",
						WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
	}

	/**
	 * Keeps the child types of a parameter flow and adds component computations, so they are taken
	 * along as children of a copied navigation flow.
	 */
	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> nodeTypeMap) {
		super.fillChildNodeTypesMap(nodeTypeMap);
		addChildNodeType(nodeTypeMap, IComponentComputation.class);
	}

	/**
	 * Decides whether a copied flow can be pasted by checking its "to" attribute, the id of the
	 * flow's target. If that id is in the copied set, or exists in the project while external
	 * connections are not excluded, pasting goes on in the parent class. Otherwise null is
	 * returned.
	 */
	@Override
	public final Pair<IMFElement, IMFElement> getElementToPaste(Element copy,
			ClipboardContext clipboardContext, String pathToUnit,
			IMFElement targetElem, String conflictSolverId,
			IProgressMonitor monitor) {
		String targetId = copy.attributeValue("to");
		// Example: a flow whose target was copied with it passes the first test. A flow to an
		// element found only in the project passes only when excludeExternalConnections() is
		// false. A flow to an id found in neither place is rejected.
		if (!clipboardContext.isUsedInClipboardElementSet(targetId) &&
				!(clipboardContext.isUsedInProject(targetId) &&
					!clipboardContext.excludeExternalConnections())) {
			return null;
		}
		return super.getElementToPaste(copy, clipboardContext, pathToUnit,
				targetElem, conflictSolverId, monitor);
	}

}
