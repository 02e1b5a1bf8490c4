/*
 * Prints a Jaxen XPath expression tree to standard output, one line per node, with the node's
 * class name indented by its nesting depth and followed by the node's XPath text. Each visit
 * method prints its node first, then raises the depth around the call into the superclass
 * traversal, so any node visited during that call prints one space further in.
 */
package com.cyderex.ide.model.groovytransform;

import com.google.common.base.Strings;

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
import org.jaxen.expr.ProcessingInstructionNodeStep;
import org.jaxen.expr.Step;
import org.jaxen.expr.TextNodeStep;
import org.jaxen.expr.UnaryExpr;
import org.jaxen.expr.VariableReferenceExpr;

final class XPathTreePrinter extends XPathVisitorSupport {

	/**
	 * Number of leading spaces before the type name; every visit method raises it before
	 * delegating and lowers it afterwards, so it returns to the caller's level once a node is
	 * done.
	 */
	private int depth = 0;
	
	/**
	 * Printing before the increment puts the node at its parent's level plus one. Without the
	 * decrement, each later sibling would drift one space further right.
	 */
	public void visitBinaryExpr(BinaryExpr binaryExpr) {
		print(binaryExpr);
		depth++;
		super.visitBinaryExpr(binaryExpr);
		depth--;
	}
	
	public void visitFilterExpr(FilterExpr filterExpr) {
		print(filterExpr);
		depth++;
		super.visitFilterExpr(filterExpr);
		depth--;
	}
	
	public void visitFunctionCallExpr(FunctionCallExpr functionCallExpr) {
		print(functionCallExpr);
		depth++;
		super.visitFunctionCallExpr(functionCallExpr);
		depth--;
	}
	
	public void visitLiteralExpr(LiteralExpr literalExpr) {
		print(literalExpr);
		depth++;
		super.visitLiteralExpr(literalExpr);
		depth--;
	}
	
	public void visitLocationPath(LocationPath locationPath) {
		print(locationPath);
		depth++;
		super.visitLocationPath(locationPath);
		depth--;
	}
	
	public void visitNumberExpr(NumberExpr numberExpr) {
		print(numberExpr);
		depth++;
		super.visitNumberExpr(numberExpr);
		depth--;
	}
	
	public void visitPathExpr(PathExpr pathExpr) {
		print(pathExpr);
		depth++;
		super.visitPathExpr(pathExpr);
		depth--;
	}
	
	public void visitUnaryExpr(UnaryExpr unaryExpr) {
		print(unaryExpr);
		depth++;
		super.visitUnaryExpr(unaryExpr);
		depth--;
	}
	
	public void visitVariableReferenceExpr(VariableReferenceExpr variableReferenceExpr) {
		print(variableReferenceExpr);
		depth++;
		super.visitVariableReferenceExpr(variableReferenceExpr);
		depth--;
	}
	
	public void visitAllNodeStep(AllNodeStep allNodeStep) {
		print(allNodeStep);
		depth++;
		super.visitAllNodeStep(allNodeStep);
		depth--;
	}
	
	public void visitCommentNodeStep(CommentNodeStep commentNodeStep) {
		print(commentNodeStep);
		depth++;
		super.visitCommentNodeStep(commentNodeStep);
		depth--;
	}
	
	public void visitNameStep(NameStep nameStep) {
		print(nameStep);
		depth++;
		super.visitNameStep(nameStep);
		depth--;
	}
	
	public void visitProcessingInstructionNodeStep(ProcessingInstructionNodeStep processingInstructionNodeStep) {
		print(processingInstructionNodeStep);
		depth++;
		super.visitProcessingInstructionNodeStep(processingInstructionNodeStep);
		depth--;
	}
	
	public void visitTextNodeStep(TextNodeStep textNodeStep) {
		print(textNodeStep);
		depth++;
		super.visitTextNodeStep(textNodeStep);
		depth--;
	}
	
	public void visitPredicate(Predicate predicate) {
		print(predicate);
		depth++;
		super.visitPredicate(predicate);
		depth--;
	}

	/**
	 * For example, a NameStep visited at depth 2 gives the type column "  NameStep".
	 */
	private void print(Object object) {
		String indentedType = new StringBuilder().append(Strings.repeat(" ", depth)).append(object.getClass().getSimpleName()).toString();
		String text;
		// Expr, Step and Predicate are separate types, each with its own getText, so each is
		// tested on its own; any other object falls back to toString.
		if (object instanceof Expr) {
			text = ((Expr) object).getText();
		} else if (object instanceof Step) {
			text = ((Step) object).getText();
		} else if (object instanceof Predicate) {
			text = ((Predicate) object).getText();
		} else {
			text = object.toString();
		}
		// %-50s left-justifies the type column and pads it to 50 characters; a longer column is
		// not cut, so its text shifts right.
		System.out.println(String.format("%-50s %s", indentedType, text));
	}
}
