/*
 * Builds an undoable change to a page's custom locations. It drops the locations that GridType
 * reports as useless and, when given a name that no existing location carries, adds a newly
 * created location with that name. The constructor does all the planning, so the removal list and
 * the new element are fixed when the command is created. doExecute then replays them as node
 * removals followed by at most one node addition, recording undo and redo operations for each.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridSystemFixerHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.ICustomLocationContainer;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ProvideTempCustomLocationCommand extends AbstractCommand {
  private final ICustomLocationContainer page;
  private final ICustomLocation newLocation;
  /**
   * Core cell of the new location's single grid, which callers can read after construction; it is
   * null whenever no location is created.
   */
  public final ICell coreCell;
  private final Collection<ICustomLocation> customLocationsToRemove;

  public ProvideTempCustomLocationCommand(ICustomLocationContainer page, String customLocationName) {
    super(page.getRootElement(), false);
    this.page = page;
    List<ICustomLocation> temp = Lists.newArrayList();
    boolean skipAddCustomLocationStep = false;
    for (ICustomLocation customLocation : page.getCustomLocationList()) {
      // A location whose @name equals the requested name stops the new location from being created
      // and is never queued for removal, even if it would count as useless. A null name matches
      // nothing.
      if (customLocationName != null && customLocationName.equals(customLocation.valueOf("@name"))) {
        skipAddCustomLocationStep = true;
        continue;
      }
      if (GridType.isUselessCustomLocation(customLocation)) {
        temp.add(customLocation);
      }
    }
    this.customLocationsToRemove = Collections.unmodifiableList(temp);
    // A location is created only when the name is non-empty and no existing location matched it,
    // so an empty name behaves like null.
    if (!Strings.isNullOrEmpty(customLocationName) && !skipAddCustomLocationStep) {
      this.newLocation = GridSystemFixerHelper.createNewCustomLocation(customLocationName, page);
      this.coreCell = GridType.getCoreCell(GridHelper.getSingleGrid(newLocation));
    } else {
      this.newLocation = null;
      this.coreCell = null;
    }
    setLabel(new StringBuilder("Update ")
            .append(WebMLElementLabelProvider.getGenericText(ICustomLocation.class))
            .append("s of page ")
            .append(WebMLElementLabelProvider.INSTANCE.getText(page))
        .toString()
    );
  }

  

  @Override
  public boolean canExecute() {
    // With nothing to remove and nothing to add, doExecute would record no operations, so the
    // command is disabled.
    if (newLocation==null && customLocationsToRemove.isEmpty()) return false;
    return true;
  }

  

  @Override
  protected void handleRedone() {
  }

  @Override
  protected void handleUndone() {
  }

  @Override
  protected void doExecute(List<IMFOperation> undoOperations, List<IMFOperation> redoOperations,
      IMFRootElement rootElement, MFUpdater.MFUpdaterDebugInfo debugInfo) {
    for (ICustomLocation customLocation : customLocationsToRemove) {
      Operations.removeNode(customLocation, undoOperations, redoOperations, rootElement);
    }
    if (newLocation!=null) {
      // The location must still be detached from any container before it is attached to the page.
      Preconditions.checkState(newLocation.getParentCustomLocationContainer()==null);
      Operations.addNode(newLocation, page, null, false, undoOperations, redoOperations, rootElement);
    }
  }
}
