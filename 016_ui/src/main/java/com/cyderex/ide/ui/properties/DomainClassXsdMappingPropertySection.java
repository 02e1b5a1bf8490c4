/*
 * Shows the XSD mapping tab for a domain class, with a provider item and a type item. The type
 * item opens a tree selection dialog and lists only types accepted by the inner filter. refresh
 * reloads both items and makes the type editable only once a provider is set.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.XSDTypePropertyItem;
import com.cyderex.ide.ui.properties.items.XsdProviderPropertyItem;
import com.cyderex.ide.xsd.ui.dialogs.XsdTypeChooser;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.xsd.XsdHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class DomainClassXsdMappingPropertySection extends
		AbstractXsdMappingPropertySection implements IBulkSection {

	private XsdProviderPropertyItem xsdProviderItem;
	private XSDTypePropertyItem xsdTypeItem;

	@Override
	public void createControls(final Composite parent,
			final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		// Passed unchanged to both items.
		int externalEditorsCount = 3;

		xsdProviderItem = new XsdProviderPropertyItem("wrxsd:provider",
				"XSD Provider", externalEditorsCount);
		xsdProviderItem.createControls(gridComposite, this);

		// The "@wrxsd:provider" argument points the type item at the provider attribute that the
		// item above edits.
		xsdTypeItem = new XSDTypePropertyItem("wrxsd:type", "XSD Type",
				"@wrxsd:provider", externalEditorsCount);
		xsdTypeItem.setFilter(new DomainClassTypeFilter());
		xsdTypeItem.setUseTreeSelectionDialog(true);
		xsdTypeItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(final List<IMFElement> models,
			final IMFElement model, final IMFElement commonParent,
			final boolean isEditableProject,
			final IMFRootElement rootElement, final IProject[] referencedProjects) {

		xsdProviderItem.refresh(models, model, commonParent, null);
		xsdTypeItem.refresh(models, model, commonParent, null);
		// The type stays locked unless three conditions hold: the project is editable, a model is
		// selected, and its wrxsd:provider attribute is non-blank. An empty or whitespace provider
		// keeps it locked even in an editable project.
		xsdTypeItem.setEditable(isEditableProject && model != null && !StringUtils.isBlank(model
				.valueOf("@wrxsd:provider")));

		// Only the provider is locked here. The type item is locked by the rule above, which also
		// checks the project.
		if (!isEditableProject) {
			xsdProviderItem.setEditable(false);
		}

	}

	/**
	 * Accepts complex types, and inner elements that can occur more than once.
	 */
	private class DomainClassTypeFilter implements XsdTypeChooser.IXsdFilter {

		/**
		 * Any object that resolves to a complex type is accepted first. Otherwise only an inner
		 * element can pass, and only when its maxOccurs is greater than one, so an inner element
		 * with maxOccurs 1 is rejected.
		 */
		public boolean accept(final XmlSchemaObject obj,
				final boolean innerType, final XmlSchemaCollection schemas) {
			XmlSchemaComplexType complexType = XsdHelper.getComplextType(obj,
					schemas);
			if (complexType != null) {
				return true;
			} else if (innerType && obj instanceof XmlSchemaElement) {
				if (((XmlSchemaElement) obj).getMaxOccurs() > 1) {
					return true;
				}
				return false;
			}

			return false;
		}

	}

}
