package com.cyderex.commons.dom4j.transform;

/** A kind of token (e.g. element ids); implemented by enums. */
public interface TokenType {
}
