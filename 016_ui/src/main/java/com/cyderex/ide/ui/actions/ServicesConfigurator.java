/*
 * Builds and runs a modal dialog where the user picks, for each role, which data service methods
 * each domain class exposes, and returns the confirmed choices. buildContentRoot reads the
 * existing service classes into a two-level ClassConf tree: the root only holds children, and
 * there is one child per domain class. The generic properties dialog shows and edits that tree
 * through _Configurator. RoleChooserPart puts a role combo in the dialog header, and every cell
 * read, toggle and sort category uses the role currently shown there. On a role change the
 * sort-category cache is cleared before the viewer refreshes, and on OK the returned tree is
 * packed into a Result.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.dialogs.AbstractGenericPropertiesDialogConfigurator;
import com.cyderex.commons.mf.ui.dialogs.DefaultGenericPropertiesDialogContent;
import com.cyderex.commons.mf.ui.dialogs.GenericPropertiesDialog;
import com.cyderex.commons.mf.ui.dialogs.IGenericPropertiesDialogConfigurator;
import com.cyderex.commons.mf.ui.dialogs.IGenericPropertiesDialogContent;
import com.cyderex.commons.mf.ui.dialogs.IGenericPropertiesDialogContent.IItem;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.views.properties.tabbed.VirtualToolTipFactory;
import com.cyderex.ide.core.DataServiceMethodType;
import com.cyderex.ide.core.IDataServiceMethodType;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.IRoles;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.ide.model.IServiceRole;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

final class ServicesConfigurator {

	/**
	 * Chooses in createViewer between a plain tree viewer and the table viewer that carries the
	 * composite-key tooltip; the value is fixed when the class loads.
	 */
	private static final boolean RENDER_AS_TREE = "" //$NON-NLS-1$
			.equals("xxx") //$NON-NLS-1$
	;

	private ServicesConfigurator() {
	}

	/**
	 * @param dataServices
	 *            Input !=null
	 * 
	 * @return the new method chosen by role id, or {@code null} if the dialog
	 *         was not confirmed
	 * 
	 */
	public static Result run(IDataServices dataServices) {
		// Both the role list and the content root are read from dataServices, so it is checked
		// before either is built.
		Preconditions.checkNotNull(dataServices);
		// Created before the dialog because the dialog's header hook calls createControl on it,
		// and the combo made there must exist before any cell asks for the shown role id.
		final RoleChooserPart roleChooserPart = new RoleChooserPart(dataServices);
		final ClassConf root = Preconditions.checkNotNull(buildContentRoot(dataServices));
		// The configurator shares the role chooser, so cell values, edits and sort categories all
		// follow the selected role.
		final _Configurator configurator = new _Configurator(roleChooserPart);
		final GenericPropertiesDialog<ClassConf, _ColumnProperty> dialog = new GenericPropertiesDialog<ClassConf, _ColumnProperty>(
				Workbenches.getActiveShell(),
				configurator,
				new DefaultGenericPropertiesDialogContent(root
				)) {
			protected Composite createHeaderPanel(Composite parent) {
				return roleChooserPart.createControl(parent);
			}
		};
		dialog.setTitle("Configure Services"); //$NON-NLS-1$
		// The cached sort categories belong to the previous role, so they are dropped before the
		// refresh; the refresh also re-reads images, colours and cell values for the new role.
		roleChooserPart.addSelectionListener(new RoleChooserPart.ISelectionListener() {
			public void selectionChanged() {
				configurator.clearCategoryByDomainClassId();
				dialog.refreshViewer();
			}
		});
		MFEditorHelper.workaroundBug8205(dialog);
		// Cancelling returns null, and so does a confirmed dialog that hands back no result
		// content.
		if (dialog.open() != Window.OK) {
			return null;
		}
		final IGenericPropertiesDialogContent<ClassConf> resultContent = dialog.getResultContent();
		if (resultContent == null) {
			return null;
		}
		// Result is built from the root of the content the dialog returns.
		return new Result(resultContent.getRoot());
	}

	/**
	 * The dialog output.
	 * 
	 */
	public static final class Result {

		/**
		 * Output (not null).
		 */
		private final Map<String, ServiceClassInfo> fServiceClassInfoByDomainClassId;

		private Result(ClassConf root) {
			// Keeps only children with at least one chosen method. Because setMethod removes
			// emptied role entries, a class whose roles were all unchecked is left out. Example:
			// child X with {r1:[READ]} and child Y with {} give a map holding only X's id.
			Preconditions.checkArgument(root.isRoot());
			{
				final Map<String, ServiceClassInfo> map = Maps.newHashMap();
				for (IItem child : root.getChildren()) {
					final ClassConf classConf = (ClassConf) child;
					if (!classConf.getChosenMethodsByRoleId().isEmpty()) {
						map.put(classConf.fDomainClassId, new ServiceClassInfo(classConf));
					}
				}
				fServiceClassInfoByDomainClassId = Collections.unmodifiableMap(map);
			}
		}

		/**
		 * @return Output
		 */
		public Map<String, ServiceClassInfo> getServiceClassInfoByDomainClassId() {
			// The map cannot be changed, but each ServiceClassInfo reads its node's current
			// choices.
			return fServiceClassInfoByDomainClassId;
		}

		/**
		 * Information for a given domain class.
		 * 
		 */
		public static final class ServiceClassInfo {

			/**
			 * The node.
			 */
			private final ClassConf fClassConf;

			/**
			 * Constructor
			 * 
			 * @param classConf
			 */
			public ServiceClassInfo(ClassConf classConf) {
				// Wraps the node itself, so the getters below read its state when they are called.
				fClassConf = Preconditions.checkNotNull(classConf);
			}

			/**
			 * @return (not null)
			 */
			public final String getDomainClassId() {
				return fClassConf.fDomainClassId;
			}

			/**
			 * @return immutable (not null)
			 */
			public final Map<String, Collection<IDataServiceMethodType>> getChosenMethodsByRoleId() {
				// Read-only view over the node's own map; the per-role collections inside belong
				// to the node.
				return fClassConf.getChosenMethodsByRoleId();
			}
		}

	}

	/**
	 * Indexes service classes by their domain class, then adds one child for each domain class in
	 * the project's model, whether or not a service exists for it. A service class whose domain
	 * class cannot be resolved, or whose domain class was already seen, is logged and skipped, so
	 * the first service class for a domain class wins.
	 */
	private static ClassConf buildContentRoot(IDataServices dataServices) {
		final IWebProject rootElement = dataServices.getWebProject();
		// service by domain class
		final Map<IDomainClass, IServiceClass> serviceByDomainClass = Maps.newHashMap();
		for (final IServiceClass sClass : dataServices.getServiceClassList()) {
			final IDomainClass dClass = sClass.getDomainClass();
			if (dClass == null) {
				Logs.logError("Missing domain class. " + sClass.getDomainClassId(), //$NON-NLS-1$
						WRUIPlugin.getDefault().getBundle());
				continue;
			}
			if (serviceByDomainClass.containsKey(dClass)) {
				Logs.logError("Domain class " //$NON-NLS-1$
						+ sClass.getDomainClassId() + " already visited.", //$NON-NLS-1$
						WRUIPlugin.getDefault().getBundle());
				continue;
			}
			serviceByDomainClass.put(dClass, sClass);
		}
		final ClassConf root = new ClassConf(rootElement);
		// Every domain class is walked, so classes without a service still get a row with no
		// chosen methods.
		for (IDomainClass dClass : rootElement.getDomainModel().getAllDomainClasses()) {
			final boolean fAvailableClass;
			{
				// A class is available unless it has more than one key attribute, and the loop
				// stops at the second key. Example: key attributes id and code give a count of 2
				// and mark the class unavailable; one key or no key leaves it available.
				boolean availableClass = true;
				int keyAttributesCount = 0;
				for (IAttribute attribute : dClass.getAllAttributeList()) {
					if (attribute.isKey()) {
						if (++keyAttributesCount > 1) {
							availableClass = false;
							break;
						}
					}
				}
				fAvailableClass = availableClass;
			}
			final IServiceClass sClass = serviceByDomainClass.get(dClass);
			Map<String, Collection<IDataServiceMethodType>> chosenMethodsByRoleId = null;
			if (sClass != null) {
				// HashMultimap drops a method repeated under the same role, and a role listing no
				// methods gets no entry. The child constructor later copies each role's methods
				// into a set of its own.
				final Multimap<String, IDataServiceMethodType> map = HashMultimap.create();
				for (IServiceRole sRole : sClass.getServiceRoleList()) {
					final String roleId = sRole.getRoleId();
					for (IServiceMethod sMethod : sRole.getServiceMethodList()) {
						map.put(roleId, sMethod.getMethod());
					}
				}
				chosenMethodsByRoleId = Collections.unmodifiableMap(map.asMap());
			}
			// The element's @id becomes the item id and must be non-empty, which the child
			// constructor checks.
			root.addChild(
					dClass.valueOf("@id"), //$NON-NLS-1$
					chosenMethodsByRoleId,
					fAvailableClass);
		}
		return root;
	}

	/**
	 * Basic interface of dialog columns.
	 * 
	 */
	private abstract static class _ColumnProperty extends
			IGenericPropertiesDialogConfigurator.AbstractColumnProperty<ClassConf> {
		public _ColumnProperty(String id, String title, int preferredWidth) {
			super(id, title, preferredWidth);
		}
	}

	/**
	 * Tree node.
	 * <p>
	 * The root here is just a container for children.
	 * <p>
	 * Second level nodes are domain classes representation. These are not
	 * just containers. A non empty {@link #fChosenMethodsByRoleId} field
	 * locally defines the chosen methods.
	 * 
	 */
	static final class ClassConf extends IGenericPropertiesDialogContent.DefaultItem {

		/**
		 * The document.
		 */
		private final IMFRootElement fRootElement;

		/**
		 * Domain class identifier.
		 * <p>
		 * {@code null} for root.
		 */
		final String fDomainClassId;

		/**
		 * Modifiable map, not from
		 * {@link ImmutableMap#copyOf(java.util.Map)}!
		 * <p>
		 * Not empty on initial state only when it agrees with the document.
		 */
		private final Map<String, Collection<IDataServiceMethodType>> fChosenMethodsByRoleId = Maps
				.newHashMap();

		/**
		 * Static data.
		 */
		private final Boolean fAvailableClass;

		/**
		 * The constructor.
		 * 
		 * @param parent
		 *            not null
		 * @param rootElement
		 *            not null
		 * @param domainClassId
		 *            not null
		 * @param chosenMethodsByRoleId
		 * @param availableClass
		 */
		private ClassConf(IItem parent, IMFRootElement rootElement, String domainClassId,
				@Nullable Map<String, Collection<IDataServiceMethodType>> chosenMethodsByRoleId,
				Boolean availableClass) {
			// The domain class id doubles as the item id, and cloneLocalInfo later relies on the
			// two being equal.
			super(domainClassId, parent);
			fRootElement = Preconditions.checkNotNull(rootElement);
			fDomainClassId = domainClassId;
			Preconditions.checkArgument(!Strings.isNullOrEmpty(domainClassId));
			// Each role's methods are copied into a fresh HashSet, so this node never shares a
			// collection with the passed map. That map may be an unmodifiable multimap view, or
			// another node's map during cloning.
			if (chosenMethodsByRoleId != null && !chosenMethodsByRoleId.isEmpty()) {
				for (Map.Entry<String, Collection<IDataServiceMethodType>> entry : chosenMethodsByRoleId
						.entrySet()) {
					fChosenMethodsByRoleId.put(entry.getKey(),
							Sets.newHashSet(entry.getValue()));
				}
			}
			// A child must be attached to a parent; only the root constructor below allows none.
			Preconditions.checkArgument(getParent() != null);
			fAvailableClass = availableClass;
		}

		/**
		 * The unique root constructor.
		 * 
		 * @param rootElement
		 *            not null
		 */
		public ClassConf(IMFRootElement rootElement) {
			// The fixed item id marks the single root. The root has no domain class and no
			// availability, and its methods map stays empty.
			super("$ROOT$", null); //$NON-NLS-1$
			fRootElement = Preconditions.checkNotNull(rootElement);
			fDomainClassId = null;
			fAvailableClass = null;
			Preconditions.checkState(isRoot());
		}

		/**
		 * Sets/removes the given {@code method} for {@code roleId}.
		 * 
		 * @param method
		 *            Input, not null
		 * @param roleId
		 *            not null
		 * @param set
		 *            if true the method is added.
		 */
		private void setMethod(DataServiceMethodType method, String roleId, boolean set) {
			// Only children carry choices, and the base class may mark an item unmodifiable.
			Preconditions.checkState(!isRoot());
			Preconditions.checkState(!isUnmodifiable(), "Cannot change an unmodifiable item"); //$NON-NLS-1$
			Collection<IDataServiceMethodType> methods = fChosenMethodsByRoleId.get(roleId);
			if (set) {
				// add
				if (methods == null) {
					fChosenMethodsByRoleId.put(roleId, methods = Sets.newHashSet());
				}
				methods.add(method);
			} else {
				// remove
				if (methods != null) {
					methods.remove(method);
					// Dropping the emptied role key keeps the map free of empty collections. A
					// role unchecked back to nothing then compares equal to one never set.
					// Example: r1 {READ}, unset READ, leaves no r1 key.
					if (methods.isEmpty()) {
						fChosenMethodsByRoleId.remove(roleId);
					}
				}
			}
		}

		public boolean isNotAvailable() {
			// Only an explicit false counts, so the root's null availability reads as available.
			return Boolean.FALSE.equals(fAvailableClass);
		}

		/**
		 * @return Output (not null)
		 */
		public IDomainClass getDomainClass() {
			Preconditions.checkState(!isRoot());
			// Looks the class up in the document by id on each call and throws if the id no longer
			// resolves. canModify and the label columns therefore need the class to still exist.
			return Preconditions.checkNotNull((IDomainClass) fRootElement
					.getElementById(fDomainClassId));
		}

		/**
		 * @param roleId
		 * @return true if the method is chosen.
		 */
		private boolean hasMethod(DataServiceMethodType method, String roleId) {
			Preconditions.checkState(!isRoot());
			// Any role id is accepted; a role with no entry gives false.
			final Collection<IDataServiceMethodType> methods = fChosenMethodsByRoleId.get(roleId);
			if (methods != null && methods.contains(method)) {
				return true;
			}
			return false;
		}

		/**
		 * @param roleId
		 * @return true if any method is chosen for the role.
		 */
		final boolean hasAnyMethod(String roleId) {
			// Unlike hasMethod, this does not reject the root; the root's map is empty, so it
			// gives false there.
			final Collection<IDataServiceMethodType> methods = fChosenMethodsByRoleId.get(roleId);
			if (methods != null && !methods.isEmpty()) {
				return true;
			}
			return false;
		}

		/**
		 * @return Output, immutable.
		 */
		private final Map<String, Collection<IDataServiceMethodType>> getChosenMethodsByRoleId() {
			Preconditions.checkState(!isRoot());
			// The view is live: later setMethod calls show through it.
			return Collections.unmodifiableMap(fChosenMethodsByRoleId);
		}

		/**
		 * @param domainClassId
		 *            Input, not null
		 * @param chosenMethodsByRoleId
		 * @param availableClass
		 * @return The inserted node.
		 */
		private ClassConf addChild(String domainClassId,
				@Nullable Map<String, Collection<IDataServiceMethodType>> chosenMethodsByRoleId,
				boolean availableClass
		) {
			// The new node shares the root's document element, which cloneLocalInfo later requires
			// of every parent and child.
			return (ClassConf) addChild(new ClassConf(this, fRootElement, domainClassId,
					chosenMethodsByRoleId,
					availableClass));
		}

		// ----------------------------------------------------------

		@Override
		protected boolean compareLocalInfo(IGenericPropertiesDialogContent.DefaultItem other) {
			// Two items match when their domain class ids are equal (both null for roots) and
			// their choice maps are equal. HashMap and HashSet equality compare contents, so
			// insertion order does not matter. Availability is not compared.
			final ClassConf otherConf = (ClassConf) other;
			if (!Objects.equal(fDomainClassId, otherConf.fDomainClassId)) {
				return false;
			}
			if (!Objects.equal(fChosenMethodsByRoleId, otherConf.fChosenMethodsByRoleId)) {
				return false;
			}
			return true;
		}

		@Override
		protected IGenericPropertiesDialogContent.DefaultItem cloneLocalInfo(IItem newParent) {
			// With no new parent, only the root may be cloned. Otherwise the clone is a child of a
			// ClassConf from the same document, and the constructor copies every role set, so
			// edits to the clone leave this node unchanged.
			Preconditions.checkArgument(newParent == null || newParent instanceof ClassConf);
			if (newParent == null) {
				Preconditions.checkArgument(isRoot());
				return new ClassConf(fRootElement);
			}
			Preconditions.checkState(!isRoot());
			Preconditions.checkState(((ClassConf) newParent).fRootElement == this.fRootElement);
			Preconditions.checkState(fDomainClassId.equals(getItemId()));
			return new ClassConf(newParent, fRootElement, fDomainClassId,
					fChosenMethodsByRoleId,
					fAvailableClass
			);
		}

	}

	/**
	 * The role chooser part.
	 * <p>
	 * Non singleton.
	 * 
	 */
	static final class RoleChooserPart {

		/**
		 * Control panel.
		 */
		private Composite fControlPanel;

		/**
		 * Controls UI.
		 */
		private Combo fCombo;

		/**
		 * Not null.
		 */
		private final String[] fLabels;

		/**
		 * Index to role id.
		 * <p>
		 * Indexes must match {@link #fLabels}.
		 */
		private final Map<Integer, String> fRoleIdByIndex;

		/**
		 * Constructor
		 */
		private RoleChooserPart(IDataServices dataServices) {
			
			// Roles come from the project; without a roles element only the fixed first entry
			// exists. Sorting works on a copied list, so the project's own list keeps its order.
			final IRoles roles = dataServices.getWebProject().getRoles();
			final List<IRole> roleList;
			if (roles != null) {
				roleList = Lists.newArrayList(roles.getRoleList());
				Collections.sort(roleList, WebMLTreeChildrenComparator.INSTANCE);
			} else {
				roleList = Lists.newArrayList();
			}
			{
				final Map<Integer, String> map = Maps.newHashMap();
				{
					final List<String> roleNames = Lists.newArrayList();
					{
						// Index 0 always pairs the label Authenticated User with a fixed role id
						// entry, placed ahead of the sorted roles.
						map.put(0, ""); //$NON-NLS-1$
						roleNames.add("Authenticated User"); //$NON-NLS-1$
						for (IRole role : roleList) {
							final String label = WebMLElementLabelProvider.INSTANCE.getText(role);
							// A role whose label is already listed is logged and skipped with no
							// map entry. Because map.size() grows only together with roleNames,
							// the label at index i maps to the role id under key i. Example: roles
							// A, B, A give labels [Authenticated User, A, B] and keys 0, 1, 2.
							if (roleNames.contains(label)) {
								Logs.logError(
										"Role name " + label + " already used", //$NON-NLS-1$ //$NON-NLS-2$
										WRUIPlugin.getDefault().getBundle());
								continue;
							}
							roleNames.add(label);
							map.put(map.size(), role.valueOf("@id")); //$NON-NLS-1$
						}
					}
					fLabels = roleNames.toArray(new String[0]);
				}
				fRoleIdByIndex = Collections.unmodifiableMap(map);
			}
		}

		/**
		 * @return a role id in the dropped down list.
		 */
		public String getShownRoleId() {
			// Needs createControl to have run. The read-only combo starts at index 0, and this
			// check fails on no selection or on an index past the map.
			final int index = fCombo.getSelectionIndex();
			Preconditions.checkState(index >= 0 && fRoleIdByIndex.size() > index);
			return Preconditions.checkNotNull(fRoleIdByIndex.get(index));
		}

		/**
		 * @param parent
		 * @return (not null)
		 */
		public Composite createControl(Composite parent) {
			// The panel and combo are built only once; a second call fails rather than replacing
			// the combo that getShownRoleId reads.
			Preconditions.checkState(fControlPanel == null, "Control already created"); //$NON-NLS-1$
			fControlPanel = createControlPanel(parent);
			Preconditions.checkNotNull(fControlPanel);
			return fControlPanel;
		}

		/**
		 * @param parent
		 * @return Output (not null)
		 */
		private Composite createControlPanel(Composite parent) {
			Composite panel = new Composite(parent, SWT.NONE);
			panel.setFont(panel.getParent().getFont());
			GridLayoutFactory.swtDefaults()
					.numColumns(2)
					.spacing(6, 0)
					.margins(0, 0)
			.applyTo(panel);
			{
				final Label label = new Label(panel, SWT.NONE);
				label.setText("Role:"); //$NON-NLS-1$
				GridDataFactory.swtDefaults()
						.align(SWT.FILL, SWT.CENTER)
						.grab(false, false)
				.applyTo(label);
			}

			// Read-only, so only listed labels can be picked, and their indexes map to role ids;
			// selecting 0 means a role is shown before any user change.
			fCombo = new Combo(panel, SWT.READ_ONLY);
			fCombo.setItems(fLabels);
			fCombo.select(0);
			GridDataFactory.swtDefaults()
					.align(SWT.FILL, SWT.CENTER)
					.grab(true, false)
			.applyTo(fCombo);
			fCombo.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					notifySelectionChanged();
				}

				// A default selection is handled exactly like a normal selection.
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}
			});
			return panel;
		}

		// -------- selection listeners

		private final List<ISelectionListener> fSelectionListeners;
		{
			fSelectionListeners = Lists.newArrayList();
		}

		/**
		 * @param listener
		 */
		public final void addSelectionListener(ISelectionListener listener) {
			// Null and already registered listeners are ignored, so each listener runs once per
			// change.
			if (fSelectionListeners == null) {
				return;
			}
			if (listener == null) {
				return;
			}
			if (fSelectionListeners.contains(listener)) {
				return;
			}
			fSelectionListeners.add(listener);
		}

		/**
		 * @param listener
		 */
		public final void removeSelectionListener(ISelectionListener listener) {
			// Null and unregistered listeners are ignored.
			if (fSelectionListeners == null) {
				return;
			}
			if (listener == null) {
				return;
			}
			if (!fSelectionListeners.contains(listener)) {
				return;
			}
			fSelectionListeners.remove(listener);
		}

		final void notifySelectionChanged() {
			// Iterates over a copy, so a listener may add or remove listeners while being
			// notified. A throwing listener is logged and the remaining ones still run.
			for (ISelectionListener listener : Lists.newArrayList(fSelectionListeners)) {
				try {
					listener.selectionChanged();
				} catch (Throwable exception) {
					Logs.logError(exception,
							exception.getLocalizedMessage(),
							WRUIPlugin.getDefault().getBundle());
				}
			}
		}

		// ----------------------------------------------------------

		/**
		 * The role selection listener.
		 * 
		 */
		public interface ISelectionListener {

			/**
			 * Convenient to do {@link GenericPropertiesDialog#refreshViewer()}.
			 * {@link IColorProvider#getBackgroundColor(Object)},
			 * {@link IColorProvider#getForegroundColor(Object)} and
			 * {@link ICellModifier#getValue(Object, String)} are not duplicated
			 * here but must be triggered with the refresh.
			 */
			void selectionChanged();

		}

	}

	/**
	 * Configurator
	 * 
	 */
	static final class _Configurator extends
			AbstractGenericPropertiesDialogConfigurator<ClassConf, _ColumnProperty> {

		/**
		 * The Controls UI.
		 */
		final RoleChooserPart fRoleChooserPart;

		/**
		 * Category by domain class id.
		 * <p>
		 * Cache.
		 */
		final Map<String, Integer> categoryByDomainClassId = Maps.newHashMap();

		public _Configurator(RoleChooserPart roleChooserPart) {
			fRoleChooserPart = Preconditions.checkNotNull(roleChooserPart);
		}

		/**
		 * Clears the category cache.
		 */
		public void clearCategoryByDomainClassId() {
			// Must run whenever the shown role changes, since each cached category was computed
			// for a single role.
			categoryByDomainClassId.clear();
		}

		// ----------------------------------------------------------

		@Override
		public ColumnViewer createViewer(Composite parent) {
			// Both branches build a multi-select, full-row viewer with scroll bars and a border;
			// only the table branch gets tooltips.
			if (RENDER_AS_TREE) {
				final TreeViewer treeViewer = new TreeViewer(parent,
						SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
				return treeViewer;
			} else {
				final TableViewer tableViewer = new TableViewer(parent,
						SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
				final Table table = tableViewer.getTable();
				// Rows of classes with a composite key get a tooltip explaining why their cells
				// cannot be checked; other rows get none.
				new VirtualToolTipFactory(new VirtualToolTipFactory.ToolTipProvider() {
					@Override
					public String getToolTip(Object subject, Point pt) {
						final TableItem tableItem = (TableItem) subject;
						if (tableItem == null || pt == null) {
							return null;
						}
						final Object data = tableItem.getData();
						if (data instanceof ClassConf) {
							if (((ClassConf) data).isNotAvailable()) {
								return "It is not possible to expose a class with a composite key." //$NON-NLS-1$
								;
							}
						}
						return null;
					}

					@Override
					public Object getSubject(final Control ctrl, Point pt) {
						// Only the y of the converted point is kept and x is set to 0, so hovering
						// over any column finds the row's item through its first column.
						final Table table = (Table) ctrl;
						pt = table.toControl(0, pt.y);
						pt.x = 0;
						return table.getItem(pt);
					}

					@Override
					public Point getShellLocation(Point pt, Object subject) {
						// The tooltip shell opens 18 pixels below the given point.
						return new Point(pt.x, pt.y + 18);
					}
				})
						.stopOnMove(true)
						.apply(table);
				return tableViewer;
			}
		}

		// ----------------------------------------------------------

		@Override
		public boolean canModify(ClassConf item, _ColumnProperty property) {
			// The class column is never editable. Unavailable classes allow no edits, derived
			// classes allow only the READ column, and every other class allows all method columns.
			if (property instanceof DomainColumnProperty) {
				return false;
			}
			final MethodColumnProperty methodColumnProperty = (MethodColumnProperty) property;
			if (item.isNotAvailable()) {
				return false;
			}
			if (item.getDomainClass().isDerived()) {
				if (methodColumnProperty.getMethod() == DataServiceMethodType.READ) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		}

		@Override
		public Object getValueToModify(ClassConf item, _ColumnProperty property) {
			// Returns a Boolean for the checkbox editor, read for the role shown at this moment.
			final String roleId = fRoleChooserPart.getShownRoleId();
			final MethodColumnProperty methodColumnProperty = (MethodColumnProperty) property;
			return item.hasMethod(methodColumnProperty.getMethod(), roleId);
		}

		@Override
		public boolean modify(ClassConf item, _ColumnProperty property, Object value) {
			final String roleId = fRoleChooserPart.getShownRoleId();
			final MethodColumnProperty methodColumnProperty = (MethodColumnProperty) property;
			// The passed value is ignored: the current choice is read and flipped, so each edit
			// toggles it. The category cache is not cleared here, so the row keeps its sort group
			// until the role changes.
			final boolean wasChosen = item.hasMethod(methodColumnProperty.getMethod(), roleId);
			item.setMethod(methodColumnProperty.getMethod(), roleId, !wasChosen);
			return true;
		}

		@Override
		protected _ColumnProperty[] computeColumnProperties() {
			// The domain class column comes first, then one checkbox column for each
			// DataServiceMethodType value in declaration order. Each method column gets the role
			// chooser so it can draw its check.
			final ImmutableList.Builder<_ColumnProperty> builder = ImmutableList.builder();
			{
				builder.add(new DomainColumnProperty());
				for (final DataServiceMethodType m : DataServiceMethodType.values()) {
					builder.add(new MethodColumnProperty(m, fRoleChooserPart));
				}
			}
			return builder.build().toArray(new _ColumnProperty[0]);
		}

		/**
		 * @return the sorting criteria.
		 */
		public ViewerComparator getComparator() {
			return new ViewerComparator() {
				@Override
				public int category(Object element) {
					// Category 0 holds classes with any method for the shown role and 1 holds the
					// rest. ViewerComparator orders by category first, so configured classes come
					// first. Each class's category is computed once and cached until
					// clearCategoryByDomainClassId.
					final ClassConf item = (ClassConf) element;
					Integer c = categoryByDomainClassId.get(item.fDomainClassId);
					if (c == null) {
						final String roleId = fRoleChooserPart.getShownRoleId();
						if (item.hasAnyMethod(roleId)) {
							c = 0;
						} else {
							c = 1;
						}
						categoryByDomainClassId.put(item.fDomainClassId, c);
					}
					return c;
				}
			};
		}

		@Override
		public Color getForegroundColor(Object element) {
			final ClassConf item = (ClassConf) element;
			// Unavailable classes are drawn in gray; other rows use the base colour.
			if (item.isNotAvailable()) {
				return ColorConstants.gray;
			}
			return super.getForegroundColor(element);
		}
	}

	/**
	 * Domain Class Column Property.
	 * 
	 */
	private static final class DomainColumnProperty extends _ColumnProperty {

		public DomainColumnProperty() {
			// The column id is this class's name and the title is the generic label for domain
			// classes; the preferred width is 200.
			super(DomainColumnProperty.class.getName(),
					WebMLElementLabelProvider.getGenericText(IDomainClass.class),
					200
			);
		}

		public CellEditor createEditor(ColumnViewer viewer) {
			// No editor, matching canModify, which never allows this column.
			return null;
		}

		public String getText(ClassConf item, boolean canModify) {
			// Text and icon come from the label provider for the class resolved by id.
			final IDomainClass dClass = item.getDomainClass();
			return WebMLElementLabelProvider.INSTANCE.getText(dClass);
		}

		public Image getImage(ClassConf item, boolean canModify) {
			final IDomainClass dClass = item.getDomainClass();
			return WebMLElementLabelProvider.INSTANCE.getImage(dClass);
		}
	}

	/**
	 * Method column property.
	 * 
	 */
	private static final class MethodColumnProperty extends _ColumnProperty {

		/**
		 * Not null.
		 */
		private final DataServiceMethodType fMethod;

		/**
		 * Not null
		 */
		private final RoleChooserPart fRoleChooserPart;

		/**
		 * Constructor
		 * 
		 * @param method
		 *            Not null
		 * @param roleChooserPart
		 *            Not null
		 */
		public MethodColumnProperty(DataServiceMethodType method,
				RoleChooserPart roleChooserPart) {
			// The column id is the method code and the title is its name; the width is 70 because
			// the cell shows only a check image.
			super(method.getCode(),
					method.getName(),
					70
			);
			fMethod = Preconditions.checkNotNull(method);
			fRoleChooserPart = Preconditions.checkNotNull(roleChooserPart);
		}

		public DataServiceMethodType getMethod() {
			return fMethod;
		}

		public CellEditor createEditor(ColumnViewer viewer) {
			// A centered checkbox editor whose starting value comes from getValueToModify.
			return new CheckboxCellEditor(
					(Composite) viewer.getControl(),
					SWT.CENTER);
		}

		public String getText(ClassConf item, boolean canModify) {
			// No text, so the cell shows only the image below.
			return null;
		}

		public Image getImage(ClassConf item, boolean canModify) {
			// When canModify is false, a blank image replaces the checkbox.
			if (!canModify) {
				return MFImages.BLANK.get();
			}
			// Otherwise the check reflects the choice for the role shown in the combo, so a role
			// change needs a viewer refresh to redraw it.
			final String roleId = fRoleChooserPart.getShownRoleId();
			final boolean checked = item.hasMethod(getMethod(), roleId);
			return checked ? MFImages.CHECKBOX_TRUE.get()
					: MFImages.CHECKBOX_FALSE.get();
		}
	}

}
