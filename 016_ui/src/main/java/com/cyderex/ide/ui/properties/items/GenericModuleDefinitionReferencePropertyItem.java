/*
 * A property item for an attribute that refers by id to a generic module definition or, when
 * forced, to an action definition. Editing opens a tree selection dialog filled from
 * AvailableGenericModuleDefinitions, where only members of its genericModuleDefinitions set can be
 * confirmed. The chosen element's @id is returned only when it differs from the old value. In
 * action mode the dialog also shows a "Create new Action Definition" hyperlink, which closes the
 * dialog with CANCEL and runs an INewActionDefinitionCreator: either _Command, which adds a
 * definition on the editor's command stack and links it, or a typed creator used by the map-based
 * selectActionDefinition. Configuration holds the texts and image chosen by the forceAction flag.
 */
package com.cyderex.ide.ui.properties.items;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Strings.isNullOrEmpty;
import static com.cyderex.commons.eclipse.core.runtime.Logs.logError;
import static com.cyderex.commons.eclipse.ui.Workbenches.getActivePage;
import static com.cyderex.commons.eclipse.ui.Workbenches.getActiveShell;
import static org.apache.commons.lang.StringUtils.isBlank;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.editors.MFGraphContentOutlinePage;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.AvailableGenericModuleDefinitions;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IGenericDefinitionReference;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IGenericModuleDefinitionReference;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IPluginComponentLike;
import com.cyderex.ide.model.IViewComponentContainer;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.GoToGenericModuleDefinitionAction;
import com.cyderex.ide.ui.commands.AbstractAddModulePackageChildCommand;
import com.cyderex.ide.ui.commands.AddActionDefinitionCommand;
import com.cyderex.ide.ui.commands.AddContentModuleDefinitionCommand;
import com.cyderex.ide.ui.commands.AddHybridModuleDefinitionCommand;
import com.cyderex.ide.ui.commands.ITypedActionDefinitionCreator;
import com.cyderex.ide.ui.commands.TypedActionDefinitionCreatorProvider;
import com.cyderex.ide.ui.viewers.StaticEPElementsTreeContentProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.framework.Bundle;

/**
 * Property item whose dialog texts, jump-button tooltip and image come from ACTION or MODULE,
 * chosen by the forceAction constructor argument.
 */
public class GenericModuleDefinitionReferencePropertyItem extends WebMLIdRefPropertyItem {

   /**
    * Selects which definitions are offered, the dialog texts, the help context and whether the
    * "create new" hyperlink is shown.
    */
   private final boolean fForceAction;
   /**
    * Both configurations are built once when the class loads, so their images are fetched at that
    * point.
    */
   static final Configuration ACTION = Configuration.get(true);
   static final Configuration MODULE = Configuration.get(false);

   public GenericModuleDefinitionReferencePropertyItem(final String attrName,
            final String label, final boolean forceAction, final int externalEditorsCount) {
      // The -1 and null arguments are passed to the superclass unchanged; the three texts and the
      // image all come from the configuration matching forceAction.
      super(attrName, label, forceAction ? ACTION.descriptionDialog : MODULE.descriptionDialog,
               -1, externalEditorsCount, forceAction ? ACTION.jumperBtnToolTip
                        : MODULE.jumperBtnToolTip,
               forceAction ? ACTION.jumperBtnImg : MODULE.jumperBtnImg, null);
      fForceAction = forceAction;
      // Runs after the superclass constructor, so a count below 2 throws IllegalArgumentException
      // only once the superclass part is built.
      checkArgument(externalEditorsCount >= 2);
   }

   @Override
   protected final void editLinkActivated(final MFPropertySection propSection) {
      final String title = getTitleDialog();
      final IWebMLElement elem = (IWebMLElement) propSection.getSingleModel();
      final String newIdRef =
               doEditLinkActivated(getAttributeName(), fForceAction, title, elem);
      if (newIdRef != null) {
         propSection.valueChanged(
               getAttributeName(),
               newIdRef,
               new StringBuilder().append("Change ").append(title).toString());
      }
   }

