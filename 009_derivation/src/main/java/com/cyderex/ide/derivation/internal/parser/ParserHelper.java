/*
 * Turns OQL paths into nodes of a SQL document tree: FROM clauses of joined tables, target
 * variables, and select and group-by clauses. An OQL path is a list of model element ids that
 * starts with a class and walks through association roles to at most one final attribute. Ids are
 * resolved through the web project of the mapping provider's target database, and table and column
 * names come from the mapping provider. translatePath draws table aliases from
 * OQLParser.SQLAliasCount, and the merge methods combine clauses built from several paths.
 * rearrangeSQLAliases later renumbers those aliases from 1 and must come after
 * resetAliasRearrangeCount, which creates the shared alias map.
 */
package com.cyderex.ide.derivation.internal.parser;

import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.derivation.MappingProvider;
import com.cyderex.ide.derivation.internal.sqldom.SQLDomElement;
import com.cyderex.ide.derivation.internal.sqldom.SQLExpression;
import com.cyderex.ide.derivation.internal.sqldom.SQLFromClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLGroupByClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLHavingClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLJoinColumn;
import com.cyderex.ide.derivation.internal.sqldom.SQLOperand;
import com.cyderex.ide.derivation.internal.sqldom.SQLQueryDoc;
import com.cyderex.ide.derivation.internal.sqldom.SQLSelectClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLSelectStatement;
import com.cyderex.ide.derivation.internal.sqldom.SQLTable;
import com.cyderex.ide.derivation.internal.sqldom.SQLVariable;
import com.cyderex.ide.derivation.internal.sqldom.SQLWhereClause;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A helper class used by OQL parser to perform generic tasks.
 */
public class ParserHelper
{
    /**
     * Model that every id in an OQL path is looked up in; it is taken from the mapping provider in
     * the constructor.
     */
    private IWebProject project = null;

    /**
     * Factory for every SQL DOM node this helper builds, through createElement with a node kind
     * name.
     */
    private SQLQueryDoc queryDoc = null;

    /**
     * Source of the table, column, key and join-column names used to map classes, roles and
     * attributes to SQL.
     */
    private MappingProvider mp = null;

    /**
     * Maps each old table alias to its renumbered alias during rearrangeSQLAliases; it stays null
     * until resetAliasRearrangeCount creates it.
     */
    private Map tableAliasMap;

    /**
     * Next number handed out by rearrangeFromClause; it keeps growing across nested subqueries
     * until resetAliasRearrangeCount sets it back to 1.
     */
    private int aliasRearrangeCount = 1;

    public ParserHelper(MappingProvider mp, SQLQueryDoc queryDoc)
    {
        // The project is reached through the mapping provider, so mp must not be null and must
        // already have a target database.
        project = mp.getTargetDatabase()
                    .getWebProject();
        this.mp = mp;
        this.queryDoc = queryDoc;
    }

    public MappingProvider getMappingProvider()
    {
        return mp;
    }

    /**
     * All three kind checks resolve the id in the project and test the type of the result, so an
     * unknown id makes every check return false.
     */
    public boolean isAttribute(String id)
    {
        return project.getElementById(id) instanceof IAttribute;
    }

    public boolean isEntity(String id)
    {
        return project.getElementById(id) instanceof IDomainClass;
    }

    public boolean isAssociationRole(String id)
    {
        return project.getElementById(id) instanceof IAssociationRole;
    }

