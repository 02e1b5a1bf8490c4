/*
 * Picks the association role to fill into an unset role property of a plugin component, so the
 * caller can set that attribute automatically. The plugin property holder supplies the role and
 * role-chain properties. For each property whose attribute is still empty, the candidate roles run
 * between the property's source and target classes or their ancestors. All matches share one
 * running result across every property. A second match cancels the result unless it is the inverse
 * of the first and the two differ on whether maxCard is "1".
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class BestRoleFinder {

  private BestRoleFinder() {}

  /**
   * Pairs the property attribute to set with the id of the role to write into it.
   */
  static class BestRole {

    final String rolePropAttrName;
    final String roleIdRef;

    /**
     * Fields are assigned before the checks, but an IllegalArgumentException still stops
     * construction when either value is null or empty.
     */
    private BestRole(String rolePropAttrName, String roleIdRef) {
      this.rolePropAttrName = rolePropAttrName;
      this.roleIdRef = roleIdRef;

      Preconditions.checkArgument(!Strings.isNullOrEmpty(rolePropAttrName));
      Preconditions.checkArgument(!Strings.isNullOrEmpty(roleIdRef));
    }
  }

  // finds the single association role fitting an unset role property; null if none or ambiguous
  @Nullable
  static BestRole find(
      @Nonnull IWebMLElement pluginComponent,
      ComponentsProjectType componentsProjectType) {

    IPluginPropertyHolder unitPropertyHolder =
        UnitHelper.getPluginPropertyHolder(pluginComponent, componentsProjectType);
    // Components without a plugin property holder have no role properties to fill.
    if (unitPropertyHolder == null) return null;

    // Plain role properties are placed before role-chain properties, so they are scanned first.
    List<IPluginProperty> roleProps =
        Lists.newArrayList(unitPropertyHolder.getProperties(IComponentProperty.Type.ASSOCIATION_ROLE));
    roleProps.addAll(
        unitPropertyHolder.getProperties(IComponentProperty.Type.ASSOCIATION_ROLE_CHAIN));

    BestRole bestRole = null;

    for (IPluginProperty p : roleProps) {
      String rolePropAttrName = p.get("attributeName");

      // A property that already holds a role id is left alone and never changes the result.
      String roleIdRef = pluginComponent.valueOf('@' + rolePropAttrName);
      if (!Strings.isNullOrEmpty(roleIdRef)) {
        continue;
      }

      String sourceClassIdExpr = p.get("sourceClassIdExpr");
      String targetClassIdExpr = p.get("targetClassIdExpr");
      if (Strings.isNullOrEmpty(sourceClassIdExpr) || Strings.isNullOrEmpty(targetClassIdExpr)) {
        continue;
      }

      // Each expression is evaluated on the component to get an element id; the property is
      // skipped unless both ids resolve to domain classes.
      IMFElement sourceRefElem = pluginComponent.getElementById(pluginComponent.valueOf(sourceClassIdExpr));
      if (!(sourceRefElem instanceof IDomainClass)) continue;
      IMFElement targetRefElem = pluginComponent.getElementById(pluginComponent.valueOf(targetClassIdExpr));
      if (!(targetRefElem instanceof IDomainClass)) continue;

      IDomainClass sourceEntity = (IDomainClass) sourceRefElem;
      IDomainClass targetEntity = (IDomainClass) targetRefElem;

      // Including ancestors lets a role declared on a superclass match a subclass endpoint.
      Collection<IDomainClass> sourceEntitySet = DomainClassHelper.getAncestorEntitiesAndSelf(sourceEntity);
      Collection<IDomainClass> targetEntitySet = DomainClassHelper.getAncestorEntitiesAndSelf(targetEntity);

      // Chain properties take the roles available from the target class alone; other properties
      // ask the helper with both the component and the property.
      List<IAssociationRole> availableRoles = (IComponentProperty.Type.ASSOCIATION_ROLE_CHAIN == p.getPropertyType()) ?
           UnitHelper.getAvailableRolesForChain(targetEntity) : UnitHelper.getAvailableRoles(pluginComponent, p);
      if (availableRoles == null || availableRoles.isEmpty()) continue;

      for (IAssociationRole newRole : availableRoles) {
        IDomainClass srcEntity = newRole.getSourceDomainClass();
        if (!sourceEntitySet.contains(srcEntity)) continue;

        IDomainClass tgxEntity = newRole.getTargetDomainClass();
        if (!targetEntitySet.contains(tgxEntity)) continue;

        // The stored id is resolved back to a role and cast, assuming it still names an
        // association role.
        if (bestRole != null) {
          IAssociationRole oldRole = (IAssociationRole)
              pluginComponent.getElementById(bestRole.roleIdRef);
          IAssociationRole oldInvRole = oldRole.getInverseRole();

          // Example: role A with maxCard "n" is found first, then its inverse B with maxCard "1";
          // maxCard1 is true and maxCard2 is false, so A is dropped and B becomes the result.
          if (newRole == oldInvRole) {
            boolean maxCard1 = newRole.valueOf("@maxCard").equals("1");
            boolean maxCard2 = oldRole.valueOf("@maxCard").equals("1");

            if (maxCard1 && !maxCard2) {
              bestRole = null;
            } else if (maxCard2 && !maxCard1) {
              bestRole = null;
              newRole = oldRole;
            }
          }
        }

        // Reached with a non-null result when a second, unrelated match appears, or when an
        // inverse pair has equal maxCard flags.
        if (bestRole == null) {
          bestRole = new BestRole(rolePropAttrName, newRole.valueOf("@id"));
        } else {
          // Any second surviving candidate, even one from a different property, makes the choice
          // ambiguous.
          return null;
        }
      }
    }

    // Null when no property produced a match.
    return bestRole;
  }
}
