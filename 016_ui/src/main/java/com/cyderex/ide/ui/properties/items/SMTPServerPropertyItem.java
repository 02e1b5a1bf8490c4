/*
 * Provides a property-sheet item that points an element attribute at an SMTP server of the
 * element's web project, by id. The edit link opens a tree selection dialog with a flat list: the
 * root input's children are the project's SMTP servers, and each server has no children. OK is
 * enabled only when the single selected element is an SMTP server. On OK, that server's id is
 * written through the property section's valueChanged when it differs from the old id. The dialog
 * also has a "Create new" link that closes it, runs the add-server wizard and writes the returned
 * id instead.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AddSMTPServerAction;
import com.cyderex.ide.ui.actions.GoToProviderAction;
import com.cyderex.ide.ui.viewers.StaticEPElementsTreeContentProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.Predicate;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SMTPServerPropertyItem extends AbstractParametersPropertyItem {

	public SMTPServerPropertyItem( String attrName, String labelText, int numCol) {
		// ISMTPServer is passed as the referenced type; the base item defines what the two boolean
		// flags control.
		super(attrName, labelText, true, false, numCol,ISMTPServer.class);
	}

	@Override
	protected GoToMFElementAction createAction(IWorkbenchPart part, IMFElement element) throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// The go-to action gets the attribute name and the ISMTPServer type rather than the
		// element alone.
		return new GoToProviderAction(part, element, getAttributeName(), ISMTPServer.class);
	}
	
	@Override
	protected List<?> getAvailableElements(IMFElement elem, boolean isCheckable) {
		// The cast expects a web-model element; any other IMFElement fails here with
		// ClassCastException. isCheckable plays no part in the result.
		IWebProject webProject = ((IWebMLElement)elem).getWebProject();
		IServiceDataProviders providers = webProject.getServiceDataProviders();
		// A project without a service data providers node yields an empty list, so the dialog
		// lists no servers but still offers the create link.
		if (providers == null) {
			return Collections.emptyList();
		}
		
		return providers.getSMTPServerList();
	}
	
	@Override
	protected void editLinkActivated(final MFPropertySection propSection) {
        // When getSingleModel returns null, no dialog opens.
        final IWebMLElement elem = (IWebMLElement) propSection.getSingleModel();
        if (elem == null) {
			return;
		}
        // The list is read once per opening and then shared by the content provider and the
        // create-link handler below.
        final List<ISMTPServer> availableElements = (List<ISMTPServer>) getAvailableElements(elem, false);
        final String oldIdRef = elem.valueOf("@"+getAttributeName());
        // An empty reference leaves nothing to preselect.
        IMFElement current = Strings.isNullOrEmpty(oldIdRef)?null:elem.getElementById(oldIdRef);
        StaticEPElementsTreeContentProvider contentProvider = new StaticEPElementsTreeContentProvider(true, true) {
            protected List<? extends IMFElement> doComputeChildrenFor(IMFElement parent) {
                // Children are decided by identity: the dialog's input gets the full server list,
                // each server is a leaf, and any other parent throws, which keeps the tree at
                // exactly two levels.
                if (this.getCurrentInput() == parent) {
                    return availableElements;
                }
                if (availableElements.contains(parent)) {
                    return Lists.newArrayList();
                }
                throw new RuntimeException("Invalid parent element " + parent);
            }
        };
        // A null path becomes an empty list, so the dialog opens with nothing selected.
        List<IMFElement> initialSelectionPath = contentProvider.computePath(current);
        if (initialSelectionPath == null) {
            initialSelectionPath = Lists.newArrayList();
        }
        // A one-slot array lets the anonymous dialog's link handler reach the dialog, which can
        // only be stored after construction finishes.
        final NavigateTreeSelectionDialog[] selDialogRef = new NavigateTreeSelectionDialog[1];
        NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(Workbenches.getActiveShell(), getTitleDialog(), getDescriptionDialog(), WebMLElementLabelProvider.INSTANCE, contentProvider, elem.getRootElement(), initialSelectionPath) {
            protected org.eclipse.swt.widgets.Composite createSelectionComponent(org.eclipse.swt.widgets.Composite parent) {
                org.eclipse.swt.widgets.Composite comp = super.createSelectionComponent(parent);
                // The create link is placed below the standard selection tree, in the same
                // composite.
                appendNewServerProviderComposite(comp);
                return comp;
            }

            private Control appendNewServerProviderComposite(final Composite parent) {
                // The toolkit is tied to the form text: it is disposed when the widget is
                // disposed, or at once if building the link fails.
                FormToolkit toolkit = new FormToolkit(parent.getDisplay());
                try {
                    final FormText formText = toolkit.createFormText(parent, true);
                    formText.addDisposeListener(new DisposeListener() {
                        public void widgetDisposed(DisposeEvent e) {
                            toolkit.dispose();
                        }
                    });
                    formText.setFont(parent.getFont());
                    // The li value "defaultImage" must match the key registered with setImage
                    // below. The href is empty, and any activation runs the listener added further
                    // down.
                    formText.setText("<form>" + "<li style=\"image\" value=\"defaultImage\">" + "<a href=\"\">Create new " + childLabel+ "</a>" + "</li>" + "</form>", true, false);
                    formText.marginHeight = 2;
                    formText.marginWidth = 0;
                    // Passing null resets the widget to its default background.
                    formText.setBackground(null);
                    GridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, false).span(1, 1).applyTo(formText);
                    formText.setImage("defaultImage", WebMLImages.NEW_SMTP_SERVER.get());
                    formText.addHyperlinkListener(new HyperlinkAdapter() {
                        @Override
                        public void linkActivated(HyperlinkEvent e) {
                        	
                        	try {
                        		// The selection dialog is closed before the wizard runs, so the
                        		// wizard does not open on top of it.
                        		selDialogRef[0].close();
                        		String newIdRef = AddSMTPServerAction.runWizard(propSection.getPart(), (IWebProject) elem.getRootElement(), false);
                        		// A null id means the wizard gave no server; the section is still
                        		// refreshed.
                        		if (newIdRef == null) {
                                    propSection.refresh();
                                    return;
                                }
                        		// The attribute is written only for a different id, with an undo
                        		// label of the form "Change <label text>".
                        		if (!(oldIdRef.equals(newIdRef))) {
                                    propSection.valueChanged(getAttributeName(), newIdRef, new StringBuilder().append("Change ").append(getLabelText()).toString());
                                }
                            } catch (Throwable exception) {
                            	// Failures are logged rather than thrown back into the SWT event
                            	// loop.
                            	Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
                            } 
                        }
                    });
                    return formText;
                } catch (Throwable exception) {
                    Logs.logError(exception, null, WRUIPlugin.getDefault().getBundle());
                    toolkit.dispose();
                }
                // Null is returned only after a failure; createSelectionComponent ignores the
                // return value.
                return null;
            }
        };
        selDialogRef[0] = selDialog;
        // The help id comes from the runtime class name; for this class it is
        // "com.cyderex.ide.ui.SMTPServerPropertyItemDialog".
        selDialog.setHelpContextId(new StringBuilder().append("com.cyderex.ide.ui.").append(getClass().getSimpleName()).append("Dialog").toString());
        selDialog.setHeightChars(15);
        selDialog.setWidthChars(60);
        selDialog.setAutoExpandLevel(true);
        // A selection is unwrapped to its single element first, so the tree root never validates
        // and only an SMTP server does.
        selDialog.setSelectionValidation(new Predicate() {
            public boolean evaluate(Object object) {
                if (object instanceof ISelection) {
                    object = Selections.getSingleElement((ISelection) object);
                }
                return object instanceof ISMTPServer;
            }
        });
        selDialog.setHelpContextId(new StringBuilder().append("com.cyderex.ide.ui.").append(getClass().getSimpleName()).append("Dialog").toString());
        if (selDialog.open() == Dialog.OK) {
            Object[] result2 = selDialog.getResult();
            // Only the first result is used, and its "@id" becomes the new reference.
            if (result2 != null && result2.length > 0 && (result2[0] instanceof IMFElement)) {
                String newIdRef = ((IMFElement) result2[0]).valueOf("@id");
                if (!oldIdRef.equals(newIdRef)) {
                    propSection.valueChanged(getAttributeName(), newIdRef, new StringBuilder().append("Change ").append(getLabelText()).toString());
                }
            }
        }
    }
	
}
