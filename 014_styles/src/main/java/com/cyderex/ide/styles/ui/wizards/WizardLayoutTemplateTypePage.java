/*
 * Lets the user name a new layout template and pick its type, with one
 * WizardLayoutTemplateTypePart per style project nature, each shown as a card in a stack.
 * createControl builds every card up front. Each time the page is shown, setVisible picks the part
 * whose nature the context's target project has and turns to its card, so the target page must
 * have set a project first. The parts call back through notifyUnitTypeChanged and
 * notifySelectedType, and the name field writes into the shared context; all three then run
 * validate.
 */
package com.cyderex.ide.styles.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.dialogs.StackLayoutHelper;
import com.cyderex.ide.styles.IStylesConstants;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.fieldassist.FieldAssistColors;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

final class WizardLayoutTemplateTypePage extends WizardPage {
	private final LayoutTemplateWizard.Context wizardContext;
	/**
	 * One part per entry of STYLE_PROJECT_NATURES, in that collection's iteration order;
	 * cardByPart maps each part to the composite it built.
	 */
	private final WizardLayoutTemplateTypePart[] availableParts;
	private final Map<WizardLayoutTemplateTypePart, Composite> cardByPart= Maps.newHashMap();
	/**
	 * Null until the page is first shown; validate treats null as incomplete.
	 */
	private WizardLayoutTemplateTypePart currentTypePart;
	private StackLayoutHelper stackLayoutHelper;
	private Text nameEditor;

	public WizardLayoutTemplateTypePage(LayoutTemplateWizard.Context wizardContext) {
		super(WizardLayoutTemplateTargetPage.class.getName());
		this.wizardContext= wizardContext;
		setTitle("Layout Template Details");
		setDescription("Choose the layout template name and type.");
		this.availableParts= new WizardLayoutTemplateTypePart[IStylesConstants.STYLE_PROJECT_NATURES.size()];
		int i= 0;
		for (String natureId : IStylesConstants.STYLE_PROJECT_NATURES)
			this.availableParts[i++]= new WizardLayoutTemplateTypePart(this, natureId);
	}

	/**
	 * WizardPage declares this accessor protected; this override makes the wizard container
	 * reachable from outside the class hierarchy.
	 */
	@Override
	public IWizardContainer getContainer() {
		return super.getContainer();
	}

