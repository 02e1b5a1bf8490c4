package com.cyderex.ide.model.groovytransform;

import com.google.common.base.Optional;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * A checker able to find a set of issues in code and associate them to families.
 * 
 * Checkers return instances of {@link CheckFamily} and {@link CheckRule} to
 * allow a module using checkers to eventually enable/disable a set of rules.
 * 
 * Also, since most checkers are aware of the code which will be acted upon
 * (e.g.: they have the definition of some variable) it is easier if they can
 * also provide a regex pattern which matches names of issues.
 */
public interface IssueChecker {
	
	/**
	 * Returns existing check families for this checker.
	 */
	Collection<? extends CheckFamily> getCheckFamilies();
	
	/**
	 * Returns the rules belonging to the given family.
	 * 
	 * @param family a check family
	 * @return rules belonging to the family, not including rules belonging to
	 *         the parent families
	 * @see CheckFamily#getParent()
	 */
	Collection<? extends CheckRule> getCheckRules(CheckFamily family);
	
	/**
	 * Returns if this checker will update the state of the codebase (i.e. it
	 * will find and correct errors) according to the given rule.
	 * 
	 * @param rule a check rule belonging to this finder
	 */
	boolean isCheckRuleEnabled(CheckRule rule);
	
	/**
	 * Set if this checker must update the state of the codebase (i.e. it will
	 * find and correct errors) according to the given rule. 
	 * 
	 * @param rule a check rule belonging to this finder
	 */
	void setCheckRuleEnabled(CheckRule rule, boolean enable);
	
	/**
	 * Returns a pattern that matches elements considered to be issues in this
	 * issue finder.
	 * 
	 * While in general this may depend on the rules enabled, this method
	 * in some cases should always exclude some patterns.
	 * E.g.: an issue finder dealing with removed variable names might return a
	 * pattern matching things like "foo" but this method should never return a
	 * pattern matching common groovy reserved words like "null" or "String".
	 */
	Optional<Pattern> createLooseMatchPattern();
	
}
