/*
 * Empty abstract base grouping XSD mapping sections under AbstractWebMLPropertySection.
 */
package com.cyderex.ide.ui.properties;

public abstract class AbstractXsdMappingPropertySection extends AbstractWebMLPropertySection{

}
