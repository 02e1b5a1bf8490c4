/*
 * Builds undoable commands that change the referenced-project elements of a web project model.
 * createSetReferencedProjects reconciles the existing references with a wanted set of name and
 * nature id pairs: it puts all removals in one DeleteCommand and adds a child-adding command for
 * each new reference. Each command is wrapped in ReferencedProjectChangeCommand, which ends the
 * model's operation session after execute, redo and undo. The wrapper also carries a flag that is
 * true when any element involved has a nature id outside a fixed list.
 */
package com.cyderex.ide.ui.editors;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Strings.isNullOrEmpty;
import static com.google.common.base.Strings.nullToEmpty;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.ide.model.IReferencedProject;
import com.cyderex.ide.model.IWebProject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.commands.CompoundCommand;

public final class ReferencedProjectsHelper {
	
	/**
	 * A value pair of project name and nature id. A null nature id is stored as empty, and the
	 * string form and hash are computed once from both fields.
	 */
	static final class ProjectInfo {
		
		public final String name;
		public final String natureId;
		private final int hasCode;
		private final String asString;

		public ProjectInfo(final String name, final String natureId) {
			this.name = name;
			// The name is checked after it is assigned, so a null or empty name throws
			// IllegalArgumentException before the object can be used.
			checkArgument(!isNullOrEmpty(name));
			this.natureId = nullToEmpty(natureId);
			this.asString = new StringBuilder(ProjectInfo.class.getSimpleName()).append("[").append(name).append(", ").append(this.natureId).append("]").toString();
			this.hasCode = asString.hashCode();
		}
		
		@Override
		public int hashCode() {
			return hasCode;
		}
		
		@Override
		public boolean equals(final Object obj) {
			if (!(obj instanceof ProjectInfo)) {
				return false;
			}
			final ProjectInfo other = (ProjectInfo)obj;
			// Equal name and nature give equal strings and so equal hashes, which means unequal
			// hashes can be rejected before the strings are compared.
			if (hasCode != other.hasCode) {
				return false;
			}
			if (!name.equals(other.name)) {
				return false;
			}
			if (!natureId.equals(other.natureId)) {
				return false;
			}
			return true;
		}
		
		@Override
		public String toString() {
			return asString;
		}
		
	}


	private ReferencedProjectsHelper() {
		super();
	}

	/**
	 * Every name gets the same nature id, and that nature id also limits removals to references of
	 * that nature. Duplicate names collapse in the set.
	 */
	public static ReferencedProjectChangeCommand createSetReferencedProjects(final IWebProject webProject, final String natureId, final Collection<String> refProjectNames, final Collection<String> namesToPreserve) {
		Collection<ProjectInfo> projectInfoSet = Sets.newHashSet();
		for (final String name : refProjectNames) {
			projectInfoSet.add(new ProjectInfo(name, natureId));  
		}
		return createSetReferencedProjects(webProject, projectInfoSet, namesToPreserve, natureId);
	}
	
	/**
	 * For each existing reference: if the same name and nature are wanted, it is kept and dropped
	 * from the map so it is not added again; if the name is wanted with another nature, it is
	 * deleted and then re-added; if the name is not wanted, it is kept when it is in
	 * namesToPreserve or when natureIdToRemove is non-null and differs, and deleted otherwise. For
	 * example, take existing a(N1), b(N2) and c(N1), wanted {a:N1, d:N1}, natureIdToRemove N1 and
	 * nothing to preserve: a is kept, b is kept, c is deleted and d is added.
	 */
	static ReferencedProjectChangeCommand createSetReferencedProjects(final IWebProject webProject, final Collection<ProjectInfo> projectInfoSet, final Collection<String> namesToPreserve, final String natureIdToRemove) {
		//first of all, build a map from project name to nature id, to speed up lookups
		final Map<String, String> refProjectNames = Maps.newHashMap();
		for (final ProjectInfo info : projectInfoSet) {
			refProjectNames.put(info.name, info.natureId);
		}
		//generate command
		final List<IMFElement> elementsToRemove = Lists.newArrayList();
		for (final IReferencedProject refPrj : webProject.getReferencedProjectList()) {
			final String prjName = refPrj.valueOf("@name");
			final String prjNatureId = refPrj.valueOf("@natureId");
			// The map values are never null because ProjectInfo stores empty instead of null, so
			// null here means the name is not wanted.
			final String infoNatureId = refProjectNames.get(prjName);
			if (infoNatureId != null) {
				if (!infoNatureId.equals(prjNatureId)) {
					elementsToRemove.add(refPrj);
				} else {
					refProjectNames.remove(prjName);
				}
			} else {
				if (namesToPreserve != null && namesToPreserve.contains(prjName)) {
					continue;
				}
				if (natureIdToRemove!= null && !prjNatureId.equals(natureIdToRemove)) {
					continue;
				}
				elementsToRemove.add(refPrj);
			}
		}
		final ReferencedProjectChangeCommand command = new ReferencedProjectChangeCommand(webProject);
		// Both the deleted and the new elements decide the save-and-reload flag.
		List<IMFElement> allInvolvedElements = Lists.newArrayList();
		if (!elementsToRemove.isEmpty()) {
			allInvolvedElements.addAll(elementsToRemove);
			command.add(new DeleteCommand(elementsToRemove,false));
		}
		//other entries of refProjectNames are new elements to be added
		for (final Map.Entry<String, String> entry : refProjectNames.entrySet()) {
			final String name = entry.getKey(); 
			final String natureId = entry.getValue();
			// The new element is created detached; it is attached only when the command runs.
			final MFElement newElement = (MFElement)MFRegistry.getModelFactory(webProject.getModelId()).createGenericElement(IReferencedProject.class, "ReferencedProject");
			newElement.setAttribute("name", name);
			// An empty nature id leaves the natureId attribute unset.
			if (!isNullOrEmpty(natureId)) {
				newElement.setAttribute("natureId", natureId);
			}
			allInvolvedElements.add(newElement);
			// Execute and redo attach the same element instance under the web project, and undo
			// deletes it again, so repeated undo and redo reuse one element.
			command.add(new AbstractMFCommand(webProject) {
				@Override
				public void execute() {
					redo();
				}

				@Override
				public void redo() {
					addChild(newElement, webProject, null);
				}

				@Override
				public void undo() {
					delete(newElement);
				}
			});
		}
		command.setRequireSaveAndReload(requireSaveAndReload(allInvolvedElements));
		return command;
	}

