package com.cyderex.ide.units.core;

import com.cyderex.ide.components.core.ComponentsProjectType;

import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * A project that contributes plugin types. The plain getters return unsorted lists; use the
 * getSorted variants wherever order matters, for example for display.
 */
public interface IUnitProject extends IPluginModelElement {
  /**
   * @return the priority of this UnitProject.
   */
  public int getPriority();

  /**
   * @return the nonsorted set of TopPluginTypes contained in this UnitProject.
   */
  public List<ITopPluginType<?, ?, ?>> getTopPluginTypes();

  /**
   * @return the nonsorted set of ComponentTypes contained in this UnitProject.
   */
  public List<IComponentType> getComponentTypes();

  /**
   * @return the nonsorted set of EventTypes contained in this UnitProject.
   */
  public List<IEventType> getEventTypes();

  /**
   * @return the sorted set of TopPluginTypes contained in this UnitProject.
   */
  public List<ITopPluginType<?, ?, ?>> getSortedTopPluginTypes();

  /**
   * @return the sorted set of ComponentTypes contained in this UnitProject.
   */
  public List<IComponentType> getSortedComponentTypes();

  /**
   * @return the sorted set of EventTypes contained in this UnitProject.
   */
  public List<IEventType> getSortedEventTypes();

  /**
   * @return the sorted set of ComponentTypeGroups contained in this UnitProject.
   */
  public List<ComponentTypeGroup> getSortedComponentTypeGroups();

  /**
   * @return <code>true</code> if this UnitProject is located in the workspace, <code>false</code> otherwise.
   */
  public boolean isWorkspaceProject();

  /**
   * @return <code>true</code> if this UnitProject is a ImplicitPlugin
   *         UnitProject, <code>false</code> otherwise.
   */
  public boolean isImplicitPluginProject();

  /**
   * @return The project's absolute path string.
   */
  public String getAbsolutePath();

  /**
   * @return The internal name of this plugin project.
   */
  public String getInternalName();

  /**
   * @return The external name of this plugin project.
   */
  public String getExternalName();

  public String getLabel();

  public List<ComponentWarningPreference> getWarningPreferences();
  
  /**
   * Checks if this plugin project is available in the provided projects.
   */
  public boolean isAvailable(final IProject[] projects);

  /**
   * The same type of value as IPluginsModelManager#getComponentsProjectType, so both can be
   * matched against each other.
   */
  public ComponentsProjectType getComponentsProjectType();

  /** The component types under their 5.x name. */
  default List<IUnitType> getUnitTypes() {
    List<IUnitType> result = new java.util.ArrayList<IUnitType>();
    for (IComponentType type : getComponentTypes()) {
      if (type instanceof IUnitType) {
        result.add((IUnitType) type);
      }
    }
    return result;
  }
}
