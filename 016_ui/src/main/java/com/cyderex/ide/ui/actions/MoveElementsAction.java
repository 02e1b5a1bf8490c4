/*
 * Moves the selected model elements of a graph editor into a container the user picks from a tree
 * dialog. Before a run, handlePreRun computes the movable elements and builds a tree of candidate
 * containers from the project's views. It prunes branches that hold no valid target, then shows
 * the dialog with the last chosen target preselected from the dialog settings. The chosen element
 * becomes the parent returned by computeParentNewElement and also sets the target project. The
 * nested command keeps the moved elements' relative layout, shifts them by a random start point,
 * and then opens the editor on the target with the moved elements selected.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.commands.MFSurroundCommand;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.operations.AbstractPortDefinitionClipboardHandler;
import com.cyderex.ide.core.operations.DefinitionsBagPostUpdateStrategy;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IBoundaryEventsContainer;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IEventsContainer;
import com.cyderex.ide.model.IFloatingEvent;
import com.cyderex.ide.model.IFloatingEventsContainer;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IModuleDefinitionContainer;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebMLXYElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.WebMLSurroundCommand;
import com.cyderex.ide.ui.editors.AbstractWebMLSelectionHandler;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkbenchPart;

public class MoveElementsAction extends WebMLSurroundWithElementAction{

    
    /**
     * Target picked in the dialog or set through setChoosenTargetElement. It is read by
     * computeParentNewElement and by doComputeModelElements, which drops elements already under
     * it. Null means no target; calculateEnabled and handlePreRun clear it before recomputing the
     * selection.
     */
    private IMFElement choosenTargetElement = null;
    /**
     * Dialog settings section named after this class plus a suffix. It keeps the id of the last
     * chosen target so the next dialog can open with that target already selected.
     */
    private final IDialogSettings settings = WRUIPlugin.getDefault().retrieveDialogSettings(MoveElementsAction.class.getName() + ".chooseTargetElementDialog");
    private static final String LAST_CHOOSEN_TARGET_ELEMENT_ID = "LAST_CHOOSEN_TARGET_ELEMENT_ID";

    /**
     * The listener is registered before setText, so the text set below also becomes the command
     * label, as does any later text change.
     */
    public MoveElementsAction(IWorkbenchPart part) {
        super(part, null, null, null);
        addPropertyChangeListener(new IPropertyChangeListener() {
            
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                if ("text".equals(event.getProperty())) {
                    setCmdLabel(getText());
                }
            }
        });
        setText("Move...");
        setDescription(getText());
        setImageDescriptor(WebMLImages.MOVE_ELEMENTS.getDescriptor());
    }

    /**
     * In silent mode no dialog opens: the run goes on only if a target was set beforehand and
     * doCalculateEnabled agrees. Otherwise the user must pick a target; a cancelled dialog or an
     * empty result aborts the run by returning false.
     */
    @Override
    protected boolean handlePreRun() {
        super.handlePreRun();
        if (isSilent()) {
            if (choosenTargetElement == null) {
                return false;
            }
            else {
                return doCalculateEnabled();
            }
        }
        // The target is cleared before the selection is computed, because doComputeModelElements
        // drops elements whose parent is the current target. With a stale target, some selected
        // elements would be missing from the dialog's input.
        setChoosenTargetElement(null);
        String lastChoosenTargetElementId = settings.get(LAST_CHOOSEN_TARGET_ELEMENT_ID);
        Set<? extends IMFElement> selectedElements = doComputeModelElements(getSelection());
        setChoosenTargetElement(chooseTargetElement(selectedElements, lastChoosenTargetElementId));
        if (choosenTargetElement == null) {
            return false;
        }
        // The id is read with the "@id" expression. chooseTargetElement later looks it up with
        // getElementById to rebuild the initial selection path.
        lastChoosenTargetElementId = choosenTargetElement.valueOf("@id");
        settings.put(LAST_CHOOSEN_TARGET_ELEMENT_ID, lastChoosenTargetElementId);
        return doCalculateEnabled();
    }
    
    /**
     * Also derives the target project from the file holding the target's root element. Passing
     * null clears both the target and the project.
     */
    protected void setChoosenTargetElement(IMFElement choosenTargetElement) {
        this.choosenTargetElement = choosenTargetElement;
        setTargetProject(choosenTargetElement != null ? MFPlugin.getDefault().getFile(choosenTargetElement.getRootElement()).getProject() : null);
    }
    
    /**
     * Walks the tree recursively and records, for each container, the children that can hold moved
     * elements. These are module definition containers, packages, event containers, and elements
     * whose clipboard handler accepts "ViewComponents" or "Operations" children. A container
     * becomes a key only when it has at least one such child. For example, a view V with one
     * package P that has no eligible children yields {V: {P}}, and P is not a key.
     */
    private static final void fillAvailableContainersMap(Map<IMFElement, Set<IMFElement>> map, IMFElement container, boolean vetoBoundaryEvents, boolean vetoFloatingEvents) {
        if (container == null) {
            return;
        }
        List<? extends IMFElement> children;
        // A definitions bag offers only its graph generic modularization elements as children, not
        // every child element.
        if (container instanceof IDefinitionsBag) {
            children = ((IDefinitionsBag)container).getGraphGenericModularizationElementList();
        }
        else {
            children = container.selectElements("*");
        }
        Set<IMFElement> set = Sets.newHashSet();
        for (IMFElement child : children) {
            // Vetoed boundary or floating events containers are skipped together with their whole
            // subtree.
            if ((child instanceof IBoundaryEventsContainer && vetoBoundaryEvents) || (child instanceof IFloatingEventsContainer && vetoFloatingEvents)) {
                continue;
            }
            // The handler is cast to AbstractMFClipboardHandler; its child node types map is keyed
            // by the child tags this element accepts.
            Set<String> childTags = ((AbstractMFClipboardHandler)child.getClipboardHandler()).getChildNodeTypesMap().keySet();
            if ((child instanceof IModuleDefinitionContainer) ||
                (child instanceof IPackage) ||
                (child instanceof IEventsContainer) ||
                childTags.contains("ViewComponents") ||
                childTags.contains("Operations")) {
                set.add(child);
                fillAvailableContainersMap(map, child, vetoBoundaryEvents, vetoFloatingEvents);
            }
        }
        if (!set.isEmpty()) {
            map.put(container, set);
        }
    }
    
    /**
     * Returns true if the element is itself a valid target or any descendant reachable through the
     * map is one. Elements that are not keys in the map have no children here and are valid only
     * by themselves.
     */
    private static final boolean hasValidChild(IMFElement element, Map<IMFElement, Set<IMFElement>> nodes, Set<IMFElement> allValidTargets) {
        if (allValidTargets.contains(element)) {
            return true;
        }
        Set<IMFElement> children = nodes.get(element);
        if (children == null || children.isEmpty()) {
            return false;
        }
        for (IMFElement child : children) {
            if (hasValidChild(child, nodes, allValidTargets)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Detaches the node from its parent's child set and removes the node and its whole subtree
     * from the map. The parent lookup goes through the content provider, so the provider's parent
     * map must be built first, as init does.
     */
    private static void removeUselessNode(IMFElement uselessNode, Map<IMFElement, Set<IMFElement>> nodes, ITreeContentProvider contentProvider) {
        if (uselessNode == null) {
            return;
        }
        Object parent = contentProvider.getParent(uselessNode);
        if (parent != null) {
            Set<IMFElement> siblings = nodes.get(parent);
            if (siblings != null) {
                siblings.remove(uselessNode);
            }
        }
        // The child set is read before the key is removed, so the subtree can still be walked
        // afterwards.
        Set<IMFElement> children = nodes.get(uselessNode);
        nodes.remove(uselessNode);
        if (children == null || children.isEmpty()) {
            return;
        }
        for (IMFElement child : children) {
            removeUselessNode(child, nodes, contentProvider);
        }
    }
    /**
     * Builds the candidate tree, filters it down to targets compatible with the selection, and
     * shows the dialog. It returns null when the selection is empty, when no target qualifies
     * (after an information message), or when the dialog is cancelled. The parameter holds the
     * stored element id, not an XPath.
     */
    private final IMFElement chooseTargetElement(Set<? extends IMFElement> selectedElements, String lastChoosenTargetElementXPath) {
        if (selectedElements == null || selectedElements.isEmpty()) {
            return null;
        }
        // The project is taken from the first selected element's root, which is cast to
        // IWebProject.
        final IWebProject webProject = (IWebProject)selectedElements.iterator().next().getRootElement();
        //check elements at root level and if the definitions bag is elegible
        Set<IMFElement> invalidTargetElements = Sets.newHashSet();
        boolean hasCommonParent = true;
        IMFElement commonParent = null; 
        boolean vetoDefinitionsBag = false;
        //selected elements and their descendants are not valid targets
        for (IMFElement elem : selectedElements) {
            IMFElement parent = elem.getParentElement();
            // Moving an element out of a module view's top-level generic module definitions
            // container vetoes both definitions bags as targets.
            if ((parent instanceof IModuleView) && ((IModuleView)parent).isTopLevelGenericModuleDefinitionsContainer()) {
                vetoDefinitionsBag = true;
            }
            invalidTargetElements.add(elem);
            invalidTargetElements.addAll(elem.selectElements(".//*"));
            // If all selected elements share one parent, that parent is excluded, since moving
            // there would change nothing. Two elements under P make P invalid; elements under P
            // and Q add nothing.
            if (hasCommonParent) {
                if (commonParent == null) {
                    commonParent = parent;
                }
                else if (commonParent != parent) {
                    commonParent = null;
                    hasCommonParent = false;
                }
            }
        }
        // Also covers the case where the shared parent is null.
        hasCommonParent &= (commonParent != null); 
        if (hasCommonParent) {
            invalidTargetElements.add(commonParent);
        }
        // Without the veto, any earlier addition of the bags is undone, for example when a bag was
        // the common parent. With the veto, they are added explicitly.
        if (!vetoDefinitionsBag) {
            invalidTargetElements.remove(webProject.getModuleDefinitionsBag());
            invalidTargetElements.remove(webProject.getActionDefinitionsBag());
        }
        else {
            invalidTargetElements.add(webProject.getModuleDefinitionsBag());
            invalidTargetElements.add(webProject.getActionDefinitionsBag());
        }
        //First determine main views
        List<IMFElement> mainViews = Lists.newArrayList();
        IDomainModel domainModel = webProject.getDomainModel();
        if (domainModel != null) {
            mainViews.add(domainModel);
        }
        mainViews.addAll(webProject.getSiteViewList());
        mainViews.addAll(webProject.getWebViewList());
        mainViews.addAll(webProject.getServiceViewList());
        IAppView appView = webProject.getAppView();
        if (appView != null) {
            mainViews.add(appView);
        }
        //Include the definitions bag open in the active graph editor
        IMFElement currentGraphEditorElement = MFUIPlugin.getActiveGraphEditor().getGraphEditorElement();
        if (currentGraphEditorElement instanceof IDefinitionsBag) {
            Preconditions.checkState(currentGraphEditorElement.getRootElement() == webProject);
            mainViews.add(currentGraphEditorElement);
        }
        // Views owned by other projects are dropped before the tree is built.
        removeNotOwnerViews(mainViews);
        final Map<IMFElement, Set<IMFElement>> nodes = Maps.newHashMap();
        //Check & fill containers
        //If selected elements are boundary events or floating events then
        //BoundayEventsContainers and FloatingEventsContainers are not processed 
        boolean vetoBoundaryEvents = false;
        boolean vetoFloatingEvents = false;
        for (IMFElement selectedElement : selectedElements) {
            if (selectedElement instanceof IBoundaryEvent) {
                vetoFloatingEvents = true;
            }
            if (selectedElement instanceof IFloatingEvent) {
                vetoBoundaryEvents = true;
            }
            if (vetoBoundaryEvents && vetoFloatingEvents) {
                break;
            }
        }
        for (IMFElement mainView : mainViews) {
            fillAvailableContainersMap(nodes, mainView, vetoBoundaryEvents, vetoFloatingEvents);
        }
        //collect all the candidate containers
        Set<IMFElement> allContent = Sets.newHashSet();
        allContent.addAll(mainViews);
        allContent.addAll(nodes.keySet());
        for (Set<IMFElement> set : nodes.values()) {
            allContent.addAll(set);
        }
        final Set<IMFElement> allValidTargets = Sets.newHashSet(allContent);
        allValidTargets.removeAll(invalidTargetElements);
        //Check compatibility
        final Set<String> selectedElementTags = Sets.newHashSet();
        // Plugin components and events count with their parent's tag, so the target must accept
        // their parent's kind rather than the element itself.
        for (IMFElement selectedElement : selectedElements) {
            if (selectedElement instanceof IPluginComponent || selectedElement instanceof IEvent) {
                selectedElement = selectedElement.getParentElement();
            }
            String tag = selectedElement.getQualifiedName();
            selectedElementTags.add(tag);
        }
        boolean acceptOnlyLocalTargets = false;
        // Domain model and database elements may only move to targets in the local project.
        if ( //Check if only local element are eligible
            selectedElementTags.contains("Class") ||
            selectedElementTags.contains("Package") ||
            selectedElementTags.contains("Association") ||
            selectedElementTags.contains("Attribute") ||
            selectedElementTags.contains("db:Database") ||
            selectedElementTags.contains("XsdProvider")
        ) {
            acceptOnlyLocalTargets = true;
        }
        // Definitions bags are kept without a tag check. Any other target whose accepted child
        // tags do not cover every selected tag is removed, as are targets from other projects when
        // only local targets are allowed.
        for (Iterator<IMFElement> i = allValidTargets.iterator(); i.hasNext();) {
            IMFElement content = i.next();
            if (content instanceof IDefinitionsBag) {
                continue;
            }
            Set<String> set = ((AbstractMFClipboardHandler)content.getClipboardHandler()).getChildNodeTypesMap().keySet();
            if (content instanceof IModuleDefinitionContainer ||
                content instanceof IDefinitionsBag) {
                // The set is copied so the added tags do not change the handler's own map. This
                // lets module definition containers also accept module views and module packages.
                set = Sets.newHashSet(set);
                set.add("ModuleView");
                set.add("ModulePackage");
            }
            if (!set.containsAll(selectedElementTags)) {
                i.remove();
                continue;
            }
            if (acceptOnlyLocalTargets && EnterpriseCore.belongsToOtherProject(content)) {
                i.remove();
            }
        }
        if (allValidTargets.isEmpty()) {
            MessageDialog.openInformation(Workbenches.getActiveShell(), "Move", "No available destination elements");
            return null;
        }
        //Prepare an a content provider
        final ITreeContentProvider contentProvider = new ITreeContentProvider() {

            private boolean initDone = false;

            // Child-to-parent map built from nodes before pruning. It is read by getParent and by
            // removeUselessNode through this provider.
            private final Map<IMFElement, IMFElement> parents = Maps.newHashMap();

            // Pruning runs once, on the first getChildren or hasChildren call. It builds the
            // reverse parent map first, then changes nodes and mainViews in place.
            private void init() {
                for (Map.Entry<IMFElement, Set<IMFElement>> entry : nodes.entrySet()) {
                    IMFElement parent = entry.getKey();
                    for (IMFElement child : entry.getValue()) {
                        parents.put(child, parent);
                    }
                }
                //Remove useless nodes lazily, on first access to the children
                Set<IMFElement> uselessNodes = Sets.newHashSet();
                // Nodes without any valid target beneath them are collected first and removed
                // afterwards, so every check runs against the unpruned map.
                for (IMFElement content : allContent) {
                    if (!hasValidChild(content, nodes, allValidTargets)) {
                        uselessNodes.add(content);
                    }
                }
                for (IMFElement uselessNode : uselessNodes) {
                    removeUselessNode(uselessNode, nodes, this);
                }
                // A main view is dropped when it has no children left and is not itself a valid
                // target.
                for (Iterator<IMFElement> i = mainViews.iterator(); i.hasNext();) {
                    IMFElement view = i.next();
                    Set<IMFElement> set = nodes.get(view);
                    if ((set == null || set.isEmpty()) && !allValidTargets.contains(view)) {
                        i.remove();
                    }
                }
            }
            
            @Override
            public Object[] getChildren(Object parentElement) {
                // The flag is set in a finally block, so a failing init is not retried and the
                // tree shows whatever state was left.
                if (!initDone) {
                    try {
                        init();
                    }
                    finally {
                        initDone = true;
                    }
                }
                if (parentElement == nodes) {
                    return mainViews.toArray();
                }
                Set<IMFElement> set = nodes.get(parentElement);
                // Elements that are not keys in the map are leaves and report no children.
                if (set == null) {return null;}
                // The children are copied into a new array, so the viewer never holds the live
                // set.
                return new ArrayList<IMFElement>(set).toArray(new IMFElement[0]); 
            }

            @Override
            public Object getParent(Object element) {
                // Elements directly under the web model are the main views, and their parent is
                // the input map. This ends the upward walk both here and in the dialog.
                if (element instanceof IMFElement && ((IMFElement)element).getParentElement() instanceof IWebModel) {
                    return nodes;
                }
                if (element instanceof IMFElement) {
                    return parents.get(element);
                }
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                // Goes through getChildren, so a first hasChildren call also triggers the pruning.
                Object[] children = getChildren(element);
                if (children != null && children.length > 0) {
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
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }
        };
        // Root-first path from a main view down to the last chosen target, used as the dialog's
        // initial selection.
        List<IMFElement> initialSelectionPath = new ArrayList<IMFElement>();
        if (StringUtils.isNotBlank(lastChoosenTargetElementXPath)) {
            IMFElement lastChoosenTargetElement = webProject.getElementById(lastChoosenTargetElementXPath);
            if (lastChoosenTargetElement != null) {
                // Runs the lazy init, which fills the parent map read by getParent.
                contentProvider.getChildren(nodes);
                IMFElement temp = lastChoosenTargetElement;
                // The path is built by prepending each element and climbing through getParent
                // until the parent is not an IMFElement. For a target T in package P in view V,
                // the steps give [T], [P, T], [V, P, T]; getParent(V) then returns the nodes map
                // and the loop stops.
                do {
                    initialSelectionPath.add(0, temp);
                    Object parent = contentProvider.getParent(temp);
                    temp = (parent instanceof IMFElement) ? (IMFElement)parent : null;
                }
                while (temp != null);
            }
        }
        //Choose only elegible target
        final NavigateTreeSelectionDialog selDialog =
            new NavigateTreeSelectionDialog(Workbenches.getActiveShell(), 
                "Move",
                "Choose destination:",
                new _LabelProvider(allValidTargets),
                contentProvider, 
                nodes,
                initialSelectionPath);
        selDialog.setHelpContextId("com.cyderex.ide.ui." + MoveElementsAction.class.getSimpleName() + "Dialog");
        selDialog.setComparator(WebMLTreeChildrenComparator.INSTANCE.asViewerComparator());
        selDialog.setWidthChars(50);
        selDialog.setAutoExpandLevel(true);
        // OK is allowed only for a single selected element that is a valid target. Grayed
        // ancestors, shown only for navigation, are refused.
        selDialog.setSelectionValidation(new Predicate() {
            
            @Override
            public boolean evaluate(Object object) {
                if (object instanceof IStructuredSelection) {
                    IStructuredSelection sSel = (IStructuredSelection)object;
                    if (sSel != null && sSel.size() == 1) {
                        IWebMLElement selElem = (IWebMLElement)sSel.getFirstElement();
                        if (selElem != null) {
                            return allValidTargets.contains(selElem);
                        }
                    }
                }
                return false;
            }
        });
        if (selDialog.open() == Window.OK) {
            Object[] res = selDialog.getResult();
            if (res != null && res.length > 0 && res[0] instanceof IWebMLElement) {
                IWebMLElement r = (IWebMLElement)res[0];
                // When a definitions bag is chosen, the real parent is its top-level generic
                // module definitions container. If that container is missing, the error is logged
                // and the container is created with recorded operations. A command is then pushed
                // onto the editor's command stack; its execute does nothing, while undo and redo
                // replay the recorded operations.
                if (r instanceof IDefinitionsBag) {
                    IDefinitionsBag definitionsBag = (IDefinitionsBag)r;
                    r = definitionsBag.getTopLevelGenericModuleDefinitionsContainer();
                    if (r == null) {
                        Logs.logError("Missing top level module view", WRUIPlugin.getDefault().getBundle());
                        final RedoUndoOperations operations = new RedoUndoOperations();
                        r = DefinitionsBagPostUpdateStrategy.getOrCreateTopLevelGenericModuleDefinitionsContainer(definitionsBag, operations);
                        getWorkbenchPart().getAdapter(CommandStack.class).execute(new Command() {
                            
                            @Override
                            public void execute() {
                            }
                            
                            @Override
                            public void redo() {
                                operations.executeRedoOperations();
                            }
                            
                            @Override
                            public boolean canExecute() {
                                return true;
                            }
                            
                            @Override
                            public void undo() {
                                operations.executeUndoOperations();
                            }
                        });
                    }
                }
                return r;
            }
        }
        return null;
    }
    
    /**
     * Removes in place every view that EnterpriseCore reports as belonging to another project. The
     * list must support removal through its iterator.
     */
    public static void removeNotOwnerViews(List<? extends IMFElement> views) {
        for (Iterator<? extends IMFElement> i = views.iterator(); i.hasNext();) {
            IMFElement view = i.next();
            if (EnterpriseCore.belongsToOtherProject(view)) {
                i.remove();
            }
        }
    }
    
    /**
     * Takes its text and images from the shared WebML label provider. Valid targets are drawn in
     * black; every other node is grayed, since it appears only as a path to valid targets.
     */
    private static final class _LabelProvider extends LabelProvider implements IColorProvider {
        
        private final Set<IMFElement> allValidTargets;
        
        public _LabelProvider(Set<IMFElement> allValidTargets) {
            this.allValidTargets = allValidTargets;
        }
        
        @Override
        public Image getImage(Object element) {
            return WebMLElementLabelProvider.INSTANCE.getImage(element);
        }

        @Override
        public String getText(Object element) {
            return WebMLElementLabelProvider.INSTANCE.getText(element);
        }
        
        @Override
        public Color getBackground(Object element) {
            return null;
        }

        @Override
        public Color getForeground(Object element) {
            if (!allValidTargets.contains(element)) {
                return ColorConstants.gray;
            }
            return ColorConstants.black;
        }
    }
    
    /**
     * Narrows the superclass's element set in place. The workbench part must be an MFGraphEditor.
     * Its input element is removed unless it is a module definition container or a generic module
     * definition.
     */
    @Override
    protected Set<? extends IMFElement> doComputeModelElements(ISelection selection) {
        Set<? extends IMFElement> set = super.doComputeModelElements(selection);
        MFGraphEditor graphEditor = (MFGraphEditor)getWorkbenchPart();
        IMFElement inputElem = graphEditor.getGraphEditorInputElement();
        if (!(inputElem instanceof IModuleDefinitionContainer) && 
            !(inputElem instanceof IGenericModuleDefinition)) {
            set.remove(inputElem);
        }
        for (Iterator<? extends IMFElement> i = set.iterator(); i.hasNext();) {
            IMFElement elem = i.next();
            // Elements already under the chosen target are dropped, since moving them would change
            // nothing. While the target is null, this check also drops elements that have no
            // parent.
            if (elem == null ||
                elem.getParentElement() == choosenTargetElement) {
                i.remove();
                continue;
            }
            //disable move of input/output bindings
            if (elem instanceof IPortDefinition && elem.getParentElement() instanceof IGenericModuleDefinition) {
                i.remove();
                continue;
            }
            //exclude boundary elements
            if (elem instanceof IBoundaryElement) {
                i.remove();
                continue;
            }
        }
        return set;
    }
    
    /**
     * Clears the target first, so the selection is computed without the target filter. The action
     * is disabled if a port definition parameter is selected without its port definition, if any
     * input port definition is involved directly or through a parameter, or if a port definition
     * is not editable. It is also disabled if a database lies in a project that is not a generic
     * enterprise componing project. Selecting a single parameter alone therefore disables it.
     */
    @Override
    protected final boolean calculateEnabled() {
        setChoosenTargetElement(null);
        //Check selectedElement
        Set<? extends IMFElement> selectedElements = doComputeModelElements(getSelection());
        if (selectedElements == null || selectedElements.isEmpty()) {
            return false;
        }
        //check elements not of different kind and not surrounded by a binding on input
        for (IMFElement e : selectedElements) {
            IPortDefinition<?> portDefinition = null;
            if (e instanceof IPortDefinitionParameter) {
                portDefinition = ((IPortDefinitionParameter)e).getParentPortDefinition();
                if (!selectedElements.contains(portDefinition)) {
                    return false;
                }
            }
            else if (e instanceof IPortDefinition) {
                portDefinition = (IPortDefinition<?>)e;
            }
            if (portDefinition instanceof IInputPortDefinition) {
                return false;
            }
            if (portDefinition != null && !AbstractPortDefinitionClipboardHandler.isEditable(portDefinition)) {
                return false;
            }
            if (e instanceof IDatabase) {
                IFile file = MFPlugin.getDefault().getFile(e.getRootElement());
                IProject project = file != null ? file.getProject() : null;
                if (!CydeRexNatures.isGenericEnterpriseComponingProject(project)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * The new parent is always the chosen target, whatever the selection and type.
     */
    @Override
    protected IMFElement computeParentNewElement(Set<? extends IMFElement> selectedElements, Class<? extends IMFElement> publicType) {
        return choosenTargetElement;
    }
    
    @Override
    protected MFSurroundCommand createMFSurroundCommand(Class<? extends IMFElement> publicType, String label, String namePrefix, IMFRootElement targetRootElement, List<IMFElement> elems, IMFElement parentNewElem, String modelId) {
        // The anonymous subclass forwards isEnableEndOperationSession to the action, so subclasses
        // of the action can override it.
        return new _Command(publicType, label, namePrefix, targetRootElement, getLocalReferencingUnitIds(), elems, parentNewElem, modelId) {
            @Override
            protected boolean isEnableEndOperationSession() {
                return MoveElementsAction.this.isEnableEndOperationSession();
            }
        };
    }
    protected boolean isEnableEndOperationSession() {
        return true;
    }
    
    /**
     * Surround command that pastes into parentNewElem. Moved XY elements keep their layout
     * relative to each other, shifted by startLoc, a point between 0 and 99 on each axis chosen
     * once per command.
     */
    static class _Command extends WebMLSurroundCommand {
        /**
         * The generator is shared by all commands and seeded from the clock when the class loads.
         */
        private static final Random RANDOM_GENERATOR = new Random(System.currentTimeMillis());
        private final Point startLoc = new Point(Math.abs(RANDOM_GENERATOR.nextInt(100)), Math.abs(RANDOM_GENERATOR.nextInt(100)));
        /**
         * Offsets from the top-left of the moved group. processElementsBeforeMoving fills them,
         * and computeMovingElementLocations reads them.
         */
        private final Map<IMFElement, Point> relativeLocations = Maps.newHashMap();

        public _Command(Class<? extends IMFElement> publicType, String label, String namePrefix, IMFRootElement targetRootElement, Set<String> localReferencingUnitIds, List<IMFElement> elems, IMFElement parentNewElem, String modelId) {
            super(publicType, label, namePrefix, targetRootElement, localReferencingUnitIds, elems, parentNewElem, modelId);
        }
        
        @Override
        protected IMFElement getPasteTargetElement(IMFElement newElem) {
            // Only null is accepted, otherwise IllegalArgumentException is thrown; the paste
            // target is always the new parent.
            Preconditions.checkArgument(newElem == null);
            return parentNewElem;
        }

        /**
         * Computes the location of the element, from its figure if shown, otherwise from its stored coordinates.
         * @param elem
         * @return the location, or null on error
         */
        private final Point computeAbsoluteLocation(IMFElement elem) {
            // Non-XY elements return (0,0) rather than null, so they still count toward the group
            // minimum in processElementsBeforeMoving.
            Point loc = new Point(0, 0);
            if (!(elem instanceof IWebMLXYElement)) {
                return loc;
            }
            try {
                // The registry maps model elements to edit parts. Without an edit part, the gr:x
                // and gr:y attributes are parsed; any parse or cast failure is logged and yields
                // null, which makes the caller skip the element.
                Map<?, ?> editPartRegistry = getEditor().getGraphicalViewer().getEditPartRegistry();
                GraphicalEditPart editPart = (GraphicalEditPart)editPartRegistry.get(elem);
                if (editPart == null) {
                    int grX = Integer.parseInt(elem.valueOf("@gr:x"));
                    int grY = Integer.parseInt(elem.valueOf("@gr:y"));
                    loc = new Point(grX, grY);
                }
                else {
                    IFigure figure = editPart.getFigure();
                    // The top-left is copied, because processElementsBeforeMoving later translates
                    // the stored point in place and would otherwise move the figure's bounds.
                    loc = figure.getBounds().getTopLeft().getCopy();
                }
            }
            catch (Throwable e) {
                Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
                return null;
            }
            return loc;
        }
        
        /**
         * The new location is the stored relative offset plus startLoc, and the old location comes
         * from gr:x and gr:y. Null is returned when there is no offset or the attributes do not
         * parse. For elements at (120,80) and (200,150), the offsets are (0,0) and (80,70); with a
         * start of (30,45), they land at (30,45) and (110,115).
         */
        @Override
        protected MovingElementLocations computeMovingElementLocations(IMFElement elem, Point minXY) {
            //Keep the relative layout, placed at the start location
            Point newLoc = relativeLocations.get(elem);
            if (newLoc == null) {
                return null;
            }
            // A copy is translated, so the stored offset stays unchanged and repeated calls give
            // the same result.
            newLoc = newLoc.getCopy();
            newLoc.translate(startLoc);
            int oldX;
            int oldY;
            try {
                oldX = Integer.parseInt(elem.valueOf("@gr:x"));
                oldY = Integer.parseInt(elem.valueOf("@gr:y"));
            }
            catch (NumberFormatException e) {
                return null;
            }
            return new MovingElementLocations(new Point(oldX, oldY), newLoc);
        }
        
        /**
         * Stores each element's absolute location and tracks the smallest x and y seen, then
         * shifts every stored point by the negated minimum. The group's top-left thus becomes
         * (0,0). Elements with no location are skipped and later receive no new location.
         */
        @Override
        protected void processElementsBeforeMoving(List<IMFElement> elems) {
            super.processElementsBeforeMoving(elems);
            //Put movement in a relative container
            Point minLocation = null;
            for (IMFElement elem : elems) {
                Point loc = computeAbsoluteLocation(elem);
                if (loc == null) {
                    continue;
                }
                relativeLocations.put(elem, loc);
                if (minLocation == null) {
                    minLocation = loc.getCopy();
                }
                else {
                    minLocation.x = Math.min(minLocation.x, loc.x);
                    minLocation.y = Math.min(minLocation.y, loc.y);
                }
            }
            if (minLocation == null) {
                return;
            }
            // The translation changes the points held in relativeLocations in place.
            minLocation = minLocation.getNegated();
            for (Point loc : relativeLocations.values()) {
                loc.translate(minLocation);
            }
        }
        
        /**
         * After a move that moved at least one element, the editor is opened on the target with
         * the moved elements selected.
         */
        @Override
        protected void executionFinished() {
            super.executionFinished();
            if (getMovedElements() == null || getMovedElements().isEmpty()) {
                return;
            }
            //Open parentNewElem
            selectMovedElements(parentNewElem, getMovedElements(), getEditor().getMultiEditor());
        }
        
        /**
         * Points the active graph editor at the target, joins the moved elements' XPaths with "$",
         * and asks MFMultiEditor to open the target's file with those locations selected. Any
         * throwable is logged and swallowed, so the finished move is not reported as failed.
         */
        private void selectMovedElements(IMFElement parentNewElem, Set<IMFElement> movedElements, MFMultiEditor multiEditor) {
            try {
                multiEditor.getActiveGraphEditor()
                .getSelectionHandler()
                .computeNewGraphEditorInputElement(parentNewElem, parentNewElem.selectSingleElement(MFUIRegistry.getRootXPathProvider(parentNewElem.getModelId()).computeCurrentRootXPath(parentNewElem)), parentNewElem.getRootElement());
                String editorId = multiEditor.getClass().getSimpleName();
                IFile file = MFPlugin.getDefault().getFile(parentNewElem.getRootElement());
                String graphEditorElementXPath = AbstractWebMLSelectionHandler.computeGraphEditorPath(parentNewElem);
                // A set removes duplicate XPaths; the order of the joined string follows set
                // iteration and is not fixed.
                Set<String> locations = Sets.newHashSet();
                for (IMFElement elem : movedElements) {
                    locations.add(elem.getXPath());
                }
                final String locationsAsString = StringUtils.join(locations, "$");
                final String graphEditorInputPath = AbstractWebMLSelectionHandler.computeGraphEditorInputPath(parentNewElem);
                MFMultiEditor.gotoOpeningEditor(file, editorId, locationsAsString, graphEditorElementXPath, graphEditorInputPath, true);
            }
            catch (Throwable e) {
                Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
            }
        }
    }
}
