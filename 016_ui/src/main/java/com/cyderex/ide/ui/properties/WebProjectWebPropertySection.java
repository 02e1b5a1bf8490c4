/*
 * Builds and refreshes the property section for a web project's settings, laying out one row per
 * property item in a single grid. createControls must run first: it creates each item once, in
 * display order, and keeps it in a field that refresh later reads. refresh loads values from the
 * selected element and enables the inspect-elements row only while browser integration is "true".
 * It enables the admin rows only while the admin area is "true", and locks each item when the
 * project cannot be edited. getCommand turns one edit into a command. A new default sub-project
 * becomes one bulk change to the "default" attribute across the root's sub-projects. The two URL
 * flags become "true"/"false" strings, and the URL-fragments flag is sent to the project's web
 * model.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.SetAttributesBulkCommand;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.PasswordPropertyItem;
import com.cyderex.commons.mf.ui.properties.SeparatorPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.model.ISubProject;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.properties.items.CurrentLocalDeployPropertyItem;
import com.cyderex.ide.ui.properties.items.DefaultWebModelProjectPropertyItem;
import com.cyderex.ide.ui.properties.items.EnableURLFragmentPropertyItem;
import com.cyderex.ide.ui.properties.items.GlobalURLFragmentPropertyItem;
import com.cyderex.ide.ui.properties.items.OutputPathPropertyItem;
import com.cyderex.ide.ui.properties.items.RunningProfilesPropertyItem;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public class WebProjectWebPropertySection extends AbstractWebMLPropertySection {
	/**
	 * This field is protected so that WebProjectWithDeployPropertySection.disabledDeployItem can
	 * match items by identity. It leaves this item, the two URL fragment items and the default web
	 * model project item out of its disabling pass.
	 */
	protected CurrentLocalDeployPropertyItem currentLocalDeployPropertyItem;
	private OutputPathPropertyItem outputPathItem;
	private TextFieldPropertyItem httpPortItem;
	private TextFieldPropertyItem httpsPortItem;
	private TextFieldPropertyItem defaultApplicationEncodingItem;
	private TextFieldPropertyItem defaultServerEncodingItem;
	private TextFieldPropertyItem serverNameItem;
	private NewBooleanPropertyItem useAbsoluteURLItem;
	private NewBooleanPropertyItem useDefaultURLEncodingItem;
	private TextFieldPropertyItem sessionTimeoutItem;
	private TextFieldPropertyItem defaultCookieTimeoutItem;
	private TextFieldPropertyItem maxUploadFileSizeItem;
	private TextFieldPropertyItem resourceServletPath;
	protected EnableURLFragmentPropertyItem enableURLFragmentsItem;
	protected GlobalURLFragmentPropertyItem globalURLFragmentItem;
	private NewBooleanPropertyItem enableBrowserIntegrationItem;
	private NewBooleanPropertyItem enableInspectElementsItem;
	private RunningProfilesPropertyItem currentRunningProfilesItem;
	/**
	 * This field stays null unless hasDefaultWebModelProjectItem returned true when createControls
	 * ran, so refresh and the read-only branch check it for null first.
	 */
	protected DefaultWebModelProjectPropertyItem defaultWebModelProjectItem;

	private NewBooleanPropertyItem adminEnabledItem;
	private TextFieldPropertyItem adminPathItem;
	private TextFieldPropertyItem adminUserItem;
	private PasswordPropertyItem adminPasswordItem;
	

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		// The controls of each item go into this one composite in the order the items are created
		// below, and every item gets the same editors count.
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 3;

		if (this.hasDefaultWebModelProjectItem()) {
			this.defaultWebModelProjectItem = new DefaultWebModelProjectPropertyItem(externalEditorsCount);
			this.defaultWebModelProjectItem.createControls(gridComposite, this);
		}

		this.currentLocalDeployPropertyItem = new CurrentLocalDeployPropertyItem(externalEditorsCount);
		this.currentLocalDeployPropertyItem.createControls(gridComposite, this);

		this.outputPathItem = new OutputPathPropertyItem(externalEditorsCount);
		this.outputPathItem.createControls(gridComposite, this);

		// The first argument matches the attribute that refresh reads as "@httpPort"; for the
		// boolean items the same string reaches getCommand as the property id.
		this.httpPortItem = new TextFieldPropertyItem("httpPort", "HTTP Port", false, externalEditorsCount);
		this.httpPortItem.createControls(gridComposite, this);

		this.httpsPortItem = new TextFieldPropertyItem("httpsPort", "HTTPS Port", false, externalEditorsCount);
		this.httpsPortItem.createControls(gridComposite, this);

		this.defaultApplicationEncodingItem = new TextFieldPropertyItem("defaultApplicationEncoding", "Default Application Encoding", false,
				externalEditorsCount);
		this.defaultApplicationEncodingItem.createControls(gridComposite, this);

		this.defaultServerEncodingItem = new TextFieldPropertyItem("defaultServerEncoding", "Default Server Encoding", false, externalEditorsCount);
		this.defaultServerEncodingItem.createControls(gridComposite, this);

		this.serverNameItem = new TextFieldPropertyItem("serverName", "Server Name", false, externalEditorsCount);
		this.serverNameItem.createControls(gridComposite, this);

		// This id is one of the two that getCommand converts from a Boolean to the string "true"
		// or "false" before building the command.
		this.useAbsoluteURLItem = new NewBooleanPropertyItem("useAbsoluteURL", "Use Absolute URL", externalEditorsCount);
		this.useAbsoluteURLItem.createControls(gridComposite, this);

		this.useDefaultURLEncodingItem =
				new NewBooleanPropertyItem("useDefaultURLEncoding", "Use Default URL Encoding", externalEditorsCount);
		this.useDefaultURLEncodingItem.createControls(gridComposite, this);

		this.maxUploadFileSizeItem = new TextFieldPropertyItem("maxUploadFileSize", "Max Upload File Size", false, externalEditorsCount);
		this.maxUploadFileSizeItem.createControls(gridComposite, this);
	    
		this.resourceServletPath = new TextFieldPropertyItem("resourceServletPath", "Resource Servlet Path", false, externalEditorsCount);
		this.resourceServletPath.createControls(gridComposite, this);
		
		this.enableURLFragmentsItem = new EnableURLFragmentPropertyItem(externalEditorsCount);
		this.enableURLFragmentsItem.createControls(gridComposite, this);
		
		this.globalURLFragmentItem = new GlobalURLFragmentPropertyItem(externalEditorsCount);
		this.globalURLFragmentItem.createControls(gridComposite, this);

		this.enableBrowserIntegrationItem = new NewBooleanPropertyItem("enableBrowserIntegration", "Browser Integration", externalEditorsCount);
		this.enableBrowserIntegrationItem.createControls(gridComposite, this);
		// refresh enables this row only while the browser integration attribute is exactly "true".
		this.enableInspectElementsItem = new NewBooleanPropertyItem("enableInspectElements", "Inspect Elements", externalEditorsCount);
		this.enableInspectElementsItem.createControls(gridComposite, this);
		
		this.currentRunningProfilesItem = new RunningProfilesPropertyItem("Current Running Profiles", externalEditorsCount);
		this.currentRunningProfilesItem.createControls(gridComposite, this);
		// Separators are not kept in fields, so refresh and the read-only branch never touch them.
		new SeparatorPropertyItem("User Session").createControls(gridComposite, this);
		this.sessionTimeoutItem = new TextFieldPropertyItem("sessionTimeout", "Session Timeout", false, externalEditorsCount);
		this.sessionTimeoutItem.createControls(gridComposite, this);

		this.defaultCookieTimeoutItem = new TextFieldPropertyItem("defaultCookieTimeout", "Default Cookie Timeout", false, externalEditorsCount);
		this.defaultCookieTimeoutItem.createControls(gridComposite, this);
		
		new SeparatorPropertyItem("Authentication && Access").createControls(gridComposite, this);

		// The "adminArea" attribute gates the next three rows: refresh enables path, user and
		// password only when it is exactly "true".
		this.adminEnabledItem = new NewBooleanPropertyItem("adminArea", "Enable Admin Area", externalEditorsCount);
		this.adminEnabledItem.createControls(gridComposite, this);

		this.adminPathItem = new TextFieldPropertyItem("adminPath", "Admin Path", false, externalEditorsCount);
		this.adminPathItem.createControls(gridComposite, this);

		this.adminUserItem = new TextFieldPropertyItem("adminUser", "Admin Username", false, externalEditorsCount);
		this.adminUserItem.createControls(gridComposite, this);
		this.adminPasswordItem =
				new PasswordPropertyItem("adminPassword", "Admin Password", "adminCryptedPassword", false, externalEditorsCount);
		this.adminPasswordItem.createControls(gridComposite, this);

	}

	/**
	 * Hook that decides whether createControls builds the default web model project item.
	 * Returning false here leaves defaultWebModelProjectItem null, while an override returning
	 * true adds it as the first row.
	 */
	protected boolean hasDefaultWebModelProjectItem() {
		return false;
	}

	/**
	 * Text items such as the ports, encodings, server name, admin path and admin user are filled
	 * directly with setText from model's attribute. The other items refresh themselves from
	 * models, model and commonParent. Every field is dereferenced, so createControls must have
	 * run.
	 */
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		this.currentLocalDeployPropertyItem.refresh(models, model, commonParent, null);
		this.outputPathItem.refresh(models, model, commonParent, null);
		this.httpPortItem.setText(model.valueOf("@httpPort"));
		this.httpsPortItem.setText(model.valueOf("@httpsPort"));
		this.defaultApplicationEncodingItem.setText(model.valueOf("@defaultApplicationEncoding"));
		this.defaultServerEncodingItem.setText(model.valueOf("@defaultServerEncoding"));
		this.serverNameItem.setText(model.valueOf("@serverName"));
		this.useAbsoluteURLItem.refresh(models, model, commonParent, null);
		this.useDefaultURLEncodingItem.refresh(models, model, commonParent, null);
		this.maxUploadFileSizeItem.refresh(models, model, commonParent, null);
		this.resourceServletPath.refresh(models, model, commonParent, null);
		this.enableURLFragmentsItem.refresh(models, model, commonParent, null);
		this.globalURLFragmentItem.refresh(models, model, commonParent, null);
		this.enableBrowserIntegrationItem.refresh(models, model, commonParent, null);
		// Only the exact string "true" enables inspect elements. "TRUE", "false" or a missing
		// value leaves that row disabled, though its value is still refreshed.
		boolean enableBrowserIntegrationGroup = "true".equals(model.valueOf("@enableBrowserIntegration"));
		this.enableInspectElementsItem.refresh(models, model, commonParent, null);
		this.enableInspectElementsItem.setEnabled(enableBrowserIntegrationGroup);
		this.currentRunningProfilesItem.refresh(models, model, commonParent, null);
		 
		if (defaultWebModelProjectItem != null) {
			this.defaultWebModelProjectItem.refresh(models, model, commonParent, null);
		}
		this.sessionTimeoutItem.refresh(models, model, commonParent, null);
		this.defaultCookieTimeoutItem.refresh(models, model, commonParent, null);
		this.adminEnabledItem.refresh(models, model, commonParent, null);
		this.adminPathItem.setText(model.valueOf("@adminPath"));
		this.adminUserItem.setText(model.valueOf("@adminUser"));
		this.adminPasswordItem.refresh(models, model, commonParent, null);
		// The same exact-match rule applies to the admin group. With adminArea set to "True" or
		// absent, the path, user and password rows are disabled.
		boolean enableAdmin = "true".equals(model.valueOf("@adminArea"));
		this.adminPathItem.setEnabled(enableAdmin);
		this.adminUserItem.setEnabled(enableAdmin);
		this.adminPasswordItem.setEnabled(enableAdmin);
		// A project that cannot be edited locks each item: text fields through setReadOnly, the
		// other items through setEditable(false).
		if (!isEditableProject) {
			this.currentLocalDeployPropertyItem.setEditable(false);
			this.outputPathItem.setEditable(false);
			this.httpPortItem.setReadOnly(true);
			this.httpsPortItem.setReadOnly(true);
			this.defaultApplicationEncodingItem.setReadOnly(true);
			this.defaultServerEncodingItem.setReadOnly(true);
			this.serverNameItem.setReadOnly(true);
			this.maxUploadFileSizeItem.setReadOnly(true);
			this.resourceServletPath.setReadOnly(true);
			this.useAbsoluteURLItem.setEditable(false);
			this.useDefaultURLEncodingItem.setEditable(false);
			this.enableURLFragmentsItem.setEditable(false);
			this.globalURLFragmentItem.setEditable(false);
			this.enableBrowserIntegrationItem.setEditable(false);
			this.enableInspectElementsItem.setEditable(false);
			this.currentRunningProfilesItem.setEditable(false);
			if (defaultWebModelProjectItem != null) {
				this.defaultWebModelProjectItem.setEditable(false);
			}
			this.sessionTimeoutItem.setEditable(false);
			this.defaultCookieTimeoutItem.setEditable(false);
			this.adminEnabledItem.setEditable(false);
			this.adminPathItem.setReadOnly(true);
			this.adminUserItem.setReadOnly(true);
			// The password item receives both calls, so it is locked as a text field and as an
			// item.
			this.adminPasswordItem.setReadOnly(true);
			this.adminPasswordItem.setEditable(false);
		}
	}

	/**
	 * Builds the command for one edited property, and returns null when model is null or several
	 * models are selected.
	 */
	@Override
	public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
		if (model != null && isSingleModel) {
			// Here value is the chosen used project id. It is mapped to a project name through the
			// enterprise project named by the root's currentEnterpriseProjectName attribute.
			if (DefaultWebModelProjectPropertyItem.ID.equals(propertyId)) {	
				String defaultSubProjectId = (String) value;
				String defaultSubProjectName = null;
				IEnterpriseProject enterpriseProject = null;
				String currentEntepriseProjectName = model.getRootElement().valueOf("@currentEnterpriseProjectName");
				if (!Strings.isNullOrEmpty(currentEntepriseProjectName)) {
					enterpriseProject = (IEnterpriseProject) EnterpriseCore.getDefault()
							.getEPSubProject(Workspaces.getRoot().getProject(currentEntepriseProjectName));
				}
				// Throws NullPointerException, with the name in the message, when the attribute is
				// empty or resolves to no enterprise project.
				Preconditions.checkNotNull(enterpriseProject, "Missing Enterprise Project %s", currentEntepriseProjectName);
				// The loop does not stop at the first match, so if two projects share the id, the
				// last one iterated wins.
				for (Map.Entry<IProject, String> entry : enterpriseProject.getUsedProjectIds().entrySet()) {
					if (entry.getValue().equals(defaultSubProjectId)) {
						defaultSubProjectName = entry.getKey().getName();
					}
				}
				// An id that matches no used project throws IllegalStateException, and no command
				// is built.
				Preconditions.checkState(!Strings.isNullOrEmpty(defaultSubProjectName), "Project not found by used project id %s", defaultSubProjectId);
				Collection<SetAttributesBulkCommand.ChangeInfo> changeInfo = Sets.newHashSet();
				IWebProject webProject =  (IWebProject) model.getRootElement();
				// Example: sub-projects A (default "true") and B, with B chosen. A gets default
				// set to null and B gets default "true", both in one bulk command. Choosing A
				// instead adds no change.
				for (ISubProject subProject: webProject.getSubProjectList()) {
					String subProjectName = subProject.valueOf("@name");
					boolean isDefault = "true".equals(subProject.valueOf("@default"));					
					if (subProjectName.equals(defaultSubProjectName)) {
						if (!isDefault) {
							changeInfo.add(new SetAttributesBulkCommand.ChangeInfo(subProject,"default", "true"));
						}
					} else if (isDefault) {
						changeInfo.add(new SetAttributesBulkCommand.ChangeInfo(subProject,"default", null));
					}					
				}	
				// The set is empty when the chosen project is already the only default, and no
				// command is returned in that case.
				if (changeInfo.isEmpty()) {
					return null;
				}
				SetAttributesBulkCommand cmd = new SetAttributesBulkCommand(webProject, changeInfo, getEditPartViewer());
				cmd.setLabel("Change default WebModel Project");
				return cmd; 				
			} else if ("useAbsoluteURL".equals(propertyId) || "useDefaultURLEncoding".equals(propertyId)) {
				// The cast value is unboxed, so it must be a non-null Boolean. The resulting
				// string then falls through to the generic command below.
				value = BooleanUtils.toString((Boolean) value, "true", "false");
			} else if("enableURLFragments".equals(propertyId)) {
				// This property is applied to the project's web model rather than to the project
				// element, so model must be an IWebProject here.
				IWebModel webModel =((IWebProject) model).getWebModel();
				return super.getCommand(propertyId, webModel, value);
			}
			// Every other property, and the two converted booleans, go to the base command with
			// the model unchanged.
			return super.getCommand(propertyId, model, value);
		}
		return null;
	}

}
