/*
 * Labels a precomputed search result with the query title, when there is one, and the total match
 * count over all project containers.
 */
package com.cyderex.ide.ui.search;

import com.google.common.base.Strings;

public class SearchPrecomputedResult extends AbstractSearchResult {
	public SearchPrecomputedResult(SearchPrecomputedQuery query) {
		super(query);
	}

	@Override
	public String getLabel() {
		int cnt = 0;
		for (SearchResultModelBasedProject prj : getResultProjects())
			cnt += prj.getResultElements().size();

	      String txt = ((SearchPrecomputedQuery) this.query).getTitle();
	      if (!Strings.isNullOrEmpty(txt))
	          txt = '\'' + txt + "' - ";
	      else
	          txt = "";
	      // For example, title Foo with 1 match gives 'Foo' - 1 match, and no title with 3 matches
	      // gives 3 matches.
	      return txt + cnt + " " + (cnt == 1 ? "match" : "matches");	      
	}
}
