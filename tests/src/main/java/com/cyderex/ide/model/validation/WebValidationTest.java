package com.cyderex.ide.model.validation;

import static com.cyderex.ide.model.validation.Validations.assertNotReported;
import static com.cyderex.ide.model.validation.Validations.assertReported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.ide.model.validation.web.WebValidator;
import com.cyderex.model.ProjectType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Platform;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The validation driver, flows, domain model, ids, references,
 * definitions, layout, fields, checks supplied by components, web
 * structure, web layout and resources, web domain model, data-service exposure,
 * services and jobs: a web project with one fault per area, validated by the web validator as
 * FindProblemsJob builds it (checks loaded from 001's bundle).
 */
public class WebValidationTest {

	private static final String MODEL = "<WebProject id='wp' name='Shop'>"
			+ "<DomainModel id='dm'>"
			+ "<Class id='c1' name='Person'><Attribute id='a1' name='oid' key='true' type='integer'/><Attribute id='a2' name='name' type='string'/></Class>"
			+ "<Class id='c2' name='Customer'><Generalization id='g1' superClass='c1'/><Attribute id='a3' name='code' key='true' type='string'/></Class>"
			+ "<Class id='c3' name='Empty'/>"
			+ "</DomainModel>"
			+ "<WebModel id='wm'><SiteView id='sv1' name='Public' home='zz'>"
			+ "<Page id='p1' name='Home'><LinkedResource id='lr1' name='old'/>"
			+ "<ViewComponent id='vc1' name='Orders'><Field id='fld1' name='code' preloaded='true'/>"
			+ "<OnSelectEvent id='e1' name='select'><NavigationFlow id='f1' to='p9'/></OnSelectEvent></ViewComponent>"
			+ "<ViewComponent id='vc2' name='Checked'/>"
			+ "<Action id='act1' name='Save'><SuccessFlow id='sf1' to='p1'/></Action>"
			+ "<layout:Grid id='gr1'><layout:Row id='rw1'><layout:Cell id='cl1' layout:frameLayout='Frame'/></layout:Row></layout:Grid>"
			+ "</Page></SiteView>"
			+ "<Job id='job1' name='Nightly'><Operations id='ops1'/></Job>"
			+ "<SMTPServer id='smtp1' name='mail'/>"
			+ "</WebModel></WebProject>";

	private static List<String> problems;

	@BeforeClass
	public static void validate() throws Exception {
		problems = Validations.run(MODEL, ProjectType.WEBPROJECT);
	}

	@Test
	public void driverReportsTypesItOffersOnSelectedElementsOnly() throws Exception {
		for (String problem : problems) {
			String key = problem.substring(0, problem.indexOf('@'));
			assertTrue(problem, WebValidator.getProblemTypes().stream().anyMatch(t -> t.getKey().equals(key)));
		}
		// a check declared for every element narrows them: the component-type check looks at components only
		assertReported(problems, "DEPENDENCY.COMPONENT_DEFINITION@vc1");
		assertNotReported(problems, "DEPENDENCY.COMPONENT_DEFINITION@c1");
		// elements not selected (no _sel='t') are not checked
		List<String> unselected = Validations.run(MODEL.replace("id='smtp1'", "name2='smtp1'"), ProjectType.WEBPROJECT);
		assertTrue(unselected.toString(), unselected.stream().noneMatch(p -> p.contains("SMTP Server")));
	}

	@Test
	public void flows() {
		assertReported(problems, "STRUCTURE.INVALID@act1");
	}

	@Test
	public void domainModelSubClassHasNoKey() {
		assertReported(problems, "DOMAIN.INCONSISTENCY@a3");
		assertNotReported(problems, "DOMAIN.INCONSISTENCY@a1");
	}

	@Test
	public void danglingReference() {
		assertReported(problems, "STRUCTURE.REFERENCE_INVALID@f1");
	}

	@Test
	public void cellFrameLayoutWithoutCellLayout() {
		assertReported(problems, "LAYOUT.INCONSISTENCY@cl1");
	}

	@Test
	public void fieldWithoutType() {
		assertReported(problems, "STRUCTURE.MISSING@fld1");
	}

	@Test
	public void componentScriptReports() throws Exception {
		assertNotReported(problems, "COMPONENT.MAJOR_ISSUE@vc2");
		// a component's type is the name of its element
		File plugin = Files.createTempDirectory("components").toFile();
		File type = new File(plugin, "Components/ViewComponent");
		new File(type, "Problems").mkdirs();
		Files.write(new File(type, "Component.xml").toPath(), "<Component/>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(type, "Problems/Problems.groovy").toPath(),
				"addError(\"checked \" + component.attributeValue('name'))".getBytes(StandardCharsets.UTF_8));
		List<String> checked = Validations.run(MODEL, ProjectType.WEBPROJECT, plugin);
		assertReported(checked, "COMPONENT.MAJOR_ISSUE@vc2");
		assertNotReported(checked, "DEPENDENCY.COMPONENT_DEFINITION@vc2");
	}

	/**
	 * An element of an Operations bag is an operation of the type its element names. A success flow between
	 * two Scripts of the product's components binds what their scripts declare ("#output total", "#input total"), also
	 * from a text of two lines as Find Model Problems hands it (its copy of the model is pretty-printed: the lines are
	 * joined); a binding of a parameter the source doesn't declare is reported, once; the operation checks run (a Script
	 * is the source of one success flow). A REST request's body parameters, as its fragments define them, are
	 * its inputs and its response body's its outputs; a binding of a parameter its body lacks is reported.
	 */
	@Test
	public void flowBetweenScriptsOfAnActionDefinition() throws Exception {
		String model = "<WebProject id='wp' name='Shop'><WebModel id='wm'><ModuleView id='tlads0' name='Actions'>"
				+ "<ActionDefinition id='tlads0#ad1' name='Run'><Operations>"
				+ "<Script id='tlads0#ad1#scr1' name='One'><ScriptText>#input a #output total</ScriptText>"
				+ "<SuccessFlow id='tlads0#ad1#scr1#sf1' name='Next' to='tlads0#ad1#scr2'>"
				+ "<ParameterBinding id='pb1' name='total - total' source='total' target='tlads0#ad1#scr2.total'/>"
				+ "<ParameterBinding id='pb2' name='sum - total' source='sum' target='tlads0#ad1#scr2.total'/></SuccessFlow>"
				+ "<SuccessFlow id='tlads0#ad1#scr1#sf2' name='Also' to='tlads0#ad1#rrr1'>"
				+ "<ParameterBinding id='pb3' name='total - title' source='total' target='tlads0#ad1#rrr1#rrp1.book/title'/>"
				+ "<ParameterBinding id='pb4' name='total - isbn' source='total' target='tlads0#ad1#rrr1#rrp1.book/isbn'/></SuccessFlow></Script>"
				+ "<Script id='tlads0#ad1#scr2' name='Two'><ScriptText>#input total</ScriptText></Script>"
				+ "<RestfulRequestResponse id='tlads0#ad1#rrr1' name='Books'><RequestBodyParameter id='tlads0#ad1#rrr1#rrp1' name='book'>"
				+ "<SimpleParameterFragment id='tlads0#ad1#rrr1#rrp1#spf1' name='title' xsdType='string[simpleType]'/></RequestBodyParameter>"
				+ "<ResponseBodyParameter id='tlads0#ad1#rrr1#rrsp1' name='status'><SimpleParameterFragment id='tlads0#ad1#rrr1#rrsp1#spf2' "
				+ "name='code' xsdType='string[simpleType]'/></ResponseBodyParameter><SuccessFlow id='tlads0#ad1#rrr1#sf1' to='tlads0#ad1#scr2'>"
				+ "<ParameterBinding id='pb5' name='code - total' source='status/code' target='tlads0#ad1#scr2.total'/></SuccessFlow>"
				+ "</RestfulRequestResponse></Operations></ActionDefinition></ModuleView></WebModel></WebProject>";
		File components = Bundles.getDirectory(Platform.getBundle("com.cyderex.components.web.content"));
		List<String> checked = Validations.run(model, ProjectType.WEBPROJECT, components);
		List<String> invalid = checked.stream().filter(p -> p.startsWith("INTERACTION.PARAM_INVALID@")).collect(Collectors.toList());
		assertEquals(Arrays.asList("INTERACTION.PARAM_INVALID@tlads0#ad1#scr1#sf1 The parameter binding sum - total references an"
				+ " output parameter sum not provided by the flow's source", "INTERACTION.PARAM_INVALID@tlads0#ad1#scr1#sf2 The parameter"
				+ " binding total - isbn references an input parameter tlads0#ad1#rrr1#rrp1.book/isbn not provided by the flow's target"),
				invalid);
		assertReported(checked, "STRUCTURE.EXCESS@tlads0#ad1#scr1");
	}

	@Test
	public void siteViewHome() {
		assertReported(problems, "STRUCTURE.REFERENCE_MISSING@sv1");
	}

	@Test
	public void oldLinkedResources() {
		assertReported(problems, "STRUCTURE.FEATURE_REMOVED@p1");
	}

	@Test
	public void classWithoutAttributes() {
		assertReported(problems, "DOMAIN.INCONSISTENCY@c3");
		assertNotReported(problems, "DOMAIN.INCONSISTENCY@c2");
	}

	@Test
	public void dataServiceRolesOnlyInDataServiceProjects() throws Exception {
		String model = "<WebProject id='wp' name='Api'><DomainModel id='dm'><Class id='c1' name='Person'>"
				+ "<Attribute id='a1' name='oid' key='true' type='integer'/></Class></DomainModel>"
				+ "<DataServices id='ds'><ServiceClass id='sc1' class='c1'><ServiceRole id='sr1' role='r1'>"
				+ "<ServiceMethod id='sm1' method='create'/><ServiceMethod id='sm2' method='create'/></ServiceRole><ServiceRole id='sr2' role='r1'/>"
				+ "</ServiceClass></DataServices><WebModel id='wm'/></WebProject>";
		List<String> dataService = Validations.run(model, ProjectType.DATASERVICE);
		assertReported(dataService, "STRUCTURE.EXCESS@sr2");
		// a method's kind is its "method" attribute, its class the "class" one; two of a kind in a role are reported
		assertReported(dataService, "DATA_SERVICE_EXPOSURE.INCONSISTENT@sr1");
		assertNotReported(Validations.run(model, ProjectType.WEBPROJECT), "STRUCTURE.EXCESS@sr2");
	}

	/** An integer key attribute named id is valid; a string key named id is not. */
	@Test
	public void integerKeyNamedId() throws Exception {
		List<String> checked = Validations.run("<WebProject id='wp' name='Shop'><DomainModel id='dm'>"
				+ "<Class id='c1' name='Item'><Attribute id='a1' name='id' key='true' type='integer'/></Class>"
				+ "<Class id='c2' name='Tag'><Attribute id='a2' name='id' key='true' type='string'/></Class>"
				+ "</DomainModel><WebModel id='wm'/></WebProject>", ProjectType.WEBPROJECT);
		assertNotReported(checked, "DOMAIN.IMPLEMENTATION@a1");
		assertReported(checked, "DOMAIN.IMPLEMENTATION@a2");
	}

	/** A layout component not yet bound to a view component (no componentId) is validated. */
	@Test
	public void layoutComponentWithoutComponentId() throws Exception {
		List<String> checked = Validations.run(MODEL.replace("<layout:Cell id='cl1' layout:frameLayout='Frame'/>",
				"<layout:Cell id='cl1' layout:frameLayout='Frame'><layout:Component id='lc1'><layout:Field id='lf1' field='fld1'/>"
						+ "</layout:Component></layout:Cell>"), ProjectType.WEBPROJECT);
		assertReported(checked, "LAYOUT.INCONSISTENCY@cl1");
	}

	/** A Response is validated when the success flow of a SOAP Solicit beside it has no target yet. */
	@Test
	public void responseBesideSolicitFlowWithoutTarget() throws Exception {
		List<String> checked = Validations.run("<WebProject id='wp' name='Shop'><WebModel id='wm'>"
				+ "<ServiceView id='sv1' name='Services'><ServicePort id='sp1' name='Port'><Operations id='ops1'>"
				+ "<Solicit id='so1' name='Ask' invocationStyle='SOAP'><SuccessFlow id='sf1' to='zz'/></Solicit>"
				+ "<Response id='rs1' name='Reply'/><Response id='rs2' name='Reply'/>"
				+ "</Operations></ServicePort></ServiceView></WebModel></WebProject>", ProjectType.WEBPROJECT);
		assertReported(checked, "STRUCTURE.REFERENCE_INVALID@sf1");
	}

	@Test
	public void servicesAndJobs() {
		assertReported(problems, "STRUCTURE.MISSING@smtp1");
		assertReported(problems, "STRUCTURE.MISSING@job1");
	}
}
