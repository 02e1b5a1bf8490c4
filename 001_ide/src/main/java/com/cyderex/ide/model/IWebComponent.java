/*
 * An interaction flow element that reports its usage as one Usage constant.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IWebComponent extends IMFElement, IInteractionFlowElement {

	public static enum Usage {
		PAGE, CHAIN, UNKNWON
	}

	Usage getUsage();

}
