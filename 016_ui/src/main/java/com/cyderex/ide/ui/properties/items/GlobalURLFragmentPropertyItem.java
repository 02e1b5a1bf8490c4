/*
 * Shows and edits the web model's urlFragment attribute, a space-separated list of tokens where
 * each token is either targetURLName or the id of a context parameter. refresh puts a readable
 * label for the stored value into a text field and enables the item only for projects without the
 * enterprise nature whose model has enableURLFragments set to "true". The select hyperlink opens a
 * checked list dialog that lists the stored tokens first and the remaining choices after them. On
 * OK it writes the joined selection back through a SetAttributeCommand handed to the property
 * section, and the nested label provider supplies the dialog's texts, images and sort keys.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.dialogs.CheckedListSelectionDialog;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.operations.GlobalURLFragmentAttributeDescriptor;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class GlobalURLFragmentPropertyItem extends
		AbstractMFPropertyItem {

	/**
	 * the web model label provider
	 */
	private static final class _LabelProvider extends LabelProvider {

		/**
		 * the root element
		 */
		private final IMFRootElement rootElement;

		/**
		 * @param rootElement
		 */
		public _LabelProvider(final IMFRootElement rootElement) {
			this.rootElement = rootElement;
		}

		@Override
		public String getText(Object object) {
			// A null entry yields an empty label; any other entry is cast to String, so the
			// provider only works on token lists.
			if (object == null) {
				return "";
			}
			String token = (String) object;
			// The fixed token targetURLName gets a fixed label instead of an id lookup.
			if ("targetURLName".equals(token)) {
				return "Target URL Name";
			}
			IMFElement element = rootElement.getElementById(token);
			if (element instanceof IContextParameter) {
				return WebMLElementLabelProvider.INSTANCE.getText(element);
			}
			// A token that does not resolve to a context parameter, for example a stale id "p9"
			// still in the stored value, is shown as "?p9?".
			return new StringBuilder()
					.append('?').append(token).append('?').toString();
		}

		@Override
		public Image getImage(Object object) {
			if (object == null) {
				return null;
			}
			String token = (String) object;
			if ("targetURLName".equals(token)) {
				return WebMLImages.TARGET_URL_NAME.get();
			}
			IMFElement element = rootElement.getElementById(token);
			if (element instanceof IContextParameter) {
				return WebMLElementLabelProvider.INSTANCE.getImage(element);
			}
			// Unresolved tokens get the blank image rather than no image.
			return MFImages.get(MFImages.Key.BLANK);
		}

	}

	private final String titleDialog = "Global URL Fragment";
	private final String descriptioDialog = "Choose Global URL Fragment:";
	private final String helpId = "";

	/**
	 * Creates an instance of <code>GlobalURLFragmentPropertyItem</code>.
	 * @param externalEditorsCount 
	 */
	public GlobalURLFragmentPropertyItem(final int externalEditorsCount) {
		super("Global URL Fragment", externalEditorsCount);
	}

	@Override
	protected ImageHyperlink createImageHyperlink(
			final Composite parent, 
			final MFPropertySection propSection, 
			final int index) {
		// Only the first hyperlink slot gets a link; every other index yields null.
		if (index != 0) {
			return null;
		}
		ImageHyperlink editLink = createSelectHyperlink(parent, propSection);
		editLink.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				// The dialog works on one selected element; with none, nothing opens.
				IMFElement elem = propSection.getSingleModel();
				if (elem == null) {
					return;
				}
				// The root element is cast to IWebProject, and the attribute is read from and
				// written to the project's web model, not the selected element.
				IWebModel webModel = ((IWebProject) elem.getRootElement()).getWebModel();
				_LabelProvider labelProvider = new _LabelProvider(webModel.getRootElement());
				String oldValue = webModel.valueOf("@urlFragment");
				// StringUtils.split breaks the stored value on whitespace, so "p2  p1" gives [p2,
				// p1], kept in stored order.
				List<String> oldValueAsList = new ArrayList<String>(
						Arrays.asList(StringUtils.split(oldValue)));
				// Candidates are targetURLName plus the id of each context parameter in the web
				// model.
				List<String> availableValues = new ArrayList<String>();
				availableValues.add("targetURLName");
			    for (IContextParameter ctxParam : ((IWebProject) elem.getRootElement()).getWebModel().getContextParameterList()) {
			    	availableValues.add(ctxParam.valueOf("@id"));
			    }
			    List<String> input = new ArrayList<String>();
				// Stored tokens that are still candidates come first, in stored order. Removing
				// each one from availableValues keeps a repeated token from being listed twice,
				// and tokens that are no longer valid are left out.
				for (String v : oldValueAsList) {
					if (availableValues.contains(v)) {
						input.add(v);
						availableValues.remove(v);
					}
				}
				// targetURLName is taken out before sorting so it never sorts among the
				// parameters; if it was not stored, it is appended at the end below.
				availableValues.remove("targetURLName");
				// Remaining parameters are sorted by their displayed label ignoring case, not by
				// id.
				Collections.sort(
						availableValues,
						new Comparator<String>() {
							@Override
							public int compare(String o1, String o2) {
								return labelProvider.getText(o1).compareToIgnoreCase(labelProvider.getText(o2));
							}
						});
				// Worked example: stored "p2 p1" with parameters p1, p3, p2 gives input p2, p1,
				// p3, then targetURLName appended.
				input.addAll(availableValues);
				if (!input.contains("targetURLName")) {
					input.add("targetURLName");
				}
				CheckedListSelectionDialog<String> selDialog = 
					new CheckedListSelectionDialog<String>(
							editLink.getShell(), input, true
					);
				selDialog.setHelpContextId(helpId);
				selDialog.setLabelProvider(labelProvider);
				selDialog.setTitle(titleDialog);
				selDialog.setDescription(descriptioDialog);
				// Initial ticks come from the raw stored tokens, so the current selection appears
				// checked.
				selDialog.setInitialElementSelections(oldValueAsList);
				
				if (Dialog.OK == selDialog.open()) {
					Object[] result = selDialog.getResult();
					// Chosen tokens are joined with single spaces, the same format split reads
					// back.
					String newValue = StringUtils.join(result, ' ');
					// An unchanged string creates no command, so nothing is recorded.
					if (newValue.equals(oldValue)) {
						return;
					}
					// Use a SetAttributeCommand to set the attribute.
					SetAttributeCommand cmd =
						new SetAttributeCommand(webModel, "urlFragment", newValue
								, webModel.getModelId(), null);
					// The section receives the command along with an undo label built from the
					// item's label text.
					propSection.valueChanged("urlFragment", cmd, 
							new StringBuilder().append("Change ")
									.append(getLabelText()).toString());
				}
			}
		});
		return editLink;
	}

	@Override
	protected final Control createPropertyControl(
			final Composite parent, 
			final MFPropertySection propSection) {
		// Plain text field that only displays the label computed in refresh.
		return propSection.getWidgetFactory().createText(parent, "");
	}
	
	@Override
	protected final void setEnabledCtrl(boolean ctrlEditable) {
		// The argument is ignored so the field is never editable; changes go through the dialog.
		super.setEnabledCtrl(false);
	}

	@Override
	public void refresh(
			List<IMFElement> models, 
			final IMFElement model, 
			final IMFElement commonParent, 
			final Object data) {
		
		// These defaults leave the field empty and the item disabled whenever a check below fails.
		String txt = "";
		boolean flag = false;
		if (null!=model) {
			IWebProject webProject = (IWebProject) model.getRootElement();
			// A project without a file, or one with the enterprise nature, keeps the defaults.
			IFile f = MFPlugin.getDefault().getFile(webProject);
			if (null!=f && !ProjectNatures.hasNature(
					f.getProject(), 
					"com.cyderex.ide.EnterpriseNature")) {
				IWebModel webModel = webProject.getWebModel();
				// Only the exact string "true" enables the item; any other value or a missing web
				// model disables it.
				flag = null!=webModel && "true".equals(webModel.valueOf("@enableURLFragments"));
				if (flag) {
					// The descriptor derives the shown label from the root element and the raw
					// urlFragment value.
					txt = GlobalURLFragmentAttributeDescriptor.getPropertyLabel(
							model.getRootElement(), webModel.valueOf("@urlFragment"));
				}
			}
		}
		((Text) ctrl).setText(txt);
		setEnabled(flag);
	}

}
