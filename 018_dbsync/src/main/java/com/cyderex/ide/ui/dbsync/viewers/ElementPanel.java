/*
 * Shows one sync-model node as a two-pane form inside the synchronization page, with model-side
 * fields on the left and database-side fields on the right of a horizontal sash. The constructor
 * builds both panes and calls the subclass hooks createLeftFormItems and createRightFormItems.
 * setInput then stores the node, lets fillItems copy its values into the widgets, refreshes both
 * title headers and runs validation into the page's message area. The field helpers create
 * labelled text fields, combos, check boxes, sections and tables. The editable ones turn each user
 * edit into a ChangeAttributeCommand on the page's command manager and then re-run setInput, so
 * every widget reflects the changed model.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.dbsync.DBSyncImages;
import com.cyderex.ide.ui.dbsync.ModelValidator;
import com.cyderex.ide.ui.dbsync.commands.ChangeAttributeCommand;
import com.cyderex.ide.ui.dbsync.model.Attribute;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.EntityPackage;
import com.cyderex.ide.ui.dbsync.model.JoinColumn;
import com.cyderex.ide.ui.dbsync.model.SyncNode;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.hibernate.dialect.Dialect;

public abstract class ElementPanel<T extends SyncNode> extends Composite {
  
  /**
   * Orders nodes by model name ignoring case, so "address" and "Address" compare equal and "b"
   * sorts after "A".
   */
  public static final Comparator<SyncNode> ELEMENT_NAME_COMPARATOR = new Comparator<SyncNode>() {
    @Override
    public int compare(SyncNode node1, SyncNode node2) {
      return node1.getModelName().compareToIgnoreCase(node2.getModelName());
    }
  };
  
  /**
   * Orders attributes by database column name, ignoring case.
   */
  public static final Comparator<Attribute> ATTRIBUTE_COLUMN_COMPARATOR = new Comparator<Attribute>() {
      @Override
      public int compare(Attribute attr1, Attribute attr2) {
        return attr1.getColumn().compareToIgnoreCase(attr2.getColumn());
      }
  };
  
  /**
   * Orders join columns by column name, ignoring case; used to sort rows before they are added to
   * a join-column table.
   */
  public static final Comparator<JoinColumn> JOIN_COLUMN_COMPARATOR = new Comparator<JoinColumn>() {
      @Override
      public int compare(JoinColumn jc1, JoinColumn jc2) {
        return jc1.getColumnName().compareToIgnoreCase(jc2.getColumnName());
      }
  };
  
  private SashForm sashForm;
  private ScrolledForm leftForm;
  private ScrolledForm rightForm;
  /**
   * Title bars at the top of each pane, refreshed by updateHeaders from the current element's left
   * and right text and image.
   */
  protected TitleSection leftHeader;
  protected TitleSection rightHeader;
  
  /**
   * db, dbType and sqlDialect are read from this model once in the constructor and stay fixed for
   * the panel's life.
   */
  protected final DBSyncModel syncModel;
  protected final IDatabase db;
  protected final IDBType  dbType;
  protected final Dialect  sqlDialect;
  
  protected FormToolkit toolkit;
  protected SynchronizationPage page;
  /**
   * Set by setInput, read through getElement by the change listeners, and set to null on dispose.
   */
  private T element;
  
  /**
   * Re-reads both header titles from the current element whenever a watched widget's value
   * changes. As a field initializer it already exists when the subclass hooks run inside the
   * constructor, so subclasses can attach it to their name field there.
   */
  protected ValueChangeHelper headerListener = new ValueChangeHelper() {
      @Override
      public void valueChanged(String newValue) {
        updateHeaders(getElement());
      }
  };

  /**
   * The model fields and the toolkit are set before the subclass hooks run, because those hooks
   * create widgets through the toolkit. The hooks run inside this super constructor, before the
   * subclass's own field initializers. Widget fields a subclass assigns in a hook must therefore
   * have no initializer, or it would overwrite them once this constructor returns.
   */
  public ElementPanel(SynchronizationPage page, Composite parent, DBSyncModel syncModel) {
    super(parent, SWT.NONE);
    this.syncModel = syncModel;
    this.db = syncModel.getDatabase();
    this.page = page;
    this.dbType = syncModel.getDatabaseType();
    this.sqlDialect = syncModel.getDialect();
    
    GridLayout gridLayout = new GridLayout();
    // Zero margins let the sash fill the whole panel area.
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    setLayout(gridLayout);
    
    this.toolkit = new FormToolkit(parent.getDisplay());
    toolkit.paintBordersFor(parent);
    
    sashForm = new SashForm(this, SWT.HORIZONTAL);
    sashForm.setLayout(new FillLayout());
    sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
    
    // Each field helper adds a label in the first column of this two-column grid and its control
    // in the second.
    leftForm = toolkit.createScrolledForm(sashForm);
    GridLayout layout = new GridLayout();
    layout.numColumns = 2;
    leftForm.getBody().setLayout(layout);
    
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    gd.grabExcessHorizontalSpace = true;
    // A zero width hint gives the left header no preferred width, so its title does not widen the
    // left pane; it still fills both grid columns.
    gd.widthHint = 0;
    
    leftHeader = new TitleSection(leftForm.getBody(), toolkit);
    leftHeader.setLayoutData(gd);
    
    createLeftFormItems(leftForm.getBody());
    
    rightForm = toolkit.createScrolledForm(sashForm);
    layout = new GridLayout();
    layout.numColumns = 2;
    rightForm.getBody().setLayout(layout);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    gd.grabExcessHorizontalSpace = true;
    rightHeader = new TitleSection(rightForm.getBody(), toolkit);
    rightHeader.setLayoutData(gd);
    
    createRightFormItems(rightForm.getBody());
    
  }
  
  /**
   * The node is stored first so getElement works in the later steps; widgets are then filled,
   * headers refreshed and validation run, in that order. The cast is unchecked, so a node of the
   * wrong type is not rejected here but fails with a ClassCastException once the subclass's
   * fillItems receives it.
   */
  public void setInput(SyncNode element) {
    this.element = (T) element;
    fillItems((T) element);
    updateHeaders((T) element);
    _validate();
  }
  
  protected void updateHeaders(T element) {
    leftHeader.setTitle(getLeftText(element), getLeftImage(element));
    rightHeader.setTitle(getRighText(element), getRightImage(element));
  }
  
  /**
   * Maps the subclass's validation result onto the page. A null result clears both the error and
   * the message, an error sets only the error text, and a warning clears the error and shows its
   * text as a warning.
   */
  private void _validate() {
    ModelValidator.ValidationResult validation = validate(getElement());
    if (validation != null) {
      if (validation.isError) {
        showErrror(validation.msg);
      } else {
        page.setErrorMessage(null);
        showWarning(validation.msg);
      }
    } else {
      page.setErrorMessage(null);
      page.setMessage(null);
    }
  }
  
  /**
   * Called once from the constructor, right after the left header is added, to add the left pane's
   * widgets to its two-column body; the right hook follows the same pattern.
   */
  protected abstract void createLeftFormItems(Composite form);
  
  protected abstract void createRightFormItems(Composite form);
  
  /**
   * Copies the element's values into the widgets created by the two hooks; setInput calls it for
   * each new input and after each applied edit.
   */
  protected abstract void fillItems(T element);
  
  /**
   * By default the left header shows the model name and the right header the database name;
   * subclasses override these to show fixed titles.
   */
  protected String getLeftText(T element) {
    return element.getModelName();
  }
  
  protected String getRighText(T element) {
    return element.getDatabaseName();
  }
  
  protected Image getLeftImage(T element) {
    return DBSyncImages.getDiffImage(element);
  }
  
  protected Image getRightImage(T element) {
    return element.getDatabaseImage();
  }

  /**
   * Creates a label and an enabled text field in the next two grid cells. Each value change runs a
   * ChangeAttributeCommand that sets attrXpath on the current element to the new text through the
   * page's command manager. setInput then re-fills all widgets from the changed element and
   * validates again.
   */
  protected Pair<Label, Text> createEditableTextField(final String attrXpath,
                                                      String name,
                                                      Composite form) {
    Label label = toolkit.createLabel(form, name);
    
    Text text = toolkit.createText(form, "");
    text.setEditable(true);
    text.setEnabled(true);
    GridData gridData= new GridData();
    gridData.grabExcessHorizontalSpace = true;
    gridData.verticalAlignment = GridData.CENTER;
    gridData.horizontalAlignment = GridData.FILL;
    text.setLayoutData(gridData);
    ValueChangeHelper listener = new ValueChangeHelper() {
      @Override
      public void valueChanged(String newValue) {
        ChangeAttributeCommand command = new ChangeAttributeCommand(page,
                                                                    getElement(),
                                                                    attrXpath,
                                                                    newValue);
        page.getCommandManager().executeCommand(command);
        // Uses the panel's element field, so the refresh targets whatever node is shown when the
        // change happens.
        setInput(element);
      }
    };
    listener.startListening(text);
    
    return new Pair<Label, Text>(label, text);
  }
  
  /**
   * Read-only variant: the text is neither editable nor enabled and has no listener, so its
   * content changes only through fillItems.
   */
  protected Pair<Label, Text> createTextField(String name, Composite form) {
    Label label = toolkit.createLabel(form, name);
    
    Text text = toolkit.createText(form, "");
    text.setEditable(false);
    text.setEnabled(false);
    GridData gridData= new GridData();
    gridData.grabExcessHorizontalSpace = true;
    gridData.verticalAlignment = GridData.CENTER;
    gridData.horizontalAlignment = GridData.FILL;
    text.setLayoutData(gridData);
    
    return new Pair<Label, Text>(label, text);
  }
  
  /**
   * With a null attrXpath no listener is attached and the caller must react to changes itself.
   * Otherwise a change is applied as an attribute command on attrXpath, as with editable text
   * fields.
   */
  protected Pair<Label, ComboHelper> createCombo(final String attrXpath,
                                                 String name,
                                                 Composite form) {
    Label label = toolkit.createLabel(form, name);
    
    ComboHelper comboHelper = new ComboHelper(form, toolkit);
    if (attrXpath != null) {
      ValueChangeHelper listener = new ValueChangeHelper() {
        @Override
        public void valueChanged(String newValue) {
          ChangeAttributeCommand command = new ChangeAttributeCommand(page,
                                                                      getElement(),
                                                                      attrXpath,
                                                                      newValue);
          page.getCommandManager().executeCommand(command);
          setInput(element);
        }
      };
      listener.startListening(comboHelper);
    }
    
    return new Pair<Label, ComboHelper>(label, comboHelper);
  }
  
  /**
   * The box starts disabled; subclasses enable it where changing it is allowed. A toggle always
   * writes the "key" attribute with the value "true" or "false" from Boolean.toString, then
   * refreshes the panel.
   */
  protected Button createCheckBox(String name, Composite form) {
    Button check = toolkit.createButton(form, name, SWT.CHECK);
    check.setEnabled(false);
    check.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        boolean selected = ((Button) e.getSource()).getSelection();
        ChangeAttributeCommand command = new ChangeAttributeCommand(page,
                                                                    getElement(), 
                                                                    "key",
                                                                    Boolean.toString(selected));
        page.getCommandManager().executeCommand(command);
        setInput(element);
      }
    });
    return check;
  }

  /**
   * An expanded section with a title bar, spanning both grid columns and placed 20 pixels below
   * the previous row.
   */
  protected Section createSection(Composite form, String label) {
    Section section = toolkit.createSection(form, Section.DESCRIPTION | ExpandableComposite.EXPANDED | ExpandableComposite.TITLE_BAR);
    section.setText(label);
    GridData gd = new GridData();
    gd.verticalAlignment = SWT.BOTTOM;
    gd.grabExcessHorizontalSpace = true;
    gd.horizontalSpan = 2;
    gd.verticalIndent = 20;
    gd.horizontalAlignment = GridData.FILL;
    section.setLayoutData(gd);
    return section;
  }
  
  protected Table createTable(Composite form, String[] cols) {
    Table table = toolkit.createTable(form, SWT.NONE);
    table.setHeaderVisible(true);
    table.setLinesVisible(true);
    // Width in characters is the header length plus 40 minus 10 per column. With three columns
    // each gets 10 extra, so "Local Column" (12 chars) becomes 22 chars wide; with four columns
    // the extra is zero. The page converts the character count to pixels.
    int colExtraSize = 40 - cols.length * 10;
    for (int i = 0; i < cols.length; i++) {
      TableColumn tc = new TableColumn(table, SWT.NONE, i);
      tc.setResizable(true);
      tc.setText(cols[i]);
      tc.setWidth(page.convertWidthInCharsToPixels(cols[i].length() + colExtraSize));
    }
    
    GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
    gd.verticalIndent = 0;
    gd.horizontalSpan = 2;
    table.setLayoutData(gd);
    
    return table;
  }

  public T getElement() {
    return element;
  }
  
  /**
   * Disposes the toolkit and any header not yet disposed, and drops the element reference before
   * the composite itself is disposed.
   */
  public void dispose() {
    if (toolkit != null) {
      toolkit.dispose();
    }
    if (!leftHeader.isDisposed()) {
      leftHeader.dispose();
    }
    if (!rightHeader.isDisposed()) {
      rightHeader.dispose();
    }
    element = null;
    super.dispose();
  }

  /**
   * The default has nothing to check; returning null makes setInput clear the page's error and
   * message.
   */
  protected ModelValidator.ValidationResult validate(T element) {
    return null;
  }
  
  protected void showWarning(String message) {
    page.setMessage(message, IMessageProvider.WARNING);
  }
  
  protected void showErrror(String message) {
    page.setErrorMessage(message);
  }

  /**
   * Returns the database's schema names with an empty entry inserted at index 0, so a combo can
   * offer a blank first choice.
   */
  protected String[] getSchemas() {
    String[] schemas = DomainModelHelper.getSchemaNames(db);
    schemas = (String[]) ArrayUtils.add(schemas, 0, "");
    return schemas;
  }
  
  /**
   * Gathers the package name of every EntityPackage in the sync model. The set removes duplicates,
   * the list is sorted in natural String order, and an empty entry goes first. For example,
   * packages "b", "a", "b" give {"", "a", "b"}, and no packages give just {""}.
   */
  protected String[] getPackages() {
    Set<String> pkgNames = new HashSet<String>();
    
    for (EntityPackage pkg : syncModel.findNodes(EntityPackage.class)) {
      pkgNames.add(pkg.getPackageName());
    }
    
    List<String> temp = new ArrayList<String>(pkgNames);
    Collections.sort(temp);
    temp.add(0, "");
    return temp.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
  }
  
}
