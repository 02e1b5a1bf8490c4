package com.cyderex.ide.styles.internal.editors;

/**
 * Interface with no members.
 */
public interface IResourcesPart {

}
