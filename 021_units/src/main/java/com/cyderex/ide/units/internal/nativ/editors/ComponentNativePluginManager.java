/*
 * Keeps the native plugins that a component or event type requires in step with a dom4j document.
 * Each RequiredPlugin element under the root's NativePlugins element is wrapped in a
 * RequiredNativePlugin and indexed by its localId attribute. The constructor loads these wrappers
 * once; after that, addRequiredNativePlugin and removeRequiredNativePlugin change the map and the
 * XML together, so both must go through them to stay in step. Wrappers copy no plugin data: each
 * getter resolves the local id through the manager on every call, so results follow the plugin
 * instances found at that moment. configureContext and getAvailableTo adapt the inherited lookup
 * to this type's project and builtin directories.
 */
package com.cyderex.ide.units.internal.nativ.editors;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Strings.isNullOrEmpty;
import static com.cyderex.commons.dom4j.Elements.elements;
import static com.cyderex.commons.eclipse.core.runtime.Logs.logError;
import static org.dom4j.DocumentHelper.createQName;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Version;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.mobile.NativePluginsExplorer;
import com.cyderex.model.query.mobile.nativ.ComponentPluginInstance;
import com.cyderex.model.query.mobile.nativ.PluginInstance;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;

final class ComponentNativePluginManager extends AbstractNativePluginManager {
	
	static final String NATIVE_PLUGINS_TAG = "NativePlugins";

	static final String REQUIRED_PLUGIN_TAG = "RequiredPlugin";

	static final String LOCAL_ID_ATTR_NAME = "localId";

	static final String REQUIREMENT_CONDITION_TAG = "RequirementCondition";

	/**
	 * Wraps one RequiredPlugin element. The local id is read once, at construction, while the
	 * requirement condition is read from and written to the element itself each time.
	 */
	static final class RequiredNativePlugin {
		/**
		 * Returned by getPluginVersion when no plugin instance matches the local id.
		 */
		private static final Version NONE_VERSION = Version.of("0.0.0");

		private final ComponentNativePluginManager fNativePluginManager;

		private final Element fElement;

		final String localIdentifier;

		private String asString;

		/**
		 * Throws on a null element or manager and on an element whose localId attribute is missing
		 * or empty; reload relies on these throws to log and skip bad elements.
		 */
		private RequiredNativePlugin(Element element,
				ComponentNativePluginManager nativePluginManager) {
			fElement = checkNotNull(element);
			this.localIdentifier = element.attributeValue(LOCAL_ID_ATTR_NAME);
			checkArgument(!isNullOrEmpty(localIdentifier));
			fNativePluginManager = checkNotNull(nativePluginManager);
		}

		/**
		 * Checks whether the current required plugin is builtin.
		 * 
		 * @return the asked info.
		 */
		public boolean isBuiltin() {
			PluginInstance pluginInstance = fNativePluginManager
					.getPluginInstanceByLocalIdentifier(localIdentifier);
			if (pluginInstance == null) {
				return false;
			}
			// A resolved instance that is not a ComponentPluginInstance counts as builtin; an id
			// that resolves to nothing counts as not builtin.
			return !(pluginInstance instanceof ComponentPluginInstance);
		}

		/**
		 * True only while the manager resolves the local id to some instance, so the answer can
		 * change between calls.
		 */
		public boolean isAvailable() {
			if (fNativePluginManager
					.getPluginInstanceByLocalIdentifier(localIdentifier) != null) {
				return true;
			}
			return false;
		}

		/**
		 * Gets the required plugin name.
		 * 
		 * @return the plugin name.
		 */
		public String getName() {
			PluginInstance pluginInstance = fNativePluginManager
					.getPluginInstanceByLocalIdentifier(localIdentifier);
			// Falls back to the local id both when no instance matches and when the instance has
			// no name.
			if (pluginInstance == null) {
				return localIdentifier;
			}
			Optional<String> nameOptional = pluginInstance.getName();
			if (nameOptional.isPresent()) {
				return nameOptional.get();
			}
			return localIdentifier;
		}

		/**
		 * Gets the required plugin description.
		 * 
		 * @return the plugin description.
		 */
		public String getDescription() {
			PluginInstance pluginInstance = fNativePluginManager
					.getPluginInstanceByLocalIdentifier(localIdentifier);
			// Yields an empty string both when the id is unresolved and when the instance has no
			// description.
			if (pluginInstance == null) {
				return "";
			}
			Optional<String> descriptionOptional = pluginInstance
					.getDescription();
			if (descriptionOptional.isPresent()) {
				return descriptionOptional.get();
			}
			return "";
		}

		public Version getPluginVersion() {
			PluginInstance pluginInstance = fNativePluginManager
					.getPluginInstanceByLocalIdentifier(localIdentifier);
			if (pluginInstance == null) {
				return NONE_VERSION;
			}
			return pluginInstance.getPluginVersion();
		}

