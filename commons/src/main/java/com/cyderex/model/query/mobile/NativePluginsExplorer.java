package com.cyderex.model.query.mobile;

import com.cyderex.commons.dom4j.Elements;
import com.cyderex.model.elements.EventElements;
import com.cyderex.model.elements.OperationElements;
import com.cyderex.model.elements.ViewComponentElements;
import com.cyderex.model.query.ComponentTypesExplorer;
import com.cyderex.model.query.mobile.nativ.ComponentPluginInstance;
import com.cyderex.model.query.mobile.nativ.LocalPluginInstance;
import com.cyderex.model.query.mobile.nativ.PluginInstance;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * The native plugins available to component types, event types and styles: the definition files
 * (*.xml) of the NativePlugins folder of the component type's or style's folder, and for component
 * and event types also those of the components-plugin dirs' NativePlugins folders.
 */
public class NativePluginsExplorer {

	private final MobileExplorer explorer;

	public NativePluginsExplorer(MobileExplorer explorer) {
		this.explorer = explorer;
	}

	/** The definition files (*.xml, or the plugin's *.zip) of the NativePlugins folder of dir, sorted. */
	private static File[] definitions(File dir) {
		File[] files = dir == null ? null : new File(dir, "NativePlugins").listFiles(
				file -> file.isFile() && (file.getName().endsWith(".xml") || file.getName().endsWith(".zip")));
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	/**
	 * The instance of a definition file available to a type: the user's, local and the type's, when it lies in a
	 * workspace project (a components-plugin dir holding its .project), else a built-in plug-in's, neither.
	 */
	private PluginInstance instance(String type, File file) {
		for (File dir : explorer.getContext().getComponentsPluginDirs()) {
			if (new File(dir, ".project").isFile() && file.toPath().startsWith(dir.toPath())) {
				return new ComponentPluginInstance(type, file);
			}
		}
		return new PluginInstance(file, ComponentPluginInstance.resolveLocalIdentifier(file.getName())) {
		};
	}

	private List<PluginInstance> componentInstances(ComponentTypesExplorer types, String type) {
		List<PluginInstance> result = Lists.newArrayList();
		for (File file : definitions(types.getDirectory(type))) {
			result.add(instance(type, file));
		}
		return result;
	}

	private List<PluginInstance> componentTypeInstances(String componentType) {
		List<PluginInstance> result = componentInstances(explorer.viewComponentTypes(), componentType);
		if (result.isEmpty()) {
			result = componentInstances(explorer.operationTypes(), componentType);
		}
		return result;
	}

	/**
	 * Adds the plugins of the NativePlugins folder of each components-plugin dir of the context (the
	 * components project's own, where imported plugins go, and the built-in ones) not listed yet.
	 */
	private List<PluginInstance> withLocalInstances(String type, List<PluginInstance> result) {
		Set<String> ids = new HashSet<String>();
		for (PluginInstance instance : result) {
			ids.add(instance.getLocalIdentifier());
		}
		for (File dir : explorer.getContext().getComponentsPluginDirs()) {
			for (File file : definitions(dir)) {
				if (ids.add(ComponentPluginInstance.resolveLocalIdentifier(file.getName()))) {
					result.add(instance(type, file));
				}
			}
		}
		return result;
	}

	public List<PluginInstance> getAvailableToComponentType(String componentType) {
		return withLocalInstances(componentType, componentTypeInstances(componentType));
	}

	public List<PluginInstance> getAvailableToEventType(String eventType) {
		return withLocalInstances(eventType, componentInstances(explorer.eventTypes(), eventType));
	}

	public List<PluginInstance> getAvailableToStyle(String style) {
		List<PluginInstance> result = Lists.newArrayList();
		for (File file : definitions(explorer.styles().getStyleDir(style))) {
			result.add(new LocalPluginInstance(file));
		}
		return result;
	}

	/** The plugin of a style with that local identifier, or null. */
	public PluginInstance getAvailableToStyle(String style, String localIdentifier) {
		for (PluginInstance instance : getAvailableToStyle(style)) {
			if (instance.getLocalIdentifier().equals(localIdentifier)) {
				return instance;
			}
		}
		return null;
	}

	/**
	 * The plugins that the component type or event type of a model element requires: the local ids of the
	 * RequiredPlugin children of the NativePlugins element of the type's definition (as its Native Plugins page writes
	 * them), each resolved among the plugins available to the type.
	 */
	public List<PluginInstance> getRequiredByElement(Element element) {
		String type = ViewComponentElements.is(element) ? ViewComponentElements.getType(element)
				: OperationElements.is(element) ? OperationElements.getType(element) : null;
		boolean event = type == null && EventElements.is(element);
		if (event) {
			type = EventElements.getType(element);
		}
		Element definition = type == null ? null : (event ? explorer.eventTypes() : explorer.viewComponentTypes()).getDefinition(type);
		List<PluginInstance> result = Lists.newArrayList();
		if (definition == null || definition.element("NativePlugins") == null) {
			return result;
		}
		List<PluginInstance> available = event ? getAvailableToEventType(type) : getAvailableToComponentType(type);
		for (Element required : Elements.elements(definition.element("NativePlugins"), "RequiredPlugin")) {
			for (PluginInstance instance : available) {
				if (instance.getLocalIdentifier().equals(required.attributeValue("localId"))) {
					result.add(instance);
				}
			}
		}
		return result;
	}
}
