/*
 * Builds an SWT editor for per-locale formatting patterns. A tree on the left shows a "Types"
 * node, which lists each attribute type that supports a locale pattern, and, when enabled, a
 * "Subtypes" node listing each subtype. A stacked group on the right shows the editor for the
 * selected node. One LocalePart per supported element is created up front, kept in a map keyed by
 * its tree element, and adds a read-only row to one of two summary panels. Nothing is shown until
 * setCurrentLocale supplies a locale; it and each tree selection go through refresh, which loads
 * the locale's PatternConfigurationInfo objects into the parts, whose controls then call setters
 * on those objects.
 */
package com.cyderex.ide.ui.i18n.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.PatternConfigurationInfo;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.i18n.model.I18NInfo;
import com.cyderex.ide.ui.i18n.model.LocaleInfo;
import com.cyderex.ide.ui.i18n.model.SubTypeInfo;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * This is the composite for the tree and the pattern configurator of a locale.
 */
public class LocalePatternComposite extends Composite {

	/**
	 * Shown as the preview whenever building or applying a pattern throws, so the preview shows
	 * this text instead of failing.
	 */
	private static final String WRONG_PATTERN_MESSAGE = "#Error#";
	
	/**
	 * Element and label of the top-level node whose children are the plain attribute type names;
	 * refresh also uses it to pick the types summary panel.
	 */
	private static final String TYPES_NODE = "Types";
	
	/**
	 * Element and label of the optional top-level node that lists the subtypes; it appears only
	 * when the content provider is built with subtype support.
	 */
	private static final String SUBTYPES_NODE = "Subtypes";

	/**
	 * Used as the checkbox text and also as the text a summary row shows in place of a pattern
	 * while a type follows the device default.
	 */
	public static final String DEVICE_DEFAULT_LABEL = "Device Default";
	
	public static final String USE_EXPLICIT_NUMBER_PATTERN_LABEL = "Use Explicit Number Pattern";
	
	public static final String BOOLEAN_TRUE_VALUE_LABEL = "True Value:";
	
	public static final String BOOLEAN_FALSE_VALUE_LABEL = "False Value:";
	
	public static final String PATTERN_LABEL = "Pattern:";
	
	public static final String MAX_DECIMAL_PRECISION_LABEL = "Max Decimal Precision:";
	
	public static final String MIN_DECIMAL_PRECISION_LABEL = "Min Decimal Precision:";
	
	public static final String MIN_INTEGER_DIGITS_LABEL = "Min Integer Digits:";
	
	public static final String USE_THOUSAND_SEPARATOR_LABEL = "Use Thousand Separator:";
	
	public static final String PREVIEW_LABEL = "Preview:";
	
	/**
	 * Maps each tree element that has an editor (a type name String or a SubTypeInfo) to its part.
	 * The two top-level nodes and any element whose base type has no part get no entry, so refresh
	 * falls back to a summary panel for them.
	 */
	private Map<Object, LocalePart> patternParts = new HashMap<Object, LocalePart>();
	
	/**
	 * Current locale.
	 */
	private LocaleInfo locale;
	
	/**
	 * Tree panel.
	 */
	private TreeViewer treeViewer;
	
	/**
	 * Group hosting pattern configurators.
	 */
	private Group group;
	
	/**
	 * Summary rows for the plain types; it is created before the parts so that each part can add
	 * its row during construction.
	 */
	private final Composite typesSummaryPanel;
	
	/**
	 * Summary rows for the subtypes, filled the same way from i18n.getSubTypes().
	 */
	private final Composite subTypesSummaryPanel;