    /**
     * Builds one joined table per step whose table or key columns differ from the step before, and
     * stops at the first attribute. For example, [class, role, attribute] gives a FROM clause of
     * one to three tables, depending on how many steps reuse the previous table with the same
     * keys.
     */
    public SQLFromClause translatePath(List oqlPath) throws ParseException
    {

        SQLFromClause sqlPath =
                (SQLFromClause) queryDoc.createElement("FromClause");
        // An empty path fails here with IndexOutOfBoundsException rather than ParseException.
        String currStep = (String) oqlPath.get(0);
        if (!isEntity(currStep))
            throw new ParseException("First element in OQL path " + oqlPath +
                    " is not an entity.");
        IDomainClass currEntity =
                (IDomainClass) project.getElementById(currStep);
        String currTable = mp.getTable(currEntity);
        Map<String,String> currKeys = mp.getKeyAttributes(currEntity);

        SQLTable sqlTable =
                (SQLTable) queryDoc.createElement("Table");
        sqlTable.setName(currTable);
        // The alias counter is static on OQLParser, so aliases stay unique across every path
        // translated into the same query, not just within this one.
        sqlTable.addSQLAlias(getTableAlias(OQLParser.SQLAliasCount));
        OQLParser.SQLAliasCount++;
        sqlPath.add(sqlTable);

        IDomainClass lastEntity = null;
        String lastTable = null;
        Map<String,String> lastKeys = null;
        int i = 1;
        while (i < oqlPath.size())
        {

            // The previous step's class, table and key columns are kept so the next step can be
            // checked against them and joined to them.
            lastEntity = currEntity;
            lastTable = currTable;
            lastKeys = currKeys;

            currStep = (String) oqlPath.get(i);
            if (isAssociationRole(currStep))
            {
                IAssociationRole role =
                        (IAssociationRole) project.getElementById(currStep);
                IDomainClass sourceEntity = role.getSourceDomainClass();
                // The check goes both ways through the inheritance chain, so a role declared on a
                // superclass or a subclass of the previous class is accepted.
                if (!areInSameIsaHierarchy(sourceEntity, lastEntity))
                    throw new ParseException("Association " + currStep +
                            " does not originate from previous entity in OQL path " +
                            oqlPath);
                currEntity = role.getTargetDomainClass();
                currTable = mp.getTable(role);
                // The role's join columns are keyed by attribute id; they are compared with the
                // previous step's keys to decide whether a new join is needed.
                Map<String,String> sourceKeys = mp.getJoinColumns(role);

                // When the role maps onto the same table through the same columns as the previous
                // step, no join is added and the existing table is reused.
                if (!lastTable.equalsIgnoreCase(currTable)
                        || !sourceKeys.equals(lastKeys))
                {

                    sqlTable =
                            (SQLTable) queryDoc.createElement("Table");
                    sqlTable.setName(currTable);
                    sqlTable.setJoin(lastTable);

                    // Each join column pairs the role's column with the previous table's column
                    // for the same attribute id.
                    for (String attrId : sourceKeys.keySet() )
                    {

                        SQLJoinColumn sqlJoinColumn =
                                (SQLJoinColumn) queryDoc
                                        .createElement("JoinColumn");
                        sqlJoinColumn.setColumn(sourceKeys.get(attrId));
                        String targetColumn = lastKeys.get(attrId);
                        sqlJoinColumn.setTargetColumn(targetColumn);
                        sqlTable.addJoinColumn(sqlJoinColumn);
                    }

                    sqlTable.addSQLAlias(getTableAlias(OQLParser.SQLAliasCount));
                    OQLParser.SQLAliasCount++;
                    sqlPath.add(sqlTable);
                }

                IAssociationRole inverseRole = role.getInverseRole();
                // Keys for the next step come from the inverse role, which describes this role's
                // target side, so a following step joins on the target's columns.
                currKeys = mp.getJoinColumns(inverseRole);

            } else if (isAttribute(currStep))
            {

                IAttribute attr =
                        (IAttribute) project.getElementById(currStep);
                if (!areInSameIsaHierarchy(attr.getParentDomainClass(),lastEntity))
                    throw new ParseException("Attribute " + currStep +
                            " in OQL path " + oqlPath +
                            " does not belong to previous entity " +
                            lastEntity.valueOf("@id") + " in path.");
                
                currTable = mp.getTable(attr);
                currKeys = mp.getKeyAttributes(attr);

                // An attribute stored in another table, such as a subclass or secondary table, is
                // joined to the previous table on matching key attribute ids; otherwise its column
                // is read from the previous table.
                if (!currTable.equalsIgnoreCase(lastTable)
                        || !currKeys.equals(lastKeys))
                {

                    sqlTable =
                            (SQLTable) queryDoc.createElement("Table");
                    sqlTable.setName(currTable);
                    sqlTable.setJoin(lastTable);

                    for (String attrId : currKeys.keySet() )
                    {
                        SQLJoinColumn sqlJoinColumn =
                                (SQLJoinColumn) queryDoc
                                        .createElement("JoinColumn");
                        sqlJoinColumn.setColumn(currKeys.get(attrId));

                        sqlJoinColumn.setTargetColumn(lastKeys.get(attrId));
                        sqlTable.addJoinColumn(sqlJoinColumn);
                    }

                    sqlTable.addSQLAlias(getTableAlias(OQLParser.SQLAliasCount));
                    OQLParser.SQLAliasCount++;
                    sqlPath.add(sqlTable);
                }
                // An attribute ends the walk; the check after the loop rejects any steps that
                // follow it.
                break;
            } else
                throw new ParseException(currStep + " in OQL path " + oqlPath +
                        " is neither a relationship nor an attribute.");

            i++;
        }
        // The loop only stops early on an attribute, so this is true exactly when something
        // follows it. For example, with size 3 and the attribute at index 1, 1 < 2 throws, but an
        // attribute at index 2 passes.
        if (i < oqlPath.size() - 1)
            throw new ParseException("OQL path " + oqlPath +
                    " contains attribute " + currStep +
                    " which is not at the end of the path.");
        return sqlPath;
    }

