/*
 * Supplies tree node text, images and filtered child lists for WebML model elements. Text and
 * images come from the shared element label provider. getText(IMFElement) looks up the element's
 * file and hands it to the two-argument getText, which adds a "> " prefix when LocalChangesCache
 * reports changes. processModelChildren drops elements that belong to other projects when the
 * enterprise feature is on.
 */
package com.cyderex.ide.ui.viewers;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.AbstractTreeNodePresentation;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.Unmodifiable;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;

/**
 * Presentation for tree nodes. This class can be used to override the text and
 * the image presented for a tree node.
 */
public class WebMLTreePresentation extends AbstractTreeNodePresentation
{   
   public static final WebMLTreePresentation INSTANCE = new WebMLTreePresentation();

   protected WebMLTreePresentation() {
   }
   
   @Override
   public final String getText(IMFElement modelElem)
   {
      IResource resource = null;
      try
      {
         // A failed lookup is logged and leaves resource null, so the label is still returned,
         // just without the change marker.
         resource = MFPlugin.getDefault().getFileByMainElement(modelElem, true);
      }
      catch (Throwable e)
      {
         Logs.logError(e, WRUIPlugin.getDefault().getBundle());
      }
      return getText(modelElem, resource);
   }

   public final String getText(IMFElement modelElem, IResource resource)
   {
      String text = WebMLElementLabelProvider.INSTANCE.getText(modelElem);
      try
      {
         if (resource instanceof IFile)
         {
            IResource resource2 = null;
            // A web project is also checked against its project's Model folder, and a
            // Properties.wr file against its parent folder.
            if (modelElem instanceof IWebProject)
            {
               resource2 = resource.getProject().getFolder("Model");
            }
            else if ("Properties.wr".equals(resource.getName()))
            {
               resource2 = ((IFile) resource).getParent();
            }
            if (LocalChangesCache.getDefault().hasLocalChanges(resource) || LocalChangesCache.getDefault().hasLocalChanges(resource2))
            {
               text = "> " + text;
            }
         }	
      }
      catch (Throwable e)
      {
         Logs.logError(e, WRUIPlugin.getDefault().getBundle());
      }
      return text;
   }
	        
   public Image getImage(IMFElement modelElem)
   {
      return WebMLElementLabelProvider.INSTANCE.getImage(modelElem);
   }

   public List<?> processModelChildren(List<?> children)
   {
      if (!EnterpriseCore.isEnabled())
      {
         return children;
      }
      if (children == null || children.isEmpty())
      {
         return children;
      }
      // An unmodifiable list is logged and copied so that iterator removal works, and the copy is
      // what gets returned.
      if (children instanceof Unmodifiable)
      {
         Logs.logError("Invalid unmodifiable collection type", WRUIPlugin.getDefault().getBundle());
         children = Lists.newArrayList(children);
      }
      // Otherwise the given list is filtered in place, so the caller's own list loses the
      // other-project elements.
      Iterator<?> i = children.iterator();
      while (i.hasNext())
      {
         Object child = i.next();
         if (child instanceof IMFElement && EnterpriseCore.belongsToOtherProject((IMFElement) child))
         {
            i.remove();
         }
      }
      return children;
   }
}
