/*
 * main first calls fill for each of the three fixed icon maps and prints those tables. It then
 * scans the folders beside the working directory and builds one table for each units project into
 * text, keyed by its label. The labels are sorted and the tables printed in that order. Image
 * links are relative ("../../" plus a path from the projects' folder), so they resolve only when
 * the HTML is saved two levels below that folder.
 */
package com.cyderex.ide.ui.doc.user.internal.wip;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.FastDocumentFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Prints an HTML catalogue of icons. It starts with fixed tables for containers, modules and
 * ports, then adds one table per sibling com.cyderex.units.* project listing each unit's 16 and
 * 32 pixel images.
 */
public class Main {

	/**
	 * Units projects are found by this name prefix. Their label comes from the part after the
	 * prefix and the dot that follows it.
	 */
	private static final String UNITS_PREFIX = "com.cyderex.units";
	/**
	 * Restricts listFiles to subdirectories, one per unit.
	 */
	private static final FileFilter DIR_FILE_FILTER = DirectoryFileFilter.DIRECTORY;

	/**
	 * LinkedHashMap keeps insertion order, so rows print in the order listed. Each key is the row
	 * label and each value is an icon file name looked up under both obj16 and obj32.
	 */
	private static final Map<String, String> CONTAINERS;
	static {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("Page", "page_obj.png");
		map.put("Master Page", "master_page_obj.png");
		map.put("XOR Page", "alt_obj.png");
		map.put("Area", "area_obj.png");
		map.put("Operation Group", "op_group_obj.png");
		map.put("Port (ServiceView)", "port_obj.png");
		map.put("Job", "job_obj.png");
		CONTAINERS = map;
	}
	private static final Map<String, String> MODULES;
	static {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("Module/Action", "module_unit.png");
		map.put("Content Module", "ct_module_obj.png");
		map.put("Action", "op_module_obj.png");
		map.put("Hybrid Module", "hy_module_obj.png");
		map.put("Module Package", "module_pkg_obj.png");
		MODULES = map;
	}
	private static final Map<String, String> PORTS;
	static {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("Input Port", "input_collector_unit.png");
		map.put("Output Port", "output_collector_unit.png");
		map.put("OK Port", "ok_collector_unit.png");
		map.put("KO Port", "ko_collector_unit.png");
		PORTS = map;
	}

