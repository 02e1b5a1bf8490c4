/*
 * Property section for an SMTP server element: createControls builds id, name, JNDI name, host,
 * port, SSL, username, password and default-from items in one grid, and refresh reloads them all
 * from the selected models before setting their editability. In a non-editable project every item
 * except the id is locked. In an editable project the host, port, SSL, username and password items
 * are switched on or off together, depending on whether the element's JNDI name is blank.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.IntegerPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.PasswordPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class SMTPServerPropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem					idItem;
	private TextFieldPropertyItem			nameItem;
	private TextFieldPropertyItem			jndiNameItem;
	private TextFieldPropertyItem			urlItem;
	private IntegerPropertyItem				portItem;
	private NewBooleanPropertyItem			useSslItem;
	private TextFieldPropertyItem 			usernameItem;
	private PasswordPropertyItem 			passwordItem;
	private TextFieldPropertyItem			defaultFromItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 0;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		jndiNameItem = new TextFieldPropertyItem("jndiName", "JNDI Name", false, externalEditorsCount);
		jndiNameItem.createControls(gridComposite, this);
		urlItem = new TextFieldPropertyItem("url", "Host", false, externalEditorsCount);
		urlItem.createControls(gridComposite, this);
		portItem = new IntegerPropertyItem("port", "Port", false, externalEditorsCount);
		portItem.createControls(gridComposite, this);
		useSslItem = new NewBooleanPropertyItem("useSsl", "Use SSL", externalEditorsCount);
		useSslItem.createControls(gridComposite, this);
		usernameItem = new TextFieldPropertyItem("username", "Username", false, externalEditorsCount); //$NON-NLS-1$ //$NON-NLS-2$
		usernameItem.createControls(gridComposite, this);
		// The password item gets two attribute names, password and cryptedPassword, in addition to
		// its label.
		passwordItem = new PasswordPropertyItem("password", "Password", "cryptedPassword", false, externalEditorsCount); //$NON-NLS-1$ //$NON-NLS-2$
		passwordItem.createControls(gridComposite, this);
		defaultFromItem = new TextFieldPropertyItem("defaultFrom", "Default From", false, externalEditorsCount);
		defaultFromItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		jndiNameItem.refresh(models, model, commonParent, null);
		urlItem.refresh(models, model, commonParent, null);
		portItem.refresh(models, model, commonParent, null);
		useSslItem.refresh(models, model, commonParent, null);
		usernameItem.refresh(models, model, commonParent, null);
		passwordItem.refresh(models, model, commonParent, null);
		defaultFromItem.refresh(models, model, commonParent, null);
		// Locking uses different calls per item type: the text fields get setReadOnly(true), port
		// and SSL only setEditable(false), and the password item both.
		if(!isEditableProject) {
			nameItem.setReadOnly(true);
			jndiNameItem.setReadOnly(true);
			urlItem.setReadOnly(true);
			portItem.setEditable(false);
			useSslItem.setEditable(false);
			usernameItem.setReadOnly(true);
			passwordItem.setReadOnly(true);
			passwordItem.setEditable(false);
			defaultFromItem.setReadOnly(true);
		} else {
			// isBlank treats a missing, empty or whitespace-only jndiName as no JNDI name; for
			// example a value of two spaces leaves the connection items enabled, while java:/Mail
			// disables host, port, SSL, username and password.
			boolean notJNDI = StringUtils.isBlank(model.valueOf("@jndiName"));
			// Each connection item gets both setEditable and setEnabled with the same flag; name,
			// JNDI name and default-from are not changed in this branch.
			urlItem.setEditable(notJNDI);
			urlItem.setEnabled(notJNDI);
			portItem.setEditable(notJNDI);
			portItem.setEnabled(notJNDI);
			useSslItem.setEditable(notJNDI);
			useSslItem.setEnabled(notJNDI);
			usernameItem.setEditable(notJNDI);
			usernameItem.setEnabled(notJNDI);
			passwordItem.setEditable(notJNDI);
			passwordItem.setEnabled(notJNDI);
		}
		
	}

}
