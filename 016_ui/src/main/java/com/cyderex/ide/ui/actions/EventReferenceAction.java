/*
 * Plugin element reference action limited to event types: evaluateType accepts a plugin type only
 * when it is an IEventType.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.ITopPluginType;

import javax.annotation.Nonnull;

import org.eclipse.ui.IWorkbenchPart;

public final class EventReferenceAction extends AbstractPluginElementReferenceAction {

  public EventReferenceAction(IWorkbenchPart part) {
    super(part);
  }

  @Override
  boolean evaluateType(@Nonnull ITopPluginType<?, ?, ?> type) {
    return type instanceof IEventType;
  }

}
