/*
 * Keeps per-project in-memory caches of team labels, each indexed both by id and by file, and
 * loads them from an XML file stored inside each project. It keeps that file in step with the
 * project's element files. A workspace listener drops a project's caches before the project closes
 * and schedules a reload for projects that just opened. It also groups changed element files by
 * project into a background job that rebuilds only their entries. Editor callbacks mark a project
 * as saving in aboutToSave; saved, or opening on a project whose file holds no labels, schedules a
 * job that rebuilds the whole file and then clears that mark. All cache reads and rebuilds
 * synchronize on one lock, and two processing flags make the listener drop events while a job
 * runs.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerHelper;
import com.cyderex.ide.core.resources.MultiFileProjectSaver;
import com.cyderex.ide.ui.IWRUIConstants;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.explorer.views.WRExplorerHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PlatformUI;

@Deprecated
final class TeamLabelManager implements ITeamLabelManager {

	/**
	 * ENABLED gates both the listener and the initial load; the LOG_ flags gate the logging calls,
	 * so with LOG_INFO and LOG_WARNING false those branches never run and only exceptions are
	 * reported.
	 */
	private static final boolean ENABLED = true;
	private static final boolean LOG_INFO = false;
	private static final boolean LOG_WARNING = false;
	private static final boolean LOG_ERROR = true;

	/**
	 * SimpleDateFormat keeps mutable state, so getPreLog synchronizes on DF before formatting.
	 */
	private static final DateFormat DF = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
	
	/**
	 * Project-relative path of the labels XML file; writeTeamLabels creates its parent folder when
	 * that folder is missing.
	 */
	private static final String TEAMLABELS_FILENAME = ".Temp~/.teamLabels";
	private static final String TEAMLABELS_TAG = "TeamLabels";
	private static final String TEAMLABEL_TAG = "TeamLabel";
	
	/**
	 * Keyed by project, then by label id. These static maps are guarded by the instance field
	 * LOCK, and only the singleton is ever constructed, so every caller shares that one lock.
	 */
	private static final Map<IProject, Map<String, TeamLabel>> teamLabelsById = new HashMap<>();
	/**
	 * The same labels keyed by the file named in their fileRelativePath attribute; only files that
	 * exist at reload time get an entry, so this map can hold fewer entries than the id map.
	 */
	private static final Map<IProject, Map<IFile, TeamLabel>> teamLabelsByFile = new HashMap<>();
	/**
	 * Holds projects from aboutToSave until the editor job ends. While a project is in this set,
	 * the listener ignores its file changes and the file-set renewFrom returns early. The set is
	 * touched from the listener thread, editor callbacks and jobs.
	 */
	private static final Set<IProject> projectsSaving = Collections.synchronizedSet(new HashSet<IProject>());
	/**
	 * Stops renewFrom(project, ...) from starting a second full rebuild of the same project; the
	 * entry is removed in that method's finally.
	 */
	private static final Set<IProject> projectsRenewing = new HashSet<IProject>();
	
	/**
	 * True while the reload job runs; elementFileProcessing is true while a listener job runs.
	 * While either flag is set, the listener discards whole events, including changes in unrelated
	 * projects.
	 */
	private boolean projectProcessing;
	private boolean elementFileProcessing;
	
	/**
	 * Serializes cache lookups, cache reloads and the rebuilds that rewrite the labels file.
	 */
	private final Object LOCK = new Object();
	
	/**
	 * Holder idiom: the manager, its listener and the initial load are created on the first
	 * getDefault call.
	 */
	private static final class SingletonHolder {
		
		static final TeamLabelManager singleton = new TeamLabelManager();
		
	}
	
	/**
	 * Registers one listener for PRE_CLOSE and POST_CHANGE events, then loads caches for the
	 * multi-file projects already in the workspace and activates the synchronize comparator.
	 */
	private TeamLabelManager() {
		if ( !ENABLED ) {
			return;
		}
		if ( LOG_INFO ) {
			logInfo("Instantiating singleton");
		}
		ResourcesPlugin.getWorkspace().addResourceChangeListener(new IResourceChangeListener() {
			public void resourceChanged(final IResourceChangeEvent event) {
				if ( !ENABLED ) {
					return;
				}
				if ( projectProcessing ) {
					if ( LOG_WARNING ) {
						logWarning("Callback invoked while the projectProcessing flag is ON: discarding event");
					}
					return;
				}
				if ( elementFileProcessing ) {
					if ( LOG_WARNING ) {
						logWarning("Callback invoked while the elementFileProcessing flag is ON: discarding event");
					}
					return;
				}
				try {
					final int eventType = event.getType();
					// PRE_CLOSE carries the closing project in getResource; for a multi-file
					// project the caches are dropped and handling stops here.
					if ( eventType == IResourceChangeEvent.PRE_CLOSE ) {
						final IResource resouce = event.getResource();
						if ( resouce instanceof IProject ) {
							final IProject project = (IProject)resouce;
							if ( LocalChangesCache.isWebProjectMultiFile(project) ) {
								if ( LOG_INFO ) {
									logInfo("Releasing team labels for project: " + project);
								}
								releaseTeamLabels(project);
								return;
							}
						}
					}
					// A PRE_CLOSE event has no delta, so the remaining PRE_CLOSE cases stop at
					// this null check; after it, only POST_CHANGE deltas are walked.
					final IResourceDelta eventDelta = event.getDelta();
					if ( eventDelta == null ) {
						if ( LOG_INFO ) {
							logInfo("Null delta in resource change event, skipping");
						}
						return;
					}
					if ( eventType != IResourceChangeEvent.POST_CHANGE ) {
						return;
					}
					// The visitor only collects data: projects that just opened, and changed
					// element files. What to schedule is decided after the walk.
					final Set<IProject> openProjects = new HashSet<IProject>();
					final Set<IFile> changedElementFiles = new HashSet<IFile>();
					eventDelta.accept(new IResourceDeltaVisitor() {
						public boolean visit(final IResourceDelta delta) throws CoreException {
							try {
								if ( delta == null ) {
									return true;
								}
								final IResource resource = delta.getResource();
								final IProject project = resource != null ? resource.getProject() : null;
								if ( project == null ) {
									return true;
								}
								final int flags = delta.getFlags();
								final int kind = delta.getKind();
								// Returning true for a project delta makes the visitor walk its
								// children; the OPEN flag marks a project that opened in this
								// event.
								if ( resource instanceof IProject && project.isOpen() ) {
									if ( (flags & IResourceDelta.OPEN) != 0 ) {
										if ( LOG_INFO ) {
											logInfo("Found opening project: " + project);
										}
										openProjects.add(project);
									}
									return true;
								}
								// A folder's subtree is visited only when WRExplorerHelper counts
								// it as a model descendant; the subtrees of all other folders are
								// skipped.
								if ( resource instanceof IFolder ) {
									final IFolder folder = (IFolder)resource;
									return WRExplorerHelper.isModelDescendant(folder);
								}
								if ( !(resource instanceof IFile) ) {
									return true;
								}
								// Files end the descent with false. Only element files, or
								// Model.wr, of a multi-file project are collected.
								if ( LocalChangesCache.isWebProjectMultiFile(project) ) {
									final IFile elementFile = (IFile)resource;
									final String fileName = elementFile.getName();
									boolean isElementFile = MultiFileProjectSaver.isElementFile(elementFile) || "Model.wr".equals(fileName);
									// A file counts only when its flags include CONTENT, or
									// when it was added or removed.
									boolean test = (flags & IResourceDelta.CONTENT) != 0 || kind == IResourceDelta.ADDED || kind == IResourceDelta.REMOVED;
									// Changes made while the project is saving are skipped,
									// because saved schedules a full rebuild of that project.
									boolean isSaving = projectsSaving.contains(project);
									if ( test && isElementFile && !isSaving ) {
										if ( LOG_INFO ) {
											logInfo("Cached complex resource change for project: " + project + " --- " + delta);
										}
										changedElementFiles.add(elementFile);
									}
								}
								return false;
							} catch (Throwable e) {
								logException(e);
								return false;
							}
						}
					});
					// Groups the changed files by project. A file whose project opened in this
					// same event is removed, because that project gets a full reload. For example,
					// a change to an element file in project P is kept unless P is in
					// openProjects.
					final Map<IProject, Set<IFile>> changedElementFilesMap = new HashMap<>();
					for (Iterator<IFile> i = changedElementFiles.iterator(); i.hasNext(); ) {
				        final IFile changedFile = i.next();
				        final IProject project = changedFile.getProject();
				        if ( (project != null) && (project == null || !openProjects.contains(project)) ) {
				        	if ( project != null ) {
				        		Set<IFile> set = changedElementFilesMap.get(project);
					        	if ( set == null ) {
					        		set = new HashSet<IFile>();
					        		changedElementFilesMap.put(project, set);
					        	}
					        	set.add(changedFile);
				        	}
				        	continue;
				        }
				        i.remove();
				        if ( LOG_INFO ) {
				        	logInfo("Discarding cached resource: " + changedFile);
				        }
				    }
					// Both schedules re-check the flags, although the callback has already
					// returned early when either flag was set.
					if ( !TeamLabelManager.this.projectProcessing ) {
						if ( openProjects != null && !openProjects.isEmpty() ) {
							
							// Reloads each opening multi-file project from its existing labels
							// file; it does not rebuild the file from the element files.
							final WorkspaceJob reloadTeamLabelsJob = new WorkspaceJob("Reload Team Labels") {
				
								public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException {
									try {
										// Set for the whole job and reset in finally, so a failure
										// cannot leave the listener muted.
										TeamLabelManager.this.projectProcessing = true;
										
										for (final IProject project : openProjects) {
											if ( LocalChangesCache.isWebProjectMultiFile(project) ) {
												if ( LOG_INFO ) {
													logInfo("re-loading team labels for opening project " + project);
												}
												TeamLabelManager.this.reload(project, false);
											}
										}
									} catch (Throwable e1) {
										logException(e1);
									} finally {
										try {
											monitor.done();
										} catch (Throwable e1) {
											// Swallow
										}
										TeamLabelManager.this.projectProcessing = false;
									}
									// Always reports OK; failures are only logged.
									return new Status(Status.OK, "com.cyderex.ide.ui", 0, "", null);
								}
								
							};
							
							reloadTeamLabelsJob.schedule();
						}						
					}
					if ( !TeamLabelManager.this.elementFileProcessing ) {
						if ( changedElementFilesMap != null && !changedElementFilesMap.isEmpty() ) {
							// alreadyRefreshed is false here, so after rewriting the file the job
							// also refreshes the Model folder in the views.
							final WorkspaceJob renewTeamLabelsJob = new UpdateTeamLabelsJobFromListener(TeamLabelManager.this, changedElementFilesMap, false);
							renewTeamLabelsJob.schedule();
						}
					}
				} catch (Throwable e) {
					logException(e);
				}
			}
		}, IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.POST_CHANGE);
		// Initial fill for projects already open. With testExists false, projects that have no
		// labels file yet keep an empty cache, and the caches are filled while holding LOCK.
		try {
			final IProject[] projects = Workspaces.getRoot().getProjects();
			for (final IProject project : projects) {
				if ( project == null ) {
					continue;
				}
				if ( LocalChangesCache.isWebProjectMultiFile(project) ) {
					reload(project, false);
				}
			}
		} catch (Throwable e) {
			logException(e);
		}
		// Activate the synchronize viewer comparator right away
		WRSynchronizeViewerComparator.setActivated();
	}
	
	public static final TeamLabelManager getDefault() {
		return SingletonHolder.singleton;
	}
	
	/**
	 * Returns null while the workbench is closing, or when the workbench cannot be queried,
	 * without taking LOCK. Otherwise the lookup goes by the file's project and then by the file;
	 * it returns null when the project has no loaded caches or the file has no entry.
	 */
	public TeamLabel getTeamLabel(final IFile file) {
		try {
			if ( PlatformUI.getWorkbench().isClosing() ) {
				return null;
			}
		} catch (Throwable e) {
			return null;
		}
		synchronized (LOCK) {
			return doGetTeamLabel(file);
		}
	}
	
	private TeamLabel doGetTeamLabel(final IFile file) {
		try {
			final IProject project = file.getProject();
			final Map<IFile, TeamLabel> fileMap = teamLabelsByFile.get(project);
			if ( fileMap == null ) {
				return null;
			}
			final TeamLabel teamLabel = fileMap.get(file);
			if ( teamLabel != null ) {
				return teamLabel;
			}
			return null;
		} catch (Throwable e) {
			logException(e);
			return null;
		}
	}	
	
	/**
	 * A blank id returns null without locking; otherwise the lookup goes by project, then by id.
	 */
	public TeamLabel getTeamLabel(final String id, final IProject project) {
		try {
			if ( PlatformUI.getWorkbench().isClosing() ) {
				return null;
			}
		} catch (Throwable e) {
			return null;
		}
		if ( StringUtils.isBlank(id) ) {
			return null;
		}
		synchronized (LOCK) {
			return doGetTeamLabel(id, project);
		}
	}
	
	private TeamLabel doGetTeamLabel(final String id, final IProject project) {
		try {
			final Map<String, TeamLabel> idMap =  teamLabelsById.get(project);
			if ( idMap == null ) {
				return null;
			}
			final TeamLabel teamLabel = idMap.get(id);
			if ( teamLabel != null ) {
				return teamLabel;
			}
			return null;
		} catch (Throwable e) {
			logException(e);
			return null;
		}
	}
	
	/**
	 * Derives the id that renewFrom matches against the id attribute of top-level TeamLabel
	 * elements. Model.wr maps to the root type name of the webml model factory. Other paths lose
	 * their first two segments, and separators become '#'. For an element file, Model/a/b/C.wr
	 * gives b/C.wr, then b#C.wr, then b#C. For Properties.wr, or any non-element file, the last
	 * segment is also dropped: Model/a/b/Properties.wr gives b. Any failure returns null.
	 */
	private static final String computeIdFor(final IFile elementFile) {
		try {
			final String fileName = elementFile.getName();
			if ( "Model.wr".equals(fileName) ) {
				return MFRegistry.getModelFactory("webml").getRootTypeClassQualifiedName();
			}
			IPath path = elementFile.getProjectRelativePath();
			path = path.removeFirstSegments(2);
			if ( "Properties.wr".equals(fileName) || !MultiFileProjectSaver.isElementFile(elementFile) ) {
				path = path.removeLastSegments(1);
				String s = path.toString();
				s = s.replace(File.separatorChar, '#');
				s = s.replace('/', '#');
				return s;
			}
			String s = path.toString();
			s = s.replace(File.separatorChar, '#');
			s = s.replace('/', '#');
			s = StringUtils.removeEnd(s, ".wr");
			return s;
		} catch (Throwable e) {
			logException(e);
			return null;
		}
	}
	
	/**
	 * Adds the lock around asyncReload. asyncReload takes no lock itself, so renewFrom calls it
	 * directly while already holding LOCK.
	 */
	private void reload(final IProject project, final boolean testExists) {
		synchronized (LOCK) {
			asyncReload(project, testExists);
		}
	}	
	
	/**
	 * Replaces both caches of the project with the contents of the labels file. Existing maps are
	 * cleared in place instead of being replaced, and every TeamLabel element at any depth is
	 * read.
	 */
	private void asyncReload(final IProject project, final boolean testExists) {
		try {
	
			if ( LOG_INFO ) {
				logInfo("Async reloading team labels for project " + project);
			}			
			
			// With creating true, a missing file is first written with an empty root, so such a
			// project ends up with empty caches instead of none.
			final IFile teamLabelsFile = getTeamLabelsFile(project, true);
			if ( !teamLabelsFile.exists() && !testExists ) {
				return;
			}
			final Element teamLabels = readTeamLabels(teamLabelsFile);
			Assert.isNotNull(teamLabels, "Missing root element for " + teamLabelsFile);
			Map<String, TeamLabel> idMap =  teamLabelsById.get(project);
			if ( idMap == null ) {
				idMap = new HashMap<String, TeamLabel>();
				teamLabelsById.put(project, idMap);
			} else {
				idMap.clear();
			}
			Map<IFile, TeamLabel> fileMap = teamLabelsByFile.get(project);
			if ( fileMap == null ) {
				fileMap = new HashMap<IFile, TeamLabel>();
				teamLabelsByFile.put(project, fileMap);
			} else {
				fileMap.clear();
			}
			// Because put overwrites, a later element with a duplicate id, or a duplicate file,
			// replaces the earlier one in its map.
			for (final Object obj : getTeamLabelsTags(teamLabels)) {				if ( !(obj instanceof Element) ) {
					continue;
				}
				try {
					final Element teamLabelNode = (Element)obj;
					final TeamLabel teamLabel = new TeamLabel(teamLabelNode.attributeValue("id"), teamLabelNode.attributeValue("label"), teamLabelNode.attributeValue("publicType")); 
					final String id = teamLabel.id; 
					TeamLabel oldTeamLabel = idMap.get(id);
					idMap.put(id, teamLabel);
					
					final Element parent = teamLabelNode.getParent();
					// fileRelativePath defaults to empty; a blank value puts the label only into
					// the id map. The file's parent is refreshed so exists() reflects the disk.
					final String fileRelativePath = teamLabelNode.attributeValue("fileRelativePath", "");
					IFile file = !StringUtils.isBlank(fileRelativePath) ? project.getFile(fileRelativePath) : null;
					if ( file != null ) {
						file.getParent().refreshLocal(IResource.DEPTH_ONE, null);
					}
					if ( parent == teamLabels ) {
						if ( file != null && !file.exists() ) {
							if ( oldTeamLabel != null ) {
								if ( LOG_INFO ) {
									logInfo("Deleting team label [" + oldTeamLabel + "] (no opposite teamlabelNode element found)");
								}
							}
						}
					}
					// Only labels whose file exists get a file entry; the id entry above is kept
					// either way.
					if ( file == null || !file.exists() ) {
						continue;
					}
					oldTeamLabel = fileMap.get(file);
					fileMap.put(file, teamLabel);
				} catch (Throwable e) {
					logException(e);
				}
			}
			if ( LOG_INFO ) {
				logInfo("GET TEAM LABELS BYFILE --- " + teamLabelsByFile);
			}
		} catch (Throwable e) {
			logException(e);
		}
	}
	
	/**
	 * Collects TeamLabel elements depth-first in document order, including the parent itself when
	 * it carries that tag.
	 */
	private static List<Object> getTeamLabelsTags(final Element parent) {
		final List<Object> tags = new ArrayList<Object>();
		findTeamLabelsTags(parent, tags);
		return tags;
	}
	
	private static void findTeamLabelsTags(final Element elem, final List<Object> tags) {
		if ( TEAMLABEL_TAG.equals(elem.getName()) ) {
			tags.add(elem);
		}
		for ( @SuppressWarnings("unchecked")
		Iterator<Element> i = elem.elementIterator(); i.hasNext(); ) {
			findTeamLabelsTags(i.next(), tags);
		}
	}
	
	/**
	 * After removal, lookups for the project return null until a reload fills the caches again.
	 */
	private void releaseTeamLabels(final IProject project) {
		try {
			synchronized (LOCK) {
				teamLabelsById.remove(project);
				teamLabelsByFile.remove(project);
				if ( LOG_INFO ) {
					logInfo("Release of team label of project: " + project+ "done");
				}
			}
		} catch (Throwable e) {
			logException(e);
		}
	}
	
	/**
	 * Incremental rebuild. For each file, the top-level TeamLabel segments whose id equals the
	 * file's computed id are removed, and a fresh segment is appended if the file still exists.
	 * The file is then written and the caches reloaded. Nested labels go away together with the
	 * segment that holds them.
	 */
	private void renewFrom(final Set<IFile> elementFiles, final IProject project, boolean alreadyRefreshed) {
		try {
			try {
				if ( PlatformUI.getWorkbench().isClosing() ) {
					return;
				}
			} catch (Throwable e) {
				return;
			}
			synchronized (LOCK) {
				if ( project == null ) {
					return;
				}
				if ( elementFiles == null || elementFiles.isEmpty() ) {
					return;
				}
				// Skipped while the project is saving; the full rebuild scheduled by saved
				// replaces this work.
				final boolean isSaving = projectsSaving.contains(project);
				if ( isSaving ) {
					if ( LOG_WARNING ) {
						logWarning("Cold start not permitted: Project " + project.getName() + " is already saving...");
					}
					return;
				}
				if ( LOG_INFO ) {
					logInfo("Renewing LIST of team label LOOKUPS for project... " + project);
				}
				final IFile teamLabelsFile = getTeamLabelsFile(project, true);
				Element teamLabels = readTeamLabels(teamLabelsFile);
				Assert.isNotNull(teamLabels, "Missing root element for " + teamLabelsFile);	
				for (final IFile elementFile : elementFiles) {
					String fileId = computeIdFor(elementFile);
					// Direct TeamLabel children whose id matches the file id
					List<Node> nodesToRemove = new ArrayList<>();
					for (Object child : teamLabels.elements(TEAMLABEL_TAG)) {
						Element childElement = (Element)child;
						// String.valueOf avoids a NullPointerException when computeIdFor returned
						// null; the text "null" then matches only an id attribute that is
						// literally "null".
						if ( String.valueOf(fileId).equals(childElement.attributeValue("id", "")) ) {
							nodesToRemove.add(childElement);
						}
					}
					// Removal runs as a second pass, so the children are not changed while they
					// are being scanned.
					for (Node nodeToRemove : nodesToRemove) {
						nodeToRemove.getParent().remove(nodeToRemove);
					}
					// For a deleted file, the old segment is removed and no new segment is added.
					if ( !elementFile.exists() ) {
						continue;
					}
					Element newSegment = createTeamLabelsFor(elementFile);
					Assert.isNotNull(newSegment, "Cannot create segment for element file " + elementFile);
					teamLabels.add(newSegment);
				}
				// The write and the reload happen under the same hold of LOCK, so lookups never
				// see caches that are out of step with the file.
				writeTeamLabels(teamLabelsFile, teamLabels);
				asyncReload(project, true);
			}
			// The view refresh runs outside LOCK.
			if ( !alreadyRefreshed ) {
				refreshModelFolderDeep(project);
			}
		} catch (Throwable e) {
			logException(e);
		}
	}
	
	/**
	 * Full rebuild: deletes the labels file and recreates it with an empty root. It then appends
	 * one segment for Model.wr and one for every element file found recursively under the Model
	 * folder, writes the file and reloads the caches.
	 */
	private void renewFrom(final IProject project, boolean alreadyRefreshed) {
		try {
			if ( projectsRenewing.contains(project) ) {
				logWarning("The project:" + project + " is renewing...");
				return;
			}
			// Added before the workbench check, so the finally below removes it on those early
			// returns too.
			projectsRenewing.add(project);
			try {
				if ( PlatformUI.getWorkbench().isClosing() ) {
					return;
				}
			} catch (Throwable e) {
				return;
			}
			synchronized (LOCK) {
				if ( LOG_INFO ) {
					logInfo("Renewing GLOBAL team lookup information for project... " + project);
				}
				deleteTeamLabelsFile(project);
				final IFile teamLabelsFile = getTeamLabelsFile(project, true);
				Element teamLabels = readTeamLabels(teamLabelsFile);
				Assert.isNotNull(teamLabels, "Missing root element for " + teamLabelsFile);	
				Set<IFile> elementFiles = new HashSet<IFile>();
				// The refresh lets the exists() check on the Model folder see the current disk
				// state.
				project.refreshLocal(IResource.DEPTH_ONE, null);
				IFolder modelFolder = project.getFolder("Model");
				if ( modelFolder.exists() ) {
					elementFiles.add(project.getFile("Model.wr"));
					findElementFiles(elementFiles, modelFolder);
				}
				for (final IFile elementFile : elementFiles) {
					Element newSegment = createTeamLabelsFor(elementFile);
					// If a segment cannot be built, this throws to the outer catch, which logs it.
					// The file is then left holding only the empty root, and the caches are not
					// reloaded.
					Assert.isNotNull(newSegment, "Cannot create segment for element file " + elementFile);
					teamLabels.add(newSegment);
				}
				writeTeamLabels(teamLabelsFile, teamLabels);
				asyncReload(project, true);
			}
			if ( !alreadyRefreshed ) {
				refreshModelFolderDeep(project);
			}
		} catch (Throwable e) {
			logException(e);
		} finally {
			try {
				projectsRenewing.remove(project);
			} catch (Throwable e) {
				// Swallow
			}
		}
	}

	
	/**
	 * Refreshes the Model folder in every view listed in ALL_RESOURCES_VIEW_PART_IDS.
	 */
	private static final void refreshModelFolderDeep(IProject project) throws CoreException {
		IFolder modelFolder = project.getFolder("Model");
		if ( LOG_WARNING ) {
			logWarning("Refreshing model folder after project " + project + " saving was completed");
		}
		MFExplorerHelper.refresh(new IResource[] { modelFolder }, false, IWRUIConstants.ALL_RESOURCES_VIEW_PART_IDS);
	}
	
	/**
	 * Walks subfolders recursively and adds only files that MultiFileProjectSaver accepts as
	 * element files; a missing or empty folder adds nothing.
	 */
	private static void findElementFiles(final Set<IFile> elementFiles, final IFolder folder) throws Throwable {
		if ( folder == null || !folder.exists() ) {
			return;
		}
		IResource[] members = folder.members();
		if ( members == null || members.length == 0 ) {
			return;
		}
		for (final IResource member : members) {
			if ( member instanceof IFolder ) {
				findElementFiles(elementFiles, (IFolder)member);
			} else if ( member instanceof IFile && MultiFileProjectSaver.isElementFile((IFile)member) ) {
				elementFiles.add((IFile)member);
			}
		}
	}
	
	/**
	 * Builds one segment: a TeamLabel for the file's root element, carrying fileRelativePath, with
	 * a child TeamLabel for every descendant that has a non-empty id. Any failure returns null,
	 * and callers assert on that.
	 */
	private static final Element createTeamLabelsFor(final IFile elementFile) {
		try {
			final IProject project = elementFile.getProject();
			final Element content = ITeamLabelManager.Helper.readElementFile(elementFile);
			final Element teamLabelsSegment = createTeamLabelNode(content, project); 
			if ( teamLabelsSegment == null ) {
				Assert.isNotNull(teamLabelsSegment, "Cannot create team label node for file " + elementFile);
			}
			IPath path = elementFile.getProjectRelativePath();
			path.removeFirstSegments(1);
			final String fileRelativePath = path.toString();
			// asyncReload resolves this value with project.getFile to fill the file cache.
			teamLabelsSegment.addAttribute("fileRelativePath", fileRelativePath);
			for (final Object obj : getElementsWithId(content) ) {
				// The root element is skipped because the segment itself already carries its
				// label.
				if ( !(obj instanceof Element) || obj == content ) {
					continue;
				}
				final Element modelElement = (Element)obj;
				final Element teamLabelsNode = createTeamLabelNode(modelElement, project);
				// A descendant whose label node fails is left out; the rest of the segment is
				// kept.
				if ( teamLabelsNode != null ) {
					teamLabelsSegment.add(teamLabelsNode);
				}
			}
			return teamLabelsSegment;
		} catch (Throwable e) {
			logException(e);
			return null;
		}
	}
	
	private static List<Object> getElementsWithId(final Element parent) {
		final List<Object> elems = new ArrayList<Object>();
		findElementsWithId(parent, elems);
		return elems;
	}
	
	/**
	 * Collects elements in pre-order, including the starting element, and keeps only those with a
	 * non-empty id attribute.
	 */
	private static void findElementsWithId(final Element elem, final List<Object> elems) {
		if ( !elem.attributeValue("id", "").equals("") ) {
			elems.add(elem);
		}
		for ( @SuppressWarnings("unchecked") 
		Iterator<Element> i = elem.elementIterator(); i.hasNext(); ) {
			findElementsWithId(i.next(), elems);
		}
	}
	
	/**
	 * The label text comes from WebMLElementLabelProvider, and a null text becomes an empty
	 * string. Any failure, for example while building TeamLabelInfo, returns null.
	 */
	private static final Element createTeamLabelNode(final Element modelElement, final IProject project) {
		try {
			final Element teamLabelElement = DocumentHelper.createElement(TEAMLABEL_TAG);
			TeamLabelInfo teamLabelInfo = new TeamLabelInfo(modelElement, project);
			teamLabelElement.addAttribute("id", teamLabelInfo.id);
			teamLabelElement.addAttribute("publicType", teamLabelInfo.publicType.getName());
			String label = StringUtils.defaultString(WebMLElementLabelProvider.INSTANCE.getText(teamLabelInfo));
			teamLabelElement.addAttribute("label", label);
			return teamLabelElement;
		} catch (Throwable e) {
			logException(e);
			return null;
		}
	}
	
	/**
	 * Refreshes the project and the file's parent to depth one so exists() matches the disk. With
	 * creating true, a missing file is written with an empty TeamLabels root. Returns null on
	 * failure.
	 */
	private static final IFile getTeamLabelsFile(final IProject project, final boolean creating) {
		try {
			project.refreshLocal(IResource.DEPTH_ONE, null);
			final IFile teamLabelsFile = project.getFile(TEAMLABELS_FILENAME);
			teamLabelsFile.getParent().refreshLocal(IResource.DEPTH_ONE, null);
			if ( creating && !teamLabelsFile.exists() ) {
				final Document outputDoc = DocumentHelper.createDocument();
				final Element dom4jRootElement = outputDoc.addElement(TEAMLABELS_TAG);
				writeTeamLabels(teamLabelsFile, dom4jRootElement);
				if ( LOG_INFO ) {
					logInfo("creating missing team labels file for project: " + project + ";  creating=" + creating);
				}
			}
			return teamLabelsFile;
		} catch (Throwable e) {
			logException(e);
			return null;
		}
	}
	
	private static final void deleteTeamLabelsFile(final IProject project) {		
		try {
			// creating is false so a missing file is not created just to be deleted.
			final IFile teamLabelsFile = getTeamLabelsFile(project, false);
			if ( teamLabelsFile == null || !teamLabelsFile.exists() ) {
				if ( LOG_WARNING ) {
					logWarning("Missing team labels file: " + teamLabelsFile);
				}
				return;
			}
			Throwable lastException = null;
			// Up to three attempts, with a 3-second sleep after each failure, the last one
			// included, so a file that never deletes costs about 9 seconds before the last error
			// is logged.
			for (int i = 0; i < 3; i++) {
				try {
					teamLabelsFile.delete(true, null);
					if ( LOG_INFO ) {
						logInfo("deleting team labels file for project: " + project);
					}
					return;
				} catch (Throwable e) {
					lastException = e;
					Thread.sleep(3000);
				}
			}
			if ( lastException != null ) {
				throw lastException;
			}
		} catch (Throwable e) {
			logException(e);
		}
	}
	
	/**
	 * Any failure, such as a missing file or malformed XML, is logged and returns null; callers
	 * turn that null into an exception through Assert.isNotNull. The stream is closed quietly in
	 * every case.
	 */
	private static final Element readTeamLabels(final IFile teamLabelsFile) {
		Element dom4jRootElement = null;
		InputStream inStream = null;
		try {
			final SAXReader xmlReader = ITeamLabelManager.Helper.SAX_READER_SUPPLIER.get();
			inStream = teamLabelsFile.getContents();
			Document doc = xmlReader.read(inStream);
			dom4jRootElement = doc.getRootElement();
			if ( dom4jRootElement == null ) {
				dom4jRootElement = doc.addElement(TEAMLABELS_TAG);
			}
		} catch (Throwable e) {
			logException(e);
		} finally {
			IOUtils.closeQuietly(inStream);
		}
		return dom4jRootElement;
	}
	
	/**
	 * Writes compact UTF-8. With the maximum allowed character at 0x7F, characters above ASCII are
	 * written as character references. An existing file has its contents replaced; otherwise the
	 * parent is created as a folder first. Failures are only logged.
	 */
	private static final void writeTeamLabels(final IFile teamLabelsFile, final Element dom4jRootElement) {
		InputStream inStream = null;
		try {
			final StringWriter stringWriter = new StringWriter();
			final OutputFormat outFormat = OutputFormat.createCompactFormat();
			outFormat.setEncoding("UTF-8");
			final XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
			xmlWriter.setMaximumAllowedCharacter(0x7F);
			xmlWriter.write(dom4jRootElement);
			xmlWriter.flush();
			xmlWriter.close();
			String newContent = stringWriter.toString().trim();
			inStream = new ByteArrayInputStream(MFPlugin.getContents(newContent));
			if ( teamLabelsFile.exists() ) {
				teamLabelsFile.setContents(inStream, true, true, null);
			} else {				
				IFolder folder = (IFolder)teamLabelsFile.getParent();
				if ( !folder.exists() ) {
					folder.create(true, true, null);
				}
				teamLabelsFile.create(inStream, true, null);
			}
		} catch (Throwable e) {
			logException(e);
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}
	
	private static final String getPreLog() {
		synchronized (DF) {
			return TeamLabelManager.class.getSimpleName() + " " + DF.format(new Date());
		}
	}
	
	private static final void logInfo(final String message) {
		if ( !LOG_INFO ) {
			return;
		}
	}
	
	private static final void logWarning(final String message) {
		if ( !LOG_WARNING ) {
			return;
		}
	}
	
	/**
	 * Reports the full stack trace on standard error, with a class-and-time prefix, and also sends
	 * the exception to the plugin log.
	 */
	private static final void logException(final Throwable exception) {
		if ( !LOG_ERROR ) {
			return;
		}
		System.err.println(getPreLog() + " ERROR: \n" + ExceptionUtils.getFullStackTrace(exception));
		Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
	}
	
	/**
	 * Runs the incremental renewFrom for each project's changed files, with elementFileProcessing
	 * set for the whole run and reset in finally; entries with a null project or an empty set are
	 * skipped.
	 */
	public static final class UpdateTeamLabelsJobFromListener extends WorkspaceJob {
		
		private final TeamLabelManager teamLabelManager;
		private final Map<IProject, Set<IFile>> changedElementFilesMap;
		private final boolean alreadyRefreshed;
		
		public UpdateTeamLabelsJobFromListener(
				final TeamLabelManager teamLabelManager, 
				final Map<IProject, Set<IFile>> changedElementFilesMap,
				boolean alreadyRefreshed) {
			super("Refresh Team Labels");
			this.teamLabelManager = teamLabelManager;
			this.changedElementFilesMap = changedElementFilesMap;
			this.alreadyRefreshed = alreadyRefreshed;
		}

		public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
			try {
				if ( LOG_INFO ) {
					logInfo(UpdateTeamLabelsJobFromListener.class.getSimpleName() + " elementfile processing flag set. Model " + changedElementFilesMap.size() + " changed only");
				}				
				this.teamLabelManager.elementFileProcessing = true;
				for (Map.Entry<IProject, Set<IFile>> entry : changedElementFilesMap.entrySet()) {
					IProject project = entry.getKey();
					Set<IFile> files = entry.getValue();
					if ( project == null || files == null || files.isEmpty() ) {
						continue;
					}
					teamLabelManager.renewFrom(files, project, alreadyRefreshed);
				}
			} catch (Throwable e) {
				logException(e);
			} finally {
				try {
					monitor.done();
				} catch (Throwable e) {
					// Swallow
				}
				this.teamLabelManager.elementFileProcessing = false;
				if ( LOG_INFO ) {
					logInfo(UpdateTeamLabelsJobFromListener.class.getSimpleName() + " elementfile processing flag reset");
				}
			}
			return new Status(Status.OK, "com.cyderex.ide.ui", 0, "", null);
		}
		
	};
	
	/**
	 * Runs a full rebuild and then removes the project from projectsSaving in finally, so
	 * incremental updates resume even if the rebuild fails; it also clears elementFileProcessing.
	 */
	public static final class UpdateTeamLabelsJobFromEditor extends WorkspaceJob {
		
		private final TeamLabelManager teamLabelManager;
		private final IProject project;
		private final boolean alreadyRefreshed;
		
		public UpdateTeamLabelsJobFromEditor(final TeamLabelManager teamLabelManager, final IProject project, boolean alreadyRefreshed) {
			super("Update Team Labels");
			this.teamLabelManager = teamLabelManager;
			this.project = project;
			this.alreadyRefreshed = alreadyRefreshed;
		}

		public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
			try {
				teamLabelManager.renewFrom(this.project, alreadyRefreshed);
			} catch (Throwable e) {
				logException(e);
			} finally {
				TeamLabelManager.projectsSaving.remove(this.project);
				try {
					monitor.done();
				} catch (Throwable e) {
					// Swallow
				}
				this.teamLabelManager.elementFileProcessing = false;
			}
			return new Status(Status.OK, "com.cyderex.ide.ui", 0, "", null);
		}
		
	};

	/**
	 * Makes sure the labels file exists and schedules a full rebuild only when it holds no
	 * TeamLabel element at any depth. alreadyRefreshed is false, so the views are refreshed
	 * afterwards.
	 */
	public void opening(IProject project) {
		try {
			if ( project == null ) {
				return;
			}
			if ( !project.exists() ) {
				return;
			}
			if ( LOG_INFO ) {
				logInfo("opening --- " + project);
			}
			IFile teamLabelsFile = getTeamLabelsFile(project, true);
			Element teamLabels = readTeamLabels(teamLabelsFile);
			if ( !hasTeamLabelDOM4JElement(teamLabels) ) {
				callRenewFromProject(project, false);
			}
		} catch (Throwable e) {
			logException(e);
		}
	}

	/**
	 * Searches recursively by qualified name and stops at the first TeamLabel; a null root gives
	 * false.
	 */
	private static final boolean hasTeamLabelDOM4JElement(final Element teamLabels) {
		if ( teamLabels == null ) {
			return false;
		}
		for ( Iterator<?> i = teamLabels.content().iterator(); i.hasNext(); ) {
			Object obj = i.next();
			if ( obj instanceof Element ) {
				Element subElem = (Element)obj;
				if ( TEAMLABEL_TAG.equals(subElem.getQualifiedName()) ) {
					return true;
				}
				if ( hasTeamLabelDOM4JElement(subElem) ) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Marks the project as saving; a repeated call only reaches the warning branch, because adding
	 * to a set is idempotent. The mark is cleared only when the editor job scheduled by saved or
	 * opening finishes.
	 */
	public void aboutToSave(IProject project) {
		try {
			if ( project == null ) {
				return;
			}
			if ( LOG_INFO ) {
				logInfo("About to save the project: "+ project);
			}
			if ( projectsSaving.contains(project) ) {
				if ( LOG_WARNING ) {
					logWarning("Project " + project.getName() + " is already saving...");
				}
			}
			projectsSaving.add(project);
		} catch (Throwable e) {
			logException(e);
		}
	}

	/**
	 * changedResources is used only in logging; the whole project is rebuilt, and alreadyRefreshed
	 * is true, so no extra view refresh follows.
	 */
	public void saved(final Set<IFile> changedResources, final IProject project) {
		try {
			if ( LOG_INFO ) {
				logInfo("Project saved: " + project + ": " + changedResources);
				logInfo("Scheduling team labels background update after complete project save");
			}
			callRenewFromProject(project, true);
		} catch (Throwable e) {
			logException(e);
		}
	}

	/**
	 * Schedules the full-rebuild editor job for a non-null project; scheduling failures are
	 * logged.
	 */
	private void callRenewFromProject(final IProject project, boolean alreadyRefreshed) {
		if ( project == null ) {
			return;
		}
		if ( !projectsSaving.contains(project) ) {
		}
		try  {
			WorkspaceJob renewTeamLabelsJob =  new UpdateTeamLabelsJobFromEditor(this, project, alreadyRefreshed);
			renewTeamLabelsJob.schedule();
		} catch (Throwable e) {
			logException(e);
		}
	}
	
}
