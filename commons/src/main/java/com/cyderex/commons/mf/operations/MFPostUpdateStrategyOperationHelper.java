package com.cyderex.commons.mf.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Fixes of id reference attributes that post-update strategies share; each change is applied and
 * recorded (see {@link Operations}).
 */
public final class MFPostUpdateStrategyOperationHelper {

	private MFPostUpdateStrategyOperationHelper() {
	}

	/**
	 * Removes from an id list attribute the ids that are not of elements of the given qualified
	 * name.
	 *
	 * @return whether the attribute changed.
	 */
	public static boolean removeInvalidReferences(IMFElement elem, String attributeName, String qualifiedName,
			IMFRootElement rootElement, RedoUndoOperations operations) {
		String value = ((MFElement) elem).getAttribute(attributeName);
		if (value == null || value.trim().length() == 0) {
			return false;
		}
		StringBuilder kept = new StringBuilder();
		StringTokenizer tokenizer = new StringTokenizer(value);
		while (tokenizer.hasMoreTokens()) {
			String id = tokenizer.nextToken();
			IMFElement referenced = rootElement.getElementById(id);
			if (referenced != null && (qualifiedName == null || qualifiedName.equals(referenced.getQualifiedName()))) {
				if (kept.length() > 0) {
					kept.append(' ');
				}
				kept.append(id);
			}
		}
		String newValue = kept.length() > 0 ? kept.toString() : null;
		if (newValue != null && newValue.equals(value)) {
			return false;
		}
		return Operations.changeAttributeValue(elem, attributeName, newValue, operations, rootElement);
	}

	/**
	 * Removes from an id list attribute the ids that are not of the elements the supplier gives.
	 *
	 * @return whether the attribute changed.
	 */
	public static boolean removeInvalidReferences(IMFElement elem, String attributeName,
			com.google.common.base.Supplier<? extends Collection<? extends IMFElement>> validElements,
			IMFRootElement rootElement, RedoUndoOperations operations) {
		String value = ((MFElement) elem).getAttribute(attributeName);
		if (value == null || value.trim().length() == 0) {
			return false;
		}
		Set<String> validIds = new LinkedHashSet<String>();
		for (IMFElement valid : validElements.get()) {
			validIds.add(valid.valueOf("@id"));
		}
		StringBuilder kept = new StringBuilder();
		StringTokenizer tokenizer = new StringTokenizer(value);
		while (tokenizer.hasMoreTokens()) {
			String id = tokenizer.nextToken();
			if (validIds.contains(id) && rootElement.getElementById(id) != null) {
				if (kept.length() > 0) {
					kept.append(' ');
				}
				kept.append(id);
			}
		}
		String newValue = kept.length() > 0 ? kept.toString() : null;
		if (newValue != null && newValue.equals(value)) {
			return false;
		}
		return Operations.changeAttributeValue(elem, attributeName, newValue, operations, rootElement);
	}

	/**
	 * Clears a single id attribute whose element does not exist or is refused by the predicate.
	 *
	 * @return true if the reference is valid (nothing changed).
	 */
	public static boolean removeInvalidSingleReference(IMFElement elem, String attributeName, Predicate<IMFElement> validator,
			IMFRootElement rootElement, RedoUndoOperations operations) {
		String value = ((MFElement) elem).getAttribute(attributeName);
		if (value == null || value.length() == 0) {
			return true;
		}
		IMFElement referenced = rootElement.getElementById(value);
		if (referenced != null && (validator == null || validator.apply(referenced))) {
			return true;
		}
		Operations.changeAttributeValue(elem, attributeName, null, operations, rootElement);
		return false;
	}

	/**
	 * Makes an order attribute list exactly the ids of the given elements: the ids it already has
	 * keep their order, the others are appended.
	 *
	 * @return whether the attribute changed.
	 */
	public static boolean fixOrderProperty(IMFElement elem, Collection<? extends IMFElement> orderedElements, String attributeName,
			IMFRootElement rootElement, RedoUndoOperations operations) {
		Set<String> ids = new LinkedHashSet<String>();
		for (IMFElement e : orderedElements) {
			String id = e.valueOf("@id");
			if (id.length() > 0) {
				ids.add(id);
			}
		}
		String value = ((MFElement) elem).getAttribute(attributeName);
		List<String> order = new ArrayList<String>();
		if (value != null) {
			StringTokenizer tokenizer = new StringTokenizer(value);
			while (tokenizer.hasMoreTokens()) {
				String id = tokenizer.nextToken();
				if (ids.contains(id) && !order.contains(id)) {
					order.add(id);
				}
			}
		}
		for (String id : ids) {
			if (!order.contains(id)) {
				order.add(id);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String id : order) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(id);
		}
		String newValue = sb.length() > 0 ? sb.toString() : null;
		return Operations.changeAttributeValue(elem, attributeName, newValue, operations, rootElement);
	}
}
