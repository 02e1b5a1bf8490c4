/*
 * Builds the abstract WebML graph node presentation from the names "gr:x" and "gr:y".
 */
package com.cyderex.ide.ui.viewers;

public final class WebMLXYGraphNodePresentation extends AbstractWebMLGraphNodePresentation
{
   public WebMLXYGraphNodePresentation()
   {
      super("gr:x", "gr:y");
   }
}
