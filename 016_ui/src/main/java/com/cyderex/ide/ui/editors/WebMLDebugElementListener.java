/*
 * Reacts to web debug session events for the graph editor. Per debug target it keeps a provider
 * that turns a variable's model URI into a label and a model location. In
 * EXECUTING_DEBUG_LOCATION_MANAGER it records which model locations each thread is executing. A
 * target's provider exists only between notifyDebugStarted and notifyDebugDisconnected. On each
 * stack change the frames are compared by id, left locations are removed and entered ones added,
 * and the open editor for the thread's model file refreshes its breakpoint layers on the UI
 * thread.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.editors.Editors;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.debug.ModelURI;
import com.cyderex.debug.protocol.VariablePart;
import com.cyderex.generator.helpers.MultiFileHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.debug.core.debug.WebDebugCoreDebug;
import com.cyderex.ide.debug.core.model.IWebDebugElementListener;
import com.cyderex.ide.debug.core.model.WebDebugLocation;
import com.cyderex.ide.debug.core.model.WebDebugTarget;
import com.cyderex.ide.debug.core.model.WebStackFrame;
import com.cyderex.ide.debug.core.model.WebThread;
import com.cyderex.ide.debug.core.model.WebVariable;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.model.ElementRetriever;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Variable born, changed and died notifications are accepted but ignored; only start, disconnect
 * and stack frame changes alter state.
 */
public final class WebMLDebugElementListener implements IWebDebugElementListener {

	
	/**
	 * One provider per debug target; every access synchronizes on this map itself.
	 */
	private final Map<WebDebugTarget, IWebDebugElementListener.IVariablePropertiesProvider> variablePropertiesProviderByDebugTarget = new HashMap<WebDebugTarget, IWebDebugElementListener.IVariablePropertiesProvider>();
	/**
	 * Static, so every instance of this listener shares one record of executing locations; the
	 * manager's public methods synchronize on the manager.
	 */
	public static final IMFDebugLocationManager.IMFExecutingDebugLocationManager EXECUTING_DEBUG_LOCATION_MANAGER = new WebMLExecutingDebugLocationManager();
	
	/**
	 * @see com.cyderex.ide.debug.core.model.IWebDebugElementListener#getModelIdentifier()
	 */
	public String getModelIdentifier() {
		return "web.debugModel";
	}
	
	/**
	 * @see com.cyderex.ide.debug.core.model.IWebDebugElementListener#notifyBornVariables(com.cyderex.ide.debug.core.model.WebStackFrame, java.util.List, java.util.List)
	 */
	public void notifyBornVariables(WebStackFrame webStackFrame, List<WebVariable> newVariables,
			List<WebVariable> oldVariables) {
	}

	/**
	 * @see com.cyderex.ide.debug.core.model.IWebDebugElementListener#notifyChangedVariables(com.cyderex.ide.debug.core.model.WebStackFrame, java.util.List, java.util.List)
	 */
	public void notifyChangedVariables(WebStackFrame webStackFrame, List<WebVariable> newVariables,
			List<WebVariable> oldVariables) {
	}

	/**
	 * @see com.cyderex.ide.debug.core.model.IWebDebugElementListener#notifyDiedVariables(com.cyderex.ide.debug.core.model.WebStackFrame, java.util.List, java.util.List)
	 */
	public void notifyDiedVariables(WebStackFrame webStackFrame, List<WebVariable> newVariables, List<WebVariable> oldVariables) {
	}

	/**
	 * @see com.cyderex.ide.debug.core.model.IWebDebugElementListener#notifyDebugDisconnected(com.cyderex.ide.debug.core.model.WebDebugTarget)
	 */
	public void notifyDebugDisconnected(WebDebugTarget webDebugTarget) {
		// A null target is logged as a warning and otherwise ignored; the same holds in
		// notifyDebugStarted.
		if (webDebugTarget == null) {
			Logs.logWarning(new NullPointerException(), null, null);
			return;
		}
		
		synchronized (variablePropertiesProviderByDebugTarget) {
			// After removal, getVariablePropertiesProvider returns null for this target, and the
			// provider's cached maps go with it.
			variablePropertiesProviderByDebugTarget.remove(webDebugTarget);
		}
	}

