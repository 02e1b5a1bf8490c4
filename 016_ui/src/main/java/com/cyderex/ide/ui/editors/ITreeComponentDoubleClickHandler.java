/*
 * Tree-component variant of IComponentDoubleClickHandler that declares no methods of its own.
 */
package com.cyderex.ide.ui.editors;

public interface ITreeComponentDoubleClickHandler extends
        IComponentDoubleClickHandler {

}
