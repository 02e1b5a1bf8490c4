package com.cyderex.ide.model.groovytransform;

import com.google.common.base.Preconditions;

import java.util.Iterator;

import org.jaxen.expr.AllNodeStep;
import org.jaxen.expr.BinaryExpr;
import org.jaxen.expr.CommentNodeStep;
import org.jaxen.expr.Expr;
import org.jaxen.expr.FilterExpr;
import org.jaxen.expr.FunctionCallExpr;
import org.jaxen.expr.LiteralExpr;
import org.jaxen.expr.LocationPath;
import org.jaxen.expr.NameStep;
import org.jaxen.expr.NumberExpr;
import org.jaxen.expr.PathExpr;
import org.jaxen.expr.Predicate;
import org.jaxen.expr.Predicated;
import org.jaxen.expr.ProcessingInstructionNodeStep;
import org.jaxen.expr.Step;
import org.jaxen.expr.TextNodeStep;
import org.jaxen.expr.UnaryExpr;
import org.jaxen.expr.VariableReferenceExpr;

/**
 * A visitor for XPath expressions. Visitors are meant to extend implementions if
 * they want to alter the behavior of a visit function, and in that case should
 * call the appropriate super function.
 */
abstract class XPathVisitorSupport {

	/**
	 * Visit an expression.
	 * 
	 * @param expr
	 */
	public final void visit(Expr expr) {
		// Null is rejected only at this public entry. The private doVisit methods quietly skip
		// null children instead.
		Preconditions.checkNotNull(expr);
		doVisit(expr);
	}

	/**
	 * Visit a step.
	 * 
	 * @param step
	 */
	public final void visit(Step step) {
		Preconditions.checkNotNull(step);
		doVisit(step);
	}
	
	/**
	 * Visit a binary expression.
	 * 
	 * @param expr
	 */
	public void visitBinaryExpr(BinaryExpr expr) {
		// The left operand is visited before the right one, so overrides see operands in source
		// order.
		doVisit(expr.getLHS());
		doVisit(expr.getRHS());
	}
	
	/**
	 * Visit a filter expression.
	 * 
	 * @param expr
	 */
	public void visitFilterExpr(FilterExpr expr) {
		// The filtered expression is visited before its predicates.
		doVisit(expr.getExpr());
		visitPredicated(expr);
	}
	
	/**
	 * Visit a function call expression.
	 * 
	 * @param expr
	 */
	public void visitFunctionCallExpr(FunctionCallExpr expr) {
		// Parameters are visited in list order, and a call without parameters visits nothing. Each
		// element is cast to Expr, so anything else fails with a ClassCastException.
		Iterator<?> iter = expr.getParameters().iterator();
		while(iter.hasNext()) {
			doVisit((Expr)iter.next());
		}
	}

	/**
	 * Visit a literal expression.
	 * 
	 * @param expr
	 */
	public void visitLiteralExpr(LiteralExpr expr) {
	}
	
	/**
	 * Visit a location path.
	 * 
	 * @param expr
	 */
	public void visitLocationPath(LocationPath expr) {
		Iterator<?> iter = expr.getSteps().iterator();
		while(iter.hasNext()) {
			doVisit((Step)iter.next());
		}
	}
	
	/**
	 * Visit a number expression.
	 * 
	 * @param expr
	 */
	public void visitNumberExpr(NumberExpr expr) {
	}
	
	/**
	 * Visit a path expression.
	 * 
	 * @param expr
	 */
	public void visitPathExpr(PathExpr expr) {
		// Either part may be null, since doVisit skips it. The filter expression always comes
		// before the location path.
		doVisit(expr.getFilterExpr());
		doVisit(expr.getLocationPath());
	}
	
	/**
	 * Visit a unary expression.
	 * 
	 * @param expr
	 */
	public void visitUnaryExpr(UnaryExpr expr) {
		doVisit(expr.getExpr());
	}
	
	/**
	 * Visit a variable reference expression.
	 * 
	 * @param expr
	 */
	public void visitVariableReferenceExpr(VariableReferenceExpr expr) {
	}

	/**
	 * Visit an all node step.
	 * 
	 * @param expr
	 */
	public void visitAllNodeStep(AllNodeStep expr) {
		visitPredicated(expr);
	}
	
