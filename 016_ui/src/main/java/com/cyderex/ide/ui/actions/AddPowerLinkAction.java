/*
 * Offers an editor action that links the selected diagram element to a chosen target with one of
 * four flow kinds. calculateEnabled resets and recomputes the shared state on each selection
 * check: source, editor input, the flow kinds the source may start, and the default kind. run then
 * re-checks that state, opens a tree dialog of the diagram's nodes, and builds and executes a
 * connector command for the chosen target. The validator, the gray labels and the radio buttons
 * all read the same helper field, so switching flow kind in the dialog changes which targets are
 * accepted.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.commands.AbstractAddWebMLConnectorCommand;
import com.cyderex.ide.ui.commands.AddDataFlowCommand;
import com.cyderex.ide.ui.commands.AddErrorFlowCommand;
import com.cyderex.ide.ui.commands.AddNavigationFlowCommand;
import com.cyderex.ide.ui.commands.AddSuccessFlowCommand;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

public final class AddPowerLinkAction extends LazySelectionAction {
	/**
	 * Status the validator returns for an acceptable target; only an OK status lets the dialog's
	 * OK button be pressed.
	 */
	private static final IStatus OK_STATUS = new Status(IStatus.OK, "unknown", 0, "", null);
	/**
	 * Returned when exactly one item is selected but the current flow kind cannot reach it; the
	 * tree also grays such items.
	 */
	private static final IStatus ERROR_STATUS = Statuses.getErrorStatus(null, "Invalid target element", null);
	/**
	 * Returned when nothing, or more than one item, is selected.
	 */
	private static final IStatus NO_SELECTION_ERROR_STATUS = Statuses.getErrorStatus(null, "Select an available target element", null);
	/**
	 * One shared helper per flow kind, built once when the class loads; the four differ only in
	 * the command class they create.
	 */
	private static final Helper NAVIGATION_FLOW = new Helper(WebMLElementLabelProvider.getGenericText(INavigationFlow.class),
			WebMLElementLabelProvider.INSTANCE.getGenericImage(INavigationFlow.class)) {
		@Override
		AbstractAddWebMLConnectorCommand getCommand() {
			return new AddNavigationFlowCommand(getModelId());
		};
	};
	private static final Helper DATA_FLOW = new Helper(WebMLElementLabelProvider.getGenericText(IDataFlow.class),
			WebMLElementLabelProvider.INSTANCE.getGenericImage(IDataFlow.class)) {
		@Override
		AbstractAddWebMLConnectorCommand getCommand() {
			return new AddDataFlowCommand(getModelId());
		};
	};
	private static final Helper SUCCESS_FLOW = new Helper(WebMLElementLabelProvider.getGenericText(ISuccessFlow.class),
			WebMLElementLabelProvider.INSTANCE.getGenericImage(ISuccessFlow.class)) {
		@Override
		AbstractAddWebMLConnectorCommand getCommand() {
			return new AddSuccessFlowCommand(getModelId());
		};
	};
	private static final Helper ERROR_FLOW = new Helper(WebMLElementLabelProvider.getGenericText(IErrorFlow.class),
			WebMLElementLabelProvider.INSTANCE.getGenericImage(IErrorFlow.class)) {
		@Override
		AbstractAddWebMLConnectorCommand getCommand() {
			return new AddErrorFlowCommand(getModelId());
		};
	};

	/**
	 * Element shown by the active graph editor when enablement was computed; it becomes the
	 * dialog's root, and run aborts if the editor shows a different element by then.
	 */
	private IMFElement inputElement;
	/**
	 * Selected element the flow starts from; left null whenever the action is disabled.
	 */
	private IMFElement sourceElement;
	/**
	 * Flow kinds the source may start, in the fixed order navigation, data, success, error; the
	 * dialog shows radio buttons only when it holds more than one.
	 */
	final List<Helper> availableHelpers = Lists.newArrayList();
	/**
	 * Flow kind currently chosen; it starts as the first entry of availableHelpers and is changed
	 * by the dialog's radio buttons.
	 */
	private Helper helper;

	public AddPowerLinkAction(MFGraphEditor graphEditor) {
		super(graphEditor);
		setText("Add Flow...");
		setToolTipText(getText());
	}

	@Override
	protected boolean calculateEnabled() {
		// Clear everything first so state from an earlier selection never survives, even if the
		// calls below throw.
		sourceElement = null;
		inputElement = null;
		helper = null;
		availableHelpers.clear();
		try {
			inputElement = MFUIPlugin.getActiveGraphEditor().getGraphEditorInputElement();
			sourceElement = SelectionHelper.getModelElement(getSelection(), true);

			// A null target asks only whether the source may start this kind of flow at all. The
			// first kind that passes becomes the default; for example, a source allowing data and
			// error flows gets DATA_FLOW as helper and two list entries.
			if (NAVIGATION_FLOW.canConnect(sourceElement, null)) {
				availableHelpers.add(NAVIGATION_FLOW);
				if (helper == null) {
					helper = NAVIGATION_FLOW;
				}
			}

			if (DATA_FLOW.canConnect(sourceElement, null)) {
				availableHelpers.add(DATA_FLOW);
				if (helper == null) {
					helper = DATA_FLOW;
				}
			}

			if (SUCCESS_FLOW.canConnect(sourceElement, null)) {
				availableHelpers.add(SUCCESS_FLOW);
				if (helper == null) {
					helper = SUCCESS_FLOW;
				}
			}

			if (ERROR_FLOW.canConnect(sourceElement, null)) {
				availableHelpers.add(ERROR_FLOW);
				if (helper == null) {
					helper = ERROR_FLOW;
				}
			}

			// Without any flow kind or editor input there is nothing to link, so clearing the
			// source disables the action.
			if (helper == null || inputElement == null) {
				sourceElement = null;
			}
		} catch (RuntimeException e) {
			sourceElement = null;
			inputElement = null;
			helper = null;
			availableHelpers.clear();
			throw e;
		}
		return sourceElement != null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		// Re-check at run time, because the active editor, the cached elements and the helper may
		// have changed since enablement was computed.
		MFGraphEditor graphEditor = MFUIPlugin.getActiveGraphEditor();

		if (sourceElement == null || inputElement == null || graphEditor == null
				|| helper == null) {
			return;
		}

		// A null root element means the element is no longer attached to a model, so no flow is
		// added.
		if (sourceElement.getRootElement() == null || inputElement.getRootElement() == null) {
			return;
		}

		// Identity comparison: the dialog input and the edit part lookups must come from the same
		// editor input.
		if (graphEditor.getGraphEditorInputElement() != inputElement) {
			return;
		}

		// Reads the helper field on each call, so after a radio button changes it, the same
		// validator judges targets by the new flow kind.
		final ISelectionStatusValidator validator = new ISelectionStatusValidator() {
			public IStatus validate(Object[] selection) {
				if (selection == null || selection.length != 1) {
					return NO_SELECTION_ERROR_STATUS;
				}
				Object target = selection[0];
				if ((target instanceof IMFElement)
						&& helper.canConnect(sourceElement, (IMFElement) target)) {
					return OK_STATUS;
				}
				return ERROR_STATUS;
			}
		};
		// The label provider grays every tree item this validator rejects, so valid targets stand
		// out.
		TreeLabelProvider labelProvider = new TreeLabelProvider(validator);
		TreeContentProvider contentProvider = new TreeContentProvider(graphEditor);
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
				Displays.getDisplay().getActiveShell(), labelProvider, contentProvider) {
			// Puts the flow-type radio buttons above the standard message label, inside an extra
			// one-column panel.
			@Override
			protected org.eclipse.swt.widgets.Label createMessageArea(Composite composite) {
				Composite topPanel = new Composite(composite, SWT.NONE);
				topPanel.setFont(topPanel.getParent().getFont());
				GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1)
						.applyTo(topPanel);
				GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).margins(0, 0)
						.applyTo(topPanel);

				// With a single flow kind there is nothing to choose, so only the message is
				// shown.
				if (availableHelpers.size() > 1) {
					Label linkTypeLabel = new Label(topPanel, SWT.NONE);
					linkTypeLabel.setText("Flow type:");
					GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1)
							.applyTo(linkTypeLabel);

					Composite linkTypesPanel = new Composite(topPanel, SWT.NONE);
					linkTypesPanel.setFont(linkTypesPanel.getParent().getFont());
					GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1)
							.applyTo(linkTypesPanel);
					// One equal-width column per flow kind puts all buttons on one row, with 10
					// pixels of space below it.
					GridLayoutFactory.swtDefaults().numColumns(availableHelpers.size()).equalWidth(true)
							.margins(0, 0).extendedMargins(0, 0, 0, 10).applyTo(linkTypesPanel);

					for (Iterator<Helper> iter = availableHelpers.iterator(); iter.hasNext();) {
						// This local shadows the field; the field is reached through
						// AddPowerLinkAction.this, so only the current kind's button starts
						// selected.
						final Helper helper = iter.next();
						Button btn = new Button(linkTypesPanel, SWT.RADIO);
						btn.setImage(helper.image);
						btn.setText(helper.text);
						btn.setToolTipText(btn.getText());
						btn.setSelection(helper == AddPowerLinkAction.this.helper);
						btn.addSelectionListener(new SelectionListener() {
							public void widgetSelected(SelectionEvent e) {
								try {
									// Clicking the kind that is already selected changes nothing
									// and skips the refresh.
									if (!setHelper(helper)) {
										return;
									}
									// The refresh recomputes the gray labels for the new kind.
									// Moving the selection to the input and back to the saved
									// selection makes the dialog validate the chosen target again.
									ISelection sel = getTreeViewer().getSelection();
									getTreeViewer().refresh();
									getTreeViewer().setSelection(new StructuredSelection(getTreeViewer().getInput()));
									getTreeViewer().setSelection(sel);
								} catch (Throwable exception) {
									Logs.logError(exception, exception.getMessage(), WRUIPlugin.getDefault().getBundle());
								}
							}

							public void widgetDefaultSelected(SelectionEvent e) {
								widgetSelected(e);
							}
						});
						GridDataFactory.swtDefaults()
								.align(SWT.CENTER, SWT.CENTER).grab(true, false).span(1, 1)
								.applyTo(btn);
					}
				}

				return super.createMessageArea(topPanel);
			}
		};
		dialog.setAllowMultiple(false);
		dialog.setTitle("Add Flow");
		dialog.setMessage("Choose target element:");
		dialog.setInput(inputElement);
		dialog.setValidator(validator);
		if (dialog.open() != Window.OK) {
			return;
		}

		// With multiple selection off and a validator that accepts exactly one item, OK yields a
		// single element.
		Object target = dialog.getFirstResult();
		if (!(target instanceof IMFElement)) {
			return;
		}

		// Null when the command refuses the concrete source and target edit parts; nothing is
		// executed then.
		AbstractAddWebMLConnectorCommand cmd = helper.getCommand(graphEditor, sourceElement,
				(IMFElement) target);
		if (cmd == null) {
			return;
		}
		// Executing through the command stack of the source element's edit domain makes the new
		// flow undoable there.
		MFEditDomain domain = MFUIPlugin.getDefault().getEditDomain(sourceElement);
		CommandStack commandStack = domain.getCommandStack();
		commandStack.execute(cmd);
	}

	/**
	 * Returns whether the kind actually changed, which lets the radio listener skip needless
	 * refreshes.
	 */
	final boolean setHelper(Helper helper) {
		if (this.helper == helper) {
			return false;
		}
		this.helper = helper;
		return true;
	}

	/**
	 * Text and icons come from the shared WebML label provider; only the color depends on the
	 * validator.
	 */
	private static final class TreeLabelProvider extends LabelProvider implements IColorProvider {
		private final ISelectionStatusValidator validator;

		public TreeLabelProvider(ISelectionStatusValidator validator) {
			this.validator = validator;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
		 */
		@Override
		public Image getImage(Object element) {
			return WebMLElementLabelProvider.INSTANCE.getImage(element);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.LabelProvider#getText(java.lang.Object)
		 */
		@Override
		public String getText(Object element) {
			return WebMLElementLabelProvider.INSTANCE.getText(element);
		}

		/**
		 * Runs the validator on the single element. Any non-OK status paints the element gray,
		 * while null keeps the default color.
		 */
		public Color getForeground(Object element) {
			if (validator == null) {
				return null;
			}
			IStatus status = validator.validate(new Object[] { element });
			if (status != null && !status.isOK()) {
				return ColorConstants.gray;
			}
			return null;
		}

		public Color getBackground(Object element) {
			return null;
		}
	}

	/**
	 * Lists only elements drawn as nodes in the open diagram. It caches the result per parent and
	 * records each child's parent for getParent.
	 */
	private static final class TreeContentProvider implements ITreeContentProvider {
		private Object input;
		private final MFGraphEditor graphEditor;
		/**
		 * Children per parent, computed once and cleared when the input changes; empty arrays are
		 * cached too, so a leaf is computed only once.
		 */
		private final Map<Object, Object[]> childrenMap = new HashMap<Object, Object[]>();
		/**
		 * Filled only as children are computed, so getParent knows an element only after its
		 * parent's children were requested.
		 */
		private final Map<Object, Object> parentMap = new HashMap<Object, Object>();

		private TreeContentProvider(MFGraphEditor graphEditor) {
			this.graphEditor = graphEditor;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
		 */
		public void dispose() {
			input = null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.IStructuredContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
		 *      java.lang.Object, java.lang.Object)
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// The same input keeps the caches; a new input discards them because they describe
			// another tree.
			if (input == newInput) {
				return;
			}
			childrenMap.clear();
			parentMap.clear();
			input = newInput;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
		 */
		public boolean hasChildren(Object element) {
			// Goes through the cache, so asking hasChildren also fills parentMap for those
			// children.
			Object[] children = getChildren(element);
			if (children != null && children.length > 0) {
				return true;
			}
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
		 */
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
		 */
		public Object[] getChildren(Object parentElement) {
			Object[] children = childrenMap.get(parentElement);
			if (children == null) {
				children = computeChildren(parentElement);
				childrenMap.put(parentElement, children);
			}
			return children;
		}

		@SuppressWarnings("unchecked")
		private Object[] computeChildren(Object parentElement) {
			// Anything that is not a model element is treated as a leaf.
			if (!(parentElement instanceof IMFElement)) {
				return new Object[0];
			}
			IMFElement mfElem = (IMFElement) parentElement;
			Class<? extends IMFElement> publicType = mfElem.getPublicType();
			// The child list comes from the editor's tree node configuration for the element's
			// public type.
			IMFTreeNodeConfig treeNodeConfig = (IMFTreeNodeConfig) graphEditor.getTreeNodeConfigs().get(publicType);
			Map<?, ?> editPartReg = graphEditor.getGraphicalViewer().getEditPartRegistry();
			List<IMFElement> modelChildren = Lists.newArrayList();
			for (Object model : treeNodeConfig.getModelChildren(mfElem)) {
				if (!(model instanceof IMFElement)) {
					continue;
				}
				// Boundary events are skipped, so they never appear as targets.
				if (model instanceof IBoundaryEvent) {
					continue;
				}
				EditPart editPart = (EditPart) editPartReg.get(model);
				// Elements without an edit part are not drawn in this editor, and connection edit
				// parts are existing flows; neither can be a target.
				if (editPart == null || (editPart instanceof AbstractConnectionEditPart)) {
					continue;
				}
				IMFElement child = (IMFElement) model;
				modelChildren.add(child);
				parentMap.put(child, parentElement);
			}
			return modelChildren.toArray();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
		 */
		public Object getParent(Object element) {
			// The input is the root and has no parent in this tree.
			if (element == input || element == null) {
				return null;
			}
			return parentMap.get(element);
		}
	}

	/**
	 * Pairs a flow kind's label and icon with a factory for its add command; each call yields a
	 * fresh command, used both for probing and for the real edit.
	 */
	abstract static class Helper {
		private final String text;
		private final Image image;

		public Helper(String text, Image image) {
			this.text = text;
			this.image = image;
		}

		/**
		 * Model id passed to every command constructor; it is the same for all four kinds.
		 */
		protected final String getModelId() {
			return "webml";
		}

		/**
		 * Creates a command for the chosen ends, wiring in the editor and the edit parts
		 * registered for source and target. It returns null unless the command reports that it can
		 * start, complete and execute.
		 */
		private final AbstractAddWebMLConnectorCommand getCommand(MFGraphEditor graphEditor,
				IMFElement source, IMFElement target) {
			AbstractAddWebMLConnectorCommand cmd = getCommand();
			cmd.setEditor(graphEditor);
			Map<Object, GraphicalEditPart> editPartReg = graphEditor.getGraphicalViewer()
					.getEditPartRegistry();
			GraphicalEditPart sourceEditPart = editPartReg.get(source);
			GraphicalEditPart targetEditPart = editPartReg.get(target);
			cmd.setSource(sourceEditPart);
			cmd.setTarget(targetEditPart);
			if (!cmd.canStart() || !cmd.canComplete() || !cmd.canExecute()) {
				return null;
			}
			return cmd;
		}

		abstract AbstractAddWebMLConnectorCommand getCommand();

		/**
		 * Looks up a public canConnect(IMFElement, IMFElement, boolean) on the command's runtime
		 * class and invokes it with no receiver, as a static method, passing true as the third
		 * argument. Only a Boolean.TRUE result counts; a null or detached source, or any thrown
		 * error, gives false, and errors are logged.
		 */
		private final boolean canConnect(IMFElement sourceModel, IMFElement targetModel) {
			try {
				AbstractAddWebMLConnectorCommand cmd = getCommand();
				if (cmd == null || sourceModel == null || sourceModel.getRootElement() == null) {
					return false;
				}
				@SuppressWarnings("unchecked")
				Class<? extends AbstractAddWebMLConnectorCommand> clazz = (Class<? extends AbstractAddWebMLConnectorCommand>) cmd
						.getClass();
				Method method = clazz.getMethod("canConnect", IMFElement.class, IMFElement.class,
						boolean.class);
				Object result = method.invoke(null, sourceModel, targetModel, true);
				return Boolean.TRUE.equals(result);
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			}
			return false;
		}
	}
}
