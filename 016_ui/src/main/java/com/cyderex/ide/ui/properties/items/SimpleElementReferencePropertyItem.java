/*
 * Shows, in read-only form, the element referenced by one id attribute, with a single hyperlink
 * that jumps to it. refresh resolves the id within the same model and shows the target's label and
 * icon; if nothing matches, it shows the raw id with a blank icon. The jump action targets an
 * XPath id() lookup of the same attribute value.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.WebMLGoToWebModelElementAction;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class SimpleElementReferencePropertyItem extends AbstractMFPropertyItem {

	private final String attributeName;
	private Text text;

	public SimpleElementReferencePropertyItem(String attributeName, String labelText, int externalEditorsCount) {
		super(labelText, externalEditorsCount);
		// At least one external editor slot is needed because index 0 holds the jump link.
		Preconditions.checkArgument(externalEditorsCount > 0);
		this.attributeName = attributeName;
		// The attribute name must be non-empty, since it forms the "@name" path read by getIdRef.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(attributeName));
	}

	protected final String getIdRef(IMFElement model) {
		// For example, attributeName "target" reads "@target".
		return model.valueOf(new StringBuilder().append('@').append(this.attributeName).toString());
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		// With no model the text is set to empty. The text widget from createPropertyControl must
		// exist before refresh runs.
		String idRef = model == null ? "" : getIdRef(model);
		IMFElement targetElement = model == null ? null : model.getElementById(idRef);
		if (targetElement != null) {
			this.text.setText(WebMLElementLabelProvider.INSTANCE.getText(targetElement));
			setHyperlinkImage(0, WebMLElementLabelProvider.INSTANCE.getImage(targetElement));
		} else {
			this.text.setText(idRef);
			setHyperlinkImage(0, MFImages.get(MFImages.Key.BLANK));
		}
	}

	@Override
	protected final ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, final int index) {

		// Only slot 0 gets a link; any other index gets null.
		if (index != 0) {
			return null;
		}

		ImageHyperlink jumpToElement = createImageHyperlink(parent, propSection, getJumpTooltip(),
				MFImages.get(MFImages.Key.BROWSE), MFImages.get(MFImages.Key.BLANK));
		jumpToElement.addHyperlinkListener(
				new HyperlinkAdapter() {
					@Override
					public void linkActivated(HyperlinkEvent e) {
						// Any error from resolving or running the jump is logged rather than
						// thrown out of the listener.
						try {
							IMFElement model = propSection.getSingleModel();
							if (model == null) {
								return;
							}
							WebMLGoToWebModelElementAction action = createJumpAction(propSection.getPart(), model);
							action.run();
						} catch (Throwable exception) {
							Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
						}

					}
				}
				);
		return jumpToElement;
	}

	/**
	 * Overridable hooks for the link's tooltip and the jump action it runs.
	 */
	protected String getJumpTooltip() {
		return "Go to element";
	}

	protected WebMLGoToWebModelElementAction createJumpAction(IWorkbenchPart part, IMFElement model) {
		return new JumpToElementAction(part, model);
	}

	@Override
	protected final Control createPropertyControl(
			Composite parent, MFPropertySection propSection) {
		this.text = propSection.getWidgetFactory().createText(parent, "", SWT.READ_ONLY);
		return this.text;
	}

	@Override
	protected final void setEnabledCtrl(boolean enabled) {
		// Always passes false whatever is asked, so the text stays disabled.
		super.setEnabledCtrl(false);
	}

	private final class JumpToElementAction extends WebMLGoToWebModelElementAction {
		
		public JumpToElementAction(IWorkbenchPart part, IMFElement element) {
			super(part, element);
		}

		/**
		 * The jump is offered only when the id resolves to an element in the model.
		 */
		protected boolean isAvailable(IMFElement model) {
			String idRef = getIdRef(model);
			IMFElement targetElement = model.getElementById(idRef);
			if (targetElement != null) {
				return true;
			}
			return false;
		}

		protected String computeTargetXPath(IMFElement model) {
			if (model == null) {
				return null;
			}
			String idRef = getIdRef(model);
			if (!Strings.isNullOrEmpty(idRef)) {
				// For example, idRef "page3" yields id('page3'); an empty id yields no target.
				return new StringBuilder().append("id('").append(idRef).append("')").toString();
			}
			return null;
		}
	}
}