    /**
     * Returns true when either class is the other or one of its ancestors, so the result does not
     * depend on argument order. Two sibling subclasses of a common parent give false.
     */
    public static boolean areInSameIsaHierarchy(IDomainClass ent1, IDomainClass ent2)
    {
        List<IDomainClass> entities = DomainClassHelper.getAncestorEntitiesAndSelf(ent1);
        if( entities.contains(ent2) )
            return true;
        
        entities = DomainClassHelper.getAncestorEntitiesAndSelf(ent2);
        return entities.contains(ent1);
    }

    /**
     * Returns a table alias built from the given counter.
     * 
     * @param count
     * @return a table alias
     */
    public static String getTableAlias(int count)
    {
        // For example, count 3 gives "AL3"; translatePath and rearrangeFromClause both build their
        // aliases here.
        return "AL" + Integer.toString(count);
    }

    /**
     * Combines two FROM clauses: every table of first comes first in the result, then the tables
     * of second that first.getTable does not match. If either argument is null, the other is
     * returned as it is, with no new clause built.
     */
    public SQLFromClause mergeSQLPaths(SQLFromClause first, SQLFromClause second)
    {
        if (first == null)
            return second;
        if (second == null)
            return first;
        List<SQLTable> firstTabList = first.getTableList();
        // Maps each table of first to its clone in the result, so a match found through
        // first.getTable can be updated in the result.
        Map<SQLTable,SQLTable> tempTabMap = new HashMap<SQLTable,SQLTable>();
        List<SQLTable> secondTabList = second.getTableList();
        SQLFromClause result = (SQLFromClause) queryDoc
                .createElement("FromClause");

        for (SQLTable tab : firstTabList)
        {
            SQLTable cloned = (SQLTable) ((SQLDomElement) tab).clone();
            tempTabMap.put(tab, cloned);
            result.add(cloned);
        }

        for (SQLTable tab : secondTabList)
        {
            SQLTable exTab = first.getTable(tab);
            if (exTab == null)
                result.add((SQLTable) ((SQLDomElement) tab).clone());
            else
            {
                exTab = tempTabMap.get(exTab);
                // A matched table keeps the aliases from both paths, so variables built against
                // either alias still point at the single merged table.
                exTab.addSQLAliases(tab.getSQLAliases());
                // if there is at least one inner join to the table,
                // the join type becomes an inner join
                exTab.setJoinType(overlapJoinTypes(exTab.getJoinType(), (tab
                        .getJoinType())));
            }
        }

        return result;
    }

