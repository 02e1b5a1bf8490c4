/*
 * Form page that edits the author and version attributes of the root element through two
 * single-line text fields. Each edit writes the attribute straight back through PluginTypeHelper
 * and marks the editor dirty when setAttribute returns true. The version field also switches an
 * error icon and tooltip on the label beside it. In read-only mode the fields are not editable and
 * both listeners return early. refresh does nothing, so the fields keep the values read when the
 * page was built.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.ide.units.editors.AbstractPluginElementFormEditor;
import com.cyderex.ide.units.internal.core.PluginTypeHelper;
import com.cyderex.mf.ui.editors.FormEditors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;

final class VersionPage extends AbstractEditorPage {

	private Text author;

	private Text version;

	/**
	 * Icon label beside the version field: blank image when the version is valid, error overlay
	 * with a format tooltip otherwise.
	 */
	private Label validVersion;

	public VersionPage(AbstractPluginElementFormEditor<?> editor, boolean readOnly) {
		super(editor, "version", "Version" , readOnly);
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
	    super.createFormContent(managedForm);
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		form.setText("Version");
		fillBody(managedForm, toolkit);
	}

	private void fillBody(IManagedForm managedForm, FormToolkit toolkit) {
		Composite body = managedForm.getForm().getBody();
		FormEditors.setTableWrapLayout(body, 1);
		createVersionSection(body, toolkit);
	}

	private void createVersionSection(Composite body, FormToolkit toolkit) {
		Section section = toolkit.createSection(body, Section.TITLE_BAR);
		setFillGrabTableLayoutData(section, 1);
		((TableWrapData)section.getLayoutData()).rowspan = 2;
		section.setText("Version Information");
		// Four columns per row: caption, icon label, text field, trailing label. Row one is
		// "Author:", blank icon, author text, empty filler; row two is "Version:", validVersion,
		// version text, "(e.g. 1.0.0)".
		Composite client = createClientComposite(section, 4, toolkit);
		Label label;
		label = toolkit.createLabel(client, "Author:");
		label.setForeground(toolkit.getColors().getColor("org.eclipse.ui.forms.TITLE"));
		// Blank image keeps the author row's icon column as wide as the version row's.
		label = toolkit.createLabel(client, "");
		label.setImage(MFImages.BLANK.get());
		author = toolkit.createText(client, PluginTypeHelper.getAttribute(getRootElement(), "author"), SWT.SINGLE);
		setFillGrabTableLayoutData(author, 1);
		author.setEditable(!isReadOnly());
		author.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (isReadOnly()) {
				    return;
				}
				// The editor becomes dirty only when setAttribute returns true.
				if (PluginTypeHelper.setAttribute(getRootElement(), "author", author.getText())) {
					setDirty();
				}
			}
		});
		// Filler for the fourth column of the author row, so that "Version:" starts the next row.
		label = toolkit.createLabel(client, "");
		label = toolkit.createLabel(client, "Version:");
		label.setForeground(toolkit.getColors().getColor("org.eclipse.ui.forms.TITLE"));
		validVersion = toolkit.createLabel(client, "");
		validVersion.setImage(MFImages.BLANK.get());
		String unitVersion = PluginTypeHelper.getAttribute(getRootElement(), "version");
		version = toolkit.createText(client, unitVersion, SWT.SINGLE);
		setFillGrabTableLayoutData(version, 1);
		version.setEditable(!isReadOnly());
		// The check at creation is skipped in read-only mode, so an invalid stored version shows
		// no error icon there.
		if (!isReadOnly() && !PluginTypeHelper.checkVersion(unitVersion)) {
		    validVersion.setImage(MFImages.ERROR_OVR.get());
		    validVersion.setToolTipText("Invalid version. Required format: major.minor.micro");
		}
		version.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
			    if (isReadOnly()) {
			        return;
			    }
				// The value is stored even when it is invalid. Validation only switches the icon
				// and tooltip, and it runs on every text modification.
				if (PluginTypeHelper.setAttribute(getRootElement(), "version", version.getText())) {
					setDirty();
				}
				if (!PluginTypeHelper.checkVersion(version.getText())) {
				    validVersion.setImage(MFImages.ERROR_OVR.get());
				    validVersion.setToolTipText("Invalid version. Required format: major.minor.micro");
				} else {
				    validVersion.setImage(MFImages.BLANK.get());
				    validVersion.setToolTipText("");
				}
			}
		});
		// Disabled so the example text is shown greyed out as a hint.
		label = toolkit.createLabel(client, "(e.g. 1.0.0)");
		label.setEnabled(false);
	}

	/**
	 * The fields are not reloaded here.
	 */
	@Override
	public void refresh() {
	}
}
