/*
 * Checks the typed model API and the query helpers against the small project in MODEL. Before each
 * test the XML is parsed afresh, so changes a test makes do not carry over. Results are compared
 * as lists of element ids: order matters wherever a list is asserted, and a set is used where it
 * does not. The static `load` parses any XML the same way and is also used by other tests in the
 * package.
 */
package com.cyderex.ide.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebProject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The typed model API and the domain-model, flow, web-model and
 * selection-expression queries, on one small project read into the registered "webml" elements.
 */
public class ModelQueriesTest {

	/**
	 * Person has the key oid and the attribute name. Customer generalizes Person and adds vip.
	 * Order has its own key. Association as1 runs from customer to order, with role 1 named
	 * CustomerToOrder and role 2 named OrderToCustomer. In the web model, master container mc1
	 * holds var2, and page1 holds var1, var3 (which has a parameter) and component vc1. vc1 has a
	 * selector with two conditions and a select event whose navigation flow goes to page2.
	 */
	static final String MODEL = "<WebProject id='prj'><DomainModel id='dm'>"
			+ "<Class id='person' name='Person'><Attribute id='pOid' name='oid' type='integer' key='true'/>"
			+ "<Attribute id='pName' name='name' type='string'/></Class>"
			+ "<Class id='customer' name='Customer'><Generalization id='gen1' superClass='person'/>"
			+ "<Attribute id='cVip' name='vip' type='boolean'/></Class>"
			+ "<Class id='order' name='Order'><Attribute id='oOid' name='oid' type='integer' key='true'/></Class>"
			+ "<Association id='as1' sourceClass='customer' targetClass='order'>"
			+ "<AssociationRole1 id='as1r1' name='CustomerToOrder'/><AssociationRole2 id='as1r2' name='OrderToCustomer'/>"
			+ "</Association></DomainModel>"
			+ "<WebModel id='wm'><SiteView id='sv1' name='Public'>"
			+ "<MasterContainer id='mc1' name='Master'><Variable id='var2' name='user'/></MasterContainer>"
			+ "<Page id='page1' name='Home'><Variable id='var1' name='lang'/><Variable id='var3' name='p' parameter='x'/>"
			+ "<ViewComponents id='vcs1'><ViewComponent id='vc1' name='Orders'>"
			+ "<Selector id='sel1'><KeyCondition id='kc1'/><AttributesCondition id='ac1'/></Selector>"
			+ "<Events id='evs1'><OnSelectEvent id='e1' name='select'><NavigationFlow id='f1' to='page2'/></OnSelectEvent></Events>"
			+ "</ViewComponent></ViewComponents></Page>"
			+ "<Page id='page2' name='Details'/></SiteView></WebModel></WebProject>";

	private IWebProject root;

	/**
	 * The "webml" reader parses the text and the "webml" factory builds the typed element tree
	 * from it. If the root is not a WebProject, the cast fails with ClassCastException.
	 */
	static IWebProject load(String xml) throws Exception {
		return (IWebProject) MFRegistry.getModelFactory("webml").createRootElement(
				MFPlugin.createReader("webml").read(new StringReader(xml)));
	}

	@Before
	public void load() throws Exception {
		root = load(MODEL);
	}

	private IMFElement get(String id) {
		return root.getElementById(id);
	}

	/**
	 * Collects each element's id attribute in iteration order, so two lists compare equal only
	 * when the elements come in the same order.
	 */
	private static List<String> ids(Collection<? extends IMFElement> elements) {
		List<String> ids = new ArrayList<String>();
		for (IMFElement element : elements) {
			ids.add(element.valueOf("@id"));
		}
		return ids;
	}

	/** The typed interfaces navigate the project. */
	@Test
	public void typedApiNavigatesTheProject() {
		assertSame(get("dm"), root.getDomainModel());
		assertSame(get("wm"), root.getWebModel());
		IDomainClass customer = (IDomainClass) get("customer");
		assertSame(get("person"), customer.getGeneralization().getSuperDomainClass());
		IAssociation association = customer.getOutgoingAssociationList().get(0);
		assertSame(get("as1r1"), association.getAssociationRole1());
		// order is the target class of as1, so as1 is its only incoming association.
		assertEquals(Arrays.asList("as1"), ids(((IDomainClass) get("order")).getIncomingAssociationList()));
		assertTrue(((IPage) get("page1")).isTopLevel());
		IViewComponent component = (IViewComponent) get("vc1");
		assertEquals("the events of a component are in its Events bag", Arrays.asList("e1"), ids(component.getEventList()));
		// Both the selector and one of its conditions are typed as sub-units.
		assertTrue(get("sel1") instanceof ISubUnit);
		assertTrue(get("kc1") instanceof ISubUnit);
	}

	/** Keys come from the top ancestor, non-key attributes from the whole hierarchy. */
	@Test
	public void domainClassQueriesFollowTheGeneralization() {
		IDomainClass customer = (IDomainClass) get("customer");
		// Customer declares no key, so its only key is Person's pOid. Its non-key attributes list
		// the inherited pName first, then its own cVip.
		assertEquals(Arrays.asList("pOid"), ids(DomainClassHelper.getKeyAttributes(customer)));
		assertEquals(Arrays.asList("pName", "cVip"), ids(DomainClassHelper.getNonKeyAttributes(customer)));
		assertEquals(Arrays.asList("person", "customer"), ids(DomainClassHelper.getAncestorEntitiesAndSelf(customer)));
		// Sub-entities are compared as a set because their order is not part of what is checked.
		assertEquals(new HashSet<String>(Arrays.asList("person", "customer")),
				new HashSet<String>(ids(DomainClassHelper.getSubEntitiesAndSelf((IDomainClass) get("person")))));
		assertEquals(Arrays.asList("as1r1"), ids(DomainClassHelper.getDirectOutgoingAssociationRoles(customer)));
		// Each end of as1 has its own outgoing role: customer leaves through as1r1 and order
		// through as1r2.
		assertEquals(Arrays.asList("as1r2"), ids(DomainClassHelper.getDirectOutgoingAssociationRoles((IDomainClass) get("order"))));
		assertTrue("a super class does not get the associations of its sub class",
				DomainClassHelper.getAllOutgoingRelationships((IDomainClass) get("person")).isEmpty());
	}

