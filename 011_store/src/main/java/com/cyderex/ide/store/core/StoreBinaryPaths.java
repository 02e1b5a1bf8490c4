package com.cyderex.ide.store.core;

import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.base.zip.ZipFileEntry;
import com.cyderex.commons.base.zip.ZipResource;
import com.cyderex.commons.base.zip.ZipResourceEntry;
import com.cyderex.ide.store.core.model.IItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility class that provides a number of helpful methods to retrieve various data from paths within resource entries included in store binaries.
 * 
 */
public final class StoreBinaryPaths {

	/**
	 * Only a file exactly two levels deep matches. For example, "Components/Grid/Component.xml"
	 * yields "Grid".
	 */
	private static final Pattern GENERIC_COMPONENT_NAME_PATTERN = Pattern.compile("^Components/([^/]+)/Component\\.xml$");
	private static final Pattern GENERIC_VALIDATION_RULE_NAME_PATTERN = Pattern.compile("^ValidationRules/([^/]+)/ValidationRule\\.xml$");
	private static final Pattern GENERIC_TEMPLATE_PATH_PATTERN = Pattern.compile("^(.+)([^/]+)\\.(template|login\\.page|error\\.page)$");
	private static final Pattern GENERIC_STYLE_PROJECT_PATTERN = Pattern.compile("^([^/]+)/Layout\\.xml$");
	/**
	 * Group 1 is the root folder. For example, "Shop/Model.wr" yields "Shop"; a nested
	 * "a/Shop/Model.wr" does not match.
	 */
	private static final Pattern IFML_PROJECT_PATTERN = Pattern.compile("^([^/]+)/Model\\.wr$");
	/**
	 * For example, "Shop/Processes/Order.bpm" yields "Shop".
	 */
	private static final Pattern BPM_PROJECT_PATTERN = Pattern.compile("^([^/]+)/Processes/[^/]+\\.bpm$");

	/**
	 * Finds the identifying path of a resource of the given type within a zip resource.
	 * 
	 * @param zipRes           the zip resource
	 * @param resType          the resource type
	 * @return the matching path or name
	 * @throws StoreException if the zip resource does not include a valid path for the given resource type
	 */
	public static String findUniquePath(ZipResource zipRes, IItem.ResourceType resType) throws StoreException {
		// "binary" is only used to word the error messages.
		return findUniquePath(zipRes, resType, "binary");
	}

	/**
	 * Finds the identifying path of a resource of the given type within a zip resource.
	 * 
	 * @param zipRes           the zip resource
	 * @param resType          the resource type
	 * @param fileLabel        the label of the zip file
	 * @return the matching path or name
	 * @throws StoreException if the zip resource does not include a valid path for the given resource type
	 */
	public static String findUniquePath(ZipResource zipRes, IItem.ResourceType resType, String fileLabel) throws StoreException {
		String name = null;
		switch (resType) {
			case WEB_PROJECT:
			case MOBILE_PROJECT: {
				name = findMatchingPath(zipRes, IFML_PROJECT_PATTERN, 1);
				if (name == null) {
					throw new StoreException(String.format("Unable to identify an IFML project in the %s: could not find a root folder including a file 'Model.wr'", fileLabel));
				}
				return name;
			}
			case BPM_PROJECT: {
				name = findMatchingPath(zipRes, BPM_PROJECT_PATTERN, 1);
				if (name == null) {
					throw new StoreException(String.format("Unable to identify a BPM project in the %s: could not find a 'Processes' folder including one or more '*.bpm' files", fileLabel));
				}
				return name;
			}
			case STYLE_PROJECT:
			case MOBILE_STYLE_PROJECT: {
				name = findMatchingPath(zipRes, GENERIC_STYLE_PROJECT_PATTERN, 1);
				if (name == null) {
					throw new StoreException(String.format("Unable to identify a style in the %s: could not find a root folder including a file 'Layout.xml'", fileLabel));
				}
				return name;
			}
			case TEMPLATE:
			case MOBILE_TEMPLATE: {
				// Group 0 returns the whole entry path, not a captured name.
				name = findMatchingPath(zipRes, GENERIC_TEMPLATE_PATH_PATTERN, 0);
				if (name == null) {
					throw new StoreException(String.format("Unable to identify a template in the %s: could not find a file with extension '.template'", fileLabel));
				}
				return name;
			}
			case COMPONENT:
			case MOBILE_COMPONENT: {
				name = findMatchingPath(zipRes, GENERIC_COMPONENT_NAME_PATTERN, 1);
				if (name == null) {
					throw new StoreException(String.format("Unable to identify a component in the %s: could not find a file with path 'Components/<ComponentName>/Component.xml'", fileLabel));
				}
				return name;
			}
			case VALIDATION_RULE:
			case MOBILE_VALIDATION_RULE: {
				name = findMatchingPath(zipRes, GENERIC_VALIDATION_RULE_NAME_PATTERN, 1);
				if (name == null) {
					throw new StoreException(String.format("Unable to identify a validation rule in the %s: could not find a file with path 'ValidationRules/<ValidationRuleName>/ValidationRule.xml'", fileLabel));
				}
				return name;
			}
			// Any other resource type has no identifying path and always fails.
			default:
				throw new StoreException(String.format("Invalid item type: %s", Enums2.toString(resType, WordFormat.UNCAPITALIZED_WORDS)));
		}
	}

	/**
	 * Only file entries are tested, and the first match in descendant order wins, so later matches
	 * are ignored. Returns null when no entry matches.
	 */
	private static String findMatchingPath(ZipResource zipRes, Pattern pattern, int groupIndex) {
		for (ZipResourceEntry entry : zipRes.getDescendants()) {
			if (entry instanceof ZipFileEntry) {
				Matcher matcher = pattern.matcher(entry.getPath());
				if (matcher.matches()) {
					return matcher.group(groupIndex);
				}
			}
		}
		return null;
	}
}
