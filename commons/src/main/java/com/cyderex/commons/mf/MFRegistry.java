/*
 * Keeps, per model id, what a model contributes to the framework: namespace URIs, persisters,
 * processors, factories, key sets, clipboard handlers and similar services. Initializers
 * contributed to INITIALIZERS_EXTENSION_POINT fill it by calling the register methods. Every
 * lookup first calls ensureInitialized, so those initializers run once, on the first lookup;
 * registering never triggers them. Most lookups return null for an unknown id. Namespace URIs, key
 * sets and clipboard handlers fall back to an empty value, and operation managers to a new
 * manager.
 */
package com.cyderex.commons.mf;

import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.model.AbstractMFLoadProcessor;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.MFOperationManager;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentFactory;
import org.jaxen.FunctionContext;

/**
 * Everything a model registers under its model id (see {@link IMFInitializer}).
 */
public final class MFRegistry {

	/**
	 * Model id -> prefix -> namespace URI; each value is an unmodifiable view of the map given to
	 * registerNamespaceURIs.
	 */
	private static final Map<String, Map<String, String>> NAMESPACE_URIS = new ConcurrentHashMap<String, Map<String, String>>();
	private static final Map<String, IModelPersister> PERSISTERS = new ConcurrentHashMap<String, IModelPersister>();
	private static final Map<String, AbstractMFLoadProcessor> LOAD_PROCESSORS = new ConcurrentHashMap<String, AbstractMFLoadProcessor>();
	private static final Map<String, IMFSaveProcessor> SAVE_PROCESSORS = new ConcurrentHashMap<String, IMFSaveProcessor>();
	private static final Map<String, MFOperationManager> OPERATION_MANAGERS = new ConcurrentHashMap<String, MFOperationManager>();
	private static final Map<String, MFFactory> FACTORIES = new ConcurrentHashMap<String, MFFactory>();
	private static final Map<String, FunctionContext> FUNCTION_CONTEXTS = new ConcurrentHashMap<String, FunctionContext>();
	private static final Map<String, XPathKeySet> KEY_SETS = new ConcurrentHashMap<String, XPathKeySet>();
	private static final Map<String, IMFModelConverter> CONVERTERS = new ConcurrentHashMap<String, IMFModelConverter>();
	private static final Map<String, AbstractReferencedProjectsProvider> REFERENCED_PROJECTS_PROVIDERS = new ConcurrentHashMap<String, AbstractReferencedProjectsProvider>();
	/**
	 * Model id -> element class -> handler; the registered map is stored as given, not wrapped or
	 * copied.
	 */
	private static final Map<String, Map<Class<? extends IMFElement>, IMFClipboardHandler>> CLIPBOARD_HANDLERS = new ConcurrentHashMap<String, Map<Class<? extends IMFElement>, IMFClipboardHandler>>();

	/** The extension point of the model initializers (element "initializer", attribute "class"). */
	public static final String INITIALIZERS_EXTENSION_POINT = "com.cyderex.commons.mf.initializers";

	/**
	 * Read and written only inside the synchronized ensureInitialized; it is set before the
	 * initializers run.
	 */
	private static boolean initialized;

	private MFRegistry() {
	}

	/**
	 * Runs the contributed model initializers, once, before the first lookup of the registry.
	 */
	private static synchronized void ensureInitialized() {
		if (initialized) {
			return;
		}
		// Set before the loop so that an initializer that itself calls a lookup returns here at
		// once instead of running every initializer again, since the class lock is reentrant for
		// the same thread. A start that ends early is not retried.
		initialized = true;
		org.eclipse.core.runtime.IExtensionRegistry registry;
		// Outside a running platform the registry may be null or this call may throw; either way
		// no initializer runs, and lookups see only what was registered directly.
		try {
			registry = org.eclipse.core.runtime.Platform.getExtensionRegistry();
		} catch (RuntimeException e) {
			registry = null;
		}
		if (registry == null) {
			return;
		}
		for (org.eclipse.core.runtime.IConfigurationElement element : registry.getConfigurationElementsFor(INITIALIZERS_EXTENSION_POINT)) {
			// Each initializer has its own try, so a failing one is logged and the others still
			// register.
			try {
				((IMFInitializer) element.createExecutableExtension("class")).init();
			} catch (Exception e) {
				MFPlugin.log(new org.eclipse.core.runtime.Status(org.eclipse.core.runtime.IStatus.ERROR, MFPlugin.PLUGIN_ID,
						"Cannot initialize the model of " + element.getContributor().getName(), e));
			}
		}
	}

	public static void registerNamespaceURIs(String modelId, Map<String, String> nsURIs) {
		// The map is wrapped, not copied: later changes the caller makes to nsURIs show through.
		NAMESPACE_URIS.put(modelId, Collections.unmodifiableMap(nsURIs));
		// the XPaths of the model documents' own nodes (Node.selectNodes) know the prefixes too
		synchronized (com.cyderex.commons.internal.mf.MFFactory.DOC_FACTORY) {
			Map<String, String> all = new java.util.HashMap<String, String>();
			Map<?, ?> known = com.cyderex.commons.internal.mf.MFFactory.DOC_FACTORY.getXPathNamespaceURIs();
			if (known != null) {
				for (Map.Entry<?, ?> e : known.entrySet()) {
					all.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
				}
			}
			// Added last, so this model's URI replaces a known one with the same prefix: known {db
			// -> A} and nsURIs {db -> B} give {db -> B}.
			all.putAll(nsURIs);
			com.cyderex.commons.internal.mf.MFFactory.DOC_FACTORY.setXPathNamespaceURIs(all);
		}
	}