	/**
	 * Visit a comment node step.
	 * 
	 * @param expr
	 */
	public void visitCommentNodeStep(CommentNodeStep expr) {
		visitPredicated(expr);
	}

	/**
	 * Visit a name step.
	 * 
	 * @param expr
	 */
	public void visitNameStep(NameStep expr) {
		visitPredicated(expr);
	}
					
	/**
	 * Visit a processing instruction node step.
	 * 
	 * @param expr
	 */
	public void visitProcessingInstructionNodeStep(ProcessingInstructionNodeStep expr) {
		visitPredicated(expr);
	}
	
	/**
	 * Visit a text node step.
	 * 
	 * @param expr
	 */
	public void visitTextNodeStep(TextNodeStep expr) {
		visitPredicated(expr);
	}
	
	/**
	 * Visit a predicate.
	 * 
	 * @param expr
	 */
	public void visitPredicate(Predicate expr) {
		doVisit(expr.getExpr());
	}
	
	/**
	 * Visit a predicated object.
	 * 
	 * @param expr
	 */
	private void visitPredicated(Predicated expr) {
		// Predicates are visited in list order. Filter expressions and all five step kinds share
		// this method, so overriding visitPredicate affects every one of them.
		Iterator<?> iter = expr.getPredicates().iterator();
		while(iter.hasNext()) {
			doVisit((Predicate)iter.next());
		}
	}
	
	/**
	 * Perform the visit (this method is meant to dispatch the execution to the
	 * right visit function).
	 * 
	 * @param o
	 */
	private void doVisit(Expr o) {
		// Null children return at once, which lets optional parts reach here without a check in
		// each visit method.
		if(o == null) {
			return;
		}
		else if(o instanceof BinaryExpr) {
			visitBinaryExpr((BinaryExpr)o);
		}
		else if(o instanceof FilterExpr) {
			visitFilterExpr((FilterExpr)o);
		}
		else if(o instanceof FunctionCallExpr) {
			visitFunctionCallExpr((FunctionCallExpr)o);
		}
		else if(o instanceof LiteralExpr) {
			visitLiteralExpr((LiteralExpr)o);
		}
		else if(o instanceof LocationPath) {
			visitLocationPath((LocationPath)o);
		}
		else if(o instanceof NumberExpr) {
			visitNumberExpr((NumberExpr)o);
		}
		else if(o instanceof PathExpr) {
			visitPathExpr((PathExpr)o);
		}
		else if(o instanceof UnaryExpr) {
			visitUnaryExpr((UnaryExpr)o);
		}
		else if(o instanceof VariableReferenceExpr) {
			visitVariableReferenceExpr((VariableReferenceExpr)o);
		}
		else {
			// An Expr subtype not listed above aborts the whole visit rather than being skipped.
			// Supporting a new expression type needs a branch here.
			throw new AssertionError("Unknown expression type: " + o.getClass());
		}
	}

	/**
	 * Perform the visit (this method is meant to dispatch the execution to the
	 * right visit function).
	 * 
	 * @param o
	 */
	private void doVisit(Step o) {
		if(o == null) {
			return;
		}
		else if(o instanceof AllNodeStep) {
			visitAllNodeStep((AllNodeStep)o);
		}
		else if(o instanceof CommentNodeStep) {
			visitCommentNodeStep((CommentNodeStep)o);
		}
		else if(o instanceof NameStep) {
			visitNameStep((NameStep)o);
		}
		else if(o instanceof ProcessingInstructionNodeStep) {
			visitProcessingInstructionNodeStep((ProcessingInstructionNodeStep)o);
		}
		else if(o instanceof TextNodeStep) {
			visitTextNodeStep((TextNodeStep)o);
		}
		else {
			// An unlisted Step subtype aborts the visit in the same way; new step kinds need their
			// own branch.
			throw new AssertionError("Unknown step type: " + o.getClass());
		}
	}

	/**
	 * Perform the visit (this method is meant to dispatch the execution to the
	 * right visit function).
	 * 
	 * @param o
	 */
	private void doVisit(Predicate o) {
		if(o == null) {
			return;
		}
		else {
			visitPredicate(o);
		}
	}
	
}
