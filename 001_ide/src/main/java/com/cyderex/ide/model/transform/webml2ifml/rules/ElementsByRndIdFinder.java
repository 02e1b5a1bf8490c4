/*
 * Looks up elements of one dom4j document by rnd id, building a map of the whole tree on the first
 * lookup and reusing it for later lookups.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public final class ElementsByRndIdFinder {

	private final Document fDocument;

	private boolean initDone;
	private final Map<String,Element> fContent = Maps.newHashMap();

	public ElementsByRndIdFinder( Document document) {
		fDocument = Preconditions.checkNotNull( document);
	}

	public Document getDocument(){
		return fDocument;
	}


	private void ensureInit(){

		if( initDone){
			return;
		}

		doInit( fDocument.getRootElement(), fContent);

		initDone = true;
	}

	/**
	 * Depth-first walk from the root; when two elements share an rnd id, the one visited later
	 * replaces the earlier one.
	 */
	private static void doInit( Element element, Map<String, Element> content){

		String rndId = WebML2IFMLTransformerHelper.getRndId( element);
		if( !Strings.isNullOrEmpty( rndId)){
			content.put( rndId, element);
		}


		for( Element child : Elements.elements( element)){
			doInit( child, content);
		}

	}

	/**
	 * Returns null for an unknown id. Elements added or changed after the first call are not seen,
	 * because the map is built only once.
	 */
	public Element getElementByRndId( String rndId){
		ensureInit();

		return fContent.get( rndId);
	}
}
