/*
 * Lets the user pick a vote of one to five stars and, once a vote exists, edit an optional review;
 * both can be read back after the dialog closes. The constructor stores the vote and trimmed text,
 * createDialogArea builds the star row and a read-only review viewer, and createContents then
 * calls updateVote, which needs the stars, viewer and OK button to exist. Each star click sets
 * vote and calls updateVote again. On OK, buttonPressed copies the viewer text into review before
 * the superclass handles the button.
 */
package com.cyderex.ide.store.ui.dialogs;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.eclipse.ui.dialogs.CommonDialog;
import com.cyderex.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.eclipse.ui.dialogs.Dialogs;
import com.cyderex.eclipse.ui.graphics.CommonImage;
import com.cyderex.eclipse.ui.graphics.SystemColor;
import com.cyderex.eclipse.ui.widgets.Displays;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

public final class RateDialog extends CommonDialog {
    
    /**
     * Current star count, where zero means not rated; updateVote keeps the review area and OK
     * button disabled while it is zero. Values are not range-checked here, so anything above 5
     * lights all five stars.
     */
    private int vote;
    /**
     * Holds the trimmed initial text until OK is pressed, then the viewer text as typed,
     * untrimmed.
     */
    private String review;
    private List<Label> starLabels;
    private Label reviewLabel;
    private SourceViewer reviewViewer;

    public RateDialog(Shell parentShell, int vote, String text) {
        super(parentShell, new DialogConfiguration.Builder()
            .dialogTitle("Rating")
            .areaMessage("Rate and review item")
            .okCancelButtons()
            .build());
        this.vote = vote;
        // nullToEmpty turns a null text into an empty string before trim, so the Document built
        // later always gets a non-null string.
        this.review = Strings.nullToEmpty(text).trim();
    }
    
    @Override
    protected Control createContents(Composite parent) {
        // updateVote runs only after super.createContents, because that call creates the OK button
        // which updateVote enables or disables.
        Control control = super.createContents(parent);
        updateVote();
        return control;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite mainArea = (Composite) super.createDialogArea(parent);
        Control rateArea = createRateArea(mainArea);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(rateArea);
        Control reviewArea = createReviewArea(mainArea);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(reviewArea);
        return mainArea;
    }
    
