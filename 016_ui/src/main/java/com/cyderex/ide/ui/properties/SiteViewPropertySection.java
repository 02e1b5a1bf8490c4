/*
 * Builds and fills the property sheet rows for a site view and turns some edits into commands.
 * createControls creates eleven items in one grid composite, fills the visibility combo's fixed
 * choices and attaches a custom URL validator. refresh, which needs those fields, casts the
 * selection to ISiteView, loads every item and locks most editors in a project that is not
 * editable. getCommand stores the home flag on the parent element instead of the site view itself.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.ui.properties.items.BooleanInheritingPropertyItem;
import com.cyderex.ide.ui.properties.items.CustomURLValidator;
import com.cyderex.ide.ui.properties.items.HomeViewElementPropertyItem;
import com.cyderex.ide.ui.properties.items.LandmarksPropertyItem;
import com.cyderex.ide.ui.properties.items.RunningProfilesPropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class SiteViewPropertySection extends AbstractWebMLPropertySection {

  /**
   * The id item.
   */
  private IdPropertyItem idItem;

  /**
   * The name item.
   */
  private TextFieldPropertyItem nameItem;

  /**
   * The home view element item.
   */
  private HomeViewElementPropertyItem homeViewElementItem;

  /**
   * The home site view item.
   */
  private NewBooleanPropertyItem homeSiteViewItem;

  /**
   * The protected item.
   */
  private NewBooleanPropertyItem protectedItem;

  /**
   * The secure item.
   */
  private NewBooleanPropertyItem secureItem;

  /**
   * The localized item.
   */
  private NewBooleanPropertyItem localizedItem;

  /**
   * The landmarks item.
   */
  private LandmarksPropertyItem landmarksItem;

  /**
   * The visibility item.
   */
  private ComboPropertyItem visibilityItem;

  /**
   * The custom URL name item.
   */
  private CustomURLNamePropertyItem customURLNameItem;

  /**
   * The running profiles item.
   */
  private RunningProfilesPropertyItem runningProfilesItem;

  @Override
  public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
    super.createControls(parent, aTabbedPropertySheetPage);

    Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

    final int externalEditorsCount = 1;

    idItem = new IdPropertyItem(externalEditorsCount);
    idItem.createControls(gridComposite, this);

    nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
    nameItem.createControls(gridComposite, this);

    homeViewElementItem = new HomeViewElementPropertyItem(externalEditorsCount);
    homeViewElementItem.createControls(gridComposite, this);

    landmarksItem = new LandmarksPropertyItem(externalEditorsCount);
    landmarksItem.createControls(gridComposite, this);

    visibilityItem = new ComboPropertyItem("linkVisibilityPolicy", "Visibility Policy", externalEditorsCount);
    visibilityItem.createControls(gridComposite, this);
    
    // The two arrays are matched by index: "hide" pairs with "Hide Incoming Flows", and so on. The
    // leading empty value pairs with an empty label.
    String values[] = {"", "hide", "always", "inactive"};
    String label[] = {"", "Hide Incoming Flows", "Show Always Incoming Flows", "Disable Incoming Flows"};
    // The choices are loaded once here with empty current, inherited and default values. refresh
    // later supplies the real values through setText.
    visibilityItem.setItems(values, label, "", "", "");
    registerDefaultErrorIcons(visibilityItem, "Invalid visibility", "");

    // The home check is computed from the model rather than read from a stored attribute. An
    // ISiteView whose isHomeSiteView is true shows CHECKED.
    homeSiteViewItem = new NewBooleanPropertyItem("homeSiteView", "Home", externalEditorsCount) {
      @Override
      protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
        if (model instanceof ISiteView) {
          ISiteView siteView = (ISiteView) model;
          if (siteView.isHomeSiteView())
            return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
        }
        // Every other case, including a model that is not an ISiteView, shows UNCHECKED, so this
        // method never returns a third state.
        return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
      }
    };
    homeSiteViewItem.createControls(gridComposite, this);

    protectedItem = new NewBooleanPropertyItem(AbstractWebMLElementClipboardHandler.PROTECTED_PROPERTY, externalEditorsCount);
    protectedItem.createControls(gridComposite, this);

    secureItem = new NewBooleanPropertyItem(AbstractWebMLElementClipboardHandler.SECURE_PROPERTY, externalEditorsCount);
    secureItem.createControls(gridComposite, this);

    // The localized flag uses the inheriting boolean item, which fits this NewBooleanPropertyItem
    // field as its subtype.
    localizedItem = new BooleanInheritingPropertyItem("localized", "Localized", externalEditorsCount);
    localizedItem.createControls(gridComposite, this);

    customURLNameItem = new CustomURLNamePropertyItem(externalEditorsCount);
    customURLNameItem.createControls(gridComposite, this);
    // The validator is attached after the controls exist and applies to every later edit of the
    // custom URL name.
    customURLNameItem.setPropertyValidator(CustomURLValidator.getDefault());

    runningProfilesItem = new RunningProfilesPropertyItem(externalEditorsCount);
    runningProfilesItem.createControls(gridComposite, this);

  }

  /**
   * The model must be an ISiteView, or the cast throws ClassCastException. The other items take
   * the same element, once as siteView and once as model.
   */
  protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
    ISiteView siteView = (ISiteView) model;
    idItem.refresh(models, siteView, commonParent, null);
    // The name is written straight from the @name attribute instead of through the item's refresh.
    nameItem.setText(siteView.valueOf("@name"));
    homeViewElementItem.refresh(models, siteView, commonParent, null);
    landmarksItem.refresh(models, siteView, commonParent, null);
    String inheritedValue = WebModelHelper.getLinkVisibilityPolicy(model);
    // The combo gets the element's own policy, the inherited policy and an empty third value. If
    // WebModelHelper returns null or an empty string, the inherited policy shown is "hide". For
    // example, a site view with no linkVisibilityPolicy and nothing inherited shows its current
    // value as empty and its inherited value as "hide".
    visibilityItem.setText(model.valueOf("@linkVisibilityPolicy"), StringUtils.defaultIfEmpty(inheritedValue, "hide"), "");
    homeSiteViewItem.refresh(models, siteView, commonParent, null);
    protectedItem.refresh(models, model, commonParent, null);
    secureItem.refresh(models, model, commonParent, null);
    localizedItem.refresh(models, model, commonParent, null);
    customURLNameItem.refresh(models, model, commonParent, null);
    runningProfilesItem.refresh(models, model, commonParent, null);
    // In a read-only project every item except id and running profiles is locked after being
    // loaded. The name and custom URL name use setReadOnly, the others setEditable.
    if (!isEditableProject) {
      nameItem.setReadOnly(true);
      homeViewElementItem.setEditable(false);
      landmarksItem.setEditable(false);
      visibilityItem.setEditable(false);
      homeSiteViewItem.setEditable(false);
      protectedItem.setEditable(false);
      secureItem.setEditable(false);
      localizedItem.setEditable(false);
      customURLNameItem.setReadOnly(true);
    }
  }

  /**
   * No command is built for a null model or for several selected elements, so those edits produce
   * null.
   */
  @Override
  public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
    if (model == null || !isSingleModel)
      return null;
    if ("homeSiteView".equals(propertyId)) {
      // For the home flag the value must be a Boolean. True becomes this site view's id and false
      // becomes null, and the command then goes to the parent element. For example, checking a
      // site view with id sv2 sets the parent's homeSiteView to sv2. Every other property passes
      // through to the superclass unchanged.
      value = ((Boolean) value).booleanValue() ? model.valueOf("@id") : null;
      model = model.getParentElement();
    }
    return super.getCommand(propertyId, model, value);
  }

}
