/*
 * Supplies a workbench pulldown whose menu lists one layout template entry for each element layout
 * type supported by at least one enabled application type. When web modeling is supported, a
 * separator and one entry per style page type follow. init must run first, because the stored
 * window supplies both the wizard's initial selection and the dialog's parent shell. The menu is
 * built on the first request, cached, and released by dispose. Each entry, and the main button,
 * creates a wizard, initializes it with the workbench and the current structured selection, and
 * opens it in a WizardDialog.
 */
package com.cyderex.ide.styles.ui.actions;

import com.google.common.collect.Sets;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.ui.wizards.LayoutTemplateWizard;
import com.cyderex.ide.styles.ui.wizards.StylePageWizard;
import com.cyderex.model.ApplicationType;
import com.cyderex.model.layout.LayoutType;

import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;

public class NewTemplateDropDownAction extends Action implements
		IWorkbenchWindowPulldownDelegate2 {

	private Menu menu;
	private IWorkbenchWindow window;

	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	/**
	 * A selection that is not structured, including null, becomes the empty structured selection,
	 * so the wizards never receive null.
	 */
	protected IStructuredSelection getInitialSelection() {
		ISelection selection = window.getSelectionService().getSelection();
		IStructuredSelection selectionToPass = StructuredSelection.EMPTY;
		if (selection instanceof IStructuredSelection) {
			selectionToPass = (IStructuredSelection) selection;
		}
		return selectionToPass;
	}

	/**
	 * Only the control-parented variant builds a menu; a request parented by another menu gets
	 * null.
	 */
	@Override
	public Menu getMenu(Menu parent) {
		return null;
	}

	@Override
	public Menu getMenu(Control parent) {
		// The menu is built once; later calls return the cached instance until dispose clears the
		// field.
		if(menu==null){
			menu = new Menu(parent);
			
			// The set holds only the application types that the configuration enables; if none are
			// enabled, supportAny rejects every layout type.
			Set<ApplicationType> targetApplicationTypes = Sets.newHashSet();
			if (ConfigurationOptionsHelper.supportWebModeling()) {
				targetApplicationTypes.add(ApplicationType.WEB);
			}
			if (ConfigurationOptionsHelper.supportWebCustomStyle()) {
				targetApplicationTypes.add(ApplicationType.WEB_CLIENT);
			}
			if (ConfigurationOptionsHelper.supportMobileCustomStyle()) {
				targetApplicationTypes.add(ApplicationType.MOBILE);
			}
			for(IElementLayout.Type layoutType : IElementLayout.Type.values()){
				if(supportAny(layoutType.type, targetApplicationTypes)){
						IAction action = new NewTemplateAction(layoutType);
						ActionContributionItem item = new ActionContributionItem(action);
						// Index -1 appends, so entries keep the enum's declaration order.
						item.fill(menu, -1);
				}
			}

			if (ConfigurationOptionsHelper.supportWebModeling()) {
				new Separator().fill(menu, -1);

				for(IStylePage.Type pageType : IStylePage.Type.values()){
					IAction action = new NewPageAction(pageType);
					ActionContributionItem item = new ActionContributionItem(action);
					item.fill(menu, -1);			
				}
			}
		}
		return menu;
	}

	/**
	 * Returns true at the first target type the layout type supports; an empty set yields false.
	 */
	private static boolean supportAny(LayoutType type, Set<ApplicationType> targetApplicationTypes) {
		for(ApplicationType applicationType : targetApplicationTypes){
			if(type.isSupported(applicationType)){
				return true;
			}
		}
		return false;
	}
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * The button itself always opens the page layout template wizard, whatever the menu holds.
	 */
	@Override
	public void run(IAction action) {
		(new NewTemplateAction(IElementLayout.Type.PAGE)).run();
	}

	@Override
	public void dispose() {
		// Setting the field to null lets a later getMenu call build a fresh menu instead of
		// returning a disposed one.
		if (menu != null) {
			menu.dispose();
			menu = null;
		}
	}
	/**
	 * Menu entry whose text is the layout type's label followed by " Template", and whose image
	 * matches that layout type.
	 */
	private final class NewTemplateAction extends Action {
		private IElementLayout.Type layoutType;

		public NewTemplateAction(IElementLayout.Type layoutType) {
			this.layoutType = layoutType;
			this.setText(layoutType.label + " Template");
			this.setImageDescriptor(StylesImages.getDescriptorByLayoutType(layoutType));
		}

		public void run() {
			LayoutTemplateWizard wizard = new LayoutTemplateWizard(layoutType);

			wizard.init(window.getWorkbench(), getInitialSelection());

			WizardDialog dialog = new WizardDialog(window.getShell(), wizard);

			dialog.create();
			dialog.open();	
		}
	}

	/**
	 * Same pattern as the template entry, but it opens the style page wizard and appends " Page"
	 * to the label.
	 */
	private final class NewPageAction extends Action {
		private IStylePage.Type pageType;

		public NewPageAction(IStylePage.Type pageType) {
			this.pageType = pageType;
			this.setText(pageType.label + " Page");
			this.setImageDescriptor(StylesImages.getDescriptorByStylePageType(pageType));
		}

		public void run() {
			StylePageWizard wizard = new StylePageWizard(pageType);

			wizard.init(window.getWorkbench(), getInitialSelection());

			WizardDialog dialog = new WizardDialog(window.getShell(), wizard);

			dialog.create();
			dialog.open();	
		}
	}
}
