package com.cyderex.ide.model.groovytransform;

import javax.annotation.Nullable;

/** Families are used to generally categorize check rules. */
public interface CheckFamily {
  /**
   * Gets the title of the family.
   * 
   * @return the name of the family, never null
   */
  String getGenericTitle();

  /**
   * Gets the description of the family.
   * 
   * @return the description of the family.
   */
  @Nullable String getGenericDescription();
}
