/*
 * Configures clipboard copying for service view nodes. The two SOAP attributes, version and
 * binding style, are copied, and service ports and jobs are the accepted child types.
 * fillAttributesToCopy lists only these two attributes; it does not call the parent's version as
 * ServicePortClipboardHandler does.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IServicePort;

import java.util.List;
import java.util.Map;

public final class ServiceViewClipboardHandler extends AbstractInteractionModelViewClipboardHandler {

	/*--[ Constructors ]-------------------------------------------*/

	public ServiceViewClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/*--[ template methods ]---------------------------------------*/

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> l) {
		// The descriptors are built on each call and match the two that the service port handler
		// adds.
		l.add(new ClipboardAttributeDescriptor("soapVersion", "SOAP Version", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		l.add(new ClipboardAttributeDescriptor("soapBindingStyle", "SOAP Binding Style", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> m) {
		// Ports and jobs are the same lists that ServiceViewUpdateStrategy queues for deletion
		// along with the view.
		addChildNodeType(m, IServicePort.class);
		addChildNodeType(m, IJob.class);
	}

}
