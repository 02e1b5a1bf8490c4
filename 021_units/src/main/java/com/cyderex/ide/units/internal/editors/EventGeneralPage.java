/*
 * Builds the general page of the event form editor. It shows the event type's 10x10 and 18x18
 * icons, its fixed name, and editable ID prefix, name prefix and label fields, each with a
 * disabled label for the normalized value beneath it. Each text's key listener writes the text
 * into the root element through PluginTypeHelper. When that call reports a change, the listener
 * marks the editor dirty and calls adjustValues. doAdjustValues reads the element back into the
 * texts and normalized labels. In editable mode each icon is a hyperlink that imports a new image;
 * read-only mode shows the icons as plain labels.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.editors.EventFormEditor;
import com.cyderex.ide.units.internal.core.PluginTypeHelper;
import com.cyderex.mf.ui.editors.FormEditors;

import org.dom4j.Element;
import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;

public final class EventGeneralPage extends AbstractGeneralPage<EventFormEditor> {

	/**
	 * The widgets are kept in fields because doAdjustValues compares them against the model and
	 * rewrites them after the form is built.
	 */
	private Text		typeText;
	private Text		idPrefixText;
	private Text		namePrefixText;
	private Label		normalizedIdPrefixLabel;
	private Label		normalizedNamePrefixLabel;
	private Text		labelText;
	private Label		normalizedLabel;

	/**
	 * Instantiates a new event general page.
	 * 
	 * @param editor
	 *            the editor
	 * @param readOnly
	 *            the read only
	 */
	public EventGeneralPage(EventFormEditor editor, boolean readOnly) {
		super(editor, readOnly);
	}

	protected void fillBody(Composite body, FormToolkit toolkit) {
		// The body uses a two-column table wrap layout, and the only section below spans both
		// columns.
		FormEditors.setTableWrapLayout(body, 2);
		Section generalInformationPanel = toolkit.createSection(body, Section.TITLE_BAR);
		generalInformationPanel.setText("General Information");
		Composite client = createClientComposite(generalInformationPanel, 2, toolkit);
		fillGeneralInformationPanel(client, toolkit);
		setFillGrabTableLayoutData(generalInformationPanel, 2);
		((TableWrapData) generalInformationPanel.getLayoutData()).rowspan = 2;
	}

	private void fillGeneralInformationPanel(Composite client, FormToolkit toolkit) {
		// The cast assumes this page's type is an event type. The variable is final so the icon
		// hyperlink listeners can reset its bordered icons after an import.
		final IEventType eventType = (IEventType) getType();
		Label labelSmall = toolkit.createLabel(client, "10x10 Icon:");
		labelSmall.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		if (!isReadOnly()) {
			final ImageHyperlink hyperlinkIcon = toolkit.createImageHyperlink(client, SWT.NONE);
			hyperlinkIcon.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					// A blank image is shown while importIcon runs. Afterwards the type's current
					// small icon is shown whether or not the import succeeded. Only a successful
					// 10-pixel import calls resetSmallIconWithBorder.
					hyperlinkIcon.setImage(CommonImage.BLANK.get());
					if (importIcon(10)) {
						eventType.resetSmallIconWithBorder();
					}
					hyperlinkIcon.setImage(getType().getSmallIcon());
				}
			});
			hyperlinkIcon.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
			hyperlinkIcon.setImage(getType().getSmallIcon());
		} else {
			// In read-only mode the icon goes into a second, empty label in the value column, so
			// the grid keeps its caption-then-value pairing.
			labelSmall = toolkit.createLabel(client, "");
			labelSmall.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
			labelSmall.setImage(getType().getSmallIcon());
		}

		Label labelBig = toolkit.createLabel(client, "18x18 Icon:");
		labelBig.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		if (!isReadOnly()) {
			final ImageHyperlink hyperlinkIcon = toolkit.createImageHyperlink(client, SWT.NONE);
			hyperlinkIcon.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					hyperlinkIcon.setImage(CommonImage.BLANK.get());
					// Same flow as the small icon, using the 18-pixel size and resetting the big
					// bordered icon.
					if (importIcon(18)) {
						eventType.resetBigIconWithBorder();
					}
					hyperlinkIcon.setImage(getType().getBigIcon());
				}
			});
			hyperlinkIcon.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
			hyperlinkIcon.setImage(getType().getBigIcon());
		} else {
			labelBig = toolkit.createLabel(client, "");
			labelBig.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
			labelBig.setImage(getType().getBigIcon());
		}

		Label label = toolkit.createLabel(client, "Name:");
		label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		typeText = toolkit.createText(client, getType().getName(), SWT.SINGLE);
		setFillGrabTableLayoutData(typeText, 1);
		// The name is display-only: the text is disabled, which blocks input whatever editable
		// flag is set next.
		typeText.setEnabled(false);
		typeText.setEditable(!isReadOnly());

		label = toolkit.createLabel(client, "ID Prefix:");
		label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		// Starts empty; doAdjustValues fills it from the root element.
		idPrefixText = toolkit.createText(client, "", SWT.SINGLE);
		setFillGrabTableLayoutData(idPrefixText, 1);
		idPrefixText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (isReadOnly())
					return;
				// keyReleased fires for every key, including arrows. Only a true result from
				// setIdPrefix marks the editor dirty and refreshes the shown values.
				if (PluginTypeHelper.setIdPrefix(getRootElement(), idPrefixText.getText())) {
					setDirty();
					adjustValues();
				}
			}

		});
		idPrefixText.setEditable(!isReadOnly());

		// An empty label fills the caption column, so the normalized ID prefix sits under the text
		// in the value column.
		label = toolkit.createLabel(client, "");

		normalizedIdPrefixLabel = toolkit.createLabel(client, "");
		setFillGrabTableLayoutData(normalizedIdPrefixLabel, 1);
		normalizedIdPrefixLabel.setEnabled(false);

		label = toolkit.createLabel(client, "Name Prefix:");
		label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		namePrefixText = toolkit.createText(client, "", SWT.SINGLE);
		setFillGrabTableLayoutData(namePrefixText, 1);
		namePrefixText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (isReadOnly())
					return;
				if (PluginTypeHelper.setNamePrefix(getRootElement(), namePrefixText.getText())) {
					setDirty();
					adjustValues();
				}
			}

		});
		namePrefixText.setEditable(!isReadOnly());

		label = toolkit.createLabel(client, "");

		normalizedNamePrefixLabel = toolkit.createLabel(client, "");
		setFillGrabTableLayoutData(normalizedNamePrefixLabel, 1);
		normalizedNamePrefixLabel.setEnabled(false);

		label = toolkit.createLabel(client, "Label:");
		label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		labelText = toolkit.createText(client, "", SWT.SINGLE);
		labelText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (isReadOnly())
					return;
				if (PluginTypeHelper.setLabel(getRootElement(), labelText.getText())) {
					setDirty();
					adjustValues();
				}
			}

		});
		labelText.setEditable(!isReadOnly());
		setFillGrabTableLayoutData(labelText, 1);

		label = toolkit.createLabel(client, "");

		normalizedLabel = toolkit.createLabel(client, "");
		setFillGrabTableLayoutData(normalizedLabel, 1);
		normalizedLabel.setEnabled(false);

	}

	void adjustEnabledStates() {
	}

	void doAdjustValues() {
		// A text is replaced only when it differs from the model, so the field the user is typing
		// in is left as it is.
		if (!PluginTypeHelper.getIdPrefix(getRootElement()).equals(idPrefixText.getText()))
			idPrefixText.setText(PluginTypeHelper.getIdPrefix(getRootElement()));
		// The ID prefix is normalized with "evt" as the second argument, while the name prefix and
		// label pass the type's name there instead.
		normalizedIdPrefixLabel.setText(PluginTypeHelper.getNormalizedIdPrefix(getRootElement(), "evt"));

		if (!PluginTypeHelper.getNamePrefix(getRootElement()).equals(namePrefixText.getText()))
			namePrefixText.setText(PluginTypeHelper.getNamePrefix(getRootElement()));
		normalizedNamePrefixLabel
				.setText(PluginTypeHelper.getNormalizedNamePrefix(getRootElement(), getType().getName()));

		if (!PluginTypeHelper.getLabel(getRootElement()).equals(labelText.getText()))
			labelText.setText(PluginTypeHelper.getLabel(getRootElement()));
		normalizedLabel.setText(PluginTypeHelper.getNormalizedLabel(getRootElement(), getType().getName()));
	}

	void cleanBeforeStates() {
	}

	public void adjustBeforeSave() {
	}

	/**
	 * An empty array: no XPaths are declared relevant to this page, and reveal does nothing with
	 * markers.
	 */
	protected String[] getRelevantXPaths() {
		return new String[] {};
	}

	protected void reveal(Element element, IMarker marker) {
	}

}
