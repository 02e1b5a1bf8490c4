package com.cyderex.commons.transform.groovy.convert;

/**
 * An issue finder of template tags: it overrides the visit of tags.
 */
public abstract class AbstractTemplateIssueFinder extends AbstractGroovyIssueFinder {
}
