package com.cyderex.ide.ui.properties;

import static org.junit.Assert.assertEquals;

import com.cyderex.commons.mf.ui.properties.MFPropertyItemDescriptionProvider.PropertyItemDescriptionKey;

import org.junit.Test;

/**
 * The description keys of the Properties view: the tooltip of a property is looked up
 * under the key its element, tab and label normalize to.
 */
public class WRPropertyDescriptionHelperTest {

	private final WRPropertyDescriptionHelper helper = new WRPropertyDescriptionHelper(null);

	@Test
	public void linkEndsShareTheirDescriptions() {
		PropertyItemDescriptionKey target = helper.createKey2("KOLink", null, "", "target page", "");
		assertEquals("GENERAL", target.propertyCategory);
		assertEquals("TARGET/TARGET PAGE", target.propertyKey);
		assertEquals("KOLink", target.elementRefsText);

		assertEquals("SOURCE/SOURCE PAGE", helper.createKey2("Link", null, "general", "Source", "").propertyKey);
		// an OK or KO link has no source page
		assertEquals("SOURCE", helper.createKey2("OKLink", null, "general", "source page", "").propertyKey);
	}

	@Test
	public void superClassIsDescribedAsGeneralizationTarget() {
		PropertyItemDescriptionKey key = helper.createKey2("Class", "Classes", "General", "Super Class", "");
		assertEquals("Generalization", key.elementKey);
		assertEquals("TARGET CLASS", key.propertyKey);
		assertEquals("Classes", key.elementRefsText);
		// only on the General tab
		assertEquals("SUPER CLASS", helper.createKey2("Class", null, "layout", "Super Class", "").propertyKey);
	}

	@Test
	public void tabIdsBecomeTheirLabels() {
		PropertyItemDescriptionKey key = helper.createKey2("ServiceView", null, "services", "id", "");
		assertEquals("SERVICES/JOBS", key.propertyCategory);
		assertEquals("IDENTIFIER", key.propertyKey);
		assertEquals("Service View", key.elementRefText);
		assertEquals("ADVANCED", helper.createKey2("Database", null, "advancedMapping", "x", "").propertyCategory);
		assertEquals("RUNTIME", helper.createKey2("Database", null, "runtimeMapping", "x", "").propertyCategory);
	}
}
