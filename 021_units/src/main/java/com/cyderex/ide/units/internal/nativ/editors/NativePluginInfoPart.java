/*
 * Displays one required plugin's location, id with version, name and description, read-only, in a
 * two-column grid of title and value widgets. show only stores the plugin; the widgets change when
 * doUpdate runs, which reads every value from the plugin again each time and blanks all fields
 * when no plugin is set.
 */
package com.cyderex.ide.units.internal.nativ.editors;

import com.google.common.base.Splitter;
import com.cyderex.ide.units.internal.nativ.editors.ComponentNativePluginManager.RequiredNativePlugin;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class NativePluginInfoPart extends AbstractNativePluginPart {

	private RequiredNativePlugin requiredNativePlugin;

	private Label fLocationLabel;

	private Label fIdLabel;

	private Label fNameLabel;

	private Text fDescriptionText;

	NativePluginInfoPart(NativePluginsPage nativePluginPage) {
		super(nativePluginPage, null, false, true);
	}

	/**
	 * Does not refresh the widgets itself, so the caller must call update afterwards, as the
	 * configuration part does in setItem's finally block.
	 */
	public void show(RequiredNativePlugin requiredNativePlugin) {
		this.requiredNativePlugin = requiredNativePlugin;
	}

	@Override
	void doDispose() {
		requiredNativePlugin = null;
	}

	@Override
	void fillContentPanel(Composite parent, FormToolkit toolkit) {
		final Composite panel = new Composite(parent, SWT.NONE);
		panel.setBackground(panel.getParent().getBackground());
		panel.setFont(panel.getParent().getFont());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
		GridLayoutFactory.fillDefaults().numColumns(2).spacing(12, 10)
				.margins(0, 0).extendedMargins(0, 0, 4, 0)
				.applyTo(panel);

		fLocationLabel = addField(panel, "Location:");
		fIdLabel = addField(panel, "ID:");
		fNameLabel = addField(panel, "Name:");
		fDescriptionText = addText(panel, "Description:", SWT.MULTI
				| SWT.WRAP | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
	}

	/**
	 * Adds a title label and a read-only text with a 70 px height hint that takes the spare width.
	 */
	private static Text addText(Composite panel, String title, int style) {
		final Label titleLabel = new Label(panel, SWT.NONE);
		titleLabel.setBackground(titleLabel.getParent().getBackground());
		titleLabel.setFont(titleLabel.getParent().getFont());
		titleLabel.setText(title);
		GridDataFactory.fillDefaults().grab(false, false)
				.applyTo(titleLabel);

		final Text fieldText = new Text(panel, style);
		fieldText.setEditable(false);
		fieldText.setBackground(panel.getBackground());
		fieldText.setFont(fieldText.getParent().getFont());
		GridDataFactory.fillDefaults().grab(true, false).hint(SWT.DEFAULT, 70)
				.applyTo(fieldText);
		return fieldText;
	}

	/**
	 * Adds a title label and an empty value label, which is returned so that doUpdate can fill it.
	 */
	private static Label addField(Composite panel, String title) {
		final Label titleLabel = new Label(panel, SWT.NONE);
		titleLabel.setBackground(titleLabel.getParent().getBackground());
		titleLabel.setFont(titleLabel.getParent().getFont());
		titleLabel.setText(title);
		GridDataFactory.fillDefaults().grab(false, false)
				.applyTo(titleLabel);

		final Label fieldLabel = new Label(panel, SWT.NONE);
		fieldLabel.setBackground(fieldLabel.getParent().getBackground());
		fieldLabel.setFont(fieldLabel.getParent().getFont());
		GridDataFactory.fillDefaults().grab(false, false)
				.applyTo(fieldLabel);
		return fieldLabel;
	}

	@Override
	void applyLayout(Composite controlPanel) {
		GridLayoutFactory.fillDefaults().spacing(0, 0)
				.extendedMargins(6, 6, 0, 0).applyTo(controlPanel);
		GridDataFactory.fillDefaults().grab(true, false)
				.applyTo(controlPanel);
	}

	@Override
	void doUpdate() {
		if (requiredNativePlugin != null) {
			// Builtin plugins show "System Plugin"; getDefinitionFileName throws for non-component
			// instances, so the builtin test must come before it.
			fLocationLabel
					.setText(requiredNativePlugin.isBuiltin() ? "System Plugin"
							: requiredNativePlugin.getDefinitionFileName());
			// Shows the plugin id, a comma, then the version's string form.
			fIdLabel.setText(requiredNativePlugin.getPluginId() + ", "
					+ requiredNativePlugin.getPluginVersion());
			fNameLabel.setText(requiredNativePlugin.getName());

			// Each description line is trimmed and ends with a newline, so "  a\n b" becomes
			// "a\nb\n" and an empty description becomes a single "\n".
			final StringBuilder sb = new StringBuilder();
			for (String s : Splitter.on('\n').split(
					requiredNativePlugin.getDescription())) {
				sb.append(s.trim() + "\n");
			}
			fDescriptionText.setText(sb.toString());
		} else {
			fLocationLabel.setText("");
			fIdLabel.setText("");
			fNameLabel.setText("");
			fDescriptionText.setText("");
		}
	}

}
