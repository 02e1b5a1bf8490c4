package com.cyderex.ide.internal.model;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.AttributePostUpdateStrategy;
import com.cyderex.ide.core.operations.AttributeUpdateStrategy;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IMFSpecialBehavior;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.MFSpecialBehaviorProvider;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * The Class Attribute
 *
 */
public final class Attribute extends WebMLElement implements IAttribute {

	/** The Constant QNAME */
	public static final QName QNAME = getQName("Attribute");

	/** The Constant PUBLIC_TYPE */
	private static final Class<IAttribute> PUBLIC_TYPE = IAttribute.class;

	/** The Constant UPDATE_STRATEGY */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new AttributeUpdateStrategy();

	/** The Constant POST_UPDATE_STRATEGY */
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY =
			new AttributePostUpdateStrategy();

	/**
	 * Instantiates a new attribute
	 * 
	 * @param elem the elem
	 * @param modelId the id of the model the element belongs to
	 */
	public Attribute(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * Gets the update strategy
	 * 
	 * @return the update strategy
	 */
	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	/**
	 * Gets the post update strategy
	 * 
	 * @return the post update strategy
	 */
	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	/**
	 * Gets the public type
	 * 
	 * @return the public type
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final Class<IAttribute> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Returns true if attribute is a key
	 * 
	 * @return true if attribute is a key
	 */
	@Override
	public final boolean isKey() {
		// Only the exact text "true" marks a key. Any other value means the attribute is not a
		// key.
		return valueOf("@key").equals("true");
	}

	/**
	 * Gets the parent domain class
	 * 
	 * @return the parent domain class
	 */
	@Override
	public final IDomainClass getParentDomainClass() {
		return (IDomainClass) selectSingleElement("..", null);
	}

	/**
	 * Returns true if attribute has derivation query set
	 * 
	 * @return true if attribute has derivation query set
	 */
	@Override
	public final boolean hasDerivationQuery() {
		return !Strings.isNullOrEmpty(valueOf("@derivationQuery"));
	}

	/**
	 * Gets the sub type
	 * 
	 * @return the sub type
	 */
	@Override
	public final ISubType getSubType() {
		// The XPath id() function resolves the @subType value as an element id. The result is null
		// when nothing matches.
		return (ISubType) selectSingleElement("id(@subType)", null);
	}

	/**
	 * Gets the join column list
	 * 
	 * @return the join column list
	 */
	@Override
	public final List<IJoinColumn> getJoinColumnList() {
		return selectElements("db:JoinColumn", null);
	}

	/**
	 * Gets the special behavior
	 * 
	 * @return the special behavior
	 */
	@Override
	public final IMFSpecialBehavior getSpecialBehavior() {
		return MFSpecialBehaviorProvider.get(this);
	}

	/**
	 * Returns true if attribute has special behavior set
	 * 
	 * @return true if attribute has special behavior set
	 */
	@Override
	public final boolean hasSpecialBehavior() {
		// Whether the attribute has special behavior depends only on the provider returning a
		// non-null behavior for this attribute.
		if (getSpecialBehavior() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the v rules
	 * 
	 * @return the v rules
	 */
	@Override
	public final IVRules getVRules() {
		return (IVRules) selectSingleElement("VRules", null);
	}

	/**
	 * Gets the v rule list
	 * 
	 * @return the v rule list
	 */
	@Override
	public final List<IVRule> getVRuleList() {
		List<IVRule> elems = selectElements("VRules/*", null);
		Iterator<?> i = elems.iterator();
		while (i.hasNext()) {
			// Non-rule entries are removed in place from the selected list. For example, three
			// children where one is not a rule give a list of two.
			if (!(i.next() instanceof IVRule)) {
				i.remove();
			}
		}
		return elems;
	}

}
