/*
 * Single hook, preArchive, that reports failure as CoreException.
 */
package com.cyderex.ide.deploy.core;

import org.eclipse.core.runtime.CoreException;

public interface ICustomAssembly {
  void preArchive() throws CoreException;
}
