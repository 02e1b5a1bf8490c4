package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer.FlowType;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Realigns flow types: under the IFML realm success and error flows become
 * navigation flows; elsewhere navigation flows leaving an action event take
 * the flow type of that event.
 */
final 
class RealignFlowTypesTransformation extends AbstractNodeTransformation {

	public RealignFlowTypesTransformation(IdManager idManager) {
		super(idManager);
	}

	@Override
	public 
	void doTransform(Node node, TransformationContext ctx) {
		
		Element flow = (Element)node;
		FlowType flowType = FlowType.getByQualifiedName(
			flow.getQualifiedName()
		);
		// Only flow elements are expected here.
		assert flowType != null;
		
		Element parent = flow.getParent();
		String parentQualifiedName = parent.getQualifiedName();
		ActionDefinitionHandler.ActionEventType parentEventType = ActionDefinitionHandler.ActionEventType.getByQualifiedName(parentQualifiedName);

		// codeRef is removed from every flow leaving an action event, in either realm. A null
		// value removes the attribute.
		if(parentEventType != null) {
			
			//--- Flow is an outgoing action flow
			//--- Remove the codeRef attribute
			flow.addAttribute("codeRef", null);
		}

		// In the IFML realm only success and error flows change; every flow returns here, before
		// the action-event handling below.
		if(PreTransformer.isUnderIFMLRealm(flow)) {
			if(
				FlowType.SUCCESS_FLOW == flowType || 
				FlowType.ERROR_FLOW == flowType
			) {
				//--- Success and error flows become navigation flows.
				DocumentFactory documentFactory = node.getDocument(
						).getRootElement(
					).getQName(
					).getDocumentFactory();
				
				WebML2IFMLTransformerHelper.changeQName(
					flow, 
					FlowType.NAVIGATION_FLOW.qualifiedName, 
					documentFactory
				);
				
			} 
			return;
		}
		
		//--- Only navigation flows need realigning here.
		if(flowType != FlowType.NAVIGATION_FLOW) {
			return;
		}
		
		//--- The parent must be an action event
		assert parentEventType.flowType != flowType;
		
		DocumentFactory documentFactory = node.getDocument(
				).getRootElement(
			).getQName(
			).getDocumentFactory();
		
		WebML2IFMLTransformerHelper.changeQName(
				flow, 
				parentEventType.flowType.qualifiedName, 
				documentFactory
			);
		
	}
}
