package com.cyderex.ide.store.ui.editors;

import com.cyderex.ide.store.core.model.IVersion;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * The install row of a search result: "Install" while the item is installed nowhere; once
 * installed, the installation status ("Installed in N projects", which also offers installing
 * elsewhere), "Uninstall" and, when a newer version is installable, "Update".
 */
final class InstallPart {
	private final FormToolkit toolkit;
	private Label versionLabel;
	private Hyperlink installLink;
	private Hyperlink statusLink;
	private Hyperlink uninstallLink;
	private Hyperlink updateLink;
	private boolean available = true;

	InstallPart(FormToolkit toolkit, SearchResultItem resultItem) {
		this.toolkit = toolkit;
	}

	Control createControl(Composite parent, IHyperlinkListener installListener,
			IHyperlinkListener uninstallListener, IHyperlinkListener updateListener,
			IHyperlinkListener showInstallStatusListener) {
		Composite area = toolkit.createComposite(parent);
		GridLayoutFactory.fillDefaults().numColumns(5).applyTo(area);
		versionLabel = toolkit.createLabel(area, "");
		installLink = createLink(area, "Install", installListener);
		statusLink = createLink(area, "", showInstallStatusListener);
		updateLink = createLink(area, "Update", updateListener);
		uninstallLink = createLink(area, "Uninstall", uninstallListener);
		return area;
	}

	private Hyperlink createLink(Composite parent, String text, IHyperlinkListener listener) {
		Hyperlink link = toolkit.createHyperlink(parent, text, SWT.NONE);
		link.addHyperlinkListener(listener);
		GridDataFactory.fillDefaults().indent(5, 0).applyTo(link);
		return link;
	}

	/** The install link is offered (the item is installed nowhere yet). */
	boolean installButtonIsAvailable() {
		return installLink != null && !installLink.isDisposed() && installLink.getVisible();
	}

	/** False when the item can't be installed in this edition. */
	boolean isAvailable() {
		return available;
	}

	void update(int installedCount, boolean updateRequired, boolean available,
			IVersion lastInstallableVersion) {
		this.available = available;
		versionLabel.setText(lastInstallableVersion != null ? "Version " + lastInstallableVersion.getName() : "Not installable");
		boolean installed = installedCount > 0;
		show(installLink, !installed);
		statusLink.setText(installedCount == 1 ? "Installed in 1 project" : "Installed in " + installedCount + " projects");
		show(statusLink, installed);
		show(uninstallLink, installed);
		show(updateLink, installed && updateRequired);
		versionLabel.getParent().layout(true, true);
	}

	private static void show(Control control, boolean visible) {
		control.setVisible(visible);
		((org.eclipse.swt.layout.GridData) control.getLayoutData()).exclude = !visible;
	}
}
