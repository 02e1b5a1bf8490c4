/*
 * Sets the clipboard rules for relationships: what may be deleted, cut or copied, which attributes
 * and child nodes travel with a copy, and when a copied relationship is dropped on paste. Deletion
 * is refused when the relationship's own id, or the id of any direct child role, is reserved. Cut
 * is always refused and copy always allowed. On paste, each end's entity must be among the copied
 * elements or already in the project, and ends outside the copy are rejected when the context
 * excludes external connections.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.IRelationshipRole2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public final class RelationshipClipboardHandler extends AbstractWebMLElementClipboardHandler {

   public RelationshipClipboardHandler(final Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, final Class<? extends IMFElement> publicType) {
      super(handlers, publicType);
   }

   /**
    * A LinkedHashMap, so child types keep the order they are registered in: role 1, role 2,
    * property, comment.
    */
   private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();

   /**
    * Filled once in the static block; the getter hands out this shared list.
    */
   private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

   /**
    * Holds only relationship ids; the ids of their roles are checked against the role handler's
    * own reserved set.
    */
   public final static Set<String> RESERVED_IDS = new HashSet<String>();

   static {
      RESERVED_IDS.add("User2Group_Group2User");
      RESERVED_IDS.add("Group2User_User2Group");
      RESERVED_IDS.add("User2DefaultGroup_DefaultGroup2User");
      RESERVED_IDS.add("DefaultGroup2User_User2DefaultGroup");
      RESERVED_IDS.add("Group2SiteView_SiteView2Group");
      RESERVED_IDS.add("SiteView2Group_Group2SiteView");
      RESERVED_IDS.add("Group2Module_Module2Group");
      RESERVED_IDS.add("Module2Group_Group2Module");
      RESERVED_IDS.add("Group2DefaultModule_DefaultModule2Group");
      RESERVED_IDS.add("DefaultModule2Group_Group2DefaultModule");

      // The source and target entities are copied as id references, so pasting depends on those
      // ids being resolvable.
      ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
      ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("sourceEntity", "Source Entity", ModelDocAttributeType.GENERAL));
      ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("targetEntity", "Target Entity", ModelDocAttributeType.GENERAL));
      ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("db:database", "Database", WebMLDocAttributeType.MAPPING));
      ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("db:schema", "Schema", WebMLDocAttributeType.MAPPING));
      ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("db:table", "Table", WebMLDocAttributeType.MAPPING));
      ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("db:isView", "Database View", WebMLDocAttributeType.MAPPING));
      ATTRIBUTES_TO_COPY.add(BENDPOINTS_ATTRIBUTE_TO_COPY);

      CHILD_NODE_TYPES.put("RelationshipRole1", IRelationshipRole1.class);
      CHILD_NODE_TYPES.put("RelationshipRole2", IRelationshipRole2.class);
      CHILD_NODE_TYPES.put("Property", IProperty.class);
      CHILD_NODE_TYPES.put("Comment", IComment.class);
   }

   /**
    * The selection is ignored; the decision rests on the element alone.
    */
   @Override
   public boolean canDelete(final IMFElement elem, final Set<IMFElement> selection) {
      return doCanDelete(elem);
   }

   /**
    * Only direct children that are relationship roles are inspected, so a reserved role anywhere
    * under the relationship blocks its deletion.
    */
   private boolean doCanDelete(final IMFElement elem) {
      if (RESERVED_IDS.contains(elem.valueOf("@id")))
         return false;
      for (IMFElement child : elem.selectElements("*")) {
         if (child instanceof IRelationshipRole) {
            String roleId = child.valueOf("@id");
            if (RelationshipRoleClipboardHandler.RESERVED_IDS.contains(roleId)) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Relationships can never be cut, whatever else is selected.
    */
   @Override
   public boolean canCut(final IMFElement elem, final Set<IMFElement> elems) {
      return false;
   }

   @Override
   public boolean canCopy(final IMFElement elem, final Set<IMFElement> elems) {
      return true;
   }

   @Override
   public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
      return CHILD_NODE_TYPES;
   }

   @Override
   public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
      return ATTRIBUTES_TO_COPY;
   }

   /**
    * Returning null drops this relationship from the paste. For example, a source entity that is
    * in neither the clipboard set nor the project is dropped. One that is only in the project
    * passes unless external connections are excluded. One that is in the clipboard set always
    * passes.
    */
   @Override
   public final Pair<IMFElement, IMFElement> getElementToPaste(final Element copy, final ClipboardContext clipboardContext,
            final String pathToUnit, final IMFElement targetElem, final String parentId, final IProgressMonitor monitor) {
      // make sure to exclude any relationship that cannot exist in the target
      // document
      String toIdRef = copy.attributeValue("sourceEntity");
      if (!clipboardContext.isUsedInClipboardElementSet(toIdRef)) {
         if (!clipboardContext.isUsedInProject(toIdRef)) {
            return null;
         }
         if (clipboardContext.excludeExternalConnections()) {
            return null;
         }
      }
      // The target entity goes through the same checks; both ends must pass before the superclass
      // builds the element.
      toIdRef = copy.attributeValue("targetEntity");
      if (!clipboardContext.isUsedInClipboardElementSet(toIdRef)) {
         if (!clipboardContext.isUsedInProject(toIdRef)) {
            return null;
         }
         if (clipboardContext.excludeExternalConnections()) {
            return null;
         }
      }
      // delegate to the superclass
      return super.getElementToPaste(copy, clipboardContext, pathToUnit, targetElem, parentId, monitor);
   }
}
