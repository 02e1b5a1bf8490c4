/*
 * Before a database element is deleted, removes references to its id and queues dependent elements
 * for a later update. clearDirtyRef clears the id from the root's db:jobDatabase attribute and
 * from the db:database attribute of every Class and Association element. Then every element whose
 * qualified name UnitsPlugin lists as a holder of DB or stored-procedure properties is passed to
 * prepareToPostUpdate, along with the domain model's data services element.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentProperty;

import java.util.List;

public final class DatabaseUpdateStrategy extends
		AbstractWebMLUpdateStrategy<IDatabase> {

	@Override
	public void aboutToDelete(IDatabase dbElem, MFUpdater mfUpdater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
		IMFRootElement root = mfUpdater.getRootElement();
		String dbId = dbElem.valueOf("@id");
		UpdateStrategyOperationHelper.clearDirtyRef(dbId, root,
				"db:jobDatabase", getClass(), mfUpdater, debugInfo);
		// Iterates a copied list of the query result, not the list returned by the root.
		List<? extends IMFElement> classes = new java.util.ArrayList<IMFElement>(root.<IMFElement>getElementsByQualifiedName("Class"));
		for (IMFElement classElem : classes) {
			UpdateStrategyOperationHelper.clearDirtyRef(dbId,
					classElem, "db:database", getClass(), mfUpdater, debugInfo);
		}
		List<? extends IMFElement> associations = new java.util.ArrayList<IMFElement>(root.<IMFElement>getElementsByQualifiedName("Association"));
		for (IMFElement associationElem : associations) {
			UpdateStrategyOperationHelper.clearDirtyRef(dbId,
					associationElem, "db:database", getClass(), mfUpdater, debugInfo);
		}
		// Each registered qualified name is queried separately, and all of its matches are queued
		// in one call.
		for (String qName : UnitsPlugin.getPropertyHolderQualifiedNamesByType(IComponentProperty.Type.DB)) {
			List<? extends IMFElement> elems = new java.util.ArrayList<IMFElement>(root.<IMFElement>getElementsByQualifiedName(qName));
			mfUpdater.prepareToPostUpdate(elems, getClass(),
					debugInfo);
		}
		for (String qName : UnitsPlugin.getPropertyHolderQualifiedNamesByType(IComponentProperty.Type.STORE_PROCEDURE)) {
			List<? extends IMFElement> elems = new java.util.ArrayList<IMFElement>(root.<IMFElement>getElementsByQualifiedName(qName));
			mfUpdater.prepareToPostUpdate(elems, getClass(),
					debugInfo);
		}
		// The root is cast to IWebProject, so this assumes the update runs on a web project. Data
		// services may be absent, and then nothing is queued for them.
		IDataServices dataServices = ((IWebProject)root).getDomainModel().getDataServices();
		if (dataServices != null) {
			mfUpdater.prepareToPostUpdate(dataServices, getClass(), debugInfo);
		}
	}
}
