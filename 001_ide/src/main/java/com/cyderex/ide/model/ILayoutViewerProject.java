/*
 * Root-element form of the layout viewer, adding no members.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface ILayoutViewerProject
  extends
  IMFRootElement,
  ILayoutViewer {}
