/*
 * Holds the parsed definition of a top-level plugin type. The constructor fixes its name, folder
 * and canonical path, and the root XML element supplies the labels, prefixes, scripts, flow flags
 * and child lists. setRootElement must run before the getters that read those fields. It calls
 * setCommonValues, which resets the lists and reads the shared attributes and properties, and then
 * the subclass's setLocalValues, which fills flags and lists through the protected add and set
 * methods. Getters return copies or read-only views of the lists. Sub types are looked up by
 * element name through a map built on first use.
 */
package com.cyderex.ide.units.internal.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.ui.IMFImageProvider;
import com.cyderex.ide.units.core.IInputDescription;
import com.cyderex.ide.units.core.IOutputDescription;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

abstract class AbstractTopPluginType<P extends IPluginProperty<?>, T extends ITopPluginType<?, ?, ?>, S extends ISubPluginType<?, ?, ?, ?>>
		extends AbstractPropertyHolderType<P, T, S>
		implements ITopPluginType<P, T, S> {

	/**
	 * Set through setUnitProject; while it is unset, doGetProject throws a NullPointerException
	 * that names this type.
	 */
	private IUnitProject fProject;

	private final String name;

	private final boolean canBeNamed;

	/**
	 * Null for types that have no workspace folder; isWorkspaceType and getAdapter both test it.
	 */
	private final IFolder folder;

	private final String absolutePath;

	private String fIdPrefix;

	private String fNamePrefix;

	private String fLabel;

	private String fDefaultLabel;

	private String fCustomComponentLabelProvider;

	private boolean fCustomIcon;

	private boolean isDataFlowSource;

	private boolean isDataFlowTarget;

	private boolean isNavigationFlowSource;

	private boolean isNavigationFlowTarget;

	private boolean isSuccessFlowSource;

	private boolean isSuccessFlowTarget;

	private boolean isErrorFlowSource;

	private boolean isErrorFlowTarget;

	private boolean isMultipleSuccessFlowCardinality;

	private boolean isMultipleErrorFlowCardinality;

	private String fSuccessFlowCodesScriptText;

	private String fErrorFlowCodesScriptText;

	private boolean fUseSuccessFlowCodesAsIdRefs;

	private boolean fUseErrorFlowCodesAsIdRefs;

	private String fI18nLabelsScriptText;

	private List<IInputDescription> fInputDescriptions;

	private List<IOutputDescription> fOutputDescriptions;

	private List<S> fSubPluginTypes;

	/**
	 * Built by getSubPluginType when first needed and reset to null by setCommonValues, so a
	 * reload rebuilds it from the new list.
	 */
	private Map<String, S> subPluginTypesByNames;

	private List<IServiceDataProviderType> serviceDataProviderTypes;

	/**
	 * Created once with the object rather than in setCommonValues, so layout names added earlier
	 * survive a reload of the root element.
	 */
	private final List<String> layoutNames = Collections.synchronizedList(new ArrayList<>());

	private String fDescription;

	private String fAuthor;

	private String fVersion;
	
	private String fGraphNodeDoubleClickHandlerClass;
	private String fTreeNodeDoubleClickHandlerClass;
	private String fIsEnabledScript;

	AbstractTopPluginType(String name, IFolder folder, File componentDir,
			IPluginModel componentModel, IPluginModelElement parent) {
		super(componentModel, parent);
		this.folder = folder;
		this.name = name;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
		// Fails with an unchecked exception unless componentDir's parent is an existing directory
		// whose name equals getDefinitionsDirName().
		this.absolutePath = toAbsolutePath(componentDir);
		this.canBeNamed = computeCanBeNamed(name);
	}

	final void setCommonValues(Element rootElement) {
		// Each list is replaced with a fresh synchronized list, so a second load drops the
		// children added by the previous one.
		fSubPluginTypes = Collections.synchronizedList(new ArrayList<>());
		subPluginTypesByNames = null;
		serviceDataProviderTypes = Collections.synchronizedList(new ArrayList<>());
		fInputDescriptions = Collections.synchronizedList(new ArrayList<>());
		fOutputDescriptions = Collections.synchronizedList(new ArrayList<>());

		fAuthor = PluginTypeHelper.getAttribute(rootElement, "author");
		fVersion = PluginTypeHelper.getAttribute(rootElement, "version");

		// The ID prefix falls back on the subclass's default, while the name prefix and the label
		// are derived with the type name passed in as the fallback.
		fIdPrefix = PluginTypeHelper.getNormalizedIdPrefix(rootElement, getDefaultIdPrefix());
		fNamePrefix = PluginTypeHelper.getNormalizedNamePrefix(rootElement, getName());
		fLabel = PluginTypeHelper.getNormalizedLabel(rootElement, getName());
		fDefaultLabel = PluginTypeHelper.getAttribute(rootElement, "defaultLabel");
		fCustomComponentLabelProvider = PluginTypeHelper.getAttribute(rootElement,
				"customComponentLabelProvider");
		fGraphNodeDoubleClickHandlerClass = PluginTypeHelper.getAttribute(
				rootElement, "graphNodeDoubleClickHandlerClass");
		fTreeNodeDoubleClickHandlerClass = PluginTypeHelper.getAttribute(
				rootElement, "treeNodeDoubleClickHandlerClass");
		fCustomIcon = PluginTypeHelper.hasCustomIcon(rootElement);
		// XPath string() of the first Description child gives an empty string, not null, when no
		// such child exists.
		fDescription = rootElement.valueOf("string(Description[1])");

		fSuccessFlowCodesScriptText = PluginTypeHelper.getScriptText(rootElement,
				"SuccessFlowCodes");
		fErrorFlowCodesScriptText = PluginTypeHelper.getScriptText(rootElement, "ErrorFlowCodes");
		// Only the exact attribute text "true" turns on id references; a missing attribute or any
		// other value gives false.
		fUseSuccessFlowCodesAsIdRefs = "true"
				.equals(rootElement.valueOf("SuccessFlowCodes/@idRefs"));
		fUseErrorFlowCodesAsIdRefs = "true"
				.equals(rootElement.valueOf("ErrorFlowCodes/@idRefs"));
		fI18nLabelsScriptText = PluginTypeHelper.getScriptText(rootElement, "I18NLabels");

		fIsEnabledScript = PluginTypeHelper.getScriptText(rootElement, "IsEnabled");
		
		// Properties are loaded after every attribute field above has been set.
		loadProperties(rootElement);
	}

	protected abstract String getDefaultIdPrefix();

	/**
	 * Common values come first, so setLocalValues can rely on the shared fields and on empty lists
	 * to add into.
	 */
	final void setRootElement(Element rootElement) {
		setCommonValues(rootElement);
		setLocalValues(rootElement);
	}

	abstract void setLocalValues(Element rootElement);

	protected final void addServiceDataProviderType(
			IServiceDataProviderType sdpt) {
		// Null providers are rejected here, while input and output descriptions are added without
		// a check.
		Preconditions.checkNotNull(sdpt);
		serviceDataProviderTypes.add(sdpt);
	}

	protected final void addInputDescription(IInputDescription d) {
		fInputDescriptions.add(d);
	}

	protected final void addOutputDescription(IOutputDescription d) {
		fOutputDescriptions.add(d);
	}

	protected final void setDataFlowSource(boolean b) {
		isDataFlowSource = b;
	}

	protected final void setDataFlowTarget(boolean b) {
		isDataFlowTarget = b;
	}

	protected final void setNavigationFlowSource(boolean b) {
		isNavigationFlowSource = b;
	}

	protected final void setNavigationFlowTarget(boolean b) {
		isNavigationFlowTarget = b;
	}

	protected final void setSuccessFlowSource(boolean b) {
		isSuccessFlowSource = b;
	}

	protected final void setSuccessFlowTarget(boolean b) {
		isSuccessFlowTarget = b;
	}

	protected final void setErrorFlowSource(boolean b) {
		isErrorFlowSource = b;
	}

	protected final void setErrorFlowTarget(boolean b) {
		isErrorFlowTarget = b;
	}

	protected final void setMultipleSuccessFlowCardinality(boolean b) {
		isMultipleSuccessFlowCardinality = b;
	}

	protected final void setMultipleErrorFlowCardinality(boolean b) {
		isMultipleErrorFlowCardinality = b;
	}

	private String toAbsolutePath(File componentDir) {
		try {
			// Any failure, including a null parent or an I/O error from getCanonicalPath, is
			// rethrown unchecked by Throwables.propagate.
			File parent = componentDir.getParentFile();
			Preconditions.checkArgument(parent.isDirectory());
			Preconditions.checkArgument(getDefinitionsDirName().equals(parent
					.getName()));
			return componentDir.getCanonicalPath();
		} catch (Exception exception) {
			throw Throwables.propagate(exception);
		}
	}

	protected final void addSubPluginType(S subPluginType) {
		fSubPluginTypes.add(subPluginType);
	}

	@Override
	public final String getPathName() {
		return getQualifiedName();
	}

	@Override
	public final T getTopPluginType() {
		// Unchecked cast: a top plugin type is its own top type, so T has to match the concrete
		// subclass.
		return (T) this;
	}

	protected static final boolean computeCanBeNamed(String name) {
		// Ignores the name and returns true, so canBeNamed always reports true.
		return true;
	}

	final void setUnitProject(IUnitProject project) {
		fProject = project;
	}

	public final IUnitProject doGetProject() {
		if (fProject == null) {
			throw new NullPointerException(
					"Missing component project for " + this);
		}

		return fProject;
	}

	@Override
	public final String getQualifiedName() {
		return getName();
	}

	@Override
	public final boolean canBeNamed() {
		return canBeNamed;
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final IFolder getFolder() {
		return folder;
	}

	@Override
	public final String getAbsolutePath() {
		return absolutePath;
	}

	@Override
	public final boolean isWorkspaceType() {
		// A type counts as coming from the workspace only when the constructor was given a folder.
		return folder != null;
	}

	@Override
	public final Image getImage(String name) {
		// Passes null for both the overlays and the last argument; the two-argument overload
		// passes the overlays through.
		return ((PluginsModel) getPluginModel()).getIcon(this, name, null, null);
	}

	@Override
	public final Image getImage(String name, IMFImageProvider[] overlays) {
		return ((PluginsModel) getPluginModel()).getIcon(this, name, overlays,
				null);
	}

	@Override
	public final ImageDescriptor getImageDescriptor(String name) {
		return ((PluginsModel) getPluginModel()).getIconDescriptor(this, name);
	}

	@Override
	public final List<IInputDescription> getInputDescriptions() {
		// Returns a snapshot copy, so callers can change it without touching this type, and later
		// additions do not show in it.
		return new ArrayList<>(fInputDescriptions);
	}

	@Override
	public final List<IOutputDescription> getOutputDescriptions() {
		return new ArrayList<>(fOutputDescriptions);
	}

	@Override
	public final List<String> getLayoutNames() {
		return new ArrayList<>(layoutNames);
	}

	public final void addLayoutName(String layoutName) {
		layoutNames.add(layoutName);
	}

	public final boolean removeLayoutName(String layoutName) {
		return layoutNames.remove(layoutName);
	}

	@Override
	public final String getIdPrefix() {
		return fIdPrefix;
	}

	@Override
	public final String getNamePrefix() {
		return fNamePrefix;
	}

	@Override
	public final String getLabel() {
		return fLabel;
	}

	@Override
	public final String getDefaultLabel() {
		return fDefaultLabel;
	}

	@Override
	public final String getCustomPluginLabelProvider() {
		return fCustomComponentLabelProvider;
	}

	@Override
	public final boolean hasCustomIcon() {
		return fCustomIcon;
	}

	@Override
	public final boolean isDataFlowSource() {
		return isDataFlowSource;
	}

	@Override
	public final boolean isDataFlowTarget() {
		return isDataFlowTarget;
	}

	@Override
	public final boolean isNavigationFlowSource() {
		return isNavigationFlowSource;
	}

	@Override
	public final boolean isNavigationFlowTarget() {
		return isNavigationFlowTarget;
	}

	@Override
	public final boolean isSuccessFlowSource() {
		return isSuccessFlowSource;
	}

	@Override
	public final boolean isSuccessFlowTarget() {
		return isSuccessFlowTarget;
	}

	@Override
	public final boolean isErrorFlowSource() {
		return isErrorFlowSource;
	}

	@Override
	public final boolean isErrorFlowTarget() {
		return isErrorFlowTarget;
	}

	@Override
	public final boolean isMultipleSuccessFlowCardinality() {
		// Multiple success cardinality only holds for a success flow source: with the flag true
		// but the source flag false the result is false.
		return isSuccessFlowSource() && isMultipleSuccessFlowCardinality;
	}

	@Override
	public final boolean isMultipleErrorFlowCardinality() {
		return isErrorFlowSource() && isMultipleErrorFlowCardinality;
	}

	@Override
	public final Object getAdapter(Class adapter) {
		// Only IResource is supported, and the result is the definition file in the folder if that
		// file is accessible. Any other adapter class, a type without a folder or an inaccessible
		// file gives null.
		if (adapter == IResource.class) {
			IFolder folder = getFolder();
			if (folder != null) {
				IFile confFile = folder.getFile(getDefinitionFileName());
				if (confFile.isAccessible()) {
					return confFile;
				}
			}
		}
		return null;
	}

	@Override
	public final String getDescription() {
		return fDescription;
	}

	@Override
	public final String getErrorFlowCodes() {
		return fErrorFlowCodesScriptText;
	}

	@Override
	public final String getSuccessFlowCodes() {
		return fSuccessFlowCodesScriptText;
	}

	@Override
	public final boolean useSuccessFlowCodesAsIdRefs() {
		return fUseSuccessFlowCodesAsIdRefs;
	}

	@Override
	public final boolean useErrorFlowCodesAsIdRefs() {
		return fUseErrorFlowCodesAsIdRefs;
	}

	@Override
	public final String getI18NLabelsScript() {
		return fI18nLabelsScriptText;
	}

	@Override
	public final String getAuthor() {
		return fAuthor;
	}

	@Override
	public final String getVersion() {
		return fVersion;
	}

	@Override
	public final String getGraphNodeDoubleClickHandlerClass() {
		return fGraphNodeDoubleClickHandlerClass;
	}

	@Override
	public final String getTreeNodeDoubleClickHandlerClass() {
		return fTreeNodeDoubleClickHandlerClass;
	}

	@Override
	public final String getIsEnabledScript() {
		return fIsEnabledScript;
	}

	@Override
	public final S getSubPluginType(String name) {
		// Built from the list as it is on the first call: a later sub type with the same element
		// name replaces an earlier one, and sub types added after this point are not found until
		// setCommonValues resets the map.
		if (subPluginTypesByNames == null) {
			subPluginTypesByNames = Maps.newHashMap();
			for (S s : fSubPluginTypes) {
				subPluginTypesByNames.put(s.getElementName(), s);
			}
		}
		return subPluginTypesByNames.get(name);
	}

	@Override
	public final List<S> getSubPluginTypes() {
		// Read-only view backed by the live list, so later additions show through it.
		return Collections.unmodifiableList(fSubPluginTypes);
	}

	@Override
	public final List<IServiceDataProviderType> getServiceDataProviderTypes() {
		return Collections.unmodifiableList(serviceDataProviderTypes);
	}

	@Override
	public final String toString() {
		// A label "Grid" with model type X gives "Grid [X]".
		return getLabel() + " [" + getPluginModel().getType() + "]";
	}
}
