/*
 * First page of the style page wizard. It shows one radio per style page type and records the
 * chosen type in the shared wizardContext under "type". The target page later uses that key for
 * the file suffix and the template. LOGIN is stored when no type is present yet, so "type" is
 * always set once the controls exist, and the stored type is shown as selected.
 */
package com.cyderex.ide.styles.ui.wizards;

import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.core.IStylePage;

import java.util.EnumMap;
import java.util.Map;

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

public class WizardStylePageTypePage extends WizardPage {

	private Map<String, Object> wizardContext;

	/**
	 * Rebuilt by initTypeSection, one button per page type.
	 */
	private Map<IStylePage.Type, Button> radios;

	public WizardStylePageTypePage(final String pageName,
			final Map<String, Object> wizardContext) {
		super(pageName);
		this.wizardContext = wizardContext;
		setTitle("Style Page Type"); 
		setDescription("Choose the page type."); 
	}

	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		final Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());

		initTypeSection(topLevel);

		setControl(topLevel);
		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(
						topLevel,
						"com.cyderex.ide.styles." + getClass().getSimpleName()); 
	}

	private void initTypeSection(Composite comp) {
		radios = new EnumMap<IStylePage.Type, Button>(IStylePage.Type.class);
		final Label typeLabel = new Label(comp, SWT.LEFT);
		typeLabel.setFont(comp.getFont());
		typeLabel
				.setText("Choose the type of the page you want to create:"); 

		final Composite stylePages = new Composite(comp, SWT.NONE);
		stylePages.setLayout(new GridLayout(1, true));
		stylePages.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
				false));
		stylePages.setFont(comp.getFont());

		for (final IStylePage.Type pageType : IStylePage.Type.values()) {
			final Button button = new Button(stylePages, SWT.RADIO);
			radios.put(pageType, button);
			button.setSelection(false);
			button.setText(pageType.label);
			button.setImage(StylesImages.getByStylePageType(pageType));
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					final Button b = (Button) e.getSource();
					// Only the radio being turned on writes, so the deselect event of the old
					// radio cannot overwrite the new choice.
					if (b.getSelection()) {
						wizardContext.put("type", pageType);
					}
				}
			});
		}
		// The default is written into the context, not just shown, so later pages find a type even
		// if the user never clicks a radio.
		if (wizardContext.get("type") == null) {
			wizardContext.put("type", IStylePage.Type.LOGIN);
		}
		// Shows the stored type, so a choice made earlier is restored when the controls are
		// rebuilt.
		radios.get(wizardContext.get("type")).setSelection(true); 
	}
}
