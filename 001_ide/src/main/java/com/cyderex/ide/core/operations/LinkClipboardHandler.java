/*
 * Describes how a link element is copied and pasted: which of its attributes go with the clipboard
 * copy, and which child element kinds (link parameters, properties, comments) are copied along
 * with it. Attributes are typed as plain, boolean, id-reference or order values, and each carries
 * a label and a documentation group. Both tables are static, filled once in the static initializer
 * and returned by the getters. Pasting adds one check before delegating to the parent class: a
 * link whose target was not copied is dropped, unless the target exists in the project and
 * external connections are allowed.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public class LinkClipboardHandler extends GenericLinkClipboardHandler {
   /**
    * Public name of the AJAX switch attribute; the descriptor list below uses the same literal.
    */
   public static final String AJAX_ENABLED_ATTRIBUTE_NAME = "ajaxEnabled";
   /**
    * Maps a child element name to the model interface for that child; LinkedHashMap keeps the
    * insertion order LinkParameter, Property, Comment.
    */
   private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap();
   /**
    * Assigned in the static block. The getter returns this same list to every caller, so a change
    * made through it would affect all link handlers.
    */
   private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY;

   public LinkClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
      super(handlers, publicType);
   }

   public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
      return CHILD_NODE_TYPES;
   }

   public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
      return ATTRIBUTES_TO_COPY;
   }

   /**
    * Returns null to skip this link entirely; otherwise the parent class builds the pasted pair.
    * Being final, this check cannot be overridden by subclasses.
    */
   public final Pair<IMFElement, IMFElement> getElementToPaste(Element copy, ClipboardContext clipboardContext, String pathToUnit, IMFElement targetElem, String parentId, IProgressMonitor monitor) {
      String toIdRef = copy.attributeValue("to");
      // A target that is itself among the copied elements needs no further check.
      if (!clipboardContext.isUsedInClipboardElementSet(toIdRef)) {
         // A target outside the copied set must still be in use in the project, or the link is
         // dropped.
         if (!clipboardContext.isUsedInProject(toIdRef)) {
            return null;
         }

         // An existing external target is still rejected when the context excludes external
         // connections. For example, copying a link without its target unit pastes the link only
         // if the unit is in the project and external connections are allowed.
         if (clipboardContext.excludeExternalConnections()) {
            return null;
         }
      }

      return super.getElementToPaste(copy, clipboardContext, pathToUnit, targetElem, parentId, monitor);
   }

   static {
      // Descriptors are listed in the order they are added here.
      ATTRIBUTES_TO_COPY = new ArrayList();
      ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
      // The target is an id reference; getElementToPaste reads this same attribute from the copy.
      ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("to", "Target", ModelDocAttributeType.GENERAL));
      ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("code", "Code", ModelDocAttributeType.GENERAL));
      // codeRef is copied as an id reference, like to, rather than as the plain code value.
      ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("codeRef", "Collector Code", ModelDocAttributeType.GENERAL));
      ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("type", "Type", ModelDocAttributeType.GENERAL));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("customDescriptor", "Custom Descriptor", ModelDocAttributeType.GENERAL));
      // keywordOrder is the only order-list descriptor; its third argument is passed as null.
      ATTRIBUTES_TO_COPY.add(new ClipboardOrderAttributeDescriptor("keywordOrder", "Keyword Order", null, ModelDocAttributeType.GENERAL));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("automaticCoupling", "Automatic Coupling", ModelDocAttributeType.GENERAL));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("validate", "Validate", ModelDocAttributeType.GENERAL));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("newWindow", "New Window", ModelDocAttributeType.GENERAL));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("preserveForm", "Preserve Form", ModelDocAttributeType.GENERAL));
      // The AJAX group starts here. These descriptors use the AJAX documentation type instead of
      // the general one, and the first uses the name in AJAX_ENABLED_ATTRIBUTE_NAME.
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxEnabled", "Enable AJAX", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("ajaxOnFailureCallback", "On Failure Callback", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxOpenWindow", "Open Window", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxShowWindowBeforeRequest", "Show Window Before Request", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxCloseWindow", "Close Window", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxWindowUseTitle", "Use Title", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxWindowUseLinkAsTitle", "Use Link As Title", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("ajaxWindowTitle", "Window Title", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("ajaxWindowWidth", "Window Width", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("ajaxWindowHeight", "Window Height", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxWindowResizable", "Resizable", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxWindowAutoResizing", "Auto Resizing", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxWindowClosable", "Closable", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxWindowMaximizable", "Maximizable", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxWindowMinimizable", "Minimizable", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxWindowDraggable", "Draggable", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxWindowModal", "Modal", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxWindowShowEffect", "Show Effect", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxWindowHideEffect", "Hide Effect", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("ajaxWindowClassName", "Class", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("ajaxOpenWaitingDialog", "Open Waiting Dialog", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("ajaxWaitingDialogMessage", "Dialog Message", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("ajaxWaitingDialogMinDuration", "Dialog Show Time", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("ajaxWaitingDialogWidth", "Dialog Width", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("ajaxWaitingDialogHeight", "Dialog Height", WebMLDocAttributeType.AJAX));
      ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("ajaxWaitingDialogClassName", "Dialog Class Name", WebMLDocAttributeType.AJAX));
      // ajaxComputedUnits is the only AJAX attribute copied as an id-reference list; the others
      // are plain or boolean values.
      ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("ajaxComputedUnits", "Computed Units", WebMLDocAttributeType.AJAX));
      // Bendpoints are added last, after every named attribute.
      ATTRIBUTES_TO_COPY.add(BENDPOINTS_ATTRIBUTE_TO_COPY);
      // Child elements whose names match these keys are copied with the link.
      CHILD_NODE_TYPES.put("LinkParameter", ILinkParameter.class);
      CHILD_NODE_TYPES.put("Property", IProperty.class);
      CHILD_NODE_TYPES.put("Comment", IComment.class);
   }
}
