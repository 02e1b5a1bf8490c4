/*
 * Reacts to edits of link parameters by queuing follow-up work on an MFUpdater. A write to the
 * keyword flag, or adding or deleting a keyword parameter, queues a post-update of the parent.
 * Deleting a parameter also queues deletion of every parameter whose sourceLinkParameter points at
 * it. A marker attribute on a parameter suspends that cascade for it: disableDelete sets the
 * marker, enableDelete removes it, and isEnable reads it inside aboutToDelete.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.ILinkParameter;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class LinkParameterUpdateStrategy extends AbstractWebMLUpdateStrategy {
   private static final String disableDeleteUpdateStrategyAttrName = "disableDeleteUpdateStrategy";

   public void aboutToReorder(IMFElement elem, IMFElement newParent, IMFElement newNextSibling, MFUpdater updater) {
   }

   public void aboutToSetAttribute(IMFElement elem, String name, String value, MFUpdater updater) {
      // Any write to keyword schedules the parent, even when the value does not change.
      if ("keyword".equals(name)) {
         updater.prepareToPostUpdate(elem.getParentElement());
      }

   }

   public void aboutToDelete(IMFElement elem, MFUpdater updater) {
      ILinkParameter linkPar = (ILinkParameter)elem;
      String id = linkPar.valueOf("@id");
      // The key lookup finds the parameters that name this id as their source parameter; the id is
      // inserted into the expression text as is.
      List<IMFElement> list = linkPar.selectElements("key('linkParametersBySourceLinkParameter','" + id + "')");
      if (list != null && !list.isEmpty()) {
         Iterator iterator = list.iterator();

         while(iterator.hasNext()) {
            IMFElement otherLinkPar = (IMFElement)iterator.next();
            // Dependants marked by disableDelete are kept; all others are queued for deletion
            // along with this parameter.
            if (isEnable(otherLinkPar)) {
               updater.prepareToDelete(otherLinkPar);
            }
         }
      }

      // Only a parameter with keyword set to true makes its parent need a post-update.
      if ("true".equals(linkPar.valueOf("@keyword"))) {
         updater.prepareToPostUpdate(linkPar.getParentElement());
      }

   }

   public void added(IMFElement elem, MFUpdater updater) {
      if ("true".equals(elem.valueOf("@keyword"))) {
         updater.prepareToPostUpdate(elem.getParentElement());
      }

   }

   /**
    * True unless the marker is exactly "true", so a missing attribute counts as enabled.
    */
   public static final boolean isEnable(IMFElement linkParameter) {
      return !Boolean.TRUE.toString().equals(linkParameter.valueOf("@disableDeleteUpdateStrategy"));
   }

   /**
    * Setting the attribute to null removes the marker and restores the cascade. Entries that are
    * not ILinkParameter are skipped, and null or empty collections do nothing.
    */
   public static final void enableDelete(Collection<? extends IMFElement> linkParameters) {
      if (linkParameters != null && !linkParameters.isEmpty()) {
         Iterator iterator = linkParameters.iterator();

         while(iterator.hasNext()) {
            IMFElement linkParam = (IMFElement)iterator.next();
            if (linkParam instanceof ILinkParameter) {
               ((MFElement)linkParam).setAttribute("disableDeleteUpdateStrategy", null);
            }
         }

      }
   }

   /**
    * Writes the marker directly on each element, not through an MFUpdater; non-parameter entries
    * and null or empty collections are ignored.
    */
   public static final void disableDelete(Collection<? extends IMFElement> linkParameters) {
      if (linkParameters != null && !linkParameters.isEmpty()) {
         Iterator iterator = linkParameters.iterator();

         while(iterator.hasNext()) {
            IMFElement linkParam = (IMFElement)iterator.next();
            if (linkParam instanceof ILinkParameter) {
               ((MFElement)linkParam).setAttribute("disableDeleteUpdateStrategy", Boolean.TRUE.toString());
            }
         }

      }
   }
}
