/*
 * Builds the wizard page where the user picks a rule type from radio buttons, and it stacks one
 * details card per project type. The card shown is the one that matches the project the location
 * provider reports. Parts are cached per type, but initSpecificDetailsSection builds every one
 * while the control is created, so all cards exist before setVisible switches between them.
 * Validation checks the type selection first and then hands off to the current project's part.
 * Parts call back into validate through update and their own listeners. That same part also builds
 * the final creation operation.
 */
package com.cyderex.ide.components.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.dialogs.StackLayoutHelper;
import com.cyderex.commons.eclipse.ui.wizards.CommonWizardPage;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IValidationRule.Type;
import com.cyderex.ide.components.ui.ComponentsUI;
import com.cyderex.ide.components.ui.operations.CreateValidationRuleOperation;
import com.cyderex.ide.components.ui.wizards.ValidationRuleSettingsDetailsPart.ILocationInfoProvider;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

final class NewValidationRuleSettingsWizardPage extends CommonWizardPage {

	/**
	 * Filled in doCreateControl with one radio button per type value, and getTypeValue depends on
	 * it being filled.
	 */
	private Map<Type.Value, Button> typeButtons;

	private StackLayoutHelper fStackLayoutHelper;

	/**
	 * Holds at most one part per project type. Entries are added on first request and are disposed
	 * and cleared in dispose.
	 */
	private final Map<ComponentsProjectType, ValidationRuleSettingsDetailsPart<?>> partsByPrjType = Maps
			.newHashMap();

	/**
	 * The type that is preselected when the radio buttons are built. Changing it after the control
	 * exists does not move the selection.
	 */
	private Type.Value predefinedValue;

	private final ILocationInfoProvider fLocationInfoProvider;

	public NewValidationRuleSettingsWizardPage(
			ILocationInfoProvider locationInfoProvider) {
		super();
		setTitle("Settings");
		setDescription("Choose the type and the service of the new validation rule.");
		
		this.fLocationInfoProvider = Preconditions.checkNotNull(locationInfoProvider);
		setPredefinedValue(Type.Value.SINGLE_PROPERTY);
	}

	void setPredefinedValue(Type.Value predefinedValue) {
		this.predefinedValue = Preconditions.checkNotNull(predefinedValue);
	}

	/**
	 * Scans the type values in declaration order and returns the first one whose radio is
	 * selected. If none is selected it returns null, which doValidate reports as an error.
	 */
	Type.Value getTypeValue() {
		for (Type.Value to : Type.Value.values()) {
			if (typeButtons.get(to).getSelection()) {
				return to;
			}
		}
		return null;
	}
	

	/**
	 * Each known project type maps to its own part subclass, and any other type throws. The state
	 * check confirms the new part reports the same type it was built for.
	 */
	private final ValidationRuleSettingsDetailsPart<?> buildComponentDetailsPagePart(ComponentsProjectType componentsProjectType) {
		ValidationRuleSettingsDetailsPart<?> part = null ;
		if (ComponentsProjectType.WEB_OLD == componentsProjectType) {
			part = new WebValidationRuleSettingsDetailsPartOld(this, fLocationInfoProvider) ;
		} else if (ComponentsProjectType.WEB == componentsProjectType) {
			part = new WebValidationRuleSettingsDetailsPart(this, fLocationInfoProvider) ;
		} else if (ComponentsProjectType.MOBILE == componentsProjectType) {
			part = new MobileValidationRuleSettingsDetailsPart(this, fLocationInfoProvider) ;
		} else {
			throw new RuntimeException() ;
		}
		Preconditions.checkState(part.getComponentsProjectType() == componentsProjectType) ;
		return part ;
	}
	
	/* Parts are built lazily and cached per project type. */
	private final ValidationRuleSettingsDetailsPart<?> getComponentDetailsPagePart(ComponentsProjectType componentsProjectType) {
		
		Preconditions.checkNotNull(componentsProjectType) ;
		
		ValidationRuleSettingsDetailsPart<?> part = partsByPrjType.get(componentsProjectType) ;
		if (part == null) {
			// The assignment inside put both caches the new part and keeps it for the return. The
			// build method either returns a part or throws.
			partsByPrjType.put(componentsProjectType, part = buildComponentDetailsPagePart(componentsProjectType)) ;
			Preconditions.checkNotNull(part) ;
		}
		
		return part ;
	}

	@Override
	public void dispose() {
		super.dispose();

		// Each cleanup step has its own try, so a failure in the stack helper or in a single part
		// is logged and the remaining parts are still disposed.
		try {
			if (fStackLayoutHelper != null) {
				fStackLayoutHelper.dispose();
			}
		} catch (Throwable e) {
			Logs.logError(e, ComponentsUI.getDefault().getBundle());
		}


		try {
			if (partsByPrjType != null) {
				ValidationRuleSettingsDetailsPart<?> part = null;
				for (Iterator<ValidationRuleSettingsDetailsPart<?>> iterator = partsByPrjType.values().iterator(); iterator
					.hasNext();) {
					part = iterator.next();
					try {
						part.dispose();
					} catch (Throwable e) {
						Logs.logError(e, ComponentsUI.getDefault().getBundle());	
					}
				}
				// Clearing drops parts that are now disposed, because their guarded methods would
				// throw if reached again.
				partsByPrjType.clear() ;
			}
		} catch (Throwable e) {
			Logs.logError(e, ComponentsUI.getDefault().getBundle());
		}
		

	}

