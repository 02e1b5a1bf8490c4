/*
 * Shows the editor's dom4j document as a tree in a form section and lets the user reorder
 * elements, add description elements and delete them. The content provider builds the tree from
 * the document's root element and drops child elements whose tag is in a fixed hidden set; the
 * label provider turns tag names and attributes into labels and icons. Tree selections are passed
 * on to the managed form and also set the enabled state of the Up and Down buttons, while the
 * context menu is rebuilt from the single selected element each time it opens. Each edit changes
 * the document in place, then marks the page dirty and asks it to refresh all editor pages.
 */
package com.cyderex.ide.units.internal.editors;

import com.google.common.collect.Lists;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventProperty;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.internal.core.ComponentProperty;
import com.cyderex.ide.units.internal.core.EventProperty;
import com.cyderex.ide.units.internal.core.PluginTypeHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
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
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;

/**
 * Master side of the documentation page: DocMasterDetailsBlock creates this part, registers it
 * with the managed form and takes its tree viewer for the details pages.
 */
public class DocHierarchyPart extends SectionPart {
	private DocPage editorPage;
	private Button upButton;
	private Button downButton;
	private TreeViewer treeViewer;

	/**
	 * Created once in createActions and reused by fillContextMenu each time the menu is rebuilt.
	 */
	private IAction addInputDescriptionAction;
	private IAction addBeanDescriptionAction;
	private IAction addOutputDescriptionAction;
	private IAction deleteAction;

