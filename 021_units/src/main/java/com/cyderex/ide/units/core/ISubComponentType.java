/*
 * Binds the sub plugin type generics to component types and adds flags for validation rules, Ajax
 * features and a custom figure class.
 */
package com.cyderex.ide.units.core;

public interface ISubComponentType
    extends
      ISubPluginType<IComponentProperty, IComponentType, ISubComponentType, ISubComponentTypeReference> {
  
  public boolean isEnableValidationRules();

  public boolean isEnableAjaxEvents();
  
  public boolean isEnableAjaxAutocomplete();

  public boolean isEnableAjaxUpload();

  public String getCustomPluginPartFigureClass();
}
