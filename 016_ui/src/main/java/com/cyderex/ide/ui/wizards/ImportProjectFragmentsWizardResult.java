/*
 * Holds what a project-fragment import wizard has gathered: a source and a target project, an id
 * prefix, a target id and qualified name, and the source elements picked for import. From these it
 * lazily builds an ImportProjectFragmentsContext. It also lazily computes which required elements
 * are missing, grouped by kind, and gives each kind a "chosen" set that starts full and that the
 * UI can narrow. Changing either project disposes the context, and changing the target id or the
 * element selection marks the missing-element results stale. registerCouplings brings everything
 * together: it updates missing required projects once, then couples each imported element id to a
 * target id or a fixed model name.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.collections.SortedProperties;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.ui.wizards.ImportProjectFragmentsHelper.RequiredId;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class ImportProjectFragmentsWizardResult {

	private IProject sourceProject;

	private IProject targetProject;

	/**
	 * Import properties loaded from the target project by setTargetProject and handed to the
	 * context constructor; set to null by clearProjects and dispose.
	 */
	private SortedProperties props;

	private String idPrefix;

	/**
	 * Created on first access through getImportProjectFragmentsContext and set back to null by
	 * disposeContext, so a change of source or target project makes the next access build a
	 * context for the new pair.
	 */
	private ImportProjectFragmentsContext importProjectFragmentsContext;

	private String targetId;

	private String targetQualifiedName;

	/**
	 * Null until setSourceElementsToImport runs; while it is null, checkMissingRequiredElements
	 * computes nothing and the missing-element getters return empty views.
	 */
	private Collection<IMFElement> sourceElementsToImport;

	/**
	 * The required-element results below are all filled by doComputeMissingRequiredElements and
	 * cleared at the start of each computation.
	 */
	private final Collection<RequiredId> requiredElementsAlreadyExisting = new HashSet<RequiredId>();

	private final Collection<IMFElement> missingRequiredOtherElements = new HashSet<IMFElement>();

	/**
	 * Subset of missingRequiredOtherElements that are generic module definitions; its members are
	 * also keys of targetMissingRequiredOtherElementsMap.
	 */
	private final Set<IGenericModuleDefinition> missingRequiredModules = new HashSet<IGenericModuleDefinition>();

	private final Collection<ISubType> missingRequiredSubTypes = new HashSet<ISubType>();

	private final Collection<IContextParameter> missingRequiredContextParameters = new HashSet<IContextParameter>();

	private final Collection<IDatabase> missingRequiredDatabases = new HashSet<IDatabase>();

	private final Collection<ISMTPServer> missingRequiredSMTPServers = new HashSet<ISMTPServer>();

	private final Collection<IWebServiceProvider> missingRequiredWebProviders = new HashSet<IWebServiceProvider>();

	private final Collection<IXsdProvider> missingRequiredXsdProviders = new HashSet<IXsdProvider>();

	/**
	 * Keyed by element id; registerCouplings passes each pair's first and second values as the
	 * extra arguments of the three-argument registerCoupling.
	 */
	private final Map<String, UnmodifiablePair<String, String>> missingDataModelElements = new HashMap<String, UnmodifiablePair<String,String>>();

	/**
	 * Maps each missing module to the target id it will be coupled to; callers can edit it through
	 * the getter, and its keys are added to the set of elements to import.
	 */
	private final Map<IMFElement, String> targetMissingRequiredOtherElementsMap = new HashMap<IMFElement, String>();
	
	/**
	 * The chosen sets below hold the missing elements the user still wants imported; each
	 * computation refills them with the full missing set, and the UI narrows them through the
	 * update methods or the live getters.
	 */
	private final Collection<ISubType> chosenMissingRequiredSubTypes = new HashSet<ISubType>();

	private final Collection<IContextParameter> chosenMissingRequiredContextParameters;

	private final Collection<IDatabase> chosenMissingRequiredDatabases;

	private final Collection<ISMTPServer> chosenMissingRequiredSMTPServers;

	private final Collection<IWebServiceProvider> chosenMissingRequiredWebProviders;

	private final Collection<IXsdProvider> chosenMissingRequiredXsdProviders;

	/**
	 * Set to true after every computation attempt, including one that threw, so a failed
	 * computation is not retried until an input change clears the flag.
	 */
	private boolean missingRequiredElementsComputed = false;

	/**
	 * One-shot guard for updateMissingRequiredProjectsAndBundles; only the creation of a new
	 * context resets it.
	 */
	private boolean updatedMissingRequiredProjectsAndBundles = false;

	private final boolean calledByContextualMenu;

	public ImportProjectFragmentsWizardResult(boolean calledByContextualMenu) {
		super();
		chosenMissingRequiredContextParameters = new HashSet<IContextParameter>();
		chosenMissingRequiredDatabases = new HashSet<IDatabase>();
		chosenMissingRequiredSMTPServers = new HashSet<ISMTPServer>();
		chosenMissingRequiredWebProviders = new HashSet<IWebServiceProvider>();
		chosenMissingRequiredXsdProviders = new HashSet<IXsdProvider>();
		this.calledByContextualMenu = calledByContextualMenu;
	}

	public final boolean calledByContextualMenu() {
		return calledByContextualMenu;
	}

	/**
	 * Passing the current project changes nothing and keeps the context. Any other value disposes
	 * the context first; the field is assigned before the assertions, so a null or inaccessible
	 * project is stored before the assertion fails.
	 */
	public final void setSourceProject(IProject sourceProject) {
		if (ObjectUtils.equals(this.sourceProject, sourceProject)) {
			return;
		}
		disposeContext();
		this.sourceProject = sourceProject;
		Assert.isNotNull(sourceProject);
		Assert.isTrue(sourceProject.exists() && sourceProject.isAccessible());
	}

	public final IProject getSourceProject() {
		return sourceProject;
	}

	/**
	 * Returns the resulting id prefix. On a real change it disposes the context and clears the
	 * target id and element selection, then loads the target's import properties. The candidate
	 * prefix comes from those properties and the current source project. setSourceProject never
	 * recomputes the prefix, so the source should be set before the target.
	 */
	public final String setTargetProject(IProject targetProject) {
		if (ObjectUtils.equals(this.targetProject, targetProject)) {
			return getIdPrefix();
		}
		disposeContext();
		clearTargetId();
		this.targetProject = targetProject;
		Assert.isNotNull(targetProject);
		Assert.isTrue(targetProject.exists() && targetProject.isAccessible());
		this.props = ProjectImportPropertiesHelper.loadProjectImportProperties(targetProject);
		setIdPrefix(ProjectImportPropertiesHelper.getIdCandidatePrefix(props, sourceProject));
		return getIdPrefix();
	}

	public final IProject getTargetProject() {
		return targetProject;
	}

	/**
	 * With no context yet, the prefix is applied later by doCreateImportProjectFragmentsContext;
	 * with a live context it is pushed to it immediately.
	 */
	public final void setIdPrefix(String idPrefix) {
		if (ObjectUtils.equals(this.idPrefix, idPrefix)) {
			return;
		}
		this.idPrefix = idPrefix;
		if (importProjectFragmentsContext != null) {
			importProjectFragmentsContext.setIdPrefix(getIdPrefix());
		}
	}

	public final String getIdPrefix() {
		return idPrefix;
	}

	public void clearProjects() {
		sourceProject = null;
		disposeContext();
		targetProject = null;
		props = null;
		idPrefix = null;
		clearTargetId();
	}

	/**
	 * Overridable hook for building the context; the default builds it without a progress monitor.
	 */
	protected void createImportProjectFragmentsContext()
			throws MFException, CoreException {
		doCreateImportProjectFragmentsContext(null);
	}

	/**
	 * The assertion requires that no context exists yet. Both flags are reset because earlier
	 * results and project updates belonged to the previous context.
	 */
	protected final void doCreateImportProjectFragmentsContext(
			final IProgressMonitor monitor) throws MFException, CoreException {
		Assert.isTrue(importProjectFragmentsContext == null, ImportProjectFragmentsContext.class.getSimpleName() + " already exists");
		missingRequiredElementsComputed = false;
		updatedMissingRequiredProjectsAndBundles = false;
		importProjectFragmentsContext = new ImportProjectFragmentsContext(getSourceProject(), getTargetProject(), props, monitor);
		importProjectFragmentsContext.setIdPrefix(getIdPrefix());
	}

	/**
	 * Builds the context on first call, so any call here can throw MFException or CoreException
	 * from that construction.
	 */
	public final ImportProjectFragmentsContext getImportProjectFragmentsContext() throws MFException, CoreException {
		if (importProjectFragmentsContext == null) {
			createImportProjectFragmentsContext();
		}
		return importProjectFragmentsContext;
	}

	/**
	 * A no-op only when both values are unchanged. Otherwise the missing elements are marked stale
	 * but the context is kept. Blank values are stored before the assertions reject them.
	 */
	public void setTargetId(String targetId, String targetQualifiedName) throws MFException, CoreException {
		if (ObjectUtils.equals(this.targetId, targetId) &&
			ObjectUtils.equals(this.targetQualifiedName, targetQualifiedName)) {
			return;
		}
		missingRequiredElementsComputed = false;
		this.targetId = targetId;
		this.targetQualifiedName = targetQualifiedName;
		Assert.isTrue(!StringUtils.isBlank(targetId));
		Assert.isTrue(!StringUtils.isBlank(targetQualifiedName));
	}

	public String getTargetId() {
		return targetId;
	}

	public String getTargetQualifiedName() {
		return targetQualifiedName;
	}

	/**
	 * Also drops the element selection, so after a target-project change the elements to import
	 * must be set again.
	 */
	public void clearTargetId() {
		targetId = null;
		targetQualifiedName = null;
		sourceElementsToImport = null;
		missingRequiredElementsComputed = false;
	}

	/**
	 * Stores a read-only view over the caller's collection rather than a copy, and marks the
	 * missing-element results stale; a null collection fails the assertion.
	 */
	public void setSourceElementsToImport(Collection<IMFElement> sourceElementsToImport) {
		if (ObjectUtils.equals(this.sourceElementsToImport, sourceElementsToImport)) {
			return;
		}
		missingRequiredElementsComputed = false;
		Assert.isTrue(sourceElementsToImport != null);
		this.sourceElementsToImport = Collections.unmodifiableCollection(sourceElementsToImport);
	}

	public Collection<IMFElement> getSourceElementsToImport() {
		return sourceElementsToImport;
	}

	/**
	 * Computes only when results are stale and a selection exists; the finally block marks them
	 * computed even if the computation throws.
	 */
	private final void checkMissingRequiredElements() throws MFException, CoreException {
		if (!missingRequiredElementsComputed && sourceElementsToImport != null) {
			try {
				computeMissingRequiredElements();
			} finally {
				missingRequiredElementsComputed = true;
			}
		}
	}

	/**
	 * Overridable hook around the final computation.
	 */
	protected void computeMissingRequiredElements() throws MFException, CoreException {
		doComputeMissingRequiredElements();
	}

	protected final void doComputeMissingRequiredElements() throws MFException, CoreException {
		// Previous results are cleared so the helper below starts from empty sets.
		requiredElementsAlreadyExisting.clear();
		missingRequiredOtherElements.clear();
		// The old modules are taken out of the target map before the module set is cleared,
		// because otherwise stale module keys would stay in the map and still be imported and
		// coupled; entries for other keys are left alone.
		for (IGenericModuleDefinition oldMissingRequiredModule : missingRequiredModules) {
			getTargetMissingRequiredOtherElementsMap().remove(oldMissingRequiredModule);
		}
		missingRequiredModules.clear();
		missingDataModelElements.clear();
		missingRequiredSubTypes.clear();
		missingRequiredContextParameters.clear();
		missingRequiredDatabases.clear();
		missingRequiredSMTPServers.clear();
		missingRequiredWebProviders.clear();
		missingRequiredXsdProviders.clear();
		chosenMissingRequiredSubTypes.clear();
		chosenMissingRequiredContextParameters.clear();
		chosenMissingRequiredDatabases.clear();
		chosenMissingRequiredSMTPServers.clear();
		chosenMissingRequiredWebProviders.clear();
		chosenMissingRequiredXsdProviders.clear();
		// The helper fills the passed collections in place; getImportProjectFragmentsContext may
		// create the context here if none exists.
		ImportProjectFragmentsHelper.computeMissingRequiredElements(sourceElementsToImport, requiredElementsAlreadyExisting,
				missingRequiredOtherElements, missingRequiredSubTypes, missingRequiredContextParameters,
				missingRequiredDatabases, missingRequiredSMTPServers,
				missingRequiredWebProviders, missingRequiredXsdProviders,
				missingDataModelElements, getImportProjectFragmentsContext());
		for (IMFElement missingRequiredOtherElement : missingRequiredOtherElements) {
			if (missingRequiredOtherElement instanceof IGenericModuleDefinition) {
				missingRequiredModules.add((IGenericModuleDefinition) missingRequiredOtherElement);
			}
		}
		//NOTE si può avere un riferimento al target missing element solo per i generic module
		Set<IGenericModuleDefinition> missingRequiredModules = this.missingRequiredModules;
		// Every missing module is mapped to the context's candidate default target id, overwriting
		// any earlier choice for that module.
		String defaultMissingModulesTargetId = getImportProjectFragmentsContext().candidatedNewDefaultMissingModulesTargetId;
		for (IGenericModuleDefinition missingRequiredModule : missingRequiredModules) {
			getTargetMissingRequiredOtherElementsMap().put(missingRequiredModule, defaultMissingModulesTargetId);
		}
		//Inizializzo memorizzando i riferimenti target missing
		chosenMissingRequiredSubTypes.addAll(missingRequiredSubTypes);
		// Each chosen set starts equal to its missing set, so by default every missing element is
		// imported until the user unchecks it.
		chosenMissingRequiredContextParameters.addAll(missingRequiredContextParameters);
		chosenMissingRequiredDatabases.addAll(missingRequiredDatabases);
		chosenMissingRequiredSMTPServers.addAll(missingRequiredSMTPServers);
		chosenMissingRequiredWebProviders.addAll(missingRequiredWebProviders);
		chosenMissingRequiredXsdProviders.addAll(missingRequiredXsdProviders);
	}

	public final boolean isMissingRequiredElementsComputed() {
		return missingRequiredElementsComputed;
	}

	/**
	 * Triggers the lazy computation; the returned view is read-only but shows later recomputations
	 * because it wraps the live set.
	 */
	public final Set<IGenericModuleDefinition> getMissingRequiredModules() throws MFException, CoreException {
		checkMissingRequiredElements();
		return Collections.unmodifiableSet(missingRequiredModules);
	}

	public final Collection<RequiredId> getRequiredElementsAlreadyExisting() throws MFException, CoreException {
		checkMissingRequiredElements();
		return Collections.unmodifiableCollection(requiredElementsAlreadyExisting);
	}

	public final Collection<IMFElement> getMissingRequiredOtherElements() throws MFException, CoreException {
		checkMissingRequiredElements();
		return Collections.unmodifiableCollection(missingRequiredOtherElements);
	}

	public Collection<ISubType> getMissingRequiredSubTypes() throws MFException, CoreException {
		checkMissingRequiredElements();
		return Collections.unmodifiableCollection(missingRequiredSubTypes);
	}

	public Collection<IContextParameter> getMissingRequiredContextParameters() throws MFException, CoreException {
		checkMissingRequiredElements();
		return Collections.unmodifiableCollection(missingRequiredContextParameters);
	}

	public Collection<IDatabase> getMissingRequiredDatabases() throws MFException, CoreException {
		checkMissingRequiredElements();
		return Collections.unmodifiableCollection(missingRequiredDatabases);
	}
	public Collection<ISMTPServer> getMissingRequiredSMTPServers()
			throws MFException, CoreException {
		checkMissingRequiredElements();
		return Collections.unmodifiableCollection(missingRequiredSMTPServers);
	}

	public Collection<IWebServiceProvider> getMissingRequiredWebProviders()
			throws MFException, CoreException {
		checkMissingRequiredElements();
		return Collections.unmodifiableCollection(missingRequiredWebProviders);
	}

	public Collection<IXsdProvider> getMissingRequiredXsdProviders()
			throws MFException, CoreException {
		checkMissingRequiredElements();
		return Collections.unmodifiableCollection(missingRequiredXsdProviders);
	}

	public Map<String, UnmodifiablePair<String, String>> getMissingDataModelElements()
			throws MFException, CoreException {
		checkMissingRequiredElements();
		return Collections.unmodifiableMap(missingDataModelElements);
	}

	/**
	 * May trigger the missing-element computation as a side effect.
	 */
	public boolean hasMissingRequiredModules() throws MFException, CoreException {
		return !getMissingRequiredModules().isEmpty();
	}

	/**
	 * Returns the live map without triggering computation; changes made through it are used by
	 * computeAllElementsToImport and registerCouplings.
	 */
	public Map<IMFElement, String> getTargetMissingRequiredOtherElementsMap() {
		return targetMissingRequiredOtherElementsMap;
	}

	/**
	 * The chosen getters return the live, mutable sets and do not trigger computation, so they
	 * stay empty until a missing-element getter has run.
	 */
	public Collection<ISubType> getChosenMissingRequiredSubTypes() {
		return chosenMissingRequiredSubTypes;
	}

	public Collection<IContextParameter> getChosenMissingRequiredContextParameters() {
		return chosenMissingRequiredContextParameters;
	}

	public Collection<IDatabase> getChosenMissingRequiredDatabases() {
		return chosenMissingRequiredDatabases;
	}

	public Collection<ISMTPServer> getChosenMissingRequiredSMTPServers() {
		return chosenMissingRequiredSMTPServers;
	}

	public Collection<IWebServiceProvider> getChosenMissingRequiredWebProviders() {
		return chosenMissingRequiredWebProviders;
	}

	public Collection<IXsdProvider> getChosenMissingRequiredXsdProviders() {
		return chosenMissingRequiredXsdProviders;
	}

	/** Chooses (checked) or drops the element when it is a database; other elements are ignored. */
	public void updateChosenMissingRequiredDatabases(Object element, boolean checked) {
		updateChosen(chosenMissingRequiredDatabases, IDatabase.class, element, checked);
	}

	/**
	 * Same rule as the database variant, filtered to SMTP servers.
	 */
	public void updateChosenMissingRequiredSMTPServers(Object element, boolean checked) {
		updateChosen(chosenMissingRequiredSMTPServers, ISMTPServer.class, element, checked);
	}

	public void updateChosenMissingRequiredWebProviders(Object element, boolean checked) {
		updateChosen(chosenMissingRequiredWebProviders, IWebServiceProvider.class, element, checked);
	}

	public void updateChosenMissingRequiredXsdProviders(Object element, boolean checked) {
		updateChosen(chosenMissingRequiredXsdProviders, IXsdProvider.class, element, checked);
	}

	/**
	 * The instance check makes each updater ignore other element kinds; for example, a database
	 * passed to the SMTP-server updater changes nothing. cast gives the typed add, and remove
	 * needs no cast because it takes any Object.
	 */
	private static <T> void updateChosen(Collection<T> chosen, Class<T> type, Object element, boolean checked) {
		if (type.isInstance(element)) {
			if (checked) {
				chosen.add(type.cast(element));
			} else {
				chosen.remove(element);
			}
		}
	}

	/**
	 * Builds a HashSet, so an element that is both selected and chosen appears once;
	 * sourceElementsToImport must be non-null here or addAll throws NullPointerException.
	 */
	private Collection<IMFElement> computeAllElementsToImport() {
		Collection<IMFElement> allElementsToImport = new HashSet<IMFElement>();
		allElementsToImport.addAll(sourceElementsToImport);
		allElementsToImport.addAll(targetMissingRequiredOtherElementsMap.keySet());
		allElementsToImport.addAll(chosenMissingRequiredSubTypes);
		allElementsToImport.addAll(chosenMissingRequiredContextParameters);
		allElementsToImport.addAll(chosenMissingRequiredDatabases);
		allElementsToImport.addAll(chosenMissingRequiredSMTPServers);
		allElementsToImport.addAll(chosenMissingRequiredWebProviders);
		allElementsToImport.addAll(chosenMissingRequiredXsdProviders);
		return allElementsToImport;
	}

	/**
	 * Runs once per context; chosen-set changes made after this call are not passed on again until
	 * a new context is created.
	 */
	public void updateMissingRequiredProjectsAndBundles() throws MFException, CoreException {
		if (updatedMissingRequiredProjectsAndBundles) {
			return;
		}
		getImportProjectFragmentsContext().updateMissingRequiredProjects(computeAllElementsToImport());
		updatedMissingRequiredProjectsAndBundles = true;
	}

	/**
	 * Projects are updated first, from the full element set. Then data-model entries use their
	 * stored pair, each selected element goes to the target id, missing modules go to their mapped
	 * id, and each chosen kind goes to a fixed name. For example, a chosen database whose id is
	 * "db1" is registered with "DomainModel".
	 */
	public void registerCouplings() throws MFException, CoreException, IOException {
		updateMissingRequiredProjectsAndBundles();
		for (Entry<String, UnmodifiablePair<String, String>> entry : getMissingDataModelElements().entrySet()) {
			UnmodifiablePair<String, String> pair = entry.getValue();
			getImportProjectFragmentsContext().registerCoupling(entry.getKey(), pair.first, pair.second);
		}
		for (IMFElement mfElement : getSourceElementsToImport()) {
			String id = mfElement.valueOf("@id");
			getImportProjectFragmentsContext().registerCoupling(id, getTargetId());
		}
		for (Entry<IMFElement, String> entry : getTargetMissingRequiredOtherElementsMap().entrySet()) {
			String id = entry.getKey().valueOf("@id");
			getImportProjectFragmentsContext().registerCoupling(id, entry.getValue());
		}
		for (ISubType missingRequiredSubType : getChosenMissingRequiredSubTypes()) {
			String id = missingRequiredSubType.valueOf("@id");
			getImportProjectFragmentsContext().registerCoupling(id, "DomainModel");
		}
		for (IContextParameter missingRequiredContextParameter : getChosenMissingRequiredContextParameters()) {
			String id = missingRequiredContextParameter.valueOf("@id");
			getImportProjectFragmentsContext().registerCoupling(id, "WebModel");
		}
		for (IDatabase missingRequiredDatabase : getChosenMissingRequiredDatabases()) {
			String id = missingRequiredDatabase.valueOf("@id");
			getImportProjectFragmentsContext().registerCoupling(id, "DomainModel");
		}
		for (ISMTPServer missingRequiredSMTPServer : getChosenMissingRequiredSMTPServers()) {
			String id = missingRequiredSMTPServer.valueOf("@id");
			getImportProjectFragmentsContext().registerCoupling(id, "WebProject");
		}
		for (IWebServiceProvider missingRequiredWebProvider : getChosenMissingRequiredWebProviders()) {
			String id = missingRequiredWebProvider.valueOf("@id");
			getImportProjectFragmentsContext().registerCoupling(id, "WebProject");
		}
		for (IXsdProvider missingRequiredXsdProvider : getChosenMissingRequiredXsdProviders()) {
			String id = missingRequiredXsdProvider.valueOf("@id");
			getImportProjectFragmentsContext().registerCoupling(id, "WebProject");
		}
	}

	/**
	 * Clears the results, the chosen sets and the selection, then disposes the context; the
	 * projects, id prefix, target id, module set, target map and flags are left as they are.
	 */
	public void dispose() {
		props = null;
		sourceElementsToImport = null;
		chosenMissingRequiredSubTypes.clear();
		chosenMissingRequiredContextParameters.clear();
		chosenMissingRequiredDatabases.clear();
		chosenMissingRequiredSMTPServers.clear();
		chosenMissingRequiredWebProviders.clear();
		chosenMissingRequiredXsdProviders.clear();
		missingDataModelElements.clear();
		missingRequiredDatabases.clear();
		missingRequiredSubTypes.clear();
		missingRequiredContextParameters.clear();
		requiredElementsAlreadyExisting.clear();
		missingRequiredOtherElements.clear();
		missingRequiredSMTPServers.clear();
		missingRequiredWebProviders.clear();
		missingRequiredXsdProviders.clear();
		
		disposeContext();
	}

	/**
	 * A context that is already disposed is not disposed again, but the reference is always
	 * dropped so the next access builds a fresh one.
	 */
	private void disposeContext() {
		if (importProjectFragmentsContext != null) {
			if (!importProjectFragmentsContext.isDisposed()) {
				importProjectFragmentsContext.dispose();
			}
			importProjectFragmentsContext = null;
		}
	}

}
