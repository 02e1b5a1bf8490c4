/*
 * Shows a resizable dialog for editing one parameter flow: how source outputs bind to target
 * inputs, which outputs are re-emitted as passing parameters, and which variables receive source
 * values. Callers must call init exactly once before open. doInit reads the flow's existing
 * bindings against a copied input/output description and fills per-tab ParameterBinding lists,
 * counting any binding it cannot map. createDialogArea builds up to three tabs, and fillTables
 * renders rows from those lists. Editors, buttons and the default-binding checkbox change the
 * lists and set changed. On OK, computeResult turns the lists and the checked passing rows into
 * the ParameterBindingGroupInfo that getParameterBindingGroupInfo returns.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.mf.ui.views.properties.tabbed.VirtualToolTipFactory;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IActionEvent;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IVariableHolder;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.UpdateLinkCouplingCommand.ParameterBindingGroupInfo;
import com.cyderex.ide.ui.commands.UpdateLinkCouplingCommand.ParameterBindingGroupInfo.ParameterBindingInfo;
import com.cyderex.ide.ui.search.SearchPrecomputedQuery;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.CharSetUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

public class CouplingDialog extends TitleAreaDialog {
	
	/**
	 * Prefix for TableItem data keys. The column index is appended (key plus "0" or "1") to store
	 * a per-cell tooltip, which setVirtualToolTip reads back.
	 */
	private static final String TOOLTIP_ITEM = "$$TOOLTIP_ITEM$$"; 
	
	/**
	 * Data key under which a row stores an unmodifiable set of other flows that bind the same
	 * target name. Its presence drives the search icon and the "Search References" tooltip in the
	 * third column.
	 */
	private static final String MULTI_REFERENCES = "$_MULTI_REFERENCES_$";

	/**
	 * Name of the synthetic OutputParameter that stands for a null source. fixNullValue also
	 * recognises it when it is typed as a constant value.
	 */
	private final static String NULL_CONSTANT_NAME = "$$NULL$$";

	/**
	 * Label shown in the tables for the synthetic null output parameter.
	 */
	private final static String NULL_CONSTANT_LABEL = "NULL";

	/**
	 * One row of the Binding or Variables table. The source is an OutputParameter or
	 * ConstantParameter element. The target is an InputParameter element on the Binding tab and a
	 * variable id string on the Variables tab. id and name come from an existing model binding and
	 * are null for rows created here. The extended flag marks a second binding to an already bound
	 * target or a row added with the add button; the clear button removes these rows.
	 */
	private class ParameterBinding implements Comparable<ParameterBinding> {
		public final String id;
		public final String name;
		private org.dom4j.Element fSource;
		private Object fTarget;
		private boolean fIsExtended;

		/**
		 * Rows created by the dialog have no model id or name until the result is applied.
		 */
		public ParameterBinding() {
			this(null, null);
		}

		public ParameterBinding(String id, String name) {
			this.id = id;
			this.name = name;
			setSource(null);
			setTarget(null);
			setIsExtended(false);
		}

		public void setSource(org.dom4j.Element source) {
			fSource = source;
		}

		public void setTarget(Object target) {
			fTarget = target;
		}

		public org.dom4j.Element getSource() {
			return fSource;
		}

		public Object getTarget() {
			return fTarget;
		}

		public void setIsExtended(boolean isExtended) {
			fIsExtended = isExtended;
		}

		public boolean isExtended() {
			return fIsExtended;
		}

		/**
		 * Sorts by the numeric order attribute only when both targets are elements with a
		 * parseable order; for example, orders 2 and 5 give -3. If either order is missing,
		 * unparseable or equal, it compares display names ignoring case. An element uses its
		 * label; a variable id uses the resolved variable's name, or the raw id if it does not
		 * resolve. Rows without a target compare as empty names.
		 */
		public int compareTo(ParameterBinding o) {
			Integer order1 = null;
			Integer order2 = null;
			String n1 = "";
			if (fTarget instanceof org.dom4j.Element) {
				n1 = ((org.dom4j.Element) fTarget).attributeValue("label", "");
				String order1String = ((org.dom4j.Element) fTarget).attributeValue("order", "");
				if (!order1String.equals("")) {
					try {
						order1 = new Integer(Integer.parseInt(order1String));
					} catch (NumberFormatException e) {
						// ignore
					}
				}
			} else if (fTarget instanceof String) {
				String varId = (String) fTarget;
				n1 = varId;
				if (!varId.equals("")) {
					// Reads the enclosing dialog's flow, so rows can only be sorted after doInit
					// has assigned it.
					IMFElement var = flow.getElementById(varId);
					n1 = var instanceof IVariable ? var.valueOf("@name") : n1;
				}
			}

			String n2 = "";
			if (o.fTarget instanceof org.dom4j.Element) {
				n2 = ((org.dom4j.Element) o.fTarget).attributeValue("label", "");
				String order2String = ((org.dom4j.Element) o.fTarget).attributeValue("order", "");
				if (!order2String.equals("")) {
					try {
						order2 = new Integer(Integer.parseInt(order2String));
					} catch (NumberFormatException e) {
						// ignore
					}
				}
			} else if (o.fTarget instanceof String) {
				String varId = (String) o.fTarget;
				n2 = varId;
				if (!varId.equals("")) {
					IMFElement var = flow.getElementById(varId);
					n2 = var instanceof IVariable ? var.valueOf("@name") : n2;
				}
			}

			if ((order1 != null) && (order2 != null)) {
				int orderResult = order1.intValue() - order2.intValue();
				if (orderResult != 0) {
					return orderResult;
				}
			}

			// The name comparison is the fallback, so elements with equal orders are sorted
			// alphabetically by label.
			return n1.compareToIgnoreCase(n2);
		}

		/**
		 * The copy shares the same source and target objects, and only the wrapper is new.
		 * Changing which source a copied row points to therefore leaves the original row
		 * untouched.
		 */
		protected Object clone() throws CloneNotSupportedException {
			ParameterBinding pc = new ParameterBinding(id, name);
			pc.setSource(getSource());
			pc.setTarget(getTarget());
			pc.setIsExtended(isExtended());
			return pc;
		}

		/**
		 * Debug text: the id, the name, an Extended marker, then the source and target as XML when
		 * they are elements.
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer("ParameterBinding "
					+ "id='" + id + "' name='" + name + "' "
					+ (fIsExtended ? "Extended" : "") + "\n");
			sb.append("  Source=" + (fSource instanceof org.dom4j.Element ? fSource.asXML() : fSource) + "\n");
			sb.append("  Target=" + (fTarget instanceof org.dom4j.Element ? ((org.dom4j.Element) fTarget).asXML() : fTarget));
			return sb.toString();
		}
		
		/**
		 * name is the key looked up in secondaryCoupling2, label is the text of the target column,
		 * and tooltip is the target's Description text. If an element target's refId resolves to
		 * an association role, both cardinalities are prefixed; for example, maxCard 1 and inverse
		 * N give "[1:N] label". A variable target yields its id as name and its variable name as
		 * label, empty when unresolved. A null target yields three empty strings.
		 */
		public NameAndLabel computeNameAndLabel() {
			String name = "";
			String label = "";
			String tooltip = ""; 
			if (fTarget instanceof org.dom4j.Element) {
				org.dom4j.Element targetElement = (org.dom4j.Element) fTarget;
				name = targetElement.attributeValue("name");
				label = targetElement.attributeValue("label");
				tooltip = targetElement.valueOf("string(Description)");
				IMFElement ref = flow.getElementById(targetElement.attributeValue("refId"));
				if (ref instanceof IAssociationRole) {
					IAssociationRole role = (IAssociationRole) ref;
					label = "[" + role.valueOf("@maxCard") + ":" + role.getInverseRole().valueOf("@maxCard") + "] "
							+ label;
				}
			} else if (fTarget instanceof String) {
				name = (String) fTarget;
				if (!name.equals("")) {
					IMFElement var = flow.getElementById(name);
					label = var instanceof IVariable ? var.valueOf("@name") : "";
				}
			}
			return new NameAndLabel(name, label, tooltip);
		}
	};
	
	
	/**
	 * Fixed image-name lookup that getImageByName checks first. It is static, so all dialog
	 * instances share it.
	 */
	private static final Map<String, Image> IMAGES = new HashMap<String, Image>();
	static {
		IMAGES.put("xml", WebMLImages.DOM_TYPE.get());
		IMAGES.put("json", WebMLImages.JSON_TYPE.get());
		IMAGES.put("errorMessage", MFImages.get(MFImages.Key.ERROR_OBJ));
		IMAGES.put("exception", MFImages.get(MFImages.Key.ERROR_OBJ));
		IMAGES.put("error", MFImages.get(MFImages.Key.ERROR_OBJ));
	}	
	
	/**
	 * Holds the widgets and row lists of one table-style tab. The two anonymous instances differ
	 * only in tooltips and in which availability flag they report. The widget fields stay null
	 * until createCouplingPage runs, which happens only for available tabs.
	 */
	private static abstract class TabInfo {
		
		/**
		 * The blank third header is the narrow column for the search-references icon. It is
		 * created only when enableSearchRefColumn is set.
		 */
		private final String[] COUPLING_TABLE_HEADERS = 
			new String[] {"Source", "Target", " "};

		public Table tableInfo;

		public TableEditor editorInfo;

		public Button addButton;

		public Button clearButton;
		
		private Button guessButton;

		/**
		 * Rows shown and edited while default binding is off.
		 */
		public List<ParameterBinding> couplingList = new ArrayList<ParameterBinding>();

		/**
		 * Type-guessed rows shown while default binding is on. doInit fills this list only for the
		 * Binding tab.
		 */
		public List<ParameterBinding> defaultCoupling = new ArrayList<ParameterBinding>();
		
		public abstract String getAddButtonToolTip();
		
		public abstract String getClearButtonToolTip();
		
		public abstract boolean enableGuessButton();
		
		/**
		 * Labels of targets whose source cell was non-empty on the first fill. searchRefs uses
		 * them when the user discards changes.
		 */
		private final List<String> initialTargetCoupledNames = Lists.newArrayList();

		/**
		 * Splits the table width minus 10 px evenly and gives the remainder to the last column.
		 * For example, 310 px gives 300 usable, so three columns get 100, 100 and 100; 311 px
		 * gives 100, 100 and 101. It returns null if the table is not yet sized, if any share is
		 * zero or less, or on any throwable, so setColumnWidths changes nothing.
		 */
		public final int[] getBestColumnWidths() {
			try {
				int width = tableInfo.getSize().x -10;
				if (width <= 0) {
					return null;
				}
				TableColumn[] columns = tableInfo.getColumns();
				int cCount = columns.length;
				int w = width/cCount;
				if (w <= 0) {
					return null;
				}
				int wp = 0;
				int[] res = new int[cCount];
				for (int i = 0; i < cCount; i++) {
					int value = 0;
					if (i == (cCount -1)) {
						value = width - wp;
					} else {
						value = w;
						wp += w; 
					}
					if (value <= 0) {
						return null;
					}
					res[i] = value;
				}
				return res;
			} catch (Throwable e) {
				return null;
			}
		}
		
		/**
		 * A null array, or one whose length differs from the column count, is ignored.
		 */
		public final void setColumnWidths(int[] input) {
			if (input == null) {
				return;
			}
			TableColumn[] columns = tableInfo.getColumns();
			int cCount = columns.length;
			if (input.length != cCount) {
				return;
			}
			for (int i = 0; i < cCount; i++) {
				columns[i].setWidth(input[i]);
			}
		}

		public abstract boolean isAvailable();
		
		/**
		 * Null or empty labels are not recorded.
		 */
		public void addInitialCoupled(String label) {
			if (Strings.isNullOrEmpty(label)) {
				return;
			}
			initialTargetCoupledNames.add(label);
		}
	};
	
	/**
	 * Binding tab. It is available only when the target is neither a generic page nor an area.
	 */
	private TabInfo paramCouplingTabInfo = new TabInfo() {

		public String getAddButtonToolTip() {
			return "Add Input Parameter";
		}
		
		public String getClearButtonToolTip() {
			return "Clear All Bindings";
		}
		
		public boolean enableGuessButton() {
			return true;
		}
		
		public boolean isAvailable() {
			return enableCoupling;
		}
		
	};
	
	/**
	 * Variables tab. It is available when the target or one of its ancestors is a variable holder.
	 */
	private TabInfo varCouplingTabInfo = new TabInfo() {
		
		public String getAddButtonToolTip() {
			return "Add Variable Binding";
		}
		
		public String getClearButtonToolTip() {
			return "Clear All Varible Bindings";
		}
		
		public boolean enableGuessButton() {
			return true;
		}
		
		public boolean isAvailable() {
			return enableVariables;
		}
		
	};

	/**
	 * $n is replaced with a raw parameter name by plain string replacement before selecting from
	 * the copied input/output element.
	 */
	private static final String INPUT_BY_NAME_XPATH = "InputParameters/InputParameter[@name='$n']";

	private static final String OUTPUT_BY_NAME_XPATH = "OutputParameters/OutputParameter[@name='$n']";

	/**
	 * Indexed 0 for Binding, 1 for Passing and 2 for Variables. Each is stored as its TabItem's
	 * data and shown as the dialog message, followed by invalidMessage.
	 */
	private static final String[] DESCRIPTIONS = new String[] {
			"Edit parameters binding between source and target elements.",
			"Select the output parameters to re-emit as-is by the target element",
			"Edit parameters binding between source element and a variable" };

	private static final String PASSING_KEYWORD_TABLE_HEADER = "Parameter";

	/**
	 * Checkbox rows are built from outputParameters with the null parameter skipped. Because the
	 * comparator sorts that parameter last, row i still matches outputParameters[i] in
	 * computeResult.
	 */
	private Table passingTable;

	private IParameterFlow flow;
	
	private ComponentsProjectType componentsProjectType;

	private String sourceTag;

	private String targetTag;

	/**
	 * Variables visible at the target, sorted by name ignoring case.
	 */
	private List<IVariable> variables;

	private String sourceName;

	private String targetName;

	/**
	 * Read from the acceptNull attribute of InputParameters. It enables the synthetic null source
	 * and its special image.
	 */
	private boolean acceptNull;

	/**
	 * Counts model bindings doInit could not map. Any nonzero count sets changed, so that OK
	 * rewrites the bindings.
	 */
	private int invalidCouplings = 0;

	private String invalidMessage = "";

	/**
	 * Visible outputs of the source, plus synthetic passing outputs and the optional null output.
	 * These are the choices in the source column.
	 */
	private List<org.dom4j.Element> outputParameters = new ArrayList<org.dom4j.Element>();

	private List<org.dom4j.Element> inputParameters = new ArrayList<org.dom4j.Element>();

	/**
	 * Maps an output parameter name to its existing passing binding. The keys decide which passing
	 * rows start checked, and the values supply the id kept on OK.
	 */
	private Map<String, IParameterBinding> passingParameters = new HashMap<String, IParameterBinding>();

	/**
	 * Maps a target input name to other flows into the same target that bind it, or that default
	 * binding would bind. It drives the blue text and the search icon.
	 */
	private Multimap<String, IParameterFlow> secondaryCoupling2 = HashMultimap.create();

	/**
	 * mouseDown refuses to edit the target cell of any row whose table index is below this value.
	 */
	private int baseSize; // The original number of input parameters

	/**
	 * While false, OK produces a null result, so nothing is written.
	 */
	private boolean changed = false;

	private ParameterBindingGroupInfo fParameterBindingGroupInfo = null;

	/**
	 * Mirrors the checkbox. While true, the Binding table shows defaultCoupling, editors are
	 * refused, and the result holds only the flag.
	 */
	private boolean automaticCoupling;

	/**
	 * Boxed flags set in doInit. They are unboxed when read, so doInit must have run first.
	 */
	private Boolean enableCoupling;

	private Boolean enablePassing;

	private Boolean enableVariables;

	private Button automaticCheck;

	private Button clearPassingButton;

	/**
	 * Set in a finally block, so even a failed init blocks a second init and lets open proceed.
	 */
	private boolean initialized = false;

	private TabFolder tabFolder;

	public CouplingDialog(Shell parentShell) {
		super(parentShell);
		// Adds SWT.RESIZE so the saved bounds below can be restored at any size.
		int style = getShellStyle() | SWT.RESIZE;
		setShellStyle(style);
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		// Dialog size and position are persisted under a key built from the simple class name.
		return WRUIPlugin.getDefault().retrieveDialogSettings("DialogBounds_" + getClass().getSimpleName());
	}

	/**
	 * One-shot setup that must precede open. Exceptions from doInit propagate to the caller, but
	 * the dialog still counts as initialized.
	 */
	public void init(IParameterFlow inputFlow) throws Throwable {
		if (initialized) {
			throw new RuntimeException("Binding Dialog already initialized.");
		}
		try {
			doInit(inputFlow);
		} finally {
			initialized = true;
		}
	}

	@Override
	public int open() {
		if (!initialized) {
			throw new RuntimeException("Binding Dialog is not initialized.");
		}
		MFEditorHelper.workaroundBug8205(this);
		return super.open();
	}

	/**
	 * Builds all model-side state before any widget exists: names and tags, sorted variables, the
	 * tab flags, the copied parameters, the existing rows, empty rows for unbound targets,
	 * references from other flows, the default rows and the invalid-binding message. Any exception
	 * aborts it partway.
	 */
	private void doInit(IParameterFlow inputFlow) throws Throwable {
		invalidCouplings = 0;
		// The IFlow
		flow = inputFlow;
		
		IMFRootElement rootElement = flow.getRootElement();
		IFile modelFile = MFPlugin.getDefault().getFile(rootElement);
		// Throws NullPointerException if the project has no supported components type, which
		// aborts init.
		componentsProjectType = Preconditions.checkNotNull(
				ComponentsProjectType.getSupportedType(modelFile.getProject()));

		// Source and target of the link:
		IMFElement sourceElement = flow.getSourceElement();
		IMFElement targetElement = flow.getTargetElement();
		sourceName = computeParameterHolderName(sourceElement);
		targetName = computeParameterHolderName(flow.getTargetElement());
		// The qualified tags select the heuristics in normalize and getGuessMatchingParameter.
		sourceTag = sourceElement.getQualifiedName();
		targetTag = targetElement.getQualifiedName();
		// Only plugin-component targets get the predicted references from other flows that use
		// default binding.
		boolean targetIsUnit = targetElement instanceof IPluginComponent;

		// Variables available at some point in the webapp
		variables = new ArrayList<IVariable>(WebModelHelper.getAvailableVariables(
				targetElement, true));
		// Sorted by name ignoring case. This order feeds the Variables combo and the empty
		// variable rows.
		Collections.sort(variables, new Comparator<IVariable>() {

			public int compare(IVariable o1, IVariable o2) {
				String name1 = o1.valueOf("@name");
				String name2 = o2.valueOf("@name");
				return name1.compareToIgnoreCase(name2);
			}
		});

		// Only the exact string "true" turns default binding on.
		automaticCoupling = "true".equals(flow.valueOf("@automaticCoupling"));

		// Enable tabs?
		enableCoupling = isCouplingTabAvailable(inputFlow);
		enablePassing = isPassingTabAvailable(inputFlow, componentsProjectType);
		enableVariables = isVariablesTabAvailable(targetElement);

		// A copy of all the parameters of a Unit:
		String projectDir = modelFile.getLocation().toFile().getParentFile().getAbsolutePath();
		// Works on a copy, so the added containers and synthetic parameters do not alter the
		// element LinkHelper returned.
		org.dom4j.Element inputOutput = 
				LinkHelper.getFlowInputOutput(flow, projectDir).createCopy();
		// Parameters marked hideCoupling="true" are left out of every table and combo.
		inputParameters.addAll(inputOutput.selectNodes(
				"InputParameters/InputParameter[string(@hideCoupling) != 'true']"));
		outputParameters.addAll(inputOutput.selectNodes(
				"OutputParameters/OutputParameter[string(@hideCoupling) != 'true']"));
		// Taken before anything else could grow the list.
		baseSize = inputParameters.size();

		// AcceptNull
		org.dom4j.Element inParamsElement = (org.dom4j.Element) inputOutput
				.selectSingleNode("InputParameters");
		// InputParameters is created when missing, so acceptNull then reads as false.
		if (inParamsElement == null) {
			inParamsElement = DocumentHelper.createElement("InputParameters");
			inputOutput.add(inParamsElement);
		}
		acceptNull = "true".equals(inParamsElement.attributeValue("acceptNull"));

		// Look if the source of the flow has incoming flows with passing=true parameters
		org.dom4j.Element outParamsElement = (org.dom4j.Element) 
				inputOutput.selectSingleNode("OutputParameters");
		// OutputParameters is created when missing, so the synthetic passing and null outputs have
		// a parent and OUTPUT_BY_NAME_XPATH can find them.
		if (outParamsElement == null) {
			outParamsElement = DocumentHelper.createElement("OutputParameters");
			inputOutput.add(outParamsElement);
		}
		
		// For a boundary element, passing bindings are gathered from flows entering its container
		// rather than the element itself.
		IMFElement sourceForPassing = sourceElement;
		if (sourceElement instanceof IBoundaryElement) {
			sourceForPassing = ((IBoundaryElement)sourceElement).getParentBoundaryElementsContainer();
		}
		// Each passing binding on an incoming flow becomes a synthetic output named after the
		// binding id and marked fromPassing. It can then be chosen as a source or passed on again,
		// and computeResult copies the fromPassing mark.
		for (IParameterFlow secondaryFlow: Flows.getIncomingFlowsDeeply(sourceForPassing)) {
			for (IParameterBinding lp: secondaryFlow.getParameterBindingList()) {
				if ("true".equals(lp.valueOf("@passing"))) {
					String id = lp.valueOf("@id");
					org.dom4j.Element parameter = DocumentHelper
							.createElement("OutputParameter");
					parameter.addAttribute("name", id);
					parameter.addAttribute("label", WebMLElementLabelProvider.INSTANCE.getText(lp));
					parameter.addAttribute("fromPassing", "true");
					outParamsElement.add(parameter);
					outputParameters.add(parameter);
				}
			}
		}
		
		// Add a possible NULL output parameter
		if (acceptNull) {
			org.dom4j.Element nullParameter = createNullOutputParameter();
			outParamsElement.add(nullParameter);
			outputParameters.add(nullParameter);
		}

		// The couplings.
		List<ParameterBinding> couplingList = paramCouplingTabInfo.couplingList;
		List<ParameterBinding> defaultCoupling = paramCouplingTabInfo.defaultCoupling;
		List<ParameterBinding> varCouplingList = varCouplingTabInfo.couplingList;
		List<ParameterBinding> extCoupling = new ArrayList<ParameterBinding>();
		List<ParameterBinding> extVarCoupling = new ArrayList<ParameterBinding>();
		// Input names and variable ids bound so far. A later binding to the same target is marked
		// extended and collected separately, so it can be appended after sorting.
		Set<String> targets = new HashSet<String>();
		Set<String> targetVars = new HashSet<String>();
		for (IParameterBinding lp : flow.getParameterBindingList()) {
			// A binding without a name forces changed, so OK rewrites it.
			if (Strings.isNullOrEmpty(lp.valueOf("@name"))) {
				// Search for unnamed parameters
				changed = true;
			}

			// parameter raw values
			String sourceParameter = lp.valueOf("@sourceParameterBinding");
			String sourceValue = lp.valueOf("@sourceValue");
			String source = "";
			String target = lp.valueOf("@target");
			String targetVarId = lp.valueOf("@targetVariable");
			// A binding is constant when blank="true" or when it has a non-blank sourceValue.
			boolean constant = "true".equals(lp.valueOf("@blank"))
					|| !StringUtils.isBlank(sourceValue);
			boolean passing = "true".equals(lp.valueOf("@passing"));

			// parameter source
			if (!StringUtils.isBlank(sourceParameter)) {
				source = sourceParameter;
			} else if (constant) {
				source = sourceValue;
			} else {
				source = lp.valueOf("@source");
			}

			// A passing binding is kept only if its source names an output in the copy. When the
			// Passing tab is disabled, such a binding counts as invalid instead.
			if (passing) {
				org.dom4j.Element outParam = (org.dom4j.Element) inputOutput
						.selectSingleNode(StringUtils.replace(OUTPUT_BY_NAME_XPATH, "$n", source));
				if (outParam != null && passing) {
					if (enablePassing) {
						passingParameters.put(outParam.attributeValue("name"), lp);
					} else {
						invalidCouplings++;
					}
				}
			} else {
				org.dom4j.Element targetParam = (org.dom4j.Element) inputOutput
						.selectSingleNode(StringUtils.replace(INPUT_BY_NAME_XPATH, "$n", target));
				// A non-passing binding needs either a matching input or a target variable id;
				// otherwise it counts as invalid and gets no row.
				if ((targetParam != null) || !targetVarId.equals("")) {
					ParameterBinding pc = new ParameterBinding(lp.valueOf("@id"), lp.valueOf("@name"));
					if (constant) {
						// Constants become detached ConstantParameter elements. When acceptNull is
						// set, fixNullValue turns the null constant name into the synthetic null
						// output.
						pc.setSource(DocumentHelper.createElement("ConstantParameter").addAttribute(
								"value", source));
						fixNullValue(pc, null, 0);
					} else {
						// An output source is resolved by name. If it is missing, the binding
						// counts as invalid, but its row stays with an empty source.
						pc.setSource((org.dom4j.Element) inputOutput
								.selectSingleNode(StringUtils.replace(OUTPUT_BY_NAME_XPATH, "$n",
										source)));
						if (pc.getSource() == null) {
							invalidCouplings++;
						}
					}
					if (!targetVarId.equals("")) {
						// The variable must be among those available at the target. Otherwise the
						// row is dropped and counted as invalid.
						if (variables.contains(rootElement.getElementById(targetVarId))) {
							pc.setTarget(targetVarId);
							if (targetVars.contains(targetVarId)) {
								extVarCoupling.add(pc);
								pc.setIsExtended(true);
							} else {
								varCouplingList.add(pc);
							}
							targetVars.add(targetVarId);
						} else {
							invalidCouplings++;
						}
					} else {
						// The target is the input element found in the copy, so edits refer to the
						// same objects the combo offers.
						pc.setTarget(targetParam);
						if (targets.contains(target)) {
							extCoupling.add(pc);
							pc.setIsExtended(true);
						} else {
							couplingList.add(pc);
						}
						targets.add(target);
					}
				} else {
					invalidCouplings++;
				}
			}
		}

		// Add Couplings to match Input Parameters (that do not have a
		// coupling yet):
		for (Iterator<org.dom4j.Element> iter = inputParameters.iterator(); iter.hasNext();) {
			org.dom4j.Element input = iter.next();
			if (!targets.contains(input.attributeValue("name"))) {
				ParameterBinding pc = new ParameterBinding();
				pc.setTarget(input);
				couplingList.add(pc);
			}
		}

		// Likewise, each available variable without a binding gets an empty row keyed by its id.
		for (IVariable var : variables) {
			String varId = var.valueOf("@id");
			if (!targetVars.contains(varId)) {
				ParameterBinding pc = new ParameterBinding();
				pc.setTarget(varId);
				varCouplingList.add(pc);
			}
		}

		// Sort input parameters:
		Collections.sort(inputParameters, IO_PARAMETER_COMPARATOR);

		// sort the list:
		Collections.sort(couplingList);
		Collections.sort(extCoupling);
		couplingList.addAll(extCoupling);

		Collections.sort(varCouplingList);
		Collections.sort(extVarCoupling);
		varCouplingList.addAll(extVarCoupling);

		// look at other incoming flows to the target of this flow
		// in order to get potential matches for the input parameters of the
		// target. This table will be used to create a separate panel with
		// a clickable link to this flow:
		List<org.dom4j.Element> tempInputParameters = new ArrayList<org.dom4j.Element>(inputParameters);
		// Other flows entering the same target are recorded against each input name they bind
		// non-passingly.
		for (IParameterFlow flow2 : Flows.getIncomingFlowsPhysically(targetElement)) {
			if (flow2 == flow) {
				// skip this flow
				continue;
			}
			List<IParameterBinding> parameterBinding2 = flow2.getParameterBindingList();
			for (IParameterBinding lp : parameterBinding2) {
				if (!"true".equals(lp.valueOf("@passing"))) {
					secondaryCoupling2.put(lp.valueOf("@target"), flow2);
				}
			}
			// For a flow with no explicit bindings into a plugin component that uses default
			// binding, the code predicts which inputs it would bind by type. For example, an input
			// of type "int|long" matches an output of type "long". Inputs without a type are
			// skipped.
			if (parameterBinding2.isEmpty() && targetIsUnit && !tempInputParameters.isEmpty()) {
				// Add a table item with a link to this and guess a possible coupling:
				if ("true".equals(flow2.valueOf("@automaticCoupling"))) {
					org.dom4j.Element inputOutput2 = LinkHelper.getFlowInputOutput(flow2, projectDir);
					List<org.dom4j.Element> secondaryOutputs = 
							inputOutput2.selectNodes("OutputParameters/OutputParameter[string(@hideCoupling) != 'true']");
					for (Iterator<org.dom4j.Element> p = tempInputParameters.iterator(); p.hasNext();) {
						org.dom4j.Element inputParam = p.next();
						String inputType = inputParam.attributeValue("type", "");
						if (inputType.equals("")) {
							continue;
						}
						for (org.dom4j.Element outputParam : secondaryOutputs) {
							String outputType = outputParam.attributeValue("type", "");
							if (areMatchingTypes(inputType, outputType)) {
								secondaryCoupling2.put(inputParam.valueOf("@name"), flow2);
								break;
							}
						}
					}
				}
			}
		}
		
		// One default row per input, bound to the first output whose type matches. Outputs are
		// still in collection order here, because they are sorted only afterwards. Inputs with no
		// type stay unbound.
		NEXT_PARAM: for (org.dom4j.Element inputParam : inputParameters) {
			String inputType = inputParam.attributeValue("type", "");
			ParameterBinding pc = new ParameterBinding();
			pc.setTarget(inputParam);
			defaultCoupling.add(pc);
			if (inputType.equals("")) {
				continue;
			}
			for (org.dom4j.Element outputParam : outputParameters) {
				String outputType = outputParam.attributeValue("type", "");
				if (areMatchingTypes(inputType, outputType)) {
					pc.setSource(outputParam);
					continue NEXT_PARAM;
				}
			}
		}
		
		Collections.sort(defaultCoupling);
		// With default binding on, the editable list is replaced by copies of the defaults.
		// Unchecking the box therefore starts editing from the guessed rows.
		if (automaticCoupling) {
			couplingList.clear();
			for (ParameterBinding pc : defaultCoupling) {
				couplingList.add((ParameterBinding) pc.clone());
			}
		}

		// Sort output parameters:
		Collections.sort(outputParameters, IO_PARAMETER_COMPARATOR);

		// display whether invalid configuration has been detected:
		if (invalidCouplings > 0) {
			invalidMessage = String.format(
					"%n%d invalid binding%s found: press OK to fix %s.", invalidCouplings,
					(invalidCouplings > 1 ? "s" : ""), (invalidCouplings > 1 ? "them" : "it"));
			changed = true;
		}

	}
	
	/**
	 * A boundary element shows its container's label. Action events and ports add " - " and their
	 * own label.
	 */
	private static String computeParameterHolderName(IMFElement element) {
		if (element instanceof IBoundaryElement) {
			IBoundaryElementsContainer container = ((IBoundaryElement)element).getParentBoundaryElementsContainer();
			if (!(element instanceof IActionEvent) && !(element instanceof IPort)) {
				return WebMLElementLabelProvider.INSTANCE.getText(container);
			} else {
				return WebMLElementLabelProvider.INSTANCE.getText(container) + " - " +
				WebMLElementLabelProvider.INSTANCE.getText(element);
			}
		} else {
			return WebMLElementLabelProvider.INSTANCE.getText(element);
		}
	}

	/**
	 * Passing is unavailable for page or area targets, and for plugin components whose component
	 * type forbids passing bindings.
	 */
	private static boolean isPassingTabAvailable(IParameterFlow flow, ComponentsProjectType componentsProjectType) {
		IMFElement targetElement = flow.getTargetElement();
		if ((targetElement instanceof IGenericPage) || (targetElement instanceof IArea)) {
			return false;
		}
		else if (targetElement instanceof IPluginComponent) {
			ITopPluginType type = UnitHelper.getTopPluginType(targetElement, componentsProjectType);
			if ((type instanceof IComponentType) && ((IComponentType)type).forbidPassingBindings()) {
				return false;
			}
		}
		return true;
	}

	private static boolean isCouplingTabAvailable(IParameterFlow flow) {
		IMFElement targetElement = flow.getTargetElement();
		if ((targetElement instanceof IGenericPage) || (targetElement instanceof IArea)) {
			return false;
		}
		return true;
	}

	/**
	 * Walks up the parents until it reaches a variable holder (true), or null or the web model
	 * (false).
	 */
	private static boolean isVariablesTabAvailable(IMFElement element) {
		if (element instanceof IVariableHolder) {
			return true;
		}
		else if (element == null || element instanceof IWebModel) {
			return false;
		}
		else {
			return isVariablesTabAvailable(element.getParentElement());
		}
	}

	/**
	 * Returns a fresh, detached element on every call.
	 */
	private static org.dom4j.Element createNullOutputParameter() {
		org.dom4j.Element nullParameter = DocumentHelper.createElement("OutputParameter");
		nullParameter.addAttribute("name", NULL_CONSTANT_NAME);
		nullParameter.addAttribute("label", NULL_CONSTANT_LABEL);
		return nullParameter;
	}

	/**
	 * @see org.eclipse.jface.dialogs.TitleAreaDialog#create()
	 */
	public void create() {
		// The message is set after super.create, once the title area exists. It becomes a warning
		// when invalid bindings were found.
		super.create();

		// Dialog message:
		setMessage(DESCRIPTIONS[0] + invalidMessage,
				("".equals(invalidMessage) ? IMessageProvider.NONE : IMessageProvider.WARNING));

		// Dialog Title:
		getShell().setText("Parameters Binding");
		// Column widths are set here, after the shell is built, because getBestColumnWidths needs
		// a sized table.
		if (varCouplingTabInfo.isAvailable()) {
			varCouplingTabInfo.setColumnWidths(varCouplingTabInfo.getBestColumnWidths());
		}
	}

	protected void okPressed() {
		// The result is computed before the dialog closes and disposes the tables it reads.
		computeResult();
		super.okPressed();
	}

	/**
	 * @see Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		// Available output values for source:
		List<ComboValueInfo> outputValues = new ArrayList<ComboValueInfo>();
		// Combo entries carry either an element or, for variables, an id string. The id string
		// becomes the row target, and the variable name serves as both label and tooltip.
		List<ComboValueInfo> inputValues = new ArrayList<ComboValueInfo>();
		List<ComboValueInfo> inputVarValues = new ArrayList<ComboValueInfo>();
		for (int i = 0; i < outputParameters.size(); i++) {
			outputValues.add(new ComboValueInfo(outputParameters.get(i), outputParameters.get(i)
					.attributeValue("label"), outputParameters.get(i).valueOf("string(Description)")));
		}
		for (int i = 0; i < inputParameters.size(); i++) {
			inputValues.add(new ComboValueInfo(inputParameters.get(i), inputParameters.get(i)
					.attributeValue("label"), inputParameters.get(i).valueOf("string(Description)")));
		}
		for (int i = 0; (variables != null) && (i < variables.size()); i++) {
			inputVarValues.add(new ComboValueInfo(variables.get(i).valueOf("@id"),
					variables.get(i).valueOf("@name"), variables.get(i).valueOf("@name")));
		}

		Composite area = (Composite) super.createDialogArea(parent);

		Composite checkboxComp = new Composite(area, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 10;

		checkboxComp.setLayout(layout);
		// Its state is set from automaticCoupling further down, after the listeners are attached.
		automaticCheck = new Button(checkboxComp, SWT.CHECK | SWT.FLAT | Window.getDefaultOrientation());
		automaticCheck.setText("Enable Default Binding");
		GridData gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.grabExcessHorizontalSpace = true;
		automaticCheck.setLayoutData(gridData);

		// Create tabs:
		tabFolder = new TabFolder(area, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Both hints are derived from character height, giving roughly 40 by 25 rows.
		gd.widthHint = convertHeightInCharsToPixels(40);
		gd.heightHint = convertHeightInCharsToPixels(25);
		tabFolder.setLayoutData(gd);
		// Tabs are added as Binding, Passing, Variables, but only when available. Index 0 is
		// therefore the first available tab, not necessarily Binding.
		if (paramCouplingTabInfo.isAvailable()) {
			// Create tab Coupling:
			TabItem couplingItem = new TabItem(tabFolder, SWT.NONE);
			couplingItem.setText("Binding");
			couplingItem.setData(DESCRIPTIONS[0]);
			couplingItem.setControl(createCouplingPage(tabFolder, paramCouplingTabInfo, outputValues,
					inputValues, sourceName, targetName, true, true));
		}

		if (enablePassing) {
			// Create tab Passing:
			TabItem passingItem = new TabItem(tabFolder, SWT.NONE);
			passingItem.setText("Passing");
			passingItem.setData(DESCRIPTIONS[1]);
			passingItem.setControl(createPassingPage(tabFolder));
		}
		if (varCouplingTabInfo.isAvailable()) {
			TabItem varItem = new TabItem(tabFolder, SWT.NONE);
			varItem.setText("Variables");
			varItem.setData(DESCRIPTIONS[2]);
			varItem.setControl(createCouplingPage(tabFolder, varCouplingTabInfo, outputValues,
					inputVarValues, sourceName, targetName, false, false));
		}
		PlatformUI.getWorkbench().getHelpSystem().setHelp(area,
				"com.cyderex.ide.ui." + CouplingDialog.class.getSimpleName());
		applyDialogFont(parent);
		// While default binding is on, any tab switch jumps back to index 0 with the Binding
		// description.
		tabFolder.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				if (automaticCheck.getSelection()) {
					tabFolder.setSelection(0);
					setMessage(DESCRIPTIONS[0] + invalidMessage, ("".equals(invalidMessage) ? IMessageProvider.NONE
							: IMessageProvider.WARNING));
				} else {
					setMessage(tabFolder.getItem(tabFolder.getSelectionIndex()).getData() + invalidMessage,
							("".equals(invalidMessage) ? IMessageProvider.NONE : IMessageProvider.WARNING));
				}
			}
		});

		automaticCheck.setSelection(automaticCoupling);
		// Toggling the box refills the tables from the default or the editable rows. Turning it on
		// also disposes any open editor. Either way, changed is set.
		automaticCheck.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent event) {
				Button check = (Button) event.getSource();
				automaticCoupling = check.getSelection();
				fillTables(false, false);
				if (automaticCoupling) {
					setMessage(DESCRIPTIONS[0] + invalidMessage, ("".equals(invalidMessage) ? IMessageProvider.NONE
							: IMessageProvider.WARNING));
					tabFolder.setSelection(0);
					Control oldEditor = null;
					if (paramCouplingTabInfo.isAvailable()) {
						oldEditor = paramCouplingTabInfo.editorInfo.getEditor();
						if (oldEditor != null) {
							oldEditor.dispose();
						}
					}
					if (varCouplingTabInfo.isAvailable()) {
						oldEditor = varCouplingTabInfo.editorInfo.getEditor();
						if (oldEditor != null) {
							oldEditor.dispose();
						}
					}
				}
				changed = true;
			}
		});

		// The first fill passes initial=true, which records initialTargetCoupledNames, and also
		// fills the passing rows.
		fillTables(true, true);

		return area;
	}

	public void runAutomaticCheck() {
		automaticCheck.setSelection(!automaticCheck.getSelection());		
	}

	public TabFolder getTabFolder() {
		return tabFolder;
	}
	
	/**
	 * Builds one table tab. When useNull is false, as on the Variables tab, the null output is
	 * removed from the source choices. When enableSearchRefColumn is true, the search-icon column
	 * is added.
	 */
	private Composite createCouplingPage(final Composite parent, final TabInfo tabInfo,
			final List<ComboValueInfo> outputValues, final List<ComboValueInfo> inputValues,
			String sourceName, String targetName, boolean useNull,
			final boolean enableSearchRefColumn) {
		final List<ComboValueInfo> outputValues2 = new ArrayList<ComboValueInfo>(outputValues);

		// remove NULL value from the target paths
		if (!useNull) {
			for (Iterator<ComboValueInfo> iter = outputValues2.iterator(); iter.hasNext();) {
				ComboValueInfo pair = iter.next();
				if (pair.object instanceof org.dom4j.Element) {
					org.dom4j.Element elem = (org.dom4j.Element) pair.object;
					if (("OutputParameter".equals(elem.getName())) && (NULL_CONSTANT_NAME.equals(elem.attributeValue("name")))) {
						iter.remove();
					}
				}
			}
		}
		// The table
		Composite couplingPage = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);

		couplingPage.setLayout(layout);

		// SashForm
		SashForm sashComposite = new SashForm(couplingPage, SWT.HORIZONTAL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		sashComposite.setLayoutData(data);

		tabInfo.tableInfo = new Table(sashComposite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);

		tabInfo.tableInfo.setHeaderVisible(true);
		tabInfo.tableInfo.setLinesVisible(true);
		// The search column gets a tooltip only on rows that carry a non-empty reference set.
		new VirtualToolTipFactory(new VirtualToolTipFactory.ToolTipProvider() {
			@Override
			public String getToolTip(Object subject, Point pt) {
				TableItem tableItem = (TableItem) subject;
				if ((tableItem == null) || (pt == null)) {
					return null;
				}
				if (enableSearchRefColumn) {
					@SuppressWarnings("unchecked")
					Set<IParameterFlow> set = (Set<IParameterFlow>) tableItem.getData(MULTI_REFERENCES);
					if (set == null || set.isEmpty()) {
						return null;
					}
					return "Search References";
				}
				return null;
			}

			@Override
			public Object getSubject(Control ctrl, Point pt) {
				Table table = (Table) ctrl;
				// Only the y coordinate is used, so any point in a row selects that row.
				pt = table.toControl(0, pt.y);
				pt.x = 0;
				return table.getItem(pt);
			}

			@Override
			public Point getShellLocation(Point pt, Object subject) {
				return new Point(pt.x, pt.y + 18);
			}
		}).stopOnMove(true).apply(tabInfo.tableInfo);
		for (int i = 0; i < tabInfo.COUPLING_TABLE_HEADERS.length; i++) {
			if (!enableSearchRefColumn && (i == 2)) {
				continue;
			}
			// The explicit index is safe because column 2 exists only when columns 0 and 1 were
			// created before it.
			TableColumn tc = new TableColumn(tabInfo.tableInfo, SWT.NONE, i);
			if (i == 2) {
				tc.setResizable(false);
				tc.setWidth(convertWidthInCharsToPixels(4));
			} else {
				tc.setResizable(true);
				String txt = tabInfo.COUPLING_TABLE_HEADERS[i];
				if ((i == 0) && (sourceName != null) && !sourceName.equals("")) {
					txt += " (" + sourceName + ")";
				} else if ((i == 1) && (targetName != null) && !targetName.equals("")) {
					txt += " (" + targetName + ")";
				}
				tc.setText(txt);
				tc.setWidth(convertWidthInCharsToPixels(42));
			}
		}
		// One TableEditor per tab. showParameterEditor disposes its previous control before
		// opening another.
		tabInfo.editorInfo = new TableEditor(tabInfo.tableInfo);
		tabInfo.editorInfo.horizontalAlignment = SWT.LEFT;
		tabInfo.editorInfo.grabHorizontal = true;
		setVirtualToolTip(tabInfo.tableInfo);
		// Hit-tests every cell to find the clicked row and column. The target cell of rows below
		// baseSize is locked. Column 2 starts a reference search, and other cells open the combo
		// editor.
		tabInfo.tableInfo.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent event) {
				TableItem item = null;
				int column = -1;
				Point pt = new Point(event.x, event.y);
				TableItem[] items = tabInfo.tableInfo.getItems();
				for (int i = 0; ((items != null) && (i < items.length)); i++) {
					for (int j = 0; j < tabInfo.tableInfo.getColumnCount(); j++) {
						if (items[i].getBounds(j).contains(pt)) {
							item = items[i];
							column = j;
							break;
						}
					}
					if (column != -1) {
						break;
					}
				}
				if ((item == null) || (column == -1)) {
					return;
				}

				int index = ArrayUtils.indexOf(items, item);

				// the new parameter for the unit cannot be updated:
				if (column == 1) {
					if (index < baseSize) {
						return;
					}
				}

				// Selected coupling:
				if (column == 2) {
					searchRefs(tabInfo, item, column, outputValues2, inputValues);
				} else {
					showParameterEditor(tabInfo, item, column, outputValues2, inputValues);
				}
			}
		});

		Composite buttonComposite = new Composite(couplingPage, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_VERTICAL);
		buttonComposite.setLayoutData(gd);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttonComposite.setLayout(layout);

		// add
		tabInfo.addButton = DialogUtils.createButton(buttonComposite, "");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		tabInfo.addButton.setLayoutData(gd);
		tabInfo.addButton.setToolTipText(tabInfo.getAddButtonToolTip());
		tabInfo.addButton.setImage(WebMLImages.ADD_PARAMETER_BINDING.get());
		// Adds an extended row with no target and opens its target editor at once. If the user
		// chooses the empty entry or leaves without a target, the editor removes the row again.
		tabInfo.addButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// close editor
				if (tabInfo.editorInfo.getEditor() != null) {
					tabInfo.editorInfo.getEditor().dispose();
				}

				ParameterBinding pc = new ParameterBinding();
				pc.setIsExtended(true);

				tabInfo.couplingList.add(pc);
				TableItem item = buildTableItem(tabInfo, pc, false);

				// Open editor
				showParameterEditor(tabInfo, item, 1, outputValues2, inputValues);
				changed = true;
			}
		});

		// clear
		tabInfo.clearButton = DialogUtils.createButton(buttonComposite, "");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		tabInfo.clearButton.setLayoutData(gd);
		tabInfo.clearButton.setToolTipText(tabInfo.getClearButtonToolTip());
		tabInfo.clearButton.setImage(WebMLImages.CLEAR_PARAMETER_BINDINGS.get());
		// Clears every source, removes extended rows, then rebuilds the tables from the lists.
		tabInfo.clearButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// close editor
				if (tabInfo.editorInfo.getEditor() != null) {
					tabInfo.editorInfo.getEditor().dispose();
				}
				// cancel source parameter
				for (Iterator<ParameterBinding> iter = tabInfo.couplingList.iterator(); iter
						.hasNext();) {
					ParameterBinding pc = iter.next();
					pc.setSource(null);
					if (pc.isExtended()) {
						iter.remove();
					}
				}

				// deep fill table
				fillTables(false, false);

				// full update
				changed = true;
			}
		});

		// guess
		if (tabInfo.enableGuessButton()) {
			tabInfo.guessButton = DialogUtils.createButton(buttonComposite, "");
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.verticalAlignment = GridData.BEGINNING;
			tabInfo.guessButton.setLayoutData(gd);
			tabInfo.guessButton.setToolTipText("Guess Binding");
			tabInfo.guessButton.setImage(WebMLImages.GUESS_COUPLING.get());
			tabInfo.guessButton.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {
					// close editor
					if (tabInfo.editorInfo.getEditor() != null) {
						tabInfo.editorInfo.getEditor().dispose();
					}
					// uncheck automatic
					automaticCheck.setSelection(false);
					automaticCoupling = false;
					// remember parameters
					Map<String, org.dom4j.Element> normalizedSourceParams =
							new HashMap<String, org.dom4j.Element>();
					Map<String, org.dom4j.Element> sourceParams =
							new HashMap<String, org.dom4j.Element>();
					for (Iterator<ComboValueInfo> i = outputValues2.iterator(); i.hasNext();) {
						ComboValueInfo outputPar = i.next();
						String sourceLabel = outputPar.label;
						String normalizedSourceLabel =
								normalize(sourceLabel, sourceTag);
						org.dom4j.Element element = (org.dom4j.Element) outputPar.object;
						normalizedSourceParams.put(normalizedSourceLabel, element);
						sourceParams.put(sourceLabel, element);
					}
					// Labels of unbound element targets. normalize uses them to detect
					// preselection names, and the single-candidate pass uses them; variable
					// targets are not included.
					Set<String> targets = new HashSet<String>();
					for (Iterator<ParameterBinding> iter = tabInfo.couplingList.iterator(); iter
							.hasNext();) {
						ParameterBinding pc = iter.next();
						if (pc.getSource() != null) {
							continue;
						}
						Object target = pc.getTarget();
						if (!(target instanceof org.dom4j.Element)) {
							continue;
						}
						targets.add(((org.dom4j.Element) target).valueOf("@label"));
					}
					Set<String> alreadyCoupled = new HashSet<String>();
					for (Iterator<ParameterBinding> iter = tabInfo.couplingList.iterator(); iter
							.hasNext();) {
						ParameterBinding pc = iter.next();
						if (pc.getSource() != null) {
							continue;
						}
						// For example, source "Order ID" and target "order_id" both normalize to
						// "ORDERID", so they match here.
						String targetLabel = computeTargetLabel(pc.getTarget());
						if (targetLabel == null) {
							continue;
						}
						String normalizedTargetLabel =
								normalize(targetLabel, targets, targetTag);
						org.dom4j.Element element = normalizedSourceParams.get(normalizedTargetLabel);
						pc.setSource(element);
						if (element != null) {
							alreadyCoupled.add(targetLabel);
						}
					}
					// NULL is excluded before counting. For example, sources {"id", "NULL"} and
					// targets {"oid"} leave one of each.
					Set<String> validSources = new HashSet<String>(sourceParams.keySet());
					Set<String> validTargets = new HashSet<String>(targets);
					validSources.remove("NULL");
					validTargets.remove("NULL");
					for (Iterator<ParameterBinding> iter = tabInfo.couplingList.iterator(); iter
							.hasNext();) {
						ParameterBinding pc = iter.next();
						if (pc.getSource() != null) {
							continue;
						}
						// When that single-candidate case holds, every remaining unbound row gets
						// the one source, including variable rows.
						if ((validSources.size() == 1) && (validTargets.size() == 1)) {
							pc.setSource(sourceParams.get(validSources.iterator().next()));
							continue;
						}
						String targetLabel = computeTargetLabel(pc.getTarget());
						if (targetLabel == null || alreadyCoupled.contains(targetLabel)) {
							continue;
						}
						pc.setSource(getGuessMatchingParameter(targetLabel, sourceParams, sourceTag, targetTag));
					}

					// full update
					fillTables(false, false);
					changed = true;
				}

				// Returns an element's label, or a resolved variable's name. It returns null for
				// anything else, which skips the row.
				private String computeTargetLabel(Object target) {
					if (target instanceof org.dom4j.Element) {
						return ((org.dom4j.Element) target).valueOf("@label");
					} else if (target instanceof String) {
						String varId = (String) target;
						IMFElement var = flow.getElementById(varId);
						if (var instanceof IVariable) {
							return var.valueOf("@name");
						}
					}
					return null;
				}
			});
		}
		return couplingPage;
	}

	/**
	 * Per-cell tooltip: the stored text for column 0 or 1, falling back to the cell text. Column 2
	 * and points outside these cells get none.
	 */
	private static final void setVirtualToolTip(Control ctrl) {
		new VirtualToolTipFactory(new VirtualToolTipFactory.ToolTipProvider() {
			@Override
			public String getToolTip(Object subject, Point pt) {
				TableItem tableItem = (TableItem) subject;
				if ((tableItem == null) || (pt == null)) {
					return null;
				}
				pt = tableItem.getParent().toControl(pt.x, pt.y);
				int column = -1;
				if (tableItem.getBounds(0).contains(pt)) {
					column = 0;
				} else if (tableItem.getBounds(1).contains(pt)) {
					column = 1;
				} else {
					return null;
				}
				String tooltip = (String)tableItem.getData(TOOLTIP_ITEM + column);
				tooltip = Strings2.defaultIfEmpty(tooltip, tableItem.getText(column));
				return tooltip;
			}

			@Override
			public Object getSubject(Control ctrl, Point pt) {
				Table table = (Table) ctrl;
				pt = table.toControl(0, pt.y);
				pt.x = 0;
				return table.getItem(pt);
			}

			@Override
			public Point getShellLocation(Point pt, Object subject) {
				return new Point(pt.x, pt.y + 18);
			}
		}).stopOnMove(true).apply(ctrl);
	}

	/**
	 * For a Form source and a Create or Update target, a label like "Customer.OID" yields
	 * "Customer", which must equal a source label; an ".OID" at position 0 is ignored. A source
	 * label ending in "[x]", with the bracket not first, matches when x equals the target; for
	 * example, "Name [title]" gives "title". For a ParameterCollector source, a label ending in
	 * "." plus the target matches ignoring case. The first hit in hash-map order wins.
	 */
	private static final Element getGuessMatchingParameter(String targetLabel,
			Map<String, org.dom4j.Element> sourceParameters, 
			String sourceTag, String targetTag) {

		String beforeOID = null;
		if ("Form".equals(sourceTag)) {
			if ("Create".equals(targetTag) || ("Update".equals(targetTag))) {
				int oidIndex = targetLabel.toUpperCase().indexOf(".OID");
				if (oidIndex > 0) {
					beforeOID = targetLabel.substring(0, oidIndex);
				}
			}
		}
		for (Map.Entry<String, org.dom4j.Element> entry: sourceParameters.entrySet()) {
			String sourceLabel = entry.getKey();
			org.dom4j.Element element = entry.getValue();
			if (sourceLabel.equals(beforeOID)) {
				return element;
			}
			int i1 = StringUtils.lastIndexOf(sourceLabel, '[');
			int i2 = sourceLabel.length()-2;
			if ((i1 > 0) && (i1 < i2) && sourceLabel.endsWith("]")) {
				String sourceLabel2 = sourceLabel.substring(i1+1, i2+1);
				if (sourceLabel2.equals(targetLabel)) {
					return element;
				}
			}
		}
		if ("ParameterCollector".equals(sourceTag)) {
			for (Map.Entry<String, org.dom4j.Element> entry: sourceParameters.entrySet()) {
				String sourceLabel = entry.getKey().toUpperCase();
				org.dom4j.Element element = entry.getValue();
				if (sourceLabel.endsWith("." + targetLabel.toUpperCase())){
					return element;
				}
			}
		}
		return null;
	}
	
	/**
	 * Keeps the last '/' segment for RestfulRequestResponse. For Loop, it keeps the text in
	 * parentheses after "Next Element", e.g. "Next Element (Product)" gives "Product". It then
	 * drops a trailing "_PASSING", removes all non-alphanumeric characters and upper-cases the
	 * rest, e.g. "order_id_PASSING" gives "ORDERID".
	 */
	private static final String normalize(String string, String tag) {
		String res = string;
		if ("RestfulRequestResponse".equals(tag)) {
			// keep only the last path segment
			Iterator<String> segments = Splitter.on('/').split(string).iterator();
			while (segments.hasNext()) {
				String s = segments.next();
				if (!segments.hasNext()) {
					res = s;
				}
			}
		} else if ("Loop".equals(tag)) {
			if (string.toUpperCase().startsWith("Next Element".toUpperCase())) {
				String content = StringUtils.substringAfter(string, "(");
				content = StringUtils.substringBeforeLast(content, ")");
				if (StringUtils.isNotBlank(content)) {
					res = content;
				}
			}
		}
		res = StringUtils.removeEnd(res, "_PASSING");
		// sep holds exactly the non-alphanumeric characters present in the text; splitting on them
		// and joining the words deletes them.
		String sep = CharSetUtils.delete(res, "a-zA-Z0-9");
		String[] words = StringUtils.split(res, sep);
		res = StringUtils.join(words);
		return res.toUpperCase();
	}
	
	/**
	 * Target-side normalization. A " [label]" or " [output]" suffix is dropped. A trailing "[x]"
	 * is reduced to x only when the unbound targets contain the text before the bracket, or the
	 * whole text, followed by " - Preselection". Then the tag rules apply.
	 */
	private static final String normalize(String string, Set<String> targets, String tag) {
		String res = string;
		res = StringUtils.removeEnd(string, " [label]");
		if (!string.equals(res)) {
			return normalize(res, tag);
		} else {
			res = StringUtils.removeEnd(string, " [output]");
			if (!string.equals(res)) {
				return normalize(res, tag);
			}
		}
		int i1 = StringUtils.lastIndexOf(string, '[');
		int i2 = string.length()-2;
		if ((i1 > 0) && (i1 < i2) && string.endsWith("]")) {
			res = string.substring(i1+1, i2+1);
			String s1 = string.substring(0, i1) + " - Preselection";
			String s2 = string + " - Preselection";
			if (targets.contains(s1) || targets.contains(s2)) {
				return normalize(res, tag);
			}
		}	
		return normalize(string, tag);
	}
	
	/**
	 * Value holder returned by computeNameAndLabel.
	 */
	private static final class NameAndLabel {
		public final String name;
		public final String label;
		public final String tooltip;

		public NameAndLabel(String name, String label, String tooltip) {
			this.name = name;
			this.label = label;
			this.tooltip = tooltip;
		}
	}
	
	/**
	 * Combo entry. Combo index i maps to list index i-1, because entry 0 is the empty choice.
	 */
	private static final class ComboValueInfo {
		
		public final Object object;
		public final String label;
		public final String tooltip;

		private ComboValueInfo(Object object, String label, String tooltip) {
			this.object = object;
			this.label = label;
			this.tooltip = tooltip;
		}
	}

	/**
	 * Opens a combo over the clicked cell unless default binding is on. The row index is captured
	 * now and used against couplingList. This relies on fillTables having built the table rows in
	 * the same order as that list.
	 */
	private void showParameterEditor(final TabInfo tabInfo, final TableItem item, final int column,
			final List<ComboValueInfo> outputValues, final List<ComboValueInfo> inputValues) {

		// close editor
		if (tabInfo.editorInfo.getEditor() != null) {
			tabInfo.editorInfo.getEditor().dispose();
		}
		if (automaticCoupling) {
			return; // In automatic coupling no editor is available.
		}
		// position in table:
		final int index = tabInfo.tableInfo.indexOf(item);

		// combo editor
		final CCombo2 combo = new CCombo2(tabInfo.tableInfo, SWT.NONE);
		// The empty first entry means "no source" in column 0 and "remove this row" in column 1.
		combo.add("");
		if (column == 0) {
			for (int i = 0; i < outputValues.size(); i++) {
				combo.add(outputValues.get(i).label);
			}
		} else if (column == 1) {
			for (int i = 0; i < inputValues.size(); i++) {
				combo.add(inputValues.get(i).label);
			}
		}
		combo.setVisibleItemCount(20);

		// expected source value:
		combo.setText(item.getText(column));
		// The source cell accepts free text. Every key release stores the text as a constant,
		// Enter closes the editor, and typing the null name is converted by fixNullValue.
		if (column == 0) {
			// Enable direct edit constants
			combo.setEditable(true);
			combo.addKeyListener(new KeyAdapter() {

				@Override
				public void keyReleased(KeyEvent e) {
					String value = combo.getText();
					org.dom4j.Element param = DocumentHelper.createElement("ConstantParameter");
					param.addAttribute("value", value);
					// The index is re-read on each key event, rather than the captured one, to
					// locate the row.
					int index = tabInfo.tableInfo.indexOf(item);
					ParameterBinding pc = tabInfo.couplingList.get(index);
					pc.setSource(param);
					item.setText(0, value);
					item.setImage(0, WebMLImages.CONSTANT_PARAMETER.get());
					changed = true;
					if (e.character == SWT.CR) {
						if (!combo.isDisposed()) {
							combo.dispose();
						}
					}
					fixNullValue(pc, item, column);
				}
			});
		}
		SelectionAdapter selAdapter = new SelectionAdapter() {

			// Column 0 sets the chosen output element, or null, with its tooltip and image. Column
			// 1 either removes the row from both the table and the list, keeping them aligned, or
			// sets the new target.
			public void widgetSelected(SelectionEvent event) {
				ParameterBinding pc = tabInfo.couplingList.get(index);
				item.setText(column, combo.getText());
				int comboIndex = combo.getSelectionIndex();
				if (column == 0) {
					item.setImage(0, null);
					pc.setSource((org.dom4j.Element) ((comboIndex == 0 ? null
							: outputValues.get(comboIndex - 1).object)));
					item.setData(TOOLTIP_ITEM + column, (comboIndex == 0 ? null
							: outputValues.get(comboIndex - 1).tooltip));
					item.setImage(0, getParameterImage(pc.getSource(), flow.getSourceElement(), componentsProjectType));
				} else if (column == 1) {
					if (comboIndex == 0) {
						tabInfo.tableInfo.remove(index);
						tabInfo.couplingList.remove(index);
					} else {
						item.setImage(1, null);
						pc.setTarget(inputValues.get(comboIndex - 1).object);
						item.setData(TOOLTIP_ITEM + column, inputValues.get(comboIndex - 1).tooltip);
						item.setImage(1, getParameterImage(pc.getTarget(), flow.getTargetElement(), componentsProjectType));
					}
				}

				tabInfo.tableInfo.setSelection(-1); // deselect because
				// otherwise
				// the swt table shows funny images...
				if ((column == 1) && pc.isExtended()) {
					tabInfo.addButton.setEnabled(true);
					tabInfo.clearButton.setEnabled(true);
					tabInfo.guessButton.setEnabled(true);
				}
				changed = true;
				if (!combo.isDisposed()) {
					combo.dispose();
				}
				fixNullValue(pc, item, column);
			}
		};
		combo.addSelectionListener(selAdapter);

		// focus:
		combo.addFocusListener(new FocusAdapter() {

			public void focusGained(FocusEvent e) {
				ParameterBinding pc = tabInfo.couplingList.get(index);
				if ((column == 1) && pc.isExtended()) {
					tabInfo.addButton.setEnabled(false);
					tabInfo.clearButton.setEnabled(false);
					if (tabInfo.enableGuessButton()) {
						tabInfo.guessButton.setEnabled(false);
					}
				}
			}

			public void focusLost(FocusEvent e) {
				ParameterBinding pc = tabInfo.couplingList.get(index);
				if ((column == 1) && pc.isExtended()) {
					tabInfo.addButton.setEnabled(true);
					tabInfo.clearButton.setEnabled(true);
					if (tabInfo.enableGuessButton()) {
						tabInfo.guessButton.setEnabled(true);
					}
					if (pc.getTarget() == null) {
						tabInfo.tableInfo.remove(index);
						tabInfo.couplingList.remove(index);
					}
					if (!combo.isDisposed()) {
						combo.dispose();
					}
					tabInfo.tableInfo.setSelection(-1); // deselect because
					// otherwise the swt table
					// shows funny images...
					fixNullValue(pc, item, column);
				}
			}
		});

		tabInfo.editorInfo.setEditor(combo, item, column);
		tabInfo.editorInfo.getEditor().setFocus();
	}

	/**
	 * Only when acceptNull is set: a ConstantParameter whose value is the null name is replaced by
	 * the synthetic null output. The source cell is updated when an item is given and the column
	 * is 0.
	 */
	private void fixNullValue(ParameterBinding pc, TableItem item, int column) {
		if (!acceptNull) {
			return;
		}
		if (pc == null || pc.getSource() == null) {
			return;
		}
		org.dom4j.Element source = pc.getSource();
		if (!"ConstantParameter".equals(source.getName())) {
			return;
		}
		if (NULL_CONSTANT_NAME.equals(source.attributeValue("value"))) {
			source = createNullOutputParameter();
			pc.setSource(source);
			if (item != null && column == 0) {
				item.setImage(column, null);
				item.setText(NULL_CONSTANT_LABEL);
				item.setImage(column, getParameterImage(source, flow.getSourceElement(), componentsProjectType));
			}
		}
	}

	/**
	 * When there are unsaved changes, asks Yes (0), No (1) or Cancel. Closing the question dialog
	 * returns another code and aborts. Without changes, the choice stays 0 and is treated as
	 * apply.
	 */
	private void searchRefs(TabInfo tabInfo, TableItem item, int column,
			final List<ComboValueInfo> outputValues, final List<ComboValueInfo> inputValues) {
		@SuppressWarnings("unchecked")
		final Set<IParameterFlow> set = (Set<IParameterFlow>) item.getData(MULTI_REFERENCES);
		if (set == null || set.isEmpty()) {
			return;
		}
		final Set<IParameterFlow> otherFlows = Sets.newHashSet(set);
		Shell shell = tabInfo.tableInfo.getShell();
		final int[] question = new int[1];
		if (changed) {
			String msg = "One or more changes on couplings has been made.\n\n";
			msg += "Click " + IDialogConstants.YES_LABEL + " to apply changes and search target references. ";
			msg += "Click " + IDialogConstants.NO_LABEL + " to discard changes and search target references. ";
			msg += "Click " + IDialogConstants.CANCEL_LABEL + " to continue editing the bindings.";
			question[0] = new MessageDialog(shell, "Apply Changes", null, msg, MessageDialog.QUESTION, new String[] {
				IDialogConstants.YES_LABEL,
				IDialogConstants.NO_LABEL,
				IDialogConstants.CANCEL_LABEL
			}, 0).open();
		}
		if ((question[0] != 0) && (question[0] != 1)) {
			return;
		}
		
		// The target name comes from column 1. An empty name throws IllegalArgumentException.
		final String name = item.getText(1);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
		// This flow joins the results when the target currently has a source (Yes), or had one on
		// the first fill (No).
		boolean isCoupled = false;
		if (question[0] == 0) {
			for (TableItem i: tabInfo.tableInfo.getItems()) {
				if (Strings.isNullOrEmpty(i.getText(0))) {
					continue;
				}
				if (name.equals(i.getText(1))) {
					isCoupled = true;
					break;
				}
			}
		} else if (question[0] == 1) {
			isCoupled = tabInfo.initialTargetCoupledNames.contains(name);
		} else {
			throw new RuntimeException();
		}
		if (isCoupled) {
			otherFlows.add(flow);
		} else {
			otherFlows.remove(flow);
		}
		
		// Deferred until the mouse handler returns. The dialog then closes with OK, which runs
		// computeResult, or with Cancel, before the search view opens.
		shell.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					if (question[0] == 0) {
						buttonPressed(OK);
					} else if (question[0] == 1) {
						buttonPressed(CANCEL);
					} else {
						return;
					}
					showAsSearchResult(name, otherFlows);
				} catch (Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(),
							WRUIPlugin.getDefault().getBundle());
				}	
			}
		});
	}
	
	/**
	 * Activates the search result view and runs a precomputed query over the given flows in the
	 * background.
	 */
	private static final void showAsSearchResult(String name, Set<IParameterFlow> otherFlows) {
		SearchPrecomputedQuery query = new SearchPrecomputedQuery("", otherFlows);
		NewSearchUI.activateSearchResultView();
		ISearchResultViewPart view = NewSearchUI.getSearchResultView();
		NewSearchUI.runQueryInBackground(query, view);
	}

	/**
	 * Builds the Passing tab. Its checkbox rows are added by fillTables, and computeResult reads
	 * the checked state straight from the table.
	 */
	private Composite createPassingPage(Composite page) {

		Composite passingPage = new Composite(page, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);

		passingPage.setLayout(layout);

		// SashForm
		SashForm sashComposite = new SashForm(passingPage, SWT.HORIZONTAL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		sashComposite.setLayoutData(data);

		// Passing table
		CheckboxTableViewer passingItemsViewer = CheckboxTableViewer.newCheckList(sashComposite,
				SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);

		passingTable = passingItemsViewer.getTable();
		setVirtualToolTip(passingTable);

		passingTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		passingItemsViewer.setLabelProvider(new PassingParameterLabelProvider());
		passingItemsViewer.setContentProvider(new ArrayContentProvider());

		passingTable.setLinesVisible(true);
		passingTable.setHeaderVisible(true);

		TableColumn tc = new TableColumn(passingTable, SWT.NONE, 0);
		tc.setResizable(true);
		tc.setText(PASSING_KEYWORD_TABLE_HEADER);
		tc.setWidth(convertWidthInCharsToPixels(80));

		// Any checkbox toggle marks the dialog changed.
		passingTable.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				// a checkbox was toggled:
				if (event.detail != SWT.CHECK) {
					return;
				}

				changed = true;
			}
		});

		Composite passingButtonComposite = new Composite(passingPage, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_VERTICAL);
		passingButtonComposite.setLayoutData(gd);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		passingButtonComposite.setLayout(layout);

		// select
		Button selectAllPassingButton = DialogUtils.createButton(passingButtonComposite, "");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		selectAllPassingButton.setLayoutData(gd);
		selectAllPassingButton.setToolTipText("Select All Passing Parameters");
		selectAllPassingButton.setImage(WebMLImages.SELECT_ALL_PASSING_PARAMETERS.get());
		// Marks changed only if at least one row was unchecked.
		selectAllPassingButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				for (TableItem i : passingTable.getItems()) {
					if (!i.getChecked()) {
						changed = true;
						i.setChecked(true);
					}
				}
			}
		});

		// clear
		clearPassingButton = DialogUtils.createButton(passingButtonComposite, "");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		clearPassingButton.setLayoutData(gd);
		clearPassingButton.setToolTipText("Clear All Passing Parameters");
		clearPassingButton.setImage(WebMLImages.CLEAR_PARAMETER_BINDINGS.get());
		// Empties the map and refills the tables, so every passing row comes back unchecked.
		clearPassingButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				passingParameters.clear();
				fillTables(true, false);
				changed = true;
			}
		});

		return passingPage;
	}

	/**
	 * For each available tab, the rows come from defaultCoupling when default binding is on
	 * (Binding tab only), otherwise from couplingList. Add and clear are enabled only when default
	 * binding is off and rows exist. Guess is enabled whenever rows exist, since pressing it turns
	 * default binding off. When refreshPassing is set, the passing rows are rebuilt from
	 * passingParameters, so user toggles are not kept.
	 */
	private void fillTables(boolean refreshPassing, boolean initial) {
		for (TabInfo tabInfo : new TabInfo[] { paramCouplingTabInfo, varCouplingTabInfo }) {
			if (!tabInfo.isAvailable()) {
				continue;
			}
			List<ParameterBinding> couplings = null;
			if (automaticCoupling && (tabInfo != varCouplingTabInfo)) {
				couplings = tabInfo.defaultCoupling;
			} else {
				couplings = tabInfo.couplingList;
			}
			boolean enableButtons = !automaticCoupling && !couplings.isEmpty();
			boolean enableGuessButton = !couplings.isEmpty();
			tabInfo.addButton.setEnabled(enableButtons);
			tabInfo.clearButton.setEnabled(enableButtons);
			if (tabInfo.enableGuessButton()) {
				tabInfo.guessButton.setEnabled(enableGuessButton);
			}

			tabInfo.tableInfo.removeAll();
			for (Iterator<ParameterBinding> iter = couplings.iterator(); iter.hasNext();) {
				ParameterBinding pc = iter.next();
				buildTableItem(tabInfo, pc, initial);
			}
		}
		if (refreshPassing && enablePassing) {
			passingTable.removeAll();
			for (Iterator<org.dom4j.Element> iter = outputParameters.iterator(); iter.hasNext();) {
				org.dom4j.Element outParam = iter.next();
				boolean isNull = "OutputParameter".equals(outParam.getName()) 
						&& NULL_CONSTANT_NAME.equals(outParam.attributeValue("name"));

				if (isNull) {
					continue;
				}
				String outParam_label = outParam.attributeValue("label");
				String outParam_name = outParam.attributeValue("name");
				String outParam_tooltip = outParam.valueOf("string(Description)");
				Image img = getParameterImage(outParam, flow.getSourceElement(), componentsProjectType);
				TableItem passingItem = new TableItem(passingTable, SWT.NONE);
				passingItem.setText(0, outParam_label);
				passingItem.setData(TOOLTIP_ITEM + 0, outParam_tooltip);
				passingItem.setChecked(passingParameters.containsKey(outParam_name));
				passingItem.setImage(0, img);
			}
		}

		// In default-binding mode, the tables get a shaded background and the passing table is
		// disabled.
		Color color = getShell().getDisplay().getSystemColor(
				automaticCoupling ? SWT.COLOR_WIDGET_LIGHT_SHADOW : SWT.COLOR_LIST_BACKGROUND);
		for (TabInfo tabInfo : new TabInfo[] { paramCouplingTabInfo, varCouplingTabInfo }) {
			if (!tabInfo.isAvailable()) {
				continue;
			}
			tabInfo.tableInfo.setBackground(color);
		}
		if (enablePassing) {
			passingTable.setBackground(color);
			passingTable.setEnabled(!automaticCoupling);
		}
	}

	/**
	 * Column 0 shows a constant's value or an output's label, and column 1 shows the target label.
	 * On the first fill, targets with a source are recorded. If other flows bind the same target
	 * name, column 1 turns blue and the row stores a snapshot of those flows with a search icon.
	 */
	private TableItem buildTableItem(final TabInfo tabInfo, ParameterBinding pc, boolean initial) {
		final TableItem item = new TableItem(tabInfo.tableInfo, SWT.NONE);
		org.dom4j.Element source = pc.getSource();
		Object target = pc.getTarget();
		NameAndLabel p = pc.computeNameAndLabel();
		String name = p.name;
		String label = p.label;
		String tooltip = p.tooltip;
		if (source != null) {
			boolean constant = source.getName().equals("ConstantParameter");
			String sourceParam = (constant) ? source.attributeValue("value") : source
					.attributeValue("label");
			item.setText(0, sourceParam);
			item.setData(TOOLTIP_ITEM + 0, source.valueOf("string(Description)"));
			item.setImage(0, getParameterImage(source, flow.getSourceElement(), componentsProjectType));
		}
		item.setText(1, label);
		item.setData(TOOLTIP_ITEM + 1, tooltip);
		if (initial && !Strings.isNullOrEmpty(item.getText(0))) {
			tabInfo.addInitialCoupled(label);
		}
		item.setImage(1, getParameterImage(target, flow.getTargetElement(), componentsProjectType));
		Collection<IParameterFlow> flows = secondaryCoupling2.get(name);
		if (!flows.isEmpty()) {
			item.setForeground(1, ColorConstants.blue);
			if (item.getData(MULTI_REFERENCES) == null) {
				item.setData(MULTI_REFERENCES, Collections.unmodifiableSet(Sets.newHashSet(flows)));
				item.setImage(2, WebMLImages.SEARCH.get());
			}
		}
		return item;
	}

	/**
	 * Precedence: null gives no image; a constant gets the constant icon; the null output gets the
	 * null icon when acceptNull is set. Otherwise an image attribute is looked up by name, then
	 * through the owner's top plugin type, where a boundary owner is replaced by its logical
	 * parent. Next comes a resolved refId element's image, or the "importedAttribute" icon, then
	 * the xml type icon, then an error icon for error names. A variable id gets the variable icon.
	 * Anything left without an image gets the generic binding icon.
	 */
	private Image getParameterImage(Object parameterObject, Object parameterOwner, ComponentsProjectType componentsProjectType) {
		if (parameterObject == null) {
			return null;
		}

		Image image = null;
		if (parameterObject instanceof org.dom4j.Element) {
			org.dom4j.Element parameter = (org.dom4j.Element) parameterObject;
			boolean constant = parameter.getName()
					.equals("ConstantParameter");
			if (constant) {
				image = WebMLImages.CONSTANT_PARAMETER.get();
			} else if ((parameter.getName()
					.equals("OutputParameter"))
					|| (parameter.getName()
							.equals("InputParameter"))) {
				if (acceptNull && parameter.getName().equals("OutputParameter") 
						&& NULL_CONSTANT_NAME.equals(parameter.attributeValue("name"))) {
					return WebMLImages.NULL_CONSTANT.get();
				}
				String name = parameter.attributeValue("name");
				String refId = parameter.attributeValue("refId");
				String imageName = parameter.attributeValue("image");
				String type = parameter.attributeValue("type");
				if (!StringUtils.isBlank(imageName)) {
					image = getImageByName(imageName, componentsProjectType);
					if ( (image == null) && (parameterOwner instanceof IMFElement)) {
						if (parameterOwner instanceof IBoundaryElement) {
							parameterOwner = ((IBoundaryElement)parameterOwner).getParentElementLogically();
						}
						try {
							ITopPluginType unitType = UnitHelper.getTopPluginType((IMFElement) parameterOwner, componentsProjectType);
							if (unitType != null) {
								image = unitType.getImage(imageName); 
							}
						} catch (Exception e) {
							// ignore
						}
					}		
				} else if (!StringUtils.isBlank(refId)) {
					IMFElement element = flow.getElementById(refId);
					if (element != null) {
						image = WebMLElementLabelProvider.INSTANCE.getImage(element);
					} else if ("importedAttribute".equals(refId)) {
						image = WebMLImages.DERIVED_ATTRIBUTE.get();
					}
				}
				else if ("xml".equals(type)) {
					image = WebMLImages.DOM_TYPE.get();
				}
				else if ("errorMessage".equals(name) || "exception".equals(name)) {
					image = MFImages.get(MFImages.Key.ERROR_OBJ);
				}
			}
		} else if (parameterObject instanceof String) {
			image = WebMLImages.VARIABLE.get();
		}

		if (image == null) {
			image = WebMLImages.PARAMETER_BINDING.get();
		}
		return image;
	}

	/**
	 * Tries the static IMAGES map, then an image key named by the upper-cased text, then the icon
	 * of a sub-plugin type found by name path. Failures in the later lookups are swallowed, and it
	 * returns null if all fail.
	 */
	private static Image getImageByName(String imageName, ComponentsProjectType componentsProjectType) {
		if (StringUtils.isBlank(imageName)) {
			return null;
		}
		Image image = IMAGES.get(imageName);
		if (image == null) {
			try {
				return WebMLImages.get(WebMLImages.Key.valueOf(imageName.toUpperCase()));
			} catch (Throwable e) {
				// ignore
			}
		}
		if (image == null) {
			try {
				return UnitsPlugin.getUnitModel(componentsProjectType)
						.getSubPluginTypeByNamePath(imageName, null).getIcon();
			} catch (Throwable e) {
				// ignore
			}
		}
		return image;
	}

	/**
	 * Yields null when nothing changed. With default binding on, the result carries only the flag.
	 * Otherwise there is one entry per row that has both a source and a target, from the Binding
	 * list and, if that tab is available, the Variables list. Checked passing rows follow.
	 */
	protected void computeResult() {
		fParameterBindingGroupInfo = null;
		if (!changed) {
			return;
		}
		ParameterBindingGroupInfo parameterBindingGroupInfo = new ParameterBindingGroupInfo(
				automaticCoupling);
		if (!automaticCoupling) {
			List<ParameterBinding> couplingList = new ArrayList<ParameterBinding>(
					paramCouplingTabInfo.couplingList);
			if (varCouplingTabInfo.isAvailable()) {
				couplingList.addAll(varCouplingTabInfo.couplingList);
			}
			for (ParameterBinding pc : couplingList) {
				org.dom4j.Element source = pc.getSource();
				Object target = pc.getTarget();
				if ((source == null) || (target == null)) {
					continue;
				}
				String sourceValue = source.attributeValue("value");
				String sourceName = source.attributeValue("name");
				ParameterBindingInfo info = parameterBindingGroupInfo.addInfo();
				info.setId(pc.id);
				info.setPassing(false);
				// Carries the fromPassing mark set in doInit on synthetic outputs made from
				// incoming passing bindings.
				info.setFromPassing("true".equals(source.attributeValue("fromPassing")));
				boolean isConstant = source.getName().equals("ConstantParameter");
				// The synthetic null output is written as a constant whose value is the null name.
				if (!isConstant && NULL_CONSTANT_NAME.equals(sourceName)) {
					isConstant = true;
					sourceValue = sourceName;
				}
				info.setConstant(isConstant);
				if (target instanceof org.dom4j.Element) {
					info.setTarget(((org.dom4j.Element) target).attributeValue("name"));
				} else if (target instanceof String) {
					String varId = (String) target;
					info.setTargetVariableId(varId);
				}
				// Constants store their value; outputs store their name.
				info.setSource(isConstant ? sourceValue : sourceName);
			}
			if (enablePassing) {
				TableItem[] items = passingTable.getItems();
				for (int i = 0; i < items.length; i++) {
					if (items[i].getChecked()) {
						ParameterBindingInfo info = parameterBindingGroupInfo.addInfo();
						// Checked row i maps to outputParameters[i], because the table skips only
						// the null parameter, which is sorted last.
						org.dom4j.Element param = outputParameters.get(i);
						String name = param.attributeValue("name");
						info.setSource(name);
						info.setPassing(true);
						info.setFromPassing("true".equals(param.attributeValue("fromPassing")));
						IParameterBinding lp = passingParameters.get(name);
						// A passing binding that already existed keeps its model id.
						if (lp != null) {
							info.setId(lp.valueOf("@id"));
						}
					}
				}
			}
		}
		fParameterBindingGroupInfo = parameterBindingGroupInfo;
	}

	/**
	 * Null until OK is pressed with changes.
	 */
	public ParameterBindingGroupInfo getParameterBindingGroupInfo() {
		return fParameterBindingGroupInfo;
	}

	/**
	 * Column text is the element's label attribute; no images.
	 */
	class PassingParameterLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int index) {
			return null;
		}

		public String getColumnText(Object obj, int columnIndex) {
			String text = "";
			if (obj instanceof org.dom4j.Element) {
				text = ((org.dom4j.Element) obj).attributeValue("label");
			}
			return text;
		}
	}

	/**
	 * The null output sorts last. Next comes the order attribute: if either side has one, a
	 * missing or non-numeric value counts as 0, so "3" against "" gives 3 - 0 = 3. Last, labels
	 * are compared ignoring case.
	 */
	public static final Comparator<org.dom4j.Element> IO_PARAMETER_COMPARATOR =
			new Comparator<org.dom4j.Element>() {
		public int compare(org.dom4j.Element o1, org.dom4j.Element o2) {
			boolean o1IsNull = "OutputParameter".equals(o1.getName()) 
					&& NULL_CONSTANT_NAME.equals(o1.attributeValue("name"));
			boolean o2IsNull = "OutputParameter".equals(o2.getName()) 
					&& NULL_CONSTANT_NAME.equals(o2.attributeValue("name"));
			if (o1IsNull && o2IsNull) {
				return 0;
			} else if (o1IsNull && !o2IsNull) {
				return 1;
			} else if (!o1IsNull && o2IsNull) {
				return -1;
			}
			int orderResult = compareOrder(o1, o2);
			if (orderResult != 0) {
				return orderResult;
			}
			String n1 = o1 != null ? o1.attributeValue("label", "") : "";
			String n2 = o2 != null ? o2.attributeValue("label", "") : "";
			return n1.compareToIgnoreCase(n2);
		}

		private int compareOrder(org.dom4j.Element o1, org.dom4j.Element o2) {
			String order1 = o1.attributeValue("order", "");
			String order2 = o2.attributeValue("order", "");
			if (order1.equals("") && order2.equals("")) {
				return 0;
			}
			int intOrder1 = NumberUtils.toInt(order1, 0);
			int intOrder2 = NumberUtils.toInt(order2, 0);
			return intOrder1 - intOrder2;
		}
	};

	/**
	 * Treats each type as a '|'-separated list and returns true when the lists share any entry,
	 * compared case-sensitively. For example, "string|text" and "text" match. A blank side never
	 * matches.
	 */
	public static final boolean areMatchingTypes(String type1, String type2) {
		if (StringUtils.isBlank(type1) || StringUtils.isBlank(type2)) {
			return false;
		}
		String[] types1 = StringUtils.split(type1, '|');
		int n1 = types1.length;
		Set<String> set1 = new HashSet<String>(n1);
		for (int i = 0; i < n1; i++) {
			set1.add(types1[i]);
		}
		String[] types2 = StringUtils.split(type2, '|');
		int n2 = types2.length;
		Set<String> set2 = new HashSet<String>(n2);
		for (int i = 0; i < n2; i++) {
			set2.add(types2[i]);
		}
		return CollectionUtils.containsAny(set1, set2);
	}
}
