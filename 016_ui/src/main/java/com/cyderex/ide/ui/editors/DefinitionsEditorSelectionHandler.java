/*
 * Drives a definitions editor's selection and input handling, pairing each graph editor with one
 * non-graph page part that is created on first use and cached until the editor is disposed.
 * Refresh, selection-change and dispose calls reach both that page part and the base handler. When
 * something is selected, the handler decides whether it becomes the new graph input. It also
 * filters outline children by the kind of definitions bag the editor shows. Deleting the current
 * input or one of its ancestors yields a command that switches the editor back to its own element
 * afterwards. Port-definition edit parts are refreshed after the primary layer is re-laid out.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.ui.actions.ConfirmDeleteAction;
import com.cyderex.commons.mf.ui.actions.QuickOutlineAction;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.editors.IMFSelectionHandlerWithCustomQuickOutline;
import com.cyderex.commons.mf.ui.editors.INonGraphEditorMainPagePart;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFPieMenuControl;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionDefinitionsBag;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IModuleDefinition;
import com.cyderex.ide.model.IModuleDefinitionContainer;
import com.cyderex.ide.model.IModuleDefinitionsBag;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.DefinitionsEditorConfirmDeleteAction;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;

public final class DefinitionsEditorSelectionHandler extends AbstractViewSelectionHandler implements IInteractionViewSelectionHandler, IMFSelectionHandlerWithCustomQuickOutline {
   /**
    * Page parts keyed by graph editor: filled lazily by getNonGraphEditorMainPagePart and cleared
    * per editor in dispose, so one editor keeps reusing the same part until it is disposed.
    */
   private final Map<MFGraphEditor, INonGraphEditorMainPagePart> fNonGraphEditorMainPageParts = Maps.newHashMap();

   /**
    * Returns null, so the quick outline gets no custom tree-node configuration from this handler.
    */
   public QuickOutlineAction.IMFTreeNodeConfigProvider getQuickOutlineTreeNodeConfigProvider() {
      return null;
   }

   private INonGraphEditorMainPagePart createNonGraphEditorMainPagePart(MFGraphEditor graphEditor) {
      return new DefinitionsEditorPagePart(graphEditor);
   }

   /**
    * Going through the lazy getter means the page part is created and cached here if this editor
    * has none yet, then builds its controls into the area used when no graph is shown.
    */
   protected void doFillNoGraphWorkArea(Composite noGraphWorkArea, MFGraphEditor graphEditor) {
      this.getNonGraphEditorMainPagePart(graphEditor).createControl(noGraphWorkArea);
   }

   @Nonnull
   private INonGraphEditorMainPagePart getNonGraphEditorMainPagePart(MFGraphEditor graphEditor) {
      // On the first call for an editor a new part is created and stored; later calls return that
      // same instance. checkNotNull throws NullPointerException if creation yields null, which
      // keeps the @Nonnull promise of this method.
      INonGraphEditorMainPagePart part = this.fNonGraphEditorMainPageParts.get(graphEditor);
      if(part == null) {
         part = this.createNonGraphEditorMainPagePart(graphEditor);
         Preconditions.checkNotNull(part);
         this.fNonGraphEditorMainPageParts.put(graphEditor, part);
      }

      return part;
   }

   public void refresh(MFGraphEditor graphEditor, MFElementChangedEvent event) {
      // The page part is refreshed first, and the base handler's refresh follows in every case.
      INonGraphEditorMainPagePart projectEditorMainPagePart = this.getNonGraphEditorMainPagePart(graphEditor);
      if(projectEditorMainPagePart != null) {
         projectEditorMainPagePart.refresh(event);
      }

      super.refresh(graphEditor, event);
   }

   public void dispose(MFGraphEditor graphEditor) {
      try {
         // The lookup goes through the lazy getter, so an editor with no cached part gets one
         // created here and then disposed right away.
         INonGraphEditorMainPagePart projectEditorMainPagePart = this.getNonGraphEditorMainPagePart(graphEditor);
         if(projectEditorMainPagePart != null) {
            projectEditorMainPagePart.dispose();
         }

         this.fNonGraphEditorMainPageParts.remove(graphEditor);
      } catch (Throwable exception) {
         Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
      }

      super.dispose(graphEditor);
   }

   protected void doNotifySelectionChanged(MFGraphEditor graphEditor, ISelection selection) {
      // The base handler sees the selection before the page part does.
      super.doNotifySelectionChanged(graphEditor, selection);
      INonGraphEditorMainPagePart projectEditorMainPagePart = this.getNonGraphEditorMainPagePart(graphEditor);
      if(projectEditorMainPagePart != null) {
         projectEditorMainPagePart.notifyMultiEditorSelectionChanged(graphEditor, selection);
      }

   }

   /**
    * Returns null, meaning no decision, unless exactly one item is selected and it resolves to a
    * model element attached to a root. In that case the result is true only when the editor's
    * current input is a generic module definition. For example, a two-item selection returns null
    * whatever the input is.
    */
   public Boolean requiresGraphPanel(MFGraphEditor graphEditor, ISelection selection) {
      IStructuredSelection structuredSelection = Selections.toStructuredSelection(selection);
      if(structuredSelection.size() != 1) {
         return null;
      } else {
         IMFElement currentSelection = SelectionHelper.getModelElement(selection, true);
         if(currentSelection != null && currentSelection.getRootElement() != null) {
            IMFElement graphEditorInputElement = graphEditor.getGraphEditorInputElement();
            return graphEditorInputElement instanceof IGenericModuleDefinition;
         } else {
            return null;
         }
      }
   }

   /**
    * The editor element itself is a root only when its clipboard handler, cast to
    * ModelDocSheetProvider, reports a diagram. The cast throws ClassCastException for any other
    * handler type. Every descendant matching the query for content module, action or hybrid module
    * definitions is added too, and the HashSet drops duplicates.
    */
   public Set<IMFElement> computeAvailableGraphEditorRoots(IMFElement graphEditorElement) {
      Set<IMFElement> roots = new HashSet<>();
      ModelDocSheetProvider modelDocSheetProvider = (ModelDocSheetProvider)graphEditorElement.getClipboardHandler();
      if(modelDocSheetProvider.hasDiagram()) {
         roots.add(graphEditorElement);
      }

      roots.addAll(graphEditorElement.selectElements(".//*[self::ContentModuleDefinition or self::+ActionDefinition or self::+HybridModuleDefinition]"));
      return roots;
   }

   /**
    * Returns the element to switch the graph to, or null to keep the current input. Bags,
    * containers and generic definitions never replace themselves. A package or generic definition
    * is not opened when its parent is the graph model, or when that parent is the top-level
    * container of the bag being shown. For example, with a definitions bag as graph model, a
    * definition directly in that bag's top-level container returns null because it is already
    * displayed there.
    */
   public IMFElement computeNewGraphEditorInputElement(IMFElement element, IMFElement graphModel, IMFRootElement rootElement) {
      if(element instanceof IDefinitionsBag) {
         if(element == graphModel) {
            return null;
         } else {
            return element;
         }
      } else if(element instanceof IModuleDefinitionContainer) {
         if(element == graphModel) {
            return null;
         } else if(element instanceof IModuleView && graphModel instanceof IDefinitionsBag) {
            return null;
         } else {
            if(element instanceof IModulePackage) {
               IMFElement parent = element.getParentElement();
               if(parent == graphModel) {
                  return null;
               }

               if(graphModel instanceof IDefinitionsBag && ((IDefinitionsBag)graphModel).getTopLevelGenericModuleDefinitionsContainer() == parent) {
                  return null;
               }
            }

            return element;
         }
      } else if(element instanceof IGenericModuleDefinition) {
         if(element == graphModel) {
            return null;
         } else {
            IMFElement parent = element.getParentElement();
            if(parent == graphModel) {
               return null;
            } else {
               return graphModel instanceof IDefinitionsBag && ((IDefinitionsBag)graphModel).getTopLevelGenericModuleDefinitionsContainer() == parent?null:element;
            }
         }
      } else {
         // Elements of any other kind are decided by the base handler.
         return super.computeNewGraphEditorInputElement(element, graphModel, rootElement);
      }
   }

   /**
    * Collects the new element and then the old one, skipping nulls; when both are null the caller
    * gets null rather than an empty list.
    */
   public List<IMFElement> getElementsToRefreshInOutlineDueToInputChange(IMFElement newElement, IMFElement oldElement) {
      List<IMFElement> elementsToRefresh = null;
      if(newElement != null) {
         if(elementsToRefresh == null) {
            elementsToRefresh = Lists.newArrayList();
         }

         elementsToRefresh.add(newElement);
      }

      if(oldElement != null) {
         if(elementsToRefresh == null) {
            elementsToRefresh = Lists.newArrayList();
         }

         elementsToRefresh.add(oldElement);
      }

      return elementsToRefresh;
   }

   /**
    * Both the editor element and its input must be non-null, otherwise checkNotNull throws
    * NullPointerException. Only model elements attached to a root are kept. Module definition
    * containers always pass. Module definitions pass only under a module-definitions-bag editor,
    * and action definitions only under an action-definitions-bag editor. Anything else passes only
    * when the input is a generic module definition and the object is that input or lies below it.
    */
   public List<?> filterOutTreeModelChildren(List<?> children, MFGraphEditor graphEditor) {
      IMFElement graphEditorElement = Preconditions.checkNotNull(graphEditor.getGraphEditorElement());
      IMFElement graphEditorInputElement = Preconditions.checkNotNull(graphEditor.getGraphEditorInputElement());
      List<Object> newChildren = Lists.newArrayList();

      for(Object obj : children) {
         if(obj instanceof IMFElement && ((IMFElement)obj).getRootElement() != null) {
            if(obj instanceof IModuleDefinitionContainer) {
               newChildren.add(obj);
               continue;
            }

            if(obj instanceof IModuleDefinition) {
               if(graphEditorElement instanceof IModuleDefinitionsBag) {
                  newChildren.add(obj);
               }
               continue;
            }

            if(obj instanceof IActionDefinition) {
               if(graphEditorElement instanceof IActionDefinitionsBag) {
                  newChildren.add(obj);
               }
               continue;
            }

            if(graphEditorInputElement instanceof IGenericModuleDefinition && MFElementHelper.hasAsAncestorOrSelf((IMFElement)obj, graphEditorInputElement)) {
               newChildren.add(obj);
            }
         }
      }

      return newChildren;
   }

   /**
    * Any failure yields false, including a ClassCastException when the active editor is not an
    * MFMultiEditor or a NullPointerException when there is no active editor or graph editor.
    */
   public static final boolean isModuleDefinitionContainerAsRootModel() {
      try {
         return ((MFMultiEditor)Workbenches.getActiveEditor()).getActiveGraphEditor().getGraphEditorInputElement() instanceof IModuleDefinitionContainer;
      } catch (Throwable e) {
         return false;
      }
   }

   /**
    * Deletion in this editor goes through the definitions-specific confirm action.
    */
   public ConfirmDeleteAction createConfirmDeleteAction(MFGraphEditor graphEditor, EditPartViewer viewer) {
      return new DefinitionsEditorConfirmDeleteAction(graphEditor, viewer);
   }

   /**
    * Walks from the current input up through all its ancestors. If any of them is among the
    * elements being deleted, the returned command resets the editor afterwards. For example, with
    * action definition A inside bag B as input, deleting B reaches B on the second step and takes
    * the custom command; deleting an unrelated element falls through to the base command.
    */
   public DeleteCommand createDeleteCommand(final MFGraphEditor graphEditor, Set<IMFElement> modelElems, EditPartViewer viewer) {
      if(modelElems != null && !modelElems.isEmpty()) {
         for(IMFElement e = graphEditor.getGraphEditorInputElement(); e != null; e = e.getParentElement()) {
            if(modelElems.contains(e)) {
               return new DeleteCommand(Lists.newArrayList(modelElems)) {
                  // Execute reuses the redo handling so both paths reset the input in the same
                  // way.
                  protected void handleExecuteDone() {
                     this.handleRedoDone();
                  }

                  // Switches the graph back to the editor's own element and activates the editor
                  // registered for it, since the old input is among the deleted elements or below
                  // one.
                  protected void handleRedoDone() {
                     try {
                        MFMultiEditor multiEditor = graphEditor.getMultiEditor();
                        IMFElement element = graphEditor.getGraphEditorElement();
                        graphEditor.changeInput(element);
                        multiEditor.activateEditor(multiEditor.getEditor(element));
                     } catch (Throwable exception) {
                        Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
                     }

                  }
               };
            }
         }
      }

      return super.createDeleteCommand(graphEditor, modelElems, viewer);
   }

   public void routeAll(MFGraphEditor graphEditor) {
      // "Primary Layer" is the key GEF uses for its primary layer. Invalidating and revalidating
      // its whole figure tree forces a fresh layout before the port parts refresh.
      LayerManager layerManager = LayerManager.Helper.find(graphEditor.getGraphicalViewer().getRootEditPart());
      IFigure primaryLayer = layerManager.getLayer("Primary Layer");
      primaryLayer.invalidateTree();
      primaryLayer.validate();

      for(GraphicalEditPart editPart : (java.util.Collection<GraphicalEditPart>) graphEditor.getGraphicalViewer().getEditPartRegistry().values()) {
         // Only edit parts whose model is a port definition are refreshed; every other part keeps
         // its state.
         if(editPart.getModel() instanceof IPortDefinition) {
            editPart.refresh();
         }
      }

   }

   /**
    * Walks up from the element; the first action or module definition found on the way, the
    * element included, settles the answer. An action definition belongs only to an
    * action-definitions-bag editor, and a module definition only to a module-definitions-bag
    * editor. For example, a port inside an action definition shown in a module-bag editor gives
    * false. If neither kind is found, the result is false.
    */
   public boolean belongsTo(IMFElement element, MFGraphEditor graphEditor) {
      IMFElement graphEditorElement = graphEditor.getGraphEditorElement();

      for(IMFElement temp = element; temp != null; temp = temp.getParentElement()) {
         if(temp instanceof IActionDefinition) {
            return graphEditorElement instanceof IActionDefinitionsBag;
         }

         if(temp instanceof IModuleDefinition) {
            return graphEditorElement instanceof IModuleDefinitionsBag;
         }
      }

      return false;
   }

   public void directEdit(IMFElement element, MFGraphEditor graphEditor) {
      try {
         // The cast holds because createNonGraphEditorMainPagePart always builds a
         // DefinitionsEditorPagePart; any failure during inline editing is logged and swallowed.
         INonGraphEditorMainPagePart projectEditorMainPagePart = this.getNonGraphEditorMainPagePart(graphEditor);
         ((DefinitionsEditorPagePart)projectEditorMainPagePart).directEdit(element);
      } catch (Throwable exception) {
         Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
      }

   }

   public ISpecialInputElementType getSpecialInputElementType(IMFElement newGraphEditorInputElement) {
      if(newGraphEditorInputElement instanceof IActionDefinition) {
         // The action definition's "@type" attribute is mapped to an ActionDefinitionType, and
         // that type selects the matching special palette input type.
         IActionDefinition.ActionDefinitionType type = IActionDefinition.ActionDefinitionType.get(newGraphEditorInputElement.valueOf("@type"));
         return ActionDefinitionSpecialType.get(type);
      } else {
         return super.getSpecialInputElementType(newGraphEditorInputElement);
      }
   }

   public MFPieMenuControl.PieMenuConfigurationProvider createPieMenuConfigurationProvider() {
      // Returns null when WebMLPieMenuConfigurationProvider.ENABLED is false, otherwise a new
      // provider on each call.
      return (MFPieMenuControl.PieMenuConfigurationProvider)(!WebMLPieMenuConfigurationProvider.ENABLED?null:new WebMLPieMenuConfigurationProvider());
   }
}
