/*
 * Marks a model element as also an IWebMLElement, and declares no members of its own.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IInteractionFlowModelElement extends IMFElement, IWebMLElement {}
