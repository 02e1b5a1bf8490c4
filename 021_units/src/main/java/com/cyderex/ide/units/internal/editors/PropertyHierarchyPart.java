/*
 * Shows an XML document as a tree inside an Eclipse forms section, where the user can add, delete
 * and reorder elements through a context menu and Up/Down buttons. The tree's input is the
 * editor's dom4j Document. The content provider shows the root element and, under each element,
 * its children minus a fixed set of hidden tag names. The label provider builds text and icons
 * from element names and attributes. Each edit changes the shared document directly, then marks
 * the owning page dirty and asks it to refresh the editor pages. The context menu is rebuilt each
 * time it opens, from the single selected element, the editor's type class and the project type.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.commons.mf.ui.editors.ScriptNodesLabelProvider;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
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
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;

/**
 * Section part holding the tree, its button column and all add/delete actions; it reads and writes
 * the document owned by the editor behind fEditorPage.
 */
final class PropertyHierarchyPart extends SectionPart {

	/**
	 * Owning page; it supplies the document, read-only state, type class and project type, and
	 * takes the dirty and refresh calls after each edit.
	 */
	private final SubElementsPage fEditorPage;
	private Button upButton;
	private Button downButton;
	/**
	 * Viewer over the editor's Document; its selection drives the buttons, the context menu and
	 * the target of every add and delete.
	 */
	private TreeViewer treeViewer;
	/**
	 * Each add action appends one new child element of a fixed tag name to the selected element;
	 * they are built once in createActions and offered again on each menu show.
	 */
	private IAction addAttributePropertyAction;
	private IAction addAttributesPropertyAction;
	private IAction addBooleanPropertyAction;
	private IAction addContentTypePropertyAction;
	private IAction addContextParametersPropertyAction;
	private IAction addDBPropertyAction;
	private IAction addDomainClassPropertyAction;
	private IAction addEnumPropertyAction;
	private IAction addEnumItemAction;
	private IAction addFilePropertyAction;
	private IAction addFloatPropertyAction;
	private IAction addIntegerPropertyAction;
	private IAction addIsEnabledAction;
	private IAction addJobPropertyAction;
	private IAction addListPropertyAction;
	private IAction addOrderingPropertyAction;
	private IAction addPasswordPropertyAction;
	private IAction addAssociationRolePropertyAction;
	private IAction addAssociationRoleChainPropertyAction;
	private IAction addConditionalExpressionAction;
	private IAction addServiceDataProvidersPropertyAction;
	private IAction addSiteViewPropertyAction;
	private IAction addSMTPServerPropertyAction;
	private IAction addSortAttributesPropertyAction;
	private IAction addSubComponentAction;
	private IAction addSubComponentRefAction;
	private IAction addSubEventAction;
	private IAction addSubEventRefAction;
	private IAction addStoreProcedurePropertyAction;
	private IAction addStringPropertyAction;
	private IAction addTextPropertyAction;
	private IAction addTypePropertyAction;
	private IAction addWebServiceProviderPropertyAction;
	private IAction addXSDProviderPropertyAction;
	private IAction addXSDTypePropertyAction;
	private IAction addServiceDataProviderAction;
	/**
	 * Detaches the selected element; it is added to the menu only for elements that are not the
	 * top Component or Event tag.
	 */
	private IAction deleteAction;
	
