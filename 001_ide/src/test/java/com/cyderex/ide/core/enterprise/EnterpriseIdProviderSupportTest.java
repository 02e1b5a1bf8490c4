/*
 * Checks two static helpers of EnterpriseIdProviderSupport. generateRandomProjectId keeps the
 * suggested id when it is free, and otherwise returns an id not in the used set.
 * recomputeCurrentIdPrefix gives "l" plus the project id only for some element kinds under a given
 * nature.
 */
package com.cyderex.ide.core.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IPage;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The ids of new enterprise sub-projects, and the local id prefix some element kinds get per nature. */
public class EnterpriseIdProviderSupportTest {

	@Test
	public void suggestedIdUnlessTakenThenRandom() {
		assertEquals("prjb7", EnterpriseIdProviderSupport.generateRandomProjectId("prjb7", Collections.<String> emptySet()));
		Set<String> used = new HashSet<String>();
		used.add("prjb7");
		// Each new id joins the used set, so the fifty calls also check that none repeats. Each id
		// is "prj", then a letter from a to x, then one or two digits.
		for (int i = 0; i < 50; i++) {
			String id = EnterpriseIdProviderSupport.generateRandomProjectId("prjb7", used);
			assertTrue(id, id.matches("prj[a-x][0-9]{1,2}"));
			assertFalse(used.contains(id));
			used.add(id);
		}
	}

	@Test
	public void localPrefixOnlyForTheKindsOfTheNature() {
		String webModel = "com.cyderex.ide.WebModelNature";
		String module = "com.cyderex.ide.ModuleNature";
		assertEquals("lprjc42", EnterpriseIdProviderSupport.recomputeCurrentIdPrefix("prjc42", IPage.class, webModel));
		// The same IPage kind gets a prefix under the web model nature but null under the module
		// nature, while IAttribute gets one under the module nature.
		assertNull("pages of a module keep the prefix", EnterpriseIdProviderSupport.recomputeCurrentIdPrefix("prjc42", IPage.class, module));
		assertEquals("lprjc42", EnterpriseIdProviderSupport.recomputeCurrentIdPrefix("prjc42", IAttribute.class, module));
		// With no nature there is no prefix.
		assertNull(EnterpriseIdProviderSupport.recomputeCurrentIdPrefix("prjc42", IAttribute.class, null));
	}
}
