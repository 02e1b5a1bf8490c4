/*
 * Panel showing a table-based node that comes from a derived model element: identifier, name and
 * the read-only derivation query on the left, and the schema and view mapping on the right.
 * fillItems looks up the model element by id and swaps an association for its derived role. It
 * enables the mapping fields only when the node's mapping is editable.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.derivation.DerivationPlugin;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.ui.dbsync.ModelValidator;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.TableBasedNode;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class DerivedElementPanel extends ElementPanel<TableBasedNode>{
	
	private Text idText;
	private Text nameText;
	private Text oqlQuerytext;
	private Text viewText;
	private ComboHelper schemaCombo;
	
	public DerivedElementPanel(SynchronizationPage page,Composite parent,DBSyncModel syncModel) {
		super(page, parent, syncModel);
	}
	
	@Override
	protected void createLeftFormItems(Composite form) {
		idText = createTextField("Identifier", form).second;
		nameText = createTextField("Name", form).second;
		createSection(form,"Derivation Query");
		// The query text is display-only, being both not editable and disabled, and it spans two
		// columns and four rows.
		oqlQuerytext = toolkit.createText(form, "", SWT.MULTI|SWT.WRAP);
		oqlQuerytext.setEditable(false);
		oqlQuerytext.setEnabled(false);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.horizontalSpan = 2;
		gridData.verticalSpan = 4;
		oqlQuerytext.setLayoutData(gridData);
	}

	@Override
	protected void createRightFormItems(Composite form) {
		schemaCombo  = createCombo("schema","Schema", form).second;
		schemaCombo.setEditable(false);
		schemaCombo.setItems(getSchemas());
		// With one schema there is nothing to choose, so the combo stays disabled and is not
		// registered with headerListener.
		if (getSchemas().length == 1) 
			schemaCombo.setEnabled(false);
		else headerListener.startListening(schemaCombo);
		viewText = createEditableTextField("table","View", form).second;
		headerListener.startListening(viewText);
	}
	
	@Override
	protected void fillItems(TableBasedNode element) {
		String id = element.getId();
		IMFElement mfelement = db.getElementById(id);
		if (mfelement instanceof IAssociation)
			mfelement = DomainModelHelper.getDerivedRole((IAssociation) mfelement);
		idText.setText(mfelement.valueOf("@id"));
		nameText.setText(mfelement.valueOf("@name"));
		// A null schema is shown as an empty combo text.
		schemaCombo.setText(StringUtils.defaultString(element.getSchema())); 
		viewText.setText(element.getTable());
		schemaCombo.setEnabled(getSchemas().length > 1 && element.isMappingEditable());
		viewText.setEnabled(element.isMappingEditable());
		// If building the readable query throws any exception, the raw @derivationQuery attribute
		// is shown instead.
		try {
			String oqlQuery = DerivationPlugin.getUserFriendlyDerivationQuery(mfelement);
			oqlQuerytext.setText(oqlQuery);
		}
		catch (Exception e) {
			oqlQuerytext.setText(mfelement.valueOf("@derivationQuery"));
		}
	}


	@Override
	protected String getLeftText(TableBasedNode element) {
		// Uses the element found by id directly, without the association-to-role step that
		// fillItems applies.
		return db.getElementById(element.getId()).valueOf("@name");
	}

	@Override
	protected ModelValidator.ValidationResult validate(TableBasedNode element) {
		return page.getModelValidator().validate(element);
	}

}
