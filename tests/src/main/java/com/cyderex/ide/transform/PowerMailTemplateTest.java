/*
 * Checks the helper that turns a PowerMail XML template, a mail element with a mail-subject and a
 * mail-body, into a sibling .mt file. Before each test a new workspace project is created holding
 * welcome.xml, and it is deleted after the test, so each test starts from that one file. The
 * helper is given the project and the template's project-relative name. The subject, the
 * placeholder list and the converted body are each compared with expected strings.
 */
package com.cyderex.ide.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A 4.x PowerMail template of a project being imported becomes a sibling .mt file. */
public class PowerMailTemplateTest {

	private IProject project;

	@Before
	public void createProject() throws CoreException {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("powermail");
		project.create(null);
		project.open(null);
		// The subject holds one WRTEXT element and the body one WRLINK and one WRFRAGMENT, so all
		// three element kinds are covered.
		String xml = "<mail><mail-subject>Hello <WRTEXT name=\"user\"/></mail-subject>"
				+ "<mail-body><p class=\"x\">See <WRLINK name=\"home\">here</WRLINK></p><WRFRAGMENT name=\"sign\"/></mail-body></mail>";
		project.getFile("welcome.xml").create(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, null);
	}

	@After
	public void deleteProject() throws CoreException {
		project.delete(true, true, null);
	}

	@Test
	public void templateBecomesMtFileWithPlaceholders() throws Exception {
		// The WRTEXT element in the subject is replaced by its name attribute wrapped in double
		// dollar signs.
		assertEquals("Hello $$user$$", WR4ImportUnitHelper.getPowerMailSubject(project, "welcome.xml"));
		// Names are joined with '|' in document order: user from the subject, then home and sign
		// from the body.
		assertEquals("user|home|sign", WR4ImportUnitHelper.getPowerMailPlaceHolders(project, "welcome.xml"));
		// The returned value is the new file's name, which is the template name with .xml replaced
		// by .mt.
		assertEquals("welcome.mt", WR4ImportUnitHelper.convertPowerMailTemplate(project, "welcome.xml"));
		IFile mt = project.getFile("welcome.mt");
		assertTrue(mt.exists());
		// Only the inside of mail-body is written. WRLINK becomes an anchor whose href is the
		// placeholder and which keeps the link text. WRFRAGMENT becomes a bare placeholder. Other
		// markup keeps its attributes.
		assertEquals("<p class=\"x\">See <a href=\"$$home$$\">here</a></p>$$sign$$", IOUtils.toString(mt.getContents(), "UTF-8"));
		// A template that does not exist gives an empty subject, not an exception.
		assertEquals("", WR4ImportUnitHelper.getPowerMailSubject(project, "missing.xml"));
	}

	@Test
	public void ampersandInTheBodyStaysEscapedInTheMtFile() throws Exception {
		String xml = "<mail><mail-subject>Tom &amp; Jerry</mail-subject><mail-body><p>Tom &amp; Jerry</p></mail-body></mail>";
		project.getFile("news.xml").create(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, null);
		// The subject is plain text, so the entity is decoded. The body is written as markup, so
		// it keeps &amp;.
		assertEquals("Tom & Jerry", WR4ImportUnitHelper.getPowerMailSubject(project, "news.xml"));
		assertEquals("news.mt", WR4ImportUnitHelper.convertPowerMailTemplate(project, "news.xml"));
		assertEquals("<p>Tom &amp; Jerry</p>", IOUtils.toString(project.getFile("news.mt").getContents(), "UTF-8"));
	}
}