    // join types: 0 = none, 1 = left join, 2 = inner join
    private static int overlapJoinTypes(int jt1, int jt2)
    {
        // A zero type leaves the other side unchanged. For example, (0, 1) gives 1, (1, 2) gives
        // INNER_JOIN, and (1, 1) gives LEFT_JOIN.
        if (jt1 == 0)
            return jt2;
        if (jt2 == 0)
            return jt1;
        if (jt1 == SQLFromClause.INNER_JOIN || jt2 == SQLFromClause.INNER_JOIN)
            return SQLFromClause.INNER_JOIN;
        return SQLFromClause.LEFT_JOIN;
    }

    /**
     * Builds the variables that a path selects, based on its last element: the key columns of a
     * lone class, the single column of an attribute, or the key columns a role points to.
     */
    public List<SQLVariable> getSQLTarget(List oqlPath) throws ParseException
    {

        List<SQLVariable> result = new ArrayList<SQLVariable>();
        String lastEl = (String) oqlPath.get(oqlPath.size() - 1);
        if (isEntity(lastEl))
        {
            // A class can only be a target when it is the whole path; after a role, the role's own
            // branch covers the target class.
            if (oqlPath.size() != 1)
            {
                throw new ParseException("Class " + lastEl +
                        " is not allowed at the end of OQL path " + oqlPath);
            }
            IDomainClass lastEnt =
                    (IDomainClass) project.getElementById(lastEl);
            Map<String,String> keys = mp.getKeyAttributes(lastEnt);
            for (String attrId : keys.keySet())
            {
				SQLVariable variable = (SQLVariable) queryDoc
                        .createElement("Variable");
				variable.set(mp.getTable(lastEnt), keys.get(attrId));
                variable.setAttributeId(attrId);
                // Type 1 is used for key-column targets, here and for roles, and type 2 for a
                // single attribute column.
                variable.setTargetType(1);
                result.add(variable);
            }
            return result;

        }
        if (isAttribute(lastEl))
        {
            SQLVariable variable =
                    (SQLVariable) queryDoc.createElement("Variable");
            IAttribute attr = (IAttribute) project.getElementById(lastEl);
            String attTable = mp.getTable(attr);
            String attColumn = mp.getColumn(attr);
            variable.set(attTable, attColumn);
            variable.setAttributeId(attr.valueOf("@id"));
            // A blob stored in the database also gets the extra column from getBlobColumn; blobs
            // with any other storage type keep only their main column.
            if ("blob".equals(attr.valueOf("@type")) && "database".equals(attr.valueOf("@storageType")) ) {
                variable.setBlobColumn(mp.getBlobColumn(attr));
            }
            variable.setTargetType(2);
            result.add(variable);
            return result;

        } else if (isAssociationRole(lastEl))
        {
            IAssociationRole lastRole =
                    (IAssociationRole) project.getElementById(lastEl);
            IAssociationRole iverseRole = lastRole.getInverseRole();
            // The inverse role's join columns are the columns, keyed by attribute id, that
            // identify the role's target rows; they are read from the role's own table.
            Map<String,String> joincColumnMap = mp.getJoinColumns(iverseRole);
            for (String attrId : joincColumnMap.keySet())
            {
				SQLVariable variable = (SQLVariable) queryDoc
                        .createElement("Variable");
				variable.set(mp.getTable(lastRole), joincColumnMap.get(attrId));
                variable.setAttributeId(attrId);
				variable.setTargetType(1);
				result.add(variable);
            }
            return result;

        } else
            throw new ParseException("Last element in OQL path " + oqlPath +
                    " is neither an entity, nor an attribute, nor a relationship.");

    }

    /**
     * Gives the same key-column variables as the lone-class case of getSQLTarget, but takes a
     * single class id instead of a path.
     */
    public List<SQLVariable> getVariables(String entId) throws ParseException
    {
        if (!isEntity(entId))
            throw new ParseException(entId + " is not an entity.");
        List<SQLVariable> result = new ArrayList<SQLVariable>();
        IDomainClass ent = (IDomainClass) project.getElementById(entId);
        Map<String,String> keys = mp.getKeyAttributes(ent);
        for (String attrId : keys.keySet())
        {
			SQLVariable variable = (SQLVariable) queryDoc
                    .createElement("Variable");
			variable.set(mp.getTable(ent), keys.get(attrId));
            variable.setAttributeId(attrId);
			variable.setTargetType(1);
			result.add(variable);
        }
        return result;
    }

