/*
 * Describes one column type as a model type name, a java.sql.Types code, the dialect's database
 * type name, and its size, precision and scale. The get factories build an instance either from a
 * column element's attributes or from a model type name alone. In each case they ask the Hibernate
 * Dialect for the database type name and fall back to other sources when it fails. A static table,
 * filled once when the class loads, tells for each SQL code whether size, precision or scale
 * apply; codes not in it report none.
 */
package com.cyderex.ide.ui.dbsync;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IColumn;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.HibernateException;
import org.hibernate.dialect.Dialect;

public class TypeInfo {

  public final String webmlType;

  public final int sqlType;

  public final String dbType;

  public final int size;

  public final int scale;

  public final int precision;

  private static final Map<Integer, boolean[]> TYPE_PROPERTY_MAP = new HashMap();

  private TypeInfo(String webmlType, int sqlType, String dbType, int size,
      int precision, int scale) {
    super();
    // Widen single-character types to the actual size
    if (dbType.startsWith("char(1") && size > 1
        && (dbType.length() == 6 || !Character.isDigit(dbType.charAt(6)))) {
      // Only a length of exactly 1 is rewritten: "char(1)" with size 10 becomes "char(10)", while
      // "char(10)" is left alone because its seventh character is a digit. StringUtils.replace
      // changes every occurrence of "char(1" in the name.
      dbType = StringUtils.replace(dbType, "char(1", "char(" + size);
    }
    this.webmlType = webmlType;
    this.sqlType = sqlType;
    this.dbType = dbType;
    this.size = size;
    this.precision = precision;
    this.scale = scale;
  }

  protected String getColumnType(IColumn column, Dialect dialect) {
    // Unlike the get factories, a missing or non-numeric @sqlTypeId makes parseInt throw here,
    // outside the try, so no fallback applies; any exception from the dialect instead returns the
    // raw @type attribute.
    int sqlType = Integer.parseInt(column.valueOf("@sqlTypeId"));
    int size = NumberUtils.toInt(column.valueOf("@size"), 255);
    int precision = NumberUtils.toInt(column.valueOf("@size"), 19);
    int scale = NumberUtils.toInt(column.valueOf("@decimalDigits"), 2);

    try {
      return dialect.getTypeName(sqlType, size, precision, scale);
    } catch (Exception e) {
      return column.valueOf("@type");
    }

  }

  public static TypeInfo get(IColumn column, Dialect dialect) {

    // The column must be an MFElement implementation, otherwise the cast throws
    // ClassCastException; its DOM element is then read by the Element overload.
    return get(((MFElement) column).getDOMElement(), dialect);

  }

  public static TypeInfo get(Element column, Dialect dialect) {
    String webmlType = column.valueOf("@webMLType");
    // With no stored model type, it is derived from the SQL code, with a missing or non-numeric
    // @sqlTypeId read as 0.
    if (StringUtils.isBlank(webmlType)) {
      webmlType = DomainModelHelper.getWebMLType(NumberUtils
                .toInt(column.valueOf("@sqlTypeId")));
    }
    // Defaults when attributes are missing or not numeric: VARCHAR, size 255, precision 19 (also
    // read from @size), scale 2.
    int sqlType = NumberUtils
        .toInt(column.valueOf("@sqlTypeId"), Types.VARCHAR);
    int size = NumberUtils.toInt(column.valueOf("@size"), 255);
    int precision = NumberUtils.toInt(column.valueOf("@size"), 19);
    int scale = NumberUtils.toInt(column.valueOf("@decimalDigits"), 2);
    String dbType = null;

    try {
      // If the dialect throws a HibernateException for this code, the stored @type attribute is
      // used as is.
      dbType = dialect.getTypeName(sqlType, size, 19, scale);
    } catch (HibernateException he) {
      dbType = column.valueOf("@type");
    }

    return new TypeInfo(webmlType, sqlType, dbType, size, precision, scale);
  }

  public static TypeInfo get(String webmlType, Dialect dialect) {
    // TEXT and BLOB get size 10000 and every other model type gets 255; precision and scale are
    // always 19 and 2.
    int size = 255;
    if (DomainModelHelper.AttributeType.TEXT.getName().equals(webmlType)) {
      size = 10000;
    } else if (DomainModelHelper.AttributeType.BLOB.getName().equals(webmlType)) {
      size = 10000;
    }
    int sqlType = Types.VARCHAR;
    String dbType = "";

    // Three attempts: the model type's own SQL code, then the code for the name with "_fallback"
    // appended, then plain VARCHAR. The last getTypeName call has no catch, so its exception
    // propagates to the caller.
    try {
      sqlType = DomainModelHelper.getSQLCode(webmlType);
      dbType = dialect.getTypeName(sqlType, size, 19, 2);
    } catch (Exception e) {
      try {
        sqlType = DomainModelHelper.getSQLCode(webmlType + "_fallback");
        dbType = dialect.getTypeName(sqlType, size, 19, 2);
      } catch (Exception ee) {
        sqlType = Types.VARCHAR;
        dbType = dialect.getTypeName(Types.VARCHAR, size, 19, 2);
      }
    }

    return new TypeInfo(webmlType, sqlType, dbType, size, 19, 2);
  }

  @Override
  public String toString() {
    return webmlType + "[code:" + sqlType + "][dbType:" + dbType + "]";
  }

  // Flags per SQL type: { size, precision, scale }
  static {
    TYPE_PROPERTY_MAP.put(Types.BLOB, new boolean[] { true, false, false });
    TYPE_PROPERTY_MAP.put(Types.CHAR, new boolean[] { true, false, false });
    TYPE_PROPERTY_MAP.put(Types.CLOB, new boolean[] { true, false, false });
    TYPE_PROPERTY_MAP.put(Types.INTEGER, new boolean[] { true, false, false });
    TYPE_PROPERTY_MAP.put(Types.DECIMAL, new boolean[] { false, true, true });
    TYPE_PROPERTY_MAP.put(Types.NUMERIC, new boolean[] { false, true, true });
    TYPE_PROPERTY_MAP.put(Types.FLOAT, new boolean[] { false, true, true });
    TYPE_PROPERTY_MAP.put(Types.DOUBLE, new boolean[] { false, true, true });
    TYPE_PROPERTY_MAP
        .put(Types.VARBINARY, new boolean[] { true, false, false });
    TYPE_PROPERTY_MAP.put(Types.VARCHAR, new boolean[] { true, false, false });
    TYPE_PROPERTY_MAP.put(Types.BOOLEAN, new boolean[3]);
    TYPE_PROPERTY_MAP.put(Types.BIT, new boolean[3]);
  }

  /**
   * Codes absent from the table report false, as do BOOLEAN and BIT, whose flag arrays are all
   * false.
   */
  public static boolean isSizeAvailable(int sqlType) {
    if (TYPE_PROPERTY_MAP.containsKey(sqlType)
        && TYPE_PROPERTY_MAP.get(sqlType)[0]) {
      return true;
    }

    return false;
  }

  public static boolean isPrecisionAvailable(int sqlType) {
    if (TYPE_PROPERTY_MAP.containsKey(sqlType)
        && TYPE_PROPERTY_MAP.get(sqlType)[1]) {
      return true;
    }

    return false;
  }

  public static boolean isScaleAvailable(int sqlType) {
    if (TYPE_PROPERTY_MAP.containsKey(sqlType)
        && TYPE_PROPERTY_MAP.get(sqlType)[2]) {
      return true;
    }

    return false;
  }
}
