/*
 * Lets the user view and edit the per-element-type name prefixes kept in the WRUIPlugin preference
 * store, shown as a two-column table of element type and prefix. The constructor builds one
 * PrefixInfo per listed model type from the current store values and sorts them with
 * PrefixInfo.PREFIX_INFO_COMPARATOR. createContents binds a TableViewer to that list, and edit
 * swaps in the entry returned by PrefixSelectionDialog. Nothing is written to the store while
 * editing: performOk and performApply copy every entry's value into the store under its key.
 * performDefaults only rebuilds the shown list from the store's default values.
 */
package com.cyderex.ide.ui.preferences;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IAttributesRestrictionCondition;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.ILinkedResource;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IServicePort;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.ITrigger;
import com.cyderex.ide.model.IUserAssociationRoleRestrictionCondition;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.model.IXsdResource;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WRUIPreferenceConstants;
import com.cyderex.ide.ui.dialogs.PrefixSelectionDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class PrefixesPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * Shows input through an ArrayContentProvider; its input is also what edit passes to the
	 * dialog as the full list of entries.
	 */
	private TableViewer viewer;
	/**
	 * Working list of entries that is shown and saved; edit changes it in place, performDefaults
	 * replaces it with a new list, and performOk writes each of its elements to the store.
	 */
	private List<PrefixInfo> input;
	/**
	 * Entries built from the current store values at construction; input starts as a separate copy
	 * of this list, so adding to or removing from input leaves it as read.
	 */
	private List<PrefixInfo> infosList;

	/**
	 * Last entry accepted from the dialog that differed from its previous state; the loop variable
	 * of the same name in performOk shadows it and does not read it.
	 */
	private PrefixInfo newInfo;

	/**
	 * Creates a new preference page.
	 */
	public PrefixesPreferencePage() {
		// Must come before initInput, because newPrefixInfo reads every value through
		// getPreferenceStore.
		setPreferenceStore(WRUIPlugin.getDefault().getPreferenceStore());
		initInput();
		// A new ArrayList holding the same PrefixInfo objects, so list changes made by edit do not
		// reach infosList.
		input = new ArrayList<PrefixInfo>(infosList);
	}

	/**
	 * Builds one entry per supported model type with the value currently stored; a type added here
	 * also needs adding in initDefaultInput so that defaults cover it.
	 */
	private void initInput() {

		infosList = new ArrayList<PrefixInfo>();

		infosList.add(newPrefixInfo(IAlternative.class, false));
		infosList.add(newPrefixInfo(IArea.class, false));
		infosList.add(newPrefixInfo(IAttribute.class, false));
		infosList.add(newPrefixInfo(IConditionExpression.class, false));
		infosList.add(newPrefixInfo(IContentModuleDefinition.class, false));
		infosList.add(newPrefixInfo(IContextParameter.class, false));
		infosList.add(newPrefixInfo(IDatabase.class, false));
		infosList.add(newPrefixInfo(IDomainClass.class, false));
		infosList.add(newPrefixInfo(IHybridModuleDefinition.class, false));
		infosList.add(newPrefixInfo(IJob.class, false));
		infosList.add(newPrefixInfo(IErrorFlow.class, false));
		infosList.add(newPrefixInfo(IDataFlow.class, false));
		infosList.add(newPrefixInfo(INavigationFlow.class, false));
		infosList.add(newPrefixInfo(ILinkedResource.class, false));
		infosList.add(newPrefixInfo(IParameterBinding.class, false));
		infosList.add(newPrefixInfo(ILocale.class, false));
		infosList.add(newPrefixInfo(IMasterContainer.class, false));
		infosList.add(newPrefixInfo(IAbstractPage.class, false));
		infosList.add(newPrefixInfo(IModulePackage.class, false));
		infosList.add(newPrefixInfo(ISuccessFlow.class, false));
		infosList.add(newPrefixInfo(IActionDefinition.class, false));
		infosList.add(newPrefixInfo(IPackage.class, false));
		infosList.add(newPrefixInfo(IPage.class, false));
		infosList.add(newPrefixInfo(IServicePort.class, false));
		infosList.add(newPrefixInfo(IProperty.class, false));
		infosList.add(newPrefixInfo(IAssociation.class, false));
		infosList.add(newPrefixInfo(IAssociationRole.class, false));
		infosList.add(newPrefixInfo(IServiceView.class, false));
		infosList.add(newPrefixInfo(ISiteView.class, false));
		infosList.add(newPrefixInfo(IWebView.class, false));
		infosList.add(newPrefixInfo(ISMTPServer.class, false));
		infosList.add(newPrefixInfo(IRole.class, false));
		infosList.add(newPrefixInfo(ICookieStorageProvider.class, false));
		infosList.add(newPrefixInfo(ISubType.class, false));
		infosList.add(newPrefixInfo(ITrigger.class, false));
		infosList.add(newPrefixInfo(IVariable.class, false));
		
		infosList.add(newPrefixInfo(IWebServiceProvider.class, false));
		infosList.add(newPrefixInfo(IXsdProvider.class, false));
		infosList.add(newPrefixInfo(IXsdResource.class, false));
		
		infosList.add(newPrefixInfo(IAttributesRestrictionCondition.class, false));
		infosList.add(newPrefixInfo(IUserAssociationRoleRestrictionCondition.class, false));

		// Sorting gives the table its row order; edit re-sorts after each change to keep that
		// order.
		Collections.sort(infosList, PrefixInfo.PREFIX_INFO_COMPARATOR);
	}

	/**
	 * Replaces input with a new list of the same types carrying the store's default values instead
	 * of its current ones; the store itself is not changed here.
	 */
	private void initDefaultInput() {

		input = new ArrayList<PrefixInfo>();

		input.add(newPrefixInfo(IAlternative.class, true));
		input.add(newPrefixInfo(IArea.class, true));
		input.add(newPrefixInfo(IAttribute.class, true));
		input.add(newPrefixInfo(IConditionExpression.class, true));
		input.add(newPrefixInfo(IContentModuleDefinition.class, true));
		input.add(newPrefixInfo(IContextParameter.class, true));
		input.add(newPrefixInfo(IDatabase.class, true));
		input.add(newPrefixInfo(IDomainClass.class, true));
		input.add(newPrefixInfo(IHybridModuleDefinition.class, true));
		input.add(newPrefixInfo(IJob.class, true));
		input.add(newPrefixInfo(IErrorFlow.class, true));
		input.add(newPrefixInfo(IDataFlow.class, true));
		input.add(newPrefixInfo(INavigationFlow.class, true));
		input.add(newPrefixInfo(ILinkedResource.class, true));
		input.add(newPrefixInfo(IParameterBinding.class, true));
		input.add(newPrefixInfo(ILocale.class, true));
		input.add(newPrefixInfo(IMasterContainer.class, true));
		input.add(newPrefixInfo(IAbstractPage.class, true));
		input.add(newPrefixInfo(IModulePackage.class, true));
		input.add(newPrefixInfo(ISuccessFlow.class, true));
		input.add(newPrefixInfo(IActionDefinition.class, true));
		input.add(newPrefixInfo(IPackage.class, true));
		input.add(newPrefixInfo(IPage.class, true));
		input.add(newPrefixInfo(IServicePort.class, true));
		input.add(newPrefixInfo(IProperty.class, true));
		input.add(newPrefixInfo(IAssociation.class, true));
		input.add(newPrefixInfo(IAssociationRole.class, true));
		input.add(newPrefixInfo(IServiceView.class, true));
		input.add(newPrefixInfo(ISiteView.class, true));
		input.add(newPrefixInfo(IWebView.class, true));
		input.add(newPrefixInfo(ISMTPServer.class, true));
		input.add(newPrefixInfo(IRole.class, true));
		input.add(newPrefixInfo(ICookieStorageProvider.class, true));
		input.add(newPrefixInfo(ISubType.class, true));
		input.add(newPrefixInfo(ITrigger.class, true));
		input.add(newPrefixInfo(IVariable.class, true));
		
		input.add(newPrefixInfo(IWebServiceProvider.class, true));
		input.add(newPrefixInfo(IXsdProvider.class, true));
		input.add(newPrefixInfo(IXsdResource.class, true));		

		input.add(newPrefixInfo(IAttributesRestrictionCondition.class, true));
		input.add(newPrefixInfo(IUserAssociationRoleRestrictionCondition.class, true));
		
		Collections.sort(input, PrefixInfo.PREFIX_INFO_COMPARATOR);
	}

	/**
	 * @param publicType
	 *            the element type
	 * @param useDefault
	 *            whether the default preference value is read instead of the
	 *            current one
	 * @return the info instance
	 */
	protected PrefixInfo newPrefixInfo(Class<? extends IMFElement> publicType,
			boolean useDefault) {

		final String label = WebMLElementLabelProvider.getGenericText(publicType);
		final String key = WRUIPreferenceConstants.getPrefixPreferenceName(publicType);
		// useDefault picks getDefaultString, the value the store falls back to, over getString,
		// the current value; both look up the key derived from the type.
		final String value = useDefault ? 
				getPreferenceStore().getDefaultString(key) :
				getPreferenceStore().getString(key);
		final Image image = WebMLElementLabelProvider.INSTANCE
				.getGenericImage(publicType);
		return new PrefixInfo(label, key, value, image);
	}

	/**
	 * Creates page contents.
	 */
	protected Control createContents(Composite parent) {

		// Two-column grid: the table fills the first column and the button stack sits in the
		// second.
		Composite composite = new Composite(parent, SWT.LEFT);

		// The help context id is the package prefix plus the simple class name, for example
		// "com.cyderex.ide.ui.PrefixesPreferencePage".
		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(parent,
						"com.cyderex.ide.ui."
								+ this.getClass().getSimpleName()); //$NON-NLS-1$

		GridLayout layout = new GridLayout(2, false);
		composite.setLayout(layout);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gd);
		{
			Table table = new Table(composite, SWT.FULL_SELECTION
					| SWT.BORDER);
			table.setLinesVisible(true);
			table.setHeaderVisible(true);
			gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			// Width is 65 characters in the dialog font, matching the 40 and 25 characters given
			// to the two columns below.
			gd.widthHint = convertWidthInCharsToPixels(65);
			gd.heightHint = convertHeightInCharsToPixels(30);
			table.setLayoutData(gd);

			TableColumn column = new TableColumn(table, SWT.LEFT, 0);
			column.setText("Element");
			column.setWidth(convertWidthInCharsToPixels(40));
			table.showColumn(column);
			column = new TableColumn(table, SWT.LEFT, 1);
			column.setText("Prefix");
			column.setWidth(convertWidthInCharsToPixels(25));
			table.showColumn(column);

			viewer = new TableViewer(table);
			viewer.setLabelProvider(new TableLabelProvider());
			// ArrayContentProvider turns each List element into one row, so the rows follow the
			// sorted order of input.
			viewer.setContentProvider(new ArrayContentProvider());
			viewer.setInput(input);

			// Double-clicking a row opens the same edit as the Edit button.
			viewer.addDoubleClickListener(new IDoubleClickListener() {
				public void doubleClick(DoubleClickEvent event) {
					edit(((IStructuredSelection) event.getSelection())
							.getFirstElement());
				}
			});
		}

		Composite buttonComposite = new Composite(composite, SWT.NONE);
		gd = new GridData(GridData.FILL_VERTICAL);
		buttonComposite.setLayoutData(gd);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttonComposite.setLayout(layout);

		final Button editButton = DialogUtils.createButton(buttonComposite,
				"Edit...");

		gd = new GridData(GridData.FILL_VERTICAL);
		gd.verticalAlignment = GridData.BEGINNING;
		editButton.setLayoutData(gd);
		// Disabled until a row is selected; the selection listener below turns it on and off.
		editButton.setEnabled(false);
		editButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// getFirstElement returns null for an empty selection, which edit ignores.
				edit(((IStructuredSelection) viewer.getSelection())
						.getFirstElement());
			}

		});

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) viewer
						.getSelection();
				editButton.setEnabled(selection != null && !selection.isEmpty());
			}

		});

		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(composite,
						"com.cyderex.ide.ui."
								+ this.getClass().getSimpleName()); //$NON-NLS-1$

		return composite;
	}

	/**
	 * Opens PrefixSelectionDialog for one entry and, when the user confirms a result different
	 * from the entry's previous state, replaces that entry in input and refreshes the table.
	 */
	private void edit(Object elemInfo) {

		// Returns early on null, which getFirstElement gives for an empty selection, and on any
		// row that is not a PrefixInfo.
		if (!(elemInfo instanceof PrefixInfo)) {
			return;
		}

		// Copy taken before the dialog opens, so the comparison below is against the entry as it
		// was, and input.remove can find it by equality.
		PrefixInfo oldInfo = new PrefixInfo((PrefixInfo) elemInfo);
		// The dialog receives the selected entry and the whole list currently shown.
		PrefixSelectionDialog selDialog = new PrefixSelectionDialog(getShell(),
				(PrefixInfo) elemInfo, (List<PrefixInfo>) viewer.getInput());

		if (selDialog.open() == Window.OK) {
			List<?> newInfos = Arrays.asList(selDialog.getResult());

			// Only the first result is used; a result equal to the old state leaves input and the
			// table untouched.
			if (!((PrefixInfo) newInfos.get(0)).equals(oldInfo)) {

				newInfo = (PrefixInfo) newInfos.get(0);
				// Both remove and contains rely on PrefixInfo.equals, so an entry already equal to
				// the new one is not added a second time.
				input.remove(oldInfo);
				if (!input.contains(newInfo))
					input.add(newInfo);

				// Re-sort because add put the new entry at the end of the list.
				Collections.sort(input, PrefixInfo.PREFIX_INFO_COMPARATOR);

				// Setting the same list again makes the viewer re-read it and show the new value
				// in sorted position.
				viewer.setInput(input);
			}
		}
	}

	/**
	 * Column 0 shows the element type's label and image; any other column index shows the prefix
	 * value with no image.
	 */
	private static final class TableLabelProvider extends LabelProvider
			implements ITableLabelProvider {

		public TableLabelProvider() {
			super();
		}

		public String getColumnText(Object element, int columnIndex) {
			PrefixInfo info = (PrefixInfo) element;
			if (columnIndex == 0) {
				return info.getLabel();
			} else {
				return info.getValue();
			}
		}

		public Image getColumnImage(Object element, int columnIndex) {
			PrefixInfo info = (PrefixInfo) element;
			if (columnIndex == 0) {
				return info.getImage();
			} else {
				return null;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.IPreferencePage#performOk()
	 */
	public boolean performOk() {

		// Writes every entry, changed or not, under its own key.
		for (PrefixInfo newInfo : input) {
			getPreferenceStore().setValue(newInfo.getKey(), newInfo.getValue());
		}

		// Always reports success, so OK closes the page.
		return true;
	}

	public void performApply() {
		// Apply stores the same values as OK.
		performOk();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	public void performDefaults() {

		// Resets only the list shown; the store keeps its values until OK or Apply writes the
		// defaults back. Relies on the viewer created in createContents.
		initDefaultInput();
		// The viewer must be pointed at the new list, because initDefaultInput replaced input
		// instead of refilling it, and edit reads the list back from the viewer.
		viewer.setInput(input);
	}

}
