/*
 * Decides which palette entries the definitions editor shows for each kind of graph input. A
 * static initializer builds fixed sets: ids of add-commands never offered, and the special input
 * types, one default type per public type plus one per action definition type. The shared tester
 * applies its checks in order: input types without a palette, common invalid ids, unit-project
 * compatibility, the tool's own validating factory, and port-definition entries by action type. It
 * then leaves the final word to the mobile, data-service or business-modeling UI, chosen from the
 * project's nature.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFDynamicPaletteHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.palette.DefaultSpecialInputElementType;
import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPart;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.commons.mf.ui.palette.MFPaletteToolbar;
import com.cyderex.commons.mf.ui.palette.VerticalPaletteEditPartFactory;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionDefinitionsBag;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IGenericModularizationElementContainer;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IModuleDefinitionsBag;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.ui.BusinessProjectUI;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.commands.AddActionDefinitionCommand;
import com.cyderex.ide.ui.commands.AddContentModuleDefinitionCommand;
import com.cyderex.ide.ui.commands.AddHybridModuleDefinitionCommand;
import com.cyderex.ide.ui.commands.AddModulePackageCommand;
import com.cyderex.ide.ui.mobile.DataServiceProjectUI;
import com.cyderex.ide.ui.mobile.MobileProjectUI;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IUnitProject;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.tools.CreationTool;

public final class DefinitionsEditorViewVerticalPaletteEditPartFactory extends VerticalPaletteEditPartFactory {
   public IMFPaletteEditPart.Tester getTester() {
      return TESTER;
   }

   /**
    * Container input types for which every palette entry is hidden; they still get a special input
    * type in the static block.
    */
   private static final Set<Class<? extends IGenericModularizationElementContainer>> PUBLIC_TYPES_WITHOUT_PALETTE = ImmutableSet.of(IModuleDefinitionsBag.class, IActionDefinitionsBag.class, IModuleView.class, IModulePackage.class);
   private static final Set<ISpecialInputElementType> SPECIAL_INPUT_ELEMENT_TYPES;
   private static final Set<String> COMMON_INVALID_IDS;
   private static final IMFPaletteEditPart.Tester TESTER;

   /**
    * Constrains only content, hybrid and action definitions; any other type, null included,
    * passes. For those, every unit project of every ComponentsProjectType is scanned, and an entry
    * id equal to MFPaletteToolbar's class name, a dot and the project's external name is rejected
    * when none of that project's component types fits. For example, with an action definition
    * input, a project whose component types are all non-operation hides its entry. Ids matching no
    * project pass.
    */
   private static boolean validateEntryId(String entryId, Class<? extends IMFElement> publicType) {
      if(publicType != IContentModuleDefinition.class && publicType != IHybridModuleDefinition.class && publicType != IActionDefinition.class) {
         return true;
      }

      ComponentsProjectType[] types;
      int length = (types = ComponentsProjectType.values()).length;

      for(int i = 0; i < length; ++i) {
         ComponentsProjectType type = types[i];

         for(IUnitProject unitProject : UnitsPlugin.getUnitModel(type).getUnitProjects(null)) {
            String name = MFPaletteToolbar.class.getName() + '.' + unitProject.getExternalName();
            if(name.equals(entryId)) {
               // the entry is rejected when none of the unit project's component types fits the public type
               boolean supported = false;

               for(IComponentType componentType : unitProject.getComponentTypes()) {
                  if(doValidate(componentType, publicType)) {
                     supported = true;
                     break;
                  }
               }

               if(!supported) {
                  return false;
               }
            }
         }
      }

      return true;
   }

   /**
    * Content and hybrid module definitions need a content component type, and action definitions
    * need an operation type; any other public type passes. A null component type makes
    * checkNotNull throw NullPointerException.
    */
   private static boolean doValidate(@Nonnull IComponentType componentType, Class<? extends IMFElement> publicType) {
      Preconditions.checkNotNull(componentType);
      if(publicType != IContentModuleDefinition.class && publicType != IHybridModuleDefinition.class) {
         if(publicType == IActionDefinition.class && !componentType.isOperation()) {
            return false;
         }
      } else if(!componentType.isContent()) {
         return false;
      }

      return true;
   }

   static {
      Set<String> invalidIds = null;
      invalidIds = Sets.newHashSet();
      // Ids of the add-definition and add-package commands, hidden for every input type.
      invalidIds.add(AddModulePackageCommand.class.getName());
      invalidIds.add(AddContentModuleDefinitionCommand.class.getName());
      invalidIds.add(AddActionDefinitionCommand.class.getName());
      invalidIds.add(AddHybridModuleDefinitionCommand.class.getName());
      COMMON_INVALID_IDS = Collections.unmodifiableSet(invalidIds);
      Set<Class<? extends IMFElement>> publicTypes = Sets.newHashSet();
      publicTypes.add(IContentModuleDefinition.class);
      publicTypes.add(IHybridModuleDefinition.class);
      publicTypes.add(IActionDefinition.class);
      // PUBLIC_TYPES_WITHOUT_PALETTE is initialized above this block in textual order, so it is
      // already filled when added here.
      publicTypes.addAll(PUBLIC_TYPES_WITHOUT_PALETTE);
      ImmutableSet.Builder<ISpecialInputElementType> builder = ImmutableSet.builder();

      for(Class<? extends IMFElement> publicType : publicTypes) {
         builder.add(new DefaultSpecialInputElementType((Class)publicType));
      }

      IActionDefinition.ActionDefinitionType[] types;
      int length = (types = IActionDefinition.ActionDefinitionType.values()).length;

      for(int i = 0; i < length; ++i) {
         IActionDefinition.ActionDefinitionType type = types[i];
         // Adds one special type per action definition type, so palettes can differ between kinds
         // of action definitions.
         builder.add(ActionDefinitionSpecialType.get(type));
      }

      SPECIAL_INPUT_ELEMENT_TYPES = builder.build();
      TESTER = new IMFPaletteEditPart.AbstractTester() {
         public boolean computeIsAvailable(PaletteEntry paletteEntry, ISpecialInputElementType inputElementType, MFGraphEditor graphEditor) {
            // With no input type the public type is null; the set lookup then fails and
            // validateEntryId lets the entry through, leaving later checks to decide.
            Class<? extends IMFElement> publicType = inputElementType != null?inputElementType.getPublicType():null;
            if(DefinitionsEditorViewVerticalPaletteEditPartFactory.PUBLIC_TYPES_WITHOUT_PALETTE.contains(publicType)) {
               return false;
            }

            String entryId = paletteEntry.getId();
            if(DefinitionsEditorViewVerticalPaletteEditPartFactory.COMMON_INVALID_IDS.contains(entryId)) {
               return false;
            }

            if(!DefinitionsEditorViewVerticalPaletteEditPartFactory.validateEntryId(entryId, publicType)) {
               return false;
            }

            // Only tool entries carry a creation factory, and its own validation runs only when an
            // input type is known.
            if(paletteEntry instanceof ToolEntry) {
               Object factory = ((ToolEntry)paletteEntry).getToolProperty(CreationTool.PROPERTY_CREATION_FACTORY);
               if(inputElementType != null && factory instanceof IMFDynamicPaletteHandler.IValidatingCreationFactory) {
                  if(!((IMFDynamicPaletteHandler.IValidatingCreationFactory)factory).validate(inputElementType)) {
                     return false;
                  }
               }
            }

            if(inputElementType instanceof ActionDefinitionSpecialType) {
               IActionDefinition.ActionDefinitionType type = ((ActionDefinitionSpecialType)inputElementType).type;
               // The "Port Definitions" entry is shown only for GENERIC action definitions and
               // "Port Definitions2" only for BPM_COMPLEX_GATEWAY; for example, a complex gateway
               // input hides the first and keeps the second.
               if(type != IActionDefinition.ActionDefinitionType.GENERIC && (new StringBuilder(String.valueOf(MFPaletteToolbar.class.getName()))).append(".Port Definitions").toString().equals(entryId)) {
                  return false;
               }

               if(type != IActionDefinition.ActionDefinitionType.BPM_COMPLEX_GATEWAY && (new StringBuilder(String.valueOf(MFPaletteToolbar.class.getName()))).append(".Port Definitions2").toString().equals(entryId)) {
                  return false;
               }
            }

            try {
               // The first matching nature decides, checked as mobile, data service, then business
               // modeling; a project with none of them shows the entry. Any exception, such as a
               // missing model file, is logged and hides the entry.
               IProject project = graphEditor.getMultiEditor().getModelFile().getProject();
               if(ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
                  return MobileProjectUI.isAvailablePaletteEntry(paletteEntry, inputElementType, graphEditor);
               } else if(ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) {
                  return DataServiceProjectUI.isAvailablePaletteEntry(paletteEntry, inputElementType, graphEditor);
               } else {
                  return !ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")?true:BusinessProjectUI.isAvailablePaletteEntry(paletteEntry, inputElementType, graphEditor);
               }
            } catch (Throwable exception) {
               Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
               return false;
            }
         }

         public Collection<ISpecialInputElementType> getSpecialInputElementTypes() {
            // Returns the fixed set built in the static block, the same instance on every call.
            return DefinitionsEditorViewVerticalPaletteEditPartFactory.SPECIAL_INPUT_ELEMENT_TYPES;
         }
      };
   }
}
