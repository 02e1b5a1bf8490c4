/*
 * Builds the "Properties" group of a mobile deploy launch tab as a two-column grid of
 * label/control pairs, each bound to one launch-configuration attribute. Each binding (text field,
 * combo or debug/release radio pair) loads its attribute in performSelect, writes it in
 * performApply, caches the current value and validates that cached value to drive a field
 * decoration. The part assembles its bindings into groups during construction, and subclasses
 * contribute extra bindings, default-value attributes and the app-id rule. While select or
 * performApply runs, a shared isUpdating flag stops widget events from triggering dialog updates.
 * Changing the build mode enables or disables the iOS distribution binding and refreshes the
 * keystore decoration.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.fieldassist.ControlDecorations;
import com.cyderex.commons.eclipse.ui.launching.IWidgetLaunchBindingDefaultProvider;
import com.cyderex.commons.eclipse.ui.launching.IWidgetLaunchBindingDefaultValue;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.deploy.ui.dialogs.KeystoreCreationDialog;
import com.cyderex.ide.deploy.ui.dialogs.ProjectVariableSelectionDialog;
import com.cyderex.project.build.tool.ProjectVariables;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.core.LaunchConfigurationWorkingCopy;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Subclasses must supply extra bindings, default values and the app-id check. Their fill methods
 * are called from instance initializers, which run while this class is being constructed and
 * before any subclass field initializers.
 */
abstract class AbstractMobileBuildPart extends AbstractTabPartWithStatus {

