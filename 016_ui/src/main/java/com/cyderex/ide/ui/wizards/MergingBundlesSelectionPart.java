/*
 * Shows a checkbox table of bundle keys whose messages differ between a source web project and a
 * target enterprise project, so the user can choose which keys take the source message. setInput
 * sorts the MergingBundle items by key. Once createControl has built the viewer, setInput passes
 * them to it and restores their checked state; input given earlier is applied when fillTablePanel
 * calls setInput again. Checkbox clicks and the select-all buttons write the viewer's check state
 * back into each MergingBundle and refresh, so _LabelProvider greys the message column that will
 * not be kept. Column widths are split evenly the first time and rescaled when the shell is shown
 * or resized.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.model.IBundleKey;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.ui.wizards.WebToEnterpriseImportProjectWizardContext.MergingBundle;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Creates selection part in case of different messages in web and enterprise project.
 * @see IMergingSelectionPart
 * @see MergingBundle inputElements
 * @see _LabelProvider
 */
final class MergingBundlesSelectionPart implements IMergingSelectionPart {
  /**
   * Column identifiers; the declaration order is the column order, and the label provider matches
   * column indexes against these ordinals.
   */
  public enum Property {
    Keys,
    ImportingBundles,
    ExistingBundles,
  }
  

  /**
   * Viewer column property names, filled in the static block below from the enum names in ordinal
   * order, so entry i names column i.
   */
  private static final String[] PROPERTY_NAMES = new String[Property.values().length] ;
  static {
    int index = 0 ;
    for (Property property : Property.values()) {
      PROPERTY_NAMES[index] = property.name() ;
      index++;
    }
  }
  
  /**
   * Style bits for the checklist table: a border, both scroll bars, and selection of whole rows.
   */
  private static final int TABLE_STYLE = SWT.BORDER
                                       | SWT.H_SCROLL
                                       | SWT.V_SCROLL
                                       | SWT.FULL_SELECTION
                                       ;
  /**
   * Header text per column, with null stored as empty; fillTablePanel reads it when the columns
   * are created, so setHeader only takes effect if it is called before createControl.
   */
  private final Map<Property, String>   propertyLabels = Maps.newHashMap() ;

  private String                        message ;
  
  private _LabelProvider                labelProvider ;
  private CheckboxTableViewer           tableViewer ;
  /**
   * Set on the first width update, which splits the width evenly; later updates keep the user's
   * proportions instead.
   */
  private boolean                       columnsWidthInitialized ;
  private Label                         messageLabel ;
  // input
  private List<MergingBundle>           fInput ;

  
  /**
   * Defaults: an empty message and one header for each of the three Property values.
   */
  public MergingBundlesSelectionPart() {
    setMessage(null) ;
    setHeader(Property.Keys, "Key") ;
    setHeader(Property.ImportingBundles, "Source Project Message") ;
    setHeader(Property.ExistingBundles, "Target Project Message") ;
  }
  @Override
  public void setWizardPage(MergingSelectionWizardPage mergingSelectionWizardPage) {
    mergingSelectionWizardPage.setTitle("Conflicting bundle keys") ;
    mergingSelectionWizardPage.setMessage("Choose the bundle keys that should overwrite the existing message in the target Enterprise Project, keeping their own message from the source Web Project.");     
    
  }
  /**
   * The page is needed only when there is at least one conflicting key.
   */
  @Override
  public boolean isRequired() {
    return !isEmpty() ;
  }
  public boolean isEmpty() {
    if (fInput == null || fInput.isEmpty())
      return true ;
    return false ;
  }
  /**
   * Null is treated as an empty collection. The elements are copied into a new list, so sorting
   * does not reorder the caller's collection, but each MergingBundle is still the caller's object
   * and later gets its checked flag updated here.
   */
  public final void setInput(Collection<MergingBundle> input) {
    if (input == null) {
      input = Sets.newHashSet() ;
    }
    fInput = Lists.newArrayList(input) ;
    // Sorts by key with the same comparator used for tree children, so rows appear in that order.
    Collections.sort(fInput, new Comparator<MergingBundle>() {
      @Override
      public int compare(MergingBundle o1, MergingBundle o2) {
        return WebMLTreeChildrenComparator.INSTANCE.compare(o1.key, o2.key) ;
      }
    }) ;
    
    // Before createControl there is no viewer, so only the list is stored; fillTablePanel calls
    // this method again to show it.
    if (tableViewer != null) {
      Preconditions.checkNotNull(fInput) ;
      tableViewer.setInput(fInput);
      
      // The viewer has no check state of its own for new input, so the flags held by the
      // MergingBundle items are copied into it.
      List<MergingBundle> checkedOnes = Lists.newArrayList() ;
      for (MergingBundle data : fInput) {
        if (data.isChecked()) {
          checkedOnes.add(data) ;
        }
      }
      tableViewer.setCheckedElements(checkedOnes.toArray()) ;
    }
  }
  public void setMessage(String message) {
    // The label is updated and relaid out only when the text actually changes and the label exists
    // and is not disposed; laying out the grandparent lets a longer text grow the panel.
    final String oldMessage = getMessage() ;
    this.message = Strings.nullToEmpty(message) ;
    if (!oldMessage.equals(getMessage()) && this.messageLabel != null && !this.messageLabel.isDisposed()) {
      this.messageLabel.setText(getMessage()) ;
      this.messageLabel.getParent().getParent().layout(true, true);
    }
  }
  private String getMessage() {
    return Strings.nullToEmpty(this.message) ;
  }
  public void setHeader(Property property, String header) {
    propertyLabels.put(property, Strings.nullToEmpty(header)) ;
  }
  