   public static final String doEditLinkActivated(final String attributeName,
            final boolean forceAction, final String title, final IWebMLElement model) {
      if (model == null) {
         return null;
      }
      final AvailableGenericModuleDefinitions availableModulesData =
               getAvailableModules(model, forceAction);
      if (availableModulesData == null) {
         return null;
      }
      final IMFRootElement rootElement = model.getRootElement();
      final String oldIdRef = model.valueOf(new StringBuilder().append('@').append(attributeName).toString());
      // Used only from the hyperlink, so only in action mode. The model is cast to
      // IGenericModuleDefinitionReference, and a non-matching element throws ClassCastException.
      final INewActionDefinitionCreator newActionDefinitionCreator =
               new INewActionDefinitionCreator() {
                  @Override
                  public void execute(final NavigateTreeSelectionDialog dialog) {
                     final _Command cmd = new _Command((IGenericModuleDefinitionReference<?>) model);
                     // Throws IllegalStateException if the add command cannot run. Otherwise the
                     // command runs through the model's edit domain command stack, so it can be
                     // undone like any other edit.
                     checkState(cmd.canExecute());
                     MFUIPlugin.getDefault().getEditDomain(model).getCommandStack().execute(cmd);
                  }

               };
      // The project is used both for label texts and by the content provider's getProject
      // override.
      final IProject project = MFPlugin.getDefault().getFile(rootElement).getProject();
      final String newIdRef =
               doSelectActionDefinition(availableModulesData, forceAction, title, rootElement,
                        oldIdRef, newActionDefinitionCreator, project);
      return newIdRef;
   }


   /**
    * A map-based variant for callers without a model element. It reads "currentValue" and
    * "actionDefinitionTypeValue" from currentValues and returns a map holding "newValue", or null
    * when nothing new was chosen.
    */
   public static final Map<String, Object> selectActionDefinition(final Map<String, Object> currentValues,
            final IProject project, final String descriptionDialog,
            final Function<Map<String, Object>, Object> postCreator) {
      // The web project model is loaded, or created, from a fixed file name in the given project.
      final IFile modelFile = project.getFile("Model.wr");
      final IWebProject webProject =
               (IWebProject) MFPlugin.getModelOrCreate(modelFile, "webml");

      final String oldIdRef = (String) currentValues.get("currentValue");

      final String actionDefinitionTypeValue = (String) currentValues.get("actionDefinitionTypeValue");
      final IActionDefinition.ActionDefinitionType actionDefinitionType =
               IActionDefinition.ActionDefinitionType.get(actionDefinitionTypeValue);
      // An unknown type value throws NullPointerException, with the value in the message.
      checkNotNull(actionDefinitionType, "Invalid actionDefinition type value %s",
               actionDefinitionTypeValue);

      // Uses the same argument positions as getAvailableModules: no owner module, forceAction
      // true, not inside a generic panel-like, and restricted to the requested action definition
      // type.
      final AvailableGenericModuleDefinitions availableModulesData =
               AvailableGenericModuleDefinitions.computeAvailableOnes(null, webProject, true,
                        false, false, actionDefinitionType);
      checkNotNull(availableModulesData);

      final INewActionDefinitionCreator newActionDefinitionCreator =
               new INewActionDefinitionCreator() {
                  @Override
                  public void execute(final NavigateTreeSelectionDialog dialog) {
                     final ITypedActionDefinitionCreator creator =
                              TypedActionDefinitionCreatorProvider.getCreator(actionDefinitionType);
                     // The typed creator receives the original currentValues map and the caller's
                     // postCreator, so any result of the creation goes back through that function
                     // rather than through this method's return value.
                     creator.create(currentValues, project, webProject, postCreator);
                  }
               };
      final String newValue =
               doSelectActionDefinition(availableModulesData, true, "Action Definition",
                        webProject, oldIdRef, newActionDefinitionCreator, project);
      // Both null and an empty id are reported as "no selection".
      if (isNullOrEmpty(newValue)) {
         return null;
      }
      Map<String, Object> newValues = Maps.newHashMap();
      newValues.put("newValue", newValue);
      return newValues;
   }

