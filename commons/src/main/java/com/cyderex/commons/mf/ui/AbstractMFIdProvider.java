package com.cyderex.commons.mf.ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;

/**
 * Id provider of a model: a new element gets the first id "prefix + index" (index from 1) that no
 * element of the model, and no reserved id, ends with. The prefix of each public type comes from the
 * subclass.
 */
public abstract class AbstractMFIdProvider implements IMFIdProvider {

	private IMFRootElement rootElement;

	private IProject project;

	/** Binds the provider to its model and project (once). */
	public final void init(IMFRootElement rootElement, IProject project) {
		this.rootElement = rootElement;
		this.project = project;
		handleInitializing(rootElement, project);
	}

	protected abstract void handleInitializing(IMFRootElement rootElement, IProject project);

	/** Every id prefix in use by the elements of the model. */
	protected abstract Set<String> computeAllCurrentIdPrefixSet();

	public abstract String getIdPrefixFor(Class<? extends IMFElement> publicType);

	public IMFRootElement getRootElement() {
		return rootElement;
	}

	/** Same as {@link #getRootElement()}. */
	protected IMFRootElement getRootElem() {
		return rootElement;
	}

	public IProject getProject() {
		return project;
	}

	public FirstFreeId getFirstFreeId(String parentId, Class<? extends IMFElement> publicType,
			Set<String> reservedIds, boolean fullId) {
		return getFirstFreeId(parentId, getIdPrefixFor(publicType), reservedIds, fullId);
	}

	public FirstFreeId getFirstFreeId(String parentId, String idPrefix, Set<String> reservedIds, boolean fullId) {
		String prefix = idPrefix == null ? "" : idPrefix;
		String parent = parentId == null || parentId.length() == 0 ? "" : parentId + MFElementHelper.ID_SEPARATOR;
		// the part after the last '#' is unique across the model, as the code reading final ids takes it (the import
		// of project fragments, the duplicated final ids check and its fix, the run-time ids): a reserved id reserves
		// its final id, and an index another parent's element ends with is used
		Set<String> reservedFinalIds = new HashSet<String>();
		if (reservedIds != null) {
			for (String reservedId : reservedIds) {
				reservedFinalIds.add(MFElementHelper.getFinalId(reservedId));
			}
		}
		for (int index = 1;; index++) {
			String localId = prefix + index;
			String full = parent + localId;
			boolean used = rootElement != null
					&& (!rootElement.getElementsById(full).isEmpty() || !rootElement.getIdsByFinalId(localId).isEmpty());
			boolean reserved = reservedFinalIds.contains(localId);
			if (!used && !reserved) {
				// the full id whatever the flag: the callers that pass false take it as such (EditSlotsHelper reserves
				// its part after the last '#' too) and give it to the new element
				return new FirstFreeId(full, index);
			}
		}
	}

	public void reinit() {
	}

	/**
	 * Detaches the provider from model changes before its model is dropped (after a save of a
	 * model made only for an operation). The provider registers no listener of its own; a subclass
	 * that does removes it here.
	 */
	public void removeListeners() {
	}

	public void dispose() {
		rootElement = null;
		project = null;
	}

	/**
	 * Suffixes (prefix + one letter, then two letters) that no value of the properties uses yet;
	 * never empty.
	 */
	public static List<String> getFreeSuffixes(Map<?, ?> properties, String prefix) {
		List<String> free = new ArrayList<String>();
		for (char c = 'a'; c <= 'z'; c++) {
			String candidate = prefix + c;
			if (!properties.containsValue(candidate)) {
				free.add(candidate);
			}
		}
		for (char c1 = 'a'; free.isEmpty() && c1 <= 'z'; c1++) {
			for (char c2 = 'a'; c2 <= 'z'; c2++) {
				String candidate = prefix + c1 + c2;
				if (!properties.containsValue(candidate)) {
					free.add(candidate);
				}
			}
		}
		return free;
	}
}
