/*
 * Splits an automatic flow into a navigation flow, placed under a new on-select event of the same
 * parent, and a cloned copy renamed to a data flow. The event–navigation pair is registered in the
 * on-select report. The navigation–data pair is registered in the link-sequence report.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Preconditions;
import com.cyderex.commons.dom4j.transform.NodeChanger;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

final class SplitAutomaticFlowsTransformation extends AbstractNodeTransformation {
	/**
	 * Changer handed to the context for every clone this rule creates.
	 */
	private final NodeChanger cloneHelper = new DefaultNodeCloneChanger("F");
	private final OnSelectEventsTransformationReport report;
	private final LinkSequenceTransformationReport fLinkSequenceTransformationReport;
	
	public SplitAutomaticFlowsTransformation(IdManager idManager, OnSelectEventsTransformationReport report,
			LinkSequenceTransformationReport linkSequenceTransformationReport) {
		super(idManager);
		this.report = report;
		// The link-sequence report must be non-null, or construction throws NullPointerException.
		fLinkSequenceTransformationReport = Preconditions.checkNotNull(linkSequenceTransformationReport);
	}

	@Override
	public void doTransform(Node target, TransformationContext context) {
		DocumentFactory documentFactory = target.getDocument().getRootElement().getQName().getDocumentFactory();
		
		Element automaticFlow = (Element) target;
		Element parent = automaticFlow.getParent();
		
		Element event = AddOnSelectEventsForOutgoingNavigationFlowsTransformation.createOnSelectEvent(parent,
				automaticFlow.attributeValue("name"));
		// The renamed element returned here is the one used from now on as the navigation flow.
		Element navigationFlow = WebML2IFMLTransformerHelper.changeQName(automaticFlow,
				PreTransformer.FlowType.NAVIGATION_FLOW.qualifiedName, documentFactory);
		
		report.register(event, navigationFlow);

		// The clone is taken while the flow still sits under its original parent, before the
		// navigation flow is moved into the event below.
		Element clone = context.createElementClone(parent, automaticFlow, cloneHelper);
		WebML2IFMLTransformerHelper.ensureNoRndId(clone);
		Element newDataFlow = WebML2IFMLTransformerHelper.markAsNewElement(clone);
		WebML2IFMLTransformerHelper.changeQName(newDataFlow, PreTransformer.FlowType.DATA_FLOW.qualifiedName,
				documentFactory);
		
		event.add(navigationFlow.detach());
		
		
		// Invalid attributes are stripped only after each element has its final qualified name, so
		// the check applies to the new flow type.
		WebML2IFMLTransformerHelper.removeInvalidAttributes(navigationFlow);
		WebML2IFMLTransformerHelper.removeInvalidAttributes(newDataFlow);

		fLinkSequenceTransformationReport.register(navigationFlow, newDataFlow);
	}
}
