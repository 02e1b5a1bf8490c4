/*
 * Computes new ids for elements of a multi-file project model and rewrites the references to them.
 * fixSyntaxId unpacks a ReplacerConfiguration and runs doFixSyntaxId either directly or inside a
 * ModelReaderJob. doFixSyntaxId walks the tree with computeCorrectIds to fill an old-to-new id
 * map, then hands each main child to replaceIdForElement. That method skips elements that a regex
 * from findMainOldIds cannot match, pastes a DOM copy through the clipboard handler with a
 * WRImportMultiFileProjectContext, and writes the recorded values back into the live DOM.
 * createConverterFileMap only fills the map. The map and the reserved-id set are mutated
 * throughout the recursive walk.
 */
package com.cyderex.ide.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.collect.Collections3;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.SubProgressMonitorManager;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.jobs.ModelReaderJob;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.MultiFileProjectChecker.IdValidator;
import com.cyderex.ide.model.WRImportMultiFileProjectContext.ReplaceIdInfo;
import com.cyderex.ide.units.core.ISubComponentType;
import com.cyderex.ide.units.core.ISubEventType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.model.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.Text;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Helper methods to compute and replace ids in multi-file projects.
 */
public final class MultiFileProjectConverterHelper {

	//------------------- ReplacerConfiguration -------------------------

	public static final class ReplacerConfiguration {

		/**
		 * Starts an empty configuration with no job, no monitor, both flags false and both id sets
		 * null; values are then chained through the setters below.
		 */
		public static final ReplacerConfiguration get() {
			return new ReplacerConfiguration();
		}

		/**
		 * When set, the replacement runs inside a model reader job of this name instead of on the
		 * calling thread.
		 */
		private String jobName;
		private IProgressMonitor monitor;
		/**
		 * When true, doFixSyntaxId initializes the root's id provider first, and disposes it again
		 * if the run fails.
		 */
		private boolean initIdProvider;
		/**
		 * When true, getFirstFreeId builds each new id by putting the parent id in front of the
		 * old id, instead of asking the id provider for a free one.
		 */
		private boolean reuseOldIds;

		/**
		 * Both sets are held as unmodifiable views of the caller's sets. doFixSyntaxId copies
		 * reservedIds into a fresh mutable set before it adds to it.
		 */
		private Set<String> reservedIds;
		private Set<String> localReferencingUnitIds;

		//-------- constructor

		private ReplacerConfiguration() {
		}

		//----------------

		public ReplacerConfiguration jobName(String jobName) {
			// Job name and monitor exclude each other. Whichever is set first makes the other
			// setter fail its state check, because a job supplies its own monitor.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(jobName));
			Preconditions.checkState(monitor == null);

			this.jobName = jobName;
			return this;
		}

		public ReplacerConfiguration monitor(IProgressMonitor monitor) {
			Preconditions.checkNotNull(monitor);
			Preconditions.checkState(Strings.isNullOrEmpty(jobName));

			this.monitor = monitor;
			return this;
		}

		public ReplacerConfiguration initIdProvider(boolean initIdProvider) {
			this.initIdProvider = initIdProvider;
			return this;
		}

		public ReplacerConfiguration reuseOldIds(boolean reuseOldIds) {
			this.reuseOldIds = reuseOldIds;
			return this;
		}

		/**
		 * Null stays null, which later means there are no reserved ids and no locally referencing
		 * unit ids.
		 */
		public ReplacerConfiguration reservedIds(Set<String> reservedIds) {
			if (reservedIds == null) {
				this.reservedIds = reservedIds;
			} else {
				this.reservedIds = Collections.unmodifiableSet(reservedIds);
			}
			return this;
		}

		public ReplacerConfiguration localReferencingUnitIds(Set<String> localReferencingUnitIds) {
			if (localReferencingUnitIds == null) {
				this.localReferencingUnitIds = localReferencingUnitIds;
			} else {
				this.localReferencingUnitIds = Collections.unmodifiableSet(localReferencingUnitIds);
			}
			return this;
		}

	}

	//------------------- Log -------------------------

	/**
	 * enable for debugging.
	 */
	public static final boolean DEBUG = "".equals("xx") && MFDebugHelper.ENABLED;

	private static final SimpleDateFormat SDF = new SimpleDateFormat("HH:mm:ss:SSS");

	//-------------------- compute new ids -------------------------

	public static final List<ReplaceIdInfo> fixSyntaxId(IMFElement element, IProject project,
			@Nonnull ReplacerConfiguration replacerConfiguration) throws Throwable {
		Preconditions.checkNotNull(replacerConfiguration);
		return fixSyntaxId(element, project, replacerConfiguration.initIdProvider, replacerConfiguration.reuseOldIds,
				replacerConfiguration.reservedIds, replacerConfiguration.jobName, replacerConfiguration.monitor,
				replacerConfiguration.localReferencingUnitIds);
	}

