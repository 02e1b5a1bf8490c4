/*
 * Builds the initial workbench layout of the product's perspective, identified by PERSPECTIVE_ID.
 * doCreateInitialLayout first places the view folders around the editor area. It then registers
 * action sets, show-view shortcuts and new-wizard shortcuts, and lets the shared contributor
 * helper add its entries before the two standard workbench wizards. The system property
 * wr.dev.environment, when exactly "true", adds a console and a log view.
 */
package com.cyderex.ide.ui;

import com.cyderex.commons.mf.ui.contributors.PerspectiveContributorHelper;
import com.cyderex.commons.mf.ui.views.AbstractMFPerspectiveFactory;
import com.cyderex.ide.components.ui.wizards.NewValidationRuleWizard;
import com.cyderex.ide.styles.ui.wizards.LayoutTemplateWizard;
import com.cyderex.ide.styles.ui.wizards.MobileStyleProjectWizard;
import com.cyderex.ide.styles.ui.wizards.StylePageWizard;
import com.cyderex.ide.styles.ui.wizards.StyleProjectWizard;
import com.cyderex.ide.styles.ui.wizards.WebStyleProjectWizard;
import com.cyderex.ide.ui.wizards.DataServiceProjectWizard;
import com.cyderex.ide.ui.wizards.MobileProjectWizard;
import com.cyderex.ide.ui.wizards.NewGenericPluginElementWizard;
import com.cyderex.ide.ui.wizards.WebProjectWizard;
import com.cyderex.ide.ui.wizards.WebProjectWizardOld;
import com.cyderex.ide.units.ui.wizards.ComponentWizard;
import com.cyderex.ide.units.ui.wizards.EventWizard;
import com.cyderex.ide.units.ui.wizards.MobileComponentsProjectWizard;
import com.cyderex.ide.units.ui.wizards.UnitsProjectWizard;
import com.cyderex.ide.units.ui.wizards.WebComponentsProjectWizard;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;

public class WRPerspectiveFactory extends AbstractMFPerspectiveFactory {

	public static final String PERSPECTIVE_ID = "com.cyderex.ide.ui.WRPerspective";

	@Override
	public void doCreateInitialLayout(IPageLayout layout) {
		// Folders and their views are placed before any menu contributions are registered.
		createLayoutViews(layout);

		layout.addActionSet("org.eclipse.debug.ui.launchActionSet");
		layout.addActionSet("com.cyderex.ide.styles.TemplateCreationActionSet");
		layout.addActionSet("com.cyderex.deploy.ui.TomcatActionSet");
		layout.addActionSet(IPageLayout.ID_NAVIGATE_ACTION_SET);

		layout.addShowViewShortcut("org.eclipse.jdt.ui.PackageExplorer");
		layout.addShowViewShortcut(IPageLayout.ID_PROP_SHEET);
		layout.addShowViewShortcut("org.eclipse.search.ui.views.SearchView");
		layout.addShowViewShortcut("org.eclipse.ui.console.ConsoleView");
		layout.addShowViewShortcut(IPageLayout.ID_OUTLINE);
		layout.addShowViewShortcut(IPageLayout.ID_PROBLEM_VIEW);
		layout.addShowViewShortcut(IPageLayout.ID_PROJECT_EXPLORER);
		layout.addShowViewShortcut(IPageLayout.ID_TASK_LIST);
		layout.addShowViewShortcut("org.eclipse.ui.views.ProgressView");

		// Wizard shortcuts use each wizard class's fully qualified name as its id; two of them
		// appear only when that wizard's static ENABLE flag is set.
		if (WebProjectWizardOld.ENABLE) {
			layout.addNewWizardShortcut(WebProjectWizardOld.class.getName());
		}
		layout.addNewWizardShortcut(WebProjectWizard.class.getName());
		layout.addNewWizardShortcut(MobileProjectWizard.class.getName());
		layout.addNewWizardShortcut(DataServiceProjectWizard.class.getName());
		layout.addNewWizardShortcut(MobileStyleProjectWizard.class.getName());
		layout.addNewWizardShortcut(StyleProjectWizard.class.getName());
		layout.addNewWizardShortcut(WebStyleProjectWizard.class.getName());
		layout.addNewWizardShortcut(LayoutTemplateWizard.class.getName());
		layout.addNewWizardShortcut(StylePageWizard.class.getName());
		layout.addNewWizardShortcut(UnitsProjectWizard.class.getName());
		layout.addNewWizardShortcut(WebComponentsProjectWizard.class.getName());
		layout.addNewWizardShortcut(MobileComponentsProjectWizard.class.getName());
		layout.addNewWizardShortcut(ComponentWizard.class.getName());
		layout.addNewWizardShortcut(EventWizard.class.getName());
		layout.addNewWizardShortcut(NewValidationRuleWizard.class.getName());
		if (NewGenericPluginElementWizard.ENABLE) {
			layout.addNewWizardShortcut(NewGenericPluginElementWizard.class.getName());
		}

		// Runs after the product's own shortcuts and before the two generic workbench wizards.
		PerspectiveContributorHelper.createInitialLayout(layout);

		// wizards - standard workbench
		layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.folder");
		layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.file");
	}

