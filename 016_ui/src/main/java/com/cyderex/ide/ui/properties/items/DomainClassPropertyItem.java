/*
 * Lets the user pick a domain class, by its id, as the value of a model attribute, through a
 * dialog that shows either a flat list or a package tree. editLinkActivated calls
 * selectDomainClass, which hands off to the static doSelectDomainClass; that builds a filtering
 * content provider and a navigation dialog and returns the newly chosen id, or null.
 * openSelectionDialog reuses the same dialog without a property section, loading the model from a
 * project's "Model.wr" file. The dialog can carry a "Create new Class" link, served by
 * NewDomainClassCreatorHelper. That link closes the dialog, activates the domain model graph
 * editor and adds a class asynchronously. The new class's id is then written into the edited
 * attribute or passed to a caller-supplied function.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.properties.IdRefsPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.operations.WebModelPostUpdateStrategy;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainClassContainer;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AddDomainClassAction;
import com.cyderex.ide.ui.actions.GoToUMLElementAction;
import com.cyderex.ide.ui.commands.AddDomainClassCommand;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.viewers.StaticEPElementsTreeContentProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Property item for an attribute whose value is a domain class id, offering go-to navigation and a
 * selection dialog that can optionally create a new class.
 */
public class DomainClassPropertyItem extends AbstractParametersPropertyItem {

	/**
	 * Callback through which the dialog's tree mode asks which classes a domain model or package
	 * contributes; selectDomainClass routes it to the overridable fillDomainClassList.
	 */
	private static interface IDomainClassListFiller {
		public void fillDomainClassList(IDomainClassContainer domainClassContainer, List<IMFElement> children);
	}
	
