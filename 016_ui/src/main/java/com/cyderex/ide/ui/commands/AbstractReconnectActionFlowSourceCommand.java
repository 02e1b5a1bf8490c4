/*
 * Reconnect-source command for action flows: when the connector is rebuilt, it sets its code and
 * codeRef attributes to null.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;

import org.eclipse.gef.requests.ReconnectRequest;

abstract class AbstractReconnectActionFlowSourceCommand extends AbstractWebMLReconnectSourceCommand {
   public AbstractReconnectActionFlowSourceCommand(ReconnectRequest request) {
      super(request);
   }

   protected final void updateNewConnector(IMFElement newConnector) {
      ((MFElement)newConnector).setAttribute("code", null);
      ((MFElement)newConnector).setAttribute("codeRef", null);
   }
}
