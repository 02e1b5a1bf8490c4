package com.cyderex.ide.model.validation;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.mf.ui.validation.Checks;
import com.cyderex.commons.mf.ui.validation.ICheck;
import com.cyderex.commons.mf.ui.validation.ICheckContext;
import com.cyderex.commons.mf.ui.validation.IProblemReporter;
import com.cyderex.commons.mf.ui.validation.IXMLCheck;
import com.cyderex.commons.mf.ui.validation.XMLValidator;
import com.cyderex.model.query.Context;

import java.util.Collection;

import com.cyderex.commons.mf.ui.validation.IFix;

import org.dom4j.Element;
import org.osgi.framework.Bundle;

/**
 * Validates a IFML XML based on a set of checks read from packages.
 * F and E name, for the callers, the fixes offered and the elements they apply to.
 */
public class IfmlValidator<F extends IFix<?>, E> extends XMLValidator {

	private final Context		modelQueryContext;

	/**
	 * Creates a new validator from the given packages
	 * 
	 * @param modelQueryContext
	 *          the associated model query context
	 * @param checksPackages
	 *          the packages (of the declaring bundle) from where to read the
	 *          checks
	 * @param fixFactory
	 *          the associated fix factory
	 */
	public IfmlValidator(Context modelQueryContext, Iterable<String> checksPackages,
			IIfmlFixFactory fixFactory) {
		super(fixFactory);
		// Throws NullPointerException on a null context, so every check context created later can
		// rely on having one.
		this.modelQueryContext = Preconditions.checkNotNull(modelQueryContext);

		// Checks are always read from the bundle declaring IfmlValidator, even when a subclass
		// lives in another bundle.
		Bundle bundle = Bundles.getDeclaringBundle(IfmlValidator.class);
		for (String checksPackage : checksPackages) {
			Collection<IXMLCheck> checks = Checks.createFrom(bundle, //
					checksPackage, //
					IXMLCheck.class, //
					Element.class);
			// Only enforced with assertions enabled; otherwise a package with no checks just adds
			// nothing.
			assert !checks.isEmpty() : "No checks found in package " + checksPackage;
			for (IXMLCheck check : checks) {
				addCheck(check);
			}
		}
	}

	/**
	 * Returns true if the given element is included. Any element with
	 * attribute {@code _sel} equal to {@code t} is accepted.
	 * 
	 * @param element
	 *          the element
	 * @return true if the element is included
	 */
	@Override
	protected boolean isElementIncluded(Element element) {
		// A missing _sel attribute yields null, so such elements are excluded; only the exact
		// value "t" is accepted.
		return "t".equals(element.attributeValue("_sel"));
	}

	/**
	 * Override default context creation to wrap an IfmlCheckContext.
	 * 
	 * @param check
	 *          the check
	 * @param element
	 *          the checked element
	 * @param problemReporter
	 *          the problem reporter
	 * @return the associated check context wrapped after default creation
	 */
	@Override
	protected final <T extends Element> ICheckContext<T> createCheckContext(
			ICheck<T> check, T element, IProblemReporter problemReporter) {
		ICheckContext<T> checkContext = super.createCheckContext(check, element,
				problemReporter);
		// Every context is wrapped; this method is final, so subclasses change the wrapper through
		// createIfmlCheckContextWrapper instead.
		return createIfmlCheckContextWrapper(checkContext, modelQueryContext);
	}

	/**
	 * Hook for subclasses to supply their own IfmlCheckContext around the default context.
	 */
	protected <T extends Element> IfmlCheckContext<T> createIfmlCheckContextWrapper(
			ICheckContext<T> checkContext, Context modelQueryContext) {
		return new IfmlCheckContext<T>(checkContext, modelQueryContext);
	}

}
