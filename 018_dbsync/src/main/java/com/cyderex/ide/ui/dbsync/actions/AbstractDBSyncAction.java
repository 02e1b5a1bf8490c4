/*
 * Base for selection-driven database synchronization actions on the "webml" model. getElements
 * turns the selection into model elements: it expands packages recursively into their classes and
 * associations, and replaces the selection with all databases when a domain model is selected.
 * calculateEnabled then checks that set. Subclasses decide through mappedDBRequired whether
 * exactly one mapping database, or at most one, is needed.
 */
package com.cyderex.ide.ui.dbsync.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IPackage;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public abstract class AbstractDBSyncAction extends PluginSelectionAction {

  @Override
  public String getModelId() {
    return "webml";
  }

  /**
   * True when the selection must map to exactly one database, false when zero or one is enough.
   */
  protected abstract boolean mappedDBRequired();

  protected final boolean calculateEnabled() {
    Set<IMFElement> elements = getElements();
    if (elements.isEmpty()) {
      return false;
    }
    // Check project natures
    IFile modelFile = MFPlugin.getDefault().getFile(
        elements.iterator().next().getRootElement());
    IProject project = modelFile.getProject();
    if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature")) {
      return false;
    }
    if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
      return false;
    }
    Set<IDatabase> dbs = new HashSet();
    boolean persistentFound = false;
    for (IMFElement elem : elements) {
      // Volatile and system elements are skipped; if only such elements are selected,
      // persistentFound stays false and the action is disabled.
      if (DomainModelHelper.isVolatile(elem)
          || DomainModelHelper.isSystemModelPart(elem)) {
        continue;
      }
      persistentFound = true;

      if (elem instanceof IAttribute || elem instanceof IDomainClass
          || elem instanceof IAssociation || elem instanceof IAssociationRole
          || elem instanceof IGeneralization) {
        // Check for mapping database
        IDatabase db = DomainModelHelper.getMappingDatabase(elem);
        if (db != null) {
          dbs.add(db);
        }
      } else {
        // Any element that is neither a database nor a class, attribute, association, role or
        // generalization disables the action at once.
        if (elem instanceof IDatabase) {
          dbs.add((IDatabase) elem);
        } else {
          return false;
        }
      }
    }
    if (!persistentFound) {
      return false;
    }
    // Example: a class mapped to database A plus an attribute with no mapping gives one database,
    // so both kinds of subclass enable. Classes on A and B give two databases and disable both.
    if (mappedDBRequired()) {
      // all elements should be mapped on same database
      if (dbs.size() != 1) {
        return false;
      }
    } else {
      // elements should be mapped on at most one database
      if (dbs.size() > 1) {
        return false;
      }
    }
    return true;
  }

  protected Set<IMFElement> getElements() {
    List<IMFElement> elements = SelectionHelper.getModelElements(
        getSelection(), true);
    Set<IMFElement> result = new LinkedHashSet<IMFElement>();
    if (elements != null) {
      for (IMFElement element : elements) {
        if (element instanceof IPackage) {
          result.addAll(collectPackageElements((IPackage) element));
        } else if (element instanceof IDomainModel) {
          return new LinkedHashSet<IMFElement>(
              ((IDomainModel) element).getDatabaseList());
        } else {
          result.add(element);
        }
      }
      return result;
    }
    return result;
  }

  private static Set<IMFElement> collectPackageElements(IPackage entityPackage) {
    IDomainModel dataModel = entityPackage.getWebProject().getDomainModel();
    Set<IMFElement> result = new LinkedHashSet<IMFElement>();
    // Each class brings every association whose source or target is its id. The LinkedHashSet
    // keeps one copy of an association joining two classes of the package and preserves the order
    // of collection.
    for (IDomainClass entity : entityPackage.getDomainClassList()) {
      result.add(entity);
      result.addAll(dataModel.selectElements(
          "Association[@sourceClass=$p0 or @targetClass=$p0]",
          Collections.singletonMap("p0", entity.valueOf("@id"))));
    }

    for (IPackage childPackage : entityPackage.getPackageList()) {
      result.addAll(collectPackageElements(childPackage));
    }
    return result;
  }
}