	private static void createLayoutViewsOld(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		IFolderLayout leftFolder = layout.createFolder("left", IPageLayout.LEFT, 0.25f, editorArea);
		IFolderLayout leftBottomFolder = layout.createFolder("leftBottom", IPageLayout.BOTTOM, 0.6f, "left");
		IFolderLayout bottomFolder = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.7f, editorArea);
		if ("true".equals(System.getProperty("wr.dev.environment"))) {
			IFolderLayout rightFolder = layout.createFolder("bottomRight", IPageLayout.RIGHT, 0.85f, "bottom");
			rightFolder.addView("org.eclipse.pde.runtime.LogView");
		}

		leftFolder.addView(IWRUIConstants.ID_WR_EXPLORER_VIEW);
		leftFolder.addView(IPageLayout.ID_OUTLINE);
		leftFolder.addView("org.eclipse.jdt.ui.PackageExplorer");
		leftFolder.addView("com.cyderex.eclipse.cloud.ui.views.CloudServicesView");

		leftBottomFolder.addView(IPageLayout.ID_PROP_SHEET);
		leftBottomFolder.addView(IWRUIConstants.ID_WR_AERIAL_VIEW);

		bottomFolder.addView(IPageLayout.ID_PROBLEM_VIEW);
		bottomFolder.addView(IWRUIConstants.ID_GENERATION_ERRORS_VIEW);
		bottomFolder.addView("com.cyderex.commons.mf.ui.views.DocumentationView");
		if ("true".equals(System.getProperty("wr.dev.environment"))) {
			bottomFolder.addView("org.eclipse.ui.console.ConsoleView");
		}
		leftFolder.addPlaceholder(IPageLayout.ID_PROJECT_EXPLORER);
	}

	private static void createLayoutViews(IPageLayout layout) {
		// Each split divides its reference part by the ratio, giving that share to the top or left
		// side: here the editor keeps the upper 70% and the "bottom" folder takes the lower 30%.
		String editorArea = layout.getEditorArea();
		layout.createFolder("bottom", IPageLayout.BOTTOM, 0.7f, editorArea);
		
		// The bottom strip is split side by side. This folder takes the left 40%. The next split
		// leaves "bottom" 60% of what remains and gives the right folder 40%, that is 0.6 × 0.6 =
		// 36% and 0.4 × 0.6 = 24% of the strip's width.
		IFolderLayout bottomLeftFolder = layout.createFolder("bottomLeftFolder", IPageLayout.LEFT, 0.4f, "bottom");
		bottomLeftFolder.addView(IPageLayout.ID_PROP_SHEET);
		bottomLeftFolder.addView(IWRUIConstants.ID_WR_AERIAL_VIEW);

		IFolderLayout bottomRightFolder = layout.createFolder("bottomRightFolder", IPageLayout.RIGHT, 0.6f, "bottom");
		bottomRightFolder.addView(IPageLayout.ID_PROBLEM_VIEW);
		bottomRightFolder.addView(IWRUIConstants.ID_GENERATION_ERRORS_VIEW);
		bottomRightFolder.addView("com.cyderex.commons.mf.ui.views.DocumentationView");
		// Only the exact string "true" enables the development views; any other value or an unset
		// property leaves them out.
		if ("true".equals(System.getProperty("wr.dev.environment"))) {
			bottomRightFolder.addView("org.eclipse.ui.console.ConsoleView");
			// The log view folder takes the right 20% of the problems folder, whose views keep
			// 80%.
			IFolderLayout bottomRightFolderBis = layout.createFolder("bottomRightFolderBis", IPageLayout.RIGHT, 0.8f, "bottomRightFolder");
			bottomRightFolderBis.addView("org.eclipse.pde.runtime.LogView");
		}

		// Created after the bottom split, so it divides only the upper editor region: the left
		// folder takes 25% of its width while the bottom folders still span the full width of the
		// original editor area.
		IFolderLayout leftFolder = layout.createFolder("left", IPageLayout.LEFT, 0.25f, editorArea);
		leftFolder.addView(IWRUIConstants.ID_WR_EXPLORER_VIEW);
		leftFolder.addView(IPageLayout.ID_OUTLINE);
		leftFolder.addView("org.eclipse.jdt.ui.PackageExplorer");
		leftFolder.addView("com.cyderex.eclipse.cloud.ui.views.CloudServicesView");
		// A placeholder reserves the spot: the Project Explorer is not opened, but appears in this
		// folder when the user opens it.
		leftFolder.addPlaceholder(IPageLayout.ID_PROJECT_EXPLORER);
	}
}
