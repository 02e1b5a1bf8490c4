/*
 * Searches the web models of one or more workspace projects for elements that match a query, and
 * gathers the hits per project into result containers that end up on the query's SearchResult.
 * search() works out the set of projects and loads each project's model root. It then runs one of
 * four strategies per project: a two-pass recursive search, a search of preselected elements, an
 * XPath search, or a standard walk of the element tree. A static map from an element's public type
 * to a processor instance decides, element by element, whether it matches and which children are
 * visited next. Registered IFinderListener instances hear about each accepted hit and can stop the
 * current walk; the listener list is emptied whenever search() ends.
 */
package com.cyderex.ide.ui.search;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.WorkspacePredicates;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.search.AbstractElementProcessor;
import com.cyderex.commons.mf.ui.search.AbstractMFSearchResultElement;
import com.cyderex.commons.mf.ui.search.AbstractSearchProcessingContext;
import com.cyderex.commons.mf.ui.search.ISearchProcessingContext;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchHelper;
import com.cyderex.commons.mf.ui.search.SearchPatternData;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IOrderingProperty;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationLinksProperty;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.core.resources.MultiFileProjectSaver;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IAttributesRestrictionCondition;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IGenericModuleDefinitionReference;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.ide.model.IStoredProcedure;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubEventsContainer;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubUnitsContainer;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.ITargetParameterFlowElement;
import com.cyderex.ide.model.IUserAssociationRoleRestrictionCondition;
import com.cyderex.ide.model.IUserServices;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRulesContainer;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.BusinessProjectUI;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editors.AbstractWebGraphNodeConfig;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IEventProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Each engine instance serves the one SearchQuery passed to its constructor and keeps two pieces
 * of mutable state: the result project list and the listener list. search() clears the listeners
 * in its finally block, but resultProjects is only ever appended to. Calling search() twice on one
 * instance therefore adds the second run's projects after those of the first run.
 */
@SuppressWarnings("all")
public final class SearchQueryEngine {
  /**
   * Callback that notifyFound invokes for each newly accepted hit, in registration order. The
   * strategies stop their current walk as soon as notifyFound reports false, which happens when at
   * least one listener returns false. A listener that throws is logged and is treated as if it had
   * returned true.
   */
  public static interface IFinderListener {
    /**
     * @param resultElem
     * @return False if the search have to be stopped. 
     */
    boolean found(ISearchResultElement resultElem);
  }
  
  /**
   * Search context for one model file and its root element. Besides computing the pattern list, it
   * memoizes enterprise project lookups per IProject, so later pattern computations against the
   * same project reuse the first lookup instead of repeating the nature checks and the enterprise
   * core query.
   */
  private static final class WebMLSearchProcessingContext extends AbstractSearchProcessingContext {

    /**
     * Positive lookups: maps a project to the enterprise project computed for it. Only
     * getEnterpriseProject writes to it.
     */
    private final Map<IProject, IEnterpriseProject> enterpriseProjectsCache = Maps.newHashMap();
    /**
     * Negative lookups: projects for which computeEnterpriseProjectFor returned null. They are
     * kept apart from the map because the get() in getEnterpriseProject cannot tell a stored null
     * from an absent key, and without this set every later call would repeat the full computation.
     */
    private final Set<IProject> projectsWithoutEnterpriseProject = Sets.newHashSet();
    
    public WebMLSearchProcessingContext(final IFile file, final IMFRootElement root) {
      super(file, root);
    }
    
    /**
     * Builds the list of strings that the processors match against. IDENTIFIER and ALL contribute
     * one entry per '|'-separated id. NAME and ALL contribute the whole unsplit pattern, placed
     * after the ids. For IDENTIFIER only, each id can be rewritten to the id form that the
     * inspected project uses for the source project. Example: for ALL with a pattern that splits
     * into ids a and b, the result is a, b and then the full pattern.
     */
    @Override
    protected String[] computePatterns(final SearchPatternData data) {
      SearchPatternData.SearchFor searchFor = data.getSearchFor();
      final List<String> list = Lists.newArrayList();
      
      if (SearchPatternData.SearchFor.IDENTIFIER.equals(searchFor) || SearchPatternData.SearchFor.ALL.equals(searchFor)) {
        String[] _currentPatternSplittedBy = data.getCurrentPatternSplittedBy("|");
        final String[] arr = _currentPatternSplittedBy;
        
        for (final String c : arr) {
          String pattern = c;
          // Failures while resolving the enterprise project or aligning the id are logged and
          // swallowed. The pattern variable still holds the raw id in that case, so the id is
          // added unchanged rather than dropped. This catch also absorbs the IllegalStateException
          // that alignEnterpriseId raises when the replacer has an empty used project id.
          try{
	          IProject sourceProject = data.getSourceProject();
	          IProject inspectingProject = getProject();
	          // Alignment applies to IDENTIFIER only, not to ALL. It also needs both the query's
	          // source project and the project being inspected; if either is missing, the raw id
	          // is used.
	          boolean useSourceProjectIds = SearchPatternData.SearchFor.IDENTIFIER.equals(searchFor)
	          		&& sourceProject != null && inspectingProject != null;
	          if(useSourceProjectIds) {
	            IEnterpriseProject ep = getEnterpriseProject(inspectingProject);
	            if(ep!=null) {
		            MultiFileProjectSaver.IProjectIdsReplacer replacer = ep.getProjectIdsReplacer(sourceProject);
		            // A null or empty replacer means the two projects need no id translation, so
		            // the raw id is kept.
		            if(replacer!=null && !replacer.isEmpty()) {
		              pattern = alignEnterpriseId(c, replacer);
		            }
	            }
	          }
          }catch(Throwable t) {
          	Logs.logError(t, WRUIPlugin.getDefault().getBundle());
          }
          list.add(pattern);
        }
      }
      
      // Name matching uses the whole current pattern as a single entry, so a name containing '|'
      // is not broken apart here.
      if (SearchPatternData.SearchFor.NAME.equals(searchFor) || SearchPatternData.SearchFor.ALL.equals(searchFor)) {
        String _currentPattern = data.getCurrentPattern();
        list.add(_currentPattern);
      }
      String[] _array = list.toArray(new String[0]);
      
      return _array;
    }
    
    /**
     * Returns the enterprise project that encloses the given project, or null. A null argument, or
     * a project already recorded as having none, returns null at once. A project seen for the
     * first time is computed once and stored in the map or in the negative set, depending on the
     * outcome.
     */
    public IEnterpriseProject getEnterpriseProject(final IProject inspectingProject) {
    	if(inspectingProject==null || projectsWithoutEnterpriseProject.contains(inspectingProject)) {
    		return null;
    	}
    	
    	IEnterpriseProject enterpriseProject = enterpriseProjectsCache.get(inspectingProject);
    	// A miss here can only be a first lookup, because projects whose earlier lookup failed
    	// were already filtered out by the negative-set check above.
    	if(enterpriseProject==null) {
    		enterpriseProject = computeEnterpriseProjectFor(inspectingProject);
    		if(enterpriseProject==null) {
    			projectsWithoutEnterpriseProject.add(inspectingProject);
    		}else {
    			enterpriseProjectsCache.put(inspectingProject, enterpriseProject);
    		}
    	}

    	return enterpriseProject;
    }
    
    /**
     * Decides enterprise membership without caching. A project with the mobile, web, data service
     * or business-modeling nature is excluded outright. Any other project is resolved through the
     * enterprise core's sub-project registry, and a project with no sub-project entry has no
     * enterprise project.
     */
    private IEnterpriseProject computeEnterpriseProjectFor(IProject inspectingProject) {
    	if(ProjectNatures.hasNature(inspectingProject, "com.cyderex.ide.MobileNature")) {
    		// mobile project
    		return null;
    	}
    	
    	if(ProjectNatures.hasNature(inspectingProject, "com.cyderex.ide.WebNature")) {
    		// web project
    		return null;
    	}

    	if(ProjectNatures.hasNature(inspectingProject, "com.cyderex.ide.DataServiceNature")) {
    		// data service project
    		return null;
    	}

    	if(ProjectNatures.hasNature(inspectingProject, "com.cyderex.bpm.businessmodelingnature")) {
    		// business project
    		return null;
    	}
    	
    	// try to use enterprise sub project
    	IEPSubProject epSubProject = EnterpriseCore.getDefault().getEPSubProject(inspectingProject);
    	if(epSubProject==null) {
    		// the project is not part of an enterprise project
    		return null;
    	}
    	
    	// This can still be null when the sub-project has no relative enterprise project;
    	// getEnterpriseProject then records the project as a negative lookup.
    	return epSubProject.getRelativeEnterpriseProject();
    }
  }
  
  /**
   * Base for service-model processors whose attributes hold references in the same format as
   * plugin component properties. A subclass maps an attribute name to the equivalent property
   * type, and the attribute value is then matched with that type's separator rules. Attributes
   * without an equivalent type, and every search that is not an identifier reference search, fall
   * through to the default attribute check.
   */
  private abstract static class AbstractServiceElementProcessor<E extends IWebMLElement> extends GenericWebMLElementProcessor {
    protected abstract IComponentProperty.Type getEquivalentPropertyType(E elem, String attrName);
    
