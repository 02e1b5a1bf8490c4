package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementChangedListener;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.views.properties.tabbed.AbstractPropertySection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;

/**
 * A property section over the MF elements of the selection. Subclasses create their items in
 * createControls and refresh them in {@link #refresh(List, IMFElement, IMFElement, boolean,
 * IMFRootElement, IProject[])}; items report edits through {@link #valueChanged(String, Object,
 * String)}, which turns them into commands ({@link #getCommand(String, IMFElement, Object,
 * boolean)}) run on the model's command stack. Like the editor, the section follows the changes of
 * its models' model (an undo, a redo, an edit elsewhere): it refreshes when they touch its model.
 */
public abstract class MFPropertySection extends AbstractPropertySection {

	private final List<IPropertyItem> items = new ArrayList<IPropertyItem>();

	private final WidgetHelper widgetHelper = new WidgetHelper();

	private List<IMFElement> models = Collections.emptyList();

	private EditPartViewer editPartViewer;

	private boolean editable = true;

	private final java.util.Map<String, Object> data = new java.util.HashMap<String, Object>();

	/** The section's composite in the page. */
	private Composite composite;

	/** The model id whose changes the section follows (that of its models), or null. */
	private String listenedModelId;

	private final IMFElementChangedListener modelListener = new IMFElementChangedListener() {
		public void elementChanged(final MFElementChangedEvent event) {
			if (composite == null || composite.isDisposed()) {
				follow(null);
				return;
			}
			if (composite.getDisplay().getThread() != Thread.currentThread()) {
				composite.getDisplay().asyncExec(() -> elementChanged(event));
				return;
			}
			IMFRootElement root = models.isEmpty() ? null : models.get(0).getRootElement();
			try {
				if (root != null && event.isRootAffected(root)) {
					refresh();
				}
			} catch (RuntimeException e) {
				// the model's other listeners (the editor's) still hear of the change
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}
	};

	/** Layout helpers for the sections' grids. */
	public final class WidgetHelper {

		/**
		 * A grid composite filling the section: label, control and the items' external editor
		 * columns share its columns (see {@link AbstractMFPropertyItem#getColumnsCount(int)}). It lies in a
		 * page of its own under parent (its parent), which a section showing one page at a time (a StackLayout)
		 * brings to the top.
		 */
		public Composite createMainGridComposite(Composite parent) {
			Composite page = getWidgetFactory().createComposite(parent);
			page.setLayout(new FillLayout());
			Composite composite = getWidgetFactory().createFlatFormComposite(page);
			composite.setLayout(getGridLayout(1, false));
			return composite;
		}

		/** useExtraSpace: the grid also fills the section's height. */
		public Composite createMainGridComposite(Composite parent, boolean useExtraSpace) {
			Composite composite = createMainGridComposite(parent);
			if (useExtraSpace) {
				composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			}
			return composite;
		}

		/** A bordered composite in a grid cell with the given size hints (-1: none) and margins. */
		public Composite getCompositeWithBorder(Composite parent, int widthHint, int heightHint, int marginWidth,
				int marginHeight, boolean grabVertical) {
			Composite composite = getWidgetFactory().createComposite(parent, SWT.BORDER);
			GridLayout layout = new GridLayout(1, false);
			layout.marginWidth = marginWidth;
			layout.marginHeight = marginHeight;
			composite.setLayout(layout);
			GridData data = new GridData(SWT.FILL, grabVertical ? SWT.FILL : SWT.CENTER, true, grabVertical);
			if (widthHint > 0) {
				data.widthHint = widthHint;
			}
			if (heightHint > 0) {
				data.heightHint = heightHint;
			}
			composite.setLayoutData(data);
			return composite;
		}

		public GridLayout getGridLayout(int numColumns, boolean makeColumnsEqualWidth) {
			GridLayout layout = new GridLayout(numColumns, makeColumnsEqualWidth);
			layout.marginWidth = 4;
			layout.marginHeight = 4;
			layout.horizontalSpacing = 4;
			layout.verticalSpacing = 3;
			return layout;
		}

		public GridData getFillHorizontalData() {
			return new GridData(SWT.FILL, SWT.CENTER, true, false);
		}
	}

	public final WidgetHelper getWidgetHelper() {
		return widgetHelper;
	}

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		composite = parent;
		items.clear();
	}

	/** Called by the items while they create their controls. */
	void registerItem(IPropertyItem item) {
		if (!items.contains(item)) {
			items.add(item);
		}
	}

	/** The items created in this section, in creation order. */
	public List<IPropertyItem> getPropertyItems() {
		return Collections.unmodifiableList(items);
	}

