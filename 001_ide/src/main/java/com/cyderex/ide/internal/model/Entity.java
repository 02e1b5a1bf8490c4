/*
 * Wraps an Entity element and answers questions about its attributes, relationships and
 * generalizations. Most queries are XPath expressions evaluated against this element. The
 * relationship and generalization lookups bind $entId to the entity's own @id and query named
 * XPath keys. getGraphAttributeList is the exception: it builds the attribute list by hand from
 * @attributeOrder so the stored ordering is honoured.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.EntityPostUpdateStrategy;
import com.cyderex.ide.core.operations.EntityUpdateStrategy;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IRelationship;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class Entity extends WebMLElement implements IEntity {
	
	public static final QName QNAME = getQName("Entity", "webml");
	private static final Class<IEntity> PUBLIC_TYPE = IEntity.class;
	private static final IMFUpdateStrategy UPDATE_STRATEGY = new EntityUpdateStrategy();
	private static final IMFPostUpdateStrategy POST_UPDATE_STRATEGY = new EntityPostUpdateStrategy();

	public Entity(Element elem, String modelId) {
		super(elem, modelId);
	}

	public IMFUpdateStrategy getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public IMFPostUpdateStrategy getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public Class<IEntity> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IAttribute> getAttributeList() {
		return selectElements("Attribute", null);
	}

	public List<IAttribute> getGraphAttributeList() {
		List<IAttribute> atts = new ArrayList<IAttribute>();
		// When attributes are hidden, an empty list is returned at once. An absent attribute gives
		// a non-"true" value here, so it falls through to the normal path.
		if (valueOf("@gr:hideAttributes").equals("true"))
			return atts;
		// Id lookup needs the model root; an element that is not attached to one gets an empty
		// list rather than a partial result.
		com.cyderex.commons.mf.IMFElement root = getRootElement();
		if (root == null)
			return atts;
		
		// @attributeOrder holds element ids that the root resolves into the preferred order.
		String ids = valueOf("@attributeOrder");
		List<IMFElement> elems = ((MFElement)root).getElementsById(ids);
		for (IMFElement elem : elems) {
			atts.add((IAttribute)elem);
		}
		// Appends any Attribute child the order did not mention, skipping ones already added. For
		// example, if the order resolves to a2 and a1 and the children are a1, a2 and a3, the
		// result is a2, a1, a3.
		List<IMFElement> selectElements = selectElements("Attribute");
		for (IMFElement elem : selectElements) {
			if (!atts.contains(elem))
				atts.add((IAttribute) elem);
		}
		return atts;
	}

	public List<IAttribute> getAllAttributeList() {
		// Calls the custom XPath function get-all-attributes on this element, so the result is
		// whatever that function collects.
		return selectElements("get-all-attributes(.)", null);
	}

	public List<IEntity> getAncestorEntityList() {
		return selectElements("get-ancestor-entities(.)", null);
	}

	public boolean isSubEntity() {
		// True only when the id named by Generalization/@superEntity resolves to an element whose
		// tag is Entity. A missing Generalization, or an id pointing elsewhere, yields false.
		return booleanValueOf("boolean(id(Generalization/@superEntity)/self::Entity)", null);
	}

	public boolean isDerived() {
		// Derived means @derivationQuery is present and non-empty; string() turns a missing
		// attribute into '' so it counts as not derived.
		return booleanValueOf("string(@derivationQuery) != ''", null);
	}

	public List<IRelationship> getOutgoingRelationshipList() {
		// Binds $entId to the value of this element's @id, then looks up the
		// 'outgoingRelationships' key with it. The two incoming methods below follow the same
		// pattern with their own keys.
		MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("entId", "@id");
		return selectElements("key('outgoingRelationships', $entId)", varSet.evaluate(this));
	}

	public List<IRelationship> getIncomingRelationshipList() {
		MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("entId", "@id");
		return selectElements("key('incomingRelationships', $entId)", varSet.evaluate(this));
	}

	public IGeneralization getGeneralization() {
		// Takes the Generalization child, if any, and casts it to IGeneralization.
		return (IGeneralization)selectSingleElement("Generalization", null);
	}

	public List<IGeneralization> getIncomingGeneralizationList() {
		MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("entId", "@id");
		return selectElements("key('incomingGeneralizations', $entId)", varSet.evaluate(this));
	}

}
