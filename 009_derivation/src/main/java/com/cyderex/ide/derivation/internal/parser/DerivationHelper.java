package com.cyderex.ide.derivation.internal.parser;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.DomainModelHelper.AttributeType;
import com.cyderex.ide.core.DomainModelHelper.DERIVATION_QUERY_PREFIX;
import com.cyderex.ide.derivation.DerivationException;
import com.cyderex.ide.derivation.internal.queryidmanager.QueryIdManager;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IWebProject;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Provides methods for parsing and modifying derivation queries
 */
public class DerivationHelper {

	/** List of types of non numeric attributes */
	private static List<String> nonNumericTypes = new ArrayList<String>();

	static {
		// Only these types turn arithmetic into a string result in getDerivedAttributeType.
		// Integer, float and decimal are not listed.
		nonNumericTypes.add(AttributeType.BLOB.getName());
		nonNumericTypes.add(AttributeType.BOOLEAN.getName());
		nonNumericTypes.add(AttributeType.DATE.getName());
		nonNumericTypes.add(AttributeType.TIME.getName());
		nonNumericTypes.add(AttributeType.TIMESTAMP.getName());
		nonNumericTypes.add(AttributeType.PASSWORD.getName());
		nonNumericTypes.add(AttributeType.TEXT.getName());
		nonNumericTypes.add(AttributeType.URL.getName());
		
	}
	
	/**
	 * Returns all elements involved in the derivation query
	 * @param entity the derived entity
	 * @return all elements involved in the derivation query
	 * @throws DerivationException if any error occurs
	 */
	public static List<String> getDependantElements(IDomainClass entity) throws DerivationException {
		List<String> result = new ArrayList<String>();
		try {
			IWebProject project = entity.getWebProject();
			String derivationQuery = removePrefix(entity.valueOf("@derivationQuery"));
			derivationQuery = expandDerivationQuery(entity, derivationQuery);
			// The query type is 2 for entities, 1 for attributes and 3 for roles, the same codes
			// getUserFriendlyDerivationQuery uses.
			QueryIdManager idmg = new QueryIdManager(project, derivationQuery, 2);
			result.addAll(idmg.getParsedElements());
		} catch (Throwable exc) {
			throw new DerivationException(exc);
		} finally {
			// dispose is static and sits in finally, so it runs whether or not parsing succeeds.
			QueryIdManager.dispose();
		}
		// append attributes
		for (IAttribute attribute : entity.getAttributeList()) {			
			result.addAll(getDependantElements(attribute));
		}
		return result;
	}
	
	/**
	 * Returns all elements involved in the derivation query
	 * @param attribute the derived attribute
	 * @return all elements involved in the derivation query
	 * @throws DerivationException if any error occurs
	 */
	public static List<String> getDependantElements(IAttribute attribute) throws DerivationException {
		List<String> result = new ArrayList<String>();
		try {
			IWebProject project = attribute.getWebProject();
			String derivationQuery = removePrefix(attribute.valueOf("@derivationQuery"));
			derivationQuery = expandDerivationQuery(attribute, derivationQuery);
			QueryIdManager idmg = new QueryIdManager(project, derivationQuery, 1);
			result.addAll(idmg.getParsedElements());
		} catch (Throwable exc) {
			throw new DerivationException(exc); 
		} finally {
			QueryIdManager.dispose();
		}
		return result;
	}

	/**
	 * Returns all elements involved in the derivation query
	 * @param role the derived association role
	 * @return all elements involved in the derivation query
	 * @throws DerivationException if any error occurs
	 */
	public static List<String> getDependantElements(IAssociationRole role) throws DerivationException {
		List<String> result = new ArrayList<String>();
		try {
			IWebProject project = role.getWebProject();
			String derivationQuery = removePrefix(role.valueOf("@derivationQuery"));
			derivationQuery = expandDerivationQuery(role, derivationQuery);
			QueryIdManager idmg = new QueryIdManager(project, derivationQuery, 3);
			result.addAll(idmg.getParsedElements());
		} catch (Throwable exc) {
			throw new DerivationException(exc); 
		} finally {
			QueryIdManager.dispose();
		}
		return result;
	}

