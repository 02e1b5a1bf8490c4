/*
 * Builds the Eclipse preference page for modeling settings: the modeling locale, automatic grid
 * placement, several editor display flags, the hidden-figure transparency and connection
 * interaction tolerance (each with a live preview canvas), and two database synchronization ignore
 * flags. Widgets are filled from two preference stores (this plugin's and MFUIPlugin's) in
 * createContents. performOk writes them back and then refreshes figures in open graph editors that
 * depend on the changed flags. The two numeric settings live in int fields that every scale,
 * spinner and default path updates through one notify method each. That method clamps the value,
 * redraws the preview and re-syncs both widgets. createContents must run before performOk or
 * performDefaults, because both read widget fields it creates.
 */
package com.cyderex.ide.ui.preferences;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.editors.Editors;
import com.cyderex.commons.eclipse.ui.graphics.SystemColor;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.AbstractPolylineConnectionFigure;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.figures.FloatingEventFigure;
import com.cyderex.ide.ui.figures.IAlphaFigure;
import com.cyderex.ide.ui.figures.IPluginComponentFigure;
import com.cyderex.ide.ui.figures.WebMLFigureConstants;
import com.cyderex.ide.ui.i18n.dialogs.LocaleSelectionDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ModelingPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Locale currently shown in the text field and written to MODELING_LOCALE on OK; replaced by
	 * the dialog choice or by performDefaults.
	 */
	private Locale locale;
	/**
	 * Most recent locale returned by the selection dialog; it is copied into locale only when it
	 * differs from the previous one.
	 */
	private Locale newInfo;
	private Text text;

	private Button autoplacement;
	private Button highlight;	
	private Button ignoreQuartzTables;
	private Button ignoreDataServicesTables;
	private Button viewComponentsParts;
	private Button showPinEventOvr;
	private Button showFloatingEventTitle;
	
	/**
	 * Current transparency, 0..255 once set. The -1 start value differs from every valid value, so
	 * the first notifyTransparencyLevelChanged call always passes its equality check and pushes
	 * the value into the scale, spinner and preview.
	 */
	private int transparencyValue = -1;
	private Scale transparencyScale;
	private Spinner transparencySpinner;
	
	/**
	 * Current tolerance in pixels, 1..8 once set. It stays -1 when the tolerance controls are
	 * never built, and performOk writes it only when those controls are enabled.
	 */
	private int connectionInteractionToleranceValue = -1;
	private Scale connectionInteractionToleranceScale;
	private Spinner connectionInteractionToleranceSpinner;
	
	/**
	 * Preview surface redrawn by both notify methods. It must exist before they are first called
	 * with a real value.
	 */
	private Canvas canvas;

	/**
	 * Reads the saved locale as "language_country" or plain "language". For example, "en_US"
	 * splits into ["en","US"] and gives new Locale("en","US"), while "it" gives new Locale("it").
	 */
	public ModelingPreferencePage() {
		setPreferenceStore(WRUIPlugin.getDefault().getPreferenceStore());
		String storedValue = getPreferenceStore().getString("MODELING_LOCALE");
		String[] values = StringUtils.split(storedValue, "_");
		if(values.length == 2){
			locale = new Locale(values[0], values[1]);
		} else{
			locale = new Locale(values[0]);
		}
	}

	/**
	 * Nothing is taken from the workbench; the stores are bound in the constructor and read in
	 * createContents.
	 */
	public void init(IWorkbench workbench) {
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		composite.setLayoutData(gd);

		// Three columns: label, read-only locale text, and the Change button.
		Group localeGroup = createGroup(composite, "Locale");
		layout = new GridLayout(3, false);
		localeGroup.setLayout(layout);
		
		DialogUtils.createLabel(localeGroup, "Default Locale: ", SWT.NONE);
		
		text = DialogUtils.createText(localeGroup);
		text.setEditable(false);
		// Display form is language then country in brackets, both in English, e.g. "English
		// [United States]" for en_US; an empty country leaves "[]".
		text.setText(locale.getDisplayLanguage(Locale.ENGLISH)+" ["+locale.getDisplayCountry(Locale.ENGLISH)+"]");
		
		Button button = new Button(localeGroup, SWT.NONE);
		button.setText("Change...");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Locale oldLocale = locale;
			    LocaleSelectionDialog selDialog = new LocaleSelectionDialog(locale, null, getShell());
			    // Only the first selected locale is used. Cancelling, or picking the locale
			    // already shown, leaves both the text and the locale field unchanged.
			    if(Dialog.OK == selDialog.open()) {
			        List<?> newInfos = Arrays.asList(selDialog.getResult());
			        newInfo = (Locale) newInfos.get(0);
			        if(!newInfo.equals(oldLocale)){
			        	text.setText(newInfo.getDisplayLanguage(Locale.ENGLISH)+" ["+newInfo.getDisplayCountry(Locale.ENGLISH)+"]");
			        	locale = newInfo;
					}
			    }					
			}
		});			
		
		Group layoutGroup = createGroup(composite, "Layout");
		layoutGroup.setLayout(new GridLayout(1, false));
		autoplacement = new Button(layoutGroup, SWT.CHECK);
		autoplacement.setText("Place components in grid automatically");
		autoplacement.setSelection(getPreferenceStore().getBoolean("MODELING_LAYOUT_UNIT_AUTOPLACEMENT")); 

		Group editingGroup = createGroup(composite, "Editing");
		editingGroup.setLayout(new GridLayout(1, false));
		highlight = new Button(editingGroup, SWT.CHECK);
		highlight.setText("Enable highlight objects on mouse over");
		// Highlight is kept in MFUIPlugin's store, not this page's store; performOk writes it back
		// to the same store.
		highlight.setSelection(MFUIPlugin.getDefault().getPreferenceStore().getBoolean("MODELING_ENABLE_HIGHLIGHT")); 
		
		viewComponentsParts = new Button(editingGroup, SWT.CHECK);
		viewComponentsParts.setText("Show all view components parts");
		viewComponentsParts.setSelection(getPreferenceStore().getBoolean("MODELING_SHOW_COMPONENTS_PARTS")); 
		
		showPinEventOvr = new Button(editingGroup, SWT.CHECK);
		showPinEventOvr.setText("Show pin event overlay");
		showPinEventOvr.setSelection(getPreferenceStore().getBoolean("MODELING_SHOW_PIN_EVENT_OVR")); 
		
		showFloatingEventTitle = new Button(editingGroup, SWT.CHECK);
		showFloatingEventTitle.setText("Show floating event title");
		showFloatingEventTitle.setSelection(getPreferenceStore().getBoolean("MODELING_SHOW_FLOATING_EVENT_TITLE")); 
		
		// The tolerance scale and spinner exist only when custom tolerance is enabled. Otherwise
		// the notify method for tolerance returns at its null check and the field stays -1.
		if(AbstractPolylineConnectionFigure.ENABLE_CUSTOM_TOLERANCE){
			addConnectionInteractionToleranceLevelControl(editingGroup);
		}
		addHiddenTransparencyLevelControl(editingGroup);
		// The canvas is created after the controls and before the two notify calls below, because
		// notify calls canvas.redraw() and would fail on a null canvas.
		createModelingCanvasExample(editingGroup);
		// Loads stored values through the notify methods so that each field, scale, spinner and
		// the preview start out in agreement.
		notifyConnectionInteractionToleranceLevelChanged(MFUIPlugin.getDefault().getPreferenceStore().getInt("MODELING_CONNECTION_INTERACTION_TOLERANCE"));
		notifyTransparencyLevelChanged(MFUIPlugin.getDefault().getPreferenceStore().getInt("MODELING_HIDDEN_TRANSPARENCY_LEVEL"));
		
		Group jobStoreGroup = createGroup(composite, "Database Synchronization");
		jobStoreGroup.setLayout(new GridLayout(1, false));
		ignoreQuartzTables = new Button(jobStoreGroup, SWT.CHECK);
		ignoreQuartzTables.setText("Ignore Quartz tables");
		ignoreQuartzTables.setSelection(MFUIPlugin.getDefault().getPreferenceStore().getBoolean("IGNORE_QUARTZ_TABLES"));
		
		Group backendGroup = createGroup(composite, "Data Services Synchronization");
		backendGroup.setLayout(new GridLayout(1, false));
		ignoreDataServicesTables = new Button(backendGroup, SWT.CHECK);
		ignoreDataServicesTables.setText("Ignore default data services tables");
		ignoreDataServicesTables.setSelection(MFUIPlugin.getDefault().getPreferenceStore().getBoolean("IGNORE_DATA_SERVICES_TABLES"));
				
		return composite;
	}

	/**
	 * Builds one row of label, scale and spinner for a tolerance of 1..8 pixels. The scale and
	 * spinner both report through notifyConnectionInteractionToleranceLevelChanged, which keeps
	 * the other one in step.
	 */
	private void addConnectionInteractionToleranceLevelControl(Group parent) {
		Composite pane= new Composite(parent, SWT.NONE);
		pane.setFont(pane.getParent().getFont());
		GridDataFactory.fillDefaults().grab (true, false).indent (0, 0).applyTo (pane);
		GridLayoutFactory.fillDefaults().spacing (0, 0).applyTo (pane);
		
		Composite controlPanel= new Composite(pane, SWT.NONE);
		controlPanel.setFont(controlPanel.getParent().getFont());
		GridDataFactory.fillDefaults().grab (true, true).applyTo (controlPanel);
		GridLayoutFactory.swtDefaults().numColumns (3).equalWidth (false).spacing (5, 0).margins (2, 0).applyTo (controlPanel);
		
		Label label= new Label(controlPanel, SWT.NONE);
		label.setFont(label.getParent().getFont());
		label.setText("Connection interaction tolerance:");
		GridDataFactory.swtDefaults().align (SWT.FILL, SWT.CENTER).applyTo (label);
		
		connectionInteractionToleranceScale= new Scale(controlPanel, SWT.NONE);
		connectionInteractionToleranceScale.setMinimum (1);
		connectionInteractionToleranceScale.setMaximum (8);
		connectionInteractionToleranceScale.setPageIncrement (1);
		connectionInteractionToleranceScale.setIncrement (1);
		connectionInteractionToleranceScale.addSelectionListener (new SelectionListener () {
			@Override
			public void widgetDefaultSelected (final SelectionEvent e) {
				widgetSelected (e);
			}
			@Override
			public void widgetSelected (final SelectionEvent e) {
				try {
					notifyConnectionInteractionToleranceLevelChanged (connectionInteractionToleranceScale.getSelection ());
				} catch (final Throwable exception) {
					Logs.logError (exception, null, WRUIPlugin.getDefault().getBundle ());
				}
			}
		});
		GridDataFactory.swtDefaults().align (SWT.FILL, SWT.FILL).grab (true, false).applyTo (connectionInteractionToleranceScale);
		
		connectionInteractionToleranceSpinner= new Spinner(controlPanel, SWT.BORDER);
		// The spinner copies the scale's bounds and steps, so both widgets accept the same range.
		connectionInteractionToleranceSpinner.setMinimum (connectionInteractionToleranceScale.getMinimum ());
		connectionInteractionToleranceSpinner.setMaximum (connectionInteractionToleranceScale.getMaximum ());
		connectionInteractionToleranceSpinner.setIncrement (connectionInteractionToleranceScale.getIncrement ());
		connectionInteractionToleranceSpinner.setPageIncrement (connectionInteractionToleranceScale.getPageIncrement ());
		connectionInteractionToleranceSpinner.setTextLimit (3);
		// Handles typed text that the spinner's selection event does not cover. Empty text falls
		// back to the minimum, unparsable text is ignored, and a value above the maximum is
		// clamped back. For example, typing "12" gives v=12 > 8, so notify(8) resets the spinner
		// to 8. In-range values are left to the selection listener.
		connectionInteractionToleranceSpinner.addModifyListener (new ModifyListener () {
			@Override
			public void modifyText (final ModifyEvent e) {
				try {
					final String txt= connectionInteractionToleranceSpinner.getText ();
					if (Strings.isNullOrEmpty (txt)) {
						notifyConnectionInteractionToleranceLevelChanged (connectionInteractionToleranceSpinner.getMinimum ());
						return;
					}
					int v= -1;
					try {
						v= Integer.parseInt (txt);
					} catch (final Throwable e1) {
						return;
					}
					if (v > connectionInteractionToleranceSpinner.getMaximum ()) {
						notifyConnectionInteractionToleranceLevelChanged (connectionInteractionToleranceSpinner.getMaximum ());
					}
				} catch (final Throwable exception) {
					Logs.logError (exception, null, WRUIPlugin.getDefault().getBundle ());
				}
			}
		});
		connectionInteractionToleranceSpinner.addSelectionListener (new SelectionListener () {
			@Override
			public void widgetDefaultSelected (final SelectionEvent e) {
				widgetSelected (e);
			}
			@Override
			public void widgetSelected (final SelectionEvent e) {
				try {
					notifyConnectionInteractionToleranceLevelChanged (connectionInteractionToleranceSpinner.getSelection ());
				} catch (final Throwable exception) {
					Logs.logError (exception, null, WRUIPlugin.getDefault().getBundle ());
				}
			}
		});
		// Width hint sized for five characters of the spinner's font.
		GridDataFactory.swtDefaults().align (SWT.FILL, SWT.CENTER).hint (Dialogs.charsToPixels (connectionInteractionToleranceSpinner, 5, 1).x, SWT.DEFAULT).applyTo (connectionInteractionToleranceSpinner);
	}

	/**
	 * Clamps to 1..8, so 0 becomes 1 and 20 becomes 8. It returns early if the tolerance widgets
	 * were never built.
	 */
	private void notifyConnectionInteractionToleranceLevelChanged (int newValue) {
		if(connectionInteractionToleranceScale == null || connectionInteractionToleranceSpinner == null){
			return;
		}
		newValue= Math.min (Math.max (newValue, 1), 8);
		// The unchanged-value return stops the round trip if setting a widget below fires its own
		// listener back into this method.
		if (connectionInteractionToleranceValue == newValue) {
			return;
		}
		connectionInteractionToleranceValue = newValue;
		canvas.redraw ();
		// Widgets are set only when they disagree, so the one the user is moving is not reset.
		if (connectionInteractionToleranceScale.getSelection() != connectionInteractionToleranceValue) {
			connectionInteractionToleranceScale.setSelection (connectionInteractionToleranceValue);
		}
		if (connectionInteractionToleranceSpinner.getSelection() != connectionInteractionToleranceValue) {
			connectionInteractionToleranceSpinner.setSelection (connectionInteractionToleranceValue);
		}
	}
	
	/**
	 * Same label, scale and spinner row as the tolerance control, but for transparency 0..255. A
	 * page step is 16, so clicking the track moves 16 levels.
	 */
	private void addHiddenTransparencyLevelControl(Group parent) {
		Composite pane= new Composite(parent, SWT.NONE);
		pane.setFont(pane.getParent().getFont());
		GridDataFactory.fillDefaults().grab (true, false).indent (0, 0).applyTo (pane);
		GridLayoutFactory.fillDefaults().spacing (0, 0).applyTo (pane);
		
		Composite controlPanel= new Composite(pane, SWT.NONE);
		controlPanel.setFont(controlPanel.getParent().getFont());
		GridDataFactory.fillDefaults().grab (true, true).applyTo (controlPanel);
		GridLayoutFactory.swtDefaults().numColumns (3).equalWidth (false).spacing (5, 0).margins (2, 0).applyTo (controlPanel);
		
		Label label= new Label(controlPanel, SWT.NONE);
		label.setFont(label.getParent().getFont());
		label.setText("Transparency:");
		GridDataFactory.swtDefaults().align (SWT.FILL, SWT.CENTER).applyTo (label);
		
		transparencyScale= new Scale(controlPanel, SWT.NONE);
		transparencyScale.setMinimum (0);
		transparencyScale.setMaximum (255);
		transparencyScale.setPageIncrement (16);
		transparencyScale.setIncrement (1);
		transparencyScale.addSelectionListener (new SelectionListener () {
			@Override
			public void widgetDefaultSelected (final SelectionEvent e) {
				widgetSelected (e);
			}
			@Override
			public void widgetSelected (final SelectionEvent e) {
				try {
					notifyTransparencyLevelChanged (transparencyScale.getSelection ());
				} catch (final Throwable exception) {
					Logs.logError (exception, null, WRUIPlugin.getDefault().getBundle ());
				}
			}
		});
		GridDataFactory.swtDefaults().align (SWT.FILL, SWT.FILL).grab (true, false).applyTo (transparencyScale);
		
		transparencySpinner= new Spinner(controlPanel, SWT.BORDER);
		transparencySpinner.setMinimum (transparencyScale.getMinimum ());
		transparencySpinner.setMaximum (transparencyScale.getMaximum ());
		transparencySpinner.setIncrement (transparencyScale.getIncrement ());
		transparencySpinner.setPageIncrement (transparencyScale.getPageIncrement ());
		transparencySpinner.setTextLimit (3);
		// Typed-text handling mirrors the tolerance spinner. Empty text means 0, unparsable text
		// is ignored, and anything above 255 is clamped; for example, "300" becomes notify(255).
		transparencySpinner.addModifyListener (new ModifyListener () {
			@Override
			public void modifyText (final ModifyEvent e) {
				try {
					final String txt= transparencySpinner.getText ();
					if (Strings.isNullOrEmpty (txt)) {
						notifyTransparencyLevelChanged (transparencySpinner.getMinimum ());
						return;
					}
					int v= -1;
					try {
						v= Integer.parseInt (txt);
					} catch (final Throwable e1) {
						return;
					}
					if (v > transparencySpinner.getMaximum ()) {
						notifyTransparencyLevelChanged (transparencySpinner.getMaximum ());
					}
				} catch (final Throwable exception) {
					Logs.logError (exception, null, WRUIPlugin.getDefault().getBundle ());
				}
			}
		});
		transparencySpinner.addSelectionListener (new SelectionListener () {
			@Override
			public void widgetDefaultSelected (final SelectionEvent e) {
				widgetSelected (e);
			}
			@Override
			public void widgetSelected (final SelectionEvent e) {
				try {
					notifyTransparencyLevelChanged (transparencySpinner.getSelection ());
				} catch (final Throwable exception) {
					Logs.logError (exception, null, WRUIPlugin.getDefault().getBundle ());
				}
			}
		});
		GridDataFactory.swtDefaults().align (SWT.FILL, SWT.CENTER).hint (Dialogs.charsToPixels (transparencySpinner, 5, 1).x, SWT.DEFAULT).applyTo (transparencySpinner);
	}

	/**
	 * Creates a 160 px high white canvas that previews the two numeric settings. An area holds a
	 * visible page and a hidden page joined by an arrow; the hidden page and the arrow use the
	 * chosen transparency, and the dashed band shows the tolerance.
	 */
	private void createModelingCanvasExample (Group parent) {
		Composite pane= new Composite(parent, SWT.NONE);
		pane.setFont(pane.getParent().getFont());
		GridDataFactory.fillDefaults().grab (true, false).indent (0, 0).applyTo (pane);
		GridLayoutFactory.fillDefaults().spacing (0, 0).applyTo (pane);
		
		canvas= new Canvas(pane, SWT.BORDER);
		canvas.setFont(canvas.getParent().getFont());
		GridDataFactory.fillDefaults().grab (true, false).hint (-1, 160).applyTo (canvas);
		GridLayoutFactory.fillDefaults().applyTo (canvas);
		canvas.setBackground (SystemColor.WHITE.get());
		final Image hImage = WebMLImages.HIDE_FIGURE.get ();
		final Image sImage = WebMLImages.SHOW_FIGURE.get ();
		// Both icons are placed with the hide icon's bounds, which assumes they share a size.
		final Rectangle imageRectangle = hImage.getBounds ();
		canvas.addPaintListener (new PaintListener () {
					
			// Fills and outlines a node, with a corner icon and a header rule, and returns the
			// inner content rectangle. Hidden nodes are drawn with the alpha that
			// getNodeAlphaValue derives from the transparency, and visible nodes are fully opaque.
			// For example, rect (16,16,200,128) with a 16 px icon puts the rule at y=40 from x=24
			// to 208 and returns (32,56,168,72).
			private Rectangle drawNode (final GC gc, final Rectangle rect, final Color bgColor, final boolean hidden) {
				gc.setAlpha (hidden ? IAlphaFigure.AlphaFigureInfoState.getNodeAlphaValue (transparencyValue) : 255);
				gc.setBackground (bgColor);
				gc.setForeground (SystemColor.BLACK.get());
				gc.fillRectangle (rect);
				// A hidden node shows the show icon and a visible node the hide icon, each inset 4
				// px from the top-right corner.
				gc.drawImage (hidden ? sImage : hImage, rect.x+rect.width-imageRectangle.width-4, rect.y+4);				
				final int y= rect.y+imageRectangle.height+8;
				final int x1= rect.x+8;
				final int x2= (rect.x+rect.width)-8;
				gc.drawLine (x1, y, x2, y);
				gc.drawRectangle (rect);
				return new Rectangle(x1+8, y+16, (x2-x1)-16, (rect.height-y)-16);
			}
			
			@Override
			public void paintControl (final PaintEvent e) {
				// Width and height are reduced by one so the right and bottom edges of the outline
				// fall inside the paint area.
				final Rectangle rect= new Rectangle(0, 0, e.width-1, e.height-1);				
				final Rectangle areaRect= new Rectangle(rect.x+16, rect.y+16, rect.width-32, rect.height-32);
				final Rectangle areaContetRect= drawNode (e.gc, areaRect, WebMLFigureConstants.AREA_BG_COLOR, false);
				// Page width is 1.2 times the content height, truncated; a height of 72 gives a
				// width of 86.
				final Rectangle page1Rect= new Rectangle(areaContetRect.x, areaContetRect.y, (int)(areaContetRect.height*1.2), areaContetRect.height);
				drawNode (e.gc, page1Rect, WebMLFigureConstants.PAGE_BG_COLOR, false);
				// The second page is right-aligned inside the area's content and is drawn as the
				// hidden node.
				final Rectangle page2Rect= new Rectangle((areaContetRect.x+areaContetRect.width-page1Rect.width), page1Rect.y, page1Rect.width, page1Rect.height);
				drawNode (e.gc, page2Rect, WebMLFigureConstants.PAGE_BG_COLOR, true);
				// The connector runs from the middle of the first page's right edge to the middle
				// of the second page's left edge.
				final Point srcPoint= new Point(page1Rect.x+page1Rect.width, page1Rect.y+page1Rect.height/2);
				final Point tgxPoint= new Point(page2Rect.x, page2Rect.y+page2Rect.height/2);
				if(AbstractPolylineConnectionFigure.ENABLE_CUSTOM_TOLERANCE){
					final int oldLineStyle= e.gc.getLineStyle ();
					final Color oldForegroundColor= e.gc.getForeground ();
					// The tolerance band is drawn fully opaque in gray dashes, one line tolerance
					// pixels above the connector and one below. It starts 6 px after the source
					// and ends 16 px before the target. Line style and foreground are restored
					// afterwards for the connector.
					e.gc.setAlpha (255);
					e.gc.setLineDash (new int[] { 2, 4 });
					e.gc.setLineWidth (1);
					e.gc.setForeground (ColorConstants.gray);
					final int x0= srcPoint.x+6;
					final int x1= tgxPoint.x-16;
					e.gc.drawLine (x0, srcPoint.y-connectionInteractionToleranceValue, x1, tgxPoint.y-connectionInteractionToleranceValue);
					e.gc.drawLine (x0, srcPoint.y+connectionInteractionToleranceValue, x1, tgxPoint.y+connectionInteractionToleranceValue);
					e.gc.setLineStyle (oldLineStyle);
					e.gc.setForeground (oldForegroundColor);
				}
				e.gc.setLineWidth (1);
				// The connector and arrowhead use the hidden-node alpha, so they fade together
				// with the hidden page.
				e.gc.setAlpha (IAlphaFigure.AlphaFigureInfoState.getNodeAlphaValue (transparencyValue));
				e.gc.drawLine (srcPoint.x, srcPoint.y, tgxPoint.x, tgxPoint.y);
				// The triangle tip sits on the target point, with its base 10 px back and 5 px to
				// each side.
				final int[] arrow= new int[]{tgxPoint.x, tgxPoint.y, tgxPoint.x-10, tgxPoint.y-5, tgxPoint.x-10, tgxPoint.y+5};
				e.gc.fillPolygon (arrow);
				e.gc.drawPolygon (arrow);				
			}
		});
	}
	
	/**
	 * Clamps to 0..255, so -3 becomes 0 and 300 becomes 255. It then follows the same change
	 * check, preview redraw and widget sync as the tolerance method.
	 */
	private void notifyTransparencyLevelChanged (int newValue){
		if(transparencyScale == null || transparencySpinner == null){
			return;
		}
		newValue= Math.min (Math.max (newValue, 0), 255);
		if (transparencyValue == newValue) {
			return;
		}
		transparencyValue= newValue;
		canvas.redraw ();
		if (transparencyScale.getSelection() != transparencyValue) {
			transparencyScale.setSelection (transparencyValue);
		}
		if (transparencySpinner.getSelection() != transparencyValue) {
			transparencySpinner.setSelection (transparencyValue);
		}
	}

	/**
	 * Every group fills the page width and stays at its preferred height.
	 */
	private Group createGroup(Composite parent, String title) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		group.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		return group;
	}

	/**
	 * Writes every widget value back to its store, then refreshes open editors whose figures
	 * depend on the changed flags. Returns true so the page accepts the OK.
	 */
	public boolean performOk() {		
		String value = "";
		// Serializes the locale in the same "language_country" or "language" form the constructor
		// parses.
		if(locale.getCountry() != ""){
			value = locale.getLanguage()+"_"+locale.getCountry();
		} else{
			value = locale.getLanguage();
		}
		getPreferenceStore().setValue("MODELING_LOCALE", value);
		getPreferenceStore().setValue("MODELING_LAYOUT_UNIT_AUTOPLACEMENT", autoplacement.getSelection());
		MFUIPlugin.getDefault().getPreferenceStore().setValue("MODELING_ENABLE_HIGHLIGHT", highlight.getSelection());		

		boolean newShowPinEventOvrValue= showPinEventOvr.getSelection ();
		boolean oldShowPinEventOvrValue= getPreferenceStore().getBoolean("MODELING_SHOW_PIN_EVENT_OVR");
		if(oldShowPinEventOvrValue != newShowPinEventOvrValue) {
			getPreferenceStore().setValue("MODELING_SHOW_PIN_EVENT_OVR", newShowPinEventOvrValue);
		}
		
		boolean newShowFloatingEventTitleValue= showFloatingEventTitle.getSelection ();
		boolean oldShowFloatingEventTitleValue= getPreferenceStore().getBoolean("MODELING_SHOW_FLOATING_EVENT_TITLE");
		// XOR is true only when the saved and new values differ; it decides whether floating event
		// figures are refreshed below.
		boolean showFloatingEventTitleValueChanged= oldShowFloatingEventTitleValue ^ newShowFloatingEventTitleValue;
		if(showFloatingEventTitleValueChanged) {
			getPreferenceStore().setValue("MODELING_SHOW_FLOATING_EVENT_TITLE", newShowFloatingEventTitleValue);
		}
		
		boolean newViewComponentsPartsValue= viewComponentsParts.getSelection ();
		boolean oldViewComponentsPartsValue= getPreferenceStore().getBoolean ("MODELING_SHOW_COMPONENTS_PARTS");
		// This value is always written, but the XOR result is kept so that plugin component
		// figures are refreshed only on a real change.
		boolean refreshPluginComponents= oldViewComponentsPartsValue ^ newViewComponentsPartsValue;
		getPreferenceStore().setValue("MODELING_SHOW_COMPONENTS_PARTS", newViewComponentsPartsValue);
		
		MFUIPlugin.getDefault().getPreferenceStore().setValue("MODELING_HIDDEN_TRANSPARENCY_LEVEL", transparencyValue);
		// Tolerance is stored only when its controls were built; otherwise the field still holds
		// -1.
		if(AbstractPolylineConnectionFigure.ENABLE_CUSTOM_TOLERANCE){
			MFUIPlugin.getDefault().getPreferenceStore().setValue("MODELING_CONNECTION_INTERACTION_TOLERANCE", connectionInteractionToleranceValue);
		}
		// In the active graph editor every connection figure recomputes its tolerance, and the
		// whole diagram is repainted so new values show at once.
		MFGraphEditor graphEditor = MFUIPlugin.getActiveGraphEditor();
		if(graphEditor != null){
			for(final IFigure f: EditParts.getVisualPartMap(graphEditor.getGraphicalViewer()).keySet()){
				if(f instanceof AbstractPolylineConnectionFigure){
					((AbstractPolylineConnectionFigure)f).updateTolerance ();
				}				
			}
			((GraphicalEditPart)graphEditor.getGraphicalViewer().getRootEditPart()).getFigure ().repaint ();
		}
		if(refreshPluginComponents || showFloatingEventTitleValueChanged){
			for(IEditorReference editorRef : Editors.getEditors()){
				// getEditor(false) does not restore editors that are not yet open, so those return
				// null and are skipped by the instanceof check.
				IEditorPart part = editorRef.getEditor(false);
				if(!(part instanceof MFMultiEditor)){
					continue;
				}
				
				MFMultiEditor editor = (MFMultiEditor)part;				
				for(MFGraphEditor pageGraphEditor : (List<MFGraphEditor>) (List) editor.getGraphEditorList()){
					IMFElement graphEditorElement= pageGraphEditor.getGraphEditorElement ();
					if(graphEditorElement == null){
						continue;
					}
					// Only pages whose element is a definitions bag, or whose parent is a web
					// model, are refreshed.
					if(!(graphEditorElement instanceof IDefinitionsBag ||
						graphEditorElement.getParentElement () instanceof IWebModel)){
						// skips not interesting elements/edit parts
						continue;
					}
					final MFScrollingGraphicalViewer viewer = pageGraphEditor.getGraphicalViewer();
					final Map<Object, GraphicalEditPart> editPartRegistry = EditParts.getEditPartRegistry (viewer);
					final Map<IFigure, GraphicalEditPart> visualPartMap = EditParts.getVisualPartMap (viewer);
					// A set, so a model element reached through several matching figures is
					// refreshed once.
					final Set<IMFElement> refreshSet= Sets.newHashSet();
					for(final Map.Entry<IFigure, GraphicalEditPart> entry: visualPartMap.entrySet ()){
						// Collects the model elements of plugin component figures when the parts
						// flag changed, and of floating event figures when the title flag changed.
						if((refreshPluginComponents && (entry.getKey() instanceof IPluginComponentFigure)) ||
						   (showFloatingEventTitleValueChanged && (entry.getKey() instanceof FloatingEventFigure))){
							refreshSet.add((IMFElement)entry.getValue ().getModel ());
						}
					}
					pageGraphEditor.refreshEditPartsAndRoute (refreshSet, editPartRegistry);
				}
			}
		}
		
		
		MFUIPlugin.getDefault().getPreferenceStore().setValue("IGNORE_QUARTZ_TABLES", ignoreQuartzTables.getSelection());
		MFUIPlugin.getDefault().getPreferenceStore().setValue("IGNORE_DATA_SERVICES_TABLES", ignoreDataServicesTables.getSelection());
		
		return true;
	}

	/**
	 * Apply runs the same store writes and editor refresh as OK.
	 */
	public void performApply() {
		performOk();
	}
	
	/**
	 * Resets every widget to its store default. The locale and autoplacement defaults are also
	 * written to the store immediately; the other checkboxes change only in the widgets until OK
	 * or Apply.
	 */
	public void performDefaults() {
		// The default locale string is parsed the same way as in the constructor.
		String storedValue = getPreferenceStore().getDefaultString("MODELING_LOCALE");
		String[] values = StringUtils.split(storedValue, "_");
		Locale defaultLocale = new Locale("");
		if(values.length == 2){
			defaultLocale = new Locale(values[0], values[1]);
		} else{
			defaultLocale = new Locale(values[0]);
		}
		
		getPreferenceStore().setValue("MODELING_LOCALE", getPreferenceStore().getDefaultString("MODELING_LOCALE"));
		locale = defaultLocale;
		text.setText(defaultLocale.getDisplayLanguage(Locale.ENGLISH)+"["+defaultLocale.getDisplayCountry(Locale.ENGLISH)+"]");
		
		getPreferenceStore().setValue("MODELING_LAYOUT_UNIT_AUTOPLACEMENT", getPreferenceStore().getDefaultBoolean("MODELING_LAYOUT_UNIT_AUTOPLACEMENT"));
		autoplacement.setSelection(getPreferenceStore().getDefaultBoolean("MODELING_LAYOUT_UNIT_AUTOPLACEMENT"));
		highlight.setSelection(MFUIPlugin.getDefault().getPreferenceStore().getDefaultBoolean("MODELING_ENABLE_HIGHLIGHT"));
		viewComponentsParts.setSelection(getPreferenceStore().getDefaultBoolean("MODELING_SHOW_COMPONENTS_PARTS"));
		showPinEventOvr.setSelection(getPreferenceStore().getDefaultBoolean("MODELING_SHOW_PIN_EVENT_OVR"));
		showFloatingEventTitle.setSelection(getPreferenceStore().getDefaultBoolean("MODELING_SHOW_FLOATING_EVENT_TITLE"));
		// Both numeric defaults go through the notify methods so the field, scale, spinner and
		// preview change together. The tolerance call returns early when its controls do not
		// exist.
		notifyTransparencyLevelChanged (MFUIPlugin.getDefault().getPreferenceStore().getDefaultInt("MODELING_HIDDEN_TRANSPARENCY_LEVEL"));
		notifyConnectionInteractionToleranceLevelChanged (MFUIPlugin.getDefault().getPreferenceStore().getDefaultInt("MODELING_CONNECTION_INTERACTION_TOLERANCE"));

		ignoreQuartzTables.setSelection(MFUIPlugin.getDefault().getPreferenceStore().getDefaultBoolean("IGNORE_QUARTZ_TABLES"));
		ignoreDataServicesTables.setSelection(MFUIPlugin.getDefault().getPreferenceStore().getDefaultBoolean("IGNORE_DATA_SERVICES_TABLES"));
	}

}
