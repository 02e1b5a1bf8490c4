/*
 * Unchecked error for a project not declared in the enterprise project it was checked against; the
 * message names both projects and prints "null" for an absent one.
 */
package com.cyderex.ide.core.enterprise;

import org.eclipse.core.resources.IProject;

final class NotDeclaredSubProjectException extends IncongruousSubProjectDeclarationException {
  private static final long serialVersionUID = 2989391619759865458L;

  NotDeclaredSubProjectException(IProject missingProject, IProject enterpriseProject) {
    super(
        new StringBuilder(
            "The project ")
                .append(missingProject != null ? missingProject.getName() : null)
                .append(" is not declared into the Enterprise Project ")
                .append(enterpriseProject != null ? enterpriseProject.getName() : null)
                .append(".")
                .toString());
    // Empty stack trace, so the exception carries only its message.
    setStackTrace(new StackTraceElement[0]);
  }
}