	/**
	 * Returns the derivation query in a user friendly format
	 * @param element the element
	 * @return the derivation query in a user friendly format
	 * @throws DerivationException if any error occurs
	 */
	public static String getUserFriendlyDerivationQuery(IMFElement element) throws DerivationException {
		IWebProject project = null;
		int type = -1;
		if (element instanceof IAssociation) {
			// An association is replaced by its derived role, so it is handled by the role branch
			// below.
			element = DomainModelHelper.getDerivedRole((IAssociation)element);
		} 
		if (element instanceof IDomainClass) {
			IDomainClass entity = (IDomainClass)element;
			if (!entity.hasDerivationQuery()) {
				return null;
			}
			project = entity.getWebProject();
			type = 2;
		} else if (element instanceof IAttribute) {
			IAttribute attr = (IAttribute)element;
			if (!attr.hasDerivationQuery()) {
				return null;
			}
			project = attr.getWebProject();
			type = 1;
		} else if (element instanceof IAssociationRole) {
			IAssociationRole role = (IAssociationRole)element;
			// For a role, the derivation query flag is read from the parent association.
			if (!((IAssociation)role.getParentElement()).hasDerivationQuery()) {
				return null;
			}
			project = role.getWebProject();
			type = 3;
		}
		
		try {
			// The query is not passed through expandDerivationQuery here, so imported and
			// calculated attributes stay unexpanded in the view. An element of none of the types
			// above reaches this call with a null project and type -1.
			QueryIdManager idmg = new QueryIdManager(project, removePrefix(element.valueOf("@derivationQuery")), type);
			return idmg.getUserFriendlyQuery();
		} catch (Throwable exc) {
			throw new DerivationException( "Unable to generate view for element " + element.valueOf("@id"), exc); 
		} finally {
			QueryIdManager.dispose();
		}
	}
	
	/**
	 * Returns the derived type of the given attribute
	 * @param attribute the attribute
	 * @return the derived type
	 * @throws DerivationException if any error occurs
	 */
	public static String getDerivedAttributeType(IAttribute attribute) throws DerivationException {
		if (!DomainModelHelper.isDerived(attribute)) {
			return attribute.valueOf("@type");
		} else {
			return getDerivedAttributeType(attribute, attribute.valueOf("@derivationQuery"));
		}
	}
	
	/**
	 * Returns the derived type of the given attribute according to given
	 * derivation query
	 * @param attribute the attribute
	 * @param derivationQuery the derivation query
	 * @return the derived type
	 * @throws DerivationException if any error occurs
	 */
	public static String getDerivedAttributeType(IAttribute attribute, String derivationQuery) throws DerivationException {
		derivationQuery = removePrefix(derivationQuery);
		derivationQuery = expandDerivationQuery(attribute, derivationQuery);
		List<?> typeInfo = null;
		try {
			QueryIdManager idmg = new QueryIdManager(attribute.getWebProject(), derivationQuery, 1);
			typeInfo = idmg.getTypeInfo();
		} catch (Throwable exc) {
			throw new DerivationException("Unable to determine the type of the derived attribute " + attribute.valueOf("@id"), exc); 
		} finally {
			QueryIdManager.dispose();
		}
		
		// transform the type info into basic type
		if (typeInfo == null || typeInfo.isEmpty()) {
			return attribute.valueOf("@type");
		} else {
			// Only tokens before "where" count. When "where" comes first, no type can be inferred
			// and the declared type is kept.
			int index = typeInfo.indexOf("where");
			if (index == 0) {
				return attribute.valueOf("@type");
			} else if (index > 0) {
				typeInfo = typeInfo.subList(0, index);
			}
			
			String type = null;
			if (typeInfo.size() == 1) {
				// simple expression, query on the target of this attribute
				String token = (String)typeInfo.get(0);
				// A single token counts only if it is a known attribute type. Otherwise type stays
				// null and the rules below apply.
				if (ArrayUtils.contains(DomainModelHelper.ATTR_TYPES, token)) {
					return token;
				}
			} else {
				// Precedence: decimal, then avg or float, then count or sum, then max or min, then
				// integer.
				if (typeInfo.contains(AttributeType.DECIMAL.getName())) {
					type = AttributeType.DECIMAL.getName(); 
				} else if (typeInfo.contains("avg") || typeInfo.contains(AttributeType.FLOAT.getName())) {
					type = AttributeType.FLOAT.getName();							
				} else if (typeInfo.contains("count") || typeInfo.contains("sum")) {
					type = AttributeType.INTEGER.getName();							
				} else if (typeInfo.contains("max") || typeInfo.contains("min")) {
					// max and min take their type from index 2. With two entries or fewer, or an
					// unknown type name there, integer is used.
					String candidateType = typeInfo.size() > 2 ? (String)typeInfo.get(2) : "";
					if (ArrayUtils.contains(DomainModelHelper.ATTR_TYPES, candidateType)) {
						type = candidateType;
					} else {
						type = AttributeType.INTEGER.getName();
					}
				} else if (typeInfo.contains(AttributeType.INTEGER.getName())) {
					type = AttributeType.INTEGER.getName();							
				}
			}
			
			// a division yields a float unless the type is decimal
			if (typeInfo.contains("/") && !AttributeType.DECIMAL.getName().equals(type)) {
				type = AttributeType.FLOAT.getName();
			}
			
			// arithmetic involving at least one non numeric type yields a string
			Set<String> operators = new HashSet<String>();
			operators.add("+");
			operators.add("-");
			operators.add("*");
			operators.add("/");
			// Any arithmetic operator together with a non-numeric type yields string, overriding
			// every rule above, decimal included.
			if (CollectionUtils.containsAny(typeInfo, operators) && 
				CollectionUtils.containsAny(typeInfo, nonNumericTypes)) {
				return AttributeType.STRING.getName();
			}
			
			// No rule matched, so the declared type is kept.
			if (StringUtils.isBlank(type)) {
				return attribute.valueOf("@type");
			} else {
				return type;
			}
		}
	}

