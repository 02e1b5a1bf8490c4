package com.cyderex.commons.mf.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;

/**
 * Matches one kind of model element against a search. By default:
 * <ul>
 * <li>IDENTIFIER: DECLARATIONS matches the id, REFERENCES the other attributes (each value split in
 * tokens at blanks and commas, every token matched), ALL both;</li>
 * <li>NAME: the name, then the other attributes, then the text;</li>
 * <li>ALL: as IDENTIFIER, then as NAME.</li>
 * </ul>
 * A value matches a pattern when equal to it (exact match) or containing it; without case
 * sensitivity case is ignored; '*' and '?' in a pattern are wildcards. With final ids, the final part
 * of a value is matched as well.
 */
public abstract class AbstractElementProcessor<E extends IMFElement> {

	/** The hit for the element, or null when it does not match. */
	public ISearchResultElement getResultElement(IFile file, E elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer,
			ISearchProcessingContext searchProcessingContext) {
		boolean found;
		switch (data.getSearchFor()) {
		case IDENTIFIER:
			found = getResultElementByIdentifier(file, elem, data, searchResultElementsContainer, searchProcessingContext);
			break;
		case NAME:
			found = getResultElementByName(file, elem, data, searchResultElementsContainer, searchProcessingContext);
			break;
		default:
			found = getResultElementByIdentifier(file, elem, data, searchResultElementsContainer, searchProcessingContext)
					|| getResultElementByName(file, elem, data, searchResultElementsContainer, searchProcessingContext);
			break;
		}
		return found ? createMFSearchResultElement(file, elem, searchResultElementsContainer) : null;
	}

	/** The children searched after the element: its child elements, then the custom ones. */
	@SuppressWarnings("unchecked")
	public List<E> getChildren(E elem) {
		List<E> list = new ArrayList<E>();
		if (elem == null) {
			return list;
		}
		List<IMFElement> children = elem.getChildren();
		if (children != null) {
			for (IMFElement child : children) {
				list.add((E) child);
			}
		}
		fillCustomChildren(list, elem);
		return list;
	}

	/** Adds children that are not child elements (e.g. connections); nothing by default. */
	protected void fillCustomChildren(List<E> list, E elem) {
	}

	protected abstract AbstractMFSearchResultElement createMFSearchResultElement(IFile file, E elem, SearchResultElementsContainer searchResultElementsContainer);

