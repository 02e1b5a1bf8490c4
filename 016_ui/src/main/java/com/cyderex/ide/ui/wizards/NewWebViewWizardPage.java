/*
 * Lays out the single page of the web view wizard: a name field, a "Protected" check box and a
 * roles selection part. The name is pre-filled from the index the wizard gives, and it is selected
 * so that typing replaces it. Ticking the check box enables or disables the roles part. Every
 * change calls updateStatus, which always leaves the page complete with no message. getValues
 * reads the widgets into a map, so it can only be called after createControl has built them.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.collect.Maps;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IRoles;

import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * NewWebViewWizardPage is the Wizard Page used in the 
 * NewWebViewWizard. It allows to create a web view in the project.
 * 
 */
public class NewWebViewWizardPage extends WizardPage {

	// /////////////////////
	// Fields

	// Page Contents
	private Text nameText;
	/**
	 * Both this widget and nameText are null until createControl runs, so getValues depends on
	 * that order.
	 */
	private Button protectedCheckBox;
	/**
	 * This is the free id index from the wizard, used only to number the default name.
	 */
	private int index;

	/**
	 * Created in the constructor rather than in createControl, so the listeners and dispose can
	 * rely on it being non-null.
	 */
	private final RolesSelectionPart fRolesSelectionPart;

	// /////////////////////
	// Contructors

	/**
	 * Create the wizard page Create a new NewWebViewWizardPage.
	 * 
	 * @param pageName
	 */
	public NewWebViewWizardPage(String pageName, int index, IRoles roles) {
		super( pageName );
		setTitle( "Web View" );
		setDescription( "Create a web view in the project." );
		this.index = index;
		fRolesSelectionPart = new RolesSelectionPart(roles, this);
	}

	public Map<String, Object> getValues() {
		// The map keys are "name", "protected" and "roles", which the add command reads.
		Map<String, Object> values = Maps.newHashMap();
		DialogUtils.putStringValue( nameText, "name", values ); //$NON-NLS-1$
		DialogUtils.putBooleanValue( protectedCheckBox, "protected", values ); //$NON-NLS-1$
		values.put("roles", fRolesSelectionPart.getCheckedRoles()); //$NON-NLS-1$
		return values;
	}

	/**
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {

		// Called first so that any dialog-unit conversions on this page use the parent's font
		// metrics.
		initializeDialogUnits( parent );

		Composite topLevel = DialogUtils.createComposite( parent, SWT.NONE );
		topLevel.setLayout( new GridLayout() );
		topLevel.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL ) );

		// The two-column grid puts each label next to its field, and the zero margins keep it
		// flush with the outer composite.
		Composite generalArea = DialogUtils.createComposite( topLevel, SWT.NONE );
		generalArea.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		GridLayout generalGridLayout = new GridLayout( 2, false );
		generalGridLayout.marginWidth = 0;
		generalGridLayout.marginHeight = 0;
		generalArea.setLayout( generalGridLayout );

		nameText = DialogUtils.createStringField( generalArea, "Name:" ); //$NON-NLS-1$
		// For example, an index of 3 gives the default name "Web View 3".
		nameText.setText( "Web View " + index ); //$NON-NLS-1$
		nameText.setSelection( 0, nameText.getText().length() );
		
		// Spans both columns of the general area, so the check box and the roles list sit beneath
		// the name row.
		Composite checkBoxArea = DialogUtils.createComposite( generalArea, SWT.NONE );
		GridData checkBoxGridData = new GridData( GridData.FILL_BOTH );
		checkBoxGridData.horizontalSpan = 2;
		checkBoxArea.setLayoutData( checkBoxGridData );
		GridLayout checkBoxGridLayout = new GridLayout( 2, false );
		checkBoxGridLayout.marginWidth = 0;
		checkBoxGridLayout.marginHeight = 0;
		checkBoxArea.setLayout( checkBoxGridLayout );

		protectedCheckBox = DialogUtils.createCheckBoxField( checkBoxArea, "Protected:" ); //$NON-NLS-1$
		
		Control rolesSelectionCtrl = fRolesSelectionPart.createControl(checkBoxArea);
		// The roles list fills both columns and takes the spare space, with a preferred height of
		// 200 pixels.
		GridDataFactory.fillDefaults().grab(true, true).span(2, 1).hint(SWT.DEFAULT, 200).applyTo(rolesSelectionCtrl);
		
		protectedCheckBox.addSelectionListener(new SelectionListener() {
			
			public void widgetSelected(SelectionEvent e) {
				// The roles part is enabled only while the view is marked protected.
				fRolesSelectionPart.setEnabled(protectedCheckBox.getSelection());
				updateStatus();
			};
			
			public void widgetDefaultSelected(SelectionEvent e) {
				// A default selection, such as pressing Enter, is treated like a plain click.
				widgetSelected(e);
			};
		});

		fRolesSelectionPart.addSelectionListener(new RolesSelectionPart.ISelectionListener() {
			
			@Override
			public void selectionChanged(RolesSelectionPart.SelectionChangedEvent event) {
				updateStatus();
			}
		});
		
		// Sets the status once so the page starts complete, before the user changes anything.
		updateStatus();

		setControl( topLevel );

		// The help context id is built from the class's simple name, giving
		// "com.cyderex.ide.ui.NewWebViewWizardPage" here.
		PlatformUI.getWorkbench().getHelpSystem().setHelp( topLevel,
				"com.cyderex.ide.ui." + getClass().getSimpleName() );  //$NON-NLS-1$

	}

	@Override
	public void dispose() {
		super.dispose();
		// The roles part owns resources of its own, so it is disposed along with the page.
		fRolesSelectionPart.dispose();
	}
	
	/**
	 * Sets no validation rule: the page is always complete, and any earlier error or message is
	 * cleared.
	 */
	private void updateStatus() {
		setPageComplete(true);
		setErrorMessage(null);
		setMessage(null);
	}
}
