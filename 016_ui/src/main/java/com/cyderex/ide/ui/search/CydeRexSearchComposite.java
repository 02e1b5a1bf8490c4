/*
 * Builds the SWT controls of a model search page and keeps them in step with a SearchPatternData
 * that the constructor loads from dialog settings and storeSettings writes back. The host page,
 * reached through ICydeRexSearchPage, supplies the dialog container, the projects to search and
 * the current tab. createComposite must run before the other public methods, since they read the
 * combo it creates. Each checkbox and radio listener copies its state straight into the pattern
 * data. updateCanSearch enables the container's search action only for a non-blank string that,
 * when XPath is checked, also parses as an XPath expression. When inProject is false, the XPath
 * checkbox and the scope group are never created, and the last Limit To value gets no button.
 */
package com.cyderex.ide.ui.search;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.search.SearchPatternData;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.xpath.DefaultXPath;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class CydeRexSearchComposite {
	/**
	 * Host page; its container may be null, so each use of getContainer here checks for null
	 * first.
	 */
	private ICydeRexSearchPage wrSearchPage;
	private Combo searchString;
	private Button caseSensitive;
	private Button exactMatch;
	/**
	 * Created only when inProject is true and null otherwise, which updateCanSearch and
	 * updateLimitToBtns test for.
	 */
	private Button xPath;
	/**
	 * One radio per SearchFor value, in the order of SearchFor.values(), so a button's index
	 * equals its value's ordinal.
	 */
	private Button[] searchFor;
	/**
	 * One radio per LimitTo value by ordinal, holding one button fewer than the enum outside a
	 * project.
	 */
	private Button[] limitTo;
	/**
	 * Created only in a project, with one radio per Scope value by ordinal.
	 */
	private Button[] searchScope;
	private SearchPatternData patternData;
	/**
	 * Turns on the XPath checkbox, the scope group and the last Limit To option.
	 */
	private boolean inProject;

	/**
	 * Shows an error or no-error overlay beside the combo, and its tooltip carries the XPath parse
	 * message.
	 */
	private Label error;

	public CydeRexSearchComposite(String dialogSettingsKey, ICydeRexSearchPage wrSearchPage, boolean inProject) {
		// Settings are read before any widget exists, so every control can start from the saved
		// values.
		patternData = new SearchPatternData(WRUIPlugin.getDefault().retrieveDialogSettings(dialogSettingsKey));
		this.wrSearchPage = wrSearchPage;
		this.inProject = inProject;
	}

	public void setSearchStringFocus() {
		searchString.setFocus();
		// Selects the whole text so that typing replaces the previous pattern.
		searchString.setSelection(new Point(0, searchString.getText().length()));
	}

	public void show() {
		searchString.setFocus();
		searchString.setSelection(new Point(0, searchString.getText().length()));
		// Besides focusing the combo, show restores the saved scope into the dialog container when
		// there is one.
		ISearchPageContainer searchPageContainer = wrSearchPage.getContainer();
		if (searchPageContainer != null)
			searchPageContainer.setSelectedScope(patternData.getSelectedScope());
	}

	/**
	 * @return the current pattern data.
	 */
	public SearchPatternData getSearchPatternData() {
		// Copies the combo text into the pattern data and rebuilds the file list on each call from
		// the Model.wr handle of every project in the page's scope, so two projects give two
		// files.
		patternData.setCurrentPattern(searchString.getText(), null);
		List<IFile> files = Lists.newArrayList();
		for (IProject prj : wrSearchPage.getSearchScope()) {
			files.add(prj.getFile("Model.wr"));
		}
		patternData.setFiles(files.toArray(new IFile[0]));
		ISearchPageContainer searchPageContainer = wrSearchPage.getContainer();
		if (searchPageContainer != null)
			patternData.setSelectedScope(searchPageContainer.getSelectedScope());
		return patternData;
	}

	public int getSelectedTab() {
		return patternData.getSelectedTab();
	}

	/**
	 * Store dialog settings
	 */
	public void storeSettings() {
		// The tab index is taken from the page before persisting, so the stored settings include
		// it.
		patternData.setSelectedTab(wrSearchPage.getSelectedTab());
		patternData.storeSettings();
	}

	/**
	 * Creates composite control and sets the default layout data.
	 *
	 * @param parent
	 *            the parent of the new composite
	 * @return the result
	 */
	public Composite createComposite(Composite parent) {
		Composite result = new Composite(parent, SWT.NONE);
		// Two columns: the search-for and limit-to groups sit side by side, while the combo block
		// and the scope group span both columns.
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 10;
		result.setLayout(layout);

		Control searchStringComposite = addComboControls(result);
		searchStringComposite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 2));

		{
			Label separator = new Label(result, SWT.NONE);
			separator.setText("");
			GridData data = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
			// A blank row one third of a character line high separates the combo block from the
			// groups.
			data.heightHint = DialogUtils.convertHeightInCharsToPixels(separator, 1) / 3;
			separator.setLayoutData(data);
		}

		Control searchForComposite = createSearchForGroup(result);
		searchForComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		int ord = patternData.getSearchFor().ordinal();
		// A saved ordinal with no matching button falls back to the first. For example, outside a
		// project limitTo holds one button fewer, so a saved last LimitTo value gives ord ==
		// limitTo.length and becomes 0.
		if (ord < 0 || ord >= searchFor.length) ord = 0;
		searchFor[ord].setSelection(true);


		Control limitToComposite = createLimitToGroup(result);
		limitToComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		ord = patternData.getLimitTo().ordinal();
		if (ord < 0 || ord >= limitTo.length) ord = 0;
		limitTo[ord].setSelection(true);

		if (inProject) {
			Control scopeControl = createScopeGroup(result);
			scopeControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
			ord = patternData.getScope().ordinal();
			if (ord < 0 || ord >= searchScope.length) ord = 0;
			searchScope[ord].setSelection(true);
			// updateBtns is called only inside this branch because it dereferences xPath, which
			// exists only in a project.
			scopeBtnChanged();
			updateBtns();
		}

		// Reads the selected radios back into patternData, so a clamped ordinal replaces the saved
		// one, and sets which limit-to radios are enabled.
		searchForBtnChanged();
		limitToBtnChanged();
		// Sets the search action and the error icon for the initial text.
		updateCanSearch();
		return result;
	}

	private Control createScopeGroup(Composite parent) {
		Group result = new Group(parent, SWT.NONE);
		result.setText("Scope");
		result.setLayout(new GridLayout(2, true));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		result.setLayoutData(gd);
		searchScope = new Button[SearchPatternData.Scope.values().length];
		for (int i = 0; i < searchScope.length; i++) {
			SearchPatternData.Scope obj = SearchPatternData.Scope.values()[i];
			Button button = new Button(result, SWT.RADIO);
			button.setText(obj.getLabel());
			button.setSelection(false);
			button.setLayoutData(new GridData());
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// scopeBtnChanged relies on the button index being equal to the Scope ordinal.
					scopeBtnChanged();
				}
			});
			searchScope[i] = button;
		}
		return result;
	}

	/**
	 * Create the controls.
	 *
	 * @param parent
	 *            parent composite
	 * @return new composite with controls.
	 */
	private Control addComboControls(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		// Three columns. Row one holds a blank cell and the label, and row two holds the error
		// icon, the combo and Case sensitive. Each later row holds a blank two-cell label plus one
		// checkbox, so all checkboxes line up in the third column.
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		comp.setLayout(layout);
		Label label1 = new Label(comp, SWT.LEFT);
		label1.setText("");
		label1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		Label label = new Label(comp, SWT.LEFT);
		label.setText("Search string: ");
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		error = new Label(comp, SWT.LEFT);
		error.setImage(MFImages.get(MFImages.Key.NO_ERROR_OVR));
		error.setToolTipText(null);
		searchString = new Combo(comp, SWT.SINGLE | SWT.BORDER);
		// Both the history items and the current text come from the saved pattern data.
		searchString.setItems(patternData.getPatterns());
		searchString.setText(patternData.getCurrentPattern());
		// Choosing a history entry and editing the text both revalidate the pattern.
		searchString.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateCanSearch();
			}
		});
		searchString.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateCanSearch();
			}
		});
		searchString.setFocus();
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		// The width hint sizes the combo for about 50 average characters, and it still grows with
		// the column.
		data.widthHint = DialogUtils.convertWidthInCharsToPixels(searchString, 50);
		searchString.setLayoutData(data);

		caseSensitive = new Button(comp, SWT.CHECK);
		caseSensitive.setText("Case sensitive");
		caseSensitive.setSelection(patternData.isCaseSensitive());
		caseSensitive.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				patternData.setCaseSensitive(caseSensitive.getSelection());
			}
		});
		caseSensitive.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

		label = new Label(comp, SWT.LEFT);
		label.setText("");
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		exactMatch = new Button(comp, SWT.CHECK);
		exactMatch.setText("Exact match");
		exactMatch.setSelection(patternData.isExactMatch());
		exactMatch.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				patternData.setExactMatch(exactMatch.getSelection());
			}
		});
		exactMatch.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

		if (inProject) {
			label = new Label(comp, SWT.LEFT);
			label.setText("");
			label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
			xPath = new Button(comp, SWT.CHECK);
			xPath.setText("XPath");
			xPath.setSelection(patternData.isXPath());
			xPath.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Toggling XPath revalidates the text as an expression and enables or disables
					// the options that XPath overrides.
					patternData.setXPath(xPath.getSelection());
					updateCanSearch();
					updateBtns();
				}
			});
			xPath.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		}
		return comp;
	}

	private void updateCanSearch() {
		// b starts as "text is not blank", so "   " gives false and a disabled search action.
		boolean b = !StringUtils.isBlank(searchString.getText());
		if (xPath != null && xPath.getSelection() && b) {
			try {
				// The expression is only parsed here. Any Throwable from building the DefaultXPath
				// marks the pattern invalid and puts its message in the tooltip.
				new DefaultXPath(searchString.getText());
				error.setImage(MFImages.get(MFImages.Key.NO_ERROR_OVR));
				error.setToolTipText(null);
			} catch (Throwable exc) {
				b = false;
				error.setImage(MFImages.get(MFImages.Key.ERROR_OVR));
				error.setToolTipText(exc.getMessage());
			}
		} else {
			// Without XPath, or with blank text, the icon is reset to no error.
			error.setImage(MFImages.get(MFImages.Key.NO_ERROR_OVR));
			error.setToolTipText(null);
		}
		ISearchPageContainer searchPageContainer = wrSearchPage.getContainer();
		if (searchPageContainer != null)
			searchPageContainer.setPerformActionEnabled(b);
	}

	private Control createSearchForGroup(Composite parent) {
		Group result = new Group(parent, SWT.NONE);
		result.setText("Search For");
		result.setLayout(new GridLayout(2, true));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		result.setLayoutData(gd);
		searchFor = new Button[SearchPatternData.SearchFor.values().length];
		for (int i = 0; i < searchFor.length; i++) {
			SearchPatternData.SearchFor obj = SearchPatternData.SearchFor.values()[i];
			Button button = new Button(result, SWT.RADIO);
			button.setText(obj.getLabel());
			button.setSelection(false);
			button.setLayoutData(new GridData());
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					searchForBtnChanged();
				}
			});
			searchFor[i] = button;
		}
		Label filler = new Label(result, SWT.NULL);
		filler.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		return result;
	}

	private Control createLimitToGroup(Composite parent) {
		Group result = new Group(parent, SWT.NONE);
		result.setText("Limit To");
		result.setLayout(new GridLayout(2, false));
		result.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Outside a project, the last LimitTo value gets no button.
		int size = SearchPatternData.LimitTo.values().length + (inProject ? 0 : -1);
		limitTo = new Button[size];
		for (int i = 0; i < limitTo.length; i++) {
			SearchPatternData.LimitTo obj = SearchPatternData.LimitTo.values()[i];
			Button button = new Button(result, SWT.RADIO);
			button.setText(obj.getLabel());
			// The buttons start disabled, and updateLimitToBtns or updateBtns enables them.
			button.setEnabled(false);
			button.setSelection(false);
			button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					limitToBtnChanged();
				}
			});
			limitTo[i] = button;
		}
		Label filler = new Label(result, SWT.NULL);
		filler.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		return result;
	}

	/**
	 * Returns the index of the first selected radio, or -1 if none; createComposite selects one in
	 * each group before any change handler reads it.
	 */
	private int getSelectedSearchForBtn() {
		for (int i = 0; i < searchFor.length; i++) {
			if (searchFor[i].getSelection())
				return i;
		}
		return -1;
	}

	private int getSelectedLimitToBtn() {
		for (int i = 0; i < limitTo.length; i++) {
			if (limitTo[i].getSelection())
				return i;
		}
		return -1;
	}

	private int getSelectedScopeBtn() {
		for (int i = 0; i < searchScope.length; i++) {
			if (searchScope[i].getSelection())
				return i;
		}
		return -1;
	}

	private void searchForBtnChanged() {
		// The radio index is used directly as the SearchFor ordinal. The limit-to buttons are then
		// re-evaluated because they depend on the identifier choice.
		patternData.setSearchFor(SearchPatternData.SearchFor.values()[getSelectedSearchForBtn()]);
		updateLimitToBtns();
	}

	private void limitToBtnChanged() {
		patternData.setLimitTo(SearchPatternData.LimitTo.values()[getSelectedLimitToBtn()]);
	}

	private void scopeBtnChanged() {
		getSelectedScopeBtn();
		patternData.setScope(SearchPatternData.Scope.values()[getSelectedScopeBtn()]);
	}

	private void updateLimitToBtns() {
		// Limit To applies only to identifier searches without XPath. For example, picking another
		// Search For value disables every limit-to radio, while their selection and the stored
		// LimitTo stay as they were.
		boolean en = searchFor[SearchPatternData.SearchFor.IDENTIFIER.ordinal()].getSelection()
				&& (xPath == null || !xPath.getSelection());
		for (Button b : limitTo) {
			b.setEnabled(en);
		}
	}


	private void updateBtns() {
		// A checked XPath disables exact match, case sensitivity and every search-for radio, while
		// their values in patternData are kept.
		boolean en = xPath.getSelection();
		exactMatch.setEnabled(!en);
		caseSensitive.setEnabled(!en);
		for (Button b : searchFor) {
			b.setEnabled(!en);
		}
		// limit-to buttons stay enabled only without XPath and with an identifier search
		en = en || !searchFor[SearchPatternData.SearchFor.IDENTIFIER.ordinal()].getSelection(); 
		for (Button b : limitTo) {
			b.setEnabled(!en);
		}
	}

	/**
	 * Callback contract for the page hosting this composite; getContainer may return null, and
	 * each caller here allows for that.
	 */
	public interface ICydeRexSearchPage {
		/**
		 * Returns the search page's container.
		 * 
		 * @return the search page's container
		 */
		ISearchPageContainer getContainer();

		/**
		 * Returns the projects to search in.
		 * 
		 * @return the projects of the search scope
		 */
		IProject[] getSearchScope();

		/**
		 * Return the currently selected tab
		 * 
		 * @return the index of the currently selected tab
		 */
		int getSelectedTab();
	}
}
