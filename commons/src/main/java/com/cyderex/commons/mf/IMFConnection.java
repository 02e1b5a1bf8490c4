package com.cyderex.commons.mf;

/**
 * An element linking two other elements (flows, associations...).
 */
public interface IMFConnection extends IMFElement {
}
