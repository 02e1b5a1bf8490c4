/*
 * Export wizard that runs a component selection page and a resources page over one shared context,
 * then on finish builds the archive path from the chosen location and name and passes it to
 * WR8ComponentExporter. The chosen location is stored in the wizard's dialog settings.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.UnitsPlugin;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public final class WR8ExportComponentWizard extends Wizard implements
		IExportWizard {

	private static final String SOURCE_DIR = "SOURCE_DIR";
	
	private final WR8ExportComponentWizardContext wizardContext = new WR8ExportComponentWizardContext();
	private final WR8ExportComponentWizardPage componentSelectionPage = new WR8ExportComponentWizardPage(
			wizardContext);
	private WR8ExportResourcesWizardPage resourcesPage = new WR8ExportResourcesWizardPage(
			wizardContext);

	public WR8ExportComponentWizard() {
		// Dialog settings are kept under the class's simple name.
		setDialogSettings(UnitsPlugin.getDefault().retrieveDialogSettings(
				getClass().getSimpleName()));
		setNeedsProgressMonitor(true);
		setWindowTitle("Export Component");
		setDefaultPageImageDescriptor(ComponentsImages.ADD_UNITS_PROJECT_WIZBAN
				.getDescriptor());
	}

	WR8ExportComponentWizardContext getWizardContext() {
		return wizardContext;
	}

	@Override
	public boolean performFinish() {
		final String location = wizardContext.getLocation();
		// Throws IllegalStateException when the pages set no target location.
		Preconditions.checkState(!Strings.isNullOrEmpty(location));
		final IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			settings.put(SOURCE_DIR, location);
		}
		String name = wizardContext.getName();
		// For name "Foo" the archive is <location>/Foo.zip; a name already ending in ".zip" is
		// kept as it is.
		if (!name.endsWith(".zip")) {
			name += ".zip";
		}
		final File zipFile = new File(location, name);
		if (zipFile.exists()) {
			if (!MessageDialog.openQuestion(
							getShell(),
							"Overwrite File",
							"A file with the name "
									+ name
									+ " already exists in the selected location. Do you want to overwrite it?")) {
				// Returning false keeps the wizard open so another name or location can be chosen.
				return false;
			}
		}
		
		WR8ComponentExporter.export(zipFile, wizardContext);

		return true;
	}

	@Override
	public void addPages() {
		addPage(componentSelectionPage);
		addPage(resourcesPage);
	}

	public void init(final IWorkbench workbench,
			final IStructuredSelection selection) {
		// The selection is only stored; the component page reads it the first time it is shown.
		wizardContext.setSelection(selection);
	}
}
