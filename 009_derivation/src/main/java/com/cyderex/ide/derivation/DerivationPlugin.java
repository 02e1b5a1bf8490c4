/*
 * Builds SQL for derived domain model elements: an entity, an attribute, an association role, or
 * an association through its derived role. getQueryDoc picks one of three private builders by
 * element type. Each builder strips a prefix from the element's "@derivationQuery", expands it,
 * and parses it into a fresh SQLQueryDocImpl whose root element it returns. getQuery and
 * getAttributeFormula pass that root to a ViewGenerator for the MappingProvider's target database.
 * The builders run on the instance from getDefault, so the plugin must be constructed first, and
 * all calls share one static parser that is re-initialized per query.
 */
package com.cyderex.ide.derivation;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.derivation.generators.ViewGenerator;
import com.cyderex.ide.derivation.internal.parser.DerivationHelper;
import com.cyderex.ide.derivation.internal.parser.OQLParser;
import com.cyderex.ide.derivation.internal.sqldom.SQLQueryDoc;
import com.cyderex.ide.derivation.internal.sqldomimpl.SQLQueryDocImpl;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class DerivationPlugin extends Plugin {
  /**
   * Select-expression alias that marks the derived value itself. getQuery compares it
   * case-insensitively and pairs it with the element's own id instead of an attribute id.
   */
  public static final String DER_COL_NAME = "DER_ATTR";
  /**
   * Alias of an extra column pair that getQuery records just before the derived value's pair when
   * that value's variable has a non-blank blobColumn attribute.
   */
  public static final String DER_BLOB_COL_NAME = "DER_ATTR_BLOB";
  public static final String SOURCE_PREFIX = "S_";
  public static final String TARGET_PREFIX = "T_";
  /**
   * Null until the first query is parsed, then reused by every later call through locateOQLParser.
   */
  private static OQLParser parser;
  public static final String PLUGIN_ID = "com.cyderex.ide.derivation";
  /**
   * Set by the constructor and cleared in stop; getQueryDoc dereferences it, so it must be
   * non-null whenever a query document is built.
   */
  private static DerivationPlugin plugin;

  public DerivationPlugin() {
    plugin = this;
  }

  public void start(BundleContext context) throws Exception {
    super.start(context);
  }

  public void stop(BundleContext context) throws Exception {
    plugin = null;
    super.stop(context);
  }

  public static DerivationPlugin getDefault() {
    return plugin;
  }

  /**
   * Builds a new MappingProvider for the database on every call.
   */
  public static DerivationQuery getQuery(IMFElement element, IDatabase db) throws DerivationException {
    return getQuery(element, new MappingProvider(db));
  }

  /**
   * Each select expression in the query document becomes one (id, alias) column pair, kept in
   * select-list order with the alias exactly as written.
   */
  public static DerivationQuery getQuery(IMFElement element, MappingProvider mp) throws DerivationException {
    Element queryDoc = getQueryDoc(element, mp);
    String query = "";
    // For an element type that getQueryDoc does not handle, queryDoc is null, which gives an empty
    // query, no columns and a null referenced attribute.
    if(queryDoc != null) {
      ViewGenerator viewGen = new ViewGenerator(queryDoc, mp.getTargetDatabase());
      query = viewGen.getQuery();
    }

    List<Pair<String, String>> columns = new ArrayList<Pair<String, String>>();
    List<?> expressions = queryDoc != null ? queryDoc.selectNodes("SelectStatement/SelectClause/Expression") : new ArrayList<Object>();
    String refAttribute = null;
    for (Iterator<?> iter = expressions.iterator(); iter.hasNext();) {
      Element expr = (Element) iter.next();
      String alias = expr.valueOf("@alias");
      String refId = "";

      // The derived value is keyed by the element's own id, and its variable's attId becomes the
      // referenced attribute. With a blob column the pairs come out as (id, DER_ATTR_BLOB) then
      // (id, alias); otherwise only (id, alias) is added.
      if (alias.equalsIgnoreCase(DER_COL_NAME)) {
        refId = element.valueOf("@id");
        Element var = (Element) expr.selectSingleNode("Operand/Variable");
        if(var != null) {
          refAttribute = var.attributeValue("attId");
          if(!StringUtils.isBlank(var.valueOf("@blobColumn"))) {
            columns.add(new Pair<String, String>(refId, DER_BLOB_COL_NAME));
          }
        }
      } else {
        // Every other expression must have an Operand/Variable child; its attId becomes the pair's
        // id.
        Element var = (Element) expr.selectSingleNode("Operand/Variable");
        refId = var.valueOf("@attId");
      }

      columns.add(new Pair<String, String>(refId, alias));
    }

    return new DerivationQuery(query, columns, refAttribute);
  }

  /**
   * Goes through the same attribute parse as getQueryDoc, then asks the ViewGenerator for a
   * formula instead of a full view query.
   */
  public static String getAttributeFormula(IAttribute attribute, MappingProvider mp) throws DerivationException {
    Element queryDoc = getQueryDoc(attribute, mp);
    ViewGenerator viewGen = new ViewGenerator(queryDoc, mp.getTargetDatabase());
    return viewGen.getAttributeFormula();
  }

  public static Element getQueryDoc(IMFElement element, IDatabase db) throws DerivationException {
    return getQueryDoc(element, new MappingProvider(db));
  }

  /**
   * The first matching type check wins. Unhandled types return null, and an association without a
   * derived role throws instead of returning null.
   */
  public static Element getQueryDoc(IMFElement element, MappingProvider mp) throws DerivationException {
    if(element instanceof IDomainClass) return getDefault().getEntityQueryDoc((IDomainClass) element, mp);
    if(element instanceof IAttribute) return getDefault().getAttributeQueryDoc((IAttribute) element, mp);
    if(element instanceof IAssociationRole) return getDefault().getRoleQueryDoc((IAssociationRole) element, mp);
    if(element instanceof IAssociation) {
      IAssociationRole role = DomainModelHelper.getDerivedRole((IAssociation) element);
      if(role == null) {
        throw new DerivationException("Unable to generate view for association: " + element.valueOf("@name") + " [" +
          element.valueOf("@id") + "] (no derived role)", (Throwable) null);
      }
      return getDefault().getRoleQueryDoc(role, mp);
    }
    return null;
  }

  private Element getEntityQueryDoc(IDomainClass entity, MappingProvider mp) throws DerivationException {

    // Starts as "" so that the error message still shows the query text as far as it was built
    // when an earlier step fails.
    String derivationQuery = "";
    SQLQueryDocImpl queryDoc = new SQLQueryDocImpl();
    try {
      derivationQuery = DerivationHelper.removePrefix(entity.valueOf("@derivationQuery"));
      derivationQuery = DerivationHelper.expandDerivationQuery(entity, derivationQuery);
      Reader rd = new StringReader(derivationQuery);
      // Parsing runs in the context of the superclass named by the entity's generalization, so the
      // entity needs a generalization.
      IDomainClass selfEntity = entity.getGeneralization().getSuperDomainClass();
      OQLParser parser = locateOQLParser(rd, selfEntity, mp, queryDoc);
      parser.EntityQuery(entity.valueOf("@id"));
    } catch (Throwable e) {
      throw new DerivationException("Unable to generate view for entity: " + entity.valueOf("@name") + " [" +
        entity.valueOf("@id") + "] (" + derivationQuery + ")", e);
    }

    return queryDoc.getRootElement();
  }


  private Element getAttributeQueryDoc(IAttribute attribute, MappingProvider mp) throws DerivationException {

    String derivationQuery = "";
    SQLQueryDocImpl queryDoc = new SQLQueryDocImpl();
    try {
      derivationQuery = DerivationHelper.removePrefix(attribute.valueOf("@derivationQuery"));
      derivationQuery = DerivationHelper.expandDerivationQuery(attribute, derivationQuery);

      Reader rd = new StringReader(derivationQuery);
      // An attribute's query is parsed in the context of the class that owns it.
      IDomainClass selfEntity = attribute.getParentDomainClass();
      OQLParser parser = locateOQLParser(rd, selfEntity, mp, queryDoc);
      parser.AttributeQuery(attribute.valueOf("@id"));
    } catch (Throwable e) {
      throw new DerivationException("Unable to generate view for attribute: " + attribute.valueOf("@name") + " [" +
        attribute.valueOf("@id") + "] (" + derivationQuery + ")", e);
    }

    return queryDoc.getRootElement();
  }


  private Element getRoleQueryDoc(IAssociationRole role, MappingProvider mp) throws DerivationException {

    String derivationQuery = "";
    SQLQueryDocImpl queryDoc = new SQLQueryDocImpl();
    try {
      // The role's source class is the parse context, and the target class's id goes to
      // RelationshipQuery.
      IDomainClass selfEntity = role.getSourceDomainClass();
      IDomainClass targetEntity = role.getTargetDomainClass();
      derivationQuery = DerivationHelper.removePrefix(role.valueOf("@derivationQuery"));
      derivationQuery = DerivationHelper.expandDerivationQuery(role, derivationQuery);

      Reader rd = new StringReader(derivationQuery);
      OQLParser parser = locateOQLParser(rd, selfEntity, mp, queryDoc);
      parser.RelationshipQuery(role.valueOf("@id"), targetEntity.valueOf("@id"));
    } catch (Throwable e) {
      throw new DerivationException("Unable to generate view for relationship role: " + role.valueOf("@name") + " [" +
        role.valueOf("@id") + "] (" + derivationQuery + ")", e);
    }

    return queryDoc.getRootElement();
  }

  // The parser is shared: created once, then re-initialized for each query.
  private OQLParser locateOQLParser(Reader rd, IDomainClass selfEntity, MappingProvider mp, SQLQueryDoc queryDoc) {
    // A call replaces the reader, context entity, mapping and output document, so one parse must
    // finish before the next call re-initializes the parser.
    if (parser == null) {
      parser = new OQLParser(rd, selfEntity, mp, queryDoc);
    } else {
      parser.ReInit(rd, selfEntity, mp, queryDoc);
    }
    return parser;
  }

  public static String getUserFriendlyDerivationQuery(IMFElement element) throws DerivationException {
    return DerivationHelper.getUserFriendlyDerivationQuery(element);
  }

  public static String getDerivedAttributeType(IAttribute attribute, String derivationQuery) throws DerivationException {
    return DerivationHelper.getDerivedAttributeType(attribute, derivationQuery);
  }

  /**
   * Unlike getQueryDoc, this returns an empty list rather than null or an exception for unhandled
   * types or an association without a derived role.
   */
  public static List<String> getDependencies(IMFElement element) throws DerivationException {
    if (element instanceof IDomainClass) return DerivationHelper.getDependantElements((IDomainClass) element);
    if (element instanceof IAttribute) return DerivationHelper.getDependantElements((IAttribute) element);
    if (element instanceof IAssociationRole) return DerivationHelper.getDependantElements((IAssociationRole) element);
    if (element instanceof IAssociation) {
      IAssociationRole role = DomainModelHelper.getDerivedRole((IAssociation) element);
      if(role != null) return DerivationHelper.getDependantElements(role);
    }
    return new ArrayList<String>();
  }
}
