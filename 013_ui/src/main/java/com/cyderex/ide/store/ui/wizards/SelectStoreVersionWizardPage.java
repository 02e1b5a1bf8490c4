/*
 * Lists the store versions of one resource type in a single-selection table and lets the user pick
 * one to import. The table's input is the shared store model. While the model is not loaded, its
 * content provider requests a load and shows a placeholder row, or the error status on failure.
 * Once loaded, it lists enabled versions of enabled items of that type. A model listener and a
 * reload hyperlink refresh the table, and the page is complete once a version is selected.
 */
package com.cyderex.ide.store.ui.wizards;

import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.eclipse.ui.widgets.HyperlinkBuilder;
import com.cyderex.commons.eclipse.ui.widgets.LabelBuilder;
import com.cyderex.commons.eclipse.ui.wizards.CommonWizardPage;
import com.cyderex.ide.store.core.IStoreModelListener;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreModel;
import com.cyderex.ide.store.core.StoreModel.State;
import com.cyderex.ide.store.core.StoreSearchCriteria;
import com.cyderex.ide.store.core.model.IItem.ResourceType;
import com.cyderex.ide.store.core.model.IStore;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.ui.viewers.StoreViewers;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

final class SelectStoreVersionWizardPage extends CommonWizardPage {
  
  /**
   * Created in doCreateControl; getVersion and the model listener both use it, so they need the
   * control to exist.
   */
  private TableViewer itemsViewer;
  /**
   * Restricts the listed versions to items of this resource type.
   */
  private ResourceType resType;

  public SelectStoreVersionWizardPage(ResourceType resType) {
    setTitle(Enums2.toString(resType, WordFormat.CAPITALIZED_WORDS));
    setDescription("Import a CydeRex add-on in the workspace");
    
    this.resType = resType;
  }

  @Override
  protected Control doCreateControl(Composite parent) {
    Composite mainArea = new Composite(parent, SWT.NONE);
    GridDataFactory.fillDefaults()
      .grab(true, true)
      .applyTo(mainArea);
    GridLayoutFactory.swtDefaults().applyTo(mainArea);
    
    Label topLabel = new LabelBuilder()
      .text("Select the item to import:")
      .build(mainArea);
    GridDataFactory.swtDefaults().applyTo(topLabel);
    
    // SWT.SINGLE allows at most one selected row, which matches the single-element lookup in
    // getVersion.
    final Table itemsTable = new Table(mainArea, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    itemsViewer = new TableViewer(itemsTable);
    itemsViewer.setContentProvider(new TableContentProvider());
    itemsViewer.setLabelProvider(StoreViewers.VERSION_LABEL_PROVIDER);
    // A plain ViewerSorter orders the rows by their label text.
    itemsViewer.setSorter(new ViewerSorter());
    // Setting the input triggers getElements, which may start loading the stores.
    itemsViewer.setInput(StoreCore.getDefault().getStoreModel());
    GridDataFactory.fillDefaults()
      .grab(true, true)
      .hint(Dialogs.defaultSize(itemsViewer))
      .applyTo(itemsTable);
    itemsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        setPageComplete(validatePage());
      }
    });
    // Double-clicking a valid selection moves on as if Next or Finish were pressed; an invalid one
    // is ignored.
    itemsViewer.addDoubleClickListener(new IDoubleClickListener() {
      @Override
      public void doubleClick(DoubleClickEvent event) {
        if (validatePage()) {
          advanceToNextOrFinish();
        }
      }
    });
    
    Composite creationArea = new Composite(mainArea, SWT.NONE);
    GridDataFactory.swtDefaults()
      .grab(true, false)
      .applyTo(creationArea);
    GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).applyTo(creationArea);
    
    new LabelBuilder()
      .image(CommonImage.REFRESH_TOOL.get())
      .build(creationArea);
    
    Hyperlink link = new HyperlinkBuilder()
      .text("Reload CydeRex Add-ons information")
      .build(creationArea);
    link.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        // The stores are reloaded and the table is refreshed at once; the model listener refreshes
        // it again when the model reports a change.
        StoreCore.getDefault().getStoreModel().loadStores();
        itemsViewer.refresh();
      }
    });
    GridDataFactory.swtDefaults().applyTo(link);
    
    // Sets the initial state; with nothing selected the page starts incomplete.
    setPageComplete(validatePage());
    return mainArea;
  }
  
  private boolean validatePage() {
    IVersion version = getVersion();
    if (version == null) {
      // Uses setMessage rather than setErrorMessage, so an empty selection shows as a hint instead
      // of an error.
      setMessage("No item selected.");
      return false;
    }
    
    setMessage(null);
    setErrorMessage(null);
    return true;
  }
  
  /**
   * Package-private so the wizard can read the chosen version; validatePage treats a null result
   * as no selection.
   */
  IVersion getVersion() {
    return Objects2.as(Selections.getSingleElement(itemsViewer), IVersion.class);
  }
  
  private final class TableContentProvider implements IStructuredContentProvider {

    /**
     * The refresh is posted with asyncExec because SWT widgets may only be touched on the display
     * thread.
     */
    private IStoreModelListener storeModelListener = new IStoreModelListener() {
      @Override
      public void modelChanged(State state, List<IStore> stores, IStatus errorStatus) {
        Displays.getDisplay().asyncExec(new Runnable() {
          @Override
          public void run() {
            itemsViewer.refresh();
          }
        });
      }
    };
    
    /**
     * Registers with the model on creation. dispose, which the viewer calls when it drops the
     * provider, unregisters it again.
     */
    public TableContentProvider() {
      StoreCore.getDefault().getStoreModel().addListener(storeModelListener);
    }
    
    @Override
    public void dispose() {
      StoreCore.getDefault().getStoreModel().removeListener(storeModelListener);
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

    @Override
    public Object[] getElements(Object inputElement) {
      if (inputElement instanceof StoreModel) {
        StoreModel storeModel = (StoreModel) inputElement;
        
        switch (storeModel.getState()) {
        // Before loading has finished, a load is requested and one placeholder row is shown; the
        // listener's refresh later replaces it with real rows.
        case STARTED:
        case LOADING: {
          storeModel.loadStores();
          return new Object[] { "Loading..." };
        }
        
        case DONE: {
          // Keeps only versions of the page's resource type and hides disabled items and disabled
          // versions.
          StoreSearchCriteria criteria = new StoreSearchCriteria.Builder()
            .itemResourceTypes(new ResourceType[] { resType })
            .hideDisabledItems()
            .hideDisabledVersions()
            .build();
          return StoreCore.getDefault().filterVersions(storeModel.getStores(), criteria).toArray();
        }

        case FAILED:
          // On failure the table shows the model's error status as its only row.
          return new Object[] { storeModel.getErrorStatus() };

        }
      }
      
      // An input that is not a StoreModel, or a state not listed above, gives an empty table.
      return new Object[0];
    }
    
  }

}
