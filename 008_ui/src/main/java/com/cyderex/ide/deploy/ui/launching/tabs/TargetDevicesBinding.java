/*
 * Binds one launch attribute of the mobile build part to a row of checkboxes, one per device, and
 * stores the checked devices as their values joined with '|'. The constructor indexes devices by
 * value, doCreateControl builds the buttons and fills both button maps, performSelect turns the
 * stored string back into checked boxes, and performApply and each checkbox click write the
 * selection back. Validation only asks whether any box is checked. The button maps stay empty
 * until doCreateControl runs, so getValueAsString, setDefaults and performSelect act on no buttons
 * before then.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.ui.DeployUI;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

final class TargetDevicesBinding extends
		AbstractMobileBuildPart.AbstractBuildMobileBinding {

	
	/**
	 * A selectable device: its label is shown on the checkbox and its value is what is stored in
	 * the attribute.
	 */
	static interface IDevice {
		String getLabel();
		String getValue();
	}
	
	private final IDevice[] fDevices;
	private final Map<String, IDevice> deviceByValue = Maps.newHashMap();
	private final Map<IDevice, Button> buttonByDevice = Maps.newHashMap();
	private final Map<Button, IDevice> deviceByButton = Maps.newHashMap();
	
	public TargetDevicesBinding(
			DeployLaunchAttribute attr,
			AbstractMobileBuildPart mobileBuildPart,
			IDevice[] devices) {
		// Reports "Missing" plus the binding's label when getValueAsString is null or empty, which
		// here means no box is checked.
		super(attr, mobileBuildPart, new AbstractMobileBuildPart.AbstractBuildMobileBinding.IValidator() {

			@Override
			public IStatus validate(AbstractMobileBuildPart.AbstractBuildMobileBinding binding) {
				String v = binding.getValueAsString();
				if (Strings.isNullOrEmpty(v)) {
					return Statuses.getErrorStatus(null,
							"Missing " + binding.getLabel(), null);
				}
				return null;
			}
		});
		fDevices = Preconditions.checkNotNull(devices);
		for (IDevice device : devices) {
			// Device values must be unique: a repeated value throws IllegalArgumentException, and
			// a null array has already failed at checkNotNull.
			Preconditions.checkArgument(!deviceByValue.containsKey(device.getValue()));
			deviceByValue.put(device.getValue(), device);
		}
	}

	@Override
	String getValueAsString() {
		// Returns a fixed non-null marker as soon as one box is checked; only its presence matters
		// to the validator, not its text.
		for (Iterator<Button> it = deviceByButton.keySet().iterator(); it.hasNext();) {
			Button btn = it.next();
			if(btn.getSelection()) {
				return "OK";
			}
		}
		return null;
	}

	@Override
	void setDefaults() {
		// By default every device is checked.
		for (Button btn : deviceByButton.keySet()) {
			btn.setSelection(true);
		}
	}

	@Override
	void doCreateControl(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
				.grab(false, false).span(1, 1).applyTo(label);
		label.setText(String.format("%s:", getLabel()));
		
		Composite checkboxPanel = new Composite(parent, SWT.NONE);
		checkboxPanel.setFont(checkboxPanel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false)
				.span(1, 1).applyTo(checkboxPanel);
		
		// One grid column per device puts all checkboxes in a single row of equal-width cells.
		GridLayoutFactory.swtDefaults().numColumns(fDevices.length).equalWidth(true).margins(0,0).applyTo(checkboxPanel);

		// The decoration is attached to the whole panel, at its top left.
		setControlDecoration(new ControlDecoration(checkboxPanel, SWT.TOP | SWT.LEFT));
		
		// Both maps are filled here, and performApply looks up each device's button, so it needs
		// this to have run.
		for(IDevice device:fDevices) {
			Button btn = addButton(checkboxPanel, device);
			buttonByDevice.put(device, btn);
			deviceByButton.put(btn, device);
		}
	}
	
	private Button addButton(Composite radioPanel, IDevice device) {
		Button btn = new Button(radioPanel, SWT.CHECK);
		btn.setText(device.getLabel());
		btn.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Each toggle writes the launch configuration at once; a failure is logged and
					// does not propagate out of the listener.
					updateLaunchConfigurationNow();
				} catch (Exception exception) {
					Logs.logError(exception, DeployUI.getDefault().getBundle());
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Default selection is handled exactly like a normal toggle.
				widgetSelected(e);
			}
		});
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false)
			.applyTo(btn);
		return btn;
	}

	@Override
	void performApply(ILaunchConfigurationWorkingCopy configuration) {
		List<String> values = Lists.newArrayList();
		// Values follow the order of the devices array, not click order: devices a, b and c with a
		// and c checked store "a|c"; with none checked, null is passed instead.
		for(IDevice device: fDevices) {
			if(buttonByDevice.get(device).getSelection()) {
				values.add(device.getValue());
			}
		}
		
		String attrValue = null;
		if(!values.isEmpty()) {
			attrValue = Joiner.on('|').join(values);
		}
		LaunchConfigurations.set(attr, attrValue, configuration);
	}

	@Override
	void performSelect(ILaunchConfiguration configuration)
			throws CoreException {		
		Collection<IDevice> devices = readDevices(LaunchConfigurations.getString(attr, configuration));
		// Each box ends up checked exactly when its device appears in the stored string.
		for(Map.Entry<IDevice, Button> e : buttonByDevice.entrySet()) {
			e.getValue().setSelection(devices.contains(e.getKey()));
		}
		updateValidationStatus();
	}

	private final Collection<IDevice> readDevices(String attributeValue) {
		if(Strings.isNullOrEmpty(attributeValue)) {
			return Collections.emptySet();
		}
		Collection<IDevice> c = Sets.newHashSet();
		// Empty pieces are skipped, so "a||b" gives a and b; unknown values are logged as warnings
		// and ignored, and repeats collapse in the set.
		for (String value : Splitter.on('|').omitEmptyStrings().split(attributeValue)) {
			IDevice device = deviceByValue.get(value);
			if(device!=null) {
				c.add(device);
			} else {
				Logs.logWarning("Unknown device '" + value + "'", DeployUI.getDefault().getBundle());
			}
		}
		return c;
	}
	
	private void updateValidationStatus() {
		// Refreshes the decorations of every binding in the part, not only this one.
		for (AbstractMobileBuildPart.AbstractBuildMobileBinding binding : fMobileBuildPart
				.getAllBindings()) {
			binding.updateDecoration();
		}
	}
}
