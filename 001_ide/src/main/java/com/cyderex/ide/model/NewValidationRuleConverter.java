/*
 * Converts an in-memory dom4j project model from old-style validation rules to typed rule elements
 * and rewrites the project's per-locale bundle files to match. The constructor registers one
 * converter per rule family, indexed by predicate and by old bundle key. It then walks the tree
 * once to index elements by id, links by target, old rule elements and existing
 * CompareValidationRule elements. convert() relies on those indexes: it converts each old rule
 * into a sibling VRules container and detaches it on success, renames attributes of existing
 * compare rules, then rewrites the Config bundle XML files. Converters are inner classes that read
 * the outer indexes directly.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.ide.core.WRCorePlugin;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;

public class NewValidationRuleConverter {

	
	/**
	 * Qualified names of old rule elements; collectElements records these but does not descend
	 * into them.
	 */
	private static final Set<String> OLD_VRULE_TAGS = new HashSet<String>();
	/**
	 * Qualified names of link elements, indexed by their to attribute so a converter can find the
	 * links arriving at a unit.
	 */
	private static final Set<String> LINK_TAGS = new HashSet<String>();
	
	static {
		OLD_VRULE_TAGS.add("ValidationRule");
		OLD_VRULE_TAGS.add("CheckValidation");
		
		LINK_TAGS.add("NavigationFlow");
		LINK_TAGS.add("DataFlow");
		LINK_TAGS.add("SuccessFlow");
		LINK_TAGS.add("ErrorFlow");
	}
	
	private final Document doc;
	private final IProject project;
	/**
	 * A later registration overwrites an earlier one for the same predicate or bundle key.
	 */
	private Map<String, VRuleConverter> convertersByPredicate = new HashMap<String, NewValidationRuleConverter.VRuleConverter>();
	private Map<String, VRuleConverter> convertersByBundleKey = new HashMap<String, NewValidationRuleConverter.VRuleConverter>();
	/**
	 * Maps an old rule's name to its predicate, only for rules with a non-blank message and a
	 * predicate other than custom. Bundle entries keyed by a rule name use it to find a converter,
	 * e.g. name="r1" predicate="eq" lets entry "r1" be handled by the eq converter.
	 */
	private Map<String, String> customVRuleMessages = new HashMap<String, String>();
	/**
	 * Holds each element under its full id and also under the part after the last '#'.
	 */
	private Map<String, Element> elementsById = new HashMap<String, Element>();
	/**
	 * Insertion order is kept so new rules are appended to VRules in the document order of the old
	 * ones.
	 */
	private Set<Element> oldValidationRules = new LinkedHashSet<Element>();
	private Set<Element> newcompareVRules = new HashSet<Element>();
	/**
	 * Each key maps to a collection of every link element with that to value.
	 */
	private MultiValueMap linksByTarget = new MultiValueMap();

	public NewValidationRuleConverter(Document doc, MFFactory mfFactory, IProject project) {
		this.doc = doc;
		this.project = project;
		// Registration must precede conversion; the maps filled here are the only way convert()
		// and bundle fixing find a converter.
		registerValidationRuleConverter(new MandatoryVRuleConverter());
		registerValidationRuleConverter(new CompareVRuleConverter());
		registerValidationRuleConverter(new LikeVRuleConverter());
		registerValidationRuleConverter(new ValueLengthVRuleConverter());
		registerValidationRuleConverter(new CollectionVRuleConverter());
		registerValidationRuleConverter(new MatchVRuleConverter());
		registerValidationRuleConverter(new CaptchaVRuleConverter());
		registerValidationRuleConverter(new CreditCardVRuleConverter());
		registerValidationRuleConverter(new EMailVRuleConverter());
		registerValidationRuleConverter(new TypeVRuleConverter());
		registerValidationRuleConverter(new RangeVRuleConverter());
		registerValidationRuleConverter(new NullVRuleConverter());
		registerValidationRuleConverter(new CheckedVRuleConverter());
		
		registerValidationRuleConverter(new OldCustomVRuleConverter());
		registerValidationRuleConverter(new FormNotEmptyVRuleConverter());
		
		// Indexes are built once here; elements added later by converters are not indexed.
		collectElements(doc.getRootElement());
	}
	
	private void registerValidationRuleConverter(VRuleConverter converter) {
		for (String predicate : converter.getPredicates()) {
			convertersByPredicate.put(predicate, converter);
		}
		for (String bundleKey : converter.getBundleKeys()) {
			convertersByBundleKey.put(bundleKey, converter);
		}
	}
	
	/**
	 * Depth-first walk over descendants of the given element; the element itself is not indexed.
	 * Old rule elements are recorded without descending, so rules nested inside them are never
	 * seen.
	 */
	protected void collectElements(Element element) {
		Iterator<?> iterator = element.elementIterator();
		while (iterator.hasNext()) {
			Element child = (Element)iterator.next();
			String id = child.attributeValue("id");
			if (!StringUtils.isBlank(id)) {
				elementsById.put(id, child);
				// For id "page1#field3" the short key is "field3"; it is only taken if still free,
				// so the first element in walk order owns the short form, while a repeated full id
				// overwrites.
				String simplifiedId = StringUtils.substringAfterLast(id, "#");
				if (!elementsById.containsKey(simplifiedId)) {
					elementsById.put(simplifiedId, child);
				}
			}
			if (LINK_TAGS.contains(child.getQualifiedName())) {
				linksByTarget.put(child.valueOf("@to"), child);
			}
			if (OLD_VRULE_TAGS.contains(child.getQualifiedName())) {
				oldValidationRules.add(child);
				// Rules without their own message, or with the custom predicate, get no entry, so
				// their names are never resolved as bundle keys.
				if (!StringUtils.isBlank(child.attributeValue("message")) && !"custom".equals(child.attributeValue("predicate"))) {
					customVRuleMessages.put(child.attributeValue("name"), child.attributeValue("predicate"));
				}				
			} else {
				collectElements(child);
				if ("CompareValidationRule".equals(child.getQualifiedName())) {
					newcompareVRules.add(child);
				}
			}
		}
	}
	
	/**
	 * Old rules whose predicate has no registered converter are left untouched. A rule is detached
	 * only after its converter returns true, because converters first read it and move its Comment
	 * and Property children.
	 */
	public void convert() throws Throwable {
		for (Element oldVRule : oldValidationRules) {
			String predicate = oldVRule.valueOf("@predicate");
			VRuleConverter converter = convertersByPredicate.get(predicate);
			if (converter != null) {
				if (converter.convert(oldVRule)) {
					oldVRule.detach();
				}
			}
		}
		// This set holds only compare rules present at indexing time, so rules created by the
		// converters above are not re-processed.
		for (Element compareVRule : newcompareVRules) {
			fixNewCompareValidationRule(compareVRule);
		}
		// The file name comes from each Locale, e.g. language "en" and country "US" give
		// Config/ProjectBundle_en_US.xml, and a blank country gives ProjectBundle_en.xml.
		IFolder config = project.getFolder(new Path("Config"));
		Element root = doc.getRootElement();
		for (Iterator<?> iterator = root.selectNodes("WebModel/Locale").iterator(); iterator.hasNext();) {
			Element locale = (Element)iterator.next();
			String fileName = "ProjectBundle_"+locale.valueOf("@language");
			if (!StringUtils.isBlank(locale.valueOf("@country"))) {
				fileName += "_"+locale.valueOf("@country");
			}
			fileName+=".xml";
			IFile bundleFile = config.getFile(fileName);
			// Missing or inaccessible files are skipped, and an exception in one bundle is logged
			// without stopping the remaining locales.
			if (bundleFile!=null && bundleFile.exists() && bundleFile.isAccessible()) {
				try {
					convertBundle(bundleFile);
				} catch (Exception e) {
					Logs.logError(e, "Unable to convert bundle file 'Config/" + fileName + "'",
							WRCorePlugin.getDefault().getBundle());
				}
			}
		}
	}

	/**
	 * Parses the bundle, fixes every /Bundle/Entry, then writes the whole document back. The input
	 * stream is closed even when parsing throws; the exception reaches convert(), which logs it.
	 */
	private void convertBundle(IFile bundleFile) throws Exception {
		Document bundleDoc = null;
		InputStream input = null;
		try {
			input = bundleFile.getContents();
			bundleDoc = new SAXReader().read(input);
		} finally {
			IOUtils.closeQuietly(input);
		}
		if (bundleDoc == null) {
			return;
		}
		for (Iterator<?> iterator = bundleDoc.selectNodes("/Bundle/Entry").iterator(); iterator.hasNext();) {
			fixBundleEntry((Element)iterator.next());
		}
		// The document is serialized into a string first and then replaces the file contents in
		// one call.
		StringWriter stringWriter = new StringWriter();
		OutputFormat outFormat = new OutputFormat();
		outFormat.setIndentSize(2);
		outFormat.setNewlines(false);
		outFormat.setPadText(true);
		outFormat.setEncoding("UTF-8");
		XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
		// With 127 as the maximum, XMLWriter escapes any character above ASCII as a character
		// reference.
		xmlWriter.setMaximumAllowedCharacter(127);
		xmlWriter.write(bundleDoc);
		xmlWriter.flush();
		xmlWriter.close();
		// The two true flags are IFile.setContents' force and keepHistory arguments.
		bundleFile.setContents(IOUtils.toInputStream(stringWriter.toString()), true, true, null);
	}
	
	/**
	 * Looks up the converter by old bundle key first, then through the rule-name-to-predicate map.
	 * A key found in neither leaves the entry unchanged.
	 */
	private void fixBundleEntry(Element entry) {
		String entryKey = entry.valueOf("@key");
		VRuleConverter converter = convertersByBundleKey.get(entryKey);
		if (converter == null) {
			String predicate = customVRuleMessages.get(entryKey);
			converter = convertersByPredicate.get(predicate);
		}
		if (converter != null) {
			converter.convertBundleEntry(entry);
		}
	}
	
	/**
	 * Example: comparisonSign="gt" with ignoreCase="true" becomes predicate="gtIgnoreCase" and
	 * both attributes are removed. Any other ignoreCase value, or one on a rule without
	 * comparisonSign, stays on the element.
	 */
	public void fixNewCompareValidationRule(Element compareVRule) {
		Attribute ignoreCase = compareVRule.attribute("ignoreCase");
		Attribute comparisonSign = compareVRule.attribute("comparisonSign");
		if (comparisonSign != null) {
			String predicate = comparisonSign.getValue();
			if (ignoreCase != null && "true".equals(ignoreCase.getValue())) {
				predicate+="IgnoreCase";
				ignoreCase.detach();
			}
			compareVRule.addAttribute("predicate", predicate);
			comparisonSign.detach();
		}
		// comparisonField becomes valueField and comparisonValue becomes value, each only when
		// present.
		Attribute comparisonField = compareVRule.attribute("comparisonField");
		if (comparisonField != null) {
			compareVRule.addAttribute("valueField", comparisonField.getValue());
			comparisonField.detach();
		}
		Attribute comparisonValue = compareVRule.attribute("comparisonValue");
		if (comparisonValue != null) {
			compareVRule.addAttribute("value", comparisonValue.getValue());
			comparisonValue.detach();
		}
	}
	
	/**
	 * Non-static so subclasses can read the outer indexes. Each instance keeps its predicates, a
	 * map from old to new bundle keys, and placeholder names keyed by both predicate and old
	 * bundle key.
	 */
	private abstract class VRuleConverter {
		protected Set<String> predicates = new HashSet<String>();
		protected Map<String, String> bundleKeys = new HashMap<String, String>();
		protected Map<String, String[]> placeholders = new HashMap<String, String[]>();
		
		// values: predicate, old bundle key, new bundle key, placeholder names...
		protected void init(String... values) {
			// Example: ("eq","error.fld.Equal","CompareValidationRule.eq","value") registers
			// predicate eq, maps error.fld.Equal to CompareValidationRule.eq, and stores [value]
			// under eq and error.fld.Equal. A null or empty new key keeps the old key; a single
			// argument registers only the predicate.
			predicates.add(values[0]);
			if (values.length>1) {
				String newBundleKey = values[1];
				if (values.length>2) {
					newBundleKey = StringUtils.defaultIfEmpty(values[2], values[1]);
				}
				if (values.length>3) {
					String[] values2 = new String[values.length-3];
					System.arraycopy(values, 3, values2, 0, values2.length);
					placeholders.put(values[0], values2);
					placeholders.put(values[1], values2);
				}
				bundleKeys.put(values[1], newBundleKey);
			}
		}
		
		public Set<String> getPredicates() {
			return Collections.unmodifiableSet(predicates);
		}
		
		public Set<String> getBundleKeys() {
			return Collections.unmodifiableSet(bundleKeys.keySet());
		}
		
		/**
		 * Returns true when the old element has been fully replaced and may be detached.
		 */
		public abstract boolean convert(Element oldVRule);
		
		/**
		 * The key is read before renaming, so the placeholder lookup uses the old key, falling
		 * back to the predicate recorded for a rule name. Example: key error.fld.Greater with text
		 * "{0} > {1}" becomes key CompareValidationRule.gt with text "${fieldName} > ${value}".
		 */
		public void convertBundleEntry(Element bundleEntry) {
			String key = bundleEntry.attributeValue("key");
			if (!StringUtils.isBlank(bundleKeys.get(key))) {
				bundleEntry.addAttribute("key", bundleKeys.get(key));
			}
			String[] ps = placeholders.get(key);
			if (ps == null) {
				ps = placeholders.get(customVRuleMessages.get(key));
			}
			bundleEntry.setText(fixErrorMessage(bundleEntry.getText(), ps));
		}
		
		/**
		 * Reuses the first VRules child of the rule's parent or creates it, so all rules with the
		 * same parent share one container.
		 */
		protected Element getVRulesElement(Element oldVRule) {
			Element parent = oldVRule.getParent();
			Element vrules = (Element)parent.selectSingleNode("VRules");
			if (vrules == null) {
				vrules = parent.addElement("VRules");
			}
			return vrules;
		}
		
		/**
		 * Copies id and name, then moves the first Comment and every Property child to the new
		 * rule. Converters that consume certain Properties must detach them before calling this,
		 * or they are moved too. The message is rewritten with the placeholders registered for the
		 * old predicate.
		 */
		protected void convertCommonsProperties(Element oldVRule, Element newVRrule) {
			newVRrule.addAttribute("id", oldVRule.valueOf("@id"));
			newVRrule.addAttribute("name", oldVRule.valueOf("@name"));
			Element comment = (Element)oldVRule.selectSingleNode("Comment");
			if (comment != null) {
				newVRrule.add((Element)comment.detach());
			}
			for (Iterator<?> iterator = oldVRule.elementIterator("Property"); iterator.hasNext();) {
				newVRrule.add((Element)((Element)iterator.next()).detach());				
			}			
			String errorMessage = oldVRule.valueOf("@message");
			if (!StringUtils.isBlank(errorMessage)) {
				String predicate = oldVRule.attributeValue("predicate");
				newVRrule.addAttribute("errorMessage", fixErrorMessage(errorMessage, placeholders.get(predicate)));
			}
		}
		
		/**
		 * {0} always becomes ${fieldName}; {n} becomes ${placeholders[n-1]}. With no placeholders
		 * only {0} is replaced.
		 */
		protected String fixErrorMessage(String message, String[] placeholders) {
			message = StringUtils.replace(message, "{0}", "${fieldName}");
			if (placeholders!=null) {
				for (int i = 0; i < placeholders.length; i++) {
					message = StringUtils.replace(message, "{"+(i+1)+"}", "${"+placeholders[i]+"}");
				}
				return message;
			}
			return message;
		}
	}
	
	private class CompareVRuleConverter extends VRuleConverter {
		public CompareVRuleConverter() {
			init("eq", "error.fld.Equal", "CompareValidationRule.eq", "value");
			init("equalToField", "error.fld.EqualToField", "CompareValidationRule.eq.property", "otherPropertyName");
			init("gteq", "error.fld.GreaterOrEqual", "CompareValidationRule.gteq", "value");
			init("gt", "error.fld.Greater", "CompareValidationRule.gt", "value");
			init("lteq", "error.fld.LessOrEqual", "CompareValidationRule.lteq", "value");
			init("lt", "error.fld.Less", "CompareValidationRule.lt", "value");
			init("neq", "error.fld.NotEqual", "CompareValidationRule.neq", "value");
			init("notEqualToField", "error.fld.NotEqualToField", "CompareValidationRule.neq.property", "otherPropertyName");
		}
		
		@Override
		public boolean convert(Element oldVRule) {
			Element newVRrule = getVRulesElement(oldVRule).addElement("CompareValidationRule");
			convertCommonsProperties(oldVRule, newVRrule);
			String predicate = oldVRule.valueOf("@predicate");
			String value = oldVRule.valueOf("@value");
			// The value is tried as an element id, full or short form. Example: value="field3"
			// matching id "page1#field3" gives valueField="page1#field3" and turns equalToField
			// into eq. With no match the literal value is kept and the predicate is written
			// unchanged.
			Element refField = elementsById.get(value);
			if (refField!=null) {
				newVRrule.addAttribute("valueField", refField.attributeValue("id"));
				if ("equalToField".equals(predicate)) {
					predicate = "eq";
				} else if ("notEqualToField".equals(predicate)) {
					predicate = "neq";
				}
			} else {
				newVRrule.addAttribute("value", value);
			}
			newVRrule.addAttribute("predicate", predicate);
			return true;
		}		
		
	}
	
	private class CollectionVRuleConverter extends VRuleConverter {
		public CollectionVRuleConverter() {
			init("in", "error.fld.In", "CollectionValidationRule.in", "values");
			init("notIn", "error.fld.NotIn", "CollectionValidationRule.notIn", "values");
		}
		
		@Override
		public boolean convert(Element oldVRule) {
			Element newVRrule = getVRulesElement(oldVRule).addElement("CollectionValidationRule");
			// The caseInsensitive Property is removed before convertCommonsProperties so it is not
			// copied; "true" turns predicate in into inIgnoreCase.
			Element caseInsensitive = (Element)oldVRule.selectSingleNode("Property[@name='caseInsensitive']");
			String predicateSuffix = "";
			if (caseInsensitive != null) {
				predicateSuffix = "true".equals(caseInsensitive.attributeValue("value")) ? "IgnoreCase" : "";
				caseInsensitive.detach();
			}
			convertCommonsProperties(oldVRule, newVRrule);
			newVRrule.addAttribute("predicate", oldVRule.valueOf("@predicate")+predicateSuffix);
			// Example: "a|b|c" yields three Value children; StringUtils.split drops empty tokens,
			// and a blank value adds none.
			String[] values = StringUtils.split(oldVRule.valueOf("@value"), "|");
			if (!ArrayUtils.isEmpty(values)) {
				for (int i = 0; i < values.length; i++) {
					newVRrule.addElement("Value").addAttribute("value", values[i]);
				}
			}
			// Finds the links targeting the enclosing unit (the ancestor whose parent is
			// ContentUnits) and retargets their parameters, e.g. for rule id vr1 "vr1_slot"
			// becomes "vr1.values".
			Collection<?> unitIncomingLinks = linksByTarget.getCollection(oldVRule.valueOf("ancestor::*[parent::ContentUnits]/@id"));
			if (unitIncomingLinks!=null) {
				String oldTarget = oldVRule.valueOf("@id") + "_slot";
				String newTarget = oldVRule.valueOf("@id") + ".values";
				for (Iterator<?> iterator = unitIncomingLinks.iterator(); iterator.hasNext();) {
					Element link = (Element)iterator.next();
					for (Iterator<?> i = link.elementIterator("LinkParameter"); i.hasNext();) {
						Element linkPar = (Element)i.next();
						if (oldTarget.equals(linkPar.attributeValue("target"))) {
							linkPar.addAttribute("target", newTarget);
						}
					}
				}
				return true;
			}
			return true;
		}
	}
	
	private class LikeVRuleConverter extends VRuleConverter {
		public LikeVRuleConverter() {
			init("beginsWith", "error.fld.BeginsWith", "LikeValidationRule.beginsWith", "value");
			init("contains", "error.fld.Contains", "LikeValidationRule.contains", "value");
			init("endsWith", "error.fld.EndsWith", "LikeValidationRule.endsWith", "value");
			init("notContains", "error.fld.NotContains", "LikeValidationRule.notContains", "value");			
		}
		
		@Override
		public boolean convert(Element oldVRule) {
			Element newVRrule = getVRulesElement(oldVRule).addElement("LikeValidationRule");
			convertCommonsProperties(oldVRule, newVRrule);
			String predicate = oldVRule.valueOf("@predicate");
			newVRrule.addAttribute("predicate", predicate);
			newVRrule.addAttribute("value", oldVRule.valueOf("@value"));
			return true;
		}
		
	}
	
	private class ValueLengthVRuleConverter extends VRuleConverter {
		public ValueLengthVRuleConverter() {
			init("maxLength", "error.fld.MaxLength", "ValueLengthValidationRule.max", "length");
			init("minLength", "error.fld.MinLength", "ValueLengthValidationRule.min", "length");
		}
		
		@Override
		public boolean convert(Element oldVRule) {
			Element newVRrule = getVRulesElement(oldVRule).addElement("ValueLengthValidationRule");
			convertCommonsProperties(oldVRule, newVRrule);
			// maxLength becomes max and minLength becomes min.
			newVRrule.addAttribute("predicate", StringUtils.removeEnd(oldVRule.valueOf("@predicate"), "Length"));
			newVRrule.addAttribute("value", oldVRule.valueOf("@value"));
			return true;
		}
	}	
	
	private class MandatoryVRuleConverter extends VRuleConverter {
		public MandatoryVRuleConverter() {
			init("notNull", "error.fld.NotNull", "MandatoryValidationRule.error");
		}
		
		@Override
		public boolean convert(Element oldVRule) {
			convertCommonsProperties(oldVRule, getVRulesElement(oldVRule).addElement("MandatoryValidationRule"));
			return true;
		}
	}
	
	private class EMailVRuleConverter extends VRuleConverter {
		public EMailVRuleConverter() {
			init("email", "error.fld.Email", "EMailValidationRule.error");
		}
		
		@Override
		public boolean convert(Element oldVRule) {
			convertCommonsProperties(oldVRule, getVRulesElement(oldVRule).addElement("EMailValidationRule"));
			return true;
		}
	}
	
	private class CaptchaVRuleConverter extends VRuleConverter {
		/**
		 * Names of Property children that become cfg_-prefixed attributes instead of being moved.
		 */
		private final String[] PROPS = new String[] {
			"characters", "minLength", "maxLength",
			"minFontSize", "maxFontSize", "fontNames",
			"width", "height",
			"colorRanges", "background"
		};
		
		public CaptchaVRuleConverter() {
			init("captcha", "error.fld.Captcha", "CaptchaValidationRule.error");
		}
		
		@Override
		public boolean convert(Element oldVRule) {
			Element newVRrule = getVRulesElement(oldVRule).addElement("CaptchaValidationRule");
			// Example: Property name="width" value="200" yields cfg_width="200". Blank values are
			// dropped but their Property is still detached, before convertCommonsProperties moves
			// the rest.
			Map<String, String> propAttrs = new HashMap<String, String>();
			for (Iterator<?> iterator = oldVRule.elementIterator("Property"); iterator.hasNext();) {
				Element prop = (Element)iterator.next();
				if (ArrayUtils.contains(PROPS, prop.attributeValue("name"))) {
					if (!StringUtils.isBlank(prop.attributeValue("value"))) {
						propAttrs.put("cfg_" + prop.attributeValue("name"), prop.attributeValue("value"));
					}
					prop.detach();
				}
			}
			convertCommonsProperties(oldVRule, newVRrule);
			for (Map.Entry<String, String> entry : propAttrs.entrySet()) {
				newVRrule.addAttribute(entry.getKey(), entry.getValue());
			}
			return true;
		}		
	}
	
	private class CreditCardVRuleConverter extends VRuleConverter {
		public CreditCardVRuleConverter() {
			init("creditCard", "error.fld.CreditCard", "CreditCardValidationRule.error");
		}
		
		@Override
		public boolean convert(Element oldVRule) {
			convertCommonsProperties(oldVRule, getVRulesElement(oldVRule).addElement("CreditCardValidationRule"));
			return true;
		}
	}
	
	private class MatchVRuleConverter extends VRuleConverter {
		public MatchVRuleConverter() {
			init("match", "error.fld.Match", "RegularExpressionValidationRule.error");
		}
		
		@Override
		public boolean convert(Element oldVRule) {
			Element newVRrule = getVRulesElement(oldVRule).addElement("RegularExpressionValidationRule");
			convertCommonsProperties(oldVRule, newVRrule);
			newVRrule.addAttribute("regex", oldVRule.valueOf("@value"));
			return true;
		}
	}
	
	private class TypeVRuleConverter extends VRuleConverter {
		public TypeVRuleConverter() {
			// No new bundle key is given, so these entries keep their key and only get {1}
			// replaced by ${pattern}.
			init("decimal", "error.fld.Decimal", null, "pattern");
			init("boolean", "error.fld.Boolean", null, "pattern");
			init("byte", "error.fld.Byte", null, "pattern");
			init("date", "error.fld.Date", null, "pattern");
			init("float", "error.fld.Float", null, "pattern");
			init("integer", "error.fld.Integer", null, "pattern");
			init("long", "error.fld.Long", null, "pattern");
			init("short", "error.fld.Short", null, "pattern");
			init("time", "error.fld.Time", null, "pattern");
			init("timestamp", "error.fld.Timestamp", null, "pattern");
		}
		
		@Override
		public boolean convert(Element oldVRule) {
			Element newVRrule = getVRulesElement(oldVRule).addElement("TypeValidationRule");
			convertCommonsProperties(oldVRule, newVRrule);
			if (!StringUtils.isBlank(oldVRule.valueOf("@value"))) {
				newVRrule.addAttribute("pattern", oldVRule.valueOf("@value"));
			}
			// The old predicate, such as date or integer, becomes the type; pattern is added only
			// for a non-blank value.
			newVRrule.addAttribute("type", oldVRule.valueOf("@predicate"));
			return true;
		}
	}
	
	private class RangeVRuleConverter extends VRuleConverter {
		public RangeVRuleConverter() {
			// Only the predicate is registered, so these rules have no bundle keys or placeholders
			// and convertCommonsProperties replaces only {0}.
			init("floatRange");
			init("intRange");
		}
		
		@Override
		public boolean convert(Element oldVRule) {
			// Example: "1|10" gives a gteq rule with value 1 and id suffix min, plus an lteq rule
			// with value 10 and id suffix max. A value without '|' gives only the min rule; a
			// blank value gives none, yet true is still returned and the VRules container is
			// already created.
			String[] range = StringUtils.split(oldVRule.valueOf("@value"), "|");
			Element vrules = getVRulesElement(oldVRule);
			if (range != null && range.length > 0) {
				Element newVRrule = vrules.addElement("CompareValidationRule");
				convertCommonsProperties(oldVRule, newVRrule);
				newVRrule.addAttribute("predicate", "gteq");
				newVRrule.addAttribute("id", newVRrule.valueOf("@id")+"min");
				newVRrule.addAttribute("name", newVRrule.valueOf("@name"));
				newVRrule.addAttribute("value", range[0]);
				String errorMessage = newVRrule.valueOf("@errorMessage");
				if (!StringUtils.isBlank(errorMessage)) {
					String[] rangePlaceholders = range.length > 1 ? new String[] {range[0], range[1]} : new String[] {range[0]};
					// The bounds themselves are inserted as placeholder names, so with "1|10" the
					// text {1} becomes ${1} and {2} becomes ${10}.
					newVRrule.addAttribute("errorMessage", fixErrorMessage(errorMessage, rangePlaceholders));
				}
			}
			if (range != null && range.length > 1) {
				Element newVRrule = vrules.addElement("CompareValidationRule");
				// The first call already moved the Comment and Property children, so this second
				// rule receives only id, name and message.
				convertCommonsProperties(oldVRule, newVRrule);
				newVRrule.addAttribute("predicate", "lteq");
				newVRrule.addAttribute("id", newVRrule.valueOf("@id")+"max");
				newVRrule.addAttribute("name", newVRrule.valueOf("@name"));
				newVRrule.addAttribute("value", range[1]);
				String errorMessage = newVRrule.valueOf("@errorMessage");
				if (!StringUtils.isBlank(errorMessage)) {
					newVRrule.addAttribute("errorMessage", fixErrorMessage(errorMessage, new String[] {range[0], range[1]}));
				}
			}
			return true;
		}
	}
	
	private class NullVRuleConverter extends VRuleConverter {
		public NullVRuleConverter() {
			init("null");
		}
		
		@Override
		public boolean convert(Element oldVRule) {
			Element newVRrule = getVRulesElement(oldVRule).addElement("RegularExpressionValidationRule");
			convertCommonsProperties(oldVRule, newVRrule);
			// The pattern ^$ matches only the empty string.
			newVRrule.addAttribute("regex", "^$");
			return true;
		}
	}
	
	private class CheckedVRuleConverter extends VRuleConverter {
		public CheckedVRuleConverter() {
			init("minChecked", "error.check.minChecked", "CheckedItemsValidationRule.min", "itemCount");
			init("eqChecked", "error.check.eqChecked", "CheckedItemsValidationRule.eq", "itemCount");
			init("maxChecked", "error.check.maxChecked", "CheckedItemsValidationRule.max", "itemCount");
		}
		
		@Override
		public boolean convert(Element oldVRule) {
			Element newVRrule = null;
			Element vrules = getVRulesElement(oldVRule);
			// A rule whose grandparent is ContentUnits sits directly in a unit and becomes the
			// unit-level element; any other becomes the field-level one.
			if (oldVRule.getParent().getParent().getName().equals("ContentUnits")) {
				newVRrule = vrules.addElement("CheckedItemsValidationRule");				
			} else {
				newVRrule = vrules.addElement("CheckedFieldItemsValidationRule");
			}
			convertCommonsProperties(oldVRule, newVRrule);
			// e.g. minChecked becomes min, with the old value stored as itemCount.
			newVRrule.addAttribute("predicate", StringUtils.removeEnd(oldVRule.valueOf("@predicate"), "Checked"));
			newVRrule.addAttribute("itemCount", oldVRule.valueOf("@value"));
			return true;
		}
	}
	
	private class OldCustomVRuleConverter extends VRuleConverter {
		private final String[] KNOWN_UNIT_TAGS = new String[] {
			"Form", "MultipleForm", "CheckableList", "List"
		};
		public OldCustomVRuleConverter() {
			init("custom");
		}
		
		@Override
		public boolean convert(Element oldVRule) {
			// Returning false leaves the old rule in place, since convert() detaches only on true.
			Element unit = (Element)oldVRule.selectSingleNode("ancestor::*[parent::ViewComponents]");
			if (unit == null || !ArrayUtils.contains(KNOWN_UNIT_TAGS, unit.getQualifiedName())) {
				return false;
			}
			// A rule directly under the unit becomes the unit-level variant; one deeper inside the
			// unit becomes the field-level variant.
			Element newVRrule = getVRulesElement(oldVRule).addElement(unit==oldVRule.getParent() ? "OldUnitCustomValidationRule" : "OldFieldCustomValidationRule");
			convertCommonsProperties(oldVRule, newVRrule);
			if (!StringUtils.isBlank(oldVRule.valueOf("@value"))) {
				newVRrule.addAttribute("value", oldVRule.valueOf("@value"));
			}
			newVRrule.addAttribute("class", oldVRule.valueOf("@class"));
			return true;
		}
		
		@Override
		protected String fixErrorMessage(String message, String[] placeholders) {
			return message;
		}
	}
	
	private class FormNotEmptyVRuleConverter extends VRuleConverter {
		public FormNotEmptyVRuleConverter() {
			init("formNotEmpty", "error.fld.FormNotEmpty", "FormNotEmptyValidationRule.error");
		}
		
		@Override
		public boolean convert(Element oldVRule) {
			// Moves the common properties into a new FormNotEmptyValidationRule; no other
			// attributes are needed.
			convertCommonsProperties(oldVRule, getVRulesElement(oldVRule).addElement("FormNotEmptyValidationRule"));
			return true;
		}
	}

}
