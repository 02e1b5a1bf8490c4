/*
 * Names the parts of a generation run, each shown as the label that toString returns.
 */
package com.cyderex.ide.deploy.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum GenerationPhase {

  /**
   * JSP and JSP_FULL share "MVCPagesOnly", LOGIC pairs share "Logic", and ALL pairs share "All",
   * so printed phases cannot tell the pairs apart.
   */
  JSP("MVCPagesOnly"), LOGIC("Logic"), JSP_FULL("MVCPagesOnly"), LOGIC_FULL("Logic"), ALL("All"), ALL_FULL("All");;

  private final String name;

  private GenerationPhase(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * Copies the arguments into a read-only list.
   */
  public static final List<GenerationPhase> toList(GenerationPhase... phases) {
    List<GenerationPhase> phaseList = new ArrayList<GenerationPhase>();
    phaseList.addAll(Arrays.asList(phases));
    return Collections.unmodifiableList(phaseList);
  }




}
