/*
 * Base for deployment launch-configuration tabs: it holds a deploy attribute category and a web
 * project properties provider, and offers helpers that each build a labelled SWT row for one
 * launch attribute. Each helper binds its row through the inherited binder and then checks the
 * attribute's native type. Subclasses create the tab's top control with createMainArea, then call
 * the add* helpers on a two-column grid. Each label lands in the first column and its input in the
 * second, while checkboxes and links span both. The project and attribute context set on the tab
 * are forwarded to the provider and the binder. setAttributeValue copies a project-derived string
 * into a working copy, typed by the attribute's native type.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.launching.AbstractLaunchConfigurationTab2;
import com.cyderex.commons.eclipse.ui.launching.CheckboxButtonLaunchBinding;
import com.cyderex.commons.eclipse.ui.launching.ComboLaunchBinding;
import com.cyderex.commons.eclipse.ui.launching.ExternalEditorLaunchBinding;
import com.cyderex.commons.eclipse.ui.launching.LinkLaunchBinding;
import com.cyderex.commons.eclipse.ui.launching.PasswordLaunchBinding;
import com.cyderex.commons.eclipse.ui.launching.RadioButtonLaunchBinding;
import com.cyderex.commons.eclipse.ui.launching.TextLaunchBinding;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;

import java.util.List;

import javax.annotation.Nullable;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.core.LaunchConfigurationWorkingCopy;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

abstract class AbstractDeployTab extends AbstractLaunchConfigurationTab2 {
	/**
	 * Category attribute whose formatted name becomes the tab title.
	 */
	private final DeployLaunchAttribute attrCategory;
	/**
	 * Receives the current project from doSetProject, so project-based lookups made by subclasses
	 * through it use that project.
	 */
	private final WebProjectPropertiesProvider webProjectPropertiesProvider;

	public AbstractDeployTab(DeployLaunchAttribute attrCategory, WebProjectPropertiesProvider webProjectPropertiesProvider) {
		// Both arguments are required; a null fails at construction with NullPointerException
		// rather than later, when the tab is drawn.
		this.attrCategory = Preconditions.checkNotNull(attrCategory);
		this.webProjectPropertiesProvider = Preconditions.checkNotNull(webProjectPropertiesProvider);
	}

	/**
	 * Leaves the working copy untouched, so this tab puts no defaults into a new configuration.
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
	}

	/**
	 * Final, so every deploy tab is titled from its category, formatted as capitalized words.
	 */
	@Override
	public final String getName() {
		return Enums2.toString(attrCategory, WordFormat.CAPITALIZED_WORDS);
	}
	
	/**
	 * Each concrete tab must supply this hook, which receives the configuration being loaded.
	 */
	protected abstract void doAdditionalPreInitializeFrom(ILaunchConfiguration configuration);
	
	/**
	 * Only forwards the project to the shared provider; the tab itself stores no project.
	 */
	@Override
	protected final void doSetProject(IProject project) {
		getWebProjectPropertiesProvider().setProject(project);
	}
	
	protected final DeployLaunchAttribute getAttributeCategory() {
		return attrCategory;
	}
	
	protected final WebProjectPropertiesProvider getWebProjectPropertiesProvider() {
		return webProjectPropertiesProvider;
	}
	
	/**
	 * Returns a composite that fills and grabs space in both directions, laid out in numColumns
	 * columns that may differ in width; tab pages use two columns, one for the label and one for
	 * the input.
	 */
	protected final Composite createFillGrabArea(Composite parent, int numColumns) {
		Composite area = new Composite(parent, SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(area);
		GridLayoutFactory.swtDefaults().numColumns(numColumns).equalWidth(false).applyTo(area);
		return area;
	}
	
	/**
	 * Builds a one-column fill area and registers it as the tab's top-level control through
	 * setControl, so content added to it is what the tab shows.
	 */
	protected final Composite createMainArea(Composite parent) {
		Composite mainArea = createFillGrabArea(parent, 1);
		setControl(mainArea);
		return mainArea;
	}

	/**
	 * Throws IllegalStateException when the provider knows the attribute's native type and it is
	 * not exactly expectedType; the test is Class identity, so a subclass does not match. An
	 * unknown type, reported as null, skips the check.
	 */
	protected final void checkNativeType(ILaunchAttributeProvider attribute, Class<?> expectedType) {
		Class<?> type = WebProjectPropertiesProvider.getNativeAttributeType(attribute);
		if(type != null) {
			Preconditions.checkState(type == expectedType);
		}
	}

	/**
	 * The label is the attribute name in PHRASE form with a colon appended.
	 */
	protected final TextLaunchBinding<?> addTextField(Composite parent, DeployLaunchAttribute attr) {
		return addTextField(parent, String.format("%s:", Enums2.toString(attr, WordFormat.PHRASE)), attr);
	}
	
	/**
	 * Adds a label in the first column and a single-line bordered text in the second. The text is
	 * indented by the width of the error overlay image, the same indent every input helper uses,
	 * so the inputs line up. The binding is bound before the String type check, so a mismatch
	 * throws after the widgets already exist.
	 */
	protected final TextLaunchBinding<?> addTextField(Composite parent, String labelText, ILaunchAttributeProvider attr) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(labelText);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).applyTo(label);
		Text text = new Text(parent, SWT.SINGLE | SWT.BORDER);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).indent(CommonImage.ERROR_OVR.get().getBounds()
				.width, 0).grab(true, false).applyTo(text);
		TextLaunchBinding<?> binding = getBinder().on(label, text, attr);
		binding.bind();
		checkNativeType(attr, String.class);
		return binding;
	}
	
	/**
	 * The checkbox text is the encrypt attribute's PHRASE name, and the field label is attr's
	 * PHRASE name plus a colon.
	 */
	protected final PasswordLaunchBinding<?> addPasswordField(Composite parent, DeployLaunchAttribute attr, DeployLaunchAttribute encryptAttr) {
		return addPasswordField(parent, Enums2.toString(encryptAttr, WordFormat.PHRASE), String.format("%s:", Enums2.toString(attr, WordFormat.PHRASE)), attr, encryptAttr);
	}
	
	/**
	 * Builds two rows: a checkbox spanning both columns for the encrypt flag, then a label and
	 * text for the value. attr must be String-typed; encryptAttr, when not null, must be
	 * Boolean-typed.
	 */
	protected final PasswordLaunchBinding<?> addPasswordField(Composite parent, String labelEncryptText, String labelText, ILaunchAttributeProvider attr, ILaunchAttributeProvider encryptAttr) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(labelEncryptText);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).span(2, 1).applyTo(button);
		Label label = new Label(parent, SWT.NONE);
		label.setText(labelText); 
		Text text = new Text(parent, SWT.SINGLE | SWT.BORDER);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).indent(CommonImage.ERROR_OVR.get().getBounds()
				.width, 0).grab(true, false).applyTo(text);
		PasswordLaunchBinding<?> binding = getBinder().on(label, text, button, attr, encryptAttr);
		binding.bind();
		checkNativeType(attr, String.class);
		if(encryptAttr != null) {
			checkNativeType(encryptAttr, Boolean.class);
		}
		return binding;
	}

	/**
	 * The checkbox's own text is the attribute's PHRASE name, with no colon.
	 */
	protected final CheckboxButtonLaunchBinding<?> addBooleanField(Composite parent, DeployLaunchAttribute attr) {
		return addBooleanField(parent, Enums2.toString(attr, WordFormat.PHRASE), attr);
	}
	
	/**
	 * A single checkbox spanning both columns takes a whole row with no separate label; the
	 * attribute must be Boolean-typed.
	 */
	protected final CheckboxButtonLaunchBinding<?> addBooleanField(Composite parent, String labelText, ILaunchAttributeProvider attr) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(labelText);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).span(2, 1).applyTo(button);
		CheckboxButtonLaunchBinding<?> binding = getBinder().on(button, attr);
		binding.bind();
		checkNativeType(attr, Boolean.class);
		return binding;
	}

	protected ComboLaunchBinding<?> addComboField(Composite parent, DeployLaunchAttribute attr, Supplier<? extends List<String>> labelsSupplier, Supplier<? extends List<String>> valuesSupplier) {
		return addComboField(parent, String.format("%s:", Enums2.toString(attr, WordFormat.PHRASE)), attr, labelsSupplier, valuesSupplier);
	}
	
	/**
	 * The drop-down is read-only, so only listed entries can be chosen. The binding draws its
	 * display labels and stored values from the two suppliers, and the attribute must be
	 * String-typed.
	 */
	protected ComboLaunchBinding<?> addComboField(Composite parent, String labelText, ILaunchAttributeProvider attr, Supplier<? extends List<String>> labelsSupplier, Supplier<? extends List<String>> valuesSupplier) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(labelText);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).applyTo(label);
		Combo combo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).indent(CommonImage.ERROR_OVR.get().getBounds()
				.width, 0).grab(true, false).applyTo(combo);
		ComboLaunchBinding<?> binding = getBinder().on(label, combo, attr).labelsSupplier(labelsSupplier).valuesSupplier(valuesSupplier);
		binding.bind();
		checkNativeType(attr, String.class);
		return binding;
	}

	protected RadioButtonLaunchBinding<?> addRadioField(Composite parent, DeployLaunchAttribute attr, boolean horizontal, List<String> labels, Supplier<? extends List<String>> valuesSupplier) {
		return addRadioField(parent, String.format("%s:", Enums2.toString(attr, WordFormat.PHRASE)), attr, horizontal, labels, valuesSupplier);
	}
	
	/**
	 * Radio buttons go in an indented inner composite in the second column. Horizontal gives one
	 * grid column per label, so three labels make one row of three, while vertical stacks them in
	 * one column. Values come from valuesSupplier, and the attribute must be String-typed.
	 */
	protected RadioButtonLaunchBinding<?> addRadioField(Composite parent, String labelText, ILaunchAttributeProvider attr, boolean horizontal, List<String> labels, Supplier<? extends List<String>> valuesSupplier) {
		// Labels are required because their count sets both the number of buttons and the
		// horizontal column count.
		Preconditions.checkNotNull(labels);	
		Label label = new Label(parent, SWT.NONE);
		label.setText(labelText);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).applyTo(label);
		Composite container = new Composite(parent, SWT.NONE);
		GridDataFactory.swtDefaults().indent(CommonImage.ERROR_OVR.get().getBounds().width, 0).align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(container);
		GridLayoutFactory.fillDefaults().numColumns(horizontal ? labels.size() : 1).applyTo(container);
		Button[] buttons = new Button[labels.size()];
		for(int i = 0; i < buttons.length; i++) {
			Button button = new Button(container, SWT.RADIO);
			// A null label shows as an empty button rather than failing.
			button.setText(Strings.nullToEmpty(labels.get(i)));
			buttons[i] = button;
		}
		RadioButtonLaunchBinding<?> binding = getBinder().on(label, buttons, attr).valuesSupplier(valuesSupplier);
		binding.bind();
		checkNativeType(attr, String.class);
		return binding;
	}
	
	/**
	 * There is no separate label: the link spans both columns, takes its text from textSupplier
	 * and reports clicks to selectionListener. The attribute must be String-typed.
	 */
	protected LinkLaunchBinding<?> addLinkField(Composite parent, ILaunchAttributeProvider attr, Supplier<String> textSupplier, SelectionListener selectionListener) {
		Link link = new Link(parent, SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).span(2, 1).applyTo(link);
		LinkLaunchBinding<?> binding = getBinder().on(link, attr).textSupplier(textSupplier).selectionListener(selectionListener);
		binding.bind();
		checkNativeType(attr, String.class);
		return binding;
	}
	
	protected final ExternalEditorLaunchBinding<?> addExternalEditor(Composite parent, DeployLaunchAttribute attr, boolean supportEditableText, ExternalEditorLaunchBinding.IPerformer performer, ExternalEditorLaunchBinding.IApplier applier) {
		return addExternalEditor(parent, String.format("%s:", Enums2.toString(attr, WordFormat.PHRASE)), attr, supportEditableText, performer, applier);
	}
	
	/**
	 * The label goes in the first column. The second holds a zero-margin, two-column panel with an
	 * indented text and a " ... " button, which the binding wires to performer and applier.
	 * supportEditableText is handed to the binding along with the text.
	 */
	protected final ExternalEditorLaunchBinding<?> addExternalEditor(Composite parent, String labelText, ILaunchAttributeProvider attr, boolean supportEditableText, ExternalEditorLaunchBinding.IPerformer performer, ExternalEditorLaunchBinding.IApplier applier) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(labelText);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).applyTo(label);
		Composite controlPanel = new Composite(parent, SWT.NONE);
		// The panel takes the parent's font so its text and button match the surrounding rows.
		controlPanel.setFont(controlPanel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(controlPanel);
		GridLayoutFactory.swtDefaults().numColumns(2).margins(0, 0).applyTo(controlPanel);
		Text text = new Text(controlPanel, SWT.SINGLE | SWT.BORDER);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).indent(CommonImage.ERROR_OVR.get()
				.getBounds().width, 0).grab(true, false).applyTo(text);
		Button button = new Button(controlPanel, SWT.NONE);
		button.setText(" ... ");
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).applyTo(button);
		ExternalEditorLaunchBinding<?> binding = getBinder().on(label, text, supportEditableText, button, attr).perfomer(performer).applier(applier);
		binding.bind();
		checkNativeType(attr, String.class);
		return binding;
	}
	
	/**
	 * A null context is accepted and passed straight to the binder.
	 */
	@Override
	public final void setContext(@Nullable ILaunchAttributeProviderContext context) {
		getBinder().setContext(context);
	}
	
	/**
	 * Null or empty values are skipped, leaving any existing attribute as it is. Boolean-typed
	 * attributes are parsed with Boolean.parseBoolean, so "TRUE" gives true and "yes" gives false.
	 * Any other type, including an unknown one, is stored as the raw string.
	 */
	protected static void setAttributeValue(LaunchConfigurationWorkingCopy lcwp, String attributeValueFromPrj, ILaunchAttributeProvider attribute, String attributeKey) {
		if(Strings.isNullOrEmpty(attributeValueFromPrj)) {
			return;
		}
		Class<?> attrType = WebProjectPropertiesProvider.getNativeAttributeType(attribute);
		if(attrType == Boolean.class) {
			lcwp.setAttribute(attributeKey, Boolean.parseBoolean(attributeValueFromPrj));
		} else {
			lcwp.setAttribute(attributeKey, attributeValueFromPrj);	
		}
	}
}
