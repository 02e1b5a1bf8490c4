/*
 * Builds a standalone browser window on a new top-level shell and returns its Browser widget, so
 * callers can load external links into it. create makes the shell and hands it to
 * ExternalBrowserWindow, whose factory constructs the Browser, lays out a navigation toolbar above
 * it and a status label below it, and registers listeners. Those listeners keep the address field,
 * the shell title, the back and forward images, the progress label and the status line in step
 * with the browser's navigation events. Nothing in this code opens or sizes the shell.
 */
package com.cyderex.ide.branding.intro;

import com.cyderex.commons.startup.WRUIStartupImages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Creates a custom {@link Browser} to open external links.
 */
final class ExternalBrowserCreator {
    private ExternalBrowserCreator() {
        // Hidden constructor
    }

    /**
     * Creates the external browser.
     * 
     * @param display the display on which the browser shell is created.
     * @param title unused.
     * @return the created {@link Browser} object.
     */
    static Browser create(Display display, String title) {
        // The shell has no parent shell, so it becomes an independent top-level window on the
        // given display.
        Shell shell = new Shell(display);
        return ExternalBrowserWindow.getExternalBrowserWindow(shell);
    }

    /**
     * Shell hosting a browser together with its navigation controls.
     */
    static class ExternalBrowserWindow {
        /** shell */
        Shell fShell;

        /** The browser after initialized. */
        final Browser fBrowser;

        /**
         * Shown in the progress label at startup and again each time a page finishes loading.
         */
        private final String AT_REST = "Ready"; //$NON-NLS-1$

        /** The go button */
        private Button goButton;

        /** The back button */
        Button backButton;

        /** The forward button */
        Button forwardButton;

        /** The refresh button */
        private Button refreshButton;

        /** The stop button */
        private Button stopButton;

        /** The URL text field */
        Text url;

        /** The progress label */
        Label throbber;

        /**
         * Only the Browser is created here. Layout data, the controls and the listeners are
         * attached later by createContent, which getExternalBrowserWindow always calls before
         * returning the browser.
         */
        private ExternalBrowserWindow(Shell shell) {
            fShell = shell;
            fBrowser = new Browser(fShell, SWT.BORDER);
        }

        /**
         * @param shell the shell hosting the browser.
         * @return the {@link Browser} of a new {@link ExternalBrowserWindow}.
         */
        public static Browser getExternalBrowserWindow(Shell shell) {
            // The instance is not stored anywhere. The anonymous listeners hold references to it,
            // so it stays reachable through the widgets of the shell.
            final ExternalBrowserWindow istance = new ExternalBrowserWindow(shell);
            istance.createContent();
            return istance.fBrowser;
        }

