/*
 * Captures an element's layout and condition attribute values so they can be copied onto another
 * element. A static table, built once from each public type's clipboard handler, lists the
 * attribute names whose type is LAYOUT or CONDITION. get returns null for elements without such
 * names. The constructor reads those values, taking a parent instance's value for any empty one,
 * and transferTo writes only attributes the target leaves empty.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Maps;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;

import java.util.Collections;
import java.util.Map;

final class LayoutAttributeValues extends LayoutProperties
{

   /**
    * Public types with no layout or condition attribute have no key here, and get() uses that to
    * return null.
    */
   private static final ImmutableSetMultimap<Class<? extends IMFElement>, String> AVAILABLE_ATTRIBUTE_NAMES;

   static{

      ImmutableSetMultimap.Builder<Class<? extends IMFElement>, String> builder = ImmutableSetMultimap.builder();

      for (Class<? extends IMFElement> publicType : PUBLIC_TYPES)
      {
         AbstractMFClipboardHandler clipboardHandler;

         clipboardHandler = WRCorePlugin.getDefault().getClipboardHandler(publicType);
         for (IClipboardAttributeDescriptor attrDescr : clipboardHandler.getAttributesToCopy())
         {
            ModelDocAttributeType attrType = attrDescr.getDocAttributeType();
            if (WebMLDocAttributeType.LAYOUT == attrType || WebMLDocAttributeType.CONDITION == attrType)
            {
               builder.put(publicType, attrDescr.getAttributeName());
            }
         }
      }

      AVAILABLE_ATTRIBUTE_NAMES = builder.build();
   }

   private final Map<String, String> fValues;

   // --- public methods ---

   public final static LayoutAttributeValues get(
         IMFElement source,
         LayoutAttributeValues parentLayoutAttributeValues)
   {
      if (source != null && AVAILABLE_ATTRIBUTE_NAMES.containsKey(source.getPublicType()))
      {
         return new LayoutAttributeValues(source, parentLayoutAttributeValues);
      }
      else
      {
         return null;
      }
   }

   // --- constructor ---

   private LayoutAttributeValues(IMFElement model, LayoutAttributeValues parentLayoutAttributeValues)
   {
      Preconditions.checkNotNull(model);

      this.id = computeId(model);

      Map<String, String> values = Maps.newHashMap();

      for (String attrName : AVAILABLE_ATTRIBUTE_NAMES.get(model.getPublicType()))
      {
         // Each attribute is read with the expression '@' followed by its name.
         String attrValue = model.valueOf(new StringBuilder(String.valueOf('@')).append(attrName).toString());
         // The parent is used only when the element's own value is empty. An empty own value with
         // a parent value of "3" stores "3".
         if (Strings.isNullOrEmpty(attrValue) && parentLayoutAttributeValues != null)
         {
            attrValue = parentLayoutAttributeValues.fValues.get(attrName);
         }

         // Only non-empty values are kept, and the map is read-only after construction.
         if (!Strings.isNullOrEmpty(attrValue))
         {
            values.put(attrName, attrValue);
         }
      }

      this.fValues = Collections.unmodifiableMap(values);
   }

   @Override
   public void transferTo(MFElement targetElement)
   {
      Preconditions.checkNotNull(targetElement);

      // The names come from the target's public type, so values stored under names that type lacks
      // are not written.
      for (String attrName : AVAILABLE_ATTRIBUTE_NAMES.get(targetElement.getPublicType()))
      {
         // A value the target already has is never overwritten.
         if (!Strings.isNullOrEmpty(targetElement.valueOf(new StringBuilder(String.valueOf('@')).append(attrName).toString())))
         {
            continue;
         }

         String newAttrValue = fValues.get(attrName);
         if (Strings.isNullOrEmpty(newAttrValue))
         {
            continue;
         }

         targetElement.setAttribute(attrName, newAttrValue);
      }
   }

   /**
    * Set in the constructor from computeId on the source element.
    */
   final String id;
}
