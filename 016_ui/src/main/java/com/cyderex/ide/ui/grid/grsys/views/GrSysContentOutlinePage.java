/*
 * Supplies the outline tree page for this grid editor, and keeps its actions tied to the editor's
 * graphical layout view. Its edit part factory takes the grid helper from the layout viewer part
 * it is given. Its delete action does not delete the outline's own edit parts. It first maps each
 * one, by model object, to the matching edit part in the graphical viewer's registry, so the
 * graphical parts build the delete commands. It also adds expand, collapse, add, localize, search
 * and help actions to the outline's context menu, each placed in a named menu group.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.actions.CollapseAllAction;
import com.cyderex.commons.mf.ui.actions.ConfirmDeleteAction;
import com.cyderex.commons.mf.ui.actions.ExpandAllAction;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AddConditionExpressionAction;
import com.cyderex.ide.ui.actions.AddPropertyAction;
import com.cyderex.ide.ui.actions.AddVariableAction;
import com.cyderex.ide.ui.actions.ContextualHelpAction;
import com.cyderex.ide.ui.actions.SearchRecursiveReferencesAction;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.grid.grsys.editparts.GrSysOutlineEditPartFactory;
import com.cyderex.ide.ui.grid.views.AbstractGridContentOutlineEditPartFactory;
import com.cyderex.ide.ui.grid.views.AbstractGridContentOutlinePage;
import com.cyderex.ide.ui.grid.views.AbstractViewPageConfiguration;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;
import com.cyderex.ide.ui.i18n.actions.LocalizeAction;

import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.internal.GEFMessages;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;

final class GrSysContentOutlinePage extends AbstractGridContentOutlinePage {
  GrSysContentOutlinePage(GrSysViewPageConfiguration configuration, AbstractViewPageConfiguration.DefaultGridGraphTreeViewer viewer, WebProjectEditor parent) {
    super(configuration, viewer, parent);
  }

  @Override
  public AbstractGridContentOutlineEditPartFactory createEditPartFactory(final LayoutViewerEditorPart layoutViewerEditorPart) {
    // The factory is an anonymous subclass, so each call gets the grid helper from
    // layoutViewerEditorPart at that moment rather than keeping a copy.
    return new GrSysOutlineEditPartFactory(this) {
      @Override
      public GridHelper getGridHelper() {
        return layoutViewerEditorPart.getGridHelper();
      }
    };
  }

  @Override
  protected ConfirmDeleteAction createCustomDeleteAction() {
    return new ConfirmDeleteAction(getWebProjectEditor(), getViewer()) {
      @Override
      public Command createDeleteCommand(List objects) {
        // An empty selection, a first element that is not an EditPart, or any null element gives a
        // null command. Only the first element is type-checked; the others are cast straight to
        // EditPart.
        if (objects.isEmpty())
          return null;
        if (!(objects.get(0) instanceof EditPart))
          return null;

        Map<?, ?> editPartRegistry = GrSysContentOutlinePage.this.configuration.getGridGraphicalViewer().getEditPartRegistry();

        List<EditPart> newObjects = Lists.newArrayList();
        for (Object obj : objects) {
          if (obj == null)
            return null;
          EditPart object = (EditPart) obj;
          // The lookup uses the model object. If the graphical viewer has an edit part for the
          // same model, that part is used; otherwise the outline part itself is kept. For example,
          // an outline node whose model also appears in the layout view is swapped for the layout
          // view's part.
          EditPart newObject = (EditPart) editPartRegistry.get(object.getModel());
          if (newObject != null) {
            newObjects.add(newObject);
          } else {
            newObjects.add(object);
          }
        }

        objects = newObjects;
        // All parts share one request that lists the whole mapped set, so each part can see what
        // else is being deleted with it.
        GroupRequest deleteReq = new GroupRequest(RequestConstants.REQ_DELETE);
        deleteReq.setEditParts(objects);
        CompoundCommand compoundCmd = new CompoundCommand(GEFMessages.DeleteAction_ActionDeleteCommandName);
        for (int i = 0; i < objects.size(); i++) {
          EditPart object = (EditPart) objects.get(i);
          Command cmd = object.getCommand(deleteReq);
          // Parts that return no command are skipped. If none returns one, the compound command is
          // returned empty rather than null.
          if (cmd != null) {
            compoundCmd.add(cmd);
          }
        }
        return compoundCmd;
      }
    };
  }

  @Override
  public void fillCustomActions(List<MFContextMenuActionInfo> customActions) {
      IAction action = null;
      
      action = new ExpandAllAction(getWebProjectEditor());
      // Each action's id is its class name, except Search References, whose id is a fixed string.
      action.setId(action.getClass().getName());
      action.setText("Expand All");
      action.setDescription("Expand All");
      action.setImageDescriptor(MFImages.getDescriptor(MFImages.Key.EXPAND_ALL));
      // Expand All and Collapse All share one group and pass false where the other actions pass
      // true.
      customActions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.expand", false, true, null));

      action = new CollapseAllAction(getWebProjectEditor());
      action.setId(action.getClass().getName());
      action.setText("Collapse All");
      action.setDescription("Collapse All");
      action.setImageDescriptor(MFImages.getDescriptor(MFImages.Key.COLLAPSE_ALL));
      customActions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.expand", false, true, null));

    action = new AddVariableAction(getWebProjectEditor());
    action.setId(action.getClass().getName());
    action.setText("Add Variable");
    action.setDescription("Add Variable");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.VARIABLE));
    customActions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null));

    action = new AddConditionExpressionAction(getWebProjectEditor());
    action.setId(action.getClass().getName());
    action.setText("Add Activation Expression");
    action.setDescription("Add Activation Expression");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_CONDITION_EXPRESSION));
    customActions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null));

    action = new AddPropertyAction(getWebProjectEditor());
    action.setId(action.getClass().getName());
    action.setText("Add Property");
    action.setDescription("Add Property");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_PROPERTY));
    customActions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null));

    action = new LocalizeAction(getWebProjectEditor());
    action.setId(action.getClass().getName());
    // LocalizeAction gets no text, description or image here. It is given only a menu group and a
    // keyboard shortcut built from SWT.CR with the MOD1 and MOD2 modifiers.
    customActions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.rest", true, true, KeyStroke.getPressed(SWT.CR, 109, SWT.MOD1 | SWT.MOD2)));

      //SearchRecursiveReferencesAction
    action = new SearchRecursiveReferencesAction(getWebProjectEditor());
    action.setId("com.cyderex.ide.ui.actions.SearchRecursiveReferencesAction");
    action.setText("Search References");
    action.setDescription("Search References");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.SEARCH));
      // Unlike the other entries, this one passes an extra trailing argument of 0.
      customActions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.search", true, true, null,0));
    
    action = new ContextualHelpAction(getWebProjectEditor());
    action.setId(action.getClass().getName());
    action.setText("Help");
    action.setDescription("Help");
    action.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.CONTEXTUAL_HELP));
    customActions.add(new MFContextMenuActionInfo(action, "com.cyderex.mf.ui.group.help", true, true, null));
  }

}
