/*
 * Shows the master tree of the Logic page and edits its structure. The editor's dom4j document is
 * the input: the content provider shows the root element and filters children down to six element
 * names, and the comparator orders siblings by that same list. Tree selection is forwarded to the
 * managed form so the details block can show the matching script page. The context menu is rebuilt
 * on every show. For a Component it offers to add each script child that is still missing; for
 * anything else it offers Delete. Both kinds of action change the DOM directly, mark the page
 * dirty and refresh every editor page.
 */
package com.cyderex.ide.units.internal.editors;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.ui.editors.ScriptNodesLabelProvider;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.internal.core.PluginTypeHelper;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;

public final class LogicHierarchyPart extends SectionPart {

	/**
	 * Owning page; supplies the document, the root element, the read-only flag and the dirty and
	 * refresh calls.
	 */
	private LogicPage editorPage;
	private TreeViewer treeViewer;
	/**
	 * The four add actions are instances of one class that differ only in element name and menu
	 * text; they are built once in createActions and reused by fillContextMenu.
	 */
	private IAction addContextFreeAction;
	private IAction addAutoExpandAction;
	private IAction addHistoryAction;
	private IAction addMultiConditionAction;

	private IAction deleteAction;

	public LogicHierarchyPart(Composite parent, FormToolkit toolkit,
			LogicPage editorPage) {
		super(parent, toolkit, Section.TITLE_BAR);
		this.editorPage = editorPage;
		getSection().setText("Hierarchical Structure");
		getSection().marginWidth = 3;

		Composite client = createClientComposite(getSection(), 1, toolkit);

		treeViewer = new TreeViewer(client, SWT.H_SCROLL | SWT.V_SCROLL | toolkit.getBorderStyle());
		// A level of 2 shows the root Component with its direct children already expanded.
		treeViewer.setAutoExpandLevel(2);
		Control control = treeViewer.getControl();
		GridData gd = new GridData(GridData.FILL_BOTH
				| GridData.VERTICAL_ALIGN_FILL);
		control.setLayoutData(gd);

		_ContentProvider contentProvider = new _ContentProvider();
		treeViewer.setContentProvider(contentProvider);
		treeViewer.setLabelProvider(new _LabelProvider(editorPage
				.getEditorInput()));
		// Siblings sort by their index in VISIBLE_TAGS, so Component and Event nodes come before
		// the script nodes.
		treeViewer.setComparator(_ContentProvider.VIEWER_COMPARATOR);
		// The input is the Document itself; getElements turns it into the single root element
		// node.
		treeViewer.setInput(editorPage.getEditor().getDocument());
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent e) {
				// Relays the selection to the managed form, which passes it on to the details part
				// so the matching LogicDetailsFormPart receives it.
				getManagedForm().fireSelectionChanged(LogicHierarchyPart.this,
						e.getSelection());
			}
		});
		createActions();

		MenuManager popupMenuManager = new MenuManager();
		IMenuListener listener = new IMenuListener() {
			public void menuAboutToShow(IMenuManager menuMgr) {
				fillContextMenu(menuMgr);
			}
		};
		popupMenuManager.addMenuListener(listener);
		// The menu is emptied before each show, so fillContextMenu rebuilds it for the current
		// selection.
		popupMenuManager.setRemoveAllWhenShown(true);
		Menu menu = popupMenuManager.createContextMenu(treeViewer.getControl());
		control.setMenu(menu);
	}

	/**
	 * Re-reads the tree from the DOM; when the root is not content, the selection is cleared,
	 * which also empties the details pane.
	 */
	public void refresh() {
		super.refresh();
		treeViewer.refresh();
		boolean content = PluginTypeHelper.isContent(editorPage.getRootElement());
		if (!content) {
			treeViewer.setSelection(StructuredSelection.EMPTY);
		}
	}

	private void createActions() {
		addContextFreeAction = new AddScriptElementAction(
				"IsContextFreeComponent", "Add Context Free Script");
		addContextFreeAction.setImageDescriptor(ComponentsImages.SCRIPT
				.getDescriptor());

		addHistoryAction = new AddScriptElementAction("IsHistoryComponent",
				"Add History Script");
		addHistoryAction.setImageDescriptor(ComponentsImages.SCRIPT
				.getDescriptor());

		addMultiConditionAction = new AddScriptElementAction("IsMultiConditionComponent",
		"Add Multi Condition Script");
		addMultiConditionAction.setImageDescriptor(ComponentsImages.SCRIPT
		.getDescriptor());

		addAutoExpandAction = new AddScriptElementAction("AutoExpand",
				"Add Auto Expand Script");
		addAutoExpandAction.setImageDescriptor(ComponentsImages.SCRIPT
				.getDescriptor());

		ISharedImages sharedImages = PlatformUI.getWorkbench()
				.getSharedImages();
		// Detaches the single selected element from its parent, then refreshes all pages so other
		// views drop it; the menu only offers this for a non-Component element.
		deleteAction = new Action("Delete", sharedImages
				.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE)) {
			public void run() {
				Element elem = getSingleSelectedElement();
				elem.detach();
				editorPage.setDirty();
				editorPage.refreshEditorPages();
			}
		};

	}

	/**
	 * Example: in a content root whose Component already has IsHistoryComponent, the menu shows
	 * Context Free, Multi Condition and Auto Expand; in a non-content root only Auto Expand can
	 * appear. Read-only pages and multiple selections get an empty menu.
	 */
	private void fillContextMenu(IMenuManager menuMgr) {
		if (editorPage.isReadOnly())
			return;

		Element elem = getSingleSelectedElement();
		if (elem == null)
			return;

		String name = elem.getName();
		if (name.equals("Component")) {
			boolean content = PluginTypeHelper.isContent(editorPage.getRootElement());
			if (content) {
				if (elem
						.element("IsContextFreeComponent") == null)
					menuMgr.add(addContextFreeAction);
				if (elem.element("IsHistoryComponent") == null)
					menuMgr.add(addHistoryAction);
				if (elem.element("IsMultiConditionComponent") == null)
					menuMgr.add(addMultiConditionAction);
			}
			if (elem.element("AutoExpand") == null)
				menuMgr.add(addAutoExpandAction);
		} else {
			// Any element not named Component, including script and Event nodes, gets only Delete.
			menuMgr.add(new Separator());
			menuMgr.add(deleteAction);
		}
	}

	/**
	 * Builds a bordered grid composite with numCols columns and installs it as the section's
	 * client.
	 */
	protected final Composite createClientComposite(Section section,
			int numCols, FormToolkit toolkit) {
		Composite client = toolkit.createComposite(section);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 4;
		layout.marginHeight = 4;
		layout.numColumns = numCols;
		client.setLayout(layout);
		section.setClient(client);
		toolkit.paintBordersFor(client);
		return client;
	}

	protected final void setFillGrabTableLayoutData(Control control, int colspan) {
		// The colspan sets how many table-wrap columns the control spans, and it fills and grabs
		// the spare width.
		TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
		td.colspan = colspan;
		control.setLayoutData(td);
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

	/**
	 * Returns null for an empty or multiple selection and for a selected object that is not an
	 * Element.
	 */
	private Element getSingleSelectedElement() {
		IStructuredSelection sel = (IStructuredSelection) treeViewer
				.getSelection();
		if (sel.size() != 1)
			return null;
		if (sel.getFirstElement() instanceof Element)
			return (Element) sel.getFirstElement();
		return null;
	}
	
	private void selectAndReveal(Element elem) {
		// Selecting with reveal=true and then calling reveal expands the ancestors so a newly
		// added node is visible.
		treeViewer.setSelection(new StructuredSelection(elem), true);
		treeViewer.reveal(elem);
	}

	private static final class _ContentProvider implements
			ITreeContentProvider {
		/**
		 * Serves as both the filter of shown children and the sort order; a name missing from it
		 * is never shown.
		 */
		private static final List<String> VISIBLE_TAGS = ImmutableList
				.<String> builder().add("Component").add("Event")
				.add("IsContextFreeComponent")
				.add("IsHistoryComponent")
				.add("IsMultiConditionComponent")
				.add("AutoExpand").build();
		private static final ViewerComparator VIEWER_COMPARATOR = new ViewerComparator() {
			public int category(Object element) {
				return VISIBLE_TAGS.indexOf(((Element) element)
						.getQualifiedName());
			}
		};

		/**
		 * Copies the element list before removing hidden names, so the filtering does not change
		 * the document; any non-Element is taken to be the Document input.
		 */
		@SuppressWarnings("unchecked")
		public Object[] getChildren(Object obj) {
			if (obj instanceof Element) {
				Element elem = (Element) obj;
				List<Element> children = Lists.newArrayList(elem.elements());
				for (Iterator<Element> i = children.iterator(); i.hasNext();) {
					Element child = i.next();
					String name = child.getName();
					if (!VISIBLE_TAGS.contains(name))
						i.remove();
				}
				return children.toArray();
			} else {
				return new Object[] { ((Document) obj)
						.getRootElement() };
			}
		}

		/**
		 * The root element reports the Document as its parent, so the viewer can walk up to its
		 * input; the Document itself has no parent.
		 */
		public Object getParent(Object obj) {
			if (obj instanceof Element) {
				Element elem = (Element) obj;
				Element parentElem = elem.getParent();
				if (parentElem != null)
					return parentElem;
				return elem.getDocument();
			} else
				return null;
		}

		/**
		 * Builds the full filtered child list on each call, just to test whether it is empty.
		 */
		public boolean hasChildren(Object element) {
			if (getChildren(element).length > 0) {
				return true;
			}
			return false;
		}

		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

	}

	private static final class _LabelProvider extends
			ScriptNodesLabelProvider {
		/**
		 * Hands the workspace file to the superclass, so problem markers can decorate nodes;
		 * non-file inputs pass null.
		 */
		public _LabelProvider(IEditorInput input) {
			super(input instanceof IFileEditorInput ? ((IFileEditorInput) input)
					.getFile()
					: null);
		}

		/**
		 * Maps the four script element names to readable labels; any other name is shown as it
		 * stands.
		 */
		public String getText(Object obj) {
			Element elem = (Element) obj;
			String name = elem.getName();
			if ("IsContextFreeComponent".equals(name))
				return "Is Context Free";
			if ("IsHistoryComponent".equals(name))
				return "Is History";
			if ("IsMultiConditionComponent".equals(name))
				return "Is Multi Condition";
			else if ("AutoExpand".equals(name))
				return "Auto Expand Script";
			return name;
		}

		/**
		 * A Component gets the component icon and the script names get the script icon, both
		 * overlaid with problem ticks for that element.
		 */
		public Image getImage(Object obj) {
			Element elem = (Element) obj;
			String elemName = elem.getName();
			Image image;
			if (elemName.equals("Component"))
				image = ComponentsImages.COMPONENT.get();
			else if (elemName.equals("Event"))
				throw new RuntimeException("TODO...");
			else
				image = ComponentsImages.SCRIPT.get();
			return decorateWithProblemTicks(image, elem);
		}
	}

	/**
	 * Appends a new child with the given name to the selected Component, then selects it so its
	 * details page opens.
	 */
	private class AddScriptElementAction extends Action {
		private String elemName;

		public AddScriptElementAction(String elemName, String text) {
			super(text);
			this.elemName = elemName;
		}

		public void run() {
			Element parentElem = getSingleSelectedElement();
			Element newElem = DocumentHelper
					.createElement(elemName);
			// Sets xml:space="preserve" so XML processing keeps the whitespace of the script text
			// that is typed into the element.
			newElem.addAttribute(DocumentHelper.createQName("space",
					Namespace.XML_NAMESPACE), "preserve");
			// dom4j's elements() list is live, so adding to it attaches the new element to the
			// parent.
			parentElem.elements().add(newElem);
			editorPage.setDirty();
			editorPage.refreshEditorPages();
			selectAndReveal(newElem);
		}
	}
}
