/*
 * Represents the domain model root, adding whole-model lookups on top of the container's child
 * lists. Associations, subtypes, databases and classes are gathered by qualified-name lookup, and
 * the first three are copied into a fresh set or list. Data services and user services are read as
 * single children of the model element.
 */
package com.cyderex.ide.internal.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.IUserServices;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

public class DomainModel extends DomainClassContainer implements
		IDomainModel {

	public static final QName QNAME = getQName("DomainModel"); //$NON-NLS-1$

	private static final Class<IDomainModel> PUBLIC_TYPE = IDomainModel.class;

	public DomainModel(Element elem, String modelId) {
		super(elem, modelId);
	}
	
	@Override
	public final Class<IDomainModel> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final Set<IAssociation> getAssociationSet() {		
		// The result is a new HashSet, so callers can change it without touching the model, and
		// its iteration order need not follow the lookup order.
		Set<IAssociation> set = Sets.newHashSet((Iterable<IAssociation>) this.<IAssociation> getElementsByQualifiedName("Association")); //$NON-NLS-1$
		return set;
	}

	@Override
	public final List<ISubType> getSubTypeList() {
		// Lists.newArrayList builds a fresh mutable list that keeps the lookup's iteration order.
		List<ISubType> list = Lists.newArrayList((Iterable<ISubType>) this.<ISubType> getElementsByQualifiedName("SubType")); //$NON-NLS-1$
		return list;
	}

	@Override
	public final List<IDatabase> getDatabaseList() {
		List<IDatabase> list = Lists.newArrayList((Iterable<IDatabase>) this.<IDatabase> getElementsByQualifiedName("db:Database")); //$NON-NLS-1$
		return list;
	}

	@Override
	public final Collection<IDomainClass> getAllDomainClasses() {
		// Returned as it comes from the lookup with no copy made here, so whether callers may
		// modify it depends on getElementsByQualifiedName.
		return this.<IDomainClass> getElementsByQualifiedName("Class"); //$NON-NLS-1$
	}

	@Override
	public final IDataServices getDataServices() {
		// DomainClass.isExposedAsDataService reaches the service classes through this child.
		return selectSingleElement("DataServices", null);
	}

	@Override
	public final IUserServices getUserServices() {
		return selectSingleElement("UserServices", null);
	}
}
