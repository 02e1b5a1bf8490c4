/*
 * Multi-page form editor for the Layout.xml of a style project. init checks the input, resolves
 * the style project, reads and normalizes the layout document into memory, and registers
 * workspace, part and model listeners. addPages then builds the pages over that shared dom4j
 * document. Page edits and applyProposal change the in-memory document, and modelChanged together
 * with the pages' own dirty state drives isDirty. doSave writes the document back through
 * LayoutXMLPersister and clears every dirty flag, while dispose removes the listeners added in
 * init.
 */
package com.cyderex.ide.styles.editors;

import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.ErrorTickUpdater;
import com.cyderex.commons.mf.ui.editors.IUpdatableTitleEditor;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleModelChangedListener;
import com.cyderex.ide.styles.core.IStyleModelElement;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.StyleModelChangedEvent;
import com.cyderex.ide.styles.core.resources.LayoutXMLPersister;
import com.cyderex.ide.styles.internal.editors.ComponentsPage;
import com.cyderex.ide.styles.internal.editors.GeneralPage;
import com.cyderex.ide.styles.internal.editors.LinkedResourcesPage;
import com.cyderex.ide.styles.internal.editors.ResourcesPage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.IGotoMarker;

/**
 * The editor for the layout configuration file (Layout.xml)
 */
