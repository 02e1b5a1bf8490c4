/*
 * Edits an attribute's XSD mapping. The user picks the mapped XSD element from names derived from
 * the parent class's provider and type. True and false values are edited only for boolean
 * attributes. getNames finds the provider by the id stored in the class's "@wrxsd:provider" and
 * loads its schema collection. It then locates the object mapped to the class through
 * getComplexType and asks XsdMapping for the mapping names. getEntity, getComplexType and getNames
 * are protected and the class is not final, so a subclass can change how the entity and its type
 * are resolved.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.xsd.ui.XsdProviderHelper;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.xsd.mapping.XsdMapping;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Composite;

public class AttributeXsdMappingPropertySection extends AbstractXsdMappingPropertySection {
    
    
    private XsdElementPropertyItem mappedElementItem;
    private TextFieldPropertyItem trueValueItem;
    private TextFieldPropertyItem falseValueItem;
    
    

	/**
	 * @see com.cyderex.commons.mf.ui.views.properties.tabbed.AbstractPropertySection#createControls(org.eclipse.swt.widgets.Composite, com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage)
	 *
	 */
	public final void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);
        Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
        // Each of the three items is created with 1 as its external editor count.
        int externalEditorsCount = 1;
        this.mappedElementItem = new XsdElementPropertyItem(
                "wrxsd:element", "XSD Element", externalEditorsCount) {
            // The anonymous item delegates to the section's own getNames. Its choices therefore
            // follow any override of getEntity, getComplexType or getNames.
            @Override
            public String[] getNames(IMFElement model) throws CoreException {
                return AttributeXsdMappingPropertySection.this.getNames(model);
            }
        };
        this.mappedElementItem.createControls(gridComposite, this);
        
        trueValueItem = new TextFieldPropertyItem("wrxsd:trueValue", "True Value", false, externalEditorsCount);
        trueValueItem.createControls(gridComposite, this);
        
        falseValueItem = new TextFieldPropertyItem("wrxsd:falseValue", "False Value", false, externalEditorsCount);
        falseValueItem.createControls(gridComposite, this);

    }
	
    

    /**
	 * @see com.cyderex.ide.ui.properties.AbstractMultipleSelectionPropertySection#refresh(java.util.List, com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.IMFElement, boolean, com.cyderex.commons.mf.IMFRootElement, org.eclipse.core.resources.IProject[])
	 */
	protected final void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		this.mappedElementItem.refresh(models, model, commonParent, null);
		IDomainClass entity = getEntity(model);
		// The element item is editable only when the class has both a provider and a type. For
		// example, a provider with a blank type leaves the item non-editable.
		this.mappedElementItem.setEditable(
				!StringUtils.isBlank(
						entity.valueOf("@wrxsd:provider"))
				&&
				!StringUtils.isBlank(
						entity.valueOf("@wrxsd:type")));
		// True and false values are enabled only when "@type" equals the boolean attribute type's
		// name.
		boolean isBoolean = model.valueOf("@type").equals(DomainModelHelper.AttributeType.BOOLEAN.getName());
		this.trueValueItem.setEnabled(isBoolean);
		this.falseValueItem.setEnabled(isBoolean);
		if (isBoolean) {
			this.trueValueItem.refresh(models, model, commonParent, null);
			this.falseValueItem.refresh(models, model, commonParent, null);
		} else {
			// For a non-boolean attribute the fields are cleared instead of refreshed, so values
			// from the previous selection do not stay visible.
			this.trueValueItem.setText("");
			this.falseValueItem.setText("");
		}
		// Read-only project handling is applied after the provider and type rule and overrides it.
		if (!isEditableProject) {
			this.mappedElementItem.setEditable(false);
			this.trueValueItem.setReadOnly(true);
			this.falseValueItem.setReadOnly(true);
		}
	}    
    
	protected IDomainClass getEntity(IMFElement model) {
		// Expects the attribute's parent element to be a domain class.
		return ((IDomainClass) model.getParentElement());
	}
	
    protected String[] getNames(IMFElement model) throws CoreException {
    	IDomainClass entity = getEntity(model);
		List<String> names = null;
    	// The provider is found by the id stored on the class. If it is not found, names stays
    	// null.
    	IXsdProvider xsdProvider = 
    			(IXsdProvider) entity.getElementById(
    					entity.valueOf("@wrxsd:provider"));
    	if (xsdProvider != null) {
        	XmlSchemaCollection schemas = XsdProviderHelper.getSchemaCollection(xsdProvider);
    		// A blank "@wrxsd:type" makes getComplexType return null, and that null is passed on
    		// to getMappingNames.
    		XmlSchemaObject xmlSchemaObject = getComplexType(entity, schemas);
    		names = XsdMapping.getMappingNames(xmlSchemaObject, schemas);
    	}
		// A missing provider or a null result becomes an empty array, so callers of getNames never
		// receive null.
		if (names == null) {
			return new String[0];
		}
		return names.toArray(new String[0]);
    }

	protected XmlSchemaObject getComplexType(IDomainClass entity, XmlSchemaCollection schemas) {
		String type = 
				entity.valueOf(
						"@wrxsd:type");
		// The type attribute is checked before any schema lookup. A blank value yields null.
		if (StringUtils.isBlank(type)) {
			return null;
		}
		return XsdMapping.getClassMappedObject(
				type, schemas);
	}

}
