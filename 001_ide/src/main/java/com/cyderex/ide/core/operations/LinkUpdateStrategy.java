/*
 * Keeps the model consistent around links by queuing work on an MFUpdater. Changing a link's type
 * refreshes its parent. It also refreshes the link itself when the type moves into or out of
 * "transport", and clears the computed-unit list when the type becomes transport. When the target
 * unit uses link codes as id references, sibling links whose codeRef names this link are rewritten
 * or cleared. Deleting a link removes its layout entries and parameters, clears codeRefs that name
 * it, and schedules post-updates for the affected pages and the parent.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.units.core.IUnitType;

import java.util.Iterator;

public class LinkUpdateStrategy extends AbstractWebMLUpdateStrategy {
   public void aboutToReorder(IMFElement elem, IMFElement newParent, IMFElement newNextSibling, MFUpdater updater) {
   }

   public void aboutToSetAttribute(IMFElement elem, String name, String value, MFUpdater updater) {
      if ("type".equals(name)) {
         updater.prepareToPostUpdate(elem.getParentElement());
         String oldValue = elem.valueOf('@' + name);
         // The link itself is refreshed only when the type moves from any other value into
         // transport or from transport to another value; other type changes refresh just the
         // parent.
         if (!oldValue.equals(value) && ("transport".equals(value) || "transport".equals(oldValue))) {
            updater.prepareToPostUpdate(elem);
         }

         if ("transport".equals(value)) {
            updater.prepareToSetAttribute(elem, "ajaxComputedUnits", null);
         }
      }

      // This block runs for every attribute name, not only for type.
      if (elem instanceof IGenericLink) {
         IGenericLink link = (IGenericLink)elem;
         IUnitType unitType = UnitHelper.getUnitType(link.getTargetElement());
         if (unitType != null && (unitType.useOKLinkCodesAsIdRefs() || unitType.useKOLinkCodesAsIdRefs())) {
            String linkId = link.valueOf("@id");
            // a transport link cannot act as a code reference
            boolean clear = "type".equals(name) && "transport".equals(value);
            // The search covers the target unit's child links, where codeRef values that name this
            // link are stored.
            Iterator iterator = link.getTargetElement().selectElements("Link|OKLink|KOLink").iterator();

            while(iterator.hasNext()) {
               IGenericLink otherLink = (IGenericLink)iterator.next();
               if (otherLink.valueOf("@codeRef").equals(linkId)) {
                  // For any other change the same id is written back, so only a type change to
                  // transport actually removes the reference.
                  updater.prepareToSetAttribute(otherLink, "codeRef", clear ? null : linkId);
               }
            }
         }
      }

   }

   public void added(IMFElement elem, MFUpdater updater) {
      // A new link queues its parent for a post-update only when the parent is a content unit.
      if (elem.getParentElement() instanceof IContentUnit) {
         updater.prepareToPostUpdate(elem.getParentElement());
      }

   }

   public void aboutToDelete(IMFElement elem, MFUpdater updater) {
      IGenericLink link = (IGenericLink)elem;
      String linkId = link.valueOf("@id");
      // Layout entries found under this link's id are deleted with it.
      updater.prepareToDelete(link.selectElements("key('layoutLinks', '" + linkId + "')"));
      IGenericPage page = WebModelHelper.getTopLevelGenericPage(link);
      // The enclosing top-level page is refreshed only when it has a non-empty link sequence list.
      if (page != null && !page.getLinkSequenceList().isEmpty()) {
         updater.prepareToPostUpdate(page);
      }

      IMFElement targetElement = link.getTargetElement();
      // A link with no target skips all target-side cleanup.
      if (targetElement != null) {
         IGenericPage targetPage = WebModelHelper.getTopLevelGenericPage(targetElement);
         if (targetPage != null && !targetPage.getCustomLinkPropagations().isEmpty()) {
            updater.prepareToPostUpdate(targetPage);
         }

         IUnitType unitType = UnitHelper.getUnitType(targetElement);
         if (unitType != null && (unitType.useOKLinkCodesAsIdRefs() || unitType.useKOLinkCodesAsIdRefs())) {
            Iterator iterator = targetElement.selectElements("Link|OKLink|KOLink").iterator();

            while(iterator.hasNext()) {
               IGenericLink otherLink = (IGenericLink)iterator.next();
               if (otherLink.valueOf("@codeRef").equals(linkId)) {
                  updater.prepareToSetAttribute(otherLink, "codeRef", null);
               }
            }
         }
      }

      // The link's parameters are queued for deletion, and its parent for a refresh.
      updater.prepareToDelete(link.getLinkParameterList());
      updater.prepareToPostUpdate(link.getParentElement());
   }
}
