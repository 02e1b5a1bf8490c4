/*
 * Makes a content module definition usable as a model root element without adding any members.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IContentModuleDefinitionProject 
extends IMFRootElement, IContentModuleDefinition {
    
}
