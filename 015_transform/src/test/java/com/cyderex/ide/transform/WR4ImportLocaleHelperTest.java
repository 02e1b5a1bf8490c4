/*
 * Builds a node list of LOCALE elements from inline XML and checks the helper's string answers for
 * a number pattern. In the first test the expected values fit the first element's pattern; the
 * lone "0" would give no thousand separator.
 */
package com.cyderex.ide.transform;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Number-format settings derived from a 4.x locale pattern. */
public class WR4ImportLocaleHelperTest {

	private static NodeList locales(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getElementsByTagName("LOCALE");
	}

	@Test
	public void derivesNumberFormatFromPattern() throws Exception {
		WR4ImportLocaleHelper helper = new WR4ImportLocaleHelper();
		NodeList pattern = locales("<L><LOCALE value=\"#,##0.00#\"/><LOCALE value=\"0\"/></L>");
		// "#,##0.00#" has a comma, so the separator is on. The three places after the point give
		// max 3, its two zeros give min 2, and the one zero before the point gives min digits 1.
		assertEquals("true", helper.getUseThousandSeparator(pattern));
		assertEquals("3", helper.getMaxDecimalPrecision(pattern));
		assertEquals("2", helper.getMinDecimalPrecision(pattern));
		assertEquals("1", helper.getMinDigitsPrecision(pattern));
	}

	@Test
	public void patternWithoutDecimalsOrSeparator() throws Exception {
		WR4ImportLocaleHelper helper = new WR4ImportLocaleHelper();
		NodeList pattern = locales("<L><LOCALE value=\"000\"/></L>");
		// "000" has no comma and no decimals, and its three zeros give min digits 3. A document
		// with no LOCALE element yields an empty max precision.
		assertEquals("false", helper.getUseThousandSeparator(pattern));
		assertEquals("0", helper.getMaxDecimalPrecision(pattern));
		assertEquals("0", helper.getMinDecimalPrecision(pattern));
		assertEquals("3", helper.getMinDigitsPrecision(pattern));
		assertEquals("", helper.getMaxDecimalPrecision(locales("<L/>")));
	}
}
