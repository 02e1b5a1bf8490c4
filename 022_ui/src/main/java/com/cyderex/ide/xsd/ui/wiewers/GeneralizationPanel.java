/*
 * Fills a two-column detail panel for one generalization: the left column names the subclass and
 * the superclass, and the right column names the XSD type being extended. The two create methods
 * store the Text fields that fillItems later writes into, so the fields must exist before any
 * filling. createTextField returns a pair whose second member is the Text.
 */
package com.cyderex.ide.xsd.ui.wiewers;

import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.xsd.ui.Constants;
import com.cyderex.ide.xsd.ui.XsdImages;
import com.cyderex.ide.xsd.ui.model.Entity;
import com.cyderex.ide.xsd.ui.model.Generalization;
import com.cyderex.ide.xsd.ui.model.XsdSyncModel;
import com.cyderex.ide.xsd.ui.wizard.SynchronizationPage;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class GeneralizationPanel extends ElementPanel<Generalization> {
	private Text subEntityText, superEntityText, xsdExtensionText;

	public GeneralizationPanel(SynchronizationPage page, Composite parent,
			XsdSyncModel syncModel) {
		super(page, parent, syncModel);
	}

	@Override
	protected void createLeftFormItems(Composite form) {
		subEntityText = createTextField("Source Class", form).second;
		superEntityText = createTextField("Target Class", form).second;
	}

	@Override
	protected void createRightFormItems(Composite form) {
		xsdExtensionText = createTextField("Extended Type", form).second;
	}

	@Override
	protected void fillItems(Generalization gen) {
		Entity subEntity = gen.getEntity();
		String superEntityId = gen.getSuperDomainClassId();
		// The label is the name, two spaces, then the id in brackets, for example "Order  [id]".
		subEntityText.setText(subEntity.getName() + "  ["
				+ subEntity.getId() + "]");
		// An id starting with "#" names an entity of the sync model, and its extended type is the
		// QName of that entity's complex type. Any other id is resolved with getWebMLElementById
		// as a domain class, and its extended type comes from the attribute named by
		// Constants.XSD_TYPE_ATTR_NAME.
		if (superEntityId.startsWith("#")) {
			Entity superEntity = (Entity) syncModel
					.getNodeById(superEntityId);
			superEntityText.setText(superEntity.getName() + "  ["
					+ superEntity.getId() + "]");
			xsdExtensionText
					.setText(((XmlSchemaComplexType) superEntity
							.getXmlSchemaObject()).getQName().toString());
		} else {
			IDomainClass superEntity = (IDomainClass) syncModel
					.getWebMLElementById(superEntityId);
			superEntityText.setText(superEntity.valueOf("@name") + "  ["
					+ superEntity.valueOf("@id") + "]");
			xsdExtensionText.setText(superEntity.valueOf("@"
					+ Constants.XSD_TYPE_ATTR_NAME));
		}
	}

	@Override
	protected String getLeftText(Generalization gen) {
		return "ENTITY GENERALIZATION";
	}

	@Override
	protected String getRighText(Generalization gen) {
		return "XSD EXTENSION";
	}

	@Override
	protected Image getRightImage(Generalization gen) {
		return XsdImages.get(XsdImages.Key.XSD_EXTENSION);
	}
}
