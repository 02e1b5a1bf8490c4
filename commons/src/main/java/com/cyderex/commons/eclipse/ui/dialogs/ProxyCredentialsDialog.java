/*
 * Asks for the user name and password of an HTTP proxy in a title-area dialog that names the host,
 * the port and, when known, the realm. newProvider() wires it into Commons HttpClient as a
 * CredentialsProvider. Each proxy challenge opens a fresh dialog on the display thread and turns
 * the answer into credentials. Server challenges and dialogs not closed with OK end in
 * CredentialsNotAvailableException. The dialog copies the field texts into user and password only
 * when OK is pressed.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.auth.NTLMScheme;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;

/** Asks the user for the user name and password of an HTTP proxy. */
public class ProxyCredentialsDialog extends CommonTitleAreaDialog {

	private final String host;
	private final int port;
	private final String realm;
	private Text userText;
	private Text passwordText;
	/**
	 * Empty strings until OK, so the getters never answer null.
	 */
	private String user = "";
	private String password = "";

	public ProxyCredentialsDialog(Shell shell, String host, int port, String realm) {
		super(shell, new DialogConfiguration.Builder().dialogTitle("Proxy Authentication").areaTitle("Proxy authentication")
				.areaMessage("The proxy " + host + ":" + port + " requires a user name and a password.")
				.okCancelButtons().build());
		this.host = host;
		this.port = port;
		this.realm = realm;
	}

	/**
	 * A credentials provider for HttpClient that asks the user (on the UI thread) for proxy
	 * credentials; server credentials are not available from it.
	 */
	public static CredentialsProvider newProvider() {
		return new CredentialsProvider() {
			public Credentials getCredentials(AuthScheme scheme, String host, int port, boolean proxy)
					throws CredentialsNotAvailableException {
				if (!proxy) {
					// Server authentication is refused, so HttpClient gets no credentials from
					// this provider for it.
					throw new CredentialsNotAvailableException("Only proxy credentials are asked for");
				}
				final String realm = scheme != null ? scheme.getRealm() : null;
				// One-element arrays let the lambda, which may run on the display thread through
				// syncExec, hand back the dialog and its return code.
				final ProxyCredentialsDialog[] dialog = new ProxyCredentialsDialog[1];
				// Starts as CANCEL, so any outcome other than OK ends as credentials not
				// available.
				final int[] code = { Window.CANCEL };
				Runnable ask = () -> {
					dialog[0] = new ProxyCredentialsDialog(Workbenches.getActiveShell(), host, port, realm);
					code[0] = dialog[0].open();
				};
				Display display = Displays.getDisplay();
				// Already on the display thread the dialog opens directly. From another thread
				// syncExec blocks the HttpClient caller until the dialog closes.
				if (Display.getCurrent() == display) {
					ask.run();
				} else {
					display.syncExec(ask);
				}
				if (code[0] != Window.OK) {
					throw new CredentialsNotAvailableException("Proxy authentication canceled");
				}
				String user = dialog[0].getUser();
				if (scheme instanceof NTLMScheme) {
					// For NTLM, "CORP\\jdoe" splits into domain "CORP" and user "jdoe". With no
					// backslash, or one at index 0, the domain is empty and the name is used
					// unchanged. The local host name serves as the workstation.
					int slash = user.indexOf('\\');
					String domain = slash > 0 ? user.substring(0, slash) : "";
					return new NTCredentials(slash > 0 ? user.substring(slash + 1) : user, dialog[0].getPassword(), localHostName(),
							domain);
				}
				return new UsernamePasswordCredentials(user, dialog[0].getPassword());
			}
		};
	}

	private static String localHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// An unresolvable local host gives an empty workstation name instead of failing the
			// request.
			return "";
		}
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite content = new Composite(area, SWT.NONE);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(content);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(content);
		// The realm line appears only when the scheme gave a non-empty realm.
		if (realm != null && !realm.isEmpty()) {
			Label realmLabel = new Label(content, SWT.NONE);
			realmLabel.setText("Realm: " + realm);
			GridDataFactory.fillDefaults().span(2, 1).applyTo(realmLabel);
		}
		new Label(content, SWT.NONE).setText("User:");
		userText = new Text(content, SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(userText);
		new Label(content, SWT.NONE).setText("Password:");
		passwordText = new Text(content, SWT.BORDER | SWT.PASSWORD);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(passwordText);
		return area;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// Copied before the button is passed on, so getUser() and getPassword() still answer
			// after the dialog has closed.
			user = userText.getText();
			password = passwordText.getText();
		}
		super.buttonPressed(buttonId);
	}

	@Override
	public String toString() {
		// Shows only host and port; the entered user name and password stay out of the string.
		return "ProxyCredentialsDialog[" + host + ":" + port + "]";
	}
}
