/*
 * Wraps a domain Class element and answers questions about its attributes, generalization,
 * validation rules, associations and derivation by selecting elements and reading attributes of
 * the underlying XML. Inheritance is followed through the single Generalization child, while
 * ancestor and all-attribute lists come from the get-ancestor-classes and get-all-attributes
 * selection functions. Association and incoming-generalization lookups run keyed selections with
 * this element's id bound to $entId. The graph attribute list merges the order stored in
 * attributeOrder with the remaining Attribute children.
 */
package com.cyderex.ide.internal.model;

import com.google.common.base.Strings;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.DomainClassPostUpdateStrategy;
import com.cyderex.ide.core.operations.DomainClassUpdateStrategy;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class DomainClass extends WebMLElement implements IDomainClass {

	public static final QName QNAME = getQName("Class"); //$NON-NLS-1$

	private static final Class<IDomainClass> PUBLIC_TYPE = IDomainClass.class;

	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new DomainClassUpdateStrategy();

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new DomainClassPostUpdateStrategy();

	public DomainClass(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}
	
	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<IDomainClass> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final IDomainClass getSuperDomainClass() {
		IGeneralization generalization = getGeneralization();
		// No Generalization child means the class has no superclass, so null is returned without
		// asking further.
		if (generalization == null) return null;
		return generalization.getSuperDomainClass();
	}

	@Override
	public final List<IAttribute> getAttributeList() {
		return this.<IAttribute> selectElements("Attribute", null); //$NON-NLS-1$
	}

	@Override
	public final List<IAttribute> getGraphAttributeList() {
		List<IAttribute> atts = new ArrayList<IAttribute>();
		// Hidden attributes or an element with no root yield an empty list, because the id lookup
		// below needs the root element.
		if (valueOf("@gr:hideAttributes").equals("true") || getRootElement() == null) return atts; //$NON-NLS-1$ //$NON-NLS-2$
		// attributeOrder holds element ids that the root resolves, in the listed order; the cast
		// requires the root to be an MFElement.
		List<IMFElement> elems = ((MFElement)getRootElement()).getElementsById(valueOf("@attributeOrder")); //$NON-NLS-1$
		for (IMFElement elem: elems) {
			atts.add((IAttribute)elem);
		}
		// Attribute children not named in attributeOrder are appended after the ordered ones, so
		// with order a2 then a1 and children a1, a2, a3 the result is a2, a1, a3.
		for (IMFElement elem: selectElements("Attribute")) { //$NON-NLS-1$
			if (!atts.contains(elem)) atts.add((IAttribute)elem);
		}
		return atts;
	}

	@Override
	public final List<IAttribute> getAllAttributeList() {
		return this.<IAttribute> selectElements("get-all-attributes(.)", null); //$NON-NLS-1$
	}

	@Override
	public final List<IDomainClass> getAncestorDomainClassList() {
		return this.<IDomainClass> selectElements("get-ancestor-classes(.)", null); //$NON-NLS-1$
	}

	@Override
	public final boolean isSubDomainClass() {
		IGeneralization generalization = getGeneralization();
		if (generalization == null) return false;
		// Having a Generalization is not enough: its superClass id must resolve to an element, so
		// a dangling reference gives false.
		if (getElementById(generalization.valueOf("@superClass")) != null) return true; //$NON-NLS-1$
		return false;
	}

	@Override
	public final boolean hasDerivationQuery() {
		return !Strings.isNullOrEmpty(valueOf("@derivationQuery")); //$NON-NLS-1$
	}
	
	@Override
	public final boolean isDerived() {
		// Derived means either a non-empty derivationQuery or a db:isView attribute exactly equal
		// to "true".
		if (hasDerivationQuery() || "true".equals(valueOf("@db:isView"))) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		return false;
	}

	@Override
	public final boolean isSingleton() {
		// Only the exact string "true" counts; any other value, or no attribute, means not a
		// singleton.
		return "true".equals(valueOf("@singleton")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public final boolean isExposedAsDataService() {
		IDataServices dataServices = null;

		IWebProject webProject = getWebProject();
		IDomainModel domainModel = webProject != null ? webProject.getDomainModel() : null;
		// Each step from project to domain model to data services may be absent, and any missing
		// step leads to false.
		if (domainModel != null) dataServices = domainModel.getDataServices();

		if (dataServices != null) {
			for (IServiceClass sClass : dataServices.getServiceClassList()) {
				// Identity comparison: a service class counts only if it refers to this very
				// instance.
				if (sClass.getDomainClass() == this) return true;
			}
		}

		return false;
	}

	@Override
	public final IVRules getVRules() {
		return selectSingleElement("VRules", null); //$NON-NLS-1$
	}

	@Override
	public final List<IVRule> getVRuleList() {
		// The wildcard picks every child of VRules, so children that are not IVRule objects are
		// removed from the returned list in place.
		List<IVRule> elems = this.<IVRule> selectElements("VRules/*", null); //$NON-NLS-1$
		for (Iterator<?> i = elems.iterator(); i.hasNext();) {
			if (!(i.next() instanceof IVRule)) i.remove();
		}
		return elems;
	}

	@Override
	public final boolean hasVRules() {
		// Rules on the class itself are checked first; otherwise the first attribute with any rule
		// makes the answer true.
		if (!getVRuleList().isEmpty()) return true;
		for (IAttribute attribute : getAttributeList()) {
			if (!attribute.getVRuleList().isEmpty()) return true;
		}
		return false;
	}

	@Override
	public final List<IAssociation> getOutgoingAssociationList() {
		MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
		// Binds $entId to this element's id attribute so the outgoingAssociations key returns the
		// associations indexed under that id.
		varSet.addVariable("entId", "@id"); //$NON-NLS-1$ //$NON-NLS-2$
		return this.<IAssociation> selectElements("key('outgoingAssociations', $entId)", varSet.evaluate(this)); //$NON-NLS-1$
	}

	@Override
	public final List<IAssociation> getIncomingAssociationList() {
		MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("entId", "@id"); //$NON-NLS-1$ //$NON-NLS-2$
		return this.<IAssociation> selectElements("key('incomingAssociations', $entId)", varSet.evaluate(this)); //$NON-NLS-1$
	}

	@Override
	public final IGeneralization getGeneralization() {
		return selectSingleElement("Generalization", null); //$NON-NLS-1$
	}

	@Override
	public final List<IGeneralization> getIncomingGeneralizationList() {
		MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("entId", "@id"); //$NON-NLS-1$ //$NON-NLS-2$
		// Same $entId binding as the association lookups, here used with the
		// incomingGeneralizations key.
		return this.<IGeneralization> selectElements("key('incomingGeneralizations', $entId)", varSet.evaluate(this)); //$NON-NLS-1$
	}


}