   private static final String doSelectActionDefinition(
            final AvailableGenericModuleDefinitions availableModulesData,
            final boolean forceAction, final String title, final IMFRootElement rootElement,
            final String oldIdRef,
            final INewActionDefinitionCreator newActionDefinitionCreator, final IProject project) {
      checkNotNull(availableModulesData);
      IGenericModuleDefinition<?> currentModule = null;
      // A blank old id skips the lookup. An element that is not a generic module definition leaves
      // currentModule null, so no initial path is computed from it.
      final IMFElement temp = isBlank(oldIdRef) ? null : rootElement.getElementById(oldIdRef);

      if (temp instanceof IGenericModuleDefinition<?>) {
         currentModule = (IGenericModuleDefinition<?>) temp;
      }
      final StaticEPElementsTreeContentProvider contentProvider =
               new StaticEPElementsTreeContentProvider(true, true) {
                  @Override
                  protected IProject getProject(final IWebProject webProject) {
                     return project;
                  };

                  @Override
                  protected List<? extends IMFElement> doComputeChildrenFor(final IMFElement parent) {
                     if (getCurrentInput() == parent) {
                        return availableModulesData.mainElements;
                     }
                     final Collection<IMFElement> children =
                              availableModulesData.childrenMap.get(parent);
                     if (children == null) {
                        return null;
                     }
                     return Lists.newArrayList(children);
                  }
               };
      List<IMFElement> initialSelectionPath = contentProvider.computePath(currentModule);
      // With no path the dialog opens without a preselected element.
      if (initialSelectionPath == null) {
         initialSelectionPath = Lists.newArrayList();
      }
      String fRitleDialog;
      String descriptionHyperLink;

      // The dialog message is chosen here, and the hyperlink description is used only in the
      // markup below.
      if (forceAction) {
         fRitleDialog = "Choose an Action Definition:";
         descriptionHyperLink = "use this if you want to create a new action definition.";
      } else {
         fRitleDialog = "Choose a Module Definition:";
         descriptionHyperLink = "use this if you want to create a new module definition.";
      }

      final NavigateTreeSelectionDialog selDialog =
               new NavigateTreeSelectionDialog(getActiveShell(), title, fRitleDialog, new LabelProvider() {
                  @Override
                  public String getText(final Object element) {
                     return WebMLElementLabelProvider.INSTANCE.getText(element, project);
                  }

                  @Override
                  public Image getImage(final Object element) {
                     return WebMLElementLabelProvider.INSTANCE.getImage(element);
                  }

               }, contentProvider, rootElement, initialSelectionPath) {

                  @Override
                  protected Composite createSelectionComponent(final Composite parent) {
                     final Composite comp = super.createSelectionComponent(parent);
                     appendNewDefinitionComposite(comp);
                     return comp;
                  }

                  private void appendNewDefinitionComposite(final Composite parent) {
                     // Module mode gets no hyperlink, so creation is offered only for action
                     // definitions.
                     if (!forceAction) return;
                     // The toolkit is disposed together with the FormText through the dispose
                     // listener, or right away in the catch block if building the link fails.
                     final FormToolkit toolkit = new FormToolkit(parent.getDisplay());
                     try {
                        final FormText formText = toolkit.createFormText(parent, true);
                        formText.addDisposeListener(new DisposeListener() {
                           public void widgetDisposed(DisposeEvent e) {
                              toolkit.dispose();
                           }
                        });
                        formText.setFont(parent.getFont());
                        // Parsed as form markup with tags on and URL expansion off. In action mode
                        // the visible text is "Create new Action Definition: use this if you want
                        // to create a new action definition." The bullet's "defaultImage" value
                        // names the image registered below.
                        formText.setText(new StringBuilder().append(
                                 "<form><li style=\"image\" value=\"defaultImage\"><a href=\"\">Create new ")
                                 .append(forceAction ? "Action" : "Module")
                                 .append(" Definition</a>").append(": ").append(
                                 descriptionHyperLink).append("</li></form>").toString(), true,
                                 false);
                        formText.marginHeight = 2;
                        formText.marginWidth = 0;
                        // A null background makes the control show its parent's background.
                        formText.setBackground(null);
                        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).span(1, 1).applyTo(
                                 formText);
                        formText.setImage("defaultImage", forceAction ? ACTION.jumperBtnImg
                                 : MODULE.jumperBtnImg);
                        // Inside the listener, "this" would refer to the listener, so the dialog
                        // is captured here first.
                        final NavigateTreeSelectionDialog navigateTreeSelectionDialog = this;
                        formText.addHyperlinkListener(new HyperlinkAdapter() {
                           @Override
                           public void linkActivated(final HyperlinkEvent e) {
                              // The return code is set to CANCEL before closing, so open() reports
                              // CANCEL and this method returns null. The creator then runs after
                              // the modal dialog is gone. Any Throwable is logged against the UI
                              // plugin bundle and not rethrown.
                              try {
                                 // Close the selection dialog before starting the creation
                                 setReturnCode(Window.CANCEL);
                                 navigateTreeSelectionDialog.close();
                                 newActionDefinitionCreator.execute(navigateTreeSelectionDialog);
                              } catch (final Throwable t) {
                                 final Bundle bundle =
                                          WRUIPlugin.getDefault().getBundle();
                                 logError(t, null, bundle);
                              }
                           }
                        });

                     } catch (final Throwable t) {
                        // If the link cannot be built, the error is logged and the dialog still
                        // opens without it.
                        final Bundle bundle = WRUIPlugin.getDefault().getBundle();
                        logError(t, null, bundle);
                        toolkit.dispose();
                     }

                  }
               };
      // A help context is registered only for the action dialog.
      if (forceAction) {
         selDialog.setHelpAvailable(true);
         selDialog.setHelpContextId("com.cyderex.ide.ui.ActionDefinitionSelectionDialog");
      } else {
         selDialog.setHelpAvailable(false);
      }
      selDialog.setWidthChars(50);
      selDialog.setComparator(WebMLTreeChildrenComparator.INSTANCE.asViewerComparator());
      selDialog.setAutoExpandLevel(true);

