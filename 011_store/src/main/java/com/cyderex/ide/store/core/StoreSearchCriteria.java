/*
 * Provides a predicate that decides whether a store version is shown. Each configured condition
 * must hold. Builder starts from permissive defaults: every release type, resource type and
 * visibility is allowed, and disabled items and versions are kept. build turns its arrays into
 * enum sets. apply then checks the version's release type, its item's resource type and
 * visibility, the tool version against the version's minimum and maximum bounds, and the optional
 * enabled-status filters.
 */
package com.cyderex.ide.store.core;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.VersionPredicates;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IItem.ResourceType;
import com.cyderex.ide.store.core.model.IItem.Visibility;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.core.model.IVersion.ReleaseType;
import com.cyderex.ide.store.core.model.IVersion.Status;

import java.util.Arrays;
import java.util.Set;

/**
 * The search criteria for the {@link StoreModel} list of items.
 * <p>
 * All the constraints are AND combined.
 */
public final class StoreSearchCriteria implements Predicate<IVersion> {

  private Set<ReleaseType> versionReleaseTypes;
  private Set<ResourceType> itemResourceTypes;
  private Set<Visibility> itemVisibilities;
  private String toolVersion;
  private boolean hideDisabledItems;
  private boolean hideDisabledVersions;

  /**
   * The builder's arrays are copied into new EnumSets, so a builder can be changed and reused
   * without affecting criteria already built. An empty array gives an empty set, which makes apply
   * reject every version.
   */
  private StoreSearchCriteria(Builder builder) {
    this.versionReleaseTypes = Sets.newEnumSet(Arrays.asList(builder.versionReleaseTypes), ReleaseType.class);
    this.itemResourceTypes = Sets.newEnumSet(Arrays.asList(builder.itemResourceTypes), ResourceType.class);
    this.itemVisibilities = Sets.newEnumSet(Arrays.asList(builder.itemVisibilities), Visibility.class);
    this.toolVersion = builder.toolVersion;
    this.hideDisabledItems = builder.hideDisabledItems;
    this.hideDisabledVersions = builder.hideDisabledVersions;
  }

  @Override
  public boolean apply(IVersion input) {
    // Evaluation stops at the first false condition. For example, with hideDisabledVersions set, a
    // version whose status is not ENABLED is rejected even if every other test passes.
    if (versionReleaseTypes.contains(input.getReleaseType())
        && itemResourceTypes.contains(input.getItem().getResourceType())
        && itemVisibilities.contains(input.getItem().getVisibility())
        && VersionPredicates.minInclusive(input.getMinVersion()).apply(toolVersion)
        && VersionPredicates.maxExclusive(input.getMaxVersion()).apply(toolVersion)
        && (!hideDisabledVersions || input.getStatus() == Status.ENABLED) 
        && (!hideDisabledItems || input.getItem().getStatus() == IItem.Status.ENABLED)) {
    return true;
    }
    return false;
  }

  public static final class Builder {

    /**
     * Array defaults hold every enum constant, so any filter left unset allows all values. Setters
     * replace an array without merging it.
     */
    private ReleaseType[] versionReleaseTypes = ReleaseType.values();
    private ResourceType[] itemResourceTypes = ResourceType.values();
    private Visibility[] itemVisibilities = Visibility.values();
    private String toolVersion;
    private boolean hideDisabledItems;
    private boolean hideDisabledVersions;

    public Builder versionReleaseTypes(ReleaseType... versionReleaseTypes) {
      this.versionReleaseTypes = versionReleaseTypes;
      return this;
    }

    public Builder itemResourceTypes(ResourceType... itemResourceTypes) {
      this.itemResourceTypes = itemResourceTypes;
      return this;
    }

    public Builder itemVisibilities(Visibility... itemVisibilities) {
      this.itemVisibilities = itemVisibilities;
      return this;
    }

    public Builder toolVersion(String toolVersion) {      
      this.toolVersion = toolVersion;
      return this;
    }
    
    /**
     * Without this call the item's status is never consulted; the flag can only be turned on.
     */
    public Builder hideDisabledItems() {
      this.hideDisabledItems = true;
      return this;
    }
    
    public Builder hideDisabledVersions() {
      this.hideDisabledVersions = true;
      return this;
    }

    public StoreSearchCriteria build() {
      return new StoreSearchCriteria(this);
    }

  }

}