	/**
	 * Shows the build mode as two radio buttons and stores it as "debug" or "release". It has no
	 * validator, so its getStatus is always null.
	 */
	static final class BuildModeMobileBinding
			extends AbstractBuildMobileBinding {
		private Button debugButton;
		private Button releaseButton;
		/**
		 * Stays null until setDefaults, performApply or performSelect first records a value;
		 * getMode throws before then.
		 */
		private Boolean fCurrentReleaseValue;

		/**
		 * label is the radio button text; value is the string written to the launch configuration.
		 */
		enum Mode {
			DEBUG("Debug", "debug"), RELEASE("Release", "release");

			final String label;
			final String value;

			Mode(String label, String value) {
				this.label = label;
				this.value = value;
			}
		}

		public BuildModeMobileBinding(DeployLaunchAttribute attr,
				AbstractMobileBuildPart mobileBuildPart, IValidator validator) {
			super(attr, mobileBuildPart, validator);
		}

		/**
		 * Reads the cached flag rather than the radio buttons, so the result follows the last
		 * applied or selected value.
		 */
		Mode getMode() {
			if (fCurrentReleaseValue == null) {
				throw new RuntimeException();
			}
			if (fCurrentReleaseValue.booleanValue()) {
				return Mode.RELEASE;
			}
			return Mode.DEBUG;
		}

		@Override
		String getValueAsString() {
			throw new UnsupportedOperationException();
		}

		@Override
		void setDefaults() {
			// The default is Debug; setValue also applies the enable and decoration side effects
			// for that mode.
			final boolean isRelease = false;

			debugButton.setSelection(!isRelease);
			releaseButton.setSelection(isRelease);
			setValue(isRelease);
		}

		@Override
		void doCreateControl(Composite parent) {
			final Label label = new Label(parent, SWT.NONE);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
					.grab(false, false).span(1, 1).applyTo(label);
			label.setText(String.format("%s:", getLabel()));

			final Composite radioPanel = new Composite(parent, SWT.NONE);
			radioPanel.setFont(radioPanel.getParent().getFont());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
					.grab(true, false).span(1, 1).applyTo(radioPanel);
			GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(true)
					.margins(0, 0).applyTo(radioPanel);

			// The decoration sits on the radio panel, since there is no single input widget to
			// attach it to.
			setControlDecoration(new ControlDecoration(radioPanel,
					SWT.TOP | SWT.LEFT));

			debugButton = addButton(radioPanel, Mode.DEBUG);
			releaseButton = addButton(radioPanel, Mode.RELEASE);
		}

		private Button addButton(Composite radioPanel, Mode mode) {
			final Button btn = new Button(radioPanel, SWT.RADIO);
			btn.setText(mode.label);
			// An exception raised while refreshing the dialog is logged to the plug-in log instead
			// of propagating out of the SWT event.
			btn.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					try {
						updateLaunchConfigurationNow();
					} catch (Exception exception) {
						Logs.logError(exception, DeployUI.getDefault()
								.getBundle());
					}
				}

				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}
			});
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
					.grab(false, false).applyTo(btn);
			return btn;
		}

		@Override
		void performApply(ILaunchConfigurationWorkingCopy configuration) {
			// The selected radio is the source of truth when saving; the cached flag is only
			// updated afterwards.
			final boolean isRelease = releaseButton.getSelection();
			LaunchConfigurations.set(attr,
					isRelease ? Mode.RELEASE.value : Mode.DEBUG.value, configuration);
			// setValue runs only on the first value or on an actual change, which avoids
			// re-running the enable and decoration pass on every apply.
			if (fCurrentReleaseValue == null
					|| fCurrentReleaseValue.booleanValue() != isRelease) {
				setValue(isRelease);
			}
		}

		@Override
		void performSelect(ILaunchConfiguration configuration)
				throws CoreException {
			// Only a stored value equal to "release", ignoring case, selects Release. A missing
			// attribute becomes "" and, like any other text, means Debug; for example "RELEASE"
			// gives Release and "" gives Debug.
			final boolean isRelease = Mode.RELEASE.value
					.equalsIgnoreCase(Strings.nullToEmpty(LaunchConfigurations
							.getString(attr, configuration)));
			debugButton.setSelection(!isRelease);
			releaseButton.setSelection(isRelease);
			if (fCurrentReleaseValue == null
					|| fCurrentReleaseValue.booleanValue() != isRelease) {
				setValue(isRelease);
			}
		}

		/**
		 * The flag is assigned before the loop, so the getMode call inside the loop cannot throw.
		 */
		private void setValue(boolean newIsRelease) {
			fCurrentReleaseValue = Boolean.valueOf(newIsRelease);

			for (final AbstractBuildMobileBinding binding : fMobileBuildPart
					.getAllBindings()) {
				// The iOS distribution binding is enabled only in Release. While disabled, its
				// getStatus returns null, so it can no longer block validity.
				if (binding.attr == DeployLaunchAttribute.IOS_DISTRIBUTION) {
					binding.setEnabled(getMode() == Mode.RELEASE);
				}

				if (binding.attr == DeployLaunchAttribute.KEYSTORE_IOFILE) {
					binding.updateDecoration();
				}
			}
		}
	}

	/**
	 * Wraps the list in an unmodifiable view; a null list becomes an empty group.
	 */
	static class BindingGroup {
		final List<? extends AbstractBuildMobileBinding> bindings;

		public BindingGroup(
				List<? extends AbstractBuildMobileBinding> bindings) {
			if (bindings != null) {
				this.bindings = Collections.unmodifiableList(bindings);
			} else {
				this.bindings = Collections.emptyList();
			}
		}
	}

	/**
	 * An empty group that only causes a horizontal separator line when it is not the last group.
	 */
	static class Seperator extends BindingGroup {
		public Seperator() {
			super(null);
		}
	}

	/**
	 * Only the not-empty check applies: a failing status is returned and anything else becomes
	 * null, which callers treat as valid.
	 */
	private static final AbstractBuildMobileBinding.IValidator APP_NAME_VALIDATOR = new AbstractBuildMobileBinding.NotEmptyValidator() {
		@Override
		public IStatus validate(AbstractBuildMobileBinding binding) {
			final IStatus status = super.validate(binding);
			if (status != null && !status.isOK()) {
				return status;
			}
			return null;
		}
	};

	/**
	 * This is an instance field rather than static because it calls the part's abstract
	 * isValidateAppId. It must be declared before appIdBinding, because field initializers run in
	 * textual order.
	 */
	private final AbstractBuildMobileBinding.IValidator appIdValidator = new AbstractBuildMobileBinding.NotEmptyValidator() {

		@Override
		public IStatus validate(AbstractBuildMobileBinding binding) {
			final IStatus status = super.validate(binding);
			if (status != null && !status.isOK()) {
				return status;
			}
			// The empty check has already passed here, so the subclass rule receives a non-empty
			// id.
			final String appId = binding.getValueAsString();
			if (!isValidateAppId(appId)) {
				return Statuses.getErrorStatus(null,
						"Invalid " + binding.getLabel(), null);
			}
			return null;
		}
	};

	/**
	 * Together with the next two bindings, this forms the first binding group, built in the second
	 * initializer.
	 */
	private final TextBuildMobileBinding appNameBinding = new TextBuildMobileBinding(
			DeployLaunchAttribute.APP_NAME, this, APP_NAME_VALIDATOR, SWT.NONE);

	private final TextBuildMobileBinding appIdBinding = new TextBuildMobileBinding(
			DeployLaunchAttribute.APP_ID, this, appIdValidator, SWT.NONE);

	private final TextBuildMobileBinding appVersionBinding = new TextBuildMobileBinding(
			DeployLaunchAttribute.APP_VERSION, this, new AbstractBuildMobileBinding.NotEmptyValidator() {

				@Override
				public IStatus validate(AbstractBuildMobileBinding binding) {
					final IStatus status = super.validate(binding);
					if (status != null && !status.isOK()) {
						return status;
					}
					// The empty check has already passed, so version syntax is checked only for
					// non-empty text.
					final String version = binding.getValueAsString();
					return validateVersion(version, binding.getLabel());
				}
			}, SWT.NONE);

	private final BuildModeMobileBinding buildModeBinding = new BuildModeMobileBinding(
			DeployLaunchAttribute.BUILD_MODE, this, null);

	abstract boolean isValidateAppId(String appId);

	/**
	 * Requires exactly three dot-separated numbers.
	 */
	private final IStatus validateVersion(String version, String propertyLabel) {
		return doValidatedVersion(version, propertyLabel, 3, 3);
	}

	/**
	 * Returns null when valid and an error status otherwise. The token count is checked first,
	 * then each token; the first failure wins.
	 */
	private static IStatus doValidatedVersion(String version,
			String propertyLabel, int minCount, int maxCount) {
		// Guava's Splitter keeps empty strings, so "1..2" yields three tokens, one of them empty,
		// and fails later at parsing.
		final List<String> tokens = Lists.newArrayList(Splitter.on('.')
				.split(version));
		final int size = tokens.size();
		// When minCount equals maxCount, an exact count is demanded; for example, "1.2" has size 2
		// and fails with "must be composed of 3 numbers".
		if (minCount == maxCount) {
			if (size != minCount) {
				return Statuses.getErrorStatus(null,
						propertyLabel + " must be composed of " + minCount
								+ " numbers", null);
			}
		} else {
			if (size < minCount) {
				return Statuses.getErrorStatus(null,
						propertyLabel + " must be composed of at least "
								+ minCount + " numbers", null);
			}
			if (size > maxCount) {
				return Statuses.getErrorStatus(null,
						propertyLabel + " must be composed of at most "
								+ maxCount + " numbers", null);
			}
		}
		// Each token must parse as an int in 0..99. For example, "1.2.3" passes, while "1.100.0"
		// fails.
		for (final String token : tokens) {
			try {
				final int i = Integer.parseInt(token);
				// A failed range check throws IllegalStateException, which the catch below handles
				// just as it handles a NumberFormatException from a non-numeric token.
				Preconditions.checkState(i > -1 && i < 100);
			} catch (Exception e) {
				return Statuses
						.getErrorStatus(
								null,
								"Invalid "
										+ propertyLabel
										+ ". Use numbers between 0 and 99 separated by a dot",
								null);
			}
		}
		return null;
	}

	protected abstract void fillExtraCommonAppBindings(
			List<AbstractBuildMobileBinding> bindings);
	
	/**
	 * Throws until the build mode binding has been given a value.
	 */
	final BuildModeMobileBinding.Mode getBuildMode() {
		return buildModeBinding.getMode();
	}

	protected abstract void fillAttributesWithDefaultValue(
			List<ILaunchAttributeProvider> attributes);

	/**
	 * Lists the attributes that doAdditionalPreInitializeFrom fills when a configuration lacks
	 * them: the three app attributes first, then those added by the subclass.
	 */
	private final Collection<ILaunchAttributeProvider> fLaunchAttributeProviderWithDefaultValue;

	{
		final List<ILaunchAttributeProvider> attrsWithDefaultValue = Lists
				.newArrayList();
		attrsWithDefaultValue.add(DeployLaunchAttribute.APP_NAME);
		attrsWithDefaultValue.add(DeployLaunchAttribute.APP_ID);
		attrsWithDefaultValue.add(DeployLaunchAttribute.APP_VERSION);

		// APP_NAME stays ahead of APP_ID in this list, so the pre-initialize loop handles the name
		// before deriving the id.
		fillAttributesWithDefaultValue(attrsWithDefaultValue);
		fLaunchAttributeProviderWithDefaultValue = Collections
				.unmodifiableList(attrsWithDefaultValue);
	}

	/**
	 * Needs the tab, so it works only after doCreateControl has stored it. Attributes other than
	 * the three app ones are delegated to the subclass.
	 */
	private String getDefaultValue(ILaunchAttributeProvider attribute,
			ILaunchConfiguration configuration) {
		final IProject project = getTab().getProject();
		final String projectName = project.getName();

		if (DeployLaunchAttribute.APP_NAME == attribute) {
			return projectName;
		}

		// The id is "com.mycompany." plus the normalized app name from the configuration. When
		// reading fails or the name is null or empty, the normalized project name is used instead.
		if (DeployLaunchAttribute.APP_ID == attribute) {
			String normalizedName = null;
			// A CoreException here is swallowed; the fallback below handles it.
			try {
				normalizedName = KeystoreCreationDialog
						.normalizeName(LaunchConfigurations.getString(
								DeployLaunchAttribute.APP_NAME, configuration));
			} catch (CoreException e) {
			}
			if (Strings.isNullOrEmpty(normalizedName)) {
				normalizedName = KeystoreCreationDialog
						.normalizeName(projectName);
			}
			return "com.mycompany." + normalizedName;
		}

		// "0.0.1" satisfies the version validator: three numbers, each between 0 and 99.
		if (DeployLaunchAttribute.APP_VERSION == attribute) {
			return "0.0.1";
		}
		// Reached for any attribute other than the three app attributes.
		return doGetDefaultValue(attribute);
	}

	protected abstract String doGetDefaultValue(
			ILaunchAttributeProvider attribute);

	/**
	 * Writes a default only for attributes whose key is absent from the configuration; values that
	 * are already present, even empty ones, are kept.
	 */
	protected final void doAdditionalPreInitializeFrom(
			ILaunchConfiguration configuration) throws CoreException {
		for (final ILaunchAttributeProvider attribute : fLaunchAttributeProviderWithDefaultValue) {
			final String attributeKey = attribute.getKey();
			if (!configuration.getAttributes().containsKey(attributeKey)) {
				// Defaults are written only when the configuration is an Eclipse internal working
				// copy; for any other configuration the attribute stays missing.
				if (configuration instanceof LaunchConfigurationWorkingCopy) {
					final String attributeValueFromPrj = getDefaultValue(
							attribute, configuration);
					AbstractDeployTab.setAttributeValue(
							(LaunchConfigurationWorkingCopy) configuration,
							attributeValueFromPrj, attribute, attributeKey);
				}
			}
		}
	}

	/**
	 * Binds a single-line text field. When the style includes SWT.PASSWORD, the value is stored
	 * encrypted and compared in plain text.
	 */
	static final class TextBuildMobileBinding extends
			AbstractBuildMobileBinding implements IValueChangeObserver {
		private Text fText;
		private final int fTextStyle;
		/**
		 * Holds the last applied or selected plain-text value; validators see this value, not the
		 * live widget text.
		 */
		private String fCurrentValue;

		public TextBuildMobileBinding(DeployLaunchAttribute attr,
				AbstractMobileBuildPart mobileBuildPart, IValidator validator,
				int textStyle) {
			super(attr, mobileBuildPart, validator);
			fTextStyle = textStyle;
		}

		/**
		 * Never returns null: an unset value reads as "".
		 */
		@Override
		String getValueAsString() {
			return Strings.nullToEmpty(fCurrentValue);
		}

		@Nonnull
		protected final Text getText() {
			return fText;
		}

		/**
		 * Tests the PASSWORD bit of the style given to the constructor, which is also passed to
		 * the Text widget.
		 */
		private boolean isPasswordMode() {
			return (fTextStyle & SWT.PASSWORD) != 0;
		}

		@Override
		void setDefaults() {
			// nothing to do
		}

		@Override
		void doCreateControl(Composite parent) {
			final Label label = new Label(parent, SWT.NONE);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
					.grab(false, false).span(1, 1).applyTo(label);
			label.setText(String.format("%s:", getLabel()));

			fText = new Text(parent, SWT.BORDER | SWT.SINGLE | fTextStyle);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
					.grab(true, false).span(1, 1).applyTo(fText);
			fText.addModifyListener(new ModifyListener() {

				public void modifyText(ModifyEvent e) {
					updateLaunchConfigurationNow();
				}
			});

			setControlDecoration(new ControlDecoration(fText, SWT.TOP
					| SWT.LEFT));
		}

		@Override
		void performApply(ILaunchConfigurationWorkingCopy configuration) {
			// The attribute is written on every apply, but listeners are notified only when the
			// plain-text value differs from the cached one.
			final String value = Strings.nullToEmpty(fText.getText());
			final String storedValue;
			// Encryption is applied only to the stored form; the cache and the change event keep
			// plain text.
			if (isPasswordMode()) {
				storedValue = PasswordPropertyHelper.encrypt(value);
			} else {
				storedValue = value;
			}
			LaunchConfigurations.set(attr, storedValue, configuration);
			final String oldValue = getValueAsString();
			if (!oldValue.equals(value)) {
				setValue(oldValue, value);
			}
		}

		@Override
		void performSelect(ILaunchConfiguration configuration)
				throws CoreException {
			String value = Strings.nullToEmpty(LaunchConfigurations.getString(
					attr, configuration));
			// Stored text is decrypted before comparison, so the cache and the widget hold plain
			// text.
			if (isPasswordMode()) {
				value = PasswordPropertyHelper.decrypt(value);
			}
			final String oldValue = getValueAsString();
			// setText fires the modify listener, which reaches updateLaunchConfigurationNow;
			// during select the isUpdating flag turns that call into a no-op.
			if (!oldValue.equals(value)) {
				fText.setText(value);
				setValue(oldValue, value);
			}
		}

		/**
		 * Refreshes the decoration against the new value before notifying listeners. The event
		 * carries the raw newValue, while the cache holds the null-safe form.
		 */
		private void setValue(String oldValue, String newValue) {
			fCurrentValue = Strings.nullToEmpty(newValue);
			updateDecoration();
			notifyValueChanged(new ValueChangeEvent(oldValue, newValue));
		}

		/**
		 * Registration order is kept.
		 */
		private final List<IValueChangeListener> fValueChangeListeners = Lists
				.newArrayList();

		@Override
		public final void addValueChangeListener(IValueChangeListener listener) {
			// Null and duplicate listeners are ignored.
			if (fValueChangeListeners != null && listener != null) {
				if (!fValueChangeListeners.contains(listener)) {
					fValueChangeListeners.add(listener);
				}
			}
		}

		@Override
		public final void removeValueChangeListener(
				IValueChangeListener listener) {
			if (fValueChangeListeners != null && listener != null) {
				if (fValueChangeListeners.contains(listener)) {
					fValueChangeListeners.remove(listener);
				}
			}
		}

		/**
		 * Iterates over a copy, so a listener may add or remove listeners during notification. A
		 * listener that throws is logged, and the remaining listeners still run.
		 */
		private final void notifyValueChanged(ValueChangeEvent event) {
			for (final IValueChangeListener listener : Lists
					.newArrayList(fValueChangeListeners)) {
				try {
					listener.valueChanged(event);
				} catch (Exception exception) {
					Logs.logError(exception, DeployUI.getDefault().getBundle());
				}
			}
		}

	}

	/**
	 * Binds an editable drop-down. It works like the text binding but has no encryption and no
	 * change listeners.
	 */
	static final class ComboBuildMobileBinding extends
			AbstractBuildMobileBinding {
		private CCombo2 fCombo;
		private String fCurrentValue;

		public ComboBuildMobileBinding(DeployLaunchAttribute attr,
				AbstractMobileBuildPart mobileBuildPart, IValidator validator) {
			super(attr, mobileBuildPart, validator);
		}

		@Override
		String getValueAsString() {
			return Strings.nullToEmpty(fCurrentValue);
		}

		@Nonnull
		protected final CCombo2 getText() {
			return fCombo;
		}

		@Override
		void setDefaults() {
			// nothing to do
		}

		@Override
		void doCreateControl(Composite parent) {
			final Label label = new Label(parent, SWT.NONE);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
					.grab(false, false).span(1, 1).applyTo(label);
			label.setText(String.format("%s:", getLabel()));

			// SWT.DROP_DOWN without READ_ONLY, so free text is allowed as well as picking an item.
			fCombo = new CCombo2(parent, SWT.BORDER | SWT.DROP_DOWN);
			fCombo.setBackground(parent.getDisplay().getSystemColor(
					SWT.COLOR_LIST_BACKGROUND));
			fCombo.setFont(parent.getFont());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
					.grab(true, false).span(1, 1).applyTo(fCombo);
			// Both picking an item and typing trigger an update; the same isUpdating guard applies
			// to both.
			fCombo.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					updateLaunchConfigurationNow();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}
			});
			fCombo.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					updateLaunchConfigurationNow();
				}
			});

			setControlDecoration(new ControlDecoration(fCombo, SWT.TOP
					| SWT.LEFT));
		}

		@Override
		void performApply(ILaunchConfigurationWorkingCopy configuration) {
			final String value = Strings.nullToEmpty(fCombo.getText());
			LaunchConfigurations.set(attr, value, configuration);
			final String oldValue = getValueAsString();
			if (!oldValue.equals(value)) {
				setValue(oldValue, value);
			}
		}

		@Override
		void performSelect(ILaunchConfiguration configuration)
				throws CoreException {
			final String value = Strings.nullToEmpty(LaunchConfigurations
					.getString(attr, configuration));
			final String oldValue = getValueAsString();
			if (!oldValue.equals(value)) {
				fCombo.setText(value);
				setValue(oldValue, value);
			}
		}

		private void setValue(String oldValue, String newValue) {
			fCurrentValue = Strings.nullToEmpty(newValue);
			updateDecoration();
		}

		/**
		 * Replaces the drop-down items. fCombo exists only after doCreateControl, so this must be
		 * called after the control is created.
		 */
		public void setItems(String[] items) {
			fCombo.setItems(items);
		}
	}

	protected abstract void fillBindings(List<BindingGroup> bindings);

	/**
	 * The first group is always the common app bindings; subclass groups follow in the order
	 * fillBindings adds them.
	 */
	private final List<BindingGroup> fBindingGroups;

	{
		// This initializer comes after the binding fields, so appNameBinding, appIdBinding and
		// appVersionBinding are already set when they are added here.
		final List<AbstractBuildMobileBinding> commonAppBindings = Lists
				.newArrayList();
		commonAppBindings.add(appNameBinding);
		commonAppBindings.add(appIdBinding);
		commonAppBindings.add(appVersionBinding);
		// Subclasses may append to the common group here. The list is wrapped as unmodifiable only
		// after this call.
		fillExtraCommonAppBindings(commonAppBindings);

		final List<BindingGroup> list = Lists.newArrayList();
		list.add(new BindingGroup(Collections
				.unmodifiableList(commonAppBindings)));
		fillBindings(list);

		fBindingGroups = Collections.unmodifiableList(list);
	}

	/**
	 * Set in doCreateControl; getTab, updateLaunchConfigurationNow and getDefaultValue need it
	 * set.
	 */
	private AbstractDeployTab tab;

	@Override
	final void doCreateControl(Composite parent, AbstractDeployTab tab) {
		// Assigned before any binding is created, because each binding's createControl reads tab
		// to get the web project provider.
		this.tab = tab;
		final Group group = new Group(parent, SWT.NONE);
		group.setText("Properties");
		group.setFont(group.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false)
				.applyTo(group);
		GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false)
				.spacing(8, 5).applyTo(group);

		// Each binding adds a label cell and a control cell to the two-column grid; separator
		// lines span both columns.
		for (int i = 0; i < fBindingGroups.size(); ++i) {
			final BindingGroup bg = fBindingGroups.get(i);

			// Before the second group, a separator and the build-mode radios are inserted, placing
			// the build mode directly after the common app properties. With only one group, this
			// branch does not run and the radios are not created.
			if (i == 1) {
				GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
						.grab(true, false).span(2, 1)
						.applyTo(new Label(group, SWT.SEPARATOR | SWT.HORIZONTAL));
				buildModeBinding.createControl(group);
			}
			// A separator group draws a line only when more groups follow it.
			if (bg instanceof Seperator && i < fBindingGroups.size() - 1) {
				GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
						.grab(true, false).span(2, 1)
						.applyTo(new Label(group, SWT.SEPARATOR | SWT.HORIZONTAL));
			}
			for (final AbstractBuildMobileBinding binding : bg.bindings) {
				binding.createControl(group);
			}
		}
	}

	@Nonnull
	protected final AbstractDeployTab getTab() {
		return tab;
	}

	/**
	 * Suppressed during select and performApply, so widget events fired while values are being
	 * loaded or saved do not re-enter the dialog update.
	 */
	protected final void updateLaunchConfigurationNow() {
		if (isUpdating) {
			return;
		}
		tab.updateLaunchConfigurationDialog();
	}

	/**
	 * Shared re-entrancy flag: set for the duration of select and performApply, and read by both
	 * update methods.
	 */
	private boolean isUpdating;

	/**
	 * A nested select or apply call is ignored. The finally block clears the flag even when a
	 * binding throws.
	 */
	@Override
	final void select(ILaunchConfiguration configuration) throws CoreException {
		if (isUpdating) {
			return;
		}
		isUpdating = true;
		try {
			doSelect(configuration);
		} finally {
			isUpdating = false;
		}
	}

	/**
	 * Builds a new list on each call: the build mode first, then each group's bindings in order.
	 * Because of this order, the build mode enables or disables the iOS binding before the later
	 * bindings are selected, and it sets which failing status getStatus reports first.
	 */
	protected List<AbstractBuildMobileBinding> getAllBindings() {
		final List<AbstractBuildMobileBinding> bindings = Lists.newArrayList();
		bindings.add(buildModeBinding);
		for (final BindingGroup bg : fBindingGroups) {
			bindings.addAll(bg.bindings);
		}
		return bindings;
	}

	private final void doSelect(ILaunchConfiguration configuration)
			throws CoreException {
		for (final AbstractBuildMobileBinding binding : getAllBindings()) {
			binding.performSelect(configuration);
		}
	}

	@Override
	final void performApply(ILaunchConfigurationWorkingCopy configuration) {
		if (isUpdating) {
			return;
		}
		isUpdating = true;
		try {
			doPerformApply(configuration);
		} finally {
			isUpdating = false;
		}
	}

	/**
	 * Saves every binding into the working copy, in getAllBindings order.
	 */
	private final void doPerformApply(
			ILaunchConfigurationWorkingCopy configuration) {
		for (final AbstractBuildMobileBinding binding : getAllBindings()) {
			binding.performApply(configuration);
		}
	}

	/**
	 * Each binding writes the defaults from its own provider; bindings without one write nothing.
	 */
	@Override
	void performDefault(ILaunchConfigurationWorkingCopy configuration,
			Iterable<ILaunchAttributeProviderContext> contexts) {
		for (final AbstractBuildMobileBinding binding : getAllBindings()) {
			binding.performDefault(configuration, contexts);
		}
	}

	/**
	 * Valid unless some enabled binding reports a non-OK status.
	 */
	@Override
	final boolean isValid() {
		final IStatus status = getStatus();
		if (status != null && !status.isOK()) {
			return false;
		}
		return true;
	}

	/**
	 * Among the bindings shown, only the build mode does anything; the text and combo bindings
	 * keep their values.
	 */
	@Override
	void setDefaults() {
		for (final AbstractBuildMobileBinding binding : getAllBindings()) {
			binding.setDefaults();
		}
	}

	/**
	 * Returns the first non-OK status in getAllBindings order, or null when every binding passes.
	 */
	@Override
	IStatus getStatus() {
		for (final AbstractBuildMobileBinding binding : getAllBindings()) {
			final IStatus s = binding.getStatus();
			if (s != null && !s.isOK()) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Base for one labelled control bound to a deploy attribute. It holds the validator, the
	 * decoration, an optional default-value provider and an enabled flag.
	 */
	abstract static class AbstractBuildMobileBinding {
		protected final DeployLaunchAttribute attr;
		protected final AbstractMobileBuildPart fMobileBuildPart;
		private final IValidator fValidator;
		private ControlDecoration fControlDecoration;
		private IWidgetLaunchBindingDefaultProvider fDefaultValueProvider;
		private boolean fEnabled = true;

		public AbstractBuildMobileBinding(DeployLaunchAttribute attr,
				AbstractMobileBuildPart mobileBuildPart, IValidator validator) {
			this.attr = Preconditions.checkNotNull(attr);
			this.fMobileBuildPart = Preconditions
					.checkNotNull(mobileBuildPart);
			this.fValidator = validator;
		}

		/**
		 * For every context and every attribute the provider lists, a non-null default string is
		 * written. The key is the context-specific attribute, or the plain attribute when the
		 * context is null.
		 */
		public void performDefault(ILaunchConfigurationWorkingCopy configuration,
				Iterable<ILaunchAttributeProviderContext> contexts) {
			final IWidgetLaunchBindingDefaultProvider defaultValueProvider = getDefaultValueProvider();
			if (defaultValueProvider == null) {
				return;
			}
			for (final ILaunchAttributeProviderContext context : contexts) {
				for (final ILaunchAttributeProvider attribute : defaultValueProvider
						.getAttributes()) {
					final IWidgetLaunchBindingDefaultValue value = defaultValueProvider
							.get(context, attribute);
					if (value == null) {
						continue;
					}
					final String stringValue = value != null ? value.getString()
							: null;
					if (stringValue == null) {
						continue;
					}
					// This local shadows the binding's attr field; it is the key actually written.
					final ILaunchAttributeProvider attr = context != null ? context
							.getAttribute(attribute) : attribute;
					LaunchConfigurations.set(attr, stringValue, configuration);
				}
			}
		}

		/**
		 * Asks the part to refresh the dialog. The decoration is refreshed only outside select and
		 * apply, where setValue already refreshes it.
		 */
		protected final void updateLaunchConfigurationNow() {
			fMobileBuildPart.updateLaunchConfigurationNow();
			if (!fMobileBuildPart.isUpdating) {
				updateDecoration();
			}
		}

		protected final void updateDecoration() {
			if (fControlDecoration != null) {
				ControlDecorations.update(fControlDecoration, getStatus());
			}
		}

		protected final void setControlDecoration(
				ControlDecoration controlDecoration) {
			fControlDecoration = controlDecoration;
		}

		abstract void setDefaults();

		/**
		 * Can be set only once; a second createControl call on the same binding throws
		 * IllegalStateException.
		 */
		private void setDefaultValueProvider(
				IWidgetLaunchBindingDefaultProvider defaultValueProvider) {
			Preconditions
					.checkState(fDefaultValueProvider == null);
			fDefaultValueProvider = Preconditions
					.checkNotNull(defaultValueProvider);
		}

		private IWidgetLaunchBindingDefaultProvider getDefaultValueProvider() {
			return fDefaultValueProvider;
		}

		/**
		 * Installs a default-value provider when the attribute maps to a "WebProject" model
		 * attribute; the provider answers from the project root node for every context. It then
		 * creates the widgets.
		 */
		final void createControl(Composite parent) {
			final String attributeName = WebProjectPropertiesProvider
					.getModelAttributeName(attr, "WebProject");
			if (!Strings.isNullOrEmpty(attributeName)) {
				final WebProjectPropertiesProvider webProjectPropertiesProvider = fMobileBuildPart.tab
						.getWebProjectPropertiesProvider();
				setDefaultValueProvider(new DefaultProviders.SingleWidgetLaunchBindingDefaultProvider(
						webProjectPropertiesProvider, attr, attributeName) {
					@Override
					WebProjectPropertiesProvider.IWebProjectNode getWebProjectNode(
							WebProjectPropertiesProvider.IWebProjectNode webProjectRoot,
							ILaunchAttributeProviderContext context) {
						return webProjectRoot;
					}
				});
			}
			// The subclass creates its widgets after the provider is installed and registers its
			// decoration through setControlDecoration.
			doCreateControl(parent);
		}

		abstract void doCreateControl(Composite parent);

		abstract void performApply(ILaunchConfigurationWorkingCopy configuration);

		abstract void performSelect(ILaunchConfiguration configuration)
				throws CoreException;

		abstract String getValueAsString();

		/**
		 * Used as the row label, followed by ":", and in validation messages.
		 */
		public final String getLabel() {
			return Enums2.toString(attr, WordFormat.PHRASE);
		}

		public interface IValidator {
			IStatus validate(AbstractBuildMobileBinding binding);
		}

		/**
		 * Fails with "Missing <label>" when the cached value is null or empty; otherwise returns
		 * null.
		 */
		public static class NotEmptyValidator implements IValidator {
			public IStatus validate(AbstractBuildMobileBinding binding) {
				final String v = binding.getValueAsString();
				if (Strings.isNullOrEmpty(v)) {
					return Statuses.getErrorStatus(null, "Missing "
							+ binding.getLabel(), null);
				}
				return null;
			}
		}

		/**
		 * A null result means valid. It is null when there is no validator or when the binding is
		 * disabled, whatever its value.
		 */
		public final IStatus getStatus() {
			if (fValidator == null) {
				return null;
			}
			if (!isEnabled()) {
				return null;
			}
			return fValidator.validate(this);
		}

		/**
		 * Calls the enableChanged hook every time, even when the value does not change.
		 */
		public final void setEnabled(boolean enabled) {
			fEnabled = enabled;
			enableChanged();
		}

		public final boolean isEnabled() {
			return fEnabled;
		}

		/**
		 * Hook for subclasses; the base class does nothing here.
		 */
		protected void enableChanged() {
		}
	}

	/**
	 * Opens the project-variable dialog on the active shell with help turned off, and returns the
	 * chosen variable's value.
	 */
	protected static final String chooseProjectVariableValue() {
		final ProjectVariableSelectionDialog dialog = new ProjectVariableSelectionDialog(
				Workbenches.getActiveShell());
		dialog.setHelpAvailable(false);
		// Any result other than OK returns null, as does OK with no variable selected.
		if (dialog.open() != Window.OK) {
			return null;
		}
		final ProjectVariables.IVariable var = dialog.getVariable();
		if (var == null) {
			return null;
		}
		return var.getValue();
	}
}
