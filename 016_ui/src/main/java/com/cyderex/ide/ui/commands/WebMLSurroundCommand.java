/*
 * Wraps selected model elements in a new container element, or moves them into a target a subclass
 * chooses, as one undoable editor command. Execution places the new element at the top-left corner
 * of the selection and adds it under parentNewElem. Each selected element then goes into the
 * matching child container, with module views and module packages converted where the new parent
 * needs the other type, and its coordinates become relative to that corner. Every change is kept
 * as paired redo and undo operations, then ids are repaired and the model updater adds its own
 * follow-up operations. ReferencingElements separately searches project model files for references
 * to a set of ids.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.MFSurroundCommand;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.MFGraphEditorEditPartFactory;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.commons.mf.ui.search.AbstractMFSearchResultElement;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchPatternData;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IModuleDefinitionContainer;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.IWebMLXYElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.MultiFileProjectConverterHelper;
import com.cyderex.ide.model.WRImportMultiFileProjectContext;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.figures.ISurroundingFigure;
import com.cyderex.ide.ui.search.SearchQuery;
import com.cyderex.ide.ui.search.SearchQueryEngine;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.dom4j.Attribute;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.swt.custom.BusyIndicator;

public class WebMLSurroundCommand extends MFSurroundCommand {
  /**
   * Decides whether execute, undo and redo run their work inside BusyIndicator.showWhile or call
   * it directly on the current thread.
   */
  private final boolean showBusyIndicator = "".equals("");

  /**
   * Redo operations are appended in the order they were applied, so replaying the list forward
   * repeats the command.
   */
  private final List<IMFOperation> redoOperations = Lists.newArrayList();
  /**
   * Undo operations are always inserted at the front, so this list runs in reverse of the redo
   * order and each change is reverted before the ones it depended on.
   */
  private final List<IMFOperation> undoOperations = Lists.newArrayList();
  private final Class<? extends IMFElement> publicType;
  private final String namePrefix;
  private final IMFRootElement targetRootElement;
  private final List<IMFElement> elems;
  protected final IMFElement parentNewElem;
  private boolean fCanBeUndone = true;
  /**
   * Stays null until doExecute reaches its id-repair step, so getOldId2newIdMap throws if called
   * before a successful execution.
   */
  private Map<String, String> fOldId2newIdMap;
  /**
   * Stays null until a successful execution and then holds the elements whose coordinates were
   * rewritten.
   */
  private Set<IMFElement> fMovedElements;
  /**
   * Ids of local plugin components that refer to the moved elements, for example as gathered by
   * ReferencingElements.search; they are passed to the id fixer in doExecute.
   */
  private final Set<String> localReferencingUnitIds;

  public WebMLSurroundCommand(Class<? extends IMFElement> publicType,
                              String label,
                              String namePrefix,
                              IMFRootElement targetRootElement,
                              Set<String> localReferencingUnitIds,
                              List<IMFElement> elems,
                              IMFElement parentNewElem,
                              String modelId) {
    super(modelId);
    this.publicType = publicType;
    setLabel(label);
    this.namePrefix = namePrefix;
    this.targetRootElement = Preconditions.checkNotNull(targetRootElement);
    // This is a read-only view of the caller's list, so later changes to that list still show
    // through, but the command itself cannot modify it.
    this.elems = Collections.unmodifiableList(elems);
    this.parentNewElem = Preconditions.checkNotNull(parentNewElem);
    this.localReferencingUnitIds = Preconditions.checkNotNull(localReferencingUnitIds);
  }

  public final void setCanBeUndone(boolean canBeUndone) {
    this.fCanBeUndone = canBeUndone;
  }

  @Override
  public final boolean canUndo() {
    // setCanBeUndone(false), or a failed execution, vetoes undo whatever the superclass would
    // allow.
    if (!this.fCanBeUndone) {
      return false;
    }
    return super.canUndo();
  }

  @Override
  public final boolean canExecute() {
    return true;
  }

  /**
   * Subclasses can return false to keep the operation session open after execute, undo and redo,
   * for example when chaining this command with others.
   */
  protected boolean isEnableEndOperationSession() {
    return true;
  }

  @Override
  public final void undo() {
    if (this.showBusyIndicator) {
      BusyIndicator.showWhile(null, new Runnable() {
        @Override
        public void run() {
          doUndo();
        }
      });
    } else {
      doUndo();
    }
  }

  private final void doUndo() {
    // The undo list is already in reverse application order, so it runs front to back; the
    // postUndo hook runs before the session is closed.
    executeOperations(this.undoOperations);
    postUndo();
    if (isEnableEndOperationSession()) {
      endOperationSession();
    }
  }

  /**
   * Hook run after the undo operations and before the operation session ends; empty by default.
   */
  protected void postUndo() {}

  @Override
  public final void redo() {
    if (this.showBusyIndicator) {
      BusyIndicator.showWhile(null, new Runnable() {
        @Override
        public void run() {
          doRedo();
        }
      });
    } else {
      doRedo();
    }
  }

  private final void doRedo() {
    // preRedo runs before any redo operation, so a subclass can prepare state that the replayed
    // operations expect.
    preRedo();
    executeOperations(this.redoOperations);
    if (isEnableEndOperationSession()) {
      endOperationSession();
    }
  }

  protected void preRedo() {}

  @Override
  public final Map<String, String> getOldId2newIdMap() {
    // Throws NullPointerException until doExecute has completed its id-repair step, because the
    // field is only assigned there.
    return Preconditions.checkNotNull(this.fOldId2newIdMap);
  }

  @Override
  public final void execute() {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // doExecute rolls back and rethrows on failure; the exception is logged here and not
        // passed to the caller of execute.
        try {
          doExecute();
        } catch (Throwable exception) {
          Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
        }
      }
    };
    if (this.showBusyIndicator) {
       BusyIndicator.showWhile(null, runnable);
    } else {
      runnable.run();
    }
  }

  /**
   * Builds the surrounding element but does not attach it to the model; doExecute adds it later
   * through an AddChildMFOperation.
   */
  private IMFElement createNewElement(Class<? extends IMFElement> publicType, String modelId, IMFIdProvider.FirstFreeId id) {
    IMFElement newElem = createElement(publicType, getModelId());
    if (newElem instanceof IWebMLXYElement) {
      setLocation(newElem, "gr:x", "gr:y");
    }

    setAttribute(newElem, "id", id.idValue);
    // The name is the trimmed prefix, a space and the free id index: prefix "Area " with idIndex 3
    // gives "Area 3".
    setAttribute(newElem, "name", this.namePrefix.trim() + " " + id.idIndex);
    if (newElem instanceof IArea) {
      setAttribute(newElem, "landmark", "true");
    }

    // Children the element type requires are added right away, one per map entry, so the new
    // container is complete before it enters the model.
    Map<String, Class<? extends IMFElement>> required = ((AbstractMFClipboardHandler)newElem.getClipboardHandler()).getRequiredChildNodeTypesMap();
    if (required != null && !required.isEmpty()) {
      for (Map.Entry<String, Class<? extends IMFElement>> entry : required.entrySet()) {
        addChild(createElement(entry.getValue(), getModelId()), newElem, null);
      }
      return newElem;
    }
    return newElem;
  }

  private void doExecute() throws Throwable {
    deselectAllGainingFocus();
    MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
    IMFElement newElem;
    try {
      // The root element must be set before getRootElement is used for the attribute operations
      // below.
      setRootElement(this.targetRootElement);
      IProject project = MFPlugin.getDefault().getFile(this.targetRootElement).getProject();
      Preconditions.checkState(project != null && project.isAccessible());
      Set<IMFElement> movedElements = Sets.newHashSet();
      Set<IMFElement> changedElements = Sets.newHashSet();
      changedElements.add(this.parentNewElem);
      int minX = Integer.MAX_VALUE;
      int minY = Integer.MAX_VALUE;
      // Finds the smallest coordinates of the selection; elements whose gr:x or gr:y cannot be
      // parsed are skipped. For elements at (120, 80) and (200, 40) the corner becomes (120, 40).
      for (IMFElement elem : this.elems) {
        try {
          minX = Math.min(minX, (int)Float.parseFloat(elem.valueOf("@gr:x")));
          minY = Math.min(minY, (int)Float.parseFloat(elem.valueOf("@gr:y")));
        } catch (Throwable e) {
        }
      }

      // If no element had parsable coordinates, the corner falls back to the origin.
      if (minX == Integer.MAX_VALUE) {
        minX = 0;
      }

      if (minY == Integer.MAX_VALUE) {
        minY = 0;
      }

      Point minXY = new Point(minX, minY);
      setLocation(minXY);
      // When publicType is null no surrounding element is created, and a subclass must then
      // override getPasteTargetElement, because the default returns newElem (null) and the check
      // below would throw and roll back.
      if (this.publicType != null) {
        Preconditions.checkState(!Strings.isNullOrEmpty(this.namePrefix));
        String parentId = MFElementHelper.getParentId(this.parentNewElem);
        newElem = this.createNewElement(this.publicType, this.getModelId(),
            this.targetRootElement.getIdProvider().getFirstFreeId(parentId, this.publicType, null, true));
        changedElements.add(newElem);

        // Layout correction only; any failure here, including a node type with no registered
        // config, is logged and the command continues with the element at its unshifted location.
        try {
          EditPartFactory editPartFactory = this.getEditPartViewer().getEditPartFactory();
          if (editPartFactory instanceof MFGraphEditorEditPartFactory) {
            Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs = ((MFGraphEditorEditPartFactory) editPartFactory).getNodeConfigs();
            IMFGraphNodeConfig graphNodeConfig = nodeConfigs.get(this.publicType);
            IMFFigure tempFigure = graphNodeConfig.createFigure(newElem, null);
            if (tempFigure instanceof ISurroundingFigure) {
              MarginBorder marginBorder = ((ISurroundingFigure)tempFigure).createContentPaneBorder();
              Insets insets = marginBorder.getInsets(tempFigure);
              // The location set in createNewElement moves left by the content-pane border's left
              // inset: gr:x 120 with insets.left 10 becomes 110.
              int x = Integer.parseInt(newElem.valueOf("@gr:x"));
              x -= insets.left;
              ((MFElement)newElem).setAttribute("gr:x", x);
              int y = Integer.parseInt(newElem.valueOf("@gr:y"));
              // Shift the surrounding element so that its content pane starts at the original location
              y -= 25 + insets.top;
              ((MFElement)newElem).setAttribute("gr:y", y);
            }
          }
        } catch (Throwable exception) {
          Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
        }

        AddChildMFOperation redoOp = new AddChildMFOperation(newElem, this.parentNewElem, null, this.targetRootElement);
        // Each operation is executed when it is recorded, and its delete counterpart is put at the
        // front of the undo list.
        redoOp.execute();
        this.redoOperations.add(redoOp);
        this.undoOperations.add(0, new DeleteMFOperation(newElem, this.targetRootElement));
      } else {
        newElem = null;
      }

      // Hook for subclasses to adjust the selection before any element is moved; empty by default.
      processElementsBeforeMoving(elems);
      for (IMFElement elem : this.elems) {
        changedElements.add(elem);
        // The old parent, and for a bag its owning element as well, is marked changed so the model
        // updater reprocesses the container the element left.
        IMFElement oldParent = elem.getParentElement();
        changedElements.add(oldParent);
        if (oldParent instanceof IBag) {
          changedElements.add(oldParent.getParentElement());
        }

        // Called for each element; the default returns the new surrounding element, so all
        // elements go into the same target.
        IMFElement targetElement = getPasteTargetElement(newElem);
        Preconditions.checkNotNull(targetElement);
        changedElements.add(targetElement);

        IMFElement newParent;
        // Elements keep their kind of container: children of ViewComponents, Operations or Events
        // go into the same-named child of the target, and any other element goes directly under
        // the target.
        if (oldParent instanceof IViewComponents) {
          newParent = targetElement.selectSingleElement("ViewComponents");
        } else if (oldParent instanceof IOperations) {
          newParent = targetElement.selectSingleElement("Operations");
        } else if (oldParent instanceof IEvents) {
          newParent = (IEvents)targetElement.selectSingleElement("Events");
          // Only Events is created on demand, with the creation recorded for undo; a missing
          // ViewComponents or Operations child leaves newParent null and fails the check below.
          if (newParent == null) {
            newParent = (IEvents)WebMLElementHelper.createElement(IEvents.class, targetElement, false, false);
            AddChildMFOperation redoOp = new AddChildMFOperation(newParent, targetElement, null, this.targetRootElement);
            redoOp.execute();
            this.redoOperations.add(redoOp);
            this.undoOperations.add(0, new DeleteMFOperation(newParent, this.targetRootElement));
          }
        } else {
          newParent = targetElement;
        }

        Preconditions.checkNotNull(newParent, "Cannot retrieve new parent for %s", new Object[]{elem});
        // A module view moved into a module definition container becomes a module package, and a
        // module package moved into a web model becomes a module view; any other element is
        // transferred unchanged.
        if (elem instanceof IModuleView && newParent instanceof IModuleDefinitionContainer) {
          IMFElement newElement = transferAsNewTypeElement(elem, newParent, IModulePackage.class, this.undoOperations, this.redoOperations, this.targetRootElement);
          changedElements.add(newElement);
        } else if (elem instanceof IModulePackage && newParent instanceof IWebModel) {
          IMFElement newElement = transferAsNewTypeElement(elem, newParent, IModuleView.class, this.undoOperations, this.redoOperations, this.targetRootElement);
          changedElements.add(newElement);
        } else {
          Operations.transfer(elem, newParent, null, false, this.undoOperations, this.redoOperations, this.targetRootElement);
        }

        // Coordinates are rewritten only when the effective parent, looking past a bag to its
        // owner, is a positioned element.
        IMFElement tempParent = newParent;
        if (tempParent instanceof IBag) {
          tempParent = tempParent.getParentElement();
        }

        // computeMovingElementLocations returns null for coordinates that are not plain integers,
        // so such elements are not moved and are not reported in getMovedElements.
        MovingElementLocations movingElementLocations = tempParent instanceof IWebMLXYElement ? computeMovingElementLocations(elem, minXY) : null;
        if (movingElementLocations != null) {
          movedElements.add(elem);
          // Only the axes that actually change get an operation: an element at (200, 40) with
          // corner (120, 40) gets a gr:x operation and a gr:y operation ending at (80, 0).
          if (movingElementLocations.changingX) {
            SetAttributeMFOperation moveRedoOp = new SetAttributeMFOperation(elem, "gr:x", String.valueOf(movingElementLocations.newLocation.x), getRootElement());
            SetAttributeMFOperation moveUndoOp = new SetAttributeMFOperation(elem, "gr:x", String.valueOf(movingElementLocations.oldLocation.x), getRootElement());
            this.redoOperations.add(moveRedoOp);
            this.undoOperations.add(0, moveUndoOp);
            moveRedoOp.execute();
          }

          if (movingElementLocations.changingY) {
            SetAttributeMFOperation moveRedoOp = new SetAttributeMFOperation(elem, "gr:y", String.valueOf(movingElementLocations.newLocation.y), getRootElement());
            SetAttributeMFOperation moveUndoOp = new SetAttributeMFOperation(elem, "gr:y", String.valueOf(movingElementLocations.oldLocation.y), getRootElement());
            this.redoOperations.add(moveRedoOp);
            this.undoOperations.add(0, moveUndoOp);
            moveRedoOp.execute();
          }
        }
      }

      // A second execution of the same instance fails this check once the first has recorded its
      // moved elements.
      Preconditions.checkState(fMovedElements == null);
      fMovedElements = Collections.unmodifiableSet(movedElements);
      Map<String, String> oldId2newIdMap = Maps.newHashMap();
      // The id fixer runs over the whole target root, with the local referencing unit ids as its
      // configuration, and reports each attribute value it replaces.
      List<WRImportMultiFileProjectContext.ReplaceIdInfo> list = MultiFileProjectConverterHelper.fixSyntaxId(this.targetRootElement,
          project,
          MultiFileProjectConverterHelper.ReplacerConfiguration.get()
          .localReferencingUnitIds(this.localReferencingUnitIds));
      Iterator infoIterator = list.iterator();

      while(infoIterator.hasNext()) {
        WRImportMultiFileProjectContext.ReplaceIdInfo info = (WRImportMultiFileProjectContext.ReplaceIdInfo)infoIterator.next();
        MFElement elem = info.elem;
        changedElements.add(elem);
        String attrName = info.attrName;
        // Each replacement becomes a redo operation with the new value and a front-inserted undo
        // operation with the old value.
        this.redoOperations.add(new SetAttributeMFOperation(elem, attrName, info.newValue,
            this.getRootElement()));
        this.undoOperations.add(0, new SetAttributeMFOperation(elem, attrName, info.oldValue,
            this.getRootElement()));
        // Only replacements of the id attribute itself go into the map, so a change of id from x1
        // to x2 maps x1 to x2 while reference attributes are left out.
        if ("id".equals(info.attrName)) {
          oldId2newIdMap.put(info.oldValue, info.newValue);
        }
      }

      Preconditions.checkState(fOldId2newIdMap == null);
      fOldId2newIdMap = Collections.unmodifiableMap(oldId2newIdMap);
      MFUpdater updater = this.targetRootElement.getModelUpdater();
      // The updater gets every element touched above; its redo operations go at the end and its
      // undo operations go at the front as a block, so they are reverted first.
      updater.prepareToPostUpdate(changedElements, this.getClass(), debugInfo);
      RedoUndoOperations undoRedoOperations = updater.update(false);
      this.redoOperations.addAll(undoRedoOperations.getRedoOperations());
      this.undoOperations.addAll(0, undoRedoOperations.getUndoOperations());
      if (this.isEnableEndOperationSession()) {
        this.endOperationSession();
      }
    } catch (Throwable exception) {
      // Operations applied so far are reverted, and the command is left with nothing to replay.
      executeOperations(this.undoOperations);
      this.redoOperations.clear();
      this.undoOperations.clear();
      this.fCanBeUndone = false;
      if (this.isEnableEndOperationSession()) {
        this.endOperationSession();
      }
      throw exception;
    } finally {
      this.executionFinished();
    }

    // Direct editing of the new element starts only after a successful execution, since the catch
    // block rethrows and skips this step.
    if (newElem != null) {
      this.directEdit(newElem);
    }

  }

  private static IMFElement transferAsNewTypeElement(IMFElement elem, IMFElement newParent, Class<? extends IMFElement> newPublicType,
                                                     List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, IMFRootElement rootElement) {
    // The replacement element takes every attribute of the old one except id, and the old children
    // are then transferred into it one by one.
    MFElement newElement = WebMLElementHelper.createElement(newPublicType, newParent, true, false);
    MFElement oldElement = (MFElement) elem;
    for (Attribute attribute : Elements.attributes(oldElement.getDOMElement())) {
      String attrName = attribute.getQualifiedName();
      if ("id".equals(attrName)) {
        continue;
      }
      newElement.setAttribute(attrName, attribute.getValue());
    }
    // Removal of the old node and addition of the new one are both recorded in the same undo and
    // redo lists as the rest of the command.
    Operations.removeNode(elem, undoOperations, redoOperations, rootElement);
    Operations.addNode(newElement, newParent, null, false, undoOperations, redoOperations, rootElement);
    for (IMFElement child : elem.selectElements("*")) {
      Operations.transfer(child, newElement, null, false, undoOperations, redoOperations, rootElement);
    }
    return newElement;
  }

  /**
   * Hook called once with the full selection before any element is transferred; empty by default.
   */
  protected void processElementsBeforeMoving(List<IMFElement> elems) {
  }

  protected MovingElementLocations computeMovingElementLocations(@Nonnull IMFElement elem,
                                                                 @Nonnull Point minXY) {
    int oldX;
    int oldY;
    try {
      oldX = Integer.parseInt(elem.valueOf("@gr:x"));
      oldY = Integer.parseInt(elem.valueOf("@gr:y"));
    } catch (NumberFormatException e) {
      return null;
    }

    // The result is relative to the selection's top-left corner: old (120, 80) with corner (120,
    // 40) gives new (0, 40), so only y changes.
    int newX = oldX - minXY.x;
    int newY = oldY - minXY.y;
    return new MovingElementLocations(new Point(oldX, oldY), new Point(newX, newY));
  }

  protected IMFElement getPasteTargetElement(IMFElement newElem) {
    return newElem;
  }

  /**
   * Returns null before a successful execution; afterwards it returns a read-only set of the
   * elements whose location was rewritten.
   */
  public final Set<IMFElement> getMovedElements() {
    return this.fMovedElements;
  }

  /**
   * Hook run in the finally block of doExecute, so it runs after both success and rollback.
   */
  protected void executionFinished() {}

  public static final class MovingElementLocations {
    public final Point oldLocation;
    private final Point newLocation;
    private final boolean changingX;
    private final boolean changingY;

    /**
     * Both points must be null, or neither; a mix fails checkArgument. With two null points
     * nothing is marked as changing.
     */
    public MovingElementLocations(Point oldLocation, Point newLocation) {
      this.oldLocation = oldLocation;
      this.newLocation = newLocation;
      if (oldLocation != null && newLocation != null) {
        Preconditions.checkNotNull(oldLocation);
        Preconditions.checkNotNull(newLocation);
        this.changingX = oldLocation.x != newLocation.x;
        this.changingY = oldLocation.y != newLocation.y;
      } else {
        Preconditions.checkArgument(oldLocation == newLocation);
        this.changingX = false;
        this.changingY = false;
      }

    }
  }

  /**
   * Result of a reference search: the projects where matches were reported, and the ids of plugin
   * components in the current project that hold the references.
   */
  public static final class ReferencingElements {
    public final Set<IProject> foundProjects;
    public final Set<String> localReferencingUnitIds;

    private ReferencingElements(Set<IProject> foundProjects, Set<String> localReferencingUnitIds) {
      this.foundProjects = Collections.unmodifiableSet(foundProjects);
      this.localReferencingUnitIds = localReferencingUnitIds;
    }

    public static ReferencingElements search(@Nonnull Collection<String> referencedIds,
                                             @Nonnull IProject currentProject,
                                             @Nonnull Collection<IProject> allProjects) throws CoreException {
      // Times the search and prints the duration to stderr only in debug mode, even when the
      // search throws.
      long t0 = System.currentTimeMillis();

      try {
        return doSearch(referencedIds, currentProject, allProjects);
      } finally {
        if (MultiFileProjectConverterHelper.DEBUG) {
          System.err.println("Search " + referencedIds.size() + " refs in " + (System.currentTimeMillis() - t0) + " [ms]");
        }
      }
    }

    private static ReferencingElements doSearch(@Nonnull Collection<String> referencedIds, @Nonnull IProject currentProject, @Nonnull Collection<IProject> allProjects) throws CoreException {
      Preconditions.checkNotNull(allProjects);
      Preconditions.checkNotNull(currentProject);
      Preconditions.checkArgument(referencedIds != null);
      // The current project must be one of the searched projects, because matches in it are
      // handled apart from matches in the others.
      Preconditions.checkArgument(allProjects.contains(currentProject), "Missing project %s in %s", new Object[]{currentProject, allProjects});
      final Set<String> localReferencingUnitIds = Sets.newHashSet();
      final Set<IProject> foundProjects = Sets.newHashSet();
      // With no ids to search for, both result sets stay empty and no search runs.
      if (!referencedIds.isEmpty()) {
        // All ids are joined into one alternation pattern, so ids "a" and "b" give "a|b" and a
        // single search covers them all.
        String pattern = Joiner.on("|").join(referencedIds);
        List<IFile> files = Lists.newArrayList();
        Iterator iterator = allProjects.iterator();

        while(iterator.hasNext()) {
          IProject prj = (IProject)iterator.next();
          // Only each project's Model.wr file is searched.
          files.add(prj.getFile("Model.wr"));
        }

        SearchPatternData searchPatternData = SearchPatternData.getReferencesSearchPatternData(pattern, files.toArray(new IFile[0]), false, currentProject);
        // Holds the root element seen during element selection so the finder listener can resolve
        // found ids against the same tree; it is cleared after the search.
        final IMFRootElement[] temp = new IMFRootElement[1];
        SearchPatternData.ICustomElementSelectionsProvider customElementSelectionsProvider = new SearchPatternData.ICustomElementSelectionsProvider() {
          private SearchPatternData.ICustomElementSelections customElementSelections;

          public SearchPatternData.ICustomElementSelections getCustomElementSelections(IMFRootElement rootElement) {
            // The selections object is built on the first call and reused afterwards, whatever
            // root element later calls pass.
            if (this.customElementSelections == null) {
              this.customElementSelections = new SearchPatternData.AbstractCustomElementSelections(rootElement) {
                private Collection<IMFElement> customElements;

                public Collection<IMFElement> computeElementsWhereSearching(IMFRootElement rootElement) {
                  // The searched elements are computed once per selections object: every parameter
                  // binding, flow and context parameter, plus id-bearing elements inside plugin
                  // components under ViewComponents and Operations.
                  if (this.customElements == null) {
                    temp[0] = rootElement;
                    Collection<IMFElement> set = Sets.newHashSet(rootElement.getElementsByQualifiedName("ParameterBinding"));
                    set.addAll(rootElement.getElementsByQualifiedName("DataFlow"));
                    set.addAll(rootElement.getElementsByQualifiedName("NavigationFlow"));
                    set.addAll(rootElement.getElementsByQualifiedName("SuccessFlow"));
                    set.addAll(rootElement.getElementsByQualifiedName("ErrorFlow"));
                    set.addAll(rootElement.getElementsByQualifiedName("ContextParameter"));
                    Iterator containerIterator = rootElement.getElementsByQualifiedName("ViewComponents").iterator();

                    while(containerIterator.hasNext()) {
                      IMFElement container = (IMFElement)containerIterator.next();
                      Iterator childIterator = container.selectElements("*").iterator();

                      while(childIterator.hasNext()) {
                        IMFElement child = (IMFElement)childIterator.next();
                        if (child instanceof IPluginComponent) {
                          this.fillSet(child, set);
                        }
                      }
                    }

                    containerIterator = rootElement.getElementsByQualifiedName("Operations").iterator();

                    while(containerIterator.hasNext()) {
                      IMFElement container = (IMFElement)containerIterator.next();
                      Iterator childIterator = container.selectElements("*").iterator();

                      while(childIterator.hasNext()) {
                        IMFElement child = (IMFElement)childIterator.next();
                        if (child instanceof IPluginComponent) {
                          this.fillSet(child, set);
                        }
                      }
                    }

                    this.customElements = Collections.unmodifiableCollection(set);
                  }

                  return this.customElements;
                }

                private void fillSet(IMFElement element, Collection<IMFElement> set) {
                  // Parameter flows and everything below them are skipped here; other elements are
                  // added only if they have a non-empty id, and the walk continues into all
                  // children.
                  if (element instanceof IParameterFlow) {
                    return;
                  }

                  String elementId = element.valueOf("@id");
                  if (!Strings.isNullOrEmpty(elementId)) {
                    set.add(element);
                  }

                  Iterator childIterator = element.selectElements("*").iterator();

                  while(childIterator.hasNext()) {
                    IMFElement child = (IMFElement)childIterator.next();
                    this.fillSet(child, set);
                  }

                }
              };
              Preconditions.checkNotNull(this.customElementSelections);
            }

            return this.customElementSelections;
          }
        };
        searchPatternData.setCustomElementSelectionsProvider(currentProject, customElementSelectionsProvider);
        SearchQuery searchQuery = new SearchQuery(searchPatternData);
        SearchQueryEngine searchQueryEngine = new SearchQueryEngine(searchQuery);
        SearchQueryEngine.IFinderListener finderListener = new SearchQueryEngine.IFinderListener() {
          @Override
          public boolean found(ISearchResultElement resultElem) {
            // Results that are not model search results are passed over with true and do not add
            // any project.
            if (!(resultElem instanceof AbstractMFSearchResultElement)) {
              return true;
            }

            IProject prj = resultElem.getProject();
            try {
              if (currentProject.equals(prj)) {
                try {
                  String id = ((AbstractMFSearchResultElement)resultElem).getSearchResultElementId().info.elementId;
                  if (Strings.isNullOrEmpty(id)) {
                    Logs.logError("Missing id for element with at location " + resultElem.getLocation());
                    return true;
                  }

                  IMFRootElement rootElement = temp[0];

                  IParameterFlow parameterFlow;
                  // Walks from the found element up through its ancestors: a parameter flow whose
                  // target is a plugin component adds that target's id, and the first plugin
                  // component ancestor adds its own id and ends the walk.
                  for(IMFElement foundElement = rootElement.getElementById(id); foundElement != null; foundElement = foundElement.getParentElement()) {
                    if (foundElement instanceof IParameterFlow) {
                      parameterFlow = (IParameterFlow)foundElement;
                      IMFElement tgx = parameterFlow.getTargetElement();
                      if (tgx instanceof IPluginComponent) {
                        localReferencingUnitIds.add(tgx.valueOf("@id"));
                      }
                    }

                    if (foundElement instanceof IPluginComponent) {
                      localReferencingUnitIds.add(foundElement.valueOf("@id"));
                      break;
                    }
                  }
                } catch (Throwable e) {
                  Logs.logError(e, WRUIPlugin.getDefault().getBundle());
                }

                return true;
              }

              // For other projects, true is returned for a project already recorded and false for
              // its first match.
              if (!foundProjects.contains(prj)) {
                return true;
              }
            } finally {
              // Runs for every model result, the current project included, so the current project
              // also enters foundProjects once it has a match.
              foundProjects.add(prj);
            }

            return false;
          }
        };
        searchQueryEngine.addFinderListener(finderListener);
        searchQueryEngine.search(null);
        temp[0] = null;
      }

      return new ReferencingElements(foundProjects, localReferencingUnitIds);
    }
  }
}