    /**
     * Returns 2 when any role along the path has maxCard "N", compared without regard to case, and
     * 1 otherwise. It runs the same checks on the path as translatePath. For example, [class, role
     * with maxCard N, attribute] gives 2.
     */
    public int getTargetMaxCard(List oqlPath) throws ParseException
    {
        int result = 1;
        String currStep = (String) oqlPath.get(0);
        if (!isEntity(currStep))
            throw new ParseException("First element in OQL path " + oqlPath +
                    " is not an class.");
        IDomainClass currEntity =
                (IDomainClass) project.getElementById(currStep);

        IDomainClass lastEntity = null;
        int i = 0;
        i = 1;
        while (i < oqlPath.size())
        {
            lastEntity = currEntity;
            currStep = (String) oqlPath.get(i);
            if (isAssociationRole(currStep))
            {
                IAssociationRole role =
                        (IAssociationRole) project.getElementById(currStep);
                if (!areInSameIsaHierarchy(role.getSourceDomainClass(), lastEntity))
                    throw new ParseException("Association " + currStep +
                            " does not originate from previous entity in OQL path " +
                            oqlPath);
                currEntity = role.getTargetDomainClass();
                // Once set to 2, the result stays 2 even if later roles are single-valued.
                if (role.valueOf("@maxCard").equalsIgnoreCase("N"))
                    result = 2;
            } else if (!isAttribute(currStep))
                throw new ParseException(currStep + " in OQL path " + oqlPath +
                        " is neither a association nor an attribute.");
            else
                break;
            i++;
        }

        if (i < oqlPath.size() - 1)
            throw new ParseException("OQL path " + oqlPath +
                    " contains attribute " + currStep +
                    " which is not at the end of the path.");
        return result;
    }

    /**
     * Keeps every variable of first and adds those of second that hasVariable does not already
     * find, so a variable shared by both appears once. A null argument returns the other
     * unchanged.
     */
    public SQLGroupByClause mergeGroupByClauses(SQLGroupByClause first,
            SQLGroupByClause second)
    {
        if (first == null)
            return second;
        if (second == null)
            return first;

        List<SQLVariable> firstVarList = first.getVariableList();
        List<SQLVariable> secondVarList = second.getVariableList();
        SQLGroupByClause result = (SQLGroupByClause) queryDoc
                .createElement("GroupByClause");
        for (SQLVariable var : firstVarList)
            result.add((SQLVariable) ((SQLDomElement) var).clone());

        for (SQLVariable var : secondVarList)
        {

            if (!result.hasVariable(var))
                result.add((SQLVariable) ((SQLDomElement) var).clone());
        }
        return result;
    }

    /**
     * Retuns true if container starts with all elements of item *IN THE SAME ORDER*.
     * If container is null the method will return false.
     *
     * @param item a non null list
     * @param container a list to contain item
     * @return true if container contains item
     */
    public static boolean isContained(List item, List container)
    {
        // Elements are cast to String, so lists holding other types throw ClassCastException. For
        // example, [A, B] in [A, B, C] gives true and [B] in [A, B] gives false.
        if (container == null)
            return false;
        if (item.size() > container.size())
            return false;
        for (int i = 0; i < item.size(); i++)
        {
            String it = (String) item.get(i);
            String co = (String) container.get(i);
            if (!it.equals(co))
                return false;
        }
        return true;
    }

