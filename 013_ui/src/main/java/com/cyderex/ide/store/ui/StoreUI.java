/*
 * Eclipse UI plugin for the store features. It keeps the running instance in a static field and,
 * on start, loads preference defaults and gives StoreCore a proxy credentials provider.
 * checkProfile requires an activated configuration and serial, then stored store credentials,
 * asking for them when absent, and then runs the authentication check. That check can prompt the
 * user to log in again or to complete a profile. checkPublisherProfile builds on checkProfile and
 * then checks the store role, and the URL builders encode every query value with one shared UTF-8
 * codec.
 */
package com.cyderex.ide.store.ui;

import com.google.common.base.Strings;
import com.cyderex.commons.base.StringReplacer;
import com.cyderex.commons.eclipse.ui.dialogs.ProxyCredentialsDialog;
import com.cyderex.commons.eclipse.ui.operations.IOperationWithProgress;
import com.cyderex.commons.eclipse.ui.operations.OperationResult;
import com.cyderex.commons.eclipse.ui.operations.OperationRunner;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.WRSplashHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IAuthorization;
import com.cyderex.ide.store.ui.dialogs.CompleteProfileDialog;
import com.cyderex.ide.store.ui.dialogs.PublisherAgreementDialog;
import com.cyderex.ide.store.ui.dialogs.StoreCredentialsDialog;
import com.cyderex.ide.store.ui.operations.StoreOperations;
import com.cyderex.ide.store.ui.preferences.StorePreferenceConstants;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public final class StoreUI extends AbstractUIPlugin {

	public static final boolean CALL_EXTERNAL_BROWSER = "".equals("");

	/**
	 * Set by the constructor and cleared in stop, so getDefault returns null before construction
	 * and after the bundle stops.
	 */
	private static StoreUI plugin;

	private final URLCodec urlCodec = new URLCodec("UTF-8");

	/**
	 * When true, checkProfile throws a RuntimeException instead of showing its activation error or
	 * the credentials dialog; the later authentication check still opens its own dialogs.
	 */
	private boolean silentMode;

	public StoreUI() {
		plugin = this;
	}

	public void setSilentMode(boolean silentMode) {
		this.silentMode = silentMode;
	}

	public boolean isSilentMode() {
		return silentMode;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		StorePreferenceConstants.initializeDefaultValues(getPreferenceStore());
		StoreCore.getDefault().setCredentialsProvider(
				ProxyCredentialsDialog.newProvider());
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static StoreUI getDefault() {
		return plugin;
	}

	/**
	 * Returns false without an engine configuration or a non-empty serial. When the stored
	 * username or user id is null or empty, it asks for credentials and returns false unless that
	 * dialog closes with OK.
	 */
	public boolean checkProfile(Shell shell) {
		Configuration currentConf = Engine.getCurrentConfiguration();
		String serial = WRUIStartupPlugin.getCredentialsInfo().serial;
		if (currentConf == null || Strings.isNullOrEmpty(serial)) {
			String errorMessage = new StringBuilder(
					"The current download has been interrupted because\n")
					.append(WRUIStartupPlugin.EDITION_ID.label).append(
							" has not been not activated").toString();
			if (isSilentMode()) {
				throw new RuntimeException(errorMessage);
			} else {
				MessageDialog.openError(shell, "Error", errorMessage);
			}
			return false;
		}

		String user = StoreCore.getDefault().getStoreUsername();
		String userId = StoreCore.getDefault().getStoreUserId();
		if (Strings.isNullOrEmpty(user) || Strings.isNullOrEmpty(userId)) {
			if (isSilentMode()) {
				throw new RuntimeException("Missinig credentials");
			}
			StoreCredentialsDialog dialog = new StoreCredentialsDialog(serial,
					user, shell);
			if (dialog.open() == Window.OK) {
				return checkCurrentAuthenticationOperation(serial, user, shell);
			}
			return false;
		}
		return checkCurrentAuthenticationOperation(serial, user, shell);
	}

	public boolean checkPublisherProfile(Shell shell) {
		if (!checkProfile(shell)) {
			return false;
		}
		// For a public user the agreement dialog may change the role, so the role is read again
		// afterwards and true follows only if it is now PUBLISHER. Managers get an error, and any
		// other role gives false.
		switch (StoreCore.getDefault().getStoreRole()) {
		case PUBLISHER:
			return true;
		case PUBLIC_USER:
			final PublisherAgreementDialog dialog = new PublisherAgreementDialog(
					shell);
			if (dialog.open() == Window.OK) {
				if (StoreCore.getDefault().getStoreRole() == IAuthorization.Role.PUBLISHER) {
					return true;
				}
			}
			return false;
		case MANAGER:
			MessageDialog
					.openError(
							shell,
							"Not a Publisher",
							"Managers are not authorized to publish items.\n\nPlease login with a Publisher account.");
			return false;
		default:
			return false;
		}
	}

	/**
	 * Runs the authentication operation with a progress dialog and its error dialog suppressed. A
	 * StoreException whose cause message is SC_UNAUTHORIZED offers one re-login: Login is button
	 * index 0, and after a confirmed credentials dialog the check runs once more and decides the
	 * result. Any other failure returns false unless the message is exactly "User has no profile",
	 * in which case true follows only when the profile dialog closes with OK.
	 */
	private boolean checkCurrentAuthenticationOperation(final String serial,
			final String user, final Shell shell) {
		IOperationWithProgress<IAuthorization> op = StoreOperations
				.newCheckCurrentAuthenticationOperation();
		OperationResult<IAuthorization> result = OperationRunner
				.withDialog(shell).suppressErrorDialog().run(op);
		if (result.isFailed()) {
			Throwable exc = result.getException();
			String msg = exc.getMessage();
			if (exc instanceof StoreException) {
				msg = exc.getMessage();
				exc = exc.getCause();
				if (exc != null && "SC_UNAUTHORIZED".equals(exc.getMessage())) {
					int res = new MessageDialog(shell, "Warning", null, msg,
							MessageDialog.WARNING, new String[] { "Login",
									IDialogConstants.CANCEL_LABEL }, 0).open();
					if (res == 0) {
						StoreCredentialsDialog dialog = new StoreCredentialsDialog(
								serial, user, shell);
						if (dialog.open() == Window.OK) {
							IOperationWithProgress<IAuthorization> op2 = StoreOperations
									.newCheckCurrentAuthenticationOperation();
							OperationResult<IAuthorization> result2 = OperationRunner
									.withDialog(shell).suppressErrorDialog()
									.run(op2);
							return !result2.isFailed();
						}
					}
					return false;
				}
			}

			if (!"User has no profile".equals(msg)) {
				return false;
			}
			final CompleteProfileDialog dialog = new CompleteProfileDialog(
					shell);
			if (dialog.open() != Window.OK) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The serial is URL-encoded before it fills the template's serial variable, so "a b" appears
	 * as "a+b".
	 */
	public String getRegistrationPageUrl(final String serial) {
		return StringReplacer.withDefaultDelimiters()
				.var("serial", encodeQuietly(serial))
				.replace(
						"https://www.vendor.example/portal/registrationFromStudio.do?pcp1y=${serial}");
	}

	public String getProfilePageUrl(final String username,
			final long timestamp, final String signature) {

		// The timestamp is turned into a decimal string and encoded, like the username and
		// signature, before it goes into the query.
		return StringReplacer
				.withDefaultDelimiters()
				.var("username", encodeQuietly(username))
				.var("timestamp", encodeQuietly(Long.toString(timestamp)))
				.var("signature", encodeQuietly(signature))
				.replace(
						"https://www.vendor.example/portal/getProfile.do?pcp10y=${username}&pcp9y=${timestamp}&pcp11y=${signature}&pcp19y=profile");
	}

	public String getForgotPasswordPageUrl() {
		return WRSplashHelper.GET_PASSWORD_URL;
	}

	/**
	 * If the codec fails, the raw value is used so the URL is still built.
	 */
	private String encodeQuietly(final String s) {
		try {
			return this.urlCodec.encode(s);
		} catch (final EncoderException e) {
			return s;
		}
	}

}
