/*
 * Combines the model-element and WebML element contracts and declares no members.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IWebMLXYElement extends IMFElement, IWebMLElement {
}
