package com.cyderex.ide.model.validation;

import com.google.common.base.Preconditions;
import com.cyderex.commons.dom4j.Elements2;
import com.cyderex.commons.mf.ui.validation.ICheckContext;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.ide.model.validation.checks.IfmlCheckHelper;
import com.cyderex.model.query.Context;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * A {@link ICheckContext} class specifically designed for the <b>IFML</b> model
 * that contains the
 * {@link #getModelQueryContext() modelQueryContext} which is <b>IFML</b> model
 * query context. Moreover, it contains a helper object, which facilitates the
 * use of some checks and can be obtained by {@link #getCheckHelper()}.
 * 
 * @see ICheckContext
 * 
 */
public class IfmlCheckContext<E extends Element> implements ICheckContext<E> {

	/**
	 * Element access, problem reporting and the fix factory are all delegated to this context.
	 */
	protected final ICheckContext<E> checkContext;

	protected final Context modelQueryContext;

	@Nullable
	private IfmlCheckHelper checkHelper;

	public IfmlCheckContext(ICheckContext<E> checkContext, Context modelQueryContext) {
		this.checkContext = Preconditions.checkNotNull(checkContext);
		this.modelQueryContext = Preconditions.checkNotNull(modelQueryContext);
	}

	@Override
	public E getElement() {
		return checkContext.getElement();
	}

	@Override
	public void addProblem(IProblemInfo<E> problemInfo) {
		checkContext.addProblem(problemInfo);
	}

	@Override
	public void addProblem(Object targetElement, IProblemInfo<E> problemInfo) {
		// The target must be a DOM element, either the checked element itself or one inside it.
		// Anything else is rejected with IllegalArgumentException, even if the wrapped context
		// would accept it.
		Preconditions.checkArgument(
			targetElement instanceof Element
				&& (Elements2.contains(
					getElement(),
					(Element) targetElement) || getElement() == targetElement),
			"Target %s is not related with checked element %s. When reporting IFML problems, related elements must be DOM elements contained within the checked element", targetElement, getElement());
		checkContext
			.addProblem(targetElement, problemInfo);
	}

	@Override
	public IIfmlFixFactory getFixFactory() {
		// A null factory passes through the cast. A factory of another type throws
		// ClassCastException.
		return (IIfmlFixFactory) checkContext.getFixFactory();
	}

	public Context getModelQueryContext() {
		return modelQueryContext;
	}

	/**
	 * Returns a helper to be used at check time.
	 * 
	 * @return the {@link IfmlCheckHelper check helper}
	 */
	public IfmlCheckHelper getCheckHelper() {
		// The helper is created once, on the first request. The lock keeps concurrent first
		// callers from creating two helpers.
		synchronized (this) {
			if (checkHelper == null) {
				checkHelper = createCheckHelper();
			}
		}
		return checkHelper;
	}

	/**
	 * Creates a new instance of {@link IfmlCheckHelper}.
	 * 
	 * @return the instance
	 */
	protected IfmlCheckHelper createCheckHelper() {
		return new IfmlCheckHelper(modelQueryContext.getExplorer());
	}

}
