/*
 * Base for reconnecting the source end of a parameter flow in the "webml" model, where only
 * IParameterFlow instances count as connectors. A boundary element as the old source is reported
 * as its container. A module with exactly one output port as the new source is replaced by that
 * port. Subclasses decide target validity through doIsInvalidTarget.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractReconnectSourceCommand;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IOutputPort;
import com.cyderex.ide.model.IParameterFlow;

import java.util.List;

import org.eclipse.gef.requests.ReconnectRequest;

abstract class AbstractWebMLReconnectSourceCommand extends AbstractReconnectSourceCommand {
   public AbstractWebMLReconnectSourceCommand(ReconnectRequest request) {
      super(request, "webml");
   }

   protected final boolean isInvalidTarget() {
      return this.doIsInvalidTarget();
   }

   protected abstract boolean doIsInvalidTarget();

   protected final boolean isConnector(IMFElement connector) {
      return connector instanceof IParameterFlow;
   }

   protected final IMFElement getOldConnectorSource() {
      IMFElement oldSource = super.getOldConnectorSource();
      return oldSource instanceof IBoundaryElement ? ((IBoundaryElement)oldSource).getParentBoundaryElementsContainer() : oldSource;
   }

   protected IMFElement getConnectorSource() {
      IMFElement source = super.getConnectorSource();
      // a module with a single output port is connected through that port
      if (source instanceof IModule) {
         List<IOutputPort> outputPorts = ((IModule)source).getOutputPortList();
         // With no output ports or with several, the module itself remains the source.
         if (outputPorts.size() == 1) {
            return (IMFElement)outputPorts.iterator().next();
         }
      }

      return source;
   }
}
