/*
 * Walks a web project's action or module definitions bag depth-first and collects the generic
 * module definitions that fit the caller's context, together with the containers that lead to
 * them. computeAvailableOnes builds a _Visitor that holds the filters and three collections that
 * fill up during the walk. process then recurses through the bag and its containers, asking the
 * visitor for each parent's children and whether a definition is acceptable. Each parent on a path
 * to an accepted definition is recorded against its child, so the result forms a pruned tree whose
 * roots are mainElements. A unique-definition search that meets a second definition aborts with
 * STOP, and the method then returns null.
 */
package com.cyderex.ide.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFDebug;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.ILayoutElement;
import com.cyderex.ide.model.IModuleDefinitionContainer;
import com.cyderex.ide.model.IWebProject;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AvailableGenericModuleDefinitions {

  /**
   * Maps each parent to its kept children, which are accepted definitions or containers holding
   * one. It is a read-only view of the visitor's multimap.
   */
  public final Map<IMFElement, Collection<IMFElement>> childrenMap;

  /**
   * Direct children of the definitions bag that were accepted or lead to an accepted definition,
   * in the order they were visited.
   */
  public final List<IMFElement> mainElements;

  /**
   * Every accepted definition found, which never includes the owner parent module.
   */
  public final Set<IGenericModuleDefinition<?>> genericModuleDefinitions;

  /**
   * Outcome for one parent: STOP aborts the whole walk, ADDED means at least one child was kept,
   * and NONE means nothing below it was kept.
   */
  private enum Result {
    STOP, ADDED, NONE;
  }

  private AvailableGenericModuleDefinitions(
      Map<IMFElement, Collection<IMFElement>> childrenMap,
      List<IMFElement> mainElements,
      Set<IGenericModuleDefinition<?>> genericModuleDefinitions) {
    // Wraps the visitor's collections in read-only views rather than copies. This is enough
    // because the visitor is a local of computeAvailableOnes and is dropped after this call.
    this.childrenMap =
        Collections.unmodifiableMap(Preconditions.<Map<IMFElement, Collection<IMFElement>>> checkNotNull(childrenMap));
    this.mainElements = Collections.unmodifiableList(Preconditions.<List<IMFElement>> checkNotNull(mainElements));
    this.genericModuleDefinitions =
        Collections.unmodifiableSet(Preconditions.<Set<IGenericModuleDefinition<?>>> checkNotNull(genericModuleDefinitions));
  }

  /**
   * If <code>searchingUniqueDefinition</code> is <code>true</code>, returns
   * <code>null</code> as soon as more than one available definition is found.
   */
  public static final AvailableGenericModuleDefinitions computeAvailableOnes(
      IGenericModuleDefinition<?> ownerParentModule,
      IWebProject webProject,
      boolean forceAction,
      boolean searchingUniqueDefinition,
      boolean insideGenericPageLike,
      IActionDefinition.ActionDefinitionType actionDefinitionType) {

    _Visitor visitor =
        new _Visitor(ownerParentModule, searchingUniqueDefinition, forceAction, insideGenericPageLike, actionDefinitionType);
    IDefinitionsBag definitionsBag;
    // Actions are searched in the action definitions bag, and all other modules in the module
    // definitions bag.
    if (forceAction) {
      definitionsBag = webProject.getActionDefinitionsBag();
    } else {
      definitionsBag = webProject.getModuleDefinitionsBag();
    }
    Result r = process(visitor, definitionsBag);
    // STOP only comes from a unique search that finds a second acceptable definition, so null
    // means the definition is not unique.
    if (Result.STOP == r) {
      return null;
    }
    AvailableGenericModuleDefinitions availableModulesData =
        new AvailableGenericModuleDefinitions(visitor.cache.asMap(), visitor.mainElements, visitor.genericModuleDefinitions);
    return availableModulesData;
  }

  /**
   * Returns ADDED if any child of parent was kept, directly or through a nested container. A STOP
   * from any level is returned at once, without finishing the loop.
   */
  private static Result process(_Visitor visitor, IMFElement parent) {
    boolean added = false;
    for (IMFElement element : visitor.getElements(parent)) {
      if (element instanceof ILayoutElement) {
        continue;
      }
      boolean localAdded = false;
      if (element instanceof IGenericModuleDefinition<?>) {
        if (visitor.accept((IGenericModuleDefinition<?>) element)) {
          // The owner module is never offered as its own candidate, even when it passes accept.
          if (element != visitor.ownerParentModule) {
            // Once one definition is kept, the next accepted one ends the search: the first is
            // added, and the second returns STOP.
            if (visitor.searchingUniqueDefinition && !visitor.genericModuleDefinitions.isEmpty()) {
              return Result.STOP;
            }
            visitor.genericModuleDefinitions.add((IGenericModuleDefinition<?>) element);
            visitor.cache.put(parent, element);
            localAdded = true;
          }
        }
      } else if (element instanceof IModuleDefinitionContainer) {
        Result r = process(visitor, element);
        if (r == Result.STOP) {
          return Result.STOP;
        } else if (r == Result.ADDED) {
          localAdded = true;
          // A container is recorded under its parent only when something below it was kept, which
          // prunes empty branches from childrenMap.
          visitor.cache.put(parent, element);
        }
      }

      added |= localAdded;
      // Only children directly under the bag become main elements. Deeper kept items are reached
      // through childrenMap.
      if (localAdded && (parent instanceof IDefinitionsBag)) {
        visitor.mainElements.add(element);
      }
    }
    if (added) {
      return Result.ADDED;
    } else {
      return Result.NONE;
    }
  }

  /**
   * Holds the search filters and collects results for one walk. Its collections are never cleared,
   * so each call needs a new instance.
   */
  private final static class _Visitor {
    final List<IMFElement> mainElements = Lists.newArrayList();
    final Multimap<IMFElement, IMFElement> cache = HashMultimap.<IMFElement, IMFElement> create();
    final Set<IGenericModuleDefinition<?>> genericModuleDefinitions = Sets.<IGenericModuleDefinition<?>> newHashSet();

    final IGenericModuleDefinition<?> ownerParentModule;
    final boolean forceAction;
    final boolean insideGenericPageLike;
    final boolean searchingUniqueDefinition;
    final IActionDefinition.ActionDefinitionType actionDefinitionType;

    _Visitor(
        IGenericModuleDefinition<?> ownerParentModule,
        boolean searchingUniqueDefinition,
        boolean forceAction,
        boolean insideGenericPageLike,
        IActionDefinition.ActionDefinitionType actionDefinitionType) {
      this.ownerParentModule = ownerParentModule;
      this.insideGenericPageLike = insideGenericPageLike;
      this.forceAction = forceAction;
      this.searchingUniqueDefinition = searchingUniqueDefinition;
      this.actionDefinitionType = actionDefinitionType;
    }

    /**
     * Gathers children into a hash set, which drops duplicates and does not keep list order. An
     * element that is neither a bag nor a container yields no children.
     */
    Iterable<? extends IMFElement> getElements(IMFElement element) {
      Collection<IMFElement> elements = Sets.<IMFElement> newHashSet();
      if (element instanceof IDefinitionsBag) {
        elements.addAll(((IDefinitionsBag) element).getGraphGenericModularizationElementList());
      } else if (element instanceof IModuleDefinitionContainer) {
        IModuleDefinitionContainer moduleDefinitionContainer = (IModuleDefinitionContainer) element;
        elements.addAll(moduleDefinitionContainer.getModulePackageList());
        if (forceAction) {
          elements.addAll(moduleDefinitionContainer.getActionDefinitionList());
        } else {
          elements.addAll(moduleDefinitionContainer.getContentModuleDefinitionList());
          elements.addAll(moduleDefinitionContainer.getHybridModuleDefinitionList());
        }
      }
      // Only action definitions of another type are removed. Packages and other children stay, so
      // the walk can still descend into them.
      if (actionDefinitionType != null) {
        // keep only the action definitions of the requested type
        for (Iterator<IMFElement> i = elements.iterator(); i.hasNext();) {
          Object child = i.next();
          if (child instanceof IActionDefinition) {
            if (((IActionDefinition) child).getActionDefinitionType() != actionDefinitionType) {
              i.remove();
            }
          }
        }

      }

      return elements;
    }

    private boolean accept(IGenericModuleDefinition<?> element) {
      // An element must be an action exactly when forceAction is set.
      if ((element instanceof IActionDefinition) != forceAction) {
        return false;
      }
      if (!forceAction) {
        // Content modules are offered only inside a generic page-like context.
        if (element instanceof IContentModuleDefinition) {
          return insideGenericPageLike;
        } else if (element instanceof IHybridModuleDefinition) {
          IHybridModuleDefinition hybridModuleDefinition = (IHybridModuleDefinition) element;
          // Accepted when the contentPage attribute is set exactly when the caller is inside a
          // generic page-like context. For example, an empty contentPage inside one gives true ^
          // true, so the module is rejected.
          return Strings.isNullOrEmpty(hybridModuleDefinition.valueOf("@contentPage")) ^ insideGenericPageLike;
        } else {
          // Outside action mode, only content and hybrid definitions are expected here, and any
          // other kind throws.
          throw new RuntimeException("Unexpected element " + MFDebug.getDebugString(element));
        }
      }
      return true;
    }
  }

}
