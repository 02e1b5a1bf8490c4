package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.GenericExpressionType;

/**
 * This interface represents an expression of some wide meaning that can be
 * retrieved somehow applying some logic.
 * <p>
 * Expression are build with a binding key, or provided by a page element. This
 * element will be at some level carried on by a page element until all
 * description of the binding is done.
 * <p>
 * Typically it is a binding (oid), that is keyword, that
 * represents some domain class attribute.
 * <p>
 * This expression can be a derivation query related to some domain class.
 * <p>
 * Generic expressions are removed by running flow, always calling resolveBinding 
 * method.
 * 
 */
public interface IGenericExpression extends IMFElement, IWebMLElement {

	/**
	 * Reports what the expression yields as a GenericExpressionType. Bindings and derivation
	 * queries share this interface, so this is how their results are told apart.
	 */
	GenericExpressionType getReturnType();

}
