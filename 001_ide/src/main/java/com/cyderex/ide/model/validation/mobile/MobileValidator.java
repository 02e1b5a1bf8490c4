/*
 * Configures the IFML validator for mobile projects: it passes the shared and the mobile check
 * package names to the base validator, wraps each incoming check context in a MobileCheckContext,
 * and publishes the set of reportable problem types.
 */
package com.cyderex.ide.model.validation.mobile;

import com.cyderex.commons.mf.ui.validation.IFix;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.mf.ui.validation.ICheckContext;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.ide.model.validation.IfmlCheckContext;
import com.cyderex.ide.model.validation.IfmlValidator;
import com.cyderex.model.query.Context;

import java.util.Set;

import org.dom4j.Element;

public class MobileValidator extends IfmlValidator<IFix<?>, Object> {
	
	public static final String COMMON_CHECKS_PACKAGE = "com.cyderex.ide.model.validation.checks";
	public static final String SPECIFIC_CHECKS_PACKAGE = "com.cyderex.ide.model.validation.mobile.checks";
	
	public MobileValidator(Context modelQueryContext, IMobileFixFactory fixFactory) {
		super(modelQueryContext, ImmutableList.of(COMMON_CHECKS_PACKAGE, SPECIFIC_CHECKS_PACKAGE), fixFactory);
	}
	
	@Override
	protected <T extends Element> IfmlCheckContext<T> createIfmlCheckContextWrapper(
			ICheckContext<T> checkContext, Context modelQueryContext) {
		// Mobile checks reject any context that is not a MobileCheckContext, so every wrapped
		// context has to be of this type.
		return new MobileCheckContext<>(checkContext, modelQueryContext);
	}
	
	public static Set<IProblemInfo.IType> getProblemTypes() {
		return MobileProblemTypes.get();
	}
}
