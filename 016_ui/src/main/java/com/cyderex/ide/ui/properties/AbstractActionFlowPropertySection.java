/*
 * Builds and refreshes the shared property form for an action flow: id, name, source, target, an
 * optional code selector and a binding summary, followed by whatever controls a subclass appends.
 * createControls must run before refresh, because refresh uses the item fields it creates. The
 * code item exists only when the constructor flag is set, so every later use checks it for null.
 * refresh derives the code choices, labels and enabled state from the flow's source element and
 * the project's components type, then applies read-only state for non-editable projects.
 * getCommand turns edits of the coupling and code properties into model commands.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.commands.SetAttributePairCommand;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.operations.ActionFlowClipboardHandler;
import com.cyderex.ide.model.IActionFlow;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IGenericModuleDefinitionReference;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IParameterHolder;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISourceActionFlowElement;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.ui.commands.UpdateLinkCouplingCommand;
import com.cyderex.ide.ui.properties.items.CodePropertyItem;
import com.cyderex.ide.ui.properties.items.CouplingPropertyItem;
import com.cyderex.ide.ui.properties.items.SourceAnchorElementPropertyItem;
import com.cyderex.ide.ui.properties.items.TargetAnchorElementPropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

abstract class AbstractActionFlowPropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private CodePropertyItem codeItem;
	private CouplingPropertyItem couplingItem;
	private SourceAnchorElementPropertyItem sourceItem;
	private TargetAnchorElementPropertyItem targetItem;
	/**
	 * Fixed at construction; decides whether createControls builds codeItem, which otherwise stays
	 * null.
	 */
	private final boolean showCodeItem;

	protected AbstractActionFlowPropertySection(final boolean showCodeItem) {
		this.showCodeItem = showCodeItem;
	}

	@Override
	public final void createControls(final org.eclipse.swt.widgets.Composite parent,
			final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		final Composite formComposite = getWidgetHelper().createMainGridComposite(parent);
		// The same count is passed to every item and to createInnerControls.
		final int externalEditorsCount = 1;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(formComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(formComposite, this);
		this.sourceItem = new SourceAnchorElementPropertyItem(externalEditorsCount);
		this.sourceItem.createControls(formComposite, this);
		this.targetItem = new TargetAnchorElementPropertyItem(externalEditorsCount);
		this.targetItem.createControls(formComposite, this);
		if (showCodeItem) {
			codeItem = new CodePropertyItem("code", "Code", externalEditorsCount);
			codeItem.createControls(formComposite, this);
		}
		couplingItem = new CouplingPropertyItem("Binding", externalEditorsCount);
		couplingItem.createControls(formComposite, this);
		// Subclass controls are appended last, after the binding item, on the same grid composite.
		createInnerControls(formComposite, externalEditorsCount);
	}

	protected abstract void createInnerControls(final org.eclipse.swt.widgets.Composite parent,
			final int externalEditorsCount);

	protected final void refresh(final List<IMFElement> models, final IMFElement model,
			final IMFElement commonParent, final boolean isEditableProject, final IMFRootElement rootElement,
			final IProject[] referencedProjects) {
		final IActionFlow flow = (IActionFlow) model;
		// Resolves the components project type from the project holding the root element's file;
		// checkNotNull throws NullPointerException when there is no supported type, before any
		// item is refreshed.
		final ComponentsProjectType componentsProjectType = Preconditions.checkNotNull(ComponentsProjectType
				.getSupportedType(MFPlugin.getDefault().getFile(rootElement).getProject()));
		idItem.refresh(models, flow, commonParent, null);
		nameItem.refresh(models, flow, commonParent, null);
		sourceItem.refresh(models, flow, commonParent, null);
		targetItem.refresh(models, flow, commonParent, null);
		// Boolean.valueOf gives false for a missing or non-"true" value, so the coupling text then
		// shows the binding count, for example "3 Coupled Parameters".
		final boolean automaticCoupling = Boolean.valueOf(flow.valueOf("@automaticCoupling"));
		couplingItem.setText(automaticCoupling ? "Automatic" : flow.getParameterBindingList().size() + " Coupled Parameters", automaticCoupling);
		if(codeItem!=null) {
			// Only a flow from an operation whose type allows several flows of this kind starts
			// enabled; the code-list checks below can still change that.
			boolean enable=true;
			final ISourceActionFlowElement source = flow.getSourceElement();
			if (source instanceof IPluginComponent) {
				final IOperation operation=(IOperation)source;
				final ITopPluginType operationType=UnitHelper.getTopPluginType(operation, componentsProjectType);
				if(operationType instanceof IComponentType && ((IComponentType)operationType).isOperation()) {
					if (flow instanceof ISuccessFlow) {
						enable=operationType.isMultipleSuccessFlowCardinality();
					} else if (flow instanceof IErrorFlow) {
						enable=operationType.isMultipleErrorFlowCardinality();
					} else {
						// Only success and error flows are expected here; any other flow kind
						// stops the refresh with an exception.
						throw new RuntimeException("Unexpected flow " + flow);
					}
				} else {
					enable=false;
				}
			} else {
				enable=false;
			}
			// The available codes come from LinkHelper; ignoreCodes may replace them with an empty
			// array.
			String[] values = LinkHelper.getCodes(flow, componentsProjectType);
			final boolean ignoreCodes=ignoreCodes(values, flow);
			if(ignoreCodes) {
				values=ArrayUtils.EMPTY_STRING_ARRAY;
			}
			String[] labels=values;
			final boolean codeRefFlag=LinkHelper.useCodesAsIdReference(flow, componentsProjectType);
			// In reference mode each value is an element id, and its label is the display text of
			// the element that id resolves to; the values themselves stay as ids.
			if(codeRefFlag) {
				labels = new String[values.length];
				for (int i = 0; i < values.length; i++) {
					labels[i] = WebMLElementLabelProvider.INSTANCE.getText(flow.getElementById(values[i]));
				}
			}
			// The selected value is read from the attribute that matches the mode: code for plain
			// codes, codeRef for references.
			final String currentValue=!codeRefFlag ? flow.valueOf("@code") : flow.valueOf("@codeRef");
			// A set value with no available codes yields a one-entry list holding a blank string.
			if(!StringUtils.isBlank(currentValue)&&ArrayUtils.isEmpty(values)) {
				labels=values=new String[] {""};
			}
			// Blank entries do not count as choices: with values {""} and current value "X" the
			// set is empty, so enable becomes false, but "X" is not in the set, so the next check
			// sets it back to true.
			final Set<String> codesSet=Sets.newHashSet(values);
			codesSet.remove("");
			if(codesSet.isEmpty()) {
				enable=false;
			}
			// a value that is no longer among the available codes must stay editable so it can be corrected
			final boolean isValid=Strings.isNullOrEmpty(currentValue) || codesSet.contains(currentValue);
			if(!isValid) {
				enable=true;
			}
			codeItem.setEnabled(enable);
			// The flag is stored on the item so getCommand later knows which attribute to write.
			codeItem.setCodeRefFlag(codeRefFlag);
			if(codeRefFlag) {
				codeItem.setLabel(ActionFlowClipboardHandler.CODE_REF.getLabel());
			} else {
				codeItem.setLabel(ActionFlowClipboardHandler.CODE.getLabel());
			}
			codeItem.setItems(values, labels, currentValue, currentValue, "");
			codeItem.setText(currentValue);
		}
		// Read-only state for non-editable projects is applied after the enable logic above.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			couplingItem.setEditable(false);
			if(codeItem!=null) {
				codeItem.setEditable(false);
			}
		}
		// Subclasses refresh their own controls after the shared ones, receiving the model already
		// cast to IActionFlow.
		refreshInnerControls(models, flow, commonParent, isEditableProject, rootElement, referencedProjects);
	}

	protected abstract void refreshInnerControls(final List<IMFElement> models, final IActionFlow model,
			final IMFElement commonParent, final boolean isEditableProject, final IMFRootElement rootElement,
			final IProject[] referencedProjects);

	/**
	 * Returns true when the code list is null, or when the logical source is a generic module
	 * definition reference and the list has exactly two entries with a blank first, for example
	 * {"", "A"}; refresh then treats such lists as empty.
	 */
	private static boolean ignoreCodes(final String[] values,final IParameterFlow flow) {
		if(values==null) {
			return true;
		}
		final IParameterHolder source=flow.getSourceElementLogically();
		if(source instanceof IGenericModuleDefinitionReference && values.length==2 && StringUtils.isBlank(values[0])) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only single-model edits produce commands; with a null model or several selected models it
	 * returns null.
	 */
	@Override
	public Command getCommand(final String propertyId, final IMFElement model, final Object value,
			final boolean isSingleModel) {
		if (model != null && isSingleModel) {
			final IParameterFlow flow = (IParameterFlow) model;
			if (propertyId.equals("automaticCoupling")) {
				// The coupling becomes automatic only when value is Boolean.TRUE; null or any
				// other value gives false.
				return new UpdateLinkCouplingCommand(flow, new UpdateLinkCouplingCommand.ParameterBindingGroupInfo(
						Boolean.TRUE.equals(value)));
			} else if (codeItem!=null && propertyId.equals("code")) {
				// Writes the edited value to code, or to codeRef in reference mode, passing null
				// for the other attribute of the pair; a null value is written as an empty string.
				String attr1="code";
				String attr2="codeRef";
				if(codeItem.isCodeRefFlag()) {
					attr1="codeRef";
					attr2="code";
				}
				return new SetAttributePairCommand(flow, attr1, attr2, value==null ? "" : value.toString(), null, flow.getModelId(), getEditPartViewer());
			} else {
				// Any other property goes to the superclass with the model cast to the flow type.
				return super.getCommand(propertyId, flow, value);
			}
		}
		return null;
	}
}