    @Override
    protected boolean searchAttribute(IMFElement elem, IClipboardAttributeDescriptor attrDescr, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer, ISearchProcessingContext searchProcessingContext) {
      String attrName = attrDescr.getAttributeName();
      
      // Only IDENTIFIER searches limited to REFERENCES or ALL use the property-type rules;
      // DECLARATIONS and NAME searches go straight to the inherited check.
      if (data.getSearchFor() == SearchPatternData.SearchFor.IDENTIFIER && 
        (data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES) || 
        data.getLimitTo().equals(SearchPatternData.LimitTo.ALL))) {
        // The unchecked cast relies on PROCESSOR_MAP registering each subclass only under the
        // element type matching its E parameter.
        E _elem = (E) elem;
        IComponentProperty.Type propertyType = this.getEquivalentPropertyType(_elem, attrName);
        if (propertyType != null) {
          // When the property type defines separator characters, the attribute value is handed to
          // searchAttributes together with those separators. Otherwise the whole value is matched
          // through searchIntoValue.
          String separatorChars = propertyType.getSeparatorChars();
          if (!Strings.isNullOrEmpty(separatorChars)) {
            String _valueOf = elem.valueOf(("@" + attrName));
            return this.searchAttributes(_valueOf, data, separatorChars, searchProcessingContext);
          } else {
            String _valueOf_1 = elem.valueOf(("@" + attrName));
            return this.searchIntoValue(_valueOf_1, data, searchResultElementsContainer, searchProcessingContext);
          }
        }
      }
      // Reached when the search mode does not qualify or when getEquivalentPropertyType returns
      // null for this attribute.
      return super.searchAttribute(elem, attrDescr, data, searchResultElementsContainer, searchProcessingContext);
    }
  }
  
  /**
   * Treats the restriction's "expression" attribute as a selection-expression component property,
   * so identifier references inside the expression are matched with that property type's
   * separators. Every other attribute returns null and gets the default handling.
   */
  private static final class DataServiceRestrictionProcessor extends AbstractServiceElementProcessor<IDataServiceRestriction> {
    @Override
    protected IComponentProperty.Type getEquivalentPropertyType(final IDataServiceRestriction elem, final String attrName) {
      boolean _equals = "expression".equals(attrName);
      if (_equals) {
        return IComponentProperty.Type.SELECTION_EXPRESSION;
      }
      return null;
    }
  }
  
  /**
   * Matches a condition expression by its id, its name, or identifiers that appear inside its text
   * body. Which of these are checked depends on the search kind: IDENTIFIER looks at the id and
   * then at whole-word references in the text, NAME at the name and then the text, and ALL at the
   * id and name and then the text.
   */
  private static final class ConditionExpressionProcessor extends AbstractWebMLElementProcessor {
    @Override
    public ISearchResultElement getResultElement(final IFile file, final IWebMLElement elem, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      IConditionExpression condExpr = (IConditionExpression) elem;
      SearchPatternData.SearchFor _searchFor = data.getSearchFor();
      switch (_searchFor) {
        case IDENTIFIER:
          // Declarations are checked first, so an element that both declares and references the id
          // is reported once, through this branch.
          if ((data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) || data.getLimitTo().equals(SearchPatternData.LimitTo.ALL))) {
            String value = elem.valueOf("@id");
            boolean _searchIntoValue = this.searchIntoValue(value, data, searchResultElementsContainer, searchProcessingContext);
            if (_searchIntoValue) {
              return createMFSearchResultElement(file, elem, searchResultElementsContainer);
            }
          }
          if ((data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES) || data.getLimitTo().equals(SearchPatternData.LimitTo.ALL))) {
            // Each pattern is searched in the string value of the TextValue child as a whole word.
            // The first pattern found makes the whole element a hit.
            final String[] _patterns = searchProcessingContext.getPatterns(data);
            for (final String pattern : _patterns) {
              {
                final String textValue = elem.valueOf("string(TextValue)");
                // Pattern.quote makes regex metacharacters in ids literal, and the \b anchors
                // reject partial words. Example: the pattern att1 matches in "x = att1 + 2" but
                // not in "x = att10". A new Pattern is compiled for each pattern on each element
                // visited.
                Pattern _compile = Pattern.compile(((("\\b" + Pattern.quote(pattern)) + "\\b")));
                final Matcher m = _compile.matcher(textValue);
                boolean _find = m.find();
                if (_find) {
                  return createMFSearchResultElement(file, elem, searchResultElementsContainer);
                }
              }
            }
          }
          break;
        // A NAME search first tries the name attribute and then falls back to a free-text search
        // of the TextValue child.
        case NAME:
          String _valueOf = elem.valueOf("@name");
          boolean _searchIntoValue_1 = this.searchIntoValue(_valueOf, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoValue_1) {
            return createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
          String _textValue = condExpr.valueOf("TextValue");
          boolean _searchText = this.searchText(_textValue, data, searchProcessingContext);
          if (_searchText) {
            return createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
          break;
        // An ALL search tries the id and the name through the shared helper, then the text body.
        case ALL:
          boolean _searchIntoIdAndName = this.searchIntoIdAndName(file, elem, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoIdAndName) {
            return createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
          String _textValue_1 = condExpr.valueOf("TextValue");
          boolean _searchText_1 = this.searchText(_textValue_1, data, searchProcessingContext);
          if (_searchText_1) {
            return createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
          break;
        default:
          break;
      }
      return null;
    }
  }
  
  /**
   * Never reports the metadata node itself. It only contributes the stored procedures and tables
   * to the supplied child list, so the walk continues into them, where
   * SchemaHolderElementProcessor handles them. This override does not call the inherited one, so
   * no incoming parameter flows are added for this node.
   */
  private static final class DBMetaDataProcessor extends AbstractWebMLElementProcessor {
    @Override
    protected void fillCustomChildren(final List<IWebMLElement> list, final IWebMLElement elem) {
      IDBMetaData dbMetaData = (IDBMetaData) elem;
      List<? extends IStoredProcedure> _storedProcedureList = dbMetaData.getStoredProcedureList();
      list.addAll(_storedProcedureList);
      List<? extends ITable> _tableList = dbMetaData.getTableList();
      list.addAll(_tableList);
    }
    
    /**
     * Returns null for every search kind; the node acts only as a bridge to its children.
     */
    @Override
    public ISearchResultElement getResultElement(final IFile file, final IWebMLElement elem, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      return null;
    }
  }
  
  /**
   * Adds the database's metadata node as an extra child, so the tree walk reaches the tables and
   * stored procedures below it through DBMetaDataProcessor.
   */
  private static final class DatabaseProcessor extends GenericWebMLElementProcessor {
    @Override
    protected void fillCustomChildren(final List<IWebMLElement> list, final IWebMLElement elem) {
      IDatabase db = (IDatabase) elem;
      IDBMetaData _dBMetaData = db.getDBMetaData();
      final IDBMetaData metaData = _dBMetaData;
      // A database without metadata contributes no extra child.
      if ((metaData != null)) {
        list.add(metaData);
      }
    }
  }
  
  /**
   * Adds no behaviour of its own. getProcessorMap assigns it to every public type that has no
   * dedicated processor, and the attribute-override processors use it as their base.
   */
  private static class GenericWebMLElementProcessor extends AbstractWebMLElementProcessor {
  }
  
  /**
   * Gives the derivationQuery attribute a token-boundary match against each pattern. A derivation
   * query that mentions an id inside a longer expression is found, while ids that merely contain
   * the pattern as a substring are not.
   */
  private static final class ElementWithDerivationQueryProcessor extends GenericWebMLElementProcessor {
    @Override
    public final boolean searchAttribute(final IMFElement elem, final IClipboardAttributeDescriptor attrDescr, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      String attrName = attrDescr.getAttributeName();
      
      boolean _equals = attrName.equals("derivationQuery");
      if (_equals) {
        // Each computed pattern is tried in turn, and the first one found with clean boundaries
        // makes the attribute a match. If none matches, the attribute still goes through the
        // default check below.
        final String[] _patterns = searchProcessingContext.getPatterns(data);
        for (final String pattern : _patterns) {
          {
            String _valueOf = elem.valueOf((('@' + attrName)));
            boolean _searchDerivationQuery = this.searchDerivationQuery(_valueOf, pattern);
            if (_searchDerivationQuery) {
              return true;
            }
          }
        }
      }
      return super.searchAttribute(elem, attrDescr, data, searchResultElementsContainer, searchProcessingContext);
    }
    
    /**
     * Reports whether the pattern occurs in the derivation with no letter or digit directly on
     * either side. Example: derivation "Order1.Order", pattern "Order". The first occurrence, at
     * 0, is followed by '1', so the search restarts on "1.Order". There the occurrence at 2 has
     * '.' before it and the string end after it, so the result is true.
     */
    private boolean searchDerivationQuery(final String derivation, final String pattern) {
      int index = derivation.indexOf(pattern);
      int patternLength = pattern.length();
      int derivationLegth = derivation.length();
      int afterIndex = index + patternLength;
      if ((index != (-1))) {
        // A position outside the string counts as '.', a non-alphanumeric character, so an
        // occurrence at the very start or end is bounded on that side.
        char before = '.';
        if ((index != 0)) {
          before = derivation.charAt((index - 1));
        }
        char after = '.';
        if ((afterIndex < derivationLegth)) {
          after = derivation.charAt(afterIndex);
        }
        if ((!Character.isLetterOrDigit(before) && !Character.isLetterOrDigit(after))) {
          return true;
        } else {
          // An occurrence glued to letters or digits is skipped by searching again in the text
          // after it. The recursion ends when no text remains or when no further occurrence
          // exists.
          if ((afterIndex < derivationLegth)) {
            String _substring = derivation.substring(afterIndex);
            return this.searchDerivationQuery(_substring, pattern);
          }
        }
      }
      return false;
    }
  }
  
  /**
   * Root of every processor in PROCESSOR_MAP. It fixes the kind of hit object produced and adds
   * shared helpers. For elements that receive parameter flows, the incoming flows are added to the
   * child list so that the walk visits them.
   */
  private abstract static class AbstractWebMLElementProcessor extends AbstractElementProcessor<IWebMLElement> {
    @Override
    protected void fillCustomChildren(final List<IWebMLElement> list, final IWebMLElement elem) {
      // Subclasses that override this method without calling it drop the incoming-flow children;
      // DBMetaDataProcessor, DatabaseProcessor and the sub-unit, sub-event and sub-v-rule bases
      // all do so.
      if ((elem instanceof ITargetParameterFlowElement)) {
        list.addAll(((ITargetParameterFlowElement)elem).getIncomingParameterFlowList());
      }
    }
    
    /**
     * Final, so every processor creates its hits as SearchResultElement bound to the model file
     * and the result container. The recursive search's listeners rely on hits being
     * AbstractMFSearchResultElement to read their id information.
     */
    @Override
    protected final AbstractMFSearchResultElement createMFSearchResultElement(final IFile file, final IWebMLElement elem, final SearchResultElementsContainer searchResultElementsContainer) {
      return new SearchResultElement(file, elem, searchResultElementsContainer);
    }
    
    /**
     * Returns true when the identifier check or, failing that, the name check of the inherited
     * helpers finds the element. The name check is not run once the identifier check succeeds.
     */
    protected final boolean searchIntoIdAndName(final IFile file, final IMFElement elem, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      boolean _resultElementByIdentifier = this.getResultElementByIdentifier(file, elem, data, searchResultElementsContainer, searchProcessingContext);
      if (_resultElementByIdentifier) {
        return true;
      }
      boolean _resultElementByName = this.getResultElementByName(file, elem, data, searchResultElementsContainer, searchProcessingContext);
      if (_resultElementByName) {
        return true;
      }
      return false;
    }
  }
  
  /**
   * Treats the condition's "attributes" attribute like an ATTRIBUTES component property, so each
   * referenced attribute id inside it is matched with that type's separators.
   */
  private static final class AttributesRestrictionConditionProcessor extends AbstractServiceElementProcessor<IAttributesRestrictionCondition> {
    @Override
    protected IComponentProperty.Type getEquivalentPropertyType(final IAttributesRestrictionCondition elem, final String attrName) {
      boolean _equals = "attributes".equals(attrName);
      if (_equals) {
        return IComponentProperty.Type.ATTRIBUTES;
      }
      return null;
    }
  }
  
  /**
   * Result projects collected by this engine. searchInProject adds a project here when it has
   * model hits, search() adds a project whose business diagrams matched, and search() finally
   * hands the list to the query's SearchResult.
   */
  private final List<SearchResultModelBasedProject> resultProjects;
  
  /**
   * The query that supplies the pattern data and receives the results; it is fixed at
   * construction.
   */
  private final SearchQuery query;
  
  /**
   * Entry point. It derives the project set from the query's files, widens it in PROJECT scope,
   * and gathers business diagrams when identifier references are wanted. It then searches each
   * project's model and diagrams with one progress tick per project and publishes the collected
   * projects. A cancellation or CoreException leaves the method after the finally block has
   * cleared the listeners and closed the monitor.
   */
  public void search(IProgressMonitor monitor) throws CoreException {
    // A null monitor is replaced so that the rest of the method can call monitor methods without
    // null checks.
    if (monitor == null) {
      IProgressMonitor _nullProgressMonitor = new NullProgressMonitor();
      monitor = _nullProgressMonitor;
    }
    SubMonitor subMonitor = null;
    try {
      SearchPatternData patternData = this.query.getPatternData();
      // One entry is added per query file, so two files in the same project give a duplicate.
      // Duplicates are only collapsed in PROJECT scope, through the set used inside
      // computeAllRequiredProjects.
      List<IProject> prjs = Lists.<IProject>newArrayList();
      IFile[] _files = patternData.getFiles();
      for (final IFile file : _files) {
        {
          IProject _project = file.getProject();
          prjs.add(_project);
        }
      }
      IProject[] projects = prjs.<IProject>toArray(new IProject[0]);
      SearchPatternData.Scope _scope = patternData.getScope();
      // PROJECT scope adds the enterprise sibling projects of each accessible project; in that
      // scope, null or inaccessible projects are dropped from the array.
      boolean _equals = SearchPatternData.Scope.PROJECT.equals(_scope);
      if (_equals) {
        IProject[] _computeAllRequiredProjects = SearchQueryEngine.computeAllRequiredProjects(projects);
        projects = _computeAllRequiredProjects;
      }
      // With no projects the model walk is skipped, but the result list, possibly empty, is still
      // set on the SearchResult below.
      if (((projects != null) && (projects.length > 0))) {
        // Business diagrams are gathered only for IDENTIFIER searches limited to REFERENCES or
        // ALL; for other searches the multimap stays empty, and get() returns an empty collection
        // for every project.
        Multimap<IProject, IFile> bpmDiagrams = HashMultimap.<IProject, IFile>create();
        SearchPatternData.SearchFor _searchFor = patternData.getSearchFor();
        boolean _equals_1 = (_searchFor == SearchPatternData.SearchFor.IDENTIFIER);
        if (_equals_1) {
          if ((patternData.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES) || 
            patternData.getLimitTo().equals(SearchPatternData.LimitTo.ALL))) {
            for (final IProject project : projects) {
              boolean _hasNature = ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature");
              if (_hasNature) {
                // Only direct members of the project's Processes folder that end in .bpm are
                // collected; subfolders are not scanned. A CoreException from members() leaves
                // search() through its throws clause.
                final IFolder processesFolder = project.getFolder("Processes");
                boolean _isAccessible = processesFolder.isAccessible();
                if (_isAccessible) {
                  IResource[] _members = processesFolder.members();
                  final IResource[] processes = _members;
                  if ((processes != null)) {
                    for (final IResource resource : processes) {
                      if (((resource instanceof IFile) && 
                        resource.getName().endsWith(".bpm"))) {
                        bpmDiagrams.put(project, ((IFile) resource));
                      }
                    }
                  }
                }
              }
            }
          }
        }
        // One unit of work per project; each project's model search receives its own child monitor
        // of that one unit.
        int _length = projects.length;
        subMonitor = SubMonitor.convert(monitor, _length);
        subMonitor.setTaskName("Searching...");
        for (final IProject _project : projects) {
          // Null or inaccessible projects are skipped without creating a child monitor, so their
          // unit of work is never consumed.
          if (((_project != null) && _project.isAccessible())) {
            // A project's model is always read from the Model.wr file at the project root.
            IFile _file = _project.getFile("Model.wr");
            SubMonitor _newChild = subMonitor.newChild(1);
            SearchResultModelBasedProject srcp = this.searchInProject(_file, patternData, _newChild);
            // A non-null result means the model root loaded. The diagrams are then searched with
            // the same result container, so diagram hits land in the same project entry as the
            // model hits.
            boolean _notEquals = (!Objects.equal(srcp, null));
            if (_notEquals) {
              Collection<IFile> _get = bpmDiagrams.get(_project);
              final boolean found = BusinessProjectUI.searchInBusinessDiagram(srcp, _get, patternData);
              // searchInProject already added the container when it had model hits; the contains
              // check stops a second add when the diagrams also match.
              if ((found && (!this.resultProjects.contains(srcp)))) {
                this.resultProjects.add(srcp);
              }
            }
          }
        }
      }
		((SearchResult) this.query.getSearchResult()).setResultProjects(this.resultProjects);
    } finally {
      // The listeners are cleared even when the search fails or is cancelled, so callers must
      // register listeners again before each call to search().
      this.clearAllFinderListeners();
      boolean _notEquals_1 = (!Objects.equal(subMonitor, null));
      if (_notEquals_1) {
        subMonitor.done();
        subMonitor = null;
      }
    }
  }
  
  /**
   * Called by each per-element loop before its work, and paired with subTaskDone in a finally
   * block, so the two run once each per visited element.
   */
  private static final void startSubTask(final SubMonitor subMonitor, final IMFElement element) {
    // sub task reporting is disabled
    boolean _equals = "".equals("");
    if (_equals) {
      return;
    }
    String _text = WebMLElementLabelProvider.INSTANCE.getText(element);
    String _plus = ("Process " + _text);
    subMonitor.subTask(_plus);
  }
  
  /**
   * Reports one unit of work and then turns a cancel request into OperationCanceledException. In
   * doSearch the exception unwinds the recursion through each level's finally; searchByXPath's
   * catch turns it into a silent return; in the other strategies it propagates out of search().
   */
  private static final void subTaskDone(final IProgressMonitor monitor) {
    monitor.worked(1);
    boolean _and = false;
    boolean _notEquals = (!Objects.equal(monitor, null));
    if (!_notEquals) {
      _and = false;
    } else {
      boolean _isCanceled = monitor.isCanceled();
      _and = _isCanceled;
    }
    if (_and) {
      throw new OperationCanceledException("Operation Canceled");
    }
  }
  
  /**
   * Loads the model root for a project's model file, or returns null when the file is null,
   * inaccessible, or in a project whose model is not stored project-based. A parse failure is
   * reported as a CoreException with a search-problem status.
   */
  private static final IMFRootElement getRootElement(final IFile file) throws CoreException {
    boolean _and = false;
    boolean _notEquals = (!Objects.equal(file, null));
    if (!_notEquals) {
      _and = false;
    } else {
      boolean _isAccessible = file.isAccessible();
      _and = _isAccessible;
    }
    if (_and) {
      IProject _project = file.getProject();
      boolean _isModelFileProjectBased = CydeRexNatures.isModelFileProjectBased(_project);
      if (_isModelFileProjectBased) {
        // The plug-in's model for the file is tried first. When it is not an IWebProject,
        // including when it is null, the file is parsed afresh with the registered webml
        // persister, and that persister's root is returned whatever its type.
        IMFRootElement root = MFPlugin.getDefault().getModel(file);
        boolean _not = (!(root instanceof IWebProject));
        if (_not) {
          try {
            root = MFRegistry.getModelPersister("webml").readModel(file, null).rootElement;
          } catch (final MFException e) {
            throw new CoreException(Statuses.getErrorStatus(e, "Search Problems", WRUIPlugin.getDefault().getBundle()));
          }
        }
        return root;
      }
    }
    return null;
  }
  
  /**
   * Widens a project selection to the projects that share its enterprise context. Each accessible
   * project is kept. A shared enterprise sub-project adds the non-shared members of every
   * enterprise project that lists it. A non-shared one adds the non-shared members of its own
   * enterprise project. Example: a shared project L listed by an enterprise E whose non-shared
   * members are A and B gives {L, A, B}. A null input returns null.
   */
  public static final IProject[] computeAllRequiredProjects(final IProject[] projects) {
    if ((projects == null)) {
      return null;
    }
    Set<IProject> newProjects = Sets.<IProject>newHashSet();
    for (final IProject prj : projects) {
      boolean _and = false;
      boolean _notEquals = (!Objects.equal(prj, null));
      if (!_notEquals) {
        _and = false;
      } else {
        boolean _isAccessible = prj.isAccessible();
        _and = _isAccessible;
      }
      if (_and) {
        newProjects.add(prj);
        // Projects that are not generic enterprise component projects, or that have no sub-project
        // entry, contribute only themselves.
        boolean _isGenericEnterpriseComponingProject = CydeRexNatures.isGenericEnterpriseComponingProject(prj);
        if (_isGenericEnterpriseComponingProject) {
          IEPSubProject subProject = EnterpriseCore.getDefault().getEPSubProject(prj);
          boolean _notEquals_1 = (!Objects.equal(subProject, null));
          if (_notEquals_1) {
            // A shared sub-project can belong to several enterprise projects, so it is looked up
            // through a workspace scan rather than through a single relative enterprise project.
            boolean _isShared = subProject.isShared();
            if (_isShared) {
              SearchQueryEngine.fillRequiredProjects(prj, newProjects);
            } else {
              IEnterpriseProject ep = subProject.getRelativeEnterpriseProject();
              boolean _equals = Objects.equal(ep, null);
              if (_equals) {
                Logs.logError(("Missing enterprise project for " + prj));
              } else {
                SearchQueryEngine.fillNonSharedProjects(ep, newProjects);
              }
            }
          }
        }
      }
    }
    // A sub-project can report a null project; such nulls are logged and removed so that callers
    // never see a null entry in the array.
    boolean _containsNull = newProjects.contains(null);
    if (_containsNull) {
      Logs.logError("Unexpected state");
      newProjects.remove(null);
    }
    List<IProject> _newArrayList = Lists.<IProject>newArrayList(newProjects);
    // The array is built from a HashSet, so its order is unrelated to the order of the input
    // projects.
    return _newArrayList.<IProject>toArray(new IProject[0]);
  }
  
  /**
   * Scans every workspace project with the enterprise nature. For each one whose sub-project is an
   * IEnterpriseProject listing the given project, that enterprise project's non-shared members are
   * added. Entries that are not enterprise projects are logged and skipped, and the scan
   * continues.
   */
  private static void fillRequiredProjects(final IProject project, final Set<IProject> projects) {
    for (final IProject ep : Workspaces.getProjects(WorkspacePredicates.hasNature("com.cyderex.ide.EnterpriseNature"))) {
      {
        IEPSubProject subProject = EnterpriseCore.getDefault().getEPSubProject(ep);
        boolean _not = (!(subProject instanceof IEnterpriseProject));
        if (_not) {
          Logs.logError(("Wrong enterprise project for " + ep));
        } else {
          IEnterpriseProject ep1 = ((IEnterpriseProject) subProject);
          boolean _contains = ep1.getProjects().contains(project);
          boolean _not_1 = (!_contains);
          if (_not_1) {
            continue;
          } else {
            SearchQueryEngine.fillNonSharedProjects(ep1, projects);
          }
        }
      }
    }
  }
  
  /**
   * Adds the project of each non-shared sub-project of the enterprise project to the set. Shared
   * members, including the caller's own shared project, are skipped. A null enterprise project or
   * a null set is logged and adds nothing.
   */
  private static void fillNonSharedProjects(final IEnterpriseProject ep, final Set<IProject> projects) {
    if ((ep == null) || (projects == null)) {
      Logs.logError(((("Unexpected state " + ep) + "\nprojects=") + projects));
      return;
    }
    for (final IEPSubProject epp : ep.getEPSubProjects()) {
      {
        boolean _isShared = epp.isShared();
        if (_isShared) {
          continue;
        }
        IProject _project = epp.getProject();
        projects.add(_project);
      }
    }
  }
  
  /**
   * Listeners in registration order. addFinderListener keeps out nulls and equal duplicates.
   */
  private final List<SearchQueryEngine.IFinderListener> finderListeners = new ArrayList<SearchQueryEngine.IFinderListener>();
  
  /**
   * Built once, when the class is initialised, from the webml model factory, so that factory must
   * be registered before the engine class is first used.
   */
  private static final Map<Class<? extends IMFElement>, SearchQueryEngine.AbstractWebMLElementProcessor> PROCESSOR_MAP = SearchQueryEngine.getProcessorMap();
  
  /**
   * The result list starts empty; query is expected to be non-null, since search() reads its
   * pattern data and result.
   */
  public SearchQueryEngine(final SearchQuery query) {
    this.resultProjects = Lists.<SearchResultModelBasedProject>newArrayList();
    this.query = query;
  }
  
  /**
   * Ignores null and any listener already present by equals, so registering the same listener
   * twice gives a single notification per hit.
   */
  public final void addFinderListener(final SearchQueryEngine.IFinderListener listener) {
    if (((!(this.finderListeners == null)) && (!(listener == null)))) {
      boolean _contains = this.finderListeners.contains(listener);
      boolean _not = (!_contains);
      if (_not) {
        this.finderListeners.add(listener);
      }
    }
  }
  
  /**
   * Removing a listener that is not registered, or null, has no effect.
   */
  public final void removeFinderListener(final SearchQueryEngine.IFinderListener listener) {
    if (((!(this.finderListeners == null)) && (!(listener == null)))) {
      boolean _contains = this.finderListeners.contains(listener);
      if (_contains) {
        this.finderListeners.remove(listener);
      }
    }
  }
  
  /**
   * Called from search()'s finally block; it also drops listeners that callers registered
   * themselves.
   */
  private final void clearAllFinderListeners() {
    if ((!(this.finderListeners == null))) {
      this.finderListeners.clear();
    }
  }
  
  /**
   * Notifies the listeners and returns false if any of them asked to stop. Every listener is still
   * called after one returns false. Example: with two listeners returning true and false, both run
   * and the result is false. A listener that throws is logged, and its outcome does not change the
   * result.
   */
  private final boolean notifyFound(final ISearchResultElement resultElem) {
    boolean result = true;
    // Iterates a copy, so a listener can add or remove listeners during a notification without
    // disturbing this loop.
    ArrayList<SearchQueryEngine.IFinderListener> _arrayList = new ArrayList<SearchQueryEngine.IFinderListener>(this.finderListeners);
    for (final SearchQueryEngine.IFinderListener listener : _arrayList) {
      try {
        boolean _found = listener.found(resultElem);
        boolean _not = (!_found);
        if (_not) {
          result = false;
        }
      } catch (final Throwable e) {
        String _localizedMessage = e.getLocalizedMessage();
        Logs.logError(e, _localizedMessage, WRUIPlugin.getDefault().getBundle());
      }
    }
    return result;
  }
  
  /**
   * Appends the element's search pattern through SearchHelper. For an association, the patterns of
   * both of its roles are appended as well, so a later reference search also finds uses of either
   * role.
   */
  public static final void appendPattern(final IMFElement element, final StringBuilder patterns, final boolean useFinalId) {
    SearchHelper.appendPattern(element, patterns, useFinalId);
    if ((element instanceof IAssociation)) {
      IAssociation rel = ((IAssociation) element);
      IAssociationRole1 _associationRole1 = rel.getAssociationRole1();
      SearchHelper.appendPattern(_associationRole1, patterns, useFinalId);
      IAssociationRole2 _associationRole2 = rel.getAssociationRole2();
      SearchHelper.appendPattern(_associationRole2, patterns, useFinalId);
    }
  }
  
  /**
   * Rewrites an id from the source project's physical project id to the id used for it in the
   * inspecting project. Example: with physical id P and used id U, "P#x1" becomes "U#x1"; with no
   * physical id, "x1" becomes "U#x1". Every occurrence of "P#" is replaced, not only a leading
   * one.
   */
  public static String alignEnterpriseId(final String id, final MultiFileProjectSaver.IProjectIdsReplacer replacer) {
    String newId = id;
    String physicalProjectId = replacer.getPhysicalProjectId();
    String usedProjectId = replacer.getUsedProjectId();
    boolean _isNullOrEmpty = Strings.isNullOrEmpty(usedProjectId);
    boolean _not = (!_isNullOrEmpty);
    // An empty used project id is a broken replacer and raises IllegalStateException;
    // computePatterns catches it and keeps the raw id.
    Preconditions.checkState(_not);
    boolean _isNullOrEmpty_1 = Strings.isNullOrEmpty(physicalProjectId);
    boolean _not_1 = (!_isNullOrEmpty_1);
    if (_not_1) {
      String _plus = (physicalProjectId + "#");
      String _plus_1 = (usedProjectId + "#");
      String _replace = id.replace(_plus, _plus_1);
      newId = _replace;
    } else {
      String _plus_2 = (usedProjectId + "#");
      String _plus_3 = (_plus_2 + id);
      newId = _plus_3;
    }
    return newId;
  }
  
  /**
   * Searches one project's model file and returns its result container, or null when no model root
   * could be loaded. The strategies are tried in order of precedence: recursive search, then
   * custom element selections, then XPath, then the standard tree walk. The returned container can
   * hold no hits; it is registered in resultProjects only when it has some.
   */
  private SearchResultModelBasedProject searchInProject(final IFile file, final SearchPatternData patternData, @Nonnull final SubMonitor subMonitor) throws CoreException {
    SearchResultModelBasedProject _xblockexpression = null;
    {
      Preconditions.<SubMonitor>checkNotNull(subMonitor);
      IMFRootElement root = SearchQueryEngine.getRootElement(file);
      boolean _equals = Objects.equal(root, null);
      if (_equals) {
        return null;
      }
      IProject _project = file.getProject();
      // A fresh context per call, so enterprise project caches last for one project search only.
      ISearchProcessingContext searchProcessingContext = new SearchQueryEngine.WebMLSearchProcessingContext(file, root);
      final SearchResultModelBasedProject resultProject = new SearchResultModelBasedProject(
        _project);
      final List<ISearchResultElement> resultElements = Lists.<ISearchResultElement>newArrayList();
      try {
        // The recursive flag takes precedence over custom selections and XPath, even when those
        // are also set.
        boolean _isRecursive = patternData.isRecursive();
        if (_isRecursive) {
          this.searchInProjectRecursively(patternData, searchProcessingContext, resultProject, resultElements, subMonitor);
          return resultProject;
        }
        IProject _project_1 = searchProcessingContext.getProject();
        // Custom selections come from a provider that the pattern data returns for the project; a
        // null provider or a null selection set falls through to the next strategy.
        SearchPatternData.ICustomElementSelectionsProvider customElementSelectionsProvider = patternData.getCustomElementSelectionsProvider(_project_1);
        IMFRootElement _root = searchProcessingContext.getRoot();
        SearchPatternData.ICustomElementSelections customElementSelections = ((SearchPatternData.ICustomElementSelections) null);
        boolean _notEquals = (!Objects.equal(customElementSelectionsProvider, null));
        if (_notEquals) {
          SearchPatternData.ICustomElementSelections _customElementSelections = customElementSelectionsProvider.getCustomElementSelections(_root);
          customElementSelections = _customElementSelections;
        }
        boolean _notEquals_1 = (!Objects.equal(customElementSelections, null));
        if (_notEquals_1) {
          this.searchInsidePredefinedElements(customElementSelections, patternData, searchProcessingContext, resultProject, resultElements, subMonitor);
          return resultProject;
        }
        boolean _isXPath = patternData.isXPath();
        if (_isXPath) {
          this.searchByXPath(patternData, searchProcessingContext, resultProject, resultElements, subMonitor);
          return resultProject;
        }
        this.searchInsideInProjectStandard(patternData, searchProcessingContext, resultProject, resultElements, subMonitor);
      } finally {
        // Runs after every strategy, including the early returns. A cancelled monitor discards the
        // collected hits. Otherwise non-empty hits are sorted with the shared comparator, attached
        // to the container, and the container is added to resultProjects. If a strategy threw, the
        // partial hits are attached the same way before the exception continues.
        boolean _isCanceled = subMonitor.isCanceled();
        if (_isCanceled) {
          resultElements.clear();
        } else {
          boolean _isEmpty = resultElements.isEmpty();
          boolean _not = (!_isEmpty);
          if (_not) {
            Collections.<ISearchResultElement>sort(resultElements, ISearchResultElement.SEARCH_RESULT_COMPARATOR);
            resultProject.setResultElements(resultElements);
            this.resultProjects.add(resultProject);
          }
        }
        subMonitor.done();
      }
      _xblockexpression = resultProject;
    }
    return _xblockexpression;
  }
  
  /**
   * Evaluates the current pattern as an XPath expression and reports every element it selects as a
   * hit, without consulting any processor. In SELECTION scope the expression is made relative by a
   * leading '.' and evaluated from the selected element. Example: the pattern "//Page" becomes
   * ".//Page" below the selection. Without a resolvable selection it is evaluated from the root.
   * Any exception, including cancellation, ends the method quietly and keeps the hits gathered so
   * far.
   */
  private void searchByXPath(@Nonnull final SearchPatternData patternData, @Nonnull final ISearchProcessingContext searchProcessingContext, @Nonnull final SearchResultModelBasedProject resultProject, @Nonnull final List<ISearchResultElement> resultElements, @Nonnull final SubMonitor subMonitor) {
    IMFRootElement _root = searchProcessingContext.getRoot();
    IWebMLElement startingElement = ((IWebMLElement) _root);
    SearchPatternData.Scope _scope = patternData.getScope();
    boolean _equals = SearchPatternData.Scope.SELECTION.equals(_scope);
    String xPath = null;
    if (_equals) {
      String _currentPattern = patternData.getCurrentPattern();
      String _plus = ("." + _currentPattern);
      xPath = _plus;
      final String xPathSelectedElement = patternData.getXPathSelectedElement();
      boolean _notEquals = (!Objects.equal(xPathSelectedElement, null));
      // When the selection path does not resolve to a web model element, the relative expression
      // is evaluated from the root instead.
      if (_notEquals) {
        IMFRootElement _root_1 = searchProcessingContext.getRoot();
        IMFElement selectedElement = _root_1.selectSingleElement(xPathSelectedElement);
        if (selectedElement instanceof IWebMLElement) {
          startingElement = ((IWebMLElement)selectedElement);
        }
      }
    } else {
      String _currentPattern_1 = patternData.getCurrentPattern();
      xPath = _currentPattern_1;
    }
    // One unit of work per selected element, including elements later skipped as belonging to
    // another project.
    List<? extends IWebMLElement> result = startingElement.<IWebMLElement>selectElements(xPath);
    int _size = result.size();
    final SubMonitor subMonitor1 = SubMonitor.convert(subMonitor, _size);
    try {
      for (final IWebMLElement element : result) {
        SearchQueryEngine.startSubTask(subMonitor1, element);
        try {
          IFile _file = searchProcessingContext.getFile();
          SearchResultElement resultElem = new SearchResultElement(_file, element, resultProject);
          // Elements reported as belonging to another project are not recorded and not announced
          // to the listeners.
          boolean _belongsToOtherProject = resultElem.belongsToOtherProject();
          if (_belongsToOtherProject) {
            continue;
          }
          resultElements.add(resultElem);
          // Unlike doSearch, there is no duplicate check here; each selected element yields its
          // own hit.
          boolean _notifyFound = this.notifyFound(resultElem);
          if (_notifyFound) {
            continue;
          } else {
            return;
          }
        } finally {
          SearchQueryEngine.subTaskDone(subMonitor1);
        }
      }
    } catch (final Throwable e) {
      // any failure or cancellation ends the search silently
      return;
    } finally {
      subMonitor1.done();
    }
  }
  
  /**
   * Standard walk: the whole model, or in SELECTION scope the selected subtree, as chosen by
   * search().
   */
  private void searchInsideInProjectStandard(@Nonnull final SearchPatternData patternData, @Nonnull final ISearchProcessingContext searchProcessingContext, @Nonnull final SearchResultModelBasedProject resultProject, @Nonnull final List<ISearchResultElement> resultElements, @Nonnull final SubMonitor subMonitor) {
    IFile _file = searchProcessingContext.getFile();
    IMFRootElement _root = searchProcessingContext.getRoot();
    this.search(resultProject, _file, _root, resultElements, patternData, searchProcessingContext, subMonitor);
  }
  
  /**
   * Runs the processors only on the elements supplied by the custom selections, with one unit of
   * work each and no descent into children. An element without a processor, without a hit, already
   * recorded, or belonging to another project is skipped. A false from the listeners returns at
   * once.
   */
  private void searchInsidePredefinedElements(@Nonnull final SearchPatternData.ICustomElementSelections customElementSelections, @Nonnull final SearchPatternData patternData, @Nonnull final ISearchProcessingContext searchProcessingContext, @Nonnull final SearchResultModelBasedProject resultProject, @Nonnull final List<ISearchResultElement> resultElements, @Nonnull final SubMonitor subMonitor) {
    final Collection<IMFElement> elements = customElementSelections.getTargetSearchingElements();
    final SubMonitor subMonitor1 = SubMonitor.convert(subMonitor, elements.size());
    try {
      for (final IMFElement elem : elements) {
        {
          SearchQueryEngine.startSubTask(subMonitor1, elem);
          try {
            // retrieveProcessor looks up the exact public type, so an element whose type is
            // missing from PROCESSOR_MAP is skipped rather than matched by a base type.
            SearchQueryEngine.AbstractWebMLElementProcessor processor = SearchQueryEngine.retrieveProcessor(elem);
            boolean _equals = Objects.equal(processor, null);
            if (_equals) {
              continue;
            }
            IFile _file = searchProcessingContext.getFile();
            // The cast assumes the selections contain only web model elements; any other element
            // type makes this throw ClassCastException.
            ISearchResultElement resultElem = processor.getResultElement(_file, ((IWebMLElement) elem), patternData, resultProject, searchProcessingContext);
            boolean _or = false;
            boolean _equals_1 = Objects.equal(resultElem, null);
            if (_equals_1) {
              _or = true;
            } else {
              boolean _contains = resultElements.contains(resultElem);
              _or = _contains;
            }
            if (_or) {
              continue;
            }
            boolean _belongsToOtherProject = resultElem.belongsToOtherProject();
            if (_belongsToOtherProject) {
              continue;
            }
            resultElements.add(resultElem);
            boolean _notifyFound = this.notifyFound(resultElem);
            if (_notifyFound) {
              continue;
            } else {
              return;
            }
          } finally {
            SearchQueryEngine.subTaskDone(subMonitor1);
          }
        }
      }
    } finally {
      subMonitor1.done();
    }
  }
  
  /**
   * Two-pass search. Pass one is the normal search, and a listener records the generic module
   * definition enclosing each hit. Pass two searches for references to those modules and records
   * the module instances found. The count of module instances is stored on the pattern data. Hits
   * from pass two are then marked indirect, and those outside the container of the searched
   * element are dropped.
   */
  private void searchInProjectRecursively(@Nonnull final SearchPatternData patternData, @Nonnull final ISearchProcessingContext searchProcessingContext, @Nonnull final SearchResultModelBasedProject resultProject, @Nonnull final List<ISearchResultElement> resultElements, @Nonnull final SubMonitor subMonitor) {
    // Ten units in total: seven go to the first pass and three to the reference pass.
    SubMonitor subMonitor1 = SubMonitor.convert(subMonitor, 10);
    // Tracks the listeners this method adds so that the finally block removes them on every exit,
    // including the early returns and exceptions.
    final Set<SearchQueryEngine.IFinderListener> internalFinderListeners = Sets.<SearchQueryEngine.IFinderListener>newHashSet();
    try {
      final Set<IMFElement> refModules = Sets.<IMFElement>newHashSet();
      final List<ISearchResultElement> baseResultElements = Lists.<ISearchResultElement>newArrayList();
      // collects the modules that contain the found elements
      SearchQueryEngine.IFinderListener _function = new SearchQueryEngine.IFinderListener() {
        @Override
        public boolean found(final ISearchResultElement resultElem) {
          // Hits that are not AbstractMFSearchResultElement, or that carry no id information, are
          // ignored. The listener returns true in every case, so it never stops the search.
          if ((!(resultElem instanceof AbstractMFSearchResultElement))) {
            return true;
          }
          AbstractMFSearchResultElement mfResultElem = ((AbstractMFSearchResultElement) resultElem);
          AbstractMFSearchResultElement.SearchResultElementId searchResultElementId = mfResultElem.getSearchResultElementId();
          if ((searchResultElementId == null)) {
            return true;
          }
          // The id field of the hit's info is used as an XPath into the same model root to find
          // the hit's element.
          final String xPath = searchResultElementId.info.id;
          boolean _isNullOrEmpty = Strings.isNullOrEmpty(xPath);
          if (_isNullOrEmpty) {
            return true;
          }
          IMFRootElement _root = searchProcessingContext.getRoot();
          IMFElement refElem = _root.selectSingleElement(xPath);
          // Finds the nearest module definition at or above the hit; hits outside any module
          // contribute nothing. The set keeps each module only once.
          final IGenericModuleDefinition<?> module = WebModelHelper.getAncestorOrSelfGenericModuleDefinition(refElem);
          boolean _notEquals = (!Objects.equal(module, null));
          if (_notEquals) {
            Preconditions.checkArgument((module instanceof IGenericModuleDefinition));
            refModules.add(module);
          }
          return true;
        }
      };
      SearchQueryEngine.IFinderListener finderListener = _function;
      internalFinderListeners.add(finderListener);
      this.addFinderListener(finderListener);
      IFile _file = searchProcessingContext.getFile();
      IMFRootElement _root = searchProcessingContext.getRoot();
      // A false here means another listener asked to stop. The method then returns before pass
      // two, and the finally block still removes both listeners.
      boolean _search = this.search(resultProject, _file, _root, resultElements, patternData, searchProcessingContext, 
        subMonitor1.newChild(7));
      boolean _not = (!_search);
      if (_not) {
        return;
      }
      // Snapshot of the direct hits; the filter below uses it to tell pass-one hits from hits that
      // pass two added.
      baseResultElements.addAll(resultElements);
      // Removed before pass two so that reference hits do not add further modules to the set.
      this.removeFinderListener(finderListener);
      boolean _isEmpty = refModules.isEmpty();
      boolean _not_1 = (!_isEmpty);
      if (_not_1) {
        // One combined pattern string for all modules, built through appendPattern, so association
        // modules also bring the patterns of their roles.
        StringBuilder patterns = new StringBuilder();
        for (final IMFElement element : refModules) {
          SearchQueryEngine.appendPattern(element, patterns, patternData.useFinalId());
        }
        String _string = patterns.toString();
        String pattern = _string;
        IFile[] _files = patternData.getFiles();
        IProject _sourceProject = patternData.getSourceProject();
        // Reference search data for the combined pattern over the same files and source project,
        // with true as the third argument rather than the query's own useFinalId value.
        final SearchPatternData patternData2 = SearchPatternData.getReferencesSearchPatternData(
          pattern, _files, true, _sourceProject);
        final Set<IGenericModuleDefinitionReference<?>> moduleInstanceUnits = Sets.<IGenericModuleDefinitionReference<?>>newHashSet();
        // collects the module instances referencing the modules
        SearchQueryEngine.IFinderListener _function_1 = new SearchQueryEngine.IFinderListener() {
          @Override
          public boolean found(final ISearchResultElement resultElem) {
            if ((!(resultElem instanceof AbstractMFSearchResultElement))) {
              return true;
            }
            AbstractMFSearchResultElement mfResultElem = ((AbstractMFSearchResultElement) resultElem);
            AbstractMFSearchResultElement.SearchResultElementId searchResultElementId = mfResultElem.getSearchResultElementId();
            if ((searchResultElementId == null)) {
              return true;
            }
            final String xPath = searchResultElementId.info.id;
            boolean _isNullOrEmpty = Strings.isNullOrEmpty(xPath);
            if (_isNullOrEmpty) {
              return true;
            }
            IMFRootElement _root = searchProcessingContext.getRoot();
            IMFElement refElem = _root.selectSingleElement(xPath);
            // Only hits that resolve to a module definition reference are counted as module
            // instances; other reference hits stay in the result list but are not counted.
            if ((refElem instanceof IGenericModuleDefinitionReference)) {
              moduleInstanceUnits.add(((IGenericModuleDefinitionReference<?>) refElem));
            }
            return true;
          }
        };
        SearchQueryEngine.IFinderListener finderListener1 = _function_1;
        internalFinderListeners.add(finderListener1);
        this.addFinderListener(finderListener1);
        IFile _file_1 = searchProcessingContext.getFile();
        IMFRootElement _root_1 = searchProcessingContext.getRoot();
        // Pass two appends to the same list as pass one; hits already present are not added again,
        // because doSearch checks contains first.
        boolean _search_1 = this.search(resultProject, _file_1, _root_1, resultElements, patternData2, searchProcessingContext, 
          subMonitor1.newChild(3));
        boolean _not_2 = (!_search_1);
        if (_not_2) {
          return;
        }
        int _size = moduleInstanceUnits.size();
        // The count is stored as a pattern data property, and it is stored only when pass two ran
        // to completion.
        patternData.setProperty("RefModuleInstanceUnitsCount", Integer.valueOf(_size));
        this.removeFinderListener(finderListener1);
        IMFRootElement rootElement = searchProcessingContext.getRoot();
        String _currentPattern = patternData.getCurrentPattern();
        // The current pattern is looked up as an element id. When it names no element, parent
        // stays null, and the filter below then removes every indirect hit.
        IMFElement selectedElem = rootElement.getElementById(_currentPattern);
        IMFElement parent = null;
        boolean _notEquals = (!Objects.equal(selectedElem, null));
        if (_notEquals) {
          IMFElement _parentElement = selectedElem.getParentElement();
          parent = _parentElement;
        }
        // Climbs from the searched element's parent to the nearest WebProject, hybrid or content
        // module definition, or action definition. That container bounds which indirect hits are
        // kept.
        while ((((((!Objects.equal(parent, null)) && (!parent.getQualifiedName().equals("WebProject"))) && 
          (!parent.getQualifiedName().equals("HybridModuleDefinition"))) && 
          (!parent.getQualifiedName().equals("ContentModuleDefinition"))) && 
          (!parent.getQualifiedName().equals("ActionDefinition")))) {
          IMFElement _parentElement_1 = parent.getParentElement();
          parent = _parentElement_1;
        }
        // indirect results outside the container of the searched element are dropped
        final Collection<ISearchResultElement> elementsToRemove = Sets.<ISearchResultElement>newHashSet();
        // For each hit, the element is located by its location path. The list of its enclosing
        // generic module definitions is collected, ending with the WebProject it belongs to.
        for (final ISearchResultElement resultElement : resultElements) {
          {
            String _location = resultElement.getLocation();
            IMFElement elem = rootElement.selectSingleElement(_location);
            // Every hit is expected to resolve; a location that selects nothing stops the method
            // with a NullPointerException naming the location.
            Preconditions.checkNotNull(elem, "Missing element %s", resultElement.getLocation());
            final Collection<IMFElement> parents = Lists.<IMFElement>newArrayList();
            IMFElement _parentElement_2 = elem.getParentElement();
            IMFElement srcParent = _parentElement_2;
            while ((!(srcParent instanceof IWebProject))) {
              {
                if ((srcParent instanceof IGenericModuleDefinition)) {
                  parents.add(srcParent);
                }
                IMFElement _parentElement_3 = srcParent.getParentElement();
                srcParent = _parentElement_3;
              }
            }
            parents.add(srcParent);
            boolean _contains = baseResultElements.contains(resultElement);
            boolean _not_3 = (!_contains);
            // Hits from pass two are marked indirect and dropped unless the searched element's
            // container appears among their ancestors. Example: with the searched element inside
            // module M, an indirect hit inside M is kept, but one inside an unrelated module N is
            // removed. When the container is the WebProject, every indirect hit under that
            // WebProject is kept.
            if (_not_3) {
              resultElement.setIndirect(true);
              boolean _contains_1 = parents.contains(parent);
              boolean _not_4 = (!_contains_1);
              if (_not_4) {
                elementsToRemove.add(resultElement);
              }
            }
          }
        }
        // Removal happens after the loop, because removing while iterating resultElements would
        // fail with a concurrent modification.
        for (final ISearchResultElement elemToRemove : elementsToRemove) {
          resultElements.remove(elemToRemove);
        }
      }
    } finally {
      // Removes the listeners this method registered and leaves listeners registered by other
      // callers in place.
      Iterator<SearchQueryEngine.IFinderListener> _iterator = internalFinderListeners.iterator();
      final Iterator<SearchQueryEngine.IFinderListener> it = _iterator;
      while (it.hasNext()) {
        SearchQueryEngine.IFinderListener _next = it.next();
        SearchQueryEngine.IFinderListener _finderListener = _next;
        this.removeFinderListener(_finderListener);
      }
      internalFinderListeners.clear();
      subMonitor1.done();
    }
  }
  
  /**
   * Picks the element to start from, sizes a monitor to the number of elements below it, and runs
   * doSearch. In SELECTION scope, the start is the selected element when its path resolves to a
   * web model element; otherwise it is the root. It returns false only when a listener asked to
   * stop.
   */
  private boolean search(final SearchResultModelBasedProject resultProject, final IFile file, final IMFRootElement root, final List<ISearchResultElement> resultElements, final SearchPatternData patternData, final ISearchProcessingContext searchProcessingContext, final IProgressMonitor monitor) {
    IWebMLElement startingElement = ((IWebMLElement) root);
    SearchPatternData.Scope _scope = patternData.getScope();
    boolean _equals = SearchPatternData.Scope.SELECTION.equals(_scope);
    if (_equals) {
      final String xPathSelectedElement = patternData.getXPathSelectedElement();
      boolean _notEquals = (!Objects.equal(xPathSelectedElement, null));
      if (_notEquals) {
        IMFElement selectedElement = root.selectSingleElement(xPathSelectedElement);
        if (selectedElement instanceof IWebMLElement) {
          startingElement = ((IWebMLElement)selectedElement);
        }
      }
    }
    int steps = 0;
    if ((startingElement instanceof IMFRootElement)) {
      int _childrenCountDeeply = (int) ((IMFRootElement) startingElement).getChildrenCountDeeply();
      steps = _childrenCountDeeply;
    } else {
      int _xifexpression = 0;
      boolean _notEquals_1 = (!Objects.equal(startingElement, null));
      if (_notEquals_1) {
        List<? extends IWebMLElement> _selectElements = startingElement.<IWebMLElement>selectElements(".//*");
        int _size = _selectElements.size();
        _xifexpression = _size;
      }
      steps = _xifexpression;
    }
    final SubMonitor subMonitor = SubMonitor.convert(monitor, steps);
    try {
      return this.doSearch(file, startingElement, resultElements, resultProject, patternData, searchProcessingContext, subMonitor);
    } finally {
      subMonitor.done();
    }
  }
  
  /**
   * Returns the processor registered for the element's exact public type, or null for a null
   * element or a type missing from PROCESSOR_MAP.
   */
  private static SearchQueryEngine.AbstractWebMLElementProcessor retrieveProcessor(final IMFElement element) {
    boolean _equals = Objects.equal(element, null);
    if (_equals) {
      return null;
    }
    Class<? extends IMFElement> _publicType = element.getPublicType();
    return SearchQueryEngine.PROCESSOR_MAP.get(_publicType);
  }
  
  /**
   * Depth-first walk. The element's processor decides whether the element is a hit and which
   * children are visited next. A new hit is recorded and announced; a false from the listeners, or
   * from any child call, stops the whole walk at once. Each visited element costs one unit of work
   * and a cancellation check in the finally block.
   */
  private boolean doSearch(final IFile file, final IWebMLElement elem, final List<ISearchResultElement> resultElements, final SearchResultElementsContainer searchResultElementsContainer, final SearchPatternData patternData, final ISearchProcessingContext searchProcessingContext, @Nonnull final SubMonitor subMonitor) {
    SearchQueryEngine.startSubTask(subMonitor, elem);
    try {
      final SearchQueryEngine.AbstractWebMLElementProcessor processor = SearchQueryEngine.retrieveProcessor(elem);
      boolean _equals = Objects.equal(processor, null);
      // An element without a processor is skipped together with its whole subtree, and the walk
      // continues with its siblings.
      if (_equals) {
        return true;
      }
      ISearchResultElement resultElem = processor.getResultElement(file, elem, patternData, searchResultElementsContainer, searchProcessingContext);
      boolean _or = false;
      boolean _equals_1 = Objects.equal(resultElem, null);
      if (_equals_1) {
        _or = true;
      } else {
        // Hits are compared with equals, so an element already reported by an earlier pass or
        // strategy is not recorded or announced twice.
        boolean _contains = resultElements.contains(resultElem);
        _or = _contains;
      }
      boolean _not = (!_or);
      if (_not) {
        // Hits that belong to another project are dropped silently, but their children are still
        // searched.
        boolean _belongsToOtherProject = resultElem.belongsToOtherProject();
        boolean _not_1 = (!_belongsToOtherProject);
        if (_not_1) {
          resultElements.add(resultElem);
          boolean _notifyFound = this.notifyFound(resultElem);
          boolean _not_2 = (!_notifyFound);
          if (_not_2) {
            return false;
          }
        }
      }
      // The processor's child list is passed to fillSourceConnections before it is iterated, so
      // the walk visits whatever the list holds after that call.
      List<? extends IMFElement> children = processor.getChildren(elem);
      AbstractWebGraphNodeConfig.<IWebMLElement>fillSourceConnections(elem, ((List<? extends IWebMLElement>)children));
      if (((children != null) && (!children.isEmpty()))) {
        for (final IMFElement child : children) {
          boolean _and = false;
          // Children that are not web model elements are skipped without being visited or ticked.
          if (!(child instanceof IWebMLElement)) {
            _and = false;
          } else {
            boolean _doSearch = this.doSearch(file, ((IWebMLElement) child), resultElements, searchResultElementsContainer, patternData, searchProcessingContext, subMonitor);
            boolean _not_3 = (!_doSearch);
            _and = _not_3;
          }
          if (_and) {
            return false;
          }
        }
      } else {
        return true;
      }
      return true;
    } finally {
      SearchQueryEngine.subTaskDone(subMonitor);
    }
  }
  
  /**
   * Registers a dedicated processor for each element kind with special rules; each entry gets its
   * own processor instance. Then every public type of the webml model factory that is still
   * unmapped gets a generic processor, so that elements of those types are also walked.
   */
  private static Map<Class<? extends IMFElement>, SearchQueryEngine.AbstractWebMLElementProcessor> getProcessorMap() {
    Map<Class<? extends IMFElement>, SearchQueryEngine.AbstractWebMLElementProcessor> map = Maps.<Class<? extends IMFElement>, SearchQueryEngine.AbstractWebMLElementProcessor>newHashMap();
    SearchQueryEngine.ElementWithDerivationQueryProcessor _elementWithDerivationQueryProcessor = new SearchQueryEngine.ElementWithDerivationQueryProcessor();
    map.put(IDomainClass.class, _elementWithDerivationQueryProcessor);
    SearchQueryEngine.ElementWithDerivationQueryProcessor _elementWithDerivationQueryProcessor_1 = new SearchQueryEngine.ElementWithDerivationQueryProcessor();
    map.put(IAttribute.class, _elementWithDerivationQueryProcessor_1);
    SearchQueryEngine.ElementWithDerivationQueryProcessor _elementWithDerivationQueryProcessor_2 = new SearchQueryEngine.ElementWithDerivationQueryProcessor();
    map.put(IAssociationRole1.class, _elementWithDerivationQueryProcessor_2);
    SearchQueryEngine.ElementWithDerivationQueryProcessor _elementWithDerivationQueryProcessor_3 = new SearchQueryEngine.ElementWithDerivationQueryProcessor();
    map.put(IAssociationRole2.class, _elementWithDerivationQueryProcessor_3);
    SearchQueryEngine.SubUnitProcessor _subUnitProcessor = new SearchQueryEngine.SubUnitProcessor();
    map.put(ISubUnit.class, _subUnitProcessor);
    SearchQueryEngine.PluginComponentProcessor _pluginComponentProcessor = new SearchQueryEngine.PluginComponentProcessor();
    map.put(IViewComponent.class, _pluginComponentProcessor);
    SearchQueryEngine.PluginComponentProcessor _pluginComponentProcessor_1 = new SearchQueryEngine.PluginComponentProcessor();
    map.put(IOperation.class, _pluginComponentProcessor_1);
    SearchQueryEngine.PluginEventProcessor _pluginEventProcessor = new SearchQueryEngine.PluginEventProcessor();
    map.put(IPluginEvent.class, _pluginEventProcessor);
    SearchQueryEngine.SubEventProcessor _subEventProcessor = new SearchQueryEngine.SubEventProcessor();
    map.put(ISubEvent.class, _subEventProcessor);
    SearchQueryEngine.ServiceDataProviderProcessor _serviceDataProviderProcessor = new SearchQueryEngine.ServiceDataProviderProcessor();
    map.put(IServiceDataProvider.class, _serviceDataProviderProcessor);
    SearchQueryEngine.SubVRuleProcessor _subVRuleProcessor = new SearchQueryEngine.SubVRuleProcessor();
    map.put(ISubVRule.class, _subVRuleProcessor);
    SearchQueryEngine.VRuleProcessor _vRuleProcessor = new SearchQueryEngine.VRuleProcessor();
    map.put(IVRule.class, _vRuleProcessor);
    SearchQueryEngine.DatabaseProcessor _databaseProcessor = new SearchQueryEngine.DatabaseProcessor();
    map.put(IDatabase.class, _databaseProcessor);
    SearchQueryEngine.DBMetaDataProcessor _dBMetaDataProcessor = new SearchQueryEngine.DBMetaDataProcessor();
    map.put(IDBMetaData.class, _dBMetaDataProcessor);
    SearchQueryEngine.SchemaHolderElementProcessor _schemaHolderElementProcessor = new SearchQueryEngine.SchemaHolderElementProcessor();
    map.put(IStoredProcedure.class, _schemaHolderElementProcessor);
    SearchQueryEngine.SchemaHolderElementProcessor _schemaHolderElementProcessor_1 = new SearchQueryEngine.SchemaHolderElementProcessor();
    map.put(ITable.class, _schemaHolderElementProcessor_1);
    SearchQueryEngine.ConditionExpressionProcessor _conditionExpressionProcessor = new SearchQueryEngine.ConditionExpressionProcessor();
    map.put(IConditionExpression.class, _conditionExpressionProcessor);
    SearchQueryEngine.ServiceClassProcessor _serviceClassProcessor = new SearchQueryEngine.ServiceClassProcessor();
    map.put(IServiceClass.class, _serviceClassProcessor);
    SearchQueryEngine.DataServiceRestrictionProcessor _dataServiceRestrictionProcessor = new SearchQueryEngine.DataServiceRestrictionProcessor();
    map.put(IDataServiceRestriction.class, _dataServiceRestrictionProcessor);
    SearchQueryEngine.AttributesRestrictionConditionProcessor _attributesRestrictionConditionProcessor = new SearchQueryEngine.AttributesRestrictionConditionProcessor();
    map.put(IAttributesRestrictionCondition.class, _attributesRestrictionConditionProcessor);
    SearchQueryEngine.UserAssociationRoleRestrictionConditionProcessor _userAssociationRoleRestrictionConditionProcessor = new SearchQueryEngine.UserAssociationRoleRestrictionConditionProcessor();
    map.put(IUserAssociationRoleRestrictionCondition.class, _userAssociationRoleRestrictionConditionProcessor);
    SearchQueryEngine.ServiceMethodElementProcessor _serviceMethodElementProcessor = new SearchQueryEngine.ServiceMethodElementProcessor();
    map.put(IServiceMethod.class, _serviceMethodElementProcessor);
    SearchQueryEngine.UserServicesElementProcessor _userServicesElementProcessor = new SearchQueryEngine.UserServicesElementProcessor();
    map.put(IUserServices.class, _userServicesElementProcessor);
    SearchQueryEngine.ParameterBindingProcessor _parameterBindingProcessor = new SearchQueryEngine.ParameterBindingProcessor();
    map.put(IParameterBinding.class, _parameterBindingProcessor);
    // every other public type gets the generic processor
    for (final Class<? extends IMFElement> publicType : MFRegistry.getModelFactory("webml").getPublicTypesByQualifiedName().values()) {
      boolean _containsKey = map.containsKey(publicType);
      if (!_containsKey) {
        SearchQueryEngine.GenericWebMLElementProcessor _genericWebMLElementProcessor = new SearchQueryEngine.GenericWebMLElementProcessor();
        map.put(publicType, _genericWebMLElementProcessor);
      }
    }
    // Wrapped read-only, so the mapping cannot change after the class has been initialised.
    Map<Class<? extends IMFElement>, SearchQueryEngine.AbstractWebMLElementProcessor> _unmodifiableMap = Collections.<Class<? extends IMFElement>, SearchQueryEngine.AbstractWebMLElementProcessor>unmodifiableMap(map);
    return _unmodifiableMap;
  }
  
  /**
   * For identifier reference searches, it matches the binding's source and target attributes
   * against reference pattern data derived from the current pattern with exact matching turned
   * off, splitting the value on space, underscore and dot. Other attributes and other search modes
   * use the default check.
   */
  private static final class ParameterBindingProcessor extends GenericWebMLElementProcessor {
    @Override
    protected boolean searchAttribute(final IMFElement elem, final IClipboardAttributeDescriptor attrDescr, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      boolean _xifexpression = false;
      if (((data.getSearchFor() == SearchPatternData.SearchFor.IDENTIFIER) && (("source".equals(attrDescr.getAttributeName()) || 
        "target".equals(attrDescr.getAttributeName())) && (data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES) || 
        data.getLimitTo().equals(SearchPatternData.LimitTo.ALL))))) {
        boolean _xblockexpression = false;
        {
          String _currentPattern = data.getCurrentPattern();
          IFile[] _files = data.getFiles();
          boolean _useFinalId = data.useFinalId();
          IProject _sourceProject = data.getSourceProject();
          final SearchPatternData patternData = SearchPatternData.getReferencesSearchPatternData(_currentPattern, _files, _useFinalId, _sourceProject);
          // The derived data drops exact matching, so the query's own exact-match setting has no
          // effect on these two attributes.
          patternData.setExactMatch(false);
          String _attributeName = attrDescr.getAttributeName();
          String _plus = ("@" + _attributeName);
          String _valueOf = elem.valueOf(_plus);
          // The separator string holds three characters: space, underscore and dot.
          _xblockexpression = this.searchAttributes(_valueOf, patternData, " _.", searchProcessingContext);
        }
        _xifexpression = _xblockexpression;
      } else {
        boolean _searchAttribute = super.searchAttribute(elem, attrDescr, data, searchResultElementsContainer, searchProcessingContext);
        _xifexpression = _searchAttribute;
      }
      return _xifexpression;
    }
  }
  
  /**
   * Uses the inherited result first. If that finds nothing, an ALL search, or any search limited
   * to REFERENCES, also scans the component's plugin properties and stops at the first property
   * hit. A property hit is reported as a hit on the component element itself.
   */
  private static final class PluginComponentProcessor extends AbstractSubUnitProcessor {
    @Override
    public ISearchResultElement getResultElement(final IFile file, final IWebMLElement elem, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      ISearchResultElement _resultElement = super.getResultElement(file, elem, data, searchResultElementsContainer, searchProcessingContext);
      boolean _notEquals = (!Objects.equal(_resultElement, null));
      if (_notEquals) {
        return _resultElement;
      }
      SearchPatternData.SearchFor _searchFor = data.getSearchFor();
      boolean _equals = (_searchFor == SearchPatternData.SearchFor.ALL);
      // The test is on SearchFor ALL or on LimitTo REFERENCES, so a NAME search limited to
      // REFERENCES also scans the properties.
      if ((_equals || (data.getLimitTo() == SearchPatternData.LimitTo.REFERENCES))) {
        final List<ISearchResultElement> elements = this.searchComponentProperties(file, elem, data, searchResultElementsContainer, searchProcessingContext, true);
        for (final ISearchResultElement result : elements) {
          boolean _notEquals_1 = (!Objects.equal(result, null));
          if (_notEquals_1) {
            return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
        }
        return null;
      }
      return null;
    }
  }
  
  /**
   * Event counterpart of PluginComponentProcessor: it uses the inherited result first, then scans
   * the event's plugin properties under the same ALL or REFERENCES condition, reporting the event
   * element itself.
   */
  private static final class PluginEventProcessor extends AbstractSubEventProcessor {
    @Override
    public ISearchResultElement getResultElement(final IFile file, final IWebMLElement elem, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      ISearchResultElement _resultElement = super.getResultElement(file, elem, data, searchResultElementsContainer, searchProcessingContext);
      boolean _notEquals = (!Objects.equal(_resultElement, null));
      if (_notEquals) {
        return _resultElement;
      }
      SearchPatternData.SearchFor _searchFor = data.getSearchFor();
      boolean _equals = (_searchFor == SearchPatternData.SearchFor.ALL);
      if ((_equals || (data.getLimitTo() == SearchPatternData.LimitTo.REFERENCES))) {
        final List<ISearchResultElement> elements = this.searchEventProperties(file, elem, data, searchResultElementsContainer, searchProcessingContext, true);
        for (final ISearchResultElement result : elements) {
          boolean _notEquals_1 = (!Objects.equal(result, null));
          if (_notEquals_1) {
            return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
        }
        return null;
      }
      return null;
    }
  }
  
  /**
   * Base for event processors. It adds sub-events to the child list and matches event plugin
   * properties according to their property type.
   */
  private abstract static class AbstractSubEventProcessor extends AbstractWebMLElementProcessor {
    @Override
    protected void fillCustomChildren(final List<IWebMLElement> list, final IWebMLElement elem) {
      if ((elem instanceof ISubEventsContainer)) {
        List<? extends ISubEvent> _subEventList = ((ISubEventsContainer)elem).getSubEventList();
        list.addAll(_subEventList);
      }
    }
    
    /**
     * Checks one event property of the given element and returns a hit on that element, or null.
     * The property type chooses where the referenced value is read: on child elements named by the
     * property, or on attributes of the element itself. It also chooses whether the value is split
     * on the type's separators or matched as a whole.
     */
    private ISearchResultElement getElementReference(final IFile file, final IEventProperty property, final IWebMLElement component, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      if ((property == null)) {
        return null;
      }
      if ((IEventProperty.TYPES_BY_ELEMENT_NAMES == null)) {
        return null;
      }
      IPluginProperty.IPropertyType propertyType = property.getPropertyType();
      boolean _equals_1 = Objects.equal(propertyType, null);
      if (_equals_1) {
        return null;
      }
      boolean _equals_2 = Objects.equal(IEventProperty.Type.SORT_ATTRIBUTES, propertyType);
      // Sort-attribute properties read an attribute from each child element named by elementName,
      // split on the type's separators; the first matching child makes the parent element the hit.
      if (_equals_2) {
        String _get = property.get("elementName");
        List<? extends IMFElement> _selectElements = component.<IMFElement>selectElements(_get);
        for (final IMFElement item : _selectElements) {
          {
            String _plus = ("@" + property.get("attributeName"));
            String _valueOf = item.valueOf(_plus);
            String _separatorChars = propertyType.getSeparatorChars();
            boolean _searchAttributes = this.searchAttributes(_valueOf, data, _separatorChars, searchProcessingContext);
            if (_searchAttributes) {
              return this.createMFSearchResultElement(file, component, searchResultElementsContainer);
            }
          }
        }
        return null;
      }
      boolean _equals_3 = Objects.equal(IEventProperty.Type.LIST, propertyType);
      // List properties read the named attribute from each selected child and match it as one
      // value.
      if (_equals_3) {
        String _get_1 = property.get("elementName");
        List<? extends IMFElement> _selectElements_1 = component.<IMFElement>selectElements(_get_1);
        for (final IMFElement item_1 : _selectElements_1) {
          {
            String _plus_1 = ("@" + property.get("attributeName"));
            String _valueOf_1 = item_1.valueOf(_plus_1);
            boolean _searchIntoValue = this.searchIntoValue(_valueOf_1, data, searchResultElementsContainer, searchProcessingContext);
            if (_searchIntoValue) {
              return this.createMFSearchResultElement(file, component, searchResultElementsContainer);
            }
          }
        }
        return null;
      }
      boolean _equals_4 = Objects.equal(IEventProperty.Type.TEXT, propertyType);
      // Text properties search the content of each selected child element as free text.
      if (_equals_4) {
        String _get_2 = property.get("elementName");
        List<? extends IMFElement> _selectElements_2 = component.<IMFElement>selectElements(_get_2);
        for (final IMFElement item_2 : _selectElements_2) {
          boolean _searchText = this.searchText(item_2, data, searchProcessingContext);
          if (_searchText) {
            return this.createMFSearchResultElement(file, component, searchResultElementsContainer);
          }
        }
        return null;
      }
      boolean _equals_5 = Objects.equal(IEventProperty.Type.TYPE, propertyType);
      // Type properties check the element's type attribute and then its subtype attribute, each as
      // a single value.
      if (_equals_5) {
        String _plus_1 = ("@" + property.get("typeAttributeName"));
        String _valueOf_1 = component.valueOf(_plus_1);
        boolean _searchIntoValue = this.searchIntoValue(_valueOf_1, data, searchResultElementsContainer, searchProcessingContext);
        if (_searchIntoValue) {
          return this.createMFSearchResultElement(file, component, searchResultElementsContainer);
        }
        String _plus_2 = ("@" + property.get("subTypeAttributeName"));
        String _valueOf_2 = component.valueOf(_plus_2);
        boolean _searchIntoValue_1 = this.searchIntoValue(_valueOf_2, data, searchResultElementsContainer, searchProcessingContext);
        if (_searchIntoValue_1) {
          return this.createMFSearchResultElement(file, component, searchResultElementsContainer);
        }
      } else {
        boolean _equals_6 = Objects.equal(IEventProperty.Type.CONTENT_TYPE, propertyType);
        if (_equals_6) {
          String _plus_3 = ("@" + property.get("attributeName"));
          String _valueOf_3 = component.valueOf(_plus_3);
          boolean _searchIntoValue_2 = this.searchIntoValue(_valueOf_3, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoValue_2) {
            return this.createMFSearchResultElement(file, component, searchResultElementsContainer);
          }
          String _plus_4 = ("@" + property.get("typeAttributeName"));
          String _valueOf_4 = component.valueOf(_plus_4);
          boolean _searchIntoValue_3 = this.searchIntoValue(_valueOf_4, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoValue_3) {
            return this.createMFSearchResultElement(file, component, searchResultElementsContainer);
          }
        } else {
          // Any other type reads the element's own attribute. It is split on the type's separators
          // when the type defines any, and otherwise matched whole.
          String separatorChars = propertyType.getSeparatorChars();
          boolean _isNullOrEmpty = Strings.isNullOrEmpty(separatorChars);
          boolean _not = (!_isNullOrEmpty);
          if (_not) {
            String _plus_5 = ("@" + property.get("attributeName"));
            String _valueOf_5 = component.valueOf(_plus_5);
            boolean _searchAttributes_1 = this.searchAttributes(_valueOf_5, data, separatorChars, searchProcessingContext);
            if (_searchAttributes_1) {
              return this.createMFSearchResultElement(file, component, searchResultElementsContainer);
            }
          } else {
            String _plus_6 = ("@" + property.get("attributeName"));
            String _valueOf_6 = component.valueOf(_plus_6);
            boolean _searchIntoValue_4 = this.searchIntoValue(_valueOf_6, data, searchResultElementsContainer, searchProcessingContext);
            if (_searchIntoValue_4) {
              return this.createMFSearchResultElement(file, component, searchResultElementsContainer);
            }
          }
        }
      }
      return null;
    }
    
    /**
     * Collects hits from the event's plugin properties and from its id-reference attributes. Every
     * entry is a hit on elem itself. With stopWhenDone, the first property hit returns at once.
     * Otherwise property hits come first, followed by at most one hit from the attributes.
     */
    protected final List<ISearchResultElement> searchEventProperties(final IFile file, final IWebMLElement elem, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext, final boolean stopWhenDone) {
      final List<ISearchResultElement> elements = Lists.<ISearchResultElement>newArrayList();
      IPluginPropertyHolder<?, ?, ?> propHolder = null;
      boolean _or = false;
      // Only plugin events, sub-events and service data providers have a property holder; other
      // elements go straight to the attribute scan.
      if ((elem instanceof IPluginEvent)) {
        _or = true;
      } else {
        if ((elem instanceof ISubEvent)) {
          _or = true;
        } else {
          _or = (elem instanceof IServiceDataProvider);
        }
      }
      if (_or) {
        IProject _project = file.getProject();
        ComponentsProjectType projectType = ComponentsProjectType.getSupportedType(_project);
        IPluginPropertyHolder _pluginPropertyHolder = UnitHelper.getPluginPropertyHolder(elem, projectType);
        propHolder = _pluginPropertyHolder;
      }
      if ((!Objects.equal(propHolder, null))) {
        for (final IPluginProperty<?> property : propHolder.getProperties()) {
          {
            IPluginProperty.IPropertyType _propertyType = property.getPropertyType();
            // Ordering properties are skipped; every other property is cast to IEventProperty,
            // which assumes the holder only holds event properties.
            boolean _notEquals = (_propertyType != IEventProperty.Type.ORDERING);
            if (_notEquals) {
              ISearchResultElement res = this.getElementReference(file, ((IEventProperty) property), elem, data, searchResultElementsContainer, searchProcessingContext);
              boolean _equals = Objects.equal(res, null);
              if (_equals) {
                continue;
              }
              elements.add(res);
              if (stopWhenDone) {
                return elements;
              }
            }
          }
        }
      }
      boolean found = false;
      // The cast assumes the element's clipboard handler is an AbstractMFClipboardHandler, since
      // its list of copied attributes is used as the attribute list.
      AbstractMFClipboardHandler mfClipboardHandler = ((AbstractMFClipboardHandler) elem.getClipboardHandler());
      for (final IClipboardAttributeDescriptor attrDescr : mfClipboardHandler.getAttributesToCopy()) {
        {
          // Only id-reference attributes that are not ordering descriptors are checked, each value
          // matched whole; the first match ends the scan.
          if (((attrDescr.isIdRefsType() && (!(attrDescr instanceof ClipboardOrderAttributeDescriptor))) && 
            this.searchIntoValue(elem.valueOf((("@" + attrDescr.getAttributeName()))), data, searchResultElementsContainer, searchProcessingContext))) {
            found = true;
            break;
          }
          if (found) {
            break;
          }
        }
      }
      if (found) {
        ISearchResultElement _createMFSearchResultElement = this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
        elements.add(_createMFSearchResultElement);
      }
      return elements;
    }
    
    /**
     * Identifier search for event elements. DECLARATIONS matches the element's own id. REFERENCES
     * scans its event properties and attributes. ALL tries the id first and then the references.
     * Any non-null entry from the scan makes the element a hit.
     */
    protected final ISearchResultElement getElementByIdentifier(final IFile file, final IWebMLElement elem, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      final SearchPatternData.LimitTo el = data.getLimitTo();
      switch (el) {
        case DECLARATIONS:
          String _valueOf = elem.valueOf("@id");
          boolean _searchIntoValue = this.searchIntoValue(_valueOf, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoValue) {
            return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
          break;
        case ALL:
          String _valueOf_1 = elem.valueOf("@id");
          boolean _searchIntoValue_1 = this.searchIntoValue(_valueOf_1, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoValue_1) {
            return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
          final List<ISearchResultElement> elements = this.searchEventProperties(file, elem, data, searchResultElementsContainer, searchProcessingContext, false);
          boolean _isEmpty = elements.isEmpty();
          boolean _not = (!_isEmpty);
          if (_not) {
            final List<ISearchResultElement> notNullElements = new ArrayList<ISearchResultElement>();
            for (final ISearchResultElement result : elements) {
              boolean _notEquals = (!Objects.equal(result, null));
              if (_notEquals) {
                notNullElements.add(result);
              }
            }
            boolean _isEmpty_1 = notNullElements.isEmpty();
            boolean _not_1 = (!_isEmpty_1);
            if (_not_1) {
              return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
            }
          }
          break;
        case REFERENCES:
          final List<ISearchResultElement> elements_1 = this.searchEventProperties(file, elem, data, searchResultElementsContainer, searchProcessingContext, false);
          boolean _isEmpty_2 = elements_1.isEmpty();
          boolean _not_2 = (!_isEmpty_2);
          if (_not_2) {
            final List<ISearchResultElement> notNullElements_1 = new ArrayList<ISearchResultElement>();
            for (final ISearchResultElement result_1 : elements_1) {
              boolean _notEquals_1 = (!Objects.equal(result_1, null));
              if (_notEquals_1) {
                notNullElements_1.add(result_1);
              }
            }
            boolean _isEmpty_3 = notNullElements_1.isEmpty();
            boolean _not_3 = (!_isEmpty_3);
            if (_not_3) {
              return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
            }
          }
          break;
        default:
          break;
      }
      return null;
    }
  }
  
  /**
   * Treats "attributes" as an ATTRIBUTES property and "associationRoles" as an
   * ASSOCIATION_ROLE_CHAIN property, so references inside those lists follow the component
   * separator rules; other attributes get the default check.
   */
  private static final class ServiceClassProcessor extends AbstractServiceElementProcessor<IServiceClass> {
    @Override
    protected IComponentProperty.Type getEquivalentPropertyType(final IServiceClass elem, final String attrName) {
      IComponentProperty.Type _xifexpression = null;
      boolean _equals = "attributes".equals(attrName);
      if (_equals) {
        _xifexpression = IComponentProperty.Type.ATTRIBUTES;
      } else {
        IComponentProperty.Type _xifexpression_1 = null;
        boolean _equals_1 = "associationRoles".equals(attrName);
        if (_equals_1) {
          _xifexpression_1 = IComponentProperty.Type.ASSOCIATION_ROLE_CHAIN;
        }
        _xifexpression = _xifexpression_1;
      }
      return _xifexpression;
    }
  }
  
  /**
   * IDENTIFIER goes through the sub-unit identifier logic, NAME matches the name attribute, and
   * ALL tries the id and name and then the component properties. searchComponentProperties accepts
   * IServiceDataProvider, so the provider's plugin properties are scanned as well.
   */
  private static final class ServiceDataProviderProcessor extends AbstractSubUnitProcessor {
    @Override
    public ISearchResultElement getResultElement(final IFile file, final IWebMLElement elem, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      final SearchPatternData.SearchFor el = data.getSearchFor();
      switch (el) {
        case IDENTIFIER:
          return this.getElementByIdentifier(file, elem, data, searchResultElementsContainer, searchProcessingContext);
        case NAME:
          String _valueOf = elem.valueOf("@name");
          boolean _searchIntoValue = this.searchIntoValue(_valueOf, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoValue) {
            return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
          break;
        case ALL:
          boolean _searchIntoIdAndName = this.searchIntoIdAndName(file, elem, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoIdAndName) {
            return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
          final List<ISearchResultElement> elements = this.searchComponentProperties(file, elem, data, searchResultElementsContainer, searchProcessingContext, false);
          boolean _isEmpty = elements.isEmpty();
          boolean _not = (!_isEmpty);
          if (_not) {
            final List<ISearchResultElement> notNullElements = new ArrayList<ISearchResultElement>();
            for (final ISearchResultElement result : elements) {
              boolean _notEquals = (!Objects.equal(result, null));
              if (_notEquals) {
                notNullElements.add(result);
              }
            }
            boolean _isEmpty_1 = notNullElements.isEmpty();
            boolean _not_1 = (!_isEmpty_1);
            if (_not_1) {
              return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
            }
          }
          break;
        default:
          break;
      }
      return null;
    }
  }
  
  /**
   * Sub-event counterpart of SubUnitProcessor. The only difference is that ALL and the identifier
   * logic scan event properties rather than component properties.
   */
  private static final class SubEventProcessor extends AbstractSubEventProcessor {
    @Override
    public ISearchResultElement getResultElement(final IFile file, final IWebMLElement elem, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      final SearchPatternData.SearchFor el = data.getSearchFor();
      switch (el) {
        case IDENTIFIER:
          return this.getElementByIdentifier(file, elem, data, searchResultElementsContainer, searchProcessingContext);
        case NAME:
          String _valueOf = elem.valueOf("@name");
          boolean _searchIntoValue = this.searchIntoValue(_valueOf, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoValue) {
            return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
          break;
        case ALL:
          boolean _searchIntoIdAndName = this.searchIntoIdAndName(file, elem, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoIdAndName) {
            return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
          final List<ISearchResultElement> elements = this.searchEventProperties(file, elem, data, searchResultElementsContainer, searchProcessingContext, false);
          boolean _isEmpty = elements.isEmpty();
          boolean _not = (!_isEmpty);
          if (_not) {
            final List<ISearchResultElement> notNullElements = new ArrayList<ISearchResultElement>();
            for (final ISearchResultElement result : elements) {
              boolean _notEquals = (!Objects.equal(result, null));
              if (_notEquals) {
                notNullElements.add(result);
              }
            }
            boolean _isEmpty_1 = notNullElements.isEmpty();
            boolean _not_1 = (!_isEmpty_1);
            if (_not_1) {
              return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
            }
          }
          break;
        default:
          break;
      }
      return null;
    }
  }
  
  /**
   * Registered for stored procedures and tables. Only ALL searches match, and only on the schema
   * attribute; IDENTIFIER and NAME searches never report these elements, though the walk still
   * visits their children.
   */
  private static final class SchemaHolderElementProcessor extends AbstractWebMLElementProcessor {
    @Override
    public ISearchResultElement getResultElement(final IFile file, final IWebMLElement elem, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      SearchPatternData.SearchFor el = data.getSearchFor();
      switch (el) {
        case ALL:
          String _valueOf = elem.valueOf("@schema");
          boolean _searchIntoValue = this.searchIntoValue(_valueOf, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoValue) {
            return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
          break;
        default:
          break;
      }
      return null;
    }
  }
  
  /**
   * For identifier reference searches, the assignedUserAssociationRoles attribute is split on
   * spaces, so each assigned role id is matched on its own.
   */
  private static final class ServiceMethodElementProcessor extends GenericWebMLElementProcessor {
    @Override
    protected boolean searchAttribute(final IMFElement elem, final IClipboardAttributeDescriptor attrDescr, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      boolean _xifexpression = false;
      if (((data.getSearchFor() == SearchPatternData.SearchFor.IDENTIFIER) && "assignedUserAssociationRoles".equals(attrDescr.getAttributeName()) && (data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES) || 
        data.getLimitTo().equals(SearchPatternData.LimitTo.ALL)))) {
        String _attributeName = attrDescr.getAttributeName();
        String _plus = ("@" + _attributeName);
        String _valueOf = elem.valueOf(_plus);
        _xifexpression = this.searchAttributes(_valueOf, data, " ", searchProcessingContext);
      } else {
        boolean _searchAttribute = super.searchAttribute(elem, attrDescr, data, searchResultElementsContainer, searchProcessingContext);
        _xifexpression = _searchAttribute;
      }
      return _xifexpression;
    }
  }
  
  /**
   * Identifier search uses the component-property logic of the base class, NAME matches the name
   * attribute only, and ALL tries the id and name before the component properties.
   */
  private static final class SubUnitProcessor extends AbstractSubUnitProcessor {
    @Override
    public ISearchResultElement getResultElement(final IFile file, final IWebMLElement elem, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      SearchPatternData.SearchFor el = data.getSearchFor();
      switch (el) {
        case IDENTIFIER:
          return this.getElementByIdentifier(file, elem, data, searchResultElementsContainer, searchProcessingContext);
        case NAME:
          String _valueOf = elem.valueOf("@name");
          boolean _searchIntoValue = this.searchIntoValue(_valueOf, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoValue) {
            return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
          break;
        case ALL:
          boolean _searchIntoIdAndName = this.searchIntoIdAndName(file, elem, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoIdAndName) {
            return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
          final List<ISearchResultElement> elements = this.searchComponentProperties(file, elem, data, searchResultElementsContainer, searchProcessingContext, false);
          boolean _isEmpty = elements.isEmpty();
          boolean _not = (!_isEmpty);
          if (_not) {
            final List<ISearchResultElement> notNullElements = new ArrayList<ISearchResultElement>();
            for (final ISearchResultElement result : elements) {
              boolean _notEquals = (!Objects.equal(result, null));
              if (_notEquals) {
                notNullElements.add(result);
              }
            }
            boolean _isEmpty_1 = notNullElements.isEmpty();
            boolean _not_1 = (!_isEmpty_1);
            if (_not_1) {
              return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
            }
          }
          break;
        default:
          break;
      }
      return null;
    }
  }
  
  /**
   * Same dispatch as SubUnitProcessor, but ALL falls back to the validation rule properties of the
   * base class.
   */
  private static final class SubVRuleProcessor extends AbstractSubVRuleProcessor {
    @Override
    public ISearchResultElement getResultElement(final IFile file, final IWebMLElement elem, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      SearchPatternData.SearchFor el = data.getSearchFor();
      switch (el) {
        case IDENTIFIER:
          return this.getElementByIdentifier(file, elem, data, searchResultElementsContainer, searchProcessingContext);
        case NAME:
          String _valueOf = elem.valueOf("@name");
          boolean _searchIntoValue = this.searchIntoValue(_valueOf, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoValue) {
            return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
          break;
        case ALL:
          boolean _searchIntoIdAndName = this.searchIntoIdAndName(file, elem, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoIdAndName) {
            return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
          final List<ISearchResultElement> elements = this.searchVRuleProperties(file, elem, data, searchResultElementsContainer, searchProcessingContext);
          boolean _isEmpty = elements.isEmpty();
          boolean _not = (!_isEmpty);
          if (_not) {
            final List<ISearchResultElement> notNullElements = new ArrayList<ISearchResultElement>();
            for (final ISearchResultElement result : elements) {
              boolean _notEquals = (!Objects.equal(result, null));
              if (_notEquals) {
                notNullElements.add(result);
              }
            }
            boolean _isEmpty_1 = notNullElements.isEmpty();
            boolean _not_1 = (!_isEmpty_1);
            if (_not_1) {
              return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
            }
          }
          break;
        default:
          break;
      }
      return null;
    }
  }
  
  /**
   * Base for component and sub-unit processors. It adds sub-units and validation rules to the
   * child list and matches plugin component properties according to their property type.
   */
  private abstract static class AbstractSubUnitProcessor extends AbstractWebMLElementProcessor {
    @Override
    protected void fillCustomChildren(final List<IWebMLElement> list, final IWebMLElement elem) {
      if ((elem instanceof ISubUnitsContainer)) {
        List<? extends ISubUnit> _subUnitList = ((ISubUnitsContainer)elem).getSubUnitList();
        list.addAll(_subUnitList);
      }
      if ((elem instanceof IVRulesContainer)) {
        List<? extends IVRule> _vRuleList = ((IVRulesContainer)elem).getVRuleList();
        list.addAll(_vRuleList);
      }
    }
    
    /**
     * Component counterpart of the event getElementReference, with one more case: validation-link
     * properties read the linkId of each VRValidationLink child and split it on the type's
     * separators. As before, any hit is reported on the component element, never on the child.
     */
    private ISearchResultElement getElementReference(final IFile file, final IComponentProperty property, final IWebMLElement component, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      if ((property == null)) {
        return null;
      }
      if ((IComponentProperty.TYPES_BY_ELEMENT_NAMES == null)) {
        return null;
      }
      IPluginProperty.IPropertyType propertyType = property.getPropertyType();
      boolean _equals_1 = Objects.equal(propertyType, null);
      if (_equals_1) {
        return null;
      }
      boolean _equals_2 = Objects.equal(IComponentProperty.Type.SORT_ATTRIBUTES, propertyType);
      if (_equals_2) {
        String _get = property.get("elementName");
        List<? extends IMFElement> _selectElements = component.<IMFElement>selectElements(_get);
        for (final IMFElement item : _selectElements) {
          {
            String _plus = ("@" + property.get("attributeName"));
            String _valueOf = item.valueOf(_plus);
            String _separatorChars = propertyType.getSeparatorChars();
            boolean _searchAttributes = this.searchAttributes(_valueOf, data, _separatorChars, searchProcessingContext);
            if (_searchAttributes) {
              return this.createMFSearchResultElement(file, component, searchResultElementsContainer);
            }
          }
        }
        return null;
      }
      boolean _equals_3 = Objects.equal(IComponentProperty.Type.LIST, propertyType);
      if (_equals_3) {
        String _get_1 = property.get("elementName");
        List<? extends IMFElement> _selectElements_1 = component.<IMFElement>selectElements(_get_1);
        for (final IMFElement item_1 : _selectElements_1) {
          {
            String _plus_1 = ("@" + property.get("attributeName"));
            String _valueOf_1 = item_1.valueOf(_plus_1);
            boolean _searchIntoValue = this.searchIntoValue(_valueOf_1, data, searchResultElementsContainer, searchProcessingContext);
            if (_searchIntoValue) {
              return this.createMFSearchResultElement(file, component, searchResultElementsContainer);
            }
          }
        }
        return null;
      }
      boolean _equals_4 = Objects.equal(IComponentProperty.Type.VALIDATION_LINKS, propertyType);
      if (_equals_4) {
        List<? extends IMFElement> _selectElements_2 = component.<IMFElement>selectElements("VRValidationLink");
        for (final IMFElement item_2 : _selectElements_2) {
          {
            String _valueOf_2 = item_2.valueOf("@linkId");
            String _separatorChars_1 = propertyType.getSeparatorChars();
            boolean _searchAttributes_1 = this.searchAttributes(_valueOf_2, data, _separatorChars_1, searchProcessingContext);
            if (_searchAttributes_1) {
              return this.createMFSearchResultElement(file, component, searchResultElementsContainer);
            }
          }
        }
        return null;
      }
      boolean _equals_5 = Objects.equal(IComponentProperty.Type.TEXT, propertyType);
      if (_equals_5) {
        String _get_2 = property.get("elementName");
        List<? extends IMFElement> _selectElements_3 = component.<IMFElement>selectElements(_get_2);
        for (final IMFElement item_3 : _selectElements_3) {
          boolean _searchText = this.searchText(item_3, data, searchProcessingContext);
          if (_searchText) {
            return this.createMFSearchResultElement(file, component, searchResultElementsContainer);
          }
        }
        return null;
      }
      boolean _equals_6 = Objects.equal(IComponentProperty.Type.TYPE, propertyType);
      if (_equals_6) {
        String _plus_1 = ("@" + property.get("typeAttributeName"));
        String _valueOf_2 = component.valueOf(_plus_1);
        boolean _searchIntoValue = this.searchIntoValue(_valueOf_2, data, searchResultElementsContainer, searchProcessingContext);
        if (_searchIntoValue) {
          return this.createMFSearchResultElement(file, component, searchResultElementsContainer);
        }
        String _plus_2 = ("@" + property.get("subTypeAttributeName"));
        String _valueOf_3 = component.valueOf(_plus_2);
        boolean _searchIntoValue_1 = this.searchIntoValue(_valueOf_3, data, searchResultElementsContainer, searchProcessingContext);
        if (_searchIntoValue_1) {
          return this.createMFSearchResultElement(file, component, searchResultElementsContainer);
        }
      } else {
        boolean _equals_7 = Objects.equal(IComponentProperty.Type.CONTENT_TYPE, propertyType);
        if (_equals_7) {
          String _plus_3 = ("@" + property.get("attributeName"));
          String _valueOf_4 = component.valueOf(_plus_3);
          boolean _searchIntoValue_2 = this.searchIntoValue(_valueOf_4, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoValue_2) {
            return this.createMFSearchResultElement(file, component, searchResultElementsContainer);
          }
          String _plus_4 = ("@" + property.get("typeAttributeName"));
          String _valueOf_5 = component.valueOf(_plus_4);
          boolean _searchIntoValue_3 = this.searchIntoValue(_valueOf_5, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoValue_3) {
            return this.createMFSearchResultElement(file, component, searchResultElementsContainer);
          }
        } else {
          String separatorChars = propertyType.getSeparatorChars();
          boolean _isNullOrEmpty = Strings.isNullOrEmpty(separatorChars);
          boolean _not = (!_isNullOrEmpty);
          if (_not) {
            String _plus_5 = ("@" + property.get("attributeName"));
            String _valueOf_6 = component.valueOf(_plus_5);
            boolean _searchAttributes_2 = this.searchAttributes(_valueOf_6, data, separatorChars, searchProcessingContext);
            if (_searchAttributes_2) {
              return this.createMFSearchResultElement(file, component, searchResultElementsContainer);
            }
          } else {
            String _plus_6 = ("@" + property.get("attributeName"));
            String _valueOf_7 = component.valueOf(_plus_6);
            boolean _searchIntoValue_4 = this.searchIntoValue(_valueOf_7, data, searchResultElementsContainer, searchProcessingContext);
            if (_searchIntoValue_4) {
              return this.createMFSearchResultElement(file, component, searchResultElementsContainer);
            }
          }
        }
      }
      return null;
    }
    
    /**
     * Collects hits from the component's plugin properties and its id-reference attributes, in the
     * same way as searchEventProperties. A property holder is looked up only for plugin
     * components, sub-units and service data providers, using the component project type of the
     * file's project.
     */
    protected final List<ISearchResultElement> searchComponentProperties(final IFile file, final IWebMLElement elem, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext, final boolean stopWhenDone) {
      final List<ISearchResultElement> elements = Lists.<ISearchResultElement>newArrayList();
      IPluginPropertyHolder<?, ?, ?> propHolder = null;
      boolean _or = false;
      boolean _or_1 = false;
      if ((elem instanceof IPluginComponent)) {
        _or_1 = true;
      } else {
        _or_1 = (elem instanceof ISubUnit);
      }
      if (_or_1) {
        _or = true;
      } else {
        _or = (elem instanceof IServiceDataProvider);
      }
      if (_or) {
        IProject _project = file.getProject();
        ComponentsProjectType projectType = ComponentsProjectType.getSupportedType(_project);
        IPluginPropertyHolder _pluginPropertyHolder = UnitHelper.getPluginPropertyHolder(elem, projectType);
        propHolder = _pluginPropertyHolder;
      }
      if ((!Objects.equal(propHolder, null))) {
        for (final IPluginProperty<?> property : propHolder.getProperties()) {
          {
            IPluginProperty.IPropertyType _propertyType = property.getPropertyType();
            boolean _notEquals = (_propertyType != IComponentProperty.Type.ORDERING);
            if (_notEquals) {
              ISearchResultElement res = this.getElementReference(file, ((IComponentProperty) property), elem, data, searchResultElementsContainer, searchProcessingContext);
              boolean _equals = Objects.equal(res, null);
              if (_equals) {
                continue;
              }
              elements.add(res);
              if (stopWhenDone) {
                return elements;
              }
            }
          }
        }
      }
      boolean found = false;
      AbstractMFClipboardHandler mfClipboardHandler = ((AbstractMFClipboardHandler) elem.getClipboardHandler());
      for (final IClipboardAttributeDescriptor attrDescr : mfClipboardHandler.getAttributesToCopy()) {
        {
          if (((attrDescr.isIdRefsType() && (!(attrDescr instanceof ClipboardOrderAttributeDescriptor))) && 
            this.searchIntoValue(elem.valueOf((("@" + attrDescr.getAttributeName()))), data, searchResultElementsContainer, searchProcessingContext))) {
            found = true;
            break;
          }
          if (found) {
            break;
          }
        }
      }
      if (found) {
        ISearchResultElement _createMFSearchResultElement = this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
        elements.add(_createMFSearchResultElement);
      }
      return elements;
    }
    
    /**
     * Identifier search for component elements. DECLARATIONS matches the element's own id,
     * REFERENCES scans its component properties and attributes, and ALL tries the id first and
     * then the references.
     */
    protected final ISearchResultElement getElementByIdentifier(final IFile file, final IWebMLElement elem, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      final SearchPatternData.LimitTo el = data.getLimitTo();
      switch (el) {
        case DECLARATIONS:
          String _valueOf = elem.valueOf("@id");
          boolean _searchIntoValue = this.searchIntoValue(_valueOf, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoValue) {
            return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
          break;
        case ALL:
          String _valueOf_1 = elem.valueOf("@id");
          boolean _searchIntoValue_1 = this.searchIntoValue(_valueOf_1, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoValue_1) {
            return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
          final List<ISearchResultElement> elements = this.searchComponentProperties(file, elem, data, searchResultElementsContainer, searchProcessingContext, 
            false);
          boolean _isEmpty = elements.isEmpty();
          boolean _not = (!_isEmpty);
          if (_not) {
            final List<ISearchResultElement> notNullElements = new ArrayList<ISearchResultElement>();
            for (final ISearchResultElement result : elements) {
              boolean _notEquals = (!Objects.equal(result, null));
              if (_notEquals) {
                notNullElements.add(result);
              }
            }
            boolean _isEmpty_1 = notNullElements.isEmpty();
            boolean _not_1 = (!_isEmpty_1);
            if (_not_1) {
              return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
            }
          }
          break;
        case REFERENCES:
          final List<ISearchResultElement> elements_1 = this.searchComponentProperties(file, elem, data, searchResultElementsContainer, searchProcessingContext, false);
          boolean _isEmpty_2 = elements_1.isEmpty();
          boolean _not_2 = (!_isEmpty_2);
          if (_not_2) {
            final List<ISearchResultElement> notNullElements_1 = new ArrayList<ISearchResultElement>();
            for (final ISearchResultElement result_1 : elements_1) {
              boolean _notEquals_1 = (!Objects.equal(result_1, null));
              if (_notEquals_1) {
                notNullElements_1.add(result_1);
              }
            }
            boolean _isEmpty_3 = notNullElements_1.isEmpty();
            boolean _not_3 = (!_isEmpty_3);
            if (_not_3) {
              return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
            }
          }
          break;
        default:
          break;
      }
      return null;
    }
  }
  
  /**
   * Treats the condition's "role" attribute as an association-role chain, so each role id in the
   * chain is matched with that type's separators.
   */
  private static final class UserAssociationRoleRestrictionConditionProcessor extends AbstractServiceElementProcessor<IUserAssociationRoleRestrictionCondition> {
    @Override
    protected IComponentProperty.Type getEquivalentPropertyType(final IUserAssociationRoleRestrictionCondition elem, final String attrName) {
      IComponentProperty.Type _xifexpression = null;
      boolean _equals = "role".equals(attrName);
      if (_equals) {
        _xifexpression = IComponentProperty.Type.ASSOCIATION_ROLE_CHAIN;
      }
      return _xifexpression;
    }
  }
  
  /**
   * For identifier reference searches, associationRoles is split on spaces and dots, so each role
   * in a dotted chain is matched on its own.
   */
  private static final class UserServicesElementProcessor extends GenericWebMLElementProcessor {
    @Override
    protected boolean searchAttribute(final IMFElement elem, final IClipboardAttributeDescriptor attrDescr, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      boolean _xifexpression = false;
      if (((data.getSearchFor() == SearchPatternData.SearchFor.IDENTIFIER) && "associationRoles".equals(attrDescr.getAttributeName()) && (data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES) || 
        data.getLimitTo().equals(SearchPatternData.LimitTo.ALL)))) {
        String _attributeName = attrDescr.getAttributeName();
        String _plus = ("@" + _attributeName);
        String _valueOf = elem.valueOf(_plus);
        _xifexpression = this.searchAttributes(_valueOf, data, " .", searchProcessingContext);
      } else {
        boolean _searchAttribute = super.searchAttribute(elem, attrDescr, data, searchResultElementsContainer, searchProcessingContext);
        _xifexpression = _searchAttribute;
      }
      return _xifexpression;
    }
  }
  
  /**
   * Identical dispatch to SubVRuleProcessor, registered for top-level validation rules.
   */
  private static final class VRuleProcessor extends AbstractSubVRuleProcessor {
    @Override
    public ISearchResultElement getResultElement(final IFile file, final IWebMLElement elem, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      SearchPatternData.SearchFor el = data.getSearchFor();
      switch (el) {
        case IDENTIFIER:
          return this.getElementByIdentifier(file, elem, data, searchResultElementsContainer, searchProcessingContext);
        case NAME:
          String _valueOf = elem.valueOf("@name");
          boolean _searchIntoValue = this.searchIntoValue(_valueOf, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoValue) {
            return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
          break;
        case ALL:
          boolean _searchIntoIdAndName = this.searchIntoIdAndName(file, elem, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoIdAndName) {
            return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
          final List<ISearchResultElement> elements = this.searchVRuleProperties(file, elem, data, searchResultElementsContainer, searchProcessingContext);
          boolean _isEmpty = elements.isEmpty();
          boolean _not = (!_isEmpty);
          if (_not) {
            final List<ISearchResultElement> notNullElements = new ArrayList<ISearchResultElement>();
            for (final ISearchResultElement result : elements) {
              boolean _notEquals = (!Objects.equal(result, null));
              if (_notEquals) {
                notNullElements.add(result);
              }
            }
            boolean _isEmpty_1 = notNullElements.isEmpty();
            boolean _not_1 = (!_isEmpty_1);
            if (_not_1) {
              return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
            }
          }
          break;
        default:
          break;
      }
      return null;
    }
  }
  
  /**
   * Base for validation rule processors. It adds sub-rules to the child list and matches the
   * rule's validation properties.
   */
  private abstract static class AbstractSubVRuleProcessor extends AbstractWebMLElementProcessor {
    @Override
    protected void fillCustomChildren(final List<IWebMLElement> list, final IWebMLElement elem) {
      if ((elem instanceof ISubVRulesContainer)) {
        List<? extends ISubVRule> _subVRuleList = ((ISubVRulesContainer)elem).getSubVRuleList();
        list.addAll(_subVRuleList);
      }
    }
    
    /**
     * Returns a hit on the rule element when the attribute named by the property, split on the
     * separators that VRuleHelper derives for that property, contains a pattern. A property
     * without separators never produces a hit here.
     */
    private ISearchResultElement getElementReference(final IFile file, final IValidationProperty property, final IWebMLElement vRuleElement, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      if ((property == null)) {
        return null;
      }
      if ((IComponentProperty.TYPES_BY_ELEMENT_NAMES == null)) {
        return null;
      }
      String separatorChars = VRuleHelper.getSeparatorChars(property);
      boolean _isEmpty = StringUtils.isEmpty(separatorChars);
      boolean _not = (!_isEmpty);
      if (_not) {
        // The attribute name comes from the property's own attributeName value, while the value
        // itself is read from the rule element.
        Object _valueOf = property.valueOf("@attributeName");
        String _plus = ("@" + _valueOf);
        String _valueOf_1 = vRuleElement.valueOf(_plus);
        boolean _searchAttributes = this.searchAttributes(_valueOf_1, data, separatorChars, searchProcessingContext);
        if (_searchAttributes) {
          return this.createMFSearchResultElement(file, vRuleElement, searchResultElementsContainer);
        }
      }
      return null;
    }
    
    /**
     * Collects hits from the rule's validation container properties and its id-reference
     * attributes. Validation containers are resolved only for sub-rule containers. Link properties
     * match each VRValidationLink's linkId whole and add one hit for the element. Other
     * non-ordering properties add the result of getElementReference, which may be null.
     */
    protected final List<ISearchResultElement> searchVRuleProperties(final IFile file, final IWebMLElement elem, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      final List<ISearchResultElement> elements = new ArrayList<ISearchResultElement>();
      ISubVRulesContainer vRuleElement = null;
      IValidationContainer validationContainer = null;
      if ((elem instanceof ISubVRulesContainer)) {
        vRuleElement = ((ISubVRulesContainer) elem);
        ISubVRulesContainer _vRuleElement = vRuleElement;
        IProject _project = file.getProject();
        IValidationContainer _validationContainer = VRuleHelper.getValidationContainer(_vRuleElement, _project);
        validationContainer = _validationContainer;
      }
      if ((validationContainer != null)) {
        for (final IValidationProperty property : validationContainer.getPropertyList()) {
          if ((property instanceof IValidationLinksProperty)) {
            boolean found = false;
            List<? extends IMFElement> _selectElements = elem.<IMFElement>selectElements("VRValidationLink");
            for (final IMFElement child : _selectElements) {
              String _valueOf = child.valueOf("@linkId");
              boolean _searchIntoValue = this.searchIntoValue(_valueOf, data, searchResultElementsContainer, searchProcessingContext);
              if (_searchIntoValue) {
                found = true;
                break;
              }
            }
            if (found) {
              ISearchResultElement _createMFSearchResultElement = this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
              elements.add(_createMFSearchResultElement);
            }
          } else {
            if ((!(property instanceof IOrderingProperty))) {
              ISearchResultElement _elementReference = this.getElementReference(file, property, elem, data, searchResultElementsContainer, searchProcessingContext);
              // A null is added when the property does not match; callers therefore keep only the
              // non-null entries before deciding on a hit.
              elements.add(_elementReference);
            }
          }
        }
      }
      boolean found_1 = false;
      AbstractMFClipboardHandler mfClipboardHandler = ((AbstractMFClipboardHandler) elem.getClipboardHandler());
      for (final IClipboardAttributeDescriptor attrDescr : mfClipboardHandler.getAttributesToCopy()) {
        {
          if (((attrDescr.isIdRefsType() && (!(attrDescr instanceof ClipboardOrderAttributeDescriptor))) && 
            this.searchIntoValue(elem.valueOf((("@" + attrDescr.getAttributeName()))), data, searchResultElementsContainer, searchProcessingContext))) {
            found_1 = true;
            break;
          }
          if (found_1) {
            break;
          }
        }
      }
      if (found_1) {
        ISearchResultElement _createMFSearchResultElement = this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
        elements.add(_createMFSearchResultElement);
      }
      return elements;
    }
    
    /**
     * Identifier search for validation rules. DECLARATIONS matches the id, REFERENCES uses the
     * rule properties, and ALL tries the id first. The non-null filtering matters here because
     * searchVRuleProperties can return null entries.
     */
    protected final ISearchResultElement getElementByIdentifier(final IFile file, final IWebMLElement elem, final SearchPatternData data, final SearchResultElementsContainer searchResultElementsContainer, final ISearchProcessingContext searchProcessingContext) {
      final SearchPatternData.LimitTo el = data.getLimitTo();
      switch (el) {
        case DECLARATIONS:
          String _valueOf = elem.valueOf("@id");
          boolean _searchIntoValue = this.searchIntoValue(_valueOf, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoValue) {
            return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
          break;
        case ALL:
          String _valueOf_1 = elem.valueOf("@id");
          boolean _searchIntoValue_1 = this.searchIntoValue(_valueOf_1, data, searchResultElementsContainer, searchProcessingContext);
          if (_searchIntoValue_1) {
            return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
          }
          final List<ISearchResultElement> elements = this.searchVRuleProperties(file, elem, data, searchResultElementsContainer, searchProcessingContext);
          boolean _isEmpty = elements.isEmpty();
          boolean _not = (!_isEmpty);
          if (_not) {
            final List<ISearchResultElement> notNullElements = new ArrayList<ISearchResultElement>();
            for (final ISearchResultElement result : elements) {
              boolean _notEquals = (!Objects.equal(result, null));
              if (_notEquals) {
                notNullElements.add(result);
              }
            }
            boolean _isEmpty_1 = notNullElements.isEmpty();
            boolean _not_1 = (!_isEmpty_1);
            if (_not_1) {
              return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
            }
          }
          break;
        case REFERENCES:
          final List<ISearchResultElement> elements_1 = this.searchVRuleProperties(file, elem, data, searchResultElementsContainer, searchProcessingContext);
          boolean _isEmpty_2 = elements_1.isEmpty();
          boolean _not_2 = (!_isEmpty_2);
          if (_not_2) {
            final List<ISearchResultElement> notNullElements_1 = new ArrayList<ISearchResultElement>();
            for (final ISearchResultElement result_1 : elements_1) {
              boolean _notEquals_1 = (!Objects.equal(result_1, null));
              if (_notEquals_1) {
                notNullElements_1.add(result_1);
              }
            }
            boolean _isEmpty_3 = notNullElements_1.isEmpty();
            boolean _not_3 = (!_isEmpty_3);
            if (_not_3) {
              return this.createMFSearchResultElement(file, elem, searchResultElementsContainer);
            }
          }
          break;
        default:
          break;
      }
      return null;
    }
  }
}