	boolean validate() {
		// Messages from any earlier run are cleared first, so a fixed problem stops showing.
		setErrorMessage(null);
		setMessage(null);

		final Status status = doValidate();
		
		boolean result ;
		if (status == null) {
			result = true ;
		} else {
			String msg = status.getMessage() ;
			if (!Strings.isNullOrEmpty(msg)) {
				if (IStatus.ERROR == status.getSeverity()) {
					setErrorMessage(msg);
				} else
				if (IStatus.WARNING == status.getSeverity()) {
					setMessage(msg, IStatus.WARNING);
				} else {
					setMessage(msg);
				}
			}
			// Validity comes from the status code, not its severity. For example, a WARNING status
			// with code OK shows the warning and still returns true.
			result = status.getCode() == IStatus.OK;
		}
		// A hidden page stays incomplete even when valid, while the returned value still reports
		// validity alone.
		setPageComplete(result && isVisible());
		return result;
	}

	private boolean isVisible() {
		if (getControl() != null && !getControl().isDisposed()
				&& getControl().isVisible()) {
			return true;
		}
		return false;
	}

	private Status doValidate() {
		IProject targetProject = fLocationInfoProvider.getProject();
		// With no project yet there is nothing to check, so null (valid) is returned before the
		// type or the part is looked at.
		if (targetProject == null) {
			return null;
		}

		Type.Value typeValue = getTypeValue() ;
		if (typeValue == null) {
			return new Status(
					IStatus.ERROR,
					"unknown",
					IStatus.ERROR, "Type not selected.", null);	
		}
		
		ComponentsProjectType componentsProjectType = ComponentsProjectType.getByComponentsProject(targetProject) ;
		ValidationRuleSettingsDetailsPart<?> part = getComponentDetailsPagePart(componentsProjectType) ;
		return part.validate() ;
	}	
	
	protected Control doCreateControl(Composite parent) {

		Composite topLevel = new Composite(parent, SWT.NONE);
		
		GridDataFactory.fillDefaults().grab(true, true)
				.applyTo(topLevel);

		GridLayoutFactory.swtDefaults().applyTo(topLevel);

		{
			Group group = new Group(topLevel, SWT.NONE);
			group.setText("Type");
			GridLayoutFactory.swtDefaults().applyTo(group);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(group);
			typeButtons = Maps.newHashMap();
			for (Type.Value to : Type.Value.values()) {
				Button radioButton = new Button(group, SWT.RADIO);
				radioButton.setText(to.getLabel());
				typeButtons.put(to, radioButton);
			}
			// predefinedValue is never null and is a type value, so exactly this button starts out
			// selected.
			typeButtons.get(predefinedValue).setSelection(true);
		}
		
		// Cards are created before the first validate call because a part's validate may read its
		// own widgets.
		initSpecificDetailsSection(topLevel);

		validate();

		return topLevel;
	}

	private void initSpecificDetailsSection(Composite parent) {
		Composite containerPanel = new Composite(parent, SWT.NONE);
		containerPanel.setFont(containerPanel.getParent().getFont());
		GridDataFactory.fillDefaults().applyTo(containerPanel);
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(containerPanel);

		List<Composite> cards = Lists.newArrayList() ;
		// Every project type gets a card here, and the first card is shown until setVisible turns
		// to the one for the actual project.
		for (ComponentsProjectType componentsProjectType : ComponentsProjectType.values()) {
			ValidationRuleSettingsDetailsPart<?> part = getComponentDetailsPagePart(componentsProjectType) ;
			Composite card = part.createControl(containerPanel) ;
			card.setFont(card.getParent().getFont());
			GridDataFactory.fillDefaults().applyTo(card);
			cards.add(card) ;
		}
		fStackLayoutHelper = new StackLayoutHelper(cards.toArray(new Composite[0]));
		fStackLayoutHelper.turnCard(0) ;
	}

	@Override
	public void setVisible(boolean visible) {

		// Visibility is captured before super.setVisible changes it, so the change can be detected
		// below.
		final boolean visibleOld = (getControl() != null 
				&& !getControl().isDisposed()
				&& getControl().isVisible()) ;

		super.setVisible(visible) ;

		final IProject project = fLocationInfoProvider
				.getProject();

		ComponentsProjectType componentsProjectType = ComponentsProjectType.getByComponentsProject(project) ;
		ValidationRuleSettingsDetailsPart<?> part = getComponentDetailsPagePart(componentsProjectType) ;
		Composite card = part.getControlPanel() ;

		Composite oldCard = fStackLayoutHelper.getActiveCard() ;
		// The card is turned and the part refreshed only if the project's card changed or
		// visibility flipped. The part's update also revalidates the page.
		if (card != oldCard || visible != visibleOld) {
			Control theCard = fStackLayoutHelper.turnCard(card);
			Preconditions.checkState(card == theCard) ;
			part.update(visible) ;
		}
		
	}
	
	CreateValidationRuleOperation buildCreateValidationRuleOperation() {
		final IProject project = fLocationInfoProvider.getProject() ;
		final ComponentsProjectType componentsProjectType = ComponentsProjectType.getByComponentsProject(project) ;
		final ValidationRuleSettingsDetailsPart<?> part = getComponentDetailsPagePart(componentsProjectType) ;
		return part.buildCreateValidationRuleOperation() ;
	}

}
