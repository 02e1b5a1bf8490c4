/*
 * Text template editor for layout templates, with static helpers that open it. A template stored
 * in the workspace opens through its IFile. A template that exists only on the file system opens
 * through a TemplateEditorInput, whose shown path is built by the shared path provider. That
 * provider rewrites absolute paths under imported, non-workspace style projects into a
 * project-relative form. A nested storage input also wraps an element layout's file-system file.
 */
package com.cyderex.ide.styles.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.script.TemplateEditor;
import com.cyderex.commons.mf.ui.editors.script.TemplateEditorInput;
import com.cyderex.commons.startup.commons.resources.FileSystemStorage;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleProject;

import java.io.File;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class LayoutTemplateEditor extends TemplateEditor {
    /**
     * Maps an absolute path to "<style name><path inside the style>". For example, style "Base" at
     * /opt/styles/base and path /opt/styles/base/pages/x.template give "Base" +
     * "/pages/x.template" = "Base/pages/x.template". The first match in nature order wins, and a
     * path that no style contains is returned unchanged.
     */
    private static final TemplateEditorInput.ITemplateEditorPerceivedPathProvider TEMPLATE_EDITOR_PERCEIVED_PATH_PROVIDER = new TemplateEditorInput.ITemplateEditorPerceivedPathProvider() {
        public String getPerceivedPath(IPath path) {
            for (String natureId : StylesPlugin.STYLE_PROJECT_NATURE_IDS) {
                for (IStyleProject style : StylesPlugin.getStyleModel().getStyleProjects(natureId, null)) {
                    IPath importedPath = new Path(style.getAbsolutePath());
                    // Workspace styles are skipped, so only styles imported from the file system
                    // can shorten a path.
                    if (style.isWorkspaceProject()) {
                        continue;
                    } else if (importedPath.isPrefixOf(path)) {
                        return style.getName()
                                + path.removeFirstSegments(importedPath.segmentCount()).setDevice("").makeAbsolute().toString(); //$NON-NLS-1$
                    }
                }
            }
            return path.toString();
        }
    };

    /**
     * Opens the template in the active workbench page and does nothing if there is no page. The
     * workspace file is preferred, the file-system file is used only when there is no workspace
     * file, and if neither exists nothing opens. Open failures are logged.
     */
    public static void openTemplate(IElementLayout elemLayout) {
        final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        final IWorkbenchPage page = window.getActivePage();
        if (page == null) {
            return;
        }
    
        if (elemLayout.getWorkspaceFile() != null) {
            try {
                IDE.openEditor(page, elemLayout.getWorkspaceFile(), LayoutTemplateEditor.class.getName());
            } catch (PartInitException e) {
                Logs.logError(e, "Unable to open the template editor for the template: ", StylesPlugin.getDefault().getBundle()); //$NON-NLS-1$
            }
        } else if (elemLayout.getFileSystemFile() != null) {
            try {
                IDE.openEditor(page, new TemplateEditorInput(elemLayout.getFileSystemFile(), TEMPLATE_EDITOR_PERCEIVED_PATH_PROVIDER), LayoutTemplateEditor.class.getName());
            } catch (PartInitException e) {
                Logs.logError(e, "Unable to open the template editor for the template: ", StylesPlugin.getDefault().getBundle()); //$NON-NLS-1$
            }
        }
    }

    /**
     * Opens a file-system template in the given page with the shared path provider; a failure is
     * logged, not thrown.
     */
    public static void openTemplate(File file, IWorkbenchPage page) {
        try  {
            IDE.openEditor(page, new TemplateEditorInput(file, TEMPLATE_EDITOR_PERCEIVED_PATH_PROVIDER), LayoutTemplateEditor.class.getName());
        } catch (PartInitException e) {
            Logs.logError(e, "Unable to open the editor for the template: ", StylesPlugin.getDefault().getBundle());//$NON-NLS-1$
        }
    }

    /**
     * Storage-backed input over an element layout's file-system file. exists always returns true,
     * the image follows the layout type, and two inputs are equal only when they hold the very
     * same layout object.
     */
    protected static final class ElementLayoutEditorInput implements IStorageEditorInput {

        private final IElementLayout layout;
        private final FileSystemStorage storage;

        public ElementLayoutEditorInput(IElementLayout layout) {
            this.layout = layout;
            // The storage is built once, from the file-system file the layout has at construction
            // time.
            this.storage = new FileSystemStorage(layout.getFileSystemFile());
        }

        public IStorage getStorage() throws CoreException {
            return storage;
        }

        public boolean exists() {
            return true;
        }

        public ImageDescriptor getImageDescriptor() {
            return StylesImages.getDescriptorByLayoutType(layout.getType());
        }

        public String getName() {
            return storage.getName();
        }

        public IPersistableElement getPersistable() {
            return null;
        }

        public String getToolTipText() {
            return storage.getName();
        }

        public Object getAdapter(Class adapter) {
            if (adapter == IElementLayout.class) {
                return layout;
            }
            return null;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ElementLayoutEditorInput)) {
                return false;
            }
            ElementLayoutEditorInput other = (ElementLayoutEditorInput) obj;
            if (layout == other.layout) {
                return true;
            }
            return false;
        }

    }

}
