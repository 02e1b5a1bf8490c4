/*
 * Cleans up a service class after model changes and collects the edits in a fresh
 * RedoUndoOperations, which is returned, or null if no edit was recorded. First, the static
 * postUpdate removes a service class that belongs to a root but has no service roles, together
 * with the special-behavior attributes of its domain class. Then, for a class inside data
 * services, the attributes value is rewritten to the sorted, de-duplicated ids that can still be
 * navigated from the domain class.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IServiceClass;

import java.util.Collections;
import java.util.List;

public final class ServiceClassPostUpdateStrategy extends AbstractWebMLPostUpdateStrategy<IServiceClass> {

    @Override
    protected RedoUndoOperations postUpdateChanges(final IServiceClass rootElem, final IMFRootElement webMLModel) {
        RedoUndoOperations postUpdate = new RedoUndoOperations();
        postUpdate(rootElem, postUpdate, webMLModel);
        String oldValue = rootElem.valueOf("@attributes");
        if (rootElem.getParentDataServices() != null && !Strings.isNullOrEmpty(oldValue)) {
            // keeps only the attribute ids that can still be navigated from the domain class
            List<String> tokens = Lists.newArrayList();
            IDomainClass dClass = rootElem.getDomainClass();
            // Without a domain class no id survives, so a non-empty value is rewritten to the
            // empty string.
            if (dClass != null) {
                // omitEmptyStrings skips the empty tokens that repeated spaces produce, and the
                // contains check drops duplicate ids.
                for (String id : Splitter.on(' ').omitEmptyStrings().split(oldValue)) {
                    NavigationHelper.NavigatedAttributeInfo navigatedAttributeInfo = NavigationHelper.NavigatedAttributeInfo.getNavigatedAttributeInfo(webMLModel, id, dClass, true);
                    if (navigatedAttributeInfo != null && !tokens.contains(id)) {
                        tokens.add(id);
                    }
                }
            }
            String newValue;
            if (!tokens.isEmpty()) {
                // Ids are sorted as strings; for example, "b a a zz" with every id navigable
                // becomes "a b zz".
                Collections.sort(tokens);
                newValue = Joiner.on(' ').join(tokens);
            } else {
                newValue = "";
            }
            // An operation is recorded only when the value really differs, so an already clean
            // value adds nothing and can let the method return null.
            if (!oldValue.equals(newValue)) {
                Operations.changeAttributeValue(rootElem, "attributes", newValue, postUpdate, webMLModel);
            }
        }
        if (postUpdate.isEmpty()) {
            return null;
        }
        return postUpdate;
    }

    /**
     * Returns true when the service class was queued for removal and false otherwise; both removal
     * branches return true. Nothing is removed from a domain class whose own id is unchangeable.
     * Attributes with an unchangeable id, or without special behavior, are kept.
     */
    static boolean postUpdate(final IServiceClass rootElem, final RedoUndoOperations postUpdate, final IMFRootElement webMLModel) {
        if (rootElem.getRootElement() != null && rootElem.getServiceRoleList().isEmpty()) {
            IDomainClass dClass = rootElem.getDomainClass();
            Operations.removeNode(rootElem, postUpdate, webMLModel);
            if (dClass != null && !WebMLElementHelper.getUnchangeableIds().contains(dClass.valueOf("@id"))) {
                for (IAttribute attribute : dClass.getAttributeList()) {
                    if (WebMLElementHelper.getUnchangeableIds().contains(attribute.valueOf("@id")) || !attribute.hasSpecialBehavior()) {
                        continue;
                    }
                    Operations.removeNode(attribute, postUpdate, webMLModel);
                }
                return true;
            }
            return true;
        }
        return false;
    }

}
