package com.cyderex.ide.model.transform;

import com.google.common.base.Preconditions;
import com.cyderex.commons.dom4j.transform.NodeContext;
import com.cyderex.commons.dom4j.transform.NodeHandler;
import com.cyderex.commons.dom4j.transform.NodeInfo;
import com.cyderex.commons.dom4j.transform.ReferenceType;
import com.cyderex.commons.dom4j.transform.Scope;
import com.cyderex.commons.dom4j.transform.Token;
import com.cyderex.commons.dom4j.transform.TokenDelta;
import com.cyderex.commons.dom4j.transform.TokenType;

import java.util.Set;

import org.dom4j.QName;

/**
 * A decorated {@link NodeHandler} that just logs its method invocations to standard output then
 * runs the computation in the delegate handler, in order to help understand when certain method
 * invocation happens on the {@link NodeHandler}.
 * 
 */
public final class LoggingNodeHandler implements NodeHandler {
    
    /**
     * Only the two reference-change callbacks print anything; every other method forwards straight
     * to this delegate with no output.
     */
    private final NodeHandler delegate;
    
    /**
     * Creates a new logging handler.
     * 
     * @param delegate
     *            The delegate node handler.
     */
    LoggingNodeHandler(final NodeHandler delegate) {
        super();
        // A null delegate fails here with NullPointerException, not on the first forwarded call.
        this.delegate = Preconditions.checkNotNull(delegate);
    }
    
    @Override
    public boolean isIdentitySharedWithParent(final NodeContext node) {
        // Plain forwarding: no logging, so the delegate's result and any exception reach the
        // caller untouched.
        return this.delegate.isIdentitySharedWithParent(node);
    }
    
    @Override
    public Token getDeclaration(final NodeContext node) {
        return this.delegate.getDeclaration(node);
    }
    
    @Override
    public Scope getDeclarationScope(final NodeContext node) {
        return this.delegate.getDeclarationScope(node);
    }
    
    @Override
    public Set<Token> getReferences(final NodeContext node) {
        return this.delegate.getReferences(node);
    }
    
    @Override
    public ReferenceType getReferencesType(final NodeContext node) {
        return this.delegate.getReferencesType(node);
    }
    
    @Override
    public Set<TokenType> getContainerReferencedTypes(final NodeContext node) {
        return this.delegate.getContainerReferencedTypes(node);
    }
    
    @Override
    public String computeInitialValue(final NodeContext node, final String proposedValue) {
        return this.delegate.computeInitialValue(node, proposedValue);
    }
    
    @Override
    public String computeValueForNewParent(final NodeContext node, final NodeInfo newParent) {
        return this.delegate.computeValueForNewParent(node, newParent);
    }
    
    @Override
    public String computeValueForNewQName(final NodeContext node, final QName newQName) {
        return this.delegate.computeValueForNewQName(node, newQName);
    }
    
    @Override
    public String computeValueForNewValue(final NodeContext node, final String newValue) {
        return this.delegate.computeValueForNewValue(node, newValue);
    }
    
    @Override
    public String computeValueForChangedContainerReferences(final NodeContext node,
            final TokenDelta delta) {
        // The node and delta are printed before delegating so the pre-change state is visible; if
        // the delegate throws, the "Updated value" line never appears.
        log("CHANGED Container References - %s, %s", node, delta);
        log("Current value: %s", node.getValue());
        final String value = this.delegate.computeValueForChangedContainerReferences(node, delta);
        // The value is printed exactly as the delegate returned it, and returned unchanged, so
        // logging never alters the result.
        log("Updated value: %s", value);
        return value;
    }
    
    @Override
    public String computeValueForChangedReferences(final NodeContext node, final TokenDelta delta) {
        // Same before-and-after pattern as for container references, so the two kinds of change
        // can be told apart in the output.
        log("CHANGED References - %s, %s", node, delta);
        log("Current value: %s", node.getValue());
        final String value = this.delegate.computeValueForChangedReferences(node, delta);
        log("Updated value: %s", value);
        return value;
    }
    
    @Override
    public int getReferenceChangeDelay(final NodeContext node) {
        return this.delegate.getReferenceChangeDelay(node);
    }
    
    /**
     * Returns the delegate node handler.
     * 
     * @return The delegate node handler.
     */
    public NodeHandler getDelegate() {
        // Callers that need the wrapped handler itself, rather than this decorator, unwrap it
        // here.
        return this.delegate;
    }
    
    /**
     * Logs the message to {@link System#out}.
     * 
     * @param format
     *            A string containing the desired output format for the logged message. This is
     *            understood exactly as the <code>format</code> parameter of
     *            {@link String#format(String, Object...)}.
     * @param args
     *            Arguments referenced by the format specifiers in the format string. If there are
     *            more arguments than format specifiers, the extra arguments are ignored.
     */
    private void log(final String format, final Object... args) {
        // String.format throws when a specifier lacks a matching argument or has the wrong type; a
        // null argument to %s prints "null".
        System.out.println(String.format(format, args));
    }
}