	private static final List<ReplaceIdInfo> fixSyntaxId(IMFElement element, IProject project, boolean initIdProvider,
			boolean reuseOldIds, Set<String> reservedIds, String jobName, IProgressMonitor monitor,
			Set<String> localReferencingUnitIds) throws Throwable {
		// Without a job name the work runs on the calling thread with the configured monitor,
		// which may be null.
		if (jobName == null) {
			return doFixSyntaxId(element, project, initIdProvider, reuseOldIds, reservedIds, localReferencingUnitIds,
					monitor);
		} else {
			// run the replacement inside a model reader job
			Supplier<IMFElement> elementSupplier = new Supplier<IMFElement>() {
				// The supplier hands the element out exactly once and then drops its reference, so
				// a second get fails the null check instead of reusing the element.
				private final IMFElement[] tempElement = new IMFElement[] { element };

				@Override
				public IMFElement get() {
					IMFElement res = tempElement[0];
					Preconditions.checkNotNull(res);
					tempElement[0] = null;
					return res;
				}

			};
			// This one-slot array carries the job's result out of the anonymous class. go must
			// have filled it by the time it returns, because the slot is read right after.
			final Object temp[] = new Object[1];
			new ModelReaderJob(jobName) {

				@Override
				@SuppressWarnings("unchecked")
				public void perform(IProgressMonitor monitor) throws Throwable {
					IMFElement e = elementSupplier.get();
					Preconditions.checkNotNull(e);
					temp[0] = doFixSyntaxId(e, project, initIdProvider, reuseOldIds, reservedIds, localReferencingUnitIds,
							monitor);
				}

			}.go(true, 300);
			// The result is copied into a new list and the slot is cleared, so the job keeps no
			// reference to it.
			@SuppressWarnings("unchecked")
			List<ReplaceIdInfo> replaceIdInfoList = Lists.newArrayList((List<ReplaceIdInfo>) temp[0]);
			temp[0] = null;
			return replaceIdInfoList;
		}
	}

