/*
 * Shows the user services of the selected element as read-only text and offers one hyperlink that
 * runs the services configuration action. refresh turns the model into a label through
 * ConfigureUserServicesAction and writes it into the Text made by createPropertyControl, then
 * keeps that control disabled. The link handler finds the graph editor for the element's web
 * project domain model and runs the action only when it reports itself enabled; any exception
 * there is logged, not thrown. When the text is empty, a paint listener draws a gray hint from
 * getTextWhenEmpty, which returns null here, so no hint is drawn.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.model.IUserServices;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.ConfigureUserServicesAction;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * Property item to edit the User Services services.
 *
 */
public final class UserServicesPropertyItem extends AbstractMFPropertyItem {
	public UserServicesPropertyItem(String label, int externalEditorsCount) {
		super(label, externalEditorsCount);
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		// The model is cast to IUserServices, so this item only works on such elements; a null
		// label becomes the empty string, which SWT Text requires and which lets the paint hint
		// apply.
		String services = ConfigureUserServicesAction.getCurrentServicesAsLabel((IUserServices) model);
		if(services == null) {
			setText("");
		} else {
			setText(services);
		}
		setEnabledCtrl(false);
	}
	
	/**
	 * The argument is ignored: the control is always disabled, so the base enablement logic can
	 * never make the text editable.
	 */
	protected void setEnabledCtrl(boolean ctrlEditable) {
		if (ctrl != null) {
			ctrl.setEnabled(false);
		}
	}
	
	/**
	 * Does nothing until createPropertyControl has set ctrl, so an early refresh is harmless.
	 */
	private final void setText(String textValue) {
		if (getTextControl()==null) {
			return;
		}
		getTextControl().setText(textValue);
	}
	
	protected ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {
		// Only index 0 gets a link; every other index returns null.
		if(index == 0) {
			ImageHyperlink btn = createImageHyperlink(parent, propSection,
					"Configure Services",						
					ConfigureUserServicesAction.IMAGE_PROVIDER.get(), ConfigureUserServicesAction.IMAGE_PROVIDER.get());
			
			btn.addHyperlinkListener(
	                new HyperlinkAdapter() {
	                    public void linkActivated(HyperlinkEvent e) {
	                    	try{
	                    		IUserServices userServices = (IUserServices) propSection.getSingleModel();
	                    		// Returns early without a single selected model or a web project,
	                    		// because the editor lookup below needs the project's domain model
	                    		// path.
	                    		if (userServices == null || userServices.getWebProject() == null){
								return;
	                    		}

	                    		// The graph editor is chosen inside the element's multi-editor by
	                    		// the XPath of the web project's domain model.
	                    		MFGraphEditor graphEditor = MFEditorHelper.getMFMultiEditorFor(userServices).getGraphEditorByPath(
	                    				userServices.getWebProject().getDomainModel().getXPath());
								ConfigureUserServicesAction action = new ConfigureUserServicesAction(graphEditor);
								action.setUserServices(userServices);
								// The action is built and given the services each time, and runs
								// only if it reports itself enabled for them.
								if (!action.isEnabled()){
								return;
	                    		}
								action.run();
	                    	} catch(Exception exception) {
	        					Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
	        				}
		                 	
	                    }
	                }
	                );
			return btn;
		}
		return null;
	}

	@Override
	protected Control createPropertyControl(final Composite parent, final MFPropertySection propSection) {
		final Text text = propSection.getWidgetFactory().createText(parent, "", SWT.READ_ONLY);
		text.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent e) {
				try{
					// The hint is painted only over an empty text, at x=3, y=0, with a transparent
					// background so the field's own background stays.
					if (Strings.isNullOrEmpty(text.getText())) {
						String txt = getTextWhenEmpty(propSection.getSingleModel());
						if (!Strings.isNullOrEmpty(txt)) {
							e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_DARK_GRAY));
							e.gc.drawText(txt, 3, 0, true);
						}
					}
				} catch (Exception exception) {
					Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
				}
			}
		});
		return text;
	}
	
	/**
	 * Returns null, so the paint listener never draws a hint for this item.
	 */
	protected String getTextWhenEmpty(IMFElement model) {
		return null;
	}
	
	/**
	 * ctrl holds the Text returned by createPropertyControl, so this cast holds once the control
	 * exists.
	 */
	private Text getTextControl() {
		return (Text) ctrl;
	}
}
