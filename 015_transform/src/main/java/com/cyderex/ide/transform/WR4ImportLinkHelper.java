/*
 * Renames the input and output parameters of links in an XML navigation model, based on the tag of
 * the unit each link points to or comes from. Entities, relationships, attributes, global
 * parameters and hierarchy levels are found by XPath from the model's document root. Units and
 * selector conditions come from id maps that setUnits and setSelectorConditions fill, so those
 * must run before either convert method. Many rules append the id of the OID attribute of the
 * topmost super-entity. Input names are cached per target string; output names are recomputed on
 * each call.
 */
package com.cyderex.ide.transform;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WR4ImportLinkHelper {
	/**
	 * Unit elements keyed by their id attribute; a later element with the same id replaces the
	 * earlier one.
	 */
	private Map<String,Element> unitsById = new HashMap<String, Element>();
	private Map<String,Element> selConditionsById = new HashMap<String, Element>();
	/**
	 * Cache from a raw link target string to its converted name, shared by all later calls on this
	 * instance and never cleared.
	 */
	private Map<String, String> inputParamNames = new HashMap<String, String>();
	
	/**
	 * Per-tag fallbacks, applied only when no tag-specific branch of a convert method has already
	 * returned.
	 */
	private static final Map<String,Transformer> OUTPUT_TRANSFORMERS = new HashMap<String, Transformer>();
	private static final Map<String,Transformer> INPUT_TRANSFORMERS = new HashMap<String, Transformer>();
	static {
		// Turns a trailing ".msg" into ".url": "u1.msg" loses "msg" to give "u1.", then "url" is
		// appended, giving "u1.url". Blank or other names pass through.
		INPUT_TRANSFORMERS.put("GETXMLUNIT", new Transformer() {
			@Override
			public Object transform(Object input) {
				String param = (String) input;
				if (StringUtils.isNotBlank(param) && param.endsWith(".msg")) {
					return StringUtils.removeEnd(param, "msg") + "url";
				} else {
					return param;
				}
			}
		});
		INPUT_TRANSFORMERS.put("ENTRYUNIT", new Transformer() {
			@Override
			public Object transform(Object input) {
				String param = (String) input;
				if (StringUtils.isNotBlank(param) && param.endsWith(".msg")) {
					return StringUtils.removeEnd(param, "msg") + "url";
				} else {
					return param;
				}
			}
		});
		// Output names found in the table are replaced; any other name is returned as given,
		// because a missed lookup yields null and defaultIfNull falls back to the input, e.g.
		// "timeStampHour" becomes "hour" and "foo" stays "foo".
		OUTPUT_TRANSFORMERS.put("TIMEUNIT", new Transformer() {
			private Map<String,String> replacements = new HashMap<String, String>();
			{
				replacements.put("timeHour", "hour");
				replacements.put("timeMin", "min");
				replacements.put("timeSec", "sec");
				replacements.put("dateDay", "day");
				replacements.put("dateMonth", "month");
				replacements.put("dateYear", "year");
				replacements.put("timeStampHour", "hour");
				replacements.put("timeStampMin", "min");
				replacements.put("timeStampSec", "sec");
				replacements.put("timeStampDay", "day");
				replacements.put("timeStampMonth", "month");
				replacements.put("timeStampYear", "year");				
				replacements.put("currentTimeStamp", "currentTimestamp");				
			}
			
			@Override
			public Object transform(Object input) {
				return ObjectUtils.defaultIfNull(replacements.get(input),input);
			}
		});
		// Wraps every name not in the set as "map(name)", so "result" becomes "map(result)", while
		// "", "exception", "errorMessage" and "xmlDocument" are kept.
		Transformer wsOutputTransformer = new Transformer() {
			private Set<String> unmodifiedNames = new HashSet<String>();
			{
				unmodifiedNames.add("");
				unmodifiedNames.add("exception");
				unmodifiedNames.add("errorMessage");
				unmodifiedNames.add("xmlDocument");
			}
			
			@Override
			public Object transform(Object input) {
				if(unmodifiedNames.contains(input)) {
					return input;
				} else {
					return new StringBuilder("map(").append(input).append(")").toString();
				}
			}
		};
		OUTPUT_TRANSFORMERS.put("ADAPTERUNIT", wsOutputTransformer);
		OUTPUT_TRANSFORMERS.put("REQUESTRESPONSEUNIT", wsOutputTransformer);
	}
	
	/**
	 * Each node must be an Element, or the cast throws ClassCastException.
	 */
	public void setUnits(NodeList nodes) {
		int length = nodes.getLength();
		for (int i = 0; i < length; i++) {
			Element unit = (Element) nodes.item(i);
			unitsById.put(unit.getAttribute("id"), unit);
		}
	}
	
	public void setSelectorConditions(NodeList nodes) {
		int length = nodes.getLength();
		for (int i = 0; i < length; i++) {
			Element selCond = (Element) nodes.item(i);
			selConditionsById.put(selCond.getAttribute("id"), selCond);
		} 
	}
	
	/**
	 * The path is absolute, so it is evaluated from the document root and any element of the model
	 * can serve as the context. A JaxenException is swallowed and gives null, as does a null
	 * context.
	 */
	private static Element getEntityById(Element elem, String id) {
		if (elem == null)
			return null;
		
		try {
			XPath xpath = new DOMXPath("/WebML/Structure/ENTITY[@id = '" + id + "']");
			return (Element) xpath.selectSingleNode(elem);
		} catch (JaxenException e) {
			return null;
		}
	}
	
	/**
	 * Relationships sit inside entities, so callers take the parent node of the result as the
	 * relationship's source entity.
	 */
	private Element getRoleById(Element elem, String id) {
		if (elem == null)
			return null;
		
		try {
			XPath xpath = new DOMXPath("/WebML/Structure/ENTITY/RELATIONSHIP[@id = '" + id + "']");
			return (Element) xpath.selectSingleNode(elem);
		} catch (JaxenException e) {
			return null;
		}
	}
	
	/**
	 * Looks for a global parameter directly under Navigation first, then under any SITEVIEW; null
	 * if neither matches.
	 */
	private Element getContextParameterById(Element elem, String id) {
		if (elem == null)
			return null;
		
		try {
			XPath xpath = new DOMXPath("/WebML/Navigation/GLOBALPARAMETER[@id = '" + id + "']");
			Element parameter = (Element) xpath.selectSingleNode(elem);
			if (parameter == null) {
				xpath = new DOMXPath("/WebML/Navigation/SITEVIEW/GLOBALPARAMETER[@id = '" + id + "']");
				parameter = (Element) xpath.selectSingleNode(elem);
			}
			return parameter;
		} catch (JaxenException e) {
			return null;
		}
	}
	
	public static Element getAttributeById(Element elem, String id) {
		if (elem == null)
			return null;
		
		try {
			XPath xpath = new DOMXPath("/WebML/Structure/ENTITY/ATTRIBUTE[@id = '" + id + "']");
			return (Element) xpath.selectSingleNode(elem);
		} catch (JaxenException e) {
			return null;
		}
	}
	
	/**
	 * The element argument is ignored; only the map from setSelectorConditions is consulted.
	 */
	private Element getConditionById(Element elem, String id) {
		return selConditionsById.get(id);
	}
	
	/**
	 * The element argument is ignored; only the map from setUnits is consulted.
	 */
	private Element getUnitById(Element elem, String id) {
		return unitsById.get(id);
	}
	
	/**
	 * The relative descendant path searches only inside the given element, i.e. within one unit.
	 */
	private Element getLevelById(Element elem, String id) {
		if (elem == null)
			return null;
		
		try {
			XPath xpath = new DOMXPath(".//HIERARCHICALINDEXLEVEL[@id = '" + id + "']");
			return (Element) xpath.selectSingleNode(elem);
		} catch (JaxenException e) {
			return null;
		}
	}
	
	/**
	 * Returns the id of the first OID-typed ATTRIBUTE child of the topmost super-entity. It
	 * returns "" for a null entity, a missing OID attribute or an XPath error, so callers building
	 * names can end up with a bare prefix.
	 */
	public static String getKeyAttributeId(Element entity) {
		if (entity == null)
			return "";
		
		try {
			XPath xpath= new DOMXPath("ATTRIBUTE[@type = 'OID']");
			Element ancestorEntity = getAncestorEntity(entity);
			Element attribute = (Element) xpath.selectSingleNode(ancestorEntity);        
			if (attribute == null) {
				return "";
			} else {
				return attribute.getAttribute("id");
			}
		} catch (JaxenException e) {
			return "";
		}        
	}
	
	/**
	 * Follows superEntity links until a lookup fails, e.g. A super B, B super C, C with none gives
	 * C. With no superEntity, hierarchy stays null and the entity itself is returned.
	 */
	private static Element getAncestorEntity(Element entity) {
		if (entity == null)
			return null;
		
		Element hierarchy = null;
		while (getEntityById(entity, entity.getAttribute("superEntity")) != null) {
			entity = getEntityById(entity, entity.getAttribute("superEntity"));
			hierarchy = entity;
		}
		if (hierarchy == null) {
			return entity;
		} else {
			return hierarchy;
		}
	}
	
	/**
	 * Only the first node of each list is used. The cache is checked only after the empty-target
	 * test, so an empty target list returns "" without touching the cache.
	 */
	public String convertInputParameterName(NodeList linkParamNodeList, NodeList targetNodeList) {
		if (targetNodeList == null || targetNodeList.getLength() == 0) {
			return "";
		}
		Element linkParam = (Element) linkParamNodeList.item(0);
		String targetParam = linkParam.getAttribute("target");
		if (inputParamNames.containsKey(targetParam))
			return inputParamNames.get(targetParam);
		
		String newName = doConvertInputParameterName(linkParam, targetNodeList);
		inputParamNames.put(targetParam, newName); // cache it!
		return newName;
	}
	
	/**
	 * Tries tag- and suffix-specific rules in order; a rule that cannot resolve what it needs
	 * falls through to the later tag groups. BULKMODIFYUNIT and MODIFYUNIT are in both the
	 * standard and the operation sets, so they can reach the second block. The last resort is
	 * INPUT_TRANSFORMERS or the name unchanged.
	 */
	private String doConvertInputParameterName(Element linkParam, NodeList targetNodeList) {
		String targetParam = linkParam.getAttribute("target");
		Element linkTarget = (Element) targetNodeList.item(0);
		
		// The target unit's entity is raised to its root ancestor, so appended key ids come from
		// the topmost entity.
		Element entityById = getEntityById(linkTarget, linkTarget.getAttribute("entity"));
		Element entity = getAncestorEntity(entityById);
		Set<String> standardUnits = new HashSet<String>(Arrays.asList(
				new String[] { "BULKMODIFYUNIT","CONNECTUNIT","DELETEUNIT","DISCONNECTUNIT","DATAUNIT","EVENTCALENDARUNIT","HIERARCHICALINDEXUNIT","RECURSIVETREEUNIT","INDEXUNIT","MODIFYUNIT","MULTICHOICEINDEXUNIT","MULTIDATAUNIT","POWERINDEXUNIT","SCROLLERUNIT","SELECTORUNIT","SORTABLEINDEXUNIT","XMLOUTUNIT", "MULTIVIEWEVENTCALENDARUNIT", "MULTIMESSAGEUNIT", "MESSAGEUNIT", "FREESLOTUNIT", "CHECKEVENTSCONFLICTSUNIT", "BULKCHECKEVENTSCONFLICTSUNIT" }));
		if (standardUnits.contains(linkTarget.getTagName())) {
			Set<String> stringEnds = new HashSet<String>(Arrays.asList(new String[] {"oid","oid.set", "pre.oid.set", "oid1", "oid2" }));
			// The suffix is everything after the first dot, e.g. "u5.pre.oid.set" gives
			// "pre.oid.set".
			if (stringEnds.contains(StringUtils.substringAfter(targetParam, "."))) {
				
				String unitId = StringUtils.substringBefore(targetParam, ".");
				Element targetUnit = getUnitById(linkParam, unitId);
				if (targetUnit != null) {
					// The default key form: "u5.oid" with root key attribute "k1" becomes
					// "u5key.k1".
					String newTarget = unitId + "key.";
					if (targetUnit.getTagName().equals("CONNECTUNIT") || targetUnit.getTagName().equals("DISCONNECTUNIT")) {
						Element relationship = getRoleById(targetUnit, targetUnit.getAttribute("relationship"));
						if (relationship != null) {
							// build target parameter for connect and disconnect:
							// could be a sOID parameter or a tOID parameter
							Element targetEntity = null;
							// "oid2" selects the relationship's "to" entity; "oid1" selects the
							// entity that contains the relationship element.
							if (StringUtils.substringAfter(targetParam, ".").equals("oid2")) {
								targetEntity = getEntityById(relationship, relationship.getAttribute("to"));
							} else if (StringUtils.substringAfter(targetParam, ".").equals("oid1")) {
								targetEntity = (Element) relationship.getParentNode();
							}
							
							// The prefix changes only when that side has no selector conditions,
							// e.g. "u3.oid2" with an empty target selector and key "k9" gives
							// "u3TargetKey.k9". Otherwise it stays "u3key.".
							if (!hasSelectorConditions(targetUnit, "TARGETSELECTOR") &&
								targetParam.endsWith(".oid2")) {
								newTarget = unitId + "TargetKey.";
							}
							else if (!hasSelectorConditions(targetUnit, "SOURCESELECTOR") && 
								targetParam.endsWith(".oid1")) {
								newTarget = unitId + "SourceKey.";
							}
							// With no resolved entity, such as plain ".oid" on a connect unit,
							// control falls past the whole standard block.
							if (targetEntity != null) {
								newTarget += getKeyAttributeId(targetEntity);
								return newTarget;
							}
						}
					} else if (targetParam.endsWith(".pre.oid.set") && targetUnit.getTagName().equals("MULTICHOICEINDEXUNIT")) {
						// "u6.pre.oid.set" on a multi-choice index with key "k2" becomes
						// "u6prekey.k2".
						newTarget = unitId + "prekey.";
						if (entity != null) {
							newTarget += getKeyAttributeId(entity);
							return newTarget;
						}
					} else {
						if (entity != null) {
							newTarget += getKeyAttributeId(entity);
							return newTarget;
						}
					}
				}
			} else if (targetParam.endsWith(".current")) {
				// The unit id is whatever precedes ".current". "u2.current" with key "k4" becomes
				// "u2.current.k4", or "u2.scroller.k4" for a scroller unit.
				String unitId = targetParam.substring(0, targetParam.length() - ".current".length());
				Element targetUnit = getUnitById(linkParam, unitId);
				if (targetUnit != null) {
					String newTarget = targetParam + ".";
					if(entity != null) { 
						if(targetUnit.getTagName().equals("SCROLLERUNIT")) {
							newTarget = StringUtils.replace(newTarget, "current", "scroller");
						}
						newTarget += getKeyAttributeId(entity);
						return newTarget;
					}
				}
			} else if (targetParam.endsWith(".inputDate") || 
					targetParam.endsWith(".currentMonth") ||
					targetParam.endsWith(".currentYear") ||
					targetParam.endsWith(".viewMode")) {
				// These calendar parameters keep their names.
				return targetParam;
			} else if (targetParam.endsWith("-sort") || targetParam.endsWith("-crit")) {
				// Drops the dash and capitalizes the four-letter end, e.g. "u1-sort" becomes
				// "u1Sort".
				String capitalizedEnd = StringUtils.capitalize(targetParam.substring(targetParam.length() - 4, targetParam.length()));
				return targetParam.substring(0, targetParam.length() - 5) + capitalizedEnd;
			} else if (targetParam.endsWith(".msg")) {
				// "u1.msg" becomes "u1.shownMessages".
				return targetParam.substring(0, targetParam.length() - 4) + ".shownMessages";
			} else {
				// Otherwise the whole target is treated as a selector condition id. Attribute
				// conditions keep the name; relationship conditions get the key of the entity that
				// owns the role appended. In any other case control falls through.
				Element condition = getConditionById(linkTarget, targetParam);
				if (condition != null) {
					if (!condition.getAttribute("attributes").equals(""))
						return targetParam;
					if (!condition.getAttribute("relationship").equals("")) {
						String newTarget = targetParam + ".";
						Element role = getRoleById(linkTarget, condition.getAttribute("relationship"));
						if (role != null) {
							newTarget += getKeyAttributeId((Element) role.getParentNode());
							return newTarget;
						}
					}
				}
			}
		}
		Set<String> notToModifyUnits = new HashSet<String>(Arrays.asList(
		   new String[] { "CHANGEGROUPUNIT", "EMAILUNIT", "ENTRYUNIT", "ERRORRESPONSEUNIT", "ISNOTNULLUNIT", "LOGINUNIT", "MATHUNIT", "RESPONSEUNIT", "SCRIPTUNIT", "STOREDPROCEDUREUNIT", "SWITCHUNIT", "TIMEUNIT", "XMLINUNIT" }));
		// Units of these tags keep the target as given and return before the fallback transformer.
		if (notToModifyUnits.contains(linkTarget.getTagName())) {
			return targetParam;
		}
		Set<String> operationUnits = new HashSet<String>(Arrays.asList(
		   new String[] { "BULKCREATEUNIT", "BULKMODIFYUNIT", "CREATEUNIT", "MODIFYUNIT" }));
		if (operationUnits.contains(linkTarget.getTagName())) {
			// A target whose unit id is unknown yields "". A "FileName" suffix is stripped, so
			// "u4.a3FileName" becomes "u4.a3". A role id gets "." plus the key of the role's "to"
			// entity, and an attribute id is kept; anything else falls through.
			String unitId = StringUtils.substringBefore(targetParam, ".");
			Element targetUnit = getUnitById(linkParam, unitId);
			if (targetUnit == null)
				return "";
			String attributeOrRoleId = StringUtils.substringAfter(targetParam, ".");
			Element role = getRoleById(linkParam, attributeOrRoleId);
			Element attribute = getAttributeById(linkParam, attributeOrRoleId);
			if (targetParam.endsWith("FileName")) {
				return targetParam.substring(0, targetParam.length() - "FileName".length());
			} else if (role != null) {
				Element roleTargetEntity = getEntityById(role, role.getAttribute("to"));
				if (roleTargetEntity != null) {
					return targetParam + "." + getKeyAttributeId(roleTargetEntity);
				}
			} else if (attribute != null) {
				return targetParam;
			}
		}
		// SetUnit
		if (linkTarget.getTagName().equals("SETUNIT") || linkTarget.getTagName().equals("RESETUNIT")) {
			// The part after the first dot is a global parameter id. The name changes only when
			// that parameter has an entity and is not UserCtxParam or GroupCtxParam, e.g. "s1.p7"
			// with key "k2" becomes "s1.p7.k2".
			String parId = StringUtils.substringAfter(targetParam, ".");
			Element parameter = getContextParameterById(linkTarget, parId);
			if (parameter == null)
				return targetParam;
			if (parameter.getAttribute("entity").equals(""))
				return targetParam;
			Element paramEntity = getEntityById(parameter, parameter.getAttribute("entity"));
			if (paramEntity != null) {
				if (parameter.getAttribute("id").equals("UserCtxParam") || parameter.getAttribute("id").equals("GroupCtxParam"))
					return targetParam;
				return targetParam + "." + getKeyAttributeId(paramEntity);
			}				
		}
		// MultiEntryUnit
		if (linkTarget.getTagName().equals("MULTIENTRYUNIT")) {
			// "m1.oid.set" becomes "m1.key.set"; other names are kept.
			if (targetParam.endsWith(".oid.set")) {
				String prefix = targetParam.substring(0, targetParam.length() - ".oid.set".length());
				return prefix + ".key.set";
			} else {
				return targetParam;
			}
		}
		// Power Mail Unit
		if (linkTarget.getTagName().equals("POWERMAILUNIT")) {
			if ((targetParam.endsWith(".Subject") || targetParam.endsWith(".Body"))) {
				// The last segment is lowercased and the dot kept, so "p1.Subject" becomes
				// "p1.subject".
				String end = StringUtils.substringAfterLast(targetParam, ".");
				return StringUtils.substringBeforeLast(targetParam, end) + StringUtils.lowerCase(end);
			} else {
				// "p1.att2" becomes "p1.Attachment2". NumberUtils.toInt gives 0 for non-numeric
				// text, so those names and "att0" are kept.
				if (targetParam.startsWith(linkTarget.getAttribute("id") + ".att")) {
					String targetId = linkTarget.getAttribute("id");
					String lastPart = StringUtils.removeStart(targetParam, targetId + ".att");
					int index = NumberUtils.toInt(lastPart);
					if (index > 0) {
						return targetId + ".Attachment" + index;
					}
				}
				return targetParam;
			}
		}
		if(linkTarget.getTagName().equals("ADAPTERUNIT")) {
			if(targetParam.contains(".input")) {
				// Every match of ".input" is replaced by ".inputDocument", e.g. "a1.input" becomes
				// "a1.inputDocument".
				Pattern p = Pattern.compile(".input"); 
				Matcher m = p.matcher(targetParam);
				StringBuffer sb = new StringBuffer();
				while (m.find()){
					m.appendReplacement(sb, ".inputDocument");
				}
				m.appendTail(sb);
				return sb.toString();
			}
			return targetParam;
		}

		if(linkTarget.getTagName().equals("ONEWAYUNIT") || linkTarget.getTagName().equals("REQUESTRESPONSEUNIT")) {
			if(targetParam.contains(".input")) {
				Pattern p = Pattern.compile(".input"); 
				Matcher m = p.matcher(targetParam);
				StringBuffer sb = new StringBuffer();
				while (m.find()){
					m.appendReplacement(sb, ".inputDocument");
				}
				m.appendTail(sb);
				return sb.toString();
			}
			
			// Only "msg" is cut, keeping the dot, so "r1.msg" becomes "r1.endpointURL".
			if(targetParam.endsWith(".msg")) {
				String prefix = targetParam.substring(0, targetParam.length() - 3);
				return prefix + "endpointURL";
			}
			return targetParam;
		}
		
		// Tags with no branch above end here; a tag with no transformer keeps its name.
		Transformer transformer = INPUT_TRANSFORMERS.get(linkTarget.getTagName());
		if(transformer != null) {
			return (String) transformer.transform(targetParam);
		} else {
			return targetParam;
		}
	}
	
	/**
	 * The source unit is the link parameter's grandparent node. Its entity is raised to the root
	 * ancestor, as on the input side, and the same root key id is appended by most rules below.
	 */
	public String convertOutputParameterName(NodeList linkParamNodeList) {
		Element linkParam = (Element) linkParamNodeList.item(0);
		Element parentUnit = (Element) linkParam.getParentNode().getParentNode();
		String tagName = parentUnit.getTagName();
		Element entityById = getEntityById(parentUnit, parentUnit.getAttribute("entity"));
		Element entity = getAncestorEntity(entityById);
		String sourceParam = linkParam.getAttribute("source");
		// A message unit's "message" output becomes "messages" before any other rule.
		if("message".equals(sourceParam) && "MESSAGEUNIT".equals(tagName)) {
			return "messages";
		}
		// data units, index units and event calendar unit
		Set<String> standardUnits = new HashSet<String>(Arrays.asList(new String[] {"DATAUNIT","EVENTCALENDARUNIT","INDEXUNIT","MULTICHOICEINDEXUNIT","POWERINDEXUNIT","SORTABLEINDEXUNIT","MULTIVIEWEVENTCALENDARUNIT","CHECKEVENTSCONFLICTSUNIT", "BULKCHECKEVENTSCONFLICTSUNIT"}));
		if (standardUnits.contains(tagName)) {
			// "FileName" is stripped and "Checked" becomes key plus "Checked". The last segment is
			// replaced by the root key when the unit's entity is a sub-entity or the name ends in
			// ".oid", e.g. "d1.oid" with key "k1" gives "d1.k1".
			if (sourceParam.endsWith("FileName")) {
				return sourceParam.substring(0, sourceParam.length() - "FileName".length());
			} else if (sourceParam.endsWith("Checked")) {
				return getKeyAttributeId(entity) + "Checked";
			} else if (entityById != null && (!entityById.equals(entity) || sourceParam.endsWith(".oid"))) {
				if (entity != null) {
					String prefix = sourceParam.substring(0, sourceParam.lastIndexOf("."));
					sourceParam = prefix + "." + getKeyAttributeId(entity);
				}
			}
			
			return sourceParam;
		} 
		
		if (tagName.equals("HIERARCHICALINDEXUNIT")) {
			if (sourceParam.endsWith("FileName")) {
				return sourceParam.substring(0, sourceParam.length() - "FileName".length());
			}
			// Everything before the last dot is handed to getLevelKeyAttribute, which picks the
			// key from the innermost named level.
			if (entity != null) {
				String prefix = sourceParam.substring(0, sourceParam.lastIndexOf("."));
				sourceParam = getLevelKeyAttribute(parentUnit, entity, prefix);
			}
			return sourceParam;
		}			
		
		Set<String> arrayOutputUnits = new HashSet<String>(Arrays.asList(new String[] {"BULKMODIFYUNIT","DELETEUNIT","MULTIDATAUNIT","MODIFYUNIT","SELECTORUNIT"}));
		if (arrayOutputUnits.contains(tagName)) {
			// "List" becomes "Array" throughout, so "a4FileNameList" gives "a4FileNameArray". The
			// replace call then removes only "FileName", leaving "a4Array".
			Pattern p = Pattern.compile("List"); 
			Matcher m = p.matcher(sourceParam);
			StringBuffer sb = new StringBuffer();
			while (m.find()){
				m.appendReplacement(sb, "Array");
			}
			m.appendTail(sb);
			if (sb.toString().endsWith("FileNameArray")) {
				sb.replace(sb.length() - "FileNameArray".length(), sb.length() - "Array".length(), "");
			}
			// With no entity, the unit id is printed to standard error and the "oid" prefix is
			// left as is; otherwise "oidList" becomes key plus "Array".
			if (entityById == null) {
				System.err.println("Missing entity " + parentUnit.getAttribute("id"));
			}
			else if (sb.toString().startsWith("oid")) {
				sb.replace(0, "oid".length(), getKeyAttributeId(entity));
			}
			// "rel_r3List" becomes "r3Array", then "r3_" plus the key of r3's "to" entity plus
			// "Array". If no role matches, the stripped name is returned.
			if (sb.toString().startsWith("rel_")) {
				sb.replace(0, "rel_".length(), "");
				String roleId = StringUtils.remove(sb.toString(), "Array");
				Element role = getRoleById(entity, roleId);
				if (role != null) {
					Element targetEntity = getEntityById(role, role.getAttribute("to"));
					return roleId + "_" + getKeyAttributeId(targetEntity) + "Array";
				}
			} else if (sb.toString().endsWith("Array")) {
				String partId = StringUtils.removeEnd(sb.toString(), "Array");
				Element role = getRoleById(entity, partId);
				if (role != null) {
					Element targetEntity = getEntityById(role, role.getAttribute("to"));
					return partId + "_" + getKeyAttributeId(targetEntity) + "Array";
				} else {
					// An id that is not a role but an OID attribute becomes the key of the
					// attribute's owning entity plus "Array".
					Element attribute = getAttributeById(entity, partId);
					if (attribute != null && "OID".equals(attribute.getAttribute("type"))) {
						return getKeyAttributeId((Element) attribute.getParentNode()) + "Array";
					}
				}
			}
			return sb.toString();
		}

		Set<String> operationUnits = new HashSet<String>(Arrays.asList(new String[] {"CONNECTUNIT","DISCONNECTUNIT"}));
		// "oid2" becomes "target" plus key and "oid1" becomes "source" plus key. Any other name,
		// or a missing relationship, falls through to the end.
		if (operationUnits.contains(tagName)) {
			Element relationship = getRoleById(parentUnit, parentUnit.getAttribute("relationship"));
			if (relationship != null) {
				Element targetEntity = null;
				String newSource = "";
				if (sourceParam.equals("oid2")) {
					targetEntity = getEntityById(relationship, relationship.getAttribute("to"));
					newSource = "target";
				} else if (sourceParam.equals("oid1")) {
					targetEntity = (Element) relationship.getParentNode();
					newSource = "source";
				}
				if (targetEntity != null) {
					return newSource + getKeyAttributeId(targetEntity);
				}
			}
		}
		
		// Create units ignore the source name and always yield the key plus "Array".
		if (tagName.equals("CREATEUNIT")) {
			return getKeyAttributeId(entity) + "Array";
		}
		
		if (tagName.equals("BULKCREATEUNIT")) {
			return getKeyAttributeId(entity) + "Array";
		}

		if (tagName.equals("GETUNIT")) {
			// Applies the same global-parameter rule as SETUNIT on the input side.
			String parId = StringUtils.substringAfter(sourceParam, ".");
			Element parameter = getContextParameterById(parentUnit, parId);
			if (parameter == null)
				return sourceParam;
			if (parameter.getAttribute("entity").equals(""))
				return sourceParam;
			Element paramEntity = getEntityById(parameter, parameter.getAttribute("entity"));
			if (paramEntity != null) {
				if (parameter.getAttribute("id").equals("UserCtxParam") || parameter.getAttribute("id").equals("GroupCtxParam"))
					return sourceParam;
				return sourceParam + "." + getKeyAttributeId(paramEntity);
			}
		} else if (tagName.equals("SOLICITUNIT")) {
			// A name ending in "soapEnvelope" is rebuilt from the unit id. Error and exception
			// names are kept, and all others are wrapped as "map(...)".
			if(sourceParam.endsWith("soapEnvelope")) {
				return parentUnit.getAttribute("id") + ".soapEnvelope";
			} else if (sourceParam.endsWith("errorMessage") || sourceParam.endsWith("exception")) {
				return sourceParam;
			} else {
				return new StringBuilder("map(").append(sourceParam).append(")").toString();
			}
		} else if (tagName.equals("XMLINUNIT")) {
			// The source minus "OidList" is an entity id, e.g. "e5OidList" looks up e5. A missing
			// entity gives just "Array".
			Element paramEntity = getEntityById(linkParam, StringUtils.removeEnd(sourceParam, "OidList"));
			return getKeyAttributeId(paramEntity) + "Array";
		} else if (tagName.equals("MULTIENTRYUNIT")) {
			// "m1.oid" becomes "m1.key" and "m1.x" becomes "x"; a name with no dot falls through.
			if (sourceParam.endsWith(".oid")) {
				String unitId = sourceParam.substring(0, sourceParam.length() - ".oid".length());
				return unitId + ".key";
			} else if (sourceParam.indexOf(".")!=-1) {
				return StringUtils.substringAfter(sourceParam, ".");
			}
		} else if (tagName.equals("SCROLLERUNIT")) {
			// Only "data[]" is renamed, to the key of the unit's entity plus "Array".
			if (sourceParam.equals("data[]")) {
				String attId = getKeyAttributeId(entityById);
				return attId + "Array";
			}
		} 

		
		
		// Tags with no branch above, and branches that did not return, end here.
		Transformer transformer = OUTPUT_TRANSFORMERS.get(tagName);
		if(transformer != null) {
			return (String) transformer.transform(sourceParam);
		} else {		
			return sourceParam;
		}
	}
	
	/**
	 * Returns true when any element with the given tag inside the unit has at least one
	 * SELECTORCONDITION descendant; getElementsByTagName searches all descendants.
	 */
	private static boolean hasSelectorConditions(Element unit, String selectorTag) {
		NodeList selectors = unit.getElementsByTagName(selectorTag);
		for (int i = 0; i < selectors.getLength(); i++) {
			if (((Element) selectors.item(i)).getElementsByTagName("SELECTORCONDITION").getLength() > 0)
				return true;
		}
		return false;
	}
	
	private String getLevelKeyAttribute(Element parentUnit, Element entity, String prefix) {
		// Each pattern match in the prefix is turned into a space, and the result is split on
		// spaces; the last piece is taken as the innermost level id.
		Pattern p = Pattern.compile("data\\x5B\\x5D."); 
		String s = prefix + ".";
		Matcher m = p.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()){
			m.appendReplacement(sb, " ");
		}
		m.appendTail(sb);
		String levels = sb.toString();
		String[] levelIds = StringUtils.split(levels, " ");		
		Element level = null;
		// An empty split leaves level null, and so does a level id not found inside the unit.
		if (levelIds.length > 0) {
			level = getLevelById(parentUnit, levelIds[levelIds.length-1]);
		}
		if (level != null) {
			// The level's own entity, raised to its root ancestor, gives the key. If there is no
			// level or no entity, the unit's root entity key is used.
			Element levelEntity = 
				getAncestorEntity(getEntityById(level, level.getAttribute("entity")));
			if (levelEntity != null) {
				return prefix + "." + getKeyAttributeId(levelEntity);
			}
		} 
		return prefix + "." + getKeyAttributeId(entity);
	}
}
