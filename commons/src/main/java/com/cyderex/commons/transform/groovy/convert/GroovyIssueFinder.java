package com.cyderex.commons.transform.groovy.convert;

import com.cyderex.commons.transform.groovy.convert.tree.Tag;

import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.DeclarationExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.BlockStatement;

/**
 * Finds issues in the code that a converter walks: the nodes of Groovy code and the tags of
 * templates. A visit returns false to skip the node's children.
 */
public interface GroovyIssueFinder {

	boolean visit(BlockStatement statement, FinderContext context);

	void endVisit(BlockStatement statement, FinderContext context);

	boolean visit(DeclarationExpression expression, FinderContext context);

	boolean visit(VariableExpression expression, FinderContext context);

	boolean visit(MethodCallExpression call, FinderContext context);

	boolean visit(ConstantExpression expression, FinderContext context);

	boolean visit(PropertyExpression expression, FinderContext context);

	boolean visit(Tag tag, FinderContext context);
}
