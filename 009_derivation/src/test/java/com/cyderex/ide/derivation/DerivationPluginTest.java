/*
 * Checks what DerivationPlugin produces for one small in-memory domain model: view SQL for an
 * aggregated, an imported and a role query and for a derived class, the readable query,
 * dependencies and type, parse failures, cycles and the quoting of each database type. loadModel
 * runs once, before every test. It puts a DBConfig read from the commons.db folder into the
 * plug-in's private field by reflection, creates the plug-in activator, then parses MODEL with
 * dom4j and wraps its root through XmlModel. The dom4j document is static state shared by all
 * tests. Two tests edit the database element and undo the edit in a finally block, so later tests
 * see the type MODEL sets and no extra property.
 */
package com.cyderex.ide.derivation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.DBConfig;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.derivation.internal.parser.DerivationHelper;
import com.cyderex.ide.derivation.internal.parser.ParseException;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IWebProject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Derivation queries of a small
 * domain model (customers and their orders) turned into view SQL as the database synchronizer asks
 * for it, for each database type of commons.db's DBConfig.xml; readable form, type, dependencies,
 * expansion of calculated attributes, parse errors and cycles, and the quoting of names.
 */
public class DerivationPluginTest {

	/**
	 * Queries name elements by id (att5, role1) and the view SQL uses db:table and db:column, so
	 * the readable form, the dependencies and the SQL can each be checked on their own. Customer
	 * holds the aggregated att3, five broken attributes built by bad, lab1 which uses the
	 * calculated cal1, and cyc1 and cyc2 which point at each other. role1 leads from Customer to
	 * Order, role2 leads back, and role3 carries its own query to Invoice. &gt; is the XML escape
	 * of >.
	 */
	private static final String MODEL = "<WebProject id='prj' xmlns:db='http://www.cyderex.com/2006/WebML/Database'>"
			+ "<DomainModel id='dm'>"
			+ "<Class id='ent1' name='Customer' db:database='db1' db:table='CUSTOMER'>"
			+ "<Attribute id='att1' name='oid' type='integer' key='true' db:column='OID'/>"
			+ "<Attribute id='att2' name='name' type='string' db:column='NAME'/>"
			+ "<Attribute id='att3' name='orderTotal' type='float' db:table='CUSTOMER_TOTAL_VIEW'"
			+ " derivationQuery='calculated::sum(Self.role1.att5) where Self.role1.att5 &gt; 10'>"
			+ "<db:JoinColumn attribute='att1' name='OID'/></Attribute>"
			+ bad("bad1", "sum(Self.role1.att5") + bad("bad2", "Self.role1.att9") + bad("bad3", "Self.role2.att2")
			+ bad("bad4", "Self.att2 &gt; ") + bad("bad5", "Self.att2 # 1")
			+ "<Attribute id='lab1' name='label' type='string' db:table='CUSTOMER_LABEL'"
			+ " derivationQuery=\"calculated::Self.att2 || ' ' || Self.cal1\"><db:JoinColumn attribute='att1' name='OID'/></Attribute>"
			+ "<Attribute id='cal1' name='shout' type='string' derivationQuery=\"simpleCalculated::Self.att2 || '!'\"/>"
			+ "<Attribute id='cyc1' name='cyc1' type='integer' derivationQuery='simpleCalculated::Self.cyc2 + 1'/>"
			+ "<Attribute id='cyc2' name='cyc2' type='integer' derivationQuery='simpleCalculated::Self.cyc1 + 1'/>"
			+ "</Class>"
			+ "<Class id='ent4' name='GoodCustomer' db:database='db1' db:table='GOOD_CUSTOMER'"
			+ " derivationQuery=\"derived::ent1(as SuperClass) where SuperClass.att2 beginswith 'A' or SuperClass.att2 is null\">"
			+ "<Generalization superClass='ent1'><db:JoinColumn attribute='att1' name='OID'/></Generalization></Class>"
			+ "<Class id='ent2' name='Order' db:database='db1' db:table='ORDERS'>"
			+ "<Attribute id='att4' name='oid' type='integer' key='true' db:column='OID'/>"
			+ "<Attribute id='att5' name='amount' type='float' db:column='AMOUNT'/>"
			+ "<Attribute id='att6' name='customerNameImportedIntoTheOrderView' type='string'"
			+ " db:table='ORDER_NAME_VIEW' derivationQuery='simpleImported::Self.role2.att2'>"
			+ "<db:JoinColumn attribute='att4' name='OID'/></Attribute>"
			+ "</Class>"
			+ "<Association id='ass1' name='CustomerToOrder' sourceClass='ent1' targetClass='ent2' db:table='ORDERS'>"
			+ "<AssociationRole1 id='role1' name='orders' maxCard='N'><db:JoinColumn attribute='att1' name='CUSTOMER_OID'/></AssociationRole1>"
			+ "<AssociationRole2 id='role2' name='customer' maxCard='1'><db:JoinColumn attribute='att4' name='OID'/></AssociationRole2>"
			+ "</Association>"
			+ "<Class id='ent3' name='Invoice' db:database='db1' db:table='INVOICE'>"
			+ "<Attribute id='att7' name='oid' type='integer' key='true' db:column='INVOICE_IDENTIFIER_OF_THE_VIEW_COL'/>"
			+ "<Attribute id='att8' name='total' type='integer' db:column='TOTAL'/>"
			+ "</Class>"
			+ "<Association id='ass2' name='BigInvoices' sourceClass='ent1' targetClass='ent3' derivationQuery='new::x'>"
			+ "<AssociationRole1 id='role3' name='bigInvoices' maxCard='N'"
			+ " derivationQuery='new::Self TO ent3(as TargetClass) where TargetClass.att8 &gt; 100'/>"
			+ "<AssociationRole2 id='role4' name='customer' maxCard='N'/>"
			+ "</Association>"
			+ "</DomainModel>"
			+ "<db:Database id='db1' name='db' type='PostgreSQL 9'/>"
			+ "</WebProject>";