		public String getDefinitionFileName() {
			PluginInstance pluginInstance = fNativePluginManager
					.getPluginInstanceByLocalIdentifier(localIdentifier);
			// A null instance also fails this instanceof test, so an unresolved id throws here
			// just like a builtin one.
			if (pluginInstance instanceof ComponentPluginInstance) {
				return ((ComponentPluginInstance) pluginInstance)
						.getDefinitionFileName();
			}
			throw new RuntimeException(
					"The definition file name is not available for non "
							+ ComponentPluginInstance.class.getSimpleName());
		}

		public String getPluginId() {
			PluginInstance pluginInstance = fNativePluginManager
					.getPluginInstanceByLocalIdentifier(localIdentifier);
			if (pluginInstance == null) {
				return "unknwon";
			}
			return pluginInstance.getPluginId();
		}

		/**
		 * Null is treated as empty. An empty condition detaches the RequirementCondition child,
		 * and any other text creates the child if needed and replaces its text. An unchanged value
		 * returns before the document is touched. The return value is read back from the XML, so
		 * it shows what is actually stored.
		 */
		public String setRequirementCondition(String requirementCondition) {
			requirementCondition = Strings.nullToEmpty(requirementCondition);
			final String current = getRequirementCondition();
			if (requirementCondition.equals(current)) {
				return current;
			}

			Element e = fElement.element(REQUIREMENT_CONDITION_TAG);
			if (Strings.isNullOrEmpty(requirementCondition)) {
				if (e != null) {
					e.detach();
				}
			} else {
				if (e == null) {
					e = fElement.addElement(REQUIREMENT_CONDITION_TAG);
				}
				// Marks the element with xml:space="preserve" so XML tools that honour it keep the
				// condition's whitespace as typed.
				e.addAttribute(createQName("space", Namespace.XML_NAMESPACE),
						"preserve");
				e.setText(requirementCondition);
			}
			return getRequirementCondition();
		}

		/**
		 * The XPath string() of a missing child is the empty string, so with no
		 * RequirementCondition child this returns "" and setting "" returns early without editing
		 * the document.
		 */
		public String getRequirementCondition() {
			return fElement.valueOf("string("
					+ REQUIREMENT_CONDITION_TAG + ")");
		}

		private String computeAsString() {
			return getClass().getSimpleName() //
					+ " {" + localIdentifier + "}";
		}

		/**
		 * Computed once and cached, for example "RequiredNativePlugin {cam}" for local id cam.
		 */
		@Override
		public final String toString() {
			if (asString == null) {
				asString = computeAsString();
			}
			if (asString == null) {
				asString = super.toString();
			}
			return asString;
		}

	}

	/**
	 * getAvailableTo accepts only an IComponentType or an IEventType here; any other kind throws
	 * there.
	 */
	private final ITopPluginType<?, ?, ?> fComponentType;

	private final Document fDocument;

	/**
	 * Keyed by localId. Each value's element lives in fDocument, and entries are added or removed
	 * only together with their elements.
	 */
	private final Map<String, RequiredNativePlugin> fRequiredNativePlugins = Maps
			.newHashMap();

	ComponentNativePluginManager(ITopPluginType<?, ?, ?> componentType,
			Document document) throws Exception {
		fComponentType = checkNotNull(componentType);
		fDocument = checkNotNull(document);
		// Wrappers created during reload only store this manager and look nothing up until later,
		// so passing this before construction ends is enough.
		fRequiredNativePlugins.putAll(reload(fDocument));
	}

	@Override
	protected void configureContext(Context context) {
		// Plugins are searched both in the unit project's own directory and in the builtin
		// directory of the plugin model's type.
		final File absoluteFile = new File(fComponentType.getUnitProject()
				.getAbsolutePath());
		final File builtinAbsoluteFile = fComponentType.getPluginModel()
				.getType().getBuiltinDirectory();
		context.setComponentsPluginDirs(ImmutableSet.of(absoluteFile,
				builtinAbsoluteFile));
	}

	@Override
	protected Collection<PluginInstance> getAvailableTo(
			NativePluginsExplorer nativePluginsExplorer) {
		// The type's qualified name is the key the explorer uses to filter the plugins available
		// to that type.
		final String tag = fComponentType.getQualifiedName();
		if (fComponentType instanceof IComponentType) {
			return nativePluginsExplorer.getAvailableToComponentType(tag);
		}
		if (fComponentType instanceof IEventType) {
			return nativePluginsExplorer.getAvailableToEventType(tag);
		}
		throw new RuntimeException("Unexpected type " + fComponentType);
	}

