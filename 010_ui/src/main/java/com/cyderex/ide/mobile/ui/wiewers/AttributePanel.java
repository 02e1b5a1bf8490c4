/*
 * Compares one attribute of the mobile model with its server attribute. The left form shows the
 * mobile attribute and its server name, and the right form shows the server attribute's id, name,
 * type, content type and key flag. For INOUT attributes, the type, content type and server name
 * stored in the sync model's mobile element are compared with the model, and each differing one
 * shows "stored -> model" and is flagged dirty. When there is no server attribute, the right side
 * and the server name are emptied.
 */
package com.cyderex.ide.mobile.ui.wiewers;

import com.cyderex.commons.base.Strings2;
import com.cyderex.ide.mobile.ui.Status;
import com.cyderex.ide.mobile.ui.model.Attribute;
import com.cyderex.ide.mobile.ui.wizard.SynchronizationPage;
import com.cyderex.ide.mobile.ui.wizard.WizardContext;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class AttributePanel extends ElementPanel<Attribute> {

	private Text mobileId;
	private Text mobileName;
	private Text mobileType;
	private Text mobileContentType;
	private Text mobileServerName;
	private Text serverId;
	private Text serverName;
	private Text serverType;
	private Text serverContentType;
	private Button mobileKey;
	private Button serverKey;

	public AttributePanel(SynchronizationPage page, Composite parent,
			WizardContext context) {
		super(page, parent, context);
	}

	@Override
	protected void createLeftFormItems(Composite form) {
		mobileId = createTextField("Identifier", form).second;
		mobileName = createTextField("Name", form).second;
		mobileType = createTextField("Type", form).second;
		mobileContentType = createTextField("Content Type", form).second;
		mobileKey = createCheckBox("Key Attribute", form);
		// The key checkbox only displays the flag; disabling it stops the user from toggling it.
		mobileKey.setEnabled(false);
		mobileServerName = createTextField("Server Name", form).second;
	}

	@Override
	protected void createRightFormItems(Composite form) {
		serverId = createTextField("Identifier", form).second;
		serverName = createTextField("Name", form).second;
		serverType = createTextField("Type", form).second;
		serverContentType = createTextField("Content Type", form).second;
		serverKey = createCheckBox("Key Attribute", form);
		serverKey.setEnabled(false);
	}

	@Override
	protected void fillItems(Attribute attribute) {
		mobileId.setText(attribute.getId());
		mobileName.setText(attribute.getName());
		boolean webmlTypeTextUpdate = false;
		String webmlType = attribute.getWebmlType();
		// Requires the stored mobile element to exist for INOUT attributes. For example, a stored
		// type "string" and a model type "integer" give "string -> integer".
		if (attribute.getStatus() == Status.INOUT) {
			String currentType = getSyncModel().getMobileElementById(
					attribute.getId()).valueOf("@type");
			if (!currentType.equals(attribute.getWebmlType())) {
				webmlType = currentType + " -> " + webmlType;
				webmlTypeTextUpdate = true;
			}
		}
		// The dirty flag is set on every fill, true or false, so a mark from a previous fill is
		// cleared.
		setDirty(mobileType, webmlTypeTextUpdate);
		mobileType.setText(webmlType);
		boolean contentTypeTextUpdate = false;
		String contentType = attribute.getContentType();
		if (attribute.getStatus() == Status.INOUT) {
			String currentContentType = getSyncModel().getMobileElementById(
					attribute.getId()).valueOf("@contentType");
			if (!currentContentType.equals(attribute.getContentType())) {
				contentType = currentContentType + " -> " + contentType;
				contentTypeTextUpdate = true;
			}
		}
		setDirty(mobileContentType, contentTypeTextUpdate);
		mobileContentType.setText(Strings2.defaultIfEmpty(contentType, ""));
		mobileKey.setSelection(attribute.isKey());
		// Cleared up front because only the INOUT branch inside the server part can set it.
		setDirty(mobileServerName, false);
		if (attribute.getServerAttribute() != null) {
			// server part
			String attrServerName = attribute.getServerName();
			if (attribute.getStatus() == Status.INOUT) {
				String currentServerName = getSyncModel().getMobileElementById(
						attribute.getId()).valueOf("@serverProperty");
				if (!currentServerName.equals(attrServerName)) {
					attrServerName = currentServerName + " -> " + attrServerName;
					setDirty(mobileServerName, true);
				}
			}
			mobileServerName.setText(attrServerName);
			serverId.setText(attribute.getServerAttribute().valueOf("@id"));
			serverName.setText(attribute.getServerAttribute().valueOf("@name"));
			serverType.setText(attribute.getServerAttribute().valueOf("@type"));
			serverContentType.setText(attribute.getServerAttribute().valueOf(
					"@contentType"));
			serverKey.setSelection(attribute.getServerAttribute().isKey());
		} else {
			// Without a server attribute, every right-hand field is blanked so that earlier values
			// do not remain.
			mobileServerName.setText("");
			serverId.setText("");
			serverName.setText("");
			serverType.setText("");
			serverContentType.setText("");
			serverKey.setSelection(false);
		}
	}

	@Override
	protected String getRighText(Attribute element) {
		// Returns an empty label when no server attribute matches; in the same case the image
		// falls back to the left-side image.
		if (element.getServerAttribute() == null) {
			return "";
		}
		return element.getServerAttribute().valueOf("@name");
	}

	@Override
	protected Image getRightImage(Attribute element) {
		if (element.getServerAttribute() == null) {
			return getLeftImage(element);
		}
		return WebMLElementLabelProvider.INSTANCE.getImage(element
				.getServerAttribute());
	}
}
