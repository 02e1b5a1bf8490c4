/*
 * Details page part for mobile components: a bare one-column panel that needs no dispose or update
 * work, and a validation that warns when the target service file already exists.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsProjectType;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

final class MobileComponentDetailsPagePart extends
		AbstractComponentDetailsPagePart<MobileComponentSubWizardContext> {

	MobileComponentDetailsPagePart(ComponentDetailsWizardPage wizardPage) {
		super(wizardPage, ComponentsProjectType.MOBILE);
	}

	@Override
	Composite createControlPanel(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setFont(panel.getParent().getFont());
		// One column with zero spacing and margins, so the panel adds no padding of its own around
		// its children.
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0)
				.applyTo(panel);
		return panel;
	}

	@Override
	void doDispose() {
	}

	@Override
	void doUpdate(boolean visible) {
	}

	@Override
	Status validate() {
		ComponentsCore.ServiceInfo serviceInfo = getSubComponentWizardContext().getServiceInfo();
		// An existing service file yields a warning rather than an error; a null return means
		// there is nothing to report.
		if (serviceInfo.serviceFile.exists()) {
			return new Status(IStatus.WARNING, "unknown", IStatus.OK, "The service "
					+ serviceInfo.serviceFile.getProjectRelativePath() + " already exists.", null);
		}
		return null;

	}
}
