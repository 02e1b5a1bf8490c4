/*
 * Resolves domain model elements to quoted database names for one target database: tables with
 * their current schema, columns, blob columns, and id-to-column maps for keys and join columns.
 * The constructor sets two case flags. upperCaseStyle comes from the database type in the
 * configuration, and forceUpperCaseStyle comes from a database Property named forceUpperCaseStyle
 * with value 'true'. getQuoted upper-cases only under the forced flag, while updateCaseStyle
 * applies either flag.
 */
package com.cyderex.ide.derivation;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IJoinColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class MappingProvider {
  /**
   * Backquote that getQuoted puts around each name part.
   */
  public static final char QUOTE = '`';
  private IDatabase db;
  protected boolean upperCaseStyle;
  protected boolean forceUpperCaseStyle;

  public MappingProvider(IDatabase db) {
    this.db = db;
    // The database's @type must name a type known to the configuration, because the looked-up type
    // is dereferenced here.
    this.upperCaseStyle = DBPlugin.getDefault().getDBConfig().getDBTypeByName(db.valueOf("@type")).isUpperCaseStyle();
    this.forceUpperCaseStyle = db.selectSingleElement("Property[@name = 'forceUpperCaseStyle' and @value='true']") != null;
  }

  /**
   * Returns the database type's own upper-case style, the same source as upperCaseStyle, not the
   * forceUpperCaseStyle property.
   */
  protected boolean forceUpperCaseStyle(IDatabase db) {
    IDBType dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName(db.valueOf("@type"));
    return dbType.isUpperCaseStyle();
  }

  /**
   * A role uses its parent element's table, and a plain attribute uses its owning class's table. A
   * derived attribute keeps its own. For schema "s" and table "t" the result is `s`.`t`, or `t`
   * when the schema is blank.
   */
  public String getTable(IMFElement element) {
    if(element instanceof IAssociationRole) element = element.getParentElement();
    if(element instanceof IAttribute && !isDerived((IAttribute) element)) element = element.getParentElement();

    String schema = getCurrentSchema(element);
    String table = element.valueOf("@db:table");
    if (StringUtils.isBlank(schema))
      return getQuoted(table);
    else
      return getQuoted(schema) + "." + getQuoted(table);
  }

  public String getColumn(IAttribute attribute) {
    return getQuoted(attribute.valueOf("@db:column"));
  }

  public String getBlobColumn(IAttribute attribute) {
    return getQuoted(attribute.valueOf("@db:blobColumn"));
  }

  /**
   * A derived attribute maps each join column's attribute id to its column name; any other
   * attribute uses its owning class's keys.
   */
  public Map<String, String> getKeyAttributes(IAttribute attribute) {
    Map<String, String> result = new HashMap<String, String>();
    if(isDerived(attribute)) {
      for(IJoinColumn jc : attribute.getJoinColumnList()) {
        result.put(jc.valueOf("@attribute"), jc.valueOf("@name"));
      }
    } else {
      return getKeyAttributes(attribute.getParentDomainClass());
    }

    return result;
  }

  /**
   * A subclass keys on its generalization's join columns, and a root class maps each key
   * attribute's id to its db:column. A repeated id keeps the last value put.
   */
  public Map<String, String> getKeyAttributes(IDomainClass entity) {
    Map<String, String> result = new HashMap<String, String>();
    if(entity.getSuperDomainClass() != null) {
      for (IJoinColumn jc : entity.getGeneralization().getJoinColumnList()) {
        result.put(jc.valueOf("@attribute"), jc.valueOf("@name"));
      }
    } else {
      List<IAttribute> keyAttributes = DomainClassHelper.getKeyAttributes(entity);
      for (IAttribute attr : keyAttributes) {
        result.put(attr.valueOf("@id"), attr.valueOf("@db:column"));
      }
    }

    return result;
  }


  public Map<String, String> getJoinColumns(IAssociationRole role) {
    Map<String, String> result = new HashMap<String, String>();
    for (IJoinColumn jc : role.getJoinColumnList()) {
      result.put(jc.valueOf("@attribute"), jc.valueOf("@name"));
    }
    return result;
  }

  public IDatabase getTargetDatabase(){
    return this.db;
  }
  
  /**
   * Blank parts are skipped before joining. For example, ("s", "", "t") under the forced flag
   * gives `S`.`T`, and all-blank or no input gives "".
   */
  public final String getQuoted(String... names) {
    if(ArrayUtils.isEmpty(names)) return "";

    List<String> tokens = new ArrayList<String>();
    for (int i = 0; i < names.length; i++) {
      if (!StringUtils.isBlank(names[i])) {
        tokens.add(QUOTE + (forceUpperCaseStyle ? names[i].toUpperCase() : names[i]) + QUOTE);
      }
    }
    return StringUtils.join(tokens, ".");
  }
  
  /**
   * The forced flag always wins; otherwise the type's style decides, so "Name" becomes "NAME" or
   * "name".
   */
  public final String updateCaseStyle(String name) {
    if (this.forceUpperCaseStyle) {
      return name.toUpperCase();
    } else {
      return this.upperCaseStyle ? name.toUpperCase() : name.toLowerCase();
    }

  }
  
  /**
   * An attribute counts as derived when it has a derivation query or its own non-blank db:table.
   */
  protected boolean isDerived(IAttribute attribute) {
    if(attribute.hasDerivationQuery() || !StringUtils.isBlank(attribute.valueOf("@db:table")))
      return true;
    return false;
  }

  protected String getCurrentSchema(IMFElement element) {
    return DomainModelHelper.getCurrentSchema(element);
  }
}
