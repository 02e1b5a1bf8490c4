/*
 * Shows a row of three labels: a caption, a vote icon that forwards mouse-down events to the
 * supplied listener, and a vote count in parentheses. createControl must run before update, which
 * sets the icon and the count text.
 */
package com.cyderex.ide.store.ui.editors;

import com.cyderex.ide.store.ui.graphics.StoreImage;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class VoteUpPart {
  private final String text;
  private final Listener listener;
  private final FormToolkit toolkit;
  private Label voteLabel;
  private Label countLabel;

  VoteUpPart(String text, Listener listener, FormToolkit toolkit) {
    this.text = text;
    this.listener = listener;
    this.toolkit = toolkit;
  }

  Control createControl(Composite parent) {
    Composite mainArea = toolkit.createComposite(parent);
    // Zero spacing between the three columns. The 5-pixel indents below give the only gaps before
    // the icon and the count.
    GridLayoutFactory.fillDefaults().numColumns(3).spacing(0, 0).applyTo(mainArea);
    Label textLabel = toolkit.createLabel(mainArea, text);
    textLabel.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
    GridDataFactory.fillDefaults().grab(false, false).align(SWT.FILL, SWT.CENTER).applyTo(textLabel);
    voteLabel = toolkit.createLabel(mainArea, null);
    voteLabel.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
    GridDataFactory.fillDefaults().grab(false, false).align(SWT.FILL, SWT.CENTER).indent(5, 0).applyTo(voteLabel);
    // Only a mouse-down on the icon reaches the listener. The caption and the count do not react
    // to clicks.
    voteLabel.addListener(SWT.MouseDown, listener);
    countLabel = toolkit.createLabel(mainArea, "");
    countLabel.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
    GridDataFactory.fillDefaults().grab(false, false).align(SWT.FILL, SWT.CENTER).indent(5, 0).applyTo(countLabel);
    return mainArea;
  }

  void update(boolean isVoteUp, int voteUpCount) {
    // A count of 3 shows "(3)", and zero or a negative count leaves the label empty.
    if (voteUpCount > 0) {
      countLabel.setText(new StringBuilder("(").append(voteUpCount).append(")").toString());
    } else {
      countLabel.setText("");
    }
    // isVoteUp picks the normal icon, otherwise the disabled variant.
    voteLabel.setImage(isVoteUp ? StoreImage.VOTE_UP.get() : StoreImage.VOTE_UP_DISABLED.get());
  }
}
