/*
 * Holds what DerivationPlugin.getQuery produces: the generated SQL, its (id, alias) column pairs
 * in select order, and the attribute id taken from the derived value's variable, which may be
 * null.
 */
package com.cyderex.ide.derivation;

import com.cyderex.commons.startup.commons.Pair;

import java.util.List;

public class DerivationQuery {

  private final String query;
  private final List<Pair<String, String>> columns;
  private final String refAttribute;

  DerivationQuery(String query, List<Pair<String, String>> columns, String refAttribute) {
    this.query = query;
    this.columns = columns;
    this.refAttribute = refAttribute;
  }

  public List<Pair<String, String>> getColumns() {
    return columns;
  }

  public String getQuery() {
    return query;
  }

  public String getReferencedAttribute() {
    return refAttribute;
  }
}
