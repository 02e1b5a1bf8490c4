/*
 * Abstract base for service view palette creation factories; it adds nothing to its parent.
 */
package com.cyderex.ide.ui.editors;

public abstract class ServiceViewToolCommandCreationFactory extends
        AbstractCydeRexViewToolCommandCreationFactory {
}
