/*
 * Base class for model elements that belong to a WebDebugTarget. It enforces a DIED → INITIALIZING
 * → INITIALIZED → DIED lifecycle, and dying cascades to the children returned by
 * getWebDebugChildren. Adapters and listener lookups go through a provider loaded from an
 * extension point and cached statically; WebBreakpoint also uses that cache. Helper methods turn
 * failures into DebugException.
 */
package com.cyderex.ide.debug.core.model;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.ExtensionPoints;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.debug.IDebugMessage;
import com.cyderex.ide.debug.core.IWebDebugDisconnectListener;
import com.cyderex.ide.debug.core.IWebDebugErrorListener;
import com.cyderex.ide.debug.core.debug.WebDebugCoreDebug;

import java.util.Collections;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.DebugElement;

/**
 * Specific super class for every Web debug model specific model class.
 */
public abstract class WebDebugElement extends DebugElement {
  /**
   * Instance life states.
   */
  enum LiveStatus {
    DIED, INITIALIZING, INITIALIZED
  }

  /**
   * Starts as DIED, so the first legal transition is to INITIALIZING.
   */
  private LiveStatus liveStatus = LiveStatus.DIED;
  /**
   * Immutable empty set that childless implementations of getWebDebugChildren can return.
   */
  static final Iterable<? extends WebDebugElement> EMPTY_CHILDREN = Collections.emptySet();

  /**
   * Stays null until a matching provider is found, so the lookup is retried on each call until
   * then.
   */
  private static IWebDebugAdapaterProvider webDebugCoreAdapater;

  public WebDebugElement(WebDebugTarget p_debugTarget) {
    super(p_debugTarget);
  }

  /**
   * Returns The Web identifier for this plug-in.
   * 
   * @return The Web identifier for this plug-in (<code>web.debugModel</code>)
   */
  public final String getModelIdentifier() {
    return "web.debugModel";
  }

  /**
   * Sends a message through the debug target.
   * 
   * @param msg
   *          The message to be sent.
   * 
   * @exception DebugException
   *              If the message cannot be sent.
   */
  void sendMessage(IDebugMessage msg) throws DebugException {
    getWebDebugTarget().sendMessage(msg);
  }

  /**
   * Returns the Web debug target associated with this element.
   * 
   * @return the Web debug target associated with this element
   */
  final WebDebugTarget getWebDebugTarget() {
    return (WebDebugTarget) getDebugTarget();
  }

  /**
   * Returns the model file of the debug target.
   * 
   * @return the model file of the debug target.
   */
  public IFile getModelFile() {
    return getWebDebugTarget().getModelFile();
  }

  /**
   * Each target state requires a specific current state; otherwise checkStatus throws. When dying,
   * each child is set to DIED, then died() runs, and only then does this element change status. A
   * child that is not INITIALIZED throws partway through, which leaves earlier children dead and
   * this element still INITIALIZED.
   */
  final void setLiveStatus(LiveStatus p_liveStatus) {
    Preconditions.checkNotNull(p_liveStatus);
    if (p_liveStatus == LiveStatus.INITIALIZING) {
      checkStatus(LiveStatus.DIED);
    } else if (p_liveStatus == LiveStatus.INITIALIZED) {
      checkStatus(LiveStatus.INITIALIZING);
    } else if (p_liveStatus == LiveStatus.DIED) {
      checkStatus(LiveStatus.INITIALIZED);
      for (WebDebugElement child : getWebDebugChildren()) {
        child.setLiveStatus(p_liveStatus);
      }
      died();
    } else {
      // Reached only by an enum constant other than the three above; it throws
      // IllegalStateException.
      Preconditions.checkState(false);
    }
    // Logged before the assignment, so it prints the old status followed by the new one.
    WebDebugCoreDebug.BASE.debug("%s.setLiveStatus: %s => %s", this,
        getLiveStatus(), p_liveStatus);
    liveStatus = p_liveStatus;
  }

  /**
   * Hook that runs after all children have died, while this element still reports INITIALIZED.
   */
  void died() {

  }

  abstract Iterable<? extends WebDebugElement> getWebDebugChildren();

  final LiveStatus getLiveStatus() {
    return liveStatus;
  }

