package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.styles.StylesPlugin;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class to avoid to deal with plain String representation of required resources.
 * <br> {@link RequiredResource} instance is an immutable object that keeps the <code>name</code>
 * of a required resource, plus the lower and upper bound for the versions.
 * 
 * <br> Note that {@link RequiredResource} class is though to be instantiated only by using the factory methods 
 * {@link #get(String, String, String)} and {@link #get(String)}.
 */
public final class RequiredResource {

  /* enabled only through the debug helper */
  private static final boolean DEBUG =
    "".equals("x") || MFDebugHelper.ENABLED;
  
  /**
   * The resource name.
   */
  public final String name;
  /**
   * The minimum version accepted. 
   * It is returned an empty string if the minimum bound is empty.
   */
  public final String minVer;
  
  /**
   * The maximum version accepted. 
   * It is returned an empty string if the maximum bound is empty.
   */
  public final String maxVer;
  
  /**
   * <code>true</code> iff {@link #minVer} or {@link #maxVer} are not empty strings.
   */
  public final boolean hasVers;
  
  /**
   * Raw input before trimming. equals, hashCode and toString all use it, so "foo" and " foo" are
   * different instances.
   */
  final String value;
  
  /**
   * Factory method. 
   * Builds a new valid {@link RequiredResource} object with the specified <code>name</code> (not null), 
   * <code>minVer</code> and <code>maxVer</code> values.
   * @return the {@link RequiredResource} instance as described, or <code>null</code>
   */
  public static RequiredResource get(
      @Nonnull String name, 
      @Nullable String minVer,
      @Nullable String maxVer) {
    // Builds the text form and then parses it, e.g. ("foo", "1.2", "2.0") gives "foo:1.2-2.0". A
    // null or empty name throws IllegalArgumentException from computeValue, outside the try below,
    // so it is not turned into null.
    return get(computeValue(name, minVer, maxVer));
  }
  
  /**
   * Factory method. 
   * Builds a new valid {@link RequiredResource} object starting from the required string value <code>value</code>.
   * @return the {@link RequiredResource} corresponding instance or 
   * <code>null</code> if the required string value is invalid.
   */
  static RequiredResource get(String value) {
    // Any failure (empty name, null value) is logged and gives null. In debug mode it is rethrown
    // wrapped instead.
    try {
      return new RequiredResource(value);
    } catch (Throwable exception) {
    	if (DEBUG) {
          throw new RuntimeException(exception);
    	}
    	Logs.logError(exception, "Error processing required resource name " + value, StylesPlugin.getDefault().getBundle());
	}
    return null;
  }
  
  private RequiredResource(String input) {    
    this.value = input;
    
    input = input.trim();
    
    // Only the first ':' splits. The name is the text before it, not trimmed again.
    int colonIndex = input.indexOf(':');
    if (colonIndex>=0) {
      this.name = input.substring(0, colonIndex); 
      String remain = input.substring(colonIndex+1).trim();
      
      // Only the first '-' splits: "foo:-2.0" gives min "" and max "2.0", and "foo:1.2-" gives min
      // "1.2" and max "".
      int minusIndex = remain.indexOf('-');
      if (minusIndex>=0) {
        this.minVer = remain.substring(0, minusIndex).trim();
        this.maxVer = remain.substring(minusIndex+1).trim();
      }
      else {
        this.minVer = remain.trim();
        this.maxVer = "";
      }
    }
    else {
      this.name = input;
      this.minVer = "";
      this.maxVer = "";
    }
    // Blank input or ":1.2" has an empty name. It throws here and get returns null.
    Preconditions.checkState(!Strings.isNullOrEmpty(name));
    
    this.hasVers = (
        (!Strings.isNullOrEmpty(minVer)) || 
        (!Strings.isNullOrEmpty(maxVer)));
    
    // Recomposing must give back the trimmed input, e.g. "foo:1.2-" becomes "foo:1.2" and fails
    // this check.
    if (DEBUG) {
      String newValue = computeValue(name, minVer, maxVer);
      Preconditions.checkState(
          newValue.equals(input), 
          "Wrong value " + newValue + " instead of " + input);
    }
  }
  
  private final static String computeValue(
      @Nonnull String name, 
      @Nullable String minVer,
      @Nullable String maxVer) {
    
    Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
    
    String newValue = name;
    // A null min counts as empty. The max is written only with its '-' prefix: (foo, null, 2.0)
    // gives "foo:-2.0", (foo, 1.2, null) gives "foo:1.2", and (foo, null, null) gives "foo".
    String vers = Strings.nullToEmpty(minVer);
    if (!Strings.isNullOrEmpty(maxVer)) {
      vers += "-" + maxVer;
    }
    if (!Strings.isNullOrEmpty(vers)) {
      newValue += ":" + vers;
    }
    return newValue;
  }

  
  @Override
  public int hashCode() {
    // Must stay consistent with equals, which compares value.
    return value.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof RequiredResource)) {
      return false;
    }
    RequiredResource other = (RequiredResource)obj;
    return other.value.equals(value);
  }
  
  /**
   * Returns the string representation of the required resource.
   */
  @Override
  public final String toString() {
    return value;
  }
  
  /**
   * Application entry point just for testing and debug purposes. 
   */
  public static void main(String[] args) {
    System.out.println(get("foo"));
    System.out.println(get("foo:1.2"));
    System.out.println(get("foo:-2.0"));
    System.out.println(get("foo:1.2-2.0"));
  }
}
