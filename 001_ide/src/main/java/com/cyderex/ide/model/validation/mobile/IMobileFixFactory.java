/*
 * Marker subtype of the IFML fix factory, handed to mobile checks through their check context.
 */
package com.cyderex.ide.model.validation.mobile;

import com.cyderex.ide.model.validation.IIfmlFixFactory;

public interface IMobileFixFactory extends IIfmlFixFactory {

}
