/*
 * Creates a signing keystore from a dialog. The user fills in path, passwords, alias and owner;
 * okPressed checks them and runs the JDK keytool as a child process. Only on success are the
 * values copied into fields that the getters expose after the dialog closes. Any failure stays in
 * the dialog as its error message, and the two static helpers do not touch dialog state.
 */
package com.cyderex.ide.deploy.ui.dialogs;

import com.google.common.base.Strings;
import com.cyderex.ide.deploy.ui.launching.tabs.PasswordPropertyHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Creates a keystore for signing Android builds: a new file holding one RSA key under the given alias,
 * made by the JDK's keytool (JKS, so the key keeps its own password).
 */
public class KeystoreCreationDialog extends TitleAreaDialog {

	private final PasswordPropertyHelper.IPasswordValidator passwordValidator;
	private Text pathText, keystorePasswordText, keyAliasText, keyPasswordText, ownerText;
	/**
	 * Filled only by a successful okPressed; they stay null after cancel or a failed attempt.
	 */
	private String ioPath, keystorePassword, keyAlias, keyPassword;

	public KeystoreCreationDialog(Shell parentShell, PasswordPropertyHelper.IPasswordValidator passwordValidator) {
		super(parentShell);
		this.passwordValidator = passwordValidator;
	}

	/** A name made fit for a Java package segment: lower case letters and digits, not starting with a digit. */
	public static String normalizeName(String name) {
		if (name == null) {
			return null;
		}
		// Lower-cases, then drops every character outside a-z and 0-9, so accented letters vanish
		// too: "My App 2" gives "myapp2".
		String normalized = name.toLowerCase().replaceAll("[^a-z0-9]", "");
		// A leading digit gets an underscore, so "2Go" gives "_2go"; an empty result stays empty.
		if (!normalized.isEmpty() && Character.isDigit(normalized.charAt(0))) {
			normalized = "_" + normalized;
		}
		return normalized;
	}

	/** Opens a file dialog (SWT.OPEN or SWT.SAVE) on the current value; returns the chosen path or null. */
	public static String selectKeystoreFile(int style, String title, String currentValue, String[] filterExtensions) {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		FileDialog dialog = new FileDialog(shell, style);
		dialog.setText(title);
		if (filterExtensions != null) {
			dialog.setFilterExtensions(filterExtensions);
		}
		if (!Strings.isNullOrEmpty(currentValue)) {
			File current = new File(currentValue);
			// Opens the dialog in the folder of the current value with its file name preset; for a
			// bare file name the parent is null.
			dialog.setFilterPath(current.getParent());
			dialog.setFileName(current.getName());
		}
		return dialog.open();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		getShell().setText("Create Keystore");
		setTitle("Create Keystore");
		setMessage("Create a keystore holding the key that signs the Android application.");
		Composite panel = new Composite(area, SWT.NONE);
		// Three columns: the first row holds label, text and Browse button, and later fields span
		// two columns to reach the right edge.
		GridLayoutFactory.swtDefaults().numColumns(3).applyTo(panel);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
		pathText = field(panel, "Keystore file:", SWT.NONE, 1);
		Button browse = new Button(panel, SWT.PUSH);
		browse.setText("Browse...");
		browse.addListener(SWT.Selection, e -> {
			String path = selectKeystoreFile(SWT.SAVE, "Keystore File", pathText.getText(), new String[] { "*.keystore", "*.*" });
			if (path != null) {
				pathText.setText(path);
			}
		});
		keystorePasswordText = field(panel, "Keystore password:", SWT.PASSWORD, 2);
		keyAliasText = field(panel, "Key alias:", SWT.NONE, 2);
		keyPasswordText = field(panel, "Key password:", SWT.PASSWORD, 2);
		ownerText = field(panel, "Owner (first and last name):", SWT.NONE, 2);
		return area;
	}

	private static Text field(Composite panel, String label, int style, int span) {
		new Label(panel, SWT.NONE).setText(label);
		Text text = new Text(panel, SWT.BORDER | style);
		GridDataFactory.fillDefaults().grab(true, false).span(span, 1).applyTo(text);
		return text;
	}

	@Override
	protected void okPressed() {
		// Path and alias are trimmed, but passwords are taken verbatim, so spaces inside them
		// count.
		String path = pathText.getText().trim(), storePass = keystorePasswordText.getText();
		String alias = keyAliasText.getText().trim(), keyPass = keyPasswordText.getText();
		String owner = Strings.isNullOrEmpty(ownerText.getText().trim()) ? "Unknown" : ownerText.getText().trim();
		String error = null;
		// Checks run in order and stop at the first error: required fields, then an existing file,
		// then the keystore password before the key password.
		if (path.isEmpty() || alias.isEmpty() || storePass.isEmpty() || keyPass.isEmpty()) {
			error = "The keystore file, its password, the key alias and the key password are required.";
		} else if (new File(path).exists()) {
			error = "The file '" + path + "' already exists.";
		} else {
			error = passwordError(storePass, "Keystore password");
			if (error == null) {
				error = passwordError(keyPass, "Key password");
			}
		}
		if (error == null) {
			// Commas separate attributes in the -dname distinguished name, so they are escaped:
			// owner "Doe, Jane" becomes CN=Doe\, Jane instead of splitting into a second
			// attribute.
			error = createKeystore(path, storePass, alias, keyPass, owner.replace(",", "\\,"));
		}
		if (error != null) {
			setErrorMessage(error);
			return;
		}
		// Results are recorded only after keytool succeeded, just before the dialog closes.
		ioPath = path;
		keystorePassword = storePass;
		keyAlias = alias;
		keyPassword = keyPass;
		super.okPressed();
	}

	private String passwordError(String password, String label) {
		// With no validator every password passes; a validator's non-OK status supplies the
		// message.
		IStatus status = passwordValidator == null ? null : passwordValidator.validatePassword(password, label);
		return status != null && !status.isOK() ? status.getMessage() : null;
	}

	/** Runs keytool -genkeypair; returns null on success, else its output. */
	private static String createKeystore(String path, String storePass, String alias, String keyPass, String owner) {
		// Creates missing parent folders of the absolute path so keytool can write the file; a
		// relative path resolves against the working directory.
		File parent = new File(path).getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		// Uses the keytool of the Java runtime running the IDE, found under java.home.
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		List<String> command = Arrays.asList(keytool, "-genkeypair", "-noprompt", "-storetype", "JKS", "-keystore", path,
				"-storepass", storePass, "-alias", alias, "-keypass", keyPass, "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "10000", "-dname", "CN=" + owner);
		try {
			// Merging stderr into stdout leaves one stream to drain, so the child cannot block on
			// a full error pipe, and the combined text becomes the error message.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try (InputStream in = process.getInputStream()) {
				in.transferTo(output);
			}
			// Success needs both exit code 0 and a regular file at the path; otherwise the trimmed
			// keytool output is shown in the dialog.
			return process.waitFor() == 0 && new File(path).isFile() ? null : "keytool failed: " + output.toString().trim();
		} catch (IOException e) {
			return "keytool could not be run: " + e.getLocalizedMessage();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up the stack still see it.
			Thread.currentThread().interrupt();
			return "Interrupted";
		}
	}

	public String getIOPath() {
		return ioPath;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public String getKeyPassword() {
		return keyPassword;
	}
}
