/*
 * Keeps named path variables in the MF preference stores and fills in computed defaults. It then
 * substitutes the variables into strings with ${name} placeholders. getVarNames merges fixed
 * names, chosen by product edition, with user names kept as a "|"-separated list; each value is
 * stored under "VAR_VALUE." plus its name. getVariables reads the stored values and lets
 * addDefaults fill empty ones with folders under the install directory. resolveVariables adds the
 * project and enterprise project names, and storeVariables writes the user-editable values back.
 */
package com.cyderex.ide.core;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.contributors.IPreferenceStoreContributor;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.model.IWebProject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;

public class WRVariablesUtils {
	//
	// names of general variables
	//

	public static final String WEBAPPS_LOC_VAR = "webapps_loc";
	public static final String MOBILEAPPS_LOC_VAR = "mobileapps_loc";
	public static final String BUILD_LOC_VAR = "build_loc";
	public static final String DEPLOY_LOC_VAR = "deploy_loc";
	public static final String PROJECT_NAME_VAR = "project_name";
	public static final String ENTERPRISE_PROJECT_NAME_VAR = "enterprise_project_name";
	public static final String DATE_VAR = "date";
	public static final String TIMESTAMP_VAR = "timestamp";

	//
	// preference keys for values
	//

	private static final String VAR_VALUE_PREFIX = "VAR_VALUE.";

	private static final String VAR_NAMES = "VAR_NAMES";

	/**
	 * Predefined names are the location variables. Read-only names are the ones computed on each
	 * call, and enterprise_project_name is in neither set.
	 */
	private static final Set<String> PREDEFINED_VARS;
	private static final Set<String> READ_ONLY_VARS;

	/**
	 * SimpleDateFormat is not thread-safe, so each shared formatter is used only inside a block
	 * synchronized on itself.
	 */
	private static final SimpleDateFormat DATE_SDF = new SimpleDateFormat(
		"yyyyMMdd");
	private static final SimpleDateFormat TIMESTAMP_SDF = new SimpleDateFormat(
		"yyyyMMddHHmmss");

	static {
		Set<String> temp;
		temp = new HashSet<String>();
		temp.add(WEBAPPS_LOC_VAR);
		temp.add(DEPLOY_LOC_VAR);
		temp.add(MOBILEAPPS_LOC_VAR);
		temp.add(BUILD_LOC_VAR);
		PREDEFINED_VARS = Collections.unmodifiableSet(temp);
		temp = new HashSet<String>();
		temp.add(PROJECT_NAME_VAR);
		temp.add(DATE_VAR);
		temp.add(TIMESTAMP_VAR);
		READ_ONLY_VARS = Collections.unmodifiableSet(temp);
	}

	//
	// constructor
	//

	/**
	 * This is a class with static utility methods, it doesn't need to be
	 * instanced
	 */
	private WRVariablesUtils() {
	}

	//
	// public methods
	//

	public static boolean isPredefinedVariable(String name) {
		return PREDEFINED_VARS.contains(name);
	}

	public static boolean isReadOnlyVariable(String name) {
		return READ_ONLY_VARS.contains(name);
	}

	private static String[] getVarNames() {
		// A Set makes a stored name that matches a built-in name appear only once.
		final Set<String> names = new HashSet<String>();
		names.add(WEBAPPS_LOC_VAR);
		// The two BPM Platform editions get no mobileapps_loc or deploy_loc.
		if (WRUIStartupPlugin.EDITION_ID != WRUIStartupPlugin.EditionId.BPM_Platform_Professional_Edition
			&& WRUIStartupPlugin.EDITION_ID != WRUIStartupPlugin.EditionId.BPM_Platform_Community_Edition) {
			names.add(MOBILEAPPS_LOC_VAR);
			names.add(DEPLOY_LOC_VAR);
		}
		names.add(BUILD_LOC_VAR);
		names.add(PROJECT_NAME_VAR);
		// defaultString turns a missing VAR_NAMES preference into "", which splits to no names.
		// Split also drops empty tokens, so "a||b" yields a and b.
		for (String name : StringUtils.split(
			StringUtils.defaultString(getPreferenceValue(VAR_NAMES)), "|")) {
			names.add(name);
		}
		return names.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}

	private static String getPreferenceValue(String name) {
		// Reads from the first non-null contributor only, while set and remove write to every
		// non-null contributor.
		for (IPreferenceStoreContributor contributor : getPreferenceStoreContributors()) {
			if (contributor != null) {
				return contributor.getString(name);
			}
		}
		return null;
	}

	private static void setPreferenceValue(String name, String value) {
		for (IPreferenceStoreContributor contributor : getPreferenceStoreContributors()) {
			if (contributor != null) {
				contributor.setValue(name, value);
			}
		}
	}