	public DocHierarchyPart(Composite parent, FormToolkit toolkit,
			DocPage editorPage) {
		super(parent, toolkit, Section.TITLE_BAR);
		this.editorPage = editorPage;
		getSection().setText("Hierarchical Structure");
		Composite client = createClientComposite(getSection(), 2, toolkit);
		getSection().marginWidth = 3;
		// Lays out the tree and the button column side by side in the two-column client composite.
		GridLayoutFactory.fillDefaults().numColumns(2)
				.extendedMargins(100, 100, 100, 100);
		treeViewer = new TreeViewer(client, SWT.H_SCROLL
				| SWT.V_SCROLL | toolkit.getBorderStyle());
		// The input is the Document, whose single top item is the root element, so level 2 opens
		// the root and shows its visible children.
		treeViewer.setAutoExpandLevel(2);
		Control control = treeViewer.getControl();
		GridData gd = new GridData(GridData.FILL_BOTH);
		control.setLayoutData(gd);
		final _ContentProvider contentProvider = new _ContentProvider();
		treeViewer.setContentProvider(contentProvider);
		treeViewer.setLabelProvider(new _LabelProvider());
		treeViewer.setInput(editorPage.getEditor().getDocument());
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent e) {
				// Passes the selection to the managed form so the details part of the
				// master/details block can choose a page for the selected element.
				getManagedForm().fireSelectionChanged(DocHierarchyPart.this,
						e.getSelection());
			}
		});
		createActions();
		MenuManager popupMenuManager = new MenuManager();
		IMenuListener listener = new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager menuMgr) {
				fillContextMenu(menuMgr);
			}
		};
		popupMenuManager.addMenuListener(listener);
		// The menu is emptied before each show, so fillContextMenu starts from nothing and entries
		// match the current selection instead of piling up.
		popupMenuManager.setRemoveAllWhenShown(true);
		Menu menu = popupMenuManager.createContextMenu(treeViewer.getControl());
		control.setMenu(menu);
		Composite buttonComposite = toolkit.createComposite(client);
		toolkit.paintBordersFor(buttonComposite);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttonComposite.setLayout(layout);
		buttonComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		upButton = toolkit.createButton(buttonComposite, "Up", SWT.NONE);
		upButton.setFont(parent.getFont());
		upButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Both buttons stay disabled until a selection arrives through updateButtonsEnabledState.
		upButton.setEnabled(false);
		downButton = toolkit.createButton(buttonComposite, "Down", SWT.NONE);
		downButton.setFont(parent.getFont());
		downButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		downButton.setEnabled(false);
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateButtonsEnabledState();
			}
		});
		upButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Element elem = getSingleSelectedElement();
				if (elem == null) {
					return;
				}
				Element parentElem = elem.getParent();
				// Neighbours are taken from the filtered tree children, so hidden siblings are
				// skipped; with children [A, Description, B] the tree shows [A, B], and moving B
				// up puts it at A's index 0, giving [B, A, Description].
				Object[] treeElems = contentProvider.getChildren(parentElem);
				int treeIndex = ArrayUtils.indexOf(treeElems, elem);
				if (treeIndex > 0) {
					Object prevElem = treeElems[treeIndex - 1];
					List<Element> allElems = parentElem.elements();
					int index = allElems.indexOf(prevElem);
					if (index >= 0) {
						// The index of the previous sibling lies before elem, so detaching elem
						// does not shift it and the insert lands directly before that sibling.
						elem.detach();
						allElems.add(index, elem);
						editorPage.setDirty();
						editorPage.refreshEditorPages();
						updateButtonsEnabledState();
					}
				}
			}
		});
		downButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Element elem = getSingleSelectedElement();
				if (elem == null) {
					return;
				}
				Element parentElem = elem.getParent();
				// Looks up the next visible sibling in the tree and finds it in the parent's full
				// element list; nothing changes when the selection is last among visible siblings
				// or that sibling is not found.
				Object[] treeElems = contentProvider.getChildren(parentElem);
				int treeIndex = ArrayUtils.indexOf(treeElems, elem);
				if (treeIndex < treeElems.length - 1) {
					Object nextElem = treeElems[treeIndex + 1];
					List<Element> allElems = parentElem.elements();
					int index = allElems.indexOf(nextElem);
					if (index >= 0) {
						elem.detach();
						allElems.add(index + 1, elem);
						editorPage.setDirty();
						editorPage.refreshEditorPages();
						updateButtonsEnabledState();
					}
				}
			}
		});
	}

	/**
	 * In read-only mode this returns at once, so the buttons keep the disabled state set in the
	 * constructor. Otherwise the state follows elem's position in its parent's full element list:
	 * with three children, index 1 enables both buttons, index 0 only Down and index 2 only Up.
	 * The root element has no parent, so it can't be moved.
	 */
	private void updateButtonsEnabledState() {
		if (editorPage.isReadOnly()) {
			return;
		}
		Element elem = getSingleSelectedElement();
		if (elem == null) {
			upButton.setEnabled(false);
			downButton.setEnabled(false);
		} else {
			Element parentElem = elem.getParent();
			if (parentElem == null) {
				upButton.setEnabled(false);
				downButton.setEnabled(false);
			} else {
				List<?> elems = parentElem.elements();
				int index = elems.indexOf(elem);
				upButton.setEnabled(index > 0);
				downButton.setEnabled(index < elems.size() - 1);
			}
		}
	}

	@Override
	public void refresh() {
		super.refresh();
		treeViewer.refresh();
		updateButtonsEnabledState();
	}

	private void createActions() {
		// Create the actions
		ISharedImages sharedImages = PlatformUI.getWorkbench()
				.getSharedImages();
		// Each add action carries the tag of the element it creates, shared through
		// AddDescriptionAction.
		addInputDescriptionAction = new AddDescriptionAction(
				"InputDescription", "Add Input Description",
				ComponentsImages.INPUT_DESCRIPTION.getDescriptor());
		addOutputDescriptionAction = new AddDescriptionAction(
				"OutputDescription", "Add Output Description",
				ComponentsImages.OUTPUT_DESCRIPTION.getDescriptor());
		addBeanDescriptionAction = new AddDescriptionAction("BeanDescription",
				"Add Bean Description",
				sharedImages.getImageDescriptor(ISharedImages.IMG_OBJ_FILE));
		deleteAction = new Action("Delete", sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE)) {
			@Override
			public void run() {
				// Detaches the selected element from its parent; the menu offers this only for
				// description elements.
				Element elem = getSingleSelectedElement();
				elem.detach();
				editorPage.setDirty();
				editorPage.refreshEditorPages();
			}
		};
	}

	/**
	 * Builds the menu from the single selected element. A Component gets input and output
	 * descriptions, plus a bean description only while it has no BeanDescription child, so the
	 * menu adds at most one. An Event gets only an output description, description elements get
	 * Delete, and any other element gets no entries.
	 */
	private void fillContextMenu(IMenuManager menuMgr) {
		if (editorPage.isReadOnly()) {
			return;
		}
		Element elem = getSingleSelectedElement();
		if (elem == null) {
			return;
		}
		String name = elem.getName();
		if (name.equals("Component")) {
			menuMgr.add(addInputDescriptionAction);
			menuMgr.add(addOutputDescriptionAction);
			if (elem.element("BeanDescription") == null) {
				menuMgr.add(addBeanDescriptionAction);
			}
		} else if (name.equals("Event")) {
			menuMgr.add(addOutputDescriptionAction);
		} else if (name.equals("InputDescription")
				|| name.equals("OutputDescription")
				|| name.equals("BeanDescription")) {
			menuMgr.add(new Separator());
			menuMgr.add(deleteAction);
		}
	}

	/**
	 * Makes a bordered composite with a numCols-column grid and 4-pixel margins, and installs it
	 * as the section's client.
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

	/**
	 * Gives the control a TableWrapData that fills and grabs space across colspan columns.
	 */
	protected final void setFillGrabTableLayoutData(Control control, int colspan) {
		TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
		td.colspan = colspan;
		control.setLayoutData(td);
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

	/**
	 * Returns null for an empty or multiple selection and for a selected item that is not an
	 * Element; callers treat null as "do nothing".
	 */
	private Element getSingleSelectedElement() {
		IStructuredSelection sel = (IStructuredSelection) treeViewer
				.getSelection();
		if (sel.size() != 1) {
			return null;
		}
		if (sel.getFirstElement() instanceof Element) {
			return (Element) sel.getFirstElement();
		} else
			return null;
	}

	private void selectAndReveal(Element elem) {
		// Selecting through the viewer fires the selection listeners, so the details part and the
		// button states follow the new element.
		treeViewer.setSelection(new StructuredSelection(elem), true);
		treeViewer.reveal(elem);
	}
	
	private final class _LabelProvider extends LabelProvider {
		public _LabelProvider() {
		}

		@Override
		public String getText(Object obj) {
			Element elem = (Element) obj;
			String name = elem.getName();
			if ("IsEnabled".equals(name)) {
				return "Enabled Condition";
			}
			if ("ServiceDataProvider".equals(name)) {
				return new StringBuilder("ServiceDataProvider [")
						.append(elem.valueOf("@type")).append("]").toString();
			}
			if ("SubComponent".equals(name) || "SubElement".equals(name)
					|| "ConditionalExpression".equals(name)) {
				return PluginTypeHelper.getNormalizedLabel(elem, PluginTypeHelper.getAttribute(elem, "elementName"));
			}
			if ("SubComponentReference".equals(name)) {
				String text = PluginTypeHelper.getNormalizedAttribute(elem, "label", "elementName");
				if (text.equals("")) {
					return "Sub Component Ref";
				}
				return text;
			}
			if ("SubElementReference".equals(name)) {
				String text = PluginTypeHelper.getNormalizedAttribute(elem, "label", "elementName");
				if (text.equals("")) {
					return "Sub Event Ref";
				}
				return text;
			}
			if (ComponentProperty.isKnown(name)
					|| EventProperty.isKnown(name)) {
				if (name.equals("SortAttributesProperty")
						|| name.equals("ListProperty")
						|| name.equals("TextProperty")) {
					return PluginTypeHelper.getNormalizedAttribute(elem, "label", "elementName");
				}
				if (name.equals("TypeProperty")) {
					return PluginTypeHelper.getNormalizedAttribute(elem, "label", "typeAttributeName");
				}
				return PluginTypeHelper.getNormalizedAttribute(elem, "label", "attributeName");
			}
			if (name.equals("EnumItem")) {
				return PluginTypeHelper.getNormalizedAttribute(elem, "label", "value");
			}
			return name;
		}

		@Override
		public Image getImage(Object obj) {
			Element elem = (Element) obj;
			String elemName = elem.getName();
			if (elemName.equals("Component")) {
				return ComponentsImages.COMPONENT.get();
			}
			if (elemName.equals("Event")) {
				return ComponentsImages.EVENT.get();
			}
			if (elemName.equals("SubElement")) {
				return ComponentsImages.SUB_EVENT.get();
			}
			if (elemName.equals("SubElementReference")) {
				return ComponentsImages.SUB_EVENT_REF.get();
			}
			if (elemName.equals("ServiceDataProvider")) {
				return ComponentsImages.SERVICE_DATA_PROVIDER.get();
			}
			if (elemName.equals("ConditionalExpression")) {
				return ComponentsImages.CONDITIONAL_EXPRESSION.get();
			}
			if (elemName.equals("SubComponent")) {
				return ComponentsImages.SUB_COMPONENT.get();
			}
			if (elemName.equals("SubComponentReference")) {
				return ComponentsImages.SUB_COMPONENT_REF.get();
			}
			if (elemName.equals("IsEnabled")) {
				return ComponentsImages.ENABLED.get();
			}
			if (elemName.equals("EnumItem")) {
				return ComponentsImages.ENUM_ITEM.get();
			}
			if (elemName.equals("InputDescription")) {
				return ComponentsImages.INPUT_DESCRIPTION.get();
			}
			if (elemName.equals("OutputDescription")) {
				return ComponentsImages.OUTPUT_DESCRIPTION.get();
			}
			if (elemName.equals("BeanDescription")) {
				return PlatformUI.getWorkbench().getSharedImages()
						.getImage(ISharedImages.IMG_OBJ_FILE);
			}
			Class<? extends ITopPluginType<?, ?, ?>> typeClass = editorPage
					.getEditor().getTypeClass();
			IPluginProperty.IPropertyType type;
			if (IComponentType.class == typeClass) {
				type = IComponentProperty.TYPES_BY_ELEMENT_NAMES.get(elemName);
			} else if (IEventType.class == typeClass) {
				type = IEventProperty.TYPES_BY_ELEMENT_NAMES.get(elemName);
			} else {
				return null;
			}
			Image image = type != null ? type.getImage() : null;
			if (image == null) {
				image = ComponentsImages.UNKNOWN_TYPE.get();
			}
			return image;
		}
	}

	private static final class _ContentProvider implements
			ITreeContentProvider {
		/**
		 * Children with these tags are never shown in the tree, but they stay in the document and
		 * keep their places when visible siblings are moved.
		 */
		private static final Set<String> HIDDEN_TAGS = new HashSet<String>();
		static {
			HIDDEN_TAGS.add("AutoExpand");
			HIDDEN_TAGS.add("Description");
			HIDDEN_TAGS.add("EnumItem");
			HIDDEN_TAGS.add("ExpandLayoutAttributes");
			HIDDEN_TAGS.add("ExpandLayoutFields");
			HIDDEN_TAGS.add("ExpandLayoutEvents");
			HIDDEN_TAGS.add("ExpandLayoutComponent");
			HIDDEN_TAGS.add("I18NLabels");
			HIDDEN_TAGS.add("IsContextFreeComponent");
			HIDDEN_TAGS.add("IsEnabled");
			HIDDEN_TAGS.add("IsHistoryComponent");
			HIDDEN_TAGS.add("IsMultiConditionComponent");
			HIDDEN_TAGS.add("LayoutAttributes");
			HIDDEN_TAGS.add("LayoutAttributeItem");
			HIDDEN_TAGS.add("SubmitLinkIds");
			HIDDEN_TAGS.add("LayoutFields");
			HIDDEN_TAGS.add("LayoutEvents");
			HIDDEN_TAGS.add("ErrorFlowCodes");
			HIDDEN_TAGS.add("SuccessFlowCodes");
			HIDDEN_TAGS.add("NativePlugins");
		}
		@Override
		public Object[] getChildren(Object obj) {
			if (obj instanceof Element) {
				Element elem = (Element) obj;
				@SuppressWarnings("unchecked")
				List<Object> children = Lists.newArrayList(elem.elements());
				for (Iterator<?> i = children.iterator(); i.hasNext();) {
					Element child = (Element) i.next();
					String name = child.getName();
					if (HIDDEN_TAGS.contains(name)) {
						i.remove();
					}
				}
				return children.toArray();
			}
			return new Object[] {((Document) obj).getRootElement()};
		}

		@Override
		public void dispose() {
		}

		@Override
		public Object getParent(Object obj) {
			if (obj instanceof Element) {
				Element elem = (Element) obj;
				Element parentElem = elem.getParent();
				if (parentElem != null) {
					return parentElem;
				}
				// A root element has no parent element, so its parent in the tree is the Document
				// given as input.
				return elem.getDocument();
			}
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			// Builds the whole filtered child array just to test whether it is empty.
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
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	protected class AddDescriptionAction extends Action {
		private String elemName;

		public AddDescriptionAction(String elemName, String text,
				ImageDescriptor imageDescriptor) {
			super(text, imageDescriptor);
			this.elemName = elemName;
		}

		@Override
		public void run() {
			Element parentElem = getSingleSelectedElement();
			Element newElem = DocumentHelper.createElement(elemName);
			newElem.addAttribute(DocumentHelper.createQName("space",
					Namespace.XML_NAMESPACE), "preserve");
			parentElem.elements().add(newElem);
			editorPage.setDirty();
			editorPage.refreshEditorPages();
			selectAndReveal(newElem);
		}
	}
}
