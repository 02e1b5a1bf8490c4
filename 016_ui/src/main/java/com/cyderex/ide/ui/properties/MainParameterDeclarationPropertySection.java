/*
 * Edits a parameter declaration's id, name, type and duration. createControls must run before
 * refresh, which dereferences the four item fields it assigns. refresh reloads each item and locks
 * name, type and duration for non-editable projects. getCommand turns type edits into a
 * SetTypeCommand and passes other properties to the base class. A shared static validator checks
 * durations.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.ParameterDeclarationClipboardHandler;
import com.cyderex.ide.ui.commands.SetTypeCommand;
import com.cyderex.ide.ui.properties.items.TypePropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public class MainParameterDeclarationPropertySection extends AbstractWebMLPropertySection {

	/**
	 * The four items are assigned once in createControls and reused on every refresh; they are
	 * null until then.
	 */
	private IdPropertyItem idItem;

	private TextFieldPropertyItem nameItem;

	private TypePropertyItem typeItem;

	private TextFieldPropertyItem durationItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite mainComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 0;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(mainComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(mainComposite, this);

		// Label and attribute name come from the clipboard handler's TYPE_PROPERTY descriptor,
		// together with the literal "subType".
		typeItem = new TypePropertyItem(ParameterDeclarationClipboardHandler.TYPE_PROPERTY.getLabel(), ParameterDeclarationClipboardHandler.TYPE_PROPERTY.getAttributeName(), "subType", externalEditorsCount);
		typeItem.createControls(mainComposite, this);
		
		durationItem = new TextFieldPropertyItem(ParameterDeclarationClipboardHandler.DURATION_PROPERTY, false, externalEditorsCount);
		// Text typed into the duration field is checked by DURATION_PROPERTY_VALIDATOR, defined at
		// the end of this class.
		durationItem.setPropertyValidator(DURATION_PROPERTY_VALIDATOR);
		durationItem.createControls(mainComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {

		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		typeItem.refresh(models, model, commonParent, null);
		// Type is enabled on every refresh; for a non-editable project, setEditable(false) below
		// then blocks changes. The id item is never locked here.
		typeItem.setEnabled(true);
		durationItem.refresh(models, model, commonParent, null);
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			typeItem.setEditable(false);
			durationItem.setReadOnly(true);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.cyderex.ide.ui.properties.AbstractWebMLPropertySection#getCommand(java.lang.String, com.cyderex.commons.mf.IMFElement, java.lang.Object, boolean)
	 */
	@Override
	public Command getCommand(String propertyId, IMFElement model, final Object value, final boolean isSingleModel) {
		// A null model produces no command.
		if (model == null) {
			return null;
		}
		// A type edit carries a TypePropertyItem.TypeValue, which becomes a SetTypeCommand. Other
		// property ids go to the three-argument base getCommand without isSingleModel.
		if (TypePropertyItem.ID.equals(propertyId)) {
			return new SetTypeCommand(model, ((TypePropertyItem.TypeValue)value), null);
		}
		return super.getCommand(propertyId, model, value);
	}

	/**
	 * Returns null for null, empty or positive integer input, and "Invalid duration" otherwise.
	 * For example, "5" passes; "0" or "-3" fail the range test; "abc" or "2.5" fail parsing; a
	 * non-String value fails the cast.
	 */
	private static final IPropertyValidator DURATION_PROPERTY_VALIDATOR = new IPropertyValidator() {
	    
	    @Override
	    public String validate(List<IMFElement> models, IMFElement model, Object commonValue) {
		try {
		    String value = (String)commonValue;
		    if (Strings.isNullOrEmpty(value))
		    	return null;
		    int n = Integer.parseInt(value);
		    if (n != 1 && n <= 0)
			throw new RuntimeException();
		    return null;
		} catch (Exception e) {
		    return "Invalid duration";
		}
	    }
	};  
}
