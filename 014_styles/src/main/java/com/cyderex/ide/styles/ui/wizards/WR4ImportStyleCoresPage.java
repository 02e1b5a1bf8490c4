package com.cyderex.ide.styles.ui.wizards;

import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;

/**
 * Cores selection page of WR4 style import wizard.
 * 
 * 
 */
public class WR4ImportStyleCoresPage extends WizardPage {

    /**
     * Without DOTALL the .+ cannot cross a line break, so the whole start tag must sit on one
     * line; being greedy, it stretches to the last core or group-core mode on that line.
     */
    private Pattern            CORE_NAME_PATTERN = Pattern
                                                         .compile("xsl:template[\\s\\t]match\\=\".+mode\\=\"(core|group-core)\"");
    /**
     * Map shared with the wizard and its first page: this page reads "sourceDir" and writes or
     * removes "cores".
     */
    private Map<String, Object> context;
    private CheckboxTreeViewer treeViewer;

    /**
     * Create the cores page.
     */
    public WR4ImportStyleCoresPage(String pageName, Map<String, Object> context) {
        super(pageName);
        this.context = context;
        setTitle("Import CydeRex 4.x Cores");
        setDescription("Import existing CydeRex 4.x style cores");
    }

    /**
     * Create contents of the cores page.
     */
    public void createControl(Composite parent) {

        initializeDialogUnits(parent);

        Composite topLevel = new Composite(parent, SWT.NONE);
        topLevel.setLayout(new GridLayout());
        topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
                | GridData.HORIZONTAL_ALIGN_FILL));
        topLevel.setFont(parent.getFont());

        Tree tree = new Tree(topLevel, SWT.BORDER | SWT.CHECK);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.heightHint = convertHeightInCharsToPixels(30);
        gd.widthHint = convertWidthInCharsToPixels(60);
        tree.setLayoutData(gd);
        tree.setFont(topLevel.getFont());

        treeViewer = new CheckboxTreeViewer(tree);
        treeViewer.setLabelProvider(new TreeLabelProvider());
        treeViewer.setContentProvider(new TreeContentProvider());
        treeViewer.setComparator(new ViewerComparator(
                String.CASE_INSENSITIVE_ORDER));
        // Placeholder input only; fillViewers replaces it with the scanned core list every time
        // the page becomes visible.
        treeViewer.setInput(StylesPlugin.getStyleModel());
        treeViewer.addCheckStateListener(new CheckStateListener());
        // Registered after CheckStateListener, so it collects the checked elements after the
        // cascade has updated children and parents.
        treeViewer.addCheckStateListener(new ICheckStateListener() {

            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                Set<Map> cores = new HashSet<Map>();
                for (Object node : treeViewer.getCheckedElements()) {
                    // Only core maps are collected; root labels and unit names are Strings, and
                    // grayed ancestors also count as checked, so they must be filtered out here.
                    if (node instanceof Map) {
                        if (treeViewer.getChecked(node)) {
                            cores.add((Map) node);
                        }
                    }
                }
                // A new set replaces the old one on every click; with nothing checked it is empty,
                // which the wizard treats the same as no selection.
                context.put("cores", cores);
            }
        });

        setErrorMessage(null);
        setMessage(null);
        setControl(topLevel);
        // Choosing cores is optional, so the page is complete at once.
        setPageComplete(true);

        PlatformUI.getWorkbench().getHelpSystem()
                .setHelp(topLevel,
                        "com.cyderex.ide.styles." + getClass().getSimpleName());
    }

    @Override
    public void setVisible(boolean visible) {
        // Rescanning on each show means going back and picking another folder refreshes the list.
        if (visible) {
            fillViewers();
        }
        super.setVisible(visible);
    }

    private void fillViewers() {
        // The tree is rebuilt unchecked, so cores chosen for an earlier folder are forgotten.
        context.remove("cores");
        try {
            List<Map> cores = getCores();
            treeViewer.setInput(cores);
            setErrorMessage(null);
        } catch (Throwable t) {
            t.printStackTrace();
            treeViewer.setInput(ListUtils.EMPTY_LIST);
            setErrorMessage("Could not read the cores: " + t.getMessage());
        }
    }

    /**
     * Scans only direct children: every entry of units/ that has a cores subfolder, then the
     * groups/ folder. When units/ is missing or empty the method returns before groups/ is looked
     * at, so no group cores are listed either.
     */
    private List<Map> getCores() throws Exception {
        List<Map> result = new ArrayList<Map>();
        // "sourceDir" is put into the context by the first page once the folder has passed
        // validation.
        File styleFolder = (File) context.get("sourceDir"), unitsForder = new File(
                styleFolder, "units");
        if (!unitsForder.exists()) {
            return ListUtils.EMPTY_LIST;
        }
        File[] units = unitsForder.listFiles();
        if (ArrayUtils.isEmpty(units)) {
            return ListUtils.EMPTY_LIST;
        }
        for (File unit : units) {
            File coresFolder = new File(unit, "cores");
            if (coresFolder.exists()) {
                String unitName = unit.getName();
                // The suffix match is case-sensitive, so only names ending exactly in ".xsl" are
                // read.
                for (File file : coresFolder.listFiles((FileFilter) new SuffixFileFilter(
                        ".xsl"))) {
                    String name = getCoreName(file);
                    // Files without a core template or a quoted name are left out of the tree.
                    if (!StringUtils.isBlank(name)) {
                        // Unit core maps carry a "unit" key and group core maps do not; the tree
                        // and the wizard tell them apart by "isGroup".
                        Map core = new HashMap();
                        core.put("unit", unitName);
                        core.put("file", file);
                        core.put("name", name);
                        core.put("isGroup", false);
                        result.add(core);
                    }
                }
            }
        }
        File groupsForder = new File(styleFolder, "groups");
        if (groupsForder != null && groupsForder.exists()) {
            for (File file : groupsForder.listFiles((FileFilter) new SuffixFileFilter(".xsl"))) {
                String name = getCoreName(file);
                if (!StringUtils.isBlank(name)) {
                    Map core = new HashMap();
                    core.put("file", file);
                    core.put("name", name);
                    core.put("isGroup", true);
                    result.add(core);
                }
            }
        }
        return result;
    }

    private String getCoreName(File file) throws Exception {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            String content = IOUtils.toString(in), name;
            Matcher matcher = CORE_NAME_PATTERN.matcher(content);
            if (!matcher.find()) {
                return null;
            }
            name = matcher.group();
            if (StringUtils.contains(name, "@unit-core")) {
                name = StringUtils.substringAfter(name, "@unit-core");
            } else {
                name = StringUtils.substringAfter(name, "@group-core");
            }
            return StringUtils.trim(StringUtils.substringBetween(name, "'"));
        } finally {
            // Closes the stream on every path, including when reading fails.
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * A List input yields the two root labels. "Unit Cores" yields the distinct unit names, "Group
     * Cores" yields the group core maps, and a unit name yields that unit's core maps sorted by
     * name. Core maps have no children.
     */
    private final class TreeContentProvider implements ITreeContentProvider {

        private Map<Object, Object[]> cachedChildren;
        /**
         * getChildren compares these with ==, so only these exact array elements select the two
         * root branches.
         */
        private String[]              ROOT_NODES = { "Unit Cores",
                "Group Cores" };
        /**
         * Captured when the viewer asks for the root elements; the other branches read it, so they
         * work only after the list itself has been queried.
         */
        private List<Map<String, Object>> input;

        public TreeContentProvider() {
            cachedChildren = new HashMap<Object, Object[]>();
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            if (parentElement instanceof List) {
                input = (List<Map<String, Object>>) parentElement;
                return ROOT_NODES;
            }
            // Each parent's children are computed once and cached until the input changes. Core
            // maps are keys by content, since HashMap equality compares entries.
            Object[] children = cachedChildren.get(parentElement);
            if (children == null) {
                List result = new ArrayList();
                if (parentElement == ROOT_NODES[0]) {
                    for (Map map : input) {
                        Object name = map.get("unit");
                        if (!Boolean.TRUE.equals(map.get("isGroup"))
                                && !result.contains(name)) {
                            result.add(name);
                        }
                    }
                    // Natural String order; the viewer's comparator sets the on-screen order, but
                    // this order is what the check cascade walks.
                    Collections.sort(result);
                } else if (parentElement == ROOT_NODES[1]) {
                    for (Map map : input) {
                        if (Boolean.TRUE.equals(map.get("isGroup"))) {
                            result.add(map);
                        }
                    }
                } else if (parentElement instanceof String) {
                    for (Map map : input) {
                        if (parentElement.equals(map.get("unit"))) {
                            result.add(map);
                        }
                    }
                    // Names are never null here, because getCores drops cores whose name is blank.
                    Collections.sort(result, new Comparator<Map>() {

                        @Override
                        public int compare(Map o1, Map o2) {
                            String name1 = (String) o1.get("name");
                            String name2 = (String) o2.get("name");
                            return name1.compareTo(name2);
                        }
                    });
                }
                children = result.toArray();
                cachedChildren.put(parentElement, children);
            }
            return children;
        }

        /**
         * Inverse of getChildren: the root labels map to the input list, unit names to "Unit
         * Cores", group maps to "Group Cores", and unit maps to their unit name. The input list
         * returns null, which ends the upward walk in updateParentFor.
         */
        @Override
        public Object getParent(Object element) {
            if (element instanceof List) {
                return null;
            }
            if (element instanceof String) {
                if (ArrayUtils.contains(ROOT_NODES, element)) {
                    return input;
                }
                return ROOT_NODES[0];
            }
            if (element instanceof Map) {
                Map map = (Map) element;
                if (Boolean.TRUE.equals(map.get("isGroup"))) {
                    return ROOT_NODES[1];
                }
                return map.get("unit");
            }
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            // Computes the children and caches them as a side effect.
            if (getChildren(element).length > 0) {
                return true;
            }
            return false;
        }

        @Override
        public Object[] getElements(Object inputElement) {
            return getChildren(inputElement);
        }

        @Override
        public void dispose() {
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput,
                Object newInput) {
            // Without clearing, children cached for an earlier folder's list would reappear after
            // a rescan.
            cachedChildren.clear();
        }
    }

    /**
     * Core maps show their name. Strings, both unit names and root labels, show the spelling of a
     * top plugin type of a WEB_OLD unit project whose name matches ignoring case, so a folder
     * "header" appears as "Header" if such a type exists. Otherwise the plain string is shown.
     */
    private static final class TreeLabelProvider extends LabelProvider {

        @Override
        public String getText(Object element) {
            if (element instanceof Map) {
                return (String) ((Map) element).get("name");
            }
            if (element instanceof String) {
                String name = (String) element;
                List<IUnitProject> unitProjects = UnitsPlugin
                        .getUnitModel(ComponentsProjectType.WEB_OLD)
                        .getUnitProjects(null);
                for (IUnitProject project : unitProjects) {
                    List<ITopPluginType<?, ?, ?>> types = project
                            .getTopPluginTypes();
                    for (ITopPluginType<?, ?, ?> type : types) {
                        if (type.getName().equalsIgnoreCase(name)) {
                            return type.getName();
                        }
                    }
                }
            }
            return super.getText(element);
        }

    }

    private final class CheckStateListener implements ICheckStateListener {

        @Override
        public void checkStateChanged(CheckStateChangedEvent event) {
            Object element = event.getElement();
            // The clicked node becomes fully checked or unchecked before its subtree is set to
            // match.
            treeViewer.setGrayed(element, false);
            checkChildren(element, event.getChecked());
            updateParentFor(element);
        }

        /**
         * Counts checked nodes among all descendants of the parent, not just its children, then
         * repeats for each ancestor. Grayed nodes count as checked. For example, if "Unit Cores"
         * has unit A with cores a1 and a2, unit B with core b1, and A is checked fully, then 3 of
         * 5 descendants are checked, so "Unit Cores" turns grayed.
         */
        private void updateParentFor(Object element) {
            Object parent = ((ITreeContentProvider) treeViewer
                    .getContentProvider()).getParent(element);
            if (parent == null) {
                return;
            }
            Set<Object> descendant = getDescendant(parent);
            int checkedDescendant = 0;
            for (Object desc : descendant) {
                if (treeViewer.getChecked(desc)) {
                    checkedDescendant++;
                }
            }
            // All checked means fully checked, some means grayed, and none means unchecked.
            if (checkedDescendant > 0 && descendant.size() == checkedDescendant) {
                treeViewer.setGrayChecked(parent, false);
                treeViewer.setChecked(parent, true);
            } else if (checkedDescendant > 0
                    && descendant.size() != checkedDescendant) {
                treeViewer.setChecked(parent, false);
                treeViewer.setGrayChecked(parent, true);
            } else {
                treeViewer.setGrayChecked(parent, false);
                treeViewer.setChecked(parent, false);
            }
            updateParentFor(parent);
        }

        /**
         * Walks the content provider rather than the widget, so nodes not yet expanded are
         * included.
         */
        private Set<Object> getDescendant(Object element) {
            Set<Object> checked = new HashSet<Object>();
            for (Object child : ((TreeContentProvider) treeViewer
                    .getContentProvider()).getChildren(element)) {
                checked.add(child);
                checked.addAll(getDescendant(child));
            }
            return checked;
        }

        /**
         * Sets every descendant to the same state, depth first.
         */
        private void checkChildren(Object element, boolean state) {
            for (Object child : ((TreeContentProvider) treeViewer
                    .getContentProvider()).getChildren(element)) {
                treeViewer.setChecked(child, state);
                checkChildren(child, state);
            }
        }
    }
}
