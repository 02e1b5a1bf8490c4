package com.cyderex.ide.model.validation.webclient;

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

/**
 * Defines the Web problem types.
 */
final class WebProblemTypes {

  /** The problem types. */
  private static final Set<IProblemInfo.IType> TYPES;
  /** The problem types indexed by key. */
  private static final Map<String, IProblemInfo.IType> TYPES_BY_KEY;
  static {
    // ImmutableSet keeps the insertion order below and drops duplicate entries.
    ImmutableSet.Builder<IProblemInfo.IType> set = ImmutableSet.builder();
    set.add(ComponentProblem.values());
    set.add(DependencyProblem.values());
    set.add(DomainProblem.values());
    set.add(InteractionProblem.values());
    set.add(LayoutProblem.values());
    set.add(OutputProblem.values());
    set.add(StructureProblem.values());
    TYPES = set.build();
    // uniqueIndex throws IllegalArgumentException if two types share a key, and
    // NullPointerException for a null key. Inside this static block either makes class loading
    // fail with ExceptionInInitializerError.
    TYPES_BY_KEY = Maps.uniqueIndex(TYPES, new Function<IProblemInfo.IType, String>() {

      @Override
      public String apply(final IProblemInfo.IType input) {
        return input.getKey();
      }

    });
  }

  /**
   * Retrieves all the problem types.
   *
   * @return a set with all the problem types.
   */
  static Set<IProblemInfo.IType> get() {
    // This is the shared immutable set; callers cannot modify it.
    return TYPES;
  }

  /**
   * Retrieves the problem type with the specified key.
   * 
   * @param key the key of a problem type.
   * @return the problem type that has the specified key, <code>null</code> if no problem type has the given key.
   */
  static IProblemInfo.IType getByKey(final String key) {
    // Unknown keys, and a null key, yield null instead of throwing.
    return TYPES_BY_KEY.get(key);
  }

}
