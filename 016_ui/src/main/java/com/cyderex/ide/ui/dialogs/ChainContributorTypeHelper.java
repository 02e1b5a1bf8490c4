/*
 * Shows a small popup shell near the mouse pointer with a filter field above a tree of component
 * types, runs a nested event loop until the shell is disposed, and returns the type the user
 * picked or null. The tree is built once by _TreeContentProvider: recently picked types come
 * first, then a separator row, then groups holding only the component types whose add action is
 * enabled for the target element. Each edit of the filter field starts a thread that waits 100 ms,
 * then on the UI thread gives _PatternFilter a new case-insensitive regex, refreshes the tree and
 * selects the first match. Picking an item through _TreeListener writes the type into a
 * one-element array shared with selectType and closes the shell. The static LAST_TYPES list is
 * read when the tree is built and updated after each successful pick.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IOperationContainer;
import com.cyderex.ide.model.IViewComponentContainer;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.AddPluginComponentAction;
import com.cyderex.ide.ui.editors.AbstractCydeRexViewEditorContextMenuContributor;
import com.cyderex.ide.ui.editors.AbstractCydeRexViewEditorContextMenuContributor.AvailableComponentTypes;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

/**
 * Static helper only; the private constructor prevents instances, and all state lives in the
 * static recent-types list.
 */
public final class ChainContributorTypeHelper {
    /**
     * Most recently picked types, newest first, capped at MAX_LAST_TYPES; being static, it keeps
     * its contents across popups.
     */
    private final static List<ITopPluginType> LAST_TYPES = Lists.newArrayList();
    private static final int MAX_LAST_TYPES = 4;

    private ChainContributorTypeHelper() {
    }

    /**
     * Blocks the caller until the popup closes. It returns null when the popup closes without a
     * pick, such as on Esc or a click outside it. The one-element array lets the anonymous
     * listener in fillShell hand the chosen type back to this method.
     */
    public static ITopPluginType selectType(final MFGraphEditor graphEditor, final IMFElement targetElement) {
        final ITopPluginType[] result = new ITopPluginType[1];
        final Display display = Displays.getDisplay();

        final Shell shell = new Shell(display.getActiveShell(), SWT.TOOL | SWT.RESIZE
                | SWT.ON_TOP | SWT.NO_FOCUS);
        // Clicking outside the popup deactivates it, and closing it ends runEventLoop with
        // whatever result has been stored, usually none.
        shell.addListener(SWT.Deactivate, new Listener() {
            @Override
            public void handleEvent(Event event) {
                shell.close();
            }
        });
        shell.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        GridLayoutFactory.swtDefaults().margins(0, 0).spacing(2, 2).applyTo(shell);

        fillShell(shell, graphEditor, result, targetElement);

        shell.pack();
        // The packed size is replaced by a fixed 340 x 300, so the tree scrolls instead of growing
        // with its content.
        Point size = new Point(340, 300);
        shell.setSize(size);

        // Places the shell 30 px left of and 40 px above the cursor, then clamps it inside the
        // display. Example: a cursor at (1900, 1050) on a 1920 x 1080 display at origin gives
        // (1870, 1010), clamped to (1920-340, 1080-300) = (1580, 780); the max calls keep it from
        // going above or left of the display origin.
        Point pt = display.getCursorLocation();
        pt.x = pt.x - 30;
        pt.y = pt.y - 40;
        int witdh = shell.getSize().x;
        int height = shell.getSize().y;
        Rectangle displayBounds = display.getBounds();
        pt.x = Math.min(pt.x, displayBounds.width - witdh);
        pt.y = Math.min(pt.y, displayBounds.height - height);
        pt.x = Math.max(pt.x, displayBounds.x);
        pt.y = Math.max(pt.y, displayBounds.y);
        shell.setLocation(pt);

        shell.setVisible(true);
        shell.setActive();

        // Returns only after the shell is disposed, so result[0] is final when read below.
        runEventLoop(shell);

        // Moves the picked type to the front and trims the list to four. Example: [A,B,C,D] and
        // pick C gives [C,A,B,D]; then pick E gives [E,C,A,B,D], and the iterator removes index 4
        // (D).
        ITopPluginType type = result[0];
        if (type != null) {
            if (LAST_TYPES.contains(type)) {
                LAST_TYPES.remove(type);
            }
            LAST_TYPES.add(0, type);

            if (LAST_TYPES.size() > MAX_LAST_TYPES) {
                int cnt = 0;
                for (Iterator<ITopPluginType> i = LAST_TYPES.iterator(); i.hasNext(); cnt++) {
                    i.next();
                    if (cnt >= MAX_LAST_TYPES) {
                        i.remove();
                    }
                }
            }
        }
        return result[0];
    }