public class LayoutConfigurationEditor extends FormEditor
        implements IStyleModelChangedListener, IUpdatableTitleEditor, IGotoMarker {

    /**
     * In-memory layout document loaded in init; every page works on it and doSave writes it back.
     */
    private Document layoutDoc;
    /**
     * Marks edits made by applyProposal, which the pages' own dirty tracking does not see; it is
     * cleared after loading and after a successful save.
     */
    private boolean modelChanged;
    /**
     * Taken directly from the input's IStyleProject adapter, or else from the project that
     * encloses the input file; init fails if neither gives one.
     */
    private IStyleProject styleProject;

    /**
     * Set only when the input does not adapt to IStyleProject but does adapt to IFile; while it is
     * null the resource change listener does nothing.
     */
    private IFile file;
    /**
     * Stays -1 until a file is known, and is re-read after each successful save.
     */
    private long fileModificationStamp;
    /**
     * Comes from the persister when the document is read; it is passed to every page and turns
     * doSave into a no-op.
     */
    private boolean readOnly;

    /**
     * Created only for file inputs, so dispose checks it for null.
     */
    private ErrorTickUpdater errorTickUpdater;

    private GeneralPage generalPage;
    private ComponentsPage unitsPage;
    private LinkedResourcesPage oldResourcesPage;
    private ResourcesPage resourcesPage;
    /**
     * Decides whether the linked resources page is added; it is computed in init from the
     * LinkedResource elements and computed again after each save.
     */
    private boolean hasLinkedResources;

    /**
     * Notifies the general page when this editor is activated, passing false on the first
     * activation and true on every later one.
     */
    private IPartListener2 partListener = new IPartListener2() {
        private boolean openedConsumed = false;

        public void partActivated(IWorkbenchPartReference partRef) {
            try {
                IWorkbenchPart editorPart = partRef.getPart(false);
                // Activations of other parts are ignored; getPart(false) does not restore a part
                // that has not been created yet.
                if (editorPart != generalPage.getEditor()) {
                    return;
                }

                generalPage.notifyEditorActivated(openedConsumed);

                if (!openedConsumed) {
                    openedConsumed = true;
                }
            } catch (Throwable e) {
                // Failures are logged, not rethrown, so the part service keeps notifying its other
                // listeners.
                Logs.logError(e, MFUIPlugin.getDefault().getBundle());
            }
        }

        public void partBroughtToTop(IWorkbenchPartReference partRef) {
        }

        public void partClosed(IWorkbenchPartReference partRef) {
        }

        public void partDeactivated(IWorkbenchPartReference partRef) {
        }

        public void partHidden(IWorkbenchPartReference partRef) {
        }

        public void partInputChanged(IWorkbenchPartReference partRef) {
        }

        public void partOpened(IWorkbenchPartReference partRef) {
        }

        public void partVisible(IWorkbenchPartReference partRef) {
        }

    };

    /**
     * Registered for POST_BUILD events; it refreshes the resources page when markers on the edited
     * file change.
     */
    private final IResourceChangeListener resourceChangeListener = new IResourceChangeListener() {
        public void resourceChanged(final IResourceChangeEvent event) {
            try {
                final IResourceDelta delta = event != null ? event.getDelta() : null;
                // Inputs opened by style project have no file, so their events are skipped.
                if (delta == null || file == null) {
                    return;
                }

                final Set<IResource> resources = Sets.newHashSet();
                delta.accept(new IResourceDeltaVisitor() {
                    public boolean visit(IResourceDelta delta) throws CoreException {
                        if (delta == null || file == null) {
                            return true;
                        }

                        final int flags = delta.getFlags();
                        // Deltas without marker changes are passed over, but returning true keeps
                        // the walk going into children so the file's own delta is still reached.
                        if ((flags & IResourceDelta.MARKERS) == 0) {
                            return true;
                        }

                        final IResource res = delta.getResource();
                        // Only the edited file is ever added, so the set holds at most one
                        // element; being non-empty means that file's markers changed.
                        if (res != null && res.equals(file)) {
                            if (resources.contains(res)) {
                                return true;
                            }
                            resources.add(res);
                        }

                        return true;
                    }
                });

                if (!resources.isEmpty()) {
                    // markers of the edited file changed
                    resourcesPage.refresh();
                }
            } catch (Throwable exception) {
                Logs.logError(exception, StylesPlugin.getDefault().getBundle());
            }

        }
    };

    /**
     * Rejects a file input whose parent is not the project itself (project/Layout.xml passes,
     * project/sub/Layout.xml does not) by showing an error dialog and throwing PartInitException.
     * It then resolves the style project, refuses unsupported project natures, loads the layout
     * document and registers the listeners. Parse, missing-file and core errors all surface as
     * PartInitException.
     */
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        IFileEditorInput fileEditorInput = (input instanceof IFileEditorInput) ? (IFileEditorInput) input : null;
        if (fileEditorInput != null) {
            // this editor cannot open a file, which is not immediately enclosed in a project
            IFile file = fileEditorInput.getFile();
            try {
                // The thrown RuntimeException is caught just below, so a mismatch and any failure
                // while checking, such as a null parent, end in the same dialog.
                if (!file.getParent().equals(file.getProject())) {
                    throw new RuntimeException();
                }
            } catch (Throwable e) {
                MessageDialog.openError(Workbenches.getActiveShell(), "Error", //$NON-NLS-1$
                        "Not a valid Style Project: " + file.getName() + " must be an immediate child of the workspace project"); //$NON-NLS-1$//$NON-NLS-2$
                PartInitException e1 = new PartInitException(Statuses.getErrorStatus(null, "Not a valid Style Project", //$NON-NLS-1$
                        StylesPlugin.getDefault().getBundle()));
                // The emptied stack trace leaves only the status in the exception.
                e1.setStackTrace(new StackTraceElement[0]);
                throw e1;
            }
        }

        super.init(site, input);

        try {
            fileModificationStamp = -1;
            // An input that adapts to IStyleProject skips the file branch, so file, the model
            // listener and the error tick updater are not set up for it.
            styleProject = input.getAdapter(IStyleProject.class);
            if (styleProject == null) {
                file = input.getAdapter(IFile.class);
                if (file != null) {
                    fileModificationStamp = file.getModificationStamp();

                    // The file's project is looked up in the style model; if it is not a style
                    // project, styleProject stays null and init fails below.
                    IStyleModelElement elem = StylesPlugin.getStyleModel().getElementByResource(file.getProject());
                    if (elem instanceof IStyleProject) {
                        styleProject = (IStyleProject) elem;
                    }
                    StylesPlugin.getDefault().getStyleModelManager().addModelChangedListener(this);

                    errorTickUpdater = new ErrorTickUpdater(this);
                    errorTickUpdater.updateEditorImage(file);
                }
            }
            if (styleProject == null) {
                throw new PartInitException(Statuses.getErrorStatus(null, "Not a valid style project", //$NON-NLS-1$
                        StylesPlugin.getDefault().getBundle()));
            }

            // Projects with the web style nature are refused while web modeling support is off.
            if (ProjectNatures.hasNature(styleProject.getProject(), "com.cyderex.ide.styles.wrstylenature") //$NON-NLS-1$
                    && !ConfigurationOptionsHelper.supportWebModeling()) {
                PartInitException e = new PartInitException(Statuses.getErrorStatus(null, "Unsupported Style Project", StylesPlugin //$NON-NLS-1$
                        .getDefault().getBundle()));
                MessageDialog.openError(Workbenches.getActiveShell(), "Error", e.getMessage());
                e.setStackTrace(new StackTraceElement[0]);
                throw e;
            }

            setPartName(styleProject.getName());

            // The persister decides read-only state; the document is normalized once, before any
            // page reads it.
            LayoutXMLPersister.LayoutXMLDocument layoutXMLDocument = LayoutXMLPersister.readDocument(styleProject);
            readOnly = layoutXMLDocument.readOnly;
            layoutDoc = layoutXMLDocument.document;
            LayoutXMLPersister.normalize(layoutDoc);
            // Loading the document does not count as a change.
            modelChanged = false;

            List<?> resources = layoutDoc.getRootElement().elements("LinkedResource"); //$NON-NLS-1$
            hasLinkedResources = !resources.isEmpty();

            ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceChangeListener, IResourceChangeEvent.POST_BUILD);
            site.getWorkbenchWindow().getPartService().addPartListener(partListener);
        } catch (DocumentException e) {
            throw new PartInitException(Statuses.getErrorStatus(e, "Unable to parse Layout.xml", //$NON-NLS-1$
                    StylesPlugin.getDefault().getBundle()));
        } catch (FileNotFoundException e) {
            throw new PartInitException(Statuses.getErrorStatus(e, "Unable to parse Layout.xml", //$NON-NLS-1$
                    StylesPlugin.getDefault().getBundle()));
        } catch (CoreException e) {
            throw new PartInitException(e.getStatus());
        }
    }

    public final IFile getFile() {
        return file;
    }

    public final long getFileModificationStamp() {
        return fileModificationStamp;
    }

    public void updatedTitleImage(Image image) {
        setTitleImage(image);
    }

    /**
     * @see org.eclipse.ui.forms.editor.FormEditor#addPages()
     */
    protected void addPages() {
        // All four pages are always created, but the linked resources page is added only when the
        // loaded document had LinkedResource elements; the order of the addPage calls sets the tab
        // order.
        try {
            generalPage = new GeneralPage(this, readOnly);
            unitsPage = new ComponentsPage(this, readOnly);
            oldResourcesPage = new LinkedResourcesPage(this, readOnly);
            resourcesPage = new ResourcesPage(this, readOnly);

            addPage(generalPage);
            addPage(unitsPage);
            if (hasLinkedResources) {
                addPage(oldResourcesPage);
            }
            addPage(resourcesPage);
        } catch (PartInitException e) {
            Logs.logError(e, "Unable to create layout configuration editor", StylesPlugin.getDefault().getBundle()); //$NON-NLS-1$
        }
    }

    /**
     * @see org.eclipse.ui.part.EditorPart#doSave(org.eclipse.core.runtime.IProgressMonitor)
     */
    public void doSave(IProgressMonitor monitor) {
        // In read-only mode nothing is written and the dirty state is left as it was.
        if (readOnly) {
            return;
        }

        try {
            // If the write fails, a dialog is shown and the method returns, leaving every dirty
            // flag set so the user can save again.
            LayoutXMLPersister.writeDocument(styleProject, layoutDoc, monitor);
        } catch (IOException e) {
            ExceptionDialog.openException(getSite().getShell(), "Error", "Unable to save the component configuration", e); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        } catch (CoreException e) {
            ExceptionDialog.openException(getSite().getShell(), "Error", "Unable to save the component configuration", e); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }

        if (file != null) {
            // The stamp is updated to the file's state after the write.
            fileModificationStamp = file.getModificationStamp();
        }
        // Each page clears its own dirty flag before editorDirtyStateChanged makes the workbench
        // ask isDirty again.
        generalPage.resetDirty();
        unitsPage.resetDirty();
        oldResourcesPage.resetDirty();
        resourcesPage.resetDirty();
        modelChanged = false;
        editorDirtyStateChanged();
        // Once the saved document has no LinkedResource elements left, the linked resources page
        // is removed.
        editorCheckLinkedResources();
    }

    public void doSaveAs() {
    }

    public boolean isSaveAsAllowed() {
        return false;
    }

    public Document getLayoutDocument() {
        return layoutDoc;
    }

    public IStyleProject getStyleProject() {
        return styleProject;
    }

    public boolean isDirty() {
        // The editor is dirty if either a proposal changed the model or any page reports unsaved
        // edits.
        return modelChanged || super.isDirty();
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * The proposal changes the document's root element in place; every page is then refreshed to
     * show the change and the editor is marked dirty.
     */
    public void applyProposal(ILayoutConfigurationProposal proposal) {
        proposal.applyToModel(layoutDoc.getRootElement());
        generalPage.refresh();
        unitsPage.refresh();
        oldResourcesPage.refresh();
        resourcesPage.refresh();
        modelChanged = true;
        editorDirtyStateChanged();
    }

    /**
     * Recomputes hasLinkedResources and removes the linked resources page when it is no longer
     * needed; this method never adds the page back.
     */
    private final void editorCheckLinkedResources() {
        final List<?> resources = layoutDoc.getRootElement().elements("LinkedResource"); //$NON-NLS-1$
        hasLinkedResources = !resources.isEmpty();
        // The page may never have been added, or may already have been removed by an earlier save.
        if (!pages.contains(oldResourcesPage)) {
            // oldResourcesPage has been removed
            return;
        }

        if (!hasLinkedResources) {
            removePage(pages.indexOf(oldResourcesPage));
        }
        return;
    }

    public final void refreshPages() {
        // Refreshes every page, including the linked resources page even when it is not shown;
        // this runs on each style model change.
        generalPage.refresh();
        unitsPage.refresh();
        oldResourcesPage.refresh();
        resourcesPage.refresh();
    }

    public void styleModelChanged(StyleModelChangedEvent event) {
        refreshPages();
    }

    /**
     * Routes a marker to a page by its attributes, checked in order: componentType goes to the
     * components page, resourcePath to the linked resources page, a resourceType of Boolean.TRUE
     * to the resources page, and anything else to the general page. For example, a marker with
     * both componentType and resourcePath goes to the components page.
     */
    public void gotoMarker(IMarker marker) {
        if (null != marker.getAttribute("componentType", null)) { //$NON-NLS-1$
            IDE.gotoMarker(unitsPage, marker);
        } else if (null != marker.getAttribute("resourcePath", null)) { //$NON-NLS-1$
            IDE.gotoMarker(oldResourcesPage, marker);
        } else {
            try {
                if (Boolean.TRUE.equals(marker.getAttribute("resourceType"))) { //$NON-NLS-1$
                    IDE.gotoMarker(resourcesPage, marker);
                } else {
                    IDE.gotoMarker(generalPage, marker);
                }
            } catch (CoreException e) {
                // IGotoMarker.gotoMarker declares no checked exceptions, so the CoreException is
                // wrapped in an unchecked one.
                throw new RuntimeException(e);
            }
        }
    }

    public void dispose() {
        if (partListener != null) {
            // Removes the listeners and the updater registered in init before the pages are
            // disposed by super.dispose.
            getSite().getWorkbenchWindow().getPartService().removePartListener(partListener);
        }
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceChangeListener);
        if (errorTickUpdater != null) {
            errorTickUpdater.dispose();
        }
        StylesPlugin.getDefault().getStyleModelManager().removeModelChangedListener(this);
        super.dispose();
    }

}
