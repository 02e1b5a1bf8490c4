package com.cyderex.commons.mf.ui.properties;

/**
 * A property item that is shown only in the sections it can be activated on.
 */
public interface IPluginPropertyItemActivator {

	boolean canBeActivatedOn(MFPropertySection propertySection);
}
