/*
 * Reads XML mail templates from an Eclipse project and turns them into strings: the subject text,
 * a list of placeholder names, or the name of a generated .mt file in which WRTEXT, WRFRAGMENT and
 * WRLINK become $$name$$ markers. The three template methods share getDocument to load and parse
 * the file, and processPowerMailTemplateTag to render nodes recursively. Each of them returns an
 * empty string when the file is blank, missing or cannot be processed. Two further static helpers
 * rewrite space-separated attribute references and encode a control value in Base64.
 */
package com.cyderex.ide.transform;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.w3c.dom.NodeList;

/**
 * This bean may be used to find for example the correct name of a power mail
 * template, or the list of power mail template place holders, or the content
 * of a power mail subject.
 */
public class WR4ImportUnitHelper {

  /**
   * Concatenates the children of /mail/mail-subject in order. Text is kept as is, while tags go
   * through processPowerMailTemplateTag, so <WRTEXT name="user"/> in the subject becomes $$user$$.
   */
  public static String getPowerMailSubject(IProject project, String templatePath) {
    Document template = getDocument(project, templatePath);
    if (template == null) {
      return "";
    }
    try {
      // If the document has no mail-subject element, this is null, the loop throws, and the catch
      // below returns "".
      Element subject = (Element) template.selectSingleNode("/mail/mail-subject");
      StringBuffer result = new StringBuffer();
      for (Iterator<Node> iter = subject.nodeIterator(); iter.hasNext(); ) {
        Node node = iter.next();
        // The subject is plain text, so its own text is not escaped as markup.
        result.append(node instanceof Text ? node.getText() : processPowerMailTemplateTag(node));
      }
      return result.toString();
    } catch (Throwable e) {
      return "";
    }

  }

  public static String getPowerMailPlaceHolders(IProject project, String templatePath) {
    Document template = getDocument(project, templatePath);
    if (template == null) {
      return "";
    }
    try {
      // The union returns all three placeholder tag types together, in document order.
      List<Element> placeHolders = (List<Element>) template.selectNodes("//WRTEXT | //WRLINK | //WRFRAGMENT");
      StringBuffer result = new StringBuffer();
      for (Iterator iter = placeHolders.iterator(); iter.hasNext(); ) {
        Element ph = (Element) iter.next();
        result.append(ph.valueOf("@name"));
        // The separator goes only between names. Names a and b give "a|b", one name gives just
        // "a", and no placeholders give "". Repeated names are kept.
        if (iter.hasNext()) {
          result.append("|");
        }
      }
      return result.toString();
    } catch (Throwable e) {
      return "";
    }
  }

  /**
   * Renders the body into a sibling .mt file next to an .xml template and returns the template's
   * file name. For example, "mails/welcome.xml" gives "welcome.mt".
   */
  public static String convertPowerMailTemplate(IProject project, String templatePath) {
    Document template = getDocument(project, templatePath);
    if (template == null) {
      return "";
    }
    try {
      Element body = (Element) template.selectSingleNode("/mail/mail-body");

      StringBuffer templateContent = new StringBuffer();
      // elementIterator walks only the child elements of mail-body, so text lying directly under
      // mail-body is not copied. Text inside those elements is handled by the recursion.
      for (Iterator iter = body.elementIterator(); iter.hasNext(); ) {
        Element elem = (Element) iter.next();
        templateContent.append(processPowerMailTemplateTag(elem));
      }
      // Transform in mt file if xml extension is detected
      if (templatePath.endsWith(".xml")) {
        templatePath = StringUtils.substringBeforeLast(templatePath, ".") + ".mt";
        IFile newFile = project.getFile(templatePath);
        if (!newFile.exists()) {
          // An existing .mt file is left as it is, so running the import again keeps its contents.
          // The name is still returned.
          newFile.create(IOUtils.toInputStream(templateContent.toString()), true, null);
        }
      }
      // For a path that does not end in .xml, no file is written and the original file name is
      // returned.
      return new File(templatePath).getName();
    } catch (Throwable e) {
      return "";
    }
  }