	/**
	 * Each broken attribute gets its own view table V_<id> and a join column on att1, so only its
	 * query text can make generation fail. The id is also its name, so the message check in
	 * badQueriesFailWithTheParserMessage holds whichever of the two the message uses.
	 */
	private static String bad(String id, String query) {
		return "<Attribute id='" + id + "' name='" + id + "' type='string' db:table='V_" + id + "' derivationQuery='calculated::"
				+ query + "'><db:JoinColumn attribute='att1' name='OID'/></Attribute>";
	}

	/**
	 * Parsed model shared by all tests; two tests change the db1 element in place, and db below is
	 * a view over that same element.
	 */
	private static Document doc;

	private static IWebProject project;

	/**
	 * The database element db1; its type attribute selects the SQL dialect, and it is read again
	 * on each generation call.
	 */
	private static IDatabase db;

	/**
	 * Must run before any test: the plug-in's static methods need the database types and the
	 * activator, and the tests need the wrapped model.
	 */
	@BeforeClass
	public static void loadModel() throws Exception {
		// What the running platform provides: the database types of the commons.db bundle and
		// this plug-in's activator. The "webml" model itself needs the platform (its clipboard
		// handlers look up bundles), so the model is read through XmlModel.
		Field config = DBPlugin.class.getDeclaredField("config");
		// The config field is private, so reflection opens it. The relative path only resolves
		// when the tests run from this plug-in's folder with commons beside it.
		config.setAccessible(true);
		try (InputStream in = new FileInputStream("../commons/db/" + DBPlugin.DB_CONFIG_ENTRY)) {
			config.set(DBPlugin.getDefault(), new DBConfig(in));
		}
		// Created for its side effect only; the object is not kept.
		new DerivationPlugin();
		doc = new SAXReader().read(new StringReader(MODEL));
		// The root comes back as a dynamic proxy of IWebProject, so every model call the
		// derivation code makes is answered by XmlModel.invoke.
		project = (IWebProject) XmlModel.wrap(doc.getRootElement());
		db = (IDatabase) project.getElementById("db1");
	}