	/**
	 * Builds the tree and the button column side by side in the two-column client, wires the
	 * listeners and creates the actions before the menu listener can use them.
	 */
	public PropertyHierarchyPart(Composite parent, FormToolkit toolkit, SubElementsPage editorPage) {
		super(parent, toolkit, Section.TITLE_BAR);
		fEditorPage = editorPage;
		getSection().setText("Hierarchical Structure");
		getSection().marginWidth = 3;
		Composite client = createClientComposite(getSection(), 2, toolkit);
		treeViewer = new TreeViewer(client, SWT.H_SCROLL | SWT.V_SCROLL | toolkit.getBorderStyle());
		// Level 2 expands the root element so its direct visible children show on first display.
		treeViewer.setAutoExpandLevel(2);
		Control control = treeViewer.getControl();
		GridData gd = new GridData(GridData.FILL_BOTH);
		control.setLayoutData(gd);
		final ComponentTypeContentProvider contentProvider = new ComponentTypeContentProvider();
		treeViewer.setContentProvider(contentProvider);
		treeViewer.setLabelProvider(new _LabelProvider(fEditorPage.getEditorInput()));
		// The Document itself is the input; getElements turns it into a single root node, so every
		// tree node is an Element.
		treeViewer.setInput(fEditorPage.getEditor().getDocument());
		// Forwards selection to the managed form so other parts of the same form can react to the
		// chosen element.
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent e) {
				getManagedForm().fireSelectionChanged(PropertyHierarchyPart.this, e.getSelection());
			}
		});
		createActions();
		// setRemoveAllWhenShown clears the menu before each show, so fillContextMenu rebuilds it
		// from scratch for the current selection each time.
		MenuManager popupMenuManager = new MenuManager();
		IMenuListener listener = new IMenuListener() {
			public void menuAboutToShow(IMenuManager menuMgr) {
				fillContextMenu(menuMgr);
			}
		};
		popupMenuManager.addMenuListener(listener);
		popupMenuManager.setRemoveAllWhenShown(true);
		Menu menu = popupMenuManager.createContextMenu(control);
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
		// Both buttons start disabled; updateButtonsEnabledState enables them only once a single
		// element with a parent is selected and the page is not read-only.
		upButton.setEnabled(false);
		downButton = toolkit.createButton(buttonComposite, "Down", SWT.NONE);
		downButton.setFont(parent.getFont());
		downButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		downButton.setEnabled(false);
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateButtonsEnabledState();
			}
		});
		// Moves the selected element above its previous visible sibling. Hidden tags are skipped
		// by the tree, so the neighbour is found in the filtered child list and its position is
		// then looked up in the full child list.
		upButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Element elem = getSingleSelectedElement();
				if (elem == null) {
					return;
				}
				Element parentElem = elem.getParent();
				Object[] treeElems = contentProvider.getChildren(parentElem);
				int treeIndex = ArrayUtils.indexOf(treeElems, elem);
				// At tree index 0 there is no visible sibling above, so nothing moves.
				if (treeIndex > 0) {
					Object prevElem = treeElems[treeIndex - 1];
					@SuppressWarnings("unchecked")
					List<Element> allElems = parentElem.elements();
					// Example: children [A, Description, B] show as [A, B]; for B the previous
					// visible sibling A sits at full index 0, and B is reinserted there, giving
					// [B, A, Description].
					int index = allElems.indexOf(prevElem);
					if (index >= 0) {
						// The index is found before the detach; elem comes after prevElem, so
						// removing it does not shift prevElem's position.
						elem.detach();
						// The list from elements() is backed by the parent element, so this insert
						// puts elem back into the document at the new spot.
						allElems.add(index, elem);
						// Mark dirty before refreshing so the other pages redraw from the changed
						// document and the editor knows to save.
						fEditorPage.setDirty();
						fEditorPage.refreshEditorPages();
					}
				}
			}
		});
		// Moves the selected element below its next visible sibling, using the same
		// filtered-to-full index lookup as the Up handler.
		downButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Element elem = getSingleSelectedElement();
				if (elem == null) {
					return;
				}
				Element parentElem = elem.getParent();
				Object[] treeElems = contentProvider.getChildren(parentElem);
				int treeIndex = ArrayUtils.indexOf(treeElems, elem);
				// The last visible child has no visible sibling after it, so nothing moves.
				if (treeIndex < treeElems.length - 1) {
					Object nextElem = treeElems[treeIndex + 1];
					@SuppressWarnings("unchecked")
					List<Element> allElems = parentElem.elements();
					// Position of the next visible sibling in the full child list, taken before
					// elem is detached.
					int index = allElems.indexOf(nextElem);
					if (index >= 0) {
						elem.detach();
						// Inserting one slot past the neighbour's position places elem just after
						// it; for visible [B, A], selecting B finds A at 1 and inserts at 2,
						// giving [A, B].
						allElems.add(index + 1, elem);
						fEditorPage.setDirty();
						fEditorPage.refreshEditorPages();
					}
				}
			}
		});
	}

	/**
	 * Sets Up and Down from the selected element's position among all of its parent's children,
	 * hidden tags included.
	 */
	private void updateButtonsEnabledState() {
		// In read-only mode the buttons are left as they are; since they start disabled and are
		// never enabled here, they stay off.
		if (fEditorPage.isReadOnly()) {
			return;
		}
		Element elem = getSingleSelectedElement();
		if (elem == null) {
			upButton.setEnabled(false);
			downButton.setEnabled(false);
		} else {
			Element parentElem = elem.getParent();
			// The root element has no parent element, so it can never move.
			if (parentElem == null) {
				upButton.setEnabled(false);
				downButton.setEnabled(false);
			} else {
				@SuppressWarnings("unchecked")
				List<Element> elems = parentElem.elements();
				int index = elems.indexOf(elem);
				upButton.setEnabled(index > 0);
				// Example: the middle of three children enables both buttons, the first enables
				// only Down and an only child enables neither.
				downButton.setEnabled(index < elems.size() - 1);
			}
		}
	}

	/**
	 * Reloads the whole tree from the document and recomputes the buttons, since an edit may have
	 * removed or moved the selected element.
	 */
	@Override
	public void refresh() {
		super.refresh();
		treeViewer.refresh();
		updateButtonsEnabledState();
	}

	/**
	 * Creates one add action per element kind, each filling in its default attributes through
	 * initializeElement, plus the delete action. Called once from the constructor before the menu
	 * can be shown.
	 */
	private void createActions() {
		addAttributePropertyAction = new AddSubElementAction("AttributeProperty", "Add Attribute Property", ComponentsImages.ATTRIBUTE_TYPE.getDescriptor()) {
			// The new element is seeded with default attribute values; parentElem is passed but
			// not read by these overrides.
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "attribute");
				newElem.addAttribute("classIdExpr", "@dataBinding");
				newElem.addAttribute("includeDerived", "true");
			}
		};
		addAttributesPropertyAction = new AddSubElementAction("AttributesProperty", "Add Attributes Property", ComponentsImages.ATTRIBUTES_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "attributes");
				newElem.addAttribute("classIdExpr", "@dataBinding");
				newElem.addAttribute("includeDerived", "true");
			}
		};
		addBooleanPropertyAction = new AddSubElementAction("BooleanProperty", "Add Boolean Property", ComponentsImages.BOOLEAN_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "boolean");
			}
		};
		addContentTypePropertyAction = new AddSubElementAction("ContentTypeProperty", "Add Content Type Property", ComponentsImages.CONTENT_TYPE_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "contentType");
				newElem.addAttribute("typeAttributeName", "type");
			}
		};
		addDomainClassPropertyAction = new AddSubElementAction("DomainClassProperty", "Add Data Binding Property", ComponentsImages.DOMAIN_CLASS_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "dataBinding");
				newElem.addAttribute("includeDerived", "true");
			}
		};
		addDBPropertyAction = new AddSubElementAction("DBProperty", "Add Database Property", ComponentsImages.DB_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "db");
			}
		};
		addEnumPropertyAction = new AddSubElementAction("EnumProperty", "Add Enumeration Property", ComponentsImages.ENUM_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "enum");
			}
		};
		addEnumItemAction = new AddSubElementAction("EnumItem", "Add Enumeration Item", ComponentsImages.ENUM_ITEM.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("value", "value");
			}
		};
		addFilePropertyAction = new AddSubElementAction("FileProperty", "Add File Property", ComponentsImages.FILE_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "file");
			}
		};
		addFloatPropertyAction = new AddSubElementAction("FloatProperty", "Add Float Property", ComponentsImages.FLOAT_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "float");
			}
		};
		addContextParametersPropertyAction = new AddSubElementAction("ContextParametersProperty", "Add Context Parameters Property", ComponentsImages.CONTEXT_PARAMETERS_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "contextParameters");
				newElem.addAttribute("multiple", "true");
			}
		};
		addIntegerPropertyAction = new AddSubElementAction("IntegerProperty", "Add Integer Property", ComponentsImages.INTEGER_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "integer");
			}
		};
		// The enabled-condition element is added with no attributes.
		addIsEnabledAction = new AddSubElementAction("IsEnabled", "Add Enabled Condition", ComponentsImages.ENABLED.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
			}
		};
		addJobPropertyAction = new AddSubElementAction("JobProperty", "Add Job Property", ComponentsImages.JOB_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "job");
				newElem.addAttribute("type", "all");
			}
		};
		addListPropertyAction = new AddSubElementAction("ListProperty", "Add List Property", ComponentsImages.LIST_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("elementName", "Item");
				newElem.addAttribute("attributeName", "value");
			}
		};
		addOrderingPropertyAction = new AddSubElementAction("OrderingProperty", "Add Ordering Property", ComponentsImages.ORDERING_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "elements");
				newElem.addAttribute("elementsExpr", "ElementType1|ElementType2");
			}
		};
		addPasswordPropertyAction = new AddSubElementAction("PasswordProperty", "Add Password Property", ComponentsImages.PASSWORD_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "password");
			}
		};
		addAssociationRolePropertyAction = new AddSubElementAction("AssociationRoleProperty", "Add Association Role Property", ComponentsImages.ASSOCIATION_ROLE_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "associationRole");
				newElem.addAttribute("includeDerived", "true");
			}
		};
		addAssociationRoleChainPropertyAction = new AddSubElementAction("AssociationRoleChainProperty", "Add Association Role Chain Property", ComponentsImages.ASSOCIATION_ROLE_CHAIN_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "associationRole");
				newElem.addAttribute("includeDerived", "true");
			}
		};
		addConditionalExpressionAction = new AddSubElementAction("ConditionalExpression", "Add Conditional Expression", ComponentsImages.CONDITIONAL_EXPRESSION.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("elementName", "ConditionalExpression");
				newElem.addAttribute("classIdExpr", "../../@dataBinding");
				newElem.addAttribute("defaultPolicy", "true");
			}
		};
		addServiceDataProvidersPropertyAction = new AddSubElementAction("ServiceDataProvidersProperty", "Add Service/Data Providers Property", ComponentsImages.SERVICE_DATA_PROVIDERS_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "serviceDataProviders");
				newElem.addAttribute("multiple", "false");
			}
		};
		addSiteViewPropertyAction = new AddSubElementAction("SiteViewProperty", "Add Site View Property", ComponentsImages.SITE_VIEW_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "siteView");
				newElem.addAttribute("type", "all");
			}
		};
		addSMTPServerPropertyAction = new AddSubElementAction("SMTPServerProperty", "Add SMTP Server Property", ComponentsImages.SMTP_SERVER_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "smtpServer");
			}
		};
		addSortAttributesPropertyAction = new AddSubElementAction("SortAttributesProperty", "Add Sort Attributes Property", ComponentsImages.SORT_ATTRIBUTES_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("elementName", "SortAttribute");
				newElem.addAttribute("attributeName", "attribute");
				newElem.addAttribute("classIdExpr", "@dataBinding");
			}
		};
		addStoreProcedurePropertyAction = new AddSubElementAction("StoreProcedureProperty", "Add Store Procedure Property", ComponentsImages.STORE_PROCEDURE_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "procedure");
				newElem.addAttribute("databaseIdExpr", "@db");
			}
		};
		addStringPropertyAction = new AddSubElementAction("StringProperty", "Add String Property", ComponentsImages.STRING_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "string");
			}
		};
		addSubComponentAction = new AddSubElementAction("SubComponent", "Add Sub-Component", ComponentsImages.SUB_COMPONENT.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("elementName", "SubComponent");
			}
		};
		// Reference elements are added bare; their label falls back to a fixed text until a label
		// or elementName attribute is set.
		addSubComponentRefAction = new AddSubElementAction("SubComponentReference", "Add Sub-Component Reference", ComponentsImages.SUB_COMPONENT_REF.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
			}
		};
		addSubEventAction = new AddSubElementAction("SubElement", "Add Sub-Element", ComponentsImages.SUB_EVENT.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("elementName", "SubElement");
			}
		};
		addSubEventRefAction = new AddSubElementAction("SubElementReference", "Add Sub-Element Reference", ComponentsImages.SUB_EVENT_REF.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
			}
		};
		addTextPropertyAction = new AddSubElementAction("TextProperty", "Add Text Property", ComponentsImages.TEXT_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("elementName", "Text");
			}
		};
		addTypePropertyAction = new AddSubElementAction("TypeProperty", "Add Type Property", ComponentsImages.TYPE_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("typeAttributeName", "type");
				newElem.addAttribute("subTypeAttributeName", "subType");
			}
		};
		addWebServiceProviderPropertyAction = new AddSubElementAction("WebServiceProviderProperty", "Add Web Service Provider Property", ComponentsImages.WEB_SERVICE_PROVIDER_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "webServiceProvider");
			}
		};
		addXSDProviderPropertyAction = new AddSubElementAction("XSDProviderProperty", "Add XSD Provider Property", ComponentsImages.XSD_PROVIDER_PROPERTY.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "xsdProvider");
			}
		};
		addXSDTypePropertyAction = new AddSubElementAction("XSDTypeProperty", "Add XSD Type Property", ComponentsImages.XSD_TYPE.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
				newElem.addAttribute("attributeName", "xsdType");
				newElem.addAttribute("schemaExpr", "@schemaFile");
			}
		};
		addServiceDataProviderAction = new AddSubElementAction("ServiceDataProvider", "Add Service/Data Provider", ComponentsImages.SERVICE_DATA_PROVIDER.getDescriptor()) {
			protected void initializeElement(Element newElem, Element parentElem) {
			}
		};
		// The delete icon comes from the workbench's shared images.
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		deleteAction = new Action("Delete", sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE)) {
			public void run() {
				// Uses the single selected element at run time; the menu only offers this action
				// after fillContextMenu found such an element.
				Element elem = getSingleSelectedElement();
				elem.detach();
				fEditorPage.setDirty();
				fEditorPage.refreshEditorPages();
			}
		};
	}

	/**
	 * Builds the menu for the single selected element; read-only pages and empty or multiple
	 * selections get an empty menu because the manager was already cleared.
	 */
	private void fillContextMenu(IMenuManager menuMgr) {
		if (fEditorPage.isReadOnly()) {
			return;
		}
		Element elem = getSingleSelectedElement();
		if (elem == null) {
			return;
		}
		@SuppressWarnings("unchecked")
		Class<? extends ITopPluginType<?, ?, ?>> typeClass = fEditorPage.getEditor().getTypeClass();
		String name = elem.getName();
		// Component and Event are the top tags: they cannot be deleted and get the service/data
		// provider action instead of reference actions.
		boolean isTopTag = name.equals("Component") || name.equals("Event");
		if ("".equals("xxx")) {
			MFDebugHelper.printOutPending();
			fillContextMenuWithAllActions(menuMgr, typeClass);
		} else {
			// Elements that can hold properties get the full property list, a separator, then the
			// conditional-expression action. Example: a SubComponent in a component editor gets
			// those plus Add Sub-Component and Add Sub-Component Reference, then Enabled Condition
			// is skipped because its name does not end in Property, and Delete follows.
			if (isTopTag || name.equals("SubComponent") || name.equals("SubElement") || name.equals("ConditionalExpression")) {
				doAddToMenu(menuMgr, addAssociationRoleChainPropertyAction);
				doAddToMenu(menuMgr, addAssociationRolePropertyAction);
				doAddToMenu(menuMgr, addAttributePropertyAction);
				doAddToMenu(menuMgr, addAttributesPropertyAction);
				doAddToMenu(menuMgr, addBooleanPropertyAction);
				doAddToMenu(menuMgr, addContentTypePropertyAction);
				doAddToMenu(menuMgr, addContextParametersPropertyAction);
				doAddToMenu(menuMgr, addDBPropertyAction);
				doAddToMenu(menuMgr, addDomainClassPropertyAction);
				doAddToMenu(menuMgr, addEnumPropertyAction);
				doAddToMenu(menuMgr, addFilePropertyAction);
				doAddToMenu(menuMgr, addFloatPropertyAction);
				doAddToMenu(menuMgr, addIntegerPropertyAction);
				doAddToMenu(menuMgr, addJobPropertyAction);
				doAddToMenu(menuMgr, addListPropertyAction);
				doAddToMenu(menuMgr, addOrderingPropertyAction);
				doAddToMenu(menuMgr, addPasswordPropertyAction);
				doAddToMenu(menuMgr, addServiceDataProvidersPropertyAction);
				doAddToMenu(menuMgr, addSiteViewPropertyAction);
				doAddToMenu(menuMgr, addSMTPServerPropertyAction);
				doAddToMenu(menuMgr, addSortAttributesPropertyAction);
				doAddToMenu(menuMgr, addStoreProcedurePropertyAction);
				doAddToMenu(menuMgr, addStringPropertyAction);
				doAddToMenu(menuMgr, addTextPropertyAction);
				doAddToMenu(menuMgr, addTypePropertyAction);
				doAddToMenu(menuMgr, addWebServiceProviderPropertyAction);
				doAddToMenu(menuMgr, addXSDProviderPropertyAction);
				doAddToMenu(menuMgr, addXSDTypePropertyAction);
				menuMgr.add(new Separator());
				doAddToMenu(menuMgr, addConditionalExpressionAction);
				if (isTopTag) {
					menuMgr.add(new Separator());
					doAddToMenu(menuMgr, addServiceDataProviderAction);
				}
				// A type class that is neither interface gets no sub-element actions at all.
				if (IComponentType.class == typeClass) {
					doAddToMenu(menuMgr, addSubComponentAction);
					if (!isTopTag) {
						doAddToMenu(menuMgr, addSubComponentRefAction);
					}
				} else if (IEventType.class == typeClass) {
					doAddToMenu(menuMgr, addSubEventAction);
					if (!isTopTag) {
						doAddToMenu(menuMgr, addSubEventRefAction);
					}
				}
			} else if (name.equals("ServiceDataProvider")) {
				doAddToMenu(menuMgr, addBooleanPropertyAction);
				doAddToMenu(menuMgr, addEnumPropertyAction);
				doAddToMenu(menuMgr, addPasswordPropertyAction);
				doAddToMenu(menuMgr, addStringPropertyAction);
			} else if ("EnumProperty".equals(name)) {
				doAddToMenu(menuMgr, addEnumItemAction);
			}
			// Any property element, such as EnumProperty, can take an enabled condition;
			// EnumProperty thus shows Add Enumeration Item, Add Enabled Condition, a separator and
			// Delete.
			if (name.endsWith("Property")) {
				doAddToMenu(menuMgr, addIsEnabledAction);
			}
			if (!isTopTag) {
				menuMgr.add(new Separator());
				doAddToMenu(menuMgr, deleteAction);
			}
		}
	}

	/**
	 * Adds every action regardless of the selected element, grouped by separators in the same
	 * order as the normal menu, with the sub-element pair chosen by type class; doAddToMenu still
	 * applies the project-type filter.
	 */
	private void fillContextMenuWithAllActions(IMenuManager menuMgr, Class<? extends ITopPluginType<?, ?, ?>> typeClass) {
		doAddToMenu(menuMgr, addAssociationRoleChainPropertyAction);
		doAddToMenu(menuMgr, addAssociationRolePropertyAction);
		doAddToMenu(menuMgr, addAttributePropertyAction);
		doAddToMenu(menuMgr, addAttributesPropertyAction);
		doAddToMenu(menuMgr, addBooleanPropertyAction);
		doAddToMenu(menuMgr, addContentTypePropertyAction);
		doAddToMenu(menuMgr, addContextParametersPropertyAction);
		doAddToMenu(menuMgr, addDBPropertyAction);
		doAddToMenu(menuMgr, addDomainClassPropertyAction);
		doAddToMenu(menuMgr, addEnumPropertyAction);
		doAddToMenu(menuMgr, addFilePropertyAction);
		doAddToMenu(menuMgr, addFloatPropertyAction);
		doAddToMenu(menuMgr, addIntegerPropertyAction);
		doAddToMenu(menuMgr, addJobPropertyAction);
		doAddToMenu(menuMgr, addListPropertyAction);
		doAddToMenu(menuMgr, addOrderingPropertyAction);
		doAddToMenu(menuMgr, addPasswordPropertyAction);
		doAddToMenu(menuMgr, addServiceDataProvidersPropertyAction);
		doAddToMenu(menuMgr, addSiteViewPropertyAction);
		doAddToMenu(menuMgr, addSMTPServerPropertyAction);
		doAddToMenu(menuMgr, addSortAttributesPropertyAction);
		doAddToMenu(menuMgr, addStoreProcedurePropertyAction);
		doAddToMenu(menuMgr, addStringPropertyAction);
		doAddToMenu(menuMgr, addTextPropertyAction);
		doAddToMenu(menuMgr, addTypePropertyAction);
		doAddToMenu(menuMgr, addWebServiceProviderPropertyAction);
		doAddToMenu(menuMgr, addXSDProviderPropertyAction);
		doAddToMenu(menuMgr, addXSDTypePropertyAction);
		menuMgr.add(new Separator());
		doAddToMenu(menuMgr, addConditionalExpressionAction);
		menuMgr.add(new Separator());
		doAddToMenu(menuMgr, addServiceDataProviderAction);
		if (IComponentType.class == typeClass) {
			doAddToMenu(menuMgr, addSubComponentAction);
			doAddToMenu(menuMgr, addSubComponentRefAction);
		} else if (IEventType.class == typeClass) {
			doAddToMenu(menuMgr, addSubEventAction);
			doAddToMenu(menuMgr, addSubEventRefAction);
		}
		menuMgr.add(new Separator());
		doAddToMenu(menuMgr, addEnumItemAction);
		doAddToMenu(menuMgr, addIsEnabledAction);
		menuMgr.add(new Separator());
		doAddToMenu(menuMgr, deleteAction);
	}

	/**
	 * Adds the action unless the project type hides it and returns whether it was added. Web
	 * projects, and any type other than MOBILE, get every action.
	 */
	private boolean doAddToMenu(IContributionManager menu, IAction action) {
		ComponentsProjectType componentsProjectType = fEditorPage.getEditor().getComponentsProjectType();
		if (ComponentsProjectType.WEB_OLD == componentsProjectType || ComponentsProjectType.WEB == componentsProjectType) {
			//show all actions
		} else if (ComponentsProjectType.MOBILE == componentsProjectType) {
			// Mobile projects hide the nine server-side property kinds listed here, so for example
			// an Add Job Property entry never shows there.
			if (action == addJobPropertyAction || action == addSMTPServerPropertyAction || action == addSiteViewPropertyAction || action == addDBPropertyAction
				|| action == addStoreProcedurePropertyAction || action == addWebServiceProviderPropertyAction || action == addXSDTypePropertyAction || action == addXSDProviderPropertyAction
				|| action == addContextParametersPropertyAction) {
				return false;
			}
		}
		menu.add(action);
		return true;
	}

	/**
	 * Returns the selected node only when exactly one node is selected and it is an Element;
	 * otherwise null, which callers treat as no target.
	 */
	private Element getSingleSelectedElement() {
		IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();
		if (sel.size() != 1) {
			return null;
		}
		if (sel.getFirstElement() instanceof Element) {
			return (Element) sel.getFirstElement();
		}
		return null;
	}

	/**
	 * Selects the new element and scrolls it into view; called after the page refresh so the
	 * element is already in the tree.
	 */
	private void selectAndReveal(Element elem) {
		treeViewer.setSelection(new StructuredSelection(elem), true);
		treeViewer.reveal(elem);
	}

	/**
	 * Label provider whose base class takes the edited file, or null when the input is not
	 * file-based, and adds problem decorations to images.
	 */
	private final class _LabelProvider extends ScriptNodesLabelProvider {

		public _LabelProvider(IEditorInput input) {
			super(input instanceof IFileEditorInput ? ((IFileEditorInput) input).getFile() : null);
		}

		/**
		 * Picks the text from the element name: fixed strings for a few tags, otherwise a
		 * normalized label or name attribute chosen per tag kind, and the raw tag name for
		 * anything unmatched.
		 */
		public String getText(Object obj) {
			Element elem = (Element) obj;
			String name = elem.getName();
			if ("IsEnabled".equals(name)) {
				return "Enabled Condition";
			}
			if ("ServiceDataProvider".equals(name)) {
				// Shows the provider's type attribute in brackets; valueOf gives an empty string
				// when it is missing.
				return "ServiceDataProvider [" + elem.valueOf("@type") + "]";
			}
			if ("SubComponent".equals(name) || "SubElement".equals(name) || "ConditionalExpression".equals(name)) {
				return PluginTypeHelper.getNormalizedLabel(elem, PluginTypeHelper.getAttribute(elem, "elementName"));
			}
			if ("SubComponentReference".equals(name)) {
				String text = PluginTypeHelper.getNormalizedAttribute(elem, "label", "elementName");
				// An empty normalized label means neither attribute gave text, so a fixed fallback
				// is shown.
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
			// Known property tags are labelled from their label attribute or, failing that, from
			// whichever attribute names them; list-like and text properties use elementName and
			// type properties use typeAttributeName.
			if (ComponentProperty.isKnown(name) || EventProperty.isKnown(name)) {
				if (name.equals("SortAttributesProperty") || name.equals("ListProperty") || name.equals("TextProperty")) {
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

		/**
		 * Fixed icons for structural tags; other tags are looked up by name in the property-type
		 * map of the editor's type class.
		 */
		public Image getImage(Object obj) {
			Element elem = (Element) obj;
			String elemName = elem.getName();
			Image image;
			if (elemName.equals("Component")) {
				image = ComponentsImages.COMPONENT.get();
			} else if (elemName.equals("Event")) {
				image = ComponentsImages.EVENT.get();
			} else if (elemName.equals("SubElement")) {
				image = ComponentsImages.SUB_EVENT.get();
			} else if (elemName.equals("SubElementReference")) {
				image = ComponentsImages.SUB_EVENT_REF.get();
			} else if (elemName.equals("ServiceDataProvider")) {
				image = ComponentsImages.SERVICE_DATA_PROVIDER.get();
			} else if (elemName.equals("ConditionalExpression")) {
				image = ComponentsImages.CONDITIONAL_EXPRESSION.get();
			} else if (elemName.equals("SubComponent")) {
				image = ComponentsImages.SUB_COMPONENT.get();
			} else if (elemName.equals("SubComponentReference")) {
				image = ComponentsImages.SUB_COMPONENT_REF.get();
			} else if (elemName.equals("IsEnabled")) {
				image = ComponentsImages.ENABLED.get();
			} else if (elemName.equals("EnumItem")) {
				image = ComponentsImages.ENUM_ITEM.get();
			} else {
				Class<? extends ITopPluginType<?, ?, ?>> typeClass = fEditorPage.getEditor().getTypeClass();
				final IPluginProperty.IPropertyType type;
				if (IComponentType.class == typeClass) {
					type = IComponentProperty.TYPES_BY_ELEMENT_NAMES.get(elemName);
				} else if (IEventType.class == typeClass) {
					type = IEventProperty.TYPES_BY_ELEMENT_NAMES.get(elemName);
				} else {
					// With neither type class there is no map to look in, so no image is shown and
					// no decoration is applied.
					return null;
				}
				image = type != null ? type.getImage() : null;
				// Unknown tag names, or types without an image, fall back to the generic
				// unknown-type icon.
				if (image == null) {
					image = ComponentsImages.UNKNOWN_TYPE.get();
				}
			}
			return decorateWithProblemTicks(image, elem);
		}
	}

	/**
	 * Base for the add actions: each creates a detached element with the fixed tag name, lets the
	 * subclass set its attributes, then appends it as the last child of the selected element.
	 */
	protected abstract class AddSubElementAction extends Action {

		private String elemName;

		public AddSubElementAction(String elemName, String text, ImageDescriptor descr) {
			super(text, descr);
			this.elemName = elemName;
		}

		public void run() {
			Element parentElem = getSingleSelectedElement();
			Element newElem = DocumentHelper.createElement(elemName);
			// Attributes are set before the element joins the document, so the refresh triggered
			// below already sees them.
			initializeElement(newElem, parentElem);
			// Appended at the end of the parent's full child list, after any hidden children.
			parentElem.elements().add(newElem);
			fEditorPage.setDirty();
			fEditorPage.refreshEditorPages();
			selectAndReveal(newElem);
		}

		protected abstract void initializeElement(Element newElem, Element parentElem);
	};

	/**
	 * Tree content over the dom4j model: a Document yields its root element, an Element yields its
	 * children in document order with hidden tags removed.
	 */
	private static final class ComponentTypeContentProvider implements ITreeContentProvider {

		/**
		 * Child tags never shown as tree nodes; they stay in the document and keep their places
		 * when visible siblings are moved.
		 */
		private static final Set<String> HIDDEN_TAGS = new HashSet<String>();

		static {
			HIDDEN_TAGS.add("AutoExpand");
			HIDDEN_TAGS.add("BeanDescription");
			HIDDEN_TAGS.add("Description");
			HIDDEN_TAGS.add("ExpandLayoutAttributes");
			HIDDEN_TAGS.add("ExpandLayoutFields");
			HIDDEN_TAGS.add("ExpandLayoutEvents");
			HIDDEN_TAGS.add("ExpandLayoutComponent");
			HIDDEN_TAGS.add("I18NLabels");
			HIDDEN_TAGS.add("InputDescription");
			HIDDEN_TAGS.add("IsContextFreeComponent");
			HIDDEN_TAGS.add("IsHistoryComponent");
			HIDDEN_TAGS.add("IsMultiConditionComponent");
			HIDDEN_TAGS.add("LayoutAttributes");
			HIDDEN_TAGS.add("LayoutAttributeItem");
			HIDDEN_TAGS.add("SubmitLinkIds");
			HIDDEN_TAGS.add("LayoutFields");
			HIDDEN_TAGS.add("LayoutEvents");
			HIDDEN_TAGS.add("ErrorFlowCodes");
			HIDDEN_TAGS.add("OutputDescription");
			HIDDEN_TAGS.add("SuccessFlowCodes");
			HIDDEN_TAGS.add("NativePlugins");
		}

		public Object[] getChildren(Object obj) {
			if (obj instanceof Element) {
				Element elem = (Element) obj;
				@SuppressWarnings("unchecked")
				List<Element> children = new ArrayList<Element>(elem.elements());
				Iterator<Element> i = children.iterator();
				while (i.hasNext()) {
					Element child = i.next();
					String name = child.getName();
					if (HIDDEN_TAGS.contains(name)) {
						i.remove();
					}
				}
				return children.toArray();
			} else {
				return new Object[] { ((Document) obj).getRootElement() };
			}
		}

		/**
		 * The root element's parent is the Document, which matches the viewer input; a Document
		 * has no parent.
		 */
		public Object getParent(Object obj) {
			if (obj instanceof Element) {
				Element elem = (Element) obj;
				Element parentElem = elem.getParent();
				if (parentElem != null) {
					return parentElem;
				}
				return elem.getDocument();
			} else {
				return null;
			}
		}

		/**
		 * Builds the whole filtered child array to answer, so an element whose only children are
		 * hidden shows no expand arrow.
		 */
		public boolean hasChildren(Object element) {
			if (getChildren(element).length > 0) {
				return true;
			}
			return false;
		}

		/**
		 * Top level of the tree for the Document input is just its root element.
		 */
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}
	}

	/**
	 * Creates the section's client composite with a grid of the given column count and makes it
	 * the section's client; the constructor uses two columns, for the tree and the buttons.
	 */
	protected final Composite createClientComposite(Section section, int numCols, FormToolkit toolkit) {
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
	 * Gives the control a fill-and-grab TableWrapData spanning the given number of columns; this
	 * data type fits a TableWrapLayout parent.
	 */
	protected final void setFillGrabTableLayoutData(Control control, int colspan) {
		TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
		td.colspan = colspan;
		control.setLayoutData(td);
	}

	/**
	 * Exposes the viewer so other code can read or change its selection.
	 */
	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

}
