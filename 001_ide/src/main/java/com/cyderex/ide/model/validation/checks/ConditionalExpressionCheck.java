/*
 * Validates a conditional expression and the condition elements directly under it. At least one
 * condition must exist, and the 'empty' default policy requires every condition to be implied.
 * Each identifier in the optional boolean expression must be a reserved word or the id of one of
 * those conditions. Problem messages name the expression's parent element.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.elements.MElements;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ConditionalExpressionCheck extends AbstractIfmlCheck {

    public boolean filterXMLElement(Element element) {
    	// Matches elements whose qualified name ends in ConditionalExpression, and also any
    	// element with a condition child, even without that name.
    	if (element.getQualifiedName().endsWith("ConditionalExpression")) {
    		return true;
    	}
    	if (element.selectSingleNode("AttributesCondition|AssociationRoleCondition|KeyCondition") != null) {
    		return true;
    	}
    	return false;
    }
    
    @Override
	public void doCheck(Element condExpression) {

		List<Element> conditions  = Elements.selectElements(condExpression, "AttributesCondition|AssociationRoleCondition|KeyCondition");

		if(conditions.size() == 0){

			createProblem(InteractionProblem.CONDITIONAL_EXPR_INVALID, "Missing conditions for the Conditional Expression of %s.", MElements.getName(condExpression.getParent())).add();
		}

		// With the 'empty' policy, one problem is reported if any condition is not implied, that
		// is, when its implied attribute is missing, empty or 'false'. The break keeps it to a
		// single problem.
		if("empty".equals(condExpression.attributeValue("defaultPolicy", ""))){

			for(Element condition : conditions){
				String implied = condition.attributeValue("implied", "");
				if(Strings.isNullOrEmpty(implied) || "false".equals(implied)){
					createProblem(InteractionProblem.CONDITIONAL_EXPR_INVALID,
							"Invalid policy for the Conditional Expression of %s: in case of required condition(s) only 'Fill' and 'Empty' are supported.", MElements.getName(condExpression.getParent())).add();
					break;
				}
			}
		}
		String expression = condExpression.attributeValue("expression", "");

		if(!Strings.isNullOrEmpty(expression)){
			ImmutableList<String> reservedWords = ImmutableList.of("(",")","AND","OR","NOT","IFNULLTRUE","IFNULLFALSE");
			List<String> conditionsIds = Lists.newArrayList();

			for(Element condition : conditions){
				conditionsIds.add(condition.attributeValue("id"));
			}

			// '#' is made a word character so that it stays inside identifier tokens. Single
			// characters such as '(' come back as their own type code and are turned into
			// one-character tokens.
			StreamTokenizer st = new StreamTokenizer(new StringReader(
					expression));
			st.wordChars('#', '#');

			try {
				while ((st.nextToken()) != StreamTokenizer.TT_EOF) {
					String token = (st.ttype > 0 ? Character.toString((char) st.ttype)
							: StringUtils.trim(st.sval));

					// Reserved words match in any case, condition ids only exactly. For conditions
					// c1 and c2, '(c1 and not c2)' passes, while 'C1' or 'c3' is reported.
					if (StringUtils.isBlank(token)
							|| reservedWords.contains(token.toUpperCase())
							|| conditionsIds.contains(token)) {
						continue;
					}
					createProblem(
							StructureProblem.REFERENCE_INVALID,
							"Invalid condition identifier %s for the Conditional Expression of %s.",
							token, MElements.getName(condExpression.getParent())).add();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

    }
}
