/*
 * Shows a parameter binding's id, name, source, target, passing flag and constant value. It checks
 * source and target against the parameters that the parent parameter flow exposes. refresh first
 * loads the flow's visible output and input parameters into two fields, which the validators read
 * later, so validation reflects the binding refreshed last. Source names are matched against
 * output parameters and target names against input parameters.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class ParameterBindingPropertySection extends AbstractWebMLPropertySection {

	/**
	 * The validators read the outputParameters and inputParameters fields when they validate, not
	 * when they are built, so they see whatever the last refresh stored. Before any refresh both
	 * lists are null, and every non-blank value is rejected.
	 */
	private final IPropertyValidator sourcePropertyValidator = new IPropertyValidator() {

		@Override
		public String validate(List<IMFElement> models, IMFElement model, Object commonValue) {
			return doValidate(model, (String) commonValue, outputParameters);
		}
	};
	private final IPropertyValidator targetPropertyValidator = new IPropertyValidator() {

		@Override
		public String validate(List<IMFElement> models, IMFElement model, Object commonValue) {
			return doValidate(model, (String) commonValue, inputParameters);
		}
	};

	private IdPropertyItem idItem;

	private TextFieldPropertyItem nameItem;

	private TextFieldPropertyItem sourceItem;

	private TextFieldPropertyItem targetItem;

	private NewBooleanPropertyItem passingItem;

	private TextFieldPropertyItem constantValueItem;

	/**
	 * Filled by refresh from getLinkInputOutput. It is never null after the first refresh, because
	 * that method always returns two lists.
	 */
	private List<Element> outputParameters;

	private List<Element> inputParameters;

	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

		int externalEditorsCount = 0;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		sourceItem = new TextFieldPropertyItem("source", "Source", true, externalEditorsCount);
		sourceItem.createControls(gridComposite, this);
		sourceItem.setPropertyValidator(sourcePropertyValidator);

		targetItem = new TextFieldPropertyItem("target", "Target", true, externalEditorsCount);
		targetItem.createControls(gridComposite, this);
		targetItem.setPropertyValidator(targetPropertyValidator);

		passingItem = new NewBooleanPropertyItem("passing", "Passing", externalEditorsCount);
		passingItem.createControls(gridComposite, this);
		// Passing is shown but is made non-editable here, whatever the project's state.
		passingItem.setEditable(false);

		constantValueItem = new TextFieldPropertyItem("constantValue", "Constant Value", true, externalEditorsCount);
		constantValueItem.createControls(gridComposite, this);

	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		// Parameters are reloaded on every refresh, so a change in the flow is picked up on the
		// next refresh. The cast requires the selected model to be an IParameterBinding.
		UnmodifiablePair<List<Element>, List<Element>> pair = getLinkInputOutput((IParameterBinding) model);
		outputParameters = pair.first;
		inputParameters = pair.second;

		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		sourceItem.refresh(models, model, commonParent, null);
		// The generic refresh text is replaced by getSourceText, which falls back to the label of
		// a referenced source parameter binding.
		sourceItem.setText(getSourceText(model));
		targetItem.refresh(models, model, commonParent, null);
		targetItem.setText(getTargetText(model));
		passingItem.refresh(models, model, commonParent, null);
		// A binding marked blank shows the literal "<Empty>" instead of @sourceValue.
		// Boolean.valueOf accepts "true" in any letter case, and any other text counts as not
		// blank.
		if (Boolean.valueOf(model.valueOf("@blank"))) {
			constantValueItem.setText("<Empty>");
		} else {
			constantValueItem.setText(model.valueOf("@sourceValue"));
		}
		// Only the four text fields follow the project's editability here.
		nameItem.setReadOnly(!isEditableProject);
		sourceItem.setReadOnly(!isEditableProject);
		targetItem.setReadOnly(!isEditableProject);
		constantValueItem.setReadOnly(!isEditableProject);
	}

	/**
	 * Takes the folder holding the root element's file as the project directory and asks
	 * LinkHelper for the parent flow's input/output description. It then keeps the parameters
	 * whose hideCoupling is not 'true', and a missing attribute counts as visible because string()
	 * yields ''. Any Throwable is swallowed, and the lists are returned as collected up to that
	 * point.
	 */
	private static final UnmodifiablePair<List<Element>, List<Element>> getLinkInputOutput(
			final IParameterBinding parameterBinding) {
		List<Element> outputParameters = Lists.newArrayList();
		List<Element> inputParameters = Lists.newArrayList();
		try {
			String projectDir = MFPlugin.getDefault().getFile(parameterBinding.getRootElement()).getLocation().toFile()
					.getParentFile().getAbsolutePath();
			Element inputOutput = LinkHelper
					.getFlowInputOutputUnchecked((IParameterFlow) parameterBinding.getParentElement(), projectDir)
					.createCopy();
			if (inputOutput != null) {
				outputParameters.addAll(Elements.selectElements(inputOutput,
						"OutputParameters/OutputParameter[string(@hideCoupling) != 'true']"));
				inputParameters.addAll(Elements.selectElements(inputOutput,
						"InputParameters/InputParameter[string(@hideCoupling) != 'true']"));
			}
		} catch (Throwable e) {
			// safe fail;
		}
		return new UnmodifiablePair<List<Element>, List<Element>>(outputParameters, inputParameters);
	}

	private static final String doValidate(IMFElement element, String value, List<Element> parameters) {
		value = StringUtils.defaultString(value);
		if (StringUtils.isBlank(value)) {
			return null;
		}
		if (parameters != null) {
			for (Element param : parameters) {
				if (value.equals(param.valueOf("@name"))) {
					return null;
				}
			}
			return "Invalid parameter";
		} else {
			return "Invalid parameter";
		}
	}

	public static String getSourceText(IMFElement model) {
		String v = model.valueOf("@source");
		if (!v.equals("")) {
			return v;
		}
		v = model.valueOf("@sourceParameterBinding");
		if (!v.equals("")) {
			return WebMLElementLabelProvider.getIdRefsAttributeAsStaticText(model, "sourceParameterBinding");
		}

		return "";
	}

	public static String getTargetText(IMFElement model) {
		String v = model.valueOf("@target");
		if (!v.equals("")) {
			return v;
		}
		v = model.valueOf("@targetVariable");
		if (!v.equals("")) {
			return WebMLElementLabelProvider.getIdRefsAttributeAsStaticText(model, "targetVariable");
		}

		return "";
	}
}
