/*
 * Dialog with a single OK button that shows a given text in a read-only, word-wrapped, bordered
 * box with a vertical scroll bar.
 */
package com.cyderex.ide.store.ui.dialogs;

import com.cyderex.commons.eclipse.ui.dialogs.CommonDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("synthetic-access")
public final class DescriptionDialog extends CommonDialog {

  /**
   * Stored by the constructor and put into the widget only when the dialog area is created.
   */
  private String text;

  public DescriptionDialog(Shell shell, String title, String text) {
    super(shell, new DialogConfiguration.Builder().dialogTitle(title).buttons(IDialogConstants.OK_ID).build());
    this.text = text;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite mainArea = (Composite) super.createDialogArea(parent);
    Composite content = new Composite(mainArea, SWT.NONE);
    GridDataFactory.fillDefaults().grab(true, true).applyTo(content);
    GridLayoutFactory.fillDefaults().equalWidth(false).applyTo(content);
    StyledText styledText = new StyledText(content, SWT.READ_ONLY | SWT.V_SCROLL | SWT.BORDER);
    setText(styledText);
    // The preferred size comes from Dialogs.charsToPixels for 80 by 10 characters; the box takes
    // extra width but not extra height.
    GridDataFactory.fillDefaults().hint(Dialogs.charsToPixels(styledText, 80, 10)).grab(true, false).applyTo(styledText);
    return mainArea;
  }

  private void setText(StyledText styledText) {
    // Wrapping folds long lines at the box width, so only vertical scrolling is needed.
    styledText.setWordWrap(true);
    styledText.setText(text);
  }
}
