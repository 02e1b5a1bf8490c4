/*
 * Tests model queries against a small project held in a string. setUp parses it through a SAX
 * reader whose content handler is a DocumentIndexerContentHandler, so one parse gives both the
 * dom4j document and an Index of its elements. The context then gets the root element as its
 * project and the index as its element retriever. Each test looks elements up through el and
 * checks domain, flow, reference, explorer-kind and style queries against them. setUp runs before
 * every test, so each test starts with a fresh document, index and context.
 */
package com.cyderex.model.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.model.ApplicationType;
import com.cyderex.model.FlowType;
import com.cyderex.model.ProjectType;
import com.cyderex.model.layout.LayoutType;
import com.cyderex.model.domain.Cardinality;
import com.cyderex.model.domain.Duration;
import com.cyderex.model.elements.DomainClassElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.RoleElements;
import com.cyderex.model.problems.IllegalIdException;
import com.cyderex.model.problems.MalformedModelException;
import com.cyderex.model.query.index.DocumentIndexerContentHandler;
import com.cyderex.model.query.index.Index;
import com.cyderex.model.query.webnew.NewWebExplorer;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXContentHandler;
import org.dom4j.io.SAXReader;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.XMLReader;

/**
 * Queries over a small web project, built and indexed the way FindProblemsJob and WRContext do.
 */
public class ExplorerTest {

	/**
	 * In this model Customer (c2) generalizes Person (c1), and only Person and Order carry key
	 * attributes. Association as1 runs from c2 to c3, with role r1 of maxCard N and r2 of maxCard
	 * 1. Flow f1 leaves event e1 of component vc1 on page p1 and goes to p2. The landmarks of p2
	 * name p1 and zz, and no element has the id zz.
	 */
	private static final String MODEL = "<WebProject id='wp' name='Shop'>"
			+ "<DomainModel id='dm'>"
			+ "<Class id='c1' name='Person'><Attribute id='a1' name='oid' key='true' type='integer'/>"
			+ "<Attribute id='a2' name='name' type='string'/></Class>"
			+ "<Class id='c2' name='Customer'><Generalization id='g1' superClass='c1'/><Attribute id='a3' name='card'/></Class>"
			+ "<Class id='c3' name='Order' duration='volatile'><Attribute id='a4' name='oid' key='true' type='integer'/></Class>"
			+ "<Association id='as1' sourceClass='c2' targetClass='c3'>"
			+ "<AssociationRole1 id='r1' name='CustomerToOrder' maxCard='N'/><AssociationRole2 id='r2' name='OrderToCustomer' maxCard='1'/>"
			+ "</Association></DomainModel>"
			+ "<WebModel id='wm'><SiteView id='sv1'><Page id='p1' name='Home'>"
			+ "<ViewComponent id='vc1' type='List' name='Orders'><OnSelectEvent id='e1' name='select'><NavigationFlow id='f1' to='p2'/></OnSelectEvent></ViewComponent>"
			+ "</Page><Page id='p2' name='Detail' landmarks='p1 zz'/></SiteView></WebModel>"
			+ "</WebProject>";

	/**
	 * Both fields are rebuilt by setUp for each test; the explorer reaches elements through index.
	 */
	private Context context;
	private Index index;

	@Before
	public void setUp() throws Exception {
		final DocumentIndexerContentHandler handler = new DocumentIndexerContentHandler(DocumentFactory.getInstance());
		// Overriding createContentHandler makes SAXReader send its events to the indexing handler
		// instead of its own, so the document that read returns and the index come from the same
		// pass.
		SAXReader reader = new SAXReader() {
			@Override
			protected SAXContentHandler createContentHandler(XMLReader xmlReader) {
				return handler;
			}
		};
		Document document = reader.read(new StringReader(MODEL));
		// Read only after reader.read, once the whole model has gone through the handler.
		index = handler.getResult().getIndex();
		context = Context.builder(ProjectType.WEBPROJECT, new File("project")).build();
		context.setProject(document.getRootElement());
		// Without a retriever the explorer would have nothing to resolve ids and id references
		// against.
		context.setElementRetriever(index);
	}

	/**
	 * Returns the instance the index holds for the id, which is why the tests can compare results
	 * with assertSame.
	 */
	private Element el(String id) {
		return index.getById(id);
	}

