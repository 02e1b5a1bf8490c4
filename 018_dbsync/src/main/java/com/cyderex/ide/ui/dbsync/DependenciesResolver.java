/*
 * Expands a selection of model elements into the set of elements they depend on. Attributes,
 * generalizations and association roles are replaced by their parent. Associations pull in their
 * source and target classes, and classes pull in their superclass and the dependencies of their
 * attributes. Any element with a non-blank @derivationQuery pulls in the elements whose ids
 * DerivationPlugin reports. A visitedIds set keyed by @id is shared across one resolveDependencies
 * call, which stops recursion on cycles and on elements already expanded.
 */
package com.cyderex.ide.ui.dbsync;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.derivation.DerivationException;
import com.cyderex.ide.derivation.DerivationPlugin;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGeneralization;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class DependenciesResolver {
   /**
    * A null collection returns null and an empty one returns an empty set. The LinkedHashSet keeps
    * each selected element ahead of the dependencies first reached through it.
    */
   public static Set<IMFElement> resolveDependencies(Collection<IMFElement> elements) throws DerivationException {
      if (elements == null) {
         return null;
      } else {
         Set<IMFElement> result = new LinkedHashSet<IMFElement>();
         Set<String> visitedIds = new HashSet<String>();
         Iterator<IMFElement> iter = elements.iterator();

         while(iter.hasNext()) {
            IMFElement element = iter.next();
            if (element instanceof IAttribute || element instanceof IGeneralization || element instanceof IAssociationRole) {
               element = element.getParentElement();
            }

            result.add(element);
            // Because visitedIds is shared, an element already expanded for an earlier selection
            // is not walked again.
            result.addAll(getDependencies(element, visitedIds));
         }

         return result;
      }
   }

   /**
    * Starts from an empty visited set, so the walk is independent of any earlier call.
    */
   public static Set<IMFElement> getDependencies(IMFElement element) throws DerivationException {
      return getDependencies(element, new HashSet<String>());
   }

   private static Set<IMFElement> getDependencies(IMFElement element, Set<String> visitedIds) throws DerivationException {
      Set<IMFElement> elements = new HashSet<IMFElement>();
      if (element instanceof IAssociationRole) {
         element = element.getParentElement();
      }

      if (element instanceof IAssociation) {
         visitedIds.add(element.valueOf("@id"));
         elements.add(element);
         IDomainClass sourceEntity = DBSyncHelper.getSourceEntity((IAssociation)element);
         // The visited check ends recursion when classes refer back to each other through
         // associations or inheritance.
         if (sourceEntity != null && !visitedIds.contains(sourceEntity.valueOf("@id"))) {
            elements.addAll(getDependencies(sourceEntity, visitedIds));
         }

         IDomainClass targetEntity = DBSyncHelper.getTargetEntity((IAssociation)element);
         if (targetEntity != null && !visitedIds.contains(targetEntity.valueOf("@id"))) {
            elements.addAll(getDependencies(targetEntity, visitedIds));
         }
      } else if (element instanceof IDomainClass) {
         visitedIds.add(element.valueOf("@id"));
         elements.add(element);
         IDomainClass entity = (IDomainClass)element;
         visitedIds.add(entity.valueOf("@id"));
         IDomainClass superEntity = entity.getSuperDomainClass();
         if (superEntity != null && !visitedIds.contains(superEntity.valueOf("@id"))) {
            elements.addAll(getDependencies(superEntity, visitedIds));
         }

         // An attribute is not added to the result itself; it only contributes the elements
         // reached through its derivation query.
         for (IAttribute attribute : ((IDomainClass)element).getAttributeList()) {
            elements.addAll(getDependencies(attribute, visitedIds));
         }
      }

      if (!StringUtils.isBlank(element.valueOf("@derivationQuery"))) {
         List<String> depElems = DerivationPlugin.getDependencies(element);
         Iterator<String> iter = depElems.iterator();

         while(iter.hasNext()) {
            String id = iter.next();
            // Ids are marked visited before lookup. An id that getElementById cannot resolve is
            // skipped and stays marked.
            if (!visitedIds.contains(id)) {
               visitedIds.add(id);
               IMFElement depElement = element.getElementById(id);
               if (depElement != null) {
                  elements.addAll(getDependencies(depElement, visitedIds));
               }
            }
         }
      }

      return elements;
   }
}
