/*
 * Presents a module project's module views and module packages as a tree so the user can pick a
 * destination parent, which the page records as that element's XPath. setModuleProject loads the
 * project's model and builds a Node tree wrapped in a Root. createControl builds the viewer and
 * shows whatever Root is current, so the two calls may come in either order. A selection listener
 * keeps the destination XPath in step with the tree, and a double click goes to an overridable
 * hook. The page is marked complete from the start, even while no destination is chosen.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.AbstractMFIdProvider;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;

class ModuleProjectElementWizardPage extends WizardPage {
  /**
   * Never null; an empty value means no description label is created.
   */
  private final String fDescription;
  private IProject fModuleProject;
  /**
   * Null when nothing is selected or the selection is not a Node; cleared whenever the module
   * project changes.
   */
  private String fDestinationParentElementXPath;

  /**
   * Starts as the shared empty sentinel; updateTreeViewerInput compares against it by identity to
   * decide whether to preselect.
   */
  private Root fRoot = Root.EMTPY;
  /**
   * Stays null until createControl runs, which updateTreeViewerInput uses to skip viewer work.
   */
  private TreeViewer fTreeViewer;

  public ModuleProjectElementWizardPage(String title, String message, String description) {
    super(title, null, null);
    setTitle(title);
    setMessage(message);
    fDescription = Strings.nullToEmpty(description);
    // The page never blocks finishing, so callers must accept a null destination XPath.
    setPageComplete(true);
  }

  /**
   * Notifies that the mouse has been double-clicked on the destination element.
   */
  protected void mouseDoubleClickPressed() {
    // nothing by default
  }
  
  /**
   * Final so subclasses react to the tree only through mouseDoubleClickPressed.
   */
  public final void createControl(Composite parent) {
    setControl(doCreateControl(parent));
  }

  private Composite doCreateControl(Composite parent) {
    Composite panel = new Composite(parent, SWT.NONE);
    panel.setFont(panel.getParent().getFont());
    GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
    GridLayoutFactory.swtDefaults().applyTo(panel);

    if (!Strings.isNullOrEmpty(fDescription)) {
      Label label = new Label(panel, SWT.NONE);
      label.setText(fDescription);
      GridDataFactory.fillDefaults().grab(true, false).applyTo(label);
    }

    fTreeViewer = new TreeViewer(panel, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    Tree tree = fTreeViewer.getTree();
    GridDataFactory.fillDefaults().grab(true, true).applyTo(tree);
    tree.setHeaderVisible(false);
    tree.setLinesVisible(false);

    fTreeViewer.setLabelProvider(new TreeLabelProvider());
    fTreeViewer.setContentProvider(new TreeContentProvider());
    // The default comparator sorts siblings by the text from TreeLabelProvider, whatever order
    // fill produced.
    fTreeViewer.setComparator(new ViewerComparator());

    fTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        // Only the first selected element counts; an empty selection yields null and falls to the
        // else branch.
        Object obj = ((StructuredSelection) fTreeViewer.getSelection()).getFirstElement();
        if (obj instanceof Node) {
          Node node = (Node) obj;
          setDestinationParentElementXPath(node.xPath);
        } else {
          setDestinationParentElementXPath(null);
        }
      }
    });

    fTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
      public void doubleClick(DoubleClickEvent event) {
        // Exceptions from the subclass hook are logged here rather than propagating into the SWT
        // event loop.
        try {
          ModuleProjectElementWizardPage.this.mouseDoubleClickPressed();
        } catch (Throwable e) {
          Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
        }
      }
    });

    // Shows a Root already loaded by an earlier setModuleProject, or the empty sentinel otherwise.
    updateTreeViewerInput();
    return panel;
  }

  private void setDestinationParentElementXPath(String destinationParentElementXPath) {
    fDestinationParentElementXPath = destinationParentElementXPath;
  }
  
  final String getDestinationParentElementXPath() {
    return fDestinationParentElementXPath;
  }
  
  final IProject getModuleProject() {
    return fModuleProject;
  }
  
  final void setModuleProject(final IProject moduleProject) {
    // Null-safe comparison; the same project, or null twice, keeps the current tree and selection
    // untouched.
    if (Objects.equal(fModuleProject, moduleProject)) {
      return;
    }
    fModuleProject = moduleProject;
    // Reset before loading so a failed load leaves an empty tree and no stale XPath from the
    // previous project.
    setDestinationParentElementXPath(null);
    fRoot = Root.EMTPY;
    try {
      // Any failure here, including a null project, is caught below and logged, and fRoot stays
      // the empty sentinel.
      IWebProject webProject = (IWebProject) MFUIPlugin.getDefault().createModel(getModuleProject().getFile("Model.wr"), "webml", false, null);
      ((AbstractMFIdProvider) webProject.getIdProvider()).removeListeners();
      ((AbstractMFIdProvider) webProject.getIdProvider()).removeListeners();
      // Builds the whole node tree from the web model in one recursive pass.
      fRoot = new Root(fill(webProject.getWebModel()));
    } catch (Throwable e) {
      Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
    }
    // Refreshes the viewer only if the control already exists.
    updateTreeViewerInput();
  }
  
  private void updateTreeViewerInput() {
    // Before createControl there is nothing to refresh; createControl calls this again later.
    if (fTreeViewer == null) {
      return;
    }
    ISelection preselection = null;
    // Preselects the first top-level node only when the viewer currently shows the empty sentinel,
    // for example after createControl ran before the first successful load. The selection change
    // fires the listener, so the destination XPath defaults to that node.
    if (fTreeViewer.getInput() == Root.EMTPY && fRoot.children.length > 0) {
      preselection = new StructuredSelection(fRoot.children[0]);
    }
    fTreeViewer.setInput(fRoot);
    if (preselection != null) {
      fTreeViewer.setSelection(preselection, true);
    }
    // The tree is fully expanded after every input change.
    fTreeViewer.expandAll();
  }

  /**
   * Recurses through direct children only, skipping elements that belong to another project. Only
   * module views and module packages become nodes; any other element is dropped along with its
   * whole subtree. Children are built before their Node, so the tree is assembled bottom-up.
   */
  private static List<Node> fill(IMFElement input) {
    List<Node> nodes = Lists.newArrayList();
    
    for (IMFElement element : input.selectElements("*")) {
      if (EnterpriseCore.belongsToOtherProject(element)) {
        continue;
      }
      if (element instanceof IModuleView || element instanceof IModulePackage) {
        nodes.add(new Node(element, fill(element)));
      }
    }
    return nodes;
  }

  /**
   * Holds a fixed array snapshot of child nodes shared by Root and Node.
   */
  private static abstract class NodesContainer {
    public final Node[] children;

    private NodesContainer(List<Node> children) {
      Preconditions.checkNotNull(children);
      // A null list fails fast with NullPointerException; the array copy means later list changes
      // do not reach the tree.
      this.children = children.toArray(new Node[0]);
    }
  }

  private static final class Root extends NodesContainer {
    /**
     * One shared empty instance used as both initial state and reset value.
     */
    public static final Root EMTPY = new Root(new ArrayList<Node>());

    private Root(List<Node> children) {
      super(children);
    }
  }

  private static final class Node extends NodesContainer {
    public final String label;
    public final String xPath;
    public final Image image;

    /**
     * Assigned by the enclosing Node's constructor after this node is built; never set by Root.
     */
    private NodesContainer parent;

    private Node(IMFElement element, List<Node> children) {
      super(children);
      Preconditions.checkNotNull(element);
      // Label and image are captured once, so later model changes do not update a displayed node.
      label = WebMLElementLabelProvider.INSTANCE.getText(element);
      image = WebMLElementLabelProvider.INSTANCE.getImage(element);
      xPath = element.getXPath();
      for (Node child : children) {
        child.parent = this;
      }
    }

    NodesContainer getParent() {
      Preconditions.checkNotNull(parent);
      return parent;
    }
  }

  private static final class TreeContentProvider implements ITreeContentProvider {

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    /**
     * The Root's children become the top-level rows.
     */
    public Object[] getElements(Object inputElement) {
      return getChildren(inputElement);
    }

    public Object[] getChildren(Object parentElement) {
      if (parentElement instanceof NodesContainer) {
        return ((NodesContainer) parentElement).children;
      }
      // Anything other than a container has no children.
      return null;
    }

    public Object getParent(Object element) {
      if (element instanceof Node) {
        return ((Node) element).getParent();
      }
      return null;
    }

    public boolean hasChildren(Object element) {
      Object[] children = getChildren(element);
      // Leaf nodes have an empty array, so they show no expand arrow.
      if (children != null && children.length > 0) {
        return true;
      }
      return false;
    }
  }

  private static final class TreeLabelProvider extends LabelProvider {
    @Override
    public Image getImage(Object element) {
      // Only Node elements have an image or label; anything else gets null.
      if (element instanceof Node) {
        return ((Node) element).image;
      }
      return null;
    }

    @Override
    public String getText(Object element) {

      if (element instanceof Node) {
        return ((Node) element).label;
      }
      return null;
    }
  }
}
