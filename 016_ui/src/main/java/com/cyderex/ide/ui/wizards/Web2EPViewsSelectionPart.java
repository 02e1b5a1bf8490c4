/*
 * Builds and maintains the checkbox table in which the user picks which merging views to import
 * from a WebModel project. Values passed to setWebModelProjectName and setMergingViews are stored
 * first and drawn only after setPanel has created the widgets; from then on, each change redraws
 * the group title or the table. The checked state lives on each MergingView. updateTable reads it
 * to pre-check rows, and each check change or select/deselect-all writes the table's current state
 * back into every MergingView in the input.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.ui.wizards.WebToEnterpriseImportProjectWizardContext.MergingView;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

final class Web2EPViewsSelectionPart {

    /**
     * Null until setMergingViews is first called. After that it holds a read-only view of the
     * caller's collection, or an empty set when the caller passed null.
     */
    private Collection<MergingView> fMergingViews;
    /**
     * Starts as the empty string, so the group title reads "WebModel Project: " until a name
     * arrives. The setter also turns null into "".
     */
    private String fWebModelProjectName = "";
    private Composite fViewsPanel;
    private Group group;
    private CheckboxTableViewer tableViewer;

    public Web2EPViewsSelectionPart() {
        super();
    }

    /**
     * May be called only once: a second call fails the checkState with "Views panel already set".
     * It lays out the description label, the check list and the selection buttons inside one
     * group, then draws any name and views that were already stored.
     */
    public void setPanel(Composite viewsPanel) {
        Preconditions.checkNotNull(viewsPanel);
        Preconditions.checkState(fViewsPanel == null, "Views panel already set");
        fViewsPanel = viewsPanel;

        group = new Group(fViewsPanel, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(group);
        GridLayoutFactory.swtDefaults().spacing(0, 10).applyTo(group);

        Label descriptionLabel = new Label(group, SWT.NONE);
        descriptionLabel.setText("Choose the views to import:");
        GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(descriptionLabel);

        tableViewer = CheckboxTableViewer.newCheckList(group, SWT.BORDER | SWT.FULL_SELECTION
                | SWT.V_SCROLL | SWT.H_SCROLL);
        // Each single check toggle resyncs the checked flag of every MergingView, not only the one
        // that was toggled.
        tableViewer.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                mergingViewsStatus();
            }
        });
        Table table = tableViewer.getTable();
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1)
                .applyTo(table);
        table.setHeaderVisible(false);
        table.setLinesVisible(false);
        // Rows are MergingView wrappers, so text and icon are delegated to the shared WebML label
        // provider for the wrapped view.
        tableViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                MergingView mergingView = (MergingView) element;
                return WebMLElementLabelProvider.INSTANCE.getText(mergingView.view);
            }

            @Override
            public Image getImage(Object element) {
                MergingView mergingView = (MergingView) element;
                return WebMLElementLabelProvider.INSTANCE.getImage(mergingView.view);
            }
        });
        tableViewer.setContentProvider(new ArrayContentProvider());

        // The button callback receives true to check every row and false to clear them all. It
        // returns its input unchanged.
        WebToEnterpriseImportProjectWizard.addSelectionButtons(group, new Function<Boolean, Boolean>() {

            @SuppressWarnings("null")
            @Override
            public Boolean apply(Boolean input) {
                selectAll(input);
                return input;
            }
        });

        updateViewsPanel();
    }

    /**
     * Relies on the viewer input being a List, which updateTable always sets, even when there are
     * no views.
     */
    private void selectAll(boolean all) {
        if (all) {
            Object[] viewerElements = ((List<?>) tableViewer.getInput()).toArray();
            tableViewer.setCheckedElements(viewerElements);
        } else {
            tableViewer.setCheckedElements(new Object[0]);
        }
        mergingViewsStatus();
    }

    /**
     * Copies each row's checkbox state into its MergingView. Any failure is logged against the
     * plug-in bundle instead of propagating out of the SWT listener, and the viewer is refreshed
     * either way.
     */
    private void mergingViewsStatus() {
        try {
            for (Object obj : (List<?>) tableViewer.getInput()) {
                MergingView inputData = (MergingView) obj;
                boolean checked = tableViewer.getChecked(inputData);
                inputData.setChecked(checked);
            }
        } catch (Throwable exception) {
            Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
        }
        tableViewer.refresh();
    }

    private void updateViewsPanel() {
        updateTitle();
        updateTable();
    }

    /**
     * Does nothing before setPanel or after disposal, so a name set early is shown when setPanel
     * calls updateViewsPanel.
     */
    private void updateTitle() {
        if (fViewsPanel == null || fViewsPanel.isDisposed()) {
            return;
        }
        group.setText("WebModel Project: " + fWebModelProjectName);
        fViewsPanel.getParent().layout(true, true);
    }

    private void updateTable() {
        if (fViewsPanel == null || fViewsPanel.isDisposed()) {
            return;
        }
        // Sorting must happen on a copy, because fMergingViews is an unmodifiable view; this also
        // leaves the caller's collection untouched. Null or empty views yield an empty list input,
        // which clears the table.
        List<MergingView> input = Lists.newArrayList();
        List<MergingView> checkedOnes = Lists.newArrayList();
        if (fMergingViews != null && !fMergingViews.isEmpty()) {
            input.addAll(fMergingViews);
            Collections.sort(input, new Comparator<MergingView>() {

                @Override
                public int compare(MergingView o1, MergingView o2) {
                    return WebMLTreeChildrenComparator.INSTANCE.compare(o1.view, o2.view);
                }
            });
            for (MergingView data : input) {
                if (data.isChecked()) {
                    checkedOnes.add(data);
                }
            }
        }
        tableViewer.setInput(input);
        // Rows whose MergingView is already flagged are checked again, so earlier choices survive
        // a reload of the input.
        tableViewer.setCheckedElements(checkedOnes.toArray());
        fViewsPanel.getParent().layout(true, true);
    }

    public void setWebModelProjectName(String webModelProjectName) {
        // Null and "" count as the same name: passing null while the stored name is "" returns
        // without redrawing.
        webModelProjectName = Strings.nullToEmpty(webModelProjectName);
        if (Objects.equal(fWebModelProjectName, webModelProjectName)) {
            return;
        }
        this.fWebModelProjectName = webModelProjectName;
        updateViewsPanel();
    }

    public void setMergingViews(Collection<MergingView> mergingViews) {
        // Returns early when the argument equals the stored value, for example null before any
        // views were set. A later null is stored as an empty set, which empties the table.
        if (Objects.equal(fMergingViews, mergingViews)) {
            return;
        }
        if (mergingViews == null) {
            this.fMergingViews = Collections.emptySet();
        } else {
            this.fMergingViews = Collections.unmodifiableCollection(mergingViews);
        }
        updateTable();
    }

    public void setVisible(boolean visible) {
        // nothing to do
    }

}