    /**
     * Generates a SQL select clause to select all attributes of a give entity
     * (including key and oid attributes).
     * 
     * @param entOid
     *            id of entity to be selected
     * @throws ParseException
     *             if entOid is not an entity id
     * @return the newly created select clause
     */
    public SQLSelectClause selectAllAttributes(String entOid, String alias)
            throws ParseException
    {
        SQLSelectClause result = (SQLSelectClause) queryDoc
                .createElement("SelectClause");
        if (!isEntity(entOid)) throw new ParseException(entOid + " is not an entity.");
        IDomainClass ent = (IDomainClass) project.getElementById(entOid);
        
        // An empty alias makes the columns use the mapped table name; any other alias is written
        // as the table qualifier.
        String table = "";
        if (alias.equals("")) {
            table = mp.getTable(ent);
        } else {
            table = alias;
        }
        
        // Key columns come first, each aliased by its own column name, so result rows can be read
        // by column name.
        Map<String,String> keys = mp.getKeyAttributes(ent);
        for (String attrId : keys.keySet())
        {
            SQLExpression oidExp = (SQLExpression) queryDoc
                            .createElement("Expression");
            SQLOperand oidOp = (SQLOperand) queryDoc.createElement("Operand");
            SQLVariable oidVar = (SQLVariable) queryDoc.createElement("Variable");
            oidExp.add(oidOp);
            oidVar.set(table, keys.get(attrId));
            oidVar.setAttributeId(attrId);
            oidOp.add(oidVar);
            oidExp.addAlias(keys.get(attrId));
            result.add(oidExp);
        }
            

        for (IAttribute attr : ent.getAttributeList())
        {
            // Keys are skipped because the key loop above already added them, and attributes with
            // a derivation query are not selected here.
            if( isKey(attr) || attr.hasDerivationQuery() )
            {
                continue;
            }
            SQLExpression attExp = (SQLExpression) queryDoc
                            .createElement("Expression");
            SQLOperand attOp = (SQLOperand) queryDoc.createElement("Operand");
            attExp.add(attOp);
            String column = mp.getColumn(attr);
            SQLVariable attVar = (SQLVariable) queryDoc.createElement("Variable");
            attVar.set(table, column);
            attVar.setAttributeId(attr.valueOf("@id"));
            attOp.add(attVar);
            attExp.addAlias(column);
            result.add(attExp);
        }
        return result;
    }
    
    public SQLSelectClause selectOidAttribute(String entOid, String alias)
    throws ParseException
    {
        SQLSelectClause result = (SQLSelectClause) queryDoc
                .createElement("SelectClause");
        if (!isEntity(entOid)) throw new ParseException(entOid + " is not an entity.");
        
        IDomainClass ent = (IDomainClass) project.getElementById(entOid);
        // isBlank treats null, empty and whitespace-only aliases alike and falls back to the table
        // name, unlike selectAllAttributes, which only checks for an empty alias.
        String table = StringUtils.isBlank(alias) ? mp.getTable(ent) : alias;
        Map<String,String> keys = mp.getKeyAttributes(ent);
        for (String attrId :keys.keySet())
        {
            SQLExpression oidExp = (SQLExpression) queryDoc.createElement("Expression");
            oidExp.addAlias(keys.get(attrId));            
            SQLOperand oidOp = (SQLOperand) queryDoc.createElement("Operand");
            oidExp.add(oidOp);
            SQLVariable oidVar = (SQLVariable) queryDoc.createElement("Variable");
            oidVar.set(table, keys.get(attrId));
            oidVar.setAttributeId(attrId);
            oidOp.add(oidVar);
            result.add(oidExp);
        }
        // DISTINCT keeps each object id once when joins would repeat rows.
        result.setDistinct(true);
        return result;
    }
    
    
    /**
     * Mirrors selectAllAttributes for GROUP BY: key columns first, then every non-key attribute
     * without a derivation query, with no column aliases.
     */
    public SQLGroupByClause groupByAllAttributes(String entOid, String alias)
    throws ParseException
    {
        SQLGroupByClause result = (SQLGroupByClause) queryDoc
                .createElement("GroupByClause");
        if (!isEntity(entOid)) throw new ParseException(entOid + " is not an entity.");
        
        IDomainClass ent = (IDomainClass) project.getElementById(entOid);
        String table = StringUtils.isBlank(alias) ? mp.getTable(ent) : alias;
        
        Map<String,String> keys = mp.getKeyAttributes(ent);
        for (String attrId : keys.keySet() )
        {
            SQLVariable oidVar = (SQLVariable) queryDoc.createElement("Variable");
            oidVar.set(table, keys.get(attrId));
            oidVar.setAttributeId(attrId);
            result.add(oidVar);
        }
            

        for (IAttribute attr : ent.getAttributeList())
        {
            if( isKey(attr) || attr.hasDerivationQuery() )
            {
                continue;
            }
            String column = mp.getColumn(attr);
            SQLVariable attVar = (SQLVariable) queryDoc
                    .createElement("Variable");
            attVar.set(table, column);
            attVar.setAttributeId(attr.valueOf("@id"));
            result.add(attVar);
        }
            

        return result;
    }

