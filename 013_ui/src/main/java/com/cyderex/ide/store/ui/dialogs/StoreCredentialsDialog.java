/*
 * Shows a login form for the store with username and password fields, links to account
 * registration and password recovery, and an inline progress bar. The constructor supplies the
 * starting username. createDialogArea builds the widgets, and createButtonBar then adds validation
 * that keeps OK disabled until both fields are non-empty. Pressing OK, or Enter in a non-empty
 * password field, runs the login operation in a forked modal context that reports to the embedded
 * progress part. Other failures appear as the title area's error message and leave the dialog
 * open; success and the no-profile case let the button pass to the superclass.
 */
package com.cyderex.ide.store.ui.dialogs;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.cyderex.commons.eclipse.ui.browsers.BrowserDialogBuilder;
import com.cyderex.commons.eclipse.ui.dialogs.CommonTitleAreaDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.operations.IOperationWithProgress;
import com.cyderex.commons.eclipse.ui.widgets.HyperlinkBuilder;
import com.cyderex.ide.store.core.model.IAuthorization;
import com.cyderex.ide.store.ui.StoreUI;
import com.cyderex.ide.store.ui.operations.StoreOperations;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

public final class StoreCredentialsDialog extends CommonTitleAreaDialog {

    /**
     * Passed to the registration page URL lookup each time the sign-up link is activated.
     */
    private final String serial;
    private Text userText;
    private Text passwordText;
    /**
     * Starting value for the username field; replaced with the typed text every time OK is
     * pressed, whether or not the login then succeeds.
     */
    private String username;
    private ProgressMonitorPart progressPart;

