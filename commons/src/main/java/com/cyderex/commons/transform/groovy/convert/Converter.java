/*
 * Converts a script or template by parsing its Groovy code to an AST and passing each node of
 * interest to every registered issue finder; the finders report through a FinderContext, and the
 * issues and parse errors are gathered into a Conversion. A template is first split into nodes.
 * Its script and expression nodes are walked as code from their own positions. Its tags become Tag
 * trees that the finders visit before the code attributes and children are walked. Compilation
 * failures and template parse problems are recorded as error texts instead of being thrown.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.cyderex.commons.transform.Position;
import com.cyderex.commons.transform.Span;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyProblem;
import com.cyderex.commons.transform.groovy.GroovyTemplateNode;
import com.cyderex.commons.transform.groovy.GroovyTemplateParser;
import com.cyderex.commons.transform.groovy.IGroovyTagProvider;
import com.cyderex.commons.transform.groovy.convert.tree.Tag;
import com.cyderex.commons.transform.groovy.convert.tree.TagAttribute;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.DeclarationExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.BlockStatement;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.Statement;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.Phases;
import org.dom4j.Element;

/**
 * Walks scripts and templates and lets issue finders report what must change; the conversion
 * applies the resolutions they suggest. Tags are recognized by the original tag handlers, whose
 * attribute types tell which attribute values are Groovy code.
 */
public class Converter {

	/**
	 * Handlers are keyed by "prefix:name"; a later handler with the same key replaces the earlier
	 * one, and the linked map keeps registration order.
	 */
	private final Map<String, TagHandler> originalTagHandlers = Maps.newLinkedHashMap();
	private final Map<String, TagHandler> convertedTagHandlers = Maps.newLinkedHashMap();
	private final List<GroovyIssueFinder> issueFinders = Lists.newArrayList();

	public void addOriginalTagHandler(TagHandler handler) {
		originalTagHandlers.put(handler.getPrefix() + ':' + handler.getName(), handler);
	}

	/** A handler of the tags of converted templates. */
	public void addConvertedTagHandler(TagHandler handler) {
		convertedTagHandlers.put(handler.getPrefix() + ':' + handler.getName(), handler);
	}

	public void addIssueFinder(GroovyIssueFinder finder) {
		issueFinders.add(finder);
	}

	public List<GroovyIssueFinder> getIssueFinders() {
		return ImmutableList.copyOf(issueFinders);
	}

	public Conversion convertScript(String originalText) {
		List<Conversion.Issue> issues = Lists.newArrayList();
		List<String> errors = Lists.newArrayList();
		walkCode(originalText, new Position(0, 0, 0), issues, errors);
		return new Conversion(originalText, issues, errors);
	}

	public Conversion convertTemplate(String originalText) {
		List<Conversion.Issue> issues = Lists.newArrayList();
		List<String> errors = Lists.newArrayList();
		try {
			// PrefixProvider only reports which prefixes are tags. If parsing throws, no node is
			// walked, and each reported problem is kept as an error text.
			List<GroovyTemplateNode> nodes = new GroovyTemplateParser(null).parse(originalText, new PrefixProvider());
			walkNodes(nodes, issues, errors);
		} catch (TransformException e) {
			for (GroovyProblem problem : e.getProblems()) {
				errors.add(problem.toString());
			}
		}
		return new Conversion(originalText, issues, errors);
	}

