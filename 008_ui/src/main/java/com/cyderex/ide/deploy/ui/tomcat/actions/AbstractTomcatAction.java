/*
 * Starts, stops or restarts a local Apache Tomcat in a background job, once a usable Tomcat home
 * directory is known. Subclasses supply only the command. run asks getTomcatHome for the
 * directory, checks it again and schedules a TomcatRunnerJob. getTomcatHome reads the home from
 * the plugin preference store; when it is blank or fails the check, it opens a warning dialog on
 * the UI thread whose link leads to the runtime preference page. A home picked up there comes back
 * through the dialog and is checked once more, with an error box if it still fails.
 */
package com.cyderex.ide.deploy.ui.tomcat.actions;

import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.deploy.core.jobs.TomcatRunnerJob;
import com.cyderex.ide.deploy.core.jobs.TomcatRunnerJob.Command;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * Workbench action delegate: the workbench calls run(IAction), while selectionChanged, init and
 * dispose do nothing, so no state is kept between runs.
 */
abstract class AbstractTomcatAction extends Action implements
        IWorkbenchWindowActionDelegate {

    /**
     * Enabled from construction; because selectionChanged is empty, the action never becomes
     * disabled.
     */
    AbstractTomcatAction() {
        setEnabled(true);
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
    }

    @Override
    public void run(IAction action) {
        // A null command makes run do nothing at all, with no dialog and no job.
        final Command command = getCommand();
        if (command != null) {
            File tomcatHome = getTomcatHome(command);
            // A null home means the user cancelled or the preference was never set. The home is
            // validated again here, so an unusable home does not schedule a job.
            if (isValidTomcatHome(tomcatHome)) {
                TomcatRunnerJob job = new TomcatRunnerJob(tomcatHome, command);
                job.schedule();
            }
        }
    }

    /**
     * Returns the Tomcat command each subclass stands for; run skips all work when this is null.
     */
    protected abstract Command getCommand();

    /**
     * May be called from any thread: the dialog work is pushed to the UI thread with syncExec,
     * which blocks until it finishes, so the value returned at the end already holds any change
     * the dialog made. The result can be null or a path that still fails the check, so callers
     * must validate it.
     */
    protected File getTomcatHome(final Command command) {
        // One-element array so the anonymous Runnable, which can only capture effectively final
        // locals, can replace the home.
        final File[] tomcatHome = new File[1];

        String tomcatHomeS = MFUIPlugin.getDefault().getPreferenceStore()
                .getString("RUNTIME_TOMCAT_HOME");
        // A blank preference leaves the home null, which the check below rejects and the dialog
        // words as not defined.
        if (!Strings2.isBlank(tomcatHomeS)) {
            tomcatHome[0] = new File(tomcatHomeS);
        }

        Display display = PlatformUI.getWorkbench().getDisplay();
        display.syncExec(new Runnable() {
            @Override
            public void run() {
                if (!isValidTomcatHome(tomcatHome[0])) {
                    InvalidTomcatHomeDialog invalidTomcatHomeDialog = new InvalidTomcatHomeDialog(
                            Workbenches.getActiveShell(), command,
                            tomcatHome[0]);
                    int res = invalidTomcatHomeDialog.open();
                    // Only OK takes the dialog's home; Cancel or closing the window keeps the
                    // failing value, which run then rejects without any further message.
                    if (res == Window.OK) {
                        tomcatHome[0] = invalidTomcatHomeDialog.getTomcatHome();
                        if (!isValidTomcatHome(tomcatHome[0])) {
                            // Example: for RESTART with a home that has no bin entry, the box
                            // reads 'Unable to restart Apache Tomcat.' followed by the absolute
                            // path of that home.
                            MessageDialog
                                    .openError(
                                            Workbenches.getActiveShell(),
                                            command.jobName + " Problem",
                                            "Unable to "
                                                    + command.name()
                                                            .toLowerCase()
                                                    + " Apache Tomcat.\n\n"
                                                    + "Invalid Apache Tomcat home directory:\n"
                                                    + (tomcatHome[0] != null ? tomcatHome[0]
                                                            .getAbsolutePath()
                                                            : "null"));
                        }
                    }
                }

            }

        });

        return tomcatHome[0];
    }

    /**
     * A home counts as usable when the path exists and holds an entry named bin; whether bin is a
     * directory is not checked.
     */
    private boolean isValidTomcatHome(File tomcatHome) {
        if (tomcatHome == null) {
            return false;
        }

        if (!tomcatHome.exists()) {
            return false;
        }

        File binFile = new File(tomcatHome, "bin");
        if (!binFile.exists()) {
            return false;
        }
        
        return true;
    }

    public void dispose() {
    }

    public void init(IWorkbenchWindow window) {
    }

    /**
     * Warning dialog whose link opens the runtime preference page; tomcatHome starts as the
     * failing value and is replaced only when the user saves those preferences with a non-blank
     * home.
     */
    private static class InvalidTomcatHomeDialog extends IconAndMessageDialog {

        private final Command command;

        File tomcatHome;

        public InvalidTomcatHomeDialog(Shell parentShell, Command command,
                File tomcatHome) {
            super(parentShell);
            setShellStyle(getShellStyle() | SWT.RESIZE);
            this.command = command;
            this.tomcatHome = tomcatHome;
        }

        @Override
        protected Image getImage() {
            return getWarningImage();
        }

        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);

            newShell.setText(command.jobName + " Problem");
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            createMessageArea(parent);
            return parent;
        }

        @Override
        protected Control createMessageArea(Composite parent) {
            Composite composite = (Composite) super.createMessageArea(parent);

            // message composite, added margins and spacing
            Composite messageComposite = new Composite(composite, SWT.NONE);
            messageComposite.setFont(messageComposite.getParent().getFont());

            GridLayout layout = new GridLayout();
            layout.horizontalSpacing = 0;
            layout.verticalSpacing = 5;
            layout.marginHeight = 0;
            layout.marginWidth = 0;
            messageComposite.setLayout(layout);
            GridData data = null;

            data = new GridData(SWT.FILL, SWT.FILL, true, true);
            // The width is given in dialog units so it scales with the dialog font; a heightHint
            // of -1 (SWT.DEFAULT) leaves the height to the computed size.
            data.widthHint = convertHorizontalDLUsToPixels(300);
            data.heightHint = -1;
            messageComposite.setLayoutData(data);

            Label messageLabel = new Label(messageComposite,
                    getMessageLabelStyle());
            data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
            data.widthHint = convertHorizontalDLUsToPixels(300);
            data.heightHint = -1;
            messageLabel.setLayoutData(data);
            // A null home is worded as undefined; any other path, whether missing or without bin,
            // is shown in full.
            if (tomcatHome == null) {
                messageLabel
                        .setText("The Apache Tomcat home directory has not been defined.\n");
            } else {
                messageLabel
                        .setText("Invalid Apache Tomcat home directory:\n"
                                + (tomcatHome != null ? tomcatHome
                                        .getAbsolutePath() : "null") + "\n");
            }

            // A row of label, hyperlink and label that reads 'Go to the Runtime Preferences to
            // define it.'; center aligns the three vertically.
            Composite link = new Composite(messageComposite, SWT.NONE);

            RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
            rowLayout.center = true;
            link.setLayout(rowLayout);

            Label label = new Label(link, getMessageLabelStyle());
            label.setText("Go to the");

            ImageHyperlink prefLink = new ImageHyperlink(link, SWT.NONE);
            prefLink.setFont(prefLink.getParent().getFont());
            prefLink.setUnderlined(true);
            HyperlinkSettings s = new HyperlinkSettings(link.getDisplay());
            prefLink.setForeground(s.getActiveForeground());

            prefLink.setText("Runtime Preferences");
            prefLink.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                public void linkActivated(HyperlinkEvent e) {
                    PreferenceDialog prefDialog = PreferencesUtil
                            .createPreferenceDialogOn(
                                    Workbenches.getActiveShell(),
                                    "com.cyderex.ide.ui.preferences.RuntimePreferencePage", null,
                                    null);
                    // After the preference page closes with OK, the home is read again from the
                    // same key getTomcatHome uses, and a blank value keeps the previous home. This
                    // dialog stays open, so the user still has to press OK to hand the new home
                    // back.
                    int res = prefDialog.open();
                    if (res == Window.OK) {
                        String tomcatHomeS = MFUIPlugin.getDefault()
                                .getPreferenceStore()
                                .getString("RUNTIME_TOMCAT_HOME");
                        if (!Strings2.isBlank(tomcatHomeS)) {
                            tomcatHome = new File(tomcatHomeS);
                        }
                    }
                }
            });

            label = new Label(link, getMessageLabelStyle());
            label.setText("to define it.");
            return composite;
        }

        /**
         * Read by getTomcatHome only after open returns OK.
         */
        public File getTomcatHome() {
            return tomcatHome;
        }

    }

}