    private Control createRateArea(Composite mainArea) {
        Composite rateArea = new Composite(mainArea, SWT.NONE);
        // Six columns fit the caption and the five stars on one row.
        GridLayoutFactory.fillDefaults().numColumns(6).applyTo(rateArea);
        Label label = new Label(rateArea, SWT.NONE);
        label.setText("Rate it:");
        GridDataFactory.swtDefaults().grab(false, false).applyTo(label);
        starLabels = Lists.newArrayList();
        for (int i = 1; i <= 5; i++) {
            // Fixed copy of the loop index for the click listener, so clicking the third star sets
            // vote to 3.
            final int newVote = i;
            Label starLabel = new Label(rateArea, SWT.NONE);
            starLabel.setImage(CommonImage.STAR.getDisabled());
            GridDataFactory.swtDefaults().grab(false, false).applyTo(starLabel);
            starLabels.add(starLabel);
            // Change mouse cursor when mouse is over the label
            final Cursor handCursor = Displays.getDisplay().getSystemCursor(SWT.CURSOR_HAND);
            starLabel.addMouseTrackListener(new MouseTrackListener() {

                // The hand cursor is set on the whole shell, not the label, and the check skips
                // events that arrive after the shell is gone.
                private void setHandCursor(boolean useHandCursor) {
                    Shell shell = getShell();
                    if (shell == null || shell.isDisposed()) {
                        return;
                    }
                    shell.setCursor(useHandCursor? handCursor : null);
                }

                @Override
                public void mouseEnter(MouseEvent e) {
                    setHandCursor(true);
                }

                @Override
                public void mouseHover(MouseEvent e) {
                    // A hover counts as a fresh enter, so the hand cursor is applied again if it
                    // was lost.
                    mouseEnter(e);
                }

                @Override
                public void mouseExit(MouseEvent e) {
                    setHandCursor(false);
                }
            });
            // Clicks only set vote to 1 through 5; no click brings it back to zero.
            starLabel.addListener(SWT.MouseUp, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    vote = newVote;
                    updateVote();
                }
            });
        }
        return rateArea;
    }

    private Control createReviewArea(Composite mainArea) {
        Composite reviewArea = new Composite(mainArea, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(reviewArea);
        reviewLabel = new Label(reviewArea, SWT.NONE);
        reviewLabel.setText("Write a review (optional):");
        // Starts disabled; updateVote enables it once a vote is given.
        reviewLabel.setEnabled(false);
        GridDataFactory.swtDefaults().grab(true, false).applyTo(reviewLabel);
        Composite textArea = new Composite(reviewArea, SWT.NONE);
        GridDataFactory.fillDefaults()
            .hint(Dialogs.charsToPixels(textArea, 80, 10))
            .grab(true, true)
            .applyTo(textArea);
        GridLayoutFactory.fillDefaults().applyTo(textArea);
        // No vertical ruler, no overview ruler and no annotation overview, so only the bordered,
        // scrollable text area shows.
        reviewViewer = new SourceViewer(
            textArea,
            null, null, false,
            SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(reviewViewer.getControl());
        // Seeding the document with the initial review shows an earlier review ready for editing.
        IDocument document = new Document(review);
        reviewViewer.setDocument(document);
        reviewViewer.getTextWidget().setFont(JFaceResources.getTextFont());
        reviewViewer.configure(new TextSourceViewerConfiguration());
        // Starts read-only; updateVote makes it editable when vote is above zero.
        reviewViewer.setEditable(false);
        return reviewArea;
    }
    
    /**
     * With vote 3, stars 1 to 3 get the full image and 4 and 5 the disabled one, the review
     * becomes editable with list colours, and OK is enabled; with vote 0 all stars are dimmed, the
     * text turns grey and read-only, and OK is disabled.
     */
    private void updateVote() {
        // Star rating
        for (int i = 1; i <= 5; i++) {
            Label starLabel = starLabels.get(i - 1);
            if (i <= vote) {
                starLabel.setImage(CommonImage.STAR.get());
            } else {
                starLabel.setImage(CommonImage.STAR.getDisabled());
            }
        }
        // Review text area disabled when vote is zero
        boolean enabled = vote > 0;
        reviewLabel.setEnabled(enabled);
        StyledText styledText = reviewViewer.getTextWidget();
        reviewViewer.setEditable(enabled);
        styledText.setEnabled(reviewViewer.isEditable());
        if (enabled) {
            styledText.setBackground(SystemColor.LIST_BACKGROUND.get());
            styledText.setForeground(SystemColor.WIDGET_FOREGROUND.get());
            // Moving focus into the review means typing goes there right after a star is clicked,
            // and also at open when the initial vote is above zero.
            if (reviewViewer.isEditable()) {
                // Prime candidate for getting focus
                styledText.forceFocus();
            }
        } else {
            styledText.setBackground(SystemColor.WIDGET_BACKGROUND.get());
            styledText.setForeground(SystemColor.DARK_GRAY.get());
        }
        // OK button enabled only when a vote is given
        getButton(IDialogConstants.OK_ID).setEnabled(vote > 0);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Only OK copies the text, so after Cancel getReview returns the initial trimmed text.
        if (buttonId == IDialogConstants.OK_ID) {
            // Copy review text before disposing it
            review = reviewViewer.getDocument().get();
        }
        super.buttonPressed(buttonId);
    }

    /**
     * Star clicks change vote at once and Cancel does not undo them, so callers need the dialog's
     * return code to tell whether this vote was confirmed.
     */
    public int getVote() {
        return vote;
    }

    public String getReview() {
        return review;
    }

}