    /**
     * Nested event loop that dispatches events until the popup shell is disposed, sleeping when
     * the queue is empty. A Throwable from dispatching is rethrown through Throwables.propagate,
     * with checked exceptions wrapped in a RuntimeException, so it ends the loop and leaves
     * selectType.
     */
    private static void runEventLoop(Shell shell) {
        Display display = shell.getDisplay();
        while (shell != null && !shell.isDisposed()) {
            try {
                if (!display.readAndDispatch())
                    display.sleep();
            } catch (Throwable e) {
                Throwables.propagate(e);
            }
        }
        // Flushes pending paints so the area under the closed popup is redrawn before the caller
        // continues.
        if (!display.isDisposed())
            display.update();
    }

    /**
     * Builds the filter field, separator and tree inside the shell and wires every listener;
     * result is the array that selectType reads after the loop ends.
     */
    private static void fillShell(final Shell shell, final MFGraphEditor graphEditor, final ITopPluginType[] result, final IMFElement targetElement) {
        final Text fFilterText = new Text(shell, SWT.SINGLE);
        fFilterText.setBackground(shell.getBackground());
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).hint(SWT.DEFAULT, 18).indent(0, 3).applyTo(fFilterText);

        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL));

        final TreeViewer fTreeViewer = new TreeViewer(shell, SWT.NONE);
        // All levels expand, so group contents show without the user opening them.
        fTreeViewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);

        Tree tree = fTreeViewer.getTree();
        tree.setBackground(shell.getBackground());
        GridDataFactory.fillDefaults().grab(true, true).applyTo(tree);

        // Until the first setRegex the filter has no pattern, so every element passes except the
        // separator, which shows only if some recent type passes.
        final _PatternFilter patternFilter = new _PatternFilter();
        fTreeViewer.addFilter(patternFilter);

        _LabelProvider labelProvider = new _LabelProvider();
        fTreeViewer.setLabelProvider(labelProvider);

        _TreeContentProvider contentProvider = new _TreeContentProvider(graphEditor, targetElement);
        fTreeViewer.setContentProvider(contentProvider);

        // The root is a private sentinel object; the content provider compares against it by
        // identity to decide which rows are top level.
        fTreeViewer.setInput(contentProvider.root);

        // Groups and the separator are ignored, so only a concrete type can end the popup with a
        // result.
        final ChainContributorTypeHelper._TreeListener treeListener = new _TreeListener(fTreeViewer) {
            @Override
            protected void selectElement(Object selectedObject) {
                try {
                    if (!(selectedObject instanceof ITopPluginType)) {
                        return;
                    }
                    result[0] = (ITopPluginType) selectedObject;
                    shell.close();
                } catch (Exception exception) {
                    Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
                }
            }

        };
        tree.addKeyListener(treeListener);
        tree.addSelectionListener(treeListener);
        tree.addMouseMoveListener(treeListener);
        tree.addMouseListener(treeListener);
        // Lets the user keep typing while driving the tree: Enter picks the currently selected
        // row, which is usually the first match selected after filtering; the arrow keys move
        // focus into the tree; Esc closes with no result.
        fFilterText.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.CR) {
                    treeListener.gotoSelectedElement();
                }
                if (e.keyCode == SWT.ARROW_DOWN) {
                    fTreeViewer.getTree().setFocus();
                }
                if (e.keyCode == SWT.ARROW_UP) {
                    fTreeViewer.getTree().setFocus();
                }
                if (e.character == SWT.ESC) {
                    shell.close();
                }
            }

            public void keyReleased(KeyEvent e) {

            }
        });

        // Cleared before the modify listener is attached, so this assignment does not start a
        // filter thread.
        fFilterText.setText("");
        // Filtering is delayed by 100 ms; only the most recent modification triggers a refresh
        fFilterText.addModifyListener(new ModifyListener() {
            // Millisecond timestamp of the latest edit; a delayed thread acts only if its own
            // timestamp still equals this value.
            long lastThreadId = 0;

            @Override
            public void modifyText(ModifyEvent e) {
                try {
                    // Debounce: each edit starts a thread that sleeps 100 ms and then stops unless
                    // no later edit has replaced lastThreadId. Typing four characters quickly
                    // therefore results in one refresh. The refresh itself is posted to the UI
                    // thread with asyncExec, because widgets may only be touched there.
                    final long threadId = System.currentTimeMillis();
                    lastThreadId = threadId;
                    final Throwable[] exceptions = new Throwable[1];
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);
                                if (threadId != lastThreadId) {
                                    return;
                                }
                                Displays.getDisplay().asyncExec(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The popup may have been closed and disposed during
                                            // the 100 ms wait.
                                            if (fFilterText.isDisposed() || fTreeViewer.getControl().isDisposed()) {
                                                return;
                                            }
                                            String text = fFilterText.getText();
                                            // Turns the filter text into a regex: each piece
                                            // between '*' characters is quoted and followed by
                                            // ".*". Example: "ab*cd" gives \Qab\E.*\Qcd\E.*, which
                                            // matches a whole label starting with "ab" that
                                            // contains "cd" later. Empty text gives \Q\E.*, which
                                            // matches every label.
                                            StringBuilder sb = new StringBuilder();
                                            for (String t : Splitter.on("*").split(text)) {
                                                sb.append(java.util.regex.Pattern.quote(t));
                                                sb.append(".*");
                                            }
                                            patternFilter.setRegex(sb.toString());
                                            // Redraw is suspended so that the refresh, expansion
                                            // and selection appear as one update. firstMatch is
                                            // filled during refresh, so selectFirstMatch must come
                                            // after it.
                                            fTreeViewer.getControl().setRedraw(false);
                                            fTreeViewer.refresh();
                                            fTreeViewer.expandAll();
                                            patternFilter.selectFirstMatch(fTreeViewer);
                                            fTreeViewer.getControl().setRedraw(true);
                                        } catch (Throwable exception) {
                                            Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
                                        }
                                    }
                                });
                            } catch (Throwable exception) {
                                exceptions[0] = exception;
                            }
                        }
                    };
                    new Thread(runnable).start();
                    if (exceptions[0] != null) {
                        throw exceptions[0];
                    }
                } catch (Throwable exception) {
                    Logs.logError(exception, exception.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
                }
            }
        });
        fFilterText.setFocus();

    }

    /**
     * One listener object handles hovering to select, scrolling near the edges, clicking, default
     * selection and Esc for the tree; the subclass decides what selecting an element means.
     */
    private static abstract class _TreeListener extends MouseAdapter implements SelectionListener, MouseMoveListener, KeyListener {
        private final TreeViewer fTreeViewer;
        /**
         * Item that was under the pointer at the last mouse move, or null when the pointer was
         * over no item.
         */
        TreeItem fLastItem = null;

        public _TreeListener(TreeViewer treeViewer) {
            this.fTreeViewer = treeViewer;
        }

        public void mouseMove(MouseEvent e) {
            Tree tree = fTreeViewer.getTree();
            if (!tree.equals(e.getSource()))
                return;
            Object hovered = tree.getItem(new Point(e.x, e.y));
            // The XOR is true only when the pointer moves between being over an item and being
            // over no item, so the cursor is set only at those transitions: a hand over items, the
            // default elsewhere.
            if (fLastItem == null ^ hovered == null) {
                tree.setCursor(hovered == null ? null : tree.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
            }
            if (hovered instanceof TreeItem) {
                Rectangle clientArea = tree.getClientArea();
                // Moving onto a different item selects it. Staying on the same item within a
                // quarter item height of the top or bottom edge scrolls one row and selects the
                // item that scrolled in. Example: with 20 px rows, the edge zone is 5 px.
                if (!hovered.equals(fLastItem)) {
                    fLastItem = (TreeItem) hovered;
                    tree.setSelection(new TreeItem[]{fLastItem});
                } else if (e.y - clientArea.y < tree.getItemHeight() / 4) {
                    Point p = tree.toDisplay(e.x, e.y);
                    Item item = fTreeViewer.scrollUp(p.x, p.y);
                    if (item instanceof TreeItem) {
                        fLastItem = (TreeItem) item;
                        tree.setSelection(new TreeItem[]{fLastItem});
                    }
                } else if (clientArea.y + clientArea.height - e.y < tree.getItemHeight() / 4) {
                    Point p = tree.toDisplay(e.x, e.y);
                    Item item = fTreeViewer.scrollDown(p.x, p.y);
                    if (item instanceof TreeItem) {
                        fLastItem = (TreeItem) item;
                        tree.setSelection(new TreeItem[]{fLastItem});
                    }
                }
            } else if (hovered == null) {
                fLastItem = null;
            }
        }

        public void keyPressed(KeyEvent e) {
            if (e.character == SWT.ESC) {
                fTreeViewer.getControl().getShell().close();
            }
        }

        public void keyReleased(KeyEvent e) {
        }

        public void widgetSelected(SelectionEvent e) {
        }

        public void widgetDefaultSelected(SelectionEvent e) {
            gotoSelectedElement();
        }

        /**
         * A left-button release picks an item only if it is the selected item under the pointer;
         * since hovering already selected it, a plain click picks what is under the mouse.
         */
        public void mouseUp(MouseEvent e) {
            Tree tree = fTreeViewer.getTree();
            if (!tree.equals(e.getSource())) {
                return;
            }
            if (tree.getSelectionCount() < 1) {
                return;
            }
            if (e.button != 1) {
                return;
            }
            Item hovered = tree.getItem(new Point(e.x, e.y));
            Item selection = tree.getSelection()[0];
            if (selection.equals(hovered)) {
                gotoSelectedElement();
            }
        }

        /**
         * The instanceof Object test is false only for null, so an empty selection does nothing.
         */
        private void gotoSelectedElement() {
            Object selectedObject = ((StructuredSelection) fTreeViewer.getSelection()).getFirstElement();
            if (selectedObject instanceof Object) {
                selectElement(selectedObject);
            }
        }

        protected abstract void selectElement(Object selectedObject);


    }

    /**
     * Computes the whole tree once at construction into childrenMap; getElements and getChildren
     * only read from that map. Later changes to the recent list or to enablement are not seen by a
     * provider that already exists.
     */
    private static final class _TreeContentProvider implements ITreeContentProvider {
        private final MFGraphEditor graphEditor;
        /**
         * Derived from the kind of target element; they decide below which component types can be
         * added to it.
         */
        private final boolean canAddViewComponent;
        private final boolean canAddOperation;
        private final Object root = new Object();
        private final AvailableComponentTypes availableComponentTypes;
        private final Map<Object, Object[]> childrenMap = Maps.newHashMap();

        public _TreeContentProvider(MFGraphEditor graphEditor, IMFElement targetElement) {
            this.graphEditor = graphEditor;
            availableComponentTypes = ((AbstractCydeRexViewEditorContextMenuContributor) graphEditor.getContextMenuContributor()).getAvailableComponentTypes();
            canAddViewComponent = targetElement instanceof IViewComponentContainer;
            // Operations need both a container target and a contributor that supports them.
            canAddOperation = targetElement instanceof IOperationContainer && ((AbstractCydeRexViewEditorContextMenuContributor) graphEditor.getContextMenuContributor()).supportOperations();
            fillMaps(root);
        }

        private final Object[] computeChildren(Object input) {
            if (input == root) {
                List<Object> children = Lists.newArrayList();
                // Recent types are added at the root as they are, without the enablement check
                // applied to group members. The separator is added only when there is at least one
                // recent type.
                if (!LAST_TYPES.isEmpty()) {
                    children.addAll(LAST_TYPES);
                    children.add(Separator.INSTANCE);
                }
                children.addAll(availableComponentTypes.getGroups());
                return children.toArray();
            } else if (input instanceof AvailableComponentTypes.Group) {
                List<ITopPluginType> types = Lists.newArrayList();
                // Only IComponentType members are kept. Each one gets a throwaway
                // AddPluginComponentAction, and it is listed only if the action reports itself
                // enabled for this target.
                for (ITopPluginType type : ((AvailableComponentTypes.Group) input).getTypes()) {
                    if (!(type instanceof IComponentType)) {
                        continue;
                    }
                    AddPluginComponentAction action = new AddPluginComponentAction(graphEditor, (IComponentType) type);
                    action.enable(canAddViewComponent, canAddOperation);
                    if (action.isEnabled()) {
                        types.add(type);
                    }
                }
                return types.toArray();
            }
            // Null marks a leaf; fillMaps turns it into an empty array, so every node gets a map
            // entry.
            return null;
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object old, Object newInput) {
        }

        /**
         * Recursive walk from the root that stores the children of every reachable node, leaves
         * included. A type shown both as a recent type and inside a group maps to the same empty
         * array.
         */
        private void fillMaps(Object element) {
            Object[] children = computeChildren(element);
            if (children == null) {
                children = new Object[0];
            }
            childrenMap.put(element, children);
            for (Object child : children) {
                fillMaps(child);
            }
        }

        /**
         * At the root, drops groups with no enabled types so no empty folders appear. Other
         * elements return their stored array, which is empty for types and null for objects that
         * were never visited.
         */
        public Object[] getElements(Object inputElement) {
            Object[] children = childrenMap.get(inputElement);
            if (inputElement == root) {
                List<Object> newChildren = Lists.newArrayList();
                for (Object child : children) {
                    if (child instanceof AvailableComponentTypes.Group) {
                        if (!hasChildren(child)) {
                            continue;
                        }
                    }
                    newChildren.add(child);
                }
                return newChildren.toArray();
            }
            return children;
        }

        /**
         * Goes through getElements, so a group counts as having children only if at least one of
         * its types is enabled.
         */
        public boolean hasChildren(Object element) {
            Object[] children = getChildren(element);
            if (children != null && children.length > 0) {
                return true;
            }
            return false;
        }

        public Object[] getChildren(Object parentElement) {
            return getElements(parentElement);
        }

        /**
         * No parent links are kept; the tree is only ever walked downward from the root.
         */
        public Object getParent(Object element) {
            return null;
        }

    }

    /**
     * Text and icon for the three row kinds: groups, types and the separator. A type without a
     * small icon gets the shared no-icon image.
     */
    private static final class _LabelProvider extends LabelProvider {
        public String getText(Object element) {
            if (element instanceof AvailableComponentTypes.Group) {
                return ((AvailableComponentTypes.Group) element).getLabel();
            } else if (element instanceof ITopPluginType) {
                return  ((ITopPluginType) element).getLabel();
            } else if (element instanceof Separator) {
                return Separator.LABEL;
            }
            return super.getText(element);
        }

        public Image getImage(Object element) {
            if (element instanceof ITopPluginType) {
                ITopPluginType<?, ?, ?> unitType = (ITopPluginType<?, ?, ?>) element;
                Image image = unitType.getSmallIcon();
                if (image != null) {
                    return image;
                }
                return ComponentsImages.NO_ICON.get();
            } else if (element instanceof AvailableComponentTypes.Group) {
                return ComponentsImages.COMPONENTS_PLUGIN.get();
            } else if (element instanceof Separator) {
                return Separator.IMAGE;
            }
            return super.getImage(element);
        }
    }

    /**
     * Shows a type when its whole label matches the current pattern, and shows a group or the
     * separator when something under or before it is shown. It also records the first type it
     * accepts.
     */
    static final class _PatternFilter extends ViewerFilter {

        private _PatternFilter() {
        }

        /**
         * Earliest type accepted since the last setRegex; the viewer checks rows in display order,
         * so recent types are tried before group members.
         */
        private Object firstMatch = null;
        private boolean enabled = true;
        private Pattern fPattern;

        /**
         * If compiling fails, enabled stays false and select hides every element until a later
         * call succeeds.
         */
        public void setRegex(String regex) {
            try {
                firstMatch = null;
                enabled = false;
                fPattern = java.util.regex.Pattern.compile(regex, java.util.regex.Pattern.CASE_INSENSITIVE);
                enabled = true;
            } catch (Throwable exception) {
                Logs.logError(exception, exception.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
            }
        }

        public void selectFirstMatch(TreeViewer treeViewer) {
            if (firstMatch == null) {
                return;
            }
            treeViewer.setSelection(new StructuredSelection(firstMatch));
        }

        /**
         * The separator has no children of its own, so it stays visible exactly when at least one
         * recent type passes. Without a pattern everything else passes.
         */
        @Override
        public boolean select(Viewer viewer, Object parentElement, Object element) {
            if (!enabled) {
                return false;
            }
            if (element instanceof Separator) {
                for (ITopPluginType type : LAST_TYPES) {
                    if (select(viewer, parentElement, type)) {
                        return true;
                    }
                }
                return false;
            }
            if (fPattern == null) {
                return true;
            }

            TreeViewer treeViewer = (TreeViewer) viewer;

            if (element instanceof ITopPluginType) {
                ITopPluginType type = (ITopPluginType) element;
                String text = ((ILabelProvider) treeViewer.getLabelProvider()).getText(type);
                if (!Strings.isNullOrEmpty(text)) {
                    // matches() needs the whole label to match, which is why the built regex ends
                    // with ".*".
                    if (fPattern.matcher(text).matches()) {
                        if (firstMatch == null) {
                            firstMatch = type;
                        }
                        return true;
                    }
                }
            }

            // Groups pass when any child passes. A type that does not match falls through here
            // too, but its stored children are empty, so it is hidden.
            return hasUnfilteredChild(treeViewer, element);
        }

        private boolean hasUnfilteredChild(TreeViewer treeViewer, Object element) {
            Object[] children = ((ITreeContentProvider) treeViewer.getContentProvider()).getChildren(element);
            for (int i = 0; i < children.length; i++) {
                if (select(treeViewer, element, children[i]))
                    return true;
            }
            return false;
        }

    }

    /**
     * Marker object for the one row between recent types and the groups; its label and image come
     * from these constants through _LabelProvider.
     */
    private static final class Separator {
        final static Separator INSTANCE = new Separator();
        final static Color FOREGROUND_COLOR = ColorConstants.gray;
        final static String LABEL = "----- All -----";
        static final Image IMAGE = PlatformUI.getWorkbench().getSharedImages().getImage(
                "IMG_OBJ_SEPARATOR");
    }
}
