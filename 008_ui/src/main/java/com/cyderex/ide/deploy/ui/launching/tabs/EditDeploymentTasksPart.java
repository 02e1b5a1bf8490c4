/*
 * Builds and runs the deployment-task editor inside a launch configuration tab: a table of tasks
 * with Add, Remove, Up and Down buttons, a read-only description box, and a property panel for the
 * selected task. The table viewer's input list holds the current tasks, and every change replaces
 * that input through setTasks. Each replacement, and each add, remove or property edit, is
 * announced through taskChangeManager, whose last listener asks the tab to refresh its dialog. The
 * DefaultDeployTaskBuilder loads tasks from a launch configuration, writes them back, validates
 * them, and through confType decides which types may be added, removed, reordered or repeated.
 * createControl must run before setInitializeConfiguration or writeConfiguration, because both
 * reach the table viewer it creates.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.graphics.SystemColor;
import com.cyderex.commons.eclipse.ui.viewers.StructuredViewerDNDManager;
import com.cyderex.commons.eclipse.ui.viewers.StructuredViewerDNDManager.DefaultListener;
import com.cyderex.commons.eclipse.ui.viewers.StructuredViewerDNDManager.LoopFire;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.ide.deploy.core.DeploymentTaskType;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;
import com.cyderex.ide.deploy.ui.launching.tabs.DefaultDeployTaskBuilder.AbstractTask;
import com.cyderex.ide.deploy.ui.launching.tabs.DefaultDeployTaskBuilder.IDeployTask;
import com.cyderex.ide.deploy.ui.launching.tabs.EditTaskPanel.DatabasesPropertyRowInfo;
import com.cyderex.ide.deploy.ui.launching.tabs.EditTaskPanel.DatabasesPropertyRowInfo.DatabaseInfo;
import com.cyderex.ide.deploy.ui.launching.tabs.TaskChangeManager.ITaskChangeEvent;
import com.cyderex.ide.deploy.ui.launching.tabs.TaskChangeManager.ITaskChangeListener;
import com.cyderex.ide.deploy.ui.launching.tabs.TaskChangeManager.MultiTasksChangeEvent;
import com.cyderex.ide.deploy.ui.launching.tabs.TasksTab.ConfType;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

final class EditDeploymentTasksPart {

  /**
   * Title shown on the group around the task table.
   */
  private final String                 description;
  /**
   * Built in the constructor and shared with the property panel; its confType answers every rule
   * about which task types may be added, removed or placed where.
   */
  private final DefaultDeployTaskBuilder     taskBuilder;
  /**
   * Task types offered by the Add dialog, refilled by updateButtons from the sorted type list
   * minus singleton types already in use and types the configuration does not support.
   */
  private final List<DeploymentTaskType> availableSortedTypes = Lists.newArrayList();

  private TableViewer                    tasksTableViewer;
  private EditTaskPanel                  editTaskPanel;
  private Text                           descrText;
  private Button                         addButton;
  private Button                         removeButton;
  private Button                         upButton;
  private Button                         downButton;

  /**
   * Collects listeners for this part and fans out INPUT_CHANGED, ADD and REMOVE events, plus
   * events forwarded from the property panel.
   */
  private final TaskChangeManager        taskChangeManager            = new TaskChangeManager();

  /**
   * Created lazily by getDatabasesPropertyRowInfo and then reused for every EXECUTE_SQL row label.
   */
  private DatabasesPropertyRowInfo       databasesPropertyRowInfo;

  public EditDeploymentTasksPart(ConfType confType, WebProjectPropertiesProvider webProjectPropertiesProvider, String description) {
    this.taskBuilder = new DefaultDeployTaskBuilder(confType, webProjectPropertiesProvider);
    this.description = description;
  }

  /**
   * Creates the database lookup on first use only, so labels for tables without SQL tasks never
   * build it.
   */
  private DatabasesPropertyRowInfo getDatabasesPropertyRowInfo() {
    if (databasesPropertyRowInfo == null) {
      databasesPropertyRowInfo = new DatabasesPropertyRowInfo(taskBuilder.webProjectPropertiesProvider);
    }
    return databasesPropertyRowInfo;
  }

  /**
   * Loads the tasks the builder creates from the configuration and makes them the table input,
   * which fires an INPUT_CHANGED event.
   */
  void setInitializeConfiguration(ILaunchConfiguration configuration) {
    taskBuilder.setConfiguration(configuration);
    setTasks(taskBuilder.createTasks());
  }

  /**
   * Writes tasks in table order after the builder resets the working copy. The index advances only
   * when the builder reports a task as written, so written tasks get consecutive indexes: with
   * three tasks where the second is not written, the first and third get 0 and 1.
   */
  void writeConfiguration(ILaunchConfigurationWorkingCopy configuration) throws CoreException {
    List<IDeployTask> result = getCurrentTasks();
    this.taskBuilder.resetConfiguration(configuration);

    int cnt = 0;
    for (IDeployTask task : result) {
      if (taskBuilder.writeConfiguration(task, cnt, configuration))
        ++cnt;
    }
  }

  void performDefault(ILaunchConfigurationWorkingCopy configuration) throws CoreException {
    taskBuilder.performDefault(configuration);
  }

  IStatus validate(ILaunchConfiguration configuration) {
    return taskBuilder.validate(configuration);
  }

  /**
   * Builds the nested layout, wires the table, buttons and property panel together, and only at
   * the end attaches the listener that refreshes the tab, so the setup calls made here do not
   * trigger dialog updates.
   */
  void createControl(Composite parent, final AbstractDeployTab tab) {
    GridData gridData = null;
    GridLayout layout = null;

    Composite mainPanel = new Composite(parent, SWT.NONE);
    mainPanel.setFont(mainPanel.getParent().getFont());
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(mainPanel);
    GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(mainPanel);

    Composite fooPanel = new Composite(mainPanel, SWT.NONE);
    fooPanel.setFont(fooPanel.getParent().getFont());
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(fooPanel);
    GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(fooPanel);

    ImmutablePair<Composite, Composite> left_right = Dialogs.createHorizontalSplit(fooPanel, 50, 0, 0);

    GridLayoutFactory.fillDefaults().applyTo(left_right.first);

    Composite leftRightPanel = new Composite(left_right.first, SWT.NONE);
    GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).extendedMargins(0, 3, 0, 0).applyTo(leftRightPanel);
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(leftRightPanel);

    ImmutablePair<Composite, Composite> leftTop_leftBottom = Dialogs.createVerticalSplit(leftRightPanel, 60, 0, 0);

    Composite leftTopPanel = leftTop_leftBottom.first;
    GridLayoutFactory.fillDefaults().applyTo(leftTopPanel);

    Group leftTopGroup = new Group(leftTopPanel, SWT.NONE);
    leftTopGroup.setFont(leftTopGroup.getParent().getFont());
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(leftTopGroup);

    layout = new GridLayout();
    layout.numColumns = 2;
    leftTopGroup.setLayout(layout);

    leftTopGroup.setText(description);

    Table tasksTable = new Table(leftTopGroup, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
    tasksTable.setFont(JFaceResources.getDialogFont());
    gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    tasksTable.setLayoutData(gridData);
    // Overrides inputChanged so that every setTasks call, not only explicit add or remove, tells
    // listeners the task list changed.
    tasksTableViewer = new TableViewer(tasksTable) {
      // Set by handleDispose before the superclass disposes the viewer, so no change event is sent
      // once disposal has begun.
      private boolean fDisposed;

      @Override
      protected void inputChanged(Object input, Object oldInput) {
        super.inputChanged(input, oldInput);
        if (fDisposed)
          return;

        taskChangeManager.notifyTaskChanged(new MultiTasksChangeEvent(getCurrentTasks(),
            ITaskChangeEvent.Type.INPUT_CHANGED));
      }

      @Override
      protected void handleDispose(DisposeEvent event) {
        fDisposed = true;
        super.handleDispose(event);
      }
    };
    tasksTableViewer.setLabelProvider(new TasksTableLabelProvider());
    tasksTableViewer.setContentProvider(new ArrayContentProvider());
    // Content and label providers must be set before the first input; a null argument becomes an
    // empty list, so getCurrentTasks never sees a null input after this.
    setTasks(null);
    // With exactly one selected task, the property panel edits it and the description box shows
    // its type's description; with zero or several, both are cleared, and the button states are
    // recomputed either way.
    tasksTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        IDeployTask selectedTask = getSelectedSingleTask();
        setCurrentEditingTask(selectedTask);
        setSelectedType(selectedTask != null ? selectedTask.getType() : null);
        updatePanel();
      }
    });
    // Plain Delete removes the selection without asking, while Delete with Shift held asks for
    // confirmation first; doit is cleared so the key is not processed further.
    tasksTable.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        boolean shiftPressed = (e.stateMask & SWT.MOD2) != 0;
        if (e.keyCode == SWT.DEL && (e.stateMask == 0 || shiftPressed)) {
          performRemoveButton(shiftPressed);
          e.doit = false;
        }
      }
    });

    Composite rightButtonComposite = new Composite(leftTopGroup, SWT.NONE);
    gridData = new GridData(SWT.FILL, SWT.FILL, false, true);
    // Fixed width hint, in pixels, for the column of buttons to the right of the table.
    gridData.widthHint = 66;
    rightButtonComposite.setLayoutData(gridData);
    layout = new GridLayout();
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    rightButtonComposite.setLayout(layout);
    fillRightButtonComposite(rightButtonComposite);

    Composite leftBottomPanel = leftTop_leftBottom.second;
    GridLayoutFactory.fillDefaults().applyTo(leftBottomPanel);

    Group leftBottomGroup = new Group(leftBottomPanel, SWT.NONE);
    leftBottomGroup.setFont(leftBottomGroup.getParent().getFont());
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(leftBottomGroup);
    GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(leftBottomGroup);
    leftBottomGroup.setText("Description");

    descrText = new Text(leftBottomGroup, SWT.WRAP | SWT.MULTI);
    gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    descrText.setLayoutData(gridData);
    // Read-only and given its parent's background, so the description box reads as a label rather
    // than an input field.
    descrText.setEditable(false);
    descrText.setBackground(descrText.getParent().getBackground());

    Composite rightPanel = left_right.second;
    GridLayoutFactory.fillDefaults().extendedMargins(3, 0, 0, 0).applyTo(rightPanel);

    Group rightGroup = new Group(rightPanel, SWT.NONE);
    rightGroup.setFont(rightGroup.getParent().getFont());
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(rightGroup);
    GridLayoutFactory.fillDefaults().spacing(0, 0).extendedMargins(5, 5, 4, 4).applyTo(rightGroup);
    rightGroup.setText("Properties");
    // The panel receives the tab's properties provider alongside the shared builder.
    editTaskPanel = new EditTaskPanel(rightGroup, taskBuilder, tab.getWebProjectPropertiesProvider());
    // Edits in the property panel are passed on to this part's listeners, and the table is
    // refreshed so row labels and error icons reflect the new attribute values.
    editTaskPanel.taskChangeManager.addTaskChangeListener(new ITaskChangeListener() {
      @Override
      public void taskChanged(com.cyderex.ide.deploy.ui.launching.tabs.TaskChangeManager.ITaskChangeEvent event) {
        taskChangeManager.notifyTaskChanged(event);
        tasksTableViewer.refresh();
      }
    });
    gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    editTaskPanel.setLayoutData(gridData);

    // Starts with an empty description box, because nothing is selected yet.
    setSelectedType(null);

    List<? extends IDeployTask> tasks = getCurrentTasks();
    if (!tasks.isEmpty() && "".equals("xxxxxxxxxxxx")) {
      setSelectedTasks(Collections.singletonList(tasks.get(0)));
    }
    tasksTableViewer.getTable().setFocus();
    // Sets the initial enabled state of Remove, Up and Down from the current tasks and selection.
    updatePanel();

    // Any task change, including input changes, adds, removes and forwarded property edits, makes
    // the tab re-validate and redraw the launch dialog.
    addTaskChangeListener(new ITaskChangeListener() {

      @Override
      public void taskChanged(ITaskChangeEvent event) {
        tab.updateLaunchConfigurationDialog();
      }
    });
  }

  /**
   * A cancelled dialog returns null and leaves the task list unchanged.
   */
  private void performAddButton() {
    DeploymentTaskType type = chooseDeploymentTaskType();
    if (type == null)
      return;
    addTasks(Lists.newArrayList(type));
  }

  private DeploymentTaskType chooseDeploymentTaskType() {
    // Refreshes availableSortedTypes first, because the dialog below shows that list and singleton
    // types already in use must be left out.
    updatePanel();

    Shell shell = Workbenches.getActiveShell();

    ListSelectionDialog selDialog = new ListSelectionDialog(shell, availableSortedTypes, true) {
      protected int getPreferredSingleColumnWidth() {
        return 40;
      }
    };
    selDialog.setHelpContextId(null);
    selDialog.setLabelProvider(new TypesTableLabelProvider());
    selDialog.setTitle("Available Tasks");
    selDialog.setDescription("Select a Task:");
    if (selDialog.open() == Window.OK) {
      // Only the first chosen entry is used, so each Add inserts at most one task.
      return (DeploymentTaskType) selDialog.getFirstResult();
    }
    return null;
  }

  /**
   * Works on a copy of the current list, so the viewer input is never mutated in place. Each new
   * task goes to the position confType prefers, measured against the list as it grows; with no
   * preferred position it is appended. The new tasks are then selected, which also drives the
   * selection listener, and an ADD event follows the INPUT_CHANGED event from setTasks.
   */
  private void addTasks(List<DeploymentTaskType> types) {
    List<IDeployTask> tasks = Lists.newArrayList(getCurrentTasks());
    List<IDeployTask> addedTasks = Lists.newArrayList();
    for (DeploymentTaskType type : types) {
      IDeployTask newTask = taskBuilder.createTask(type);
      addedTasks.add(newTask);

      Integer position = taskBuilder.confType.getPreferredPosition(type, tasks);

      if (position != null) {
        tasks.add(position.intValue(), newTask);
      }
      else {
        tasks.add(newTask);
      }
    }
    setTasks(tasks);
    setSelectedTasks(addedTasks);
    tasksTableViewer.getTable().setFocus();
    updatePanel();

    taskChangeManager.notifyTaskChanged(new MultiTasksChangeEvent(getCurrentTasks(), ITaskChangeEvent.Type.ADD));
  }

  /**
   * Honours the Remove button's enabled state for the keyboard path too, so Delete does nothing
   * while a selected task cannot be removed. The null check covers calls made before the buttons
   * exist.
   */
  private void performRemoveButton(boolean confirmDialogFlag) {
    if (removeButton != null && !removeButton.isEnabled()) {
      return;
    }
    removeTasks(confirmDialogFlag);
  }

  /**
   * A task is dropped only when it is both selected and of a removable type; every other task
   * keeps its place and order. When confirmation is requested and declined, nothing changes and no
   * event is sent.
   */
  private void removeTasks(boolean confirmDialogFlag) {
    if (confirmDialogFlag
        && !MessageDialog.openConfirm(Workbenches.getActiveShell(), "Delete Tasks", "Do you want to delete all tasks?"))
            return;
    Collection<IDeployTask> selectedTasks = getSelectedTasks();

    List<IDeployTask> newTasks = Lists.newArrayList();
    for (IDeployTask task : getCurrentTasks()) {
      DeploymentTaskType type = task.getType();
      if (taskBuilder.confType.canBeRemoved(type) && selectedTasks.contains(task)) {
        continue;
      }
      newTasks.add(task);
    }
    setTasks(newTasks);
    updatePanel();

    taskChangeManager.notifyTaskChanged(new MultiTasksChangeEvent(getCurrentTasks(), ITaskChangeEvent.Type.REMOVE));
  }

  /**
   * Cast to AbstractTask because the property panel edits only that type; every task shown here is
   * expected to be one.
   */
  private void setCurrentEditingTask(IDeployTask task) {
    editTaskPanel.setTask((AbstractTask) task);
  }

  /**
   * Remove, Up and Down start disabled and are enabled later by updateButtons once a selection
   * exists.
   */
  private void fillRightButtonComposite(Composite rightButtonComposite) {
    GridData gridData = null;
    addButton = new Button(rightButtonComposite, SWT.NONE);
    addButton.setText("&Add");
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    gridData.verticalAlignment = GridData.BEGINNING;
    addButton.setLayoutData(gridData);
    addButton.setEnabled(true);
    addButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        performAddButton();
      }
    });

    removeButton = new Button(rightButtonComposite, SWT.NONE);
    removeButton.setText("Re&move");
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    gridData.verticalAlignment = GridData.BEGINNING;
    removeButton.setLayoutData(gridData);
    removeButton.setEnabled(false);
    removeButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        performRemoveButton(false);
      }
    });

    // Empty label used as a spacer, separating Add and Remove from Up and Down.
    new Label(rightButtonComposite, SWT.NONE);

    upButton = new Button(rightButtonComposite, SWT.NONE);
    upButton.setText("&Up");
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    gridData.verticalAlignment = GridData.BEGINNING;
    upButton.setLayoutData(gridData);
    upButton.setEnabled(false);

    downButton = new Button(rightButtonComposite, SWT.NONE);
    downButton.setText("&Down");
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    gridData.verticalAlignment = GridData.BEGINNING;
    downButton.setLayoutData(gridData);
    downButton.setEnabled(false);

    // Each run recomputes the new order from the current table and selection, so repeated runs
    // keep moving the selected block one row per run.
    LoopFire.addListener(upButton, new LoopFire() {

      @Override
      public void run() {
        List<IDeployTask> newElems = previewNewTasksUp();
        setTasks(newElems);
        updatePanel();
      }
    });
    LoopFire.addListener(downButton, new LoopFire() {

      @Override
      public void run() {
        List<IDeployTask> newElems = previewNewTasksDown();
        setTasks(newElems);
        updatePanel();
      }
    });

    if ("".equals("xxxxxx")) {
      StructuredViewerDNDManager.addDNDListener(tasksTableViewer, DND.DROP_MOVE, new DefaultListener<IDeployTask>() {
        @Override
        public void drop(Widget targetWidget, ISelection selection, StructuredViewer viewer) {
          Preconditions.checkArgument(tasksTableViewer == viewer);
          selection = new StructuredSelection(getSelectedTasks());
          super.drop(targetWidget, selection, viewer);
          updatePanel();
        }

        @Override
        protected List<IDeployTask> getViewerInputList(StructuredViewer viewer, List<IDeployTask> selData,
            Object targetData) {
          Preconditions.checkArgument(tasksTableViewer == viewer);
          return getCurrentTasks();
        }

        @Override
        protected void setInputToViewer(List<IDeployTask> newElems, StructuredViewer viewer) {
          Preconditions.checkArgument(tasksTableViewer == viewer);
          newElems = updateNewTasks(newElems, getCurrentTasks());
          setTasks(newElems);
        }

        private List<IDeployTask> updateNewTasks(List<IDeployTask> newTasks, List<IDeployTask> oldTasks) {
          return null;
        }
      });
    }
  }

  /**
   * Walks forward and swaps each selected task with the one before it, which moves a continuous
   * block up by one. For [A, B, C] with B and C selected, i=1 gives [B, A, C] and i=2 gives [B, C,
   * A]. If the first task is selected it gets pushed down instead, which is why updateButtons
   * disables Up in that case.
   */
  private List<IDeployTask> previewNewTasksUp() {
    List<IDeployTask> elems = getCurrentTasks();
    List<IDeployTask> newElems = Lists.newArrayList(elems);

    Set<IDeployTask> selection = Sets.newHashSet(getSelectedTasks());
    int n = elems.size();
    for (int i = 1; i < n; ++i) {
      IDeployTask elem = newElems.get(i);
      if (selection.contains(elem)) {
        IDeployTask elem2 = newElems.get(i - 1);
        newElems.set(i - 1, elem);
        newElems.set(i, elem2);
      }
    }
    return newElems;
  }

  /**
   * For [A, B, C] with A and B selected, the index visits 1 then 0: B swaps with C to give [A, C,
   * B], then A swaps with C to give [C, A, B]. The last task must not be selected, for the same
   * reason the first one must not be selected when moving up.
   */
  private List<IDeployTask> previewNewTasksDown() {
    List<IDeployTask> elems = getCurrentTasks();
    List<IDeployTask> newElems = Lists.newArrayList(elems);

    Set<IDeployTask> selection = Sets.newHashSet(getSelectedTasks());
    int n = elems.size();
    // walk from the end so each selected task is swapped with its successor
    for (int i = 1; i < n; ++i) {
      IDeployTask elem = newElems.get(n - i - 1);
      if (selection.contains(elem)) {
        IDeployTask elem2 = newElems.get(n - i);
        newElems.set(n - i, elem);
        newElems.set(n - i - 1, elem2);
      }
    }
    return newElems;
  }

  /**
   * Single entry point used after every change to the list or selection; at present it only
   * recomputes the button states and the list of addable types.
   */
  private void updatePanel() {
    updateButtons();
  }

  /**
   * Refills the addable types, then sets the buttons. Remove needs a non-empty selection of
   * removable types only. Up and Down need a continuous selection, a preview order that confType
   * accepts as legal, and a selection that does not already include the first row (Up) or the last
   * row (Down).
   */
  private void updateButtons() {
    availableSortedTypes.clear();
    availableSortedTypes.addAll(DefaultDeployTaskBuilder.SORTED_TYPES);

    List<? extends IDeployTask> tasks = getCurrentTasks();
    Collection<DeploymentTaskType> alreadyUsedTypes = Sets.newHashSet();

    for (IDeployTask task : tasks) {
      DeploymentTaskType type = task.getType();
      alreadyUsedTypes.add(type);

      // Singleton types leave the Add list once any task of that type exists; other types can be
      // added again and again.
      if (taskBuilder.confType.isSingleton(type)) {
        availableSortedTypes.remove(type);
      }
    }

    Iterator<DeploymentTaskType> i = availableSortedTypes.iterator();
    while (i.hasNext()) {
      DeploymentTaskType type = i.next();
      if (!taskBuilder.confType.supports(type)) {
        i.remove();
      }
    }

    List<IDeployTask> selectedTasks = getSelectedTasks();
    Collection<DeploymentTaskType> selectedTypes = Sets.newHashSet();

    boolean canBeRemoved = !selectedTasks.isEmpty();
    List<Integer> selectedIndexes = Lists.newArrayList();
    for (IDeployTask task : selectedTasks) {
      selectedIndexes.add(tasks.indexOf(task));

      DeploymentTaskType type = task.getType();
      selectedTypes.add(type);

      if (!taskBuilder.confType.canBeRemoved(type)) {
        canBeRemoved = false;
      }
    }

    // An empty selection is never continuous, and a single selected task always is. For several,
    // the sorted table indexes must be consecutive: [2, 3, 5] fails at 3 and 5, while [2, 3, 4]
    // passes.
    boolean isContinousSelection = !selectedTasks.isEmpty();
    if (selectedIndexes.size() > 1) {
      Collections.sort(selectedIndexes);
      for (int j = 0; j < selectedIndexes.size() - 1; ++j) {
        if (selectedIndexes.get(j) + 1 != selectedIndexes.get(j + 1)) {
          isContinousSelection = false;
          break;
        }
      }
    }

    removeButton.setEnabled(canBeRemoved);

    if (isContinousSelection) {
      List<DeploymentTaskType> previewTypesUp = Lists.newArrayList();
      for (IDeployTask task : previewNewTasksUp()) {
        previewTypesUp.add(task.getType());
      }
      // tasks.get(0) is safe here, because a continuous selection is non-empty and so the list is
      // non-empty too.
      upButton.setEnabled(taskBuilder.confType.isLegal(previewTypesUp) && !selectedTasks.contains(tasks.get(0)));

      List<DeploymentTaskType> previewTypesDown = Lists.newArrayList();
      for (IDeployTask task : previewNewTasksDown()) {
        previewTypesDown.add(task.getType());
      }
      downButton.setEnabled(taskBuilder.confType.isLegal(previewTypesDown)
          && !selectedTasks.contains(tasks.get(tasks.size() - 1)));

    }
    else {
      upButton.setEnabled(false);
      downButton.setEnabled(false);
    }

  }

  /**
   * All list changes go through here; a null argument becomes an empty list so the viewer input is
   * never null.
   */
  private void setTasks(List<? extends IDeployTask> tasks) {
    if (tasks == null) {
      tasks = Lists.newArrayList();
    }
    tasksTableViewer.setInput(tasks);
  }

  @SuppressWarnings("unchecked")
  private List<IDeployTask> getCurrentTasks() {
    Object input = tasksTableViewer.getInput();
    if (input == null) {
      return Collections.emptyList();
    }
    return (List<IDeployTask>) input;
  }

  /**
   * A null type, or a type with no description, clears the text box.
   */
  private void setSelectedType(DeploymentTaskType type) {
    String txt = "";
    if (type != null) {
      txt = Strings.nullToEmpty(type.description);
    }
    descrText.setText(txt);
  }

  /**
   * A null argument clears the selection, and the true flag makes the viewer scroll the selected
   * rows into view.
   */
  private void setSelectedTasks(List<? extends IDeployTask> tasks) {
    if (tasks == null)
      tasks = Lists.newArrayList();
    else
      tasks = Lists.newArrayList(tasks);
    tasksTableViewer.setSelection(new StructuredSelection((List<?>) tasks), true);
  }

  @SuppressWarnings("unchecked")
  private static final <T> List<T> getSelectedObjects(final TableViewer viewer) {
    final List<?> input = (List<?>)viewer.getInput();
    List<T> list = Lists.newArrayList(((IStructuredSelection) viewer.getSelection()).toList());
    Collections.sort(list, new Comparator<T>() {
      public int compare(T o1, T o2) {
        int index1 = input.indexOf(o1);
        int index2 = input.indexOf(o2);
        return index1 - index2;
      }
    });
    return list;
  }

  private List<IDeployTask> getSelectedTasks() {
    return getSelectedObjects(tasksTableViewer);
  }

  /**
   * Returns null for both an empty selection and a multiple selection.
   */
  private IDeployTask getSelectedSingleTask() {
    List<? extends IDeployTask> selectedTasks = getSelectedTasks();
    if (selectedTasks.size() == 1) {
      return selectedTasks.get(0);
    }
    else {
      return null;
    }
  }

  /**
   * Shows a task type by its id and a per-type icon. Types are compared by identity, and any type
   * not listed falls back to a blank image.
   */
  private static final class TypesTableLabelProvider extends LabelProvider implements ITableLabelProvider {
    /**
     * Shared instance that the task table's label provider reuses to draw type icons.
     */
    public static final TypesTableLabelProvider INSTANCE = new TypesTableLabelProvider();

    public String getColumnText(Object element, int columnIndex) {
      return ((DeploymentTaskType) element).id;
    }

    public Image getColumnImage(Object element, int columnIndex) {
      DeploymentTaskType type = (DeploymentTaskType) element;
      if (DeploymentTaskType.WAR == type)
        return DeployImage.TASK_WAR.get();
      else if (DeploymentTaskType.EAR == type)
        return DeployImage.TASK_EAR.get();
      else if (DeploymentTaskType.GENERATE_WEB_APPLICATION == type)
        return DeployImage.TASK_GENERATE_WEB_APPLICATION.get();
      else if (DeploymentTaskType.GENERATE_ENTERPRISE_APPLICATION == type)
        return DeployImage.TASK_GENERATE_ENTERPRISE_APPLICATION.get();
      else if (DeploymentTaskType.ANT == type)
        return DeployImage.TASK_ANT.get();
      else if (DeploymentTaskType.COPY_LOCAL_WEBAPP == type)
        return DeployImage.TASK_COPY_LOCAL_WEBAPP.get();
      else if (DeploymentTaskType.CLEAR_DEPLOYMENT_FOLDER == type)
        return DeployImage.TASK_CLEAR_DEPLOYMENT_FOLDER.get();
      else if (DeploymentTaskType.DELETE_HIBERNATE_JAVA_SOURCES == type)
        return DeployImage.TASK_DELETE_HIBERNATE_JAVA_SOURCES.get();
      else if (DeploymentTaskType.JAR_DESCRIPTOR_FOLDER == type)
        return DeployImage.TASK_JAR_DESCRIPTOR_FOLDER.get();
      else if (DeploymentTaskType.SYNCHRONIZE_DATABASES == type)
        return DeployImage.TASK_SYNCHRONIZE_DATABASES.get();
      else if (DeploymentTaskType.EXECUTE_SQL == type)
        return DeployImage.TASK_EXECUTE_SQL.get();
      else if (DeploymentTaskType.COPY_ADDITIONAL_FOLDERS == type)
        return DeployImage.TASK_ADDITIONAL_FOLDERS.get();
      else if (DeploymentTaskType.GENERATE_DOCUMENTATION == type)
        return DeployImage.TASK_GENERATE_DOCUMENTATION.get();
      else if (DeploymentTaskType.GENERATE_MOBILE_APP_CODE == type)
        return DeployImage.TASK_GENERATE_MOBILE_APP_CODE.get();
      else if (DeploymentTaskType.BUILD_MOBILE_APP == type)
        return DeployImage.TASK_BUILD_MOBILE_APP.get();
      else if (DeploymentTaskType.GENERATE_BPM_ENGINE == type)
        return DeployImage.TASK_GENERATE_BPM_ENGINE.get();
      else if (DeploymentTaskType.GENERATE_PROCESS_ARCHIVE == type)
        return DeployImage.TASK_GENERATE_PROCESS_ARCHIVE.get();
      else if (DeploymentTaskType.DEPLOY_PROCESS_ARCHIVE == type)
        return DeployImage.TASK_DEPLOY_PROCESS_ARCHIVE.get();
      else
        return CommonImage.BLANK.get();
    }
  }

  /**
   * Builds a task's table row: the text summarises its main attribute, the icon shows a validation
   * error or the type icon, and the text is dimmed for tasks the user cannot remove.
   */
  private final class TasksTableLabelProvider extends LabelProvider implements ITableLabelProvider, IColorProvider {

    public String getColumnText(Object element, int columnIndex) {
      IDeployTask deployTask = (IDeployTask) element;
      DeploymentTaskType type = deployTask.getType();
      String typeId = deployTask.getTypeId();
      // SQL tasks read as "id: file on database". For example, a file attribute of /work/init.sql
      // with a database id that the lookup does not know gives "id: init.sql on ?db1?" for id db1;
      // a missing file or database id shows as "?".
      if (type == DeploymentTaskType.EXECUTE_SQL) {
        String fileValue = deployTask.getAttributesAsMap().get("file");
        String fileName = "?";
        if (!Strings2.isBlank(fileValue)) {
          fileName = new File(fileValue).getName();
        }
        String dbId = deployTask.getAttributesAsMap().get("database");
        DatabasesPropertyRowInfo info = getDatabasesPropertyRowInfo();
        DatabaseInfo databaseInfo = info.databaseInfoById.get(dbId);
        String dbName = null;
        if (databaseInfo != null) {
          // In tree mode the database label is prefixed with its owning project's name, as in
          // project/label.
          if (info.fShowAsTree) {
            dbName = databaseInfo.ownerProject.getName() + '/' + databaseInfo.label;
          }
          else {
            dbName = databaseInfo.label;
          }
        }

        if (dbName == null) {
          if (dbId != null) {
            dbName = "?" + dbId + '?';
          }
          else {
            dbName = "?";
          }
        }
        return typeId + ": " + fileName + " on " + dbName;
      }

      boolean hasMainAttribute = !Strings.isNullOrEmpty(type.mainAttrName);
      String mainValue = hasMainAttribute ? deployTask.getValue(type.mainAttrName) : null;
      // Counts the space-separated database ids and skips empty pieces: "a  b" gives "Synchronize
      // 2 databases", one id gives the singular form, and an empty value gives "Synchronize 0
      // databases".
      if (type == DeploymentTaskType.SYNCHRONIZE_DATABASES) {
        Preconditions.checkState(hasMainAttribute);
        int cnt = Lists.newArrayList(Splitter.on(' ').omitEmptyStrings().split(Strings.nullToEmpty(mainValue))).size();
        return "Synchronize " + cnt + " database" + ((cnt != 1) ? "s" : "");
      }

      // Types with a main attribute show "id: label", or "id: ?" when the value is empty; types
      // without one show only their id.
      if (hasMainAttribute) {
        String mainLabel;
        if (Strings.isNullOrEmpty(mainValue)) {
          mainLabel = "?";
        }
        else {
          mainLabel = deployTask.getLabel(mainValue);
        }
        return typeId + ": " + mainLabel;
      }
      else {
        return typeId;
      }
    }

    /**
     * Validates each task on every repaint with no configuration; any status that is not OK
     * replaces the type icon with the error icon.
     */
    public Image getColumnImage(Object element, int columnIndex) {
      AbstractTask task = (AbstractTask) element;
      IStatus status = taskBuilder.validate(null, task);
      if(status != null && !status.isOK()){
        return CommonImage.ERROR.get();
      }
      return TypesTableLabelProvider.INSTANCE.getColumnImage(task.getType(), columnIndex);
    }

    /**
     * Implicit and non-removable tasks are drawn in dark gray; returning null keeps the table's
     * default color for all other rows.
     */
    public Color getForeground(Object element) {
      DeploymentTaskType type = ((AbstractTask)element).getType();
      if (taskBuilder.confType.isImplicit(type) || !taskBuilder.confType.canBeRemoved(type))
        return SystemColor.DARK_GRAY.get();
      return null;
    }

    public Color getBackground(Object element) {
      return null;
    }

  }

  /**
   * Listeners receive input changes, adds, removes, and property edits forwarded from the panel.
   */
  public final void addTaskChangeListener(ITaskChangeListener listener) {
    taskChangeManager.addTaskChangeListener(listener);
  }

  public final void removeTaskChangeListener(ITaskChangeListener listener) {
    taskChangeManager.removeTaskChangeListener(listener);
  }

}
