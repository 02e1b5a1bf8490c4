/*
 * Answers model-wide questions for the validation checks by querying one Explorer: which flows
 * leave a module, whether a literal fits a declared type, and whether attribute expressions and
 * derivation queries resolve through domain roles and attributes. It also tells whether a flow
 * joins sibling alternative pages, and which join column of a role matches a key column. Results
 * come back as lists of ids or messages, booleans, or a column name.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.model.domain.Cardinality;
import com.cyderex.model.elements.AttributeElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.RoleElements;
import com.cyderex.model.query.Explorer;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class IfmlCheckHelper {

	/**
	 * Every lookup goes through this explorer, which the constructor requires to be non-null.
	 */
	private final Explorer xp;

	public IfmlCheckHelper(Explorer explorer) {
		xp = Preconditions.checkNotNull(explorer);
	}

	/**
	 * Collects the ids of navigation, data, success and error flows anywhere under module whose
	 * target's enclosing content module, hybrid module or action definition is not module itself.
	 * The enclosing definition is compared by identity.
	 */
	public List<String> lookForInvalidIntraModulesLinks(Element module,
			String rootId) {
		List<String> ids = Lists.newArrayList();
		for (Element flow : Elements
				.selectElements(
						module,
						".//*[self::NavigationFlow|self::DataFlow|self::SuccessFlow|self::ErrorFlow]")) {
			Element flowTarget = FlowElements.getTarget(flow);
			Element flowModule = Elements.selectSingleElement(flowTarget,
					"ancestor::*[self::ContentModuleDefinition or self::HybridModuleDefinition or self::ActionDefinition]");
			// Because of the null check, a flow without a target is not added.
			if (flowTarget != null && module != flowModule) {
				ids.add(FlowElements.getId(flow));
			}
		}

		return ids;
	}

	/**
	 * Returns error messages for value against element's type attribute. The list stays empty for
	 * an empty value, for a value beginning with the literal \%{, and for any type not listed
	 * below. Decimal and integer accept several values separated by '|'; float requires a single
	 * Double. Boolean accepts true, false, 0, 1 or -1. For example, integer "1|2|x" yields one
	 * "not an integer value" message quoting the whole string.
	 */
	public List<String> isValuePatternValid(Element element, String value,
			String valueElemType, String valueElemName) {
		List<String> result = Lists.newArrayList();
		String elementType = element.attributeValue("type", "");
		if (Strings.isNullOrEmpty(value)) {
			return result;
		}
		if (value.startsWith("\\%{")) {
			return result;
		}
		if ("decimal".equals(elementType)) {
			boolean excFound = false;
			// Empty parts are dropped, so "1||2" passes and a value made only of '|' has no parts
			// to fail.
			for (String v : Splitter.on('|').omitEmptyStrings().split(value)) {
				try {
					new BigDecimal(v);
				} catch (NumberFormatException e) {
					// Exception found
					excFound = true;
				}
			}
			if (excFound) {
				result.add("Invalid value '" + value + "' specified for the "
						+ valueElemType + " '" + valueElemName
						+ "': not a decimal value");
			}
		} else if ("boolean".equals(elementType)) {
			if (!"true".equals(value) && !"false".equals(value)
					&& !"0".equals(value) && !"1".equals(value)
					&& !"-1".equals(value)) {
				result.add("Invalid value '" + value + "' specified for the "
						+ valueElemType + " '" + valueElemName
						+ "': 'true' or 'false' must be specified");
			}
		} else if ("date".equals(elementType)) {
			try {
				// SimpleDateFormat is lenient by default, and parse(String) needs only a leading
				// match, so out-of-range fields or trailing text are not rejected by this test.
				new SimpleDateFormat("yyyy-MM-dd").parse(value);
			} catch (ParseException e) {
				// "today" is recognised only after date parsing fails. It gets a deprecation
				// message instead of the format error.
				if ("today".equals(value)) {
					result.add("The 'today' constant specified for the "
							+ valueElemType + " '" + valueElemName
							+ "' is deprecated: a Time component must be used to preload the field");
					return result;
				}
				result.add("Invalid value '" + value + "' specified for the "
						+ valueElemType + " '" + valueElemName
						+ "': the required format is 'yyyy-MM-dd'");
			}
		} else if ("float".equals(elementType)) {
			try {
				Double.parseDouble(value);
			} catch (NumberFormatException e) {
				result.add("Invalid value '" + value + "' specified for the "
						+ valueElemType + " '" + valueElemName
						+ "': not a float value");
			}
		} else if ("integer".equals(elementType)) {
			boolean excFound = false;
			for (String v : Splitter.on('|').omitEmptyStrings().split(value)) {
				try {
					Integer.parseInt(v);
				} catch (NumberFormatException e) {
					// Exception found
					excFound = true;
				}
			}
			if (excFound) {
				result.add("Invalid value '" + value + "' specified for the "
						+ valueElemType + " '" + valueElemName
						+ "': not an integer value");
			}
		} else if ("time".equals(elementType)) {
			try {
				new SimpleDateFormat("HH:mm:ss").parse(value);
			} catch (ParseException e) {
				result.add("Invalid value '" + value + "' specified for the "
						+ valueElemType + " '" + valueElemName
						+ "': the required format is 'HH:mm:ss'");
			}
		} else if ("timestamp".equals(elementType)) {
			try {
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
			} catch (ParseException e) {
				result.add("Invalid value '"
						+ value
						+ "' specified for the "
						+ valueElemType
						+ " '"
						+ valueElemName
						+ "': the required format is 'yyyy-MM-dd HH:mm:ss'");
			}
		}
		return result;
	}

	/**
	 * Validates expressions of the form op(role.role.attr) or role.attr against the class with id
	 * dClassId. For "sum(r1.a1)", op becomes "sum" and the inner text "r1.a1". r1 must be an
	 * outgoing role of the class, and a1 must equal the id of an attribute of r1's target class.
	 * An operator outside the six listed names fails immediately.
	 */
	public boolean isAttributeExpressionValid(String dClassId, String expr) {
		Element dClass = xp.getByIdOptional(
				dClassId).orNull();
		String aggregateOp = null;
		// The test is > 0, so a '(' in the first position is not treated as an aggregate call.
		if (expr.indexOf("(") > 0) {
			aggregateOp = StringUtils.substringBefore(expr, "(");
			expr = StringUtils.substringBetween(expr, "(", ")");
		}
		List<String> availableExpr = Lists.newArrayList(ImmutableList.of(
				"count", "countDistinct", "avg", "max", "min", "sum"));
		if (aggregateOp != null && !availableExpr.contains(aggregateOp)) {
			return false;
		}
		Element lastEntity = dClass;
		if (expr.indexOf('.') > 0) {
			String roles = StringUtils.substringBeforeLast(expr, ".");
			if (!isRoleChainValid(dClass, roles)) {
				return false;
			}
			String[] roleArr = StringUtils.split(roles, ".");
			// The chain was already validated, so the last role id resolves; its target class is
			// where the attribute must live.
			lastEntity = xp.domainModel().getTargetDomainClass(
					xp.getById(roleArr[roleArr.length - 1]));
			expr = StringUtils.substringAfterLast(expr, ".");
		}
		for (Element attribute : xp.domainModel().getAttributes(
				lastEntity)) {
			if (expr.equals(attribute.attributeValue("id"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when source and target each have a closest XOR sub-page, those pages are
	 * different, and they share the same parent element. A null flow, or an endpoint outside any
	 * such page, gives false.
	 */
	boolean connectsAlternativePages(Element flow) {
		if (flow == null) {
			return false;
		}
		Element source = FlowElements.getSource(flow);
		Element target = FlowElements.getTarget(flow);
		Element sourceClosestAlternativePage = FlowElements
				.getClosestXorSubPage(source).orNull();
		Element targetClosestAlternativePage = FlowElements
				.getClosestXorSubPage(target).orNull();
		if (sourceClosestAlternativePage == null) {
			return false;
		}
		if (targetClosestAlternativePage == null) {
			return false;
		}
		if (sourceClosestAlternativePage == targetClosestAlternativePage) {
			return false;
		} else {
			if (sourceClosestAlternativePage.getParent() == targetClosestAlternativePage
					.getParent()) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Walks the dot-separated role ids from dClass. Each role must exist and be among the current
	 * class's outgoing roles, and the walk then moves on to that role's target class. An empty
	 * chain returns true.
	 */
	private boolean isRoleChainValid(Element dClass, String roleChain) {
		Element sourceEntity = dClass;
		for (String rid : StringUtils.split(roleChain, ".")) {
			Element role = xp.getById(rid);
			if (role == null
					|| !xp.domainModel().getOutgoingRoles(
							sourceEntity).contains(role)) {
				return false;
			}
			sourceEntity = xp.domainModel().getTargetDomainClass(
					role);
		}
		return true;
	}

	/**
	 * Accepts a derivation query, optionally prefixed by "xxx::", of the form Self.role...attr
	 * with at least three tokens. For "Self.r1.a1": r1 must exist with a non-MANY maximum
	 * cardinality, and its source must be in dClass's super-class hierarchy. a1 must then be an
	 * attribute of some class in the hierarchy of r1's target. Intermediate roles are checked the
	 * same way before the final attribute.
	 */
	public boolean isSimpleImported(Element attribute) {
		Element dClass = AttributeElements.getDomainClass(attribute);
		String derivationQuery = attribute.attributeValue("derivationQuery");
		if (Strings.isNullOrEmpty(derivationQuery)) {
			return false;
		}
		int index = derivationQuery.indexOf("::");
		List<String> tokens = getDQTokens(index > 0 ? derivationQuery
				.substring(index + 2) : derivationQuery);
		if (tokens.size() <= 2 || !tokens.get(0).equals("Self")) {
			return false;
		}
		Optional<Element> firstRoleOpt = xp.getByIdOptional(
				tokens.get(1));
		if (!firstRoleOpt.isPresent()) {
			return false;
		}
		Element firstRole = firstRoleOpt.get();
		// Dropping "Self" and then the first role leaves only the remaining roles and the final
		// attribute for the loop.
		tokens.remove(0);
		List<Element> ancestorEntities = xp.domainModel()
				.getSuperDomainClassHierarchy(dClass);
		Element roleSource = xp.domainModel()
				.getSourceDomainClass(firstRole);
		List<Element> roleTargets = xp
				.domainModel()
				.getSuperDomainClassHierarchy(
						xp.domainModel().getTargetDomainClass(
								firstRole));
		boolean isMany = RoleElements.getMaxCardinality(firstRole) == Cardinality.MANY;
		if (isMany || !ancestorEntities.contains(roleSource)) {
			return false;
		}
		tokens.remove(0);
		for (String token : tokens) {
			if (tokens.indexOf(token) == tokens.size() - 1) {
				Element attr = xp.getByIdOptional(token).orNull();
				if (attr == null) {
					return false;
				}
				for (Element e : roleTargets) {
					if (xp.domainModel().getAttributes(e)
							.contains(attr)) {
						return true;
					}
				}
			} else {
				Element role = xp.getByIdOptional(token).orNull();
				if (role == null) {
					return false;
				}
				roleSource = xp.domainModel().getSourceDomainClass(
						role);
				ancestorEntities = xp.domainModel()
						.getSuperDomainClassHierarchy(roleSource);
				roleTargets = xp
						.domainModel()
						.getSuperDomainClassHierarchy(
								xp.domainModel().getTargetDomainClass(
										role));
				boolean isManyRole = RoleElements.getMaxCardinality(role) == Cardinality.MANY;
				if (isManyRole || !ancestorEntities.contains(roleSource)) {
					return false;
				}
			}
		}
		// Reached when the final attribute is not found in any class of the last target hierarchy,
		// or when the loop ends without reaching it.
		return false;
	}

	/**
	 * Works only when at least one side of the role is single-valued, and takes the single-valued
	 * side (the inverse when role is MANY). Its source class must have more than one key
	 * attribute. The result is the first JoinColumn name on that role that also appears as a
	 * JoinColumn name on the inverse role and is a key column. Key columns come from
	 * generalization join columns if the class has a super class, otherwise from the key
	 * attributes' db:column. Otherwise it returns null.
	 */
	@MixinMethod(documented = true)
	public String findUnmodifiableRoleNameColumn(Element role) {
		Element inverseRole = xp.domainModel()
				.getOppositeRole(role);
		boolean isManyRole = RoleElements.getMaxCardinality(role) == Cardinality.MANY;
		boolean isManyInverseRole = RoleElements
				.getMaxCardinality(inverseRole) == Cardinality.MANY;
		if (role != null && (!isManyRole || !isManyInverseRole)) {
			role = isManyRole ? inverseRole : role;
			Element sourceClass = xp.domainModel()
					.getSourceDomainClass(role);
			// A class with zero or one key attribute has no such column, so the result is null.
			if (xp.domainModel().getKeyAttributes(
					sourceClass).size() <= 1) {
				return null;
			}
			List<Element> columns = Elements.selectElements(role,
					"db:JoinColumn");
			List<String> columnsNames = Lists.newArrayList();
			for (Element col : columns) {
				columnsNames.add(col.attributeValue("name"));
			}
			for (String colName : columnsNames) {
				if (inverseRole == null) {
					continue;
				}
				// The XPath returns colName itself when the inverse role has a JoinColumn of that
				// name, and an empty string otherwise.
				String targetColumn = inverseRole
						.valueOf("db:JoinColumn[@name = '" + colName
								+ "']/@name");
				HashMap<String, String> keyColumns = new HashMap<>();
				if (xp.domainModel().getSuperDomainClass(
						sourceClass) != null) {
					List<Element> genJoinCols = Elements.selectElements(
							sourceClass, "Generalization/db:JoinColumn");
					for (Element genJoinCol : genJoinCols) {
						keyColumns.put(genJoinCol.attributeValue("name"),
								genJoinCol.attributeValue("attribute"));
					}
				} else {
					for (Element kattr : xp.domainModel()
							.getKeyAttributes(sourceClass)) {
						keyColumns.put(kattr.valueOf("@db:column"),
								kattr.attributeValue("id"));
					}
				}
				if (!Strings.isNullOrEmpty(targetColumn)
						&& keyColumns.containsKey(targetColumn)) {
					return colName;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Splits on '.', dropping empty parts, and cuts each token at its first '(' unless the '(' is
	 * at position 0. For example, "Self.r1.count(a1)" gives [Self, r1, count].
	 */
	public List<String> getDQTokens(String derivationQuery) {
		List<String> validTokens = Lists.newArrayList();
		for (String token : Splitter.on('.').omitEmptyStrings()
				.split(derivationQuery)) {
			if (token.indexOf("(") > 0) {
				token = StringUtils.substringBefore(token, "(");
			}
			validTokens.add(token);
		}
		return validTokens;
	}
}
