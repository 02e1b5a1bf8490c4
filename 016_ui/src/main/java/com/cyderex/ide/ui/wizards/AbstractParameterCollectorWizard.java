/*
 * Hosts a single parameter-selection page that a subclass supplies, and shares state with that
 * page through a string-keyed context map. The constructor stores the source page under
 * "sourcePage". init must run before addPages, because it records the first selected element as
 * "unit" and stores the wizard itself, and the page constructor reads those entries. Subclasses
 * write the finish logic, using getDataFlow to find the flow into the unit and setAttributeValue
 * to write attributes against the unit's root element.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IPluginComponent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

public abstract class AbstractParameterCollectorWizard extends Wizard implements
		IWorkbenchWizard {
	
	private IPluginComponent unit;
	private Map<String, Object> wizardContext = new HashMap<String, Object>();
	private AbstractParameterCollectorsWizardPage parameterPage;

	public AbstractParameterCollectorWizard(IMFElement page) {
		wizardContext.put("sourcePage", page);
	}

	protected final IPluginComponent getUnit() {
		return this.unit;
	}

	protected final Map<String, Object> getWizardContext() {
		return this.wizardContext;
	}

	@Override
	public void addPages() {
		this.parameterPage = createPage(this.wizardContext);
		this.addPage(this.parameterPage);
	}

	protected abstract AbstractParameterCollectorsWizardPage createPage(
			Map<String, Object> wizardContext);

	protected abstract String getTitle();

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.setWindowTitle(getTitle());
		this.setNeedsProgressMonitor(false);
		this.unit = (IPluginComponent) selection.getFirstElement();
		this.wizardContext.put("unit", this.unit);
		this.wizardContext.put("wizard", this);
	}

	public abstract boolean performFinish();

	protected final IDataFlow getDataFlow(IPluginComponent sourceUnit) {
		Iterator flows = Flows.getOutgoingDataFlowsLogically(sourceUnit)
				.iterator();
		IDataFlow flow;
		// Walks the source's logical outgoing flows and returns the first one whose target is the
		// unit itself, compared by identity. It returns null when no flow matches or when there
		// are no flows.
		do {
			if (!flows.hasNext()) {
				return null;
			}
			flow = (IDataFlow) flows.next();
		} while (flow.getTargetElement() != this.unit);
		return flow;
	}

	protected final void setAttributeValue(IMFElement element, String name,
			String value) {
		new SetAttributeMFOperation(element, name, value, this.unit
				.getRootElement()).execute();
	}
}