  /**
   * Always throws. The status carries DebugPlugin's id, code 5013 and the cause's localized
   * message.
   */
  final void internalErrorOccurred(Throwable e) throws DebugException {
    throw new DebugException(new Status(IStatus.ERROR,
        DebugPlugin.getUniqueIdentifier(), 5013,
        e.getLocalizedMessage(), e));
  }

  final void requestFailed(Throwable e) throws DebugException {
    // Delegates to DebugElement.requestFailed, which throws DebugException.
    requestFailed(e.getLocalizedMessage(), e);
  }

  final void notSupportedMethod() throws DebugException {
    notSupported("Unsupported method");
  }

  final void notSupported(String p_message) throws DebugException {
    // Wraps the message in an Exception so the resulting status also carries a throwable.
    Throwable e = new Exception(p_message);
    notSupported(e.getLocalizedMessage(), e);
  }

  /**
   * Throws IllegalStateException with, for example, "Current status DIED instead of INITIALIZED".
   */
  final void checkStatus(LiveStatus p_liveStatus) {
    Preconditions.checkNotNull(p_liveStatus);
    Preconditions.checkNotNull(getLiveStatus());
    LiveStatus status = getLiveStatus();
    Preconditions.checkState(p_liveStatus == status,
        "Current status %s instead of %s", status, p_liveStatus);
  }

  /**
   * Only INITIALIZED counts as alive; an element that is still INITIALIZING is not.
   */
  public final boolean isAlive() {
    if ((getLiveStatus() != null)
        && (getLiveStatus() == LiveStatus.INITIALIZED)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Accepts both INITIALIZING and INITIALIZED.
   */
  final void checkNotDied() {
    Preconditions.checkNotNull(getLiveStatus());
    Preconditions.checkState(LiveStatus.DIED != getLiveStatus());
  }

  /**
   * Overridden to make it accessible.
   */
  @Override
  public final void fireEvent(DebugEvent p_event) {
    super.fireEvent(p_event);
  }

  @SuppressWarnings("rawtypes")
  @Override
  public final Object getAdapter(Class p_adapter) {
    // The extension provider takes precedence. Then IWebDebugElementListener is served from
    // WebDebugTarget, and any other request falls back to DebugElement.
    IWebDebugAdapaterProvider provider = getWebDebugCoreAdapater();
    Object result = provider == null ? null : provider.getAdapter(p_adapter, this);
    if (result != null) {
      return result;
    }
    if (p_adapter == IWebDebugElementListener.class) {
      return WebDebugTarget.getWebDebugElementListener();
    }
    return super.getAdapter(p_adapter);
  }

  static final IWebDebugAdapaterProvider getWebDebugCoreAdapater() {
    if (webDebugCoreAdapater == null) {
      // Same discovery rule as WebBreakpoint's id provider. The first contribution for
      // "web.debugModel" wins, and a duplicate's checkState failure is caught and logged.
      for (IConfigurationElement elem : ExtensionPoints.getConfigurationElements(
          "com.cyderex.ide.debug.core.webDebugCoreAdapterProvider", "provider", null)) {
        try {
            IWebDebugAdapaterProvider listener = (IWebDebugAdapaterProvider) elem
            .createExecutableExtension("class");
          if ("web.debugModel".equals(listener
              .getModelIdentifier())) {
            Preconditions.checkState(webDebugCoreAdapater == null,
                "Adapter provider duplicated for debug model id web.debugModel");
            webDebugCoreAdapater = listener;
          }
        } catch (Throwable e) {
          Logs.logError(e, null, null);
        }
      }
    }
    if (webDebugCoreAdapater == null) {
      Logs.logWarning(null,
          "Adapter provider not found for debug model id web.debugModel", null);
    }
    return webDebugCoreAdapater;
  }

  /**
   * Returns null when no provider is registered. Otherwise it uses the provider's single-argument
   * getAdapter.
   */
  IWebDebugErrorListener getWebDebugErrorListener() {
    IWebDebugAdapaterProvider provider = getWebDebugCoreAdapater();
    return provider == null ? null : (IWebDebugErrorListener) provider
        .getAdapter(IWebDebugErrorListener.class);
  }

  /**
   * Resolved the same way as the error listener, and null without a provider.
   */
  IWebDebugDisconnectListener getWebDebugDisconnectListener() {
    IWebDebugAdapaterProvider provider = getWebDebugCoreAdapater();
    return provider == null ? null : (IWebDebugDisconnectListener) provider
        .getAdapter(IWebDebugDisconnectListener.class);
  }
}
