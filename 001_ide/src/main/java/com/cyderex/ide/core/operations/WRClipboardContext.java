/*
 * Pastes copied model elements into a target model, giving them new ids and then rewriting the id
 * references that the pasted elements carry. The base class calls the registerFullId overrides for
 * each copied element. They sort the element into sets of parameter bindings, variables, pages,
 * selectors and old view-component and panel ids, and for component-like elements they store the
 * ids of their descendants and referenced definitions under the new id. replaceIds reads all of
 * these, so it must run after registration has finished. getIdPrefix picks the id prefix and
 * category from the element's sub-unit path. doRealignCoordinates moves pasted elements diagonally
 * until they no longer sit on existing ones.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFCoordinates;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ModelAccessException;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IDPrefixComponentType;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.mf.operations.PasteOperationInfo;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.SelectionExpressionHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.model.IFloatingEventsContainer;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutEventContainer;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IParameterHolder;
import com.cyderex.ide.model.IPluginComponentContainer;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.ISubComponentType;
import com.cyderex.ide.units.core.ISubEventType;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.Node;
import org.eclipse.core.resources.IProject;

public final class WRClipboardContext extends MFAbstractClipboardContext {
	/**
	 * Identity markers: each is a distinct empty anonymous subclass, and they are only ever
	 * compared with ==. getIdPrefix uses this one for a null or empty path, and computeNewId then
	 * derives the id from the element's public type instead of a prefix.
	 */
	private static final IDPrefixComponentType NON_CUSTOM_ELEMENT = new IDPrefixComponentType() {
	};
	
  /**
   * Public category markers that getIdPrefix attaches to an IdPrefixInfo, one for each kind of
   * unit or event type found for a path.
   */
  public static final IDPrefixComponentType COMPONENT = new IDPrefixComponentType() {
  };
  
  public static final IDPrefixComponentType SUB_UNIT = new IDPrefixComponentType() {
  };
  
  public static final IDPrefixComponentType PLUGIN_EVENT = new IDPrefixComponentType() {
  };
  
  public static final IDPrefixComponentType PLUGIN_SUB_EVENT = new IDPrefixComponentType() {
  };
  
  public static final IDPrefixComponentType VRULE_ELEMENT = new IDPrefixComponentType() {
  };
  
	/**
	 * Pages registered through the three-argument registerFullId; replaceIds rewrites urlFragment
	 * on those that have one.
	 */
	private final Set<IPage> pages = Sets.newHashSet();
	
  /**
   * Bindings from registration plus any passed to the constructor; replaceIds rewrites their
   * source and target attributes.
   */
  private final Set<IParameterBinding> parameterBindings = Sets.newHashSet();
  
  /**
   * Registered variables; replaceIds rewrites their parameter attribute, and variables without a
   * page component id also supply candidate old ids for page urlFragment values.
   */
  private final Set<IVariable> variables = Sets.newHashSet();
  
  /**
   * Sub-units, sub-events and sub-vrules whose type is a conditional expression; replaceIds
   * rewrites their expression attribute.
   */
  private final Set<IMFElement> selectors = Sets.newHashSet();
  
  /**
   * Old ids of pasted view components registered as COMPONENT, PLUGIN_EVENT or NON_CUSTOM_ELEMENT,
   * used to rename layout events that embed the old id.
   */
  private final Set<String> oldViewComponentIds = Sets.newHashSet();
  
  private final Set<String> oldPanelIds = Sets.newHashSet();
  
  /**
   * Keyed by new element id; each value is the longest-first id array from
   * getIdsArrayForLinkParamReplace, giving the candidate old ids to replace inside that element's
   * parameter references.
   */
  private final Map<String, String[]> componentId2DescIdsMap = Maps.newHashMap();
  
  /**
   * Tags whose referenced definitions also contribute ids in _fillIdRefs; each one has its own
   * branch there.
   */
  public static final Set<String> TAGS_WITH_TOTAL_REFS;
  static {
	  Set<String> set = new HashSet<String>();
	  set.add("ScheduleJob");
	  set.add("Action");
	  set.add("Module");
	  set.add("JumpEvent");
	  TAGS_WITH_TOTAL_REFS = Collections.unmodifiableSet(set);
  }
  
  public WRClipboardContext(Set<ClipboardElement> copiedElemSet, IMFRootElement targetRootElement,
      IMFElement mainTargetElem, int x, int y, boolean hasCursorLocation, boolean translateCoordinates, 
      boolean excludeExternalConnections, 
      Map<String, String[]> moduleAndJobUnitId2DescIdsMap,
      Set<IParameterBinding> moduleAndJobUnitParameterBindings, 
      Map<String, String> initOldId2newIdMap, 
      IProject[] referencedProjects,
      IProject project) {
    super(copiedElemSet, targetRootElement, mainTargetElem, x, y, hasCursorLocation, translateCoordinates, 
        excludeExternalConnections, 
        initOldId2newIdMap, 
        project);
    
    // A null argument means nothing is preloaded. Preloaded entries survive registration, because
    // registerFullId only adds keys that are absent.
    if (moduleAndJobUnitId2DescIdsMap != null) {
      componentId2DescIdsMap.putAll(moduleAndJobUnitId2DescIdsMap);
    }

    if (moduleAndJobUnitParameterBindings != null) {
      parameterBindings.addAll(moduleAndJobUnitParameterBindings);
    }
    
  }
  
  /**
   * An id counts as used only if the base class reports it and the element it resolves to is not
   * assigned to another project by EnterpriseCore.
   */
  @Override
  public boolean isUsedInProject(String id) {
    if (!super.isUsedInProject(id)) {
      return false;
    }
    IMFElement e = getRootElement().getElementById(id);
    if (EnterpriseCore.belongsToOtherProject(e)) {
      return false;
    }
    return true;
  }
	
  /**
   * The descendant-id map is wrapped by WRPasteOperationInfo as an unmodifiable view, not a copy,
   * so later changes made here remain visible through it.
   */
  public PasteOperationInfo buildPasteOperationInfo(
			List<IMFOperation> redoOperations, List<IMFOperation> undoOperations) {
		return new WRPasteOperationInfo(getCreatedElements(), getElems(),
				redoOperations, undoOperations, getRootElement(),
				getOldId2newIdMapCloned(), getUnknownTags(), this.getClass().getSimpleName(),
				componentId2DescIdsMap);
	}
  
  /**
   * Appends the child's qualified name, adding a '/' first unless the path is empty: "" with child
   * A gives "A", then "A" with child B gives "A/B". The path must not be null.
   */
  public static final String updatePathToUnit(String pathToUnit, Element child) {
    String elemName = child.getQName().getQualifiedName();
    if (!pathToUnit.equals("")) {
      pathToUnit += '/';
    }
    pathToUnit += elemName;
    return pathToUnit;
  }
  
  @Override
  public void registerFullId(Element copy, IMFElement elem,
			String parentId) {
		super.registerFullId(copy, elem, parentId);

		// Matching uses the exact public type with ==, so each element lands in at most one of the
		// three sets.
		Class<? extends IMFElement> publicType = elem.getPublicType();
		if (publicType == IParameterBinding.class) {
			parameterBindings.add((IParameterBinding) elem);
		} else if (publicType == IVariable.class) {
			variables.add((IVariable) elem);
		} else if (publicType == IPage.class) {
			pages.add((IPage) elem);
		}
  }
  
  @Override
	public ClipboardContext.IRegisteredFullIdInfo registerFullId(Element copy, IMFElement elem,
			String subUnitPath, String parentId) {
		ClipboardContext.IRegisteredFullIdInfo registeredFullIdInfo = super.registerFullId(copy, elem, subUnitPath, parentId);
		// A null result means the base class registered nothing, so nothing is tracked either.
		if (registeredFullIdInfo == null) {
			return null;
		}

		String oldId = registeredFullIdInfo.getOldId();
		String newId = registeredFullIdInfo.getNewId();
		// For top-level components, plugin events and non-custom elements, record the ids inside
		// the copy under the new id. The first registration wins, and a null retriever makes the
		// lookup search only the copy's own subtree.
		if (COMPONENT == registeredFullIdInfo.getType() || 
		    PLUGIN_EVENT == registeredFullIdInfo.getType() || 
		    NON_CUSTOM_ELEMENT == registeredFullIdInfo.getType()) {
			if (!componentId2DescIdsMap.containsKey(newId)) {
			  String[] idsArray = getIdsArrayForLinkParamReplace(copy, null);
				componentId2DescIdsMap.put(newId, idsArray);
			}
			if (elem instanceof IViewComponent) {
				oldViewComponentIds.add(oldId);
			}
		}
		
		ComponentsProjectType type = ComponentsProjectType.getSupportedType(getProject());
    // Sub-units and sub-events are treated as selectors only when the sub type found for their
    // path is a units-model conditional expression.
    if (elem instanceof ISubUnit || elem instanceof ISubEvent) {
      ISubPluginType<?, ?, ?, ?> subType = UnitsPlugin.getUnitModel(type).getSubPluginTypeByNamePath(subUnitPath, getReferencedProjects());
      if (subType instanceof IConditionalExpression) {
        selectors.add(elem);
      }      
    }
    
    // Sub-vrules are checked against the components-model conditional-expression interface, which
    // is a different type from the one tested above.
    if (elem instanceof ISubVRule && VRuleHelper.getValidationContainer((ISubVRule)elem, getProject()) instanceof com.cyderex.ide.components.core.model.validation.IConditionalExpression) {
      selectors.add(elem);
    }
		
		if (elem instanceof IGenericPanelLike) {
			oldPanelIds.add(oldId);
		}
		
		return registeredFullIdInfo;
	}
  
  protected final String computeNewId(IdPrefixInfo idPrefixInfo,
          IMFElement elem, String parentId, Set<String> usedIds) {
    // Non-custom elements take their id from the element's public type. Otherwise the prefix is
    // used, and it is null when no prefix info was found.
    if (idPrefixInfo != null && idPrefixInfo.type == NON_CUSTOM_ELEMENT) {
      Class<? extends IMFElement> publicType = elem.getPublicType();
      return getIdProvider().getFirstFreeId(parentId, publicType, usedIds, true).idValue;
    } else {
      String idPrefix = idPrefixInfo != null ? idPrefixInfo.idPrefix : null;
      return getIdProvider().getFirstFreeId(parentId, idPrefix, usedIds, true).idValue;
    }
  }
	
	/**
	 * Orders longer strings first, so an id that is a prefix of another, for example "a1" and
	 * "a12", comes after it: {"a1","a12"} sorts to {"a12","a1"}. Equal lengths compare as equal.
	 * Subtracting two lengths cannot overflow.
	 */
	private static final Comparator<String> ARRAY_PARAMETER_BINDING_COMPARATOR = new Comparator<String>() {
		public int compare(String o1, String o2) {
			int l1 = o1.length();
			int l2 = o2.length();
			return l2 - l1;
		}
	};
	
  public static final String[] getIdsArrayForLinkParamReplace(Element parameterHolder, IElementRetrieverById elementRetrieverById) {
    return getIdsArrayForLinkParamReplace(Collections.singleton(parameterHolder), elementRetrieverById);
  }
  
	/**
	 * A null or empty collection gives an empty array. Each holder adds every id in its subtree,
	 * and holders whose tag is in TAGS_WITH_TOTAL_REFS also add the ids of what they reference.
	 * When no retriever is given, the one built over the first such holder is reused for the later
	 * ones.
	 */
	public static final String[] getIdsArrayForLinkParamReplace(Collection<Element> parameterHolders, IElementRetrieverById elementRetrieverById) {
		
		if (parameterHolders == null || parameterHolders.isEmpty()) {
			return new String[0];
		}
		
		Set<String> ids = Sets.newHashSet(); 
		
		for (Element unit : parameterHolders) {
			MFAbstractClipboardContext.addAllIds(unit, ids);
			
			String tag = unit.getQualifiedName();
			if (TAGS_WITH_TOTAL_REFS.contains(tag)) {
				if (elementRetrieverById == null) {
				  elementRetrieverById = new ElementRetrieverById(unit);
				}
				_fillIdRefs(unit, ids, elementRetrieverById);
			}
		}
		
		// The set is in hash order, so the sort fixes only the longest-first order; ids of equal
		// length keep an arbitrary order.
		String[] idsArray = new String[ids.size()];
		int i = 0;
		for (String id : ids) {
			idsArray[i] = id;
			i++;
		}
		Arrays.sort(idsArray, ARRAY_PARAMETER_BINDING_COMPARATOR);
		
		return idsArray;
	}
	
	/**
	 * Adds to the given set the ids of the elements referenced by the given element.
	 */
	private static final void _fillIdRefs(Element element, Set<String> ids, IElementRetrieverById elementRetrieverById) {
	  // Every caller in this class supplies a retriever; a null one fails here at once.
	  Preconditions.checkNotNull(elementRetrieverById);
	  
		String tag = element.getQualifiedName();
		// Action and Module follow @definition and add the id of every PortDefinitionParameter at
		// any depth under the definition. A blank reference or an unresolved definition adds
		// nothing.
		if ("Action".equals(tag) || "Module".equals(tag)) {
			String defId = element.valueOf("@definition");
			if (StringUtils.isBlank(defId)) {
				return;
			}
			Element moduleDefinition = elementRetrieverById.getElementById(defId);
			if (moduleDefinition == null) {
				return;
			}
			
			for (Object portDefinitionParam : moduleDefinition.selectNodes(".//PortDefinitionParameter")) {
				ids.add(((Element)portDefinitionParam).valueOf("@id"));
			}
		} else if ("ScheduleJob".equals(tag)) {
		  // ScheduleJob follows @job and adds each InitJob id at any depth, plus the ids of that
		  // InitJob's direct JobInputParameter children.
		  String jobId = element.valueOf("@job");
		  if (StringUtils.isBlank(jobId)) {
        return;
      }
      Element job = elementRetrieverById.getElementById(jobId);
      if (job == null) {
        return;
      }
      
		  for (Object initJob : job.selectNodes(".//InitJob")) {
		    ids.add(((Element)initJob).valueOf("@id"));
        for (Object jobInputParameter : ((Element)initJob).selectNodes("JobInputParameter")) {
          ids.add(((Element)jobInputParameter).valueOf("@id"));
        }
      }
		  
		} else if ("JumpEvent".equals(tag)) {
			// Both the target and the back-target attribute of a jump event are followed; empty
			// values are skipped.
			for (String attributeName : 
				new String[] {JumpEventClipboardHandler.TARGET_EVENT.getAttributeName(), JumpEventClipboardHandler.BACK_TARGET_EVENT.getAttributeName()}) {
				String landingEventId = element.valueOf('@' + attributeName);
				if (!Strings.isNullOrEmpty(landingEventId)) {
				  
					Element node = elementRetrieverById.getElementById(landingEventId);
					if (node == null) {
						Logs.logWarning("Landing event referenced by the following jump event is not found:\n" + element.asXML());
					}
					// When the retriever misses, a document-wide XPath search by id is tried. Ids
					// are added only when the retriever resolves the landing event. One found only
					// by XPath is logged as an error and adds nothing, and one found by neither
					// gets only the warning.
					Node landingEvent = node != null ? node : element.selectSingleNode("//LandingEvent[string(@id) = '" + landingEventId + "']");
					
					if (landingEvent != null) {
						if (node != null) {
							ids.add(landingEventId);
							for (Object landingEventParameter : ((Element)landingEvent).selectNodes("LandingEventParameter")) {
								ids.add(((Element)landingEventParameter).valueOf("@id"));
							}
						} else {
							Logs.logError("Landing event referenced by the following jump event is not found:\n" + element.asXML());
						}
					}
				}
			}
		} else {
		  // Reached only for a tag outside the three branches above.
		  Logs.logError("Missing implementation for " + tag, WRCorePlugin.getDefault().getBundle());
		}
	}
  
  protected IdPrefixInfo computeIdPrefix(String subUnitPath, IProject[] referencedProjects) {
    return getIdPrefix(subUnitPath, getProject(), referencedProjects);
  }
	
  /**
   * Checks run in order. A path containing "VRules" anywhere uses the validation container's
   * prefix. A path with '/' after its first character is looked up as a sub type, so "A/B" is a
   * sub-unit or sub-event. A path such as "A" or "/A" is looked up as a top-level type. A null or
   * empty path gives NON_CUSTOM_ELEMENT with no prefix. Unknown containers or types return null,
   * and a type of any other kind throws.
   */
  public static final IdPrefixInfo getIdPrefix(String subUnitPath, IProject project, IProject[] referencedProjects) {
    ComponentsProjectType type = ComponentsProjectType.getSupportedType(project);

    // This check comes before the '/' check, so a vrule path never reaches the sub-type lookup.
    if (subUnitPath != null && subUnitPath.indexOf("VRules") >= 0) {
      IValidationContainer validationContainer = VRuleHelper.getValidationContainer(subUnitPath, project, referencedProjects);
      if (validationContainer == null) {
        return null;
      }
      String idPrefix = validationContainer.getNormalizedIdPrefix();
      return new IdPrefixInfo(idPrefix, VRULE_ELEMENT);
    }

    if (subUnitPath != null && subUnitPath.indexOf('/') > 0) {
      ISubPluginType<?, ?, ?, ?> subType = UnitsPlugin.getUnitModel(type).getSubPluginTypeByNamePath(subUnitPath, referencedProjects);
      if (subType == null) {
        return null;
      }
      String idPrefix = subType.getIdPrefix();

      if (subType instanceof ISubComponentType) {
        return new IdPrefixInfo(idPrefix, SUB_UNIT);
      } else if (subType instanceof ISubEventType) {
        return new IdPrefixInfo(idPrefix, PLUGIN_SUB_EVENT);
      } else {
        throw new RuntimeException("Unexpected type " + subType);
      }

    } else {
      if (!Strings.isNullOrEmpty(subUnitPath)) {
        ITopPluginType<?, ?, ?> topPluginType = UnitsPlugin.getUnitModel(type).getTopPluginType(subUnitPath, referencedProjects);
        if (topPluginType == null) {
          return null;
        }

        String idPrefix = topPluginType.getIdPrefix();
        if (topPluginType instanceof IComponentType) {
          return new IdPrefixInfo(idPrefix, COMPONENT);
        } else if (topPluginType instanceof IEventType) {
          return new IdPrefixInfo(idPrefix, PLUGIN_EVENT);
        } else {
          throw new RuntimeException("Unexpected type " + topPluginType);
        }
        
      } else {
        return new IdPrefixInfo(null, NON_CUSTOM_ELEMENT);
      }
    }
  }
	
	@Override
	public String copyAttribute(Element copy, IMFElement newElem, 
	    IClipboardAttributeDescriptor attrDescr, IMFElement targetElem) {
	  // newElem must be an MFElement, otherwise the cast throws.
	  MFElement newMFElem = (MFElement) newElem;	  
	  String qName = attrDescr.getAttributeName();
	  
	  String value = super.copyAttribute(copy, newElem, attrDescr, targetElem);
	  
	  // Only derivationQuery values starting with the simple imported attribute prefix are marked
	  // as id references here; replaceIds later rewrites them through replaceInDerivationQuery.
	  if (!StringUtils.isEmpty(value) && qName.equals("derivationQuery")) {
	    if (value.startsWith(DomainModelHelper.DERIVATION_QUERY_PREFIX.SIMPLE_IMPORTED_ATTRIBUTE.prefixStringMatch)) {
	      registerIdRefAttribute(newMFElem.getDOMElement(), qName);
	    }
	  }
	  
	  return value;
	}
	
	/**
	 * Both grid-coordinate hooks delegate to GrXYClipboardUpdater and pass true for the flag
	 * before hasCursorLocation.
	 */
	protected String updateNewGrX(String value, IMFElement newElem, IMFElement targetElem, boolean hasCursorLocation) {
	  return GrXYClipboardUpdater.updateNewGrX(value, newElem, targetElem, true, hasCursorLocation);
	}
	
	protected String updateNewGrY(String value, IMFElement newElem, IMFElement targetElem, boolean hasCursorLocation) {
	  return GrXYClipboardUpdater.updateNewGrY(value, newElem, targetElem, true, hasCursorLocation);
	}
	
	protected void doRealignCoordinates(Set<MFElement> elemsAffectedByDelta) {
	  int offsetX = 0;
    int offsetY = 0;
	  try {
      // Existing elements are the target's plugin components and floating events, plus any direct
      // child that has coordinates.
      Collection<IMFElement> alreadyPresentElements = Sets.newHashSet();
      
      IMFElement mainTargetElement = getMainTargetElem();
      if (mainTargetElement instanceof IPluginComponentContainer) {
        alreadyPresentElements.addAll(((IPluginComponentContainer)mainTargetElement).getPluginComponentList());
      }
      if (mainTargetElement instanceof IFloatingEventsContainer) {
        alreadyPresentElements.addAll(((IFloatingEventsContainer)mainTargetElement).getEventList());
      }
      for (IMFElement child : mainTargetElement.selectElements("*")) {
        MFCoordinates coordinates = MFCoordinates.of(child);
        if (coordinates == null) {
          continue;
        }
        alreadyPresentElements.add(child);
      }            
      
      // Both offsets grow by 5 per step. For example, an existing element at (100,100) and a
      // pasted one at (102,98) overlap at offset 0; at offset 5 the pasted x of 107 is past 105,
      // so the shift stops at 5. The guard throws on step 9001, at offset 45005, and the catch
      // below then logs it and moves nothing.
      final int GAP = 5;
      int loop = 9000;
      while (hasOverlapping(elemsAffectedByDelta, alreadyPresentElements, offsetX, offsetY)) {
        offsetX += GAP;
        offsetY += GAP;
        Preconditions.checkState(loop-- > 0, "Loop occurred");
      }
    } catch (Exception exception) {
      Logs.logError(exception, WRCorePlugin.getDefault().getBundle());
      return;
    }
	  
    // Both offsets are always equal and never negative, so zero means nothing overlapped at the
    // start.
    if (offsetX <= 0 && offsetY <= 0) {
      return;
    }
    
    // A failure part way through is logged, and elements already moved stay moved.
    try {
      translateAll(elemsAffectedByDelta, offsetX, offsetY);
    } catch (Exception exception) {
      Logs.logError(exception, WRCorePlugin.getDefault().getBundle());
    }
	}

  /**
   * Elements without coordinates are skipped; the rest have gr:x and gr:y shifted by the offsets.
   */
  private static void translateAll(Set<MFElement> elemsAffectedByDelta, int offsetX, int offsetY) {
    for (MFElement elem : elemsAffectedByDelta) {      
      MFCoordinates coordinates = MFCoordinates.of(elem);
      if (coordinates == null) {
        continue;
      }
      
      elem.setAttribute("gr:x", Integer.toString(coordinates.x + offsetX));
      elem.setAttribute("gr:y", Integer.toString(coordinates.y + offsetY));
    }
  }

  /**
   * Only the pasted elements are offset. Two points overlap when both x and y lie within a closed
   * range of ±5 of each other, which matches the step size in doRealignCoordinates. The existing
   * coordinates are rebuilt on every call.
   */
  private static boolean hasOverlapping(Set<MFElement> elemsAffectedByDelta, Collection<IMFElement> alreadyPresentElements, int offsetX, int offsetY) {
    Collection<MFCoordinates> alreadyPresentCoordinates = Sets.newHashSet();
    
    for (IMFElement elem : alreadyPresentElements) {
      MFCoordinates coordinates = MFCoordinates.of(elem);
      if (coordinates != null) {
        alreadyPresentCoordinates.add(coordinates);
      }
    }
    
    for (MFElement elem : elemsAffectedByDelta) {
      MFCoordinates coordinates = MFCoordinates.of(elem);
      if (coordinates == null) {
        continue;
      }
      
      int x = coordinates.x + offsetX;
      int y = coordinates.y + offsetY;
      
      for (MFCoordinates c : alreadyPresentCoordinates) {
        if (c.x - 5 <= x && c.x + 5 >= x) {
          if (c.y - 5 <= y && c.y + 5 >= y) {
            return true;
          }
        }
      }
    }
    
    return false;
  }
	
  public final void replaceIds(List<IMFOperation> redoOperations, List<IMFOperation> undoOperations) {
    // Duplicate mappings are checked before any attribute is rewritten.
    MFAbstractClipboardContext.checkDuplications("WRClipboardContext.replaceIds()", getOldId2newIdMap());

		// derivationQuery keeps its known prefix and is split on '.'; every other registered
		// id-ref attribute uses the generic separators in the webml namespace.
		for (IdRefAttributeInfo info : getIdRefAttributes()) {
			if (info.attributeName.equals("derivationQuery")) {
				replaceInDerivationQuery(info.element, info.attributeName, new char[] {'.'}, getOldId2newIdMap());
			} else {
				MFAbstractClipboardContext.replace(info.element, info.attributeName, 
						GENERIC_IDREF_SEPERATORS, getOldId2newIdMap(), 
						"webml");
			}
		}
		
		// Bindings without a parent flow are skipped. The source id comes from the flow's logical
		// source element and the target id from the flow's "to" attribute. Both already hold new
		// ids, which matches the keys of componentId2DescIdsMap, and each lookup gives the old ids
		// allowed in source and target.
		for (IParameterBinding param : parameterBindings) {
			IParameterFlow flow = param.getParentParameterFlow();
			if (flow != null) {
				IParameterHolder linkParent = flow.getSourceElementLogically();
				String newSrcUnitId = linkParent != null ? ((MFElement)linkParent).getDOMElement().attributeValue("id") : null;
				String newTgxUnitId = ((MFElement)flow).getDOMElement().attributeValue("to");

				String[] srcOldIds = newSrcUnitId != null ? componentId2DescIdsMap.get(newSrcUnitId) : null;
				String[] tgxOldIds = newTgxUnitId != null? componentId2DescIdsMap.get(newTgxUnitId) : null;
			
				Element domElem = ((MFElement)param).getDOMElement();

				MFAbstractClipboardContext.replace(domElem, "source", '.', getOldId2newIdMap(), 
						srcOldIds, false, redoOperations, undoOperations, getModelId());
				MFAbstractClipboardContext.replace(domElem, "target", '.', getOldId2newIdMap(), 
						tgxOldIds, false, redoOperations, undoOperations, getModelId());
			}
		}
		
		for (IVariable var : variables) {
		  String pageComponentId = var.getPageComponentId(); 
		  String newSrcUnitId = pageComponentId;
		  if (getNewId2OldIdMap().containsKey(pageComponentId)) {
		    pageComponentId = getNewId2OldIdMap().get(pageComponentId);
      }
		  
			// The lookup uses the page component id as stored on the variable, that is, the new
			// id.
			String[] srcOldIds = newSrcUnitId != null ? componentId2DescIdsMap.get(newSrcUnitId) : null;

			Element domElem = ((MFElement)var).getDOMElement();
			MFAbstractClipboardContext.replace(domElem, "parameter", '.', getOldId2newIdMap(), 
					srcOldIds, false, redoOperations, undoOperations, getModelId());
		}
		
		// Only pages with a non-empty urlFragment are rewritten. Candidate old ids are those of
		// variables without a page component id and the descendant ids of every view component in
		// the page; they are sorted longest-first and then replaced in the space-separated
		// fragment.
		for (IPage page : pages) {
			if (Strings.isNullOrEmpty(page.valueOf("@urlFragment"))) {
				continue;
			}
			
			Element domElem = ((MFElement)page).getDOMElement();
			
			Set<String> allTgxOldIds = Sets.newHashSet(); 
      for (IVariable var : variables) {
        if (Strings.isNullOrEmpty(var.getPageComponentId())) {
          final String newVarId = var.valueOf("@id");
          final String oldVarId = getNewId2OldIdMap().get(newVarId);
          // A variable without an old id is skipped. This is logged as an error only when its id
          // was produced by this paste, that is, when it appears as a value of the old-to-new map.
          if (Strings.isNullOrEmpty(oldVarId)) {
            if (getOldId2newIdMap().containsValue(newVarId)) {
              Logs.logError(new Exception("Old var id not found for variable " + var), WRCorePlugin.getDefault().getBundle());
            }
            continue;
          }
          allTgxOldIds.add(oldVarId);
        }

      }
			for (IMFElement viewComponent : WebModelHelper.getAllViewComponents(page)) {
				String newTgxUnitId = viewComponent.valueOf("@id");
				String[] tgxOldIds = newTgxUnitId != null ? componentId2DescIdsMap.get(newTgxUnitId) : null;
        if (tgxOldIds != null) {
          for (String s : tgxOldIds) {
            allTgxOldIds.add(s);
          }
        }
			}
			
			// Null and empty entries are removed so they never act as replaceable tokens.
			allTgxOldIds.remove(null);
			allTgxOldIds.remove("");
      List<String> allTgxOldIdsList = Lists.newArrayList(allTgxOldIds);
      Collections.sort(allTgxOldIdsList, ARRAY_PARAMETER_BINDING_COMPARATOR);
			String[] tgxOldIds = allTgxOldIdsList.toArray(new String[0]);
			
			MFAbstractClipboardContext.replace(domElem, "urlFragment", ' ', getOldId2newIdMap(), 
					tgxOldIds, false, redoOperations, undoOperations, getModelId());
		}
		
		// For each pasted view component, finds the layout components under its new container that
		// reference the new id, then renames those components' layout events that embed the old
		// id.
		for (String oldViewComponentId : oldViewComponentIds) {
			IViewComponent viewComponent = (IViewComponent)getOldId2NewElemMap().get(oldViewComponentId);
			String newViewComponentId = viewComponent.valueOf("@id");
			IGenericPanelLike page = (IGenericPanelLike)viewComponent.getParentPluginComponentContainer();
			
			if (page == null) {
        continue;
      }
			
			Set<ILayoutComponent> layoutComponents = Sets.newHashSet();
			fillLayoutComponents(page, newViewComponentId, layoutComponents);
			
			List<ILayoutEvent> autoExpandedLayoutEvents = Lists.newArrayList();
			for (ILayoutComponent layoutComponent : layoutComponents) {
			  for (ILayoutEvent layoutEvent : layoutComponent.getLayoutEventList()) {	        
          if (isAutoExpandedEvent(layoutEvent, oldViewComponentId)) {
            autoExpandedLayoutEvents.add(layoutEvent);
          }
        }
      }			
			
			for (ILayoutEvent layoutEvent : autoExpandedLayoutEvents) {
        EventOld2NewValue eventValue = eventValues(layoutEvent, oldViewComponentId, newViewComponentId);
        try {
          ((MFElement)layoutEvent).setAttribute("event", eventValue.newEvent);
        } catch (ModelAccessException e) {
          Logs.logError(e, WRCorePlugin.getDefault().getBundle());
        }
      }
			
		}
		
		// Does the same for layout events held directly by pasted panels. A result that is not a
		// layout-event container, including null, is skipped.
		for (String oldPanelId : oldPanelIds) {
      IMFElement newPanel = getOldId2NewElemMap().get(oldPanelId);
      if (!(newPanel instanceof ILayoutEventContainer)) {
        continue;
      }
      ILayoutEventContainer layoutEventContainer = (ILayoutEventContainer)newPanel;
      String newPanelId = layoutEventContainer.valueOf("@id");
      
      List<ILayoutEvent> autoExpandedLayoutEvents = Lists.newArrayList();
      for (ILayoutEvent layoutEvent : layoutEventContainer.getLayoutEventList()) {          
        if (isAutoExpandedEvent(layoutEvent, oldPanelId)) {
          autoExpandedLayoutEvents.add(layoutEvent);
        }
      }     
      
      for (ILayoutEvent layoutEvent : autoExpandedLayoutEvents) {
        EventOld2NewValue eventValue = eventValues(layoutEvent, oldPanelId, newPanelId);
        try {
          ((MFElement)layoutEvent).setAttribute("event", eventValue.newEvent);
        } catch (ModelAccessException e) {
          Logs.logError(e, WRCorePlugin.getDefault().getBundle());
        }
      }
      
    }
		
		// The expression is rebuilt with the old-to-new map and written back only when it changed.
		for (IMFElement selector : selectors) {
		  String oldExpression = selector.valueOf("@expression");
      String newExpression = SelectionExpressionHelper.getNewSelectionExpressionIdRefs(oldExpression, getOldId2newIdMap(), null);
      if (!oldExpression.equals(newExpression)) {
        try {
          ((MFElement)selector).setAttribute("expression", newExpression);
        } catch (ModelAccessException e) {
          Logs.logError(e, WRCorePlugin.getDefault().getBundle());
        }
      }
    }
	}
  
  /**
   * Depth-first walk below elem: a matching layout component is collected and not searched
   * further, and any other child is searched recursively. A null element or an empty id collects
   * nothing.
   */
  private static final void fillLayoutComponents(IMFElement elem, String viewComponentId, Set<ILayoutComponent> layoutComponents) {
    if (elem != null && !Strings.isNullOrEmpty(viewComponentId)) {
      for (IMFElement child : elem.selectElements("*")) {
        if (child instanceof ILayoutComponent) {
          ILayoutComponent layoutUnit = (ILayoutComponent) child;
          if (viewComponentId.equals(layoutUnit.getReferenceValue())) {
            layoutComponents.add(layoutUnit);
          }
        } else {
          fillLayoutComponents(child, viewComponentId, layoutComponents);
        }
      }
    }
  }	
  
	/**
	 * Swaps the old id prefix for the new one: old "vc1", new "vc7", event "vc1.click" gives
	 * "vc7.click". If the old id does not occur, substringAfter yields "" and the result is just
	 * the new id.
	 */
	public static final EventOld2NewValue eventValues(ILayoutEvent layoutEvent, String oldInteractionElementId, String newInteractionElementId) {
		String oldEvent = layoutEvent.getReferenceValue();
		String newEvent = newInteractionElementId + StringUtils.substringAfter(oldEvent, oldInteractionElementId);
		return EventOld2NewValue.of(oldEvent, newEvent);
	}

	/**
	 * True only when the event is strictly longer than the id, starts with it, and the next
	 * character is not a digit. With id "vc1", "vc1.click" is true, while "vc12" (another id) and
	 * "vc1" itself are false.
	 */
	public static final boolean isAutoExpandedEvent(ILayoutEvent layoutEvent, String interactionElementId) {
		String event = layoutEvent.getReferenceValue();
		if (event.length() > interactionElementId.length()) {
		  if (event.startsWith(interactionElementId)) {
		    return !Character.isDigit(event.charAt(interactionElementId.length()));
		  }
		}
		return false;
	}
	
	public static final String computeNewDerivationQueryValue(String oldValue,
			char[] separatorChars, Map<String, String> oldId2newIdMap) {
		String pre = null;
		String oldValue2 = null;
		boolean found = false;
		// The first matching prefix in the order returned by DomainModelHelper is kept unchanged;
		// only the rest of the value is mapped. With no match, the whole value is mapped.
		for (String s : DomainModelHelper.getAllPrefixStringMatches()) {
			if (oldValue.startsWith(s)) {
				pre = s;
				oldValue2 = StringUtils.substringAfter(oldValue, s);
				found = true;
				break;
			}
		}
		
		if (!found) {
			pre = "";
			oldValue2 = oldValue;
		}
		
		String newValue2 = MFAbstractClipboardContext.computeNewValue(oldValue2,
				separatorChars, oldId2newIdMap);
				
		return pre + newValue2;
	}

	/**
	 * Writes the attribute only when mapping changed it, and returns whether it did.
	 */
	private static boolean replaceInDerivationQuery(Element elem, String qName,
			char[] separatorChars, Map<String, String> oldId2newIdMap) {
		String oldValue = MFPlugin.getAttribute(elem, qName, "webml");
		String newValue = computeNewDerivationQueryValue(oldValue, separatorChars, oldId2newIdMap);
		if (!oldValue.equals(newValue)) {
			MFPlugin.setAttribute(elem, qName, newValue, "webml");
			return true;
		}
		
		return false;
	}
	
	/**
	 * Paste result that also carries the descendant-id map as a read-only view; a null map becomes
	 * an empty one.
	 */
	static final class WRPasteOperationInfo extends PasteOperationInfo {
		final Map<String, String[]> unitId2DescIdsMap; 
		
		protected WRPasteOperationInfo(Collection<IMFElement> createdElements,
				Collection<IMFElement> elementsToSelect,
				List<IMFOperation> redoOperations,
				List<IMFOperation> undoOperations, IMFRootElement rootElem,
				Map<String, String> oldId2newIdMap, 
				Collection<String> unknownTags,
				String builderName,
				Map<String, String[]> componentId2DescIdsMap) {
			
			super(createdElements, elementsToSelect, redoOperations,
					undoOperations, rootElem, oldId2newIdMap, unknownTags, builderName);
			if (componentId2DescIdsMap == null) {
				unitId2DescIdsMap = Collections.emptyMap();
			} else {
				unitId2DescIdsMap = Collections.unmodifiableMap(componentId2DescIdsMap);
			}
		}
	}
	
	/**
	 * Immutable pair of old and new link values; equality and hash use both fields and allow
	 * nulls.
	 */
	public static final class LinkOld2NewValue {
		public final String oldLink;
		public final String newLink;

		private LinkOld2NewValue(String oldLink, String newLink) {
			this.oldLink = oldLink;
			this.newLink = newLink;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof LinkOld2NewValue) {
				LinkOld2NewValue other = (LinkOld2NewValue) obj;
				return Objects.equal(oldLink, other.oldLink) && Objects.equal(newLink, other.newLink);
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return Objects.hashCode(oldLink, newLink);
		}
	}
  
  /**
   * Immutable pair of old and new event values built by eventValues; replaceIds writes newEvent
   * back as the event attribute.
   */
  public static final class EventOld2NewValue {
    public final String oldEvent;
    public final String newEvent;

    private EventOld2NewValue(String oldEvent, String newEvent) {
      this.oldEvent = oldEvent;
      this.newEvent = newEvent;
    }
    
    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj instanceof EventOld2NewValue) {
        EventOld2NewValue other = (EventOld2NewValue) obj;
        return Objects.equal(oldEvent, other.oldEvent) && Objects.equal(newEvent, other.newEvent);
      }
      return false;
    }
    
    @Override
    public int hashCode() {
      return Objects.hashCode(oldEvent, newEvent);
    }    
    
    private static EventOld2NewValue of(String elementA, String elementB) {
      return new EventOld2NewValue(elementA, elementB);
    }
  }
	
	/**
	 * Resolves an id to its DOM element, or null when it is not found.
	 */
	public interface IElementRetrieverById {
	  Element getElementById(String id);
	}
	
	/**
	 * Looks ids up through the model root of the given element; the element must have a non-null
	 * root.
	 */
	public static final class MFElementRetrieverById implements IElementRetrieverById {
	  private final IMFRootElement fRootElement;
	  
	  public MFElementRetrieverById(IMFElement element) {
      fRootElement = Preconditions.checkNotNull(element.getRootElement());
    }
	  
    @Override
    public Element getElementById(String id) {
      IMFElement e = fRootElement.getElementById(id);
      if (e == null) {
        return null;
      }
      
      return ((MFElement)e).getDOMElement();
    }	  
	}
  
	/**
	 * Searches the starting element's subtree lazily in pre-order. Every id met during a search is
	 * cached, so later lookups often skip the walk. A miss is also cached as a wrapper holding
	 * null, so repeated misses do not rescan.
	 */
	public static final class ElementRetrieverById implements IElementRetrieverById {
	  private final Element fStartingElement;
	  private final Map<String, ElementWrapper> map = Maps.newHashMap();
	  
	  public ElementRetrieverById(@Nonnull Element startingElement) {
	    fStartingElement = Preconditions.checkNotNull(startingElement);
    }
	  
    @Override
    public Element getElementById(String id) {
      if (Strings.isNullOrEmpty(id)) {
        return null;
      }
      
      ElementWrapper elementWrapper = map.get(id);
      if (elementWrapper == null) {
        Element element = getSubElementById(fStartingElement, id);
        elementWrapper = registerElement(element, id);
      }
      
      Preconditions.checkNotNull(elementWrapper, "Error processing id %s", id);
      return elementWrapper.element;
    }
    
    private ElementWrapper registerElement(@Nonnull Element element, @Nonnull String id) {
      if (MFDebugHelper.ENABLED) {
        // In debug mode this asserts that an id is never registered twice; the search itself
        // registers only ids not yet in the map.
        Preconditions.checkState(!map.containsKey(id), "Id %s already used", id);
      }
      ElementWrapper elementWrapper = new ElementWrapper(element);
      map.put(id, elementWrapper);
      return elementWrapper;
    }

    private Element getSubElementById(@Nonnull Element elem, @Nonnull String id) {
      // The first element with a matching id wins. Elements passed on the way are cached, and for
      // a duplicate id only its first occurrence is kept.
      String elemId = elem.attributeValue("id");
      if (id.equals(elemId)) {
        return elem;
      } else if (!Strings.isNullOrEmpty(elemId) && !map.containsKey(elemId)) {
        registerElement(elem, elemId);
      }

      Iterator<?> iterator = elem.elementIterator();
      while (iterator.hasNext()) {
        Object obj = iterator.next();
        if (!(obj instanceof Element)) {
          continue;
        }
        Element subElem = (Element) obj;
        Element foundElem = getSubElementById(subElem, id);
        if (foundElem != null) {
          return foundElem;
        }
      }

      return null;
    }
    
    /**
     * Holds a possibly null element, so that map.get returning null means "never looked up" while
     * a wrapper holding null means "looked up and absent".
     */
    private static final class ElementWrapper {
      private final Element element;
      
      public ElementWrapper(@Nullable Element element) {
        this.element = element;
      }      
    }
	}

}
