/*
 * Deprecated marker that combines module-or-action roles and declares no members of its own.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

@Deprecated
public interface IAbstractModuleOrAction extends IMFElement, IWebMLElement, IInteractionFlowElement, IPageComponent,
		IChainComponent {

}