	/**
	 * Lays out two grid columns, the tree and the configuration group, then creates every part and
	 * summary row eagerly; nothing shows a pattern until setCurrentLocale is called.
	 */
	public LocalePatternComposite(Composite parent, I18NInfo i18n) {
		super(parent, SWT.NONE);

		GridData gd;

		setLayoutData(new GridData(GridData.FILL_BOTH));
		setLayout(new GridLayout(2, false));

		// --------------
		// Tree
		// --------------
		this.treeViewer = new TreeViewer(this, SWT.SINGLE | SWT.BORDER
				| SWT.V_SCROLL | SWT.H_SCROLL);
		// The content provider recognizes the root by object identity with this list, so the input
		// set below must be that same list instance.
		this.treeViewer.setContentProvider(new TreeContentProvider(
				i18n.getSubTypes(), i18n.supportSubTypes));
		this.treeViewer.setLabelProvider(new TreeLabelProvider());

		gd = new GridData(SWT.FILL, SWT.FILL, false, true);
		gd.horizontalSpan = 1;
		// Gives the tree a width of forty average characters of the parent's font, while it still
		// fills the available height.
		gd.widthHint = DialogUtils.convertWidthInCharsToPixels(parent, 40);
		Tree tree = this.treeViewer.getTree();
		tree.setLayoutData(gd);
		this.treeViewer.setInput(i18n.getSubTypes());
		// Expands every level, so all types and subtypes are visible without clicking.
		this.treeViewer.expandToLevel(TreeViewer.ALL_LEVELS);

		// --------------
		// Group
		// --------------
		this.group = new Group(this, SWT.NONE);
		this.group.setText("Configuration");
		this.group.setLayoutData(new GridData(GridData.FILL_BOTH));
		// StackLayout shows only its topControl, so every part composite and both summary panels
		// are stacked in this group and refresh chooses which one to show; until then none is
		// visible.
		this.group.setLayout(new StackLayout());
		
		typesSummaryPanel = createSummaryPanel(group);
		subTypesSummaryPanel = createSummaryPanel(group);

		// Decides for all parts at once whether each one gets a Device Default checkbox.
		boolean supportDeviceDefault = i18n.supportDeviceDefault;
		// For plain types the type name serves as both base type and key; types that match no part
		// class yield null and get neither an editor nor a summary row.
		for (String type : DomainModelHelper
				.getAttributeTypesSupportingLocalePattern()) {
			LocalePart localePart = createPatternComposite(type, type, this.group, supportDeviceDefault);
			if (localePart != null) {
				localePart.fillSummaryPanel(typesSummaryPanel);
			}
		}

		// For subtypes the base type selects the part class, while the SubTypeInfo object itself
		// becomes the key, so two subtypes of the same type get separate editors.
		for (SubTypeInfo subType : i18n.getSubTypes()) {

			LocalePart localePart = createPatternComposite(subType.type,
					subType, this.group, supportDeviceDefault);
			if (localePart != null) {
				localePart.fillSummaryPanel(subTypesSummaryPanel);
			}
		}

		// Selections made before any locale is set are ignored; the first setCurrentLocale call
		// then shows whatever is selected.
		tree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (LocalePatternComposite.this.locale != null) {
					LocalePatternComposite.this.refresh();
				}
			}
		});

	}
	
	/**
	 * Three columns match one summary row: label, pattern text and preview. Rows without a pattern
	 * let the preview span two columns.
	 */
	private static final Composite createSummaryPanel(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setFont(panel.getParent().getFont());
		GridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false).applyTo(panel);
		return panel;
	}

	/**
	 * Maps a base type to its editor class: date, time and timestamp to DateTimePart, float and
	 * decimal to DecimalNumberPart, integer to IntegerPart and boolean to BooleanPart. Any other
	 * type returns null and is not registered. The part's controls are created inside the group
	 * before it is stored under its key.
	 */
	private LocalePart createPatternComposite(String baseType, Object key,
			Composite parent, boolean supportDeviceDefault) {
		LocalePart localePart = null;
		if (baseType.equals("date")
				|| baseType.equals("time")
				|| baseType.equals("timestamp")) {
			localePart = new DateTimePart(baseType, key);
		} else if (baseType.equals("float")
				|| baseType.equals("decimal")) {
			localePart = new DecimalNumberPart(baseType, key);
		} else if (baseType.equals("integer")) {
			localePart = new IntegerPart(baseType, key);
		} else if (baseType.equals("boolean")) {
			localePart = new BooleanPart(baseType, key);
		}
		if (localePart != null) {
			localePart.createControls(parent, supportDeviceDefault);
			this.patternParts.put(key, localePart);
		}
		return localePart;
	}

	/**
	 * Stores the locale and immediately redisplays the selected node. This loads the locale's
	 * patterns into the visible part or, when a summary is shown, into all parts.
	 */
	public void setCurrentLocale(LocaleInfo locale) {
		this.locale = locale;
		refresh();
	}

	/**
	 * Shows the configurator or summary panel of the selected tree node for
	 * the current locale.
	 * 
	 * @see #setCurrentLocale(LocaleInfo)
	 */
	private void refresh() {
		// With nothing selected the key is null and no part matches, so the else branch leaves
		// topControl null and the group is empty.
		Object partKey = ((IStructuredSelection) treeViewer.getSelection()).getFirstElement();
		LocalePart part = patternParts.get(partKey);
		if (part != null && locale != null) {
			// set the needed pattern as current
			((StackLayout) group.getLayout()).topControl = part.getControl();
			group.layout();
			// Only the part on top is loaded here; the other parts keep whatever configuration
			// they held before.
			part.setPatternConfigurationInfo(partKey, this.locale);
		} else {
			Composite summaryPanel = null;
			if (locale != null) {
				// The SubTypeInfo and SUBTYPES_NODE tests come first because that node is itself a
				// String. Any other String selects the types summary: TYPES_NODE, or a type that
				// has no part.
				if (partKey instanceof SubTypeInfo || SUBTYPES_NODE.equals(partKey)) {
					summaryPanel = subTypesSummaryPanel;
				} else if (partKey instanceof String || TYPES_NODE.equals(partKey)) {
					summaryPanel = typesSummaryPanel;
				}
			}
			((StackLayout) group.getLayout()).topControl = summaryPanel;
			group.layout();
			// Every part is reloaded for the locale, not only those in the shown panel, so both
			// summaries stay current; each part's own refresh rewrites its summary row.
			if (summaryPanel != null) {
				for (Entry<Object, LocalePart> entry : patternParts.entrySet()) {
					entry.getValue().setPatternConfigurationInfo(entry.getKey(), this.locale);
				}
			}
		}
	}

	/**
	 * Every node, including the two top-level ones, gets the same image; the text comes from
	 * LabelProvider's default, which is the element's toString.
	 */
	private static final class TreeLabelProvider extends LabelProvider {
		@Override
		public Image getImage(Object element) {
			return WebMLImages.SUB_TYPE.get();
		}
	}

	/**
	 * Builds a two-level tree from the input list. The root's children are the one or two node
	 * names; the Types node lists the attribute type names and the Subtypes node lists the
	 * SubTypeInfo objects. Everything else is a leaf.
	 */
	private static final class TreeContentProvider implements ITreeContentProvider {
		
		private List<SubTypeInfo> subTypes;

		public final boolean supportSubTypes;
		
		public TreeContentProvider(List<SubTypeInfo> subTypes, boolean supportSubTypes) {
			this.subTypes = subTypes;
			this.supportSubTypes = supportSubTypes;
		}

		public Object[] getChildren(Object parentElement) {
			// Identity comparison: only the exact list object passed to the constructor is treated
			// as the root.
			if (parentElement == subTypes) {
				if (!this.supportSubTypes) {
					return new String[] { TYPES_NODE };
				}
				return new String[] { TYPES_NODE, SUBTYPES_NODE };
			} else if (parentElement.equals(TYPES_NODE)) {
				return DomainModelHelper
						.getAttributeTypesSupportingLocalePattern();
			} else if (parentElement.equals(SUBTYPES_NODE)) {
				return this.subTypes.toArray();
			}
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		}

		/**
		 * No parent is tracked; the tree is only walked from the root down.
		 */
		public Object getParent(Object element) {
			return null;
		}

		/**
		 * Computes the children only to count them; a leaf yields the empty array.
		 */
		public boolean hasChildren(Object element) {
			if (getChildren(element).length > 0) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * The viewer input is the subtype list, so the top-level elements are the node names.
		 */
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		/**
		 * Releases the list reference; after this the root list is no longer recognized by
		 * getChildren.
		 */
		public void dispose() {
			this.subTypes = null;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

	}

	/**
	 * Base of the per-type editors. It holds the edited PatternConfigurationInfo and a default one
	 * for the same locale, and owns the editor composite and one summary row. The outer class
	 * calls createControls, then fillSummaryPanel, then setPatternConfigurationInfo, and refresh
	 * relies on this order because it reads patternInfo and the summary preview field without null
	 * checks.
	 */
	static abstract class LocalePart {
		
		/**
		 * Type name that selected this part class and for which the default configuration is
		 * built; for a subtype it is the subtype's base type.
		 */
		protected final String baseType;
		
		/**
		 * Tree element this part is registered under; fillSummaryPanel accepts only a String or a
		 * SubTypeInfo here.
		 */
		protected final Object key;
		
		/**
		 * Contains the default pattern configuration informations.
		 */
		protected PatternConfigurationInfo defaultPatternInfo;
		
		/**
		 * Contains the current pattern configuration informations.
		 */
		protected PatternConfigurationInfo patternInfo;
		
		/**
		 * Null for parts whose summary row has no pattern text; refreshSummaryPanel skips it in
		 * that case.
		 */
		private Text summaryPatternText;
		
		private Text summaryPreviewText;
		
		/**
		 * Checkbox to select if 'Device Default' value is used or not.
		 */
		Button deviceDefaultCheckbox;
		
		/**
		 * The panel presenting the pattern configurator.
		 */
		private Composite composite;

		/**
		 * A null key fails at once with a NullPointerException from checkNotNull.
		 */
		public LocalePart(String baseType, Object key) {
			this.baseType = baseType;
			this.key = key;
			Preconditions.checkNotNull(this.key);
		}

		/**
		 * Appends one row to the three-column panel: a label built from the key, an optional
		 * read-only pattern text and a read-only preview. No pattern is loaded at construction
		 * time, so both texts start empty until the first load refreshes them. For example, the
		 * type key "date" gives the label "date:".
		 */
		public final void fillSummaryPanel(Composite summaryPanel) {
			Label label = new Label(summaryPanel, SWT.NONE);
			if(key instanceof String) {
				label.setText((String) key + ':');
			} else if(key instanceof SubTypeInfo) {
				SubTypeInfo subTypeInfo = (SubTypeInfo) key;
				label.setText(subTypeInfo.toString() + " ["+subTypeInfo.type+"]:");
			} else {
				// Keys are only ever type names or SubTypeInfo objects; any other kind of key is
				// rejected.
				throw new RuntimeException();
			}
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			
			boolean hasPatternText = hasPatternText();
			if (hasPatternText) {
				this.summaryPatternText = new Text(summaryPanel, SWT.BORDER);
				this.summaryPatternText.setEditable(false);
				this.summaryPatternText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				this.summaryPatternText.setText(computePatternValue());
			}
			this.summaryPreviewText = new Text(summaryPanel, SWT.BORDER);
			this.summaryPreviewText.setEditable(false);
			// Without a pattern text the preview spans both remaining columns, so the row still
			// fills the three-column grid.
			this.summaryPreviewText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, hasPatternText ? 1 : 2, 1));
			this.summaryPreviewText.setText(getPreviewText());
		}
		
		/**
		 * Subclasses return false to drop the summary pattern column; refreshSummaryPanel then
		 * shows the device-default label in the preview instead.
		 */
		protected boolean hasPatternText() {
			return true;
		}
		
		/**
		 * Empty while nothing is loaded or while the device default is in use; otherwise the
		 * subclass preview, with null turned into an empty string.
		 */
		protected final String getPreviewText() {
			if (this.patternInfo == null) {
				return StringUtils.EMPTY;
			}
			if (this.patternInfo.isDeviceDefault()) {
				return StringUtils.EMPTY;
			}
			return Strings.nullToEmpty(computePreviewText());
		}
		
		protected abstract String computePreviewText();
		
		/**
		 * Like getPreviewText, this yields an empty string before loading and under the device
		 * default. If the subclass throws, for example because the stored pattern cannot be
		 * parsed, the raw stored pattern is returned unchanged.
		 */
		protected final String computePatternValue() {
			if (this.patternInfo == null) {
				return StringUtils.EMPTY;
			}
			if (this.patternInfo.isDeviceDefault()) {
				return StringUtils.EMPTY;
			}
			try {
				return Strings.nullToEmpty(doComputePatternValue(this.patternInfo));
			} catch(Throwable e) {
				return this.patternInfo.getPattern();
			}
		}
		
		/**
		 * Derives a pattern string from a configuration; it is used for the current info and,
		 * given a fresh info, for the locale's default.
		 */
		protected abstract String doComputePatternValue(PatternConfigurationInfo patternInfo);
		
		/**
		 * Looks the pattern up by subtype id for a SubTypeInfo and by type name for a String;
		 * other keys are ignored. Any exception, including one from refreshing, is logged rather
		 * than thrown, so one failing part does not stop the outer refresh from loading the rest.
		 */
		public final void setPatternConfigurationInfo(Object partKey, LocaleInfo locale) {
			try {
				if(partKey instanceof SubTypeInfo) {
					setPatternConfigurationInfo(locale.getPattern(((SubTypeInfo) partKey).id), locale.supportDeviceDefault());
				} else if ((partKey instanceof String)) {
					setPatternConfigurationInfo(locale.getPattern((String) partKey), locale.supportDeviceDefault());
				}
			} catch (Throwable exception) {
				Logs.logError(exception, null, WRUIPlugin.getDefault().getBundle());
			}
		}

		/**
		 * Order matters here: the default must exist before an empty pattern is filled. In
		 * explicit-pattern mode the empty pattern is copied from the default; otherwise it is
		 * derived from the info's own fields. The final refresh pushes the result into the editor
		 * and the summary row.
		 */
		private final void setPatternConfigurationInfo(PatternConfigurationInfo patternInfo, boolean deviceDefault) {
			this.patternInfo = patternInfo;
			this.defaultPatternInfo = buildDefaultPatternConfigurationInfo(this.patternInfo, deviceDefault);
			
			// Ensure the need to build a pattern configuration info by
			// applying default values for the selected locale and type (if
			// the case).
			String oldPattern = this.patternInfo.getPattern();
			if (Strings.isNullOrEmpty(oldPattern)) {
				if (this.patternInfo.isUseNumberPattern()) {
					this.patternInfo.setPattern(this.defaultPatternInfo.getPattern());
				} else {
					this.patternInfo.setPattern(doComputePatternValue(this.patternInfo));
				}
			}
			
			refresh();
		}
		
		/**
		 * The default holds only the base type, the loaded info's locale and the locale's
		 * device-default support flag. Its pattern is then derived by the subclass, and the Set
		 * default buttons copy their values from it.
		 */
		private final PatternConfigurationInfo buildDefaultPatternConfigurationInfo(PatternConfigurationInfo info, boolean deviceDefault) {
			PatternConfigurationInfo defaultInfo = new PatternConfigurationInfo(this.baseType, info.getLocale(), deviceDefault);
			defaultInfo.setPattern(doComputePatternValue(defaultInfo));
			return defaultInfo;
		}
		
		/**
		 * Creates the part's three-column composite inside the stacked group. When device default
		 * is supported, its checkbox takes the whole first row before the subclass adds its own
		 * rows.
		 */
		public final void createControls(Composite parent, boolean supportDeviceDefault) {

			this.composite = new Composite(parent, SWT.NONE);
			this.composite.setLayout(new GridLayout(3, false));
			
			if (supportDeviceDefault) {
				this.deviceDefaultCheckbox = new Button(this.composite, SWT.CHECK);
				this.deviceDefaultCheckbox.setText(DEVICE_DEFAULT_LABEL);
				GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
				gd.horizontalSpan = 3;
				this.deviceDefaultCheckbox.setLayoutData(gd);

				this.deviceDefaultCheckbox
						.addSelectionListener(new SelectionListener() {
							public void widgetSelected(SelectionEvent evt) {
								// Toggling writes the flag into the info; refresh then disables or
								// re-enables the controls and blanks or restores the pattern and
								// preview.
								LocalePart.this.patternInfo
										.setDeviceDefault(LocalePart.this.deviceDefaultCheckbox
												.getSelection());
								refresh();
							}
							
							public void widgetDefaultSelected(SelectionEvent evt) {
								
							}
						});
			}
			
			fillComposite(this.composite);
		}
		
		public abstract void fillComposite(Composite composite);

		/**
		 * The composite that refresh makes the group's top control; it is null before
		 * createControls runs.
		 */
		public final Control getControl() {
			return this.composite;
		}

		/**
		 * Refresh the configuration state.
		 */
		protected final void refresh() {

			// Without a checkbox the controls are always treated as not device default, whatever
			// the info's flag says; with one, the checkbox is first synchronized with the flag.
			boolean deviceDefault;
			if (this.deviceDefaultCheckbox != null) {
				deviceDefault = this.patternInfo.isDeviceDefault();
				this.deviceDefaultCheckbox.setSelection(deviceDefault);
			} else {
				deviceDefault = false;
			}
			
			doRefresh(deviceDefault);
			
			refreshSummaryPanel();
		}
		
		/**
		 * Runs after doRefresh, so the summary shows the same state as the editor. Rows with a
		 * pattern show the label in place of the pattern under device default. Rows without one
		 * show it in the preview, which would otherwise be empty.
		 */
		protected final void refreshSummaryPanel() {
			if (this.summaryPatternText != null) {
				if(this.patternInfo.isDeviceDefault()) {
				
					this.summaryPatternText.setText(DEVICE_DEFAULT_LABEL);
				} else {
					
					this.summaryPatternText.setText(computePatternValue());
				}
			}
			if(!hasPatternText() && this.patternInfo.isDeviceDefault()) {
				
				this.summaryPreviewText.setText(DEVICE_DEFAULT_LABEL);
			} else {
				
				String previewText = getPreviewText();
				this.summaryPreviewText.setText(previewText);
			}
		}

		protected abstract void doRefresh(boolean deviceDefault);
		
		/**
		 * Adds a push button as the next grid cell. Clicking or default-selecting it runs the
		 * action, and an action that throws, for example while no default configuration is loaded,
		 * is logged instead of propagated.
		 */
		protected final Button addDefaultButton(Composite parent, final Runnable runnable) {
			Preconditions.checkNotNull(runnable);
			
			Button btn = new Button(parent, SWT.PUSH);
			btn.setImage(WebMLImages.DEFAULT_TYPE.get());
			btn.setToolTipText("Set default value");
			btn.setFont(btn.getParent().getFont());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).applyTo(btn);
			btn.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					try {
						runnable.run();
					} catch(Throwable exception) {
						Logs.logError(exception, "Error setting default value", WRUIPlugin.getDefault().getBundle());
					}
				}
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}
			});
			
			return btn;
		}
	}

	/**
	 * Editor for date, time and timestamp: one free-form pattern field with a live preview of the
	 * current moment.
	 */
	static final class DateTimePart extends LocalePart {
		Text patternText;

		Text previewText;
		
		/**
		 * Button to set the default pattern.
		 */
		private Button setDefaultButton;

		public DateTimePart(String baseType, Object key) {
			super(baseType, key);
		}

		@Override
		public void fillComposite(Composite composite) {
			// Runs on every key release in the pattern field, and the default button also calls it
			// directly with a null event, so it never reads the event. Each call stores the
			// field's text as the pattern and re-renders the preview.
			final KeyAdapter keyAdapter = new KeyAdapter() {
				
				@Override
				public void keyReleased(KeyEvent e) {
					patternInfo.setPattern(patternText.getText());
					previewText.setText(getPreviewText());
				}
				
			};

			Label label = new Label(composite, SWT.NONE);
			label.setText(PATTERN_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

			this.patternText = new Text(composite, SWT.BORDER);
			this.patternText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			
			this.setDefaultButton = addDefaultButton(composite, new Runnable() {
				public void run() {
					// Setting the field alone would not update the info, so the listener is
					// invoked to store the text and refresh the preview.
					patternText.setText(defaultPatternInfo.getPattern());
					keyAdapter.keyReleased(null);
				}
			});
			
			label = new Label(composite, SWT.NONE);
			label.setText(PREVIEW_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

			this.previewText = new Text(composite, SWT.BORDER);
			this.previewText.setEditable(false);
			this.previewText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			
			this.patternText.addKeyListener(keyAdapter);
		}

		@Override
		protected void doRefresh(boolean deviceDefault) {
			// Under device default both texts become empty through the base helpers, and the field
			// and its default button are disabled.
			this.previewText.setText(getPreviewText());
			this.patternText.setText(computePatternValue());
			
			this.patternText.setEnabled(!deviceDefault);
			this.setDefaultButton.setEnabled(!deviceDefault);
		}

		@Override
		protected String computePreviewText() {
			// The base type, not the key, picks the date, time or combined format, so subtypes
			// preview like their base type.
			return validateAsDate(this.patternInfo, this.baseType);
		}
		
		@Override
		protected String doComputePatternValue(PatternConfigurationInfo patternInfo) {
			return patternInfo.getPattern();
		}

	}

	/**
	 * Starts from the locale's format: short date, medium time, or short date with medium time.
	 * That format supplies the locale's symbols. Its pattern is then replaced with the stored one
	 * and the current date and time are formatted, so the preview changes between calls. Any type
	 * other than date or time, such as timestamp, gets the combined format. An invalid pattern
	 * makes applyPattern throw and yields the error text.
	 */
	public static final String validateAsDate(
			PatternConfigurationInfo patternInfo, String baseType) {
		Locale locale = patternInfo.getLocale();
		SimpleDateFormat dateFormat = null;
		if (baseType.equals("date")) {
			dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(
					DateFormat.SHORT, locale);
		} else if (baseType.equals("time")) {
			dateFormat = (SimpleDateFormat) DateFormat.getTimeInstance(
					DateFormat.MEDIUM, locale);
		} else {
			dateFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.MEDIUM, locale);
		}
		try {
			dateFormat.applyPattern(patternInfo.getPattern());
			Date date = new Date();
			return dateFormat.format(date);
		} catch (Exception e) {
			return WRONG_PATTERN_MESSAGE;
		}
	}

	/**
	 * Editor for float and decimal, with two modes. In explicit-pattern mode the pattern field is
	 * edited and the precision fields are derived from it; otherwise the fields are edited and the
	 * pattern is derived from them.
	 */
	static final class DecimalNumberPart extends LocalePart {
		Button usePatternCheckbox;

		Text patternText;

		Text maxDecimalText;

		Text minDecimalText;

		Text minIntegerText;

		Button thousandCheckbox;

		Text previewText;
		
		/**
		 * Set default buttons beside the pattern and digit fields; doRefresh enables each one
		 * together with its field.
		 */
		private Button defaultPatternText;
		
		private Button defaultMaxDecimalText;
		
		private Button defaultMinDecimalText;
		
		private Button defaultMinIntegerText;

		public DecimalNumberPart(String baseType, Object key) {
			super(baseType, key);
		}

		@Override
		public void fillComposite(Composite composite) {
			GridData gd;
			// One listener serves key releases in all four texts, the thousand checkbox, the mode
			// checkbox and the default buttons, so it never reads its possibly null event. The
			// mode flag chooses the direction of synchronization.
			final KeyListener listener = new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					if (DecimalNumberPart.this.patternInfo.isUseNumberPattern()) {
						DecimalNumberPart.this.patternInfo
								.setPattern(DecimalNumberPart.this.patternText
										.getText());
						// The stored pattern is set first, then read back into the fields. If
						// building the format fails, the fields keep their previous values.
						updatePatternInfo();
						DecimalNumberPart.this.maxDecimalText
								.setText(DecimalNumberPart.this.patternInfo
										.getMaxDecimal());
						DecimalNumberPart.this.minDecimalText
								.setText(DecimalNumberPart.this.patternInfo
										.getMinDecimal());
						DecimalNumberPart.this.minIntegerText
								.setText(DecimalNumberPart.this.patternInfo
										.getMinInteger());
						DecimalNumberPart.this.thousandCheckbox
								.setSelection(DecimalNumberPart.this.patternInfo
										.isUseThousandSeparator());
					} else {
						// Field mode copies every field into the info before deriving the pattern,
						// so the pattern text matches the fields.
						DecimalNumberPart.this.patternInfo
								.setMaxDecimal(DecimalNumberPart.this.maxDecimalText
										.getText());
						DecimalNumberPart.this.patternInfo
								.setMinDecimal(DecimalNumberPart.this.minDecimalText
										.getText());
						DecimalNumberPart.this.patternInfo
								.setMinInteger(DecimalNumberPart.this.minIntegerText
										.getText());
						DecimalNumberPart.this.patternInfo
								.setUseThousandSeparator(DecimalNumberPart.this.thousandCheckbox
										.getSelection());
						DecimalNumberPart.this.patternInfo.setPattern(computePatternValue());
							DecimalNumberPart.this.patternText
									.setText(DecimalNumberPart.this.patternInfo
											.getPattern());
					}

					// The preview is refreshed in both modes, so it reflects the info as just
					// updated.
					DecimalNumberPart.this.previewText
							.setText(getPreviewText());
				}
			};

			this.usePatternCheckbox = new Button(composite, SWT.CHECK);
			this.usePatternCheckbox.setText(USE_EXPLICIT_NUMBER_PATTERN_LABEL);
			gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gd.horizontalSpan = 3;
			this.usePatternCheckbox.setLayoutData(gd);

			this.usePatternCheckbox
					.addSelectionListener(new SelectionListener() {
						public void widgetSelected(SelectionEvent evt) {
							// The flag is set before the listener runs, so the listener takes the
							// branch for the new mode. The pattern is recomputed from the info
							// first, and refresh then enables the controls that match the new
							// mode.
							DecimalNumberPart.this.patternInfo
									.setUseNumberPattern(DecimalNumberPart.this.usePatternCheckbox
											.getSelection());
							DecimalNumberPart.this.patternInfo.setPattern(computePatternValue());
							listener.keyReleased(null);
							refresh();
						}

						public void widgetDefaultSelected(SelectionEvent evt) {

						}
					});

			Label label = new Label(composite, SWT.NONE);
			label.setText(MAX_DECIMAL_PRECISION_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

			this.maxDecimalText = new Text(composite, SWT.BORDER);
			this.maxDecimalText
					.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			
			// Each Set default button copies one value from the default configuration into its
			// field, then replays the listener so the info and the pattern follow.
			this.defaultMaxDecimalText = addDefaultButton(composite, new Runnable() {
				public void run() {
					maxDecimalText.setText(defaultPatternInfo.getMaxDecimal());
					listener.keyReleased(null);
				}
			});

			label = new Label(composite, SWT.NONE);
			label.setText(MIN_DECIMAL_PRECISION_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

			this.minDecimalText = new Text(composite, SWT.BORDER);
			this.minDecimalText
					.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			
			this.defaultMinDecimalText = addDefaultButton(composite, new Runnable() {
				public void run() {
					minDecimalText.setText(defaultPatternInfo.getMinDecimal());
					listener.keyReleased(null);
				}
			});

			label = new Label(composite, SWT.NONE);
			label.setText(MIN_INTEGER_DIGITS_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

			this.minIntegerText = new Text(composite, SWT.BORDER);
			this.minIntegerText
					.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			this.defaultMinIntegerText = addDefaultButton(composite, new Runnable() {
				public void run() {
					minIntegerText.setText(defaultPatternInfo.getMinInteger());
					listener.keyReleased(null);
				}
			});

			label = new Label(composite, SWT.NONE);
			label.setText(USE_THOUSAND_SEPARATOR_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

			this.thousandCheckbox = new Button(composite, SWT.CHECK);
			this.thousandCheckbox
					.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

			label = new Label(composite, SWT.NONE);
			label.setText(PATTERN_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

			this.patternText = new Text(composite, SWT.BORDER);
			this.patternText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			
			this.defaultPatternText = addDefaultButton(composite, new Runnable() {
				public void run() {
					patternText.setText(defaultPatternInfo.getPattern());
					listener.keyReleased(null);
				}
			});
			
			label = new Label(composite, SWT.NONE);
			label.setText(PREVIEW_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

			this.previewText = new Text(composite, SWT.BORDER);
			this.previewText.setEditable(false);
			this.previewText
					.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

			this.maxDecimalText.addKeyListener(listener);
			this.minDecimalText.addKeyListener(listener);
			this.minIntegerText.addKeyListener(listener);
			this.patternText.addKeyListener(listener);
			
			// Toggling the separator goes through the same listener; it can only be toggled in
			// field mode, where it feeds into the derived pattern.
			this.thousandCheckbox.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent evt) {
					listener.keyReleased(null);
				}

				public void widgetDefaultSelected(SelectionEvent evt) {

				}
			});
		}

		@Override
		protected void doRefresh(boolean deviceDefault) {
			// Every control is first loaded from the info, then enabled according to state. Device
			// default disables all inputs, explicit-pattern mode enables only the pattern field,
			// and field mode enables only the fields and the separator checkbox.
			this.usePatternCheckbox.setSelection(this.patternInfo
					.isUseNumberPattern());
			this.usePatternCheckbox.setEnabled(!deviceDefault);
			this.maxDecimalText.setText(this.patternInfo.getMaxDecimal());
			this.minDecimalText.setText(this.patternInfo.getMinDecimal());
			this.minIntegerText.setText(this.patternInfo.getMinInteger());
			this.thousandCheckbox.setSelection(this.patternInfo
					.isUseThousandSeparator());
			// The pattern field is blanked under device default, while the stored pattern itself
			// is kept.
			this.patternText.setText(deviceDefault ? "" : this.patternInfo.getPattern());
			this.previewText.setText(getPreviewText());
			
			if (deviceDefault) {
				this.maxDecimalText.setEnabled(false);
				this.minDecimalText.setEnabled(false);
				this.minIntegerText.setEnabled(false);
				this.thousandCheckbox.setEnabled(false);
				this.patternText.setEnabled(false);
			} else if (this.patternInfo.isUseNumberPattern()) {
				this.maxDecimalText.setEnabled(false);
				this.minDecimalText.setEnabled(false);
				this.minIntegerText.setEnabled(false);
				this.thousandCheckbox.setEnabled(false);
				this.patternText.setEnabled(true);
			} else {
				this.maxDecimalText.setEnabled(true);
				this.minDecimalText.setEnabled(true);
				this.minIntegerText.setEnabled(true);
				this.thousandCheckbox.setEnabled(true);
				this.patternText.setEnabled(false);
			}
			
			// Each default button is usable exactly when its field is, as the checks above have
			// just decided.
			this.defaultMaxDecimalText.setEnabled(!deviceDefault && this.maxDecimalText.isEnabled());
			this.defaultMinDecimalText.setEnabled(!deviceDefault && this.minDecimalText.isEnabled());
			this.defaultMinIntegerText.setEnabled(!deviceDefault && this.minIntegerText.isEnabled());
			this.defaultPatternText.setEnabled(!deviceDefault && this.patternText.isEnabled());
		}
		
		@Override
		protected String computePreviewText() {
			return validateAsDecimal(this.patternInfo);
		}
		
		@Override
		protected String doComputePatternValue(PatternConfigurationInfo patternInfo) {
			// Derives the pattern by building the DecimalFormat for the info and reading its
			// pattern back.
			return PatternConfigurationInfo.buildDecimalFormat(patternInfo).toPattern();
		}

		/**
		 * Reads grouping, maximum and minimum fraction digits and minimum integer digits back from
		 * the format built for the info, and stores them as strings. A failure while building the
		 * format leaves them unchanged.
		 */
		final void updatePatternInfo() {
			try {
				DecimalFormat format = PatternConfigurationInfo
						.buildDecimalFormat(this.patternInfo);
				if (format.isGroupingUsed()) {
					this.patternInfo.setUseThousandSeparator(true);
					format.setGroupingSize(3);
				} else {
					this.patternInfo.setUseThousandSeparator(false);
					format.setGroupingSize(0);
				}

				this.patternInfo.setMaxDecimal(Integer.toString(format
						.getMaximumFractionDigits()));
				this.patternInfo.setMinDecimal(Integer.toString(format
						.getMinimumFractionDigits()));
				this.patternInfo.setMinInteger(Integer.toString(format
						.getMinimumIntegerDigits()));
			} catch (Throwable e) {
				// do not handle
			}
		}
	}

	/**
	 * Formats the sample 12345.678 with the format built from the info. Its five integer digits
	 * make grouping visible, and its three fraction digits show rounding or padding. Any failure
	 * yields the error text.
	 */
	public static final String validateAsDecimal(PatternConfigurationInfo patternInfo) {
		try {
			double floatValue = 12345.678d;
			return PatternConfigurationInfo.buildDecimalFormat(patternInfo).format(floatValue);
		} catch (Throwable e) {
			return WRONG_PATTERN_MESSAGE;
		}
	}

	/**
	 * Editor for integers, with the same two modes as the decimal one but only minimum integer
	 * digits and the thousand separator.
	 */
	static final class IntegerPart extends LocalePart {
		Button usePatternCheckbox;

		Text patternText;

		Text minIntegerText;
		
		private Button defaultMinIntegerText;
		
		private Button defaultPatternText;

		Button thousandCheckbox;

		Text previewText;

		public IntegerPart(String baseType, Object key) {
			super(baseType, key);
		}

		@Override
		public void fillComposite(Composite composite) {
			GridData gd;
			// Same two-way synchronization as in the decimal editor. Explicit mode reads the
			// pattern back into the digit field and separator checkbox; field mode builds the
			// pattern from them. The preview follows either way.
			final KeyListener listener = new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					if (IntegerPart.this.patternInfo.isUseNumberPattern()) {
						IntegerPart.this.patternInfo
								.setPattern(IntegerPart.this.patternText
										.getText());
						updatePatternInfo();
						IntegerPart.this.minIntegerText
								.setText(IntegerPart.this.patternInfo
										.getMinInteger());
						IntegerPart.this.thousandCheckbox
								.setSelection(IntegerPart.this.patternInfo
										.isUseThousandSeparator());
					} else {
						IntegerPart.this.patternInfo
								.setMinInteger(IntegerPart.this.minIntegerText
										.getText());
						IntegerPart.this.patternInfo
								.setUseThousandSeparator(IntegerPart.this.thousandCheckbox
										.getSelection());
						IntegerPart.this.patternInfo.setPattern(computePatternValue());
							IntegerPart.this.patternText
									.setText(IntegerPart.this.patternInfo
											.getPattern());
					}

					IntegerPart.this.previewText.setText(getPreviewText());
				}
			};

			this.usePatternCheckbox = new Button(composite, SWT.CHECK);
			this.usePatternCheckbox.setText(USE_EXPLICIT_NUMBER_PATTERN_LABEL);
			gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gd.horizontalSpan = 3;
			this.usePatternCheckbox.setLayoutData(gd);

			this.usePatternCheckbox
					.addSelectionListener(new SelectionListener() {
						public void widgetSelected(SelectionEvent evt) {
							// The flag is set first so the listener runs the branch for the new
							// mode; refresh then swaps which controls are enabled.
							IntegerPart.this.patternInfo
									.setUseNumberPattern(IntegerPart.this.usePatternCheckbox
											.getSelection());
							IntegerPart.this.patternInfo.setPattern(computePatternValue());
							listener.keyReleased(null);
							refresh();
						}

						public void widgetDefaultSelected(SelectionEvent evt) {

						}
					});

			Label label = new Label(composite, SWT.NONE);
			label.setText(MIN_INTEGER_DIGITS_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

			this.minIntegerText = new Text(composite, SWT.BORDER);
			this.minIntegerText
					.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			
			// Copies the default minimum integer digits, then replays the listener so the info and
			// the pattern follow.
			this.defaultMinIntegerText = addDefaultButton(composite, new Runnable() {
				public void run() {
					minIntegerText.setText(defaultPatternInfo.getMinInteger());
					listener.keyReleased(null);
				}
			});

			label = new Label(composite, SWT.NONE);
			label.setText(USE_THOUSAND_SEPARATOR_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

			this.thousandCheckbox = new Button(composite, SWT.CHECK);
			this.thousandCheckbox
					.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

			label = new Label(composite, SWT.NONE);
			label.setText(PATTERN_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

			this.patternText = new Text(composite, SWT.BORDER);
			this.patternText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			
			this.defaultPatternText = addDefaultButton(composite, new Runnable() {
				public void run() {
					patternText.setText(defaultPatternInfo.getPattern());
					listener.keyReleased(null);
				}
			});
			
			label = new Label(composite, SWT.NONE);
			label.setText(PREVIEW_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

			this.previewText = new Text(composite, SWT.BORDER);
			this.previewText.setEditable(false);
			this.previewText
					.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

			this.minIntegerText.addKeyListener(listener);
			this.patternText.addKeyListener(listener);

			this.thousandCheckbox.addSelectionListener(new SelectionListener() {
				
				public void widgetSelected(SelectionEvent evt) {
					// This updates only the flag, stored pattern, preview and pattern text, and
					// ignores explicit-pattern mode. That holds because the checkbox is disabled
					// in that mode.
					IntegerPart.this.patternInfo.setUseThousandSeparator(IntegerPart.this.thousandCheckbox.getSelection());
					IntegerPart.this.patternInfo.setPattern(computePatternValue());
					IntegerPart.this.previewText.setText(getPreviewText());
					IntegerPart.this.patternText.setText(IntegerPart.this.patternInfo.getPattern());
				}

				public void widgetDefaultSelected(SelectionEvent evt) {

				}
			});
		}

		@Override
		protected void doRefresh(boolean deviceDefault) {
			// Same enablement rules as the decimal editor: device default disables everything,
			// explicit mode enables only the pattern field, and field mode enables only the digit
			// field and the separator.
			this.usePatternCheckbox.setSelection(this.patternInfo
					.isUseNumberPattern());
			this.usePatternCheckbox.setEnabled(!deviceDefault);
			this.minIntegerText.setText(this.patternInfo.getMinInteger());
			this.thousandCheckbox.setSelection(this.patternInfo
					.isUseThousandSeparator());
			this.patternText.setText(deviceDefault ? "" : this.patternInfo.getPattern());
			this.previewText.setText(getPreviewText());
			
			if (deviceDefault) {
				this.minIntegerText.setEnabled(false);
				this.thousandCheckbox.setEnabled(false);
				this.patternText.setEnabled(false);
			} else if (this.patternInfo.isUseNumberPattern()) {
				this.minIntegerText.setEnabled(false);
				this.thousandCheckbox.setEnabled(false);
				this.patternText.setEnabled(true);
			} else {
				this.minIntegerText.setEnabled(true);
				this.thousandCheckbox.setEnabled(true);
				this.patternText.setEnabled(false);
			}
			
			this.defaultMinIntegerText.setEnabled(!deviceDefault && this.minIntegerText.isEnabled());
			this.defaultPatternText.setEnabled(!deviceDefault && this.patternText.isEnabled());
		}
		

		@Override
		protected String computePreviewText() {
			return validateAsInteger(this.patternInfo);
		}
		
		@Override
		protected String doComputePatternValue(PatternConfigurationInfo patternInfo) {
			// Pattern read back from the integer format built for the info.
			return PatternConfigurationInfo.buildIntegerFormat(patternInfo).toPattern();
		}

		/**
		 * Only grouping and minimum integer digits are read back; a failure to build the format
		 * leaves both unchanged.
		 */
		final void updatePatternInfo() {
			try {
				DecimalFormat format = PatternConfigurationInfo
						.buildIntegerFormat(this.patternInfo);
				if (format.isGroupingUsed()) {
					this.patternInfo.setUseThousandSeparator(true);
					format.setGroupingSize(3);
				} else {
					this.patternInfo.setUseThousandSeparator(false);
					format.setGroupingSize(0);
				}

				this.patternInfo.setMinInteger(Integer.toString(format
						.getMinimumIntegerDigits()));
			} catch (Throwable e) {
				// do not handle
			}
		}
	}

	/**
	 * Formats the sample 12345, which is long enough for grouping, when enabled, to be visible;
	 * any failure yields the error text.
	 */
	public static final String validateAsInteger(PatternConfigurationInfo patternInfo) {
		try {
			double floatValue = 12345d;
			return PatternConfigurationInfo.buildIntegerFormat(patternInfo).format(floatValue);
		} catch (Throwable e) {
			return WRONG_PATTERN_MESSAGE;
		}
	}

	/**
	 * Editor for booleans: the true and false texts are stored as one pattern joined by '|'. For
	 * example, "Yes" and "No" become "Yes|No".
	 */
	static final class BooleanPart extends LocalePart {
		Text yesText;

		Text noText;
		
		private Button setDefaultYesButton;
		
		private Button setDefaultNoButton;

		public BooleanPart(String baseType, Object key) {
			super(baseType, key);
		}

		@Override
		public void fillComposite(Composite composite) {
			// Rebuilds the pattern from both fields on each key release; the preview is not
			// updated here, only through refresh.
			final KeyListener listener = new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					patternInfo.setPattern(yesText.getText() + '|'
							+ noText.getText());
				}
			};
			Label label = new Label(composite, SWT.NONE);
			label.setText(BOOLEAN_TRUE_VALUE_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

			this.yesText = new Text(composite, SWT.BORDER);
			this.yesText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			
			this.setDefaultYesButton = addDefaultButton(composite, new Runnable() {
				public void run() {
					// Takes the part before '|' in the default pattern, then replays the listener
					// to store it.
					yesText.setText(getYesText(defaultPatternInfo.getPattern()));
					listener.keyReleased(null);
				}
			});

			label = new Label(composite, SWT.NONE);
			label.setText(BOOLEAN_FALSE_VALUE_LABEL);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

			this.noText = new Text(composite, SWT.BORDER);
			this.noText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			
			this.setDefaultNoButton = addDefaultButton(composite, new Runnable() {
				public void run() {
					noText.setText(getNoText(defaultPatternInfo.getPattern()));
					listener.keyReleased(null);
				}
			});

			this.yesText.addKeyListener(listener);
			this.noText.addKeyListener(listener);
		}
		
		@Override
		protected boolean hasPatternText() {
			return false;
		}

		@Override
		protected void doRefresh(boolean deviceDefault) {
			// Both fields are split from the stored pattern; they come back empty under device
			// default.
			this.yesText.setText(getYesText(this.patternInfo));
			this.noText.setText(getNoText(this.patternInfo));
			
			this.yesText.setEnabled(!deviceDefault);
			this.noText.setEnabled(!deviceDefault);
			this.setDefaultYesButton.setEnabled(!deviceDefault);
			this.setDefaultNoButton.setEnabled(!deviceDefault);
		}
		
		@Override
		protected String computePreviewText() {
			// For example, the pattern "Yes|No" previews as "True=Yes  False=No".
			return "True=" + getYesText(this.patternInfo) + "  False=" + getNoText(this.patternInfo);
		}
		
		@Override
		protected String doComputePatternValue(PatternConfigurationInfo patternInfo) {
			return patternInfo.getPattern();
		}

	}

	/**
	 * Empty under device default; otherwise the text before the first '|'.
	 */
	private static final String getYesText(PatternConfigurationInfo patternInfo) {
		if (patternInfo.isDeviceDefault()) {
			return "";
		}
		
		return getYesText(patternInfo.getPattern());
	}

	private static final String getNoText(PatternConfigurationInfo patternInfo) {
		if (patternInfo.isDeviceDefault()) {
			return "";
		}
		
		return getNoText(patternInfo.getPattern());
	}

	/**
	 * Uses StringUtils.split, which treats adjacent separators as one and drops empty tokens.
	 * "Yes|No" gives "Yes", and a pattern without '|' is returned whole.
	 */
	public static final String getYesText(String pattern) {
		String tokens[] = StringUtils.split(pattern, '|');
		if (tokens.length > 0) {
			return tokens[0];
		}
		return "";
	}

	/**
	 * Second token of the same split: "Yes|No" gives "No", while a pattern with no '|' gives an
	 * empty string.
	 */
	public static final String getNoText(String pattern) {
		String tokens[] = StringUtils.split(pattern, '|');
		if (tokens.length > 1) {
			return tokens[1];
		}
		return "";
	}
	
}
