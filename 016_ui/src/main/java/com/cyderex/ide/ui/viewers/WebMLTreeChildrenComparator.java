/*
 * Orders the children of WebML model tree nodes. The singleton gives the base comparator a label
 * provider and a table that assigns each model interface a position number in the order it is put,
 * with a few types sharing one number. compareElements first tries type-specific rules for
 * sub-units, sub-events, layout component parts, service roles and service methods. Each rule
 * applies only when both elements have the same public type. A rule that finds no difference falls
 * through to the next check and finally to the base comparison.
 */
package com.cyderex.ide.ui.viewers;

import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.viewers.MFTreeChildrenComparator;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.DataServiceMethodType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.operations.AbstractEventClipboardHandler;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionDefinitionsBag;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IAttributesRestrictionCondition;
import com.cyderex.ide.model.IBPMResource;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.IBundleKey;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IComponentComputation;
import com.cyderex.ide.model.IComponentConfiguration;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IConditionalAttributeLayout;
import com.cyderex.ide.model.IConditionalAttributeVisibility;
import com.cyderex.ide.model.IConditionalCellVisibility;
import com.cyderex.ide.model.IConditionalComponentVisibility;
import com.cyderex.ide.model.IConditionalEventDisable;
import com.cyderex.ide.model.IConditionalEventLayout;
import com.cyderex.ide.model.IConditionalEventVisibility;
import com.cyderex.ide.model.IConditionalFieldDisable;
import com.cyderex.ide.model.IConditionalFieldLayout;
import com.cyderex.ide.model.IConditionalFieldVisibility;
import com.cyderex.ide.model.IConditionalGridVisibility;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IDBError;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IForeignKey;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IIndex;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IJumpBackEventParameter;
import com.cyderex.ide.model.ILandingEventParameter;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutComponentPart;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutFragment;
import com.cyderex.ide.model.ILayoutModule;
import com.cyderex.ide.model.ILayoutParameter;
import com.cyderex.ide.model.ILayoutViewer;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.ILinkedResource;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleDefinitionsBag;
import com.cyderex.ide.model.IModuleMapping;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IOutputPort;
import com.cyderex.ide.model.IOutputPortDefinition;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterDeclaration;
import com.cyderex.ide.model.IParameterDeclarations;
import com.cyderex.ide.model.IPatternConfiguration;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IReferencedProject;
import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.IRoles;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.ISQLDefinition;
import com.cyderex.ide.model.ISchema;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.ISequence;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.ide.model.IServicePort;
import com.cyderex.ide.model.IServiceRole;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IStoredProcedure;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubEventElement;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.ISubProject;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.ISuccessPortDefinition;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.ITextValue;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.ITrigger;
import com.cyderex.ide.model.IUnitSubElement;
import com.cyderex.ide.model.IUserAssociationRoleRestrictionCondition;
import com.cyderex.ide.model.IUserServiceOperation;
import com.cyderex.ide.model.IUserServices;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRuleSubElement;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.model.IXsdResource;
import com.cyderex.ide.units.core.ISubComponentType;
import com.cyderex.ide.units.core.ISubEventType;

import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ILabelProvider;

public final class WebMLTreeChildrenComparator extends MFTreeChildrenComparator
{
   /**
    * The class is final and its constructor private, so this is the only instance and every caller
    * shares it.
    */
   public static final WebMLTreeChildrenComparator INSTANCE = new WebMLTreeChildrenComparator();

   private WebMLTreeChildrenComparator()
   {
      super("webml");
   }

   @Override
   protected ILabelProvider getLabelProvider()
   {
      // Uses the same singleton label provider as WebMLTreePresentation, so the tree's text and
      // this comparator's labels come from one source.
      return WebMLElementLabelProvider.INSTANCE;
   }

