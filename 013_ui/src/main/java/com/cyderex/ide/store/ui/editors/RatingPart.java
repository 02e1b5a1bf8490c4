/*
 * Shows a caption, five star images and a vote count in one forms-toolkit row, either as a
 * read-only average or, when a listener is given, as a clickable rating input. createControl must
 * run before update, which sets the count text, stores the vote and paints full, half or empty
 * stars. Without a listener, update also sets each star's tooltip to the value. Hover highlighting
 * is on only with a listener and a vote whose integer part is zero; on mouse exit the stored vote
 * is painted again.
 */
package com.cyderex.ide.store.ui.editors;

import com.google.common.collect.Lists;
import com.cyderex.eclipse.ui.graphics.CommonImage;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class RatingPart {
    
    /**
     * Key under which each star label stores its 1-based index as an Integer, so the shared
     * MouseUp listener can tell which star was clicked.
     */
    static final String STAR_ID = "$STAR_ID$";

    private final String text;
    private final Listener listener;
    private final FormToolkit toolkit;
    private Label countLabel;
    private List<Label> starLabels;
    /**
     * Stays false until update turns it on, so hovering before the first update changes nothing.
     */
    private boolean enableMouseHoverStar = false;
    /**
     * Last vote passed to update, painted again by showVoteStars when the mouse leaves a star.
     */
    private BigDecimal shownVote = BigDecimal.ZERO;
    
    RatingPart(String text, Listener listener, FormToolkit toolkit) {
        this.text = text;
        this.listener = listener;
        this.toolkit = toolkit;
    }

    Control createControl(Composite parent) {
        Composite mainArea = toolkit.createComposite(parent);
        // Seven columns hold the caption, the five stars and the count label.
        GridLayoutFactory.fillDefaults().numColumns(7).spacing(0, 0).applyTo(mainArea);
        Label textLabel = toolkit.createLabel(mainArea, text);
        textLabel.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
        GridDataFactory.fillDefaults().grab(false, false).align(SWT.FILL, SWT.CENTER).applyTo(textLabel);
        starLabels = Lists.newArrayList();
        final Cursor handCursor = parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND);
        for (int i = 1; i <= 5; i++) {
            final Label starLabel = toolkit.createLabel(mainArea, "");
            final int id = i;
            starLabel.setData(STAR_ID, id);
            starLabel.addListener(SWT.MouseEnter, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    if (!enableMouseHoverStar) {
                        return;
                    }
                    starLabel.getShell().setCursor(handCursor);
                    highlightStars(id);
                }
            });
            starLabel.addListener(SWT.MouseExit, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    // The cursor is reset before the enable check, so a hand cursor is cleared
                    // even if hovering was turned off while the mouse was over the star.
                    starLabel.getShell().setCursor(null);
                    if (!enableMouseHoverStar) {
                        return;
                    }
                    showVoteStars();
                }
            });
            starLabels.add(starLabel);
            starLabel.setImage(CommonImage.STAR.getDisabled());
            GridDataFactory.fillDefaults().grab(false, false).align(SWT.FILL, SWT.CENTER)
                .indent(i > 1? 0 : 5, 0).applyTo(starLabel);
            if (listener != null) {
                starLabel.addListener(SWT.MouseUp, listener);
            }
        }
        // Starts with the caption text, which update replaces with the count or an empty string.
        countLabel = toolkit.createLabel(mainArea, text);
        countLabel.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
        GridDataFactory.fillDefaults().grab(false, false).align(SWT.FILL, SWT.CENTER).indent(5, 0).applyTo(countLabel);
        return mainArea;
    }

    /**
     * vote must not be null. Example: vote 3.5 and count 12 give "(12)", three full stars, one
     * half star and one empty star, the tooltip "3.5" when there is no listener, and no hover
     * because the integer part is 3.
     */
    void update(BigDecimal vote, int voteCount) {
        if (voteCount > 0) {
            countLabel.setText(new StringBuilder()
                .append("(").append(voteCount).append(")")
                .toString());
        } else {
            countLabel.setText("");
        }
        shownVote = vote;
        showVoteStars();
        for (int i = 1; i <= 5; i++) {
            Label starLabel = starLabels.get(i - 1);
            if (listener == null) {
                if (vote.compareTo(BigDecimal.ZERO) != 0) {
                    // Locale.US keeps a dot as decimal separator, with one decimal shown.
                    starLabel.setToolTipText(String.format(Locale.US, "%.1f", vote));
                } else {
                    starLabel.setToolTipText("Not yet rated");
                }
            }
        }
        // intValue truncates, so a vote of 0.7 also counts as zero and turns hover on.
        enableMouseHoverStar = vote.intValue() == 0 && listener != null;
    }

    private void showVoteStars() {
        for (int i = 1; i <= 5; i++) {
            Label starLabel = starLabels.get(i - 1);
            if (shownVote.intValue() >= i) {
                starLabel.setImage(CommonImage.STAR.get());
            } else if (shownVote.doubleValue() * 2 >= i * 2 -1) {
                starLabel.setImage(CommonImage.HALF_STAR.get());
            } else {
                starLabel.setImage(CommonImage.STAR.getDisabled());
            }
        }
    }

    /**
     * Fills stars 1 through id and dims the rest, with no half stars, to preview the vote under
     * the mouse.
     */
    private void highlightStars(int id) {
        for (int i = 1; i <= 5; i++) {
            Label starLabel = starLabels.get(i - 1);
            if (id >= i) {
                starLabel.setImage(CommonImage.STAR.get());
            } else {
                starLabel.setImage(CommonImage.STAR.getDisabled());
            }
        }
    }

}
