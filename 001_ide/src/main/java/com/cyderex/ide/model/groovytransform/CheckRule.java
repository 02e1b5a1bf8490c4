package com.cyderex.ide.model.groovytransform;

import java.util.List;

import javax.annotation.Nullable;

/** A check rule is a rule to detect and fix common mistakes in the source code. */
public interface CheckRule {
  /**
   * Gets original piece of text (name of function, constant or so)
   * 
   * @return the original text to be found, not null.
   */
  String getOriginal();

  /**
   * Gets possible corrections to original information.
   * 
   * @return a list of possible corrections, not null.
   */
  List<? extends Correction> getCorrections();

  /**
   * One possible fix for the original text. getCorrected may hold a hint for the programmer rather
   * than literal replacement text, and may be null.
   */
  public interface Correction {
    /**
     * Gets the corrected piece of text (function or so).
     * 
     * @return the corrected text. May be programmer hint.
     */
    @Nullable String getCorrected();

    /**
     * Gets notes about the correction.
     * 
     * @return notes, may be null.
     */
    @Nullable String getNotes();
  }
}