	/**
	 * @return the namespace URIs of the model by prefix (empty if none were registered).
	 */
	public static Map<String, String> getNamespaceURIs(String modelId) {
		ensureInitialized();
		Map<String, String> uris = NAMESPACE_URIS.get(modelId);
		return uris != null ? uris : Collections.<String, String>emptyMap();
	}

	public static void registerModelPersister(IModelPersister persister) {
		// Keyed by the persister's own model id; a second persister with the same id replaces the
		// first. The load and save processors below follow the same rule.
		PERSISTERS.put(persister.getModelId(), persister);
	}

	public static IModelPersister getModelPersister(String modelId) {
		ensureInitialized();
		return PERSISTERS.get(modelId);
	}

	public static void registerLoadProcessor(AbstractMFLoadProcessor processor) {
		LOAD_PROCESSORS.put(processor.getModelId(), processor);
	}

	public static AbstractMFLoadProcessor getLoadProcessor(String modelId) {
		ensureInitialized();
		return LOAD_PROCESSORS.get(modelId);
	}

	public static void registerSaveProcessor(IMFSaveProcessor processor) {
		SAVE_PROCESSORS.put(processor.getModelId(), processor);
	}

	public static IMFSaveProcessor getSaveProcessor(String modelId) {
		ensureInitialized();
		return SAVE_PROCESSORS.get(modelId);
	}

	public static void registerOperationManager(String modelId, MFOperationManager manager) {
		OPERATION_MANAGERS.put(modelId, manager);
	}

	/**
	 * Models that registered none get a manager of their own on first use.
	 */
	public static MFOperationManager getOperationManager(String modelId) {
		ensureInitialized();
		MFOperationManager manager = OPERATION_MANAGERS.get(modelId);
		// Double-checked: the unlocked read is the fast path, and the second read under the lock
		// stops two threads from each creating and storing a manager for the same id.
		if (manager == null) {
			synchronized (OPERATION_MANAGERS) {
				manager = OPERATION_MANAGERS.get(modelId);
				if (manager == null) {
					manager = new MFOperationManager();
					OPERATION_MANAGERS.put(modelId, manager);
				}
			}
		}
		return manager;
	}

	public static void registerModelFactory(String modelId, MFFactory factory) {
		FACTORIES.put(modelId, factory);
	}

	public static MFFactory getModelFactory(String modelId) {
		ensureInitialized();
		return FACTORIES.get(modelId);
	}

	public static void registerFunctionContext(String modelId, FunctionContext context) {
		FUNCTION_CONTEXTS.put(modelId, context);
	}

	public static FunctionContext getFunctionContext(String modelId) {
		ensureInitialized();
		return FUNCTION_CONTEXTS.get(modelId);
	}

	public static void registerKeySet(String modelId, XPathKeySet keySet) {
		KEY_SETS.put(modelId, keySet);
	}

	public static XPathKeySet getKeySet(String modelId) {
		ensureInitialized();
		XPathKeySet keySet = KEY_SETS.get(modelId);
		// Falls back to the shared empty set, so callers need no null check.
		return keySet != null ? keySet : XPathKeySet.EMPTY;
	}

	public static void registerModelConverter(String modelId, IMFModelConverter converter) {
		CONVERTERS.put(modelId, converter);
	}

	public static IMFModelConverter getModelConverter(String modelId) {
		ensureInitialized();
		return CONVERTERS.get(modelId);
	}

	public static void registerReferencedProjectsProvider(String modelId, AbstractReferencedProjectsProvider provider) {
		REFERENCED_PROJECTS_PROVIDERS.put(modelId, provider);
	}

	public static AbstractReferencedProjectsProvider getReferencedProjectsProvider(String modelId) {
		ensureInitialized();
		return REFERENCED_PROJECTS_PROVIDERS.get(modelId);
	}

	public static Iterable<AbstractReferencedProjectsProvider> getReferencedProjectsProviders() {
		ensureInitialized();
		// A live view of the map, so providers registered later show up in it.
		return REFERENCED_PROJECTS_PROVIDERS.values();
	}

	public static void registerClipboardHandlers(String modelId, Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers) {
		CLIPBOARD_HANDLERS.put(modelId, handlers);
	}

	public static Map<Class<? extends IMFElement>, IMFClipboardHandler> getClipboardHandlers(String modelId) {
		ensureInitialized();
		Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers = CLIPBOARD_HANDLERS.get(modelId);
		return handlers != null ? handlers : Collections.<Class<? extends IMFElement>, IMFClipboardHandler>emptyMap();
	}

	/**
	 * The factory that every document of the model is built with: its elements can hold the model
	 * element that wraps them ({@link org.dom4j.Element#getData()}).
	 */
	public static DocumentFactory getDocumentFactory(String modelId) {
		ensureInitialized();
		// modelId is not used: every model shares this one document factory.
		return MFFactory.DOC_FACTORY;
	}
}