	/** A generalization loop between two ancestors ends the walk up the hierarchy. */
	@Test(timeout = 10000)
	public void ancestorsInALoopAreListedOnce() throws Exception {
		// Here a and b generalize each other and c generalizes a. Walking up from c visits a, then
		// b, then reaches a again, and that is where the walk stops. The result lists b, a, c,
		// each once, and the timeout fails the test if the walk never ends.
		IWebProject looped = load("<WebProject id='prj'><DomainModel id='dm'>"
				+ "<Class id='a' name='A'><Generalization id='g1' superClass='b'/></Class>"
				+ "<Class id='b' name='B'><Generalization id='g2' superClass='a'/></Class>"
				+ "<Class id='c' name='C'><Generalization id='g3' superClass='a'/></Class></DomainModel></WebProject>");
		assertEquals(Arrays.asList("b", "a", "c"),
				ids(DomainClassHelper.getAncestorEntitiesAndSelf((IDomainClass) looped.getElementById("c"))));
	}

	/** Incoming and outgoing flows, physically, logically and deeply. */
	@Test
	public void flowsAreFoundByTheirEnds() {
		// page2 is the target of f1, while nothing flows into page1.
		assertEquals(Arrays.asList("f1"), ids(Flows.getIncomingFlowsPhysically(get("page2"))));
		assertTrue(Flows.getIncomingFlowsPhysically(get("page1")).isEmpty());
		assertEquals(Arrays.asList("f1"), ids(Flows.getOutgoingNavigationFlowsLogically(get("e1"))));
		// f1 is declared under event e1, so vc1 itself has no outgoing flow. The deep query from
		// page1 still finds f1 through the component and its event.
		assertTrue("the flow belongs to the event, not the component", Flows.getOutgoingFlowsPhysically(get("vc1")).isEmpty());
		assertEquals(Arrays.asList("f1"), ids(Flows.getOutgoingFlowsDeeply(get("page1"))));
		// The model declares no success flow, so this query returns an empty result.
		assertTrue(Flows.getOutgoingSuccessFlowsLogically(get("e1")).isEmpty());
	}

	/** Enclosing page, master container, variables and components of the web model. */
	@Test
	public void webModelStructureQueries() {
		assertSame(get("page1"), WebModelHelper.getTopLevelGenericPage(get("e1")));
		assertSame(get("mc1"), WebModelHelper.getMasterContainer(get("page1")));
		// The page's own variables come first in document order (var1, var3), then var2 from the
		// master container. Passing true drops var3, which carries a parameter.
		assertEquals(Arrays.asList("var1", "var3", "var2"), ids(WebModelHelper.getAvailableVariables(get("vc1"), false)));
		Collection<IVariable> plain = WebModelHelper.getAvailableVariables(get("vc1"), true);
		assertEquals("a parameter variable is left out", Arrays.asList("var1", "var2"), ids(plain));
		assertEquals(Arrays.asList("vc1"), ids(WebModelHelper.getAllViewComponents(root)));
		assertSame("enterprise off: the project's own web model", get("wm"), WebModelHelper.getGraphWebModel(root));
		// dm is not inside a site view, so no master container is found and null is returned.
		assertNull(WebModelHelper.getMasterContainer(get("dm")));
	}

	/** Selection expressions over the conditions of a selector. */
	@Test
	public void selectionExpressionsAreChecked() {
		IMFElement selector = get("sel1");
		// The ids an expression may use are exactly the selector's condition ids.
		assertEquals(new HashSet<String>(Arrays.asList("kc1", "ac1")), SelectionExpressionHelper.getAvailableIdRefs(selector));
		// A valid expression may combine ids with AND, OR, NOT(...) and IFNULLTRUE(...). An empty
		// text counts as valid, while adjacent ids, an unknown id, an unclosed bracket or a
		// trailing operator are rejected.
		assertTrue(SelectionExpressionHelper.isValidExpression(selector, "kc1 AND NOT(ac1)"));
		assertTrue(SelectionExpressionHelper.isValidExpression(selector, "IFNULLTRUE(kc1) OR ac1"));
		assertTrue("empty means true", SelectionExpressionHelper.isValidExpression(selector, ""));
		assertFalse("two ids in a row", SelectionExpressionHelper.isValidExpression(selector, "kc1 ac1"));
		assertFalse("unknown id", SelectionExpressionHelper.isValidExpression(selector, "kc1 AND zz"));
		assertFalse("open bracket", SelectionExpressionHelper.isValidExpression(selector, "(kc1 AND ac1"));
		assertFalse("ends with an operator", SelectionExpressionHelper.isValidExpression(selector, "kc1 OR"));
		// Condition ids are extracted in order of appearance; the operator and function words are
		// not returned.
		assertEquals(Arrays.asList("kc1", "ac1"), SelectionExpressionHelper.getConditionIds("NOT(kc1) AND ac1"));
	}
}
