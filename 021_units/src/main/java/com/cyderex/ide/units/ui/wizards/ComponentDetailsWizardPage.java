/*
 * Wizard page holding the component choices: a row of radio buttons, one per ComponentScope, a
 * form-based checkbox, and a stack of per-project-type detail cards of which one is shown. Choices
 * are written straight into the shared ComponentWizardContext. Each change triggers validate,
 * which asks the detail part for the target project's type and maps its status to page messages
 * and completion. setVisible resyncs the buttons with the target project and turns to the matching
 * card, and dispose tears down the stack and every part.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.dialogs.StackLayoutHelper;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.ComponentScope;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

final class ComponentDetailsWizardPage extends WizardPage {

	private final ComponentWizardContext wizardContext;

	private StackLayoutHelper fStackLayoutHelper;

	/**
	 * Lazily filled cache holding one part per project type; every part is built when the control
	 * is created and disposed with the page.
	 */
	private final Map<ComponentsProjectType, AbstractComponentDetailsPagePart<?>> partsByPrjType = Maps.newHashMap();
	
	private final Map<ComponentScope, Button> buttonByScope = Maps.newHashMap();
	
	private Button formBased;
	
	public ComponentDetailsWizardPage(ComponentWizardContext wizardContext) {
		super(ComponentDetailsWizardPage.class.getSimpleName());
		this.wizardContext = wizardContext;
		setTitle("Component Settings");
		setDescription("Choose the type and the service of the new custom component.");
		setPageComplete(false);
	}

	ComponentWizardContext getWizardContext() {
		return wizardContext;
	}

	private final AbstractComponentDetailsPagePart<?> buildComponentDetailsPagePart(
			ComponentsProjectType componentsProjectType) {
			AbstractComponentDetailsPagePart<?> part;
			// Only WEB, WEB_OLD and MOBILE have a part. Any other type throws RuntimeException,
			// which would abort createControl, since it builds a card for every
			// ComponentsProjectType value.
			if (ComponentsProjectType.WEB == componentsProjectType) {
			part = new WebComponentDetailsPagePart(this);
		} else if (ComponentsProjectType.WEB_OLD == componentsProjectType) {
			part = new WebComponentDetailsPagePartOld(this);
		} else if (ComponentsProjectType.MOBILE == componentsProjectType) {
			part = new MobileComponentDetailsPagePart(this);
        } else {
			throw new RuntimeException();
		}
			// Checks that the chosen subclass reports the same type it is cached under.
			Preconditions.checkState(part.getComponentsProjectType() == componentsProjectType);
			return part;
	}

	private final AbstractComponentDetailsPagePart<?> getComponentDetailsPagePart(
			ComponentsProjectType componentsProjectType) {
		Preconditions.checkNotNull(componentsProjectType);
		AbstractComponentDetailsPagePart<?> part = this.partsByPrjType.get(componentsProjectType);
		// Built at most once per type, so repeated lookups return the same part and its control is
		// created only once.
		if (part == null) {
			this.partsByPrjType.put(componentsProjectType, part = buildComponentDetailsPagePart(componentsProjectType));
			Preconditions.checkNotNull(part);
		}
		return part;
	}

	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());

		initCommonDetailsSection(topLevel);
		addSeparator(topLevel);
		initSpecificDetailsSection(topLevel);

		// Runs before setControl, so isVisible still sees no control and the page starts
		// incomplete whatever the status.
		validate();

		setControl(topLevel);
		PlatformUI.getWorkbench().getHelpSystem()
		    .setHelp(topLevel, "com.cyderex.ide.units." + getClass().getSimpleName());
	}

	private void initCommonDetailsSection(Composite comp) {
		final Label typeLabel = new Label(comp, SWT.LEFT);
		typeLabel.setFont(comp.getFont());
		typeLabel.setText("Choose the component type:");

		final Composite typeComp = new Composite(comp, SWT.NONE);
		typeComp.setFont(comp.getFont());
		typeComp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.GRAB_HORIZONTAL));

		for ( final ComponentScope scope : ComponentScope.values() ) {
			final Button btn = new Button(typeComp, SWT.RADIO);
			btn.setSelection(this.wizardContext.getComponentScope() == scope);
			btn.setText(scope.label);
			btn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					final Button b = ((Button) e.getSource());
					// SWT also sends a selection event to the radio that loses selection; this
					// check keeps only the newly chosen scope.
					if ( b.getSelection() ) {
						ComponentDetailsWizardPage.this.wizardContext.setComponentScope(scope);
						validate();
					}
				}
			});
			buttonByScope.put(scope, btn);
		}
		// One equal-width column per scope puts all the radios on a single row.
		typeComp.setLayout(new GridLayout(this.buttonByScope.size(), true));

		final Composite formBasedComp = new Composite(comp, SWT.NONE);
		formBasedComp.setLayout(new GridLayout());
		formBasedComp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.GRAB_HORIZONTAL));
		formBasedComp.setFont(comp.getFont());
		
		formBased = new Button(formBasedComp, SWT.CHECK);
		formBased.setText("Form based");
		formBased.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final Button b = ((Button) e.getSource());
				wizardContext.setFormBased(b.getSelection());
				validate();
			}
		});
		
		// Because radios also fire on deselection, this listener runs both when ONLY_OPERATION is
		// picked and when it is left, disabling or re-enabling the checkbox each time.
		buttonByScope.get(ComponentScope.ONLY_OPERATION).addSelectionListener(
			new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					updateFormBasedButton();
				}
			}
		);
		
	}
	
	private void updateFormBasedButton() {
		Button b = buttonByScope.get(ComponentScope.ONLY_OPERATION);
		formBased.setEnabled( !b.getSelection() );
		// Clearing both the checkbox and the context flag keeps an operation-only component from
		// being form based.
		if ( ! formBased.isEnabled() ) {
			formBased.setSelection(false);
			wizardContext.setFormBased(false);
		}
	}
	
	private void addSeparator(Composite comp) {
		// create separator
		final Label separator = new Label(comp, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
		gd.heightHint = convertHeightInCharsToPixels(1);
		separator.setLayoutData(gd);
	}

	private void initSpecificDetailsSection(Composite parent) {

		final Composite containerPanel = new Composite(parent, SWT.NONE);
		containerPanel.setFont(containerPanel.getParent().getFont());
		GridDataFactory.fillDefaults().applyTo(containerPanel);
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(containerPanel);

		final List<Composite> cards = Lists.newArrayList();
		// Card order follows ComponentsProjectType.values(), and the first card stays shown until
		// setVisible turns to the target project's card.
		for (ComponentsProjectType componentsProjectType : ComponentsProjectType.values()) {
			final AbstractComponentDetailsPagePart<?> part = getComponentDetailsPagePart(componentsProjectType);
			final Composite card = part.createControl(containerPanel);
			card.setFont(card.getParent().getFont());
			GridDataFactory.fillDefaults().applyTo(card);
			cards.add(card);
		}
		fStackLayoutHelper = new StackLayoutHelper(cards.toArray(new Composite[0]));
		fStackLayoutHelper.turnCard(0);
	}

	@Override
	public void dispose() {
		super.dispose();

		// Errors here are only logged, so the parts below are still disposed.
		try {
			if ( this.fStackLayoutHelper != null ) {
				this.fStackLayoutHelper.dispose();
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		
		//Dispose all details parts
		try {
			if ( partsByPrjType!=null) {
			for (AbstractComponentDetailsPagePart<?> part : partsByPrjType.values() ) {
				// A per-part catch, so one failing part does not stop the others from being
				// disposed.
				try {
						part.dispose();
					} catch (Throwable e) {
						Logs.logError(e, MFUIPlugin.getDefault().getBundle());
					}
				}
				// Cleared so a later pass never calls dispose again on a part, which would fail
				// its disposed check.
				partsByPrjType.clear();
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}

	}
	
	void validate() {
		setErrorMessage(null);
		setMessage(null);
		final boolean result;
		Status status = doValidate();
		// No status, as when no target project is chosen yet, counts as valid.
		if (status == null) {
			result = true;
		} else {
			String msg = status.getMessage();
			if (!Strings.isNullOrEmpty(msg)) {
				if (IStatus.ERROR == status.getSeverity()) {
					setErrorMessage(msg);
				} else if (IStatus.WARNING == status.getSeverity()) {
					setMessage(msg, WARNING);
				} else {
					setMessage(msg);
				}
			}
			// Completion follows the status code, not its severity. A WARNING status with code OK
			// still completes the page, while any non-zero code blocks it even with an empty
			// message.
			result = status.getCode() == IStatus.OK;
		}
		// A hidden page is never complete, so the wizard cannot finish through it until it has
		// been shown.
		setPageComplete(result && isVisible());
	}
	
	@Override
	public void setVisible(boolean visible) {
		// Read before super.setVisible so that a change in visibility can be detected below.
		boolean visibleOld = isVisible();
		super.setVisible(visible);
        
		IProject targetProject = this.wizardContext.getTargetProject();
		ComponentsProjectType componentsProjectType = ComponentsProjectType.getByComponentsProject(targetProject);
        
		for ( Map.Entry<ComponentScope, Button> entry : this.buttonByScope.entrySet() ) {
			ComponentScope scope = entry.getKey();
			Button btn = entry.getValue();
			// Scopes the target project type cannot use are disabled, and the radio selections are
			// reset from the context, since it may have changed on another page.
			btn.setEnabled(scope.isSupportedBy(componentsProjectType));
			btn.setSelection(this.wizardContext.getComponentScope() == scope);
		}

        updateFormBasedButton();
		
		AbstractComponentDetailsPagePart<?> part = getComponentDetailsPagePart(componentsProjectType);
		Composite card = part.getControlPanel();
		Composite oldCard = this.fStackLayoutHelper.getActiveCard();
		
        // Skips part.update, and with it revalidation, only when both the card and the visibility
        // are unchanged. Hiding the page and showing it again for the same project still updates.
        if ( card == oldCard && visible == visibleOld ) {
        	return; //No real change...
        }
        
        // turnCard returns the card now shown; the check fails if the helper did not switch to it.
        Preconditions.checkState(card == this.fStackLayoutHelper.turnCard(card));
        part.update(visible);
		
	}

	private boolean isVisible() {
		// Treats a missing or disposed control as hidden, so calls before createControl or after
		// disposal report false.
		if ( getControl()==null || getControl().isDisposed() || !getControl().isVisible() ) {
			return false;
		}
		return true;
	}

	private Status doValidate() {
		final IProject targetProject = this.wizardContext.getTargetProject();
		// Without a target project no part can be chosen, so validation is skipped.
		if (targetProject == null) {
			return null;
		}
		final ComponentsProjectType componentsProjectType = ComponentsProjectType
				.getByComponentsProject(targetProject);
		final AbstractComponentDetailsPagePart<?> part = getComponentDetailsPagePart(componentsProjectType);
		return part.validate();
	}

}
