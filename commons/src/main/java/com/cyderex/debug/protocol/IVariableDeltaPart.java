package com.cyderex.debug.protocol;

/** A change among variables: born, died or changed. */
public interface IVariableDeltaPart {
}