  @Override
  public Control createControl(Composite parent) {
    // The viewer is created only once; a second call fails here instead of building a second
    // table.
    Preconditions.checkState(this.tableViewer == null) ;
    //
    Composite panel = new Composite(parent, SWT.NONE);
    panel.setFont(panel.getParent().getFont());
    // The panel fills its parent cell and takes the extra space both ways; a single column with 10
    // pixels of vertical spacing stacks the table above the buttons.
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(panel);
    GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 10)
                     .applyTo(panel);
    // Description message
    if ("".equals("2")) {
      Composite messagePanel = new Composite(panel, SWT.NONE);
      messagePanel.setFont(messagePanel.getParent().getFont());
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).span(1, 1).applyTo(messagePanel);
      GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0)
                       .applyTo(messagePanel);
      
      messageLabel = new Label(messagePanel, SWT.NONE);
      messageLabel.setFont(messageLabel.getParent().getFont());
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(messageLabel);
      messageLabel.setText(getMessage());
    }
    // Table panel
    {
      // The table sits in its own zero-margin panel that also takes the extra space, so the table
      // can fill it.
      Composite tablePanel = new Composite(panel, SWT.NONE);
      tablePanel.setFont(tablePanel.getParent().getFont());
      GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(tablePanel);
      GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0)
                       .applyTo(tablePanel);
      fillTablePanel(tablePanel);
    }
    // Select all and Deselect all buttons
    WebToEnterpriseImportProjectWizard.addSelectionButtons(panel, new Function<Boolean, Boolean>() {
      @Override
      public Boolean apply(Boolean input) {
        selectAll(input);
        return input;
      }
    });
    return panel ;
  }
  /**
   * Uses tableViewer without a null check, so it must only be called after createControl; widths
   * are recomputed now because the table may have had no real size when it was built.
   */
  @Override
  public void setVisible(boolean visible) {
    Table table = tableViewer.getTable() ;
    if (table != null && !table.isDisposed()) {
      updateColumnsWidth() ;
      table.setFocus() ;
    }
  }
  /*
   * Adjust column width
   */
  private void updateColumnsWidth() {
    Table table = tableViewer.getTable() ;
    TableColumn[] columns = table.getColumns() ;
    // Subtracts 28 pixels for the checkbox and scroll bar, with a floor of 30. Example: a table
    // 328 wide gives 300, and the first call sets each of the three columns to 100.
    int tableWidth = Math.max(table.getSize().x - 28, 30) ;
    if (!this.columnsWidthInitialized) {
      int width = tableWidth / columns.length;
      for (TableColumn column : columns) {
        column.setWidth(width);
      }
      this.columnsWidthInitialized = true;
      return ;
    }

    // After the first call, the key column keeps its width and the remaining width is shared by
    // the two message columns in their current ratio. Example: key 100, message columns 150 and
    // 50, table now 428 wide: 400 minus 100 leaves 300, split 0.75/0.25 into 225 and 75.
    int keyWidth = Math.max(columns[0].getWidth(), 0);
    int importingWidth = Math.max(columns[1].getWidth(), 0);
    int existingWidth = Math.max(columns[2].getWidth(), 0);
    double widthTotal = importingWidth + existingWidth;
    // When both message columns are 0 wide, the ratios fall back to 0 so there is no division by
    // zero; the columns then stay at width 0.
    double importingRatio = widthTotal > 0 ? importingWidth / widthTotal : 0.0;
    double existingRatio = widthTotal > 0 ? existingWidth / widthTotal : 0.0;
    int remainingWidth = tableWidth - keyWidth;
    int importingWidthNew = Math.max((int)(remainingWidth * importingRatio), 0);
    int existingWidthNew = Math.max((int)(remainingWidth * existingRatio), 0);
    columns[1].setWidth(importingWidthNew);
    columns[2].setWidth(existingWidthNew);
  }
  private void fillTablePanel(Composite tablePanel) {
    tableViewer = createTableViewer(tablePanel);
    Table table = tableViewer.getTable() ;
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(table);
    table.setHeaderVisible(true);
    table.setLinesVisible(true);
    
    // Columns are created in Property order, so column index i is Property.values()[i], which is
    // what the label provider relies on.
    tableViewer.setColumnProperties(PROPERTY_NAMES);
    TableColumn[] columns = new TableColumn[Property.values().length];
    for (int i = 0; i < columns.length; i++) {
      final TableColumn col = new TableColumn(table, SWT.LEFT, i);
      Property property = Property.values()[i] ;
      col.setText(Strings.nullToEmpty(propertyLabels.get(property))) ;
      col.setResizable(true);
      col.setMoveable(false);
    }
    //
    table.getShell().addListener(SWT.Show, new Listener(){
      @Override
      public void handleEvent(Event event) {
        updateColumnsWidth() ;
      }
    }) ;
    //
    tableViewer.setLabelProvider(getLabelProvider());
    tableViewer.setContentProvider(new ArrayContentProvider()) ;
    //
    Listener resizeShellListener = new Listener() {
      @Override
      public void handleEvent(Event event) {
        updateColumnsWidth() ;
      }
    } ;
    // Resizing the shell rescales the message columns so they keep their proportions.
    table.getShell().addListener(SWT.Resize, resizeShellListener);
    //
    setInput(fInput) ;
  }
  private CheckboxTableViewer createTableViewer(Composite tablePanel) {
    final CheckboxTableViewer viewer = CheckboxTableViewer.newCheckList(tablePanel, TABLE_STYLE) ;
    // Every checkbox click syncs all check states into the model and refreshes the colours.
    viewer.addCheckStateListener(new ICheckStateListener() {
      
      @Override
      public void checkStateChanged(CheckStateChangedEvent event) {
        updateExistingColumn();
      }
    });
    return viewer ;
  }
  /*
   * Select all/deselect all button handler
   */
  private void selectAll(boolean all) {
    if (all) {
      // Checks every input item, then syncs the flags back into the model just as a click would.
      Object[] viewerElements = fInput.toArray();
      tableViewer.setCheckedElements(viewerElements);
    } else {
      tableViewer.setCheckedElements(new Object[0]);
    }
    updateExistingColumn();
  }
  /*
   * Variate the color of columns Source and Target Project Messages
   */
  private void updateExistingColumn() {
    try {
      // Copies the viewer's check state into each MergingBundle, which the label provider and the
      // wizard read. Any failure is logged and the refresh still runs.
      for (MergingBundle inputData : fInput) {
        boolean checked = this.tableViewer.getChecked(inputData);
        inputData.setChecked(checked);
      }
    }
    catch (Throwable exception) {
      Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
    }
    // Refreshing makes the label provider colour each row again from the updated flags.
    this.tableViewer.refresh();
  }
  /**
   * Created lazily on first use, so a subclass override of createLabelProvider is used, and it
   * must not return null.
   */
  private _LabelProvider getLabelProvider() {
    if (labelProvider == null) {
      labelProvider = createLabelProvider() ;
      Preconditions.checkNotNull(labelProvider) ;
    }
    return labelProvider ;
  }
  protected _LabelProvider createLabelProvider() {
    return new _LabelProvider();
  }
  
  
  /**
   * @see Property
   */
  public static class _LabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {
    @Override
    public final Image getImage(Object obj) {
      return getColumnImage(obj, 0) ;
    }
    @Override
    public Image getColumnImage(Object obj, int columnIndex) {
      if (Property.Keys.ordinal() == columnIndex) {
        return WebMLElementLabelProvider.INSTANCE.getGenericImage(IBundleKey.class) ;
      }
      return null ;
    }
    /**
     * Returns null for any index outside the three Property columns.
     */
    @Override
    public String getColumnText(Object obj, int columnIndex) {
      MergingBundle inputData = (MergingBundle)obj ;
      if (Property.Keys.ordinal() == columnIndex) {
        return inputData.key ;
      }
      if (Property.ImportingBundles.ordinal() == columnIndex) {
        return inputData.importingValue ;
      }
      if (Property.ExistingBundles.ordinal() == columnIndex) {
        return inputData.existingValue ;
      }
      return null;
    }
    @Override
    public Color getForeground(Object obj, int columnIndex) {
      // The column whose message will be kept is black and the other is grey: a checked row keeps
      // the source message, an unchecked row keeps the target message. The key column gets null,
      // which leaves the default colour.
      MergingBundle inputData = (MergingBundle)obj ;
      if (Property.ImportingBundles.ordinal() == columnIndex) {
        if (inputData.isChecked()) {
          return ColorConstants.black ;
        }
        return ColorConstants.gray ;
      }
      else if (Property.ExistingBundles.ordinal() == columnIndex) {
        if (!inputData.isChecked()) {
          return ColorConstants.black ;
        }
        return ColorConstants.gray ;
      }
      return null ;
    }
    @Override
    public Color getBackground(Object obj, int columnIndex) {
      return null ;
    }
  }
}
