/*
 * Builds, per enterprise project, a cache of element copies and attribute values read from one
 * sub-project's XML model, and later merges that cache into an owner model while reporting each
 * change to an MFOperationManager. Static info is read lazily from the Model.wr header and re-read
 * only when the file's modification stamp changes: the physical project id, the relative
 * enterprise project name and the shared flag. doInitialize clears the caches and picks the
 * enterprise projects to read for. For each one it reads the model document, collects element ids
 * and calls the subclass storeInfo, which fills the caches through store and storeAttribute(s).
 * doUpdateOwnerModel and the apply/remove methods then diff fresh copies of the cached elements
 * against the owner model through DeltaElements.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.LineProcessor;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.WorkspacePredicates;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.FilteredXMLWriter;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.AbstractMFModelConverter;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ModelAccessException;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.commons.mf.operations.UnknownClipboardHandler;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.resources.MultiFileProjectLoader;
import com.cyderex.ide.core.resources.MultiFileProjectSaver;
import com.cyderex.ide.model.WebMLModelConverter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

abstract class AbstractXMLEPSubProject extends AbstractEPSubProject {

	/**
	 * Used only by readModelDocument to convert multi-file documents; the cast exposes
	 * convertDocument.
	 */
	private final static AbstractMFModelConverter MODEL_CONVERTER = (AbstractMFModelConverter) MFRegistry.getModelConverter("webml");
	/**
	 * Resolves public element types for clipboard lookup and turns DOM clones into model elements
	 * inside DeltaElements.
	 */
	protected final static MFFactory MODEL_FACTORY = MFRegistry.getModelFactory("webml");

	/**
	 * Maps the qualified name to its public type through the factory, then looks up the handler
	 * registered for that type under "webml"; when none is registered it logs a warning and
	 * returns UnknownClipboardHandler.INSTANCE instead of null.
	 */
	public static final AbstractMFClipboardHandler getClipboardHandlerForQualifiedName(String qualifiedName) {
		final Class<? extends IMFElement> publicType = MODEL_FACTORY.getPublicTypeByQualifiedName(qualifiedName);
		final AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) MFRegistry.getClipboardHandlers("webml").get(publicType);
		if (clipboardHandler == null) {
			// The RuntimeException is created only so the logged warning carries a stack trace of
			// the caller.
			Logs.logWarning(new RuntimeException(), "Missing clipboard handler for " + qualifiedName, WRCorePlugin.getDefault().getBundle());
			return UnknownClipboardHandler.INSTANCE;
		}
		return clipboardHandler;
	}

	/**
	 * Keyed by enterprise project: the ids of every element found in the model document read for
	 * that enterprise project, filled in doInitialize and remapped in getUsedIds.
	 */
	private final Map<IProject, Set<String>> fUsedIdsMap = Maps.newHashMap();
	/**
	 * Attribute values cached per CacheKey by storeAttribute, consumed by updateAttributes and by
	 * DeltaElements through getAttributes.
	 */
	private final Map<CacheKey, Set<EPAttribute>> attributesMap = Maps.newHashMap();
	/**
	 * Element copies cached per CacheKey by store, each tagged with ownerProjectName;
	 * createNewElements copies them again before they are placed in any model.
	 */
	private final Map<CacheKey, Set<Element>> collectionsMap = Maps.newHashMap();
	/**
	 * Names of the enterprise projects whose model was read during the last doInitialize; cleared
	 * by resetCache.
	 */
	private final Set<String> fEnterpriseProjectNamesUsedForInitialization = Sets.newHashSet();
	/**
	 * Ids of every stored element and of all its descendants, across all keys; cleared with the
	 * element collections.
	 */
	private final Set<String> fStoredElementIdsRecursively = Sets.newHashSet();

	private Collection<IAffectedElementsFinder> fAffectedElementsFinders;
	/**
	 * Null means the static info is unknown or could not be read; isShared reports null as false.
	 */
	private Boolean fIsShared;
	private String fPhysicalProjectId;
	private String fRelativeEnterpriseProjectName;
	/**
	 * Modification stamp of Model.wr at the last successful read; a matching stamp lets
	 * updateStaticInfoFromFile return without re-reading.
	 */
	private Long fModelFileLastModifyTimestamp;
	/**
	 * Created in doInitialize only for shared projects; null otherwise and after resetCache or
	 * doDispose.
	 */
	private EnterpriseProject fakeEnterpriseProject;
	/**
	 * Per-thread re-entrancy guard: true while updateStaticInfoFromFile runs, so a nested call on
	 * the same thread fails its checkState and doInitialize refuses to start.
	 */
	private final ThreadLocal<Boolean> updatingStaticInfoFromFile = new ThreadLocal<Boolean>() {

		@Override
		protected Boolean initialValue() {
			return false;
		}
	};

	protected AbstractXMLEPSubProject(final IProject project, final String natureId) {
		super(project, natureId);
	}

	/**
	 * Refreshes the three static info fields unless the Model.wr stamp is unchanged since the last
	 * success. Fake projects derive the values from their type and name. Real projects take them
	 * from their natures and the header of the model file. Any failure, including a failed
	 * consistency check, lands in the catch, which nulls all four fields and logs, so the next
	 * call retries.
	 */
	private void updateStaticInfoFromFile() {
		Preconditions.checkState(!updatingStaticInfoFromFile.get());
		updatingStaticInfoFromFile.set(true);
		try {
			IFile modelFile = project.getFile("Model.wr");
			final long currentModificationStamp = modelFile.getModificationStamp();
			// Cache hit: the fields already reflect this stamp, including the values set for a
			// fake project.
			if ((fModelFileLastModifyTimestamp != null) && (fModelFileLastModifyTimestamp.longValue() == currentModificationStamp)) {
				return;
			}

			Preconditions.checkState(canBeInitialized(), "The model file is not ready for project %s", project);
			final String projectName = project.getName();
			// Fake projects are never shared. The ids "prj0" and "prj1" and the "*_EP_"/"*_DMP_"
			// names match what createAndRegisterFakeEnterpriseProject builds. Example: fake data
			// model project "*_DMP_Lib" gets relative enterprise project "*_EP_Lib" and id "prj1".
			if (isFakeProject) {
				fIsShared = Boolean.valueOf(false);
				if (this instanceof EnterpriseProject) {
					fRelativeEnterpriseProjectName = projectName;
					fPhysicalProjectId = "prj0";
				} else if (this instanceof DomainModelProject) {
					Preconditions.checkState(projectName.startsWith("*_DMP_"), "Invalid project name %s", this);
					fRelativeEnterpriseProjectName = "*_EP_" + projectName.substring("*_DMP_".length());
					fPhysicalProjectId = "prj1";
				} else {
					throw new RuntimeException("Invalid state " + this);
				}
				Preconditions.checkState(!Strings.isNullOrEmpty(fRelativeEnterpriseProjectName));
				if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
					WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] Read static info from fake model file of project %s: PhysicalProjectId=%s, StaticEnterpriseProjectName=%s, IsShared=%s", getClass(), project, fPhysicalProjectId, fRelativeEnterpriseProjectName, fIsShared);
				}
			} else {
				// Earlier values are cleared first because the branches below assign only some of
				// the fields.
				fModelFileLastModifyTimestamp = null;
				fIsShared = null;
				fPhysicalProjectId = null;
				// An enterprise-nature project is its own relative enterprise project; the
				// header's enterpriseProject attribute is consulted only while this name is still
				// null.
				if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
					fRelativeEnterpriseProjectName = projectName;
				} else {
					fRelativeEnterpriseProjectName = null;
				}

				// Projects with this nature skip parsing entirely and end up with no id and no
				// enterprise project name, which makes them shared below.
				if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature")) {
					fPhysicalProjectId = null;
					fRelativeEnterpriseProjectName = null;
				} else {
					// reads the id and enterpriseProject attributes from the <WebProject ...> start tag
					final LineProcessor<Boolean> lp = new LineProcessor<Boolean>() {

						private static final String ID_TOKEN = "id=\"";
						private static final String ENTERPRISE_PROJECT_ATTRIBUTE_NAME_TOKEN = "enterpriseProject=\"";

						private final StringBuilder sb = new StringBuilder();
						private Boolean started = null;

						@Override
						public boolean processLine(String line) throws IOException {
							boolean sameLine = false;
							String token = null;
							if (started == null) {
								int tagStart = line.indexOf("<WebProject ");
								if (tagStart < 0) {
									return true;
								} else {
									started = true;
									sameLine = true;
									token = line.substring(tagStart);
								}
							}
							if (!Boolean.TRUE.equals(started)) {
								return true;
							}
							// No '>' yet: the header continues on the next line, so this line (or,
							// on the first line, the text from the tag start on) is appended and
							// reading goes on. Lines are appended without a separator.
							final int gtIndex = line.indexOf('>');
							if (gtIndex < 0) {
								if (token != null) {
									sb.append(token);
								} else {
									sb.append(line);
								}
								return true;
							} else {
								started = false;
							}
							// On the tag's first line the end is looked up again inside token, so
							// any '>' before the tag start is not used; a token without '>' fails
							// the check.
							if (sameLine) {
								final int gtIndexInToken = token.indexOf('>');
								Preconditions.checkState(gtIndexInToken >= 0, "Not found > in %s parsing line %s", token, line);
								sb.append(token.substring(0, gtIndexInToken));
							} else {
								sb.append(line.substring(0, gtIndex));
							}
							final String header = sb.toString();

							// The id attribute is mandatory: a missing id or an empty value (end
							// equal to start) fails a check, which sends control to the catch.
							int start = header.indexOf(ID_TOKEN);
							Preconditions.checkState(start >= 0, "%s not found in %s", ID_TOKEN, header);
							start += ID_TOKEN.length();
							int end = header.indexOf("\"", start);
							Preconditions.checkState(end > start, "Wrong index: %s - %s", end, start);
							fPhysicalProjectId = header.substring(start, end);

							// The enterpriseProject attribute is read only when the nature did not
							// fix the name; an empty value becomes null and so marks the project
							// as shared.
							if (fRelativeEnterpriseProjectName == null) {
								start = header.indexOf(ENTERPRISE_PROJECT_ATTRIBUTE_NAME_TOKEN);
								if (start > 0) {
									start += ENTERPRISE_PROJECT_ATTRIBUTE_NAME_TOKEN.length();
									end = header.indexOf("\"", start);
									Preconditions.checkState(end > start, "Wrong index: %s - %s", end, start);
									fRelativeEnterpriseProjectName = Strings.emptyToNull(header.substring(start, end));
								}
							}
							// Returning false stops readLines once the header is parsed; the
							// Boolean result is not used.
							return false;
						}

						@Override
						public Boolean getResult() {
							return true;
						}
					};
					Workspaces.asCharSource(modelFile).readLines(lp);
				}

				// Shared exactly when there is no relative enterprise project name, e.g. a
				// wrprojectnature project or a header without an enterpriseProject value.
				fIsShared = Preconditions.checkNotNull(Boolean.valueOf(Strings.isNullOrEmpty(fRelativeEnterpriseProjectName)));

				// Nature consistency checks. An enterprise project must have id "prj0" and a data
				// model project "prj1". A wrprojectnature project must have no id and no name and
				// must be shared. Any other project must use neither reserved id.
				if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
					Preconditions.checkState("prj0".equals(fPhysicalProjectId), "Invalid physical project id %s for %s", fPhysicalProjectId, project);
				} else if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")) {
					Preconditions.checkState("prj1".equals(fPhysicalProjectId), "Invalid physical project id %s for %s", fPhysicalProjectId, project);
				} else if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature")) {
					Preconditions.checkState(Strings.isNullOrEmpty(fPhysicalProjectId), "Invalid physical project id %s for %s", fPhysicalProjectId, project);
					Preconditions.checkState(Boolean.TRUE.equals(fIsShared));
					Preconditions.checkState(Strings.isNullOrEmpty(fRelativeEnterpriseProjectName));
				} else {
					Preconditions.checkState(!"prj0".equals(fPhysicalProjectId) && !"prj1".equals(fPhysicalProjectId), "Invalid physical project id %s for %s", fPhysicalProjectId, project);
				}
			}

			if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
				WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] Read static info from model file of project %s: PhysicalProjectId=%s, StaticEnterpriseProjectName=%s, IsShared=%s", getClass(), project, fPhysicalProjectId, fRelativeEnterpriseProjectName, fIsShared);
			}
			// The stamp is stored only after every step succeeded, so a failed read is retried on
			// the next call.
			fModelFileLastModifyTimestamp = currentModificationStamp;
		} catch (final Throwable exception) {
			fIsShared = null;
			fPhysicalProjectId = null;
			fRelativeEnterpriseProjectName = null;
			fModelFileLastModifyTimestamp = null;
			Logs.logError(exception, "Cannot retrieve info from model file for project " + getName(), WRCorePlugin.getDefault().getBundle());
		} finally {
			// Runs on every path, including the early cache-hit return, so the guard never stays
			// set.
			updatingStaticInfoFromFile.set(false);
		}
	}

	@Override
	public final String getPhysicalProjectId() {
		// Locks on this so the refresh and the read happen together with respect to the other
		// static-info getters.
		synchronized (this) {
			updateStaticInfoFromFile();
			return fPhysicalProjectId;
		}
	}

	@Override
	public final String getRelativeEnterpriseProjectName() {
		synchronized (this) {
			updateStaticInfoFromFile();
			return fRelativeEnterpriseProjectName;
		}
	}

	@Override
	public final IEnterpriseProject getRelativeEnterpriseProject() {
		// Shared projects have no relative enterprise project, nor have projects whose model file
		// cannot be read.
		if (isShared() || Strings.isNullOrEmpty(getRelativeEnterpriseProjectName())) {
			return null;
		}
		// The project is looked up by name in the workspace root and its sub-project model is
		// taken from EnterpriseCore.
		IProject prj = Workspaces.getRoot().getProject(getRelativeEnterpriseProjectName());
		return (IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(prj);
	}

	@Override
	public final boolean isShared() {
		// A null flag, meaning unknown or unreadable, is reported as false.
		synchronized (this) {
			updateStaticInfoFromFile();
			return Boolean.TRUE.equals(fIsShared);
		}
	}

	@Override
	final EnterpriseProject getFakeEnterpriseProjectForShared() throws IllegalStateException {
		// Throws IllegalStateException for non-shared projects; for shared ones it can still
		// return null before doInitialize has run or after a reset or dispose.
		checkStatus();
		if (!isShared()) {
			throw new IllegalStateException();
		}
		return fakeEnterpriseProject;
	}

	/**
	 * Returns the ids cached for the given enterprise project, with each id prefixed by this
	 * project's physical id rewritten to the id that enterprise project uses for it. Example:
	 * physical "p3", used "p7": "p3#12" becomes "p7#12", and ids without the prefix pass
	 * unchanged. An unknown enterprise project gets an empty set registered.
	 */
	final Collection<String> getUsedIds(EnterpriseProject enterpriseProject) {
		checkStatus();
		String newToken = enterpriseProject.getUsedProjectId(getName()) + '#';
		IProject prj = enterpriseProject.getProject();
		Set<String> ids = fUsedIdsMap.get(prj);
		if (ids == null) {
			ids = Sets.newHashSet();
			fUsedIdsMap.put(prj, ids);
		}
		final String physicalProjectId = getPhysicalProjectId();
		// Without a physical id, or when the two prefixes match, the live set is returned as a
		// read-only view, so it reflects later changes.
		if (Strings.isNullOrEmpty(physicalProjectId)) {
			return Collections.unmodifiableCollection(ids);
		}
		String oldToken = physicalProjectId + '#';
		if (oldToken.equals(newToken)) {
			return Collections.unmodifiableCollection(ids);
		}
		final int oldTokenLength = oldToken.length();
		Set<String> set = Sets.newHashSet();
		for (String id : ids) {
			// In MF debug mode every id checked is printed with a stack trace.
			if (MFDebugHelper.ENABLED) {
				new Exception("PENDING: " + id + " vs " + oldToken).printStackTrace();
			}
			if (id.startsWith(oldToken)) {
				id = newToken + id.substring(oldTokenLength);
			}
			set.add(id);
		}
		return Collections.unmodifiableCollection(set);
	}

	@Override
	public final Set<String> getStoredElementIdsRecursively() {
		checkStatus();
		return Collections.unmodifiableSet(fStoredElementIdsRecursively);
	}

	@Override
	protected void doDispose() {
		fIsShared = null;
		fPhysicalProjectId = null;
		fRelativeEnterpriseProjectName = null;
		if (fakeEnterpriseProject != null) {
			// Inaccessible member projects are invalidated only when their own name has the
			// "*_DMP_" prefix. The fake enterprise project itself is always invalidated.
			for (IProject prj : fakeEnterpriseProject.getProjects()) {
				if (!prj.isAccessible()) {
					final String projectName = prj.getName();
					if (projectName.startsWith("*_DMP_")) {
						EnterpriseCore.getDefault().invalidate(prj);
					}
				}
			}
			IProject ep = fakeEnterpriseProject.getProject();
			EnterpriseCore.getDefault().invalidate(ep);
		}
		fakeEnterpriseProject = null;
		clearUsedIds();
		clearCollections();
		clearAttributes();
	}

	/**
	 * The view is backed by the set, so it shows later additions and clears; the lock covers only
	 * creating the view.
	 */
	final Set<String> getEnterpriseProjectNamesUsedForInitialization() {
		checkStatus();
		synchronized (fEnterpriseProjectNamesUsedForInitialization) {
			return Collections.unmodifiableSet(fEnterpriseProjectNamesUsedForInitialization);
		}
	}

	private void clearEnterpriseProjectNamesUsedForInitialization() {
		synchronized (fEnterpriseProjectNamesUsedForInitialization) {
			fEnterpriseProjectNamesUsedForInitialization.clear();
			Preconditions.checkState(fEnterpriseProjectNamesUsedForInitialization.isEmpty());
		}
	}

	private void clearUsedIds() {
		synchronized (fUsedIdsMap) {
			fUsedIdsMap.clear();
			// Each clear method locks the collection it empties, the same lock the store and read
			// paths take.
			Preconditions.checkState(fUsedIdsMap.size() <= 0);
		}
	}

	private void clearCollections() {
		synchronized (collectionsMap) {
			collectionsMap.clear();
			Preconditions.checkState(collectionsMap.size() <= 0);
		}
		synchronized (fStoredElementIdsRecursively) {
			fStoredElementIdsRecursively.clear();
		}
	}

	private void clearAttributes() {
		synchronized (attributesMap) {
			attributesMap.clear();
			Preconditions.checkState(attributesMap.size() <= 0);
		}
	}

	@Override
	final boolean doCanBeInitialized() {
		final IFile modelFile = project.getFile("Model.wr");
		Preconditions.checkNotNull(modelFile);
		if (!modelFile.isAccessible()) {
			if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
				WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] Skip not ready project %s", getClass(), project);
			}
			return false;
		}
		try {
			Workspaces.asCharSource(modelFile).read();
			return true;
		} catch (final Throwable e) {
			if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
				WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] Skip not ready (locally) project %s", getClass(), project);
			}
			return false;
		}
	}

	@Override
	protected final void doInitialize() {
		Preconditions.checkState(!updatingStaticInfoFromFile.get(), "Cannot initialize during static updating of %s", this);
		resetCache();
		try {
			final String pId = getPhysicalProjectId();
			final Collection<IEnterpriseProject> enterpriseProjects = Sets.newHashSet();
			// A shared project is read once for its own fake enterprise project and once for every
			// enterprise-nature project in the workspace that lists it among its projects.
			if (isShared()) {
				Preconditions.checkState(fakeEnterpriseProject == null);
				fakeEnterpriseProject = Preconditions.checkNotNull(createAndRegisterFakeEnterpriseProject(project, this));
				Preconditions.checkState(fakeEnterpriseProject.getSourceSharedSubProject() == this, "Invalid source shared sub project %s for %s", this, fakeEnterpriseProject);
				enterpriseProjects.add(fakeEnterpriseProject);

				for (final IProject ep : Workspaces.getProjects(WorkspacePredicates.hasNature("com.cyderex.ide.EnterpriseNature"))) {
					final IEnterpriseProject enterpriseProject = (IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(ep);
					Preconditions.checkNotNull(enterpriseProject);
					if (enterpriseProject.getProjects().contains(project)) {
						enterpriseProjects.add(enterpriseProject);
					}
				}
			} else {
				// A non-shared project is read for exactly its relative enterprise project; none
				// found fails the check, which leads to the catch.
				enterpriseProjects.add(Preconditions.checkNotNull(getRelativeEnterpriseProject(), "Missing enterprise project for %s", this));
			}
			for (final IEnterpriseProject enterpriseProject : enterpriseProjects) {
				Preconditions.checkNotNull(enterpriseProject, "Added null enterprise project initializing %s", this);
				IProject ep = enterpriseProject.getProject();
				fEnterpriseProjectNamesUsedForInitialization.add(ep.getName());
				// The document is read once per enterprise project because readModelDocument maps
				// ids according to the id that enterprise project uses for this sub-project.
				final Document doc = readModelDocument(project, enterpriseProject);
				Preconditions.checkNotNull(doc);
				final Element webProjectElement = doc.getRootElement();
				Preconditions.checkNotNull(webProjectElement);
				final String usedProjectId = webProjectElement.attributeValue("id");
				// Only the fake enterprise project's document may lack a root id; an id that
				// differs from the physical id is only reported in debug output.
				if (!enterpriseProject.equals(fakeEnterpriseProject)) {
					Preconditions.checkState(!Strings.isNullOrEmpty(usedProjectId));
					if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
						if (!usedProjectId.equals(pId)) {
							WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] The sub project %s uses %s id instead of %s", getClass(), project, usedProjectId, pId);
						}
					}
				}
				Set<String> ids = fUsedIdsMap.get(ep);
				if (ids == null) {
					ids = Sets.newHashSet();
					fUsedIdsMap.put(ep, ids);
				}
				// Ids go into the set for this enterprise project; storeInfo then fills the
				// element and attribute caches, with ep as the owner to use in its CacheKeys.
				findUsedIds(ids, webProjectElement);
				storeInfo(webProjectElement, ep);
			}
		} catch (final Throwable exception) {
			Logs.logError(exception, "[" + getClass() + "] Cannot read and process project " + project, WRCorePlugin.getDefault().getBundle());
			resetCache();
		}
	}

	/**
	 * Depth-first walk adding the id attribute of the element and of every descendant element;
	 * elements without an id are skipped but their children are still visited, and a null element
	 * adds nothing.
	 */
	private static void findUsedIds(final Collection<String> usedIds, final Element element) {
		if (element == null) {
			return;
		}
		String id = element.attributeValue("id");
		if (id != null) {
			usedIds.add(id);
		}
		final List children = element.elements();
		if ((children == null) || (children.isEmpty())) {
			return;
		}
		for (final Object child : children) {
			if (child instanceof Element) {
				findUsedIds(usedIds, (Element) child);
			}
		}
	}

	/**
	 * Obtains from EnterpriseCore the sub-project models for the names "*_EP_<name>" and
	 * "*_DMP_<name>", neither of which may exist as a real project, e.g. "*_EP_Lib" and
	 * "*_DMP_Lib" for shared project "Lib". The enterprise model is linked back to the source
	 * shared sub-project and returned.
	 */
	private static EnterpriseProject createAndRegisterFakeEnterpriseProject(IProject project, AbstractXMLEPSubProject sourceSharedSubProject) {

		final String sharedProjectName = project.getName();

		final IProject ep = Workspaces.getRoot().getProject("*_EP_" + sharedProjectName);
		Preconditions.checkState(!ep.exists(), "The project %s cannot exit", ep);
		final EnterpriseProject enterpriseProject = (EnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(ep);
		Preconditions.checkNotNull(enterpriseProject, "Cannot build enterprise model structure for shared project %s", project);

		final IProject dmp = Workspaces.getRoot().getProject("*_DMP_" + sharedProjectName);
		Preconditions.checkState(!dmp.exists(), "The project %s cannot exit", dmp);
		// The data model project is requested only so its model exists; only a null result is
		// checked and it is not returned.
		IEPSubProject dataModelProject = EnterpriseCore.getDefault().getEPSubProject(dmp);
		Preconditions.checkNotNull(enterpriseProject, "Cannot build enterprise model structure for shared project %s", project);

		Preconditions.checkNotNull(dataModelProject, "Cannot build enterprise model structure for shared project %s", project);

		enterpriseProject.setSourceSharedSubProject(sourceSharedSubProject);

		return enterpriseProject;
	}

	/**
	 * Reads the model through MultiFileProjectLoader with the subclass's file accepter. For
	 * projects that are neither enterprise nor data model, ids are translated between the id the
	 * owner enterprise project uses and the physical id. Multi-file documents are converted with
	 * the model converter, and a null document is returned unchanged.
	 */
	protected Document readModelDocument(IProject project, final IEnterpriseProject ownerEnterpriseProject) throws MFException, IMFModelConverter.ModelConverterException, CoreException {
		Preconditions.checkNotNull(ownerEnterpriseProject, "Missing enteprise project for %s", this);
		MultiFileProjectSaver.IProjectIdsReplacer epProjectIds = null;
		if (!ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature") && !ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")) {
			final String usedProjectId = ownerEnterpriseProject.getUsedProjectId(project.getName());
			final String physicalProjectId = getPhysicalProjectId();
			epProjectIds = new DefaultProjectIdsReplacer(usedProjectId, physicalProjectId);
		}
		final MultiFileProjectLoader.IValidation fileAccepter = createFileAccepter(project);
		final MultiFileProjectLoader.ReaderContext readerContext = new MultiFileProjectLoader.ReaderContext(fileAccepter, epProjectIds, null);
		Document doc = MultiFileProjectLoader.readModel(project, readerContext);
		if ((doc != null) && (WebMLModelConverter.isMultiFileDocument(project))) {
			doc = MODEL_CONVERTER.convertDocument(doc, MODEL_FACTORY, project, null);
		}
		return doc;
	}

	private void resetCache() {
		// Unlike doDispose, this keeps the static info and also clears the enterprise project
		// names, and it invalidates no projects.
		fakeEnterpriseProject = null;
		clearUsedIds();
		clearCollections();
		clearAttributes();
		clearEnterpriseProjectNamesUsedForInitialization();
	}

	/**
	 * Decides which files of the project the loader reads.
	 */
	protected abstract MultiFileProjectLoader.IValidation createFileAccepter(IProject project);

	/**
	 * Called once per enterprise project during doInitialize with that read's root element;
	 * implementations fill the caches through store, storeAttribute and storeAttributes.
	 */
	protected abstract void storeInfo(@Nonnull Element webProject, @Nonnull IProject ownerProject);

	/**
	 * The value may be null, which later means removal. The EPAttribute constructor rejects
	 * reserved names. EPAttribute has identity equality, so storing the same name twice keeps two
	 * entries.
	 */
	protected final void storeAttribute(final CacheKey attributesKey, final String attributeName, final String attributeValue) {
		Preconditions.checkNotNull(attributesKey);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(attributeName));
		checkStatus();
		synchronized (attributesMap) {
			getAttributesSet(attributesKey).add(new EPAttribute(attributeName, attributeValue));
		}
	}

	/**
	 * Caches every requested attribute: those present on the element with their values, those
	 * absent with null. Example: names {a, b} on <X a="1"/> store (a, "1") and (b, null). The
	 * names are copied so the caller's set is not modified; an empty set stores nothing.
	 */
	protected final void storeAttributes(Set<String> attributeNames, final Element element, final CacheKey attributesKey) {
		Preconditions.checkNotNull(attributesKey);
		Preconditions.checkNotNull(element);
		Preconditions.checkNotNull(attributeNames);
		if (attributeNames.isEmpty()) {
			return;
		}
		attributeNames = Sets.newHashSet(attributeNames);
		for (final Iterator<?> i = element.attributeIterator(); i.hasNext();) {
			final Attribute attribute = (Attribute) i.next();
			final String attrName = attribute.getQualifiedName();
			if (attributeNames.contains(attrName)) {
				attributeNames.remove(attrName);
				storeAttribute(attributesKey, attrName, attribute.getValue());
			}
		}
		for (final String attrName : attributeNames) {
			storeAttribute(attributesKey, attrName, null);
		}
	}

	protected final void store(Element element, final CacheKey elementKey) {
		checkStatus();
		element = MFElementHelper.createCopy(element, "webml", null);
		element.addAttribute("ownerProjectName", getName());
		synchronized (collectionsMap) {
			getCollectionsSet(elementKey).add(element);
		}
		synchronized (fStoredElementIdsRecursively) {
			String elementId = element.attributeValue("id");
			if (!Strings.isNullOrEmpty(elementId)) {
				fStoredElementIdsRecursively.add(elementId);
			}
			for (final Object child : element.selectNodes(".//*")) {
				elementId = ((Element) child).attributeValue("id");
				if (!Strings.isNullOrEmpty(elementId)) {
					fStoredElementIdsRecursively.add(elementId);
				}
			}
		}
		if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
			final String elementAsStr = '<' + element.getQualifiedName() + " id=\"" + element.attributeValue("id", "") + "\" name=\"" + element.attributeValue("name", "") + "\" ... >";
			WRCoreDebug.ENTERPRISE_PROJECT.debug("      [%s] store from project %s by tag %s the element %s", getClass(), project, elementKey, elementAsStr);
		}
	}

	/**
	 * Get-or-create for a key's element set; callers hold the collectionsMap lock.
	 */
	private Set<Element> getCollectionsSet(final CacheKey elementKey) {
		Set<Element> set = collectionsMap.get(elementKey);
		if (set == null) {
			set = Sets.newHashSet();
			collectionsMap.put(elementKey, set);
		}
		return set;
	}

	/**
	 * Writes every cached attribute for the key onto the target element and returns true if at
	 * least one value differed, treating null as empty. Example: cached (title, null) against
	 * title="" counts as unchanged but is still written. Once a difference is found, comparisons
	 * stop but the writes continue. The set is iterated outside the lock.
	 */
	protected final boolean updateAttributes(Element targetElement, final CacheKey attributesKey) {
		checkStatus();
		Preconditions.checkNotNull(attributesKey);
		Collection<EPAttribute> attrs = null;
		synchronized (attributesMap) {
			attrs = getAttributesSet(attributesKey);
		}
		boolean changed = false;
		for (final EPAttribute attribute : attrs) {
			if (!changed) {
				final String newValue = Strings.nullToEmpty(attribute.value);
				final String currentValue = Strings.nullToEmpty(targetElement.attributeValue(attribute.qName));
				if (!newValue.equals(currentValue)) {
					changed = true;
				}
			}
			targetElement.addAttribute(attribute.qName, attribute.value); //value can be null or empty, addAttribute will remove it in case
		}
		return changed;
	}

	/**
	 * A null key yields an empty set; otherwise a read-only view of the key's set, registering an
	 * empty one if missing.
	 */
	private Collection<EPAttribute> getAttributes(final CacheKey attributesKey) {
		if (attributesKey == null) {
			return Collections.emptySet();
		}
		Collection<EPAttribute> attrs = null;
		synchronized (attributesMap) {
			attrs = getAttributesSet(attributesKey);
		}
		return Collections.unmodifiableCollection(attrs);
	}

	/**
	 * Get-or-create for a key's attribute set; callers hold the attributesMap lock.
	 */
	private Set<EPAttribute> getAttributesSet(final CacheKey attributesKey) {
		Set<EPAttribute> attrs = attributesMap.get(attributesKey);
		if (attrs == null) {
			attrs = Sets.newHashSet();
			attributesMap.put(attributesKey, attrs);
		}
		return attrs;
	}

	/**
	 * Detaches every element in the list whose ownerProjectId equals usedProjectId. They are
	 * collected first and removed afterwards so the list is not changed while it is iterated. An
	 * empty id or a null or empty list does nothing.
	 */
	protected static void removeObsolatedChildren(final List<Object> children, final String usedProjectId) {
		if (Strings.isNullOrEmpty(usedProjectId) || (children == null) || children.isEmpty()) {
			return;
		}
		final Collection<Element> elementsToRemove = Sets.newHashSet();
		for (final Object obj : children) {
			if (obj instanceof Element) {
				final Element element = (Element) obj;
				if (usedProjectId.equals(element.attributeValue("ownerProjectId"))) {
					elementsToRemove.add(element);
				}
			}
		}
		for (final Element element : elementsToRemove) {
			final Element parent = element.getParent();
			if (parent != null) {
				parent.remove(element);
			}
		}
	}

	/**
	 * Appends fresh copies of the elements cached under the key and returns true if any were
	 * appended.
	 */
	protected final boolean transferElements(Element targetElement, final CacheKey elementKey, final String usedProjectId) {
		boolean transferred = false;
		for (Element element : createNewElements(elementKey, usedProjectId)) {
			targetElement.add(element);
			transferred = true;
		}
		return transferred;
	}

	/**
	 * Each call makes new copies, so cached elements are never attached to a target document. Each
	 * copy is stamped with ownerProjectId, which the cached copies never carry, as the check
	 * enforces. A null key gives an empty result.
	 */
	final Collection<Element> createNewElements(final CacheKey elementKey, final String usedProjectId) {
		checkStatus();
		if (elementKey == null) {
			return Collections.emptySet();
		}
		Collection<Element> newElements = Lists.newArrayList();
		Collection<Element> srcElements = null;
		synchronized (collectionsMap) {
			srcElements = getCollectionsSet(elementKey);
		}
		for (Element element : srcElements) {
			element = MFElementHelper.createCopy(element, "webml", null);
			final String ownerId = element.attributeValue("ownerProjectId");
			Preconditions.checkState(Strings.isNullOrEmpty(ownerId), "%s already set %s", "ownerProjectId", ownerId);
			element.addAttribute("ownerProjectId", usedProjectId);
			newElements.add(element);
		}
		return newElements;
	}

	@Override
	final void doUpdateOwnerModel(IMFRootElement rootElement, MFOperationManager opMgr, MutableInt modelChangesCount, String usedProjectId, @Nonnull final Collection<IProject> subProjects) {
		removeUnaccessibleViews(rootElement, opMgr, modelChangesCount, usedProjectId, subProjects);
		computeOtherAffectedElements(rootElement, opMgr);
	}

	/**
	 * Each finder fills its own fresh set; every element it reports gets an aboutToChangeAttribute
	 * notice for "name". A null root does nothing.
	 */
	private void computeOtherAffectedElements(final IMFRootElement rootElement, final MFOperationManager opMgr) {
		if (rootElement == null) {
			return;
		}
		for (final IAffectedElementsFinder affectedElementsFinder : getAffectedElementsFinders()) {
			Preconditions.checkNotNull(affectedElementsFinder);
			final Collection<IMFElement> changedElements = Sets.newHashSet();
			affectedElementsFinder.computeOtherAffectedElements(rootElement, changedElements);
			if ((changedElements == null) || (changedElements.isEmpty())) {
				continue;
			}
			for (final IMFElement changedElement : changedElements) {
				opMgr.aboutToChangeAttribute(changedElement, "name", rootElement);
			}
		}
	}

	private Collection<IAffectedElementsFinder> getAffectedElementsFinders() {
		// Computed once and cached even when empty, so the warning is logged only on the first
		// call.
		if (fAffectedElementsFinders == null) {
			fAffectedElementsFinders = computeAffectedElementsFinders();
			Preconditions.checkNotNull(fAffectedElementsFinders);
			if (fAffectedElementsFinders.isEmpty()) {
				Logs.logWarning("No affected elements finders for " + this);
			}
		}
		return fAffectedElementsFinders;
	}

	protected abstract Collection<IAffectedElementsFinder> computeAffectedElementsFinders();

	/**
	 * Rimuove le singole view dai contenitori laddove queste non facciano parte delle
	 * sottoprogetti accessibili
	 */
	private final void removeUnaccessibleViews(final IMFRootElement rootElement, final MFOperationManager opMgr, final MutableInt modelChangesCount, final String usedProjectId, @Nonnull final Collection<IProject> subProjects) {
		{
			//DomainModel
			IMFElement currentView = rootElement.selectSingleElement("DomainModel");
			// The DomainModel is removed when its ownerProjectName names a project that is
			// inaccessible or not among subProjects; an element without that attribute is left in
			// place.
			if (currentView != null) {
				final String ownerProjectName = currentView.valueOf("@ownerProjectName");
				if (!Strings.isNullOrEmpty(ownerProjectName)) {
					final IProject srcPrj = Workspaces.getRoot().getProject(ownerProjectName);
					if ((srcPrj == null) || (!srcPrj.isAccessible()) || (!subProjects.contains(srcPrj))) {
						removeElements((MFElement) rootElement, Sets.newHashSet(currentView), opMgr, modelChangesCount, usedProjectId);
					}
				}
			}
		}
		{
			//WebModel
			final MFElement parent = (MFElement) rootElement.selectSingleElement("WebModel");
			// SiteView and ModuleView children of WebModel are checked the same way and removed
			// together in one DeltaElements pass.
			if (parent != null) {
				final Set<IMFElement> viewsToRemove = Sets.newHashSet();
				for (final String tag : new String[] { "SiteView", "ModuleView" }) {
					for (final IMFElement view : parent.selectElements(tag)) {
						final String ownerProjectName = view.valueOf("@ownerProjectName");
						if (!Strings.isNullOrEmpty(ownerProjectName)) {
							final IProject srcPrj = Workspaces.getRoot().getProject(ownerProjectName);
							if ((srcPrj == null) || (!srcPrj.isAccessible()) || (!subProjects.contains(srcPrj))) {
								viewsToRemove.add(view);
							}
						}
					}
				}
				if ((viewsToRemove != null) && (!viewsToRemove.isEmpty())) {
					removeElements(parent, viewsToRemove, opMgr, modelChangesCount, usedProjectId);
				}
			}
		}
	}

	/**
	 * Applies the attributes cached under the key to the element itself, with no child changes.
	 */
	protected final boolean applyAttributesChanges(final MFElement element, final CacheKey attributesKey, final MFOperationManager opMgr, final MutableInt modelChangesCount, final String usedProjectId) {
		return doApplyChildrenChanges(element, null, null, attributesKey, opMgr, modelChangesCount, usedProjectId);
	}

	/**
	 * Removes exactly the given children and adds nothing.
	 */
	protected final boolean removeElements(MFElement parent, final Collection<IMFElement> elementsToRemove, final MFOperationManager opMgr, final MutableInt modelChangesCount, final String usedProjectId) {
		return doApplyChildrenChanges(parent, null, elementsToRemove, null, opMgr, modelChangesCount, usedProjectId);
	}

	/**
	 * Brings the parent's children whose tag equals the key string in line with fresh copies of
	 * the elements cached under that key.
	 */
	protected final boolean applyChildrenChanges(MFElement parent, final CacheKey elementKey, final MFOperationManager opMgr, final MutableInt modelChangesCount, final String usedProjectId) {
		return doApplyChildrenChanges(parent, elementKey, null, null, opMgr, modelChangesCount, usedProjectId);
	}

	/**
	 * Shared path for the three public variants. elementKey.key doubles as the child tag name, and
	 * null keys give empty additions and attributes. The anonymous subclass routes each callback
	 * to every affected-elements finder, merging their results. A null parent changes nothing and
	 * returns false.
	 */
	private final boolean doApplyChildrenChanges(final MFElement parent, final CacheKey elementKey, final Collection<IMFElement> otherElementsToRemove, final CacheKey attributesKey, final MFOperationManager opMgr, final MutableInt modelChangesCount, final String usedProjectId) {
		if (parent == null) {
			return false;
		}
		boolean result = false;
		final String tag = elementKey != null ? elementKey.key : null;
		final Collection<EPAttribute> attributesToChange = getAttributes(attributesKey);
		final DeltaElements deltaElements = new DeltaElements(parent, usedProjectId, tag, createNewElements(elementKey, usedProjectId), otherElementsToRemove, attributesToChange, modelChangesCount) {

			@Override
			Collection<? extends IMFElement> computeAffectedElementsAdded(final IMFElement addedElement) {
				final Collection<IMFElement> set = Sets.newHashSet();
				for (final IAffectedElementsFinder affectedElementsFinder : getAffectedElementsFinders()) {
					Preconditions.checkNotNull(affectedElementsFinder);
					affectedElementsFinder.computeAffectedElementsAdded(addedElement, set);
				}
				return set;
			}

			@Override
			Collection<? extends IMFElement> computeAffectedElementsRemoving(IMFElement preRemovingElement) {
				final Collection<IMFElement> set = Sets.newHashSet();
				for (final IAffectedElementsFinder affectedElementsFinder : getAffectedElementsFinders()) {
					Preconditions.checkNotNull(affectedElementsFinder);
					affectedElementsFinder.computeAffectedElementsRemoving(preRemovingElement, set);
				}
				return set;
			}

			@Override
			Collection<? extends IMFElement> computeAffectedAttributesChanged(final EPAttribute changedAttribute) {
				final Collection<IMFElement> set = Sets.newHashSet();
				for (final IAffectedElementsFinder affectedElementsFinder : getAffectedElementsFinders()) {
					Preconditions.checkNotNull(affectedElementsFinder);
					affectedElementsFinder.computeAffectedAttributesChanged(changedAttribute, set);
				}
				return set;
			}
		};
		result |= deltaElements.execute(opMgr);
		return result;
	}

	/**
	 * Works out in the constructor what to remove, add and set on one parent, and applies it in
	 * execute. Removal mode takes an explicit list and adds nothing. Tag mode diffs children
	 * against clones. With neither, only attributes can change.
	 */
	private static abstract class DeltaElements {

		private final Collection<IMFElement> elementsToRemove;
		private final Collection<IMFElement> elementsToAdd;
		private final Collection<EPAttribute> attributesToChange;
		private final MFElement parent;
		private final IMFRootElement rootElement;

		private DeltaElements(MFElement parent, final String usedProjectId, final String tagNewElement, final Collection<Element> clones, final Collection<IMFElement> customElementsToRemove, final Collection<EPAttribute> attributesToChange, MutableInt modelChangesCount) {

			this.parent = parent;
			Preconditions.checkNotNull(parent);
			// usedProjectId must be non-empty in every mode, even for explicit removals.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(usedProjectId));
			rootElement = parent.getRootElement();
			Preconditions.checkNotNull(rootElement);

			final Map<String, IMFElement> oldElementsMap = Maps.newHashMap();
			if ((customElementsToRemove != null) && !customElementsToRemove.isEmpty()) {
				elementsToAdd = Collections.emptySet();
				elementsToRemove = Collections.unmodifiableCollection(customElementsToRemove);
			} else if (tagNewElement != null) {

				// Only children of the tag that carry this ownerProjectId are candidates, keyed by
				// computeElementKey. Example: old {SiteView@sv1, SiteView@sv2} with clones
				// identical sv1 and new sv3 adds sv3 and removes sv2. A changed clone under an
				// existing key removes the old element and adds the new one.
				for (final IMFElement oldElement : parent.selectElements(tagNewElement)) {
					if (usedProjectId.equals(oldElement.valueOf("@ownerProjectId"))) {
						final String k = computeElementKey(((MFElement) oldElement).getDOMElement());
						// Two owned children with the same key abort the constructor; the messages
						// tell a repeated instance from two distinct elements.
						if (oldElementsMap.containsKey(k)) {
							IMFElement alreadyExistingElement = oldElementsMap.get(k);
							if (alreadyExistingElement == oldElement) {
								throw new RuntimeException("The same element with key " + k + " already registered:\n" + alreadyExistingElement);
							}
							else {
								throw new RuntimeException("Element with key " + k + " already registered:\nalready existing element:\n" + alreadyExistingElement + "\nelement:\n" + oldElement);
							}
						}
						Preconditions.checkState(!oldElementsMap.containsKey(k), "Element already registerd");
						oldElementsMap.put(k, oldElement);
					}
				}
				final Collection<IMFElement> newElements = Lists.newArrayList();
				for (final Element clone : clones) {
					String k = computeElementKey(clone);
					IMFElement oldElement = oldElementsMap.get(k);
					Element oldDOMElement = oldElement != null ? ((MFElement) oldElement).getDOMElement() : null;
					// Both sides carry the same ownerProjectId, so the comparison is decided by
					// the remaining content; an equal old element is kept and left out of the
					// removals.
					if (oldDOMElement != null && compare(clone, oldDOMElement)) {
						oldElementsMap.remove(k);
					} else {
						IMFElement newElement = MODEL_FACTORY.createElement(clone);
						newElements.add(newElement);
					}
				}
				elementsToAdd = Collections.unmodifiableCollection(newElements);
				elementsToRemove = Collections.unmodifiableCollection(oldElementsMap.values());
			} else {
				elementsToAdd = Collections.emptySet();
				elementsToRemove = Collections.emptySet();
			}

			// Any non-empty attribute set counts as one change, whatever its size. Example: two
			// additions, one removal and some attributes add 4 to modelChangesCount. The count is
			// planned, so attributes that execute skips as equal are still counted.
			if ((attributesToChange != null) && (!attributesToChange.isEmpty())) {
				this.attributesToChange = attributesToChange;
				if (modelChangesCount != null) {
					modelChangesCount.increment();
				}
			} else {
				this.attributesToChange = Collections.emptySet();
			}

			if (modelChangesCount != null) {
				modelChangesCount.add(elementsToAdd.size());
				modelChangesCount.add(elementsToRemove.size());
			}
		}

		/**
		 * Removals run first, then additions, then attributes, then one "name" notice per affected
		 * element, deduplicated by the set. Deletions are announced for the element and every
		 * descendant before it is detached. Additions are announced after attaching.
		 * ModelAccessException is ignored without skipping the notices.
		 */
		private boolean execute(MFOperationManager opMgr) {
			boolean changed = false;
			final Set<IMFElement> changedElements = Sets.newHashSet();
			for (final IMFElement oldElement : elementsToRemove) {
				changed = true;
				opMgr.aboutToDelete(oldElement, rootElement);
				for (IMFElement e : oldElement.selectElements(".//*")) {
					opMgr.aboutToDelete(e, rootElement);
				}
				changedElements.addAll(computeAffectedElementsRemoving(oldElement));
				try {
					parent.removeChild(oldElement);
				} catch (ModelAccessException e) {
					// ignored
				}
			}
			for (final IMFElement newElement : elementsToAdd) {
				changed = true;
				try {
					parent.addChild(newElement, null);
				} catch (ModelAccessException e) {
					// ignored
				}
				opMgr.added(newElement, rootElement);
				for (IMFElement e : newElement.selectElements(".//*")) {
					opMgr.added(e, rootElement);
				}
				changedElements.addAll(computeAffectedElementsAdded(newElement));
			}
			for (final EPAttribute attribute : attributesToChange) {
				// An attribute whose value, with null as empty, equals the parent's current value
				// is skipped and does not mark a change.
				if (Strings.nullToEmpty(attribute.value).equals(parent.valueOf("@" + attribute.qualifiedName))) {
					continue;
				}
				changed = true;
				try {
					parent.setAttribute(attribute.qualifiedName, attribute.value);
				} catch (ModelAccessException e) {
					// ignored
				}
				opMgr.aboutToChangeAttribute(parent, attribute.qualifiedName, rootElement);
				changedElements.addAll(computeAffectedAttributesChanged(attribute));
			}
			for (final IMFElement changedElement : changedElements) {
				opMgr.aboutToChangeAttribute(changedElement, "name", rootElement);
			}
			return changed;
		}

		abstract Collection<? extends IMFElement> computeAffectedElementsRemoving(IMFElement preRemovingElement);

		abstract Collection<? extends IMFElement> computeAffectedElementsAdded(IMFElement addedElement);

		abstract Collection<? extends IMFElement> computeAffectedAttributesChanged(EPAttribute changedAttribute);

		/**
		 * The key is the qualified tag plus "@" and the id. BundleKey and ReferencedProject
		 * without an id use "@" and the name, or "@?" when it is absent. Other tags without an id
		 * get the bare tag, so two such siblings collide. Examples: "SiteView@sv1", "BundleKey@k".
		 */
		private static final String computeElementKey(final Element element) {
			String tag = element.getQualifiedName();
			String id = element.attributeValue("id");
			if (id != null) {
				id = '@' + id;
			} else if ("BundleKey".equals(tag)) {
				id = '@' + element.attributeValue("name", "?");
			} else if ("ReferencedProject".equals(tag)) {
				id = '@' + element.attributeValue("name", "?");
			}
			return tag + Strings.nullToEmpty(id);
		}

		/**
		 * Equal normalized serializations mean equal elements; any failure is logged and counts as
		 * different, so the old element is replaced.
		 */
		private static boolean compare(@Nonnull Element e1, @Nonnull Element e2) {
			try {
				final String s1 = normalize(e1);
				final String s2 = normalize(e2);
				return s1.equals(s2);
			} catch (final Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
			}
			return false;
		}

		/**
		 * Serializes with dom4j's pretty-print format, which re-indents the output, so both sides
		 * get the same layout. Leading whitespace is stripped and line separators are normalized
		 * before the strings are compared.
		 */
		private static final String normalize(final Element element) throws IOException {
			StringWriter writer = null;
			try {
				writer = new StringWriter();
				final OutputFormat outFormat = OutputFormat.createPrettyPrint();
				outFormat.setEncoding("UTF-8");
				outFormat.setSuppressDeclaration(false);
				outFormat.setPadText(false);
				final FilteredXMLWriter xmlWriter = new FilteredXMLWriter(writer, outFormat, null);
				xmlWriter.setMaximumAllowedCharacter(127);
				xmlWriter.write(element);
				xmlWriter.flush();
				xmlWriter.close();
				writer.flush();
				final String content = StringUtils.stripStart(writer.toString(), null);
				return MFElementHelper.normalizeLineSeparator(content);
			} finally {
				IOUtils.closeQuietly(writer);
			}
		}
	}

	/**
	 * Name/value pair with the value stored as null when empty. The qualified name is used by
	 * DeltaElements.execute and the webml QName by updateAttributes. No equals override, so set
	 * membership is by instance.
	 */
	final static class EPAttribute {

		public final String qualifiedName;
		public final QName qName;
		public final String value;

		private EPAttribute(String qualifiedName, String value) {
			this.qualifiedName = qualifiedName;
			this.value = Strings.emptyToNull(value);
			// These names are rejected with a RuntimeException whenever an attribute is built.
			if ("id".equals(qualifiedName)//
					|| "ownerProjectId".equals(qualifiedName)//
					|| "enterpriseProject".equals(qualifiedName)//
					|| "currentEnterpriseProjectName".equals(qualifiedName)) {
				throw new RuntimeException("Invalid attribute name " + qualifiedName);
			}
			qName = MFElementHelper.getQName(qualifiedName, "webml");
			Preconditions.checkNotNull(qName);
		}
	}

	/**
	 * Identifies a cache entry by owner enterprise project and key string; the key string also
	 * serves as the child tag in doApplyChildrenChanges. Both constructors reject a null project
	 * and an empty key. The name-based one resolves the project through the workspace root.
	 */
	static final class CacheKey {

		public final IProject ownerEnterpriseProject;
		public final String key;
		private final int fHashCode;
		private String asString;

		public CacheKey(IProject ownerEnterpriseProject, String key) {
			this.ownerEnterpriseProject = ownerEnterpriseProject;
			this.key = key;
			Preconditions.checkNotNull(this.ownerEnterpriseProject);
			Preconditions.checkArgument(!Strings.isNullOrEmpty(key));
			// The hash uses only the project name, so all keys of one enterprise project share a
			// bucket, while equals also compares the key string.
			fHashCode = ownerEnterpriseProject.getName().hashCode();
		}

		public CacheKey(String ownerEnterpriseProjectName, String key) {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(ownerEnterpriseProjectName));
			this.ownerEnterpriseProject = Workspaces.getRoot().getProject(ownerEnterpriseProjectName);
			this.key = key;
			Preconditions.checkNotNull(this.ownerEnterpriseProject);
			Preconditions.checkArgument(!Strings.isNullOrEmpty(key));
			fHashCode = ownerEnterpriseProject.getName().hashCode();
		}

		@Override
		public int hashCode() {
			return fHashCode;
		}

		@Override
		public final boolean equals(Object obj) {
			if (!(obj instanceof CacheKey)) {
				return false;
			}
			CacheKey other = (CacheKey) obj;
			if (!Objects.equal(other.ownerEnterpriseProject, this.ownerEnterpriseProject)) {
				return false;
			}
			if (!Objects.equal(other.key, this.key)) {
				return false;
			}
			return true;
		}

		private String computeAsString() {
			return getClass().getSimpleName() + " {key=" + key + " ownerEnterpriseProject=" + ownerEnterpriseProject + "}";
		}

		@Override
		public String toString() {
			if (asString == null) {
				asString = computeAsString();
			}
			if (asString == null) {
				asString = super.toString();
			}
			return asString;
		}
	}
}
