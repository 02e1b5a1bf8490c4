/*
 * Unchecked error for an enterprise project that cannot be reached; the message names the project,
 * and prints "null" when none is given.
 */
package com.cyderex.ide.core.enterprise;

import org.eclipse.core.resources.IProject;

final class MissingEnterpriseProjectException extends IncongruousSubProjectDeclarationException {
  private static final long serialVersionUID = -8849666668112729741L;

  MissingEnterpriseProjectException(IProject subProject, IProject enterpriseProject) {
    super(
        new StringBuilder(
            "The Enterprise Project ")
                .append(enterpriseProject != null ? enterpriseProject.getName() : null)
                .append(" is not available.\nEnsure it exists open into workspace.")
                .toString());
    // Swaps the captured trace for an empty array, so the exception carries only its message.
    setStackTrace(new StackTraceElement[0]);
  }
}
