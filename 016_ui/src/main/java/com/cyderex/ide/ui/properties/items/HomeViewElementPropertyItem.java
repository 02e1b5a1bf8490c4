/*
 * Read-only item showing which home view element a selected reference points to, with a hyperlink
 * that jumps to it. createPropertyControl creates the read-only text field and stores it in a
 * field. refresh fills that field with the reference's target through the shared label provider,
 * and the link runs GotoHomeViewElementAction on the single selected model.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IHomeViewElement;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.GotoHomeViewElementAction;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class HomeViewElementPropertyItem extends AbstractMFPropertyItem {

	/**
	 * Assigned only in createPropertyControl; setText relies on that having run first.
	 */
	private Text text;

	/**
	 * Create an instance of <code>HomeViewElementPropertyItem</code>
	 * 
	 * @param externalEditorsCount 
	 * 
	 */
	public HomeViewElementPropertyItem(final int externalEditorsCount) {
		super(AbstractWebMLElementClipboardHandler.HOME_ELEMENT_PROPERTY.getLabel(), externalEditorsCount);
	}

	/**
	 * Forwards text to the ctrl.
	 * 
	 * @param t
	 */
	public void setText(final String t) {
		text.setText(t);
	}
	
	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		if (model == null) {
			setText("");
			return;
		}
		// The model must be an IHomeViewElementReference, and its target is looked up on each
		// refresh, so the label follows the current target.
		IHomeViewElement homeViewElement = ((IHomeViewElementReference)model).getHomeViewElement();
		setText(WebMLElementLabelProvider.INSTANCE.getText(homeViewElement));
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
		// Only slot 0 gets the jump link.
		if (index != 0) {
			return null;
		}

		// Add jump to HomeViewElement action to property.
		ImageHyperlink jumpToHome = createImageHyperlink(parent, propSection,
			"Go to Home Element", WebMLImages.get(WebMLImages.Key.HOME),
				MFImages.BROWSE.getDisabled());
		jumpToHome.addHyperlinkListener(new HyperlinkAdapter() {

			@Override
			public void linkActivated(HyperlinkEvent e) {
				IMFElement model = propSection.getSingleModel();
				if (model == null) {
					return;
				}
				// The action receives the section's part and the selected reference and runs at
				// once.
				GotoHomeViewElementAction action = new GotoHomeViewElementAction(propSection.getPart(), (IHomeViewElementReference)model);
				action.run();
			}
		});
		return jumpToHome;
	}

	@Override
	protected Control createPropertyControl(Composite parent,
			final MFPropertySection propSection) {
		text = propSection.getWidgetFactory().createText(parent, "", SWT.READ_ONLY);
		return text;
	}

	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// The argument is ignored, so the field stays disabled even when the section is editable.
		super.setEnabledCtrl(false);
	}
}
