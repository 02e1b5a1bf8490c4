/*
 * Lets the user choose, for each role, which data service methods a service class grants, using a
 * table dialog, and returns those choices. buildContentRoot turns the class's service roles, the
 * authenticated-user entry and the project's remaining roles into a root RoleConf with one child
 * row per role. run hands that tree to a GenericPropertiesDialog driven by _Configurator, which
 * defines the columns and toggles methods on the RoleConf rows. On OK, Result keeps only the roles
 * left with at least one method. RoleConf copies and compares itself through DefaultItem hooks,
 * and a copied role row must keep its role id equal to its item id.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.dialogs.AbstractGenericPropertiesDialogConfigurator;
import com.cyderex.commons.mf.ui.dialogs.DefaultGenericPropertiesDialogContent;
import com.cyderex.commons.mf.ui.dialogs.GenericPropertiesDialog;
import com.cyderex.commons.mf.ui.dialogs.IGenericPropertiesDialogConfigurator.AbstractColumnProperty;
import com.cyderex.commons.mf.ui.dialogs.IGenericPropertiesDialogContent;
import com.cyderex.commons.mf.ui.dialogs.IGenericPropertiesDialogContent.DefaultItem;
import com.cyderex.commons.mf.ui.dialogs.IGenericPropertiesDialogContent.IItem;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.ide.core.DataServiceMethodType;
import com.cyderex.ide.core.IDataServiceMethodType;
import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.IRoles;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.ide.model.IServiceRole;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

final class PermissionsConfigurator {

	/**
	 * Role id for the entry with no role element: service roles with an empty role id are mapped
	 * to it, and buildContentRoot adds a row for it in every case.
	 */
	public static final String AUTH_ROLE_ID = "$Auth.User$";

	private abstract static class _ColumnProperty extends AbstractColumnProperty<RoleConf> {

		public _ColumnProperty(final String id, final String title, final int preferredWidth) {
			super(id, title, preferredWidth);
		}

	}

	/**
	 * Read-only outcome of the dialog: one RoleInfo per top-level role row that has at least one
	 * chosen method.
	 */
	public static final class Result {

		private final Collection<RoleInfo> fRoleInfos;

		private Result(final RoleConf root) {
			// Only the tree root has the role rows as children, so any other item is rejected.
			Preconditions.checkArgument(root.isRoot());

			final Set<RoleInfo> set = Sets.newHashSet();
			for (final IItem child : root.getChildren()) {
				final RoleConf roleConf = (RoleConf) child;
				if (!roleConf.getChosenMethods().isEmpty()) {
					set.add(new RoleInfo(roleConf));
				}
			}
			this.fRoleInfos = Collections.unmodifiableSet(set);
		}

		/**
		 * Returns the unmodifiable collection built in the constructor; roles with no chosen
		 * method are absent.
		 */
		public Collection<RoleInfo> getServiceClassInfoByDomainClassId() {
			return this.fRoleInfos;
		}

		/**
		 * Wraps a RoleConf; getChosenMethods returns a read-only view of that row's set, not a
		 * copy.
		 */
		public static final class RoleInfo {

			private final RoleConf fRoleConf;

			public RoleInfo(final RoleConf domainClassConf) {
				this.fRoleConf = Preconditions.checkNotNull(domainClassConf);
			}

			public final String getRoleId() {
				return this.fRoleConf.fRoleId;
			}

			public final Collection<IDataServiceMethodType> getChosenMethods() {
				return this.fRoleConf.getChosenMethods();
			}

		}

	}

	/**
	 * Configures the dialog: it builds the table viewer and columns, decides which cells are
	 * editable, applies checkbox edits to RoleConf rows and sorts rows by category.
	 */
	final static class _Configurator extends
			AbstractGenericPropertiesDialogConfigurator<RoleConf, _ColumnProperty> {

		/**
		 * When true the table shows only the READ method column.
		 */
		private final boolean fHasDerivationQuery;

		/**
		 * Comparator categories keyed by role id; an entry is never recomputed until
		 * clearCategoryByRoleId empties the map.
		 */
		final Map<String, Integer> categoryByRoleId = Maps.newHashMap();

		public _Configurator(final boolean hasDerivationQuery) {
			this.fHasDerivationQuery = hasDerivationQuery;
		}

		public void clearCategoryByRoleId() {
			this.categoryByRoleId.clear();
		}

		@Override
		public ColumnViewer createViewer(final Composite parent) {
			return new TableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI | SWT.H_SCROLL
					| SWT.V_SCROLL);
		}

		@Override
		protected _ColumnProperty[] computeColumnProperties() {
			final ImmutableList.Builder<_ColumnProperty> builder = ImmutableList.builder();
			// Example: without a derivation query the columns are Role (200) followed by one
			// 70-wide column per DataServiceMethodType constant in declaration order; with one
			// there are just Role (300) and READ (100).
			if (!this.fHasDerivationQuery) {
				builder.add(new RoleColumnProperty(200));
				for (final DataServiceMethodType m : DataServiceMethodType.values()) {
					builder.add(new MethodColumnProperty(m, 70));
				}
			} else {
				builder.add(new RoleColumnProperty(300));
				builder.add(new MethodColumnProperty(DataServiceMethodType.READ, 100));
			}
			return builder.build().toArray(new _ColumnProperty[0]);
		}

		@Override
		public boolean canModify(final RoleConf item, final _ColumnProperty property) {
			// The role column is display-only; every other column is a MethodColumnProperty.
			if (property instanceof RoleColumnProperty) {
				return false;
			}

			final MethodColumnProperty methodColumnProperty = (MethodColumnProperty) property;
			// In derivation-query mode no other method column is ever created, so any other column
			// means the columns and this flag disagree.
			if (this.fHasDerivationQuery) {
				Preconditions.checkState(
						methodColumnProperty.getMethod() == DataServiceMethodType.READ);
			}
			return true;
		}

		@Override
		public Object getValueToModify(final RoleConf item, final _ColumnProperty property) {
			final MethodColumnProperty methodColumnProperty = (MethodColumnProperty) property;
			// The checkbox editor receives the row's current Boolean state for this method.
			return item.hasMethod(methodColumnProperty.getMethod());
		}

		@Override
		public boolean modify(final RoleConf item, final _ColumnProperty property,
				final Object value) {
			final MethodColumnProperty methodColumnProperty = (MethodColumnProperty) property;
			// The edited value is ignored: the method is flipped from its current state, so each
			// committed edit toggles it once.
			final boolean b = item.hasMethod(methodColumnProperty.getMethod());
			item.setMethod(methodColumnProperty.getMethod(), !b);
			return true;
		}

		@Override
		public ViewerComparator getComparator() {
			// Sorts rows into four groups, with rows that have methods before rows without, and
			// within each pair an empty role id first. Example: a row with READ chosen gets 1 and
			// a row with nothing chosen gets 3. Because the result is cached by role id, toggling
			// a checkbox does not move a row while its entry stays in the map.
			final ViewerComparator comparator = new ViewerComparator() {
				@Override
				public int category(final Object element) {
					final RoleConf item = (RoleConf) element;
					// categories are computed once per role and cached
					Integer c = _Configurator.this.categoryByRoleId.get(item.fRoleId);
					if (c == null) {
						if (item.hasAnyMethod()) {
							// Role rows always have a non-empty id (RoleConf checks this), so 0
							// and 2 apply only to an item with a null or empty id, such as the
							// root.
							if (Strings.isNullOrEmpty(item.fRoleId)) {
								c = Integer.valueOf(0);
							} else {
								c = Integer.valueOf(1);
							}
						} else {
							if (Strings.isNullOrEmpty(item.fRoleId)) {
								c = Integer.valueOf(2);
							} else {
								c = Integer.valueOf(3);
							}
						}
						_Configurator.this.categoryByRoleId.put(item.fRoleId, c);
					}
					return c;
				}
			};
			return comparator;
		}

	}

	/**
	 * One dialog row. It is either the root (id "$ROOT$", no parent, null role id) or a role row
	 * whose item id is its role id and which holds the set of chosen methods.
	 */
	static final class RoleConf extends DefaultItem {

		/**
		 * Model root that resolves role ids to IRole elements; child rows receive their parent's
		 * instance, and copies must keep it.
		 */
		private final IMFRootElement fRootElement;

		final String fRoleId;

		/**
		 * Mutable set of chosen methods; adding a method that is already present changes nothing.
		 */
		private final Collection<IDataServiceMethodType> fChosenMethods = Sets.newHashSet();

		public RoleConf(final IMFRootElement rootElement) {
			super("$ROOT$", null);
			this.fRootElement = Preconditions.checkNotNull(rootElement);
			this.fRoleId = null;
			Preconditions.checkState(isRoot());
		}

		private RoleConf(final IItem parent, final IMFRootElement rootElement, final String roleId,
				@Nullable final Collection<IDataServiceMethodType> chosenMethods) {
			super(roleId, parent);
			this.fRootElement = Preconditions.checkNotNull(rootElement);
			this.fRoleId = roleId;
			Preconditions.checkArgument(!Strings.isNullOrEmpty(roleId));
			// The given collection is copied, so later changes to it do not affect this row.
			if (chosenMethods != null && !chosenMethods.isEmpty()) {
				this.fChosenMethods.addAll(chosenMethods);
			}
			// Role rows must hang under a parent; only the public constructor creates a root.
			Preconditions.checkArgument(getParent() != null);
		}

		private void setMethod(final DataServiceMethodType method, final boolean set) {
			Preconditions.checkState(!isRoot());
			// Rows marked unmodifiable refuse edits with IllegalStateException.
			Preconditions.checkState(!isUnmodifiable(), "Cannot change an unmodifiable item");
			if (set) {
				this.fChosenMethods.add(method);
			} else {
				this.fChosenMethods.remove(method);
			}
		}

		@Nullable
		public IRole getRole() {
			Preconditions.checkState(!isRoot());
			// Returns null when the model has no element with this id, and the role column then
			// shows the authenticated-user label. The cast assumes that any element found is an
			// IRole.
			return (IRole) this.fRootElement.getElementById(this.fRoleId);
		}

		private boolean hasMethod(final DataServiceMethodType method) {
			Preconditions.checkState(!isRoot());
			return this.fChosenMethods.contains(method);
		}

		/**
		 * Unlike hasMethod this accepts the root, which answers false because setMethod never adds
		 * methods to it.
		 */
		final boolean hasAnyMethod() {
			return !this.fChosenMethods.isEmpty();
		}

		private final Collection<IDataServiceMethodType> getChosenMethods() {
			Preconditions.checkState(!isRoot());
			// Read-only view backed by the live set, so later toggles show through it.
			return Collections.unmodifiableCollection(this.fChosenMethods);
		}

		private RoleConf addChild(final String roleId,
				@Nullable final Collection<IDataServiceMethodType> chosenMethods) {
			// Creates the child with this row's root element and passes it to
			// DefaultItem.addChild; the cast assumes that call returns a RoleConf.
			return (PermissionsConfigurator.RoleConf) addChild(
					new RoleConf(this, this.fRootElement, roleId, chosenMethods));
		}

		@Override
		protected boolean compareLocalInfo(final DefaultItem other) {
			final RoleConf other2 = (RoleConf) other;
			// Two rows match when their role ids and chosen-method sets are both equal; parent and
			// children are left to DefaultItem.
			if (!Objects.equal(this.fRoleId, other2.fRoleId)) {
				return false;
			}
			if (!Objects.equal(this.fChosenMethods, other2.fChosenMethods)) {
				return false;
			}
			return true;
		}

		@Override
		protected DefaultItem cloneLocalInfo(final IItem newParent) {
			// A null parent is allowed only when copying the root. A role row is copied only under
			// a RoleConf of the same model, and the copy gets its own method set.
			Preconditions.checkArgument(newParent == null || newParent instanceof RoleConf);
			if (newParent == null) {
				Preconditions.checkArgument(isRoot());
				return new RoleConf(this.fRootElement);
			} else {
				Preconditions.checkState(!isRoot());
				Preconditions.checkState(((RoleConf) newParent).fRootElement == this.fRootElement);
				Preconditions.checkState(this.fRoleId.equals(getItemId()));
				return new RoleConf(newParent, this.fRootElement, this.fRoleId,
						this.fChosenMethods);
			}
		}
	}

	/**
	 * First column: role name and icon, not editable.
	 */
	private static final class RoleColumnProperty extends _ColumnProperty {

		public RoleColumnProperty(final int preferredWidth) {
			super(RoleColumnProperty.class.getName(),
					WebMLElementLabelProvider.getGenericText(IRole.class), preferredWidth);
		}

		@Override
		public CellEditor createEditor(final ColumnViewer viewer) {
			// No cell editor, which matches canModify returning false for this column.
			return null;
		}

		@Override
		public String getText(final RoleConf item, final boolean canModify) {
			final IRole role = item.getRole();
			// A row whose id resolves to no role element is shown with a fixed label and the
			// generic role image.
			if (role == null) {
				return "Authenticated User";
			}
			return WebMLElementLabelProvider.INSTANCE.getText(role);
		}

		@Override
		public Image getImage(final RoleConf item, final boolean canModify) {
			final IRole role = item.getRole();
			if (role == null) {
				return WebMLImages.ROLE.get();
			}
			return WebMLElementLabelProvider.INSTANCE.getImage(role);
		}

	}

	/**
	 * One checkbox column per data service method; the column id is the method code and the title
	 * is its name.
	 */
	private static final class MethodColumnProperty extends _ColumnProperty {

		private final DataServiceMethodType fMethod;

		public MethodColumnProperty(final DataServiceMethodType method, final int preferredWidth) {
			super(method.getCode(), method.getName(), preferredWidth);
			this.fMethod = Preconditions.checkNotNull(method);
		}

		public DataServiceMethodType getMethod() {
			return this.fMethod;
		}

		@Override
		public CellEditor createEditor(final ColumnViewer viewer) {
			return new CheckboxCellEditor((Composite) viewer.getControl(), SWT.CENTER);
		}

		@Override
		public String getText(final RoleConf item, final boolean canModify) {
			// The cell shows only an image, no text.
			return null;
		}

		@Override
		public Image getImage(final RoleConf item, final boolean canModify) {
			// Cells the dialog treats as read-only show a blank image instead of a checkbox.
			if (!canModify) {
				return MFImages.BLANK.get();
			}
			final boolean checked = item.hasMethod(getMethod());
			return checked ? MFImages.CHECKBOX_TRUE.get() : MFImages.CHECKBOX_FALSE.get();
		}

	}

	private PermissionsConfigurator() {
	}

	/**
	 * Opens the dialog modally. It returns null if the user cancels or the dialog yields no
	 * content, and otherwise returns the roles that end up with methods.
	 */
	public static Result run(final IServiceClass sClass) {
		Preconditions.checkNotNull(sClass);

		final RoleConf root = Preconditions
				.checkNotNull(buildContentRoot(sClass));

		// The domain class's derivation-query flag decides between all method columns and READ
		// only.
		final _Configurator configurator = new _Configurator(sClass.getDomainClass()
				.hasDerivationQuery());
		final GenericPropertiesDialog<RoleConf, _ColumnProperty> dialog = new GenericPropertiesDialog<RoleConf, _ColumnProperty>(
				Workbenches.getActiveShell(), configurator,
				new DefaultGenericPropertiesDialogContent<RoleConf>(root)) {
			
			// The dialog is given no header panel.
			@Override
			protected Composite createHeaderPanel(final Composite parent) {
				return null;
			}
		};
		dialog.setTitle("Configure Service");
		MFEditorHelper.workaroundBug8205(dialog);
		if (dialog.open() != IDialogConstants.OK_ID) {
			return null;
		}
		final IGenericPropertiesDialogContent<RoleConf> resultContent = dialog.getResultContent();
		if (resultContent == null) {
			return null;
		}
		return new Result(resultContent.getRoot());
	}

	/**
	 * Builds the root and its role rows. Example: service roles with ids "a", "" and "a" give a
	 * row "a" with its methods, an AUTH_ROLE_ID row for the empty id, and a logged error for the
	 * repeated "a". Project roles not yet seen then get rows with no methods.
	 */
	private static RoleConf buildContentRoot(final IServiceClass sClass) {
		final IWebProject rootElement = sClass.getWebProject();
		final RoleConf root = new RoleConf(rootElement);
		final Set<String> roleIds = Sets.newHashSet();
		for (final IServiceRole sRole : sClass.getServiceRoleList()) {
			final String roleId = Strings2.defaultIfEmpty(sRole.getRoleId(), AUTH_ROLE_ID);
			if (roleIds.contains(roleId)) {
				Logs.logError("Role " + roleId + " already visited.",
						WRUIPlugin.getDefault().getBundle());
				continue;
			}
			roleIds.add(roleId);

			// A named service role whose role element cannot be resolved gets no row, but its id
			// stays in roleIds, so the project-role loop below does not add it either.
			if (!AUTH_ROLE_ID.equals(roleId)) {
				if (sRole.getRole() == null) {
					continue;
				}
			}

			final Collection<IDataServiceMethodType> chosenMethods = Sets.newHashSet();
			// Service methods that have no method type are skipped.
			for (final IServiceMethod sMethod : sRole.getServiceMethodList()) {
				final IDataServiceMethodType m = sMethod.getMethod();
				if (m != null) {
					chosenMethods.add(m);
				}
			}

			root.addChild(roleId, chosenMethods);
		}

		// Guarantees an authenticated-user row even when no service role used it.
		if (!roleIds.contains(AUTH_ROLE_ID)) {
			root.addChild(AUTH_ROLE_ID, null);
			roleIds.add(AUTH_ROLE_ID);
		}

		final IRoles roles = rootElement.getRoles();
		if (roles != null) {
			for (final IRole role : roles.getRoleList()) {
				// Project roles take their id from the @id attribute; ids already present are
				// skipped, so each id yields at most one row.
				final String roleId = role.valueOf("@id");
				if (roleIds.contains(roleId)) {
					continue;
				}
				roleIds.add(roleId);

				root.addChild(roleId, null);
			}
		}

		return root;
	}

}
