package com.cyderex.ide.transform;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This helper is used to detect some locale specific settings from a locale
 * pattern value.
 */
public class WR4ImportLocaleHelper {

	/**
	 * Only the "value" attribute of the first node is read. The method returns "" for a null or
	 * empty list. A missing attribute is read as "" and gives "false".
	 */
	public String getUseThousandSeparator(NodeList localeNodeList) {
		//Check locale pattern value to see if the thousands separator is being used
		if (localeNodeList != null && localeNodeList.getLength() != 0) {
			Element locale = (Element) localeNodeList.item(0);
			String patternValue = locale.getAttribute("value");
			if (patternValue.contains(",")) {
				return "true";
			} else {
				return "false";
			}
		}
		return "";
	}
	
	/**
	 * Counts every character after the single '.'. For example, "#,##0.00#" gives "3". With no '.'
	 * or more than one '.', the result is "0".
	 */
	public String getMaxDecimalPrecision(NodeList localeNodeList) {
		//Check locale pattern value to see if there is a maximum decimal precision
		if (localeNodeList != null && localeNodeList.getLength() != 0) {
			Element locale = (Element) localeNodeList.item(0);
			String patternValue = locale.getAttribute("value");
			if (!patternValue.contains(".")) {
				return "0";
			}
			if (patternValue.contains(".")) {
				String[] precisions = StringUtils.split(patternValue, '.');
				if (precisions.length == 2) {
					String precision = precisions[1];
					return Integer.toString(precision.length());
				}
			}
			return "0";
		}
		return ""; 
	}
	
	/**
	 * Counts only the '0' characters after the '.'. For example, "#,##0.00#" gives "2".
	 */
	public String getMinDecimalPrecision(NodeList localeNodeList) {
		//Check locale pattern value to see if there is a minimum decimal precision
		if (localeNodeList != null && localeNodeList.getLength() != 0) {
			Element locale = (Element) localeNodeList.item(0);
			String patternValue = locale.getAttribute("value");
			if (!patternValue.contains(".")) {
				return "0";
			}
			if (patternValue.contains(".")) {
				String[] precisions = StringUtils.split(patternValue, '.');
				if (precisions.length == 2) {
					String precision = precisions[1];
					return Integer.toString(StringUtils.countMatches(precision,"0"));
					
				}
			}
			return "0";
		}
		return ""; 
	}
	
	public String getMinDigitsPrecision(NodeList localeNodeList) {
		//Check locale pattern value to see how many integer digits are required
		if (localeNodeList != null && localeNodeList.getLength() != 0) {
			Element locale = (Element) localeNodeList.item(0);
			String patternValue = locale.getAttribute("value");
			// With no '.', the whole pattern is counted. For example, "#,##0.00" gives "1" and
			// "000" gives "3".
			String digits = StringUtils.substringBefore(patternValue, ".");
			return Integer.toString(StringUtils.countMatches(digits,"0"));
			
		}
		return ""; 
	}
}
