/*
 * Tracks team labels of model elements in .wr files and keeps one map per project, keyed by
 * element id. A WorkspaceChangeObserver builds the per-file _Data by reading and labelling the
 * file's elements. Building that data also merges its labels into the project's map, and while
 * enabled, file events refresh the project's Model folder in the explorer views. An id lookup that
 * misses walks the project's Model.wr and Model folder, asking for each .wr file's data, and then
 * looks again. Only one instance exists; it is created on the first getDefault call, and its
 * constructor starts the observer.
 */
package com.cyderex.ide.ui.viewers;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerHelper;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.WorkspaceChangeObserver;
import com.cyderex.ide.model.IGenericDefinitionReference;
import com.cyderex.ide.ui.IWRUIConstants;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * The plugin wide WR Team label manager.
 */
public final class TeamLabelManagerNew implements ITeamLabelManager {
	
	/**
	 * Maps a project to element id and team label. Entries are only added, in createData, and a
	 * file read later overwrites labels with the same id.
	 */
	private final Map<IProject, Map<String, ITeamLabelManager.TeamLabel>> teamLabelMapsByProject = Maps.newHashMap();
	
	private final WorkspaceChangeObserver<_Data> fWorkspaceChangeObserver;
	/**
	 * Gates only the view refresh on file events; file data and label maps are still built while
	 * disabled.
	 */
	private boolean fEnabled = true;

	private TeamLabelManagerNew() {
		fWorkspaceChangeObserver = new WorkspaceChangeObserver<_Data>(
				WRCoreDebug.TEAM_LABEL) {
			@Override
			public _Data doCreateData(IFile file) {
				return TeamLabelManagerNew.this.createData(file);
			}

			public void updateStatuses(IFile eventFile) {
				if(!TeamLabelManagerNew.this.fEnabled)
					return;
				
				TeamLabelManagerNew.this.updateUI(eventFile);
			}
		};
		// Started here, so the observer runs from the moment the singleton is first obtained.
		fWorkspaceChangeObserver.start();
	}

	public void setEnabled(boolean enabled) {
		this.fEnabled = enabled;
	}

	public boolean isEnabled() {
		return fEnabled;
	}
	
	
	private void refreshTeamLabel(IContainer container) {
		if(container == null || !container.isAccessible())
			return ;
		
		IResource[] members = null;
		try {
			// At project level only Model.wr and the Model folder are scanned; subfolders are
			// walked recursively.
			if(container instanceof IProject){

				// taking only the model file and the model folder
				members = new IResource[]{((IProject)container).getFile("Model.wr"), ((IProject)container).getFolder("Model")};
			} else {
				members = container.members();
			}
		} catch (CoreException e) {
		}
		
		if(members != null && members.length > 0){
			for(IResource res : members){
				if(res instanceof IFile){
					IFile file = (IFile)res;
					if("wr".equals(file.getFileExtension())){
						try{
							// The returned label is discarded. The call exists so the file's
							// observer data is requested, since creating it through createData
							// fills the project map.
							getTeamLabel(file);
						} catch (Throwable exception) {
							Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
						}						
					}
				} else if(res instanceof IFolder){
					refreshTeamLabel((IFolder)res);
				}
			}
		}
	}
	
	
	@Override
	public ITeamLabelManager.TeamLabel getTeamLabel(IFile file) {
		_Data data = fWorkspaceChangeObserver.getData(file);
		if (data == null)
			return null;
		return data.fileTeamLabel;
	}
	
	
	/**
	 * Returns null for a null project or a null or empty id. A miss triggers one rescan of the
	 * project and a second lookup, which can still return null.
	 */
	@Override
	public TeamLabel getTeamLabel(String id, IProject project) { 
		if(project == null || Strings.isNullOrEmpty(id))
			return null;
			
		ITeamLabelManager.TeamLabel teamLabel = getTeamLabelMap(project).get(id);
		if(teamLabel == null){
			refreshTeamLabel(project);
			teamLabel = getTeamLabelMap(project).get(id);				
		} 
		
		return teamLabel;
	}
	
	
	private void updateUI(IFile eventFile) {
		IProject project = eventFile.getProject();
		if (project == null || !project.isAccessible())
			return;
		// Only projects whose model is file based get a view refresh.
		if (!CydeRexNatures.isModelFileProjectBased(project))
			return;
		
		IFolder modelFolder = project.getFolder("Model");
		// The whole Model folder is refreshed, not only the changed file.
		MFExplorerHelper.refresh(new IResource[]{modelFolder}, false, IWRUIConstants.ALL_RESOURCES_VIEW_PART_IDS);
	}

