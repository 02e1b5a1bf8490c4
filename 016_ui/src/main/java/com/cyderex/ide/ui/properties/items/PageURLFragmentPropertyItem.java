/*
 * Edits a page's urlFragment attribute: a space-separated list of tokens, each either the id of a
 * page variable that has no page component id or the name of an input parameter of the page. The
 * select link gathers these candidates, opens a checked-list dialog with the current tokens
 * preselected, and writes the joined selection back as a SetAttributeCommand. _LabelProvider turns
 * tokens into the text and icons shown in the dialog and is also used to sort them. refresh shows
 * a label only for top-level pages when the web model's enableURLFragments is "true", and turns
 * the item off in every other case.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.dialogs.CheckedListSelectionDialog;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.VariableHelper;
import com.cyderex.ide.core.operations.PageURLFragmentAttributeDescriptor;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class PageURLFragmentPropertyItem extends AbstractMFPropertyItem {

	/**
	 * defaultString turns null arguments into "", so the dialog setters never get null.
	 */
	private final String titleDialog;
	private final String descriptioDialog;
	private final String helpId;
	
	/**
	 * Resolves a token by first looking for a variable with that id, then checking the parameter
	 * labels. A token that matches neither is shown with question marks, so an unknown token "abc"
	 * appears as "?abc?".
	 */
	private static final class _LabelProvider extends LabelProvider {
		private final Map<String, Image> paramImagesMap;
		private final Map<String, String> paramLabelsMap;
		private final IMFRootElement rootElement;

		public _LabelProvider(IMFRootElement rootElement, Map<String, String> paramLabelsMap, Map<String, Image> paramImagesMap) {
			this.rootElement = rootElement;
			this.paramLabelsMap = paramLabelsMap;
			this.paramImagesMap = paramImagesMap;
		}

		@Override
		public String getText(Object object) {
			if(object == null) {
				return "";
			}
			String token = (String)object;
			IMFElement element = rootElement.getElementById(token);
			if(element instanceof IVariable) {
				return WebMLElementLabelProvider.INSTANCE.getText(element);
			}
			String label = paramLabelsMap.get(token);
			if(label != null) {
				return label;
			}
			return '?' + token + '?';
		}

		@Override
		public Image getImage(Object object) {
			if(object == null) {
				return null;
			}
			String token = (String)object;
			IMFElement element = rootElement.getElementById(token);
			if(element instanceof IVariable) {
				return WebMLElementLabelProvider.INSTANCE.getImage(element);
			}
			Image image = paramImagesMap.get(token);
			if(image != null) {
				return image;
			}
			String label = paramLabelsMap.get(token);
			if(label != null) {
				return WebMLImages.PARAMETER_BINDING.get();
			}
			return MFImages.get(MFImages.Key.BLANK);
		}
	}
	
	public PageURLFragmentPropertyItem(int externalEditorsCount, String titleDialog, String descriptioDialog, String helpId) {
		super("URL Fragment", externalEditorsCount);
		this.titleDialog = StringUtils.defaultString(titleDialog);
		this.descriptioDialog = StringUtils.defaultString(descriptioDialog);
		this.helpId = StringUtils.defaultString(helpId);
	}

    @Override
    protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
		// Only index 0 gets a link. Every other index gets null.
		if (index != 0) {
			return null;
		}
		final ImageHyperlink editLink = createSelectHyperlink(parent, propSection);
		editLink.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				// The selected model is cast to IPage, so this link assumes the section is showing
				// a page.
				IPage page = (IPage) propSection.getSingleModel();
				if(page == null) {
					return;
				}
				String oldValue = page.valueOf("@urlFragment");
				// StringUtils.split breaks on whitespace, so "v1  p2" becomes [v1, p2] and an
				// empty value becomes an empty list.
				List<String> oldValueAsList = new ArrayList<>(Arrays.asList(StringUtils.split(oldValue)));
				List<String> availableValues = new ArrayList<>();
				// The nested while(true) loops run as three phases in order: gather variable ids,
				// then gather parameters, then build the dialog input. Each phase moves on when
				// its iterator runs out.
				Iterator variableIterator = page.getVariableList().iterator();
				while(true) {
					if(!variableIterator.hasNext()) {
						// The parameter info is used as a Set of VariableHelper.ParameterInfo.
						Object inputParameters = VariableHelper.getParameterInfoList(page, page.getRootElement());
						Map<String, String> paramLabelsMap = new HashMap<>();
						Map<String, Image> paramImagesMap = new HashMap<>();
						Iterator paramIterator = ((Set)inputParameters).iterator();
						while(true) {
							if(!paramIterator.hasNext()) {
								List<String> input = new ArrayList<>();
								// Current tokens that are still candidates go first, in their
								// stored order, and are removed from availableValues so they are
								// not listed twice. Tokens that are no longer candidates are
								// skipped. For example, stored "b x a" with candidates [a, b, c]
								// gives input [b, a], leaving [c].
								Iterator oldValueIterator = oldValueAsList.iterator();
								while(true) {
									String value;
									do {
										if(!oldValueIterator.hasNext()) {
											final _LabelProvider labelProvider = new _LabelProvider(page.getRootElement(), paramLabelsMap, paramImagesMap);
											// The remaining candidates are sorted by their shown
											// label, ignoring case, and added after the current
											// tokens.
											Collections.sort(availableValues, new Comparator<String>() {

												@Override
												public int compare(String o1, String o2) {
													return labelProvider.getText(o1).compareToIgnoreCase(labelProvider.getText(o2));
												}
											});
											input.addAll(availableValues);
											CheckedListSelectionDialog<String> selDialog = new CheckedListSelectionDialog<String>(editLink.getShell(), input, true);
											selDialog.setHelpContextId(helpId);
											selDialog.setLabelProvider(labelProvider);
											selDialog.setTitle(titleDialog);
											selDialog.setDescription(descriptioDialog + " for '" + WebMLElementLabelProvider.INSTANCE.getText(page) + "':");
											// Preselects every stored token, including any that
											// were dropped from the input because they are no
											// longer candidates.
											selDialog.setInitialElementSelections(oldValueAsList);
											if(selDialog.open() == Window.OK) {
												Object[] result = selDialog.getResult();
												// Tokens are joined with single spaces. The result
												// is compared as a string, so stored "b  a" (two
												// spaces) and a selection joined as "b a" count as
												// different, and a command is issued.
												String newValue = StringUtils.join(result, ' ');
												if(!newValue.equals(oldValue)) {
													SetAttributeCommand cmd = new SetAttributeCommand(page, "urlFragment", newValue, page.getModelId(), null);
													propSection.valueChanged("urlFragment", cmd, "Change " + getLabelText());
												}
											}
											return;
										}
										value = (String)oldValueIterator.next();
									} while (!availableValues.contains(value));
									input.add(value);
									availableValues.remove(value);
								}
							}
							// Each parameter becomes a candidate under its name, with its label
							// recorded for display.
							VariableHelper.ParameterInfo paramInfo = (VariableHelper.ParameterInfo) paramIterator.next();
							paramLabelsMap.put(paramInfo.name, paramInfo.label);
							availableValues.add(paramInfo.name);
							String refId = paramInfo.refId;
							// The icon comes from the referenced element when refId is set and
							// found. A set refId with no matching element records no icon, so
							// getImage falls back to the parameter-binding icon. XML-typed
							// parameters without a refId get the DOM icon.
							if(!StringUtils.isBlank(refId)) {
								IMFElement element = page.getElementById(refId);
								if(element != null) {
									paramImagesMap.put(paramInfo.name, WebMLElementLabelProvider.INSTANCE.getImage(element));
								}
							} else if("xml".equals(paramInfo.type)) {
								paramImagesMap.put(paramInfo.name, WebMLImages.DOM_TYPE.get());
							}
						}
					}
					IVariable variable = (IVariable) variableIterator.next();
					// Only variables with a null or empty page component id are offered, and they
					// are offered by their @id.
					if (Strings.isNullOrEmpty(variable.getPageComponentId())) {
						availableValues.add(variable.valueOf("@id"));
					}
				}
			}

		});
		return editLink;
    }

	@Override
	protected final Control createPropertyControl(Composite parent, MFPropertySection propSection) {
		// A display-only field, since setEnabledCtrl always passes false.
		return propSection.getWidgetFactory().createText(parent, "");
	}

	@Override
	protected final void setEnabledCtrl(boolean ctrlEditable) {
		super.setEnabledCtrl(false);
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		// The field starts empty and the item off. A null model keeps both, and the model is cast
		// to IPage otherwise.
		String txt = "";
		boolean flag = false;
		if(model != null) {
			flag = ((IPage) model).isTopLevel();
		}
		if(model != null && flag) {
			IWebModel webModel = ((IWebProject) model.getRootElement()).getWebModel();
			// Plain string equality, so a missing attribute or any value other than "true" leaves
			// the item off and the text empty.
			flag = "true".equals(webModel.valueOf("@enableURLFragments"));
			if(flag) {
				txt = PageURLFragmentAttributeDescriptor.getPropertyLabel(model.getRootElement(), model.valueOf("@urlFragment"));
			}
		}
		((Text) ctrl).setText(txt);
		// The flag is true only when the page is top level and URL fragments are on in the web
		// model.
		setEnabled(flag);
	}
	
}