	private static final List<ReplaceIdInfo> doFixSyntaxId(IMFElement element, IProject project, boolean initIdProvider,
			boolean reuseOldIds, Set<String> reservedIds, Set<String> localReferencingUnitIds, IProgressMonitor monitor)
			throws Throwable {
		IMFRootElement rootElement = element.getRootElement();
		IMFIdProvider idProvider = null;
		List<ReplaceIdInfo> replaceIdInfoList = Lists.newArrayList();

		try {
			// The provider is initialized here only when the configuration asks for it; otherwise
			// the root's current provider is used as it is.
			if (initIdProvider) {
				MFUIPlugin.initIdProvider(rootElement, project);
			}
			idProvider = rootElement.getIdProvider();

			Map<String, String> oldId2newIdMap = Maps.newHashMap();
			Set<String> unknownTags = new HashSet<String>();
			StringBuffer messageBuffer = null;
			// The walk starts at the root with no parent id, no forced ids and no message buffer,
			// so validator messages are dropped. Reserved ids are copied so new ids can be added
			// without touching the caller's set.
			computeCorrectIds(rootElement, null, idProvider, oldId2newIdMap, WebMLElementHelper.getUnchangeableIds(),
					unknownTags, reuseOldIds, reservedIds != null ? new HashSet<String>(reservedIds) : new HashSet<String>(),
					MultiFileProjectChecker.DEFAULT_ID_VALIDATOR, messageBuffer, null,
					project);

			// When nothing needs replacing, the method returns before any progress is reported and
			// without reinitializing the provider.
			if (oldId2newIdMap.isEmpty()) {
				return replaceIdInfoList;
			}

			// Five progress units are used: one to build the old-id pattern and four shared by the
			// main children, one tick for each child.
			SubProgressMonitorManager progressMonitorManager = new SubProgressMonitorManager(monitor, 5);

			try {
				progressMonitorManager.startSubTask("Processing referenced ids");

				Collection<IMFElement> children = retrieveMainElements(element);

				Pattern oldIdsPattern = null;
				// The pattern is built only when there are children to scan; with none, the loop
				// below does nothing.
				if (!children.isEmpty()) {
					SubMonitor subMonitor = progressMonitorManager.newChild(1);
					try {
						oldIdsPattern = findMainOldIds(oldId2newIdMap.keySet(), subMonitor);
					} finally {
						subMonitor.done();
					}
				}

				int size = children.size();
				SubProgressMonitorManager progressMonitorManager2 = new SubProgressMonitorManager(
						progressMonitorManager.newChild(4), null, size, size);

				for (Iterator<IMFElement> iterator = children.iterator(); iterator.hasNext();) {
					IMFElement child = iterator.next();
					List<ReplaceIdInfo> list = replaceIdForElement(child, rootElement, oldId2newIdMap, oldIdsPattern,
							localReferencingUnitIds, project, progressMonitorManager2.newChild(1));
					// The results of all children are gathered in the order of the children.
					if ( list != null && !list.isEmpty()) {
						replaceIdInfoList.addAll(list);
					}
				}
				progressMonitorManager2.done();

			} finally {
				progressMonitorManager.done();
			}
			// The provider is reinitialized after all replacements, so it reflects the ids that
			// are now present.
			idProvider.reinit();
			return replaceIdInfoList;
		} catch (Throwable e) {
			// On failure the provider is disposed only when this call initialized it. A disposal
			// error is logged, so the original throwable is still the one rethrown.
			try {
				if (initIdProvider) {
					if (idProvider != null) {
						idProvider.dispose();
					}
				}
			} catch (Throwable e1) {
				Logs.logError(e1, e1.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
			}
			throw e;
		}
	}

	/**
	 * Dumps the validation log, the sorted id map and any unknown element types to standard error.
	 * A null message buffer is printed as "null".
	 */
	public static final void printOutOldId2NewIdMap(Map<String, String> oldId2newIdMap, Set<String> unknownTags,
			StringBuffer messageBuffer) {
		System.err.println("*********************************************");
		System.err.println("Validation log");
		System.err.println("*********************************************");
		System.err.println(messageBuffer);

		System.err.println("*********************************************");
		System.err.println("oldId2newIdMap");
		System.err.println("*********************************************");
		List<String> keys = new ArrayList<String>(oldId2newIdMap.keySet());
		Collections.sort(keys);
		// Keys are padded to the length of the longest key so the arrows line up. With keys "a"
		// and "abc", "a" is printed with two trailing spaces before " => ".
		int length = 0;
		for (String key : keys) {
			length = Math.max(length, key.length());
		}
		for (String key : keys) {
			System.err.println(StringUtils.rightPad(key, length) + " => " + oldId2newIdMap.get(key));
		}

		if ( unknownTags != null && !unknownTags.isEmpty() ) {
			List<String> unknownTagsList = new ArrayList<String>(unknownTags);
			Collections.sort(unknownTagsList);
			System.err.println("I cannot replace id for the following unknown element types: " + StringUtils.join(unknownTagsList, ", "));
		}
	}

	//---------------------------- replaceIdForElement -----------------------------

	/**
	 * @deprecated Use replaceIdForElement(IMFElement, IMFRootElement, Map, Pattern, Set, IProject, IProgressMonitor), please.
	 */
	@Deprecated
	public static final List<ReplaceIdInfo> replaceIdForElement(IMFElement startingElement,
			IMFRootElement rootElement, Map<String, String> oldId2newIdMap, IProgressMonitor monitor) {
		// The project comes from the file of the root element. No prefilter pattern and no local
		// ids are passed, so every element gets full processing.
		IProject project = MFPlugin.getDefault().getFile(rootElement).getProject();
		return replaceIdForElement(startingElement, rootElement, oldId2newIdMap, null, null, project, monitor);
	}

	/**
	 * @param startingElement the element in which ids have to be replaced
	 * @param rootElement the root element the starting element belongs to
	 * @param oldId2newIdMap the map <key, value> where key are old ids and value, respectively, new ids
	 * @param oldIdsPattern the pattern matching the old ids, or null to skip the preliminary check
	 */
	public static final List<ReplaceIdInfo> replaceIdForElement(IMFElement startingElement,
			IMFRootElement rootElement, Map<String, String> oldId2newIdMap, Pattern oldIdsPattern,
			Set<String> localReferencingUnitIds, IProject project, @Nullable IProgressMonitor monitor) {
		try {
			// With nothing to replace, the method returns an empty list; bundle keys and comments
			// below are never rewritten either.
			if (oldId2newIdMap == null || oldId2newIdMap.isEmpty()) {
				return Lists.newArrayList();
			}

			if (startingElement instanceof IBundleKey) {
				return Lists.newArrayList();
			}

			if (startingElement instanceof IComment) {
				return Lists.newArrayList();
			}

			//------------ compute matched ids to filter future checkings
			Set<String> matchedIds = Sets.newHashSet();
			// For these container and resource types, the ids of the element and of all its
			// descendants are checked against the map. If none is an old id the element is
			// skipped. Otherwise matchedIds later decides whether link parameter bindings must be
			// scanned.
			if (startingElement instanceof IBPMResources || startingElement instanceof IServiceDataProviders
					|| startingElement instanceof IRoles || startingElement instanceof IRunningProfiles
					|| startingElement instanceof ISubProject || startingElement instanceof IReferencedProject
					|| startingElement instanceof IProperty) {
				// The selection result is copied so that the element itself can be added to the
				// list.
				Collection<IMFElement> children = Lists.<IMFElement> newArrayList(startingElement.selectElements(".//*"));
				children.add(startingElement);
				for (IMFElement child : children) {
					String id = child.valueOf("@id");
					if (!Strings.isNullOrEmpty(id)) {
						if (oldId2newIdMap.containsKey(id)) {
							matchedIds.add(id);
						}
					}
				}

				if (matchedIds.isEmpty()) {
					return Lists.newArrayList();
				}
			}

			MFElement elem = (MFElement) startingElement;
			long t0 = System.currentTimeMillis();
			if (DEBUG) {
				StringBuilder sb = new StringBuilder();
				if ("".equals("x")) {
					//------- store to file system the map
					try {
						File file = new File("C:/Temp/oldId2newIdMap.properties");
						Properties props = new Properties();
						InputStream inputStream = null;
						try {
							inputStream = FileUtils.openInputStream(file);
							props.load(inputStream);
						} finally {
							IOUtils.closeQuietly(inputStream);
						}
						FileOutputStream out = null;
						try {
							out = new FileOutputStream(file);
							props.putAll(oldId2newIdMap);
							props.store(out, null);
						} finally {
							IOUtils.closeQuietly(out);
						}

					} catch (Throwable e) {
						e.printStackTrace();
					}
				}

				if ("".equals("x")) {
					sb.append(":\n");
					for (String oldId : Collections3.getSorted(oldId2newIdMap.keySet())) {
						sb.append("    " + oldId + " => " + oldId2newIdMap.get(oldId) + "\n");
					}
				}
				Runtime runtime = Runtime.getRuntime();
				long totalMem = runtime.totalMemory();
				long freeMem = runtime.freeMemory();
				long usedMem = totalMem - freeMem;
				usedMem = (usedMem + (1024 * 512)) / (1024 * 1024);
				totalMem = (totalMem + (1024 * 512)) / (1024 * 1024);
				int perc = (int) ((usedMem * 100) / totalMem);
				System.err.println(SDF.format(new Date()) + " > replace " + oldId2newIdMap.size() + " ids" + sb.toString()
						+ " in " + StringUtils.abbreviate(StringUtils.rightPad(StringUtils.replace(elem.getXPath(), "\n", " "), 150), 150)
						+ " Used mem: " + usedMem + "/" + totalMem + " Mb  " + perc + "%");
			}

			// Prefilter: when no attribute or text below the element matches the old-id pattern,
			// no replacement is attempted and an empty list is returned. A null pattern or an
			// error counts as a possible match.
			boolean canContains = canContains(elem, oldIdsPattern);
			List<ReplaceIdInfo> replaceIdInfoList;
			boolean updateParams;
			if (canContains) {

				/* elements inside a web model or a domain model always update the parameters */
				updateParams = startingElement.selectSingleElement("ancestor-or-self::*[self::WebModel or self::DomainModel]") != null;
				if (!updateParams) {
					/* the starting element can be a resource, property, or other enumerated resource in module */
					IMFElement parent = startingElement.getParentElement();
					// A single resource directly under one of these containers adds its own id to
					// matchedIds. The descendant scan above ran only when the starting element was
					// one of the listed types itself.
					if (parent instanceof IServiceDataProviders //
							|| parent instanceof IBPMResources //
							|| parent instanceof IRunningProfiles //
							|| parent instanceof IXsdProvider //
					) {
						String id = startingElement.valueOf("@id");
						if (!Strings.isNullOrEmpty(id)) {
							if (oldId2newIdMap.containsKey(id)) {
								matchedIds.add(id);
							}
						}
					}
					// Keeps an empty string out of the ids that the binding pattern is built from.
					matchedIds.remove("");
				}

				/*
				 * if matchedIds contains old ids under replacement links must be checked to verify whether they contain
				 * old ids to update
				 */
				Collection<IMFElement> linkParams;
				// Link bindings are scanned only when parameters are not already switched on and
				// some of the element's own ids are being replaced. The root is cast to
				// IWebProject, so on this path it must be one.
				if (updateParams || matchedIds.isEmpty()) {
					linkParams = Collections.emptySet();
				} else {
					linkParams = ((IWebProject) rootElement).getElementsByQualifiedName("ParameterBinding");
				}

				// Progress weights are 10 for the binding pattern and 30 for the binding scan when
				// bindings exist, plus 120 for the context and 20 for the paste. With bindings the
				// total is 10 + 30 + 120 + 20 = 180; without them it is 140.
				int PART_1 = (linkParams.isEmpty() || matchedIds.isEmpty() ? 0 : 10);
				int PART_2 = (linkParams.isEmpty() ? 0 : 30);
				int TOT = PART_1 + PART_2 + 120 + 20;
				SubProgressMonitorManager progressMonitorManager = new SubProgressMonitorManager(monitor, TOT);

				long t = System.currentTimeMillis();
				if (!linkParams.isEmpty()) {
					Pattern oldIdsPatternForCoupling = findMainOldIds(matchedIds, progressMonitorManager.newChild(PART_1));
					if (DEBUG) {
						t = MFDebugHelper.printOutDeltaT("Inspected bindings (1)", t);
					}
					// Parameters are updated when any binding mentions one of the matched ids. A
					// null pattern also makes this true.
					updateParams = canContainsIntoLinkParameters(linkParams, oldIdsPatternForCoupling, progressMonitorManager.newChild(PART_2));
					if (DEBUG) {
						t = MFDebugHelper.printOutDeltaT("Inspected bindings (2)", t);
					}
				}
				progressMonitorManager.startSubTask("Replacing references");

				// The context carries the map, the parameter flag and the local referencing ids,
				// and collects the ReplaceIdInfo list that is read back below.
				WRImportMultiFileProjectContext clipboardContext = new WRImportMultiFileProjectContext(rootElement,
						oldId2newIdMap, updateParams, localReferencingUnitIds, project, progressMonitorManager.newChild(120));
				if (DEBUG) {
					t = MFDebugHelper.printOutDeltaT("Created context", t);
				}
				IMFClipboardHandler clipboardHandler = elem.getClipboardHandler();
				// do not re-create startingElement.... use the current one
				IMFElement targetParent = elem.getParentElement();
				String ancestorId;
				// The ancestor id given to the paste is the owner project id for a domain model
				// that has one. Otherwise it is the id of the nearest ancestor with an id, or an
				// empty string.
				if ((elem instanceof IDomainModel) && !Strings.isNullOrEmpty(elem.valueOf("@ownerProjectId"))) {
					ancestorId = elem.valueOf("@ownerProjectId");
				} else {
					IMFElement ancestor = MFElementHelper.getAncestorWithId(elem);
					ancestorId = (ancestor != null ? ancestor.valueOf("@id") : "");
				}

				// A copy of the DOM is pasted so the live element is not re-created. Only the
				// changes recorded in the context are written back to the live element below.
				Element domElem = elem.getDOMElement().createCopy();
				Pair<IMFElement, IMFElement> pair = clipboardHandler.getElementToPaste(domElem, clipboardContext,
						UnitHelper.getNamePath(elem.getParentElement()), targetParent, ancestorId, null);
				if (DEBUG) {
					t = MFDebugHelper.printOutDeltaT("Replaced", t);
				}

				progressMonitorManager.worked(20);

				// Both halves of the paste result must be present, or the call fails here.
				Preconditions.checkNotNull(pair.first);
				Preconditions.checkNotNull(pair.second);
				replaceIdInfoList = clipboardContext.getReplaceIdInfoList();
				// Each recorded change is applied to the live DOM attribute. The attribute is
				// expected to exist, because its current value is compared directly; an equal
				// value is left untouched.
				for (ReplaceIdInfo replaceIdInfo : replaceIdInfoList) {
					MFElement elemToModify = replaceIdInfo.elem;
					QName qName = clipboardContext.getQNameFor(replaceIdInfo.attrName);
					Element domElemToModify = elemToModify.getDOMElement();
					String oldValue = domElemToModify.attributeValue(qName);
					boolean valueChanged = !oldValue.equals(replaceIdInfo.newValue);
					if (valueChanged) {
						domElemToModify.addAttribute(qName, replaceIdInfo.newValue);
					}
				}
				progressMonitorManager.done();
				if (DEBUG) {
					StringBuilder sb = new StringBuilder();
					if ("".equals("xxx")) {
						sb.append(" :\n");
						for (IPluginComponent<?> pluginComponent : clipboardContext.skippedPluginComponents) {
							sb.append(pluginComponent.getQualifiedName() + "[" + pluginComponent.valueOf("@id") + "] '"
									+ pluginComponent.valueOf("@name") + "'\n");
						}
					}
					System.err.println("Skipped components + (" + clipboardContext.skippedPluginComponents.size() + ")" + sb.toString());
				}
			} else {
				replaceIdInfoList = Lists.newArrayList();
				updateParams = false;
			}
			if (DEBUG) {
				System.err.println("< " + replaceIdInfoList.size() + " changes in " + (System.currentTimeMillis() - t0) + " [ms]"
						+ (canContains ? "       Update params=" + updateParams : "") + "\n");
			}
			return replaceIdInfoList;
		} finally {
			// On every exit, including early returns and failures, a given monitor goes through
			// the cancellation check and is marked done.
			if (monitor != null) {
				SubProgressMonitorManager.checkCancelledMonitor(monitor);
				monitor.done();
			}
		}
	}

	/**
	 * Public form of the method, without progress reporting.
	 */
	public static Pattern findMainOldIds(Collection<String> oldIds) {
		return findMainOldIds(oldIds, null);
	}

	private static Pattern findMainOldIds(Collection<String> oldIds, @Nullable IProgressMonitor monitor) {
		int oldIsSize = oldIds.size();
		// The progress estimate is 0.7 times n squared steps for n ids, for example 70 for ten
		// ids. If the product overflows to a negative value, Integer.MAX_VALUE is used instead.
		// The loop reports n, n-1, ..., 1 ticks, which is 55 for ten ids.
		int numStep = (oldIsSize * oldIsSize * 7) / 10;
		SubProgressMonitorManager progressMonitorManager = monitor != null ? //
				new SubProgressMonitorManager(monitor, numStep >= 0 ? numStep : Integer.MAX_VALUE) : null;

		Pattern oldIdsPattern = null;
		try {
			// To speed up matching, ids starting with another id followed by '#' are dropped.
			// --------------------------------------
			// example :
			// 1 ab
			// 2 ab#1
			// 3 ab#2#22
			// 4 ab#2#22A
			// => 1
			// --------------------------------------

			List<String> list = Lists.newArrayList(oldIds);
			// Sorting by length puts every id before any longer id that could start with it
			// followed by '#'. One forward pass from each id therefore finds all of its
			// extensions.
			Collections.sort(list, new Comparator<String>() {

				@Override
				public int compare(String o1, String o2) {
					return (o1.length() - o2.length());
				}

			});
			// Ids already marked for removal are neither used as prefixes nor checked again. Any
			// extension of such an id also extends the shorter prefix that removed it.
			Set<String> toRemove = Sets.newHashSet();
			int index = 0;
			int delta = list.size();

			for (String id : list) {
				try {
					if (toRemove.contains(id)) {
						continue;
					}
					String idTemp = id + '#';

					// The scan starts after the current id, because shorter ids and ids of the
					// same length cannot start with it followed by '#'.
					ListIterator<String> i = list.listIterator(index + 1);
					while (i.hasNext()) {
						String id2 = i.next();
						if (toRemove.contains(id2)) {
							continue;
						}
						if (id2.startsWith(idTemp)) {
							toRemove.add(id2);
						}
					}
				} finally {
					if (progressMonitorManager != null) {
						progressMonitorManager.worked(delta);
					}
					index++;
					delta--;
				}
			}

			// Dropped ids need no alternative of their own: text that contains "ab#1" still
			// contains "ab" followed by '#', and the pattern matches that.
			list.removeAll(toRemove);

			List<String> ids = Lists.newArrayList();
			// Ids are added longest first, so the alternation tries longer ids before shorter
			// ones. In the pattern, an id must not follow a letter or digit and must not be
			// followed by a digit. With old id "ab", "x ab" and "ab#1" match while "xab" and "ab2"
			// do not; "abc" does match, so the check may over-report.
			ListIterator<String> i = list.listIterator(list.size());
			while (i.hasPrevious()) {
				String id = i.previous();
				ids.add(Pattern.quote(id));
			}

			// match the ids not preceded by a letter or digit and not followed by a digit
			oldIdsPattern = Pattern.compile("(?<![a-zA-Z0-9])(" + StringUtils.join(ids, "|") + ")(?![0-9])");

		} catch (Throwable exception) {
			// On failure the pattern stays null, which canContains and
			// canContainsIntoLinkParameters treat as a possible match.
			Logs.logError(exception, WRCorePlugin.getDefault().getBundle());
		} finally {
			if (progressMonitorManager != null) {
				progressMonitorManager.done();
			}
		}
		return oldIdsPattern;
	}

	/**
	 * Returns true as soon as one binding's attributes or text match the pattern. An empty
	 * collection or a null pattern also gives true.
	 */
	private static boolean canContainsIntoLinkParameters(Collection<IMFElement> linkParams, Pattern oldIdsPattern,
			IProgressMonitor monitor) {
		SubProgressMonitorManager progressMonitorManager = monitor != null ? //
				new SubProgressMonitorManager(monitor, linkParams.size()) : null;

		boolean res = true;
		try {
			if (oldIdsPattern == null) {
				return res;
			}

			for (IMFElement elem : linkParams) {
				res = doCanContains((MFElement) elem, oldIdsPattern);
				if (res) {
					return res;
				}
				if (progressMonitorManager != null) {
					progressMonitorManager.worked(1);
				}
			}

			return res;
		} catch (Throwable exception) {
			// After an error, the result returned is the last one computed. It is true if the
			// failure came on the first binding, and false if earlier bindings had been checked
			// without a match.
			Logs.logError(exception, WRCorePlugin.getDefault().getBundle());
		} finally {
			if (progressMonitorManager != null) {
				progressMonitorManager.done();
			}
		}
		return res;
	}

	/**
	 * Returns true also in case of exception.
	 */
	private static boolean canContains(MFElement elem, Pattern oldIdsPattern) {
		// The result defaults to true, so a missing pattern or a failed check never causes an
		// element to be skipped.
		if (oldIdsPattern == null) {
			return true;
		}

		boolean res = true;
		try {
			res = doCanContains(elem, oldIdsPattern);
		} catch (Throwable exception) {
			Logs.logError(exception, WRCorePlugin.getDefault().getBundle());
		}

		return res;
	}

	/**
	 * A null pattern again means a possible match; otherwise the underlying DOM element is
	 * searched.
	 */
	private static boolean doCanContains(MFElement elem, Pattern oldIdsPattern) {
		if (oldIdsPattern == null) {
			return true;
		}
		Element element = elem.getDOMElement();
		return doCanContains(element, oldIdsPattern);
	}

	/**
	 * Depth-first search. Trimmed, non-empty attribute values are checked first, then direct text
	 * nodes and child elements in document order. Other node kinds are ignored, and the first hit
	 * ends the search.
	 */
	private static boolean doCanContains(Element element, Pattern oldIdsPattern) {
		for (Iterator<?> attributes = element.attributeIterator(); attributes.hasNext();) {
			Attribute attribute = (Attribute) attributes.next();
			String value = Strings.nullToEmpty(attribute.getValue()).trim();
			if (!Strings.isNullOrEmpty(value)) {
				if (oldIdsPattern.matcher(value).find()) {
					return true;
				}
			}
		}

		for (Iterator<?> nodes = element.nodeIterator(); nodes.hasNext();) {
			boolean res = false;
			Object child = nodes.next();
			if (child instanceof Text) {
				Text text = (Text) child;
				String textValue = Strings.nullToEmpty(text.getText()).trim();
				if (!Strings.isNullOrEmpty(textValue)) {
					res = oldIdsPattern.matcher(textValue).find();
				}
			} else if (child instanceof Element) {
				res = doCanContains((Element) child, oldIdsPattern);
			}
			if (res) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Recursive walk that picks a new id for each element that needs one. The new id is stored in
	 * oldId2newIdMap and in reservedIds, so no later element receives the same id. parentId is the
	 * id that the element's own id should extend. forcingOldIds lists ids to recompute even when
	 * the validator accepts them.
	 */
	private static final void computeCorrectIds(IMFElement element, String parentId, IMFIdProvider idProvider,
			Map<String, String> oldId2newIdMap, Set<String> unchangableIds, Set<String> unknownTags, boolean reuseOldIds,
			Set<String> reservedIds, IdValidator idValidator, StringBuffer messageBuffer, Collection<String> forcingOldIds,
			IProject project) {
		// An owner project id replaces the inherited parent id for this element and its whole
		// subtree.
		String ownerProjectId = element.valueOf("@ownerProjectId");
		if (!Strings.isNullOrEmpty(ownerProjectId)) {
			parentId = ownerProjectId;
		}
		parentId = Strings.nullToEmpty(parentId);

		IMFElement parentElement = element.getParentElement();
		String oldId = element.valueOf("@id");

		String newId = oldId;
		// A repeated old id only triggers a warning. Outside the association branch the existing
		// mapping is kept, while an association id is mapped again.
		if (oldId2newIdMap.containsKey(oldId)) {
			System.err.println("Warning: '" + oldId + "' already registered to be replaced with '" + oldId2newIdMap.get(oldId) + "'");
		}
		// Association ids containing '_' always get a fresh id from the provider, never one built
		// from the old id, unless they are listed as unchangeable.
		if (element instanceof IAssociation && oldId.indexOf('_') >= 0) {
			// element is an association and its id contains _, computing a new
			// id
			if (unchangableIds.contains(oldId)) {
				// element has unchangable id, do nothing
			} else {
				newId = getFirstFreeId(parentId, null, element, idProvider, unknownTags, reservedIds, project);
				// A blank new id, as returned for an unknown type, leaves the element unmapped and
				// its whole subtree unvisited.
				if (StringUtils.isBlank(newId)) {
					return;
				}
				oldId2newIdMap.put(oldId, newId);
				reservedIds.add(newId);
			}
		} else {
			String oldParentId = MFElementHelper.getParentId(parentElement);
			boolean isDataModelChild = parentElement instanceof IDomainModel;
			boolean isContentUnitsChild = parentElement instanceof IViewComponents;
			boolean isOperationUnitsChild = parentElement instanceof IOperations;
			boolean isVRulesChild = parentElement instanceof IVRules;
			// A property counts as a layout property when its parent has a blank id.
			boolean isLayoutProperty = element instanceof IProperty && parentElement != null
					&& StringUtils.isBlank(parentElement.valueOf("@id"));
			boolean forcing = (forcingOldIds != null && forcingOldIds.contains(oldId));

			// The id is kept when all of these hold: the element has a blank parent id, is not
			// under one of the listed containers, is not a layout property and is not forced, and
			// the inherited parent id equals that blank parent id. The later branches keep it when
			// it is blank, unchangeable, already mapped or accepted by the validator, checked in
			// that order.
			if (StringUtils.isBlank(oldParentId) && !isDataModelChild && !isContentUnitsChild && !isOperationUnitsChild
					&& !isVRulesChild && !isLayoutProperty && parentId.equals(oldParentId) && !forcing) {
				// the old id is assumed to be the correct absolute path, do nothing
			} else if (StringUtils.isBlank(oldId)) {
				// Element without old id, do nothing
			} else if (unchangableIds.contains(oldId)) {
				// element has unchangable id, do nothing
			} else if (oldId2newIdMap.containsKey(oldId)) {
				// already registered, do nothing
			} else if (idValidator.hasValidId(element, parentId, messageBuffer) && !forcing) {
				// element has valid id, do nothing
			} else {
				// A new id is built from the old id only when reuse is enabled.
				newId = getFirstFreeId(parentId, reuseOldIds ? oldId : null, element, idProvider, unknownTags, reservedIds, project);
				// As in the association branch, a blank result stops the walk for this element and
				// all of its descendants.
				if (StringUtils.isBlank(newId)) {
					return;
				}
				oldId2newIdMap.put(oldId, newId);
				reservedIds.add(newId);
			}
		}

		// Children extend this element's id, whether it is new or unchanged. An element without an
		// id passes its own parent id through, so the children of an id-less group under "p1"
		// still use "p1".
		if (!StringUtils.isBlank(newId)) {
			parentId = newId; // the new id prefix
		}
		IMFElement[] children = element.selectElements("*").toArray(new IMFElement[0]);
		for (IMFElement child : children) {
			computeCorrectIds(child, parentId, idProvider, oldId2newIdMap, unchangableIds, unknownTags, reuseOldIds,
					reservedIds, idValidator, messageBuffer, forcingOldIds, project);
		}
	}

	/**
	 * Returns the new id, or null when no id can be given. Unknown plugin, sub-unit and sub-event
	 * types are recorded in unknownTags by name path. Unit, rule and event sub-elements get no id.
	 * Any error is logged.
	 */
	private static final String getFirstFreeId(String parentId, String oldId, IMFElement element, IMFIdProvider idProvider,
			Set<String> unknownTags, Set<String> reservedIds, IProject project) {
		try {
			String idPrefix = null;
			if (element instanceof IPluginComponent<?> || element instanceof IPluginEvent) {
				ITopPluginType<?, ?, ?> type = UnitHelper.getTopPluginType(element,
						ComponentsProjectType.getSupportedType(project));
				if (type == null) {
					unknownTags.add(UnitHelper.getNamePath(element));
					return null;
				}
				idPrefix = type.getIdPrefix();
			} else if (element instanceof ISubUnit) {
				ISubComponentType subType = UnitHelper.getSubComponentType((ISubUnit) element,
						ComponentsProjectType.getSupportedType(project));
				if (subType == null) {
					unknownTags.add(UnitHelper.getNamePath(element));
					return null;
				}
				idPrefix = subType.getIdPrefix();
			} else if (element instanceof ISubEvent) {
				ISubEventType subType = UnitHelper.getSubEventType((ISubEvent) element,
						ComponentsProjectType.getSupportedType(project));
				if (subType == null) {
					unknownTags.add(UnitHelper.getNamePath(element));
					return null;
				}
				idPrefix = subType.getIdPrefix();
			} else if (element instanceof IVRule || element instanceof ISubVRule) {
				// The element is cast to ISubVRulesContainer, so both rule types must implement
				// it. With no validation container the prefix stays null, and the public type is
				// used instead.
				IValidationContainer validationRule = VRuleHelper.getValidationContainer((ISubVRulesContainer) element, project);
				if (validationRule != null) {
					idPrefix = validationRule.getNormalizedIdPrefix();
				}
			} else if (element instanceof IUnitSubElement || element instanceof IVRuleSubElement
					|| element instanceof ISubEventElement) {
				return null;
			}

			String newId = null;
			// Reuse path: the old id is appended to the parent id with the path separator, or used
			// alone when the parent id is blank. Parent "p1" and old id "x" give "p1", then the
			// separator, then "x". reservedIds is not consulted here, and the type checks above
			// still run first.
			if (!StringUtils.isBlank(oldId)) {
				newId = (!StringUtils.isBlank(parentId) ? parentId + Constants.ID_SEPARATOR_PATH : "") + oldId;
			} else {
				// Otherwise the provider supplies the first free id under the parent that is not
				// in reservedIds, using the type's id prefix or, when none was found, the
				// element's public type.
				if (idPrefix != null) {
					newId = idProvider.getFirstFreeId(parentId, idPrefix, reservedIds, true).idValue;
				} else {
					newId = idProvider.getFirstFreeId(parentId, element.getPublicType(), reservedIds, true).idValue;
				}
			}
			return newId;
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
		}
		return null;
	}

	/**
	 * Fills the caller's map with ids for the whole tree of the root; a null root leaves the map
	 * untouched. The project of the root's file must exist. The id provider is used as the root
	 * holds it, with no initialization or reinitialization.
	 */
	public static final void createConverterFileMap(IMFRootElement rootElement, Map<String, String> oldId2newIdMap,
			Collection<String> forcingOldIds) {
		if (rootElement == null) {
			return;
		}
		IProject project = Preconditions.checkNotNull(MFPlugin.getDefault().getFile(rootElement).getProject());
		IMFIdProvider idProvider = rootElement.getIdProvider();
		Set<String> unknownTags = new HashSet<String>();
		StringBuffer messageBuffer = null;
		// Unlike the replacement path, this uses the stricter validator, never reuses old ids and
		// reserves only the ids it gives.
		computeCorrectIds(rootElement, null, idProvider, oldId2newIdMap, WebMLElementHelper.getUnchangeableIds(), unknownTags,
				false, new HashSet<String>(), ID_VALIDATOR, messageBuffer,
				forcingOldIds, project);
	}

	//--------- internal

	private static final IdValidator ID_VALIDATOR = new IdValidator() {
		@Override
		public boolean hasValidId(IMFElement element, String parentId, StringBuffer messageBuffer) {
			String id = element.valueOf("@id");
			// An element rejected by the basic validator is rejected here too, with the same
			// message buffer.
			if (!MultiFileProjectChecker.DEFAULT_ID_VALIDATOR.hasValidId(element, parentId, messageBuffer)) { // invoke the
																												// basic
																												// validator
				return false;
			}
			// additionally, a composite id is invalid when its final id starts with its first segment
			// or when its final id is shared by other ids

			if (!StringUtils.isBlank(id) && id.indexOf('#') > 0) {
				// more strict control
				String finalId = element.getFinalId();
				// Only ids with a '#' after their first character are checked further. For id
				// "a#b" the first segment is "a", so a final id such as "ab" is rejected.
				String firstId = StringUtils.substringBefore(id, "#");
				if (finalId.startsWith(firstId)) {
					StringBuffer sb = new StringBuffer();
					sb.append("The final id '").append(finalId).append("' starts with '").append(firstId).append("'");
					String msg = sb.toString();
					// Messages are added only when a buffer is given, and they are appended with
					// no separator between them.
					if (messageBuffer != null) {
						messageBuffer.append(msg);
					}
					return false;
				} else {
					// More than one id with the same final id counts as a conflict; a count of one
					// is accepted.
					int conflictingIds = element.getIdsByFinalId(finalId).size();
					if (conflictingIds > 1) {
						StringBuffer sb = new StringBuffer();
						sb.append("The final id '").append(finalId).append("' has ").append(conflictingIds).append(" conflictings");
						String msg = sb.toString();
						if (messageBuffer != null) {
							messageBuffer.append(msg);
						}
						return false;
					}
				}
			}

			return true;
		}
	};

	//--------------------

	public static Collection<IMFElement> retrieveMainElements(IMFElement element) {
		// Collects the direct children worth processing. Bundle keys, referenced projects and
		// comments are left out, as are children with no non-empty id anywhere in their subtree.
		// Children must be MFElement instances for the DOM check.
		Collection<IMFElement> elements = Lists.newArrayList();
		IMFElement[] children = element.selectElements("*").toArray(new IMFElement[0]);
		for (IMFElement child : children) {
			if ((child instanceof IBundleKey) || (child instanceof IReferencedProject) || (child instanceof IComment)) {
				continue;
			}

			if (!hasChildWithId(((MFElement) child).getDOMElement())) {
				continue;
			}

			elements.add(child);
		}
		return elements;
	}

	/**
	 * True when the element itself or any descendant element has a non-empty "id" attribute. The
	 * search stops at the first one found.
	 */
	private static boolean hasChildWithId(Element child) {
		String id = child.attributeValue("id");
		if (!Strings.isNullOrEmpty(id)) {
			return true;
		}
		for (Iterator<?> children = child.elementIterator(); children.hasNext();) {
			Object childNode = children.next();
			if (childNode instanceof Element) {
				if (hasChildWithId((Element) childNode)) {
					return true;
				}
			}
		}
		return false;
	}
}