	/**
	 * Makes the name field take focus only on the first showing.
	 */
	private boolean first= true;
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if(visible) {
			if(first) {
				first= false;
				nameEditor.setFocus();
			}
			// Recomputed on every showing because the user may have gone back and picked a project
			// of another nature. The card and its selections are reset from the context only when
			// the required part differs from the current one.
			WizardLayoutTemplateTypePart requiredTypePart= getRequiredTypePart();
			Preconditions.checkNotNull(requiredTypePart);
			if (currentTypePart!=requiredTypePart) {
				currentTypePart= requiredTypePart;
				currentTypePart.selectType(wizardContext.getLayoutType());
				currentTypePart.selectViewComponent((ITopPluginType<?, ?, ?>) wizardContext.getViewComponentType());
				stackLayoutHelper.turnCard(Preconditions.checkNotNull(cardByPart.get(currentTypePart)));
			}
			// Runs even when the part is unchanged, since a different target project changes the
			// template path being checked.
			validate();
		}
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite panel= new Composite(parent, SWT.NONE);
		panel.setFont(panel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(panel);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(panel);

		Composite panelTypes= new Composite(panel, SWT.NONE);
		panelTypes.setFont(panelTypes.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(panelTypes);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(panelTypes);

		// Each part's card is created and primed from the context now, so later card switches only
		// need turnCard.
		List<Composite> cardList= Lists.newArrayList();
		for (WizardLayoutTemplateTypePart part : availableParts) {
			Composite card= part.createControl(panelTypes);
			part.selectType(wizardContext.getLayoutType());
			part.selectViewComponent((ITopPluginType<?, ?, ?>) wizardContext.getViewComponentType());
			cardList.add(card);
			cardByPart.put(part, card);
		}
		stackLayoutHelper= new StackLayoutHelper(cardList.toArray(new Composite[0]));
		// Card 0 is shown only until setVisible turns to the card of the required part.
		stackLayoutHelper.turnCard(0);

		Composite nameArea= new Composite(panel, SWT.NONE);
		nameArea.setFont(nameArea.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(nameArea);
		GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).applyTo(nameArea);
		Label label= new Label(nameArea, SWT.LEFT);
		label.setFont(label.getParent().getFont());
		label.setText("Name:");
		nameEditor= new Text(nameArea, SWT.BORDER);
		nameEditor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Copies each edit into the context before validating, because validate reads the name
		// from the context rather than from the field.
		nameEditor.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				wizardContext.setName(nameEditor.getText());
				validate();
			}
		});
		nameEditor.setBackground(FieldAssistColors.getRequiredFieldBackgroundColor(nameEditor));

		// currentTypePart is still null at this point, so this only marks the page incomplete.
		validate();
		setControl(panel);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(panel, 
				"com.cyderex.ide.styles." + getClass().getSimpleName());
	}

	/**
	 * Returns the first part, in availableParts order, whose nature the target project has.
	 */
	private WizardLayoutTemplateTypePart getRequiredTypePart() {
		IProject prj= wizardContext.getTargetProject();
		for (WizardLayoutTemplateTypePart part : availableParts)
			if (ProjectNatures.hasNature(prj, part.getNatureId()))
				return part;
		throw new RuntimeException("Invalid project "+prj);
	}

	/**
	 * Only an IComponentType selection is written back to the context; any other selection leaves
	 * it unchanged but still revalidates.
	 */
	void notifyUnitTypeChanged() {
		ITopPluginType<?, ?, ?> viewComponentType= currentTypePart.getSelectedViewComponentType();
		if (viewComponentType instanceof IComponentType) {
			wizardContext.setViewComponentType((IComponentType) viewComponentType);
		}
		validate();
	}

	void notifySelectedType(IElementLayout.Type layoutType) {
		wizardContext.setLayoutType(layoutType);
		validate();
	}

	/**
	 * Checks run in order and the first failure marks the page incomplete and returns. Only the
	 * path, existing-file and case-clash failures set an error message; the earlier checks only
	 * keep Next and Finish disabled.
	 */
	private void validate() {
		if (currentTypePart==null) {
			setPageComplete(false);
			return;
		}
		if(currentTypePart.isSelectedComponentType()) {
			final ITopPluginType<?, ?, ?> unitType= currentTypePart.getSelectedViewComponentType();
			if(unitType == null) {
				setPageComplete(false);
				return;
			}
		}
		String name= wizardContext.getName();
		if (Strings.isNullOrEmpty(name)) {
			setPageComplete(false);
			return;
		}
		IProject project= wizardContext.getTargetProject();
		if (project == null) {
			Logs.logError("Missing project.");
			setPageComplete(false);
			return;
		}
		
		// The template's path is computed by the context relative to the target project;
		// validatePath checks that it is a legal workspace file path.
		IPath relativePath= wizardContext.computeRelativePath();
		IPath fullPath= project.getFullPath().append(relativePath);
		final IStatus result= ResourcesPlugin.getWorkspace().validatePath(
				fullPath.toString(), 
				IResource.FILE);
		if (!result.isOK()) {
			setErrorMessage(result.getMessage());
			setPageComplete(false);
			return;
		}

		final IFile file= Workspaces.getRoot().getFile(fullPath);
		if(file.exists()) {
			setErrorMessage("A layout template with the same name is already present.");
			setPageComplete(false);
			return;
		}
		
		// Compares every sibling in the target folder case-insensitively with the entered name. A
		// folder that does not exist yet is skipped, and a failure to list its members is logged
		// and leaves the page incomplete.
		try {
			IContainer parent= file.getParent();
			if (parent.exists())
				for (IResource member : parent.members())
					if (member.getName().equalsIgnoreCase(name)) {
						setErrorMessage("A layout template with the same name but different case is already present. This can cause conflicts.");
						setPageComplete(false);
						return;
					}
		} catch (CoreException e) {
			Logs.logError(e, StylesPlugin.getDefault().getBundle());
			setPageComplete(false);
			return;
		}
		
		setErrorMessage(null);
		setPageComplete(true);
	}

}
