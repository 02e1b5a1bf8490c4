/*
 * Sends SWT Modify events from a Text or StyledText to a one-method listener, together with the
 * widget's current text, which is never null. setText writes only values that differ from what is
 * shown. Because Text.setText itself raises Modify, skipping equal values spares listeners a
 * needless notification, and the boolean it returns tells callers whether anything changed.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;

import javax.annotation.Nonnull;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

final class TextChangeHelper {

  private TextChangeHelper() {
  }

  public static void install(@Nonnull Control text, @Nonnull ITextChangeListener listener) {
    Preconditions.checkNotNull(text);
    Preconditions.checkNotNull(listener);

    // The wrapper turns a null value into an empty string before the caller's listener sees it.
    _Listener l = new _Listener(text) {
      @Override
      void notifyChanging(String currentValue) {
        listener.notifyChanging(Strings.nullToEmpty(currentValue));
      }
    };
    text.addListener(SWT.Modify, l);
  }

  private static abstract class _Listener implements Listener {

    @Nonnull
    private final Control text;

    private String currentValue;

    private _Listener(Control text) {
      this.text = Preconditions.checkNotNull(text);
    }

    @Override
    public void handleEvent(Event event) {
      // Only Modify events are handled; any other event type registered on this listener is
      // ignored.
      switch (event.type) {
      case SWT.Modify:
        if (text instanceof Text) {
          currentValue = ((Text) text).getText();
        } else if (text instanceof StyledText) {
          currentValue = ((StyledText) text).getText();
        } else {
          // For other control types the error is logged and the last value read is passed on;
          // before any read that value is null, which install turns into "".
          Logs.logError("Unsupported control type " + text);
        }
        notifyChanging(currentValue);
        break;

      default:
        break;
      }
    }

    abstract void notifyChanging(String newValue);
  }

  public static class TextChangeAdapter implements ITextChangeListener {
    @Override
    public void notifyChanging(String newValue) {
    }
  }

  /**
   * A null new value is treated as ""; an equal value returns false and leaves the widget, and so
   * its Modify listeners, untouched.
   */
  public static boolean setText(@Nonnull Text text, String newValue) {
    newValue = Strings.nullToEmpty(newValue);
    if (text.getText().equals(newValue)) {
      return false;
    }
    text.setText(newValue);
    return true;
  }

  public static interface ITextChangeListener {
    void notifyChanging(@Nonnull String newValue);
  }
}
