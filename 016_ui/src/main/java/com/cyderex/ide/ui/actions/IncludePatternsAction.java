/*
 * Offers model patterns for the current selection. Only a single element that is both a screen
 * container and an action container gets one pattern, the LoginAndHomeMobileModel instance.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.AbstractIncludePatternsAction;
import com.cyderex.commons.mf.ui.patterns.IModelPatternCreator;
import com.cyderex.ide.model.IActionContainer;
import com.cyderex.ide.model.IScreenContainer;
import com.cyderex.ide.ui.patterns.LoginAndHomeMobileModel;

import java.util.Collection;

public final class IncludePatternsAction extends AbstractIncludePatternsAction {

	public IncludePatternsAction() {
		super("webml", IncludePatternsAction.class.getSimpleName()); 
	}

	@Override
	protected Collection<IModelPatternCreator> getAvailableModelPatternCreators(final Collection<IMFElement> selectedElements) { 
		// A null, empty or multi-element selection returns null, not an empty collection, and so
		// does a single element of any other kind.
		if ( selectedElements != null && selectedElements.size() == 1 ) { 
			final IMFElement singleElement = selectedElements.iterator().next();
			if ( singleElement instanceof IScreenContainer && singleElement instanceof IActionContainer ) {
				return Lists.<IModelPatternCreator>newArrayList(LoginAndHomeMobileModel.INSTANCE);
			}
			return null;
		}
		return null;
	}

}
