/*
 * Static helpers that read and write the attributes and child text of a plugin type's root XML
 * element through dom4j. Readers normalise what they return. Boolean flags are true only on an
 * exact "true", the "type" attribute is split on '|', and prefixes and labels have their
 * whitespace collapsed and defaults filled in. Setters compare the new value with the current one
 * and write only when they differ, returning true only when the element was modified. The class
 * also checks three-part version strings and extracts script text from child elements.
 */
package com.cyderex.ide.units.internal.core;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public final class PluginTypeHelper {

  /**
   * Separator between the numeric tokens checked by checkVersion.
   */
  private static final String SEPARATOR = ".";
  /**
   * Acronyms that are written fully in upper case when they form the first word of a label built
   * by getNormalizedAttribute. The lookup uses the upper-cased word, so "xml" and "Xml" both
   * match.
   */
  private static final Set<String> FULL_UPPER_WORDS =
      ImmutableSet.<String>builder()
          .add("BLOB")
          .add("DB")
          .add("HTML")
          .add("SMTP")
          .add("SOAP")
          .add("URI")
          .add("URL")
          .add("WSDL")
          .add("XML")
          .add("XSD")
          .add("XSL")
          .build();

  /**
   * Element tag names; COMPONENTS_GROUP_SUB_TAG and COMPONENT_TAG share the value "Component".
   */
  public static final String COMPONENTS_MAIN_TAG = "Components";
  public static final String COMPONENTS_GROUP_TAG = "Group";
  public static final String COMPONENTS_GROUP_SUB_TAG = "Component";

  public static final String COMPONENT_TAG = "Component";
  public static final String SUB_COMPONENT_TAG = "SubComponent";
  public static final String SUB_COMPONENT_REFERENCE_TAG = "SubComponentReference";

  public static final String SUB_EVENT_TAG = "SubElement";
  public static final String SUB_EVENT_REFERENCE_TAG = "SubElementReference";
  public static final String EVENT_TAG = "Event";

  private PluginTypeHelper() {
    // nop
  }

  public static final boolean isContent(Element rootElement) {
    // The "type" attribute is a '|'-separated list, and each token is stripped before comparing,
    // so " content | operation" matches both readers. A missing attribute yields no tokens and
    // returns false.
    for (String type : StringUtils.split(rootElement.attributeValue("type", ""), '|')) {
      if (StringUtils.strip(type).equals("content"))
        return true;
    }
    return false;
  }

  public static final boolean isOperation(Element rootElement) {
    for (String type : StringUtils.split(rootElement.attributeValue("type", ""), '|')) {
      if (StringUtils.strip(type).equals("operation"))
        return true;
    }
    return false;
  }

  public static String getIdPrefix(Element rootElement) {
    return rootElement.attributeValue("idPrefix", "");
  }

  public static String getNormalizedIdPrefix(Element rootElement, String defaultIdPrefix) {
    // deleteWhitespace also removes inner whitespace, so "ev nt" becomes "evnt". A missing or
    // whitespace-only prefix returns the default.
    String idPrefix = StringUtils.deleteWhitespace(getIdPrefix(rootElement));
    if (idPrefix.equals("")) {
      return defaultIdPrefix;
    }
    return idPrefix;
  }

  public static String getNamePrefix(Element rootElement) {
    return rootElement.attributeValue("namePrefix", "");
  }

  public static String getNormalizedNamePrefix(Element rootElement, String unitTypeName) {
    // Splitting on whitespace and rejoining with single spaces collapses runs and trims the ends,
    // so "  My   Unit " becomes "My Unit". An empty result falls back to the type name.
    String namePrefix =
        StringUtils.defaultString(StringUtils.join(StringUtils.split(getNamePrefix(rootElement)),
            ' '));
    if (namePrefix.equals("")) {
      return unitTypeName;
    }
    return namePrefix;
  }

  public static String getLabel(Element rootElement) {
    return rootElement.attributeValue("label", "");
  }

  public static String getNormalizedLabel(Element rootElement, String unitTypeName) {
    String label =
        StringUtils.defaultString(StringUtils.join(StringUtils.split(getLabel(rootElement)), ' '));
    if (label.equals("")) {
      // Inserts a space before each upper-case letter and splits into words. A space is written
      // between two words unless both are single characters, which keeps acronyms together.
      // Example: "HTTPRequest" gives the words H, T, T, P, Request; the result is "HTTP Request".
      String[] words = StringUtils.split(unitTypeName.replaceAll("([A-Z])", " $1"));
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < words.length; i++) {
        buffer.append(words[i]);
        if (i < words.length - 1 && (words[i].length() > 1 || words[i + 1].length() > 1)) {
          buffer.append(' ');
        }
      }
      return buffer.toString();
    }
    return label;
  }

  /**
   * Uses the whitespace-collapsed attrName value when it is non-empty. Otherwise it builds a label
   * from altAttrName, splitting at capitals as in getNormalizedLabel, capitalising the first word
   * and writing it fully upper-case if it is in FULL_UPPER_WORDS. Example: "xmlFileName" gives the
   * words xml, File, Name; the result is "XML File Name". A missing altAttrName gives an empty
   * string.
   */
  public static String getNormalizedAttribute(Element rootElement, String attrName, String altAttrName) {
    String value = StringUtils.defaultString(StringUtils.join(StringUtils.split(getAttribute(rootElement, attrName)), ' '));
    if (value.equals("")) {
      String[] words = StringUtils.split(getAttribute(rootElement, altAttrName).replaceAll("([A-Z])", " $1"));
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < words.length; i++) {
        if (i == 0) {
          String word = StringUtils.capitalize(words[i]);
          if (FULL_UPPER_WORDS.contains(word.toUpperCase())) {
            buffer.append(word.toUpperCase());
          } else {
            buffer.append(word);
          }
        } else {
          buffer.append(words[i]);
        }
        if (i < words.length - 1 && (words[i].length() > 1 || words[i + 1].length() > 1)) {
          buffer.append(' ');
        }
      }
      return buffer.toString();
    }
    return value;
  }

  /**
   * Returns {@code true} if this unit should be auto-placed.
   */
  public static boolean isAutoPlaceLayoutUnit(Element rootElement) {
    // Defaults to true: only "false", in any letter case, disables it, unlike the other flags,
    // which need exactly "true".
    return !"false".equalsIgnoreCase(rootElement.attributeValue("autoPlaceLayoutUnit"));
  }

  /**
   * Returns {@code true} if this unit has a custom icon.
   */
  public static boolean hasCustomIcon(Element rootElement) {
    // The comparison is case-sensitive, so "True" or an absent attribute gives false; the same
    // holds for the boolean readers below.
    return "true".equals(rootElement.attributeValue("customIcon"));
  }

  /**
   * Returns {@code true} if this unit is form based.
   */
  public static boolean isFormBased(Element rootElement) {
    return "true".equals(rootElement.attributeValue("formBased"));
  }

  /**
   * Returns {@code true} if this unit is access aware.
   */
  public static boolean isAccessAware(Element rootElement) {
    return "true".equals(rootElement.attributeValue("accessAware"));
  }

  /**
   * Returns {@code true} if this unit is validation aware.
   */
  public static boolean isValidationAware(Element rootElement) {
    return "true".equals(rootElement.attributeValue("validationAware"));
  }

  /**
   * Returns whether the data flows from this unit.
   */
  public static boolean isDataFlowSource(Element rootElement) {
    return "true".equals(rootElement.attributeValue("dataFlowSource"));
  }

  /**
   * Returns whether the data flows to this unit.
   */
  public static boolean isDataFlowTarget(Element rootElement) {
    return "true".equals(rootElement.attributeValue("dataFlowTarget"));
  }

  /**
   * Returns whether the navigation flows from this unit.
   */
  public static boolean isNavigationFlowSource(Element rootElement) {
    return "true".equals(rootElement.attributeValue("navigationFlowSource"));
  }

  /**
   * Returns whether the navigation flows to this unit.
   */
  public static boolean isNavigationFlowTarget(Element rootElement) {
    return "true".equals(rootElement.attributeValue("navigationFlowTarget"));
  }

  /**
   * Returns whether the success flows from this unit.
   */
  public static boolean isSuccessFlowSource(Element rootElement) {
    return "true".equals(rootElement.attributeValue("successFlowSource"));
  }

  /**
   * Returns whether the success flows to this unit.
   */
  public static boolean isSuccessFlowTarget(Element rootElement) {
    return "true".equals(rootElement.attributeValue("successFlowTarget"));
  }

  /**
   * Returns whether the error flows from this unit.
   */
  public static boolean isErrorFlowSource(Element rootElement) {
    return "true".equals(rootElement.attributeValue("errorFlowSource"));
  }

  /**
   * Returns whether the error flows to this unit.
   */
  public static boolean isErrorFlowTarget(Element rootElement) {
    return "true".equals(rootElement.attributeValue("errorFlowTarget"));
  }

  /**
   * Returns whether the success flow from this unit is multiple.
   */
  public static boolean isMultipleSuccessFlowCardinality(Element rootElement) {
    return "true".equals(rootElement.attributeValue("multipleSuccessFlowCardinality"));
  }

  /**
   * Returns whether the error flow from this unit is multiple.
   */
  public static boolean isMultipleErrorFlowCardinality(Element rootElement) {
    return "true".equals(rootElement.attributeValue("multipleErrorFlowCardinality"));
  }

  /**
   * Returns the codes of the success flow.
   */
  public static String getSuccessFlowCodes(Element rootElement) {
    // valueOf evaluates an XPath relative to the root element and returns the text of the first
    // matching child, or an empty string when there is none.
    return rootElement.valueOf("SuccessFlowCodes");
  }

  /**
   * Returns the codes of the error flow.
   */
  public static String getErrorFlowCodes(Element rootElement) {
    return rootElement.valueOf("ErrorFlowCodes");
  }

  public static String getI18NLabelsScript(Element rootElement) {
    return rootElement.valueOf("I18NLabels");
  }

  public static String getAttribute(Element elem, String name) {
    // A missing attribute reads as an empty string.
    return elem.attributeValue(name, "");
  }

  public static String getAttribute(Element elem, String name, String defaultIfEmpty) {
    // The fallback applies only when the attribute is absent; a present but empty attribute
    // returns an empty string.
    return elem.attributeValue(name, defaultIfEmpty);
  }

  public static boolean setIdPrefix(Element rootElement, String value) {
    // A missing attribute counts as "", so setting "" on an element without the attribute returns
    // false and adds nothing; addAttribute replaces any existing value.
    if (!rootElement.attributeValue("idPrefix","").equals(value)) {
      rootElement.addAttribute("idPrefix", value);
      return true;
    }
    return false;
  }

  public static boolean setNamePrefix(Element rootElement, String value) {
    if (!rootElement.attributeValue("namePrefix", "").equals(value)) {
      rootElement.addAttribute("namePrefix", value);
      return true;
    }
    return false;
  }

  public static boolean setLabel(Element rootElement, String value) {
    if (!rootElement.attributeValue("label","").equals(value)) {
      rootElement.addAttribute("label", value);
      return true;
    }
    return false;
  }

  public static boolean setType(Element rootElement, boolean contentUnitSelection, boolean operationUnitSelection,
      boolean bothUnitsSelection) {
    // The first true flag wins: content over operation over both. With no flag set, the type
    // becomes an empty string.
    String type = "";
    if (contentUnitSelection) {
      type = "content";
    } else if (operationUnitSelection) {
      type = "operation";
    } else if (bothUnitsSelection) {
      type = "content|operation";
    }
    if (!rootElement.attributeValue("type", "").equals(type)) {
      rootElement.addAttribute("type", type);
      return true;
    }
    return false;
  }

  public static boolean setFlowAttribute(Element elem, String attrName, String value) {
    // An absent attribute counts as "false" when value is "false", and as "" otherwise. So writing
    // "false" to a missing attribute reports no change. Writing "false" over "true" adds and then
    // removes the attribute, so false is stored as absence, which the is* readers also treat as
    // false.
    if (!elem.attributeValue(attrName, Boolean.FALSE.toString().equals(value) ? value : "").equals(value)) {
      elem.addAttribute(attrName, value);
      if (value.equals(Boolean.FALSE.toString())) {
        elem.remove(elem.attribute(attrName));
      }
      return true;
    }
    return false;
  }

  public static boolean setAttribute(Element elem, String attrName, String value) {
    if (!elem.attributeValue(attrName, "").equals(value)) {
      elem.addAttribute(attrName, value);
      return true;
    }
    return false;
  }

  public static boolean setText(Element elem, String text) {
    // Line endings are normalised only for the comparison, so text that differs only in CRLF
    // versus LF counts as unchanged; when it does change, the given text is stored as-is.
    if (!normalizeLineSeparator(elem.getText()).equals(normalizeLineSeparator(text))) {
      elem.setText(text);
      return true;
    }
    return false;
  }

  private static final String normalizeLineSeparator(String s){
    // CRLF must be replaced first; replacing lone CR first would turn "\r\n" into "\n\n".
    s = StringUtils.replace(s, "\r\n", "\n");
    s = StringUtils.replace(s, "\r", "\n");
    return s;
  }

  public static String getText(Element propElem) {
    return propElem.getText();
  }

  public static boolean canPlaceLayoutComponent(Element rootElement) {
    return "true".equals(rootElement.attributeValue("canPlaceLayoutComponent"));
  }

  public static boolean canPlaceLayoutAttributes(Element rootElement) {
    return "true".equals(rootElement.attributeValue("canPlaceLayoutAttributes"));
  }

  public static boolean canPlaceLayoutFields(Element rootElement) {
    return "true".equals(rootElement.attributeValue("canPlaceLayoutFields"));
  }

  public static boolean canPlaceLayoutEvents(Element rootElement) {
    return "true".equals(rootElement.attributeValue("canPlaceLayoutEvents"));
  }

  /**
   * Returns whether a version of the plugin type is valid. A version is valid if it contains 3
   * non-negative integers separated by '.'. Expected integer values range from 0 to 2147483647
   * included.
   *
   * @param unitVersion the plugin version
   * @return whether a version of the plugin type is valid
   */
  public static boolean checkVersion(String unitVersion){
    // A null version becomes "", which splits into zero tokens and fails the count check; "1.2.3"
    // gives three tokens and is checked further, while "1.2" returns false.
    String value = StringUtils.defaultString(unitVersion);
    String[] tokens = StringUtils.split(value, SEPARATOR);
    if(tokens.length != 3) return false;

    try {
      checkNonNegativeInteger(tokens[0]);
      checkNonNegativeInteger(tokens[1]);
      checkNonNegativeInteger(tokens[2]);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * Checks whether the string specified can be interpreted as a non-negative integer.
   *
   * @param s the string
   * @throws NumberFormatException if the string is not a non-negative integer
   */
  private static void checkNonNegativeInteger(String s) throws NumberFormatException {
    // Values above 2147483647 overflow in parseInt and throw, and "-1" parses but fails the sign
    // check; checkVersion turns both into false.
    int value = Integer.parseInt(s);
    if(value < 0) throw new NumberFormatException();
  }

  static String getScriptText(Element unitElem, String tagName) {
    // Returns null when the first child with that tag is missing, or when its text is empty or
    // whitespace only; otherwise it returns the text untrimmed.
    Element elem = unitElem.element(tagName);
    if (elem == null) {
      return null;
    }
    String text = elem.getText();
    if (StringUtils.isWhitespace(text)) {
      return null;
    }
    return text;
  }

}