	/**
	 * Fails with a ClassCastException if the id names something other than an attribute.
	 */
	private static IAttribute attribute(String id) {
		return (IAttribute) project.getElementById(id);
	}

	@Test
	public void aggregatedAttributeBecomesAGroupedViewOverTheRole() throws Exception {
		// role1 is many-valued. The view therefore left-joins ORDERS (AL2) to CUSTOMER (AL1) on
		// the role's join column CUSTOMER_OID, sums AMOUNT, groups by the key OID, and turns the
		// query's where part into the SQL where.
		DerivationQuery query = DerivationPlugin.getQuery(attribute("att3"), db);
		String sql = query.getQuery();
		assertEquals("select distinct AL1.\"OID\" as \"OID\", sum(AL2.\"AMOUNT\") as \"DER_ATTR\"\n"
				+ "from  \"CUSTOMER\" AL1 \n"
				+ "               left outer join \"ORDERS\" AL2 on AL1.\"OID\"=AL2.\"CUSTOMER_OID\"\n"
				+ "where AL2.\"AMOUNT\" > 10\n"
				+ "group by AL1.\"OID\"", sql);
		// Columns pair each attribute id with its view column, key first: att1 keeps its column
		// OID and the derived att3 is DER_ATTR.
		List<Pair<String, String>> columns = query.getColumns();
		assertEquals("att1", columns.get(0).first);
		assertEquals("OID", columns.get(0).second);
		assertEquals("att3", columns.get(1).first);
		assertEquals("DER_ATTR", columns.get(1).second);
	}

	@Test
	public void importedAttributeFollowsTheSingleRoleAndItsFormulaHasNoAliases() throws Exception {
		String sql = DerivationPlugin.getQuery(attribute("att6"), db).getQuery();
		// att6 follows role2 (maxCard 1) from Order to Customer. The join now goes from ORDERS'
		// CUSTOMER_OID to CUSTOMER's OID, the reverse of the role1 view.
		assertTrue(sql, sql.startsWith("select distinct AL1.\"OID\" as \"OID\", AL2.\"NAME\" as \"DER_ATTR\"\nfrom  \"ORDERS\" AL1 "));
		assertTrue(sql, sql.contains("left outer join \"CUSTOMER\" AL2 on AL1.\"CUSTOMER_OID\"=AL2.\"OID\""));
		// The formula on its own names the column without any AL alias.
		assertEquals("\"NAME\"", DerivationPlugin.getAttributeFormula(attribute("att6"), new MappingProvider(db)));
	}

	@Test
	public void derivedRolePairsSourceAndTargetKeysWithAliasesOfAtMost30Characters() throws Exception {
		DerivationQuery query = DerivationPlugin.getQuery(project.getElementById("role3"), db);
		// role3 has no join columns, so both tables are listed comma-separated and only the where
		// links them. Source and target keys get S_ and T_ prefixes. T_ plus
		// INVOICE_IDENTIFIER_OF_THE_VIEW_COL is 36 characters, and only the first 30 are kept:
		// T_INVOICE_IDENTIFIER_OF_THE_VI.
		assertEquals("select distinct AL1.\"OID\" as \"S_OID\", AL2.\"INVOICE_IDENTIFIER_OF_THE_VIEW_COL\" as \"T_INVOICE_IDENTIFIER_OF_THE_VI\"\n"
				+ "from  \"CUSTOMER\" AL1 ,\n         \"INVOICE\" AL2 \n"
				+ "where AL2.\"TOTAL\" > 100", query.getQuery());
		assertEquals("att7", query.getColumns().get(1).first);
	}

