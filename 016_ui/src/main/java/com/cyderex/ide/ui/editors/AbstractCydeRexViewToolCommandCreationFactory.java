/*
 * Abstract GEF creation factory that leaves both factory methods to its subclasses.
 */
package com.cyderex.ide.ui.editors;

import org.eclipse.gef.requests.CreationFactory;

abstract class AbstractCydeRexViewToolCommandCreationFactory implements CreationFactory {
	
	public AbstractCydeRexViewToolCommandCreationFactory() {
	}
	
}
