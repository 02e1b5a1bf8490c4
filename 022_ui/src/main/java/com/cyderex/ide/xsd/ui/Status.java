package com.cyderex.ide.xsd.ui;

/**
 * INOUT nodes already have a domain model element to update, and IN nodes get one created.
 */
public enum Status {
    IN, /* node has been imported */
    INOUT, /* node has been imported and it has already been imported */
    NONE /* node has not been imported */
}