	/** Identifier search: the id for declarations, the other attributes for references. */
	protected boolean getResultElementByIdentifier(IFile file, IMFElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer,
			ISearchProcessingContext searchProcessingContext) {
		SearchPatternData.LimitTo limitTo = data.getLimitTo();
		if (limitTo == SearchPatternData.LimitTo.DECLARATIONS || limitTo == SearchPatternData.LimitTo.ALL) {
			if (searchIntoValue(elem.valueOf("@id"), data, searchResultElementsContainer, searchProcessingContext)) {
				return true;
			}
		}
		if (limitTo == SearchPatternData.LimitTo.REFERENCES || limitTo == SearchPatternData.LimitTo.ALL) {
			for (IClipboardAttributeDescriptor descr : getAttributeDescriptors(elem)) {
				if ("id".equals(descr.getAttributeName())) {
					continue;
				}
				if (searchAttribute(elem, descr, data, searchResultElementsContainer, searchProcessingContext)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Name search: the name, then the other attributes, then the text. */
	protected boolean getResultElementByName(IFile file, IMFElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer,
			ISearchProcessingContext searchProcessingContext) {
		if (searchIntoValue(elem.valueOf("@name"), data, searchResultElementsContainer, searchProcessingContext)) {
			return true;
		}
		for (IClipboardAttributeDescriptor descr : getAttributeDescriptors(elem)) {
			String name = descr.getAttributeName();
			if ("id".equals(name) || "name".equals(name) || descr.isIdRefsType() || !descr.canUsedByExtraSearch()) {
				continue;
			}
			if (searchAttribute(elem, descr, data, searchResultElementsContainer, searchProcessingContext)) {
				return true;
			}
		}
		return searchText(elem, data, searchProcessingContext);
	}

	/** The attributes of the element as its clipboard handler describes them (empty without one). */
	protected List<IClipboardAttributeDescriptor> getAttributeDescriptors(IMFElement elem) {
		IMFClipboardHandler handler = elem != null ? elem.getClipboardHandler() : null;
		List<IClipboardAttributeDescriptor> descrs = handler != null ? handler.getAttributesToCopy() : null;
		return descrs != null ? descrs : Collections.<IClipboardAttributeDescriptor>emptyList();
	}

	/**
	 * Matches one attribute: in identifier searches every token of the value (split at blanks and
	 * commas), otherwise the whole value.
	 */
	protected boolean searchAttribute(IMFElement elem, IClipboardAttributeDescriptor attrDescr, SearchPatternData data,
			SearchResultElementsContainer searchResultElementsContainer, ISearchProcessingContext searchProcessingContext) {
		String value = elem.valueOf("@" + attrDescr.getAttributeName());
		if (value == null || value.isEmpty()) {
			return false;
		}
		if (data.getSearchFor() == SearchPatternData.SearchFor.IDENTIFIER) {
			return searchAttributes(value, data, " ,", searchProcessingContext);
		}
		return searchIntoValue(value, data, searchResultElementsContainer, searchProcessingContext);
	}

	/** Whether a token of the value, split at any of the separator characters, matches a pattern. */
	protected boolean searchAttributes(String value, SearchPatternData data, String separatorChars, ISearchProcessingContext searchProcessingContext) {
		if (value == null || value.isEmpty()) {
			return false;
		}
		for (String token : StringUtils.split(value, separatorChars)) {
			if (searchIntoValue(token, data, null, searchProcessingContext)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the value matches a pattern of the search. */
	protected boolean searchIntoValue(String value, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer,
			ISearchProcessingContext searchProcessingContext) {
		if (value == null || value.isEmpty()) {
			return false;
		}
		String finalValue = data.useFinalId() ? MFElementHelper.getFinalId(value) : null;
		for (String pattern : searchProcessingContext.getPatterns(data)) {
			if (matches(value, pattern, data.isExactMatch(), data.isCaseSensitive())
					|| (finalValue != null && !finalValue.equals(value) && matches(finalValue, pattern, data.isExactMatch(), data.isCaseSensitive()))) {
				return true;
			}
		}
		return false;
	}

	/** Whether a text contains a pattern (as a whole word with exact match). */
	protected boolean searchText(String text, SearchPatternData data, ISearchProcessingContext searchProcessingContext) {
		if (text == null || text.isEmpty()) {
			return false;
		}
		for (String pattern : searchProcessingContext.getPatterns(data)) {
			if (pattern == null || pattern.isEmpty()) {
				continue;
			}
			if (data.isExactMatch()) {
				int flags = data.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
				if (Pattern.compile("(?<![\\w])" + Pattern.quote(pattern) + "(?![\\w])", flags).matcher(text).find()) {
					return true;
				}
			} else if (matches(text, pattern, false, data.isCaseSensitive())) {
				return true;
			}
		}
		return false;
	}

	/** Whether the element's text contains a pattern. */
	protected boolean searchText(IMFElement elem, SearchPatternData data, ISearchProcessingContext searchProcessingContext) {
		return elem != null && searchText(elem.getText(), data, searchProcessingContext);
	}

	/** Value against pattern: equality or containment, case ignored unless caseSensitive, '*'/'?' wildcards. */
	public static boolean matches(String value, String pattern, boolean exactMatch, boolean caseSensitive) {
		if (value == null || pattern == null || pattern.isEmpty()) {
			return false;
		}
		if (pattern.indexOf('*') >= 0 || pattern.indexOf('?') >= 0) {
			StringBuilder regex = new StringBuilder();
			for (char c : pattern.toCharArray()) {
				if (c == '*') {
					regex.append(".*");
				} else if (c == '?') {
					regex.append('.');
				} else {
					regex.append(Pattern.quote(String.valueOf(c)));
				}
			}
			String r = exactMatch ? regex.toString() : ".*" + regex + ".*";
			int flags = Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			return Pattern.compile(r, flags).matcher(value).matches();
		}
		if (exactMatch) {
			return caseSensitive ? value.equals(pattern) : value.equalsIgnoreCase(pattern);
		}
		if (caseSensitive) {
			return value.contains(pattern);
		}
		return value.toLowerCase(Locale.ROOT).contains(pattern.toLowerCase(Locale.ROOT));
	}
}