	/**
	 * Removes the prefix from the given derivation query
	 * @param derivationQuery the derivation query
	 * @return the derivation query without the prefix
	 */
	public static String removePrefix(String derivationQuery) {
		// Only the first matching prefix, in enum order, is removed. Null or blank input is
		// returned unchanged.
		if (!StringUtils.isBlank(derivationQuery)) {
			for (DERIVATION_QUERY_PREFIX prefix : DERIVATION_QUERY_PREFIX.values()) {
				if (derivationQuery.startsWith(prefix.prefixStringMatch)) {
					return StringUtils.removeStart(derivationQuery, prefix.prefixStringMatch);
				}
			}
		}
		return derivationQuery;
	}

	/**
	 * Expands derivation query resolving inner attributes (simple imported and calculated attributes)
	 * @param derivationQuery the derivation query
	 * @param derivedElement  the derived element owner of given derivation query
	 * @return the expanded derivation query
	 * @throws DerivationException if any error occurs
	 */
	public static String expandDerivationQuery(IMFElement derivedElement, String derivationQuery) throws DerivationException {
		// Insertion order is kept so that circular dependency messages list the chain in visiting
		// order.
		Set<String> visitedElements = new LinkedHashSet<String>();
		return doExpandDerivationQuery(derivedElement, derivationQuery, visitedElements);
	}
		
