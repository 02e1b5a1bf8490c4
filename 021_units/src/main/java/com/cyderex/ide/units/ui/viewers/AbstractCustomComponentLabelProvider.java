/*
 * Empty package-private base that the component label providers in this package extend.
 */
package com.cyderex.ide.units.ui.viewers;

abstract class AbstractCustomComponentLabelProvider implements
		ICustomComponentLabelProvider {

}
