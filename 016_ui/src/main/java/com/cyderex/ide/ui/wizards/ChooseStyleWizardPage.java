package com.cyderex.ide.ui.wizards;

import com.cyderex.ide.ui.wizards.AdapterTemplateWizard.AdapterTemplateStyle;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

/**
 * Wizard page choosing the styles of the adapter template (input or output parameters, canonical
 * XML, SOAP envelope). A style that depends on another one (SOAP envelope on XML) can be checked
 * only with it.
 */
public class ChooseStyleWizardPage extends WizardPage {

	private final AdapterTemplateStyle[] availableStyles;
	private final AdapterTemplateStyle defaultStyle;
	private final String helpId;
	private final Map<AdapterTemplateStyle, Button> buttons = new EnumMap<AdapterTemplateStyle, Button>(
			AdapterTemplateStyle.class);

	public ChooseStyleWizardPage(AdapterTemplateStyle[] availableStyles, AdapterTemplateStyle defaultStyle,
			IWizard wizard, String helpId) {
		super(ChooseStyleWizardPage.class.getSimpleName());
		this.availableStyles = availableStyles;
		this.defaultStyle = defaultStyle;
		this.helpId = helpId;
		setWizard(wizard);
		setTitle("Style Selection");
		setDescription("Choose the styles of the template.");
	}

	@Override
	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout());
		for (final AdapterTemplateStyle style : availableStyles) {
			Button button = new Button(comp, SWT.CHECK);
			button.setText(style.label);
			button.setSelection(style == defaultStyle);
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					styleChanged(style);
				}
			});
			buttons.put(style, button);
		}
		setControl(comp);
		updatePageComplete();
		if (helpId != null) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(comp, helpId);
		}
	}

	/** Checking a style checks the one it depends on; unchecking a style unchecks its dependents. */
	private void styleChanged(AdapterTemplateStyle style) {
		boolean checked = buttons.get(style).getSelection();
		for (AdapterTemplateStyle other : buttons.keySet()) {
			if (checked && style.dependsOn == other) {
				buttons.get(other).setSelection(true);
			} else if (!checked && other.dependsOn == style) {
				buttons.get(other).setSelection(false);
			}
		}
		updatePageComplete();
	}

	private void updatePageComplete() {
		setPageComplete(!getAdapterTemplateStyles().isEmpty());
	}

	/** The checked styles; before the page is shown, the default style. */
	public Set<AdapterTemplateStyle> getAdapterTemplateStyles() {
		Set<AdapterTemplateStyle> styles = EnumSet.noneOf(AdapterTemplateStyle.class);
		if (buttons.isEmpty()) {
			if (defaultStyle != null) {
				styles.add(defaultStyle);
			}
			return styles;
		}
		for (Map.Entry<AdapterTemplateStyle, Button> entry : buttons.entrySet()) {
			if (entry.getValue().getSelection()) {
				styles.add(entry.getKey());
			}
		}
		return styles;
	}
}