	public static void main(String[] args) throws IOException,
			DocumentException {
		// labels sets the print order and text holds each label's finished table; a label is added
		// only when its project produced a table.
		List<String> labels = Lists.newArrayList();
		Map<String, String> text = Maps.newHashMap();

		StringBuilder sb = new StringBuilder();
		fill(sb, CONTAINERS, "Container");
		fill(sb, MODULES, "Modules");
		fill(sb, PORTS, "Ports");
		System.out.println(sb.toString());

		FastDocumentFactory docFactory = new FastDocumentFactory.Builder()
				.build();
		// Resolved against the working directory, so the program has to be started from a project
		// folder that sits beside the units projects.
		for (File dirEntry : new File("../").listFiles()) {
			String name = dirEntry.getName();
			if (name.startsWith(UNITS_PREFIX)) {
				// Drops the prefix and the separator after it. For example,
				// "com.cyderex.units.mail" gives "mail", shown as "MAIL Units" unless Units.xml
				// has a label attribute.
				String label = name.substring(UNITS_PREFIX.length() + 1);
				// These four units projects get no table.
				if ("module".equals(label) || "tests".equals(label)
						|| "extra".equals(label) || "validation".equals(label)) {
					continue;
				}
				label = label.toUpperCase() + " Units";
				File unitsXML = new File(dirEntry, "Units.xml");
				if (unitsXML.exists()) {
					Element rootElement = Documents.parse(
							Files.asByteSource(unitsXML),
							docFactory).getRootElement();
					// A label attribute in Units.xml replaces the generated label; without one the
					// generated label is kept.
					label = rootElement.attributeValue("label", label);
				}
				File unitsFolder = new File(dirEntry, "Units");
				if (!unitsFolder.isDirectory()) {
					continue;
				}
				File[] dirs = unitsFolder.listFiles(DIR_FILE_FILTER);
				// listFiles returns null when the folder cannot be read. In that case, or when
				// there are no subdirectories, the project is skipped and its label is never
				// added.
				if (dirs == null || dirs.length <= 0) {
					continue;
				}
				StringBuilder table = new StringBuilder();
				table.append("\n\n<div><h1>" + label + "</h1>\n");
				table.append("<table>\n");
				table.append("<tr>\n");
				table.append("    <th class=\"name\">Name</th>\n");
				table.append("    <th class=\"isComponent\">C.</th>\n");
				table.append("    <th class=\"isOperation\">O.</th>\n");
				table.append("    <th class=\"img img16\">16</th>\n");
				table.append("    <th class=\"img img32\" colspan=\"3\">32</th>\n");
				table.append("</tr>\n");
				// Unit folders without a Unit.xml produce no row.
				src: for (File dir : dirs) {
					File unitXML = new File(dir, "Unit.xml");
					if (!unitXML.exists()) {
						continue src;
					}
					// Path of dir relative to three levels up, with forward slashes. For example,
					// <root>/com.cyderex.units.mail/Units/SendMail gives
					// "com.cyderex.units.mail/Units/SendMail", which the img src reaches through
					// "../../".
					String path = dir
							.getCanonicalPath()
							.substring(
									new File(dir, "../../../")
											.getCanonicalPath().length() + 1)
							.replace("\\", "/");
					String unitName = dir.getName();
					Element unitElement = Documents.parse(
							Files.asByteSource(unitXML),
							docFactory).getRootElement();
					String unitLabel = unitElement.attributeValue("label",
							unitName);
					String type = unitElement.attributeValue("type");
					// Both checks are substring matches, so a type containing both words sets both
					// columns to "Y".
					boolean isContent = type.indexOf("content") >= 0;
					boolean isOperation = type.indexOf("operation") >= 0;
					// The name column links to the absolute Images folder on disk, while the img
					// tags use the relative path built above.
					String imagesPath = "file:///"
							+ dir.getAbsolutePath().replace("\\", "/")
							+ "/Images";

					table.append("<tr>\n");
					table.append("    <td class=\"name\"><a href=\""
							+ imagesPath + "\">" + unitLabel + "</a></td>\n");
					table.append("    <td class=\"isComponent\">"
							+ (isContent ? "Y" : "_") + "</td>\n");
					table.append("    <td class=\"isOperation\">"
							+ (isOperation ? "Y" : "_") + "</td>\n");
					table.append("    <td class=\"img img16\"><img alt=\""
							+ unitName + "\" src=\"../../" + path
							+ "/Images/16.png\"></td>\n");
					table.append("    <td class=\"img img32\"><img alt=\""
							+ unitName + "\" src=\"../../" + path
							+ "/Images/32.png\"></td>\n");
					// The same 32-pixel image is repeated in three cells: on the default
					// background and on two fixed background colours.
					table.append("    <td class=\"img img32\" bgcolor=\"#ECE9D8\"><img alt=\""
							+ unitName
							+ "\" src=\"../../"
							+ path
							+ "/Images/32.png\"></td>\n");
					table.append("    <td class=\"img img32\" bgcolor=\"#B2B0A4\"><img alt=\""
							+ unitName
							+ "\" src=\"../../"
							+ path
							+ "/Images/32.png\"></td>\n");
					table.append("</tr>\n");
				}
				table.append("</table>\n</div>\n\n");
				labels.add(label);
				text.put(label, table.toString());
			}
		}

		// Natural String order, case-sensitive, except that "View Components" is compared as
		// "Components". For example, it sorts before "DB Units" instead of after "MAIL Units".
		Collections.sort(labels, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				o1 = fix(o1);
				o2 = fix(o2);
				return o1.compareTo(o2);
			}

			private String fix(String input) {
				if ("View Components".equals(input)) {
					return "Components";
				}
				return input;
			}
		});
		for (String label : labels) {
			System.out.println(text.get(label));
		}
	}

	/**
	 * Appends one titled table with a row per map entry, in the map's order. Every value is used
	 * for both the obj16 and obj32 icon folders of com.cyderex.ide.ui, and the 32-pixel icon is
	 * shown on three backgrounds as in the units tables.
	 */
	private static void fill(StringBuilder sb, Map<String, String> map,
			String title) {
		sb.append("<div><h1>" + title + "</h1>\n");
		sb.append("<table>\n");
		sb.append("<tr>\n");
		sb.append("    <th class=\"name\">Name</th>\n");
		sb.append("    <th class=\"img img16\">16</th>\n");
		sb.append("    <th class=\"img img32\" colspan=\"3\">32</th>\n");
		sb.append("</tr>\n");
		for (String key : map.keySet()) {
			String value = map.get(key);
			sb.append("<tr>\n");
			sb.append("    <td class=\"name\">" + key + "</td>\n");
			sb.append("    <td class=\"img img16\"><img src=\"../../com.cyderex.ide.ui/icons/full/obj16/"
					+ value + "\"></td>\n");
			sb.append("    <td class=\"img img32\"><img src=\"../../com.cyderex.ide.ui/icons/full/obj32/"
					+ value + "\"></td>\n");
			sb.append("    <td class=\"img img32\" bgcolor=\"#ECE9D8\"><img src=\"../../com.cyderex.ide.ui/icons/full/obj32/"
					+ value + "\"></td>\n");
			sb.append("    <td class=\"img img32\" bgcolor=\"#B2B0A4\"><img src=\"../../com.cyderex.ide.ui/icons/full/obj32/"
					+ value + "\"></td>\n");
			sb.append("</tr>\n");
		}
		sb.append("</table>\n");
		sb.append("</div>\n");
	}
}
