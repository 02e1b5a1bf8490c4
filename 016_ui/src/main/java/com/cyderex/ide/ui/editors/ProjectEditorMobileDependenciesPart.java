/*
 * Configures the mobile project editor's dependencies part through the base part's hooks. Data
 * service projects are offered and projects of other kinds are not. Project natures are accepted
 * case by case, two of them depending on configuration options. Removal first passes the base
 * check, then asks for confirmation once if any removed entry is a data service project.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.ide.model.IReferencedProject;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * The project editor 'Dependencies' page.
 *
 */
final class ProjectEditorMobileDependenciesPart extends
		AbstractProjectEditorDependenciesPart {

	public ProjectEditorMobileDependenciesPart(
			ProjectEditorMainPagePart mainPart, String description,
			boolean showEnableDependenciesButton) {
		super(mainPart, description, showEnableDependenciesButton);
	}

	@Override
	protected boolean supportDataServiceProjects() {
		return true;
	}
	
	@Override
	protected boolean supportProjectNature(String projectNatureId) {
		if ("com.cyderex.ide.styles.wrstylenature".equals(projectNatureId)) {
			return false;
		} else if ("com.cyderex.ide.styles.mobilestylenature".equals(projectNatureId)) {
			return ConfigurationOptionsHelper.supportMobileCustomStyle();
		} else if ("com.cyderex.ide.styles.webstylenature".equals(projectNatureId)) {
			return ConfigurationOptionsHelper.supportWebCustomStyle();
		} else if ("com.cyderex.ide.units.webcomponentsnature".equals(projectNatureId)) {
			return true;
		} else if ("com.cyderex.ide.units.mobilecomponentsnature".equals(projectNatureId)) {
			return true;
		} else if ("com.cyderex.bpm.businessmodelingnature".equals(projectNatureId)) {
			return false;
		}
		return false;
	}

	@Override
	protected boolean supportOtherProjects() {
		return false;
	}

	@Override
	protected boolean aboutToRemove(List<IReferencedProject> elementsToRemove) {
		// The base class may veto the removal first, so the dialog appears only when the base
		// class agrees.
		if (!super.aboutToRemove(elementsToRemove)) {
			return false;
		}
		for (IReferencedProject refPrj : elementsToRemove) {
			if ("com.cyderex.ide.DataServiceNature".equals(refPrj
					.valueOf("@natureId"))) {
				if (!MessageDialog.openConfirm(Workbenches.getActiveShell(),
						"Warning",
						"All mapping to server elements will be removed.\nContinue?")) {
					return false;
				}
				// One confirmation covers the whole selection, so the loop stops at the first data
				// service project; if there is none, no dialog opens and removal goes ahead.
				break;
			}
		}
		return true;
	}

}
