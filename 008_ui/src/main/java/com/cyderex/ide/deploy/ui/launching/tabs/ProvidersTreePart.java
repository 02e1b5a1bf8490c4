/*
 * Builds and shows a single-selection tree of deployment providers for one project, grouped under
 * category folders, with listeners told about the provider list and the selected provider. select
 * builds a fresh root for the project's nature: an enterprise root holds one project node per
 * project and subproject, while a web project root is itself the project node. Categories are
 * added only where the project's nature id is listed for that category, and they are filled from
 * the tab's properties provider. Containers freeze once their children are read, so the whole tree
 * is built before it becomes the viewer input. Icons fall back to an error image when the
 * validator rejects an element or anything below it.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.deploy.core.CustomServerInfo;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.ui.explorer.views.WRExplorerComparator;
import com.cyderex.ide.ui.explorer.views.WRExplorerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

final class ProvidersTreePart {
	/**
	 * Each category lists the nature ids of the projects that may show it; the declaration order
	 * also fixes the order of category folders, because ElementComparator compares these enum
	 * values.
	 */
	private static enum CategoryType {
		COOKIE_STORAGE_PROVIDER("Cookie Storage", "com.cyderex.ide.wrprojectnature", "com.cyderex.ide.EnterpriseNature",
				"com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature"), //
		DATABASE("Databases", "com.cyderex.ide.wrprojectnature", "com.cyderex.ide.DataModelNature", "com.cyderex.ide.WebModelNature",
				"com.cyderex.ide.ModuleNature", "com.cyderex.ide.DataServiceNature", "com.cyderex.bpm.businessmodelingnature"), //
		SMTP_SERVER("SMTP Servers", "com.cyderex.ide.wrprojectnature", "com.cyderex.ide.EnterpriseNature",
				"com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature", "com.cyderex.ide.DataServiceNature",
				"com.cyderex.bpm.businessmodelingnature"), //
		WEB_SERVICE("Web Services", "com.cyderex.ide.wrprojectnature", "com.cyderex.ide.EnterpriseNature",
				"com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature", "com.cyderex.ide.DataServiceNature",
				"com.cyderex.bpm.businessmodelingnature"), //
		XSD_PROVIDER("XSD", "com.cyderex.ide.wrprojectnature", "com.cyderex.ide.EnterpriseNature",
				"com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature", "com.cyderex.ide.DataServiceNature",
				"com.cyderex.bpm.businessmodelingnature"), //
		XSD_RESOURCE("XSD Resources", "com.cyderex.ide.wrprojectnature", "com.cyderex.ide.EnterpriseNature",
				"com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature", "com.cyderex.ide.DataServiceNature",
				"com.cyderex.bpm.businessmodelingnature"), //
		/**
		 * This is the only category that includes the mobile nature, so a project with that nature
		 * gets only the Other folder.
		 */
		OTHER_PROVIDER("Other", "com.cyderex.ide.wrprojectnature", "com.cyderex.ide.EnterpriseNature",
				"com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature", "com.cyderex.ide.DataServiceNature", "com.cyderex.ide.MobileNature",
				"com.cyderex.bpm.businessmodelingnature"); //
		/**
		 * Shown as the folder label, because Category passes it as the element name.
		 */
		public final String name;
		private final Set<String> availableNatureIds;

		/**
		 * With no varargs the array is empty rather than null; the null guard only matters for an
		 * explicit null, which gives an empty set. The set is wrapped unmodifiable so the shared
		 * enum constants cannot be changed.
		 */
		private CategoryType(String name, String... natureIds) {
			this.name = name;
			Set<String> set = Sets.newHashSet();
			if (natureIds != null) {
				for (String natureId : natureIds) {
					set.add(natureId);
				}
			}
			this.availableNatureIds = Collections.unmodifiableSet(set);
		}
	}

	/**
	 * Orders siblings by simple class name, then by enum order for categories (providers are
	 * categories too, so they tie there), then by the explorer's project category for project
	 * nodes, and last by label ignoring case. For example, two databases named "b" and "A" under
	 * one folder sort as "A", "b".
	 */
	private static final class ElementComparator implements Comparator<IElement> {
		public static final Comparator<IElement> INSTANCE = new ElementComparator();

		@Override
		public int compare(IElement o1, IElement o2) {
			int classTest = o1.getClass().getSimpleName().compareTo(o2.getClass().getSimpleName());
			if (classTest != 0) {
				return classTest;
			}
			// Reaching this point means both elements share a simple class name, so with this
			// file's classes o2 has the same kind as o1 and the casts hold.
			if (o1 instanceof ICategory) {
				ICategory cat1 = (ICategory) o1;
				ICategory cat2 = (ICategory) o2;
				int test = cat1.getCategoryType().compareTo(cat2.getCategoryType());
				if (test != 0) {
					return test;
				}
			}
			if (o1 instanceof IEPProject) {
				IEPProject epPrj1 = (IEPProject) o1;
				IEPProject epPrj2 = (IEPProject) o2;
				IProject prj1 = epPrj1.getProject();
				IProject prj2 = epPrj2.getProject();
				int cat1 = WRExplorerComparator.computeCategory(prj1);
				int cat2 = WRExplorerComparator.computeCategory(prj2);
				if (cat1 != cat2) {
					return (cat1 - cat2);
				}
			}
			return LABEL_PROVIDER.getText(o1).compareToIgnoreCase(LABEL_PROVIDER.getText(o2));
		}
	}

	/**
	 * The ids of these built-in types are matched by string in the shared label provider to pick
	 * icons; custom "Other" types are made per type string and have no built-in icon.
	 */
	static final IProviderType COOKIE_STORAGE_PROVIDER = new DefaultProviderType("$_COOKIE_STORAGE_PROVIDER_$", //$NON-NLS-1$
			CategoryType.COOKIE_STORAGE_PROVIDER);
	static final IProviderType DATABASE_TYPE = new DefaultProviderType("$_DATABASE_$", //$NON-NLS-1$
			CategoryType.DATABASE);
	static final IProviderType SMTP_SERVER = new DefaultProviderType("$_SMTP_SERVER_$", //$NON-NLS-1$
			CategoryType.SMTP_SERVER);
	static final IProviderType WEB_SERVICE = new DefaultProviderType("$_WEB_SERVICE_$", //$NON-NLS-1$
			CategoryType.WEB_SERVICE);
	static final IProviderType XSD_PROVIDER = new DefaultProviderType("$_XSD_PROVIDER_$", //$NON-NLS-1$
			CategoryType.XSD_PROVIDER);
	static final IProviderType XSD_RESOURCE = new DefaultProviderType("$_XSD_RESOURCE_$", //$NON-NLS-1$
			CategoryType.XSD_RESOURCE);
	/**
	 * Text is the element name. Providers get an icon by their type id, and unknown (custom) ids
	 * get null; project nodes reuse the explorer's icon for their IProject; everything else, such
	 * as category folders, shows a folder.
	 */
	private static final LabelProvider LABEL_PROVIDER = new LabelProvider() {
		private final DelegatingStyledCellLabelProvider.IStyledLabelProvider EXPLORER_LABEL_PROVIDER = WRExplorerView.createLabelProvider();

		@Override
		public String getText(Object obj) {
			IElement element = (IElement) obj;
			return element.getName();
		}

		@Override
		public Image getImage(Object obj) {
			IElement element = (IElement) obj;
			if (element instanceof IProvider) {
				IProvider provider = (IProvider) element;
				String type = provider.getProviderType().getId();
				if (COOKIE_STORAGE_PROVIDER.getId().equals(type)) {
					return CommonImage.COOKIE_STORAGE_PROVIDER.get();
				} else if (DATABASE_TYPE.getId().equals(type)) {
					return CommonImage.DATABASE.get();
				} else if (SMTP_SERVER.getId().equals(type)) {
					return CommonImage.SMTP_SERVER.get();
				} else if (WEB_SERVICE.getId().equals(type)) {
					return CommonImage.WEB_SERVICE.get();
				} else if (XSD_PROVIDER.getId().equals(type)) {
					return CommonImage.XSD_PROVIDER.get();
				} else if (XSD_RESOURCE.getId().equals(type)) {
					return CommonImage.XSD_RESOURCE.get();
				} else {
					return null;
				}
			}
			if (element instanceof IEPProject) {
				return EXPLORER_LABEL_PROVIDER.getImage(((IEPProject) element).getProject());
			}
			return CommonImage.FOLDER.get();
		}
	};
	/**
	 * Placeholder input with no children, so the tree is blank and getProviders yields nothing
	 * until select installs a real root.
	 */
	private static final IRoot<?> EMPTY_ROOT = new AbstractRoot<IEPProject>() {

	};
	/**
	 * Last project passed to select. It is set before the root is built, so an unsupported project
	 * is remembered and the viewer keeps its previous input.
	 */
	private IProject fCurrentProject;
	private TreeViewer fViewer;
	private final AbstractDeployTab tab;
	private final List<IProvidersTreePartListener> providersTreePartListeners = new ArrayList<ProvidersTreePart.IProvidersTreePartListener>();
	private final Predicate<IProvider> providerValidator;
	private final LabelProvider customLabelProvider;
	private final ComponentsProjectType componentsProjectType;

	/**
	 * tab and providerValidator must not be null. customLabelProvider may be null, and a null
	 * componentsProjectType means the Other folder is never filled.
	 */
	public ProvidersTreePart(AbstractDeployTab tab, Predicate<IProvider> providerValidator, LabelProvider customLabelProvider,
			@Nullable ComponentsProjectType componentsProjectType) {
		this.tab = tab;
		Preconditions.checkNotNull(this.tab);
		this.providerValidator = providerValidator;
		Preconditions.checkNotNull(this.providerValidator);
		this.customLabelProvider = customLabelProvider;
		this.componentsProjectType = componentsProjectType;
	}

	/**
	 * Must run before select or refreshTree, which use the viewer created here. The viewer
	 * subclass reports each new input to listeners with its providers and a null selection.
	 * fDisposed is set before super.handleDispose, so input changes seen during or after disposal
	 * are not forwarded.
	 */
	public void createControl(Composite parent) {
		fViewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER) {
			private boolean fDisposed;

			@Override
			protected void inputChanged(Object input, Object oldInput) {
				super.inputChanged(input, oldInput);
				if (fDisposed) {
					return;
				}
				// ContentViewer stores the new input before calling inputChanged, so getProviders
				// already reads the new root here.
				ProvidersTreePart.this.notifyInputChanged(getProviders());
				ProvidersTreePart.this.notifySelectionChanged(null);
			}

			@Override
			protected void handleDispose(DisposeEvent event) {
				fDisposed = true;
				super.handleDispose(event);
			};
		};

		final Tree tree = fViewer.getTree();
		GridDataFactory.fillDefaults().grab(true, true).applyTo(tree);

		// A custom image wins when it is not null. The error image replaces an icon only when some
		// icon was found, so a custom provider with no image shows no icon at all, even when it is
		// invalid. A folder holding one rejected provider also shows the error image, because
		// validateElement recurses.
		fViewer.setLabelProvider(new LabelProvider() {

			@Override
			public String getText(Object element) {
				return LABEL_PROVIDER.getText(element);
			}

			@Override
			public Image getImage(Object element) {
				Image image = null;
				if (customLabelProvider != null) {
					image = customLabelProvider.getImage(element);
				}
				if (image == null) {
					image = LABEL_PROVIDER.getImage(element);
				}
				if (image != null && element instanceof IElement) {
					boolean isValid = validateElement((IElement) element);
					if (!isValid) {
						return CommonImage.ERROR.get();
					}
				}
				return image;
			}

		});
		fViewer.setContentProvider(_ContentProvider.INSTANCE);
		// Setting the placeholder fires the overridden inputChanged, so listeners start with an
		// empty provider list and a null selection.
		fViewer.setInput(EMPTY_ROOT);
		// The auto-expand level is applied when input is set, so ALL_LEVELS governs the first root
		// installed by select. select then lowers the level to 2 for later inputs.
		fViewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);

		// Only provider rows count as a selection; selecting a folder or project node reports null
		// to listeners.
		fViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				ProvidersTreePart.this.notifySelectionChanged(getCurrentSelectedProvider());
			}

			protected IProvider getCurrentSelectedProvider() {
				IProvider selectedProvider = null;
				final StructuredSelection sel = (StructuredSelection) fViewer.getSelection();
				final Object selectedElement = (!sel.isEmpty() ? sel.getFirstElement() : null);
				if (selectedElement instanceof IProvider) {
					selectedProvider = (IProvider) selectedElement;
				}
				return selectedProvider;
			}
		});
	}

	/**
	 * Null and roots pass. A provider is judged by the validator alone; because IProvider is
	 * tested before IContainer, an XSD provider's own check ignores its resources, which are
	 * judged only on their own rows. A container passes only when every child passes.
	 */
	private boolean validateElement(IElement element) {
		if (element == null || element instanceof IRoot) {
			return true;
		}
		if (element instanceof IProvider) {
			return providerValidator.apply((IProvider) element);
		}
		if (element instanceof IContainer) {
			IContainer container = (IContainer) element;
			for (IElement child : container.getChildren()) {
				if (!validateElement(child)) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Only redraws labels and icons, so validator results are recomputed; containers keep their
	 * cached children, so the structure stays as select built it.
	 */
	public void refreshTree() {
		fViewer.refresh();
	}

	/**
	 * Calling select again with the same project does nothing, so data behind an unchanged project
	 * is not reloaded by this method.
	 */
	public void select(IProject project) {
		if (Objects.equal(fCurrentProject, project)) {
			return;
		}
		fCurrentProject = project;

		Map<IProject, IEPProject> prjs = Maps.newHashMap();
		// buildRoot returns null for unsupported projects; null matches neither instanceof test
		// and ends in the logging branch.
		IRoot<?> root = buildRoot(fCurrentProject);
		if (root instanceof IEnterpriseRoot) {
			IEnterpriseRoot enterpriseRoot = (IEnterpriseRoot) root;
			prjs.put(fCurrentProject, enterpriseRoot.addEPProject(fCurrentProject));
			// An enterprise project also gets one node per subproject; the map keyed by IProject
			// stops a project that appears twice from getting a second node, since addEPProject
			// always adds a new child.
			if (ProjectNatures.hasNature(fCurrentProject, "com.cyderex.ide.EnterpriseNature")) {
				IEnterpriseProject enterpriseProject = (IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(fCurrentProject);
				for (IEPSubProject subProject : enterpriseProject.getEPSubProjects()) {
					IProject prj = subProject.getProject();
					if (!prjs.containsKey(prj)) {
						prjs.put(prj, enterpriseRoot.addEPProject(prj));
					}
				}
			}
		} else if (root instanceof IWebProjectRoot) {
			IWebProjectRoot webProjectRoot = (IWebProjectRoot) root;
			prjs.put(fCurrentProject, webProjectRoot);
		} else {
			Logs.logError(new StringBuilder("Invalid root ").append(root).toString()); //$NON-NLS-1$
			return;
		}

		// HashMap order is undefined, but getChildren sorts each container on first read, so the
		// order in which nodes are added does not affect the display.
		for (Map.Entry<IProject, IEPProject> entry : prjs.entrySet()) {
			IProject prj = entry.getKey();
			IEPProject epProject = entry.getValue();

			// addCategory returns null when the project's nature id is not in that category's set,
			// and the null checks below then skip that category.
			ICategory cookieStorageProviders = epProject.addCategory(CategoryType.COOKIE_STORAGE_PROVIDER);
			ICategory databases = epProject.addCategory(CategoryType.DATABASE);
			ICategory smtpServers = epProject.addCategory(CategoryType.SMTP_SERVER);
			ICategory webServices = epProject.addCategory(CategoryType.WEB_SERVICE);
			ICategory xsdProviders = epProject.addCategory(CategoryType.XSD_PROVIDER);
			ICategory otherServers = epProject.addCategory(CategoryType.OTHER_PROVIDER);

			if (cookieStorageProviders != null) {
				fillNonCustomCategory(cookieStorageProviders, tab.getWebProjectPropertiesProvider().getCookieStorageProviders(prj),
						COOKIE_STORAGE_PROVIDER);
			}
			if (databases != null) {
				fillNonCustomCategory(databases, tab.getWebProjectPropertiesProvider().getDatabases(prj), DATABASE_TYPE);
			}
			if (smtpServers != null) {
				fillNonCustomCategory(smtpServers, tab.getWebProjectPropertiesProvider().getSMTPServers(prj), SMTP_SERVER);
			}
			if (webServices != null) {
				fillNonCustomCategory(webServices, tab.getWebProjectPropertiesProvider().getWebServices(prj), WEB_SERVICE);
			}
			// XSD resources get no folder of their own: each XSD provider is itself a category,
			// and its resources are added beneath it with the XSD_RESOURCE type.
			if (xsdProviders != null) {
				// Add XSD providers
				for (IProvider xsdProvider : fillNonCustomCategory(xsdProviders, tab.getWebProjectPropertiesProvider().getXSDProviders(prj), //
						XSD_PROVIDER)) {
					// Add resources for each descriptor
					fillNonCustomCategory(xsdProvider, tab.getWebProjectPropertiesProvider().getXSDResouces(xsdProvider.getId()),
							XSD_RESOURCE);
				}
			}
			// Other
			if (otherServers != null && componentsProjectType != null) {
				// Each custom type string becomes an Other provider type, and every server
				// returned for it must carry that same type id, otherwise checkState throws
				// IllegalStateException. The server's name is kept as provider data under "name".
				for (String type : tab.getWebProjectPropertiesProvider().getServiceDataProviderTypes(true, componentsProjectType)) {
					IProviderType customProviderType = new CustomProviderType(type);
					for (CustomServerInfo customServerInfo : tab.getWebProjectPropertiesProvider().getCustomServers(
							customProviderType.getId(), prj)) {
						Preconditions.checkNotNull(customServerInfo);
						Preconditions.checkState(customProviderType.getId().equals(customServerInfo.type));
						otherServers.addProvider(customServerInfo.label, customProviderType, customServerInfo.value) //
								.addData("name", customServerInfo.name); //$NON-NLS-1$
					}
				}
			}
		}

		// Installing the root notifies listeners with its providers and a null selection. The
		// first provider in tree order is then selected and revealed, which fires the selection
		// listener with that provider. For example, with an empty Cookie Storage folder and
		// Databases [db1], db1 is selected.
		fViewer.setInput(root);
		fViewer.setAutoExpandLevel(2);
		Iterator<IProvider> i = getProviders().iterator();
		if (i.hasNext()) {
			fViewer.setSelection(new StructuredSelection(i.next()), true);
		}
	}

	/**
	 * Values set the number of providers, and labels are matched to them by index. A missing or
	 * short label list falls back to the value: labels ["Main"] with values ["a","b"] give
	 * providers "Main"→a and "b"→b. A blank value makes the Provider constructor throw
	 * IllegalArgumentException.
	 */
	private static List<IProvider> fillNonCustomCategory(ICategory category,
			ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> input, IProviderType type) {
		Preconditions.checkNotNull(category);
		List<IProvider> addedProviders = Lists.newArrayList();
		List<String> labels = input.first.get();
		List<String> values = input.second.get();
		for (int index = 0; index < values.size(); ++index) {
			String value = values.get(index);
			String label = (labels == null || index >= labels.size() ? value : labels.get(index));
			IProvider addedProvider = category.addProvider(label, type, value);
			if (addedProvider != null) {
				addedProviders.add(addedProvider);
			}
		}
		return addedProviders;
	}

	/**
	 * Reads the viewer input, so after select it reflects the root last installed; a null input
	 * gives an empty set.
	 */
	private Iterable<IProvider> getProviders() {
		IRoot<?> root = (IRoot<?>) fViewer.getInput();
		if (root == null) {
			return Collections.emptySet();
		}
		return root.getProviders();
	}

	/**
	 * Tree node contract; only roots have a null parent, which AbstractElement enforces.
	 */
	private static interface IElement {
		public String getName();

		public IElement getParent();
	}

	private static interface ICategory extends IContainer<IProvider> {
		public CategoryType getCategoryType();

		public Provider addProvider(String name, IProviderType providerType, String id);
	}

	private static interface IContainer<E extends IElement> extends IElement {
		public E[] getChildren();
	}

	/**
	 * A provider is also a category, so it can hold child providers, as XSD providers hold their
	 * resources.
	 */
	static interface IProvider extends ICategory {

		public String getId();

		public IProviderType getProviderType();

		public String getData(String key);
	}

	static interface IProviderType {
		public String getId();

		public CategoryType getCategoryType();
	}

	private static interface IRoot<E extends IElement> extends IContainer<E> {
		public List<IProvider> getProviders();
	}

	private static interface IEPProject extends IContainer<ICategory> {
		public IProject getProject();

		public ICategory addCategory(CategoryType type);
	}

	private static interface IEnterpriseRoot extends IRoot<IEPProject> {
		public IEPProject addEPProject(IProject project);
	}

	/**
	 * A web project root is both the viewer input and the single project node, so its categories
	 * sit directly at the top level.
	 */
	private static interface IWebProjectRoot extends IEPProject {
	}

	/**
	 * Stateless shared content provider. Top-level elements are the input's children,
	 * non-containers report no children, and the parent comes from the element itself.
	 */
	private static final class _ContentProvider implements ITreeContentProvider {
		private static final _ContentProvider INSTANCE = new _ContentProvider();
		private static final IElement[] EMPTY_ARRAY = {};

		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof IContainer) {
				return ((IContainer<?>) parentElement).getChildren();
			}
			return EMPTY_ARRAY;
		}

		@Override
		public Object getParent(Object element) {
			return ((IElement) element).getParent();
		}

		@Override
		public boolean hasChildren(Object element) {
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
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput_) {
		}

		@Override
		public void dispose() {
		}
	}

	/**
	 * Names are never null, since null becomes "". The instanceof IRoot test sees the concrete
	 * subclass even during construction, so roots must have a null parent and every other element
	 * needs one.
	 */
	private static abstract class AbstractElement implements IElement {
		private final IElement parent;
		private final String name;

		public AbstractElement(String name, IElement parent) {
			this.name = Strings.nullToEmpty(name);
			this.parent = parent;
			if (!(this instanceof IRoot)) {
				Preconditions.checkNotNull(getParent());
			} else {
				Preconditions.checkArgument(getParent() == null);
			}
		}

		@Override
		public final String getName() {
			return name;
		}

		@Override
		public final IElement getParent() {
			return parent;
		}
	}

	/**
	 * Children can be added only until the first getChildren call, which sorts them with
	 * ElementComparator and caches the array; a later addChild throws IllegalStateException.
	 * Re-adding the same child instance is rejected.
	 */
	private static abstract class AbstractContainer<E extends IElement> extends AbstractElement implements IContainer<E> {
		private final List<E> children = Lists.newArrayList();
		private E[] fChildren;

		private AbstractContainer(String name, IContainer<?> parent) {
			super(name, parent);
		}

		final void addChild(E child) {
			Preconditions.checkNotNull(child);
			Preconditions.checkState(fChildren == null);
			Preconditions.checkState(!children.contains(child));
			children.add(child);
		}

		@SuppressWarnings("unchecked")
		@Override
		public final E[] getChildren() {
			if (fChildren == null) {
				Collections.sort(children, ElementComparator.INSTANCE);
				fChildren = (E[]) children.toArray(new IElement[0]);
			}
			return fChildren;
		}
	}

	/**
	 * The enterprise nature takes precedence; the web, data service, business modeling and mobile
	 * natures each give a web project root. Any other project is logged and gets null.
	 */
	private static IRoot<?> buildRoot(IProject currentProject) {
		if (ProjectNatures.hasNature(currentProject, "com.cyderex.ide.EnterpriseNature")) {
			return new EnterpriseRoot();
		} else if (ProjectNatures.hasNature(currentProject, "com.cyderex.ide.wrprojectnature")
				|| ProjectNatures.hasNature(currentProject, "com.cyderex.ide.WebNature")) {
			return new WebProjectRoot(currentProject);
		} else if (ProjectNatures.hasNature(currentProject, "com.cyderex.ide.DataServiceNature")) {
			return new WebProjectRoot(currentProject);
		} else if (ProjectNatures.hasNature(currentProject, "com.cyderex.bpm.businessmodelingnature")) {
			return new WebProjectRoot(currentProject);
		} else if (ProjectNatures.hasNature(currentProject, "com.cyderex.ide.MobileNature")) {
			return new WebProjectRoot(currentProject);
		}
		Logs.logError(new StringBuilder("Cannot compute root ").append(currentProject).toString(), DeployCore.getDefault().getBundle()); //$NON-NLS-1$
		return null;
	}

	/**
	 * Roots have the fixed name "$ROOT$" and no parent. getProviders collects every provider once
	 * and caches an unmodifiable list, which also freezes the whole tree.
	 */
	private static abstract class AbstractRoot<E extends IElement> extends AbstractContainer<E> implements IRoot<E> {
		private List<IProvider> fProviders;

		public AbstractRoot() {
			super("$ROOT$", null); //$NON-NLS-1$
		}

		@Override
		public final List<IProvider> getProviders() {
			if (fProviders == null) {
				fProviders = Lists.newArrayList();
				fillProviders(this, fProviders);
				fProviders = Collections.unmodifiableList(fProviders);
			}
			return fProviders;
		}

		/**
		 * Walks depth-first through the sorted children and adds a provider before recursing into
		 * it, so an XSD provider precedes its own resources.
		 */
		@SuppressWarnings("unchecked")
		private static void fillProviders(IContainer<?> container, List<IProvider> providers) {
			for (IElement child : container.getChildren()) {
				if (child instanceof IProvider) {
					providers.add((IProvider) child);
				}
				if (child instanceof IContainer) {
					fillProviders((IContainer<IElement>) child, providers);
				}
			}
		}
	}

	/**
	 * Every call creates and adds a new project node; select prevents duplicates by tracking
	 * projects in its map.
	 */
	private static final class EnterpriseRoot extends AbstractRoot<IEPProject> implements IEnterpriseRoot {

		@Override
		public IEPProject addEPProject(IProject project) {
			Preconditions.checkNotNull(project);
			IEPProject epProject = new EPProject(project, this);
			addChild(epProject);
			return epProject;
		}
	}

	/**
	 * The nature id from getGenericWRNature decides which categories this root accepts.
	 */
	private static final class WebProjectRoot extends AbstractRoot<ICategory> implements IWebProjectRoot {
		private final IProject fProject;
		private final String natureId;

		protected WebProjectRoot(IProject project) {
			this.fProject = project;
			this.natureId = CydeRexNatures.getGenericWRNature(project);
		}

		@Override
		public IProject getProject() {
			return fProject;
		}

		@Override
		public ICategory addCategory(CategoryType type) {
			Preconditions.checkNotNull(type);
			// Example: the Databases set has no enterprise or mobile nature id, so a root whose
			// nature id is one of those gets no Databases folder.
			if (!type.availableNatureIds.contains(natureId)) {
				return null;
			}
			ICategory category = new Category(type.name, type, this);
			addChild(category);
			return category;
		}
	}

	/**
	 * A project node is labelled with the project name, and its category filter uses the
	 * enterprise-component nature id of its project.
	 */
	private static class EPProject extends AbstractContainer<ICategory> implements IEPProject {
		private final IProject fProject;
		private final String natureId;

		protected EPProject(IProject project, IContainer<? extends IElement> parent) {
			super(project.getName(), parent);
			this.fProject = project;
			this.natureId = CydeRexNatures.getComponingEnterpriseProjectNature(project);
		}

		@Override
		public IProject getProject() {
			return fProject;
		}

		@Override
		public ICategory addCategory(CategoryType type) {
			Preconditions.checkNotNull(type);
			if (!type.availableNatureIds.contains(natureId)) {
				return null;
			}
			ICategory category = new Category(type.name, type, this);
			addChild(category);
			return category;
		}
	}

	/**
	 * A folder for one CategoryType; Provider extends it so providers can nest further providers.
	 */
	private static class Category extends AbstractContainer<IProvider> implements ICategory {
		private final CategoryType type;

		protected Category(String name, CategoryType type, IContainer<? extends IElement> parent) {
			super(name, parent);
			this.type = type;
			Preconditions.checkNotNull(this.type);
			Preconditions.checkNotNull(getCategoryType());
		}

		@Override
		public final CategoryType getCategoryType() {
			return type;
		}

		@Override
		public final Provider addProvider(String name, IProviderType providerType, String id) {
			Preconditions.checkNotNull(providerType);
			Provider provider = new Provider(name, this, providerType, id);
			checkChild(provider);
			addChild(provider);
			return provider;
		}

		/**
		 * A provider added to a plain category must have a type of that same category, such as
		 * DATABASE_TYPE under Databases; otherwise IllegalArgumentException.
		 */
		void checkChild(Provider provider) {
			Preconditions.checkArgument(provider.type.getCategoryType() == getCategoryType());
		}
	}

	/**
	 * A provider takes its parent's CategoryType as its own, and its provider type must not be
	 * null and its id must not be blank. The data map holds extra values such as the custom server
	 * name.
	 */
	private static final class Provider extends Category implements IProvider {
		private final IProviderType type;
		private final String id;
		private final Map<String, String> data = Maps.newHashMap();

		public Provider(String name, ICategory parent, IProviderType type, String id) {
			super(name, parent.getCategoryType(), parent);
			this.type = type;
			Preconditions.checkNotNull(getProviderType());
			this.id = id;
			Preconditions.checkArgument(!Strings2.isBlank(getId()));
		}

		@Override
		void checkChild(ProvidersTreePart.Provider provider) {
			// The reverse of Category's rule: a child of a provider must belong to a different
			// category than its parent. An XSD_RESOURCE child under an XSD_PROVIDER provider
			// passes.
			Preconditions.checkArgument(provider.type.getCategoryType() != getCategoryType());
		}

		private Provider addData(String key, String value) {
			data.put(key, value);
			return this;
		}

		@Override
		public final String getData(String key) {
			return data.get(key);
		}

		@Override
		public final String getId() {
			return id;
		}

		@Override
		public final IProviderType getProviderType() {
			return type;
		}

		@Override
		public String toString() {
			return getProviderType() + " @" + getId(); //$NON-NLS-1$
		}
	}

	/**
	 * Needs a non-blank id and a category. Equality is by identity, so the label provider compares
	 * ids rather than type objects.
	 */
	private static class DefaultProviderType implements IProviderType {
		private final String id;

		private final CategoryType categoryType;

		public DefaultProviderType(String id, CategoryType categoryType) {
			this.id = id;
			Preconditions.checkArgument(!Strings2.isBlank(id));
			this.categoryType = categoryType;
			Preconditions.checkNotNull(getCategoryType());
		}

		@Override
		public final String getId() {
			return id;
		}

		@Override
		public String toString() {
			return getId();
		}

		@Override
		public final CategoryType getCategoryType() {
			return categoryType;
		}
	}

	/**
	 * Every custom type falls under the Other category, with the server type string as its id.
	 */
	private static final class CustomProviderType extends DefaultProviderType {

		public CustomProviderType(String type) {
			super(type, CategoryType.OTHER_PROVIDER);
		}
	}

	/**
	 * Null and duplicate listeners are ignored.
	 */
	public final void addSelectionChangedListener(IProvidersTreePartListener listener) {
		if (providersTreePartListeners == null || listener == null || providersTreePartListeners.contains(listener)) {
			return;
		}
		providersTreePartListeners.add(listener);
	}

	public final void removeSelectionChangedListener(IProvidersTreePartListener listener) {
		if (providersTreePartListeners == null || listener == null || !providersTreePartListeners.contains(listener)) {
			return;
		}
		providersTreePartListeners.remove(listener);
	}

	/**
	 * Loops over a copy, so listeners may add or remove listeners during the callback. A throwing
	 * listener is logged, and the remaining listeners are still called.
	 */
	protected final void notifyInputChanged(Iterable<IProvider> providers) {
		for (IProvidersTreePartListener listener : Lists.newArrayList(providersTreePartListeners)) {
			try {
				listener.inputChanged(providers);
			} catch (Throwable e) {
				Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
			}
		}
	}

	protected final void notifySelectionChanged(IProvider selectedProvider) {
		for (IProvidersTreePartListener listener : Lists.newArrayList(providersTreePartListeners)) {
			try {
				listener.selectionChanged(selectedProvider);
			} catch (Throwable e) {
				Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
			}
		}
	}

	/**
	 * inputChanged gets every provider of the new root in tree order; selectionChanged gets the
	 * selected provider, or null when none is selected.
	 */
	public interface IProvidersTreePartListener {
		public void inputChanged(Iterable<IProvider> providers);

		public void selectionChanged(IProvider selectedProvider);

	}

}
