/*
 * One row of the component configuration dialog for a single layout key, made of an icon, a label,
 * an error marker, a read-only combo of layout names and an optional parameters link. The public
 * update fills the combo from getValues and enables the row according to what the selected
 * component type supports. Picking a combo entry writes the path into the entry selected in the
 * units table, and "Others..." first runs a chooser and includes the chosen style project. The
 * parameters link opens a dialog fed with inherited parameters, found by walking up the parent
 * elements. The unitInfo and unitTypeName fields are set by update, and editLayoutParameters
 * relies on them being non-null.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.WRContext;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.ElementLayoutInfo;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IElementLayout.Type;
import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.LayoutParameterInfo;
import com.cyderex.ide.styles.ui.dialogs.LayoutParametersDialog;
import com.cyderex.ide.ui.dialogs.ComponentConfigurationInfo.Key;
import com.cyderex.ide.ui.properties.items.ElementLayoutPropertyItem;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.model.query.AbstractLayoutModelExplorer;
import com.cyderex.model.query.layout.LayoutFinder;
import com.cyderex.model.query.layout.LayoutInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class ComponentConfigurationLayoutItem{
	/**
	 * Element being configured; its root element supplies the project, the web project and the
	 * referenced projects.
	 */
	private IMFElement refElem;
  /**
   * Style project nature of the owning project, passed to the parameters dialog to filter
   * projects.
   */
  private final String natureIdFilter;
  private Key unitConfKey;
	private Label label;
	private Label imageLabel;
  private CCombo2 combo;
  private ImageHyperlink paramsLink;
	private Label statusLabel;
	private String unitTypeName;
	/**
	 * Configuration shown by the last update call; null after disableLayoutItem.
	 */
	private ComponentConfigurationInfo unitInfo;
	private ComponentConfigurationDialog unitDialog;
	/**
	 * Layout type of the info being edited, set at the start of editLayoutParameters and read by
	 * the lookup helpers it calls.
	 */
	private IElementLayout.Type type;

  /**
   * Every item adds exactly six controls to the parent, in a fixed order, because both branches
   * below create one hyperlink and a trailing blank link always follows.
   */
  public ComponentConfigurationLayoutItem(Composite parent,final ComponentConfigurationDialog unitDialog,final IMFElement refElem, final Key unitConfKey, final TableViewer unitsViewer) {
    this.unitConfKey = unitConfKey;
    this.refElem = refElem;
		this.unitDialog = unitDialog;
		
    // The nature filter is derived from the project that holds the root element's file.
    IProject project = MFPlugin.getDefault().getFile(refElem.getRootElement()).getProject();
    natureIdFilter = CydeRexNatures.getSupportedStyleProjectNature(project);
    
    imageLabel = new Label(parent, SWT.LEFT);
    imageLabel.setImage(StylesImages.get(unitConfKey.getImageKey()));

    label = new Label(parent, SWT.LEFT);
    label.setText(unitConfKey.getLabel() + ':');
    
    statusLabel = new Label(parent, SWT.NONE);
    statusLabel.setImage(MFImages.get(MFImages.Key.ERROR_OVR));
    // Hidden until updateStatus finds that the combo text is not one of its items.
    statusLabel.setVisible(false);

    combo = new CCombo2(parent, SWT.BORDER|SWT.READ_ONLY);
    combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    combo.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
    combo.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The info edited here is the first selected row of the units table, not the unitInfo
        // field.
        if (unitsViewer.getSelection() instanceof IStructuredSelection) {
          IStructuredSelection sel = (IStructuredSelection) unitsViewer.getSelection();
          if (!sel.isEmpty()) {
            String title = unitConfKey.getLabel();
            ComponentConfigurationInfo unitInfo = (ComponentConfigurationInfo) sel.getFirstElement();
            String value = combo.getText();
            // "Others..." is the sentinel entry that update appends when the chooser supports this
            // key.
            if ("Others...".equals(value)){
              IWebProject webProject = (IWebProject) refElem.getRootElement();
							OtherLayoutItemChooser.LayoutItemInfo info = null;
							// The style key uses the style chooser, while every other key chooses
							// by the layout type of the current info.
							if (Key.STYLE == unitConfKey) {
								info = OtherLayoutItemChooser.chooseStyle(webProject, title);
							} else {
								Type t = unitInfo.getLayoutInfo(unitConfKey).getLayoutType();
                info = OtherLayoutItemChooser.doChooseStyle(webProject, t, null, unitTypeName, title);
              }
              // A cancelled chooser stores nothing and restores the combo to the stored path.
              if (info == null) {
								String currentValue = unitInfo.getLayoutPath(unitConfKey);
								combo.setText(currentValue);
                return;
              }
              value = info.chosenValue;
              Preconditions.checkState(!Strings.isNullOrEmpty(value));
              IStyleProject styleProject = info.styleProject;
              // The chosen style project is included into the web project and the dialog
              // properties refreshed before the combo shows the new value.
              OtherLayoutItemChooser.includeStyleProject(styleProject, webProject);
              unitDialog.updateProperties();
              combo.setText(value);
            }
            // Stores whatever text is selected, including the empty first entry or "None".
            unitInfo.setLayoutPath(unitConfKey, value, "");
						List<LayoutParameterInfo> newLayoutParameters = unitInfo.getLayoutParameters(unitConfKey);
						// Clearing the layout blanks every parameter value and empties the
						// returned list, so the parameters icon falls back to the plain image.
						if(!newLayoutParameters.isEmpty() && Strings.isNullOrEmpty(value)){
							for(LayoutParameterInfo param: newLayoutParameters){
								param.setValue("");								
							}
							newLayoutParameters.clear();
							updateHyperlinkImage(unitInfo);
						}
            // Repaints the table row and re-checks whether the stored path is still listed.
            unitsViewer.refresh(unitInfo);
            updateStatus();
          }
        }
      }
    });
    
    // Keys without a layout type get a disabled blank placeholder, so paramsLink stays null and
    // every later use checks for that.
    Type layoutType = unitConfKey.getType();
    if (layoutType != null) {
      paramsLink = new ImageHyperlink(parent, SWT.NONE);
      paramsLink.setImage(StylesImages.get(StylesImages.Key.PARAMETER));
      paramsLink.setToolTipText("Layout Parameters");
      paramsLink.addHyperlinkListener(new HyperlinkAdapter() {
        @Override
        public void linkActivated(HyperlinkEvent e) {
          editLayoutParameters();
        }
      });
    } else {
      ImageHyperlink disabledLink = new ImageHyperlink(parent, SWT.NONE);
      disabledLink.setImage(MFImages.get(MFImages.Key.BLANK));
      disabledLink.setEnabled(false);
    }
    
		// Trailing blank cell that every item adds, whatever its key.
		ImageHyperlink disabledLink = new ImageHyperlink(parent, SWT.NONE);
		disabledLink.setImage(MFImages.get(MFImages.Key.BLANK));
		disabledLink.setEnabled(false);   
  }
  
  private IProject[] getReferencedProjects() {
    return MFPlugin.getDefault().getReferencedProjects(refElem.getRootElement());
  }

	/**
	 * Can only run after update with non-null info, because the link is enabled only in that case.
	 * It works on a copy, and a second copy is kept for comparison. The dialog edits the copy's
	 * parameter list in place.
	 */
	private void editLayoutParameters() {
		ElementLayoutInfo layoutInfo = unitInfo.getLayoutInfo(unitConfKey);
    
    // Must be set before the helpers below, which branch on it.
    type = layoutInfo.getLayoutType();
    ElementLayoutInfo newLayoutInfo = new ElementLayoutInfo(layoutInfo);
    AbstractLayoutModelExplorer<?> layoutUtils = new WRContext(refElem.getRootElement()).getExplorer().layoutModel();
		ElementLayoutInfo oldLayoutInfo = new ElementLayoutInfo(layoutInfo);
    IMFElement searchElem = refElem.getParentElement();

    Map<String, String> layoutParameters = Maps.newHashMap();
    // When the parent is the web project, inherited values are the style's defaults. Otherwise
    // ancestors are searched only when this layout has no path.
    if (searchElem instanceof IWebProject) {
      layoutParameters = getWebProjectLayoutParameters(layoutUtils);
    } else {
			if(StringUtils.isBlank(layoutInfo.getLayoutPath())){
      layoutParameters = getLayoutParameters(layoutUtils, searchElem);
      }
    }

    // With no layout path the dialog starts with an empty parameter list.
    if(Strings.isNullOrEmpty(newLayoutInfo.getLayoutPath())){
			newLayoutInfo.getLayoutParameters().clear();
		}
    boolean inheritParameters = ElementLayoutPropertyItem.computeInheritParametersValue(searchElem);

    LayoutParametersDialog dialog = new LayoutParametersDialog(Workbenches.getActiveShell(), newLayoutInfo.getLayoutParameters(), layoutParameters, getReferencedProjects(),
        inheritParameters, natureIdFilter);
		// The info is stored and the properties refreshed only when OK was pressed and something
		// changed; the icon is refreshed either way.
		if (dialog.open() == Window.OK && !oldLayoutInfo.equals(newLayoutInfo)) {
      unitInfo.setLayoutInfo(unitConfKey, newLayoutInfo);
			unitDialog.updateProperties();
		}
		updateHyperlinkImage(unitInfo);		
	}
	
	/**
	 * Walks up the ancestors until it finds one whose layout path equals this item's path and
	 * whose style equals the effective style, and returns that ancestor's parameters. For example,
	 * with element, section and web project, a section using the same path and style yields the
	 * section's parameters. Otherwise the walk reaches the web project, which returns the
	 * style-level defaults.
	 */
	private Map<String, String> getLayoutParameters(AbstractLayoutModelExplorer<?> layoutUtils, IMFElement parentElement) {
		Map<String, String> layoutParameters = Maps.newHashMap();
		if (parentElement instanceof IWebProject) {
			return getWebProjectLayoutParameters(layoutUtils);
    }
		
		String style = unitInfo.getLayoutPath(Key.STYLE);
		// An empty stored style falls back to the style the layout model resolves for the element
		// itself.
		if (style.equals("")) {
			style = layoutUtils.getStyle(((MFElement) refElem).getDOMElement());
		}
		
		String parentStyle = layoutUtils.getStyle(((MFElement) parentElement).getDOMElement());
		LayoutInfo parentInfo = getLayoutInfo(layoutUtils, parentElement);
		if (parentInfo != null && unitInfo.getLayoutPath(unitConfKey).equals(parentInfo.getPath()) && style.equals(parentStyle)) {
			LayoutInfo info = getLayoutInfo(layoutUtils, parentElement);
			// If no layout is found, the empty map created above is returned.
			if (info != null) {
				layoutParameters = info.getParameters();
			}
			return layoutParameters;
		} else {
			return getLayoutParameters(layoutUtils, parentElement.getParentElement());
		}
	}

	/**
	 * Chooses the finder query by the type field: COMPONENT gives the component layout, ATTRIBUTE,
	 * FIELD and EVENT give the part layout keyed by type.type, and any other type gives the frame
	 * layout.
	 */
	private LayoutInfo getLayoutInfo(AbstractLayoutModelExplorer<?> layoutUtils, IMFElement parentElement) {
		LayoutInfo info = null;
		LayoutFinder finder = layoutUtils.finder();
		Element elem = ((MFElement) parentElement).getDOMElement();
		if (type.equals(IElementLayout.Type.COMPONENT)) {
			info = finder.findComponentLayout(elem, unitTypeName);
		} else if (type.equals(IElementLayout.Type.ATTRIBUTE) || type.equals(IElementLayout.Type.FIELD) || type.equals(IElementLayout.Type.EVENT)) {
			info = finder.findComponentPartLayout(elem, unitTypeName, type.type);
		} else {
			info = finder.findComponentFrameLayout(elem, unitTypeName);
		}
		return info;
  }

	/**
	 * Default parameters declared by the effective style for this component type. COMPONENT asks
	 * for component layout parameters and any other type asks for part layout parameters.
	 */
	private Map<String, String> getWebProjectLayoutParameters(AbstractLayoutModelExplorer<?> layoutUtils) {
		Map<String, String> layoutParameters = Maps.newHashMap();
		String style = unitInfo.getLayoutPath(Key.STYLE);
		if (style.equals("")) {
			style = layoutUtils.getStyle(((MFElement) refElem).getDOMElement());
		}

		if (type.equals(IElementLayout.Type.COMPONENT)) {
			layoutParameters = layoutUtils.styles().getComponentLayoutParameters(style, type.type, unitInfo.getUnitType());
    } else {
			layoutParameters = layoutUtils.styles().getComponentPartLayoutParameters(style, type.type, unitInfo.getUnitType());
    }
		
		return layoutParameters;
  }

	/**
	 * FRAME_LAYOUT is the only key whose list offers a "None" entry.
	 */
	public void update(ComponentConfigurationInfo unitInfo){
    List<String> values = getValues(unitInfo,unitConfKey, getReferencedProjects());
		if( Key.FRAME_LAYOUT==unitConfKey){
			update(values,unitInfo,true);
		}else{
			update(values,unitInfo,false);
		}
}

    /**
     * Maps each supported key to the layout names available from the referenced projects, filtered
     * by the info's style nature. Any other key throws.
     */
    public static List<String> getValues(ComponentConfigurationInfo info, Key key, IProject[] referencedProjects) {
		String styleNatureId = info.getStyleNatureId();
		IStyleModel styleModel = StylesPlugin.getStyleModel();
		if (Key.STYLE == key) {
			return styleModel.getStyleProjectNames(styleNatureId, referencedProjects);
		} else if (Key.COMPONENT_LAYOUT == key) {
      return styleModel.getComponentLayoutNames(info.getUnitType(), styleNatureId, referencedProjects);
		} else if (Key.FRAME_LAYOUT == key) {
      return styleModel.getElementLayoutNames(IElementLayout.Type.FRAME, styleNatureId, referencedProjects);
		} else if (Key.EVENT_LAYOUT == key) {
      return styleModel.getElementLayoutNames(IElementLayout.Type.EVENT, styleNatureId, referencedProjects);
		}else if (Key.ATTRIBUTE_LAYOUT == key) {
      return styleModel.getElementLayoutNames(IElementLayout.Type.ATTRIBUTE, styleNatureId, referencedProjects);
		}else if (Key.FIELD_LAYOUT == key) {
      return styleModel.getElementLayoutNames(IElementLayout.Type.FIELD, styleNatureId, referencedProjects);
		}else {
      throw new RuntimeException("Unexpected key " + key);
    }
  }

  /**
   * Null values and info disable the row; the combo keeps its previous items but is disabled.
   */
  public void disableLayoutItem(){
		update(null,null,false);
  }

	/**
	 * Enablement rule: the unit type must be an IComponentType, otherwise the row is disabled.
	 * ATTRIBUTE, FIELD and EVENT rows then follow the type's support flags, while other types stay
	 * enabled. For example, a component without layout fields greys out the FIELD_LAYOUT row.
	 */
	private void update(List<String> values,final ComponentConfigurationInfo unitInfo, boolean enableNone){
    this.unitInfo = unitInfo;
    unitTypeName = unitInfo != null ? unitInfo.getUnitType() : null;
    Type typeTemp =unitConfKey.getType();

		
    ComponentsProjectType componentsProjectType = unitInfo!=null?unitInfo.getComponentsProjectType():null;


    boolean enabled = true;
    ITopPluginType unitType = unitInfo != null && componentsProjectType != null ? UnitsPlugin.getUnitModel(componentsProjectType).getTopPluginType(unitTypeName, null)  : null;
		if(unitType instanceof IComponentType){
			if(typeTemp != null && typeTemp.equals(Type.ATTRIBUTE)){
				enabled = ((IComponentType)unitType).supportsLayoutAttributes();
			}else if(typeTemp != null && typeTemp.equals(Type.FIELD)){
				enabled = ((IComponentType)unitType).supportsLayoutFields();
			}else if(typeTemp != null && typeTemp.equals(Type.EVENT)){
				enabled = ((IComponentType)unitType).supportsLayoutEvents();
			}
		}else{
			enabled = false;
		}



    label.setEnabled(enabled);
    imageLabel.setEnabled(enabled);
    // The combo needs both support and a value list to be usable.
    combo.setEnabled(enabled && values != null);
    if (values != null) {
      // Sorts a copy so the caller's list is untouched. Values [b, a] for the frame key become "",
      // "None", a, b, then "Others..." when supported.
      List<String> values2 = Lists.newArrayList(values);
      Collections.sort(values2);
			values2.add(0,"");
			if(enableNone){
      values2.add(1,"None");
      }
      boolean supportOthers = OtherLayoutItemChooser.supportOthers((IWebProject) refElem.getRootElement(), typeTemp, null, unitTypeName);
      if (supportOthers){
      	values2.add("Others...");
			}
      combo.setItems(values2.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
      // Values are non-null only on the public update path, which also passes a non-null info. A
      // path missing from the items is still shown and is flagged by updateStatus.
      String currentValue = unitInfo.getLayoutPath(unitConfKey);
			combo.setText(currentValue);
    }
    if (paramsLink != null) {
      paramsLink.setEnabled(enabled && unitInfo != null);
			if(unitInfo != null){
				updateHyperlinkImage(unitInfo);
			}else{
				paramsLink.setImage(StylesImages.get(StylesImages.Key.PARAMETER));
			}
      // A disabled link shows a blank image, overriding the image just chosen, and is then
      // repainted.
      if(!paramsLink.isEnabled()) paramsLink.setImage(MFImages.get(MFImages.Key.BLANK));
			paramsLink.redraw();
			paramsLink.update();
    }
    
    updateStatus();
  }

	/**
	 * Shows the defined-parameter icon when at least one parameter has a non-empty value and is
	 * not removed, and the plain icon otherwise, including when there are no parameters.
	 */
	private void updateHyperlinkImage(ComponentConfigurationInfo unitInfo){
		boolean defined = false;
    List<LayoutParameterInfo> params = unitInfo.getLayoutParameters(unitConfKey);
    if(params!=null && !params.isEmpty()){
    for(LayoutParameterInfo param : params)
				if(!StringUtils.isEmpty(param.getValue()) && !param.isRemoved()){
        defined = true;
        break;
      }
    }
    if(defined){
      paramsLink.setImage(StylesImages.get(StylesImages.Key.DEFINED_PARAMETER));
    }else{
      paramsLink.setImage(StylesImages.get(StylesImages.Key.PARAMETER));
    }
  }
  
  /**
   * Update the status for this layout combo. 
   * If the layout is missing then the combo text colour is updated
   */
  private void updateStatus(){
    if( combo.isEnabled()){
      String[] values = combo.getItems();
      String currentValue = combo.getText();
      // Text absent from the items, such as a path whose layout is no longer offered, is shown in
      // the error colour with the marker. Keys without a type report "Style" in the tooltip.
      if(ArrayUtils.indexOf(values, currentValue)  == -1){
        combo.setTextForeground(JFaceColors.getErrorText(combo.getDisplay()));
        statusLabel.setVisible(true);
				if(unitConfKey.getType() == null){
					statusLabel.setToolTipText("Style layout not found");
				}else{
					statusLabel.setToolTipText(unitConfKey.getType().label + " layout not found");
				}
      }else{
        combo.setTextForeground(combo.getForeground());
        statusLabel.setVisible(false);
				statusLabel.setToolTipText(null);
      }
    }else{
      statusLabel.setVisible(false);
			statusLabel.setToolTipText(null);
    }
  }

}
