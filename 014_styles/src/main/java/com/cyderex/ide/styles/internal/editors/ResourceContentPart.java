/*
 * Builds and drives the Content row of a resource's configuration section, where the user picks
 * whether the selected resource's content comes from a workspace file path, from a URL, or is
 * reused from the base resource. createControlPanel lays out three radio buttons, two text fields
 * and a Browse button in a four-column grid. Their listeners feed performChangeRadioState,
 * performFile and performUrl, which write to the ResourceModel and call notifiyModelChanged only
 * when a setter reports a change. doUpdate copies the model back into the widgets and derives
 * radioState when it is null. The constructor's listener resets radioState to null on every
 * selection change, so each newly selected resource gets its radio derived afresh.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.fieldassist.ControlDecorations;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.ui.dialogs.AddResourcesTreeDialog;
import com.cyderex.ide.styles.ui.dialogs.ResourcesTreeDialogData;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class ResourceContentPart extends AbstractResourceContentPart {
    
    private static final int ROW_HEIGHT = 26;
    
    /**
     * Which content source is chosen; a null radioState (rather than a fourth constant) means no
     * source has been chosen or derived yet.
     */
    private static enum RadioState {
        FILE, URL, BASE_CONTENT_REUSED 
    }
    
    /**
     * Current UI choice, shared by all listeners and doUpdate; the text-field listeners treat null
     * as "nothing chosen" and auto-select the radio of the field being typed in.
     */
    private RadioState radioState = null;
    
    private Button fileRadio;
    private Text fileText;
    private ControlDecoration fileTextDecorator;
    private Button fileButton;
    private Button urlRadio;
    private ExpandableComposite baseContentReusedRatioPanel;
    private Button baseContentReusedRatio;
    private Text urlText;

    ResourceContentPart(final ResourceConfigurationPart resourceConfigurationPart) {
        super(resourceConfigurationPart);
        // Clearing radioState when the selection is about to change makes the next doUpdate derive
        // the radio from the new resource instead of carrying over the previous resource's choice.
        resourceConfigurationPart.fResourcesPage.addSelectedResourceChangedListener(new ResourcesPage.ISelectedResourceChangedListener() {
            @Override
            public void selectedResourceChanging(ResourcesPage.SelectedResourceChangingEvent event) {
                // The widgets exist only after createControlPanel has run; before that, only the
                // field is reset.
                if (isControlReady()) {
                    fileRadio.setSelection(false);
                    urlRadio.setSelection(false);
                    baseContentReusedRatio.setSelection(false);
                }
                radioState = null;
            }
            @Override
            public void selectedResourceChanged(ResourcesPage.SelectedResourceChangedEvent event) {
                // nothing to do
            }
        });
    }
    
    @Override
    Composite createControlPanel(Composite _parent, FormToolkit toolkit) {
        // section pane control panel: content
        Composite panel = new Composite(_parent, SWT.NONE);
        panel.setFont(panel.getParent().getFont());
        GridDataFactory.fillDefaults().grab(true, false).applyTo(panel);
        // Four columns per row: Content label, File radio, path text, Browse button; the next two
        // rows start with a filler cell so their radios line up under the File radio.
        GridLayoutFactory.fillDefaults().numColumns(4).spacing(5, 0).applyTo(panel);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false)
            .applyTo(toolkit.createLabel(panel, "Content"));
        
        // file radio
        fileRadio = toolkit.createButton(panel, "File", SWT.RADIO);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false)
            .applyTo(fileRadio);
        fileRadio.addSelectionListener(new AbstractResourcesPagePart.InternalSelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Events arriving while the control is disabled are ignored, so a disabled part
                // never writes to the model.
                if (!fileRadio.isEnabled()) {
                    return;
                }
                // SWT radio buttons also fire for the button being deselected, so the state
                // changes only when this radio becomes the selected one.
                if (fileRadio.getSelection()) {
                    performChangeRadioState(RadioState.FILE);
                }
            }
        });
        
        // file text
        fileText = toolkit.createText(panel, "");
        fileTextDecorator = new ControlDecoration(fileText,
            SWT.TOP | SWT.LEFT);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).indent(2, 0)
        .applyTo(fileText);
        TextChangeHelper.install(fileText, new TextChangeHelper.TextChangeAdapter() {
            @Override
            public void notifyChanging(String newValue) {
                if (!fileText.isEnabled()) {
                    return;
                }
                // If no radio is chosen yet, typing a non-empty path selects File and disables the
                // URL field so both sources cannot be filled. radioState itself stays null;
                // doUpdate derives FILE from the stored path when it next runs.
                if (radioState==null&&!Strings.isNullOrEmpty(newValue)) {
                    fileRadio.setSelection(true);
                    urlRadio.setSelection(false);
                    baseContentReusedRatio.setSelection(false);
                    urlText.setEnabled(false);
                }
                // Called for empty text too, so clearing the field clears the stored path.
                performFile(newValue);
            }
        });
        
        // file button
        fileButton = toolkit.createButton(panel, "Browse...", SWT.NONE);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).hint(90, SWT.DEFAULT).applyTo(fileButton);
        fileButton.addSelectionListener(new AbstractResourcesPagePart.InternalSelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
              if (!fileButton.isEnabled()) {
                  return;
              }   
              // Browse opens the resource tree dialog in SELECT_PATH mode, preselecting the member
              // at the currently stored path when there is one.
              IStyleProject styleProject = fResourceConfigurationPart.fResourcesPage.getStyleProject();
              AddResourcesTreeDialog.TreeContentProvider content = new AddResourcesTreeDialog.TreeContentProvider(styleProject);
              content.isEmpty();
              ResourcesTreeDialogData data = new ResourcesTreeDialogData();
              ResourceModel resourceModel = getResourceModel();
              if (resourceModel != null) {
                  String path = resourceModel.getPath();
                  IProject prj = styleProject.getProject();
                  // findMember needs a workspace project; without one the error is logged and the
                  // dialog opens with no preselection.
                  if (prj == null) {
                      Logs.logError(styleProject+" must by a workspace project");
                  } else {
                      if (!Strings.isNullOrEmpty(path)) {
                          data.setSelection(prj.findMember(path));
                      }
                  }
              }
              final Map<String,Collection<String>> path2ResourceNames = fResourceConfigurationPart.fResourcesPage.getResourcesModel().getPath2ResourceNames();            
                AddResourcesTreeDialog dialog = new AddResourcesTreeDialog(data,
                      path2ResourceNames, content, Workbenches.getActiveShell(),
                      AddResourcesTreeDialog.WorkingMode.SELECT_PATH, null);
              // Cancelling, or ending with no result, leaves the model untouched.
              if (dialog.open() != Window.OK)
                  return;

              ResourcesTreeDialogData result = dialog.getResultData();
              if (result == null)
                  return;
              IResource file = result.getSelection();
              if (file == null) {
                  Logs.logError("Unexpected null file");
                  return;
              }
              // The path is stored relative to the project, e.g. css/a.css for a file in the
              // project's css folder. The path field is not set here; doUpdate fills it from the
              // model. Content-part listeners are told about the chosen resource afterwards.
              performFile(file.getProjectRelativePath().toString());
              notifyChoosenFileByDialog(file);
          }
        });
        
        // hint panel
        createFooComp(panel);
        
        // url radio
        urlRadio = toolkit.createButton(panel, "URL", SWT.RADIO);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).applyTo(urlRadio);
        urlRadio.addSelectionListener(new AbstractResourcesPagePart.InternalSelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (!urlRadio.isEnabled()) {
                    return;
                }
                if (urlRadio.getSelection()) {
                    performChangeRadioState(RadioState.URL);
                }
            }
        });
        
        // url text
        urlText = toolkit.createText(panel, "");
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).indent(2, 0)
            .applyTo(urlText);
        TextChangeHelper.install(urlText, new TextChangeHelper.TextChangeAdapter() {
            @Override
            public void notifyChanging(String newValue) {
                if (!urlText.isEnabled()) {
                    return;
                }
                // Mirror of the file-field rule: the first non-empty URL typed while no radio is
                // chosen selects URL and disables the path field.
                if (radioState==null&&!Strings.isNullOrEmpty(newValue)) {
                    urlRadio.setSelection(true);
                    fileRadio.setSelection(false);
                    baseContentReusedRatio.setSelection(false);
                    fileText.setEnabled(false);
                }
                performUrl(newValue);
            }
        });

        // hint panel
        createFooComp(panel);
        
        // compact expandable composite: override master's resource content
        baseContentReusedRatioPanel = new CompactExpandableComposite(panel);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(baseContentReusedRatioPanel);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).span(3, 1)
            .applyTo(baseContentReusedRatioPanel);
        
        // The radio is the expandable composite's client, so collapsing the panel hides it;
        // doUpdate decides when it is shown.
        baseContentReusedRatio = toolkit.createButton(baseContentReusedRatioPanel, 
            "Same as base resource content", SWT.RADIO );
        baseContentReusedRatioPanel.setClient(baseContentReusedRatio);
        baseContentReusedRatio.addSelectionListener(new AbstractResourcesPagePart.InternalSelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (!baseContentReusedRatio.isEnabled()) {
                    return;
                }
                if (baseContentReusedRatio.getSelection()) {
                    performChangeRadioState(RadioState.BASE_CONTENT_REUSED);
                }
            }
        });
        
        return panel;
    }
    
    /**
     * Empty filler cell for the first grid column (70 by 26 hint) with the parent's background so
     * it is not visible; it keeps the URL and base-content rows aligned under the File row.
     */
    private static final Composite createFooComp(Composite parent) {
        Composite foo = new Composite(parent, SWT.NONE);
        foo.setBackground(foo.getParent().getBackground());
        GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.FILL).grab(false, false).hint(70, 26).applyTo(foo);
        return foo;
    }

    @Override
    void doDispose() {
        // Listeners are dropped here, so no notifications reach them after disposal.
        radioState = null;
        contentPartListeners.clear();
    }

    /**
     * Synchronises widgets from the model. With no model or an inactive part, all radios and
     * fields are cleared; otherwise radios, text, enablement, path error decoration and the
     * base-content panel's expansion are all derived from the model.
     */
    @Override
    void doUpdate(@Nullable ResourceModel resourceModel, boolean enabled) {
        // enable/disable
        fileRadio.setEnabled(enabled);
        fileText.setEnabled(enabled);
        urlRadio.setEnabled(enabled);
        baseContentReusedRatio.setEnabled(enabled);
        
        boolean active = isActive(); 
        if (active && resourceModel != null) {
            
            boolean isBaseContentReused = resourceModel.isBaseContentReused();
            ResourcesModel resourcesModel = fResourceConfigurationPart.fResourcesPage.getResourcesModel();
            ResourceModel inheritedResource = resourcesModel.getInheritedIncludedResourceByName(resourceModel.name);
            ResourceModel resource;
            // A non-inherited resource that reuses base content shows the inherited resource's
            // values. Inherited resources always show their own values.
            if (!resourceModel.isInherited&&resourceModel.isBaseContentReused()) {
                resource = inheritedResource;
            } else {
                // do not allow refers to inherited resource in used
                resource = resourceModel;
            }
            
            String currentPath;
            String currentUrl;
            // resource is null when no inherited included resource has this name, giving empty
            // fields.
            if (resource==null) {
                currentPath = "";
                currentUrl = "";
            } else if (!resource.isBaseContentReused()) {
                currentPath = resource.getPath();
                currentUrl = resource.getUrl();
            } else { 
                currentPath = resource.getInheritedPath();
                currentUrl = resource.getInheritedUrl();
            }
            
            // Precedence when deriving: base reuse, then a non-empty path, then a non-empty URL;
            // e.g. a model with both a path and a URL shows File. If everything is empty,
            // radioState stays null and both text fields stay editable.
            if (radioState==null) {
                if (isBaseContentReused) {
                    radioState = RadioState.BASE_CONTENT_REUSED;
                } else if (!Strings.isNullOrEmpty(currentPath)) {
                    radioState = RadioState.FILE;
                } else if (!Strings.isNullOrEmpty(currentUrl)) {
                    radioState = RadioState.URL;
                }
            }
            fileRadio.setSelection(RadioState.FILE==radioState);
            urlRadio.setSelection(RadioState.URL==radioState);
            baseContentReusedRatio.setSelection(RadioState.BASE_CONTENT_REUSED==radioState);
            
            // text field content
            fileText.setEnabled(enabled&&(RadioState.FILE==radioState||radioState==null));
            fileButton.setEnabled(fileText.isEnabled());
            urlText.setEnabled(enabled&&(RadioState.URL==radioState||radioState==null));
            TextChangeHelper.setText(fileText, currentPath);
            TextChangeHelper.setText(urlText, currentUrl);
            
            // path status
            IStatus pathStatus;
            // The path is checked only when editable, non-empty and not inherited; it must name an
            // accessible file or folder in the project. A missing project gives a null member and
            // so the File not found error.
            if (fileText.isEnabled()&&!Strings.isNullOrEmpty(currentPath)&&!resourceModel.isInherited) {
                IStyleProject styleProject = fResourceConfigurationPart.fResourcesPage.getStyleProject();
                IProject prj = styleProject.getProject();
                IResource res = prj!=null?prj.findMember(currentPath):null;
                if (!((res instanceof IFolder)||(res instanceof IFile))||!res.isAccessible()) {
                    pathStatus = Statuses.getErrorStatus(null, "File not found", null);
                } else {
                    pathStatus = Status.OK_STATUS;
                }
            } else {
                pathStatus = Status.OK_STATUS;
            }
            ControlDecorations.update(fileTextDecorator, pathStatus);
            
            // reusing status
            boolean baseContentReusedRatioRequired = (RadioState.BASE_CONTENT_REUSED==radioState
                || (inheritedResource!=null&&!resourceModel.isInherited));
            // The base-content panel expands when reuse is selected or could be (an inherited
            // same-name resource exists for a non-inherited one); the whole form body is relaid
            // out only when the expansion state actually changed.
            boolean layoutAll = false;
            if (baseContentReusedRatioPanel.isExpanded()!=baseContentReusedRatioRequired) {
                baseContentReusedRatioPanel.setExpanded(baseContentReusedRatioRequired);
                layoutAll = true;
            }
            if (layoutAll) {
                fResourceConfigurationPart.fResourcesPage.getManagedForm().getForm().getBody().layout(true, true);
            }
        } else {
            fileRadio.setSelection(false);
            fileText.setText("");
            urlRadio.setSelection(false);
            urlText.setText("");
            baseContentReusedRatio.setSelection(false);
        }
    }
    
    /**
     * Switching source always clears both path and URL and sets the reuse flag to match the new
     * state. The |= operators run every setter, unlike ||. Notification happens only if a setter
     * reported a change or the radio differs, e.g. reselecting the same radio with empty path and
     * URL notifies nobody.
     */
    private void performChangeRadioState(RadioState newRadioState) {
        ResourceModel resourceModel = getResourceModel();
        if (resourceModel == null || !isEnabled()) {
            return;
        }
        boolean changed = false;
        changed |= resourceModel.setPath("");
        changed |= resourceModel.setUrl("");
        changed |= newRadioState!=radioState;
        // Assigned before notifiyModelChanged so code reacting to the notification sees the new
        // choice.
        radioState = newRadioState;
        changed |= resourceModel.setBaseContentReused(newRadioState==RadioState.BASE_CONTENT_REUSED);
        if (!changed) {
            return;
        }
        notifiyModelChanged();
    }
    
    private void performFile(String newPath) {
        ResourceModel resourceModel = getResourceModel();
        if (resourceModel == null || !isEnabled()) {
            return;
        }
        // Notifies only when the setter reports a real change, so rewriting the same path raises
        // no model event.
        if (!resourceModel.setPath(newPath)) {
            return;
        }
        notifiyModelChanged();
    }
    
    private void performUrl(String newUrl) {
        ResourceModel resourceModel = getResourceModel();
        if (resourceModel == null || !isEnabled()) {
            return;
        }
        // Same rule as performFile: unchanged URLs raise no model event.
        if (!resourceModel.setUrl(newUrl)) {
            return;
        }
        notifiyModelChanged();
    }

    // ContentPart notifications
    
    public static interface IContentPartListener {

        /**
         * Called after the user picks a resource in the Browse dialog and it has been stored as
         * the path.
         */
        public void choosenFileByDialog(IResource choosenFile);
        
    }
    
    /**
     * No duplicates and no null entries are kept; doDispose empties it.
     */
    private final List<IContentPartListener> contentPartListeners = Lists.newArrayList();
   
    public final void addContentPartListener(IContentPartListener listener) {
        if (contentPartListeners!=null&&listener!=null&&!contentPartListeners.contains(listener)) {
            contentPartListeners.add(listener);
        }
    }
     
    public final void removeContentPartListener(IContentPartListener listener) {
        if (contentPartListeners!=null&&listener!=null&&contentPartListeners.contains(listener)) {
            contentPartListeners.remove(listener);
        }
    }
    
    private final void notifyChoosenFileByDialog(IResource choosenFile) {
        // Iterating a copy lets listeners add or remove themselves during the callback. Each
        // failure is logged so one faulty listener does not stop the rest.
        for (IContentPartListener listener : Lists.newArrayList(contentPartListeners)) {
            try {
                listener.choosenFileByDialog(choosenFile);
            } catch (Throwable exception) {
                Logs.logError(exception, exception.getLocalizedMessage(), StylesPlugin.getDefault().getBundle());
            }
        }
    }
}
