/*
 * Lets the user choose a validation action for each logic submit flow of a model element. Where no
 * action is set, the row shows the action the flow inherits. The constructor reads the element's
 * existing VRValidationLink children and works out each flow's inherited action by walking up its
 * parents. It builds one editable row per flow plus a snapshot copy, and sorts both by component
 * label. The table viewer edits the rows through its cell modifier and renders them through
 * TableLabelProvider. getResult compares the rows with the snapshot to decide whether to return
 * anything.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFComboBoxCellEditor;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.ValidationAction;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

public final class ValidationLinksDialog extends TrayDialog {
	
	/**
	 * Column property names, which the cell modifier matches by index; the empty fourth name marks
	 * the reset column, which createTable makes non-resizable.
	 */
	private static final String[] PROPERTY_NAMES = new String[]{
			"Component",
			"Flow",
			"Action",
			""
	};
	
	/**
	 * Widths in characters, converted to pixels per column; their sum (30+30+25+4 = 89) becomes
	 * the table's width hint.
	 */
	public static final int[] PROPERTY_COLUMN_WIDTH = new int[]{
			30,
			30,
			25,
			4
	};
	
	/**
	 * Returned by the combo's item provider when the edited element is null.
	 */
	private static final String[] EMPTY_NAMES = new String[0];

	private final TableLabelProvider TABLE_LABEL_PROVIDER = new TableLabelProvider();
	/**
	 * Orders rows case-insensitively by column 0 text, the label of the flow's parent element;
	 * Collections.sort is stable, so rows with the same label keep their submit-flow order.
	 */
	private final Comparator<ElementInfo> INFO_COMPARATOR = new Comparator<ElementInfo>() {

		@Override
		public int compare(ElementInfo o1,
				ElementInfo o2) {
			return TABLE_LABEL_PROVIDER.getColumnText(o1, 0).compareToIgnoreCase(TABLE_LABEL_PROVIDER.getColumnText(o2, 0));
		}
	};

	/**
	 * Editable rows shown by the viewer; the list itself is unmodifiable, but its rows change
	 * through setCurrentMode.
	 */
	private final List<ElementInfo> dialogInput;
	/**
	 * Snapshot taken before editing, compared element by element with dialogInput in getResult.
	 */
	private final List<ElementInfo> initialInput;
	/**
	 * True when a stored link points to an id that is not among the element's current submit
	 * flows; this forces getResult to return a map so the stale entries get rewritten.
	 */
	private final boolean invalidLinksFound;
	
	private final String fDescriptionDialog;
	
	private TableViewer viewer;

	public ValidationLinksDialog(final Shell parentShell, final DialogConfiguration config, final IMFElement element) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		fDescriptionDialog = new StringBuilder("Choose validation flows for '").append(WebMLElementLabelProvider.INSTANCE.getText(element)).append("':").toString();
		Set<INavigationFlow> submitFlows = WebModelHelper.getLogicSubmitFlows(element);
		Map<String, String> currentValues = Maps.newHashMap();
		// Maps each existing link's linkId to its raw action value; if a linkId occurs twice, the
		// later link wins.
		for (IMFElement validationLink : element.selectElements("VRValidationLink")) {
			currentValues.put(validationLink.valueOf("@linkId"), validationLink.valueOf("@action"));
		}
		Map<String, ValidationAction> linkActions = Maps.newHashMap();
		// Fallback action taken from each flow's own validate attribute: exactly "true" gives
		// VALIDATE, any other or missing value gives SKIP; used only when the inheritance walk
		// stops at an IPluginComponent.
		for (INavigationFlow flow : submitFlows) {
			linkActions.put(flow.valueOf("@id"), "true".equals(flow.valueOf("@validate")) ? ValidationAction.VALIDATE : ValidationAction.SKIP);
		}
		List<ElementInfo> dialogInputTemp = Lists.newArrayList();
		List<ElementInfo> initialInputTemp = Lists.newArrayList();
		for (INavigationFlow flow : submitFlows) {
			String linkId = flow.valueOf("@id");
			String currentValue = currentValues.get(linkId);
			// Flows with no stored link pass null here; a null result becomes UNDEFINED in the
			// ElementInfo constructor.
			ValidationAction currentAction = ValidationAction.getByValue(currentValue);
			ValidationAction inheritedAction = getInheritedAction(linkId, element, linkActions);
			ElementInfo linkInfo = new ElementInfo(flow, currentAction, inheritedAction, true);
			dialogInputTemp.add(linkInfo);
			initialInputTemp.add(linkInfo.createUnmodifiableCopy());
		}
		boolean tempInvalidLinksFound = false;
		// Stops at the first stored link whose target element is not one of the submit flows.
		for (Map.Entry<String, String> entry : currentValues.entrySet()) {
			IMFElement flow = element.getElementById(entry.getKey());
			if (!submitFlows.contains(flow)) {
				tempInvalidLinksFound = true;
				break;
			}
		}
		this.invalidLinksFound = tempInvalidLinksFound;
		// Both lists are sorted the same way, so the snapshot lines up with the editable rows.
		Collections.sort(dialogInputTemp, INFO_COMPARATOR);
		Collections.sort(initialInputTemp, INFO_COMPARATOR);
		this.dialogInput = Collections.unmodifiableList(dialogInputTemp);
		this.initialInput = Collections.unmodifiableList(initialInputTemp);
	}

	/**
	 * Walks up the model looking for an inherited link. An IVRule jumps to its grandparent, an
	 * ISubUnit to its parent, and an IViewComponents ends the walk with UNDEFINED. The first
	 * VRValidationLink with a matching linkId on the reached element wins. If none matches and
	 * that element is an IPluginComponent, the flow's validate-derived action is used; otherwise
	 * the walk recurses on the parent, where the same type checks apply again. Example: for an
	 * ISubUnit, the search starts at its parent.
	 */
	private static ValidationAction getInheritedAction(String linkId, IMFElement element, Map<String, ValidationAction> linkActions) {
		if (element instanceof IVRule) {
			element = element.getParentElement().getParentElement();
		} else if (element instanceof ISubUnit) {
			element = element.getParentElement();
		} else if (element instanceof IViewComponents) {
			return ValidationAction.UNDEFINED;
		}
		for (IMFElement validationLink : element.selectElements("VRValidationLink")) {
			if (validationLink.valueOf("@linkId").equals(linkId)) {
				return ValidationAction.getByValue(validationLink.valueOf("@action"));
			}
		}
		if (element instanceof IPluginComponent) {
			return linkActions.get(linkId);
		}
		return getInheritedAction(linkId, element.getParentElement(), linkActions);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Validation Flows");
		setHelpAvailable(true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite mainArea = (Composite) super.createDialogArea(parent);
		createTable(mainArea);
		// The help context id is the plugin prefix plus the simple class name,
		// "ValidationLinksDialog".
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.cyderex.ide.ui." + getClass().getSimpleName());
		return mainArea;
	}

	/**
	 * Two-column grid with no margins; the description label fills the width.
	 */
	protected void fillHeaderComposite(final Composite parent) {
		final GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		parent.setLayout( gl );

		final Label label = DialogUtils.createLabel( parent, fDescriptionDialog, SWT.NONE );
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		label.setLayoutData( gd );
	}

	/**
	 * Must run before the viewer is used: it creates the table, the four columns, the editors, the
	 * cell modifier and the providers, and it sets dialogInput as the input.
	 */
	private void createTable(final Composite parent) {
		final Composite selComponent= DialogUtils.createComposite( parent, SWT.NONE );

		final GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;

		selComponent.setLayout( layout);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(selComponent);
		final Composite comp = DialogUtils.createComposite(selComponent, SWT.NONE);
		GridData gd = new GridData( GridData.FILL_HORIZONTAL);
		comp.setLayoutData( gd );
		
		fillHeaderComposite(comp);

		final Table table = DialogUtils.createTable(selComponent,
			SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);

		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableColumn column = null; 

		int widthChars = 0;
		// Columns with an empty name keep their fixed width; widthChars adds up every column's
		// width for the table hint.
		for( int c = 0; c < PROPERTY_NAMES.length; c ++) {
			column = new TableColumn(table, SWT.LEFT, c);
			if( StringUtils.isEmpty( PROPERTY_NAMES[c])) column.setResizable( false);
			
			column.setText( PROPERTY_NAMES[c]);
			widthChars += PROPERTY_COLUMN_WIDTH[c];
			column.setWidth( convertWidthInCharsToPixels( PROPERTY_COLUMN_WIDTH[ c]));
		}

		gd = new GridData( GridData.FILL_BOTH); 
		gd.grabExcessHorizontalSpace = true;
		gd.widthHint = convertWidthInCharsToPixels( widthChars);
		// Tall enough for about 20 rows of text.
		gd.heightHint = convertHeightInCharsToPixels( 20);

		table.setLayoutData( gd);

		// create table viewer
		this.viewer = new TableViewer(table);
		
		final CellEditor[] editors = new CellEditor[PROPERTY_NAMES.length];
		
		// The first two columns get read-only editors, and canModify refuses them as well.
		editors[0] = new TextCellEditor(table,SWT.READ_ONLY);
		editors[1] = new TextCellEditor(table,SWT.READ_ONLY);
		
		// The combo index is treated as an index into ValidationAction.values(), both in getValue
		// and in modify, so LABELS must follow the same order.
		MFComboBoxCellEditor targetItemChooser = new MFComboBoxCellEditor(table, new String[0],SWT.READ_ONLY, true);
		targetItemChooser.setDynamicItemsProvider(new Function<Object, String[]>() {

			public String[] apply(Object input) {
				return input != null ? ValidationAction.LABELS : EMPTY_NAMES;
			}
		});
		editors[2] = targetItemChooser;
		
		// Reset column: any edit here clears the row's explicit action.
		editors[3] = new CheckboxCellEditor(table);
		
		viewer.setColumnProperties(PROPERTY_NAMES);
		viewer.setCellEditors(editors);
		
		viewer.setCellModifier(new ICellModifier() {
			
			// Action is always editable; the reset column only when the row has an explicit,
			// non-UNDEFINED action.
			public boolean canModify(Object element, String property) {
				if(!(element instanceof ElementInfo))
					return false;
				ElementInfo info = (ElementInfo) element;
				if(PROPERTY_NAMES[2].equals(property))
					return true;
				if(PROPERTY_NAMES[3].equals(property)) {
					if (ValidationAction.UNDEFINED != info.getCurrentMode()) {
						return true;
					} else {
						return false;
					}
				}
				return false;
			}
			
			// Gives the combo the index of the current action in values(), and the checkbox a
			// constant true; any other column gets "".
			public Object getValue(Object element, String property) {
				if(element instanceof ElementInfo) {
					ElementInfo info = (ElementInfo) element;
					if(ValidationLinksDialog.PROPERTY_NAMES[2].equals(property))
						return ArrayUtils.indexOf(ValidationAction.values(),info.getCurrentMode());
					if(ValidationLinksDialog.PROPERTY_NAMES[3].equals(property))
						return Boolean.valueOf(true);
				}
				return "";
			}
			
			// JFace hands over the TableItem, not the model row, so the ElementInfo is read from
			// its data.
			public void modify(Object element, String property, Object value) {
				TableItem tableItem = (TableItem) element;
				Object data = tableItem.getData();
				ElementInfo info = (ElementInfo) data;
				if(PROPERTY_NAMES[2].equals(property)) {
					Integer newIndex = (Integer) value;
					// A negative index means nothing was chosen, and the row is left as it is.
					if(newIndex.intValue() < 0)
						return;
					info.setCurrentMode(ValidationAction.values()[newIndex.intValue()]);
				} else if(PROPERTY_NAMES[3].equals(property)) {
					// The checkbox value is ignored: every edit resets the row to UNDEFINED, so
					// column 2 falls back to showing the inherited action.
					info.setCurrentMode(ValidationAction.UNDEFINED);
				} 
				// Refreshes the row so its text, grey colour and reset icon match the new action.
				viewer.refresh(data);
			}
		});

		// set label provider
		viewer.setLabelProvider(TABLE_LABEL_PROVIDER);
		viewer.setContentProvider(new ArrayContentProvider());
		
		
		viewer.setInput(dialogInput);
	}
	
	/**
	 * Returns null when no stale links exist and every row still equals its snapshot; List.equals
	 * compares by position, which relies on both lists being sorted alike. Otherwise the map holds
	 * only rows with an explicit action. Example: rows A=VALIDATE and B=UNDEFINED give {A:
	 * VALIDATE's attribute value}, so B's link is left out.
	 */
	public Map<String, String> getResult() {
		if (!invalidLinksFound && dialogInput.equals(initialInput)) {
			return null;
		} else {
			Map<String, String> resultMap = Maps.newHashMap();
			for (ElementInfo unitInfo : dialogInput) {
				if (unitInfo.currentAction != ValidationAction.UNDEFINED) {
					resultMap.put(unitInfo.fFlowId, unitInfo.currentAction.attributeValue);
				}
			}
			return resultMap;
		}
	}
	
	/**
	 * Holds no state; columns are addressed by the same indexes as PROPERTY_NAMES.
	 */
	private static final class TableLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {

		/**
		 * Column 2 shows the explicit action's label, or the inherited action's label when the row
		 * is UNDEFINED.
		 */
		public String getColumnText(Object element, int columnIndex) {
			ElementInfo info = (ElementInfo) element;
			switch (columnIndex) {
			case 0:
				if (info.fFlow == null) {
					return "<undefined>";
				} else {
					return WebMLElementLabelProvider.INSTANCE.getText(info.fFlow.getParentElement());
				}
			case 1:
				if (info.fFlow == null) {
					return info.fFlowId;
				} else {
					return WebMLElementLabelProvider.INSTANCE.getText(info.fFlow);
				}
			case 2:
				ValidationAction currentAction = info.getCurrentMode();
				if (currentAction == ValidationAction.UNDEFINED) {
					return info.inheritedAction.attributeLabel;
				}
				return currentAction.attributeLabel;

			case 3:

				return "";
			}
			return null;
		}

		/**
		 * The delete icon in column 3 appears only on rows that the reset column can clear,
		 * matching canModify.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			ElementInfo info = (ElementInfo) element;
			switch (columnIndex) {
			case 0:
				if (info.fFlow == null) {
					return null;
				} else {
					return WebMLElementLabelProvider.INSTANCE.getImage(info.fFlow.getParentElement());
				}
			case 1:
				return null;

			case 2:
				return null;

			case 3:
				ValidationAction currentAction = info.getCurrentMode();
				if (currentAction != ValidationAction.UNDEFINED) {
					return CommonImage.DELETE.get();
				} else {
					return null;
				}
			}
			return null;
		}

		/**
		 * Greys out column 2 when it is showing an inherited rather than an explicit action.
		 */
		public Color getForeground(Object element, int columnIndex) {
			ElementInfo info = (ElementInfo) element;
			switch (columnIndex) {
			case 2:
				ValidationAction currentAction = info.getCurrentMode();
				if (currentAction == ValidationAction.UNDEFINED) {
					return Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
				}
			}
			return null;
		}

		public Color getBackground(Object element, int columnIndex) {
			return null;
		}

	}

	/**
	 * One table row per submit flow. The current action changes during editing, while the
	 * inherited action stays fixed.
	 */
	private static final class ElementInfo {

		public final String fFlowId;
		public final INavigationFlow fFlow;
		public final boolean modifiable;
		private final ValidationAction inheritedAction;
		private ValidationAction currentAction; 
		
		public ElementInfo(INavigationFlow flow, ValidationAction currentAction, ValidationAction inheritedAction, boolean modifiable) {
			this.fFlow = flow;
			this.fFlowId = flow.valueOf("@id");
			this.modifiable = modifiable;
			this.inheritedAction = inheritedAction;
			// A null action becomes UNDEFINED, so the rest of the dialog can compare with != and
			// == without null checks.
			this.currentAction = currentAction == null ? ValidationAction.UNDEFINED : currentAction;
		}
	
		public void setCurrentMode(final ValidationAction currentMode) {
			this.currentAction = currentMode;
		}
		
		public ValidationAction getCurrentMode() {
			return currentAction;
		}
		
		/**
		 * Copies the id, flow and both actions with modifiable set to false; equals ignores that
		 * flag, so an unedited row still equals its copy.
		 */
		public ElementInfo createUnmodifiableCopy() {
			return new ElementInfo(this.fFlow, this.currentAction, this.inheritedAction, false);
		}
		
		@Override
		public String toString() {
			return new StringBuilder().append(ElementInfo.class.getSimpleName()).append("[").append(fFlowId).append("]=").append(currentAction).append("  {").append(inheritedAction).append("} modifiable=").append(modifiable).toString();
		}
		
		@Override
		public int hashCode() {
			// Uses the id alone, which stays consistent with equals because equal rows always
			// share an id.
			return fFlowId.hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof ElementInfo) {
				ElementInfo other = (ElementInfo) obj;
				if (!fFlowId.equals(other.fFlowId)) {
					return false;
				}
				if (inheritedAction != other.inheritedAction) {
					return false;
				}
				if (currentAction != other.currentAction) {
					return false;
				}
				return true;
			} else {
				return false;
			}
		}
		
	}
}
