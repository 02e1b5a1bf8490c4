/*
 * Abstract base for rule-like model elements. It shares one static update strategy, filters its
 * selected children down to sub-rules, and hands the search for the owning rules container to
 * VRuleHelper.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.core.operations.VRuleLikeUpdateStrategy;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.IVRuleLike;
import com.cyderex.ide.model.IVRulesContainer;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

abstract class VRuleLike extends WebMLElement implements IVRuleLike {
	private final static IMFUpdateStrategy<?> UPDATE_STRATEGY = new VRuleLikeUpdateStrategy();

	public VRuleLike(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public final List<ISubVRule> getSubVRuleList() {
		// Every element selected with "*" is fetched, then any that is not an ISubVRule is removed
		// from that same list in place.
		List<ISubVRule> elems = selectElements("*", null);
		Iterator i = elems.iterator();
		while (i.hasNext()) {
			if (!(i.next() instanceof ISubVRule)) {
				i.remove();
			}
		}
		return elems;
	}

	public final IVRulesContainer getClosestVRuleOwner() {
		return VRuleHelper.getClosestVRuleOwner(this);
	}
}
