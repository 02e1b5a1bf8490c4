package com.cyderex.generator.contributors;

import com.cyderex.model.query.Context;

import java.util.List;

import org.dom4j.Element;

/**
 * Computes the parameters of model elements whose parameters depend on outside documents
 * (schemas, service descriptions). A null list means the provider cannot tell.
 */
public interface IParameterProvider {

	boolean matchElement(Element element);

	List<Parameter> getInputParameters(Element element, Context context) throws Exception;

	List<Parameter> getOutputParameters(Element element, Context context) throws Exception;
}
