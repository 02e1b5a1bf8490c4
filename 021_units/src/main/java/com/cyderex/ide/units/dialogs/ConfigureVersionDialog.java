/*
 * Edits the author and version attributes of a plugin type's XML definition file in a small
 * dialog. The constructor parses the definition into document and keeps its root element. The two
 * text listeners copy each edit into that element as an attribute, and the version listener also
 * swaps a blank or error icon on its status label. Pressing OK runs computeResult, which writes
 * the whole document back to the file and then fetches the type again from the plugin model to
 * return as the single selection result. When the file cannot be read, element and document stay
 * null, edits only change the text fields, and nothing is saved.
 */
package com.cyderex.ide.units.dialogs;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.internal.core.PluginTypeHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class ConfigureVersionDialog extends SelectionStatusDialog {

	private final ITopPluginType<?, ?, ?> fType;
	private Text author;
	private Text version;
	/**
	 * Root of document, or null when the definition could not be read; both listeners check for
	 * null before setting attributes.
	 */
	private final Element element;
	/**
	 * Assigned inside readElement rather than directly by the constructor; doSave writes it back
	 * and does nothing while it is null.
	 */
	private Document document;
	
	public ConfigureVersionDialog(Shell parent, ITopPluginType<?, ?, ?> type) {
		super(parent);
		setTitle("Configure Configuration Version");
		setShellStyle(getShellStyle() | SWT.RESIZE);
		fType = type;
		// Runs before any widget exists, so element and document are settled by the time
		// createSelectionComponent attaches the listeners that use them.
		element = readElement();
	}
	
    @Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		selComponent.setLayoutData(gd);
		return area;
	}

	private Composite createSelectionComponent(Composite parent) {
		Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Each row holds four cells: caption, status label, text field and trailing label. The
		// author row fills the second and fourth cells with empty labels so both rows line up.
		layout.numColumns = 4;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.CENTER;
		Label label = DialogUtils.createLabel(composite, "Author", SWT.NONE);
		label = DialogUtils.createLabel(composite, "", SWT.NONE);
		author = DialogUtils.createText(composite);
		author.setText(fType.getAuthor());
		label = DialogUtils.createLabel(composite, "", SWT.NONE);
		author.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Every change, typed or pasted, copies the author into the element. The definition file is
				// written only when OK is pressed.
				if (element != null) {
					PluginTypeHelper.setAttribute(element, "author", author.getText());
				}
			}
		});
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.CENTER;
		label = DialogUtils.createLabel(composite, "Version", SWT.NONE);
		final Label versionLabel = DialogUtils.createLabel(composite, "", SWT.NONE);		
		versionLabel.setImage(MFImages.BLANK.get());
		version = DialogUtils.createText(composite);
		// The text is filled before the listener below is attached, so loading the current version
		// neither rewrites the attribute nor runs the format check.
		version.setText(fType.getVersion());
		label = DialogUtils.createLabel(composite, "(e.g. 1.0.0)", SWT.NONE);
		label.setEnabled(false);
		version.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// The attribute is updated even for an invalid value; the check below only changes
				// the status icon and tooltip.
				if (element != null) {
					PluginTypeHelper.setAttribute(element, "version", version.getText());
				}
				if (!PluginTypeHelper.checkVersion(version.getText())) {
					versionLabel.setImage(MFImages.ERROR_OVR.get());
					versionLabel.setToolTipText("Invalid version. Required format: major.minor.micro");											
				} else {
					versionLabel.setImage(MFImages.BLANK.get());	
					versionLabel.setToolTipText("");					
				}				
			}
		});
		// The help context id is the package prefix plus the simple class name, e.g.
		// "com.cyderex.ide.units.ConfigureVersionDialog".
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.units."
				+ getClass().getSimpleName());		
		return composite;
	}	
	
	@Override
	protected void computeResult() {
		doSave();
		List<ITopPluginType<?, ?, ?>> newList = Lists.newArrayList();
		// The type is looked up again in the plugin model by its folder name after the save,
		// rather than returning fType itself.
		ITopPluginType<?, ?, ?> newType = fType.getPluginModel().getTopPluginType(fType.getFolder().getName(), null);
		newList.add(newType);
		setSelectionResult(newList.toArray());
	}
		
	  private Element readElement() {
	    	InputStream inStream = null;
			SAXReader xmlReader = new SAXReader();
			try {
				inStream = fType.getFolder().getFile(fType.getDefinitionFileName()).getContents();
				document = xmlReader.read(inStream);
		    }catch (CoreException e) {
				// On a read or parse failure the error is shown and document stays null, so this
				// method returns null and element remains null for the dialog's lifetime.
				ExceptionDialog.openException(getShell(), "Error", "Unable to read the plugin configuration", e);
		    } catch (DocumentException e) {
				ExceptionDialog.openException(getShell(), "Error", "Unable to read the plugin configuration", e);
			}finally{
				IOUtils.closeQuietly(inStream);
			}
	    	if(document != null){
	    		return document.getRootElement();
	    	} else
	    		return null;
	    }
	    
	    private void doSave() {
			if (document == null) {
				return;
			}
			IFile file = fType.getFolder().getFile(fType.getDefinitionFileName());
			StringWriter stringWriter = new StringWriter();
	        OutputFormat outFormat = OutputFormat.createPrettyPrint();
	        outFormat.setEncoding("UTF-8");
	        XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
	        // dom4j writes every character above this maximum as a character reference, so the
	        // serialized text is plain ASCII.
	        xmlWriter.setMaximumAllowedCharacter(0x7F);
	        try {
				// Serializing into memory first means the file is replaced by a single setContents
				// call, and only after writing has succeeded.
				xmlWriter.write(document);
				xmlWriter.flush();
		        xmlWriter.close();	
			    // KEEP_HISTORY keeps the old contents in local history; FORCE writes even if the
			    // workspace copy is out of sync with the file system.
			    file.setContents(
				        IOUtils.toInputStream(stringWriter.toString()), 
				        IFile.KEEP_HISTORY | IFile.FORCE, 
				        null);
			} catch (IOException e) {
				// A failed save is only reported; computeResult still looks the type up and the
				// dialog still closes.
				ExceptionDialog.openException(getShell(), "Error", "Unable to save the plugin configuration", e);
			} catch (CoreException e) {
				ExceptionDialog.openException(getShell(), "Error", "Unable to save the plugin configuration", e);
			}
	    } 
	    
		@Override
		protected void okPressed() {
			computeResult();
			super.okPressed();
		}	
}