	/**
	 * Throws IllegalArgumentException on an empty list. Unlike the set command, this one gets a
	 * label.
	 */
	static ReferencedProjectChangeCommand createDeleteReferencedProjectsCommand(final IWebProject webProject, final List<IReferencedProject> refPrjToRemove) {
		checkArgument(!refPrjToRemove.isEmpty());
		final ReferencedProjectChangeCommand command = new ReferencedProjectChangeCommand(webProject);
		command.add(new DeleteCommand(refPrjToRemove, false));
		command.setLabel("Change Project Dependencies");
		command.setRequireSaveAndReload(requireSaveAndReload(refPrjToRemove));
		return command;
	}

	/**
	 * Writes "true" or "false" into enableProjectDependencies. The save-and-reload flag is
	 * computed from every current reference of the project.
	 */
	static ReferencedProjectChangeCommand createToggleReferencedProjectsCommand(final IWebProject webProject, final boolean selection) {
		final ReferencedProjectChangeCommand command = new ReferencedProjectChangeCommand(webProject);
		command.add(new SetAttributeCommand(webProject, "enableProjectDependencies", Boolean.toString(selection), webProject.getModelId(), null));
		command.setLabel((selection ? "Enable" : "Disable") + " Project Dependencies");
		command.setRequireSaveAndReload(requireSaveAndReload(webProject.getReferencedProjectList()));
		return command;
	}

	public static final class ReferencedProjectChangeCommand extends CompoundCommand {
		private boolean requireSaveAndReload;
		private final IWebProject webProject;

		/**
		 * Private, so only this helper creates the command; a null web project is rejected with
		 * NullPointerException.
		 */
		private ReferencedProjectChangeCommand(final IWebProject webProject) {
			super();
			this.webProject = checkNotNull(webProject);
		}

		// This causes the operation manager to terminate block since we complete a logical operation
		private final void endOperationSession() {
			MFRegistry.getOperationManager(webProject.getModelId()).endSession();
		}
		
		@Override
		public void execute() {
			// In each of the three directions the session is ended only after all child commands
			// have run.
			super.execute();
			endOperationSession();
		}

		@Override
		public void redo() {
			super.redo();
			endOperationSession();
		}

		@Override
		public void undo() {
			super.undo();
			endOperationSession();
		}
		
		private void setRequireSaveAndReload(final boolean requireSaveAndReload) {
			this.requireSaveAndReload = requireSaveAndReload;
		}
		
		/**
		 * Fixed when the helper builds the command; callers read it after building.
		 */
		public boolean requireSaveAndReload() {
			return requireSaveAndReload;
		}
		
	}


	/**
	 * Returns true as soon as an element has a nature id outside the five listed; a missing or
	 * empty nature id also gives true, and an empty list gives false. Each element is cast to
	 * IReferencedProject, so the list must hold only those. For example, [DataServiceNature, no
	 * nature] yields true at the second element.
	 */
	private static final boolean requireSaveAndReload(final List<? extends IMFElement> allInvolvedElements) {
		for (final IMFElement refPrj : allInvolvedElements) {
			final String natureId = ((IReferencedProject)refPrj).valueOf("@natureId");
			if ("com.cyderex.ide.styles.wrstylenature".equals(natureId) || 
					"com.cyderex.ide.styles.webstylenature".equals(natureId) ||
					"com.cyderex.ide.styles.mobilestylenature".equals(natureId) ||
					"com.cyderex.ide.DataServiceNature".equals(natureId) ||
					"com.cyderex.bpm.businessmodelingnature".equals(natureId)) {
				continue;
			}
			return true;
		}
		return false;
	}

}