      // OK is allowed only for exactly one IWebMLElement that belongs to genericModuleDefinitions.
      // Grouping nodes from mainElements or childrenMap that are not definitions cannot be
      // confirmed.
      selDialog.setSelectionValidation(new Predicate() {
         @Override
         public boolean evaluate(final Object object) {
            if (object instanceof IStructuredSelection) {
               final IStructuredSelection sSel = (IStructuredSelection) object;
               if (sSel != null && sSel.size() == 1
                        && sSel.getFirstElement() instanceof IWebMLElement) {
                  final IWebMLElement selectedElement =
                           (IWebMLElement) sSel.getFirstElement();
                  return availableModulesData.genericModuleDefinitions.contains(selectedElement);
               }

            }
            return false;
         }
      });
      if (selDialog.open() == Window.OK) {
         final Object[] res = selDialog.getResult();
         // The result is checked again against the available set before its id is read.
         if (res != null && res.length > 0 && res[0] instanceof IWebMLElement) {
            final IWebMLElement selectedElement = (IWebMLElement) res[0];
            if (availableModulesData.genericModuleDefinitions.contains(selectedElement)) {
               final String newIdRef = selectedElement.valueOf("@id");
               // StringUtils.equals treats two nulls as equal. For example, with old id "a1",
               // picking the element whose @id is "a1" returns null.
               if (!StringUtils.equals(oldIdRef, newIdRef)) {
                  return newIdRef;
               }
            }
         }
      }
      return null;
   }

   protected GoToMFElementAction createAction(final IWorkbenchPart part, final IMFElement element)
            throws IllegalArgumentException, SecurityException, InstantiationException,
            IllegalAccessException, InvocationTargetException, NoSuchMethodException {
      // The element is cast to IGenericDefinitionReference, and any other element type throws
      // ClassCastException.
      return new GoToGenericModuleDefinitionAction(part, (IGenericDefinitionReference<?>) element);
   }

   public static final AvailableGenericModuleDefinitions getAvailableModules(
            final IWebMLElement element, final boolean forceAction) {
      // For a definition reference, the container is its parent element. For a
      // plugin-component-like element, it is the container of its closest plugin component. Any
      // other element throws RuntimeException.
      final IMFElement parent;
      if (element instanceof IGenericDefinitionReference<?>) {
         parent = element.getParentElement();
      } else if (element instanceof IPluginComponentLike) {
         final IPluginComponentLike pluginComponentLike = (IPluginComponentLike) element;
         parent =
               pluginComponentLike.getClosestPluginComponent().getParentPluginComponentContainer();
      } else {
         throw new RuntimeException(new StringBuilder().append("Unexpected element ").append(
                  element).toString());
      }
      // Whether that container is a generic panel-like, together with the element's own or nearest
      // enclosing generic module definition, narrows the definitions computed for the project.
      final boolean insideGenericPageLike = parent instanceof IGenericPanelLike;
      final IGenericModuleDefinition<?> ownerParentModule =
               WebModelHelper.getAncestorOrSelfGenericModuleDefinition(element);
      return AvailableGenericModuleDefinitions.computeAvailableOnes(ownerParentModule,
               element.getWebProject(), forceAction, false, insideGenericPageLike, null);
   }

   /**
    * Immutable holder of the dialog description, jump-button tooltip and jump-button image for one
    * mode.
    */
   private static final class Configuration {

      private final String descriptionDialog;
      private final String jumperBtnToolTip;
      /**
       * Package-visible because the dialog's hyperlink reuses the image as its bullet.
       */
      final Image jumperBtnImg;

      private Configuration(
               final String descriptionDialog,
               final String jumperBtnToolTip, final Image jumperBtnImg) {
         this.descriptionDialog = descriptionDialog;
         this.jumperBtnToolTip = jumperBtnToolTip;
         this.jumperBtnImg = jumperBtnImg;
      }

      private static Configuration get(final boolean forceAction) {
         String descriptionDialog;
         String jumperBtnToolTip;
         Image jumperBtnImg;
         if (forceAction) {
            descriptionDialog = "Choose an Action Definition:";
            jumperBtnToolTip = "Go to Action Definition";
            jumperBtnImg = WebMLImages.ACTION.get();
         } else {
            descriptionDialog = "Choose a Module Definition:";
            jumperBtnToolTip = "Go to Module Definition";
            jumperBtnImg = WebMLImages.MODULE.get();
         }
         return new Configuration(descriptionDialog, jumperBtnToolTip, jumperBtnImg);
      }

   }

   /**
    * Invoked by the hyperlink listener after the dialog has been closed with CANCEL.
    */
   public static interface INewActionDefinitionCreator {

      void execute(NavigateTreeSelectionDialog dialog);

   }

   /**
    * Creates a new definition of the kind matching the reference, points the reference's
    * "definition" attribute at it, and starts a direct edit of the new element. All model changes
    * are recorded in operations for undo and redo.
    */
   private static final class _Command extends SelectionCommand {

      /**
       * Collects the creation, link and updater operations, so undo and redo replay them all
       * together.
       */
      private final RedoUndoOperations operations = new RedoUndoOperations();
      private final AbstractAddModulePackageChildCommand<?> addDefCmd;
      private final IGenericModuleDefinitionReference<?> targetRef;
      /**
       * Set by execute and read later by the direct-edit command.
       */
      IGenericModuleDefinition<?> newDefinition;

      /**
       * Action references look up a fixed element id and use the action definition command. Module
       * references look up another fixed id and use the content or hybrid command, depending on
       * whether the parent is a view component container. IAction is tested first, and any other
       * reference throws RuntimeException.
       */
      public _Command(final IGenericModuleDefinitionReference<?> targetRef) {
         super("webml");
         this.targetRef = targetRef;
         IModuleView moduleView;
         if (targetRef instanceof IAction) {
            moduleView =
                     (IModuleView) targetRef.getElementById("tlads0");
            addDefCmd = new AddActionDefinitionCommand(getModelId());
         } else if (targetRef instanceof IModule) {
            moduleView =
                     (IModuleView) targetRef.getElementById("tlmds0");
            final IMFElement parent = targetRef.getParentElement();
            if (parent instanceof IViewComponentContainer) {
               addDefCmd = new AddContentModuleDefinitionCommand(getModelId());
            } else {
               addDefCmd = new AddHybridModuleDefinitionCommand(getModelId());
            }
         } else {
            throw new RuntimeException();
         }
         setSelection(Lists.<IWebMLElement> newArrayList(moduleView));
         // The add command shares this command's selection, which is the looked-up module view, so
         // the new definition is added there.
         addDefCmd.setSelection(getSelection());
      }

      @Override
      public boolean canExecute() {
         // Feasibility depends only on the wrapped add command.
         return addDefCmd.canExecute();
      }

      @Override
      public void execute() {
         // Creation records its changes into operations. An empty operation list throws
         // IllegalStateException, and a null result throws NullPointerException.
         newDefinition =
                  (IGenericModuleDefinition<?>) addDefCmd.executeCreation(null, null, null,
                           operations);
         checkState(!operations.isEmpty());
         checkNotNull(newDefinition);
         final IMFRootElement rootElement = targetRef.getRootElement();
         fillNewElement(newDefinition, operations.getUndoOperations(),
                  operations.getRedoOperations(), rootElement);

         // Create link
         Operations.changeAttributeValue(targetRef, "definition",
                  newDefinition.valueOf("@id"), operations, rootElement);
         // The updater is prepared for the changed reference, and the operations it produces are
         // appended so that undo also reverts them.
         final MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
         final MFUpdater updater = rootElement.getModelUpdater();
         updater.prepareToPostUpdate(targetRef, getClass(), debugInfo);
         final RedoUndoOperations postOperations = updater.update(false);
         operations.addAll(postOperations);
         // Notify changes
         endOperationSession();
         // Direct edit name
         setEditor(MFUIPlugin.getActiveGraphEditor());
         // Opens the new definition in the active graph editor before the direct edit starts.
         new GoToGenericModuleDefinitionAction(getEditor(), targetRef).run();
         // Run directly below rather than pushed on a command stack. It only starts a direct edit
         // of the new definition, and its undo and redo do nothing.
         final SelectionCommand directEditCommand = new SelectionCommand("webml") {
            @Override
            public boolean canExecute() {
               return true;
            }

            @Override
            public void execute() {
               directEdit(newDefinition);
            }

            @Override
            public void undo() {
            }

            @Override
            public void redo() {
            }
         };
         final MFGraphContentOutlinePage graphContentOutlinePage =
                  MFUIPlugin.getActiveGraphEditor().getOutlinePage();
         directEditCommand.setEditPartViewer(graphContentOutlinePage.getViewer());
         // The Outline view is shown before its page takes focus. A PartInitException is rethrown
         // unchecked through Throwables.propagate.
         try {
            getActivePage().showView(IPageLayout.ID_OUTLINE);
         } catch (final PartInitException e) {
            Throwables.propagate(e);
         }
         graphContentOutlinePage.setFocus();
         directEditCommand.execute();
      }

      private static void fillNewElement(final IMFElement newElement,
               final List<IMFOperation> undoOperations, final List<IMFOperation> redoOperations,
               final IMFRootElement rootElement) {
      }

      @Override
      public final void undo() {
         // Replays the recorded undo operations, notifies listeners, then selects the reference
         // again.
         operations.executeUndoOperations();
         endOperationSession();
         select(targetRef);
      }

      @Override
      public final void redo() {
         // Replays the recorded redo operations and notifies listeners, without changing the
         // selection.
         operations.executeRedoOperations();
         endOperationSession();
      }
   }
}
