/*
 * Gives every GroovyIssueFinder visit a do-nothing body that returns true, and an empty endVisit.
 * A subclass that overrides only the nodes it checks therefore never stops the converter from
 * walking into the children of any other node.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.cyderex.commons.transform.groovy.convert.tree.Tag;

import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.DeclarationExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.BlockStatement;

/**
 * An issue finder that finds nothing until its subclass overrides the visits it needs.
 */
public abstract class AbstractGroovyIssueFinder implements GroovyIssueFinder {

	@Override
	public boolean visit(BlockStatement statement, FinderContext context) {
		return true;
	}

	@Override
	public void endVisit(BlockStatement statement, FinderContext context) {
	}

	@Override
	public boolean visit(DeclarationExpression expression, FinderContext context) {
		return true;
	}

	/**
	 * The converter's walk ignores what the variable and constant visits return, because it never
	 * descends below those nodes.
	 */
	@Override
	public boolean visit(VariableExpression expression, FinderContext context) {
		return true;
	}

	@Override
	public boolean visit(MethodCallExpression call, FinderContext context) {
		return true;
	}

	@Override
	public boolean visit(ConstantExpression expression, FinderContext context) {
		return true;
	}

	@Override
	public boolean visit(PropertyExpression expression, FinderContext context) {
		return true;
	}

	@Override
	public boolean visit(Tag tag, FinderContext context) {
		return true;
	}
}
