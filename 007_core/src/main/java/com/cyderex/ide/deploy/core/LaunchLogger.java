/*
 * Static helpers that pass a message to DeployCore's listener notification at a fixed level. They
 * do so only when the context is a launch execution, and otherwise do nothing.
 */
package com.cyderex.ide.deploy.core;

public final class LaunchLogger {
    
  private LaunchLogger() {
    // only static methods
  }

  public static void logDebug(String msg, DeployContext context) {
    if (context.isLaunchExecution()) {
      DeployCore.getDefault().notifyDeployMessage(context, msg, IDeployListener.DEBUG);
    }        
  }

  public static void logInfo(String msg, DeployContext context) {
    if (context.isLaunchExecution()) {
      DeployCore.getDefault().notifyDeployMessage(context, msg, IDeployListener.INFO);
    }    
  }

  public static void logWarn(String msg, DeployContext context) {
    if (context.isLaunchExecution()) {
      DeployCore.getDefault().notifyDeployMessage(context, msg, IDeployListener.WARN);
    }
  }

  /**
   * Only the text reaches the listeners; the exception is not passed on.
   */
  public static void logError(String msg, Throwable exception, DeployContext context) {
    if (context.isLaunchExecution()) {
      DeployCore.getDefault().notifyDeployMessage(context, msg, IDeployListener.ERROR);
    }
  }

  /**
   * Without msg the exception's text reaches the listeners.
   */
  public static void logError(Throwable exception, String msg, DeployContext context) {
    // String.valueOf gives the exception's toString, or "null" when the exception is also null.
    logError(msg != null ? msg : String.valueOf(exception), exception, context);
  }
  
}