	@Test
	public void derivedClassSelectsItsSuperclassRowsMeetingTheCondition() throws Exception {
		// ent4 selects its superclass's columns from CUSTOMER without distinct. beginswith becomes
		// like, with the pattern built by concatenating 'A' and '%', and or becomes OR.
		assertEquals("select AL1.\"OID\" as \"OID\", AL1.\"NAME\" as \"NAME\"\n"
				+ "from  \"CUSTOMER\" AL1 \n"
				+ "where AL1.\"NAME\" like ('A'||'%') OR AL1.\"NAME\" is null ",
				DerivationPlugin.getQuery(project.getElementById("ent4"), db).getQuery());
	}

	@Test
	public void readableQueryAndDependenciesUseTheModelElements() throws Exception {
		// Ids are replaced by names and the calculated:: prefix is dropped. Dependencies list
		// role1 and att5 once each, in query order, although the query repeats both. The type is
		// float, the type of att5.
		assertEquals("sum(Self.orders.amount) where Self.orders.amount > 10",
				DerivationPlugin.getUserFriendlyDerivationQuery(attribute("att3")));
		assertEquals("[role1, att5]", DerivationPlugin.getDependencies(attribute("att3")).toString());
		assertEquals("float", DerivationPlugin.getDerivedAttributeType(attribute("att3"), "calculated::sum(Self.role1.att5)"));
	}

	@Test
	public void badQueriesFailWithTheParserMessage() {
		// unclosed bracket, unknown id, role that does not start from Self's class, missing operand,
		// unknown character
		for (String id : new String[] {"bad1", "bad2", "bad3", "bad4", "bad5"}) {
			// fail throws an AssertionError, which the catch for DerivationException does not
			// take, so a query that does generate SQL fails the test.
			try {
				DerivationPlugin.getQuery(attribute(id), db);
				fail("no error for " + id);
			} catch (DerivationException e) {
				// The message must start with the fixed text followed by the attribute's id, and
				// the cause must be the parser's exception itself.
				assertTrue(id + ": " + e.getMessage(), e.getMessage().startsWith("Unable to generate view for attribute: " + id));
				assertTrue(id + ": " + e.getCause(), e.getCause() instanceof ParseException);
			}
		}
	}

	@Test
	public void eachShippedDatabaseGetsItsQuotesConcatenationAndPattern() throws Exception {
		// The dom4j element behind db; setting its type attribute switches the dialect seen by the
		// next generation call.
		Element dbElement = (Element) doc.selectSingleNode("//*[@id='db1']");
		StringBuilder out = new StringBuilder();
		try {
			// Types come in DBConfig order, which is the order the expected text below lists them
			// in.
			for (IDBType type : DBPlugin.getDefault().getDBConfig().getDBTypes()) {
				dbElement.addAttribute("type", type.getName());
				String sql = DerivationPlugin.getQuery(project.getElementById("ent4"), db).getQuery();
				// Only the last SQL line, the where clause, is kept, together with lab1's formula.
				// The formula expands cal1, so NAME appears twice.
				out.append(type.getName()).append(": ").append(sql.substring(sql.lastIndexOf('\n') + 1)).append(" | ")
						.append(DerivationPlugin.getAttributeFormula(attribute("lab1"), new MappingProvider(db))).append('\n');
			}
		} finally {
			// Puts back the type MODEL sets, so the tests that follow still get the default
			// dialect.
			dbElement.addAttribute("type", "PostgreSQL 9");
		}
		String pg = " like ('A'||'%') OR AL1.\"NAME\" is null  | (\"NAME\"||' '||\"NAME\"||'!')\n";
		// The dialects differ in identifier quotes (double quotes, backquotes, square brackets),
		// in concatenation (||, + or a concat function) and in whether the like pattern and the
		// formula are bracketed.
		assertEquals("MySQL: where AL1.`NAME` like concat('A', '%') OR AL1.`NAME` is null  | concat(`NAME`, ' ', `NAME`, '!')\n"
				+ "MySQL (InnoDB): where AL1.`NAME` like concat('A', '%') OR AL1.`NAME` is null  | concat(`NAME`, ' ', `NAME`, '!')\n"
				+ "PostgreSQL 8: where AL1.\"NAME\"" + pg + "PostgreSQL 9: where AL1.\"NAME\"" + pg
				+ "PostgreSQL 9.4: where AL1.\"NAME\"" + pg + "Apache Derby: where AL1.\"NAME\"" + pg
				+ "H2 (in-memory): where AL1.\"NAME\"" + pg
				+ "Oracle 10g: where AL1.\"NAME\" like 'A'||'%' OR AL1.\"NAME\" is null  | \"NAME\"||' '||\"NAME\"||'!'\n"
				+ "Oracle 11g: where AL1.\"NAME\" like 'A'||'%' OR AL1.\"NAME\" is null  | \"NAME\"||' '||\"NAME\"||'!'\n"
				+ "Microsoft SQL Server: where AL1.[NAME] like ('A'+'%') OR AL1.[NAME] is null  | ([NAME]+' '+[NAME]+'!')\n"
				+ "Sybase: where AL1.\"NAME\" like ('A'+'%') OR AL1.\"NAME\" is null  | (\"NAME\"+' '+\"NAME\"+'!')\n", out.toString());
	}

