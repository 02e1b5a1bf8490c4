/*
 * Shows a one-row dialog table that lets the user choose which user service operation types are
 * enabled, and reports the choice back. buildContentRoot reads the model into a tree: a root item
 * with exactly one child whose set holds the operation types already in use. run wraps that tree
 * in a GenericPropertiesDialog driven by _Configurator. The configurator's columns display and
 * toggle the child's types. When the user presses OK, a Result exposes the child's final set.
 * getCurrentServicesAsLabel builds the same tree without a dialog, only to render the current
 * types as text.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.dialogs.AbstractGenericPropertiesDialogConfigurator;
import com.cyderex.commons.mf.ui.dialogs.DefaultGenericPropertiesDialogContent;
import com.cyderex.commons.mf.ui.dialogs.GenericPropertiesDialog;
import com.cyderex.commons.mf.ui.dialogs.IGenericPropertiesDialogConfigurator;
import com.cyderex.commons.mf.ui.dialogs.IGenericPropertiesDialogContent;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IUserServiceOperation;
import com.cyderex.ide.model.IUserServices;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

final class UserServicesConfigurator
{

  public static final String AUTH_ROLE_ID = "$Auth.User$";

  private UserServicesConfigurator()
  {
  
  }


  /**
   * Checkbox column for one operation type; its id and title come from the type's code and label.
   */
  private static final class OperationTypeColumnProperty extends
      _ColumnProperty
  {
    private final IUserServiceOperation.Type fType;


    public OperationTypeColumnProperty(IUserServiceOperation.Type type,
        int preferredWidth)
    {
      super(type.code, type.label, preferredWidth);
      fType = Preconditions.checkNotNull(type);
    }


    public IUserServiceOperation.Type getOperationType()
    {
      return fType;
    }


    public CellEditor createEditor(ColumnViewer viewer)
    {
      return new CheckboxCellEditor((Composite) viewer.getControl(),
          SWT.CENTER);
    }


    /**
     * Returns null so that the cell shows only the checkbox image from getImage.
     */
    @Override
    public String getText(ServiceConf item, boolean canModify)
    {
      return null;
    }


    /**
     * Picks one of four images: disabled check when checked but locked, blank when unchecked and
     * locked, otherwise the enabled checked or unchecked box.
     */
    @Override
    public Image getImage(ServiceConf item, boolean canModify)
    {
      final boolean checked = item.hasOperationType(getOperationType());
      if (!canModify)
      {
        if (checked)
        {
          return MFImages.CHECKBOX_TRUE.getDisabled();
        }
        else
        {
          return MFImages.BLANK.get();
        }
      }
      else if (checked)
      {
        return MFImages.CHECKBOX_TRUE.get();
      }
      else
      {
        return MFImages.CHECKBOX_FALSE.get();
      }
    }

  }

  /**
   * Read-only first column showing the user domain class of the services; createEditor returns
   * null and canModify always refuses it.
   */
  private final static class ServiceDomainClassColumnProperty extends
      _ColumnProperty
  {
    public ServiceDomainClassColumnProperty(int preferredWidth)
    {
      super(ServiceDomainClassColumnProperty.class.getName(),
          WebMLElementLabelProvider.getGenericText(IDomainClass.class),
          preferredWidth);
    }


    public CellEditor createEditor(ColumnViewer viewer)
    {
      return null;
    }


    @Override
    public String getText(ServiceConf item, boolean canModify)
    {
      return WebMLElementLabelProvider.INSTANCE.getText(item.getServicesDomainClass()); 
    }


    @Override
    public Image getImage(ServiceConf item, boolean canModify)
    {
      return WebMLElementLabelProvider.INSTANCE.getImage(item.getServicesDomainClass()); 
    }

  }

  /**
   * Result of an accepted dialog, holding the operation types chosen on the root's first child.
   */
  public static final class Result
  {
    private final Collection<IUserServiceOperation.Type> fTypes;

    private Result(ServiceConf root)
    {
      Preconditions.checkArgument(root.isRoot());
      // The collection is a read-only view of that child's set, not a copy, so it follows any
      // later change to the item.
      fTypes = Collections.unmodifiableCollection(((ServiceConf) root.getChildren()[0]).getChosenTypes());
    }
    
    public Collection<IUserServiceOperation.Type> getOperationTypes()
    {
      return fTypes;
    }
  }
  
  private static abstract class _ColumnProperty extends
      IGenericPropertiesDialogConfigurator.AbstractColumnProperty<ServiceConf>
  {
    public _ColumnProperty(String id, String title, int preferredWidth)
    {
      super(id, title, preferredWidth);
    }
  }

  static final class _Configurator
      extends
        AbstractGenericPropertiesDialogConfigurator<ServiceConf, _ColumnProperty>
  {

    /**
     * Caches the sort category per item id; entries are never recomputed until
     * clearCategoryByItemId empties the map.
     */
    final Map<String, Integer> categoryByItemId = Maps.newHashMap();


    public _Configurator()
    {
    }


    public void clearCategoryByItemId()
    {
      categoryByItemId.clear();
    }

    public ColumnViewer createViewer(Composite parent)
    {
      return new TableViewer(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL
          | SWT.FULL_SELECTION | SWT.MULTI);
    }

    /**
     * The domain class column is never editable, and the Login column is locked whenever the
     * project has service classes; in that case updateWoringContent in run forces Login on.
     */
    @Override
    public boolean canModify(ServiceConf item, _ColumnProperty property)
    {
      if (property instanceof ServiceDomainClassColumnProperty)
        return false;
      
      final OperationTypeColumnProperty operationTypeColumnProperty = 
          (OperationTypeColumnProperty) property;
      if( operationTypeColumnProperty.fType == IUserServiceOperation.Type.Login &&
            item.fHasServiceClasses
          ) {
        return false;
      }

      return true;
    }

    @Override
    public Object getValueToModify(ServiceConf item, _ColumnProperty property)
    {
      final OperationTypeColumnProperty operationTypeColumnProperty = (OperationTypeColumnProperty) property;
      return item.hasOperationType(operationTypeColumnProperty.getOperationType());
    }

    /**
     * Ignores the value passed in and flips the current state: a checked type is removed, an
     * unchecked one is added. The method always reports a change.
     */
    @Override
    public boolean modify(ServiceConf item, _ColumnProperty property,
        Object value)
    {
      final OperationTypeColumnProperty methodColumnProperty = (OperationTypeColumnProperty) property;
      final boolean checked = item.hasOperationType(methodColumnProperty.getOperationType());
      item.setOperationType(methodColumnProperty.getOperationType(), !checked);
      return true;
    }

    /**
     * Builds one domain class column of width 200, then one 70-wide checkbox column per Type, in
     * enum declaration order.
     */
    @Override
    protected _ColumnProperty[] computeColumnProperties()
    {
      final ImmutableList.Builder<_ColumnProperty> builder = 
          ImmutableList.builder();
      builder.add(new ServiceDomainClassColumnProperty(200));
      for (IUserServiceOperation.Type type : IUserServiceOperation.Type.values()) {
        builder.add(new OperationTypeColumnProperty(type, 70));
      }
      return builder.build().toArray(new _ColumnProperty[0]);
    }

    public ViewerComparator getComparator()
    {
      return new ViewerComparator()
      {
        @Override
        public int category(Object element)
        {
          final ServiceConf item = (ServiceConf) element;
          // items with chosen operations sort first; the category is cached per item id
          Integer c = categoryByItemId.get(item.getItemId());
          // Category order: 0 for chosen types with empty id, 1 for chosen types with an id, 2 for
          // none with empty id, 3 for none with an id. Because results are cached, toggling a type
          // does not move a row until the cache is cleared.
          if (c == null)
          {
            if (item.hasAnyMethod())
            {
              if (Strings.isNullOrEmpty(item.getItemId()))
              {
                c = 0;
              }
              else
              {
                c = 1;
              }
            }
            else
            {
              if (Strings.isNullOrEmpty(item.getItemId()))
              {
                c = 2;
              }
              else
              {
                c = 3;
              }
            }
            categoryByItemId.put(item.getItemId(), c);
          }
          return c;
        }
      };
    }
    
  }

  /**
   * Tree node of the dialog content. Only non-root nodes carry chosen types, and the type
   * accessors enforce this with checkState.
   */
  static final class ServiceConf extends IGenericPropertiesDialogContent.DefaultItem
  {
    private final IUserServices fUserServices;
    private final boolean fHasServiceClasses;

    private final Collection<IUserServiceOperation.Type> fChosenTypes = Sets
        .newHashSet();


    /**
     * Child constructor; addAll copies the given types into this node's own set, so null or empty
     * input leaves the set empty.
     */
    private ServiceConf(IGenericPropertiesDialogContent.IItem parent, 
        IUserServices userServices, boolean hasServiceClasses,
        String id, @Nullable Collection<IUserServiceOperation.Type> chosenTypes)
    {
      super(id, parent);
      fUserServices = userServices;
      Preconditions.checkNotNull(userServices.getRootElement());
      if (chosenTypes != null && !chosenTypes.isEmpty())
      {
        fChosenTypes.addAll(chosenTypes);
      }
      Preconditions.checkArgument(getParent() != null);
      this.fHasServiceClasses = hasServiceClasses;
    }

    /**
     * Walks Type values in enum order rather than set order, so the text is stable. For example, a
     * set holding two types gives their labels separated by one space; an empty set gives an empty
     * string.
     */
    private String getChosenTypesAsString() {
      List<String> tokens = Lists.newArrayList();
      
      for (IUserServiceOperation.Type type : IUserServiceOperation.Type.values()) {
        if (getChosenTypes().contains(type)) {
          tokens.add(type.label);
        }
      }
      
      return Joiner.on(' ').join(tokens);
    }
    
    /**
     * Root constructor with the fixed id "$ROOT$" and no parent; the root holds no chosen types.
     */
    public ServiceConf(IUserServices userServices, boolean hasServiceClasses)
    {
      super("$ROOT$", null);
      fUserServices = userServices;
      Preconditions.checkNotNull(userServices.getRootElement());
      Preconditions.checkState(isRoot());
      this.fHasServiceClasses = hasServiceClasses;
    }


    private IDomainClass getServicesDomainClass()
    {
      return fUserServices.getUserDomainClass();
    }
    
    
    /**
     * Refuses the root and items marked unmodifiable; adding a present type or removing an absent
     * one changes nothing.
     */
    private void setOperationType(IUserServiceOperation.Type type,
        boolean set)
    {
      Preconditions.checkState(!isRoot());
      Preconditions.checkState(!isUnmodifiable(),
          "Cannot change an unmodifiable item");
      if (set)
      {
        fChosenTypes.add(type);
      }
      else
      {
        fChosenTypes.remove(type);
      }
    }


    private boolean hasOperationType(IUserServiceOperation.Type type)
    {
      Preconditions.checkState(!isRoot());
      return fChosenTypes.contains(type);
    }


    final boolean hasAnyMethod()
    {
      return !fChosenTypes.isEmpty();
    }

    private final Collection<IUserServiceOperation.Type> getChosenTypes()
    {
      Preconditions.checkState(!isRoot());
      return Collections.unmodifiableCollection(fChosenTypes);
    }


    private ServiceConf addChild(String id,
        @Nullable Collection<IUserServiceOperation.Type> chosenTypes)
    {
      return (ServiceConf) addChild(new ServiceConf(this, fUserServices,
          fHasServiceClasses, id, chosenTypes));
    }


    /**
     * Two items match only when their chosen type sets are equal, compared by Set.equals.
     */
    protected boolean compareLocalInfo(IGenericPropertiesDialogContent.DefaultItem other)
    {
      final ServiceConf otherConf = (ServiceConf) other;
      if (!Objects.equal(fChosenTypes, otherConf.fChosenTypes))
      {
        return false;
      }
      return true;
    }


    /**
     * A null parent means the root is being cloned. Otherwise the clone must hang under a node of
     * the same services, and it receives its own copy of the chosen types.
     */
    protected IGenericPropertiesDialogContent.DefaultItem cloneLocalInfo(IGenericPropertiesDialogContent.IItem newParent)
    {
      Preconditions
          .checkArgument(newParent == null || newParent instanceof ServiceConf);
      if (newParent == null)
      {
        Preconditions.checkArgument(isRoot());
        return new ServiceConf(fUserServices, fHasServiceClasses);
      }
      else
      {
        Preconditions.checkState(!isRoot());
        Preconditions.checkState(((ServiceConf) newParent).fUserServices == fUserServices);
        return new ServiceConf(newParent, fUserServices, fHasServiceClasses,
            getItemId(), fChosenTypes);
      }
    }

  }

  /**
   * Builds a fresh tree from the model, so the label reflects the saved operations, not any
   * pending dialog edit.
   */
  public static String getCurrentServicesAsLabel(IUserServices userServices) {
    final ServiceConf root = buildContentRoot(userServices);
    final ServiceConf onlyChild = (ServiceConf) root.getChildren()[0];
    return onlyChild.getChosenTypesAsString();
  }
  
  /**
   * Returns null on Cancel, or when the dialog yields no result content.
   */
  public static Result run(IUserServices userServices)
  {
    Preconditions.checkNotNull(userServices);
    final ServiceConf root = Preconditions.checkNotNull(buildContentRoot(userServices));
    final _Configurator configurator = new _Configurator();
    final GenericPropertiesDialog<ServiceConf, _ColumnProperty> dialog = 
    new GenericPropertiesDialog<ServiceConf, _ColumnProperty>(Workbenches.getActiveShell(), 
      configurator, (IGenericPropertiesDialogContent) new DefaultGenericPropertiesDialogContent(root))
    {
      // Returning null suppresses the header panel.
      protected Composite createHeaderPanel(Composite parent)
      {
        return null;
      }
      @Override
      protected Point getInitialSize()
      {
        Point size = super.getInitialSize();
        // Keeps the computed width but fixes the height at 250 pixels.
        size.y = 250;
        return size;
      }
      protected void updateWoringContent(
          IGenericPropertiesDialogContent<ServiceConf> workingContent)
      {
        // Assumes the single child built by buildContentRoot.
        ServiceConf serviceConf = (ServiceConf) workingContent.getRoot().getChildren()[0]; 
        if (serviceConf.fHasServiceClasses)
        {
          serviceConf.setOperationType(IUserServiceOperation.Type.Login, true);
        }
      }
    };
    dialog.setTitle("Configure Services");
    MFEditorHelper.workaroundBug8205(dialog);
    if (dialog.open() == Window.OK)
    {
      final IGenericPropertiesDialogContent<ServiceConf> resultContent = dialog.getResultContent();
      if (resultContent == null) {
        return null;
      }
      return new Result(resultContent.getRoot());
    }
    else
    {
      return null;
    }
  }

  private static ServiceConf buildContentRoot(IUserServices userServices)
  {
    final IDataServices dataServices = userServices.getWebProject().getDomainModel().getDataServices();
    // True only when data services exist and list at least one service class.
    final boolean hasServiceClasses = dataServices != null && ! 
        dataServices.getServiceClassList().isEmpty();
    final ServiceConf root = new ServiceConf(userServices, hasServiceClasses);
    {
      final ImmutableSet.Builder<IUserServiceOperation.Type> builder = ImmutableSet.builder();
      // Operations without a type are skipped; the set builder collapses duplicates, so two
      // operations of the same type yield one entry.
      for (IUserServiceOperation o : userServices.getUserServiceOperationList())
      {
        final IUserServiceOperation.Type type = o.getType();
        if (type != null)
        {
          builder.add(type);
        }
      }
      root.addChild("$_USR_$", builder.build());
    }
    return root;
  }

}