	/** The items shown for models; all items by default. */
	public List<IPropertyItem> getPropertyItems(List<IMFElement> models) {
		return getPropertyItems();
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		List<IMFElement> newModels = new ArrayList<IMFElement>();
		EditPartViewer viewer = null;
		if (selection instanceof IStructuredSelection) {
			for (Iterator<?> it = ((IStructuredSelection) selection).iterator(); it.hasNext();) {
				Object o = it.next();
				if (o instanceof EditPart && viewer == null) {
					viewer = ((EditPart) o).getViewer();
				}
				IMFElement m = toModel(o);
				if (m != null && !newModels.contains(m)) {
					newModels.add(m);
				}
			}
		}
		if (viewer == null && part != null) {
			viewer = part.getAdapter(EditPartViewer.class);
		}
		this.editPartViewer = viewer;
		this.models = newModels;
		follow(newModels.isEmpty() ? null : newModels.get(0).getModelId());
	}

	/** Follows the changes of the model id given (none for null). */
	private void follow(String modelId) {
		if (listenedModelId != null && !listenedModelId.equals(modelId)) {
			MFRegistry.getOperationManager(listenedModelId).removeElementChangedListener(modelListener);
		}
		if (modelId != null) {
			MFRegistry.getOperationManager(modelId).addElementChangedListener(modelListener);
		}
		listenedModelId = modelId;
	}

	@Override
	public void dispose() {
		follow(null);
		super.dispose();
	}

	/** The MF element a selected object stands for: itself, an edit part's model or an adapter. */
	public static IMFElement toModel(Object o) {
		if (o instanceof IMFElement) {
			return (IMFElement) o;
		}
		if (o instanceof EditPart) {
			Object m = ((EditPart) o).getModel();
			return m instanceof IMFElement ? (IMFElement) m : null;
		}
		if (o instanceof IAdaptable) {
			return ((IAdaptable) o).getAdapter(IMFElement.class);
		}
		return null;
	}

	public List<IMFElement> getModels() {
		return models;
	}

	/** The selected element when exactly one is selected, else null. */
	public IMFElement getSingleModel() {
		return models.size() == 1 ? models.get(0) : null;
	}

	public EditPartViewer getEditPartViewer() {
		return editPartViewer;
	}

	/** A value kept with the section under key. */
	public Object getData(String key) {
		return data.get(key);
	}

	public void setData(String key, Object value) {
		data.put(key, value);
	}

	/** True when the last refresh found the selection editable. */
	public boolean isEditable() {
		return editable;
	}

	@Override
	public final void refresh() {
		List<IMFElement> currentModels = models;
		if (currentModels.isEmpty()) {
			return;
		}
		IMFElement first = currentModels.get(0);
		IMFElement model = getSingleModel();
		IMFElement commonParent = first.getParentElement();
		for (IMFElement m : currentModels) {
			if (m.getParentElement() != commonParent) {
				commonParent = null;
				break;
			}
		}
		IMFRootElement rootElement = first.getRootElement();
		IFile file = rootElement != null ? MFPlugin.getDefault().getFile(rootElement) : null;
		IProject project = file != null ? file.getProject() : null;
		IProject[] referencedProjects = rootElement != null ? MFPlugin.getDefault().getReferencedProjects(rootElement)
				: new IProject[0];
		boolean isEditableProject;
		try {
			isEditableProject = evaluateEditablePropertySection(first, project);
		} catch (RuntimeException e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			isEditableProject = false;
		}
		this.editable = isEditableProject;
		refresh(currentModels, model, commonParent, isEditableProject, rootElement, referencedProjects);
		for (IPropertyItem item : items) {
			if (item instanceof AbstractMFPropertyItem) {
				AbstractMFPropertyItem propertyItem = (AbstractMFPropertyItem) item;
				propertyItem.updateDescription(this, currentModels);
				String toolTip = getCustomLabelToolTip(propertyItem, currentModels);
				if (toolTip != null && propertyItem.label != null && !propertyItem.label.isDisposed()
						&& propertyItem.getErrorStatus() == null) {
					propertyItem.label.setToolTipText(toolTip);
				}
			}
		}
		// the section may show another page now (one of a StackLayout, as the plug-in components' sections do)
		if (composite != null && !composite.isDisposed()) {
			composite.layout(true, true);
		}
	}

