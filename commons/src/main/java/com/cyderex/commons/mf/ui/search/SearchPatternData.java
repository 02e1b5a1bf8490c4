package com.cyderex.commons.mf.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * What a model search looks for: the pattern (several ids may be joined by '|'), the kind of match
 * ({@link SearchFor}), the declarations and/or references ({@link LimitTo}), the scope and the model
 * files. Settings made in the search page are kept in dialog settings when a settings section is
 * given ({@link #storeSettings()}).
 */
public final class SearchPatternData {

	public enum SearchFor {
		IDENTIFIER("Identifier"),
		NAME("Name"),
		ALL("All");

		private final String label;

		private SearchFor(String label) {
			this.label = label;
		}

		/** The text of the choice in the search page. */
		public String getLabel() {
			return label;
		}
	}

	public enum LimitTo {
		DECLARATIONS("Declarations"),
		REFERENCES("References"),
		ALL("All Occurrences");

		private final String label;

		private LimitTo(String label) {
			this.label = label;
		}

		/** The text of the choice in the search page. */
		public String getLabel() {
			return label;
		}
	}

	public enum Scope {
		PROJECT("Project"),
		SELECTION("Selection");

		private final String label;

		private Scope(String label) {
			this.label = label;
		}

		/** The text of the choice in the search page. */
		public String getLabel() {
			return label;
		}
	}

	/** The elements a search is restricted to, in place of the whole model. */
	public interface ICustomElementSelections {
		Collection<IMFElement> getTargetSearchingElements();
	}

	/** Gives, for the model root of a searched file, the elements to search in (null: the whole model). */
	public interface ICustomElementSelectionsProvider {
		ICustomElementSelections getCustomElementSelections(IMFRootElement rootElement);
	}

	/** Selections computed from the root element when first asked for. */
	public abstract static class AbstractCustomElementSelections implements ICustomElementSelections {
		private final IMFRootElement rootElement;

		protected AbstractCustomElementSelections(IMFRootElement rootElement) {
			this.rootElement = rootElement;
		}

		public final IMFRootElement getRootElement() {
			return rootElement;
		}

		public abstract Collection<IMFElement> computeElementsWhereSearching(IMFRootElement rootElement);

		@Override
		public final Collection<IMFElement> getTargetSearchingElements() {
			Collection<IMFElement> elements = computeElementsWhereSearching(rootElement);
			return elements != null ? elements : new ArrayList<IMFElement>();
		}
	}

	private static final int MAX_HISTORY = 10;
	private static final String KEY_PATTERNS = "patterns";
	private static final String KEY_CASE = "caseSensitive";
	private static final String KEY_EXACT = "exactMatch";
	private static final String KEY_XPATH = "xPath";
	private static final String KEY_SEARCH_FOR = "searchFor";
	private static final String KEY_LIMIT_TO = "limitTo";
	private static final String KEY_SCOPE = "scope";
	private static final String KEY_SELECTED_SCOPE = "selectedScope";
	private static final String KEY_SELECTED_TAB = "selectedTab";

	private final IDialogSettings settings;
	private final List<String> patterns = new ArrayList<String>();
	private String currentPattern = "";
	private String xPathSelectedElement;
	private IMFElement selectedElement;
	private IFile[] files = new IFile[0];
	private boolean caseSensitive;
	private boolean exactMatch;
	private boolean xPath;
	private boolean recursive;
	private boolean useFinalId;
	private IProject sourceProject;
	private SearchFor searchFor = SearchFor.IDENTIFIER;
	private LimitTo limitTo = LimitTo.ALL;
	private Scope scope = Scope.PROJECT;
	private int selectedScope;
	private int selectedTab;
	private final Map<String, Object> properties = new HashMap<String, Object>();
	private final Map<IProject, ICustomElementSelectionsProvider> customElementSelectionsProviders = new HashMap<IProject, ICustomElementSelectionsProvider>();

	/** Data without stored settings. */
	public SearchPatternData() {
		this(null);
	}

	/** Data read from (and stored into, see {@link #storeSettings()}) the settings section, if any. */
	public SearchPatternData(IDialogSettings settings) {
		this.settings = settings;
		if (settings != null) {
			String[] stored = settings.getArray(KEY_PATTERNS);
			if (stored != null) {
				patterns.addAll(Arrays.asList(stored));
				if (!patterns.isEmpty()) {
					currentPattern = patterns.get(0);
				}
			}
			caseSensitive = settings.getBoolean(KEY_CASE);
			exactMatch = settings.getBoolean(KEY_EXACT);
			xPath = settings.getBoolean(KEY_XPATH);
			searchFor = readEnum(SearchFor.class, settings.get(KEY_SEARCH_FOR), SearchFor.IDENTIFIER);
			limitTo = readEnum(LimitTo.class, settings.get(KEY_LIMIT_TO), LimitTo.ALL);
			scope = readEnum(Scope.class, settings.get(KEY_SCOPE), Scope.PROJECT);
			selectedScope = readInt(settings, KEY_SELECTED_SCOPE);
			selectedTab = readInt(settings, KEY_SELECTED_TAB);
		}
	}

	/**
	 * Data searching the references to the ids in pattern (joined by '|'), exact match, in the
	 * projects of the files.
	 */
	public static SearchPatternData getReferencesSearchPatternData(String pattern, IFile[] files, boolean useFinalId, IProject sourceProject) {
		SearchPatternData data = new SearchPatternData();
		data.currentPattern = pattern != null ? pattern : "";
		data.files = files != null ? files : new IFile[0];
		data.useFinalId = useFinalId;
		data.sourceProject = sourceProject;
		data.searchFor = SearchFor.IDENTIFIER;
		data.limitTo = LimitTo.REFERENCES;
		data.scope = Scope.PROJECT;
		data.exactMatch = true;
		data.caseSensitive = true;
		return data;
	}

	private static <T extends Enum<T>> T readEnum(Class<T> type, String value, T def) {
		if (value == null) {
			return def;
		}
		try {
			return Enum.valueOf(type, value);
		} catch (IllegalArgumentException e) {
			return def;
		}
	}

	private static int readInt(IDialogSettings settings, String key) {
		try {
			return settings.get(key) != null ? settings.getInt(key) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Writes the settings (and the pattern history) into the settings section; nothing without one. */
	public void storeSettings() {
		if (settings == null) {
			return;
		}
		settings.put(KEY_PATTERNS, patterns.toArray(new String[0]));
		settings.put(KEY_CASE, caseSensitive);
		settings.put(KEY_EXACT, exactMatch);
		settings.put(KEY_XPATH, xPath);
		settings.put(KEY_SEARCH_FOR, searchFor.name());
		settings.put(KEY_LIMIT_TO, limitTo.name());
		settings.put(KEY_SCOPE, scope.name());
		settings.put(KEY_SELECTED_SCOPE, selectedScope);
		settings.put(KEY_SELECTED_TAB, selectedTab);
	}

	/** The pattern history, latest first. */
	public String[] getPatterns() {
		return patterns.toArray(new String[0]);
	}

	public String getCurrentPattern() {
		return currentPattern;
	}

	/** The current pattern split at any of the separator characters, empty parts dropped. */
	public String[] getCurrentPatternSplittedBy(String separatorChars) {
		return StringUtils.split(currentPattern, separatorChars);
	}

	/**
	 * Sets the pattern (it goes first in the history) and the XPath of the element an XPath search
	 * in the selection starts at (null: none).
	 */
	public void setCurrentPattern(String pattern, String xPathSelectedElement) {
		this.currentPattern = pattern != null ? pattern : "";
		this.xPathSelectedElement = xPathSelectedElement;
		if (!this.currentPattern.isEmpty()) {
			patterns.remove(this.currentPattern);
			patterns.add(0, this.currentPattern);
			while (patterns.size() > MAX_HISTORY) {
				patterns.remove(patterns.size() - 1);
			}
		}
	}

	public String getXPathSelectedElement() {
		return xPathSelectedElement;
	}

	/** The selected element; its XPath becomes the start of XPath searches in the selection. */
	public void setSelectedElement(IMFElement selectedElement) {
		this.selectedElement = selectedElement;
		if (selectedElement != null) {
			this.xPathSelectedElement = selectedElement.getXPath();
		}
	}

	public IMFElement getSelectedElement() {
		return selectedElement;
	}

	public IFile[] getFiles() {
		return files;
	}

	public void setFiles(IFile[] files) {
		this.files = files != null ? files : new IFile[0];
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public boolean isExactMatch() {
		return exactMatch;
	}

	public void setExactMatch(boolean exactMatch) {
		this.exactMatch = exactMatch;
	}

	public boolean isXPath() {
		return xPath;
	}

	public void setXPath(boolean xPath) {
		this.xPath = xPath;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	/** Whether ids are compared by their final part (see IMFElement.getFinalId()). */
	public boolean useFinalId() {
		return useFinalId;
	}

	public void setUseFinalId(boolean useFinalId) {
		this.useFinalId = useFinalId;
	}

	/** The project the searched ids come from (null: not known). */
	public IProject getSourceProject() {
		return sourceProject;
	}

	public void setSourceProject(IProject sourceProject) {
		this.sourceProject = sourceProject;
	}

	public SearchFor getSearchFor() {
		return searchFor;
	}

	public void setSearchFor(SearchFor searchFor) {
		this.searchFor = searchFor != null ? searchFor : SearchFor.IDENTIFIER;
	}

	public LimitTo getLimitTo() {
		return limitTo;
	}

	public void setLimitTo(LimitTo limitTo) {
		this.limitTo = limitTo != null ? limitTo : LimitTo.ALL;
	}

	public Scope getScope() {
		return scope;
	}

	public void setScope(Scope scope) {
		this.scope = scope != null ? scope : Scope.PROJECT;
	}

	/** The scope chosen in the search dialog's container (ISearchPageContainer constants). */
	public int getSelectedScope() {
		return selectedScope;
	}

	public void setSelectedScope(int selectedScope) {
		this.selectedScope = selectedScope;
	}

	public int getSelectedTab() {
		return selectedTab;
	}

	public void setSelectedTab(int selectedTab) {
		this.selectedTab = selectedTab;
	}

	/** A free property of the search, e.g. a count computed while searching. */
	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, Object value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	public ICustomElementSelectionsProvider getCustomElementSelectionsProvider(IProject project) {
		return customElementSelectionsProviders.get(project);
	}

	/** Restricts the search in the project's model to the elements the provider gives (null: removes it). */
	public void setCustomElementSelectionsProvider(IProject project, ICustomElementSelectionsProvider provider) {
		if (provider == null) {
			customElementSelectionsProviders.remove(project);
		} else {
			customElementSelectionsProviders.put(project, provider);
		}
	}
}
