/*
 * Abstract unchecked base for errors about how a sub-project is declared; its package-private
 * constructor keeps every subclass inside this package.
 */
package com.cyderex.ide.core.enterprise;

public abstract class IncongruousSubProjectDeclarationException extends RuntimeException {
  private static final long serialVersionUID = -5966036135010380994L;

  IncongruousSubProjectDeclarationException(String message) {
    super(message);
  }
}