	private static void removePreferenceValue(String name) {
		for (IPreferenceStoreContributor contributor : getPreferenceStoreContributors()) {
			if (contributor != null) {
				contributor.setToDefault(name);
			}
		}
	}

	private static Collection<IPreferenceStoreContributor> getPreferenceStoreContributors() {
		Collection<IPreferenceStoreContributor> contributors = MFPlugin.getPreferenceStoreContributors();
		// Throws IllegalStateException when no contributor is registered, so every preference read
		// or write fails in that case.
		Preconditions.checkState(contributors != null && !contributors.isEmpty());
		return contributors;
	}
	
	public static Map<String, String> getVariables() {
		final Map<String, String> vars = new HashMap<String, String>();
		// date, timestamp and enterprise_project_name are not in the name list. Only the first two
		// are added, by addDefaults.
		for (String varName : getVarNames()) {
			final String varValue = getPreferenceValue(VAR_VALUE_PREFIX +
				varName);
			if (varValue != null) {
				vars.put(varName, varValue);
			}
		}
		addDefaults(vars);
		// Any listed name that is still unset after defaults is mapped to "", so callers never get
		// null for a listed name.
		for (String varName : getVarNames()) {
			if (vars.get(varName) == null) {
				vars.put(varName, "");
			}
		}
		return vars;
	}

	public static void storeVariables(Map<String, String> vars) {
		// The caller's map is copied, so the removals below do not change it. Project names are
		// per project and are never stored.
		vars = new HashMap<String, String>(vars);
		vars.remove(PROJECT_NAME_VAR);
		vars.remove(ENTERPRISE_PROJECT_NAME_VAR);
		// Values for every currently known name are reset first, so a name missing from the new
		// map loses its stored value. For example, storing {build_loc:"/b", foo:"x"} writes
		// VAR_NAMES "build_loc|foo" in hash order, plus VAR_VALUE.build_loc and VAR_VALUE.foo.
		for (String varName : getVarNames()) {
			removePreferenceValue(VAR_VALUE_PREFIX + varName);
		}
		setPreferenceValue(VAR_NAMES, StringUtils.join(vars.keySet(), "|"));
		for (Map.Entry<String, String> var : vars.entrySet()) {
			setPreferenceValue(VAR_VALUE_PREFIX + var.getKey(),
				StringUtils.defaultString(var.getValue()));
		}
	}

