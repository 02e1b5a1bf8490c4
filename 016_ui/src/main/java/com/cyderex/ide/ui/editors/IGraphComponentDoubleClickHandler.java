/*
 * Graph-component variant of IComponentDoubleClickHandler that adds no methods.
 */
package com.cyderex.ide.ui.editors;

public interface IGraphComponentDoubleClickHandler extends
        IComponentDoubleClickHandler {

}
