/*
 * Checks that the id attributes in a tree of model elements follow the parent/child id rules, and
 * records each problem in a CheckInfo instead of stopping at the first one; it also builds the
 * checker contributions declared through an extension point. checkSyntaxId starts a depth-first
 * walk that keeps one set of ids belonging to unknown or invalid elements. An element is judged by
 * its type lookup, or by assertValidId against the id it is expected to extend, which
 * getExpectedParentId works out. Children of an element found invalid are not visited, and any
 * later element whose expected parent id is in the set is marked invalid without its own rules
 * being checked.
 */
package com.cyderex.ide.model;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.contributors.IMultiFileProjectChecker;
import com.cyderex.model.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class MultiFileProjectChecker {

	/**
	 * Creates one new instance from the "class" attribute of each contribution named
	 * MultiFileProjectChecker under the contributor id. A contribution that fails to instantiate
	 * is logged and skipped, so the list can be shorter than the extension list, or empty.
	 */
	public static final List<IMultiFileProjectChecker> getMultiFileProjectChecker() {
		final String contributorId = "com.cyderex.ide.core.multifileContributors"; //$NON-NLS-1$
		final List<IMultiFileProjectChecker> contributors = new ArrayList<IMultiFileProjectChecker>();
		final List<IConfigurationElement> extensions = MFPlugin.getMFContributorsByName(contributorId, "MultiFileProjectChecker"); //$NON-NLS-1$
		for (IConfigurationElement extension : extensions) {
			try {
				final IMultiFileProjectChecker contributor = (IMultiFileProjectChecker) extension.createExecutableExtension("class"); //$NON-NLS-1$
				contributors.add(contributor);
			} catch (CoreException e) {
				Logs.logError(e, "Unable to instantiate the extension " + extension, MFPlugin.getDefault().getBundle()); //$NON-NLS-1$
			}
		}
		return contributors;
	}

	/**
	 * Turns the exception from assertValidId into a false result and, when msg is not null,
	 * appends the exception's message to it. For example, id "a" with a blank expected parent id
	 * returns true because it contains no '#'.
	 */
	public static final IdValidator DEFAULT_ID_VALIDATOR = new IdValidator() {

		@Override
		public boolean hasValidId(IMFElement input, String expectedParentId, StringBuffer msg) {
			try {
				assertValidId(input.valueOf("@id"), expectedParentId); //$NON-NLS-1$
				return true;
			} catch (Exception e) {
				if (msg != null) {
					msg.append(e.getLocalizedMessage());
				}
				return false;
			}
		}
	};

	/**
	 * Reports whether the element's id fits the expected parent id; msg is an optional buffer that
	 * receives the reason for a failure.
	 */
	public interface IdValidator {

		public boolean hasValidId(IMFElement input, String expectedParentId, StringBuffer msg);
	}

	private static final String STARS_DEBUG_LINE = StringUtils.repeat("*", 120); //$NON-NLS-1$

	// check the id of the element (including supported children)
	public static CheckInfo checkSyntaxId(IMFElement input, ComponentsProjectType componentsProjectType) {
		// Returns null rather than an empty CheckInfo for other element types, so callers must
		// test for null before reading the result.
		if (!(input instanceof IWebMLElement)) {
			return null;
		}
		final IWebMLElement webMLInput = (IWebMLElement) input;

		System.currentTimeMillis();

		// check id recursively
		return assertValidIds(webMLInput, componentsProjectType);
	}

	/**
	 * A new set for each call keeps ids marked unknown in one check from affecting the next.
	 */
	private static CheckInfo assertValidIds(IMFElement input, ComponentsProjectType componentsProjectType) {
		final CheckInfo checkInfo = new CheckInfo();
		assertValidIds(input, new HashSet<String>(), checkInfo, componentsProjectType);
		return checkInfo;
	}

	// idsOfUnknownElements: ids of element without a valid id syntax or of unknown type
	private static void assertValidIds(IMFElement input, final Set<String> idsOfUnknownElements, final CheckInfo checkInfo,
			ComponentsProjectType componentsProjectType) {
		// An element with a null or empty id is neither checked nor added to the set, but its
		// children are still visited.
		final String id = input.valueOf("@id"); //$NON-NLS-1$
		boolean notValidElement = false;
		if (!Strings.isNullOrEmpty(id)) {

			// valid ids have elements with known type (Components)
			if (input instanceof IPluginComponent && UnitHelper.getTopPluginType(input, componentsProjectType) == null) {
				checkInfo.registerUnknownUnit(input);
				idsOfUnknownElements.add(id);
				notValidElement = true;

			} else if (input instanceof ISubUnit && UnitHelper.getSubComponentType((ISubUnit) input, componentsProjectType) == null || input instanceof IUnitSubElement) {
				checkInfo.registerUnknownSubUnit(input);
				idsOfUnknownElements.add(id);
				notValidElement = true;

			} else { // valid ids have valid syntax

				// if the expected parent of the current element id is in list of unknown elements then the child ids are invalid (not further check)
				final String expectedParentId = getExpectedParentId(input);
				// Children of an invalid element are never visited, so this test catches elements
				// whose expected parent id, for example an ownerProjectId, names an element that
				// was marked earlier in the walk.
				if (!idsOfUnknownElements.contains(expectedParentId)) {
					try {
						assertValidId(id, expectedParentId);
					} catch (Exception e) {
						// invalid ids
						checkInfo.registerInvalidId(input, e.getLocalizedMessage());
						idsOfUnknownElements.add(id);
						notValidElement = true;
					}
				} else {
					idsOfUnknownElements.add(id);
					notValidElement = true;
				}
			}

			// This runs before the early return, so a parameter flow's "to" reference is checked
			// even when its own id was just found invalid.
			if (input instanceof IParameterFlow) {
				final String sourceId = input.valueOf("@to");
				if (StringUtils.isBlank(sourceId)) {
					checkInfo.registerOtherError(input, "Missing target for :" + id);
				} else {
					IMFElement target = input.getElementById(sourceId);
					if (target == null) {
						checkInfo.registerOtherError(input, "Unknown target to='" + sourceId + "' for :" + id);
					}
				}
			}

			// element without a valid id syntax or of unknown type: children are not checked
			if (notValidElement) {
				// Skips the whole subtree, so a single error is reported once rather than again
				// for each descendant id.
				return;
			}
		}

		// check ID of all the children
		final List<IMFElement> elements = input.selectElements("*"); //$NON-NLS-1$
		for (IMFElement element : elements) {
			assertValidIds(element, idsOfUnknownElements, checkInfo, componentsProjectType);
		}
	}

	/**
	 * Blank ids and the ids listed as unchangeable always pass. Otherwise the id must be the
	 * expected parent id plus the separator plus a local id that does not contain the separator.
	 * With expected parent "p", the id "p" + separator + "x" passes, an id that does not start
	 * with "p" + separator fails the prefix test, and "p" + separator + "x" + separator + "y"
	 * fails the local id test.
	 */
	private static void assertValidId(String id, String expectedParentId) {
		if (StringUtils.isBlank(id) || WebMLElementHelper.getUnchangeableIds().contains(id)) {
			return;
		}

		// When no expected parent id can be found, the element is treated as a root, and the only
		// rule is that its id has no '#'.
		if (StringUtils.isBlank(expectedParentId)) {
			// is root id: should not contain '#'
			final int indexOf = id.indexOf('#');
			if (indexOf >= 0) {
				throw new RuntimeException("Id '" + id + "' cannot contain '" + '#' + "' char");
			}
			return;
		}

		final String start = expectedParentId + Constants.ID_SEPARATOR_PATH;
		if (!id.startsWith(start)) {
			throw new RuntimeException("Id '" + id + "' does not start with '" + start + "'");
		}
		final String localId = id.substring(start.length());
		if (localId.indexOf(Constants.ID_SEPARATOR_PATH) >= 0) {
			throw new RuntimeException("Invalid local id '" + localId + "' from '" + id + "' extracting '" + expectedParentId + "'");
		}
	}

	/**
	 * DTO structure for result of {@link MultiFileProjectChecker#checkSyntaxId(IMFElement, ComponentsProjectType)} that stores
	 * the problems encountered during the check.
	 */
	public static final class CheckInfo {

		/**
		 * Returns true only when all four problem collections are empty; printOutResult and
		 * getDetails both check this first.
		 */
		public boolean isEmpty() {
			if (unknownUnits.isEmpty() && unknownSubUnits.isEmpty() && invalidIds.isEmpty() && otherErrors.isEmpty()) {
				return true;
			}
			return false;
		}

		public void printOutResult() {
			if (isEmpty()) {
				return;
			}

			// Frame 0 of a freshly created exception is printOutResult itself, so this prints
			// where the report comes from as a header line.
			System.err.println(new Exception().getStackTrace()[0]);
			if (!unknownUnits.isEmpty()) {
				System.err.println("Unknown components: " + StringUtils.join(getUnknownUnitsNamePath(), ", ")); //$NON-NLS-1$
			}
			if (!unknownSubUnits.isEmpty()) {
				System.err.println("Unknown sub-components: " + StringUtils.join(getUnknownSubUnitsNamePath(), ", ")); //$NON-NLS-1$
			}
			if (!invalidIds.isEmpty()) {
				System.err.println("Invalid ids: " + StringUtils.join(getInvalidIdMsgs(), ", ")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (!otherErrors.isEmpty()) {
				System.err.println("Other errors: " + StringUtils.join(getOtherErrorMsgs(), ", "));//$NON-NLS-1$//$NON-NLS-2$
			}
		}

		/**
		 * Elements are held in a set, so registering the same element twice keeps one entry.
		 */
		private final Set<IMFElement> unknownUnits = new HashSet<IMFElement>();

		public Set<IMFElement> getUnknownUnits() {
			return Collections.unmodifiableSet(unknownUnits);
		}

		public void registerUnknownUnit(IMFElement unit) {
			if (unit != null) {
				unknownUnits.add(unit);
			}
		}

		/**
		 * Different elements can share a name path; each path is listed once, and the list is
		 * sorted.
		 */
		public List<String> getUnknownUnitsNamePath() {
			List<String> res = new ArrayList<String>();
			for (IMFElement unit : unknownUnits) {
				final String name = UnitHelper.getNamePath(unit);
				if (!res.contains(name)) {
					res.add(name);
				}
			}
			Collections.sort(res);
			return res;
		}

		private final Set<IMFElement> unknownSubUnits = new HashSet<IMFElement>();

		public Set<IMFElement> getUnknownSubUnits() {
			return Collections.unmodifiableSet(unknownSubUnits);
		}

		public void registerUnknownSubUnit(IMFElement unit) {
			if (unit != null) {
				unknownSubUnits.add(unit);
			}
		}

		public List<String> getUnknownSubUnitsNamePath() {
			List<String> res = new ArrayList<String>();
			for (IMFElement unit : unknownSubUnits) {
				res.add(UnitHelper.getNamePath(unit));
			}
			// Removing duplicates through a HashSet and then sorting gives the same kind of result
			// as the contains check in getUnknownUnitsNamePath.
			res = new ArrayList<String>(new HashSet<String>(res));// remove duplicates
			Collections.sort(res);
			return res;
		}

		/**
		 * Each element keeps one message, so registering it again replaces the earlier message;
		 * the tag set holds the qualified tag name of every element registered here.
		 */
		private final Map<IMFElement, String> invalidIds = new HashMap<IMFElement, String>();
		private final Set<String> invalidElementsTag = new HashSet<String>();

		/**
		 * Registers an invalid element together with the message of the rule it failed.
		 */
		public void registerInvalidId(IMFElement element, String msg) {
			if (element != null) {
				// A null message is stored as "", so the joined output never contains the word
				// "null".
				msg = StringUtils.defaultString(msg);

				invalidIds.put(element, msg);
				invalidElementsTag.add(element.getQName().getQualifiedName());
			}
		}

		public List<String> getInvalidElementsTag() {
			List<String> res = new ArrayList<String>(invalidElementsTag);
			Collections.sort(res);
			return res;
		}

		public Set<IMFElement> getInvalidElements() {
			return Collections.unmodifiableSet(invalidIds.keySet());
		}

		public List<String> getInvalidIdMsgs() {
			// Identical messages from different elements appear once, and the list is in sorted
			// order.
			List<String> res = new ArrayList<String>(new HashSet<String>(invalidIds.values()));
			Collections.sort(res);
			return res;
		}

		/**
		 * Each non-empty category gets a header line followed by its entries, each on a new
		 * indented line; "No Details" is returned when nothing was registered.
		 */
		public String getDetails() {
			StringBuffer sb = new StringBuffer();
			if (!isEmpty()) {
				final String spacer = "\n    ";
				if (!unknownUnits.isEmpty()) {
					sb.append("Unknown components:" + spacer + StringUtils.join(getUnknownUnitsNamePath(), spacer) + "\n");
				}
				if (!unknownSubUnits.isEmpty()) {
					sb.append("Unknown sub-components:" + spacer + StringUtils.join(getUnknownSubUnitsNamePath(), spacer) + "\n");
				}
				if (!invalidIds.isEmpty()) {
					sb.append("Invalid ids:" + spacer + StringUtils.join(getInvalidIdMsgs(), spacer) + "\n");
				}
				if (!otherErrors.isEmpty()) {
					sb.append("Other errors:" + spacer + StringUtils.join(getOtherErrorMsgs(), spacer) + "\n");
				}
			} else {
				sb.append("No Details");
			}
			return sb.toString();
		}

		/**
		 * Holds one message per element, so a second error on the same element replaces the first
		 * one.
		 */
		private final Map<IMFElement, String> otherErrors = new HashMap<IMFElement, String>();

		public void registerOtherError(IMFElement element, String msg) {
			if (element != null) {
				msg = StringUtils.defaultString(msg);
				otherErrors.put(element, msg);
			}
		}

		public List<String> getOtherErrorMsgs() {
			List<String> res = new ArrayList<String>(new HashSet<String>(otherErrors.values()));
			Collections.sort(res);
			return res;
		}
	}

	/**
	 * Looks for the first of: the element's own ownerProjectId, or its parent's id. If neither is
	 * set, it repeats from the parent, which checks the parent's ownerProjectId and then the
	 * grandparent's id. For example, under a parent with no id whose own parent has id "g", the
	 * result is "g"; it is null when no ancestor has either value.
	 */
	private static String getExpectedParentId(IMFElement element) {
		if (element == null) {
			return null;
		}

		// get ownerProjectId of the element
		final String ownerProjectId = element.valueOf("@ownerProjectId"); //$NON-NLS-1$
		if (!StringUtils.isEmpty(ownerProjectId)) {
			return ownerProjectId;
		}

		// not a root element: get parent id
		final IMFElement parent = element.getParentElement();
		if (parent != null) {
			final String id = parent.valueOf("@id"); //$NON-NLS-1$
			if (!StringUtils.isEmpty(id)) {
				return id;
			}
		}

		// get recursively getExpectedParentId
		return getExpectedParentId(parent);
	}
}
