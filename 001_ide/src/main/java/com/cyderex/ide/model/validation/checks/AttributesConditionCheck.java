/*
 * Validates one AttributesCondition element. It first checks that attributes are given and flags
 * predicate and boolean operator pairs that contradict each other. It then resolves each
 * space-separated attribute token, either directly by id or through a dot-separated association
 * role chain, and checks the token against the domain class the condition selects. That class is
 * found through the definition of the enclosing conditional expression, and the token checks run
 * only if the class exists. Problems are created as they are found, and some of them end the
 * method at once, so tokens after the failing one are not examined.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.model.elements.AttributesConditionElements;
import com.cyderex.model.elements.MElements;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class AttributesConditionCheck extends AbstractIfmlCheck {

	public AttributesConditionCheck() {
		super("AttributesCondition");
	}

	@Override
	public void doCheck(Element attrCondition) {

		// Reported without stopping the method; with no tokens, the loop further down simply does
		// nothing.
		if (Strings.isNullOrEmpty(attrCondition.attributeValue(
				"attributes", ""))) {
			createProblem(
					StructureProblem.REFERENCE_MISSING,
					"The attributes for the condition '%s' are unspecified",
					MElements.getName(attrCondition)).add();
		}

		// The selector definition is the parent of the unit type registered under this element's
		// name path for the project's supported components type. Its class id expression is
		// evaluated against the condition to read the id of the selected domain class.
		ComponentsProjectType componentsProjectType = ComponentsProjectType
				.getSupportedType(this.projectType);
		IConditionalExpression<?, ?, ?, ?> selectorDef = (IConditionalExpression<?, ?, ?, ?>) UnitHelper
				.getTypeByName(UnitHelper.getNamePath(attrCondition), null,
						componentsProjectType).getParent();
		String dClassId = attrCondition.valueOf(selectorDef.getClassIdExpr());
		Optional<Element> dClassOpt = explorer.getByIdOptional(dClassId);
		// An unknown domain class ends the check silently, so none of the checks below run and no
		// problem is reported for it.
		if (!dClassOpt.isPresent()) {
			return;
		}
		Element dClass = dClassOpt.get();
		List<Element> dClassAttrs = explorer.domainModel()
				.getAttributes(dClass);
		String predicate = attrCondition.attributeValue("predicate", "");
		String operator = attrCondition.attributeValue("booleanOperator", "");

		if (!Strings.isNullOrEmpty(operator)
				&& !Strings.isNullOrEmpty(predicate)) {
			// Equal joined by And, and Not Equal joined by Or, are reported. Each problem gets a
			// fix that swaps the operator, distributed to this element, which is located by its
			// id.
			if ("eq".equals(predicate) && "and".equals(operator)) {
				IFix<?> fix = fixFactory.changeAttribute(
						"Set boolean operator to 'or'", "booleanOperator",
						"or");
				fix = fixFactory.distributed("id('"
						+ attrCondition.attributeValue("id") + "')", fix);
				createProblem(
						InteractionProblem.CONDITIONAL_EXPR_INVALID,
						"Invalid combination of predicate 'Equal' and boolean operator 'And' for the condition %s",
						MElements.getName(attrCondition)).withFix(fix).add();
			} else if ("neq".equals(predicate) && "or".equals(operator)) {
				IFix<?> fix = fixFactory.changeAttribute(
						"Set boolean operator to 'and'", "booleanOperator",
						"and");

				fix = fixFactory.distributed("id('"
						+ attrCondition.attributeValue("id") + "')", fix);
				createProblem(
						InteractionProblem.CONDITIONAL_EXPR_INVALID,
						"Invalid combination of predicate 'Not Equal' and boolean operator 'Or' for the condition %s",
						MElements.getName(attrCondition)).withFix(fix).add();
			}
		}

		String attributes = attrCondition.attributeValue("attributes", "");

		// Aggregate function names accepted as the prefix of a token such as 'sum(att3)'.
		ImmutableList<String> rightCalculatedValues = ImmutableList.of("count",
				"countDistinct", "avg", "max", "min", "sum");

		for (String attrId : Splitter.on(' ').omitEmptyStrings().split(attributes)) {
			String aggregateOp = null;

			// A token with '(' after its first character is read as an aggregate call, so
			// 'max(att2)' gives aggregateOp 'max' and attrId 'att2'. With no closing parenthesis,
			// substringBetween yields null, which defaultString turns into an empty id.
			if (attrId.indexOf("(") > 0) {
				aggregateOp = StringUtils.substringBefore(attrId, "(");
				attrId = StringUtils.defaultString(StringUtils.substringBetween(attrId, "(", ")"));
			}
			if (aggregateOp != null
					&& !rightCalculatedValues.contains(aggregateOp)) {
				createProblem(
						InteractionProblem.CONDITIONAL_EXPR_INVALID,
						"Invalid attribute '"
								+ attrId
								+ "' specified for the condition ", attrId,
						MElements.getName(attrCondition)).add();
			} else {
				Optional<Element> attr;
				// A plain token is looked up directly as an id. A dotted one such as 'r1.r2.att3'
				// is split into the role chain 'r1', 'r2' and the attribute 'att3'.
				if (attrId.indexOf(".") == -1) {
					attr = explorer.getByIdOptional(attrId);
				} else {

					String roleChainString = StringUtils.substringBeforeLast(
							attrId, ".");
					List<String> roleChainList = Lists.newArrayList();

					for (String curRole : Splitter.on('.').omitEmptyStrings().split(roleChainString)) {

						roleChainList.add(curRole);
					}
					Optional<Element> firstRole = explorer
							.getByIdOptional(roleChainList.get(0));
					Optional<Element> lastRole = explorer
							.getByIdOptional(roleChainList.get(roleChainList
									.size() - 1));

					attr = explorer
							.getByIdOptional(StringUtils.substringAfterLast(
									attrId, "."));

					// The first role's source class must be the selected class or one of its
					// superclasses; nothing is checked if the role is unknown.
					if (firstRole.isPresent()
							&& !explorer
									.domainModel()
									.getSuperDomainClassHierarchy(dClass)
									.contains(
											explorer.domainModel()
													.getSourceDomainClass(
															firstRole.get()))) {
						createProblem(
								InteractionProblem.CONDITIONAL_EXPR_INVALID,
								"Invalid association role chain source class for the condition '%s'",
								MElements.getName(attrCondition)).add();
					}
					// The attribute's owning element must be the last role's target class or one
					// of its superclasses; the check is skipped when either lookup failed.
					if (lastRole
							.isPresent()
							&& attr.isPresent()
							&& !explorer
									.domainModel()
									.getSuperDomainClassHierarchy(
											explorer.domainModel()
													.getTargetDomainClass(
															lastRole.get()))
									.contains(attr.get().getParent())) {
						createProblem(
								InteractionProblem.CONDITIONAL_EXPR_INVALID,
								"Invalid association role chain target class for the condition '%s'",
								MElements.getName(attrCondition)).add();

					}
				}

					// An unresolved id returns at once, so no later token of this condition is
					// checked.
					if (!attr.isPresent()) {
						createProblem(
								StructureProblem.REFERENCE_MISSING,
								"Invalid attribute identifier '%s' for the condition '%s'",
								attrId, MElements.getName(attrCondition)).add();
						return;
					}
					// Only plain ids must belong to the selected class's attributes; chained
					// attributes were checked against the role chain instead.
					if (attrId.indexOf(".") == -1
							&& !dClassAttrs.contains(attr.get())) {

						createProblem(StructureProblem.REFERENCE_ILLEGAL,
								"Invalid attribute '%s' for the condition '%s'",
								attrId, MElements.getName(attrCondition)).add();

						return;
					}
					Element attrElement = attr.get();
					String type = attrElement.attributeValue("type", "");
					String value = attrCondition.attributeValue("value", "");
					// For numeric and boolean attributes, the text predicates beginsWith, endsWith
					// and contains are rejected. Otherwise each '|'-separated part of the value is
					// passed to the helper's pattern check, and every returned message becomes its
					// own problem; for example, the value '1|2' is checked twice.
					if ("decimal".equals(type) || "boolean".equals(type)
							|| "float".equals(type) || "integer".equals(type)) {
						if ("beginsWith".equals(predicate)
								|| "endsWith".equals(predicate)
								|| "contains".equals(predicate)) {
							createProblem(
									InteractionProblem.CONDITIONAL_EXPR_INVALID,
									"The predicate '%s' of the condition '%s' is incompatible with the type '%s'",
									predicate,
									AttributesConditionElements
											.getName(attrCondition), type).add();
							return;
						}
						if ("text".equals(type)
								&& ("eq".equals(predicate) || "neq".equals(predicate)
										|| "gt".equals(predicate) || "gteq".equals(predicate)
										|| "lt".equals(predicate) || "lteq".equals(predicate))) {
							createProblem(
									InteractionProblem.CONDITIONAL_EXPR_INVALID,
									"The predicate '%s' of the condition '%s' is incompatible with the type '%s'",
									predicate,
									AttributesConditionElements
											.getName(attrCondition), type).add();
							return;
						}
						if (!Strings.isNullOrEmpty(value)) {
							for (String curValue : Splitter.on('|').omitEmptyStrings().split(value)) {
								List<String> result = helper.isValuePatternValid(
										attrCondition, curValue, type, "condition");
								for (String error : result) {
									createProblem(
											InteractionProblem.CONDITIONAL_EXPR_INVALID,
											error).add();
								}
							}
						}
					}
			}
		}
	}

}
