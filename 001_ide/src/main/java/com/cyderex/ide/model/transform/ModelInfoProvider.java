/*
 * Builds, once per instance, a map from element qualified name to the attributes whose values hold
 * id references. For each such attribute it also builds a splitter that cuts the value into
 * separate ids. The constructor first gathers raw entries into a map of multimaps. These come from
 * attributes flagged as idrefs by the webml clipboard handlers and, when a project type is given,
 * from properties of component types and their nested sub-plugins and service data providers, and
 * of validation rules and their sub-elements. Separator characters are merged per attribute into
 * one regex splitter, and the query methods only read the result.
 */
package com.cyderex.ide.model.transform;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.core.operations.IClipboardLayoutDirtyIdRefsAttributeDescriptor;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ModelInfoProvider implements IModelInfoProvider {
   /**
    * Marker stored in place of a property for attributes found through clipboard handlers;
    * addSeparatorChars compares against it by identity and gives it a single space as its
    * separator.
    */
   protected static final Object GENERIC_IDREF = new Object();
   /**
    * Immutable after construction; an element with no entry is treated as having no idref
    * attributes.
    */
   private final Map<String, Attributes> attributesByElement;
   /**
    * May be null, in which case only the attributes known to the clipboard handlers are collected.
    */
   private final ComponentsProjectType supportedComponentsProjectType;

   /**
    * fillInfosMap is called from here, so an override in a subclass runs before that subclass's
    * own fields are assigned.
    */
   protected ModelInfoProvider(ComponentsProjectType supportedComponentsProjectType) {
      this.supportedComponentsProjectType = supportedComponentsProjectType;
      this.attributesByElement = buildAttributesMap();
   }

   @Override
   public boolean isIdRefAttribute(String elementQualifiedName, String attributeQualifiedName) {
      Preconditions.checkNotNull(elementQualifiedName);
      Preconditions.checkNotNull(attributeQualifiedName);
      Attributes attrs = getAttributes(elementQualifiedName);
      // Only attributes that ended up with at least one separator character are keys, so an
      // attribute declared by a property with no separators answers false.
      return attrs.splitters.containsKey(attributeQualifiedName);
   }

   @Override
   public SplitMatcher getIdRefAttributeSplitter(String elementQualifiedName, String attributeQualifiedName) {
      Preconditions.checkNotNull(elementQualifiedName);
      Preconditions.checkNotNull(attributeQualifiedName);
      Attributes attrs = getAttributes(elementQualifiedName);
      SplitMatcher splitter = attrs.splitters.get(attributeQualifiedName);
      // Unknown elements resolve to Attributes.EMPTY, so an unknown element and an unknown
      // attribute both end up here.
      if (splitter == null) {
         throw new IllegalArgumentException(attributeQualifiedName + " is not an idref attribute of " + elementQualifiedName);
      }
      return splitter;
   }

   @Override
   public Set<String> getIdRefAttributeKeywords(String elementQualifiedName, String attributeQualifiedName) {
      // The arguments are not used; every attribute gets the same keyword set.
      return NavigationHelper.AGGREGATE_OP_SET;
   }

   private Attributes getAttributes(String elementQualifiedName) {
      assert elementQualifiedName != null;
      Attributes result = attributesByElement.get(elementQualifiedName);
      // Returning the shared empty instance lets callers read splitters without a null check.
      return (result != null) ? result : Attributes.EMPTY;
   }

   private Map<String, Attributes> buildAttributesMap() {
      Map<String, Multimap<String, Object>> infosMap = Maps.newHashMap();
      // No configurator is passed here, so FillerConfigurator tag sets are filled only when a
      // caller invokes fillInfosMap directly with one.
      fillInfosMap(infosMap, null);
      ImmutableMap.Builder<String, Attributes> builder = ImmutableMap.builder();

      // Every collected element gets an entry, even when all of its attributes are later dropped
      // for lack of separators.
      for (String elementName : infosMap.keySet()) {
         Multimap<String, Object> infos = infosMap.get(elementName);
         Attributes attributes = buildAttributes(infos);
         builder.put(elementName, attributes);
      }

      return builder.build();
   }

   protected void fillInfosMap(Map<String, Multimap<String, Object>> infosMap, FillerConfigurator fillerConfigurator) {
      // Standard attributes go in first. Later entries for the same element and attribute are
      // added beside them rather than replacing them, and buildAttributes merges their separators.
      addSpecialKnownStandardAttributes(infosMap);

      if (supportedComponentsProjectType != null) {
         // Only top plugin types that are IComponentType are walked, and each walk recurses into
         // the nested types.
         for (IUnitProject unitProject : UnitsPlugin.getUnitModel(supportedComponentsProjectType).getUnitProjects(null)) {
            for (ITopPluginType unitType : unitProject.getTopPluginTypes()) {
               if (unitType instanceof IComponentType) {
                  addSpecialAttributes(infosMap, (IComponentType) unitType, fillerConfigurator);
               }
            }
         }

         for (IValidationRule vRule : ComponentsCore.getDefault().getValidationRules(supportedComponentsProjectType)) {
            addSpecialAttributes(infosMap, vRule, fillerConfigurator);
         }
      }///endif
   }

   /**
    * Adds the idref attributes known by the standard clipboard handlers.
    */
   protected static void addSpecialKnownStandardAttributes(Map<String, Multimap<String, Object>> infosMap) {
      assert infosMap != null;
      MFFactory factory = MFRegistry.getModelFactory("webml");
      Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers = MFRegistry.getClipboardHandlers("webml");

      for (Map.Entry<Class<? extends IMFElement>, IMFClipboardHandler> entry : clipboardHandlers.entrySet()) {
         // putSpecialAttribute reads getAttributesToCopy from this class, so handlers of other
         // types are skipped.
         if (!(entry.getValue() instanceof AbstractMFClipboardHandler)) {
            continue;
         }///endif

         AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) entry.getValue();
         String elementName = factory.getQualifiedNameByPublicType(entry.getKey());

         // Element classes with no qualified name in the webml factory cannot be keyed and are
         // skipped.
         if (elementName == null) {
            continue;
         }///endif

         putSpecialAttribute(infosMap, elementName, clipboardHandler);
      }///endfor
   }

   private static void putSpecialAttribute(Map<String, Multimap<String, Object>> infosMap, String elementName, AbstractMFClipboardHandler clipboardHandler) {
      for (IClipboardAttributeDescriptor attrDescr : clipboardHandler.getAttributesToCopy()) {
         // Only idrefs descriptors count, and layout-dirty idrefs descriptors are left out. Each
         // kept attribute is recorded with GENERIC_IDREF, which later means space-separated ids.
         if (!attrDescr.isIdRefsType() || (attrDescr instanceof IClipboardLayoutDirtyIdRefsAttributeDescriptor)) {
            continue;
         }///endif

         String attributeName = attrDescr.getAttributeName();
         putSpecialAttribute(infosMap, elementName, attributeName, GENERIC_IDREF);
      }///endfor
   }

   /**
    * Collects the idref attributes of a component type, its properties, sub-plugins and service data providers.
    * Attributes without separator configuration are not treated as idrefs.
    */
   protected static void addSpecialAttributes(Map<String, Multimap<String, Object>> infosMap, IComponentType unitType, FillerConfigurator fillerConfigurator) {
      assert infosMap != null;
      assert unitType != null;
      String qualifiedName = unitType.getQualifiedName();

      // Tags are recorded before anything else, so the configurator sees every visited type,
      // including those with no idref attributes.
      if (fillerConfigurator != null) {
         if (unitType.isContent()) {
            fillerConfigurator.viewComponentTags.add(qualifiedName);
         }

         if (unitType.isOperation()) {
            fillerConfigurator.operationTags.add(qualifiedName);
         }
      }

      // A type flagged as both content and operation receives the attributes of both the view
      // component handler and the operation handler.
      if (unitType.isContent()) {
         AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) MFRegistry.getClipboardHandlers("webml").get(IViewComponent.class);
         putSpecialAttribute(infosMap, qualifiedName, clipboardHandler);
      }///endif

      if (unitType.isOperation()) {
         AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) MFRegistry.getClipboardHandlers("webml").get(IOperation.class);
         putSpecialAttribute(infosMap, qualifiedName, clipboardHandler);
      }///endif

      for (IPluginProperty property : unitType.getProperties()) {
         String elementName = property.get("elementName");

         // A property without its own element name applies to the type itself, keyed by getName
         // rather than by the qualified name used above.
         if (Strings.isNullOrEmpty(elementName)) {
            elementName = unitType.getName();
         }

         String attributeName = property.get("attributeName");
         // The property object itself is stored, so the separator characters of its property type
         // can be read later.
         putSpecialAttribute(infosMap, elementName, attributeName, property);
      }///endfor

      /** recursive around subPlugins */
      for (ISubPluginType subUnitType : unitType.getSubPluginTypes()) {
         addSpecialAttributes(infosMap, subUnitType, fillerConfigurator);
      }///endfor

      for (IServiceDataProviderType sdpType : unitType.getServiceDataProviderTypes()) {
         addSpecialAttributes(infosMap, sdpType, fillerConfigurator);
      }///endfor
   }

   private static void addSpecialAttributes(Map<String, Multimap<String, Object>> infosMap, ISubPluginType<?, ?, ?, ?> subUnitType, FillerConfigurator fillerConfigurator) {
      assert infosMap != null;
      assert subUnitType != null;
      String qualifiedName = subUnitType.getQualifiedName();

      if (fillerConfigurator != null) {
         // Every sub-plugin, at any nesting depth, is tagged as a sub-unit.
         fillerConfigurator.subUnitTags.add(qualifiedName);
      }

      AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) MFRegistry.getClipboardHandlers("webml").get(ISubUnit.class);
      putSpecialAttribute(infosMap, qualifiedName, clipboardHandler);

      for (IPluginProperty property : subUnitType.getProperties()) {
         String elementName = property.get("elementName");

         if (Strings.isNullOrEmpty(elementName)) {
            // Defaults to the sub-plugin's element name, the same key its handler attributes use.
            elementName = subUnitType.getElementName();
         }

         String attributeName = property.get("attributeName");
         putSpecialAttribute(infosMap, elementName, attributeName, property);
      }///endfor

      for (ISubPluginType subSubUnitType : subUnitType.getSubPluginTypes()) {
         addSpecialAttributes(infosMap, subSubUnitType, fillerConfigurator);
      }///endfor
   }

   private static void addSpecialAttributes(Map<String, Multimap<String, Object>> infosMap, IServiceDataProviderType<?, ?, ?> sdpType, FillerConfigurator fillerConfigurator) {
      assert infosMap != null;
      assert sdpType != null;
      AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) MFRegistry.getClipboardHandlers("webml").get(IServiceDataProvider.class);
      // All service data providers share the fixed key ServiceDataProvider, so attributes from
      // different provider types merge under one element. The elementName of these properties is
      // not read.
      putSpecialAttribute(infosMap, "ServiceDataProvider", clipboardHandler);

      for (IPluginProperty property : sdpType.getProperties()) {
         String attributeName = property.get("attributeName");
         putSpecialAttribute(infosMap, "ServiceDataProvider", attributeName, property);
      }// endfor

      // Nested types go through the sub-plugin overload, which also tags them.
      for (ISubPluginType subSubUnitType : sdpType.getSubPluginTypes()) {
         addSpecialAttributes(infosMap, subSubUnitType, fillerConfigurator);
      }// endfor
   }

   protected static void addSpecialAttributes(Map<String, Multimap<String, Object>> infosMap, IValidationRule vRule, FillerConfigurator fillerConfigurator) {
      assert infosMap != null;
      assert vRule != null;
      // The rule's name is its element key, both for the handler attributes and as the default for
      // its properties.
      String qualifiedName = vRule.getName();

      if (fillerConfigurator != null) {
         fillerConfigurator.validationRuleTags.add(qualifiedName);
      }

      AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) MFRegistry.getClipboardHandlers("webml").get(IVRule.class);
      putSpecialAttribute(infosMap, qualifiedName, clipboardHandler);

      for (IValidationProperty property : vRule.getPropertyList()) {
         // Validation properties are read with attribute-style paths such as @elementName, unlike
         // plugin properties.
         String elementName = property.valueOf("@elementName");

         if (Strings.isNullOrEmpty(elementName)) {
            elementName = vRule.getName();
         }

         String attributeName = property.valueOf("@attributeName");
         putSpecialAttribute(infosMap, elementName, attributeName, property);
      }///endfor

      for (ISubElement subElement : vRule.getSubElementList()) {
         addSpecialAttributes(infosMap, subElement, fillerConfigurator);
      }///endfor
   }

   private static void addSpecialAttributes(Map<String, Multimap<String, Object>> infosMap, ISubElement subElement, FillerConfigurator fillerConfigurator) {
      assert infosMap != null;
      assert subElement != null;
      // Sub-elements are keyed by element name at every nesting level.
      String qualifiedName = subElement.getElementName();

      if (fillerConfigurator != null) {
         fillerConfigurator.validationSubElementTags.add(qualifiedName);
      }

      AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) MFRegistry.getClipboardHandlers("webml").get(ISubVRule.class);
      putSpecialAttribute(infosMap, qualifiedName, clipboardHandler);

      for (IValidationProperty property : subElement.getPropertyList()) {
         String elementName = property.valueOf("@elementName");

         if (Strings.isNullOrEmpty(elementName)) {
            elementName = subElement.getElementName();
         }

         String attributeName = property.valueOf("@attributeName");
         putSpecialAttribute(infosMap, elementName, attributeName, property);
      }

      for (ISubElement subSubElement : subElement.getSubElementList()) {
         addSpecialAttributes(infosMap, subSubElement, fillerConfigurator);
      }
   }

   /**
    * Asserts run only with assertions enabled, so a null name reaches the map as a key when they
    * are off.
    */
   protected static void putSpecialAttribute(Map<String, Multimap<String, Object>> infosMap, String elementName, String attributeName, Object typeInfo) {
      assert infosMap != null;
      assert elementName != null;
      assert attributeName != null;
      assert typeInfo != null;
      Multimap<String, Object> elementMap = infosMap.get(elementName);

      if (elementMap == null) {
         // The per-element multimap is created on first use. ArrayListMultimap keeps duplicates,
         // so one attribute may carry several infos, for example GENERIC_IDREF plus a property.
         infosMap.put(elementName, elementMap = ArrayListMultimap.create());
      }///endif

      elementMap.put(attributeName, typeInfo);
   }

   private static Attributes buildAttributes(Multimap<String, Object> infos) {
      assert infos != null;

      // An element with no entries shares the EMPTY instance.
      if (infos.isEmpty()) {
         return Attributes.EMPTY;
      }///endif

      ImmutableMap.Builder<String, SplitMatcher> splitters = ImmutableMap.builder();

      for (Map.Entry<String, Collection<Object>> entry : infos.asMap().entrySet()) {
         String attributeName = entry.getKey();
         // Separators from every info of the attribute are unioned; the set drops repeats such as
         // a space contributed twice.
         Set<Character> separatorChars = Sets.newHashSet();

         for (Object info : entry.getValue()) {
            addSeparatorChars(separatorChars, info);
         }///endfor

         // An attribute with no separators gets no splitter and therefore is not treated as an
         // idref.
         if (!separatorChars.isEmpty()) {
            splitters.put(attributeName, createSplitter(separatorChars));
         }///endif
      }///endfor

      return new Attributes(splitters.build());
   }

   private static void addSeparatorChars(Set<Character> targetSet, Object info) {
      assert targetSet != null;
      assert info != null;

      // This is an identity check, so only the marker object matches. The marker is neither
      // property type, so the checks below add nothing for it.
      if (info == GENERIC_IDREF) {
         targetSet.add(' ');
      }

      if (info instanceof IPluginProperty) {
         // Each character of the property type's separator string becomes its own separator.
         for (Character c : ((IPluginProperty) info).getPropertyType().getSeparatorChars().toCharArray()) {
            targetSet.add(c);
         }

         return;
      }

      if (info instanceof IValidationProperty) {
         String separatorChars = VRuleHelper.getSeparatorChars((IValidationProperty) info);

         // A validation property with a null or empty separator string adds nothing.
         if (!Strings.isNullOrEmpty(separatorChars)) {
            for (Character c : separatorChars.toCharArray()) {
               targetSet.add(c);
            }
            return;
         }
      }
   }

   private static SplitMatcher createSplitter(Set<Character> separatorChars) {
      assert separatorChars != null;
      assert !separatorChars.isEmpty();
      StringBuilder s = new StringBuilder();

      // Each separator is quoted and followed by a bar. For {',', ';'} this gives \Q,\E|\Q;\E, in
      // either order, because the set is a HashSet.
      for (char c : separatorChars) {
         s.append(Pattern.quote(Character.toString(c)));
         s.append("|");
      }
      // Drops the trailing bar. The set must be non-empty, since an empty builder would give index
      // -1 and deleteCharAt would throw.
      s.deleteCharAt(s.length() - 1);
      return SplitMatcher.onPattern(s.toString()).trimResults().omitEmptyStrings();
   }

   /**
    * Holds, for one element, the splitter of each idref attribute, keyed by attribute qualified
    * name.
    */
   final static class Attributes {
      static final Attributes EMPTY = new Attributes(ImmutableMap.of());
      final Map<String, SplitMatcher> splitters;

      Attributes(Map<String, SplitMatcher> separatorPatterns) {
         this.splitters = ImmutableMap.copyOf(separatorPatterns);
      }
   }

   /**
    * Collects the qualified names of visited types by kind while fillInfosMap walks them; the
    * getters return read-only views that reflect later additions.
    */
   public static final class FillerConfigurator {
      private final Set<String> viewComponentTags = Sets.newHashSet();
      private final Set<String> operationTags = Sets.newHashSet();
      private final Set<String> subUnitTags = Sets.newHashSet();
      /**
       * Filled with validation rule names taken from getName.
       */
      private final Set<String> validationRuleTags = Sets.newHashSet();
      private final Set<String> validationSubElementTags = Sets.newHashSet();

      public Set<String> getViewComponentTags() {
         return Collections.unmodifiableSet(viewComponentTags);
      }

      public Set<String> getOperationTags() {
         return Collections.unmodifiableSet(operationTags);
      }

      public Set<String> getSubUnitTags() {
         return Collections.unmodifiableSet(subUnitTags);
      }

      public Set<String> getValidationRuleTags() {
         return Collections.unmodifiableSet(validationRuleTags);
      }

      public Set<String> getValidationSubElementTags() {
         return Collections.unmodifiableSet(validationSubElementTags);
      }
   }
}