	public static String resolveVariables(String s, IWebProject webProject) {
		final Map<String, String> vars = getVariables();
		final IFile modelFile = MFPlugin.getDefault().getFile(webProject);
		// When the model has no backing file, the name is read from the model's projectName
		// attribute instead.
		String projectName = modelFile != null ? modelFile.getProject()
			.getName() : webProject.valueOf("@projectName") ;
		projectName = StringUtils.remove(projectName, " "); // remove all blank spaces
		vars.put(PROJECT_NAME_VAR, projectName);
		String enterpriseProjectName;
		enterpriseProjectName = webProject.valueOf("@currentEnterpriseProjectName");
		// With the ENTERPRISE_PROJECT debug option on, an enterprise-nature project must name
		// itself as its enterprise project. Otherwise checkState throws.
		if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled() && modelFile != null) {
			IProject project = modelFile.getProject();
			if (ProjectNatures.hasNature(project,
				"com.cyderex.ide.EnterpriseNature")) {
				Preconditions.checkState(project.getName().equals(enterpriseProjectName));
			}
		}
		enterpriseProjectName = StringUtils.remove(enterpriseProjectName, " "); // remove all blank spaces
		vars.put(ENTERPRISE_PROJECT_NAME_VAR, enterpriseProjectName);
		// StrSubstitutor replaces ${name} with the map value. For example,
		// "${deploy_loc}/${project_name}" for project "My App" becomes the deploy path followed by
		// "/MyApp". Unknown names are left as written.
		StrSubstitutor sub = new StrSubstitutor(vars);
		return sub.replace(s);
	}

	public static void addDefaults(Map<String, String> vars) {
		// Defaults are filled only where the current value is empty. Each entry is first set to ""
		// so it stays defined when the folder cannot be made.
		if (WRUIStartupPlugin.EDITION_ID != WRUIStartupPlugin.EditionId.BPM_Platform_Professional_Edition
			&& WRUIStartupPlugin.EDITION_ID != WRUIStartupPlugin.EditionId.BPM_Platform_Community_Edition) {
			if (StringUtils.isEmpty(vars.get(DEPLOY_LOC_VAR))) {
				vars.put(DEPLOY_LOC_VAR, "");
				final String deployDir = prepareDeployDir();
				if (deployDir != null) {
					vars.put(DEPLOY_LOC_VAR, deployDir);
				}
			}
			if (StringUtils.isEmpty(vars.get(MOBILEAPPS_LOC_VAR))) {
				vars.put(MOBILEAPPS_LOC_VAR, "");
				try {
					final File loc = getInstallDir();
					if (loc != null) {
						final File deployDir = new File(loc, "mobileapps");
						// mkdir creates only the last level, which is enough because getInstallDir
						// has already created the install directory. The exists check covers a
						// failed mkdir.
						deployDir.mkdir();
						if (deployDir.exists()) {
							vars.put(MOBILEAPPS_LOC_VAR,
								deployDir.getCanonicalPath());
						}
					}
				} catch (Throwable e) {
					Logs.logError(e, String.format("Error initializing %s variable",
						MOBILEAPPS_LOC_VAR), WRCorePlugin.getDefault().getBundle());
				}
			}
		}
		if (StringUtils.isEmpty(vars.get(BUILD_LOC_VAR))) {
			vars.put(BUILD_LOC_VAR, "");
			try {
				final File loc = getInstallDir();
				if (loc != null) {
					final File deployDir = new File(loc, "build");
					deployDir.mkdir();
					if (deployDir.exists()) {
						vars.put(BUILD_LOC_VAR, deployDir.getCanonicalPath());
					}
				}
			} catch (Throwable e) {
				Logs.logError(e, String.format("Error initializing %s variable",
					BUILD_LOC_VAR), WRCorePlugin.getDefault().getBundle());
			}
		}
		// Without local deploy support, webapps_loc is always replaced by the deploy folder when
		// that folder can be prepared, even if a value was already set.
		if (!ConfigurationOptionsHelper.supportLocalDeploy()) {
			final String deployDir = prepareDeployDir();
			if (deployDir != null) {
				vars.put(WEBAPPS_LOC_VAR, deployDir);
			}
		} else if (StringUtils.isEmpty(vars.get(WEBAPPS_LOC_VAR))) {
			vars.put(WEBAPPS_LOC_VAR, "");
			try {
				final File loc = getInstallDir();
				if (loc != null) {
					// The Tomcat webapps dir sits beside the CydeRex dir and is not created; the
					// value stays "" when it is absent.
					final File tomcatWebappsDir = new File(loc,
						"../Tomcat/webapps");
					if (tomcatWebappsDir.exists()) {
						vars.put(WEBAPPS_LOC_VAR,
							tomcatWebappsDir.getCanonicalPath());
					}
				}
			} catch (Throwable e) {
				Logs.logError(e, String.format("Error initializing %s variable",
					WEBAPPS_LOC_VAR), WRCorePlugin.getDefault().getBundle());
			}
		}
		if (StringUtils.isEmpty(vars.get(PROJECT_NAME_VAR))) {
			// project_name is never stored, so without a project this placeholder is what a
			// listing shows.
			vars.put(PROJECT_NAME_VAR, "*** Project specific ***");
		}
		// Both values use the same Date, so they agree. The date is 8 digits (yyyyMMdd) and the
		// timestamp is 14 (yyyyMMddHHmmss), both refreshed on every call.
		final Date d = new Date();
		synchronized (DATE_SDF) {
			vars.put(DATE_VAR, DATE_SDF.format(d));
		}
		synchronized (TIMESTAMP_SDF) {
			vars.put(TIMESTAMP_VAR, TIMESTAMP_SDF.format(d));
		}
	}

	/**
	 * Returns the canonical path of the "deploy" folder under the install directory, creating it
	 * if needed. Any failure, including a Throwable, yields null without logging.
	 */
	private static String prepareDeployDir() {
		try {
			final File loc = getInstallDir();
			if (loc == null) {
				return null;
			}
			final File deployDir = new File(loc, "deploy");
			deployDir.mkdir();
			if (!deployDir.exists()) {
				return null;
			}
			return deployDir.getCanonicalPath();
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Under a PDE launch the base is the parent of the workspace root; otherwise it is the Eclipse
	 * install location. "CydeRex" is appended unless the base already has that name
	 * (case-insensitive), and the directory is created if absent.
	 */
	public static File getInstallDir() throws Exception {
		File installDir = null;
		// The eclipse.pde.launch system property must equal "true" exactly for the workspace-based
		// location to apply.
		if ("true".equals(System.getProperty("eclipse.pde.launch"))) {
			installDir = Workspaces.getRoot().getLocation().toFile()
				.getParentFile();
		} else {
			installDir = new File(Platform.getInstallLocation().getURL()
				.getFile());
		}
		if (!installDir.getName().equalsIgnoreCase("CydeRex")) {
			installDir = new File(installDir, "CydeRex");
		}
		if (!installDir.exists()) {
			installDir.mkdirs();
		}
		return installDir;
	}
}
