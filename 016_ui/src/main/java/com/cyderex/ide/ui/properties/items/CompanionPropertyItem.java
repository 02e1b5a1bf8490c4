/*
 * Lets the user pick the target of a validation rule in a property sheet: an attribute reached
 * from a domain class when the rule's closest owner is a domain class or attribute, otherwise a
 * form sub-unit inside the rule's top-level panel. refresh builds a fresh tree content provider
 * for the selected rule, shows the stored value as read-only text, and checks that value against
 * the tree. The select link opens a tree dialog over that same provider and writes the chosen
 * element's value back through the property section; the clear link writes an empty value. The
 * validator and the dialog both rely on the provider built by the latest refresh.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.SimpleTreeTableViewer;
import com.cyderex.commons.mf.ui.dialogs.TreeCacheContentProvider;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IAlternativeContainer;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IPageContainer;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IScreenContainer;
import com.cyderex.ide.model.IScreenSetContainer;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IToolbarContainer;
import com.cyderex.ide.model.IVRuleLike;
import com.cyderex.ide.model.IVRulesContainer;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewComponentContainer;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ISubComponentType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class CompanionPropertyItem extends AbstractMFPropertyItem {

  /**
   * ATTRIBUTE trees store dotted paths through association roles; FIELD trees store plain element
   * ids.
   */
  private enum Mode {
    FIELD, ATTRIBUTE
  }

  /**
   * Computes the tree from the model on demand, wrapping each model element in an _Element so it
   * knows its parent and can build its stored value.
   */
  private static final class _TreeContentProvider
      extends
        TreeCacheContentProvider<_Element> {

    /**
     * Root of the tree; it is never matched itself, so only its descendants can be found or
     * selected.
     */
    private final _Element fRoot;
    final Mode fMode;
    private final ISelectionStatusValidator fValidator;
    private final ComponentsProjectType componentsProjectType;
    
    public _TreeContentProvider(IVRuleLike vRuleLike, ComponentsProjectType componentsProjectType) {
      this.componentsProjectType = componentsProjectType;
      // The rule's closest owner decides the mode, and with it the root, the value format and what
      // the validator accepts.
      IVRulesContainer vRulesContainer = vRuleLike.getClosestVRuleOwner();
      if (vRulesContainer instanceof IDomainClass
          || vRulesContainer instanceof IAttribute) {
        fMode = Mode.ATTRIBUTE;
        // When the owner is an attribute, the tree starts at its owning domain class, so the other
        // attributes of that class can also be picked.
        fRoot = new _Element(vRulesContainer instanceof IDomainClass
            ? (IDomainClass) vRulesContainer
            : ((IAttribute) vRulesContainer).getParentDomainClass(), true);
      } else {
        fMode = Mode.FIELD;
        fRoot = new _Element(
            WebModelHelper
                .getTopLevelGenericPanelLikeIncludingContentPage(vRuleLike),
            false);
      }
      // Shared by the dialog, which uses it to allow or block OK, and by propertyValidator, which
      // checks the stored value with it.
      fValidator = new ISelectionStatusValidator() {
        @Override
        public IStatus validate(Object[] selection) {
          // An empty or multiple selection counts as OK here; a single null entry still goes to
          // doValidate and fails.
          if (selection == null || selection.length != 1) {
            return VALIDATION_OK;
          }
          Object element = selection[0];
          if (doValidate(element)) {
            return VALIDATION_OK;
          } else {
            return VALIDATION_KO;
          }
        }

        private boolean doValidate(Object object) {
          if (!(object instanceof _Element)) {
            return false;
          }
          _Element element = (_Element) object;
          // Association roles are only for navigation in this mode; only attributes can be chosen.
          if (fMode == Mode.ATTRIBUTE) {
            return element.element instanceof IAttribute;
          } else if (fMode == Mode.FIELD) {
            // A sub-unit is accepted only if its type is known for the project and has validation
            // rules enabled; an unknown type is rejected.
            if (!(element.element instanceof ISubUnit)) {
              return false;
            }
            ISubUnit subUnit = (ISubUnit) element.element;
            ISubComponentType subUnitType = UnitHelper.getSubComponentType(subUnit, componentsProjectType);
            if (subUnitType == null
                || !subUnitType.isEnableValidationRules()) {
              return false;
            }
            return true;
          } else {
            throw new RuntimeException();
          }
        }
      };
    }

    @Override
    protected boolean clearCacheWhenInputChanged() {
      return false;
    }

    /**
     * Returns null when no element has this exact value, for example when the stored id no longer
     * exists in the tree.
     */
    public _Element findElement(String value) {
      return searchIn(fRoot, value);
    }

    /**
     * Depth-first search. In chain mode a branch is entered only when the value starts with its
     * path plus a dot: searching "r1.a5" skips attribute "a1" but enters role "r1" and matches
     * "r1.a5" below it. Because each level makes the path longer, this pruning also stops descent
     * through roles that lead back to an earlier class. In non-chain mode every branch is
     * searched, since values are bare ids.
     */
    private _Element searchIn(_Element element, String value) {
      for (Object child : getChildren(element)) {
        _Element e = (_Element) child;
        String ev = e.getValue();
        if (ev.equals(value)) {
          return e;
        }
        // in chain mode only descend into branches whose path prefixes the value
        if (!fRoot.fChainMode || Strings.isNullOrEmpty(ev)
            || value.startsWith(ev + '.')) {
          _Element found = searchIn(e, value);
          if (found != null) {
            return found;
          }
        }
      }
      return null;
    }

    @Override
    public Collection<_Element> computeChildren(_Element parentElement) {
      // Each child gets a parent link so getValue can build its path. The set merges children
      // whose values are equal and loses model order; the dialog sorts with VIEWER_COMPARATOR.
      Collection<? extends IMFElement> list = getMFChildren(
          parentElement.element, componentsProjectType);
      if (list == null || list.isEmpty()) {
        return Collections.emptySet();
      }
      Collection<_Element> children = Sets.newHashSet();
      for (IMFElement mfElement : list) {
        children.add(new _Element(mfElement, parentElement));
      }
      return Collections.unmodifiableCollection(children);
    }

    /**
     * Returns null for element types not handled here, and such elements act as leaves.
     */
    private static Collection<? extends IMFElement> getMFChildren(
        IMFElement parentElement, ComponentsProjectType componentsProjectType) {
      // A role has no children of its own and shows those of its target class, which is how
      // attribute paths continue across associations.
      if (parentElement instanceof IAssociationRole) {
        return getMFChildren(
            ((IAssociationRole) parentElement).getTargetDomainClass(), componentsProjectType);
      }
      if (parentElement instanceof IAlternative) {
        Collection<? extends IMFElement> list = ((IAlternative) parentElement)
            .getPageList();
        return removeUselessChildren(list, componentsProjectType);
      }
      // Gathers every kind of child the panel holds, then drops branches that contain nothing
      // selectable.
      if (parentElement instanceof IGenericPanelLike) {
        Collection<IMFElement> list = Lists.newArrayList();
        if (parentElement instanceof IViewComponentContainer) {
          list.addAll(((IViewComponentContainer) parentElement)
              .getPluginComponentList());
        }
        if (parentElement instanceof IAlternativeContainer) {
          list.addAll(
              ((IAlternativeContainer) parentElement).getAlternativeList());
        }
        if (parentElement instanceof IPageContainer) {
          list.addAll(((IPageContainer) parentElement).getPageList());
        }
        if (parentElement instanceof IScreenSetContainer) {
          list.addAll(((IScreenSetContainer) parentElement).getScreenSetList());
        }
        if (parentElement instanceof IScreenContainer) {
          list.addAll(((IScreenContainer) parentElement).getScreenList());
        }
        if (parentElement instanceof IToolbarContainer) {
          list.addAll(((IToolbarContainer) parentElement).getToolbarList());
        }
        return removeUselessChildren(list, componentsProjectType);
      }
      // Only form-based component types contribute sub-units, and only sub-units whose type
      // enables validation rules. An empty result makes the caller's pruning drop the component.
      if (parentElement instanceof IViewComponent) {
        Collection<IMFElement> list = Lists.newArrayList();
        IViewComponent viewComponent = (IViewComponent) parentElement;
        ITopPluginType unitType = UnitHelper.getTopPluginType(viewComponent, componentsProjectType);
        if (unitType instanceof IComponentType
            && ((IComponentType) unitType).isFormBased()) {
          for (ISubUnit subUnit : viewComponent.getSubUnitList()) {
            ISubComponentType subUnitType = UnitHelper.getSubComponentType(subUnit, componentsProjectType);
              if (subUnitType != null
                  && subUnitType.isEnableValidationRules()) {
                list.add(subUnit);
              }
          }
        }
        return list;
      }
      // Offers the class's attributes plus outgoing roles of the class and each ancestor class.
      if (parentElement instanceof IDomainClass) {
        Collection<IMFElement> list = Lists.newArrayList();
        IDomainClass dClass = (IDomainClass) parentElement;
        list.addAll(dClass.getAllAttributeList());
        List<IDomainClass> dClasses = Lists.newArrayList(dClass);
        dClasses.addAll(dClass.getAncestorDomainClassList());
        for (IDomainClass adClass : dClasses) {
          for (IAssociationRole aRole : DomainClassHelper
              .getDirectOutgoingAssociationRoles(adClass)) {
            // Only roles whose @maxCard is exactly "1" are offered; any other value, or none,
            // leaves the role out.
            if ("1".equals(aRole.valueOf("@maxCard"))) {
              list.add(aRole);
            }
          }
        }
        return list;
      }
      return null;
    }

    /**
     * Removes from the given list, in place, any child whose own child list is null or empty. It
     * recurses through getMFChildren, so whole subtrees are checked before the tree is shown.
     */
    private static Collection<? extends IMFElement> removeUselessChildren(
        Collection<? extends IMFElement> list, ComponentsProjectType componentsProjectType) {
      Iterator<? extends IMFElement> i = list.iterator();
      while (i.hasNext()) {
        IMFElement child = i.next();
        Collection<? extends IMFElement> subList = getMFChildren(child, componentsProjectType);
        if (subList == null || subList.isEmpty()) {
          i.remove();
        }
      }
      return list;
    }

  }

  /**
   * Both statuses carry an empty message; propertyValidator replaces a blank message with its own
   * text.
   */
  static final IStatus VALIDATION_OK = new Status(IStatus.OK, "unknown",
      IStatus.OK, "", null);
  static final IStatus VALIDATION_KO = new Status(IStatus.ERROR, "unknown",
      IStatus.ERROR, "", null);
  private static final _LabelProvider LABEL_PROVIDER = new _LabelProvider();

  private final String fAttributeName;
  /**
   * Prompt for the selection dialog, rebuilt on each refresh.
   */
  private String fDescriptionDialog;
  /**
   * Null until createImageHyperlink is called with index 1, so every use checks it first.
   */
  private ImageHyperlink clearLink;
  private final IPropertyValidator propertyValidator;

  /**
   * Rebuilt on every refresh; while it is null, propertyValidator reports no error.
   */
  private _TreeContentProvider fTreeContentProvider;

  public CompanionPropertyItem(String attrName, String labelText,
      int externalEditorsCount) {
    super(labelText, externalEditorsCount);
    this.fAttributeName = attrName;
    // Reads the stored attribute from the model and ignores commonValue. An empty value is not an
    // error. Otherwise the value is looked up in the tree and the element found, or null, is
    // passed to the selection validator. A missing id "su7" therefore produces "Invalid <label
    // text> 'su7'".
    this.propertyValidator = new IPropertyValidator() {

      @Override
	  public String validate(List<IMFElement> models, IMFElement model, Object commonValue) {
        if (fTreeContentProvider == null) {
          return null;
        } else {
          String value = model.valueOf("@" + fAttributeName);
          if (Strings.isNullOrEmpty(value)) {
            return null;
          }
          IStatus status = fTreeContentProvider.fValidator
              .validate(new Object[]{fTreeContentProvider.findElement(value)});
          if (status != null && !status.isOK()) {
            return StringUtils.isBlank(status.getMessage())
                ? "Invalid " + getLabelText() + " '" + value + "'"
                : status.getMessage();
          }
          return null;
        }
      }
    };
  }

  @Override
  protected final Control createPropertyControl(Composite parent,
      final MFPropertySection propSection) {
    final Text text = propSection.getWidgetFactory().createText(parent, "");
    // When the text is empty and getTextWhenEmpty returns text, draws it in dark gray 3 pixels
    // from the left. Exceptions are logged so a failure does not escape the paint event.
    text.addPaintListener(new PaintListener() {

      @Override
      public void paintControl(PaintEvent e) {
        try {
          if (Strings.isNullOrEmpty(text.getText())) {
            String txt = getTextWhenEmpty(propSection);
            if (!Strings.isNullOrEmpty(txt)) {
              e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_DARK_GRAY));
              e.gc.drawText(txt, 3, 0, true);
            }
          }
        } catch (Exception exception) {
          Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
        }
      }

    });
    return text;
  }

  private String getTextWhenEmpty(MFPropertySection propSection) {
    return null;
  }

  /**
   * ctrl is the Text returned by createPropertyControl.
   */
  private boolean enableClearLink() {
    return !((Text) ctrl).getText().equals("");
  }

  private final void setText(String text) {
    ((Text) ctrl).setText(text);
  }

  /**
   * Clearing makes sense only when something is set, so the clear link also needs non-empty text.
   */
  @Override
  protected void setEnabledBtns(boolean btnEditable) {
    super.setEnabledBtns(btnEditable);
    if (clearLink != null) {
      clearLink.setEnabled(btnEditable && enableClearLink());
    }
  }

  /**
   * Always disables the text whatever is asked, so the value can change only through the select
   * and clear links.
   */
  @Override
  protected final void setEnabledCtrl(boolean ctrlEditable) {
    super.setEnabledCtrl(false);
  }

  /**
   * The model must be an IVRuleLike, and its project must have a supported components type;
   * otherwise checkNotNull throws.
   */
  @Override
  public final void refresh(List<IMFElement> models, IMFElement model,
      IMFElement commonParent, Object data) {
    IVRuleLike vRuleLike = (IVRuleLike) model;
    String value = vRuleLike.valueOf(new StringBuilder().append('@')
        .append(fAttributeName).toString());
    ComponentsProjectType componentsProjectType = Preconditions.checkNotNull(ComponentsProjectType.getSupportedType(
        MFPlugin.getDefault().getFile(model.getRootElement()).getProject()));
    // Rebuilt each time because the rule's owner, and with it the mode and the tree, can differ
    // between selections.
    fTreeContentProvider = new _TreeContentProvider(vRuleLike, componentsProjectType);
    String baseDescriptionDialog;
    if (fTreeContentProvider.fMode == Mode.ATTRIBUTE) {
      setText(WebMLElementLabelProvider
          .getIdRefsValueAsFullText(vRuleLike.getRootElement(), value));
      setLabel("Attribute");
      baseDescriptionDialog = "Select an Attribute";
    } else if (fTreeContentProvider.fMode == Mode.FIELD) {
      // Shows "component/sub-unit" for a resolved field. A non-empty id that does not resolve to a
      // sub-unit is shown wrapped as "?su7?".
      IMFElement field = vRuleLike.getElementById(value);
      if (field instanceof ISubUnit) {
        IPluginComponent<?> pluginComponent = ((ISubUnit) field)
            .getClosestPluginComponent();
        setText(WebMLElementLabelProvider.INSTANCE.getText(pluginComponent)
            + '/' + WebMLElementLabelProvider.INSTANCE.getText(field));
      } else if (!Strings.isNullOrEmpty(value)) {
        setText(new StringBuilder().append('?').append(value).append('?')
            .toString());
      } else {
        setText("");
      }
      setLabel("Field");
      baseDescriptionDialog = "Select a Field";
    } else {
      setText("");
      setLabel("");
      baseDescriptionDialog = "";
    }
    // For example "Select a Field for 'Name':" when the rule's label is Name.
    fDescriptionDialog = baseDescriptionDialog + " for '"
        + WebMLElementLabelProvider.INSTANCE.getText(vRuleLike) + "':";
    // Validation runs against the provider just built, so the error state always matches the
    // current tree.
    String error = propertyValidator.validate(models, vRuleLike, value);
    if (!StringUtils.isBlank(error)) {
      setErrorStatus(error);
      ctrl.setForeground(JFaceColors.getErrorText(ctrl.getDisplay()));
    } else {
      setErrorStatus(null);
      ctrl.setForeground(ctrl.getDisplay().getSystemColor(SWT.COLOR_BLACK));
    }
    // Reapplies enablement so the clear link follows the text just set.
    setEnabled(isEnabled());
  }

  @Override
  protected ImageHyperlink createImageHyperlink(Composite parent,
      final MFPropertySection propSection, int index) {
    // Index 0 is the select link, index 1 the clear link; any other index gets no link.
    if (index == 0) {
      ImageHyperlink editLink = createSelectHyperlink(parent, propSection);
      editLink.addHyperlinkListener(new HyperlinkAdapter() {

        @Override
        public void linkActivated(HyperlinkEvent e) {
          try {
            editLinkActivated(propSection);
          } catch (Exception exception) {
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
          }
        }

      });
      return editLink;
    }
    if (index == 1) {
      clearLink = createClearHyperlink(parent, propSection);
      clearLink.addHyperlinkListener(new HyperlinkAdapter() {

        @Override
        public void linkActivated(HyperlinkEvent e) {
          // Writes an empty value, which shows as empty text and is treated as valid.
          propSection.valueChanged(fAttributeName, "",
              new StringBuilder().append("Change ").append(getLabelText())
                  .toString());
        }

      });
      return clearLink;
    }
    return null;
  }

  /**
   * Unwraps _Element to its model element and delegates to the shared tree comparator; null
   * entries pass through as null.
   */
  private static final ViewerComparator VIEWER_COMPARATOR = new ViewerComparator() {

    @Override
    public int compare(Viewer viewer, Object o1, Object o2) {
      IMFElement e1 = o1 != null ? ((_Element) o1).element : null;
      IMFElement e2 = o2 != null ? ((_Element) o2).element : null;
      return WebMLTreeChildrenComparator.INSTANCE.asViewerComparator().compare(viewer, e1, e2);
    }

    @Override
    public int category(Object element) {
      _Element e = (_Element) element;
      if (e == null) {
        return 0;
      }
      return WebMLTreeChildrenComparator.INSTANCE.asViewerComparator().category(e.element);
    }
  };

  /**
   * Acts only when exactly one model is selected, as reported by getSingleModel returning
   * non-null, and uses the provider from the last refresh.
   */
  private void editLinkActivated(MFPropertySection propSection) {
    IMFElement model = propSection.getSingleModel();
    if (model == null) {
      return;
    }

    ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
        Workbenches.getActiveShell(), LABEL_PROVIDER, fTreeContentProvider) {
      @Override
      protected TreeViewer doCreateTreeViewer(Composite parent,
          int style) {
        TreeViewer treeViewer = super.doCreateTreeViewer(parent, style);
        // Expands two levels when the tree opens and adds expand and collapse actions to its
        // context menu.
        treeViewer.setAutoExpandLevel(2);
        MenuManager popupMenuManager = new MenuManager();
        popupMenuManager
            .add(SimpleTreeTableViewer.createExpandCollapseAction(treeViewer, true));
        popupMenuManager
            .add(SimpleTreeTableViewer.createExpandCollapseAction(treeViewer, false));
        treeViewer.getTree().setMenu(popupMenuManager.createContextMenu(treeViewer.getTree()));
        return treeViewer;
      }
    };
    dialog.setAllowMultiple(false);
    dialog
        .setTitle(new StringBuilder().append(getLabelText()).append(" Selection").toString());
    dialog.setComparator(VIEWER_COMPARATOR);
    dialog.setMessage(fDescriptionDialog);
    dialog.setInput(fTreeContentProvider.fRoot);
    dialog.setValidator(fTreeContentProvider.fValidator);
    dialog.setHelpAvailable(false);
    // Preselects the current value when it can still be found in the tree.
    _Element initSel = fTreeContentProvider.findElement(model.valueOf(
        new StringBuilder().append('@').append(fAttributeName).toString()));
    if (initSel != null) {
      dialog.setInitialSelection(initSel);
    }
    // Cancel, or closing the dialog any other way, leaves the value unchanged.
    if (dialog.open() != IDialogConstants.OK_ID) {
      return;
    }
    _Element result = (_Element) dialog.getFirstResult();
    if (result == null) {
      return;
    }

    // Stores a dotted path in attribute mode and a plain id in field mode, as produced by
    // getValue.
    propSection.valueChanged(fAttributeName, result.getValue(),
        new StringBuilder().append("Change ").append(getLabelText()).toString());
  }

  /**
   * Accepts raw model elements or _Element wrappers. A role is shown with a domain class image as
   * "Target (from role)".
   */
  private static final class _LabelProvider extends LabelProvider
      implements
        IBaseLabelProvider {

    @Override
    public Image getImage(Object element) {
      IMFElement mfElement = element instanceof IMFElement
          ? (IMFElement) element
          : ((_Element) element).element;
      if (mfElement instanceof IAssociationRole) {
        return WebMLElementLabelProvider.INSTANCE
            .getGenericImage(IDomainClass.class);
      }
      return WebMLElementLabelProvider.INSTANCE.getImage(mfElement);
    }

    @Override
    public String getText(Object element) {
      IMFElement mfElement = element instanceof IMFElement
          ? (IMFElement) element
          : ((_Element) element).element;
      if (mfElement instanceof IAssociationRole) {
        IAssociationRole aRole = (IAssociationRole) mfElement;
        return WebMLElementLabelProvider.INSTANCE
            .getText(aRole.getTargetDomainClass()) + " (from "
            + WebMLElementLabelProvider.INSTANCE.getText(aRole)
            + ")";
      }
      return WebMLElementLabelProvider.INSTANCE.getText(mfElement);
    }
  }

  /**
   * Wraps a model element with its parent link. Identity is the stored value, so two wrappers for
   * the same path are equal.
   */
  private static final class _Element {

    final IMFElement element;
    private final String elementId;
    private final _Element parent;
    private final boolean fChainMode;

    /**
     * Root constructor; its chain flag is inherited by every element created below it.
     */
    public _Element(IMFElement element, boolean chainMode) {
      this.element = Preconditions.checkNotNull(element);
      this.elementId = element.valueOf("@id");
      this.parent = null;
      fChainMode = chainMode;
    }

    public _Element(IMFElement element, _Element parent) {
      this.element = Preconditions.checkNotNull(element);
      this.elementId = element.valueOf("@id");
      this.parent = Preconditions.checkNotNull(parent);
      fChainMode = parent.fChainMode;
    }

    /**
     * Chain root gives "". A first-level child gives its bare id, "a1"; deeper levels join with
     * dots, so attribute a5 under role r1 gives "r1.a5". Without chain mode the value is always
     * the bare id.
     */
    private String getValue() {
      if (fChainMode && parent == null) {
        return "";
      }
      if (!fChainMode) {
        return elementId;
      }
      if (parent != null) {
        String parentValue = parent.getValue();
        if (Strings.isNullOrEmpty(parentValue)) {
          return elementId;
        }
        return new StringBuilder().append(parentValue).append('.')
            .append(elementId).toString();
      }
      return elementId;
    }

    /**
     * Hashes only the element's own id while equals compares full values.
     */
    @Override
    public int hashCode() {
      return elementId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof _Element)) {
        return false;
      }
      return ((_Element) obj).getValue().equals(getValue());
    }
  }

}
