/*
 * Wraps a check context together with a model query context, narrowing the fix factory and check
 * helper to their mobile types.
 */
package com.cyderex.ide.model.validation.mobile;

import com.cyderex.commons.mf.ui.validation.ICheckContext;
import com.cyderex.ide.model.validation.IfmlCheckContext;
import com.cyderex.ide.model.validation.mobile.checks.MobileCheckHelper;
import com.cyderex.model.query.Context;

import org.dom4j.Element;

public class MobileCheckContext<E extends Element> extends IfmlCheckContext<E> {

	public MobileCheckContext(ICheckContext<E> checkContext, Context modelQueryContext) {
		super(checkContext, modelQueryContext);
	}
	
	@Override
	public IMobileFixFactory getFixFactory() {
		// Throws ClassCastException unless the wrapped context supplies an IMobileFixFactory.
		return (IMobileFixFactory)checkContext.getFixFactory();
	}
	
	@Override
	public MobileCheckHelper getCheckHelper() {
		return (MobileCheckHelper)super.getCheckHelper();
	}
	
	@Override
	protected MobileCheckHelper createCheckHelper() {
		// Builds the helper over the mobile view of the query context's explorer.
		return new MobileCheckHelper(modelQueryContext.getExplorer().asMobile());
	}
}
