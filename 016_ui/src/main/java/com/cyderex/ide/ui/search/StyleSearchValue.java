/*
 * Represents one style value found on a model element, with a flag telling whether it was
 * inherited rather than set directly, and computes such values from an element's attribute. Null
 * content is stored as empty, so an absent value and an explicitly empty one compare equal.
 */
package com.cyderex.ide.ui.search;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.ui.properties.AbstractLayoutPropertySection;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.Collections;
import java.util.List;

public final class StyleSearchValue {

  public final String content;
  public final boolean isInherited;
  
  private StyleSearchValue() {
    this("", false);
  }
  
  public StyleSearchValue(String content, boolean isInherited) {
    this.content = Strings.nullToEmpty(content);
    this.isInherited = isInherited;
  }
  
  @Override
  public int hashCode() {
    // Hashes content alone. Values that differ only in isInherited collide here but stay unequal
    // in equals, which still keeps the hashCode contract.
    return content.hashCode();
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof StyleSearchValue) {
      StyleSearchValue other = (StyleSearchValue)obj;
      if (!other.content.equals(content)) return false;
      if (other.isInherited != isInherited) return false;
      return true;
    }
    return false;
  }
  
  @Override
  public String toString() {
    return content+(isInherited ? " inherited" : "");
  }

  
  /**
   * Returns an empty, non-inherited value when the element's clipboard handler does not copy
   * attributeName. Otherwise it returns the attribute's own value. Only when that value is empty
   * and inherited values are wanted does it ask the layout explorer for a common inherited value.
   */
  public final static StyleSearchValue computeStyleValue(IMFElement element, String attributeName, AbstractLayoutModelExplorer<?> layoutUtils, boolean includeInheritedValues) {
    AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler)element.getClipboardHandler();
    if (!clipboardHandler.getAttributeNamesToCopy().contains(attributeName)) {
      return new StyleSearchValue();
    }
    
    String value = element.valueOf(('@')+attributeName);
    if (includeInheritedValues && Strings.isNullOrEmpty(value)) {
      List<IMFElement> input = Collections.singletonList(element);
      String typeName = "";
      // The type name is the attribute name with as many leading characters dropped as the styles-
      // prefix has, so styles-style gives style. A name shorter than the prefix throws inside the
      // try and leaves the type name empty.
      try {
        typeName = attributeName.substring("styles-".length());
      } catch (Throwable e) {}
      // Candidates are tried in order: the plain style, then an element layout type, then a style
      // page type. The first kind the name resolves to decides the result, and an empty inherited
      // value then yields an empty result.
      if ("style".equals(typeName)) {
        
        String inheritedValue = AbstractLayoutPropertySection.getCommonInheritedStyle(input, layoutUtils);
        if (!Strings.isNullOrEmpty(inheritedValue)) {
          return new StyleSearchValue(inheritedValue, true);
        }
        return new StyleSearchValue();
      }
      
      IElementLayout.Type elementType = IElementLayout.Type.getType(typeName);
      if (elementType != null) {
        String inheritedValue = AbstractLayoutPropertySection.getCommonInheritedLayoutValue(input, layoutUtils, elementType);
        if (!Strings.isNullOrEmpty(inheritedValue)) {
          return new StyleSearchValue(inheritedValue, true);
        }
        return new StyleSearchValue();
      }
      
      IStylePage.Type pageType = IStylePage.Type.getType(typeName);
      if (pageType != null) {
        String inheritedValue = AbstractLayoutPropertySection.getCommonInheritedStylePage(input, layoutUtils, pageType);
        if (!Strings.isNullOrEmpty(inheritedValue)) {
          return new StyleSearchValue(inheritedValue, true);
        }
        return new StyleSearchValue();
      }
    }
    // Also reached when no kind matched, which gives the empty attribute value as a non-inherited
    // result.
    return new StyleSearchValue(value, false);
  }
}
