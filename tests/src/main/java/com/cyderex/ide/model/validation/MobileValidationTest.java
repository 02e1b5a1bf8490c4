package com.cyderex.ide.model.validation;

import static com.cyderex.ide.model.validation.Validations.assertNotReported;
import static com.cyderex.ide.model.validation.Validations.assertReported;

import com.cyderex.model.ProjectType;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 001-028 (mobile app, screens and project) and 001-029 (mobile domain model and data-service mapping): a
 * mobile project with faults, validated by the mobile validator as FindProblemsJob builds it.
 */
public class MobileValidationTest {

	private static final String MODEL = "<WebProject id='wp' name='App'>"
			+ "<DomainModel id='dm' dataSyncPeriodically='true'>"
			+ "<Class id='c1' name='Note'><Attribute id='a1' name='oid' key='true' type='integer'/><Attribute id='a2' name='text' type='string'/></Class>"
			+ "<Class id='c2' name='Empty'/></DomainModel>"
			+ "<WebModel id='wm'><AppView id='av1' name='Main' home='zz'>"
			+ "<Screen id='scr1' name='Start'><Events id='ev1'><OnSelectEvent id='e1' name='select'/></Events></Screen>"
			+ "<Screen id='scr2' name='Other'/>"
			+ "</AppView></WebModel></WebProject>";

	private static List<String> problems;

	@BeforeClass
	public static void validate() throws Exception {
		problems = Validations.run(MODEL, ProjectType.MOBILE);
	}

	@Test
	public void appViewAndScreens() {
		assertReported(problems, "STRUCTURE.REFERENCE_INVALID@av1");
		assertReported(problems, "STRUCTURE.INVALID@scr1");
		assertNotReported(problems, "STRUCTURE.INVALID@scr2");
	}

	@Test
	public void domainModelAndSynchronization() {
		assertReported(problems, "DOMAIN.INCONSISTENCY@c2");
		assertNotReported(problems, "DOMAIN.INCONSISTENCY@c1");
		assertReported(problems, "STRUCTURE.MISSING@dm");
	}
}
