/*
 * Shows the locales of an I18NInfo as a tree with one "Locales" node above them. For most projects
 * it also adds a context menu to add, duplicate, set default or delete locales. Each menu action
 * changes the I18NInfo directly and then refreshes or reselects in the viewer. The viewer input is
 * a TreeRootNode that wraps the I18NInfo, so the I18NInfo appears as a visible top node. The menu
 * is rebuilt from the current selection each time it opens.
 */
package com.cyderex.ide.ui.i18n.dialogs;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.i18n.actions.DuplicateLocaleAction;
import com.cyderex.ide.ui.i18n.model.I18NInfo;
import com.cyderex.ide.ui.i18n.model.LocaleInfo;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class LocaleListComposite extends Composite {
    private TreeViewer treeViewer;

    public LocaleListComposite(Composite parent, final I18NInfo i18n) {
        super(parent, SWT.NONE);
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
        setLayout(new GridLayout());
        // SINGLE selection means at most one element is selected, which the first-element lookups
        // below rely on.
        this.treeViewer = new TreeViewer(this, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        this.treeViewer.setContentProvider(new TreeContentProvider());
        this.treeViewer.setLabelProvider(new TreeLabelProvider());
        // Sorts nodes by their label text, ignoring case; locale labels come from LabelProvider's
        // default text.
        this.treeViewer.setComparator(new ViewerComparator(String.CASE_INSENSITIVE_ORDER));
        // Level 2 shows the Locales node already expanded with its locales.
        this.treeViewer.setAutoExpandLevel(2);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true);
        // The hint is 35 characters wide and 15 rows high in the parent's font.
        gd.widthHint = DialogUtils.convertWidthInCharsToPixels(parent, 35);
        gd.heightHint = DialogUtils.convertHeightInCharsToPixels(parent, 15);
        Tree tree = this.treeViewer.getTree();
        tree.setLayoutData(gd);
        // The natures checked below are read from the project that holds the I18NInfo's web
        // project file.
        IProject project = MFPlugin.getDefault().getFile(i18n.getWebProject()).getProject();
        // The locale context menu is offered only for projects without data, web or module nature
        if (!ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature") && !ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature") && !ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")) {
            final IAction addLocaleAction = new Action("Add Locale", WebMLImages.I18N.getDescriptor(null, WebMLImages.NEW_OVR, null, null)) {
                @Override // org.eclipse.jface.action.Action
                public void run() {
                    // The dialog receives the locales already present so it can flag a duplicate
                    // choice as an error.
                    Set<Locale> existingLocales = new HashSet<>();
                    for (LocaleInfo localeInfo : i18n.getLocales()) {
                        existingLocales.add(localeInfo.asLocale());
                    }
                    // Passing null preselects nothing, so the dialog starts in its "not selected"
                    // state.
                    LocaleSelectionDialog dialog = new LocaleSelectionDialog(null, existingLocales, LocaleListComposite.this.getShell());
                    if (dialog.open() == Window.OK) {
                        // The dialog returns exactly one locale as its first result.
                        Locale newLocale = (Locale) dialog.getFirstResult();
                        LocaleInfo newLocaleInfo = new LocaleInfo(newLocale, i18n);
                        i18n.addLocale(newLocaleInfo);
                        LocaleListComposite.this.treeViewer.refresh();
                        // Selecting the new node reveals it to the user right after the refresh.
                        LocaleListComposite.this.treeViewer.setSelection(new StructuredSelection(newLocaleInfo));
                    }
                }
            };
            final ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
            final IAction deleteAction = new Action("Delete", sharedImages.getImageDescriptor("IMG_TOOL_DELETE")) {
                @Override // org.eclipse.jface.action.Action
                public void run() {
                    // The action only acts when a locale is selected and the user confirms;
                    // otherwise it does nothing.
                    if (LocaleListComposite.this.getTreeSelectedElement() instanceof LocaleInfo) {
                        if (!MessageDialog.openQuestion(Workbenches.getActiveShell(), "Delete", "Are you sure you want to delete the selected locale?")) {
                            return;
                        }
                        i18n.removeLocale((LocaleInfo) LocaleListComposite.this.getTreeSelectedElement());
                        LocaleListComposite.this.treeViewer.refresh();
                    }
                }
            };
            final IAction setDefaultLocaleAction = new Action("Set Default", WebMLImages.I18N.getDescriptor(null, null, WebMLImages.DEFAULT2_OVR, null)) {
                @Override // org.eclipse.jface.action.Action
                public void run() {
                    if (LocaleListComposite.this.getTreeSelectedElement() instanceof LocaleInfo) {
                        // A refresh follows because the default locale is drawn with a different
                        // icon.
                        i18n.setDefaultLocale((LocaleInfo) LocaleListComposite.this.getTreeSelectedElement());
                        LocaleListComposite.this.treeViewer.refresh();
                    }
                }
            };
            // A single duplicate action is shared, and it is pointed at the selected locale each
            // time the menu opens.
            final DuplicateLocaleAction duplicateLocaleAction = new DuplicateLocaleAction(i18n, this.treeViewer);
            MenuManager popupMenuManager = new MenuManager();
            IMenuListener listener = new IMenuListener() {
                public void menuAboutToShow(IMenuManager menuMgr) {
                    Object selectedElem = LocaleListComposite.this.getTreeSelectedElement();
                    // The Locales node offers only Add Locale.
                    if (selectedElem instanceof I18NInfo) {
                        menuMgr.add(addLocaleAction);
                        return;
                    }
                    if (selectedElem instanceof LocaleInfo) {
                        menuMgr.add(duplicateLocaleAction);
                        duplicateLocaleAction.setLocaleInfo((LocaleInfo) selectedElem);
                        // Set Default and its separator appear only for locales that are not
                        // already the default.
                        if (!((LocaleInfo) selectedElem).isDefault()) {
                            menuMgr.add(setDefaultLocaleAction);
                            menuMgr.add(new Separator());
                        }
                        menuMgr.add(deleteAction);
                    }
                }
            };
            popupMenuManager.addMenuListener(listener);
            // The menu is emptied before each showing, so the listener rebuilds it from scratch;
            // without this, items would pile up on every opening.
            popupMenuManager.setRemoveAllWhenShown(true);
            Menu menu = popupMenuManager.createContextMenu(tree);
            tree.setMenu(menu);
        }
        TreeRootNode rootNode = new TreeRootNode(i18n);
        this.treeViewer.setInput(rootNode);
    }

    /**
     * Returns the first selected element, or null when the selection is not structured.
     */
    private Object getTreeSelectedElement() {
        ISelection sel = this.treeViewer.getSelection();
        if (sel instanceof IStructuredSelection) {
            IStructuredSelection ssel = (IStructuredSelection) sel;
            return ssel.getFirstElement();
        }
        return null;
    }

    public TreeViewer getTreeViewer() {
        return this.treeViewer;
    }

    /**
     * Returns null when nothing is selected or when the Locales node is selected.
     */
    public LocaleInfo getSelectedLocale() {
        ISelection sel = this.treeViewer.getSelection();
        if (sel instanceof IStructuredSelection) {
            IStructuredSelection ssel = (IStructuredSelection) sel;
            if (ssel.getFirstElement() instanceof LocaleInfo) {
                return (LocaleInfo) ssel.getFirstElement();
            }
            return null;
        }
        return null;
    }

    /**
     * Builds a two-level tree: the wrapper yields the I18NInfo, the I18NInfo yields its locales,
     * and every other element is a leaf.
     */
    private static final class TreeContentProvider implements ITreeContentProvider {
        private TreeContentProvider() {
        }

        @Override // org.eclipse.jface.viewers.ITreeContentProvider
        public Object[] getChildren(Object parentElement) {
            if (parentElement instanceof TreeRootNode) {
                return new Object[]{((TreeRootNode) parentElement).getNode()};
            } else if (parentElement instanceof I18NInfo) {
                return ((I18NInfo) parentElement).getLocales().toArray();
            } else {
                return ArrayUtils.EMPTY_OBJECT_ARRAY;
            }
        }

        @Override // org.eclipse.jface.viewers.ITreeContentProvider
        public Object getParent(Object element) {
            // No element reports a parent.
            return null;
        }

        @Override // org.eclipse.jface.viewers.ITreeContentProvider
        public boolean hasChildren(Object element) {
            // Computes the children just to count them, so the I18NInfo node has an expander only
            // while it holds locales.
            if (getChildren(element).length > 0) {
                return true;
            }
            return false;
        }

        /**
         * Feeding the TreeRootNode input through getChildren makes the I18NInfo the single top
         * node.
         */
        public Object[] getElements(Object inputElement) {
            return getChildren(inputElement);
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }

    /**
     * Labels the I18NInfo as "Locales" and adds a default overlay icon to the default locale.
     * Every node is drawn in blue on the default background.
     */
    private final class TreeLabelProvider extends LabelProvider implements ITableColorProvider {
        private TreeLabelProvider() {
        }

        @Override // org.eclipse.jface.viewers.LabelProvider, org.eclipse.jface.viewers.ILabelProvider
        public String getText(Object element) {
            if (element instanceof I18NInfo) {
                return "Locales";
            }
            return super.getText(element);
        }

        @Override // org.eclipse.jface.viewers.LabelProvider, org.eclipse.jface.viewers.ILabelProvider
        public Image getImage(Object element) {
            if (element instanceof LocaleInfo) {
                LocaleInfo locale = (LocaleInfo) element;
                if (locale.isDefault()) {
                    return WebMLImages.I18N.get(null, null, WebMLImages.DEFAULT2_OVR, null);
                }
            }
            return WebMLImages.I18N.get();
        }

        public Color getBackground(Object element, int columnIndex) {
            return null;
        }

        public Color getForeground(Object element, int columnIndex) {
            return ColorConstants.blue;
        }
    }

    /**
     * An immutable holder used as viewer input, so the wrapped node appears as a child and not as
     * the invisible root.
     */
    private static final class TreeRootNode {
        private Object node;

        public TreeRootNode(Object node) {
            this.node = node;
        }

        public Object getNode() {
            return this.node;
        }
    }
}
