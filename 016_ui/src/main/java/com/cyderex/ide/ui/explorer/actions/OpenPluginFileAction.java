/*
 * Opens one file chosen in the explorer in an editor suited to it. selectionChanged must run
 * first: it stores the selection, classifies the file by its name into a Type and returns whether
 * the action applies. run then switches on that Type. Component and layout templates go to
 * template editors, and Component.xml, Event.xml and Layout.xml go to form editors found through
 * the owning bundle or style project. Any other regular file opens in the editor chosen for a
 * local file store, and editor-opening failures there are logged rather than shown.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.FileSystemEditorInput;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditor;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditorInput;
import com.cyderex.ide.styles.editors.LayoutTemplateEditor;
import com.cyderex.ide.styles.editors.StylePageEditor;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.editors.ComponentFormEditor;
import com.cyderex.ide.units.editors.EventFormEditor;
import com.cyderex.ide.units.editors.InputParametersEditor;
import com.cyderex.ide.units.editors.LogicUnitEditor;
import com.cyderex.ide.units.editors.OutputParametersEditor;
import com.cyderex.ide.units.editors.PluginTypeEditorInput;

import java.io.File;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public class OpenPluginFileAction extends Action  {

    private IWorkbenchPage page;
    /**
     * Kind of file found by the last selectionChanged that returned true; it keeps its previous
     * value when false is returned, so run relies on the caller checking that result.
     */
    private Type type;
    /**
     * Last selection passed to selectionChanged; run casts its first element to File.
     */
    private IStructuredSelection selection;

    public OpenPluginFileAction(IWorkbenchPage page) {
        this.page = page;
    }
    
    /**
     * Selection changed.
     * 
     * @param selection the selection
     * 
     * @return true, if successful
     */
    public boolean selectionChanged(IStructuredSelection selection) {
        // Stored before any check, so it is replaced even when the action turns out not to apply.
        this.selection = selection;
        if (selection.size() != 1) {
            return false;
        }
        setText("Open (Read-only)");
        Object element = selection.getFirstElement();
        if (element instanceof File) {
            return selectionChanged((File) element);
        }
        return false;
    }
    
    /**
     * Selection changed.
     * 
     * @param file the file
     * 
     * @return true, if successful
     */
    private boolean selectionChanged(File file) {
        // Exact names are tested before the generic .template suffix, so Input.template,
        // Output.template and Logic.template reach component editors rather than LAYOUT_TEMPLATE;
        // for example Header.template becomes LAYOUT_TEMPLATE and notes.txt becomes UNKNOWN.
        String fileName = file.getName();
        if (fileName.equals("Input.template")) {
            type = Type.COMPONENT_INPUT;
        } else
        if (fileName.equals("Output.template")) {
            type = Type.COMPONENT_OUTPUT;
        } else
        if (fileName.equals("Logic.template")) {
            type = Type.COMPONENT_LOGIC;
        } else
        if (fileName.equals("Component.xml")) {
            type = Type.COMPONENT_DEFINITION;
        } else
        if (fileName.equals("Event.xml")) {
            type = Type.EVENT_DEFINITION;
        } else
        if (fileName.equals("Layout.xml")) {
            type = Type.LAYOUT_CONFIGURATION;
        } else
        if (fileName.endsWith(".template")) {
            type = Type.LAYOUT_TEMPLATE;
        } else
        if (file.isFile()) {
            type = Type.UNKNOWN;
        } else {
            return false;
        }
        return true;
    }
    
    @Override
    public void run(){
        // Needs selectionChanged to have returned true first; if type was never set, switching on
        // null throws NullPointerException.
        switch(type) {
        case COMPONENT_INPUT: 
            InputParametersEditor.openTemplate((File)selection.getFirstElement(), page);
            break;
        case COMPONENT_OUTPUT:
            OutputParametersEditor.openTemplate((File)selection.getFirstElement(), page);
            break;
        case COMPONENT_LOGIC:
            LogicUnitEditor.openTemplate((File)selection.getFirstElement(), page);
            break;
        case COMPONENT_DEFINITION: {
            // The directory holding Component.xml is used twice: to find the bundle project
            // containing it, then to find the component type in that project's plug-in model; if
            // either lookup gives null, nothing opens.
            File componentDir = ((File)selection.getFirstElement()).getParentFile();
            IUnitProject compProject = UnitsPlugin.findBundleProjectByDirectory(componentDir);
            if (compProject != null) {
                // This local variable is the plug-in type and hides the Type field inside this
                // block.
                ITopPluginType<?, ?, ?> type = compProject.getPluginModel().getComponentTypeByAbsolutePath(componentDir.getAbsolutePath(), null);
                if (type != null) {
                    try {
                        IDE.openEditor(page, new PluginTypeEditorInput(type), ComponentFormEditor.class.getName());
                    } catch (PartInitException e) {
                        Logs.logError(e, "Unable to open the component configuration editor for the component type: " + type.getName(), UnitsPlugin.getDefault().getBundle());
                    }
                }
            }
            break;
        }
        case EVENT_DEFINITION: {
            // Same lookup as for components, keyed on the directory holding Event.xml, but the
            // result opens in the event form editor.
            File eventDir = ((File)selection.getFirstElement()).getParentFile();
            IUnitProject compProject = UnitsPlugin.findBundleProjectByDirectory(eventDir);
            if (compProject != null) {
                ITopPluginType<?, ?, ?> type = compProject.getPluginModel().getComponentTypeByAbsolutePath(eventDir.getAbsolutePath(), null);
                if (type != null) {
                    try {
                        IDE.openEditor(page, new PluginTypeEditorInput(type), EventFormEditor.class.getName());
                    } catch (PartInitException e) {
                        Logs.logError(e, "Unable to open the event configuration editor for the event type: " + type.getName(), UnitsPlugin.getDefault().getBundle());
                    }
                }
            }
            break;
        }
        case LAYOUT_CONFIGURATION: {
            // The style project is matched by the absolute path of the directory containing
            // Layout.xml; with no match, nothing opens.
            IStyleProject styleProject = StylesPlugin.getStyleModel().getStyleProjectByAbsolutePath(((File)selection.getFirstElement()).getParentFile().getAbsolutePath(), null);
            if (styleProject != null) {
                try {
                    IDE.openEditor(page, new LayoutConfigurationEditorInput(styleProject), LayoutConfigurationEditor.class.getName());
                } catch (PartInitException e) {
                    Logs.logError(e, "Unable to open the layout configuration editor for the style: " + styleProject.getName(), StylesPlugin.getDefault().getBundle());
                }
            }
            break;
        }
        case LAYOUT_TEMPLATE:
            LayoutTemplateEditor.openTemplate((File)selection.getFirstElement(), page);
            break;
        case STYLE_PAGE:
            StylePageEditor.openStylePage((IStylePage)selection.getFirstElement());
            break;
        case UNKNOWN:
            openUnknownFile((File)selection.getFirstElement());
        }
    }
    
    /**
     * The file store is checked again, so a file deleted or replaced by a directory since
     * selection is skipped; the editor id is chosen by the input against the workbench.
     */
    private void openUnknownFile(File file) {
        IFileStore fileStore = EFS.getLocalFileSystem().getStore(new Path(file.getAbsolutePath()));
        if (!fileStore.fetchInfo().isDirectory() && fileStore.fetchInfo().exists()) {
            FileSystemEditorInput input = new FileSystemEditorInput(fileStore, true);
            String editorId = input.getEditorId(fileStore, page.getWorkbenchWindow().getWorkbench());
            try {
                page.openEditor(input, editorId);
            } catch (PartInitException e) {
                Logs.logError(e, "Unable to open editor", WRUIPlugin.getDefault().getBundle());
            }
        }
    }
    
    /**
     * Kinds of file this action tells apart, each sent to one editor in run.
     */
    enum Type {
        COMPONENT_INPUT,
        COMPONENT_OUTPUT,
        COMPONENT_LOGIC,
        COMPONENT_DEFINITION,
        EVENT_DEFINITION,
        LAYOUT_CONFIGURATION,
        LAYOUT_TEMPLATE,
        STYLE_PAGE,
        UNKNOWN,
    }
}
