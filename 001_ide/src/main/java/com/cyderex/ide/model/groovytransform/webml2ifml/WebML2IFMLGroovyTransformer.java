/*
 * Wraps one Converter, built in the constructor and shared by every call, that converts templates
 * and scripts and implements IssueChecker by combining the checker operations of its issue
 * finders. Loose match patterns are merged into one union, and check families and rules are
 * concatenated. Queries and updates for a single rule go to the first finder that accepts it.
 * Finders are tried in the order getIssueFinders returns them.
 */
package com.cyderex.ide.model.groovytransform.webml2ifml;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.cyderex.commons.base.Patterns;
import com.cyderex.commons.transform.groovy.convert.Conversion;
import com.cyderex.commons.transform.groovy.convert.Converter;
import com.cyderex.commons.transform.groovy.convert.GroovyIssueFinder;
import com.cyderex.commons.transform.groovy.convert.TagHandler;
import com.cyderex.ide.model.groovytransform.CheckFamily;
import com.cyderex.ide.model.groovytransform.CheckRule;
import com.cyderex.ide.model.groovytransform.IssueChecker;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The main class for the IFML follow-up of the groovy transformer
 * 
 */
public final class WebML2IFMLGroovyTransformer implements IssueChecker {
	
	/**
	 * The ready-to-use converter that will be used for every conversion
	 * performed by the instance.
	 */
	private final Converter converter;
	
	/**
	 * Creates a new webml2ifml transformer
	 */
	public WebML2IFMLGroovyTransformer() {
		this.converter = new Converter();
		// Each generation tag handler is registered as both an original and a converted handler,
		// so the same wr tags are recognized before and after conversion.
		for(TagHandler tagHanlder : TagHandlers.getGenerationTagHandlers()) {
			converter.addOriginalTagHandler(tagHanlder);
			converter.addConvertedTagHandler(tagHanlder);
		}
		converter.addIssueFinder(new WebML2IFMLInputVariableIssueFinder());
		converter.addIssueFinder(new WebML2IFMLHelpersIssueFinder());
		converter.addIssueFinder(new WebML2IFMLDOMIssueFinder());
		converter.addIssueFinder(new WebML2IFMLTagIssueFinder());
	}
	
	/**
	 * @see com.cyderex.ide.model.groovytransform.IssueChecker#createLooseMatchPattern()
	 */
	@Override
	public Optional<Pattern> createLooseMatchPattern() {
		List<Pattern> subPatterns = Lists.newArrayList();
		for(GroovyIssueFinder issueFinder : converter.getIssueFinders()) {
			// A finder that is not an IssueChecker makes the whole call fail, rather than
			// returning a pattern that misses that finder. getCheckFamilies and getCheckRules skip
			// such finders instead.
			if(!(issueFinder instanceof IssueChecker)) {
				throw new UnsupportedOperationException("Not all internal issue finders support a loose match pattern");
			}
			Optional<Pattern> subPattern = ((IssueChecker)issueFinder).createLooseMatchPattern();
			if(subPattern.isPresent()) {
				subPatterns.add(subPattern.get());
			}
		}
		// When no finder offers a pattern, absent is returned instead of a union of zero patterns.
		if(!subPatterns.isEmpty()) {
			return Optional.of(Patterns.union(subPatterns));
		}
		return Optional.absent();
	}

	/**
	 * @see com.cyderex.commons.transform.groovy.convert.Converter#convertTemplate(java.lang.String)
	 */
	public Conversion convertTemplate(String originalText) {
		return converter.convertTemplate(originalText);
	}

	/**
	 * @see com.cyderex.commons.transform.groovy.convert.Converter#convertScript(java.lang.String)
	 */
	public Conversion convertScript(String originalText) {
		return converter.convertScript(originalText);
	}	
		
	/**
	 * @see com.cyderex.ide.model.groovytransform.IssueChecker#getCheckFamilies()
	 */
	@Override
	public Collection<? extends CheckFamily> getCheckFamilies() {
		// Families from every checker are appended in finder order, and duplicates are kept.
		List<CheckFamily> result = Lists.newArrayList();
		for(GroovyIssueFinder issueFinder : converter.getIssueFinders()) {
			if(issueFinder instanceof IssueChecker) {
				result.addAll(((IssueChecker)issueFinder).getCheckFamilies());
			}
		}
		return result;
	}

	/**
	 * @see com.cyderex.ide.model.groovytransform.IssueChecker#getCheckRules(com.cyderex.ide.model.groovytransform.CheckFamily)
	 */
	@Override
	public Collection<? extends CheckRule> getCheckRules(CheckFamily family) {
		List<CheckRule> result = Lists.newArrayList();
		for(GroovyIssueFinder issueFinder : converter.getIssueFinders()) {
			if(issueFinder instanceof IssueChecker) {
				result.addAll(((IssueChecker)issueFinder).getCheckRules(family));
			}
		}
		return result;
	}
	
	/**
	 * @see com.cyderex.ide.model.groovytransform.IssueChecker#isCheckRuleEnabled(com.cyderex.ide.model.groovytransform.CheckRule)
	 */
	@Override
	public boolean isCheckRuleEnabled(CheckRule rule) {
		for(GroovyIssueFinder issueFinder : converter.getIssueFinders()) {
			if(issueFinder instanceof IssueChecker) {
				try {
					// A finder that does not own the rule throws IllegalArgumentException. That
					// exception is swallowed and the next finder is tried, so the first finder
					// that answers decides the result.
					return ((IssueChecker)issueFinder).isCheckRuleEnabled(rule);
				}
				catch(IllegalArgumentException ex) {	
				}
			}
		}
		// Reached only when every IssueChecker finder rejected the rule, or when none exists.
		throw new IllegalArgumentException("Unknown check rule");
	}
	
	/**
	 * @see com.cyderex.ide.model.groovytransform.IssueChecker#setCheckRuleEnabled(com.cyderex.ide.model.groovytransform.CheckRule, boolean)
	 */
	@Override
	public void setCheckRuleEnabled(CheckRule rule, boolean enabled) {
		for(GroovyIssueFinder issueFinder : converter.getIssueFinders()) {
			if(issueFinder instanceof IssueChecker) {
				try {
					((IssueChecker)issueFinder).setCheckRuleEnabled(rule, enabled);
					// Returning here stops after the first finder that accepts the rule, so at
					// most one finder's setting changes.
					return;
				}
				catch(IllegalArgumentException ex) {	
				}
			}
		}		
		// As in isCheckRuleEnabled, the call fails only when no checker accepted the rule.
		throw new IllegalArgumentException("Unknown check rule");
	}
	
}
