package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;

public class DomainClassDerivedElementWizard extends AbstractSelectionWizard {
	private ConditionDerivedElementWizardPage lastPage;
	
	public DomainClassDerivedElementWizard(){
		setWindowTitle("Derived Class Wizard");
	}

	public void addPages() {
		lastPage = new ConditionDerivedElementWizardPage(
				getWizardContext(), this);
		IDomainClass currentDomainClass = (IDomainClass) lastPage.getWebMLElement();
		IDomainClass superEntity = currentDomainClass.getGeneralization() == null ? null
				: currentDomainClass.getGeneralization().getSuperDomainClass();
		// Starts the derivation from the superclass under the first reserved alias, e.g.
		// "<superclass id>(as <alias>)"; a class with no generalization gets no
		// pre-query.
		if (superEntity != null) {
			String preQuery = superEntity.valueOf("@id") + "(as "
					+ DerivationTreeManager.RESERVED_ALIAS[0] + ")";
			lastPage.setPreQuery(preQuery);
		}
		// The preview is recomputed after the pre-query is set so the page opens with its result.
		lastPage.recomputeCurrentResult();
		addPage(lastPage);
	}

	public boolean performFinish() {
		return lastPage.performFinish();
	}
}