        /**
         * Creates buttons for back,forward,refresh and stop
         * 
         * @param controls the parent composite.
         */
        private void createLeftButtonBar(final Composite controls) {

            // The buttons are created in the order back, forward, refresh, stop, which fills the
            // first four cells of the seven-column grid and fixes their order on screen.
            backButton = new Button(controls, SWT.PUSH);
            backButton.setToolTipText("Back"); //$NON-NLS-1$
            backButton.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_BACK));
            backButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    fBrowser.back();
                }
            });

            forwardButton = new Button(controls, SWT.PUSH);
            forwardButton.setToolTipText("Forward"); //$NON-NLS-1$
            forwardButton.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_FORWARD));
            forwardButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    fBrowser.forward();
                }
            });

            refreshButton = new Button(controls, SWT.PUSH);
            refreshButton.setToolTipText("Refresh"); //$NON-NLS-1$
            // Unlike the other navigation buttons, refresh takes its image from WRUIStartupImages
            // rather than from the workbench shared images.
            refreshButton.setImage(WRUIStartupImages.get(WRUIStartupImages.Key.REFRESH));
            refreshButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    fBrowser.refresh();
                }
            });

            stopButton = new Button(controls, SWT.PUSH);
            stopButton.setToolTipText("Stop"); //$NON-NLS-1$
            stopButton.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_ELCL_STOP));
            stopButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    fBrowser.stop();
                }
            });
        }

        /**
         * Creates the URL text field.
         * 
         * @param controls the parent composite.
         */
        private void createAddressBar(final Composite controls) {

            // This is the only control laid out with FILL_HORIZONTAL, so it takes up any spare
            // width in the toolbar row.
            url = new Text(controls, SWT.BORDER);
            GridData gdata = new GridData(GridData.FILL_HORIZONTAL);
            url.setLayoutData(gdata);
            url.setFocus();

            goButton = new Button(controls, SWT.PUSH);
            goButton.setToolTipText("Go"); //$NON-NLS-1$
            goButton.setImage(WRUIStartupImages.get(WRUIStartupImages.Key.START));
            goButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    // The browser navigates to the field's current text exactly as it stands.
                    fBrowser.setUrl(url.getText());
                }
            });

            // This label fills the seventh and last grid column and shows the load progress.
            throbber = new Label(controls, SWT.NONE);
            throbber.setText(AT_REST);
        }

        /**
         * Creates the GUI.
         */
        private void createContent() {
            // FormLayout lets the browser be pinned between the toolbar and the status label, so
            // it grows and shrinks with the shell.
            fShell.setLayout(new FormLayout());

            final Composite controls = new Composite(fShell, SWT.NONE);
            FormData fd = new FormData();
            fd.top = new FormAttachment(0, 0);
            fd.left = new FormAttachment(0, 0);
            fd.right = new FormAttachment(100, 0);
            controls.setLayoutData(fd);

            final Label status = new Label(fShell, SWT.NONE);
            fd = new FormData();
            fd.left = new FormAttachment(0, 0);
            fd.right = new FormAttachment(100, 0);
            fd.bottom = new FormAttachment(100, 0);
            status.setLayoutData(fd);

            fd = new FormData();
            // Attaching to a control pins the browser's top edge to the bottom of the toolbar and
            // its bottom edge to the top of the status label.
            fd.top = new FormAttachment(controls);
            fd.bottom = new FormAttachment(status);
            fd.left = new FormAttachment(0, 0);
            fd.right = new FormAttachment(100, 0);
            fBrowser.setLayoutData(fd);

            // One column per control: four navigation buttons, address, go button and progress label
            controls.setLayout(new GridLayout(7, false));

            createLeftButtonBar(controls);
            createAddressBar(controls);

            // Pressing Enter in the shell, for example in the address field, triggers the go
            // button and loads the typed URL.
            fShell.setDefaultButton(goButton);

            // Add all the listeners
            fBrowser.addLocationListener(new LocationListener() {
                public void changing(LocationEvent event) {
                    // While a navigation is pending, the address field shows a loading message,
                    // which the changed callback later replaces with the final location.
                    url.setText("Loading " + event.location + "..."); //$NON-NLS-1$ //$NON-NLS-2$
                    // The listener can fire after the shell is gone, so the title is updated only
                    // while the shell still exists.
                    if (fShell.isDisposed()) {
                        return;
                    }
                    fShell.setText(event.location);
                }

                // Runs after the location has changed and the history state is up to date. The
                // back and forward images switch between their normal and disabled variants, but
                // the buttons themselves are never disabled.
                public void changed(LocationEvent event) {
                    // Update buttons
                    backButton.setImage(fBrowser.isBackEnabled()
                            ? PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_BACK)
                            : PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_BACK_DISABLED));
                    forwardButton.setImage(fBrowser.isForwardEnabled()
                            ? PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_FORWARD)
                            : PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_FORWARD_DISABLED));

                    // Replaces the loading message with the location that was actually reached.
                    url.setText(event.location);
                    if (fShell.isDisposed()) {
                        return;
                    }
                    fShell.setText(event.location);
                }
            });

            fBrowser.addProgressListener(new ProgressListener() {
                public void completed(ProgressEvent event) {
                    // Resets the label to the idle text once the whole load has finished.
                    throbber.setText(AT_REST);
                }

                public void changed(ProgressEvent event) {
                    // A total of zero means the size is unknown, so the label is blanked instead
                    // of dividing by zero.
                    if (event.total != 0) {
                        // The cast to float avoids integer division, which would give 0 for any
                        // partial load. For example, current 30 and total 120 give 0.25 * 100,
                        // which shows as "25%".
                        int progress = (int) ((float) event.current / event.total * 100);
                        // A negative result, such as from a negative current value, is shown as
                        // 0%.
                        progress = (progress > 0) ? progress : 0;
                        throbber.setText(progress + "%");
                    } else {
                        throbber.setText("");
                    }
                }
            });

            fBrowser.addStatusTextListener(new StatusTextListener() {
                public void changed(StatusTextEvent event) {
                    // Copies whatever status text the browser reports into the bottom label.
                    status.setText(event.text);
                }
            });
        }
    }
}
