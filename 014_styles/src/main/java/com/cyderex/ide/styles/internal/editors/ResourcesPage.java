/*
 * An Eclipse form editor page that shows the resources of a layout configuration in two split
 * panels: a resources part in the first panel and a details part in the second. The details panel
 * is visible only while exactly one resource is selected. Table selections from the resources part
 * become this page's selection state. They are then sent to registered listeners as a changing
 * event followed by a changed event, and the listener added in the constructor shows, hides and
 * updates the details panel. The resources model is built lazily and pushed to both parts by
 * update(). After dispose it can no longer be fetched, and queued refreshes do nothing.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditor;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.ide.IGotoMarker;

public final class ResourcesPage extends LayoutConfigurationEditorPage implements IGotoMarker {

    private final ResourcesPart fResourcesPart;

    private final ResourceDetailsPart fResourceDetailsPart;

    /**
     * The second split panel, null until fillBody runs. It starts hidden and is toggled only by
     * the selection-changed listener added in the constructor.
     */
    private Composite resourceDetailsPane;

    private ResourcesModel resourcesModel;

    /**
     * The selected resource when exactly one is selected, otherwise null; it is kept in step with
     * selectedResourceModels by the table selection listener.
     */
    private ResourceModel selectedResourceModel;

    /**
     * Null until first read or first selection change; it may then hold the immutable
     * Collections.emptySet() placed here by the selection listener.
     */
    private Set<ResourceModel> selectedResourceModels;

    /**
     * Set once by dispose. After that getResourcesModel throws IllegalStateException and queued
     * refresh runnables return without updating.
     */
    private boolean resourcesModelDisposed = false;
    private ResourceModelLabelProvider fResourceModelLabelProvider;

    public ResourcesPage(LayoutConfigurationEditor editor, boolean readOnly) {
        super(editor, "resources", "Resources", readOnly);
        fResourcesPart = new ResourcesPart(this);
        fResourceDetailsPart = new ResourceDetailsPart(this);
        // A null event or a null selection is treated as an empty selection. For example,
        // selecting {a} gives selectedResourceModel a, while selecting {a, b} sets it to null.
        fResourcesPart.addResTableSelectionListener(new DeclaredResourcesTablePart.IResTableSelectionListener() {
            @Override
            public void selectionChanged(DeclaredResourcesTablePart.SelectionChangedEvent event) {
                Set<ResourceModel> newSelectedResourceModels = event != null ? event.selectedResourceModels : null;
                if (newSelectedResourceModels == null) {
                    newSelectedResourceModels = Collections.emptySet();
                }
                // A selection equal to the current one is dropped, so listeners hear nothing.
                // Because the getter creates an empty set on first use, an initial empty selection
                // is also dropped.
                if (newSelectedResourceModels.equals(getSelectedResourceModels())) {
                    return;
                }
                selectedResourceModels = newSelectedResourceModels;
                selectedResourceModel = newSelectedResourceModels.size() == 1
                        ? newSelectedResourceModels.iterator().next()
                        : null;
                // Both events carry the same set, and every listener receives the changing event
                // before any listener receives the changed event.
                notifySelectedResourceChanging(new SelectedResourceChangingEvent(selectedResourceModels));
                notifySelectedResourceChanged(new SelectedResourceChangedEvent(selectedResourceModels));
            }
        });
        addSelectedResourceChangedListener(new ISelectedResourceChangedListener() {
            @Override
            public void selectedResourceChanging(SelectedResourceChangingEvent event) {

            }

            @Override
            public void selectedResourceChanged(SelectedResourceChangedEvent event) {
                // Events can arrive before fillBody has created the pane or after the widgets are
                // disposed; in both cases the event is ignored.
                if (resourceDetailsPane == null || resourceDetailsPane.isDisposed()) {
                    return;
                }
                boolean required = getSingleSelectedResourceModel() != null;
                if (resourceDetailsPane.isVisible() != required) {
                    resourceDetailsPane.setVisible(required);
                }
                // Details are refreshed only while the pane is shown, which means only when a
                // single resource is selected.
                if (resourceDetailsPane.isVisible()) {
                    fResourceDetailsPart.update();
                }
            }
        });
    }

    /**
     * Created on first call and then reused; dispose releases it and clears the field.
     */
    ResourceModelLabelProvider getResourceModelLabelProvider() {
        if (fResourceModelLabelProvider == null) {
            fResourceModelLabelProvider = new ResourceModelLabelProvider(getStyleProject());
        }
        return fResourceModelLabelProvider;
    }

    ResourceModel getSingleSelectedResourceModel() {
        return selectedResourceModel;
    }

    /**
     * Never returns null. The result is the same set instance the page holds, not a copy.
     */
    @Nonnull
    Set<ResourceModel> getSelectedResourceModels() {
        if (selectedResourceModels == null) {
            selectedResourceModels = Sets.newHashSet();
        }
        return selectedResourceModels;
    }

    boolean selectedResourceModel(String resourceName) {
        return fResourcesPart.selectedResourceModel(resourceName);
    }

    /**
     * Builds the model once and caches it. Calling this after dispose throws IllegalStateException
     * instead of building a new model.
     */
    ResourcesModel getResourcesModel() {
        Preconditions.checkState(!resourcesModelDisposed);
        if (resourcesModel == null) {
            resourcesModel = Preconditions.checkNotNull(computeResourcesModel());
        }
        return resourcesModel;
    }

    private ResourcesModel computeResourcesModel() {
        return new ResourcesModel(getLayoutElement(), getStyleProject());
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        super.createFormContent(managedForm);
        final ScrolledForm form = managedForm.getForm();
        form.setText("Resources");
        FormToolkit toolkit = managedForm.getToolkit();
        // The widgets are built before update() runs, so both parts report their controls ready
        // and receive the model in this first pass.
        fillBody(form, toolkit);
        update();
    }

    private void fillBody(final ScrolledForm form, FormToolkit toolkit) {
        final Composite body = form.getBody();
        GridLayoutFactory.fillDefaults().extendedMargins(0, 0, 0, 5).applyTo(body);
        // Sizes the content to the visible area of the form instead of to its children: the form
        // size minus the head height, minus any visible horizontal bar height and visible vertical
        // bar width. For example, a 800x600 form with a 40-pixel head and a visible 17-pixel
        // vertical bar gives 783x560. The superclass is still called with hints of at least 1, but
        // pt is what is returned.
        final Composite content = new Composite(body, SWT.NONE) {
            @Override
            public Point computeSize(int wHint, int hHint, boolean changed) {
                Point pt = form.getSize();
                int h = form.getForm().getHead().getBounds().height;
                pt.y -= h;

                ScrollBar hBar = form.getHorizontalBar();
                if (hBar != null && hBar.isVisible())
                    pt.y -= hBar.getSize().y;

                ScrollBar vBar = form.getVerticalBar();
                if (vBar != null && vBar.isVisible())
                    pt.x -= vBar.getSize().x;

                super.computeSize(Math.max(1, pt.x), Math.max(1, pt.y), changed);
                return pt;
            }

        };
        content.setFont(content.getParent().getFont());
        content.setBackground(content.getParent().getBackground());
        GridDataFactory.fillDefaults().grab(true, true).applyTo(content);
        Controls.SplittedPanels splittedPanels = Controls.createSplittedPanels(content, false, 40, 0, 0);
        GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(splittedPanels.first);
        GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(splittedPanels.second);
        // The details part is built into this panel, and it stays hidden until a single resource
        // is selected.
        resourceDetailsPane = splittedPanels.second;
        resourceDetailsPane.setVisible(false);
        fResourcesPart.createControl(splittedPanels.first, toolkit);
        fResourceDetailsPart.createControl(resourceDetailsPane, toolkit);
    }

    @Override
    public void dispose() {
        // The references are cleared and the flag is set before the parts are disposed. Refresh
        // runnables still queued on the display thread then return early instead of updating
        // disposed parts.
        selectedResourceModel = null;
        resourcesModel = null;
        resourcesModelDisposed = true;
        // Each disposal is wrapped separately, so a failure in one part is logged and does not
        // stop the others or super.dispose().
        try {
            fResourcesPart.dispose();
        } catch (Throwable exception) {
            Logs.logError(exception, StylesPlugin.getDefault().getBundle());
        }
        try {
            fResourceDetailsPart.dispose();
        } catch (Throwable exception) {
            Logs.logError(exception, StylesPlugin.getDefault().getBundle());
        }
        try {
            if (fResourceModelLabelProvider != null) {
                fResourceModelLabelProvider.dispose();
            }
        } catch (Throwable exception) {
            Logs.logError(exception, StylesPlugin.getDefault().getBundle());
        }
        fResourceModelLabelProvider = null;
        super.dispose();
    }

    /**
     * Reloads the model's children, then updates only the parts whose controls exist. Before
     * createFormContent, only the model is refreshed. Because this goes through getResourcesModel,
     * it throws once the page is disposed.
     */
    private void update() {
        getResourcesModel().refreshChildren();
        if (fResourcesPart.isControlReady()) {
            fResourcesPart.update();
        }
        if (fResourceDetailsPart.isControlReady()) {
            fResourceDetailsPart.update();
        }
    }

    /**
     * On a read-only page the change is only logged: the page is not marked dirty and not
     * refreshed.
     */
    public void notifiyModelChanged() {
        if (isReadOnly()) {
            Logs.logError("Cannot modify the model of a read only editor");
            return;
        }
        setDirty();
        refresh();
    }

    @Override
    public void refresh() {
        final RuntimeException[] exceptions = new RuntimeException[1];
        // The update runs later on the display thread through asyncExec. Any RuntimeException is
        // kept as is, and any other Throwable is wrapped in a RuntimeException before both are
        // logged there.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Without this check, a refresh queued before dispose would call update(), and
                // getResourcesModel would throw IllegalStateException.
                if (resourcesModelDisposed) {
                    return;
                }
                try {
                    try {
                        update();
                    } catch (RuntimeException exception) {
                        throw exception;
                    }
                } catch (RuntimeException exception) {
                    exceptions[0] = exception;
                } catch (Throwable exception) {
                    exceptions[0] = new RuntimeException(exception);
                }
                if (exceptions[0] != null) {
                    Logs.logError(exceptions[0], StylesPlugin.getDefault().getBundle());
                }
            }
        };
        Displays.getDisplay().asyncExec(runnable);
        if (exceptions[0] != null) {
            Logs.logError(exceptions[0], StylesPlugin.getDefault().getBundle());
            throw exceptions[0];
        }
    }

    public void gotoMarker(IMarker marker) {
        // The page is activated before anything is selected. A marker with a resourceName selects
        // that resource in the table and then hands the requiredResourceNames value and, when
        // resourceRuntimeContentProblem is true, the marker itself to the details part. A marker
        // without a resourceName sends its required names to the resources part instead.
        getEditor().setActivePage(getId());
        String resourceName = marker.getAttribute("resourceName", null);
        String requiredResourceNames = marker.getAttribute("requiredResourceNames", null);
        if (!Strings.isNullOrEmpty(resourceName)) {
            selectedResourceModel(resourceName);
            if (!Strings.isNullOrEmpty(requiredResourceNames)) {
                fResourceDetailsPart.selectedRequiredResources(requiredResourceNames);
            }
            if (marker.getAttribute("resourceRuntimeContentProblem", false)) {
                fResourceDetailsPart.gotoMarker(marker);
            }
        } else if (!Strings.isNullOrEmpty(requiredResourceNames)) {
            fResourcesPart.selectedRequiredResources(requiredResourceNames);
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////
    // selectedResourceChanged
    // /////////////////////////////////////////////////////////////////////////////////////////////////

    public static interface ISelectedResourceChangedListener {
        void selectedResourceChanging(SelectedResourceChangingEvent event);

        void selectedResourceChanged(SelectedResourceChangedEvent event);

    }

    public static final class SelectedResourceChangingEvent {

        public final long time = System.currentTimeMillis();
        public final @Nullable Set<ResourceModel> selectedResourceModels;
        private String asString;

        private SelectedResourceChangingEvent(Set<ResourceModel> selectedResourceModels) {
            super();
            this.selectedResourceModels = Preconditions.checkNotNull(selectedResourceModels);
        }

        private String computeAsString() {
            return new StringBuilder(getClass().getSimpleName())
                    .append(" {time=")
                    .append(time)
                    .append(" resources=")
                    .append(selectedResourceModels)
                    .append("}")
                    .toString();
        }

        @Override
        public String toString() {
            // The text is built on first use and then reused, so it keeps the set contents as they
            // were on that first call.
            if (asString == null) {
                asString = computeAsString();
            }
            if (asString == null) {
                asString = super.toString();
            }
            return asString;
        }

    }

    public static final class SelectedResourceChangedEvent {

        public final long time = System.currentTimeMillis();
        public final @Nullable Set<ResourceModel> selectedResourceModels;
        private String asString;

        private SelectedResourceChangedEvent(Set<ResourceModel> selectedResourceModels) {
            super();
            this.selectedResourceModels = Preconditions.checkNotNull(selectedResourceModels);
        }

        private String computeAsString() {
            return new StringBuilder(getClass().getSimpleName())
                    .append(" {time=")
                    .append(time)
                    .append(" resources=")
                    .append(selectedResourceModels)
                    .append("}")
                    .toString();
        }

        @Override
        public String toString() {
            if (asString == null) {
                asString = computeAsString();
            }
            if (asString == null) {
                asString = super.toString();
            }
            return asString;
        }

    }

    /**
     * An ordered list without duplicates: adding a null or an already registered listener is
     * ignored, as is removing one that is not registered.
     */
    private final List<ISelectedResourceChangedListener> selectedResourceChangedListeners = Lists.newArrayList();

    public final void addSelectedResourceChangedListener(ISelectedResourceChangedListener listener) {
        if (selectedResourceChangedListeners == null || listener == null
                || selectedResourceChangedListeners.contains(listener)) {
            return;
        }
        selectedResourceChangedListeners.add(listener);
    }

    public final void removeSelectedResourceChangedListener(ISelectedResourceChangedListener listener) {
        if (selectedResourceChangedListeners == null || listener == null
                || !selectedResourceChangedListeners.contains(listener)) {
            return;
        }
        selectedResourceChangedListeners.remove(listener);
    }

    private final void notifySelectedResourceChanging(SelectedResourceChangingEvent event) {
        // Iterates over a copy, so a listener may add or remove listeners during notification. A
        // failing listener is logged and does not stop the rest.
        for (ISelectedResourceChangedListener listener : Lists.newArrayList(selectedResourceChangedListeners)) {
            try {
                listener.selectedResourceChanging(event);
            } catch (Throwable exception) {
                Logs.logError(exception, exception.getLocalizedMessage(), StylesPlugin.getDefault().getBundle());
            }
        }
    }

    private final void notifySelectedResourceChanged(SelectedResourceChangedEvent event) {
        for (ISelectedResourceChangedListener listener : Lists.newArrayList(selectedResourceChangedListeners)) {
            try {
                listener.selectedResourceChanged(event);
            } catch (Throwable exception) {
                Logs.logError(exception, exception.getLocalizedMessage(), StylesPlugin.getDefault().getBundle());
            }
        }
    }

}
