/*
 * Checks that the sample chooser action reports exactly four wizard ids.
 */
package com.cyderex.ide.ui.doc.user.actions;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * The "New CydeRex Example" chooser lists the wizards of the samples bundle (020).
 */
public class CydeRexSamplesActionTest {

	@Test
	public void listsTheFourSampleWizards() {
		// Both sides are turned into sets, so neither the order of getSampleWizardIds nor a
		// repeated id changes the result, while an extra or missing id fails.
		assertEquals(new HashSet<String>(Arrays.asList(
				"com.cyderex.ide.ui.samples.wizards.AcmeWizard",
				"com.cyderex.ide.ui.samples.wizards.BookStoreWizard",
				"com.cyderex.ide.ui.samples.wizards.CalendarWizard",
				"com.cyderex.ide.ui.samples.wizards.ProjectManagerWizard")),
				new HashSet<String>(new CydeRexSamplesAction().getSampleWizardIds()));
	}
}
