package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import javax.annotation.Nonnull;

/**
 * <p>
 * interface for element that can have special or configurable semantic
 * based on the configuration of the model
 */
public interface IMFSpecialBehavior {
  
  /**
   * true if element can be copied, false otherwise
   */
  boolean canBeCopied();
  
  /**
   * true if element can be deleted, false otherwise
   * @param imfElement the element to check
   * @return true if can be deleted, false otherwise
   */
  boolean canBeDeleted(@Nonnull IMFElement imfElement);
  
  /**
   * Unlike canBeDeleted, the remaining checks take no element argument.
   */
  boolean canBeRenamed();
  
  boolean canBeModifiedType();
  
  boolean canBeMapped();
  
  
  /**
   * Bindability flag, kept separate from the copy, delete, rename, type-change and mapping checks.
   */
  boolean isBindable();
}
