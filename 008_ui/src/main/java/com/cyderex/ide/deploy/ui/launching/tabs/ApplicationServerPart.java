/*
 * Shows a read-only drop-down of application servers and copies the chosen one to and from the
 * APPLICATION_SERVER launch attribute. The constructor builds two parallel lists of internal names
 * and display labels, so a combo index maps straight to a name. doCreateControl must run before
 * select or performApply, since both use the combo and the owning tab. select fills the combo from
 * the configuration and remembers the stored name, and performApply writes the selected name back
 * or falls back to that remembered name. The isUpdating flag keeps combo events fired during these
 * calls from triggering another dialog update.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Objects;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.ide.deploy.core.ApplicationServer;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class ApplicationServerPart extends AbstractTabPartWithStatus {

	private AbstractDeployTab tab;
	/**
	 * Kept index-aligned with applicationServerLabels, so a combo selection index maps straight to
	 * the name stored in the configuration.
	 */
	private List<String> applicationServerNames = new ArrayList<>();
	private List<String> applicationServerLabels = new ArrayList<>();
	/**
	 * Set while select or performApply runs; listeners and re-entrant calls return early while it
	 * is true.
	 */
	private boolean isUpdating;
	private Combo appServerCombo;
	/**
	 * Last name read from or written to the configuration, used by performApply when the combo has
	 * no selection.
	 */
	private String currentApplicationServer;

	/**
	 * Both lists start with an empty entry, then each ApplicationServer value whose supportEars()
	 * is true is added in enum order; e.g. with two such servers each list holds three entries.
	 */
	ApplicationServerPart() {
		applicationServerNames.add("");
		applicationServerLabels.add("");
		for (ApplicationServer appServer : ApplicationServer.values()) {
			if (appServer.supportEars()) {
				applicationServerNames.add(appServer.getName());
				applicationServerLabels.add(appServer.getLabel());
			}
		}
	}

	@Override
	void doCreateControl(Composite parent, AbstractDeployTab tab) {
		this.tab = tab;

		Group group = new Group(parent, SWT.NONE);
		group.setText("Application Server");
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true,
				false).applyTo(group);
		GridLayoutFactory.swtDefaults().numColumns(2).spacing(7, 5).applyTo(
				group);
		// One listener object handles both text modification and selection events, and each
		// forwards to the guarded dialog update.
		ComboListener comboListener = new ComboListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateLaunchConfigurationDialog();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		};
		appServerCombo = new Combo(group, SWT.READ_ONLY | SWT.DROP_DOWN);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true,
				false).applyTo(appServerCombo);
		appServerCombo.addSelectionListener(comboListener);
		appServerCombo.addModifyListener(comboListener);

	}

	/**
	 * Skipped while isUpdating is set, so the setItems, select and setText calls made inside
	 * select() do not ask the tab to refresh partway through loading.
	 */
	private void updateLaunchConfigurationDialog() {
		if (isUpdating) {
			return;
		}
		tab.updateLaunchConfigurationDialog();
	}

	@Override
	void select(ILaunchConfiguration configuration) throws CoreException {
		if (isUpdating) {
			return;
		}
		isUpdating = true;
		try {
			// Items are reset on each call, which also clears any earlier selection before the
			// stored value is applied.
			appServerCombo
					.setItems(applicationServerLabels.toArray(new String[0]));
			String applicationServer = LaunchConfigurations.getString(
					DeployLaunchAttribute.APPLICATION_SERVER, configuration);
			int applicationServerIndex = applicationServerNames
					.indexOf(applicationServer);
			// A stored name that is not one of the EAR-capable servers is kept instead of being
			// dropped; the read-only combo ignores it as text and shows no selection.
			if (applicationServerIndex >= 0) {
				appServerCombo.select(applicationServerIndex);
			} else {
				appServerCombo.setText(applicationServer);
			}
			setCurrentApplicationServer(applicationServer);
		} finally {
			isUpdating = false;
		}
	}

	private void setCurrentApplicationServer(String applicationServer) {
		if (!Objects.equal(currentApplicationServer, applicationServer)) {
			currentApplicationServer = applicationServer;
		}
	}

	@Override
	void performApply(ILaunchConfigurationWorkingCopy configuration) {
		if (isUpdating) {
			return;
		}
		isUpdating = true;
		try {
			String applicationServer;
			int applicationServerIndex = appServerCombo.getSelectionIndex();
			// A selected index is translated back to the server name. With no selection, the name
			// that select read from the configuration is saved unchanged.
			if (applicationServerIndex >= 0) {
				applicationServer = applicationServerNames
						.get(applicationServerIndex);
			} else {
				applicationServer = currentApplicationServer;
			}
			LaunchConfigurations.set(DeployLaunchAttribute.APPLICATION_SERVER,
					applicationServer, configuration);
			setCurrentApplicationServer(applicationServer);
		} finally {
			isUpdating = false;
		}
	}

	@Override
	void performDefault(ILaunchConfigurationWorkingCopy configuration,
			Iterable<ILaunchAttributeProviderContext> contexts) {
	}

	/**
	 * Always valid: any entry, including the empty first one, is accepted.
	 */
	@Override
	boolean isValid() {
		return true;
	}

	@Override
	void setDefaults() {

	}

	@Override
	IStatus getStatus() {
		return null;
	}

	private static interface ComboListener extends ModifyListener,
			SelectionListener {
	}

}
