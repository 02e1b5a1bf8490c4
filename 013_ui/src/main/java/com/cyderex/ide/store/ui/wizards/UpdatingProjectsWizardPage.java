package com.cyderex.ide.store.ui.wizards;

import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.widgets.LabelBuilder;
import com.cyderex.commons.eclipse.ui.wizards.CommonWizardPage;
import com.cyderex.ide.store.core.model.IItem;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * This wizard page shows the list of all the projects in which a given resource
 * will be updated.
 */
final class UpdatingProjectsWizardPage extends CommonWizardPage {
  /** The projects in which the item will be updated. */
  private Set<IProject> projects;

  /**
   * Creates a new page.
   * 
   * @param resType the type of the resource to be updated.
   * @param projects the projects in which the given resource will be
   *        updated.
   */
  UpdatingProjectsWizardPage(IItem.ResourceType resType, Set<IProject> projects) {
    setTitle(Enums2.toString(resType, WordFormat.CAPITALIZED_WORDS));
    setDescription(String.format("Update a %s in the workspace", Enums2.toString(
        resType, WordFormat.UNCAPITALIZED_WORDS)));
    this.projects = projects;
  }

  @Override
  protected Control doCreateControl(Composite parent) {
    Composite mainArea = new Composite(parent, SWT.NONE);
    GridDataFactory.fillDefaults().grab(true, true).applyTo(mainArea);
    GridLayoutFactory.swtDefaults().applyTo(mainArea);

    Label topLabel = new LabelBuilder()
      .text("The following projects will be updated:").build(mainArea);
    GridDataFactory.swtDefaults().applyTo(topLabel);

    Table projectsTable = new Table(mainArea, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
    final TableViewer projectsViewer = new TableViewer(projectsTable);
    // Accepts the set directly as the table input.
    projectsViewer.setContentProvider(new ArrayContentProvider());
    projectsViewer.setLabelProvider(new WorkbenchLabelProvider());
    // The set has no order of its own, so projects are sorted by their label text.
    projectsViewer.setSorter(new ViewerSorter());
    projectsViewer.setInput(this.projects);
    GridDataFactory.fillDefaults().grab(true, true).hint(Dialogs.defaultSize(projectsViewer)).applyTo(projectsTable);
    
    // the list is read-only: any selection is cleared right away
    projectsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      private boolean selecting;
      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        if (!this.selecting) {
          // Raised before clearing because setSelection notifies this same listener again; without
          // the flag the clearing would recurse without end.
          this.selecting = true;
          try {
            projectsViewer.setSelection(new StructuredSelection());
          } finally {
            // Reset in finally so that a failure while clearing does not leave the flag set, which
            // would stop all later selections from being cleared.
            this.selecting = false;
          }
        }
      }
    });

    // The page asks nothing of the user, so it can be completed as soon as it is shown.
    setPageComplete(true);

    return mainArea;
  }

}
