/*
 * Edits and validates an attribute that holds the id of a database element, and offers a jump to
 * the referenced database. The validator, the jump enable check, the jump action and the displayed
 * text all read the attribute through getCurrentDBIdRef. Candidates come from the domain model's
 * database list, which is filtered in enterprise mode for domain classes and associations. In
 * projects with the checked nature, editing falls back to the inherited dialog. Otherwise a tree
 * dialog lists the databases and offers a link that closes the dialog and runs an add-database
 * action, whose command writes the new id into the attribute and restores the old id when the
 * database is removed.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AddDatabaseAction;
import com.cyderex.ide.ui.actions.GoToDatabaseAction;
import com.cyderex.ide.ui.commands.AddDatabaseCommand;
import com.cyderex.ide.ui.viewers.StaticEPElementsTreeContentProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.Predicate;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DatabasePropertyItem extends WebMLIdRefPropertyItem {
	/**
	 * Returns null for a valid value and a message otherwise. A non-string value, a null model or
	 * an empty id all count as valid, so an unset attribute shows no error. A non-empty id is
	 * valid only if the model resolves it to an IDatabase; an id that resolves to a domain class,
	 * for example, yields "Database not found".
	 */
	private static final IPropertyValidator VALIDATOR = new IPropertyValidator() {
		@Override
		public String validate(List<IMFElement> models, IMFElement model,
				Object commonValue) {
			if (commonValue instanceof String && model != null) {
				String idRef = (String) commonValue;
				if (Strings.isNullOrEmpty(idRef)) {
					return null;
				} else {
					return model.getElementById(idRef) instanceof IDatabase ? null
							: "Database not found";
				}
			}
			return null;
		}
	};

	/**
	 * Built once when the class loads; the disabled variant for the jump button is derived from it
	 * in the constructor.
	 */
	private static final Image JUMP_IMG = WebMLElementLabelProvider.INSTANCE
			.getGenericImage(IDatabase.class);

	public DatabasePropertyItem(String attrName, String labelText,
			int externalEditorsCount) {
		super(attrName, labelText, "Choose a database:", 2, externalEditorsCount, //$NON-NLS-1$
				"Go to " + labelText, JUMP_IMG, MFImages.getDisabled(JUMP_IMG)); //$NON-NLS-1$
		setPropertyValidator(VALIDATOR);
	}

	/**
	 * Enabled only when the attribute is non-empty and the validator accepts it, i.e. the id
	 * resolves to an IDatabase; an empty or dangling id disables the jump.
	 */
	protected final boolean computeJumpEnableState(List<IMFElement> models,
			IMFElement model, IMFElement commonParent, Object data) {
		String idRef = getCurrentDBIdRef(model);
		if (Strings.isNullOrEmpty(idRef)
				|| VALIDATOR.validate(models, model, idRef) != null) {
			return false;
		}
		return true;
	}

	protected GoToMFElementAction createAction(IWorkbenchPart part,
			IMFElement element) throws IllegalArgumentException,
			SecurityException, InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		// Overrides the action's lookup so it reads the same attribute as this item, which keeps
		// the jump target in line with the value the property shows.
		return new GoToDatabaseAction(part, element,
				getAttributeName()) {
			@Override
			protected String getCurrentDBIdRef(IMFElement model) {
				return DatabasePropertyItem.this.getCurrentDBIdRef(model);
			}
		};
	}

	@Override
	protected String computeIdRefsAsText(IMFElement model) {
		String oldIdRef = getCurrentDBIdRef(model);
		// A null model passes a null root, so the label provider has no element to resolve the id
		// against.
		return WebMLElementLabelProvider.getIdRefsValueAsText(model == null ? null : model.getRootElement(), oldIdRef, null);
	}

	/**
	 * Returns null for a null model; otherwise returns the raw value of the attribute named by
	 * getAttributeName, read through an "@" attribute expression.
	 */
	public String getCurrentDBIdRef(IMFElement model) {
		if (model == null) {
			return null;
		}
		return model.valueOf("@" + getAttributeName());
	}

	@Override
	protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		List<IDatabase> dbs = ((IWebMLElement)elem).getWebProject().getDomainModel()
				.getDatabaseList();
		// With enterprise support on, domain classes and associations may not reference databases
		// that belong to another project, so those are removed through the iterator from the list
		// returned by getDatabaseList.
		if(EnterpriseCore.isEnabled() && (elem instanceof IDomainClass || elem instanceof IAssociation)) {
			Iterator<IDatabase> iter = dbs.iterator();
			while(iter.hasNext()) {
				IDatabase db = iter.next();
				if(EnterpriseCore.belongsToOtherProject(db)) {
					iter.remove();
				}
			}
			return dbs;
		}
		return dbs;
	}

	@Override
	protected void editLinkActivated(final MFPropertySection propSection) {
		final IWebMLElement elem = (IWebMLElement) propSection.getSingleModel();
		// Editing works on a single model; when none is available, nothing happens.
		if(elem == null) return;
		IProject project = MFPlugin.getDefault().getFile(elem.getRootElement()).getProject();
		// Projects with this nature use the inherited selection dialog instead of the database
		// tree built below.
		if(ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature")) { //$NON-NLS-1$
			super.editLinkActivated(propSection);
			return;
		}
		final List<IDatabase> databases = (List<IDatabase>) getAvailableElements(elem, false);
		// Normalised to an empty string so the later equals calls and the checkState in the add
		// command never receive null.
		final String oldIdRef = Strings.nullToEmpty(getCurrentDBIdRef(elem));
		IMFElement currentDatabase = Strings.isNullOrEmpty(oldIdRef) ? null
				: elem.getElementById(oldIdRef);
		// Two-level tree: the children of the dialog input are the candidate databases, each
		// database is a leaf, and any other parent is rejected with a RuntimeException.
		StaticEPElementsTreeContentProvider contentProvider = new StaticEPElementsTreeContentProvider(
				true, true) {
			@Override
			protected List<? extends IMFElement> doComputeChildrenFor(
					IMFElement parent) {
				if (getCurrentInput() == parent) {
					return databases;
				} else if (databases.contains(parent)) {
					return Lists.newArrayList();
				} else {
					throw new RuntimeException("Invalid parent element " //$NON-NLS-1$
							+ parent);
				}
			}
		};
		// currentDatabase is null when the attribute is empty; if no path is computed, the dialog
		// opens with an empty initial path.
		List<IMFElement> initialSelectionPath = contentProvider
				.computePath(currentDatabase);
		if (initialSelectionPath == null) {
			initialSelectionPath = Lists.newArrayList();
		}

		final NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(
				Workbenches.getActiveShell(), getTitleDialog(),
				getDescriptionDialog(),
				WebMLElementLabelProvider.INSTANCE, contentProvider,
				elem.getRootElement(), initialSelectionPath) {
			@Override
			protected Composite createSelectionComponent(Composite parent) {
				Composite comp = super.createSelectionComponent(parent);
				appendNewDefinitionComposite(comp);
				return comp;
			}

			private void appendNewDefinitionComposite(Composite parent) {
				// The toolkit lives as long as the link: it is disposed when the FormText is
				// disposed, or at once if building the link fails.
				FormToolkit toolkit = new FormToolkit(parent.getDisplay());
				try {
					final FormText formText = toolkit.createFormText(parent,
							true);
					formText.addDisposeListener(new DisposeListener() {
						public void widgetDisposed(DisposeEvent e) {
							toolkit.dispose();
						}
					});
					formText.setFont(parent.getFont());
					formText
							.setText(
									"<form><li style=\"image\" value=\"defaultImage\"><a href=\"\">Create new Database</a></li></form>", //$NON-NLS-1$
									true, false);
					formText.marginHeight = 2;
					formText.marginWidth = 0;
					formText.setBackground(null);
					GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
							.grab(true, false).span(1, 1).applyTo(formText);
					formText.setImage("defaultImage", WebMLImages.DB.get());
					// Captured here because inside the listener below, this refers to the adapter
					// and not to the dialog.
					final NavigateTreeSelectionDialog navigateTreeSelectionDialog = this;
					formText.addHyperlinkListener(new HyperlinkAdapter() {
						@Override
						public void linkActivated(HyperlinkEvent e) {
							try {
								// Assumes the active editor is an MFMultiEditor; otherwise the
								// cast throws and the catch below logs the error.
								MFGraphEditor graphEditor = ((MFMultiEditor) Workbenches
										.getActiveEditor())
										.getActiveGraphEditor();
								AddDatabaseAction action = new AddDatabaseAction(
										graphEditor) {
									@Override
									protected AddDatabaseCommand createCommand(
											IDomainModel domainModel) {
										AddDatabaseCommand cmd = new AddDatabaseCommand(
												domainModel) {
											String newIdRef = null;

											@Override
											protected void newDBAdded(
													IDatabase newDb) {
												// The new id is taken only on the first call and
												// then reused, so later calls set the same database
												// again. It must differ from the old reference, or
												// checkState throws IllegalStateException.
												if (newIdRef == null) {
													newIdRef = newDb
															.valueOf("@id");
													Preconditions
															.checkState(!oldIdRef
																	.equals(newIdRef));
												}
												setAttribute(elem,
														DatabasePropertyItem.this.getAttributeName(),
														newIdRef);
											}

											@Override
											protected void newDBRemoved(
													IDatabase newDb) {
												// Puts back the old reference, which is the empty
												// string when the attribute was unset.
												setAttribute(elem,
														DatabasePropertyItem.this.getAttributeName(),
														oldIdRef);
											}
										};
										cmd.setLabel("Change "
												+ DatabasePropertyItem.this.getLabelText());
										return cmd;
									}
								};
								// The action works on its selection, so it is pointed at the
								// project's domain model, which receives the new database.
								action.setSelection(new StructuredSelection(
										elem.getWebProject().getDomainModel()));
								// The dialog is closed before the action runs, so the attribute is
								// set by the command above and not through the dialog result.
								navigateTreeSelectionDialog.close();
								action.run();
							} catch (Throwable exception) {
								Logs.logError(exception, null, WRUIPlugin
										.getDefault().getBundle());
							}
						}
					});
				} catch (Throwable exception) {
					Logs.logError(exception, null, WRUIPlugin.getDefault()
							.getBundle());
					toolkit.dispose();
				}
			}
		};
		selDialog.setHelpContextId("com.cyderex.ide.ui."
				+ getClass().getSimpleName() + "Dialog"); //$NON-NLS-1$ //$NON-NLS-2$
		selDialog.setWidthChars(50);
		selDialog.setAutoExpandLevel(true);
		// OK is allowed only for a single IDatabase. Selections are unwrapped to their single
		// element first, so selecting the root yields false.
		selDialog.setSelectionValidation(new Predicate() {
			@Override
			public boolean evaluate(Object object) {
				if (object instanceof ISelection) {
					object = Selections.getSingleElement((ISelection) object);
				}
				return object instanceof IDatabase;
			}
		});
		selDialog.setHelpContextId("com.cyderex.ide.ui."
				+ getClass().getSimpleName() + "Dialog"); //$NON-NLS-1$ //$NON-NLS-2$
		if (selDialog.open() == Window.OK) {
			Object[] res = selDialog.getResult();
			// Example: with db1 stored, picking db2 fires a change labelled "Change " plus the
			// label text, while picking db1 again fires nothing.
			if (res != null && (res.length > 0) && res[0] instanceof IMFElement) {
				String newIdRef = ((IMFElement) res[0]).valueOf("@id");
				if (!oldIdRef.equals(newIdRef)
						|| Strings.isNullOrEmpty(elem
								.valueOf("@"
										+ getAttributeName()))) {
					propSection.valueChanged(getAttributeName(), newIdRef,
							("Change " + getLabelText()));
				}
			}
		}
	}
}