   @Override
   protected void fillIndicesMap(Map<Class<? extends IMFElement>, Integer> indices, int index, String modelId)
   {
      // ISubProject takes the starting index passed in, ahead of every other type in this table.
      indices.put(ISubProject.class, index++);
      indices.put(IDomainModel.class, index++);
      indices.put(IWebModel.class, index++);
      indices.put(IDatabase.class, index++);
      indices.put(IPackage.class, index++);
      indices.put(IDomainClass.class, index++);

      indices.put(IGeneralization.class, index++);
      indices.put(IAttribute.class, index++);
      indices.put(IJoinColumn.class, index++);
      indices.put(IAssociation.class, index++);
      indices.put(IAssociationRole1.class, index++);
      indices.put(IAssociationRole2.class, index++);
      indices.put(IParameterDeclarations.class, index++);
      indices.put(IParameterDeclaration.class, index++);

      indices.put(ISiteView.class, index++);
      indices.put(IWebView.class, index++);
      indices.put(IServiceView.class, index++);
      indices.put(IAppView.class, index++);
      indices.put(IModuleDefinitionsBag.class, index++);
      indices.put(IActionDefinitionsBag.class, index++);
      indices.put(IModuleView.class, index++);
      indices.put(IModulePackage.class, index++);

      indices.put(ILocale.class, index++);
      indices.put(IPatternConfiguration.class, index++);
      indices.put(IContextParameter.class, index++);
      indices.put(IArea.class, index++);
      indices.put(IMasterContainer.class, index++);
      indices.put(IAbstractPage.class, index++);
      indices.put(IServicePort.class, index++);
      indices.put(IJob.class, index++);
      // IContentModuleDefinition and IActionDefinition take index without advancing it, so they
      // share one rank with IHybridModuleDefinition. If all three are at n, IScreenSet gets n+1.
      indices.put(IContentModuleDefinition.class, index);
      indices.put(IActionDefinition.class, index);
      indices.put(IHybridModuleDefinition.class, index++);

      indices.put(IScreenSet.class, index++);
      indices.put(IScreen.class, index++);
      indices.put(IToolbar.class, index++);
      indices.put(IPage.class, index++);

      indices.put(IAlternative.class, index++);
      indices.put(IViewComponents.class, index++);
      indices.put(IViewComponent.class, index++);
      indices.put(IOperations.class, index++);
      indices.put(IOperation.class, index++);
      indices.put(ISubUnit.class, index++);
      indices.put(IUnitSubElement.class, index++);
      indices.put(IVRules.class, index++);
      indices.put(IVRule.class, index++);
      indices.put(ISubVRule.class, index++);
      indices.put(IVRuleSubElement.class, index++);
      indices.put(IEvents.class, index++);
      // Every public event type in the clipboard handler's list gets the same rank, so this table
      // does not separate events by their concrete type.
      for (Class<? extends IEvent<?>> publicType : AbstractEventClipboardHandler.ALL_EVENT_PUBPLIC_TYPES)
      {
         indices.put(publicType, index);
      }
      // Advances past the shared event rank exactly once, whatever the list's size, so ISubEvent
      // always lands one above that rank.
      index++;
      indices.put(ISubEvent.class, index++);
      indices.put(ISubEventElement.class, index++);
      indices.put(IAction.class, index++);
      indices.put(IModule.class, index++);
      indices.put(IInputPortDefinition.class, index++);
      indices.put(IOutputPortDefinition.class, index++);
      indices.put(ISuccessPortDefinition.class, index++);
      indices.put(IErrorPortDefinition.class, index++);
      indices.put(IPortDefinitionParameter.class, index++);
      indices.put(IInputPort.class, index++);
      indices.put(IOutputPort.class, index++);
      indices.put(INavigationFlow.class, index++);
      indices.put(ISuccessFlow.class, index++);
      indices.put(IErrorFlow.class, index++);
      indices.put(IDataFlow.class, index++);

      indices.put(IGrid.class, index++);
      indices.put(IRow.class, index++);
      indices.put(ICell.class, index++);
      indices.put(ICustomLocation.class, index++);
      indices.put(IParameterBinding.class, index++);
      indices.put(IComponentConfiguration.class, index++);

      indices.put(ILayoutModule.class, index++);
      indices.put(ILayoutComponent.class, index++);
      indices.put(ILayoutAttribute.class, index++);
      indices.put(ILayoutField.class, index++);
      indices.put(ILayoutEvent.class, index++);
      indices.put(ILayoutFragment.class, index++);

      indices.put(ISubPage.class, index++);
      indices.put(IConditionalAttributeLayout.class, index++);
      indices.put(IConditionalFieldLayout.class, index++);
      indices.put(IConditionalEventLayout.class, index++);
      indices.put(IConditionalGridVisibility.class, index++);
      indices.put(IConditionalCellVisibility.class, index++);
      indices.put(IConditionalComponentVisibility.class, index++);
      indices.put(IConditionalAttributeVisibility.class, index++);
      indices.put(IConditionalFieldVisibility.class, index++);
      indices.put(IConditionalFieldDisable.class, index++);
      indices.put(IConditionalEventVisibility.class, index++);
      indices.put(IConditionalEventDisable.class, index++);
      indices.put(ILayoutParameter.class, index++);
      indices.put(IComponentComputation.class, index++);
      indices.put(ILinkedResource.class, index++);

      indices.put(ISchema.class, index++);
      indices.put(ITable.class, index++);
      indices.put(IColumn.class, index++);
      indices.put(ILinkSequence.class, index++);
      indices.put(ICustomLinkPropagations.class, index++);
      indices.put(ISubType.class, index++);

      indices.put(IServiceDataProviders.class, index++);
      indices.put(IDataServices.class, index++);
      indices.put(IServiceClass.class, index++);
      indices.put(IServiceRole.class, index++);
      indices.put(IServiceMethod.class, index++);
      indices.put(IUserServices.class, index++);
      indices.put(IUserServiceOperation.class, index++);
      indices.put(IRoles.class, index++);
      indices.put(IRole.class, index++);
      indices.put(ISMTPServer.class, index++);
      indices.put(IWebServiceProvider.class, index++);
      indices.put(IServiceDataProvider.class, index++);
      indices.put(IVariable.class, index++);
      indices.put(IConditionExpression.class, index++);
      indices.put(ITrigger.class, index++);
      indices.put(IBPMResource.class, index++);
      indices.put(IBPMResources.class, index++);
      indices.put(IRunningProfiles.class, index++);
      indices.put(IRunningProfile.class, index++);
      indices.put(IProperty.class, index++);
      indices.put(IBundleKey.class, index++);
      indices.put(IStoredProcedure.class, index++);
      indices.put(IDBMetaData.class, index++);
      indices.put(IIndex.class, index++);
      indices.put(ISequence.class, index++);
      indices.put(IDBError.class, index++);
      indices.put(ITextValue.class, index++);
      indices.put(IForeignKey.class, index++);
      indices.put(ISQLDefinition.class, index++);
      indices.put(IXsdProvider.class, index++);
      indices.put(IXsdResource.class, index++);
      indices.put(IModuleMapping.class, index++);
      indices.put(IReferencedProject.class, index++);
      indices.put(ICookieStorageProvider.class, index++);
      indices.put(ILandingEventParameter.class, index++);
      indices.put(IJumpBackEventParameter.class, index++);
      indices.put(IDataServiceRestriction.class, index++);
      indices.put(IAttributesRestrictionCondition.class, index++);
      indices.put(IUserAssociationRoleRestrictionCondition.class, index++);
      indices.put(ILayoutViewer.class, index++);
      // IComment is put last, so it holds the highest number in the table.
      indices.put(IComment.class, index++);
   }

