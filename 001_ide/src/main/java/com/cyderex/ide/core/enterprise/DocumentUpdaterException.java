/*
 * Checked exception whose message is never null, because a null message becomes an empty string.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Strings;

public final class DocumentUpdaterException extends Exception {

  private static final long serialVersionUID = 4463045797026255632L;

  DocumentUpdaterException(final String message) {
    super(Strings.nullToEmpty(message));
  }

}
