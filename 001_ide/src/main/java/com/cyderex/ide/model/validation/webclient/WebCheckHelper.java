package com.cyderex.ide.model.validation.webclient;

import com.google.common.base.Preconditions;
import com.cyderex.ide.model.validation.checks.IfmlCheckHelper;
import com.cyderex.model.query.webnew.NewWebExplorer;

/**
 * Helper for validation checks regarding Web projects.
 * 
 */
public final class WebCheckHelper extends IfmlCheckHelper {

  /** The Web explorer. */
  private final NewWebExplorer xp;

  /**
   * Creates a new Web check helper.
   * 
   * @param xp the Web project explorer.
   */
  WebCheckHelper(final NewWebExplorer xp) {
    super(xp);
    // A null explorer is rejected with NullPointerException, but only after super(xp) has already
    // run.
    this.xp = Preconditions.checkNotNull(xp);
  }

}
