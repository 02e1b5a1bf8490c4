package com.cyderex.ide.model.transform;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.transform.DefaultNodeHandler;
import com.cyderex.commons.dom4j.transform.NodeContext;
import com.cyderex.commons.dom4j.transform.Scope;
import com.cyderex.commons.dom4j.transform.Token;
import com.cyderex.commons.dom4j.transform.TokenDelta;
import com.cyderex.commons.dom4j.transform.TokenType;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements token declaration, visibility and reference logic for CydeRex IDs.
 */
public final class IdAttributeHandler extends DefaultNodeHandler {

    @Deprecated
    public static final char SEPARATOR = '#';

    /**
     * A proposed value "prefix:xyz" is replaced at initialization by an ID generated from "xyz".
     */
    static final String AUTO_VALUE_PREFIX = "prefix:";

    private static final Pattern AUTO_VALUE_PATTERN = Pattern
                                                          .compile("^prefix:(.+)$");

    private final Scope       declarationScope;
    private final Optional<IdManager> idGenerator;

    public IdAttributeHandler(Scope declarationScope,
                              Optional<IdManager> idGenerator) {
        this.declarationScope = Preconditions.checkNotNull(declarationScope);
        this.idGenerator = Preconditions.checkNotNull(idGenerator);
    }

    @Override
    public boolean isIdentitySharedWithParent(NodeContext node) {
        // The id attribute shares the identity of its owner element.
        return true;
    }

    @Override
    public Token getDeclaration(NodeContext node) {
        String value = node.getValue();
        // An empty id declares no token.
        if (value.length() > 0) {
            return Token.of(IdType.ID, value);
        }
        return null;
    }

    @Override
    public Scope getDeclarationScope(NodeContext node) {
        return declarationScope;
    }

    @Override
    public Set<Token> getReferences(NodeContext node) {
        // Every prefix ending right before a separator references the ID of
        // the corresponding container.
        Set<Token> referenced = Sets.newHashSet();
        // Example: "a#b#c" references "a" and "a#b". The full value itself is not included.
        for (int i = 0; i < node.getValue().length(); i++) {
            if (node.getValue().charAt(i) == SEPARATOR) {
                referenced.add(Token.of(IdType.ID,
                    node.getValue().substring(0, i)));
            }
        }
        return referenced;
    }

    @Override
    public Set<TokenType> getContainerReferencedTypes(NodeContext node) {
        // Container reference is only relevant for CydeRex IDs.
        return ImmutableSet.of(IdType.ID);
    }

    @Override
    public String computeInitialValue(NodeContext node, String proposedValue) {
        Matcher m = AUTO_VALUE_PATTERN.matcher(proposedValue);
        if (m.matches()) {
            // Without an IdManager, auto values fail instead of being stored literally.
            if (!this.idGenerator.isPresent()) {
                throw new UnsupportedOperationException(
                        "Automatic id generation is not supported");
            }
            return this.idGenerator.get().generateId(m.group(1));
        }
        return proposedValue;
    }

    @Override
    public String computeValueForChangedContainerReferences(NodeContext node,
                                                            TokenDelta delta) {
        // If container (or any of its ancestor) ID has changed ...
        String value = node.getValue();
        // Exactly one added container is expected, and getOnlyElement throws otherwise. Example:
        // parent "p1", value "u2" gives "p1#u2".
        if (!delta.getAdded().isEmpty()) {
            // Add BASE prefix (parentId#)
            Token parentToken = Iterables.getOnlyElement(delta.getAdded());
            return parentToken.getValue() + SEPARATOR + value;
        }
        if (!delta.getChanged().isEmpty()) {
            // Only one changed container is allowed here. Example: "p1#u2" with p1 renamed to p9
            // gives "p9#u2". A value not starting with the old container ID is left as is.
            Map.Entry<Token, String> change = Iterables.getOnlyElement(delta
                .getChanged().entrySet());
            String oldContainerValue = change.getKey().getValue();
            String newContainerValue = change.getValue();
            // Replace the old container prefix with the new one
            if (value.startsWith(oldContainerValue)) {
                return newContainerValue
                       + value.substring(oldContainerValue.length());
            }
        }
        return value;
    }

    @Override
    public String computeValueForChangedReferences(NodeContext node,
                                                   TokenDelta delta) {
        String oldValue = node.getValue();
        String value = oldValue;
        // Repeatedly replace the longest changed ID prefixing the current value
        Token longestOldToken = null;
        // Each pass rewrites the longest changed prefix. Example: with a#b renamed to y and a
        // renamed to z, "a#b#c" becomes "y#c", and "a" is no longer a prefix. Each later pass
        // looks only at prefixes shorter than the last replaced one, so swapped IDs end the loop.
        int limit = value.length();
        while ((longestOldToken = findLongestChangedPrefix(value, delta, limit)) != null) {
            String changed = delta.getChanged().get(longestOldToken);
            assert changed != null;
            value = changed
                    + value.substring(longestOldToken.getValue().length());
            limit = longestOldToken.getValue().length();
        }
        return value;
    }

    /**
     * Only prefixes ending right before a '#' count, never the whole value. Returns null when none
     * has changed.
     */
    private Token findLongestChangedPrefix(String value, TokenDelta delta, int limit) {
        // Longest prefix ending right before a separator whose ID has changed
        Token result = null;
        for (int i = 0; i < Math.min(value.length(), limit); i++) {
            if (value.charAt(i) == SEPARATOR) {
                Token token = Token.of(IdType.ID, value.substring(0, i));
                if (delta.getChanged().containsKey(token)) {
                    result = token;
                }
            }
        }
        return result;
    }
}
