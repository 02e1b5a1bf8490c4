/*
 * Holds the outcome of one style search for the Eclipse search view: the matched project set by
 * the engine, a label built from its match count, and a list of listeners that are told about each
 * new outcome.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.ide.styles.StylesImages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.SearchResultEvent;

public class StyleSearchResult implements ISearchResult {
  
  private StyleSearchQuery query;
  /**
   * Guarded by synchronizing on the list itself.
   */
  private List<ISearchResultListener> listeners;
  private SearchResultModelBasedProject project;
  
  public StyleSearchResult(StyleSearchQuery query) {
    this.query = query;
    listeners = new ArrayList<ISearchResultListener>();
  }
  
  public void addListener(ISearchResultListener listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }
  
  @Override
  public ImageDescriptor getImageDescriptor() {
    return StylesImages.getDescriptor(StylesImages.Key.STYLE);
  }

  @Override
  public String getLabel() {
    // The label is empty until a project is set. With 3 matches it is the query label followed by
    // " - 3 matches"; any count of 1 or less takes the singular, for example " - 1 match".
    if(project == null) {
      return "";
    }
    int count = project.getResultElements().size();
    StringBuilder sb = new StringBuilder();
    sb.append(query.getResultLabel());
    sb.append(" - ");
    sb.append(count);
    sb.append(count>1? " matches" : " match");
    return sb.toString();
  }

  @Override
  public ISearchQuery getQuery() {
    return query;
  }

  @Override
  public String getTooltip() {
    return getLabel();
  }

  @Override
  public void removeListener(ISearchResultListener listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }
  
  protected void fireChange(SearchResultEvent e) {
    // Listeners are copied under the lock and called outside it, so a listener can add or remove
    // listeners while being notified. The HashSet also means a listener added twice receives one
    // call.
    HashSet<ISearchResultListener> copiedListeners = new HashSet<ISearchResultListener>(); 
    synchronized (listeners) {
      copiedListeners.addAll(listeners);
    }
    for (ISearchResultListener listener : copiedListeners) {
      listener.searchResultChanged(e);
    }
  }

  /**
   * Fires a ProjectResultEvent even when the engine passes null.
   */
  public void setResultProject(SearchResultModelBasedProject resultProject) {
    this.project = resultProject;
    fireChange(new ProjectResultEvent(this));
  }
  
  /**
   * Never returns null: without a result, a new empty container for the query's project is
   * returned, a fresh one on each call.
   */
  public SearchResultModelBasedProject getResultProject() {
    if(project != null) {
      return project;
    }
    return new SearchResultModelBasedProject(query.project);
  }
}
