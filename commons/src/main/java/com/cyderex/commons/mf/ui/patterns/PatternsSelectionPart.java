/*
 * Shows one check box per pattern in a group and remembers each box's state in the plugin's dialog
 * settings, keyed by pattern name inside the section named by settingsId. createControl must run
 * before getCheckedPatterns, which pairs boxes with patterns by index; both lists share one order
 * because the boxes are made while walking the pattern list. getCheckedPatterns also saves the
 * current states, so the next wizard starts from them.
 */
package com.cyderex.commons.mf.ui.patterns;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

import com.cyderex.commons.mf.ui.MFUIPlugin;

/**
 * The check boxes of the patterns a wizard can put into the new model; the choices are remembered per wizard
 * (settings section named by the wizard).
 */
public class PatternsSelectionPart {

	private final List<IModelPatternCreator> patterns;
	private final String settingsId;
	private final List<Button> buttons = new ArrayList<Button>();

	public PatternsSelectionPart(Collection<? extends IModelPatternCreator> patterns, String settingsId) {
		// The copy fixes the order that the indexes of buttons rely on.
		this.patterns = new ArrayList<IModelPatternCreator>(patterns);
		this.settingsId = settingsId;
	}

	private IDialogSettings getSettings() {
		MFUIPlugin plugin = MFUIPlugin.getDefault();
		// Without a running plugin there are no settings: every box starts checked and nothing is
		// saved.
		if (plugin == null) {
			return null;
		}
		IDialogSettings root = plugin.getDialogSettings();
		IDialogSettings section = root.getSection(settingsId);
		// The section is created on first use so that later puts have somewhere to go.
		return section != null ? section : root.addNewSection(settingsId);
	}

	/** Nothing is shown when there are no patterns. */
	public void createControl(Composite parent) {
		if (patterns.isEmpty()) {
			return;
		}
		Group group = new Group(parent, SWT.NONE);
		group.setText("Patterns");
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		IDialogSettings settings = getSettings();
		for (IModelPatternCreator pattern : patterns) {
			Button button = new Button(group, SWT.CHECK);
			// SWT treats & as a mnemonic marker; doubling it keeps a name such as "Login & Home"
			// shown as written.
			button.setText(pattern.getName().replace("&", "&&"));
			button.setToolTipText(pattern.getDescription());
			// A box starts unchecked only when a stored value says false; a pattern never saved
			// starts checked.
			button.setSelection(settings == null || settings.get(pattern.getName()) == null
					|| settings.getBoolean(pattern.getName()));
			buttons.add(button);
		}
	}

	public IModelPatternCreator[] getCheckedPatterns() {
		List<IModelPatternCreator> checked = new ArrayList<IModelPatternCreator>();
		IDialogSettings settings = getSettings();
		for (int i = 0; i < buttons.size(); i++) {
			Button button = buttons.get(i);
			// Reading a disposed SWT widget throws, so such boxes are skipped while the index
			// still advances.
			if (button.isDisposed()) {
				continue;
			}
			if (settings != null) {
				settings.put(patterns.get(i).getName(), button.getSelection());
			}
			if (button.getSelection()) {
				checked.add(patterns.get(i));
			}
		}
		return checked.toArray(new IModelPatternCreator[checked.size()]);
	}

	public void dispose() {
		// Only the list is cleared; afterwards getCheckedPatterns returns an empty array.
		buttons.clear();
	}
}
