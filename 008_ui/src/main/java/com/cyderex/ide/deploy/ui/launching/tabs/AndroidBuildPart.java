/*
 * Builds the Android section of a mobile launch tab: keystore file, keystore password, key alias,
 * key password and target devices go in one group, and package name and notification sender id go
 * in a second group after a separator. fillBindings calls createBindings so the four keystore
 * bindings exist before they are grouped. Their validators read each other's current values at
 * validation time, so the alias and key password checks depend on the keystore path and password.
 * Changes to the keystore file or password reload the alias combo from the keystore. A
 * password-length validator and a package-name checker are also available to other classes in the
 * package.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.deploy.ui.dialogs.KeystoreHelper;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.CharUtils;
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

@SuppressWarnings("restriction")
final class AndroidBuildPart extends AbstractMobileBuildPart {
	
	/**
	 * Edits the target-devices attribute as two check boxes. Its validator reports "Missing
	 * <label>" whenever neither box is checked, because getValueAsString then returns null.
	 */
	@Deprecated
	static final class TargetDevicesBinding extends AbstractBuildMobileBinding {

		/**
		 * Pairs each check box label with the token written into the attribute value.
		 */
		enum Device {
			PHONE("Phone ", "phone"),
			TABLET ("Tablet", "tablet");
			
			final String label;
			final String value;
			
			Device(String label,String value) {
				this.label = label;
				this.value = value;
			}
			
		}
		private Button phoneButton, tabletButton;
		
		public TargetDevicesBinding(DeployLaunchAttribute attr, AbstractMobileBuildPart mobileBuildPart) {
			super(attr, mobileBuildPart,  new IValidator() {
				public IStatus validate(AbstractBuildMobileBinding binding) {
					String v = binding.getValueAsString();
					if (Strings.isNullOrEmpty(v)) {
						return Statuses.getErrorStatus(null, "Missing "+binding.getLabel(), null);
					} else {
						return null;
					}
				}
			});

		}
		
		@Override
		String getValueAsString() {
			// Returns non-null only when at least one box is checked, which is all the validator
			// tests. The text itself is the phone box state, so with only tablet checked it gives
			// "false".
			if(phoneButton.getSelection() || tabletButton.getSelection()) {
				return Boolean.toString(phoneButton.getSelection());
			}
			return null;
		}

		@Override
		void setDefaults() {
			// Defaults to both devices checked, which performApply stores as "phone|tablet".
			phoneButton.setSelection(true);
			tabletButton.setSelection(true);
		}

		@Override
		void doCreateControl(Composite parent) {
			
			Label label = new Label(parent, SWT.NONE);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).span(1, 1).applyTo(label);
			label.setText(String.format("%s:", getLabel()));

			Composite checkboxPanel = new Composite(parent, SWT.NONE);
			checkboxPanel.setFont(checkboxPanel.getParent().getFont());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).span(1, 1).applyTo(checkboxPanel);
			GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(true).margins(0, 0).applyTo(checkboxPanel);

			// The decoration attaches to the whole check box panel rather than to either box.
			setControlDecoration(new ControlDecoration(checkboxPanel, SWT.LEFT | SWT.TOP));
			
			phoneButton = addButton(checkboxPanel,Device.PHONE);
			tabletButton = addButton(checkboxPanel,Device.TABLET);
		}
		
		private Button addButton(Composite radioPanel,Device mode) {
			Button btn = new Button(radioPanel, SWT.CHECK);
			btn.setText(mode.label);
			// Each toggle writes the configuration immediately, and failures are logged to the
			// bundle log instead of reaching the SWT event loop.
			btn.addSelectionListener(new SelectionListener() {

				public void widgetSelected(SelectionEvent e) {
					try {
						updateLaunchConfigurationNow();
					} catch (Exception x) {
						Logs.logError(x, DeployUI.getDefault().getBundle());
					}
				}

				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}
			});
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).applyTo(btn);
			return btn;
		}

		@Override
		void performApply(ILaunchConfigurationWorkingCopy configuration) {
			// Encodes the selection: both checked gives "phone|tablet", only tablet gives
			// "tablet", and none gives null, which is passed on to LaunchConfigurations.set.
			boolean isIPhone = phoneButton.getSelection();
			boolean isIPad = tabletButton.getSelection();
			String attrValue = null;
			if(isIPhone) {
				attrValue = Device.PHONE.value;
				if(isIPad) {
					attrValue += "|"+Device.TABLET.value;
				}
			} else if(isIPad) {
				attrValue = Device.TABLET.value;
			}
			LaunchConfigurations.set(this.attr, attrValue, configuration);
		}

		@Override
		void performSelect(ILaunchConfiguration configuration)
				throws CoreException {
			// Decodes by substring search, so "phone|tablet" checks both boxes, and a missing
			// attribute (null turned into "") checks neither.
			boolean isPhone = Strings.nullToEmpty(LaunchConfigurations.getString(this.attr, configuration)).contains(Device.PHONE.value);
			boolean isTablet = Strings.nullToEmpty(LaunchConfigurations.getString(this.attr, configuration)).contains(Device.TABLET.value);
			
			this.phoneButton.setSelection(isPhone);
			this.tabletButton.setSelection(isTablet);
			
			// Refreshes the decorations of every binding in the owning part, not just this one.
			updateValidationStatus();
		}
		
		private void updateValidationStatus() {
			for(AbstractBuildMobileBinding binding : fMobileBuildPart.getAllBindings()) {
				binding.updateDecoration();
			}
		}
	}

	/**
	 * Accepts null or empty passwords and rejects only lengths 1 to 5. For example, "abc" gives an
	 * error, while "" and "abcdef" give null. The keystore creation dialog also uses this
	 * validator.
	 */
	static final PasswordPropertyHelper.IPasswordValidator PASSWORD_VALIDATOR = new PasswordPropertyHelper.IPasswordValidator() {

		public IStatus validatePassword(String password, String propertyLabel) {
			if (!Strings.isNullOrEmpty(password) && password.length() < 6) {
				return Statuses.getErrorStatus(null, "The "+propertyLabel+" is too short - must be at least 6 characters.", null);
			}
			return null;
		}

	};

	/**
	 * Adds no attributes with default values.
	 */
	protected void fillAttributesWithDefaultValue(
			List<ILaunchAttributeProvider> attrsWithDefaultValue) {
	}

	/**
	 * No default value is supplied for any attribute.
	 */
	protected String doGetDefaultValue(ILaunchAttributeProvider attribute) {
		return null;
	}

	/**
	 * The four keystore bindings are created together in createBindings and read each other's
	 * values through their validators.
	 */
	private AndroidKeystoreBuildMobileBinding fKeystoreBuildMobileBinding;
	private TextBuildMobileBinding fKeystorePasswordBinding;
	private ComboBuildMobileBinding fKeyAliasBinding;
	private TextBuildMobileBinding fKeyPasswordBinding;
	/**
	 * A single listener that reloads the alias combo, registered on both the keystore file binding
	 * and the keystore password binding.
	 */
	private IValueChangeObserver.IValueChangeListener fKeyAliasBindingUpdater;
	protected void fillExtraCommonAppBindings(
			List<AbstractBuildMobileBinding> commonAppBindings) {

	}

	@Override
	protected void fillBindings(List<BindingGroup> addsrcGroups) {

		// Must run before the group is built; otherwise the fields are still null and
		// ImmutableList.of throws on null elements.
		createBindings();

		addsrcGroups.add(new BindingGroup(ImmutableList.of(fKeystoreBuildMobileBinding,
						fKeystorePasswordBinding,
						fKeyAliasBinding,
						fKeyPasswordBinding,
						new TargetDevicesBinding(DeployLaunchAttribute.ANDROID_TARGET_DEVICES, this))));	
		
		addsrcGroups.add(new Seperator());
		
		addsrcGroups.add(new BindingGroup(ImmutableList.of(
				new TextBuildMobileBinding(DeployLaunchAttribute.PACKAGE_NAME, this, null, SWT.NONE),
				new TextBuildMobileBinding(DeployLaunchAttribute.NOTIFICATION_SENDER_ID, this, null, SWT.NONE))));
		
	}

	private void createBindings() {
		// The anonymous subclass reads the sibling fields at call time, so it can be created
		// before those fields are assigned below.
		fKeystoreBuildMobileBinding = new AndroidKeystoreBuildMobileBinding(
				DeployLaunchAttribute.KEYSTORE_IOFILE, this) {

			TextBuildMobileBinding getKeystorePasswordBinding() {
				return AndroidBuildPart.this.fKeystorePasswordBinding;
			}

			ComboBuildMobileBinding getKeyAliasBinding() {
				return AndroidBuildPart.this.fKeyAliasBinding;
			}

			TextBuildMobileBinding getKeyPasswordBinding() {
				return AndroidBuildPart.this.fKeyPasswordBinding;
			}

		};

		// Runs the length check first, then skips the keystore check when the password or resolved
		// path is empty. Otherwise it opens the keystore with the password and turns any load
		// failure into an error carrying the exception's message.
		final AbstractBuildMobileBinding.IValidator keystorePasswordValidator = new AbstractBuildMobileBinding.IValidator() {
			public IStatus validate(AbstractBuildMobileBinding binding) {
				IStatus status = PASSWORD_VALIDATOR
						.validatePassword(binding.getValueAsString(),
								binding.getLabel());
				if ((status != null) && !status.isOK()) {
					return status;
				}
				String keystorePassword = binding.getValueAsString();
				if (Strings.isNullOrEmpty(keystorePassword)) {
					return null;
				}
				String keystorePath = fKeystoreBuildMobileBinding
						.getResolvedFilePath();
				if (Strings.isNullOrEmpty(keystorePath)) {
					return null;
				}
				String errorMessage = null;
				try {
					KeystoreHelper.readAvailableAliases(keystorePath,
							keystorePassword);
				} catch (KeyStoreException e) {
					errorMessage = e.getLocalizedMessage();
				} catch (NoSuchAlgorithmException e) {
					errorMessage = e.getLocalizedMessage();
				} catch (CertificateException e) {
					errorMessage = e.getLocalizedMessage();
				} catch (IOException e) {
					errorMessage = e.getLocalizedMessage();
				}
				if (errorMessage != null) {
					return Statuses.getErrorStatus(null, "The "+binding.getLabel()+" is invalid: "+errorMessage, null);
				}
				return null;
			}
		};
		fKeystorePasswordBinding = new TextBuildMobileBinding(DeployLaunchAttribute.KEYSTORE_PASSWORD, this, keystorePasswordValidator, SWT.PASSWORD);

		// Returns no alias error while the keystore password itself is invalid, and none when the
		// alias, path or password is empty. Otherwise the alias must appear in the keystore's
		// alias list. Any exception while reading leaves aliases null, so the alias is then
		// reported as not available.
		final AbstractBuildMobileBinding.IValidator keyAliasValidator = new AbstractBuildMobileBinding.IValidator() {
			public IStatus validate(AbstractBuildMobileBinding binding) {
				IStatus status = keystorePasswordValidator
						.validate(fKeystorePasswordBinding);
				if ((status != null) && !status.isOK()) {
					return null;
				}
				String keyAlias = binding.getValueAsString();
				if (Strings.isNullOrEmpty(keyAlias))
					return null;
				String keystorePath = fKeystoreBuildMobileBinding.getResolvedFilePath();
				if (Strings.isNullOrEmpty(keystorePath)) {
					return null;
				}
				String keystorePassword = fKeystorePasswordBinding.getValueAsString();
				if (Strings.isNullOrEmpty(keystorePassword)) {
					return null;
				}
				Collection<String> aliases = null;
				try {
					aliases = KeystoreHelper.readAvailableAliases(keystorePath, keystorePassword);
				} catch (Exception e) {
				}
				if ((aliases != null) && aliases.contains(keyAlias)) {
					return null;
				}
				return Statuses.getErrorStatus(null, "The "+binding.getLabel()+" '"+keyAlias+"' is not available.", null);
			}
		};
		
		fKeyAliasBinding = new ComboBuildMobileBinding(DeployLaunchAttribute.KEY_ALIAS, this, keyAliasValidator);

		// Applies the same length rule as the keystore password. After that it needs a path and a
		// keystore password before asking KeystoreHelper whether the alias and key password open
		// an entry.
		AbstractBuildMobileBinding.IValidator keyPasswordValidator = new AbstractBuildMobileBinding.IValidator() {
			public IStatus validate(AbstractBuildMobileBinding binding) {
				IStatus status = PASSWORD_VALIDATOR.validatePassword(binding.getValueAsString(), binding.getLabel());
				if ((status != null) && !status.isOK()) {
					return status;
				}
				String keyPassword = binding.getValueAsString();
				if (Strings.isNullOrEmpty(keyPassword)) {
					return null;
				}
				String keystorePath = fKeystoreBuildMobileBinding.getResolvedFilePath();
				if (Strings.isNullOrEmpty(keystorePath)) {
					return null;
				}
				String keystorePassword = fKeystorePasswordBinding.getValueAsString();
				if (Strings.isNullOrEmpty(keystorePassword)) {
					return null;
				}
				String keyAlias = fKeyAliasBinding.getValueAsString();
				if (!KeystoreHelper.isValidEntry(keystorePath, keystorePassword, keyAlias, keyPassword)) {
					return Statuses.getErrorStatus(null, "The "+binding.getLabel()+" is not available for key '"+keyAlias+" '.", null);
				}
				return null;
			}
		};
		fKeyPasswordBinding = new TextBuildMobileBinding(DeployLaunchAttribute.KEY_PASSWORD, this, keyPasswordValidator, SWT.PASSWORD);

		this.fKeyAliasBindingUpdater = new IValueChangeObserver.IValueChangeListener() {

			public void valueChanged(IValueChangeObserver.ValueChangeEvent event) {
				updateKeyAliasBinding();
			}
		};
		// Registering on both bindings means that editing either the file or the password
		// refreshes the alias choices.
		this.fKeystoreBuildMobileBinding.addValueChangeListener(this.fKeyAliasBindingUpdater);
		this.fKeystorePasswordBinding.addValueChangeListener(this.fKeyAliasBindingUpdater);
	}

	/**
	 * Fills the alias combo with the keystore's aliases in sorted order, so [release, debug]
	 * becomes [debug, release]. Does nothing until both path and password are set. Any read
	 * failure is logged and leaves the combo items unchanged.
	 */
	private void updateKeyAliasBinding() {
		try {
			String keystorePath = this.fKeystoreBuildMobileBinding.getResolvedFilePath();
			String keystorePassword = this.fKeystorePasswordBinding.getValueAsString();
			if (Strings.isNullOrEmpty(keystorePath) || Strings.isNullOrEmpty(keystorePassword)) {
				return;
			}
			List<String> availableAliases = Lists.newArrayList(KeystoreHelper.getAliases(keystorePath, keystorePassword));
			Collections.sort(availableAliases);
			this.fKeyAliasBinding.setItems(availableAliases.toArray(new String[0]));
		} catch (Exception error) {
			Logs.logError(error, DeployUI.getDefault().getBundle());
		}
	}

	/**
	 * Checks a dotted package name: rejects "..", a trailing dot and any segment that is not an
	 * ASCII Java identifier. For example, "com.example.app" passes, "com.1app" fails on '1', and
	 * ".com" fails because its first segment is empty. The argument must be non-null.
	 */
	boolean isValidateAppId(String javaPackageName) {
		if (javaPackageName.indexOf("..") >= 0) {
			return false;
		}
		if (javaPackageName.endsWith(".")) {
			return false;
		}
		for (String token : Splitter.on('.').split(javaPackageName)) {
			if (!validateAppIdToken(token)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Empty segments fail, and isJavaIdentifierStart also allows '_' and '$'. The ASCII test
	 * rejects letters such as 'é' that Java would otherwise accept.
	 */
	private static boolean validateAppIdToken(String token) {
		if ((token == null) || (token.length() == 0)) {
			return false;
		}
		if (!Character.isJavaIdentifierStart(token.charAt(0))) {
			return false;
		}
		for (int i = 0; i < token.length(); i++) {
			if (!Character.isJavaIdentifierPart(token.charAt(i))) {
				return false;
			}
			if (!CharUtils.isAscii(token.charAt(i))) {
				return false;
			}
		}
		return true;
	}

}
