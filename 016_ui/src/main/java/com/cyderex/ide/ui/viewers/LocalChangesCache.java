/*
 * Keeps, per project, a map from each model resource to whether MFPlugin reports local changes for
 * it, and answers lookups from that map without asking MFPlugin again. The single instance is
 * created on the first getDefault call, and its constructor fills maps for workspace projects that
 * pass isWebProjectMultiFile. reload rebuilds one project's map, and hasLocalChanges returns false
 * for anything not found in a map. All maps live in one static map keyed by project.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.ui.WRUIPlugin;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * Caches, per project, whether the model resources have local changes.
 *
 */
public final class LocalChangesCache
{
	/**
	 * When false, reload and fillChangesMap do nothing, so no map gets entries and every lookup
	 * returns false.
	 */
	private static final boolean ENABLED = true;
	private static final boolean LOG_INFO = false;
	private static final boolean LOG_WARNING = false;	
	private static final boolean LOG_ERROR = true;
	private static final DateFormat DF = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");

	private LocalChangesCache()
	{
		try
		{
			for (IProject project : Workspaces.getRoot().getProjects())
			{
				if (isWebProjectMultiFile(project))
				{
					reload(project);
				}
			}
		}
		catch (Throwable e)
		{
			LocalChangesCache.logException(e);
		}
	}
	private static LocalChangesCache singleton;
	/**
	 * The first call builds the instance, and that scans every project in the workspace.
	 */
	public static final LocalChangesCache getDefault()
	{
		if (singleton == null)
		{
			singleton = new LocalChangesCache();
		}

		return singleton;
	}
	public final void reload(IProject project)
	{
		if (ENABLED)
		{
			try
			{
	    		// An existing map is cleared and refilled rather than replaced, so the map object
	    		// stored for the project stays the same.
	    		Map<IResource, Boolean> changesMap = local_changes_map.get(project);
		    	if (changesMap == null)
		    	{
					changesMap = new HashMap<>();
			    	local_changes_map.put(project, changesMap);
		    	}
		    	else
		    	{
		    		changesMap.clear();
		    	}
		    	fillChangesMap(project, changesMap);
			}
			catch (Exception e)
			{
				LocalChangesCache.logException(e);
			}
		}
	}
	private static void fillChangesMap(IContainer container, Map<IResource, Boolean> changesMap)
	{
		if (ENABLED && container != null && changesMap != null)
		{
			try
			{
				// at the project level only Model.wr and the Model folder are scanned
		    	IResource[] resources = null;
				if (container instanceof IProject){
					resources = new IResource[]{container.findMember("Model.wr"),container.findMember("Model")};
				}else{
					resources = container.members();
				}
				
				
				// Every resource is recorded, folders included, and each folder is then descended
				// into. Example: Model/a/b.wr yields entries for Model, Model/a and Model/a/b.wr.
				for (IResource res : resources)
		    	{
					boolean b = MFPlugin.hasLocalChanges(res);
					changesMap.put(res, b);

				if (res instanceof IContainer)
					{
						fillChangesMap((IContainer) res, changesMap);
					}
		    	}
			}
			catch (Throwable e)
			{
				// A failure ends the scan of this container only; entries already put stay in the
				// map, and the parent call's loop goes on with its next member.
				LocalChangesCache.logException(e);
			}
		}
	}
    /**
     * Never throws: any failure is logged and reported as false.
     */
    public boolean hasLocalChanges(IResource resource)
    {
    	boolean ret = false;
		
		try
		{
			ret = doHasLocalChanges(resource);
		}
		catch (Throwable e)
		{
			LocalChangesCache.logException(e);
		}
		return ret;
    }
	private boolean doHasLocalChanges(IResource resource)
	{
		try
		{
			if (resource == null)
			{
				return false;
			}

			final IProject project = resource.getProject();
    		if (project == null)
			{
				return false;
			}

    		//get the changes map
    		Map<IResource, Boolean> changesMap = local_changes_map.get(project);
    		if (changesMap == null)
	    	{
	    		return false;
	    	}


			// The lookup is by the resource itself, so only resources recorded by the last reload
			// of their project can report true; a resource added since then reads false until the
			// project is reloaded.
			final Boolean b = changesMap.get(resource);

    		if (b != null && b)
    		{
				return true;
    		}
	    	return false;
		}
		catch (Throwable e)
		{
			LocalChangesCache.logException(e);
			return false;
		}
	}
	//LOGGING
	private static final String getPreLog()
	{
		return LocalChangesCache.class.getSimpleName() + " " + DF.format(new Date());
	}
	private static final void logInfo(String message)
	{
		if (LOG_INFO) System.out.println(getPreLog() + " " + message);
	}
	private static final void logWarning(String message)
	{
		if (LOG_WARNING) System.err.println(getPreLog() + " WARN: " + message);
	}
	/**
	 * Errors are printed to standard error with the full stack trace and are also written to the
	 * plugin log.
	 */
	private static final void logException(Throwable e)
	{
		System.err.println(getPreLog() + " ERROR: \n" + ExceptionUtils.getFullStackTrace(e));
		Logs.logError(e, WRUIPlugin.getDefault().getBundle());
	}
	private static final Map<IProject, Map<IResource, Boolean>> local_changes_map = new HashMap<>();
	/**
	 * A project qualifies only if it is model-file based and its Model folder is accessible; the
	 * constructor loads maps only for such projects.
	 */
	final static boolean isWebProjectMultiFile(IProject project)
	{
		if (!CydeRexNatures.isModelFileProjectBased(project))
		{
			return false;
		}
		return project.getFolder("Model").isAccessible();
	}
}
