/*
 * Builds, once at class load, the fixed set of every problem type the web validator can report.
 * The set draws on the shared IFML problem enums and the web-specific ones, and comes with a
 * lookup from each type's key to the type. Both collections are immutable and shared by all
 * callers.
 */
package com.cyderex.ide.model.validation.web;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.ide.model.validation.ComponentProblem;
import com.cyderex.ide.model.validation.DependencyProblem;
import com.cyderex.ide.model.validation.DomainProblem;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.model.validation.LayoutProblem;
import com.cyderex.ide.model.validation.OutputProblem;
import com.cyderex.ide.model.validation.StructureProblem;

import java.util.Map;
import java.util.Set;

final class WebProblemTypes {
  private static final Set<IProblemInfo.IType> TYPES;
  private static final Map<String, IProblemInfo.IType> TYPES_BY_KEY;

  static {
    ImmutableSet.Builder<IProblemInfo.IType> set = ImmutableSet.builder();
    set.add(ComponentProblem.values());
    set.add(DataServicesExposureProblem.values());
    set.add(DbMappingProblem.values());
    set.add(DependencyProblem.values());
    set.add(DomainProblem.values());
    set.add(InteractionProblem.values());
    set.add(LayoutProblem.values());
    set.add(OutputProblem.values());
    set.add(StructureProblem.values());
    set.add(WebInteractionProblem.values());
    set.add(WebSecurityProblem.values());
    TYPES = set.build();
    
    // uniqueIndex throws IllegalArgumentException if two types share a key, which would fail class
    // initialization; the distinct prefixes of this package's enums, such as DB_MAPPING. and
    // WEB_SECURITY., keep their keys apart.
    TYPES_BY_KEY = Maps.uniqueIndex(TYPES, new Function<IProblemInfo.IType, String>() {
      @Override
      public String apply(IProblemInfo.IType input) {
        return input.getKey();
      }
    });
  }

  static Set<IProblemInfo.IType> get() {
    return TYPES;
  }
  
  static IProblemInfo.IType getByKey(String key) {
    // Returns null for an unknown or null key.
    return TYPES_BY_KEY.get(key);
  }
}
