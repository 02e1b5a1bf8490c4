/*
 * Lists what a link parameter carries through copy and paste: its name, its source and target
 * values, two id-reference attributes, boolean flags and a constant value, plus Property and
 * Comment children. Both tables are static, filled once in the static block and returned unchanged
 * by the getters, so every handler instance shares them.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LinkParameterClipboardHandler extends AbstractWebMLElementClipboardHandler {
   /**
    * LinkedHashMap keeps Property before Comment, the order in which they are added.
    */
   private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap();
   /**
    * Filled in the static block. Unlike the link handler's list, it has no bendpoints descriptor,
    * and no LinkParameter children are listed.
    */
   private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList();

   public LinkParameterClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
      super(handlers, publicType);
   }

   public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
      return CHILD_NODE_TYPES;
   }

   public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
      return ATTRIBUTES_TO_COPY;
   }

   static {
      ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
      ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("source", "Source", ModelDocAttributeType.GENERAL));
      // sourceLinkParameter and targetVariable are copied as id references to other elements,
      // while source and target are copied as plain values.
      ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("sourceLinkParameter", "Source LinkParameter", ModelDocAttributeType.GENERAL));
      ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("target", "Target", ModelDocAttributeType.GENERAL));
      ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("targetVariable", "Target Variable", ModelDocAttributeType.GENERAL));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("passing", "Passing", ModelDocAttributeType.GENERAL));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("keyword", "Keyword", ModelDocAttributeType.GENERAL));
      ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("sourceValue", "Constant Value", ModelDocAttributeType.GENERAL));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("blank", "Blank", ModelDocAttributeType.GENERAL));
      CHILD_NODE_TYPES.put("Property", IProperty.class);
      CHILD_NODE_TYPES.put("Comment", IComment.class);
   }
}
