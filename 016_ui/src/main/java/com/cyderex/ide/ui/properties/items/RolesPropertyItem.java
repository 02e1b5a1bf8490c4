/*
 * Property item for an id-ref attribute holding one role id or several space-separated role ids
 * from the element's web project, plus support for creating a role from the selection dialog.
 * NewRoleCreatorHelper makes sure the project's editor is active, then schedules an AddRoleAction
 * on the display thread against the project graph editor. With no post-creator, the new role's id
 * is written into the attribute through operations that replay on redo and reverse on undo of the
 * add. With a post-creator, the default command runs and the new id is handed to the post-creator.
 * openMultipleCheckedListSelectionDialog opens the same role picker for a project without any
 * property sheet.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.properties.IdRefsPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IProtectedElement;
import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.IRoles;
import com.cyderex.ide.model.IRolesReference;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AddRoleAction;
import com.cyderex.ide.ui.commands.AddRoleCommand;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Image;

/**
 * Creates a PropertyItem for WebML IDREF type attribute containing Roles.
 * 
 * 
 */
public class RolesPropertyItem extends WebMLIdRefPropertyItem {

	/**
	 * Shared stateless helper that the full constructor installs as the new-element runner of
	 * every instance.
	 */
	public static final IdRefsPropertyItem.INewElementCreatorHelper NEW_ROLE_CREATOR_HELPER = new NewRoleCreatorHelper();

