/*
 * Generates unique element IDs during a transform and answers ID lookups against the documents
 * being transformed. As a transform listener, begin and end bracket the single transform it may
 * serve at a time. Each step start and end clears the per-step set of used final ID segments and
 * the per-prefix counters. A generated ID is a prefix, a counter and the fixed suffix, chosen to
 * differ from the last '#'-separated segment of every declared ID. Lookups that return elements
 * also need the calling thread to have entered a TransformationContext, into which found elements
 * are imported before they are returned.
 */
package com.cyderex.ide.model.transform;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.transform.DefaultTransformListener;
import com.cyderex.commons.dom4j.transform.Step;
import com.cyderex.commons.dom4j.transform.Token;
import com.cyderex.commons.dom4j.transform.TransformContext;
import com.cyderex.commons.dom4j.transform.TransformationContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

public final class IdManager extends DefaultTransformListener {

    private final String                               suffix;
    /**
     * Non-null only between begin and end; generateId and the lookup methods check this first and
     * throw IllegalStateException otherwise.
     */
    private TransformContext                     context                 = null;
    /**
     * Built on the first generateId call within a step and reset at each step boundary, so a later
     * step rebuilds it from the IDs declared at that time.
     */
    private Set<String>                                usedFinalIds            = null;
    /**
     * Last counter used for each prefix in the current step; usedFinalIds is not updated with
     * generated IDs, so this cache is what keeps two calls in one step from returning the same ID.
     */
    private Map<String, Integer>              counterCache            = Maps
                                                                          .newHashMap();
    /**
     * Held per thread, so each thread imports found elements into its own context; enter and exit
     * must be paired on the same thread.
     */
    private ThreadLocal<TransformationContext> transformationContext = new ThreadLocal<TransformationContext>();

    public IdManager(String suffix) {
        this.suffix = Preconditions.checkNotNull(suffix);
    }

    @Override
    public void begin(TransformContext context) {
        Preconditions.checkState(this.context == null, "Already begun");
        this.context = context;
    }

    @Override
    public void beginStep(TransformContext context, Step step) {
        // Cleared at both step boundaries so no step reuses used IDs or counters gathered in
        // another.
        this.usedFinalIds = null;
        this.counterCache.clear();
    }

    @Override
    public void endStep(TransformContext context, Step step) {
        this.usedFinalIds = null;
        this.counterCache.clear();
    }

    @Override
    public void end(TransformContext context) {
        Preconditions.checkState(this.context != null, "Not begun");
        this.context = null;
    }

    public String generateId(String prefix) {
        Preconditions.checkNotNull(prefix);
        int counter = 0;
        if (this.counterCache.containsKey(prefix)) {
            counter = this.counterCache.get(prefix);
        }
        initUsedFinalIds();
        String candidateId;
        do {
            // The pre-increment makes the first candidate use 1. Example with suffix "S": for
            // prefix "btn" with "btn1S" already declared, btn1S is rejected, btn2S is returned and
            // 2 is cached, so the next call in the step starts at btn3S.
            candidateId = prefix + (++counter) + this.suffix;
        } while (this.usedFinalIds.contains(candidateId));
        this.counterCache.put(prefix, counter);
        return candidateId;
    }

    private void initUsedFinalIds() {
        Preconditions.checkState(this.context != null, "Not transforming at this time");
        if (this.usedFinalIds != null) {
            return;
        }
        ImmutableSet.Builder<String> builder = ImmutableSet.<String> builder();
        for (Document document : this.context.getDocuments()) {
            for (Token token : this.context.getDeclaredTokens(document,
                IdType.ID)) {
                String tokenValue = token.getValue();
                // Only the segment after the last '#' is kept, since candidates are compared
                // against final segments: "a#b#c" contributes "c" and "top" contributes itself.
                int index = tokenValue.lastIndexOf(IdAttributeHandler.SEPARATOR);
                if (index >= 0) {
                    builder.add(tokenValue.substring(index + 1));
                } else {
                    builder.add(tokenValue);
                }
            }
        }
        this.usedFinalIds = builder.build();
    }

