package com.cyderex.ide.units.core;

import com.cyderex.commons.mf.ui.IMFImageProvider;

import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Root of a tree of sub-plugin types, defined in its own folder. Through IAdaptable, platform code
 * can ask it for adapters to other interfaces.
 */
public interface ITopPluginType<P extends IPluginProperty<?>, T extends ITopPluginType<?, ?, ?>, S extends ISubPluginType<?, ?, ?, ?>>
    extends IPluginPropertyHolder<P, T, S>, IAdaptable {

  public String getDefinitionsDirName();

  public String getDefinitionFileName();

  public ImageDescriptor getImageDescriptor();

  /**
   * @return the name of this TopPluginType.
   */
  public String getName();

  /**
   * @return the folder of this TopPluginType.
   */
  public IFolder getFolder();

  /**
   * @return the absolute path of this TopPluginType.
   */
  public String getAbsolutePath();

  /**
   * @return <code>true</code> if the definition of this TopPluginType is
   *         located in the workspace, <code>false</code> otherwise.
   */
  public boolean isWorkspaceType();

  /**
   * @return the small SWT image of this component.
   */
  public Image getSmallIcon();

  /**
   * Descriptor form of getSmallIcon, for callers that manage the image lifecycle themselves;
   * getBigIconDescriptor does the same for the big icon.
   */
  public ImageDescriptor getSmallIconDescriptor();

  /**
   * @return the big SWT image of this component.
   */
  public Image getBigIcon();

  public ImageDescriptor getBigIconDescriptor();

  public Image getImage(String relativeFileName);

  /**
   * Same lookup as getImage(String), with the given image providers passed along.
   */
  public Image getImage(String relativeFileName, IMFImageProvider[] imageProviders);
  
  public ImageDescriptor getImageDescriptor(String relativeFileName);

  /**
   * @return the element id's prefix.
   */
  public String getIdPrefix();

  /**
   * @return the element display name's prefix.
   */
  public String getNamePrefix();

  /**
   * @return <code>true</code> if this TopPluginType has a custom icon.
   */
  boolean hasCustomIcon();

  /**
   * @return <code>true</code> if this TopPluginType is a Data Flow source.
   */
  public boolean isDataFlowSource();

  /**
   * @return <code>true</code> if this TopPluginType is a Data Flow target.
   */
  public boolean isDataFlowTarget();

  /**
   * @return <code>true</code> if this TopPluginType is a Navigation Flow source.
   */
  public boolean isNavigationFlowSource();

  /**
   * @return <code>true</code> if this TopPluginType is a Navigation Flow target.
   */
  public boolean isNavigationFlowTarget();

  /**
   * @return <code>true</code> if this TopPluginType is a Success Flow source.
   */
  public boolean isSuccessFlowSource();

  /**
   * @return <code>true</code> if this TopPluginType is a Success Flow target.
   */
  public boolean isSuccessFlowTarget();

  /**
   * @return <code>true</code> if this TopPluginType is an Error Flow source.
   */
  public boolean isErrorFlowSource();

  /**
   * @return <code>true</code> if this TopPluginType is an Error Flow target.
   */
  public boolean isErrorFlowTarget();

  /**
   * Cardinality of outgoing success flows. It pairs with isSuccessFlowSource, and the error
   * variant below plays the same role for error flows.
   */
  public boolean isMultipleSuccessFlowCardinality();

  public boolean isMultipleErrorFlowCardinality();

  public List<IInputDescription> getInputDescriptions();

  public List<IOutputDescription> getOutputDescriptions();

  public List<String> getLayoutNames();

  /**
   * @return the description of this TopPluginType.
   */
  public String getDescription();

  /**
   * @return the success output codes.
   */
  public String getSuccessFlowCodes();

  /**
   * @return the error output codes.
   */
  public String getErrorFlowCodes();

  /**
   * @return <code>true</code> if the success output codes must be used as idrefs.
   */
  public boolean useSuccessFlowCodesAsIdRefs();

  /**
   * @return <code>true</code> if the error output codes must be used as idrefs.
   */
  public boolean useErrorFlowCodesAsIdRefs();

  /**
   * @return the script used for the internationalization labels of this PluginType.
   */
  public String getI18NLabelsScript();

  /**
   * @return the PluginType's author name.
   */
  public String getAuthor();

  /**
   * @return the PluginType's version.
   */
  public String getVersion();

  /**
   * @return the PluginType's sub-PluginTypes order.
   */
  public String getSubPluginOrder();

  public String getGraphNodeDoubleClickHandlerClass();

  public String getTreeNodeDoubleClickHandlerClass();

  /**
   * Uses the raw IServiceDataProviderType, so its generic parameters are unchecked.
   * ServiceDataProviderTypeComparator works on the same raw type.
   */
  public List<IServiceDataProviderType> getServiceDataProviderTypes();

  public String getRootElementDefinitionTag();

}
