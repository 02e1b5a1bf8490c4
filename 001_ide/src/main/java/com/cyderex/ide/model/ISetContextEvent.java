package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.SetContextEvent read-only model} of the
 * <code>&lt;SetContextEvent></code> <em>IFML Concept</em>.
 * 
 *
 */
public interface ISetContextEvent extends IMFElement, IFloatingEvent, 
		IThrowingEvent<IFloatingEventsContainer>, ICustomURLNameElement, IHomeViewElement, IProtectedElement,
		ISecureElement, ILandmarkElement, IDefaultElement, ITargetNavigationFlowElement, ITargetDataFlowElement,
		ITargetSuccessFlowElement, ITargetErrorFlowElement, ISourceSuccessFlowElement, ISourceDataFlowElement, 
		IIFMLEvent, IOMLEvent {

    /**
     * The fully qualified (with a namespace prefix) name of the <code>&lt;SetContextEvent></code>
     * <em>IFML Concept</em>.
     */
    public static final String QUALIFIED_NAME = "SetContextEvent";
    /**
     * The name of the XML Attribute in {@link #QUALIFIED_NAME the <code>&lt;SetContextEvent></code> <em>IFML Concept</em>}
     * which stores a value indicating whether the target <em>Context</em> must be reset before filling his {@link #CONTEXT_PARAMETERS context parameters}.
     * 
     */
    public static final String RESET_ATTRIBUTE_NAME = "reset";
    /**
     * The name of the XML Element <code>&lt;contextParameters></code> in the {@link #QUALIFIED_NAME <code>&lt;SetContextEvent></code>
     * <em>IFML Concept</em>} which stores the collection of parameters that must be added to the target
     * <em>Context</em>.
     * 
     */
    public static final String CONTEXT_PARAMETERS = "contextParameters";
}