	/**
	 * Fills the items from the models. model is the single selected element (null for a
	 * multiple selection), commonParent the parent all models share (or null).
	 */
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
	}

	/** Whether the section's items may edit the model; the project may be null. */
	public boolean evaluateEditablePropertySection(IMFElement model, IProject project) {
		return doEvaluateEditablePropertySection(model, project);
	}

	/** The default: editable when the model's file is in an open project and not read-only. */
	protected boolean doEvaluateEditablePropertySection(IMFElement model, IProject project) {
		if (model == null) {
			return false;
		}
		IMFRootElement root = model.getRootElement();
		IFile file = root != null ? MFPlugin.getDefault().getFile(root) : null;
		if (file == null) {
			return project == null || project.isAccessible();
		}
		return file.getProject().isAccessible()
				&& (file.getResourceAttributes() == null || !file.getResourceAttributes().isReadOnly());
	}

	/** The tooltip of the item's label for the models, in place of its description; none (null) by default. */
	protected String getCustomLabelToolTip(AbstractMFPropertyItem abstractPropertyItem, List<IMFElement> models) {
		return null;
	}

	/** The provider of the items' label tooltips; none by default. */
	protected MFPropertyItemDescriptionProvider getPropertyItemDescriptionProvider() {
		return null;
	}

	/** The help context shown for the model; none by default. */
	protected String getHelpContextId(IMFElement aModel) {
		return null;
	}

	/**
	 * The property's category (the section's tab) for descriptions: the tab id of the page's
	 * current tab, or "GENERAL".
	 */
	protected String getPropertyCategory() {
		TabbedPropertySheetPage page = getTabbedPropertySheetPage();
		if (page != null && page.getSelectedTab() != null) {
			return page.getSelectedTab().getId();
		}
		return "GENERAL";
	}

	/**
	 * Called by the items when the user changed a value: the command for every selected model
	 * (or value itself when it is a command) is run as one undoable step named label.
	 */
	public void valueChanged(String propertyId, Object value, String label) {
		List<IMFElement> currentModels = models;
		Command command;
		if (value instanceof Command) {
			command = (Command) value;
		} else {
			CompoundCommand compound = new CompoundCommand(label);
			boolean single = currentModels.size() == 1;
			for (IMFElement m : currentModels) {
				Command c = getCommand(propertyId, m, value, single);
				if (c != null) {
					compound.add(c);
				}
			}
			if (compound.isEmpty()) {
				return;
			}
			command = compound.unwrap();
		}
		if (label != null) {
			command.setLabel(label);
		}
		executeCommand(command, currentModels.isEmpty() ? null : currentModels.get(0));
		refresh();
	}

	/** Runs the command on the command stack of the model's editor, or directly without one. */
	protected void executeCommand(Command command, IMFElement model) {
		if (command == null || !command.canExecute()) {
			return;
		}
		CommandStack stack = null;
		if (editPartViewer != null && editPartViewer.getEditDomain() != null) {
			stack = editPartViewer.getEditDomain().getCommandStack();
		}
		if (stack == null && model != null && MFUIPlugin.getDefault() != null) {
			MFEditDomain domain = MFUIPlugin.getDefault().getEditDomain(model);
			stack = domain != null ? domain.getCommandStack() : null;
		}
		if (stack == null && getPart() != null) {
			stack = getPart().getAdapter(CommandStack.class);
		}
		if (stack != null) {
			stack.execute(command);
		} else {
			command.execute();
		}
	}

	/** The command that sets the property on one model; isSingleModel is false in a bulk edit. */
	public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
		return getCommand(propertyId, model, value);
	}

	/** Sets the attribute propertyId of model to the value's text (null removes it). */
	protected Command getCommand(String propertyId, IMFElement model, Object value) {
		if (model == null || propertyId == null || propertyId.isEmpty()) {
			return null;
		}
		String text = value == null ? null : value.toString();
		return new SetAttributeCommand(model, propertyId, text, model.getModelId(), editPartViewer);
	}

	/** Marks an invalid and a missing inherited value of the combo with the error icon. */
	protected void registerDefaultErrorIcons(ComboPropertyItem item, String errorToolTip, String inheritedEmptyToolTip) {
		Image error = MFImages.ERROR_OVR.get();
		item.registerIconImage(ComboPropertyItem.Status.ERROR, error);
		item.registerIconToolTipText(ComboPropertyItem.Status.ERROR, errorToolTip);
		if (inheritedEmptyToolTip != null && !inheritedEmptyToolTip.isEmpty()) {
			item.registerIconImage(ComboPropertyItem.Status.INHERITED_EMPTY, error);
			item.registerIconToolTipText(ComboPropertyItem.Status.INHERITED_EMPTY, inheritedEmptyToolTip);
		}
	}

	@Override
	public boolean shouldUseExtraSpace() {
		return false;
	}
}
