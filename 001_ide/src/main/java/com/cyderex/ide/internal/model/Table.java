package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IForeignKey;
import com.cyderex.ide.model.IIndex;
import com.cyderex.ide.model.ISQLDefinition;
import com.cyderex.ide.model.ITable;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/** Table model element implementation. */
public final class Table extends WebMLElement implements ITable {

  /** QName of this element. */
  public static final QName QNAME = getQName("temp:Table");
  /** Public type of this element. */
  private static final Class<ITable> PUBLIC_TYPE = ITable.class;

  /**
   * Constructor.
   *
   * @param elem   DOM element.
   * @param modelId model identifier.
   */
  public Table(Element elem, String modelId) {
    super(elem, modelId);
  }

  /*
   * (non-Javadoc)
   *
   * @see IWebMLElement#getPublicType()
   */
  @Override
  public final Class<ITable> getPublicType() {
    // Always the interface class, shared by every Table instance.
    return PUBLIC_TYPE;
  }
  /*
   * (non-Javadoc)
   *
   * @see ITable#getColumnList()
   */
  @Override
  public final List<IColumn> getColumnList() {
    // Child queries keep the temp prefix used by this element's QName. An unprefixed name would
    // not select these children.
    return selectElements("temp:Column", null);
  }
  /*
   * (non-Javadoc)
   *
   * @see ITable#getForeignKeyList()
   */
  @Override
  public final List<IForeignKey> getForeignKeyList() {
    return selectElements("temp:ForeignKey",
        null);
  }
  /*
   * (non-Javadoc)
   *
   * @see ITable#getIndexList()
   */
  @Override
  public final List<IIndex> getIndexList() {
    return selectElements("temp:Index", null);
  }
  /*
   * (non-Javadoc)
   *
   * @see ITable#getSQLDefinition()
   */
  @Override
  public final ISQLDefinition getSQLDefinition() {
    // The cast assumes the temp:SQLDefinition child is mapped to an ISQLDefinition.
    return (ISQLDefinition) selectSingleElement("temp:SQLDefinition", null);
  }

}
