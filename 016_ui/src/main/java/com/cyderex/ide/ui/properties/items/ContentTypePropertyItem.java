package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.properties.AbstractWebMLPropertySection;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The ContentTypePropertyItem for MimeType.
 * 
 */
public class ContentTypePropertyItem extends ComboPropertyItem {

  /**
   * equals and hashCode use only value, and extensions are ignored. compareTo ignores case, so
   * "Text/Plain" and "text/plain" compare as 0 yet are not equal, and a sorted set would merge
   * them.
   */
  public static class MIMETypeItem implements Comparable<MIMETypeItem> {
    
    //++ Fields

    private String value;
    private String extensions;
    
    //++ Constructors

    /**
     * Constructs a new MIMETypeItem.
     * 
     * @param value the value
     * @param extensions the extensions of the value.
     */
    public MIMETypeItem(String value, String extensions) {
      super();
      this.value = value;
      this.extensions = extensions;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
      // A value "text/plain" with extensions ".txt" shows as "text/plain   .txt".
      return value + "   " + extensions;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
      return value.hashCode();
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
      if(!(obj instanceof MIMETypeItem)) {
        return false;
      }
      return value.equals(((MIMETypeItem)obj).value);
    }

    /** {@inheritDoc} */
    @Override
    public int compareTo(MIMETypeItem o) {
      return value.compareToIgnoreCase(o.value);
    }
  }

  //++ Fields 
  private String attrName;
  private String typeAttrName;
  private boolean accectCustomValues;
  
  //++ Constructors

  /**
   * Constructs a new ContentTypePropertyItem.
   * 
   * @param attrName the name of the attribute.
   * @param typeAttrName the name of the type attribute.
   * @param labelText the label text of the attribute.
   * @param externalEditorsCount the number of external editors.
   * @param accectCustomValues the boolean value if accept custom values. 
   */
  public ContentTypePropertyItem(String attrName, String typeAttrName, String labelText, int externalEditorsCount, boolean accectCustomValues) {
    super(attrName, labelText, externalEditorsCount, false);
    this.accectCustomValues = accectCustomValues;
    this.attrName = attrName;
    this.typeAttrName = typeAttrName;
    // The error icon is registered only when free text is not accepted; with custom values,
    // refresh always clears the error status.
    if (!accectCustomValues) {
      registerIconImage(Status.ERROR, MFImages.get(MFImages.Key.ERROR_OVR));
      registerIconToolTipText(Status.ERROR, "Invalid " + labelText.toLowerCase());
    }
  }

  //++ Static

  /**
   * Check if the type is supported by the mime types preference handling.
   * 
   * @param type the type.
   * 
   * @return true if supported, otherwise false.
   */
  public static boolean supportContentTypes(String type) {
    if(type==null) {
      return false;
    }
    // Only these four types have MIME-type preferences.
    if(!type.equals("blob") && !type.equals("url")  && !type.equals("string") && !type.equals("text")) {
     return false;
    }
    return true;
  }
  
  /**
   * Returns the available content types from preference for the given type.
   * 
   * @param currentType
   *          the current type.
   * @return the available content types from preference for the given type.
   */
  public static final String[] getAvailableContentTypes(String currentType) {
    // The result always starts with an "" entry, and an unsupported or null type yields just {""},
    // which refresh treats as "disable".
    String[] items = new String[]{""};
    if(currentType==null || !supportContentTypes(currentType)) {
      items = new String[]{""};
    } else {
      String mimeTypes = "";
      if(currentType.equals("blob")) {
        mimeTypes = WRUIPlugin.getDefault().getPreferenceStore().getString("MODELING_BLOB_MIME_TYPES");
      } else if(currentType.equals("url")) {
        mimeTypes = WRUIPlugin.getDefault().getPreferenceStore().getString("MODELING_URL_MIME_TYPES");
      } else {
        // "string" and "text" share the same preference.
        mimeTypes = WRUIPlugin.getDefault().getPreferenceStore().getString("MODELING_STRING_MIME_TYPES");
      }
      // The preference holds one MIME type per line; split skips empty lines, so "a\n\nb" gives
      // {"", "a", "b"}.
      String[] types = StringUtils.split(mimeTypes, "\n");
      String[] values = new String[types.length+1];
      values[0] = "";
      for(int i = 0; i<types.length; i++) {
        values[i+1] = types[i];
      }
      items = values;
    }
    return items;
  }
  
  //++ Protected Methods

  /**
   * Returns the common {@code type} value.
   * 
   * @param models the models.
   * 
   * @return the common {@code type} value.
   */
  public final String getCommonType(final List<IMFElement> models) {
    return AbstractWebMLPropertySection.getCommonValue(models, typeAttrName);
  }
  
  //++ Public Methods

  /** {@inheritDoc} */
  @Override
  public void refresh(final List<IMFElement> models, final IMFElement model, final IMFElement commonParent, final Object data) {
    CCombo2 combo = (CCombo2) ctrl;
    
    String currentType = getCommonType(models);
    String currentContentType = "";
    String[] items = getAvailableContentTypes(currentType);
    // Set the items
    if(items.length > 1) {
      setEnabled(true);
      combo.setEditable(accectCustomValues);
      currentContentType =  AbstractWebMLPropertySection.getCommonValue(models, attrName);
      setItems(items, currentContentType, "", "");
    } else {
      setEnabled(false);
      combo.setEditable(false);
      // A disabled combo shows the type itself, or "<Different Values>" when there is no single
      // model and no common type.
      setItems(items, currentContentType, "", model==null && currentType == null ? "<Different Values>" : Strings.nullToEmpty(currentType));
    }
    
    // When any text is accepted, nothing counts as invalid, so the colour and error set by
    // setItems are reset.
    if(accectCustomValues) {
      combo.setTextForeground(combo.getForeground());
      setErrorStatus(null);
    }
  }
}