	/**
	 * Lists available plugins whose local id is not already required, then appends a separator;
	 * ImmutableSet keeps insertion order, so the separator comes last.
	 */
	@Override
	public Collection<NativePluginItem> computeSelectableNativePluginItems() {
		// collecting the localIds of required plugins
		final Set<String> alreadyUsedIds = Sets.newHashSet();
		for (RequiredNativePlugin requiredNativePlugin : getRequiredNativePlugins()) {
			alreadyUsedIds.add(requiredNativePlugin.localIdentifier);
		}

		// collecting the available plugins
		final ImmutableSet.Builder<NativePluginItem> builder = ImmutableSet
				.builder();
		for (PluginInstance pluginInstance : getAvailablePluginInstances()) {
			if (alreadyUsedIds.contains(pluginInstance.getLocalIdentifier())) {
				continue;
			}
			builder.add(new NativePluginItem.AvailableNativePluginItem(
					pluginInstance));
		}

		// adding the separator
		builder.add(new NativePluginItem.Separator());
		return builder.build();
	}

	/**
	 * A live view of the map values in HashMap order, so later additions and removals show up in a
	 * collection that was returned earlier.
	 */
	public Collection<RequiredNativePlugin> getRequiredNativePlugins() {
		return checkNotNull(fRequiredNativePlugins.values());
	}

	public RequiredNativePlugin getRequiredNativePluginByLocalIdentifier(
			String localIdentifier) {
		return fRequiredNativePlugins.get(localIdentifier);
	}

	/**
	 * Throws IllegalArgumentException for null and IllegalStateException when the local id is
	 * already required. The NativePlugins element is created on first use, and a RequiredPlugin
	 * element carrying the id is appended before the wrapper is registered.
	 */
	public RequiredNativePlugin addRequiredNativePlugin(
			PluginInstance pluginInstance) {
		checkArgument(pluginInstance != null);
		checkState(
				!fRequiredNativePlugins.containsKey(pluginInstance
						.getLocalIdentifier()),
				"NativePlugin with id %s already exists",
				pluginInstance.getLocalIdentifier());
		// preparing the tag if required
		Element nativePluginsElement = fDocument.getRootElement().element(
				NATIVE_PLUGINS_TAG);
		if (nativePluginsElement == null) {
			nativePluginsElement = fDocument.getRootElement().addElement(
					NATIVE_PLUGINS_TAG);
		}
		// registering
		final Element element = nativePluginsElement
				.addElement(REQUIRED_PLUGIN_TAG);
		element.addAttribute(LOCAL_ID_ATTR_NAME,
				pluginInstance.getLocalIdentifier());
		final RequiredNativePlugin requiredNativePlugin = new RequiredNativePlugin(
				element, this);
		fRequiredNativePlugins.put(requiredNativePlugin.localIdentifier,
				requiredNativePlugin);
		return requiredNativePlugin;
	}

	/**
	 * The identity check rejects a wrapper that is not the one registered for its id, such as one
	 * from another manager or one already removed. Otherwise it drops the map entry and detaches
	 * the element from the document.
	 */
	public RequiredNativePlugin removeRequiredNativePlugin(
			RequiredNativePlugin requiredNativePlugin) {
		checkArgument(requiredNativePlugin != null);
		checkState(fRequiredNativePlugins
				.get(requiredNativePlugin.localIdentifier) == //
				requiredNativePlugin);
		fRequiredNativePlugins.remove(requiredNativePlugin.localIdentifier);
		requiredNativePlugin.fElement.detach();
		return requiredNativePlugin;
	}

	/**
	 * A missing NativePlugins element gives an empty map. Each child that fails is logged and
	 * skipped rather than aborting the load; for two children with localId "a", the first is kept
	 * and the second raises IllegalStateException, which is logged.
	 */
	private Map<String, RequiredNativePlugin> reload(Document doc) {
		// the xml tag IS OPTIONAL...
		final Element nativePluginsElement = doc.getRootElement().element(
				NATIVE_PLUGINS_TAG);
		if (nativePluginsElement == null) {
			return Collections.emptyMap();
		}

		// loading every required plugin
		final Map<String, RequiredNativePlugin> map = Maps.newHashMap();
		for (Element child : elements(nativePluginsElement, REQUIRED_PLUGIN_TAG)) {
			// we do not want abort for invalid elements
			try {
				final RequiredNativePlugin requiredNativePlugin = new RequiredNativePlugin(
						child, this);
				checkState(!map.containsKey(requiredNativePlugin.localIdentifier),
						"NativePlugin with id %s already exists",
						requiredNativePlugin.localIdentifier);
				map.put(requiredNativePlugin.localIdentifier,
						requiredNativePlugin);
			} catch (Exception e) {
				logError(e, UnitsPlugin.getDefault().getBundle());
			}
		}
		return map;
	}

	/**
	 * Places the file under the same name in the project's NativePlugins folder, so /tmp/x.zip
	 * maps to NativePlugins/x.zip; only a handle is returned and nothing is created.
	 */
	@Override
	public IFile computeTargetNativePluginLocation(File srcFile) {
		final IProject prj = fComponentType.getUnitProject().getProject();
		final IFolder folder = prj.getFolder("NativePlugins");
		return folder.getFile(srcFile.getName());
	}

}