   @Override
   protected int compareElements(IMFElement elem1, IMFElement elem2)
   {
      Class<? extends IMFElement> type1 = elem1.getPublicType();
      Class<? extends IMFElement> type2 = elem2.getPublicType();

      // Sub-units are ranked by the tree display order of their sub-component type. This happens
      // only when both sub-units live in the same model file, because the type lookup depends on
      // that file's project.
      if (type1 == type2 && type1 == ISubUnit.class)
      {
         // Each element's root element is mapped to its model file. If either element has no file,
         // or the two are in different files, this rule is skipped.
         IFile modelFile1 = MFPlugin.getDefault().getFile(elem1.getRootElement());
         IFile modelFile2 = MFPlugin.getDefault().getFile(elem2.getRootElement());
         if (modelFile1 != null && modelFile1.equals(modelFile2))
         {
            IProject project = modelFile1.getProject();
            // The components project type is resolved once and used for both lookups, which is why
            // both elements must come from one project file.
            ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
            ISubComponentType subType1 = UnitHelper.getSubComponentType((ISubUnit) elem1, componentsProjectType);
            ISubComponentType subType2 = UnitHelper.getSubComponentType((ISubUnit) elem2, componentsProjectType);

            // Identical sub-component types, or different types with equal display orders, are
            // left to the later checks. For example, orders 5 and 2 return 3, placing elem1 after
            // elem2.
            if (subType1 != subType2)
            {
               int treeDisplayOrder1 = subType1.getTreeDisplayOrder();
               int treeDisplayOrder2 = subType2.getTreeDisplayOrder();
               if (treeDisplayOrder1 != treeDisplayOrder2)
               {
                  return treeDisplayOrder1 - treeDisplayOrder2;
               }
            }
         }
      }

      // This is the same rule as for sub-units, applied to sub-events through their sub-event
      // types and display orders.
      if (type1 == type2 && type1 == ISubEvent.class)
      {
         IFile modelFile1 = MFPlugin.getDefault().getFile(elem1.getRootElement());
         IFile modelFile2 = MFPlugin.getDefault().getFile(elem2.getRootElement());
         if (modelFile1 != null && modelFile1.equals(modelFile2))
         {
            IProject project = modelFile1.getProject();
            ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
            ISubEventType subType1 = UnitHelper.getSubEventType((ISubEvent) elem1, componentsProjectType);
            ISubEventType subType2 = UnitHelper.getSubEventType((ISubEvent) elem2, componentsProjectType);

            if (subType1 != subType2)
            {
               int treeDisplayOrder1 = subType1.getTreeDisplayOrder();
               int treeDisplayOrder2 = subType2.getTreeDisplayOrder();
               if (treeDisplayOrder1 != treeDisplayOrder2)
               {
                  return treeDisplayOrder1 - treeDisplayOrder2;
               }
            }
         }
      }

      // Parts of the same type under the same parent keep their position among the parent's XML
      // children. Parts with different parents go on to the later checks.
      if (type1 == type2 && elem1 instanceof ILayoutComponentPart)
      {
         IMFElement parent1 = elem1.getParentElement();
         IMFElement parent2 = elem2.getParentElement();
         if (parent1 == parent2)
         {
            // A value of -1 means the element has not been found among the parent's children yet.
            int i1 = -1;
            int i2 = -1;

            // The casts require both elements and the parent to be MFElement instances, so that
            // their backing dom4j elements can be read.
            Element e1 = ((MFElement) elem1).getDOMElement();
            Element e2 = ((MFElement) elem2).getDOMElement();
            Element p = ((MFElement) parent1).getDOMElement();

            // sibling parts keep their document order
            int i = 0;
            for (Element e : Elements.elements(p))
            {
               if (e == e1)
               {
                  i1 = i;
               }
               if (e == e2)
               {
                  i2 = i;
               }
               // The scan stops once both positions are known, so only the parent's children up to
               // the later of the two elements are visited.
               if (i1 != -1 && i2 != -1)
               {
                  break;
               }
               i++;
            }

            // For example, e1 at position 4 and e2 at position 1 give 3, so elem1 sorts after
            // elem2.
            return i1 - i2;
         }
      }
      // An element with a null or empty role id sorts before one that has a role id. Equal role
      // ids and two different non-empty ones fall through to the base comparison.
      if (type1 == type2 && type1 == IServiceRole.class)
      {
         String roleRef1 = ((IServiceRole) elem1).getRoleId();
         String roleRef2 = ((IServiceRole) elem2).getRoleId();

         if (!roleRef1.equals(roleRef2))
         {
            // This branch is tested first, so whenever roleRef1 is null or empty and the ids
            // differ, elem1 comes first.
            if (Strings.isNullOrEmpty(roleRef1))
            {
               return -1;
            }
            else if (Strings.isNullOrEmpty(roleRef2))
            {
               return 1;
            }
         }
      }

      if (type1 == type2 && type1 == IServiceMethod.class)
      {
         // The method value is cast through Object to the DataServiceMethodType enum, so service
         // methods are ordered by that enum's declaration order.
         DataServiceMethodType m1 = (DataServiceMethodType) (Object) ((IServiceMethod) elem1).getMethod();
         DataServiceMethodType m2 = (DataServiceMethodType) (Object) ((IServiceMethod) elem2).getMethod();

         // Methods with no type sort after typed ones. A null against a typed method returns 1,
         // the reverse returns -1, and two nulls tie at 0 without reaching the base comparison.
         if (m1 == null && m2 == null)
         {
            return 0;
         }
         if (m1 == null)
         {
            return 1;
         }
         if (m2 == null)
         {
            return -1;
         }

         // For example, ordinals 0 and 2 give -2, so the earlier-declared method type comes first.
         // Equal types return 0 here and are never passed to the base comparison.
         return m1.ordinal() - m2.ordinal();
      }
      // Types without a rule of their own, and pairs that the rules above could not tell apart,
      // are ordered by the base comparison.
      return super.compareElements(elem1, elem2);
   }
}