	@Test
	public void calculatedAttributesAreExpandedAndCyclesRefused() throws Exception {
		// removePrefix strips the calculated:: kind first. Expansion then swaps Self.cal1 for
		// cal1's own query, Self.att2 || '!', without adding brackets.
		assertEquals("Self.att2 || ' ' || Self.att2 || '!'", DerivationHelper.expandDerivationQuery(attribute("lab1"),
				DerivationHelper.removePrefix(attribute("lab1").valueOf("@derivationQuery"))));
		try {
			// cyc1 needs cyc2, which needs cyc1. The refusal arrives wrapped, so the check reads
			// the root cause's message.
			DerivationPlugin.getQuery(attribute("cyc1"), db);
			fail("no error for a cycle");
		} catch (DerivationException e) {
			String root = ExceptionUtils.getRootCause(e).getMessage();
			assertTrue(root, root.startsWith("Circular dependency detected for attribute"));
		}
	}

	@Test
	public void calculatedAttributeUsedTwiceIsExpandedTwice() throws Exception {
		// Both uses are replaced, not only the first.
		assertEquals("Self.att2 || '!' || Self.att2 || '!'",
				DerivationHelper.expandDerivationQuery(attribute("lab1"), "Self.cal1 || Self.cal1"));
	}

	@Test
	public void forcedUpperCaseQuotesEveryNameInCapitals() throws Exception {
		Element dbElement = (Element) doc.selectSingleNode("//*[@id='db1']");
		// The property is added to db1 only for the first block. A MappingProvider made while it
		// is present puts every name into capitals.
		Element property = dbElement.addElement("Property").addAttribute("name", "forceUpperCaseStyle").addAttribute("value", "true");
		try {
			MappingProvider mp = new MappingProvider(db);
			// getQuoted joins the parts it is given with a dot and leaves out the null one. The
			// view table of lab1, already in capitals, stays as written.
			assertEquals("`APP`.`ORDERS` ORDER `CUSTOMER_LABEL`", mp.getQuoted("app", null, "orders") + " " + mp.updateCaseStyle("Order") + " " + mp.getTable(attribute("lab1")));
		} finally {
			// Removing the property here means the providers created below no longer see it.
			dbElement.remove(property);
		}
		// Without the property, quoted names keep the case they were given and updateCaseStyle
		// lowers Order to order.
		assertEquals("`app`.`orders` order", new MappingProvider(db).getQuoted("app", null, "orders") + " "
				+ new MappingProvider(db).updateCaseStyle("Order"));
	}
}