	public static class NewRoleCreatorHelper implements
			IdRefsPropertyItem.INewElementCreatorHelper {
		public String getMessage() {
			// Link markup whose text the dialog shows as a clickable entry.
			return "<a href=\"\">Create new Role</a>";
		}

		public final Image getImage() {
			return WebMLImages.ROLE.get();
		}

		public void execute(final IMFElement model0,
				final IdRefsPropertyItem propertyItem) {
			IMFElement model = model0;
			// A root element not backed by a file needs openProject to supply an editable project.
			if (MFPlugin.getDefault().getFile(model.getRootElement()) == null) {
				model = openProject();
			}
			IMFRootElement rootElement = MFUIPlugin.getActiveMultiEditor() != null
					? MFUIPlugin.getActiveMultiEditor().getInputModel() : null;
			// When the active multi-editor is not editing this model's root, openProject is asked
			// for the project instead.
			if (rootElement != model.getRootElement()) {
				model = openProject();
			}
			MFGraphEditor graphEditor = MFUIPlugin.getActiveGraphEditor();
			MFMultiEditor multiEditor = graphEditor.getMultiEditor();
			rootElement = multiEditor.getInputModel();
			IWebProject webProject = (IWebProject) model.getRootElement();
			// After any switch, the active editor must be showing this model's project; otherwise
			// IllegalStateException is thrown.
			Preconditions.checkState(rootElement == webProject);

			final MFGraphEditor webProjectGraphEditor = multiEditor
					.getGraphEditorByPath(webProject.getXPath());
			// Activates the project-level diagram so the role is added there and not in a nested
			// editor.
			multiEditor.setActiveEditor(webProjectGraphEditor);
			// Read once, before scheduling, so the deferred runnable uses this value.
			final Function<Pair<String, Boolean>, Object> postCreator = getPostCreator();
			Runnable runnable = new Runnable() {
				public void run() {
					try {
						AddRoleAction action = new AddRoleAction(
								webProjectGraphEditor) {
							// Holds the attribute change made when the role is added, so redo and
							// undo of the add can replay or reverse it.
							final RedoUndoOperations operations = new RedoUndoOperations();

							protected SelectionCommand createSelectionCommand(
									Class<? extends SelectionCommand> commandClass) {
								// With a post-creator, the default command runs and this attribute
								// is left untouched.
								if (postCreator != null) {
									return super.createSelectionCommand(commandClass);
								}
								return new AddRoleCommand("webml") {
									@Override
									protected void notifyExecute(IRole newRole) {
										// Writes the new role's id into model0's attribute and
										// records the change in operations.
										NewRoleCreatorHelper.this.notifyExecute(newRole, model0, operations, propertyItem, getRootElement());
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

							protected void notifyCommandExecuted(
									SelectionCommand cmd) {
								// The new role's id is read after the command has executed, then
								// handed to the post-creator together with true.
								String newRoleId = ((AddRoleCommand) cmd).getNewRole().valueOf("@id");
								if (postCreator != null) {
									postCreator.apply(new Pair<String, Boolean>(newRoleId, true));
								}
							}
						};
						IRoles roles = webProject.getRoles();
						Preconditions.checkNotNull(roles);
						// Selects the project's Roles container, where the new role is added.
						action.setSelection(new StructuredSelection(roles));
						// The enablement check is evaluated for the new selection before run, and
						// its result does not gate the run.
						action.isEnabled();
						action.run();
					} catch (Throwable exception) {
						Logs.logError(exception, WRUIPlugin.getDefault()
								.getBundle());
					}
				}
			};
			// Runs later on the display thread, after execute has returned.
			Displays.getDisplay().asyncExec(runnable);
		}

		protected void notifyExecute(IRole newRole, final IMFElement model0,
				RedoUndoOperations operations, IdRefsPropertyItem propertyItem,
				IMFRootElement rootElement) {
			String attributeName = propertyItem.getAttributeName();
			String oldValue = model0.valueOf('@' + attributeName);
			String newIdRef = newRole.valueOf("@id");
			String newValue;
			// Assumes propertyItem is a RolesPropertyItem; e.g. multiple with old value "r1 r2"
			// and new id "r3" gives "r1 r2 r3", while single mode or an empty old value gives just
			// "r3".
			if (((RolesPropertyItem) propertyItem).multiple && !Strings.isNullOrEmpty(oldValue)) {
				newValue = oldValue + ' ' + newIdRef;
			} else {
				newValue = newIdRef;
			}
			Operations.changeAttributeValue(model0, attributeName, newValue, operations, rootElement);
		}

		/**
		 * Returning null selects the custom AddRoleCommand that updates the attribute.
		 */
		protected Function<Pair<String, Boolean>, Object> getPostCreator() {
			return null;
		}

		protected IWebProject openProject() {
			// The base helper refuses; execute calls this only when the model has no file or is
			// not in the active editor, so a subclass must override it for those cases.
			throw new RuntimeException("Unexpected call");
		}
	}

	/**
	 * Controls dialog multi-selection and whether a newly created role is appended to the existing
	 * ids or replaces them.
	 */
	private final boolean multiple;

	/**
	 * Creates a PropertyItem for WebML IDREF type attribute containing Roles.
	 * 
	 * @param externalEditorsCount
	 *            the number of external editors to be supported.
	 */
	public RolesPropertyItem(int externalEditorsCount) {
		// Defaults to the shared roles attribute and label, allowing several roles and showing no
		// clear link.
		this(AbstractWebMLElementClipboardHandler.ROLES_PROPERTY.getAttributeName(),
				AbstractWebMLElementClipboardHandler.ROLES_PROPERTY.getLabel(), true, false, externalEditorsCount);
	}

	/**
	 * Creates a PropertyItem for WebML IDREF type attribute containing Roles.
	 * 
	 * @param attName
	 *            the attribute name.
	 * @param labelText
	 *            the text to be shown before the text control.
	 * @param multiple
	 *            whether more than one role can be selected.
	 * @param hasClearButton
	 *            whether a clear link is shown.
	 * @param externalEditorsCount
	 *            the number of external editors to be supported.
	 */
	public RolesPropertyItem(String attName, String labelText,
			boolean multiple, boolean hasClearButton, int externalEditorsCount) {
		super(attName,
				labelText,
				"Choose the " + (multiple ? "Roles" : "Role") + ":",
				hasClearButton, externalEditorsCount);
		Preconditions.checkArgument(externalEditorsCount >= 1);
		this.multiple = multiple;
		// Every instance offers "Create new Role" in its selection dialog.
		setCreateNewElementRunner(NEW_ROLE_CREATOR_HELPER);
	}

	protected String getHelpContextId() {
		return "com.cyderex.ide.ui.RolesSelectionDialog";
	}

	protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		return doGetAvailableElements(elem, multiple);
	}

	protected static List<?> doGetAvailableElements(IMFElement elem, boolean multiple) {
		IRoles roles = ((IWebMLElement) elem).getWebProject()
				.getRoles();
		// A project without a Roles element yields an empty list rather than null.
		return roles != null ? roles.getRoleList() : Collections.emptyList();
	}

	protected String getTextWhenEmpty(final MFPropertySection propSection) {
		IMFElement rolesRefElement = propSection.getSingleModel();
		// An element that can be protected but currently is not shows no placeholder.
		if (rolesRefElement instanceof IProtectedElement && !((IProtectedElement) rolesRefElement).isProtected()) {
			return null;
		}
		
		// When no roles are defined at all, the empty field reads "Authenticated User".
		if (doGetAvailableElements(rolesRefElement, false).isEmpty()) {
			return "Authenticated User";
		}

		return null;
	}

	@Override
	public boolean enableDialogMultiSelection(IMFElement elem) {
		return multiple;
	}

	/**
	 * Roles keep the order in which the project lists them.
	 */
	protected boolean enableSorting() {
		return false;
	}

	static public boolean computeEnabled(IRolesReference rolesRefElement) {
		// Only an IProtectedElement that is not protected is disabled; any other element is
		// enabled.
		if (rolesRefElement instanceof IProtectedElement && !((IProtectedElement) rolesRefElement).isProtected()) {
			return false;
		}
		return true;
	}

	public static String openMultipleCheckedListSelectionDialog(
			String attrValue, IProject project, String messageDialog, final Function<Pair<String, Boolean>, Object> postCreator) {
		// The project model lives in "Model.wr" at the project root and is loaded, or created, as
		// a "webml" model.
		final IFile modelFile = project.getFile("Model.wr");
		IWebProject webProject = (IWebProject) MFPlugin.getModelOrCreate(modelFile, "webml");
		IRoles roles = webProject.getRoles();
		List<IMFElement> allAvailableRoles = Lists.newArrayList();
		if (roles != null) {
			allAvailableRoles.addAll(roles.getRoleList());
		}
		List<IMFElement> checkedElements = Lists.newArrayList();
		List<String> oldCheckedIds = Lists.newArrayList();
		Map<String, IMFElement> allElementsById = Maps.newHashMap();
		for (IMFElement r : allAvailableRoles) {
			allElementsById.put(r.valueOf("@id"), r);
		}
		// Every space-separated id is kept as an old id, but removing it from the map checks a
		// duplicate only once; e.g. "a b a" gives old ids [a, b, a] and checked roles [a, b]. An
		// unknown id stays in the old ids without being checked, and an empty attrValue gives one
		// empty id that matches no role.
		for (String id : Splitter.on(' ').split(attrValue)) {
			oldCheckedIds.add(id);
			IMFElement param = allElementsById.remove(id);
			if (param != null) {
				checkedElements.add(param);
			}
		}
		IdRefsPropertyItem.IdRefsDialogInput idRefDialogInput = new IdRefsPropertyItem.IdRefsDialogInput(
				allAvailableRoles, checkedElements, oldCheckedIds);
		// The helper subclass opens the project's editor on demand and passes postCreator on, so a
		// created role's id reaches the caller.
		return openCheckedListSelectionDialog(webProject, idRefDialogInput,
				false, new NewRoleCreatorHelper() {
					@Override
					protected IWebProject openProject() {
						// Opens the model file in the web project editor and activates its
						// project-level graph editor, which is the state execute checks for.
						MFMultiEditor multiEditor = MFMultiEditor
								.openMultiEditor(modelFile,
										WebProjectEditor.class.getName());

						IWebProject webProject = (IWebProject) multiEditor
								.getInputModel();
						multiEditor
								.setActiveEditor(multiEditor
										.getGraphEditorByPath(webProject
												.getXPath()));

						return webProject;
					}
					
					@Override
					protected Function<Pair<String, Boolean>, Object> getPostCreator() {
						return postCreator;
					}
				}, null,
				"Roles Selection", messageDialog, WebMLElementLabelProvider.INSTANCE, null);
	}
}
