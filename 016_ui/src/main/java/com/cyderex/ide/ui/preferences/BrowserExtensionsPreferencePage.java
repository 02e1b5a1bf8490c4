/*
 * Builds a preference page for editing the browser control port range, laid out as a caption, a
 * status icon and a text field. Each edit re-parses the text through
 * BrowserControlManager.computePortRange. The result sets both the page's valid flag and, while
 * the manager is running, the error icon. On OK or Apply, a range that parses is written as
 * "min-max" to the MFUIPlugin preference store. The manager is then restarted unless it is running
 * on a port inside the new range. Defaults only refill the text field, so nothing is stored until
 * the next OK or Apply.
 */
package com.cyderex.ide.ui.preferences;

import com.cyderex.commons.base.Range;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIDebug;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.browsercontrol.BrowserControlManager;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.WRUIPlugin;

import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * Provide preference for configuring the browser control port range.
 */
public class BrowserExtensionsPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	/** The browser control port text. */
	private Text browserControlPortText;
	
	/** The browser control port status label. */
	private Label browserControlPortStatusLabel;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse
	 * .swt.widgets.Composite)
	 */
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.LEFT);
		GridLayout compositeLayout = new GridLayout(1, false);
		compositeLayout.marginWidth = 0;
		compositeLayout.marginHeight = 0;
		composite.setLayout(compositeLayout);
		composite.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING,
				true, true));

		Composite browserControlComposite = new Composite(composite, SWT.NONE);
		browserControlComposite.setLayoutData(new GridData(GridData.FILL,
				GridData.BEGINNING, true, false));
		// Three columns hold the caption, the status icon label and the text field, and the
		// install link below spans all three.
		GridLayout browserControlCompositeLayout = new GridLayout(3, false);
		browserControlCompositeLayout.horizontalSpacing = 0;
		browserControlComposite.setLayout(browserControlCompositeLayout);

		DialogUtils.createLabel(browserControlComposite, "Port range: ",
				SWT.NONE);
		this.browserControlPortStatusLabel = DialogUtils.createLabel(browserControlComposite, "",
				SWT.NONE);
		// Starts with the no-error icon and no tooltip, before any text has been checked.
		setBrowserControlPortErrorStatus(null);
		
		this.browserControlPortText = DialogUtils.createText(
				browserControlComposite);
		browserControlPortText.setLayoutData(new GridData(GridData.FILL,
				GridData.BEGINNING, true, false));
		// Every change to the text revalidates, so the page's valid flag always follows the
		// current text.
		browserControlPortText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateByBrowserControlPortText();
			}
		});
		// The port range is read from the MFUIPlugin store, not from the page's own preference
		// store set in init.
		browserControlPortText.setText(MFUIPlugin.getDefault()
				.getPreferenceStore().getString(
						"RUNTIME_BROWSER_INTEGRATION_PORT_RANGE"));
		validateByBrowserControlPortText();
		Link browserControlInstallLink = new Link(browserControlComposite, SWT.NONE);
		browserControlInstallLink.setText(
				"<a href=\"https://downloads.example/browsercontrol\">Install browser plugin</a>");
		GridData gd = new GridData();
		gd.horizontalSpan = 3;
		browserControlInstallLink.setLayoutData(gd);
		browserControlInstallLink
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						IWorkbenchBrowserSupport workbenchBrowserSupport = PlatformUI
								.getWorkbench().getBrowserSupport();
						try {
							IWebBrowser browser = workbenchBrowserSupport
									.getExternalBrowser();
							// For an SWT Link, e.text is the href of the clicked anchor. A failure
							// to get an external browser or open the URL is only logged.
							browser.openURL(new URL(e.text));
						} catch (Exception ex) {
							Logs.logError(ex, WRUIPlugin.getDefault().getBundle());
						}
					}
				});

		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(parent, "com.cyderex.ide.ui."+ getClass().getSimpleName());
		
		return composite;
	}
	
	/**
	 * Sets the error status.
	 *
	 * @param msg the new browser control port error status
	 */
	protected final void setBrowserControlPortErrorStatus(String msg) {
		// Returns quietly when called before the label exists or after the page's widgets have
		// been disposed.
		if (browserControlPortStatusLabel == null
				|| browserControlPortStatusLabel.isDisposed()) {
			return;
		}
		final Image image = msg == null ? MFImages
				.get(MFImages.Key.NO_ERROR_OVR) : MFImages.get(MFImages.Key.ERROR_OVR);
		// An empty message becomes a null tooltip, so the label shows no tooltip instead of an
		// empty one.
		browserControlPortStatusLabel.setToolTipText(StringUtils.defaultIfEmpty(msg, null));
		browserControlPortStatusLabel.setImage(image);
		browserControlPortStatusLabel.update();
	}
	
	/**
	 * Gets the current range.
	 *
	 * @return the current range
	 */
	private Range<Integer> getCurrentRange() {
		try {
			if (browserControlPortText == null) {
				return null;
			} else {
				// Any exception from parsing, such as text that is not a range, is turned into
				// null, which the callers treat as invalid.
				return BrowserControlManager.computePortRange(browserControlPortText.getText().trim());
			}
		} catch (Throwable e) {
			return null;
		}
	}
	
	/**
	 * Validate by browser control port text.
	 */
	private void validateByBrowserControlPortText() {
		try {
			if (browserControlPortText == null) {
				return;
			}
			setBrowserControlPortErrorStatus(null);
			Range<Integer> range = getCurrentRange();
			Integer currentPort = BrowserControlManager.INSTANCE.getCurrentPort();
			// The error icon and message appear only while the manager runs with a known port.
			// When it is not running, an unparsable range still makes the page invalid, but
			// without the icon.
			if (BrowserControlManager.INSTANCE.isRunning() && currentPort != null) {
				if (range == null) {
					setBrowserControlPortErrorStatus("Choose a range from 1 to 65535");
				}
			} else {
				MFUIDebug.BROWSER_INTEGRATION.debug("Browser integration is not running");
			}
			setValid(range != null);
		} catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
	}
	
	@Override
	public boolean performOk() {
		// If the text does not parse, nothing is stored and no restart happens, yet true is still
		// returned.
		if (browserControlPortText != null) {
			Range<Integer> range = getCurrentRange();
			if (range != null) {
				// Example: the text " 4480-4489 " is trimmed, parsed to min 4480 and max 4489, and
				// stored as "4480-4489".
				String newValue = range.min + "-" + range.max;
				MFUIPlugin.getDefault().getPreferenceStore().setValue("RUNTIME_BROWSER_INTEGRATION_PORT_RANGE", newValue);
				// Must restart if not running or current port is outside range
				Integer currentPort = BrowserControlManager.INSTANCE.getCurrentPort();
				// With that range, a manager running on port 4485 is left alone. It is restarted
				// if it is on port 4475, is not running, or reports no port.
				if (!BrowserControlManager.INSTANCE.isRunning() || currentPort==null ||
						currentPort<range.min || currentPort>range.max) {
					BrowserControlManager.INSTANCE.restart();
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Apply saves exactly as OK does, including a possible restart.
	 */
	public void performApply(){
		performOk();
	}
	
	@Override
	public void performDefaults() {
		if (browserControlPortText != null) {
			// Only the text field is reset; the preference itself is written on the next OK or
			// Apply.
			browserControlPortText
			.setText("4480-4489");
			validateByBrowserControlPortText();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
		// Initialize the preference store
		setPreferenceStore(WRUIPlugin.getDefault().getPreferenceStore());
	}
}