    public StoreCredentialsDialog(String serial, String username,
            Shell shell) {
        super(
                shell,
                new DialogConfiguration.Builder().dialogTitle("Acme Add-ons")
                        .areaTitle("Credentials Required")
                        .areaMessage("To join please insert your credentials")
                        .okCancelButtons().build());
        this.serial = serial;
        this.username = username;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite mainArea = (Composite) super.createDialogArea(parent);

        Composite content = new Composite(mainArea, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(content);
        GridLayoutFactory.fillDefaults().numColumns(2).margins(8, 8)
                .equalWidth(false).applyTo(content);

        Label userLabel = new Label(content, SWT.NONE);
        userLabel.setText("Username:");
        GridDataFactory.fillDefaults().grab(false, false).applyTo(userLabel);

        // SWT's Text.setText rejects null, so the constructor's username must be at least an empty
        // string.
        userText = new Text(content, SWT.BORDER);
        userText.setText(username);
        // Indented by the widest registered field decoration so the error icon that
        // createButtonBar places at the left/top corner has room and does not overlap the label
        // column.
        GridDataFactory
                .fillDefaults()
                .grab(true, false)
                .indent(FieldDecorationRegistry.getDefault()
                        .getMaximumDecorationWidth(), 0).applyTo(userText);

        Label passwordLabel = new Label(content, SWT.NONE);
        passwordLabel.setText("Password:");
        GridDataFactory.fillDefaults().grab(false, false)
                .applyTo(passwordLabel);

        // Always starts empty, so when createButtonBar checks the fields the OK button is disabled
        // as the dialog first appears.
        passwordText = new Text(content, SWT.BORDER | SWT.PASSWORD);
        passwordText.setText("");
        // Enter acts like OK only when a password has been typed; only the password field is
        // checked here, not the username.
        passwordText.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.character == SWT.CR
                        && !Strings.isNullOrEmpty(passwordText.getText())) {
                    buttonPressed(IDialogConstants.OK_ID);
                }
            }
        });
        GridDataFactory
                .fillDefaults()
                .grab(true, false)
                .indent(FieldDecorationRegistry.getDefault()
                        .getMaximumDecorationWidth(), 0).applyTo(passwordText);

        // Both link rows span the two grid columns so they sit below the fields instead of in the
        // label column.
        Control notRegisteredArea = createNotRegisteredArea(content);
        GridDataFactory.fillDefaults().grab(true, false).span(2, 1)
                .applyTo(notRegisteredArea);

        Control forgotPasswordArea = createForgotPasswordArea(content);
        GridDataFactory.fillDefaults().grab(true, false).span(2, 1)
                .applyTo(forgotPasswordArea);

        // Receives progress from the login operation that buttonPressed runs in a forked context.
        progressPart = new ProgressMonitorPart(content, new GridLayout(), -1);
        GridDataFactory.fillDefaults().grab(true, false).span(2, 1)
                .applyTo(progressPart);
        return mainArea;
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        // Validation is attached here rather than in createDialogArea because the OK button only
        // exists once the superclass has built the button bar, and the dialog area is created
        // before it.
        Control control = super.createButtonBar(parent);

        // The decorations start with no image, so no error icon shows until a field is edited to
        // empty.
        final ControlDecoration userDec = new ControlDecoration(
                userText, SWT.LEFT | SWT.TOP);
        final ControlDecoration passwordDec = new ControlDecoration(
                passwordText, SWT.LEFT | SWT.TOP);
        // One listener serves both fields: it updates the decoration of the field that changed,
        // then recomputes OK from both fields, so clearing either field disables OK.
        ModifyListener listener = new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                Text text = (Text) e.widget;
                if (!Strings.isNullOrEmpty(text.getText())) {
                    setValid(text);
                } else {
                    setInvalid(text);
                }
                getButton(IDialogConstants.OK_ID).setEnabled(
                        !Strings.isNullOrEmpty(userText.getText())
                                && !Strings.isNullOrEmpty(passwordText
                                        .getText()));

            }

            // Removing both hover text and image hides the decoration again.
            void setValid(Text text) {
                ControlDecoration dec = text == userText ? userDec
                        : passwordDec;
                dec.setDescriptionText(null);
                dec.setImage(null);
            }

            // Chooses the decoration and wording by identity of the edited widget; e.g. clearing
            // the password field shows the error overlay with hover text "The password is
            // required".
            void setInvalid(Text text) {
                ControlDecoration dec = text == userText ? userDec
                        : passwordDec;
                String descr = String
                        .format("The %s is required",
                                text == userText ? "username" : "password");
                dec.setDescriptionText(descr);
                dec.setImage(CommonImage.ERROR_OVR.get());
            }
        };
        userText.addModifyListener(listener);
        passwordText.addModifyListener(listener);

        // Covers the state before any modify event fires; since the password field is always empty
        // at this point, OK always starts disabled.
        if (Strings.isNullOrEmpty(userText.getText())
                || Strings.isNullOrEmpty(passwordText.getText())) {
            getButton(IDialogConstants.OK_ID).setEnabled(false);
        }
        return control;
    }

    /**
     * Builds a two-column row of a prompt label and a link to the registration page for serial.
     * Depending on StoreUI.CALL_EXTERNAL_BROWSER, the page opens in the workbench's external
     * browser or in an embedded browser dialog of 1024 by 738 pixels owned by this dialog's shell.
     */
    private Control createNotRegisteredArea(Composite parent) {
        Composite content = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false)
                .applyTo(content);
        Label label = new Label(content, SWT.NONE);
        label.setText("Not registered yet?");
        GridDataFactory.swtDefaults().grab(false, false).applyTo(label);
        Hyperlink link = new HyperlinkBuilder()
                .text("Create your free account").build(content);
        GridDataFactory.swtDefaults().grab(false, false).applyTo(link);
        link.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                // The URL is looked up at click time, not when the dialog is built.
                String url = StoreUI.getDefault().getRegistrationPageUrl(serial);
                if (StoreUI.CALL_EXTERNAL_BROWSER) {
                    // A malformed URL or a browser failure is rethrown unchecked through Guava's
                    // propagate and leaves the link listener.
                    try {
                        PlatformUI.getWorkbench().getBrowserSupport()
                                .getExternalBrowser().openURL(new URL(url));
                    } catch (Exception e1) {
                        Throwables.propagate(e1);
                    }
                } else {
                    new BrowserDialogBuilder().shell(parent.getShell())
                            .title("Acme - Registration")
                            .size(new Point(1024, 738)).url(url).build()
                            .open();
                }
            }
        });
        return content;
    }

    /**
     * Single-column row with one link, following the same browser choice as the registration row
     * but opening a fixed password-recovery page that needs no serial.
     */
    private Control createForgotPasswordArea(Composite parent) {
        Composite content = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().equalWidth(false).applyTo(content);
        Hyperlink link = new HyperlinkBuilder()
                .text("Forgot your password?").build(content);
        GridDataFactory.swtDefaults().grab(false, false).applyTo(link);
        link.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                if (StoreUI.CALL_EXTERNAL_BROWSER) {
                    try {
                        PlatformUI
                                .getWorkbench()
                                .getBrowserSupport()
                                .getExternalBrowser()
                                .openURL(
                                        new URL(
                                                "http://www.acme.example/portal/retrievePassword.do"));
                    } catch (Exception e1) {
                        Throwables.propagate(e1);
                    }
                } else {
                    new BrowserDialogBuilder()
                            .shell(parent.getShell())
                            .title("Acme - Password")
                            .size(new Point(1024, 738))
                            .url("http://www.acme.example/portal/retrievePassword.do")
                            .build().open();
                }
            }
        });
        return content;
    }

    /**
     * Only OK triggers a login; every other button id goes straight to the superclass.
     */
    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.OK_ID) {
            // Saved before the attempt, so the field holds the last attempted name even when the
            // login fails.
            username = userText.getText();
            String password = passwordText.getText();
            IOperationWithProgress<IAuthorization> op = StoreOperations
                    .newLoginOperation(username, password);
            try {
                // With fork set to true the operation runs off the UI thread while ModalContext
                // keeps the display processing events and feeds progress into progressPart; the
                // call returns only when the operation ends.
                ModalContext.run(op, true, progressPart, getShell()
                        .getDisplay());
            } catch (InterruptedException e) {
            } catch (InvocationTargetException e) {
                // a user without a profile still closes the dialog
                if (!"User has no profile"
                        .equals(e.getCause().getMessage())) {
                    // Errors from the operation arrive wrapped in InvocationTargetException; the
                    // cause's message becomes the error line, and the early return keeps the
                    // dialog open for another attempt.
                    setErrorMessage(e.getCause().getMessage());
                    return;
                }
            }
        }
        // Reached after a successful login, an interrupted run, the no-profile case, or any non-OK
        // button.
        super.buttonPressed(buttonId);
    }

}