	/** Recognizes the prefixes of the original tag handlers. */
	private final class PrefixProvider implements IGroovyTagProvider {
		@Override
		public boolean isProvidedTagNamespace(String namespace) {
			for (TagHandler handler : originalTagHandlers.values()) {
				if (handler.getPrefix().equals(namespace)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public File getStartTagFile(String namespace) {
			return null;
		}

		@Override
		public File getEndTagFile(String namespace) {
			return null;
		}

		@Override
		public Element getConfig(String namespace) {
			return null;
		}

		@Override
		public void initExpandVars(Map<String, Object> vars) {
		}
	}

	private void walkNodes(List<GroovyTemplateNode> nodes, List<Conversion.Issue> issues, List<String> errors) {
		for (GroovyTemplateNode node : nodes) {
			switch (node.getKind()) {
			// Text nodes fall to the default branch and are not checked. Code nodes are parsed on
			// their own, with the node's position as base, so spans point into the template.
			case SCRIPT:
			case EXPRESSION:
				walkCode(node.getText(), node.getPosition(), issues, errors);
				break;
			case TAG:
				Tag tag = toTag(node, errors);
				// The context carries the tag's end position, so a close issue can be placed at
				// the end tag.
				FinderContext context = new FinderContext(issues, node.getPosition(), node.getEndPosition());
				boolean children = true;
				// &= does not short-circuit, so every finder visits the tag even after one has
				// returned false. A single false is enough to skip the tag's attributes and
				// children.
				for (GroovyIssueFinder finder : issueFinders) {
					children &= finder.visit(tag, context);
				}
				if (!children) {
					break;
				}
				// Attributes whose value is not a constant are walked again as code, from the raw
				// attribute text and the position of that value, so their issues get spans of
				// their own.
				for (TagAttribute attribute : tag.getAttributes()) {
					if (!(attribute.getValue() instanceof ConstantExpression)) {
						walkCode(node.getAttributes().get(attribute.getName()), node.getValuePosition(attribute.getName()),
								issues, errors);
					}
				}
				walkNodes(node.getChildren(), issues, errors);
				break;
			default:
				break;
			}
		}
	}

	private Tag toTag(GroovyTemplateNode node, List<String> errors) {
		// A tag without a handler keeps every attribute as text. With a handler, only GROOVY_CODE
		// attributes are parsed, and a value that fails to parse or yields no expression falls
		// back to its text.
		TagHandler handler = originalTagHandlers.get(node.getPrefix() + ':' + node.getName());
		List<TagAttribute> attributes = Lists.newArrayList();
		for (Map.Entry<String, String> attribute : node.getAttributes().entrySet()) {
			Expression value = null;
			if (handler != null && handler.getAttributeType(attribute.getKey()) == TagHandler.AttributeType.GROOVY_CODE) {
				value = parseExpression(attribute.getValue(), errors);
			}
			attributes.add(value != null ? new TagAttribute(attribute.getKey(), value) : new TagAttribute(attribute
					.getKey(), attribute.getValue()));
		}
		// The body stays null for a tag without children; FinderContext uses this to tell a
		// standalone tag from one with start and end tags.
		List<Object> body = null;
		if (!node.getChildren().isEmpty()) {
			body = Lists.newArrayList();
			for (GroovyTemplateNode child : node.getChildren()) {
				body.add(child.getKind() == GroovyTemplateNode.Kind.TAG ? toTag(child, errors) : child.getText());
			}
		}
		return new Tag(node.getPrefix(), node.getName(), attributes, body, new Span(node.getPosition(), 1));
	}

	private static Expression parseExpression(String code, List<String> errors) {
		ModuleNode module = parse(code, errors);
		// Only the first statement counts, and only when it is an expression: "a.b(c)" gives the
		// method call, while "if (a) b" gives null.
		if (module == null || module.getStatementBlock().getStatements().isEmpty()) {
			return null;
		}
		Statement statement = module.getStatementBlock().getStatements().get(0);
		return statement instanceof ExpressionStatement ? ((ExpressionStatement) statement).getExpression() : null;
	}

	private static ModuleNode parse(String code, List<String> errors) {
		CompilationUnit unit = new CompilationUnit();
		// Compiling only to the CONVERSION phase builds the AST without resolving classes. A
		// failure adds its message to the errors and yields null.
		unit.addSource("Converted" + Math.abs(code.hashCode()) + ".groovy", code);
		try {
			unit.compile(Phases.CONVERSION);
		} catch (CompilationFailedException e) {
			errors.add(e.getMessage());
			return null;
		}
		return unit.getAST().getModules().get(0);
	}

	private void walkCode(String code, Position base, List<Conversion.Issue> issues, List<String> errors) {
		ModuleNode module = parse(code, errors);
		if (module == null) {
			return;
		}
		final FinderContext context = new FinderContext(issues, base, null);
		FinderVisitor visitor = new FinderVisitor(context);
		module.getStatementBlock().visit(visitor);
		// Methods declared in a script are walked as well; run and main are left out because the
		// statement block above already holds the script body.
		for (ClassNode cls : module.getClasses()) {
			if (cls.isScript()) {
				for (MethodNode method : cls.getMethods()) {
					if (!"run".equals(method.getName()) && !"main".equals(method.getName()) && method.getCode() != null) {
						method.getCode().visit(visitor);
					}
				}
			}
		}
	}

	/** Lets every finder visit each node of interest before (unless one refuses) its children. */
	private final class FinderVisitor extends CodeVisitorSupport {
		private final FinderContext context;

		FinderVisitor(FinderContext context) {
			this.context = context;
		}

		@Override
		public void visitBlockStatement(BlockStatement block) {
			// endVisit reaches every finder even when the block's children were skipped.
			boolean children = true;
			for (GroovyIssueFinder finder : issueFinders) {
				children &= finder.visit(block, context);
			}
			if (children) {
				super.visitBlockStatement(block);
			}
			for (GroovyIssueFinder finder : issueFinders) {
				finder.endVisit(block, context);
			}
		}

		@Override
		public void visitDeclarationExpression(DeclarationExpression expression) {
			boolean children = true;
			for (GroovyIssueFinder finder : issueFinders) {
				children &= finder.visit(expression, context);
			}
			if (children) {
				super.visitDeclarationExpression(expression);
			}
		}

		@Override
		public void visitVariableExpression(VariableExpression expression) {
			// Variable and constant nodes are leaves here: the finders' answers are not used, and
			// nothing below these nodes is visited.
			for (GroovyIssueFinder finder : issueFinders) {
				finder.visit(expression, context);
			}
		}

		@Override
		public void visitMethodCallExpression(MethodCallExpression call) {
			boolean children = true;
			for (GroovyIssueFinder finder : issueFinders) {
				children &= finder.visit(call, context);
			}
			if (children) {
				super.visitMethodCallExpression(call);
			}
		}

		@Override
		public void visitConstantExpression(ConstantExpression expression) {
			for (GroovyIssueFinder finder : issueFinders) {
				finder.visit(expression, context);
			}
		}

		@Override
		public void visitPropertyExpression(PropertyExpression expression) {
			boolean children = true;
			for (GroovyIssueFinder finder : issueFinders) {
				children &= finder.visit(expression, context);
			}
			if (children) {
				super.visitPropertyExpression(expression);
			}
		}
	}
}