	private _Data createData(IFile file) {
		_Data data = new _Data(file);
		IProject project = file.getProject();
		// Labels from this file are merged into the project map, replacing any entry with the same
		// id.
		getTeamLabelMap(project).putAll(data.teamLabels);
		return data;
	}

	private Map<String, TeamLabel> getTeamLabelMap(IProject project) {
		Map<String, TeamLabel> map = teamLabelMapsByProject.get(project);
		if (map == null) {
			map = Maps.newHashMap();
			teamLabelMapsByProject.put(project, map);
		}
		return map;
	}
	
	
	public static final TeamLabelManagerNew getDefault() {
		return SingletonHolder.singleton;
	}

	/**
	 * The holder class is initialised on the first getDefault call, and class initialisation
	 * creates the single instance exactly once.
	 */
	private static class SingletonHolder {
		final static TeamLabelManagerNew singleton = new TeamLabelManagerNew();
	}
	
	
	
	/**
	 * These team label lifecycle callbacks do nothing in this manager.
	 */
	@Override
	public void opening(IProject project) {}

	@Override
	public void aboutToSave(IProject project) {}

	@Override
	public void saved(Set<IFile> changedResources, IProject project) {}	
	
	
	
	/**
	 * Information stored for each file
	 * 
	 *
	 */
	private static final class _Data extends WorkspaceChangeObserver.DefaultFileData {
		/**
		 * Contains the team labels of the CydeRex Model elements in the file,
		 * by element id.
		 */
		private final Map<String,ITeamLabelManager.TeamLabel> teamLabels = Maps.newHashMap();

		/**
		 * The team label of the root element of the file
		 */
		private final ITeamLabelManager.TeamLabel fileTeamLabel;

		private _Data(IFile file) {
			super(file);
			Element content = ITeamLabelManager.Helper.readElementFile(file);
			// The root element's label is stored under its id as well, when that id is non-empty.
			fileTeamLabel = createTeamLabel(content, project);
			putIntoTeamLabels(fileTeamLabel);
			fillTeamLabelsMap(content);
		}
		private void putIntoTeamLabels(ITeamLabelManager.TeamLabel teamLabel) {
			if (teamLabel == null || Strings.isNullOrEmpty(teamLabel.id))
				return;
			teamLabels.put(teamLabel.id, teamLabel);
		}

		private void fillTeamLabelsMap(Element input) {
			for (Element modelElement : Elements.elements(input)) {
				String qualifiedName = modelElement.getQualifiedName();
				// Roles, Package and Class elements are searched recursively, and the container
				// itself is still labelled when it has an id.
				if ("Roles".equals(qualifiedName) || "Package".equals(qualifiedName) || "Class".equals(qualifiedName)) {
					fillTeamLabelsMap(modelElement);
				}
				if (modelElement.attributeValue("id") == null)
					continue;
				Class<? extends IMFElement> publicType = MFRegistry.getModelFactory("webml")
						.getPublicTypeByQualifiedName(qualifiedName);
				// Generic definition references are skipped, so they never get a team label entry.
				if (publicType!=null && IGenericDefinitionReference.class.isAssignableFrom(publicType))
					continue;
				putIntoTeamLabels(createTeamLabel(modelElement, project));
			}
		}

		private static ITeamLabelManager.TeamLabel createTeamLabel(Element modelElement, IProject project) {
			if (modelElement == null)
				return ITeamLabelManager.TeamLabel.EMPTY;
			try {
				TeamLabelInfo teamLabelInfo = new TeamLabelInfo(modelElement, project);
				// A null label text becomes an empty string.
				String label = StringUtils.defaultString(WebMLElementLabelProvider.INSTANCE
				.getText(teamLabelInfo));
				return new ITeamLabelManager.TeamLabel(teamLabelInfo.id, label, teamLabelInfo.publicType.getName());
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				return ITeamLabelManager.TeamLabel.EMPTY;
			}
		}

	}


}
