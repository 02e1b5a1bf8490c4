/*
 * Shows two groups of check buttons, one for platforms and one for orientations, all checked at
 * first, and mirrors them into the shared wizard context. Every selection change copies the state
 * of every button into the context and then revalidates the page. The page is complete only when
 * the context holds at least one platform and at least one orientation. Each time the page is
 * shown, the orientation buttons are enabled only if the context is of the splash image kind.
 * createControl must run before setVisible, because it creates the orientation group that
 * setVisible reads.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.wizards.MobileBuildImagesWizard.Context;
import com.cyderex.ide.ui.wizards.MobileBuildImagesWizard.Context.IFormatDetail;
import com.cyderex.ide.ui.wizards.MobileBuildImagesWizard.Context.MobilePlatform;
import com.cyderex.ide.ui.wizards.MobileBuildImagesWizard.Context.Orientation;

import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * This class represents the wizard page used to choice orientations and 
 * platform for which generate images. 
 */
final class MobileOutputImagesPage extends WizardPage {
	private final MobileBuildImagesWizard.Context wizardContext;
	/**
	 * Holds one button per detail across both groups. It is filled in createControl, read by
	 * updateContext, and cleared on dispose.
	 */
	private final Map<Context.IFormatDetail, Button> buttonsByDetail = Maps.newHashMap();
	private Group orientationGroup;

	public MobileOutputImagesPage(final MobileBuildImagesWizard.Context wizardContext, String title, String description) {
		super(MobileOutputImagesPage.class.getName());
		this.wizardContext = wizardContext;
		setTitle(title);
		setDescription(description);
		// The page starts incomplete; the first validate call in createControl sets the real
		// state.
		setPageComplete(false);
	}


	
	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		Composite topLevel = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(topLevel);
		topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());
		
		SelectionListener buttonListener = new SelectionListener() {
			@Override
			public final void widgetDefaultSelected(SelectionEvent e) {
				// A default selection, such as pressing Enter on a button, is handled the same as
				// a click.
				widgetSelected(e);
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateContext();
			}
		};
		
		addCheckButtons(topLevel, "Platforms", Context.MobilePlatform.AVAILABLES, buttonsByDetail, buttonListener);
		// The orientation group is kept so that setVisible can enable or disable its buttons.
		orientationGroup = addCheckButtons(topLevel, "Orientations", Context.Orientation.values(), buttonsByDetail, buttonListener);
		
		// Pushes the initial all-checked state into the context before the page is shown, so
		// validation sees the real defaults.
		updateContext();
		setControl(topLevel);
	}
	
	private static Group addCheckButtons(Composite topLevel, String title, 
			Context.IFormatDetail[] details, 
			Map<Context.IFormatDetail, Button> map, 
			SelectionListener buttonListener) 
	{
		Group ctrlGroup = new Group(topLevel, SWT.NONE);
		ctrlGroup.setText(title);
		ctrlGroup.setFont(ctrlGroup.getParent().getFont());
		GridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, false).applyTo(ctrlGroup);
		// One column per detail lays the buttons out in a single row.
		GridLayoutFactory.swtDefaults().numColumns(details.length).applyTo(ctrlGroup);
		
		for (Context.IFormatDetail d : details) {
			Button btn = new Button(ctrlGroup, SWT.CHECK);
			btn.setSelection(true);
			GridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(false, false).applyTo(btn);
			btn.setText(d.getLabel());
			btn.addSelectionListener(buttonListener);
			// The same detail added twice, within one array or across both, throws
			// IllegalStateException instead of silently replacing the earlier button.
			Preconditions.checkState(!map.containsKey(d));
			map.put(d, btn);
		}
		return ctrlGroup;
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			// This is recomputed on every showing because the context's image kind can change
			// between showings. Only the enabled state changes, so disabled orientation checks
			// keep their selection and still count in validation.
			for (Control child : orientationGroup.getChildren()) {
				child.setEnabled(wizardContext.is(Context.ImageKind.SPLASH));
			}
		}
	}
	
	private void updateContext() {
		// A failure while writing to the context is logged instead of escaping the listener. The
		// finally block still revalidates against whatever the context then holds.
		try {
			for (Entry<IFormatDetail, Button> entry : buttonsByDetail.entrySet()) {
				wizardContext.put(entry.getKey(), entry.getValue().getSelection());
			}
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		} finally {
			validate();	
		}
	}
	
	@Override
	public void dispose() {
		super.dispose();
		buttonsByDetail.clear();
	}

	/**
	 * A null message means the page is complete, and it also clears any earlier error.
	 */
	private void validate() {
        String errorMessage = computePageCompleteErrorMessage();
        setPageComplete(errorMessage == null);
        setErrorMessage(errorMessage);
	}

	/**
	 * Reads the context, not the buttons, and checks platforms first. For example, with no
	 * platform and no orientation selected, only the platform message is shown.
	 */
	private String computePageCompleteErrorMessage() {
		boolean hasPlatform = false;
		for (MobilePlatform d : Context.MobilePlatform.AVAILABLES) {
			if (wizardContext.is(d)) {
				hasPlatform = true;
				break;
			}
		}
		if (!hasPlatform) {
			return "Missing at least a platform";
		}

		
		boolean hasOrientationPlatform = false;
		for (Orientation d : Context.Orientation.values()) {
			if (wizardContext.is(d)) {
				hasOrientationPlatform = true;
				break;
			}
		}
		if (!hasOrientationPlatform) {
			return "Missing at least an orientation";
		}
		
		return null;
	}
}
