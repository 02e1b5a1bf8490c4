/*
 * Base search context that holds the file and root element being searched. It caches one pattern
 * array per SearchPatternData object, so computePatterns runs only once per data object.
 * Subclasses can override computePatterns to produce different patterns.
 */
package com.cyderex.commons.mf.ui.search;

import com.cyderex.commons.mf.IMFRootElement;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/** Base context; patterns are computed once per search data ({@link #computePatterns}). */
public abstract class AbstractSearchProcessingContext implements ISearchProcessingContext {
	private final IFile file;
	private final IMFRootElement root;
	/**
	 * The cache is keyed by object identity, so a different but equal data object gets its
	 * patterns computed again.
	 */
	private final Map<SearchPatternData, String[]> patternsCache = new IdentityHashMap<SearchPatternData, String[]>();

	protected AbstractSearchProcessingContext(IFile file, IMFRootElement root) {
		this.file = file;
		this.root = root;
	}

	@Override
	public final IMFRootElement getRoot() {
		return root;
	}

	@Override
	public final IFile getFile() {
		return file;
	}

	@Override
	public IProject getProject() {
		return file != null ? file.getProject() : null;
	}

	@Override
	public final synchronized String[] getPatterns(SearchPatternData data) {
		String[] patterns = patternsCache.get(data);
		if (patterns == null) {
			patterns = computePatterns(data);
			// A null result is stored as an empty array, so it is not recomputed and callers can
			// always iterate over it.
			if (patterns == null) {
				patterns = new String[0];
			}
			patternsCache.put(data, patterns);
		}
		return patterns;
	}

	/**
	 * Identifier searches match each '|'-separated part of the pattern, name searches the whole
	 * pattern, ALL both (the parts first).
	 */
	protected String[] computePatterns(SearchPatternData data) {
		List<String> list = new ArrayList<String>();
		SearchPatternData.SearchFor searchFor = data.getSearchFor();
		if (searchFor == SearchPatternData.SearchFor.IDENTIFIER || searchFor == SearchPatternData.SearchFor.ALL) {
			// With ALL and the pattern "a|b", the list becomes "a", "b", then the whole "a|b"
			// added below.
			for (String part : data.getCurrentPatternSplittedBy("|")) {
				list.add(part);
			}
		}
		if (searchFor == SearchPatternData.SearchFor.NAME || searchFor == SearchPatternData.SearchFor.ALL) {
			list.add(data.getCurrentPattern());
		}
		return list.toArray(new String[0]);
	}
}
