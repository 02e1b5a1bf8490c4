/*
 * Builds the general settings page of a component editor and binds each SWT widget to an attribute
 * or child element of a dom4j root element through PluginTypeHelper. Each listener writes the
 * widget's value into the root element and calls setDirty. On a read-only page, listeners instead
 * call adjustValues so the widget goes back to the model's value. doAdjustValues copies the model
 * into the widgets, and adjustEnabledStates enables the controls that depend on the scope radios
 * and on other checks. adjustBeforeSave clears flags that do not fit the current scope and records
 * the checkbox selections in statesBeforeSave; doAdjustValues and cleanBeforeStates read those
 * records back.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.ComponentScope;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.editors.ComponentFormEditor;
import com.cyderex.ide.units.internal.core.PluginTypeHelper;
import com.cyderex.mf.ui.editors.FormEditors;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;

/**
 * Page holding general information, scope type, flow capabilities and validation support for a
 * component type, with every value read from and written to getRootElement().
 */
public final class ComponentGeneralPage extends
		AbstractGeneralPage<ComponentFormEditor> {

	/**
	 * Mirrors the "customIcon" attribute; placed on its own row across both columns of the general
	 * panel.
	 */
	private Button customIconCheck;
	/**
	 * Shows getType().getName(); the field is disabled, so it cannot be typed into whatever the
	 * editable flag says.
	 */
	private Text typeText;
	private Text idPrefixText;
	private Text namePrefixText;
	/**
	 * Filled only by doAdjustValues with the normalized form of the ID prefix; disabled so it
	 * reads as derived, not editable.
	 */
	private Label normalizedIdPrefixLabel;
	private Label normalizedNamePrefixLabel;
	private Text labelText;
	private Label normalizedLabel;
	private Button isFormBasedCheck;
	private Button isAccessAwareCheck;
	private Button isValidationAwareCheck;
	private Button isErrorFlowSourceCheck;
	private Button isSuccessFlowSourceCheck;
	private Button isMultipleSuccessFlowCardinalityCheck;
	private Button isMultipleErrorFlowCardinalityCheck;
	private Button isNavigationFlowSourceCheck;
	private Button isDataFlowSourceCheck;
	/**
	 * The three scope radios are read together by the radio listener and by adjustEnabledStates.
	 * doAdjustValues selects at most one of them from the content and operation flags, and none
	 * when both flags are false.
	 */
	private Button viewComponentRadio;
	private Button operationRadio;
	private Button bothComponentScopeRadio;
	private Button isNavigationFlowTargetCheck;
	private Button isDataFlowTargetCheck;
	private Button isSuccessFlowTargetCheck;
	private Button isErrorFlowTargetCheck;
	/** script text for success flow codes */
	private Text successFlowCodesText;
	/** script text for error flow codes */
	private Text errorFlowCodesText;
	
	/**
	 * readOnly goes to the superclass; every listener below checks isReadOnly() before touching
	 * the model.
	 */
	public ComponentGeneralPage(ComponentFormEditor editor, boolean readOnly) {
		super(editor, readOnly);
	}

	/**
	 * Lays out six sections in a two-column table. Creation order decides placement because
	 * TableWrapLayout fills cells row by row.
	 */
	@Override
	protected void fillBody(Composite body, FormToolkit toolkit) {
		// Two columns: row 1 is general (rowspan 2) and interaction flows; row 2 puts success
		// flows in the right column; row 3 is type and error flows (rowspan 2); row 4 puts
		// validation in the left column under type.
		FormEditors.setTableWrapLayout(body, 2);

		Section generalInformationPanel = toolkit.createSection(body,
				ExpandableComposite.TITLE_BAR);
		generalInformationPanel.setText("General Information");
		Composite client = createClientComposite(generalInformationPanel, 2,
				toolkit);
		fillGeneralInformationPanel(client, toolkit);
		// The rowspan of 2 set next keeps column 0 of the second row taken, which is what pushes
		// the success flow section into the right column beside it.
		setFillGrabTableLayoutData(generalInformationPanel, 1);
		((TableWrapData) generalInformationPanel.getLayoutData()).rowspan = 2;

		Composite interactionFlowPanel = createInteractionFlowSection(body,
				toolkit);
		setFillGrabTableLayoutData(interactionFlowPanel, 1);

		Composite successFlowPanel = createSuccessFlowSection(body,
				toolkit);
		setFillGrabTableLayoutData(successFlowPanel, 1);
		
		Composite typeFlowPanel = createTypeSection(body, toolkit);
		// Type grabs vertical space so that it and validation together fill the height spanned by
		// the error flow section.
		setFillGrabTableLayoutData(typeFlowPanel, 1);
		((TableWrapData) typeFlowPanel.getLayoutData()).grabVertical = true;

		Composite errorFlowPanel = createErrorFlowSection(body,
				toolkit);
		// The rowspan of 2 makes error flows reach down beside the validation section, which is
		// created next.
		setFillGrabTableLayoutData(errorFlowPanel, 1);
		((TableWrapData) errorFlowPanel.getLayoutData()).rowspan = 2;

		Composite validationPanel = createValidationSection(body, toolkit);
		setFillGrabTableLayoutData(validationPanel, 1);
	}

	/**
	 * Fills a two-column grid of label and control pairs. The prefix and label rows are followed
	 * by an empty label and a normalized-value label, so the derived value sits under its input
	 * field.
	 */
	private void fillGeneralInformationPanel(Composite client,
			FormToolkit toolkit) {
		Label labelSmall;
		{
			// When editable, the second cell is a hyperlink that runs importIcon(16). It shows a
			// blank image while the import runs, then whatever small icon getType() returns
			// afterwards.
			labelSmall = toolkit.createLabel(client, "16x16 Icon:");
			labelSmall.setForeground(
					toolkit.getColors().getColor(IFormColors.TITLE));
			if (!isReadOnly()) {
				final ImageHyperlink hyperlinkIcon = toolkit
						.createImageHyperlink(client, SWT.NONE);
				hyperlinkIcon.addHyperlinkListener(new HyperlinkAdapter() {

					public void linkActivated(HyperlinkEvent e) {
						hyperlinkIcon.setImage(CommonImage.BLANK.get());
						importIcon(16);
						hyperlinkIcon.setImage(getType().getSmallIcon());
					}

				});
				hyperlinkIcon.setForeground(
						toolkit.getColors().getColor(IFormColors.TITLE));
				hyperlinkIcon.setImage(getType().getSmallIcon());
			} else {
				// On a read-only page, a plain label showing the current small icon fills the
				// second cell instead of the clickable link.
				labelSmall = toolkit.createLabel(client, "");
				labelSmall.setForeground(
						toolkit.getColors().getColor(IFormColors.TITLE));
				labelSmall.setImage(getType().getSmallIcon());
			}
		}

		Label labelBig;
		{
			// Same pattern as the 16x16 row, but with importIcon(32) and the type's big icon.
			labelBig = toolkit.createLabel(client, "32x32 Icon:");
			labelBig.setForeground(
					toolkit.getColors().getColor(IFormColors.TITLE));
			if (!isReadOnly()) {
				final ImageHyperlink hyperlinkIcon = toolkit
						.createImageHyperlink(client, SWT.NONE);
				hyperlinkIcon.addHyperlinkListener(new HyperlinkAdapter() {

					public void linkActivated(HyperlinkEvent e) {
						hyperlinkIcon.setImage(CommonImage.BLANK.get());
						importIcon(32);
						hyperlinkIcon.setImage(getType().getBigIcon());
					}
				});
				hyperlinkIcon.setForeground(
						toolkit.getColors().getColor(IFormColors.TITLE));
				hyperlinkIcon.setImage(getType().getBigIcon());
			} else {
				labelBig = toolkit.createLabel(client, "");
				labelBig.setForeground(
						toolkit.getColors().getColor(IFormColors.TITLE));
				labelBig.setImage(getType().getBigIcon());
			}
		}

		{
			// The check is not disabled on read-only pages; a click still toggles it, so the
			// listener calls adjustValues to put the model value back.
			customIconCheck = toolkit.createButton(client, "Instance Icon",
					SWT.CHECK);
			setTableLayoutData(customIconCheck, 2);
			customIconCheck.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					if (isReadOnly()) {
						adjustValues();
						return;
					}
					// Writes the selection as the string "true" or "false" and marks the editor
					// dirty without checking whether the value changed.
					PluginTypeHelper.setAttribute(getRootElement(),
							"customIcon",
							Boolean.toString(customIconCheck.getSelection()));
					setDirty();
				}

			});
		}

		{
			Label label = toolkit.createLabel(client, "Name:");
			label.setForeground(
					toolkit.getColors().getColor(IFormColors.TITLE));
			typeText = toolkit.createText(client, getType().getName(),
					SWT.SINGLE);
			setFillGrabTableLayoutData(typeText, 1);
			typeText.setEnabled(false);
			typeText.setEditable(!isReadOnly());
		}

		{
			Label label = toolkit.createLabel(client, "ID Prefix:");
			label.setForeground(
					toolkit.getColors().getColor(IFormColors.TITLE));
			idPrefixText = toolkit.createText(client, "",
					SWT.SINGLE);
			setFillGrabTableLayoutData(idPrefixText, 1);
			// Every key release writes the whole field text. setDirty and the adjustValues refresh
			// of the normalized label run only when setIdPrefix returns true.
			idPrefixText.addKeyListener(new KeyAdapter() {

				@Override
				public void keyReleased(KeyEvent e) {
					// No revert is needed here, because the field is made non-editable on
					// read-only pages.
					if (isReadOnly()) {
						return;
					}
					if (PluginTypeHelper.setIdPrefix(getRootElement(),
							idPrefixText.getText())) {
						setDirty();
						adjustValues();
					}
				}

			});
			idPrefixText.setEditable(!isReadOnly());

			// Empty placeholder for the first column, so the normalized label lines up under the
			// input in the second column.
			label = toolkit.createLabel(client, "");

			normalizedIdPrefixLabel = toolkit.createLabel(client, "");
			setFillGrabTableLayoutData(normalizedIdPrefixLabel, 1);
			normalizedIdPrefixLabel.setEnabled(false);
		}

		{
			Label label = toolkit.createLabel(client, "Name Prefix:");
			label.setForeground(
					toolkit.getColors().getColor(IFormColors.TITLE));
			namePrefixText = toolkit.createText(client, "",
					SWT.SINGLE);
			setFillGrabTableLayoutData(namePrefixText, 1);
			// Same flow as the ID prefix field, through setNamePrefix.
			namePrefixText.addKeyListener(new KeyAdapter() {

				@Override
				public void keyReleased(KeyEvent e) {
					if (isReadOnly()) {
						return;
					}
					if (PluginTypeHelper.setNamePrefix(getRootElement(),
							namePrefixText.getText())) {
						setDirty();
						adjustValues();
					}
				}

			});
			namePrefixText.setEditable(!isReadOnly());

			label = toolkit.createLabel(client, "");

			normalizedNamePrefixLabel = toolkit.createLabel(client, "");
			setFillGrabTableLayoutData(normalizedNamePrefixLabel, 1);
			normalizedNamePrefixLabel.setEnabled(false);
		}

		{
			Label label = toolkit.createLabel(client, "Label:");
			label.setForeground(
					toolkit.getColors().getColor(IFormColors.TITLE));
			labelText = toolkit.createText(client, "", SWT.SINGLE);
			// Same flow as the prefix fields, through setLabel; the field's layout data is set
			// after the listener.
			labelText.addKeyListener(new KeyAdapter() {

				@Override
				public void keyReleased(KeyEvent e) {
					if (isReadOnly()) {
						return;
					}
					if (PluginTypeHelper.setLabel(getRootElement(),
							labelText.getText())) {
						setDirty();
						adjustValues();
					}
				}

			});
			labelText.setEditable(!isReadOnly());
			setFillGrabTableLayoutData(labelText, 1);

			label = toolkit.createLabel(client, "");

			normalizedLabel = toolkit.createLabel(client, "");
			setFillGrabTableLayoutData(normalizedLabel, 1);
			normalizedLabel.setEnabled(false);
		}

	}

	/**
	 * Uses six columns so that each scope radio spans two and all three share one row, while each
	 * check spans six and gets a full row.
	 */
	private Composite createTypeSection(Composite body, FormToolkit toolkit) {
		Section section = toolkit.createSection(body,
				ExpandableComposite.TITLE_BAR);
		section.setText("Type");
		Composite client = createClientComposite(section, 6, toolkit);


		// The project type decides which scope radios are enabled, through createScopeButton.
		ComponentsProjectType componentsProjectType = getEditor()
				.getComponentsProjectType();

		viewComponentRadio = createScopeButton(client, toolkit,
				ComponentScope.ONLY_VIEW_COMPONENT, componentsProjectType);
		setFillTableLayoutData(viewComponentRadio, 2);

		operationRadio = createScopeButton(client, toolkit,
				ComponentScope.ONLY_OPERATION, componentsProjectType);
		setFillTableLayoutData(operationRadio, 2);

		bothComponentScopeRadio = createScopeButton(client, toolkit,
				ComponentScope.BOTH, componentsProjectType);
		setFillTableLayoutData(bothComponentScopeRadio, 2);

		// One listener serves all three radios. SWT sends Selection to both the radio being
		// deselected and the one being selected, so the handler can run twice per click; setType
		// always receives the full state of all three.
		Listener radioListener = new Listener() {

			public void handleEvent(Event event) {
				if (isReadOnly()) {
					adjustValues();
					return;
				}
				// Marking dirty and refreshing the editor pages happen only when setType returns
				// true.
				if (PluginTypeHelper.setType(getRootElement(),
						viewComponentRadio.getSelection(),
						operationRadio.getSelection(),
						bothComponentScopeRadio.getSelection())) {
					setDirty();
					refreshEditorPages();
				}
			}
		
		};
		viewComponentRadio.addListener(SWT.Selection, radioListener);
		operationRadio.addListener(SWT.Selection, radioListener);
		bothComponentScopeRadio.addListener(SWT.Selection, radioListener);

		{
			// Form based is also enabled and disabled by adjustEnabledStates, which requires a
			// view scope and a placeable layout component.
			isFormBasedCheck = toolkit.createButton(client, "Form based",
					SWT.CHECK);
			setTableLayoutData(isFormBasedCheck, 6);
			isFormBasedCheck.setImage(ComponentsImages.FORM.get());
			isFormBasedCheck.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					if (isReadOnly()) {
						adjustValues();
						return;
					}
					PluginTypeHelper.setAttribute(getRootElement(),
							"formBased", Boolean
									.toString(isFormBasedCheck.getSelection()));
					setDirty();
				}

			});
		}

		{
			isAccessAwareCheck = toolkit.createButton(client, "Access Aware",
					SWT.CHECK);
			setTableLayoutData(isAccessAwareCheck, 6);
			isAccessAwareCheck.setImage(ComponentsImages.FORM.get());
			isAccessAwareCheck.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					if (isReadOnly()) {
						adjustValues();
						return;
					}
					PluginTypeHelper.setAttribute(getRootElement(),
							"accessAware", Boolean
									.toString(isAccessAwareCheck.getSelection()));
					setDirty();
				}

			});
		}
		return section;
	}

	/**
	 * Creates a radio labelled with scope.label and enables it only if the scope is supported by
	 * the project type. doAdjustValues may still select a disabled radio when the model says so.
	 */
	private static Button createScopeButton(Composite client,
			FormToolkit toolkit, ComponentScope scope,
			ComponentsProjectType componentsProjectType) {
		Button btn = toolkit.createButton(client, scope.label, SWT.RADIO);
		btn.setEnabled(scope.isSupportedBy(componentsProjectType));
		return btn;
	}

	/**
	 * Single check bound to the "validationAware" attribute.
	 */
	private Composite createValidationSection(Composite body,
			FormToolkit toolkit) {
		Section section = toolkit.createSection(body,
				ExpandableComposite.TITLE_BAR);
		section.setText("Validation");
		Composite client = createClientComposite(section, 6, toolkit);

		isValidationAwareCheck = toolkit.createButton(client,
				"Supports Validation", SWT.CHECK);
		setTableLayoutData(isValidationAwareCheck, 6);
		// For MOBILE projects the check is disabled but still shows the model value set in
		// doAdjustValues.
		if (getEditor().getComponentsProjectType()==ComponentsProjectType.MOBILE) {
			isValidationAwareCheck.setEnabled(false);
		}
		isValidationAwareCheck.setImage(ComponentsImages.FORM.get());
		isValidationAwareCheck.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (isReadOnly()) {
					adjustValues();
					return;
				}
				PluginTypeHelper.setAttribute(getRootElement(),
						"validationAware",
						Boolean.toString(isValidationAwareCheck.getSelection()));
				setDirty();
			}

		});
		return section;
	}

	/**
	 * Navigation flow source and target, and data flow source and target, each write a flow
	 * attribute through setFlowAttribute.
	 */
	private Composite createInteractionFlowSection(Composite body,
			FormToolkit toolkit) {
		Section section = toolkit.createSection(body,
				ExpandableComposite.TITLE_BAR);
		section.setText("Interaction Flows");
		Composite client = createClientComposite(section, 2, toolkit);
		
		{
			isNavigationFlowSourceCheck = toolkit.createButton(client,
					"Navigation Flow Source", SWT.CHECK);
			setTableLayoutData(isNavigationFlowSourceCheck, 2);
			isNavigationFlowSourceCheck.setImage(ComponentsImages.LINK_SOURCE.get());
			isNavigationFlowSourceCheck.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					if (isReadOnly()) {
						adjustValues();
						return;
					}
					PluginTypeHelper.setFlowAttribute(getRootElement(),
							"navigationFlowSource", Boolean
									.toString(isNavigationFlowSourceCheck
											.getSelection()));
					setDirty();
					// Rerunning enabled states keeps dependent controls in step;
					// adjustEnabledStates itself only reads the navigation checks through the
					// scope, not this one.
					adjustEnabledStates();
				}

			});
		}

		{
			// Target of navigation flows; enabled only for view-component scopes by
			// adjustEnabledStates.
			isNavigationFlowTargetCheck = toolkit.createButton(client,
					"Navigation Flow Target", SWT.CHECK);
			setTableLayoutData(isNavigationFlowTargetCheck, 2);
			isNavigationFlowTargetCheck
					.setImage(ComponentsImages.LINK_TARGET.get());
			isNavigationFlowTargetCheck
					.addSelectionListener(new SelectionAdapter() {

						@Override
						public void widgetSelected(SelectionEvent e) {
							if (isReadOnly()) {
								adjustValues();
								return;
							}
							PluginTypeHelper
									.setFlowAttribute(
											getRootElement(),
											"navigationFlowTarget",
											Boolean
													.toString(isNavigationFlowTargetCheck
															.getSelection()));
							setDirty();
							adjustEnabledStates();
						}

					});
		}
		{
			// Data flow checks are never disabled by adjustEnabledStates, whatever scope is
			// selected.
			isDataFlowSourceCheck = toolkit
					.createButton(client, "Data Flow Source", SWT.CHECK);
			setTableLayoutData(isDataFlowSourceCheck, 2);
			isDataFlowSourceCheck.setImage(ComponentsImages.LINK_SOURCE.get());
			isDataFlowSourceCheck.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					if (isReadOnly()) {
						adjustValues();
						return;
					}
					PluginTypeHelper.setFlowAttribute(getRootElement(),
							"dataFlowSource", Boolean
									.toString(isDataFlowSourceCheck
											.getSelection()));
					setDirty();
					adjustEnabledStates();
				}

			});
		}

		{
			// Unlike the other flow checks, this listener does not rerun adjustEnabledStates.
			isDataFlowTargetCheck = toolkit
					.createButton(client, "Data Flow Target", SWT.CHECK);
			setTableLayoutData(isDataFlowTargetCheck, 2);
			isDataFlowTargetCheck.setImage(ComponentsImages.LINK_TARGET.get());
			isDataFlowTargetCheck.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					if (isReadOnly()) {
						adjustValues();
						return;
					}
					PluginTypeHelper.setFlowAttribute(getRootElement(),
							"dataFlowTarget", Boolean
									.toString(isDataFlowTargetCheck
											.getSelection()));
					setDirty();
				}

			});
		}
		return section;
	}

	/**
	 * Success source, success target, multiple-success cardinality and a multi-line script for
	 * success codes.
	 */
	private Composite createSuccessFlowSection(Composite body,
			FormToolkit toolkit) {
		Section section = toolkit.createSection(body,
				ExpandableComposite.TITLE_BAR);
		section.setText("Success Flows");
		Composite client = createClientComposite(section, 2, toolkit);

		{
			isSuccessFlowSourceCheck = toolkit.createButton(client,
					"Success Flow Source", SWT.CHECK);
			setTableLayoutData(isSuccessFlowSourceCheck, 2);
			isSuccessFlowSourceCheck
					.setImage(ComponentsImages.SUCCESS_FLOW_SOURCE.get());
			isSuccessFlowSourceCheck
					.addSelectionListener(new SelectionAdapter() {

						@Override
						public void widgetSelected(SelectionEvent e) {
							if (isReadOnly()) {
								adjustValues();
								return;
							}
							PluginTypeHelper
									.setFlowAttribute(
											getRootElement(),
											"successFlowSource",
											Boolean
													.toString(isSuccessFlowSourceCheck
															.getSelection()));
							setDirty();
							// Needed because the multiple-success check and the codes script are
							// enabled only while this check is selected.
							adjustEnabledStates();
						}

					});
		}
		{
			isSuccessFlowTargetCheck = toolkit.createButton(client,
					"Success Flow Target", SWT.CHECK);
			setTableLayoutData(isSuccessFlowTargetCheck, 2);
			isSuccessFlowTargetCheck
					.setImage(ComponentsImages.SUCCESS_FLOW_TARGET.get());
			isSuccessFlowTargetCheck
					.addSelectionListener(new SelectionAdapter() {

						@Override
						public void widgetSelected(SelectionEvent e) {
							if (isReadOnly()) {
								adjustValues();
								return;
							}
							PluginTypeHelper
									.setFlowAttribute(
											getRootElement(),
											"successFlowTarget",
											Boolean
													.toString(isSuccessFlowTargetCheck
															.getSelection()));
							setDirty();
						}

					});
		}

		{
			// Enabled only when the scope includes operation and success flow source is ticked;
			// its own selection also gates the codes script field.
			isMultipleSuccessFlowCardinalityCheck = toolkit.createButton(client,
					"Multiple Success Flows", SWT.CHECK);
			setTableLayoutData(isMultipleSuccessFlowCardinalityCheck, 2);
			isMultipleSuccessFlowCardinalityCheck
					.setImage(ComponentsImages.MULTI_SUCCESS_FLOWS.get());
			isMultipleSuccessFlowCardinalityCheck
					.addSelectionListener(new SelectionAdapter() {

						@Override
						public void widgetSelected(SelectionEvent e) {
							if (isReadOnly()) {
								adjustValues();
								return;
							}
							PluginTypeHelper
									.setFlowAttribute(
											getRootElement(),
											"multipleSuccessFlowCardinality",
											Boolean
													.toString(isMultipleSuccessFlowCardinalityCheck
															.getSelection()));
							setDirty();
							adjustEnabledStates();
						}

					});
		}

		{
			Label label = toolkit.createLabel(client, "Success Flow Codes Script:");
			label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
			setFillGrabTableLayoutData(label,2);

			// Multi-line field that owns the optional SuccessFlowCodes child element of the root.
			successFlowCodesText = toolkit.createText(client, "", SWT.MULTI);
			TableWrapData codesTextTableWrapData = new TableWrapData(TableWrapData.FILL_GRAB);
			// Height of six text lines, spanning both columns.
			codesTextTableWrapData.heightHint = DialogUtils.convertHeightInCharsToPixels(body, 6);
			codesTextTableWrapData.colspan = 2;
			successFlowCodesText.setLayoutData(codesTextTableWrapData);
			successFlowCodesText.addKeyListener(new KeyAdapter() {
				
				@Override
				public void keyReleased(KeyEvent e)
				{
					// This field stays editable on read-only pages, so adjustValues is used to
					// overwrite what was typed with the model text.
					if(isReadOnly())
					{
						adjustValues();
						return;
					}
					// Keeps the child element in step with the field. For example, typing "a"
					// creates the element with text "a", and deleting it again detaches the
					// element; each of these steps marks the editor dirty.
					Element elem = getRootElement().element("SuccessFlowCodes");
					if(successFlowCodesText.getText().equals(""))
					{
						if(elem != null)
						{
							elem.detach();
							setDirty();							
						} 
					}
					else
					{
						if(elem == null)
						{
							elem = getRootElement().addElement("SuccessFlowCodes");
							// xml:space="preserve" keeps the script's spaces and line breaks from
							// being normalized when the XML is processed.
							elem.addAttribute(DocumentHelper.createQName("space", Namespace.XML_NAMESPACE), "preserve");
							elem.setText(successFlowCodesText.getText());
							setDirty();
						}
						else 
							if(PluginTypeHelper.setText(elem, successFlowCodesText.getText()))
							{
								// When the text changed, the attribute is set again so that an
								// element loaded without it also gets preserve; dom4j updates the
								// value if the attribute already exists.
								elem.addAttribute(DocumentHelper.createQName("space", Namespace.XML_NAMESPACE), "preserve");
								setDirty();
							}
					}
				}
				
			});
			
		}

		return section;
	}
	
	/**
	 * Mirror of the success flow section for error flows, using the ErrorFlowCodes child element.
	 */
	private Composite createErrorFlowSection(Composite body,
			FormToolkit toolkit) {
		Section section = toolkit.createSection(body,
				ExpandableComposite.TITLE_BAR);
		section.setText("Error Flows");
		Composite client = createClientComposite(section, 2, toolkit);

		{
			isErrorFlowSourceCheck = toolkit.createButton(client,
					"Error Flow Source", SWT.CHECK);
			setTableLayoutData(isErrorFlowSourceCheck, 2);
			isErrorFlowSourceCheck
					.setImage(ComponentsImages.ERROR_FLOW_SOURCE.get());
			isErrorFlowSourceCheck
					.addSelectionListener(new SelectionAdapter() {

						@Override
						public void widgetSelected(SelectionEvent e) {
							if (isReadOnly()) {
								adjustValues();
								return;
							}
							PluginTypeHelper
									.setFlowAttribute(
											getRootElement(),
											"errorFlowSource",
											Boolean
													.toString(isErrorFlowSourceCheck
															.getSelection()));
							setDirty();
							adjustEnabledStates();
						}

					});
		}

		{
			isErrorFlowTargetCheck = toolkit.createButton(client,
					"Error Flow Target", SWT.CHECK);
			setTableLayoutData(isErrorFlowTargetCheck, 2);
			// The image of this check is set after its listener is attached, unlike the other
			// checks.
			isErrorFlowTargetCheck
					.addSelectionListener(new SelectionAdapter() {

						@Override
						public void widgetSelected(SelectionEvent e) {
							if (isReadOnly()) {
								adjustValues();
								return;
							}
							PluginTypeHelper
									.setFlowAttribute(
											getRootElement(),
											"errorFlowTarget",
											Boolean
													.toString(isErrorFlowTargetCheck
															.getSelection()));
							setDirty();
						}

					});
			isErrorFlowTargetCheck.setImage(ComponentsImages.ERROR_FLOW_TARGET.get());
		}		
		{
			isMultipleErrorFlowCardinalityCheck = toolkit.createButton(client,
					"Multiple Error Flows", SWT.CHECK);
			setTableLayoutData(isMultipleErrorFlowCardinalityCheck, 2);
			isMultipleErrorFlowCardinalityCheck
					.setImage(ComponentsImages.MULTI_ERROR_FLOWS.get());
			isMultipleErrorFlowCardinalityCheck
					.addSelectionListener(new SelectionAdapter() {

						@Override
						public void widgetSelected(SelectionEvent e) {
							if (isReadOnly()) {
								adjustValues();
								return;
							}
							PluginTypeHelper
									.setFlowAttribute(
											getRootElement(),
											"multipleErrorFlowCardinality",
											Boolean
													.toString(isMultipleErrorFlowCardinalityCheck
															.getSelection()));
							setDirty();
							adjustEnabledStates();
						}

					});
		}
		{
			Label label = toolkit.createLabel(client, "Error Flow Codes Script:");
			label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
			setFillGrabTableLayoutData(label,2);

			// Same create, update and detach handling as the success codes field, on
			// ErrorFlowCodes.
			errorFlowCodesText = toolkit.createText(client, "", SWT.MULTI);
			TableWrapData codesTextTableWrapData = new TableWrapData(TableWrapData.FILL_GRAB);
			codesTextTableWrapData.heightHint = DialogUtils.convertHeightInCharsToPixels(body, 6);
			codesTextTableWrapData.colspan = 2;
			errorFlowCodesText.setLayoutData(codesTextTableWrapData);
			errorFlowCodesText.addKeyListener(new KeyAdapter() {
				
				@Override
				public void keyReleased(KeyEvent e)
				{
					if(isReadOnly())
					{
						adjustValues();
						return;
					}
					Element elem = getRootElement().element("ErrorFlowCodes");
					if(errorFlowCodesText.getText().equals(""))
					{
						if(elem != null)
						{
							elem.detach();
							setDirty();							
						} 
					}
					else
					{
						if(elem == null)
						{
							elem = getRootElement().addElement("ErrorFlowCodes");
							elem.addAttribute(DocumentHelper.createQName("space", Namespace.XML_NAMESPACE), "preserve");
							elem.setText(errorFlowCodesText.getText());
							setDirty();
						}
						else 
							if(PluginTypeHelper.setText(elem, errorFlowCodesText.getText()))
							{
								elem.addAttribute(DocumentHelper.createQName("space", Namespace.XML_NAMESPACE), "preserve");
								setDirty();
							}
					}
				}
				
			});
			
		}

		return section;
	}

	/**
	 * Derives enablement from the radio selections on screen rather than from the model. For
	 * example, with the operation radio on, success source ticked and multiple success unticked,
	 * the multiple check is enabled but the success codes field is disabled. With only the view
	 * radio selected, every success and error control is disabled.
	 */
	@Override
	void adjustEnabledStates() {
		boolean operation = operationRadio.getSelection()
				|| bothComponentScopeRadio.getSelection();
		boolean viewComponent = viewComponentRadio.getSelection()
				|| bothComponentScopeRadio.getSelection();
		// Form based additionally needs this helper to allow a layout component in the current
		// model.
		boolean canPlaceLayoutComponent = PluginTypeHelper.canPlaceLayoutComponent(getRootElement());

		isNavigationFlowSourceCheck.setEnabled(viewComponent);
		isNavigationFlowTargetCheck.setEnabled(viewComponent);
		isSuccessFlowSourceCheck.setEnabled(operation);
		isMultipleSuccessFlowCardinalityCheck
				.setEnabled(operation && isSuccessFlowSourceCheck.getSelection());
		isErrorFlowSourceCheck.setEnabled(operation);
		isMultipleErrorFlowCardinalityCheck
				.setEnabled(operation && isErrorFlowSourceCheck.getSelection());
		successFlowCodesText.setEnabled(operation && isMultipleSuccessFlowCardinalityCheck
				.getSelection() && isSuccessFlowSourceCheck.getSelection());
		errorFlowCodesText.setEnabled(operation && isMultipleErrorFlowCardinalityCheck
				.getSelection() && isErrorFlowSourceCheck.getSelection());
		// Data flow checks, flow target checks other than navigation, and access aware are left as
		// they are here.
		isFormBasedCheck.setEnabled(canPlaceLayoutComponent && viewComponent);
	}

	/**
	 * Copies the model into the widgets. For each flag tracked in statesBeforeSave, the check
	 * shows ticked if either the model or the recorded selection is true.
	 */
	@Override
	void doAdjustValues() {
		customIconCheck.setSelection(PluginTypeHelper
				.hasCustomIcon(getRootElement()));

		boolean content = PluginTypeHelper.isContent(getRootElement());
		boolean operation = PluginTypeHelper.isOperation(getRootElement());

		// Text is replaced only when it differs from the model, so a field the user is typing into
		// is not overwritten by the refresh its own key listener starts.
		if (!PluginTypeHelper.getIdPrefix(getRootElement()).equals(
				idPrefixText.getText())) {
			idPrefixText.setText(PluginTypeHelper
					.getIdPrefix(getRootElement()));
		}
		// The ID prefix is normalized with the literal "comp", while the name prefix and the label
		// are normalized with the type's name.
		normalizedIdPrefixLabel.setText(PluginTypeHelper.getNormalizedIdPrefix(
				getRootElement(), "comp"));
		if (!PluginTypeHelper.getNamePrefix(getRootElement()).equals(
				namePrefixText.getText())) {
			namePrefixText.setText(PluginTypeHelper
					.getNamePrefix(getRootElement()));
		}
		normalizedNamePrefixLabel.setText(PluginTypeHelper
				.getNormalizedNamePrefix(getRootElement(), getType().getName()));
		if (!PluginTypeHelper.getLabel(getRootElement()).equals(
				labelText.getText())) {
			labelText
					.setText(PluginTypeHelper.getLabel(getRootElement()));
		}
		normalizedLabel.setText(PluginTypeHelper.getNormalizedLabel(
				getRootElement(), getType().getName()));

		// Selects at most one scope radio: content only gives view, operation only gives
		// operation, both flags give both, and neither flag selects none.
		viewComponentRadio.setSelection(content && !operation);
		operationRadio.setSelection(!content && operation);
		bothComponentScopeRadio.setSelection(content && operation);
		// Example: on an operation-only type whose navigation source adjustBeforeSave forced to
		// false while storing true, the check stays ticked because the stored entry is TRUE.
		isNavigationFlowSourceCheck.setSelection(PluginTypeHelper
				.isNavigationFlowSource(getRootElement())
				|| Boolean.TRUE.equals(statesBeforeSave
						.get(isNavigationFlowSourceCheck)));
		isNavigationFlowTargetCheck.setSelection(PluginTypeHelper
				.isNavigationFlowTarget(getRootElement())
				|| Boolean.TRUE.equals(statesBeforeSave
						.get(isNavigationFlowTargetCheck)));
		// Data flow and target flags come from the model alone, since adjustBeforeSave never
		// records them.
		isDataFlowSourceCheck.setSelection(PluginTypeHelper
				.isDataFlowSource(getRootElement()));
		isDataFlowTargetCheck.setSelection(PluginTypeHelper
				.isDataFlowTarget(getRootElement()));
		isSuccessFlowSourceCheck.setSelection(PluginTypeHelper
				.isSuccessFlowSource(getRootElement())
				|| Boolean.TRUE.equals(statesBeforeSave
						.get(isSuccessFlowSourceCheck)));
		isSuccessFlowTargetCheck.setSelection(PluginTypeHelper
				.isSuccessFlowTarget(getRootElement()));
		isMultipleSuccessFlowCardinalityCheck
				.setSelection(PluginTypeHelper
						.isMultipleSuccessFlowCardinality(getRootElement())
						|| Boolean
								.TRUE
								.equals(statesBeforeSave
										.get(isMultipleSuccessFlowCardinalityCheck)));
		isErrorFlowSourceCheck.setSelection(PluginTypeHelper
				.isErrorFlowSource(getRootElement())
				|| Boolean.TRUE.equals(statesBeforeSave
						.get(isErrorFlowSourceCheck)));
		isErrorFlowTargetCheck.setSelection(PluginTypeHelper
				.isErrorFlowTarget(getRootElement()));
		isMultipleErrorFlowCardinalityCheck.setSelection(PluginTypeHelper
				.isMultipleErrorFlowCardinality(getRootElement())
				|| Boolean.TRUE.equals(statesBeforeSave
						.get(isMultipleErrorFlowCardinalityCheck)));
		isFormBasedCheck.setSelection(PluginTypeHelper
				.isFormBased(getRootElement())
				|| Boolean.TRUE.equals(statesBeforeSave.get(isFormBasedCheck)));
		isAccessAwareCheck.setSelection(PluginTypeHelper
				.isAccessAware(getRootElement())
				|| Boolean.TRUE.equals(statesBeforeSave.get(isAccessAwareCheck)));
		isValidationAwareCheck.setSelection(PluginTypeHelper
				.isValidationAware(getRootElement())
				|| Boolean.TRUE.equals(statesBeforeSave.get(isValidationAwareCheck)));		
		// Set without comparing, since on editable pages the codes key listeners never call
		// adjustValues and so cannot be disturbed by this.
		successFlowCodesText.setText(PluginTypeHelper.getSuccessFlowCodes(getRootElement()));
		errorFlowCodesText.setText(PluginTypeHelper.getErrorFlowCodes(getRootElement()));
		
	}

	/**
	 * For each check that has a recorded entry, writes the check's current selection back into the
	 * model and removes the entry. Checks without an entry are skipped, so their model values stay
	 * as they are.
	 */
	@Override
	void cleanBeforeStates() {
		if (statesBeforeSave.containsKey(isNavigationFlowSourceCheck)) {
			PluginTypeHelper.setFlowAttribute(getRootElement(),
					"navigationFlowSource",
					Boolean.toString(isNavigationFlowSourceCheck.getSelection()));
			statesBeforeSave.remove(isNavigationFlowSourceCheck);
		}
		if (statesBeforeSave.containsKey(isNavigationFlowTargetCheck)) {
			PluginTypeHelper.setFlowAttribute(getRootElement(),
					"navigationFlowTarget",
					Boolean.toString(isNavigationFlowTargetCheck.getSelection()));
			statesBeforeSave.remove(isNavigationFlowTargetCheck);
		}
		if (statesBeforeSave.containsKey(isSuccessFlowSourceCheck)) {
			PluginTypeHelper.setFlowAttribute(getRootElement(),
					"successFlowSource",
					Boolean.toString(isSuccessFlowSourceCheck.getSelection()));
			statesBeforeSave.remove(isSuccessFlowSourceCheck);
		}
		if (statesBeforeSave.containsKey(isMultipleSuccessFlowCardinalityCheck)) {
			PluginTypeHelper.setFlowAttribute(getRootElement(),
					"multipleSuccessFlowCardinality",
					Boolean.toString(isMultipleSuccessFlowCardinalityCheck.getSelection()));
			statesBeforeSave.remove(isMultipleSuccessFlowCardinalityCheck);
		}
		if (statesBeforeSave.containsKey(isErrorFlowSourceCheck)) {
			PluginTypeHelper.setFlowAttribute(getRootElement(),
					"errorFlowSource",
					Boolean.toString(isErrorFlowSourceCheck.getSelection()));
			statesBeforeSave.remove(isErrorFlowSourceCheck);
		}
		if (statesBeforeSave.containsKey(isMultipleErrorFlowCardinalityCheck)) {
			PluginTypeHelper.setFlowAttribute(getRootElement(),
					"multipleErrorFlowCardinality",
					Boolean.toString(isMultipleErrorFlowCardinalityCheck.getSelection()));
			statesBeforeSave.remove(isMultipleErrorFlowCardinalityCheck);
		}
		if (statesBeforeSave.containsKey(isFormBasedCheck)) {
			PluginTypeHelper.setAttribute(getRootElement(),
					"formBased",
					Boolean.toString(isFormBasedCheck.getSelection()));
			statesBeforeSave.remove(isFormBasedCheck);
		}
		if (statesBeforeSave.containsKey(isAccessAwareCheck)) {
			PluginTypeHelper.setAttribute(getRootElement(),
					"accessAware",
					Boolean.toString(isAccessAwareCheck.getSelection()));
			statesBeforeSave.remove(isAccessAwareCheck);
		}
		// The validation aware and access aware entries are handled here like the others, although
		// adjustBeforeSave on this page records neither of them.
		if (statesBeforeSave.containsKey(isValidationAwareCheck)) {
			PluginTypeHelper.setAttribute(getRootElement(),
					"validationAware",
					Boolean.toString(isValidationAwareCheck.getSelection()));
			statesBeforeSave.remove(isValidationAwareCheck);
		}
	}

	/**
	 * Forces to false every flag that does not fit the model's scope, and records each affected
	 * checkbox selection in statesBeforeSave. Navigation and form based flags need content;
	 * success and error flags need operation.
	 */
	@Override
	public void adjustBeforeSave() {
		boolean operation = PluginTypeHelper.isOperation(getRootElement());
		boolean content = PluginTypeHelper.isContent(getRootElement());

		// Example: on an operation-only type (content false) with navigationFlowSource true, the
		// attribute becomes "false" and the check's current selection is stored, so the widget can
		// keep its tick.
		if (PluginTypeHelper.isNavigationFlowSource(getRootElement()) && !content) {
			PluginTypeHelper.setFlowAttribute(getRootElement(),
					"navigationFlowSource",
					Boolean.FALSE.toString());
			// Stores the widget selection, not the model value, which is what cleanBeforeStates
			// later writes back.
			statesBeforeSave.put(isNavigationFlowSourceCheck,
					isNavigationFlowSourceCheck.getSelection());
		}
		if (PluginTypeHelper.isNavigationFlowTarget(getRootElement()) && !content) {
			PluginTypeHelper.setFlowAttribute(getRootElement(),
					"navigationFlowTarget",
					Boolean.FALSE.toString());
			statesBeforeSave.put(isNavigationFlowTargetCheck,
					isNavigationFlowTargetCheck.getSelection());
		}
		// Success source, multiple success and their error counterparts depend on the operation
		// flag of the model, not on the radios.
		if (PluginTypeHelper.isSuccessFlowSource(getRootElement()) && !operation) {
			PluginTypeHelper.setFlowAttribute(getRootElement(),
					"successFlowSource",
					Boolean.FALSE.toString());
			statesBeforeSave.put(isSuccessFlowSourceCheck,
					isSuccessFlowSourceCheck.getSelection());
		}
		if (PluginTypeHelper.isMultipleSuccessFlowCardinality(getRootElement()) && !operation) {
			PluginTypeHelper.setFlowAttribute(getRootElement(),
					"multipleSuccessFlowCardinality",
					Boolean.FALSE.toString());
			statesBeforeSave.put(isMultipleSuccessFlowCardinalityCheck,
					isMultipleSuccessFlowCardinalityCheck.getSelection());
		}
		if (PluginTypeHelper.isErrorFlowSource(getRootElement()) && !operation) {
			PluginTypeHelper.setFlowAttribute(getRootElement(),
					"errorFlowSource",
					Boolean.FALSE.toString());
			statesBeforeSave.put(isErrorFlowSourceCheck,
					isErrorFlowSourceCheck.getSelection());
		}
		if (PluginTypeHelper.isMultipleErrorFlowCardinality(getRootElement()) && !operation) {
			PluginTypeHelper.setFlowAttribute(getRootElement(),
					"multipleErrorFlowCardinality",
					Boolean.FALSE.toString());
			statesBeforeSave.put(isMultipleErrorFlowCardinalityCheck,
					isMultipleErrorFlowCardinalityCheck.getSelection());
		}		
		// Form based is cleared only when content is false; the layout-component condition used in
		// adjustEnabledStates is not checked here.
		if (PluginTypeHelper.isFormBased(getRootElement()) && !content) {
			PluginTypeHelper.setAttribute(getRootElement(),
					"formBased",
					Boolean.FALSE.toString());
			statesBeforeSave.put(isFormBasedCheck,
					isFormBasedCheck.getSelection());
		}
	}
	
	/**
	 * Lists the two child element paths this page displays: the success and error codes scripts.
	 */
	@Override
	protected String[] getRelevantXPaths() {
		return new String[] { "/SuccessFlowCodes", "/ErrorFlowCodes" };
	}

	/**
	 * Selects the whole text of the codes field matching the element's name; any other element
	 * leaves the page unchanged and the marker is not used.
	 */
	@Override
	protected void reveal(Element element, IMarker marker) {
		if("SuccessFlowCodes".equals(element.getName())) {
			successFlowCodesText.selectAll();
		} else if("ErrorFlowCodes".equals(element.getName())) {
			errorFlowCodesText.selectAll();
		}
	}		
	

}
