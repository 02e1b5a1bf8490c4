/*
 * Base for a workspace project with a given nature whose stored content is merged into an
 * enterprise project's document and model. The public entry points `updateDocument`, `updateModel`
 * and `updateOwnerModel` first call `checkStatus`, which runs the subclass's `doInitialize` once
 * on first use, and then hand off to the matching `do*` hook. For the model hooks, the used
 * project id is looked up through the enterprise project named by the root element's
 * `currentEnterpriseProjectName` attribute. After `dispose`, any call that goes through
 * `checkStatus` throws `EPSubProjectDisposedException`.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.ide.core.WRCoreDebug;

import java.util.Collection;

import javax.annotation.Nonnull;

import org.apache.commons.lang.mutable.MutableInt;
import org.dom4j.Document;
import org.eclipse.core.resources.IProject;

abstract class AbstractEPSubProject implements IEPSubProject {

	protected static final String BASE_PREFIX_PROJECT_NAME_FOR_SHARED_PROJECT = "*_";

	/**
	 * Hex form of the creation time in milliseconds, used only by `toString` to tell instances
	 * apart; two instances created in the same millisecond share it.
	 */
	private final String internalId = Long.toHexString(System.currentTimeMillis());
	
	public final IProject project;
	public final boolean isFakeProject;
	
	private final String natureId;

	private boolean fInitializing = false;
	private boolean fInitialized = false;
	private boolean fIsDisposed = false;
	
	/**
	 * `natureId` must be non-empty. A real project must already carry that nature, while a project
	 * that `EnterpriseCore` marks as fake by its name skips the nature check.
	 */
	AbstractEPSubProject(IProject project, String natureId) {
		this.project = project;
		this.natureId = natureId;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(natureId));
		this.isFakeProject = EnterpriseCore.isFakeProjectName(project.getName());
		if (! isFakeProject) {
			Preconditions.checkArgument(ProjectNatures.hasNature(project, natureId));
		}
	}
	
	/**
	 * Made final and left as identity equality, so no subclass can redefine it, and it stays
	 * consistent with the inherited `hashCode`.
	 */
	public final boolean equals(Object obj) {
		return super.equals(obj);
	}
	
	public final String getName() {
		return project.getName();
	}

	public final IProject getProject() {
		return project;
	}

	public final String getNatureId() {
		return natureId;
	}
	
	/**
	 * @return fake Enterprise project for shared project
	 * @throws IllegalStateException if this is not a shared project
	 */
	abstract EnterpriseProject getFakeEnterpriseProjectForShared()
			throws IllegalStateException;
	
	/**
	 * Fake projects always answer true; for the others the subclass decides.
	 */
	final boolean canBeInitialized() {
		if (isFakeProject) {
			if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
				WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] Fake project %s is always ready to be initialized", getClass(), project);
			}
			return true;
		}
		return doCanBeInitialized();
	}

	abstract boolean doCanBeInitialized();
	
	private final boolean isInitialized() {
		return fInitialized;
	}
	
	/**
	 * Called at the start of each update. If `doInitialize` itself reaches an update method, the
	 * `fInitializing` check returns at once instead of recursing, and the inner call then works on
	 * a partly initialized object.
	 */
	protected final void checkStatus() {		
		checkNotDisposed();
		if (isInitialized()) {
			return;
		}
		
		// Workaround for recursive calls
		if (fInitializing) {
			return;
		}
		
		initialize();
		// Confirms that `initialize` really set the flag; it only gets here after `initialize`
		// returned normally.
		Preconditions.checkState(isInitialized(), "%s is not initialized", this);
	}
	
	private final void initialize() {
		Preconditions.checkState(! isInitialized());
		Preconditions.checkState(! fInitializing);
		
		// `fInitializing` is cleared in `finally`, and `fInitialized` is set only after
		// `doInitialize` returns. If `doInitialize` fails, the object stays uninitialized and the
		// next `checkStatus` tries again.
		fInitializing = true;
		if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
			WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] Initialize parsing project %s", getClass(), project);
		}
		long t = System.currentTimeMillis();
		try {
			doInitialize();
		} finally {
			fInitializing = false;
		}
		fInitialized = true;
		if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
			WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] Initialized project %s in %s [ms]", getClass(), 
					project, System.currentTimeMillis() - t);
		}
	}

	protected abstract void doInitialize();
	
	/**
	 * A second `dispose` throws, because `checkNotDisposed` runs before `doDispose`. The `finally`
	 * marks the object disposed even if `doDispose` fails, and clears the cached string so
	 * `toString` rebuilds it with the disposed marker.
	 */
	public final void dispose() {
		if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
			WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] Dispose stored info of project %s", getClass(), project);
		}
		checkNotDisposed();
		try {
			doDispose();
		} finally {
			asString = null;
			fIsDisposed = true;
		}
	}

	private void checkNotDisposed() {
		if (fIsDisposed) {
			throw new EPSubProjectDisposedException(this + " is disposed");
		}
	}

	@Override
	public final void updateDocument(Document document, 
    		IProject project, IEnterpriseProject mainEPSubProject) {
		if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
			WRCoreDebug.ENTERPRISE_PROJECT.debug("      [%s] Update document of %s ", getClass(), project);
		}
		checkStatus();
		Preconditions.checkNotNull(document);
		Preconditions.checkNotNull(project);
		Preconditions.checkNotNull(mainEPSubProject);

		doUpdateDocument(document, project, mainEPSubProject);
	}

	abstract void doUpdateDocument(Document document, 
			IProject project, IEnterpriseProject mainEPSubProject);

	@Override
	public final int updateModel(IMFRootElement rootElement,
			MFOperationManager opMgr, IProject inputProject, IProject mainEnterpriseProject) {
		// This path is for a project other than the input project; `updateOwnerModel` requires the
		// opposite.
		Preconditions.checkArgument(! inputProject.equals(getProject()));
		Preconditions.checkNotNull(mainEnterpriseProject);
		checkStatus();
		
		// The hook adds its changes to this counter, and its final value is the return value.
		MutableInt modelChangesCount = new MutableInt();
		String usedProjectId = computeUsedProjectId(getProject(), rootElement);
		
		doUpdateModel(rootElement, opMgr, modelChangesCount, usedProjectId, mainEnterpriseProject);
		return modelChangesCount.intValue();
	}
	
	abstract void doUpdateModel(IMFRootElement rootElement,
			MFOperationManager opMgr, MutableInt modelChangesCount, String usedProjectId, 
			IProject mainEnterpriseProject);

	@Override
	public final int updateOwnerModel(IMFRootElement rootElement,
			MFOperationManager opMgr, IProject inputProject, IProject mainEnterpriseProject, 
			Collection<IProject> subProjects) {
		// Only the input project itself takes this path.
		Preconditions.checkArgument(inputProject.equals(getProject()));
		checkStatus();
		
		MutableInt modelChangesCount = new MutableInt();
		String usedProjectId = computeUsedProjectId(getProject(), rootElement);
		
		doUpdateOwnerModel(rootElement, opMgr, modelChangesCount, usedProjectId, subProjects);
		return modelChangesCount.intValue();
	}
	
	abstract void doUpdateOwnerModel(IMFRootElement rootElement,
			MFOperationManager opMgr, MutableInt modelChangesCount, 
			String usedProjectId, @Nonnull Collection<IProject> subProjects);

	protected abstract void doDispose();

	/**
	 * A missing or empty `currentEnterpriseProjectName` leaves `enterpriseProject` null, so the
	 * check below throws with that name. A resolved sub-project that is not an
	 * `IEnterpriseProject` fails at the cast. The id is then asked for under this project's name,
	 * and a null answer also throws.
	 */
	private static String computeUsedProjectId(@Nonnull IProject project, 
			@Nonnull IMFRootElement rootElement) {
		Preconditions.checkNotNull(project);
		Preconditions.checkNotNull(rootElement);
		
		IEnterpriseProject enterpriseProject = null;
		String currentEntepriseProjectName = rootElement.valueOf("@currentEnterpriseProjectName");
		if (! Strings.isNullOrEmpty(currentEntepriseProjectName)) {
			enterpriseProject = (IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(
				Workspaces.getRoot().getProject(currentEntepriseProjectName));
		}
		Preconditions.checkNotNull(enterpriseProject, "Missing Enterprise Project %s for %s", currentEntepriseProjectName, project);

		String usedProjectId = enterpriseProject.getUsedProjectId(project.getName());
		Preconditions.checkNotNull(usedProjectId, "Cannot compute used project id for %s inside %s", project, currentEntepriseProjectName);
		return usedProjectId;
	}

	public final IElementsVisibilityProvider getElementsVisibilityProvider() {
		return ElementsVisibilityProviders.getByNatureId(getNatureId());
	}

	/**
	 * Lazily built by `toString`, and reset to null by `dispose`.
	 */
	private String asString;
	
	private String computeAsString() {
		return new StringBuilder(getClass().getSimpleName()).append(":").append(internalId).append(" [").append(project).append("]")
				.append(fIsDisposed ? "* disposed *" : "")
				.toString();
	}
	
	@Override
	public final String toString() {
		if (asString == null) {
			asString = computeAsString();
		}
		// Falls back to the identity string if the computed value is null.
		if (asString == null) {
			asString = super.toString();
		}
		return asString;
	}
}
