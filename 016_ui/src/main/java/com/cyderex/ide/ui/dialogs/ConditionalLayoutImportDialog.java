/*
 * Lets the user pick one existing conditional layout from the element's web model so it can be
 * copied. The constructor queries the model for conditional layouts of the given layout type whose
 * layout name is in the supplied list. It registers each one, together with its chain of
 * ancestors, in a TreeRoot, and that TreeRoot is the only data source for the tree viewer's
 * content provider. Selecting a conditional layout node turns it into a ConditionalLayoutInfo of
 * its name and script text, shows the script, and enables OK only while such a node is selected.
 * OK or a double-click returns that info as the single result.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IConditionalAttributeLayout;
import com.cyderex.ide.model.IConditionalEventLayout;
import com.cyderex.ide.model.IConditionalFieldLayout;
import com.cyderex.ide.model.IConditionalLayout;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class ConditionalLayoutImportDialog extends SelectionStatusDialog {

    /**
     * Status passed to updateButtonsEnableState while no conditional layout is selected, so the OK
     * button stays disabled.
     */
    private static final IStatus ERROR_STATUS = Statuses.getErrorStatus(null, "", WRUIPlugin.getDefault().getBundle());

    private Text scriptText;
    /**
     * Name and script of the selected conditional layout, or null when nothing or a non-layout
     * node is selected; it drives both the OK button state and the dialog result.
     */
    private ConditionalLayoutInfo selectedInfo;
    private List<String> layoutNames;
    private IMFElement element;
    private IElementLayout.Type layoutType;
    /**
     * Parent-to-children map built once in the constructor; the tree viewer's content provider
     * reads nothing else.
     */
    private TreeRoot treeRoot;

    public ConditionalLayoutImportDialog(Shell parent, List<String> layoutNames, IMFElement element,
        IElementLayout.Type layoutType) {
        super(parent);
        setShellStyle(getShellStyle() | SWT.RESIZE);
        setTitle("Import Layout");
        this.layoutType = layoutType;
        this.layoutNames = layoutNames;
        this.element = element;
        // Must run after the three fields above are set, because the model query and the name
        // filter read layoutType, layoutNames and element.
        createTreeRoot();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite selComponent = createSelectionComponent(area);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        selComponent.setLayoutData(gd);
        return area;
    }

    private Composite createSelectionComponent(Composite parent) {
        Composite composite = DialogUtils.createComposite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginHeight = 5;
        layout.marginWidth = 5;
        composite.setLayout(layout);

        GridData gd = null;

        Label label = new Label(composite, SWT.LEFT);
        label.setFont(parent.getFont());
        label.setText("Select Conditional Layout:");

        // SWT.SINGLE limits the selection to one node, matching the single entry returned by
        // computeResult.
        final TreeViewer treeViewer = new TreeViewer(composite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        gd.horizontalSpan = 2;
        gd.widthHint = DialogUtils.convertWidthInCharsToPixels(composite, 70);
        gd.heightHint = DialogUtils.convertHeightInCharsToPixels(composite, 25);
        treeViewer.setAutoExpandLevel(3);
        treeViewer.getTree().setLayoutData(gd);
        treeViewer.getTree().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                treeViewer.getSelection();
                String name = "";
                String script = "";
                IStructuredSelection viewerSelection = (IStructuredSelection) treeViewer.getSelection();
                Object sel = viewerSelection.getFirstElement();
                // Only conditional layout nodes produce a selection; any ancestor node clears
                // selectedInfo, blanks the script box and, through refresh, disables OK.
                if (sel instanceof IConditionalLayout) {
                    IMFElement cond = (IMFElement) sel;
                    // The name is read from the attribute named by the layout type, the same
                    // attribute createTreeRoot filters on.
                    name = cond.valueOf("@" + layoutType.attributeName);
                    script = cond.getText();
                    selectedInfo = new ConditionalLayoutInfo(name, script);
                } else {
                    selectedInfo = null;
                }
                scriptText.setText(script);
                refresh();
            }
        });

        // A double-click acts as a shortcut for the OK button and returns the same result that
        // computeResult builds from selectedInfo.
        treeViewer.getTree().addMouseListener(new MouseAdapter() {
            public void mouseDoubleClick(MouseEvent e) {
                // Does nothing when a non-layout node is double-clicked.
                if (selectedInfo != null) {
                    okPressed();
                }
            }
        });

        treeViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                // Conditional layouts are labelled with their layout name attribute; every other
                // node uses the shared WebML label and icon.
                if (element instanceof IConditionalAttributeLayout) {
                    return ((IMFElement) element).valueOf("@attributeLayout");
                } else if (element instanceof IConditionalFieldLayout) {
                    return ((IMFElement) element).valueOf("@fieldLayout");
                } else if (element instanceof IConditionalEventLayout) {
                    return ((IMFElement) element).valueOf("@eventLayout");
                }
                return WebMLElementLabelProvider.INSTANCE.getText(element);
            }

            @Override
            public Image getImage(Object element) {
                return WebMLElementLabelProvider.INSTANCE.getImage(element);
            }
        });
        treeViewer.setContentProvider(new ITreeContentProvider() {

            @Override
            public Object[] getChildren(Object parentElement) {
                // Children and top-level elements come from the same map lookup; for treeRoot
                // itself that lookup returns the set of IWebModel elements registered under the
                // root key.
                return getElements(parentElement);
            }

            @Override
            public Object getParent(Object element) {
                if (element instanceof IMFElement) {
                    return ((IMFElement) element).getParentElement();
                }
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                // Conditional layouts are never keys in the map, so getElements returns null for
                // them and they show as leaves.
                Object[] children = getElements(element);
                if (children != null && children.length > 0) {
                    return true;
                }
                return false;
            }

            @Override
            public Object[] getElements(Object inputElement) {
                Set<IMFElement> children = treeRoot.getChildren(inputElement);
                if (children == null) {
                    return null;
                }
                return children.toArray(new IMFElement[0]);
            }

            @Override
            public void dispose() {
            }

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }
        });
        // Sorts sibling nodes through the shared WebML tree comparator.
        treeViewer.setComparator(new ViewerComparator(WebMLTreeChildrenComparator.INSTANCE));
        treeViewer.setInput(treeRoot);

        Label scriptLabel = new Label(composite, SWT.NONE);
        scriptLabel.setText("Script:");
        gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalSpan = 2;
        scriptLabel.setLayoutData(gd);
        scriptText = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
        gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalSpan = 2;
        gd.widthHint = DialogUtils.convertWidthInCharsToPixels(composite, 70);
        gd.heightHint = DialogUtils.convertHeightInCharsToPixels(composite, 10);
        scriptText.setLayoutData(gd);
        scriptText.setEditable(false);
        // Links the composite to the help context whose id ends with this class's simple name.
        PlatformUI
            .getWorkbench()
            .getHelpSystem()
            .setHelp(composite,
                "com.cyderex.ide.ui." + getClass().getSimpleName());
        return composite;
    }

    private void createTreeRoot() {
        treeRoot = new TreeRoot();
        // The element is cast to IWebMLElement to reach its project's web model, so it must be
        // one. Example: an attributeName of fieldLayout gives the query
        // .//layout:ConditionalFieldLayout, and a match is kept only if its @fieldLayout value is
        // in layoutNames.
        for (IMFElement e : ((IWebMLElement) element).getWebProject().getWebModel()
            .selectElements(".//layout:Conditional" + StringUtils.capitalize(layoutType.attributeName))) {
            if (layoutNames.contains(e.valueOf("@" + layoutType.attributeName))) {
                treeRoot.register(e);
            }
        }
    }

    /**
     * Tree made of the matching conditional layouts and all their ancestors, stored as a map from
     * each parent to its set of children; the TreeRoot object itself is the key for the top level.
     */
    class TreeRoot {
        private Map<Object, Set<IMFElement>> childrenMap = new HashMap<Object, Set<IMFElement>>();

        TreeRoot() {
            Set<IMFElement> set = new HashSet<IMFElement>();
            // The root's set exists from the start, so an empty query still gives the viewer an
            // empty top level instead of null.
            childrenMap.put(this, set);
        }

        /**
         * Links elem under its parent only after registering the parent recursively, so the whole
         * ancestor chain up to the web model is connected. An IWebModel goes into the root set. A
         * non-model element with no parent is added nowhere, so its subtree cannot be reached from
         * the root. The sets absorb duplicates, so ancestors shared by several layouts appear
         * once.
         */
        public void register(IMFElement elem) {
            if (elem == null) {
                return;
            }
            Set<IMFElement> set = null;
            if (elem instanceof IWebModel) {
                set = childrenMap.get(this);
            } else {
                IMFElement parent = elem.getParentElement();
                if (parent != null) {
                    register(parent);
                    set = childrenMap.get(parent);
                    if (set == null) {
                        set = new HashSet<IMFElement>();
                        childrenMap.put(parent, set);
                    }
                }
            }
            if (set != null) {
                set.add(elem);
            }
        }

        public Set<IMFElement> getChildren(Object elem) {
            return childrenMap.get(elem);
        }
    }

    @Override
    public void create() {
        // The OK button exists only after super.create(), so the initial disabling must come after
        // it.
        super.create();
        refresh();
    }

    private void refresh() {
        if (selectedInfo != null) {
            updateButtonsEnableState(Status.OK_STATUS);
        } else {
            updateButtonsEnableState(ERROR_STATUS);
        }
    }

    @Override
    protected void computeResult() {
        // The result array holds exactly one entry, which callers read at index 0.
        setSelectionResult(new Object[] { selectedInfo });
    }
}