	@Test
	public void domainModelQueriesFollowGeneralizationsAndRoles() {
		DomainModelExplorer domain = context.getExplorer().domainModel();
		// The hierarchy starts with the class itself and then climbs: c2, then its super class c1.
		assertEquals(ImmutableList.of(el("c2"), el("c1")), domain.getSuperDomainClassHierarchy(el("c2")));
		// Keys are inherited from the root of the hierarchy, attributes from every super class.
		assertEquals(ImmutableList.of(el("a1")), domain.getKeyAttributes(el("c2")));
		// Attributes run from the root down: a1 and a2 of Person, then a3 of Customer; a4 of the
		// unrelated Order is not included.
		assertEquals(ImmutableList.of(el("a1"), el("a2"), el("a3")), domain.getAttributes(el("c2")));
		// The inverse role goes from the association's target to its source.
		assertSame(el("c3"), domain.getSourceDomainClass(el("r2")));
		assertSame(el("c2"), domain.getTargetDomainClass(el("r2")));
		// c2 is the sourceClass of as1, so r1 leaves it and r2 comes back to it.
		assertEquals(ImmutableList.of(el("r1")), domain.getOutgoingRoles(el("c2")));
		assertEquals(ImmutableList.of(el("r2")), domain.getIncomingRoles(el("c2")));
		// maxCard 'N' maps to MANY.
		assertEquals(Cardinality.MANY, RoleElements.getMaxCardinality(el("r1")));
		assertEquals(Duration.VOLATILE, DomainClassElements.getDuration(el("c3")));
		// c1 has no duration attribute, so it reads as PERSISTENT, while c3's 'volatile' gives
		// VOLATILE.
		assertEquals(Duration.PERSISTENT, DomainClassElements.getDuration(el("c1")));
	}

	@Test
	public void flowsAreResolvedThroughTheirTargetReference() {
		Element flow = el("f1");
		// The source is the event that encloses the flow, and the target is the element whose id
		// the 'to' attribute holds.
		assertSame(el("e1"), FlowElements.getSource(flow));
		assertSame(el("p2"), FlowElements.getTarget(flow));
		assertEquals(FlowType.NAVIGATION, FlowElements.getType(flow));
		assertEquals(ImmutableList.of(flow), MElements.getIncomingFlows(el("p2"), FlowType.NAVIGATION));
		// The only flow into p2 is a navigation flow, so filtering by DATA leaves an empty list.
		assertTrue(MElements.getIncomingFlows(el("p2"), FlowType.DATA).isEmpty());
		// A component's exiting flows include those of its events.
		assertEquals(ImmutableList.of(flow), context.getExplorer().intModel().getExitingFlows(el("vc1")));
		// Looks up every element whose 'to' attribute references the id p2, which here is only f1.
		assertEquals(ImmutableList.of(flow), index.getByIdRef("p2", QName.get("to")));
	}

	@Test
	public void badReferencesAreProblemCues() {
		// The ids come from the space-separated attribute value "p1 zz".
		Iterable<Element> landmarks = context.getExplorer().getByIdsOptional(el("p2"), "landmarks");
		// Testing for emptiness resolves nothing; iterating stops at the unknown id.
		assertFalse(Iterables.isEmpty(landmarks));
		try {
			// Copying iterates the whole sequence: p1 resolves, zz does not, and the exception's
			// message names it.
			ImmutableList.copyOf(landmarks);
			fail();
		} catch (MalformedModelException e) {
			assertTrue(e.getMessage().contains("zz"));
		}
		try {
			// Unlike the optional lookup, getById fails at once, and the exception carries the id
			// it was given.
			context.getExplorer().getById("nope");
			fail();
		} catch (IllegalIdException e) {
			assertEquals("nope", e.getId());
		}
	}

	@Test
	public void explorerKindFollowsTheProjectType() {
		// A WEBPROJECT context's explorer is its own old-web view.
		assertSame(context.getExplorer(), context.getExplorer().asOldWeb());
		// Web client projects (WEB nature) get the new web explorer, which is no old web one.
		Context web = Context.builder(ProjectType.WEB, new File("w")).build();
		assertTrue(web.getExplorer() instanceof NewWebExplorer);
		assertSame(web.getExplorer(), web.getExplorer().asWeb());
		assertEquals(ApplicationType.WEB_CLIENT, web.getProjectType().getApplicationType());
		Context mobile = Context.builder(ProjectType.MOBILE, new File("m")).build();
		// Each asX view returns the same explorer when the kind matches; a mismatch throws
		// IllegalStateException.
		assertSame(mobile.getExplorer(), mobile.getExplorer().asMobile());
		try {
			mobile.getExplorer().asOldWeb();
			fail();
		} catch (IllegalStateException e) {
			// a mobile project has no web explorer
		}
	}

	@Test
	public void componentLayoutParametersLeaveThoseOfItsParts() throws Exception {
		// The temporary style folder holds a Layout.xml that gives List components two parameters,
		// both named 'rows' but of different types.
		File style = Files.createTempDirectory("style").toFile();
		Files.write(new File(style, "Layout.xml").toPath(), ("<Layout><ComponentConfiguration componentType='List'>"
				+ "<LayoutParameter name='rows' value='10' type='component'/><LayoutParameter name='rows' value='2' type='field'/>"
				+ "</ComponentConfiguration></Layout>").getBytes(Charsets.UTF_8));
		Context styled = Context.builder(ProjectType.WEBPROJECT, new File("s")).addStylePlugin("S", style).build();
		// The COMPONENT query keeps only the parameter of type 'component' (rows=10), and the part
		// query with FIELD keeps only the 'field' one (rows=2), so parameters with the same name
		// stay apart.
		assertEquals(ImmutableMap.of("rows", "10"), styled.getExplorer().styles().getComponentLayoutParameters("S", LayoutType.COMPONENT, "List"));
		assertEquals(ImmutableMap.of("rows", "2"), styled.getExplorer().styles().getComponentPartLayoutParameters("S", LayoutType.FIELD, "List"));
	}
}