	/**
	 * Creates a new domain class from the dialog link and links its id either into the edited
	 * attribute, with undo and redo support, or to a post-creator function.
	 */
	private static class NewDomainClassCreatorHelper implements IdRefsPropertyItem.INewElementCreatorHelper {
		@Override
		public String getMessage() {
			// Form text markup: the anchor with an empty href is the hyperlink whose activation
			// calls execute.
			return "<a href=\"\">Create new Class</a>";
		}
		@Override
		public Image getImage() {
			return WebMLImages.DOMAIN_CLASS.get();
		}
		@Override
		public void execute(IMFElement model, IdRefsPropertyItem propertyItem) {
			IMFElement originalModel = model;
			// A model whose root has a file is taken to be open in an editor; for any other model
			// openProject is called, and the base version of that throws.
			if (MFPlugin.getDefault().getFile(model.getRootElement()) != null) {
				// we assume that the current entity selected is coming from editor
			}
			else {
				// otherwise we like to open the project first
				model = openProject();
			}
			
			IMFRootElement rootElement = MFUIPlugin.getActiveMultiEditor() != null
					? MFUIPlugin.getActiveMultiEditor().getInputModel() : null;
			// The active multi-editor must show the same project as the model. If it does not, or
			// no multi-editor is active, the project is opened.
			if (rootElement != model.getRootElement()) {
				model = openProject();
			}
			
			// An active graph editor is required here; checkState throws IllegalStateException
			// unless its multi-editor shows the same web project as the model.
			final MFGraphEditor graphEditor = MFUIPlugin.getActiveGraphEditor();
			MFMultiEditor multiEditor = graphEditor.getMultiEditor();
			rootElement = multiEditor.getInputModel();
			IWebProject webProject = (IWebProject) model.getRootElement();
			Preconditions.checkState(rootElement == webProject);

			// Switches to the graph editor of the domain model, located by its XPath, so the add
			// action runs against that editor.
			final MFGraphEditor domainModelGraphEditor = multiEditor.getGraphEditorByPath(webProject.getDomainModel().getXPath());
			multiEditor.setActiveEditor(domainModelGraphEditor);
			
			// Read once, outside the runnable, so the anonymous action below can capture it as a
			// final local.
			final Function<String, Object> postCreator = getPostCreator();

			// Posted with asyncExec, so it runs after the current UI event, such as the dialog
			// closing, has finished; any failure is logged, not rethrown.
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					try {
						AddDomainClassAction action = new AddDomainClassAction(domainModelGraphEditor) {
							// Records the attribute change made when the class is added, so
							// undoing or redoing the add command replays that change too.
							final RedoUndoOperations operations = new RedoUndoOperations();

							@Override
							protected SelectionCommand createSelectionCommand(Class<? extends SelectionCommand> commandClass) {
								// With a post-creator the default command is used and the new id
								// goes to the post-creator; without one, a custom command writes
								// the id into the attribute of originalModel, which is the element
								// before openProject may have replaced model.
								if (postCreator != null) {
									return super.createSelectionCommand(commandClass);
								} else {
									// This branch writes to the property item's attribute, so a
									// missing item fails fast with NullPointerException.
									Preconditions.checkNotNull(propertyItem);
									return new AddDomainClassCommand("webml") {
										@Override
										protected void notifyExecute(IDomainClass newDomainClass) {
											String attributeName = propertyItem.getAttributeName();
											// The new class's "@id" value becomes the attribute
											// value, and the change is recorded in operations for
											// undo and redo.
											String newValue = newDomainClass.valueOf("@id");
											Operations.changeAttributeValue(originalModel, attributeName, newValue, operations, getRootElement());
										}
										@Override
										protected void notifyRedo() {
											operations.executeRedoOperations();
										}
										@Override
										protected void notifyUndo() {
											operations.executeUndoOperations();
										}
									};
								}
							}

							protected void notifyCommandExecuted(SelectionCommand cmd) {
								// The cast assumes every executed command is an
								// AddDomainClassCommand; in the attribute-writing case the id was
								// already stored, so only the post-creator case uses it here.
								String newElementId = ((AddDomainClassCommand) cmd).getNewDomainClass().valueOf("@id");
								if (postCreator != null) {
									postCreator.apply(newElementId);
								}
							}
						};
						action.setSelection(new StructuredSelection(webProject.getDomainModel()));
						action.isEnabled();
						action.run();
					} catch (Throwable exception) {
						Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
					}
				}
			};
			Displays.getDisplay().asyncExec(runnable);
			
		}
		/**
		 * Hook for subclasses; the default null selects the attribute-writing command.
		 */
		protected Function<String, Object> getPostCreator() {
			return null;
		}
		/**
		 * Hook that must open and return the project; the base version throws, so the base helper
		 * works only for models already shown by the active multi-editor.
		 */
		protected IWebProject openProject() {
			throw new RuntimeException("Unexpected call");
		}
	}
	
	/**
	 * Information decoration image shown next to the System Model notice in the dialog.
	 */
	private static final Image INFO_OVR = FieldDecorationRegistry.
			getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION).getImage();

	
	/**
	 * When false, derived classes are filtered out: by DomainModelHelper.isDerived in the flat
	 * list and by hasDerivationQuery in the tree.
	 */
	private final boolean includeDerived;

	private final boolean isXsd;
	
	/**
	 * Shared helper with the throwing openProject, so link-based creation from the property view
	 * expects the element to be in the active multi-editor.
	 */
	public static final INewElementCreatorHelper NEW_LOCAL_DOMAIN_CLASS_HELPER = new NewDomainClassCreatorHelper();

	public DomainClassPropertyItem(String attrName, String labelText, boolean includeDerived, boolean removable, boolean isXsd, int externalEditorsCount) {
		super(attrName, labelText, removable, false, externalEditorsCount, IDomainClass.class);
		this.isXsd = isXsd;
		this.includeDerived = includeDerived;
	}
	
	public DomainClassPropertyItem(IClipboardAttributeDescriptor clipboardAttributeDescriptor, boolean includeDerived, boolean removable, boolean isXsd, int externalEditorsCount) {
		this(clipboardAttributeDescriptor.getAttributeName(), 
				clipboardAttributeDescriptor.getLabel(), includeDerived, 
				removable, isXsd, externalEditorsCount);
	}
	
	@Override
	protected GoToMFElementAction createAction(IWorkbenchPart part, IMFElement element) throws IllegalArgumentException, 
				SecurityException, InstantiationException, IllegalAccessException, 
				InvocationTargetException, NoSuchMethodException {
		return new GoToUMLElementAction(part, element, getAttributeName(), IDomainClass.class);
	}
	
	/**
	 * Collects every "Class" element by qualified name into a fresh list, and drops derived ones
	 * unless includeDerived is set; the multiple flag is not consulted.
	 */
	@Override
	protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		Set<IDomainClass> allEntities= ((IWebMLElement) elem).getElementsByQualifiedName("Class");
		List<IDomainClass> entityList;
		if (!this.includeDerived) {
			entityList = Lists.newArrayList();
			for (IDomainClass entity: allEntities) {
				if (!DomainModelHelper.isDerived(entity)) {
					entityList.add(entity); 
				}
			}
			return entityList;
		}
		else {
			entityList = Lists.newArrayList(allEntities);
			return entityList;
		}
	}

	/**
	 * No-op here; the dialog built in doSelectDomainClass has its own override that records the
	 * view mode.
	 */
	@SuppressWarnings("unused")
	protected void notifyIsShowAsTree(boolean isShowAsTree) {
		// do nothing
	}
	
	protected boolean enableChangeViewModeButton() {
		return true;
	}

	@Override
	protected void editLinkActivated(MFPropertySection propSection) {
		// A null result means the dialog was cancelled, the link was used, or the same class was
		// chosen again, so no change is sent to the section.
		IWebMLElement elem = (IWebMLElement) propSection.getSingleModel();
		String newIdRef = selectDomainClass(elem);
		if (newIdRef != null) {
			propSection.valueChanged(this.getAttributeName(), newIdRef, "Change " + getLabelText());
		}
	}

	/**
	 * Reads the current id, gathers the candidate classes and the project context, then delegates
	 * to the dialog; returns the new id, or null when nothing changed.
	 */
	public final String selectDomainClass(IWebMLElement elem) {
		if (elem == null)
			return null;
		// The attribute is read as an XPath-style "@" + name expression, giving the current id or
		// an empty value.
		String oldIdRef = elem.valueOf("@" + getAttributeName());
		@SuppressWarnings("unchecked")
		List<IDomainClass> availableElements = (List<IDomainClass>) getAvailableElements(elem, false);
		// The element's web project must be backed by a file, because its IProject is taken from
		// that file.
		IProject project = MFPlugin.getDefault().getFile(elem.getWebProject()).getProject();
		boolean includeSystemModel = WebModelPostUpdateStrategy.supportSystemModel(elem);
		// The anonymous filler calls back into this instance, so subclasses overriding
		// fillDomainClassList change what tree mode shows.
		return doSelectDomainClass(elem, project, includeDerived, this.isXsd, includeSystemModel, getTitleDialog(), getDescriptionDialog(), availableElements, oldIdRef, new IDomainClassListFiller() {
			
			@Override
			public void fillDomainClassList(IDomainClassContainer domainClassContainer, List<IMFElement> children) {
				DomainClassPropertyItem.this.fillDomainClassList(domainClassContainer, children);
			}
		}, NEW_LOCAL_DOMAIN_CLASS_HELPER, this);
	}

	private static final String doSelectDomainClass(
			IMFElement element, 
			IProject project,
			boolean includeDerived,
			boolean isXsd,
			boolean includeSystemModel,
			String title, 
			String description, 
			List<IDomainClass> availableElements, 
			String oldIdRef, 
			IDomainClassListFiller domainClassListFiller, 
			INewElementCreatorHelper createNewElementRunner,
			final DomainClassPropertyItem propertyItem) {
		// One-element array so the dialog's notifyIsShowAsTree and the content provider, both
		// anonymous classes, share a mutable view-mode flag; false, the initial value, means flat
		// list.
		final boolean[] isShowAsTreeHolder = new boolean[1];
		
		final IWebProject webProject = (IWebProject) element.getRootElement();
		final IDomainModel domainModel = webProject.getDomainModel();
		// The previously chosen class, resolved from its id; a null or empty id gives null.
		final IMFElement current = Strings.isNullOrEmpty(oldIdRef) ? null : webProject.getElementById(oldIdRef);
		StaticEPElementsTreeContentProvider contentProvider = new StaticEPElementsTreeContentProvider(true, true) {
			@Override
			protected IProject getProject(IWebProject webProject) {
				return project;
			}

			@Override
			protected List<? extends IMFElement> doComputeChildrenFor(IMFElement parent) {
				
				// Children from either mode then pass a common filter: the package with id
				// "History", System Model parts when they are not included, and, in XSD mode,
				// classes lacking a provider are skipped.
				List<? extends IMFElement> children = doComputeChildren(parent);
				if (children != null && !children.isEmpty()) {
					List<IMFElement> newChildren = Lists.newArrayList();
					for (IMFElement child: children) {
						if (child instanceof IPackage && ((IPackage) child).valueOf("@id").equals("History")
								||
								(!includeSystemModel && DomainModelHelper.isSystemModelPart(child, project))
								|| 
								isXsd 
								&& child instanceof IDomainClass 
								&& Strings.isNullOrEmpty(child.valueOf("@wrxsd:provider"))) {
							continue;
						}
						newChildren.add(child);
					}
					return newChildren;
				}
				// Null or empty child lists are returned unchanged.
				return children;
			}
			
			// Produces raw children; with no input it returns an empty list, and the chosen branch
			// depends on the shared view-mode flag.
			private final List<? extends IMFElement> doComputeChildren(Object parentElement) {
				if (getCurrentInput() == null) {
					return Collections.emptyList();
				} else if (!isShowAsTreeHolder[0]) {
					// Flat mode: the root's children are the precomputed availableElements and no
					// other node has children, so the list is one level deep.
					if (parentElement == getCurrentInput()) {// case navigate
						return availableElements;
					} else
						return Collections.emptyList();
				} else { // tree mode
					// Tree mode: the packages come first, then the classes supplied by the filler,
					// both for the root domain model and for each package.
					List<IMFElement> children = Lists.newArrayList();
					if (parentElement == getCurrentInput()) {
						children.addAll(domainModel.getPackageList());
						domainClassListFiller.fillDomainClassList(domainModel, children);
					} else if (parentElement instanceof IPackage) {
						children.addAll(((IPackage) parentElement).getPackageList());
						domainClassListFiller.fillDomainClassList((IPackage) parentElement, children);
					}
					// Removes classes that have a derivation query; for example, children [P, A,
					// D] where D is derived become [P, A].
					if (!includeDerived) {
						Iterator<IMFElement> i = children.iterator();
						while (i.hasNext()) {
							IMFElement child = i.next();
							if (child instanceof IDomainClass && 
									((IDomainClass) child).hasDerivationQuery()) {
								i.remove();
							}
						}
						return children;
					}
					else {
						return children;
						
					}
				}
			}
			
		};
		// Path from the root to the previous class, used to expand to and select it; a null path
		// becomes empty, so the dialog opens with no initial selection.
		List<IMFElement> initialSelectionPath = contentProvider.computePath(current);
		if (initialSelectionPath == null) {
			initialSelectionPath = Lists.newArrayList();
		}
		
		NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(
				Workbenches.getActiveShell(), title, description, 
				WebMLElementLabelProvider.INSTANCE, contentProvider, webProject,
				initialSelectionPath) { // Model, initial path
			
			private Label messageLabel2a;
			private Label messageLabel2b;

			@Override
			protected void createMessageLabel(Composite parent) {
				// With System Model support, a two-column panel replaces the standard message: the
				// description spans both columns, then an info icon and the notice text.
				if (!includeSystemModel) {
					super.createMessageLabel(parent);
				}
				else {
					Composite panel = new Composite(parent, SWT.NONE);
					GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).
					grab(true, false).hint(280, SWT.DEFAULT).applyTo(panel);
					GridLayoutFactory.swtDefaults().margins(0, 0).
					numColumns(2).applyTo(panel);
					
					Label label1 = DialogUtils.createLabel(panel, getDescription(), SWT.NONE);
					GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(2, 1).applyTo(label1);
					
					messageLabel2a = DialogUtils.createLabel(panel, "", SWT.NONE);
					messageLabel2a.setImage(INFO_OVR);
					
					messageLabel2b = DialogUtils.createLabel(panel, 
							"Only information about the current process\n" +
							"are available when querying the System Model    ", SWT.NONE);
				}
			}

			@Override
			protected void updateMessagePanel() {
				if (!includeSystemModel) {
					super.updateMessagePanel();
				} else {
					// The notice is shown only while the selected element is part of the System
					// Model; otherwise a 0 by 0 hint collapses both labels, and the shell is laid
					// out again to apply the change.
					IMFElement element = SelectionHelper.getModelElement(getViewer().getSelection(), true);
					if (DomainModelHelper.isSystemModelPart(element)) {
						GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.BEGINNING).indent(0, 3).applyTo(this.messageLabel2a);
						GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(this.messageLabel2b);
					}
					else {
						GridDataFactory.swtDefaults().hint(0, 0).applyTo(this.messageLabel2a);
						GridDataFactory.swtDefaults().hint(0, 0).applyTo(this.messageLabel2b);
					}
					Shell shell = getShell();
					shell.layout(true, true);
				}
			}

			@Override
			protected Composite createSelectionComponent(Composite parent) {
				Composite selComponent = super.createSelectionComponent(parent);
				// Without a creator helper, as in openSelectionDialog with creation disabled, no
				// create link is added.
				if (createNewElementRunner == null) {
					return selComponent;
				}
				// The toolkit lives as long as the form text and is disposed with it, or
				// immediately if building the link fails.
				final FormToolkit toolkit = new FormToolkit(parent.getDisplay());
				try {
					FormText formText = toolkit.createFormText(selComponent, true);
					formText.addDisposeListener(new DisposeListener() {
						public void widgetDisposed(DisposeEvent e) {
							toolkit.dispose();
						}
					});
					formText.setFont(parent.getFont());
					Image img = createNewElementRunner.getImage();
					// The "defaultImage" bullet key is referenced only when the helper has an
					// image, and it is registered under that key further down.
					formText.setText("<form>" + 
							"<li style=\"image\" " + (img != null ? "value=\"defaultImage\"" : "") + ">" + 
							createNewElementRunner.getMessage() + 
							"</li></form>", true, false);
					formText.marginHeight = 0;
					formText.marginWidth = 0;
					formText.setBackground(null);
					GridDataFactory.fillDefaults().grab(true, false).applyTo(formText);
					if (img != null) {
						formText.setImage("defaultImage", img);
					}
					formText.addHyperlinkListener(new HyperlinkAdapter() {
						@Override
						public void linkActivated(HyperlinkEvent e) {
							// With return code Window.CANCEL, open() below does not return OK
							// and this call returns null. The new class is created only after the
							// dialog has closed.
							try {
								// set return code of dialog
								setReturnCode(Window.CANCEL);
								// close dialog 
								close();
								// execute link operation on a new domain class
								createNewElementRunner.execute(element, propertyItem);
							} catch (Throwable exception) {
								Logs.logError(exception, null, MFUIPlugin.getDefault().getBundle());
							}
						}
					});
				} catch (Throwable exception) {
					Logs.logError(exception, null, MFUIPlugin.getDefault().getBundle());
					toolkit.dispose();
				}
				return selComponent;
			}
			
			protected void notifyIsShowAsTree(boolean isShowAsTree) {
				// Stores the mode chosen in the dialog where the content provider reads it.
				isShowAsTreeHolder[0] = isShowAsTree;
			}
			protected boolean enableChangeViewModeButton() {
				return true;
			}
		};
		// Builds the help context id from the simple class name plus "Dialog".
		selDialog.setHelpContextId("com.cyderex.ide.ui." + DomainClassPropertyItem.class.getSimpleName() + "Dialog");
		selDialog.setWidthChars(50);
		selDialog.setAutoExpandLevel(true);
		// OK is allowed only for a selection whose single element is a domain class, so packages
		// cannot be confirmed.
		selDialog.setSelectionValidation(new Predicate() {
			@Override
			public boolean evaluate(Object object) {
				if (object instanceof ISelection) {
					object = Selections.getSingleElement((ISelection) object);
				}
				return object instanceof IDomainClass;
			}
		});
		// A new id is returned only on OK with an element result whose "@id" differs from the old
		// one; for example, old "C1" and choosing C1 again gives null.
		if (selDialog.open() == Window.OK) {
			Object[] res = selDialog.getResult();
			if (res != null && res.length > 0 && res[0] instanceof IMFElement) {
				String newIdRef = ((IMFElement) res[0]).valueOf("@id");
				if (!Objects.equals(oldIdRef, newIdRef)) {
					return newIdRef;
				}
			}
		}
		return null;
	}

	/**
	 * Default filler used by selectDomainClass: adds every class directly held by the container.
	 */
	protected void fillDomainClassList(
			IDomainClassContainer domainClassContainer, List<IMFElement> children) {
		children.addAll(domainClassContainer.getDomainClassList());
	}

	/**
	 * Opens the class dialog for a project outside any property section; returns the newly chosen
	 * id or null, and with creation enabled hands a newly created id to postCreator.
	 */
	public static String openSelectionDialog(String attributeValue, IProject project, String descriptionDialog, final Function<String, Object> postCreator, boolean enableCreation) {
		// The model is loaded from, or created for, the project's "Model.wr" file, and all of its
		// classes are offered in flat mode.
		final IFile modelFile = project.getFile("Model.wr");
		final IWebProject webProject = (IWebProject) MFPlugin.getModelOrCreate(modelFile, "webml");
		Set<IDomainClass> allDomainClasses = webProject.getElementsByQualifiedName("Class");
		List<IDomainClass> availableElements = Lists.newArrayList(allDomainClasses);
		INewElementCreatorHelper newDomainClassCreatorHelper;
		if (enableCreation) {
			// Subclass that opens the project's multi-editor when needed and routes the new class
			// id to the caller's postCreator rather than into an attribute.
			newDomainClassCreatorHelper = new NewDomainClassCreatorHelper() {
				@Override
				protected IWebProject openProject() {
					MFMultiEditor multiEditor = MFMultiEditor.openMultiEditor(modelFile, WebProjectEditor.class.getName());
					IWebProject webProject = (IWebProject) multiEditor.getInputModel();
					// Activates the graph editor for the project root, located by its XPath,
					// before the helper verifies the active editors.
					multiEditor.setActiveEditor(multiEditor.getGraphEditorByPath(webProject.getXPath()));
					return webProject;
				}

				@Override
				protected Function<String, Object> getPostCreator() {
					return postCreator;
				}
			};
		} else {
			newDomainClassCreatorHelper = null;
		}
		// Derived classes are included, XSD filtering and System Model support are off, and no
		// property item is passed, so creation here relies on postCreator.
		return doSelectDomainClass(webProject, project, true, false, false, 
				"Class Selection", descriptionDialog, availableElements,
				attributeValue, new IDomainClassListFiller() {
					@Override
					public void fillDomainClassList(IDomainClassContainer domainClassContainer, List<IMFElement> children) {
						children.addAll(domainClassContainer.getDomainClassList());
					}
				}, newDomainClassCreatorHelper, null);
	}

}
