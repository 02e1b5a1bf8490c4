/*
 * Runs as a workbench window action delegate. init stores the window and selectionChanged stores
 * the latest selection. run collects the wizard ids that the samples bundle contributes to the
 * newWizards extension point and resolves them in the workbench's new-wizard registry. It lists
 * the resulting wizards by label in a selection dialog and opens the one chosen in a WizardDialog,
 * initialised with the stored selection. run uses the window's shell, so init must be called
 * before it.
 */
package com.cyderex.commons.mf.ui.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;

/**
 * Window action that lists the new-project wizards a samples bundle contributes
 * (org.eclipse.ui.newWizards of that bundle) and runs the one the user picks.
 */
public class MFSamplesAction implements IWorkbenchWindowActionDelegate {

	private final String samplesPluginId;
	private final String title;
	/**
	 * Set by init; run dereferences it without a null check.
	 */
	private IWorkbenchWindow window;
	/**
	 * Latest selection from selectionChanged; it may be null or not structured.
	 */
	private ISelection selection;

	public MFSamplesAction(String samplesPluginId, String title) {
		this.samplesPluginId = samplesPluginId;
		this.title = title;
	}

	/**
	 * Called before the chooser opens.
	 */
	protected void notifyStarting() {
	}

	/**
	 * Ids of the wizards of the samples bundle, in registry order.
	 */
	public List<String> getSampleWizardIds() {
		List<String> ids = new ArrayList<String>();
		// Null when the extension point is not registered; the empty list then leaves the dialog
		// with nothing to show.
		IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint("org.eclipse.ui", "newWizards");
		if (point == null) {
			return ids;
		}
		for (IExtension extension : point.getExtensions()) {
			// An extension counts only when its contributor name equals the samples bundle id.
			if (!samplesPluginId.equals(extension.getContributor().getName())) {
				continue;
			}
			for (IConfigurationElement element : extension.getConfigurationElements()) {
				// Keeps only wizard elements that have an id; other elements, such as categories,
				// are skipped.
				if ("wizard".equals(element.getName()) && element.getAttribute("id") != null) {
					ids.add(element.getAttribute("id"));
				}
			}
		}
		return ids;
	}

	@Override
	public void run(IAction action) {
		notifyStarting();
		List<IWizardDescriptor> wizards = new ArrayList<IWizardDescriptor>();
		for (String id : getSampleWizardIds()) {
			IWizardDescriptor descriptor = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(id);
			// Ids the workbench registry does not know are dropped without notice.
			if (descriptor != null) {
				wizards.add(descriptor);
			}
		}
		ListSelectionDialog dialog = new ListSelectionDialog(window.getShell(), wizards, true);
		dialog.setTitle(title);
		dialog.setDescription("Select an example to create:");
		dialog.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((IWizardDescriptor) element).getLabel();
			}

			@Override
			public Image getImage(Object element) {
				return null;
			}
		});
		// Cancelling, or any result other than exactly one item, ends the run without creating a
		// wizard.
		if (dialog.open() != Window.OK || dialog.getResult().length != 1) {
			return;
		}
		IWizardDescriptor descriptor = (IWizardDescriptor) dialog.getResult()[0];
		try {
			// createWizard instantiates the contributed class, and the cast assumes it is an
			// INewWizard.
			INewWizard wizard = (INewWizard) descriptor.createWizard();
			// The wizard is initialised before its dialog opens; a null or non-structured
			// selection is replaced by the empty selection.
			wizard.init(PlatformUI.getWorkbench(), selection instanceof IStructuredSelection
					? (IStructuredSelection) selection : StructuredSelection.EMPTY);
			new WizardDialog(window.getShell(), wizard).open();
		} catch (CoreException e) {
			// The failure is logged against the samples bundle and no dialog opens.
			Logs.logError(e, "Unable to create the example wizard " + descriptor.getId(),
					Platform.getBundle(samplesPluginId));
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection;
	}

	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	@Override
	public void dispose() {
	}
}
