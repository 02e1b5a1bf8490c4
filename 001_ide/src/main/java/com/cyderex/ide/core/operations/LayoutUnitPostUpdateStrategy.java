/*
 * Rebuilds the stored ordering attributes of a layout element after an update, so that each
 * space-separated id list names only children that still exist, each once. The attribute, field
 * and link orders are repaired in turn, the base class adds its visibility-condition reference
 * repair, and the whole batch is applied and returned with its undo steps.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFPostUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LayoutUnitPostUpdateStrategy extends AbstractWebMLPostUpdateStrategy {
   public RedoUndoOperations getOperations(IMFElement elem, MFPostUpdater updater) {
      RedoUndoOperations operations = new RedoUndoOperations();
      // Each kind of child is gated by its own manual flag attribute, and a null result means
      // nothing to change for it.
      RedoUndoOperations ops = getOrderOperations(elem, updater.getRootElement(), "manualAttributes", "manualAttributeOrder", "layout:Attribute", "attribute");
      if (ops != null) {
         operations.addAll(ops);
      }

      ops = getOrderOperations(elem, updater.getRootElement(), "manualFields", "manualFieldOrder", "layout:Field", "field");
      if (ops != null) {
         operations.addAll(ops);
      }

      ops = getOrderOperations(elem, updater.getRootElement(), "manualLinks", "manualLinkOrder", "layout:Link", "link");
      if (ops != null) {
         operations.addAll(ops);
      }

      RedoUndoOperations visibilityConditionRefsOperations = this.getFixVisibilityConditionRefsOperations(elem, updater.getRootElement());
      operations.addAll(visibilityConditionRefsOperations);
      // The operations are executed here before being returned, so the caller gets changes already
      // applied together with the steps that undo them.
      operations.executeRedoOperations();
      return operations;
   }

   protected RedoUndoOperations getOrderOperations(IMFElement elem, IMFElement rootElem, String flagAttrName, String attrName, String childName, String childAttrName) {
      if (!elem.valueOf('@' + flagAttrName).equals("true")) {
         return null;
      } else {
         String oldOrder = elem.valueOf('@' + attrName);
         List<String> availableIds = new ArrayList();
         Iterator childIterator = elem.selectElements(childName).iterator();

         while(childIterator.hasNext()) {
            IMFElement childElem = (IMFElement)childIterator.next();
            availableIds.add(childElem.valueOf('@' + childAttrName));
         }

         // keep the stored order for ids that still exist, then append the remaining ones
         List<String> newIds = new ArrayList();
         String[] oldIds;
         int length = (oldIds = StringUtils.split(oldOrder, ' ')).length;

         // Example: stored order "a c x a" with children a, b, c keeps "a c" (x is gone, the
         // second a is skipped) and then becomes "a c b" once b is appended.
         for(int i = 0; i < length; ++i) {
            String idRef = oldIds[i];
            if (availableIds.contains(idRef) && !newIds.contains(idRef)) {
               newIds.add(idRef);
               availableIds.remove(idRef);
            }
         }

         newIds.addAll(availableIds);
         String newOrder = StringUtils.join(newIds, ' ');
         // Returning null when the order is unchanged keeps an empty attribute change out of the
         // batch.
         if (!oldOrder.equals(newOrder)) {
            RedoUndoOperations operations = new RedoUndoOperations();
            operations.addRedoOperation(new SetAttributeMFOperation(elem, attrName, newOrder, rootElem));
            operations.addUndoOperation(new SetAttributeMFOperation(elem, attrName, oldOrder, rootElem));
            return operations;
         } else {
            return null;
         }
      }
   }
}
