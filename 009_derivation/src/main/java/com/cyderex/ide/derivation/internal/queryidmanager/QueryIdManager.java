package com.cyderex.ide.derivation.internal.queryidmanager;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.derivation.internal.parser.OQLParser;
import com.cyderex.ide.derivation.internal.parser.OQLParserConstants;
import com.cyderex.ide.derivation.internal.parser.ParseException;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the element ids of a derivation query without a database: the elements it depends on, the
 * query with the ids replaced by names, and the type tokens from which the type of a derived
 * attribute is worked out. The query type is 1 for an attribute, 2 for a class, 3 for a role.
 */
public class QueryIdManager {

	/** The manager of the current thread, released by dispose(). */
	private static final ThreadLocal<QueryIdManager> CURRENT = new ThreadLocal<QueryIdManager>();

	private final IWebProject project;
	private final String query;
	private final List<OQLParser.Token> tokens;

	public QueryIdManager(IWebProject project, String query, int type) throws ParseException {
		if (project == null) {
			throw new ParseException("The element has no derivation query of its own (type " + type + ")");
		}
		this.project = project;
		this.query = query == null ? "" : query;
		this.tokens = OQLParser.tokenize(this.query);
		CURRENT.set(this);
	}

	/** Releases the manager of the current thread. */
	public static void dispose() {
		CURRENT.remove();
	}

	/** Ids of the classes, roles and attributes the query names, each once, in query order. */
	public List<String> getParsedElements() {
		List<String> result = new ArrayList<String>();
		for (OQLParser.Token t : tokens) {
			if (t.kind == OQLParserConstants.IDENTIFIER && isModelElement(element(t.image))
					&& !result.contains(t.image)) {
				result.add(t.image);
			}
		}
		return result;
	}

	/** The query with every element id replaced by the element's name; the rest stays as written. */
	public String getUserFriendlyQuery() {
		StringBuilder buf = new StringBuilder();
		int last = 0;
		for (OQLParser.Token t : tokens) {
			if (t.kind != OQLParserConstants.IDENTIFIER) {
				continue;
			}
			IMFElement el = element(t.image);
			if (isModelElement(el)) {
				buf.append(query, last, t.begin);
				String name = el.valueOf("@name");
				buf.append(name.length() > 0 ? name : t.image);
				last = t.end;
			}
		}
		buf.append(query.substring(last));
		return buf.toString();
	}

	/**
	 * The query as type tokens: each path becomes the type of the attribute it ends in, numbers
	 * become integer or float, strings string, and aggregate functions, operators, brackets and
	 * "where" stay as they are (lower case).
	 */
	public List<String> getTypeInfo() throws ParseException {
		List<String> result = new ArrayList<String>();
		String lastStep = null;
		for (int i = 0; i < tokens.size(); i++) {
			OQLParser.Token t = tokens.get(i);
			boolean inPath = t.kind == OQLParserConstants.SELF || t.kind == OQLParserConstants.IDENTIFIER
					|| (t.kind == OQLParserConstants.DOT && lastStep != null);
			if (inPath) {
				if (t.kind != OQLParserConstants.DOT) {
					lastStep = t.image;
				}
				continue;
			}
			if (lastStep != null) {
				addPathType(result, lastStep);
				lastStep = null;
			}
			switch (t.kind) {
			case OQLParserConstants.EOF:
				break;
			case OQLParserConstants.NUMBER:
				result.add(t.image.indexOf('.') >= 0 ? "float" : "integer");
				break;
			case OQLParserConstants.STRING:
				result.add("string");
				break;
			case OQLParserConstants.TRUE:
			case OQLParserConstants.FALSE:
				result.add("boolean");
				break;
			default:
				result.add(t.image.toLowerCase(Locale.ENGLISH));
			}
		}
		return result;
	}

	private void addPathType(List<String> result, String lastStep) {
		IMFElement el = element(lastStep);
		if (el instanceof IAttribute) {
			result.add(el.valueOf("@type"));
		}
	}

	private IMFElement element(String id) {
		return project.getElementById(id);
	}

	private static boolean isModelElement(IMFElement el) {
		return el instanceof IAttribute || el instanceof IDomainClass || el instanceof IAssociationRole;
	}
}