    public void enterTransformationContext(@Nonnull TransformationContext transformationContext) {
        Preconditions.checkNotNull(transformationContext);
        // Nested entry on one thread is rejected with IllegalStateException instead of replacing
        // the outer context.
        Preconditions.checkState(this.transformationContext.get() == null, "The current thread has already entered a transformation context");
        this.transformationContext.set(transformationContext);
    }

    public void exitTransformationContext() {
        Preconditions.checkState(this.transformationContext.get() != null, "The current thread is not in a transformation context");
        this.transformationContext.remove();
    }

    @Nonnull
    private TransformationContext getTransformationContext() {
        TransformationContext tc = this.transformationContext.get();
        Preconditions.checkState(tc != null, "The current thread has not entered a transformation context");
        return tc;
    }

    /**
     * Returns the elements with one of the given names whose attributeQName attribute equals the
     * ID exactly, each imported into the thread's TransformationContext. A value that only
     * contains or starts with the ID does not match. Only documents declaring the ID are searched,
     * and an immutable empty list is returned when nothing matches.
     */
    public Collection<Element> findReferencers(String id,
                                                            QName attributeQName,
                                                            Set<QName> elementQNames) {
        Preconditions.checkState(this.context != null, "Not transforming at this time");
        Preconditions.checkNotNull(attributeQName);
        Preconditions.checkNotNull(elementQNames);
        TransformationContext tc = getTransformationContext();
        Token token = Token.of(IdType.ID, id);
        List<Element> result = null;
        for (Document document : this.context.getDocuments()) {
            if (!this.context.isTokenDeclared(document, token)) {
                continue;
            }
            for (Node node : this.context.getTokenReferants(document, token)) {
                Attribute attr = (Attribute) node;
                if (token.getValue().equals(attr.getValue())
                    && attr.getQName().equals(attributeQName)) {
                    Element elem = attr.getParent();
                    if (elementQNames.contains(elem.getQName())) {
                        if (result == null) {
                            result = Lists.newArrayList();
                        }
                        result.add((Element) tc.importNode(elem));
                    }
                }
            }
        }

        return result != null ? result : ImmutableList.<Element> of();
    }
    
    /**
     * Same matching as findReferencers, but it stops at the first hit and, since it returns no
     * elements, needs no TransformationContext.
     */
    public boolean hasReferencers(String id,
            QName attributeQName,
            Set<QName> elementQNames) {
        Preconditions.checkState(this.context != null, "Not transforming at this time");
        Preconditions.checkNotNull(attributeQName);
        Preconditions.checkNotNull(elementQNames);
        Token token = Token.of(IdType.ID, id);
        for (Document document : this.context.getDocuments()) {
            if (!this.context.isTokenDeclared(document, token)) {
                continue;
            }
            for (Node node : this.context.getTokenReferants(document, token)) {
                Attribute attr = (Attribute) node;
                if (token.getValue().equals(attr.getValue())
                    && attr.getQName().equals(attributeQName)) {
                    Element elem = attr.getParent();
                    if (elementQNames.contains(elem.getQName())) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }

    public Optional<Element> getElementById(@Nonnull Document document,
                                            @Nonnull String id) {
        Preconditions.checkState(this.context != null, "Not transforming at this time");
        TransformationContext tc = getTransformationContext();
        Token token = Token.of(IdType.ID, id);
        // An undeclared ID yields absent; a declared one yields the element owning its id
        // attribute, imported into the thread's TransformationContext.
        if (this.context.isTokenDeclared(document, token)) {
            Attribute attribute = (Attribute) this.context.getTokenDeclarer(
                document, token);
            assert attribute.getQualifiedName().equals("id");
            return Optional.fromNullable((Element) tc.importNode(attribute.getParent()));
        } else {
            return Optional.<Element> absent();
        }
    }

}
