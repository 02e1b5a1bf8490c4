/*
 * Shared clipboard behaviour for parameter flows, which point from a source element to a target
 * named by the to attribute. Subclasses append their own attributes after the common target and
 * automatic-coupling descriptors, and parameter bindings are the only child node type. A flow can
 * be cut only together with its target, and a pasted flow counts as valid only if its target
 * resolves. Copying a flow whose source is a view component records extra changes for sub-units
 * that reference the flow's id.
 */
package com.cyderex.ide.core.operations;

import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IParameterHolder;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.IViewComponent;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class ParameterFlowClipboardHandler extends AbstractInteractionModelElementClipboardHandler
{
	/**
	 * Filled once in the static block from the data, navigation, success and error flow
	 * interfaces, then wrapped unmodifiable, so any add or remove throws
	 * UnsupportedOperationException.
	 */
	public static final Set<Class<? extends IParameterFlow>> GENERIC_FLOW_PUBLIC_TYPES;

	public static final String AJAX_ENABLED_ATTRIBUTE_NAME = "ajaxEnabled";

	public static final String[] AJAX_WINDOWS_PROPERTIES = {
		"ajaxOpenWindow", "ajaxReplaceWindow", "ajaxWindowUseTitle",
		"ajaxWindowTitle", "ajaxWindowWidth", "ajaxWindowHeight",
		"ajaxWindowResizable", "ajaxWindowAutoResizing",
		"ajaxWindowClosable", "ajaxWindowMaximizable",
		"ajaxWindowMinimizable", "ajaxWindowModal", "ajaxWindowClassName",
		"ajaxWindowShowEffect", "ajaxWindowHideEffect", "ajaxWindowDraggable"};
	
	static {
		Set<Class<? extends IParameterFlow>> dataFlowsPublicTypes = Sets.newHashSet();
		dataFlowsPublicTypes.add(IDataFlow.class);
		dataFlowsPublicTypes.add(INavigationFlow.class);
		dataFlowsPublicTypes.add(ISuccessFlow.class);
		dataFlowsPublicTypes.add(IErrorFlow.class);
		GENERIC_FLOW_PUBLIC_TYPES = Collections.unmodifiableSet(dataFlowsPublicTypes);
	}
	
	public static final IClipboardAttributeDescriptor TO = 
		new ClipboardIdRefsAttributeDescriptor("to", "Target", true,
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);
	
	public static final IClipboardAttributeDescriptor AUTOMATIC_COUPLING = 
		new ClipboardBooleanAttributeDescriptor("automaticCoupling",
				"Automatic Binding", ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL);
	
	protected ParameterFlowClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlersMap,
			Class<? extends IMFElement> publicType) {
		super(handlersMap, publicType);
	}

	@Override
	final void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributes) {
		attributes.add(TO);
		attributes.add(AUTOMATIC_COUPLING);
		fillFlowAttributesToCopy(attributes);
	}

	abstract void fillFlowAttributesToCopy(
			List<IClipboardAttributeDescriptor> attributes);

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childNodeTypesMap) {
		addChildNodeType(childNodeTypesMap, IParameterBinding.class);
	}
	
	/**
	 * Looks up the target id with getElementById and tests whether cutRoots contains that element.
	 * For example, a flow with to="p1" is cuttable only if element p1 is itself one of the cut
	 * roots. If p1 only lies inside a cut root, or does not resolve, the flow cannot be cut.
	 */
	@Override
	public final boolean canCut(IMFElement elem, Set<IMFElement> cutRoots) {
		// can cut if target also is in the cut roots
		String targetId = elem.valueOf("@to");
		boolean alsoTargetCutted = cutRoots.contains(elem.getElementById(targetId));
		return alsoTargetCutted;
	}

	/**
	 * Scans the children of the flow's source view component and records an
	 * ExtraClipboardAttributeChange for each child sub-unit whose id-reference attribute lists
	 * this flow's id. Each change finds the matching child under another root by the child's
	 * XPath.
	 */
	@Override
	protected void doFillExtraClipboardAttributeChanges(List<IMFClipboardHandler.ExtraClipboardAttributeChange> changes, final IMFElement element)
	{
		if (element == null)
			return;
		IParameterFlow flow = (IParameterFlow) element;
		IParameterHolder sourceElement = flow.getSourceElementLogically();
		// Only a view component source is scanned; any other source, including null, adds no
		// changes.
		if(!(sourceElement instanceof IViewComponent))
		{
			return;
		}
		String id = flow.valueOf("@id");
		for (IMFElement child : sourceElement.selectElements("*")) {
			IMFClipboardHandler handler = child.getClipboardHandler();
			// Children are filtered by their clipboard handler, not their element type, so only
			// children handled by SubUnitClipboardHandler are inspected.
			if(handler instanceof SubUnitClipboardHandler)
			{
				SubUnitClipboardHandler subUnitHandler = (SubUnitClipboardHandler) handler;
				for (ClipboardIdRefsAttributeDescriptor descriptor : subUnitHandler.getIdRefsAttributeDescriptors()) 
				{
					String attributeName = descriptor.getAttributeName();
					String attributeValue = child.valueOf('@' + attributeName);
					// split breaks on whitespace, so a value such as "f1 f2" gives [f1, f2] and a
					// flow with id f2 matches as a whole token. A null or empty value gives no
					// tokens, and contains then returns false.
					String [] allIds = StringUtils.split(attributeValue);
					if(ArrayUtils.contains(allIds, id))
					{
						// The XPath is captured here so the anonymous change can select the
						// corresponding child relative to refTarget in the target root.
						final String childXPath = child.getXPath();
						changes.add(new IMFClipboardHandler.ExtraClipboardAttributeChange(child, attributeName, true, false){
							@Override
							public IMFElement selectOwnerRefElement(IMFRootElement targetRoot, IMFElement refTarget)
							{
								IMFElement elementInChangedFile = refTarget.selectSingleElement(childXPath);
								return elementInChangedFile;
							}
						});
					}
				}
			}
			
		}
		
	}

	@Override
	public Pair<IMFElement,IMFElement> getElementToPaste(Element elem, ClipboardContext cc, String baseLocation, IMFElement p, String href, IProgressMonitor progressMonitor) 
	{
		final String elemName = elem.getQualifiedName();
		boolean controlMultiplicity = cc.checkMultipleCardinality();
		if ( controlMultiplicity &&
			 p instanceof IBoundaryEvent && 
			 ("SuccessFlow".equals(elemName) || "ErrorFlow".equals(elemName) || "NavigationFlow".equals(elemName))) 
		{
			if(Flows.hasOutgoingNavigationFlowsLogically(p))
				return null;
			if(Flows.hasOutgoingActionFlowsLogically(p))
				return null;
		}
		return super.getElementToPaste(elem, cc, baseLocation, p, href, progressMonitor);
	}
	
	@Override
	public boolean isValidAfterPasteOperation(IMFElement pasteElem)
	{
		// Keeps only a parameter flow whose target resolved after pasting; any other element is
		// reported invalid by this override.
		if (pasteElem instanceof IParameterFlow)
		{
			IParameterFlow flow = (IParameterFlow) pasteElem;
			if (flow.getTargetElement() != null)
				return true;
		}
		return false;
	}
	
}
