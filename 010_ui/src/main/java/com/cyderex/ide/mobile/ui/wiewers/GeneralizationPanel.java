/*
 * Shows a class generalization as read-only source and target class fields, each written as "name
 * [id]", with mobile values on the left and server values on the right. The target comes from the
 * generalization's super class id. An id starting with "#" names a node in the sync model; any
 * other id names an element of the mobile or server model.
 */
package com.cyderex.ide.mobile.ui.wiewers;

import com.cyderex.ide.mobile.ui.MobileUIImages;
import com.cyderex.ide.mobile.ui.model.DomainClass;
import com.cyderex.ide.mobile.ui.model.Generalization;
import com.cyderex.ide.mobile.ui.wizard.SynchronizationPage;
import com.cyderex.ide.mobile.ui.wizard.WizardContext;
import com.cyderex.ide.model.IDomainClass;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class GeneralizationPanel extends ElementPanel<Generalization> {

	private Text mobileSubClass;
	private Text mobileSuperClass;

	private Text serverSubClass;
	private Text serverSuperClass;

	public GeneralizationPanel(SynchronizationPage page, Composite parent, WizardContext context) {
		super(page, parent, context);
	}

	@Override
	protected void createLeftFormItems(Composite form) {
		mobileSubClass = createTextField("Source Class", form).second;
		mobileSuperClass = createTextField("Target Class", form).second;
	}

	@Override
	protected void createRightFormItems(Composite form) {
		serverSubClass = createTextField("Source Class", form).second;
		serverSuperClass = createTextField("Target Class", form).second;
	}

	@Override
	protected void fillItems(Generalization gen) {
		// For a "#" id the super class is a sync-model node, read through DomainClass getters. For
		// any other id it is taken from the mobile model and read through its "@name" and "@id"
		// values.
		DomainClass subDomainClass = gen.getDomainClass();
		String superDomainClassId = gen.getSuperDomainClassId();
		mobileSubClass.setText(subDomainClass.getName() + "  [" + subDomainClass.getId() + "]");
		if (superDomainClassId.startsWith("#")){
			DomainClass superDomainClass = (DomainClass)this.getSyncModel().getNodeById(superDomainClassId);
			mobileSuperClass.setText(superDomainClass.getName() + "  [" + superDomainClass.getId() + "]");
		} else {
			IDomainClass superDomainClass = (IDomainClass)this.getSyncModel().getMobileElementById(superDomainClassId);
			mobileSuperClass.setText(superDomainClass.valueOf("@name") + "  [" + superDomainClass.valueOf("@id") + "]");
		}
	
		DomainClass subDomainClass1 = gen.getDomainClass();
		String superDomainClassId1 = gen.getSuperDomainClassId();
		// The server side shows the server class behind each DomainClass, and a plain id is looked
		// up among server elements instead of mobile ones.
		serverSubClass.setText(subDomainClass1.getServerClass().valueOf("@name") + "  [" + subDomainClass1.getServerClass().valueOf("@id") + "]");
		if (superDomainClassId1.startsWith("#")){
			DomainClass superDomainClass = (DomainClass)this.getSyncModel().getNodeById(superDomainClassId1);
			serverSuperClass.setText(superDomainClass.getServerClass().valueOf("@name") + "  [" + superDomainClass.getServerClass().valueOf("@id") + "]");
		} else {
			IDomainClass superDomainClass = (IDomainClass)this.getSyncModel().getServerElementById(superDomainClassId1);
			serverSuperClass.setText(superDomainClass.valueOf("@name") + "  [" + superDomainClass.valueOf("@id") + "]");
		}
		
	}

	@Override
	protected String getLeftText(Generalization element) {
		return getRighText(element);
	}

	@Override
	protected String getRighText(Generalization element) {
		return "CLASS GENERALIZATION";
	}

	@Override
	protected Image getRightImage(Generalization element) {
		return MobileUIImages.get(MobileUIImages.Key.SUB_CLASS);
	}

}
