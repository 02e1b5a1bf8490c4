/*
 * Base for mobile validation checks: it requires a MobileCheckContext, copies the mobile explorer,
 * fix factory and check helper from it into fields, then runs the inherited check so subclass code
 * can use them. The fields hold values only for the duration of check and are reset to null in a
 * finally block, so subclasses must read them only from code called inside that call.
 */
package com.cyderex.ide.model.validation.mobile;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.validation.ICheckContext;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.mobile.checks.MobileCheckHelper;
import com.cyderex.model.query.mobile.MobileExplorer;

import java.util.Set;

import javax.annotation.Nullable;

import org.dom4j.Element;
import org.dom4j.QName;

public abstract class AbstractMobileCheck extends AbstractIfmlCheck {

	protected @Nullable MobileExplorer explorer;
	protected @Nullable IMobileFixFactory fixFactory;
	protected @Nullable MobileCheckHelper helper;

	protected AbstractMobileCheck() {
		super();
	}

	protected AbstractMobileCheck(String localName) {
		super(toQNames(localName));
	}

	protected AbstractMobileCheck(QName qname) {
		super(toQNames(qname));
	}
	
	protected AbstractMobileCheck(Set<QName> qnames) {
		super(qnames);
	}

	@Override
	public void check(ICheckContext<Element> checkContext) {
		// Fails with IllegalArgumentException for any other context type, since the cast and the
		// mobile accessors below depend on it.
		Preconditions.checkArgument(
				checkContext instanceof MobileCheckContext,
				"Mobile checks require a Mobile check context");
		MobileCheckContext<?> mobileCheckContext = (MobileCheckContext<?>) checkContext;
		this.explorer = mobileCheckContext.getModelQueryContext().getExplorer().asMobile();
		this.fixFactory = mobileCheckContext.getFixFactory();
		this.helper = mobileCheckContext.getCheckHelper();
		try {
			super.check(checkContext);
		}
		finally {
			this.explorer = null;
			this.fixFactory = null;
			this.helper = null;
		}
	}
}
