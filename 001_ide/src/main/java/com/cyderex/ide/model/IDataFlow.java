/*
 * Describes an interaction flow whose two ends are typed as a source data-flow element and a
 * target data-flow element.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IDataFlow extends IMFElement, IInteractionFlow {
    
    public static final String QUALIFIED_NAME = "DataFlow";

    public ISourceDataFlowElement getSourceElement();
    
    public ITargetDataFlowElement getTargetElement();

}
