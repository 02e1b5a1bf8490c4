package com.cyderex.commons.eclipse.core.debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.google.common.base.Preconditions;

/** Reads and writes launch attributes under the keys of their providers. */
public final class LaunchConfigurations {

	private LaunchConfigurations() {
	}

	/** The key part of an attribute constant: its name in lower camel case, e.g. OUTPUT_PATH gives "outputPath". */
	public static String getDefaultKey(Enum<?> attribute) {
		return Enums2.toString(attribute, WordFormat.LOWER_CAMEL);
	}

	/** The attribute's text, "" when it is not set. */
	public static String getString(ILaunchAttributeProvider attribute, ILaunchConfiguration configuration) throws CoreException {
		return configuration.getAttribute(attribute.getKey(), "");
	}

	/** The attribute's flag, false when it is not set. */
	public static boolean getBoolean(ILaunchAttributeProvider attribute, ILaunchConfiguration configuration) throws CoreException {
		return configuration.getAttribute(attribute.getKey(), false);
	}

	/** Sets the attribute to the value: a String, Boolean, Integer, List, Set or Map of strings, or null to remove it. */
	@SuppressWarnings("unchecked")
	public static void set(ILaunchAttributeProvider attribute, Object value, ILaunchConfigurationWorkingCopy configuration) {
		Preconditions.checkNotNull(attribute, "No launch attribute");
		String key = attribute.getKey();
		if (value == null) {
			configuration.removeAttribute(key);
		} else if (value instanceof Boolean) {
			configuration.setAttribute(key, ((Boolean) value).booleanValue());
		} else if (value instanceof Integer) {
			configuration.setAttribute(key, ((Integer) value).intValue());
		} else if (value instanceof List) {
			configuration.setAttribute(key, (List<String>) value);
		} else if (value instanceof Set) {
			configuration.setAttribute(key, (Set<String>) value);
		} else if (value instanceof Map) {
			configuration.setAttribute(key, (Map<String, String>) value);
		} else {
			configuration.setAttribute(key, value.toString());
		}
	}

	/** The names of the configuration's attributes that match the regular expression, sorted. */
	public static List<String> findAttributeNames(String regex, ILaunchConfiguration configuration) throws CoreException {
		Pattern pattern = Pattern.compile(regex);
		List<String> names = new ArrayList<String>();
		for (Object name : configuration.getAttributes().keySet()) {
			if (pattern.matcher(name.toString()).matches()) {
				names.add(name.toString());
			}
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * Stores the configuration in the folder, creating the folder when missing; false when that
	 * fails.
	 */
	public static boolean setFolder(ILaunchConfigurationWorkingCopy configuration, IFolder folder) {
		try {
			if (!folder.getProject().isAccessible()) {
				return false;
			}
			if (!folder.exists()) {
				Workspaces.createOrRefresh(folder, null);
			}
			configuration.setContainer(folder);
			return true;
		} catch (CoreException e) {
			return false;
		}
	}
}