	/**
	 * @see com.cyderex.ide.debug.core.model.IWebDebugElementListener#notifyDebugStarted(com.cyderex.ide.debug.core.model.WebDebugTarget)
	 */
	public void notifyDebugStarted(WebDebugTarget webDebugTarget) {
		if (webDebugTarget == null) {
			Logs.logWarning(new NullPointerException(), null, null);
			return;
		}
		
		synchronized (variablePropertiesProviderByDebugTarget) {
			// A second start for the same target logs a warning, then a new provider replaces the
			// old one, so its maps are rebuilt from the current model.
			IVariablePropertiesProvider variablePropertiesProvider = variablePropertiesProviderByDebugTarget.get(webDebugTarget);
			if (variablePropertiesProvider != null) {
				Logs.logWarning(new Exception(IVariablePropertiesProvider.class.getSimpleName() + " already exits for " + webDebugTarget), null, null);
			}
			// The provider is built while the map lock is held, so its model copy and id
			// simplification finish before any other access to the map.
			variablePropertiesProvider = new VariablePropertiesProvider(webDebugTarget);
			variablePropertiesProviderByDebugTarget.put(webDebugTarget, variablePropertiesProvider);
		}
	}

	/**
	 * @see com.cyderex.ide.debug.core.model.IWebDebugElementListener#notifyStackFramesChanged(com.cyderex.ide.debug.core.model.WebThread, java.util.List, java.util.List)
	 */
	public void notifyStackFramesChanged(final WebThread webThread, List<WebStackFrame> newStackFrames, List<WebStackFrame> oldStackFrames) {
		// Frames are compared by id. Example: new frames [A, B] and old frames [B, C] leave {A} in
		// this map; C's location is removed and A's added, while B, present in both, is untouched.
		// The LinkedHashMap keeps the new frames' order for the adds.
		Map<String, WebStackFrame> stackFrameToAdd = new LinkedHashMap<String, WebStackFrame>();
		// init map with new frames
		for (WebStackFrame stackFrame : newStackFrames) {
			String id = stackFrame.getId();
			// Duplicate ids among the new frames throw a RuntimeException before any location is
			// changed.
			if (stackFrameToAdd.containsKey(id)) {
				throw new RuntimeException("Invalid case: Frame id " + id + " already visited");
			}
			stackFrameToAdd.put(id, stackFrame);
		}
		// cleanup map using old frames and removing existing ones
		for (WebStackFrame stackFrame : oldStackFrames) {
			String id = stackFrame.getId();
			WebStackFrame removed = stackFrameToAdd.remove(id);
			// null means the old frame has no counterpart among the new ones, so the thread has
			// left that location.
			if (removed == null) {
				EXECUTING_DEBUG_LOCATION_MANAGER.removeExecutingWebDebugLocation(webThread, stackFrame.getWebDebugLocation());
			}
		}

		// Only frames missing from the old list are added; the manager throws if the same thread
		// is registered twice under one location key.
		for (WebStackFrame stackFrame : stackFrameToAdd.values()) {
			EXECUTING_DEBUG_LOCATION_MANAGER.addExecutingWebDebugLocation(webThread, stackFrame.getWebDebugLocation());
		}

		// Searches the open WebProjectEditors for one showing the thread's model file; the return
		// below stops after the first match.
		for (final IEditorReference ref : Editors.getEditors()) {
			String id = ref.getId();
			if (WebProjectEditor.class.getName().equals(id)) {
				IEditorInput input = null;
				try {
					input = ref.getEditorInput();
				} catch (PartInitException e) {
					// An editor whose input cannot be obtained is skipped.
					continue;
				}
				if (input instanceof IFileEditorInput) {
					IFile file = ((IFileEditorInput) input).getFile();
					IFile modelFile = webThread.getModelFile();
					if ((file != null) && file.equals(modelFile)) {
						// getCurrent is null off the UI thread, and then the workbench display is
						// used.
						Display display = Display.getCurrent();
						if (display == null) {
							display = PlatformUI.getWorkbench().getDisplay();
						}
						// The runnable stores its failure in this one-slot array, so it is
						// rethrown here on the calling thread; a RuntimeException keeps its type
						// and other throwables are wrapped.
						final RuntimeException[] errors = new RuntimeException[1];
						display.syncExec(new Runnable() {
							public void run() {
								try {
									// getEditor(false) does not restore a part that has not been
									// created; the cast assumes editors with this id are
									// MFMultiEditor.
									MFMultiEditor editor = (MFMultiEditor) ref.getEditor(false);
									editor.refreshBreakpointsLayersVisibility();
								} catch (RuntimeException e) {
									errors[0] = e;
								} catch (Throwable t) {
									errors[0] = new RuntimeException(t);
								}
							}
						});
						if (errors[0] != null) {
							throw errors[0];
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * The class is contributed by {@link WebMLDebugElementListener}
	 */
	private static final class WebMLExecutingDebugLocationManager implements IMFDebugLocationManager.IMFExecutingDebugLocationManager {
		/**
		 * Holds, for each key, the location object most recently added under it.
		 */
		private final Map<String, WebDebugLocation> webDebugLocationByKey = Maps.newHashMap();
		/**
		 * Universal ids of the threads currently at each key. A key is present here exactly when
		 * it is in webDebugLocationByKey, because add and remove change both together.
		 */
		private final Map<String, Set<String>> universalThreadIdsByKey = Maps.newHashMap();
		/**
		 * Model location strings per file, derived from the locations in webDebugLocationByKey.
		 */
		private final Map<IFile, Collection<String>> modelLocationsByFile = Maps.newHashMap();

		/**
		 * @see com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager.IMFExecutingDebugLocationManager#isEmpty()
		 */
		@Override
		public synchronized boolean isEmpty() {
			// Keys leave both maps together, so this is empty exactly when no thread is registered
			// at any location.
			return webDebugLocationByKey.isEmpty();
		}

		/**
		 * @see com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager.IMFExecutingDebugLocationManager#getModelExecutingLocationsByFile(org.eclipse.core.resources.IFile)
		 */
		@Override
		public synchronized Collection<String> getModelExecutingLocationsByFile(IFile modelFile) {
			// A null or unknown file yields an empty set, never null. Otherwise a copy of the
			// internal set is returned.
			Collection<String> ret = modelFile != null ? modelLocationsByFile.get(modelFile) : null;
			return ret == null ? Collections.<String> emptySet() : new HashSet<String>(ret);
		}

		/**
		 * @see com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager.IMFExecutingDebugLocationManager#getWebDebugLocation(org.eclipse.core.resources.IFile,
		 *      java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public synchronized Object getWebDebugLocation(IFile modelFile, String location, String typeName, String stepName) {
			// typeName and stepName must equal the name() values used when the location was added;
			// otherwise the key differs and null is returned.
			String key = computeKey(modelFile, location, typeName, stepName);
			return webDebugLocationByKey.get(key);
		}

		/**
		 * @see com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager.IMFExecutingDebugLocationManager#addExecutingWebDebugLocation(java.lang.Object,
		 *      java.lang.Object)
		 */
		@Override
		public synchronized void addExecutingWebDebugLocation(Object thread, Object webLocation) {
			WebDebugLocation webDebugLocation = (WebDebugLocation) webLocation;
			// Locations with no type or step are ignored because computeKey calls name() on both;
			// threads that are not WebThreads are ignored too.
			if ((webDebugLocation.type == null) || (webDebugLocation.step == null) || !(thread instanceof WebThread)) {
				return;
			}
			WebThread webThread = (WebThread) thread;
			String universalThreadId = webThread.getUniveraslId();
			// Key example: file F, location L, type T and step S give F$L$T$S.
			String key = computeKey(webDebugLocation);

			Set<String> universalThreadIds = universalThreadIdsByKey.get(key);
			if (universalThreadIds == null) {
				universalThreadIds = new HashSet<String>();
				universalThreadIdsByKey.put(key, universalThreadIds);
			}
			// The same thread twice under one key throws; different threads may share a key.
			boolean added = universalThreadIds.contains(universalThreadId);
			if (added) {
				throw new RuntimeException("Invalid case: ThreadId=" + universalThreadId + " Location=" + key);
			}
			universalThreadIds.add(universalThreadId);
			// A later thread under the same key replaces the stored location object; the key
			// itself stays until its last thread is removed.
			webDebugLocationByKey.put(key, webDebugLocation);

			// register every model location
			registerModelLocation(webDebugLocation);
		}

		/**
		 * @param webDebugLocation
		 */
		private void registerModelLocation(WebDebugLocation webDebugLocation) {
			if (webDebugLocation == null) {
				return;
			}

			// A location with no file or an empty location string stays under its key but is not
			// listed by file.
			IFile modelFile = webDebugLocation.modelFile;
			if (modelFile == null) {
				return;
			}
			String loc = webDebugLocation.location;
			if (Strings.isNullOrEmpty(loc)) {
				return;
			}

			Collection<String> locs = modelLocationsByFile.get(modelFile);
			if (locs == null) {
				locs = Sets.newHashSet();
				modelLocationsByFile.put(modelFile, locs);
			}
			// A set, so keys that share file and location string but differ in type or step add
			// the string once.
			locs.add(loc);
		}

		/**
		 * @see com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager.IMFExecutingDebugLocationManager#removeExecutingWebDebugLocation(java.lang.Object,
		 *      java.lang.Object)
		 */
		@Override
		public synchronized void removeExecutingWebDebugLocation(Object thread, Object webLocation) {
			WebDebugLocation webDebugLocation = (WebDebugLocation) webLocation;
			if ((webDebugLocation.type == null) || (webDebugLocation.step == null) || !(thread instanceof WebThread)) {
				return;
			}

			WebThread webThread = (WebThread) thread;
			String universalThreadId = webThread.getUniveraslId();
			// The key is rebuilt as in add, so the location passed must carry the same file,
			// location, type and step.
			String key = computeKey(webDebugLocation);
			Set<String> universalThreadIds = universalThreadIdsByKey.get(key);
			// Removing a thread that was never added under this key throws.
			boolean removed = universalThreadIds != null && universalThreadIds.contains(universalThreadId);
			if (!removed) {
				throw new RuntimeException("Invalid case: ThreadId=" + universalThreadId + " Location=" + key);
			}
			universalThreadIds.remove(universalThreadId);
			// The key is dropped only when its last thread leaves. It must leave
			// webDebugLocationByKey before unregisterModelLocation runs, or that method's scan
			// would find this very location and keep the string.
			if (universalThreadIds.isEmpty()) {
				universalThreadIdsByKey.remove(key);
				webDebugLocationByKey.remove(key);
				// unregister every model location
				unregisterModelLocation(webDebugLocation);
			}
		}

		/**
		 * @param webDebugLocation
		 */
		private void unregisterModelLocation(WebDebugLocation webDebugLocation) {
			if (webDebugLocation == null) {
				return;
			}
			IFile modelFile = webDebugLocation.modelFile;
			if (modelFile == null) {
				return;
			}
			String loc = webDebugLocation.location;
			if (Strings.isNullOrEmpty(loc)) {
				return;
			}

			// Nothing was registered for this file, so there is nothing to remove.
			Collection<String> locs = modelLocationsByFile.get(modelFile);
			if (locs == null) {
				return;
			}

			// The string is removed only when no remaining key still has this location.
			for (WebDebugLocation other : webDebugLocationByKey.values()) {
				// Example: keys F$L$T1$S and F$L$T2$S both list L for F; removing the first finds
				// the second here and keeps L.
				if (modelFile.equals(other.modelFile) && loc.equals(other.location)) {
					return;
				}
			}
			locs.remove(loc);

			// The file entry is dropped with its last string, so getModelExecutingLocationsByFile
			// then returns an empty set for it.
			if (locs.isEmpty()) {
				modelLocationsByFile.remove(modelFile);
			}

		}

		/**
		 * @param modelFile
		 * @param location
		 * @param typeName
		 * @param stepName
		 * @return the key
		 */
		private static final String computeKey(IFile modelFile, String location, String typeName, String stepName) {
			// String concatenation turns null parts into the text null, so null arguments still
			// produce a key.
			return modelFile + "$" + location + "$" + typeName + "$" + stepName;
		}

		/**
		 * @param webDebugLocation
		 * @return the key
		 */
		private static final String computeKey(WebDebugLocation webDebugLocation) {
			// Callers check type and step for null first; this overload would throw
			// NullPointerException on either.
			return computeKey(webDebugLocation.modelFile, webDebugLocation.location, webDebugLocation.type.name(),
					webDebugLocation.step.name());
		}

	}

	/**
	 * @see com.cyderex.ide.debug.core.model.IWebDebugElementListener#computeVariableName(com.cyderex.debug.protocol.VariablePart,
	 *      com.cyderex.ide.debug.core.model.IWebDebugElementListener.IVariablePropertiesProvider)
	 */
	public String computeVariableName(VariablePart variablePart, IVariablePropertiesProvider variablePropertiesProvider) {
		// Falls back to the runtime name when the provider has no label or any lookup throws; a
		// throw is also logged.
		String defaultName = variablePart.getName();
		try {

			ModelURI modelURI = variablePart.getModel();
			String label = variablePropertiesProvider.getVariableName(modelURI);
			if (label == null) {
				return defaultName;
			}
			return label;

		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}

		return defaultName;
	}

	/**
	 * @see com.cyderex.ide.debug.core.model.IWebDebugElementListener#computeVariableModelLocation(com.cyderex.debug.protocol.VariablePart,
	 *      com.cyderex.ide.debug.core.model.IWebDebugElementListener.IVariablePropertiesProvider)
	 */
	public String computeVariableModelLocation(VariablePart variablePart,
			IVariablePropertiesProvider variablePropertiesProvider) {
		try {

			ModelURI modelURI = variablePart.getModel();
			// Unlike computeVariableName there is no fallback: null means no location, whether it
			// came from the provider or from a logged failure.
			String location = variablePropertiesProvider.getVariableModelLocation(modelURI);
			if (location == null) {
				return null;
			}
			return location;

		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}

		return null;
	}

	/**
	 * @see com.cyderex.ide.debug.core.model.IWebDebugElementListener#getVariablePropertiesProvider(com.cyderex.ide.debug.core.model.WebDebugTarget)
	 */
	public IVariablePropertiesProvider getVariablePropertiesProvider(WebDebugTarget webDebugTarget) {
		// Returns null for a target that was never started or has been disconnected.
		synchronized (variablePropertiesProviderByDebugTarget) {
			return variablePropertiesProviderByDebugTarget.get(webDebugTarget);
		}
	}

	/**
	 * The class is contributed by {@link WebMLDebugElementListener}
	 */
	static final class VariablePropertiesProvider implements IVariablePropertiesProvider {
		/**
		 * Target whose model file every map below is built from.
		 */
		private final WebDebugTarget fWebDebugTarget;
		/**
		 * Filled by simplifyIds in the constructor; updateParameterMaps looks units up here by
		 * their simplified id.
		 */
		final Map<String, Element> simplifiedElements = new HashMap<String, Element>();
		/**
		 * Read-only conversion map from simplifyIds, used by getDefaultModelLocation; empty when
		 * the model was not available.
		 */
		private final Map<String, String> idConversionMap;
		/**
		 * Per unit id, maps parameter name to label; filled lazily by updateParameterMaps.
		 */
		private final Map<String, Map<String, String>> labelsMap = new HashMap<String, Map<String, String>>();
		/**
		 * Per unit id, maps parameter name to model location; filled together with labelsMap.
		 */
		private final Map<String, Map<String, String>> locationsMap = new HashMap<String, Map<String, String>>();

		/**
		 * @param webDebugTarget
		 */
		public VariablePropertiesProvider(WebDebugTarget webDebugTarget) {
			this.fWebDebugTarget = webDebugTarget;
			IFile modelFile = fWebDebugTarget.getModelFile();
			IMFRootElement mfRootElement = MFPlugin.getDefault().getModel(modelFile);
			// Without a model the provider is still created, with an empty idConversionMap and no
			// simplified elements.
			if (mfRootElement == null) {
				Logs.logWarning(new Exception("Model not available for file " + modelFile), null, null);
				idConversionMap = Collections.emptyMap();
				return;
			}
			// The simplification works on a deep copy, so the editor's model is not altered; the
			// copy is placed in a new document of its own.
			Element projectElement = ((MFElement) mfRootElement).getDOMElement().createCopy();
			DocumentFactory.getInstance().createDocument().add(projectElement);
			MultiFileHelper multiFileHelper = new MultiFileHelper(projectElement);
			multiFileHelper.simplifyIds(projectElement, this.simplifiedElements);
			// The conversion map is read after simplifyIds has run and is wrapped read-only.
			idConversionMap = Collections.unmodifiableMap(multiFileHelper.getIdConversionMap());
		}

		/**
		 * @see com.cyderex.ide.debug.core.model.IWebDebugElementListener.IVariablePropertiesProvider#getVariableName(com.cyderex.debug.ModelURI)
		 */
		@Override
		public String getVariableName(ModelURI modelURI) {
			try {
				if (modelURI == null) {
					return null;
				}
				String scheme = modelURI.getScheme();
				String identifier = modelURI.getIdentifier();
				// inparam identifiers resolve to a label; id identifiers and any other scheme give
				// null, so computeVariableName keeps the runtime name.
				if ("inparam".equals(scheme)) {
					return getInputParameterLabel(identifier);
				} else if ("id".equals(scheme)) {
					return null;
				}
			} catch (Throwable t) {
				// Failures, such as a missing label, are only traced on the WEB_VARIABLES debug
				// channel, and null is returned.
				WebDebugCoreDebug.WEB_VARIABLES.debug(Throwables.getStackTraceAsString(t));
			}
			return null;
		}

		/**
		 * @see com.cyderex.ide.debug.core.model.IWebDebugElementListener.IVariablePropertiesProvider#getVariableModelLocation(com.cyderex.debug.ModelURI)
		 */
		@Override
		public String getVariableModelLocation(ModelURI modelURI) {
			try {
				if (modelURI == null) {
					return null;
				}
				String scheme = modelURI.getScheme();
				String identifier = modelURI.getIdentifier();
				if ("inparam".equals(scheme)) {
					return getInputParameterModelLocation(identifier);
				} else if ("id".equals(scheme)) {
					// Here id identifiers do resolve, to an id('...') expression.
					return getDefaultModelLocation(identifier);
				}
			} catch (Throwable t) {
				WebDebugCoreDebug.WEB_VARIABLES.debug(Throwables.getStackTraceAsString(t));
			}
			return null;
		}

		private String getDefaultModelLocation(String identifier) {
			// The converted id, or the identifier as chosen by Strings2.defaultIfEmpty, is wrapped
			// as id('...'); for example, a ref of abc gives id('abc').
			String ref = Strings2.defaultIfEmpty(idConversionMap.get(identifier), identifier);
			if (Strings.isNullOrEmpty(ref)) {
				return null;
			}
			return "id('" + ref + "')";
		}

		private final String getInputParameterLabel(String identifier) throws Throwable {
			// The identifier is split at its last slash into unit id and parameter name, e.g.
			// unitA/p1; if either part is empty, null is returned.
			String paramNameToFind = Strings.nullToEmpty(Strings2.substringAfterLast(identifier, "/"));
			String unitSimpleId = Strings.nullToEmpty(Strings2.substringBeforeLast(identifier, "/"));
			if (Strings.isNullOrEmpty(unitSimpleId) || Strings.isNullOrEmpty(paramNameToFind)) {
				return null;
			}
			Map<String, String> paramName2labelMap = labelsMap.get(unitSimpleId);
			// A unit's maps are loaded once, on the first lookup of any of its parameters, and
			// reused after that.
			if (paramName2labelMap == null) {
				updateParameterMaps(unitSimpleId, paramNameToFind);
			}

			paramName2labelMap = labelsMap.get(unitSimpleId);
			// A parameter missing from the map or without a label fails checkState;
			// getVariableName catches that and returns null.
			String label = paramName2labelMap.get(paramNameToFind);
			Preconditions.checkState(!Strings.isNullOrEmpty(label), "Label not found for %s", paramNameToFind);
			// Example: label Customer for parameter p1 gives Customer [p1].
			return label + " [" + paramNameToFind + "]";
		}

		private final String getInputParameterModelLocation(String identifier) throws Throwable {
			String paramNameToFind = Strings.nullToEmpty(Strings2.substringAfterLast(identifier, "/"));
			String unitSimpleId = Strings.nullToEmpty(Strings2.substringBeforeLast(identifier, "/"));
			if (Strings.isNullOrEmpty(unitSimpleId) || Strings.isNullOrEmpty(paramNameToFind)) {
				return null;
			}
			Map<String, String> paramName2locationMap = locationsMap.get(unitSimpleId);
			if (paramName2locationMap == null) {
				updateParameterMaps(unitSimpleId, paramNameToFind);
			}

			paramName2locationMap = locationsMap.get(unitSimpleId);
			// null when the parameter had no refId or is not listed.
			return paramName2locationMap.get(paramNameToFind);
		}

		/**
		 * @param unitSimpleId
		 * @param paramNameToFind
		 * @throws Throwable
		 */
		private final void updateParameterMaps(String unitSimpleId, String paramNameToFind) throws Throwable {
			// Both maps are registered before loading, so if loading throws the unit keeps empty
			// maps and is not loaded again.
			Map<String, String> paramName2labelMap = new HashMap<String, String>();
			labelsMap.put(unitSimpleId, paramName2labelMap);
			Map<String, String> paramName2locationMap = new HashMap<String, String>();
			locationsMap.put(unitSimpleId, paramName2locationMap);
			IFile modelFile = fWebDebugTarget.getModelFile();
			IProject project = modelFile.getProject();
			ComponentsProjectType supportedComponentsProjectType = ComponentsProjectType.getSupportedType(project);
			// Absolute path of the directory holding the model file, passed to LinkHelper.
			String projectDir = modelFile.getLocation().toFile().getParentFile().getAbsolutePath();
			IMFRootElement rootElement = MFPlugin.getDefault().getModel(modelFile);
			IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(rootElement);
			Element unit = simplifiedElements.get(unitSimpleId);
			ElementRetriever elementRetriever = new ElementRetriever() {
				@Override
				public String getElementId(IElement element) {
					return element.getId();
				}
			};
			List<?> parameters = LinkHelper.getUnitInputParameters(unit, elementRetriever, projectDir, referencedProjects,
					supportedComponentsProjectType).selectNodes("InputParameters/InputParameter[string(@hideCoupling) != 'true']");
			if ((parameters != null) && !parameters.isEmpty()) {
				for (Object obj : parameters) {
					if (obj instanceof Element) {
						Element parameter = (Element) obj;
						String paramName = parameter.attributeValue("name");
						String paramLabel = parameter.attributeValue("label");
						// The label is stored even when absent, as null, which
						// getInputParameterLabel then rejects.
						paramName2labelMap.put(paramName, paramLabel);

						String refId = parameter.attributeValue("refId");
						if (!Strings.isNullOrEmpty(refId)) {
							// refId is stored in its id('...') form, the same form
							// getDefaultModelLocation gives for id URIs.
							refId = getDefaultModelLocation(refId);
							paramName2locationMap.put(paramName, refId);
						}
					}
				}
			}
		}

	}

}
