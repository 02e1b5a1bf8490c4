/*
 * Single token type under which all element IDs are declared and referenced.
 */
package com.cyderex.ide.model.transform;

import com.cyderex.commons.dom4j.transform.TokenType;

public enum IdType implements TokenType {

    ID
}
