/*
 * Row object that pairs a link sequence id with either a parameter flow or a plain string link id,
 * plus the page it belongs to. The flow-or-string field decides names, ids and images. A flow
 * answers with its "@id" attribute and its label-provider text, while the strings "#default#" and
 * "#nc-links#" get fixed names and icons. Only the flow form adapts to IMFElement, which lets
 * selection code turn these rows back into model elements.
 */
package com.cyderex.ide.ui.propagation;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.graphics.Image;

public final class LinkSequenceAssociation implements IAdaptable {
	private final String seqId;
	/**
	 * Holds either an IParameterFlow or a String, depending on which constructor built the object.
	 */
	private final Object flowOrString;
	private final IGenericPage page;

	public LinkSequenceAssociation(String customLinkId, String seqId,
			IGenericPage page) {
		this.flowOrString = customLinkId;
		this.seqId = seqId;
		this.page = page;
	}

	public LinkSequenceAssociation(IParameterFlow flow, String seqId,
			IGenericPage page) {
		this.flowOrString = flow;
		this.seqId = seqId;
		this.page = page;
	}

	public String getSequenceId() {
		return seqId;
	}

	public IParameterFlow getFlow() {
		return flowOrString instanceof IParameterFlow ? (IParameterFlow) flowOrString
				: null;
	}

	public String getFlowId() {
		if (flowOrString instanceof IParameterFlow) {
			return ((IParameterFlow) flowOrString).valueOf("@id");
		} else if (flowOrString instanceof String) {
			return (String) flowOrString;
		} else {
			return "";
		}
	}

	/**
	 * Any string other than the two special ids, null included, gets an empty name.
	 */
	public String getFlowName() {
		if (flowOrString instanceof IParameterFlow) {
			return WebMLElementLabelProvider.INSTANCE.getText(flowOrString);
		} else if ("#default#".equals(flowOrString)) {
			return "Default";
		} else if ("#nc-links#".equals(flowOrString)) {
			return "Non-contextual access";
		} else {
			return "";
		}
	}

	public IGenericPage getPage() {
		return page;
	}

	/**
	 * Any id other than the two special strings is looked up in the page, and the found element's
	 * image is used; this path needs a non-null page.
	 */
	public Image getImage() {
		if ("#nc-links#".equals(getFlowId()))
			return WebMLImages.PAGE.get();
		else if ("#default#".equals(getFlowId()))
			return WebMLImages.NAVIGATION_FLOW.get();
		else
			return WebMLElementLabelProvider.INSTANCE.getImage(page
					.getElementById(this.getFlowId()));
	}

	public Object getAdapter(Class adapter) {
		// Only the flow form adapts, and only to IMFElement; every other request answers null.
		if (adapter == IMFElement.class && flowOrString instanceof IParameterFlow) {
			return flowOrString;
		}
		return null;
	}
}
