/*
 * Property section for a business-modeling web project's BPM engine settings: output path,
 * database, schema, table prefix, job thread pool size and mail provider, with a push notification
 * group behind a constant flag. createControls builds every item into one grid in display order
 * and must run before refresh. refresh fills the items from the selected model, re-enables them,
 * and locks them when the project is not editable. The schema field is derived, not stored: it
 * shows the schema attribute of whichever database the database item resolves. getCommand turns
 * edits into commands only for a single selected model.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.PasswordPropertyItem;
import com.cyderex.commons.mf.ui.properties.SeparatorPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.WebProjectClipboardHandler;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.properties.items.DatabasePropertyItem;
import com.cyderex.ide.ui.properties.items.EnumPropertyItem;
import com.cyderex.ide.ui.properties.items.OutputPathPropertyItem;
import com.cyderex.ide.ui.properties.items.SMTPServerPropertyItem;
import com.cyderex.ide.ui.properties.items.WorkspaceFilePropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public class WebProjectBusinessPropertySection extends AbstractWebMLPropertySection {
	// Push notification provider settings; always disabled
	private static final boolean ENABLE_PUSH_NOTIFICATIONS = "".equals("xxx");
	private OutputPathPropertyItem outputPathItem;
	private DatabasePropertyItem dbItem;
	private SMTPServerPropertyItem mailProviderItem;
	private TextFieldPropertyItem threadPoolSizeItem;
	private TextFieldPropertyItem schemaItem;
	private TextFieldPropertyItem tablePrefixItem;
	private EnumPropertyItem platformItem;
	private TextFieldPropertyItem apiKeyItem;
	private WorkspaceFilePropertyItem apnsCertificateItem;
	private PasswordPropertyItem apnsCertificatePassPhraseItem;
	private NewBooleanPropertyItem sandboxItem;

	public WebProjectBusinessPropertySection() {
		super();
	}

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 3;
		outputPathItem = new OutputPathPropertyItem(externalEditorsCount);
		outputPathItem.createControls(gridComposite, this);
		new SeparatorPropertyItem("BPM Engine").createControls(gridComposite, this);
		// Anonymous subclass so the database lookup, which refresh also uses to find the schema,
		// can fall back when the project names no database.
		dbItem = new DatabasePropertyItem("db:database", "Database", externalEditorsCount) {
			@Override
            public String getCurrentDBIdRef(IMFElement model) {
				String idRef = super.getCurrentDBIdRef(model);
				// An explicit reference on the model wins, even if the domain model holds several
				// databases.
				if (!Strings.isNullOrEmpty(idRef)) {
					return idRef;
				}
				// Falls back to the only database of the domain model, if there is exactly one
				List<IDatabase> dbs = ((IWebProject) model.getRootElement()).getDomainModel().getDatabaseList();
				// Example: with no db:database attribute and a domain model holding one database
				// whose id is db1, the result is db1; with zero or two databases the result is
				// null.
				if (dbs.size() == 1) {
					return dbs.iterator().next().valueOf("@id");
				}
				return null;
			}
		};
		dbItem.createControls(gridComposite, this);
		schemaItem = new TextFieldPropertyItem("db:schema", "Schema", true, externalEditorsCount);
		schemaItem.createControls(gridComposite, this);
		tablePrefixItem = new TextFieldPropertyItem("db:tablePrefix", "Table Prefix", false, externalEditorsCount);
		tablePrefixItem.createControls(gridComposite, this);
		threadPoolSizeItem = new TextFieldPropertyItem("threadPoolSize", "Job Thread Pool Size", false, externalEditorsCount);
		threadPoolSizeItem.createControls(gridComposite, this);
		mailProviderItem = new SMTPServerPropertyItem("mailProvider", "Mail Provider", externalEditorsCount);
		mailProviderItem.createControls(gridComposite, this);

		if (ENABLE_PUSH_NOTIFICATIONS) {
			new SeparatorPropertyItem("Default Push Notification provider").createControls(gridComposite, this);
			platformItem = new EnumPropertyItem(WebProjectClipboardHandler.PUSH_NOTIFICATION_PLATFORM_ATTRIBUTE_DESCRIPTOR.getAttributeName(),
					WebProjectClipboardHandler.PUSH_NOTIFICATION_PLATFORM_ATTRIBUTE_DESCRIPTOR.getLabel(), "", externalEditorsCount) {
				{
					setLabels(new String[]{"iOS", "Android"});
					setValues(new String[]{"iOS", "Android"});
				}
			};
			platformItem.createControls(gridComposite, this);
			apiKeyItem = new TextFieldPropertyItem(WebProjectClipboardHandler.PUSH_NOTIFICATION_API_KEY_ATTRIBUTE_DESCRIPTOR, false,
					externalEditorsCount);
			apiKeyItem.createControls(gridComposite, this);
			apnsCertificateItem = new WorkspaceFilePropertyItem(WebProjectClipboardHandler.PUSH_NOTIFICATION_APNS_CERTIFICATE_ATTRIBUTE_DESCRIPTOR.getLabel(),
					WebProjectClipboardHandler.PUSH_NOTIFICATION_APNS_CERTIFICATE_ATTRIBUTE_DESCRIPTOR.getAttributeName(), null, externalEditorsCount);
			apnsCertificateItem.createControls(gridComposite, this);
			apnsCertificatePassPhraseItem = new PasswordPropertyItem(
					WebProjectClipboardHandler.PUSH_NOTIFICATION_APNS_CERTIFICATE_PASSPHRASE_ATTRIBUTE_DESCRIPTOR.getAttributeName(),
					WebProjectClipboardHandler.PUSH_NOTIFICATION_APNS_CERTIFICATE_PASSPHRASE_ATTRIBUTE_DESCRIPTOR.getLabel(), "", false,
					externalEditorsCount);
			apnsCertificatePassPhraseItem.createControls(gridComposite, this);
			sandboxItem = new NewBooleanPropertyItem(WebProjectClipboardHandler.PUSH_NOTIFICATION_SANDBOX_ATTRIBUTE_DESCRIPTOR, externalEditorsCount);
			sandboxItem.createControls(gridComposite, this);
		}
	}

	protected boolean hasDefaultWebModelProjectItem() {
		return false;
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		outputPathItem.refresh(models, model, commonParent, null);
		dbItem.refresh(models, model, commonParent, null);
		// Enabled states are set again on each refresh rather than only once at creation.
		dbItem.setEnabled(true);
		// Resolved through the overridden lookup, so a single domain-model database is used when
		// the project names none.
		String dbIdRef = dbItem.getCurrentDBIdRef(model);
		IMFElement db = model.getElementById(dbIdRef);
		// When no database element is found, the schema field shows an empty string.
		String schema = db != null ? db.valueOf("@schema") : "";
		// The schema is read from the database element, not from the project's db:schema
		// attribute, and the field is then disabled, so it only displays the value and follows the
		// database choice.
		schemaItem.setText(schema);
		schemaItem.setEnabled(false);
		threadPoolSizeItem.refresh(models, model, commonParent, null);
		tablePrefixItem.refresh(models, model, commonParent, null);
		tablePrefixItem.setEnabled(true);
		mailProviderItem.refresh(models, model, commonParent, null);
		mailProviderItem.setEnabled(true);

		if (ENABLE_PUSH_NOTIFICATIONS) {
			platformItem.refresh(models, model, commonParent, null);
			platformItem.setEnabled(true);
			// The platform attribute, compared ignoring case, picks which fields are live: Android
			// enables the API key, iOS enables the certificate and passphrase, and the sandbox
			// toggle also needs a certificate path to be set; any other value disables all four.
			String platform = model.valueOf('@' + platformItem.attrName);
			boolean isAndroid = "Android".equalsIgnoreCase(platform);
			boolean isiOS = "iOS".equalsIgnoreCase(platform);
			apiKeyItem.refresh(models, model, commonParent, null);
			apiKeyItem.setEnabled(isAndroid);
			apnsCertificateItem.refresh(models, model, commonParent, null);
			apnsCertificateItem.setEnabled(isiOS);
			apnsCertificatePassPhraseItem.refresh(models, model, commonParent, null);
			apnsCertificatePassPhraseItem.setEnabled(isiOS);
			sandboxItem.refresh(models, model, commonParent, null);
			sandboxItem.setEnabled(isiOS && !Strings.isNullOrEmpty(model.valueOf('@' + apnsCertificateItem.getAttributeName())));
		}

		// For a read-only project every editable item is locked; schema needs no entry here
		// because refresh always disables it.
		if (!isEditableProject) {
			outputPathItem.setEditable(false);
			dbItem.setEditable(false);
			threadPoolSizeItem.setReadOnly(true);
			tablePrefixItem.setReadOnly(true);
			mailProviderItem.setEditable(false);

			if (ENABLE_PUSH_NOTIFICATIONS) {
				platformItem.setEditable(false);
				apiKeyItem.setReadOnly(true);
				apnsCertificateItem.setEditable(false);
				apnsCertificatePassPhraseItem.setEditable(false);
				sandboxItem.setEditable(false);
			}

		}
	}

	@Override
	public Command getCommand(String propertyId, IMFElement model,
			Object value, boolean isSingleModel) {
		// With no model or several selected models no command is built and null is returned, so
		// only single-element edits reach the base command factory.
		if (model != null && isSingleModel) {
			return super.getCommand(propertyId, model, value);
		}
		return null;
	}
}