    /**
     * Mirrors selectOidAttribute for GROUP BY, grouping on the key columns only.
     */
    public SQLGroupByClause groupByOidAttribute(String entOid, String alias)
    throws ParseException
    {
        SQLGroupByClause result = (SQLGroupByClause) queryDoc
                .createElement("GroupByClause");
        if (!isEntity(entOid)) throw new ParseException(entOid + " is not an entity.");
        
        IDomainClass ent = (IDomainClass) project.getElementById(entOid);
        String table = StringUtils.isBlank(alias) ? mp.getTable(ent) : alias;
        
        Map<String,String> keys = mp.getKeyAttributes(ent);
        for (String attrId : keys.keySet())
        {
            SQLVariable oidVar = (SQLVariable) queryDoc.createElement("Variable");
            oidVar.set(table, keys.get(attrId));
            oidVar.setAttributeId(attrId);
            result.add(oidVar);
        }
        return result;
    }
    
    /**
     * Renumbers every table alias of the statement as AL1, AL2 and onwards in FROM-clause order,
     * then rewrites the table of every variable in the select, where, group-by and having clauses
     * through tableAliasMap. Nested statements go through this method again and continue the
     * numbering.
     */
    public void rearrangeSQLAliases(SQLSelectStatement query) {
        List<SQLDomElement> queryParts = query.selectElements("*");
        // The child at index 1 is taken as the FROM clause; the FROM clause is renumbered first so
        // the map is complete before any variable is rewritten.
        rearrangeFromClause((SQLFromClause) queryParts.get(1));
        for (SQLDomElement part : queryParts) {
            if (part instanceof SQLSelectClause || part instanceof SQLWhereClause || part instanceof SQLGroupByClause || part instanceof SQLHavingClause) {
                rearrangeOtherClause(part);                
            }
        }
    }
    
    private void rearrangeOtherClause(SQLDomElement part) {
        // Walks every child: nested select statements are fully renumbered, variables are
        // rewritten, and anything else is searched further.
        for( SQLDomElement child : part.selectElements("*") ) {
            if (child instanceof SQLSelectStatement) {
                // A subquery's FROM clause gets the next numbers and adds its entries to the
                // shared map. For example, an outer FROM with two tables gives AL1 and AL2, and a
                // subquery table gives AL3.
                rearrangeSQLAliases((SQLSelectStatement) child);
            } else if (child instanceof SQLVariable) {
                SQLVariable var = (SQLVariable) child;
                var.setTable((String) tableAliasMap.get(var.getTable()));
            } else {
                rearrangeOtherClause(child);                
            }
        }
    }
    
    /**
     * Must be called before each top-level rearrangeSQLAliases, because the map starts null; it
     * also restarts numbering at AL1.
     */
    public void resetAliasRearrangeCount() {
        tableAliasMap = new HashMap();
        aliasRearrangeCount = 1;
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void rearrangeFromClause(SQLFromClause fromCl) {
     
        // A merged table can carry several old aliases, and all of them map to its one new alias.
        // For example, a first table holding AL5 and AL9 gets AL1, and both map to AL1.
        for (SQLTable tab : fromCl.getTableList()){
            List<String> oldAliases = tab.getSQLAliases();
            String newAlias = getTableAlias(aliasRearrangeCount);
            for (String oldAlias : oldAliases) {
                tableAliasMap.put(oldAlias, newAlias);
            }
            tab.addAliasAttribute(newAlias);
            aliasRearrangeCount++;
        }
    }
    
    public static boolean isKey(IAttribute attr) {
        // Only the exact value "true" marks a key; a missing value or any other case counts as
        // non-key.
        return "true".equals(attr.valueOf("@key"));
    }
}
