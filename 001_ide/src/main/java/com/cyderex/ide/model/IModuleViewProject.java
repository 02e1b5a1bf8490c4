/*
 * Root-element form of a module view, adding no members.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IModuleViewProject
    extends IMFRootElement, IModuleView {
}
