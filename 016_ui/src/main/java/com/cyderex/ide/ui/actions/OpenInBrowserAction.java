/*
 * Action that opens the selected elements' generated webapp pages in workbench browser editors at
 * a localhost URL. It is enabled when the id-to-paths map given at construction is non-empty. run
 * takes one path per map entry, asking through a dialog when an entry has several, and builds an
 * http or https URL from the root element's port attributes and the application name held in Info.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.generator.GeneratedPath;
import com.cyderex.ide.model.ISecureElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.dialogs.ChooseGeneratedCodeDialog;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public class OpenInBrowserAction extends LazySelectionAction {
	public static final String EDITOR_BROWSER_ID = "com.cyderex.ide.ui.editorBrowser";
	private final OpenGeneratedCodeAction.Info info;
	private final HashMultimap<String, GeneratedPath> map;

	/**
	 * Set from the first selected element on each run; its ancestry decides between http and
	 * https.
	 */
	private IMFElement topLevelElement;

	public OpenInBrowserAction(IWorkbenchPart part, OpenGeneratedCodeAction.Info info,
			final HashMultimap<String, GeneratedPath> map) {
		super(part);
		setId(OpenInBrowserAction.class.getName());
		setText("Open in Browser");
		setDescription(getText());
		setImageDescriptor(WebMLImages.OPEN_IN_BROWSER.getDescriptor());
		this.info = Preconditions.checkNotNull(info);
		this.map = Preconditions.checkNotNull(map);
	}

	@Override
	protected final boolean calculateEnabled() {
		return !map.isEmpty();
	}

	@Override
	public void run() {
		try {
			doRun(info);
		} catch (final Exception exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			ExceptionDialog.openException(Workbenches.getActiveShell(),
					"Open Generated Code Error",
					"Unable to open the generated code", exception);
		}
	}

	public void doRun(final OpenGeneratedCodeAction.Info info) {
		Collection<IMFElement> elements = SelectionHelper.getModelElements(
				getSelection(), false);
		if (elements == null || elements.isEmpty()) {
			return;
		}
		topLevelElement = elements.iterator().next();
		IMFRootElement rootElement = elements.iterator().next()
				.getRootElement();

		Collection<GeneratedPath> pathsToOpen = Sets.newHashSet();
		boolean cancelled = false;
		try {

			// An empty application name leaves no URL to build, so nothing opens.
			if (info.getAppName().equals("")) {
				return;
			}
			for (Map.Entry<String, Collection<GeneratedPath>> e : map.asMap()
					.entrySet()) {
				Collection<GeneratedPath> paths = e.getValue();
				if (paths.size() > 1) {
					ChooseGeneratedCodeDialog dialog = new ChooseGeneratedCodeDialog(
							Workbenches.getActiveShell(), paths,
							info.getRootElement());
					if (dialog.open() == Dialog.OK) {
						List<GeneratedPath> result = dialog
								.getChoosedEntries();
						pathsToOpen.addAll(result);
						// Confirming the dialog with no entries chosen counts as a cancel, as does
						// closing it.
						if (result.isEmpty()) {
							cancelled = true;
						}
					} else {
						cancelled = true;
					}
				} else {
					pathsToOpen.add(paths.iterator().next());
				}
			}

			if ((pathsToOpen == null) || (pathsToOpen.isEmpty()) || cancelled) {
				return;
			}

			if (cancelled) {
				return;
			}

			StringBuffer hrefBuffer = new StringBuffer();
			if (isSecure(topLevelElement)) {
				hrefBuffer.append("https://localhost");
				String port = rootElement.valueOf("@httpsPort");
				if (!port.equals("")) {
					hrefBuffer.append(':' + port);
				}
			} else {
				hrefBuffer.append("http://localhost");
				String port = rootElement.valueOf("@httpPort");
				if (!port.equals("")) {
					hrefBuffer.append(':' + port);
				}
			}
			hrefBuffer.append('/');
			hrefBuffer.append(info.getAppName());
			hrefBuffer.append('/');

			IWorkbenchBrowserSupport support = PlatformUI.getWorkbench()
					.getBrowserSupport();
			// Each chosen path opens in its own browser editor with location bar, navigation bar
			// and status line.
			for (GeneratedPath genPath : pathsToOpen) {
				IWebBrowser browser = support.createBrowser(
						IWorkbenchBrowserSupport.AS_EDITOR
								| IWorkbenchBrowserSupport.LOCATION_BAR
								| IWorkbenchBrowserSupport.NAVIGATION_BAR
								| IWorkbenchBrowserSupport.STATUS, null,
						null, null);
				browser.openURL(new URL(hrefBuffer.toString()
						+ genPath.getPath()));
			}
		} catch (Exception e) {
			// Any failure is rethrown unchecked so run can log it and show the error dialog.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Walks up the parent chain, returning true at the first ISecureElement that reports
	 * isSecureLocally and false once past the top.
	 */
	private static boolean isSecure(IMFElement elem) {
		if (elem == null) {
			return false;
		}
		if (elem instanceof ISecureElement
				&& ((ISecureElement) elem).isSecureLocally()) {
			return true;
		}
		return isSecure(elem.getParentElement());
	}
}