  /**
   * Renders one node as text. Text is escaped, WRTEXT and WRFRAGMENT become $$name$$, WRLINK
   * becomes an anchor around its rendered children, and any other element is copied with its
   * attributes and children. For example, <p class="x">Hi <WRLINK name="url">here</WRLINK></p>
   * gives <p class="x">Hi <a href="$$url$$">here</a></p>.
   */
  private static String processPowerMailTemplateTag(Node node) {
    StringBuffer result = new StringBuffer();
    if (node instanceof Text) {
      result.append(escapeMarkup(node.getText()));
    } else if (node.getName().equals("WRTEXT") || node.getName().equals("WRFRAGMENT")) {
      result.append("$$" + node.valueOf("@name") + "$$");
    } else if (node.getName().equals("WRLINK")) {
      result.append("<a href=\"");
      result.append("$$" + node.valueOf("@name") + "$$");
      result.append("\">");
      for (Iterator iter = ((Element) node).nodeIterator(); iter.hasNext(); ) {
        result.append(processPowerMailTemplateTag((Node) iter.next()));
      }
      result.append("</a>");
    } else {
      // Every element is written with an explicit closing tag, so an empty <br/> comes out as
      // <br></br>.
      result.append("<" + node.getName());
      for (Iterator iter = ((Element) node).attributeIterator(); iter.hasNext(); ) {
        Attribute attribute = (Attribute) iter.next();
        result.append(" " + attribute.getName() + "=\"" + escapeMarkup(attribute.getValue()) + "\"");
      }
      result.append(">");
      for (Iterator iter = ((Element) node).nodeIterator(); iter.hasNext(); ) {
        result.append(processPowerMailTemplateTag((Node) iter.next()));
      }
      result.append("</" + node.getName() + ">");
    }
    return result.toString();
  }

  /**
   * The ampersand must be replaced first. If it were replaced later, it would turn the "&lt;" made
   * for "<" into "&amp;lt;".
   */
  private static String escapeMarkup(String s) {
    s = StringUtils.replace(s, "&", "&amp;");
    s = StringUtils.replace(s, "<", "&lt;");
    s = StringUtils.replace(s, ">", "&gt;");
    return StringUtils.replace(s, "\"", "&quot;");
  }

  /**
   * Returns null for a blank path, a file missing from the project, or any read or parse failure.
   * The callers turn that null into an empty result.
   */
  private static Document getDocument(IProject project, String filePath) {
    if (StringUtils.isBlank(filePath)) {
      return null;
    }
    InputStream in = null;
    try {
      IFile docFile = project.getFile(filePath);
      if (!docFile.exists())
        return null;
      in = docFile.getContents();
      SAXReader reader = new SAXReader();
      // Do not resolve external entities
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      return reader.read(in);
    } catch (Throwable e) {
      System.out.println(
          "Unable to parse the document located at '" + filePath + "' it is not a valid XML file.");
      return null;
    } finally {
      // Runs on every path, including the early return for a missing file, where in is still null.
      IOUtils.closeQuietly(in);
    }
  }
 
  /**
   * Rewrites a space-separated list of ids, looking each one up under the first node of nodes. An
   * id whose attribute has type OID is replaced by the id that
   * WR4ImportLinkHelper.getKeyAttributeId returns for that attribute's parent element; other ids
   * are kept. For example, "a1 a2", where only a1 has type OID, becomes that key id followed by "
   * a2". Null or empty input, or an empty node list, returns the input unchanged.
   */
  public static String convertAttributeRefs(NodeList nodes, String input) {
		if (nodes == null || nodes.getLength() == 0 || input == null || input.equals("")) {
			return input;
		}		
		org.w3c.dom.Element element = (org.w3c.dom.Element)nodes.item(0);
		char sep = ' ';
		// StringUtils.split treats a run of spaces as one separator and drops empty tokens.
		String[] inputs = StringUtils.split(input, sep);
		String res = "";
		for(int i = 0; i < inputs.length; i++) {
			String idRef = inputs[i];
			if (idRef.equals("")) {
				continue;
			}
			org.w3c.dom.Element attribute = WR4ImportLinkHelper.getAttributeById(element, idRef);
			if (attribute != null && "OID".equals(attribute.getAttribute("type"))) {
				org.w3c.dom.Element entity = (org.w3c.dom.Element)attribute.getParentNode();
				String newIdRef = WR4ImportLinkHelper.getKeyAttributeId(entity);
				res += newIdRef + sep;
			} else {
				res += idRef + sep;
			}
		}
		// Each token is written with a trailing space, which trim removes at the end.
		return res.trim();
  }
  
  /**
   * Returns the Base64 text of the value after reducing it to ASCII. For example, "abc" gives
   * "YWJj".
   */
  public static final String computeControlValue(String value) { 
	    String newControlValue = "";
	    try { 
	      // Characters outside ASCII become "?" in the byte conversion, and the bytes are read
	      // back with the platform's default charset.
	      value = new String(value.getBytes("ASCII"));
	      // Base64 output is plain ASCII, so reading it as ISO-8859-1 yields the same characters.
	      newControlValue = new String(Base64.encodeBase64(value.getBytes("ISO-8859-1")), "ISO-8859-1");
	    } catch (UnsupportedEncodingException e) {}
	    return newControlValue;
  }
}