	private static String doExpandDerivationQuery(IMFElement derivedElement, String derivationQuery, Set<String> visitedElements) throws DerivationException {
		StringBuffer buf = new StringBuffer();
		String newSelf = "Self.";
		List<String> roleChain = new ArrayList<String>();
		try {
			StreamTokenizer st = new StreamTokenizer(new StringReader(derivationQuery));
			// '.', quote, space and '/' become single-character tokens. Making '/' ordinary also
			// removes its default comment role. Spaces come back as tokens and are re-emitted as
			// single spaces.
			st.ordinaryChar('.');
			st.ordinaryChar('\'');
			st.ordinaryChar(' ');
			st.ordinaryChar('/');
			// '_' and '#' are word characters, so identifiers containing them stay one token.
			st.wordChars('_', '_');
			st.wordChars('#', '#');
			
			while (st.nextToken() != StreamTokenizer.TT_EOF) {
				String token = null;
				if (st.ttype > 0) {
					token = Character.toString((char)st.ttype);
				} else if (st.ttype == StreamTokenizer.TT_NUMBER) {
					// StreamTokenizer parses numbers as double, so "3" would come back as "3.0".
					// The suffix is stripped, while "2.5" is kept as is.
					token = StringUtils.removeEnd(BigDecimal.valueOf(st.nval).toPlainString(), ".0");
				} else {
					token = StringUtils.trim(st.sval);
				}
				if (StringUtils.isBlank(token)) {
					buf.append(" ");
				} else {
					IMFElement refElement = derivedElement.getElementById(token);
					if (refElement instanceof IAttribute) {
						String qualifier = "";
						String rebase = "Self.";
						// move the Self. prefix into the qualifier
						if (buf.toString().endsWith("Self.")) {
							qualifier = "Self.";
							buf.replace(buf.length() - 5, buf.length(), "");
						} else if (buf.toString().endsWith(newSelf)) {
							// the role chain is put back once, by the rebase below
							qualifier = "Self.";
							rebase = newSelf;
							buf.replace(buf.length() - newSelf.length(), buf.length(), "");
						}
						String attrQuery = expandAttribute((IAttribute)refElement, visitedElements, qualifier);
						// Rebases the expanded text onto the current role chain. For example,
						// newSelf "Self.r1." turns "Self.a" into "Self.r1.a".
						buf.append(StringUtils.replace(attrQuery, "Self.", rebase));
					} else if (refElement instanceof IAssociationRole && !StringUtils.contains(newSelf, token)) {
						newSelf = "Self.";
						if (buf.toString().endsWith("Self.")) {
							roleChain.clear();
						}
						roleChain.add(token);
						for (String role : roleChain) {
							newSelf += role + ".";
						}
						buf.append(token);
					} else {
						 buf.append(token);
					}
				}
			}
		} catch (Throwable t) {
			throw new DerivationException("Unable to resolve imported attributes for " + derivedElement.valueOf("@name") + "[" + derivedElement.valueOf("@id") + "]" + " (" + derivationQuery + ")", t);
		}
		return buf.toString();
	}
	
	private static String expandAttribute(IAttribute attribute, Set<String> visitedElements, String qualifier) throws DerivationException {
		// handle dependencies among calculated ones
		String attributeId = attribute.valueOf("@id");
		if (DomainModelHelper.isSimpleCalculated(attribute)) {
			// An id stays in visitedElements only while its own expansion runs, so only a
			// reference back into the current chain throws.
			if (visitedElements.contains(attributeId)) {
				throw new DerivationException("Circular dependency detected for attribute " + attribute.valueOf("@id") + "[" + StringUtils.join(visitedElements, "->") + "]");
			}
			visitedElements.add(attributeId);
			String derivationQuery = doExpandDerivationQuery(attribute, attribute.valueOf("@derivationQuery"), visitedElements);
			visitedElements.remove(attributeId);
			// The calculated prefix is stripped only after the nested expansion.
			derivationQuery = StringUtils.removeStart(derivationQuery, DomainModelHelper.DERIVATION_QUERY_PREFIX.SIMPLE_CALCULATED_ATTRIBUTE.prefix + "::");
			return derivationQuery;
		} else if (DomainModelHelper.isSimpleImported(attribute)) {
			// Follows a chain of imported attributes and collects the role steps of each hop. For
			// example, "Self.r1.B", where B is "Self.r2.C", gives qualifier + "r1.r2.C".
			Set<String> visitedAttributes = new LinkedHashSet<String>();
			List<String> fullPath = new ArrayList<String>();
			while(true) {
				String attrId = attribute.valueOf("@id");
				if (visitedAttributes.contains(attrId)) {
					throw new DerivationException("Circular dependency detected for attribute " + attribute.valueOf("@id") + "[" + StringUtils.join(visitedAttributes, "->") + "]");
				}
				visitedAttributes.add(attrId);
				String derivationQuery = attribute.valueOf("@derivationQuery");
				// The text after the first "Self." is split on dots. Every part but the last is a
				// role step.
				String[] paths = StringUtils.split(StringUtils.substringAfter(derivationQuery, "Self."), ".");
				for (int i = 0; i < paths.length - 1; i++) {
					fullPath.add(paths[i]);
				}
				IMFElement refElement = attribute.getElementById(paths[paths.length - 1]);
				if (refElement instanceof IAttribute && DomainModelHelper.isSimpleImported((IAttribute)refElement)) {
					attribute = (IAttribute)refElement;
				} else {
					fullPath.add(paths[paths.length - 1]);
					return qualifier + StringUtils.join(fullPath, ".");
				}
			}
		} else {
			// Attributes that are neither calculated nor imported become qualifier + id.
			return qualifier + attributeId;
		}
	}

}
