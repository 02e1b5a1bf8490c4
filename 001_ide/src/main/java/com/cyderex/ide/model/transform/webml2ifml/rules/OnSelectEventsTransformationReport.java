package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.dom4j.Element;

/**
 * Report about the transformation
 */
public final class OnSelectEventsTransformationReport {

	/**
	 * Equality covers both elements, so registering the same event and flow twice under one page
	 * stores the pair once.
	 */
	public static final class EventFlowInfo {

		/**
		 * Original sender element of the flow
		 */
		public final Element event;

		/**
		 * Original Navigation Flow or Transport Link
		 */
		public final Element flow;

		private EventFlowInfo(Element pEvent, Element pFlow) {
			event = Preconditions.checkNotNull(pEvent);
			flow = Preconditions.checkNotNull(pFlow);
		}

		@Override
		public boolean equals(Object pObj) {
			if (this == pObj) {
				return true;
			}
			if (!(pObj instanceof EventFlowInfo)) {
				return false;
			}

			EventFlowInfo other = (EventFlowInfo) pObj;
			return Objects.equal(event, other.event) && Objects.equal(flow, other.flow);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(event, flow);
		}

		private static EventFlowInfo of(Element pEvent, Element pFlow) {
			return new EventFlowInfo(pEvent, pFlow);
		}
	}

	/**
	 * key -> original top level page (Page, MasterContainer,
	 * ContentModuleDefinition); value -> original sender elements (Index Link,
	 * Model Item, Form, ...) and link sender
	 */
	private final HashMultimap<Element, EventFlowInfo> fEventFlowInfoByTopLevelPage = HashMultimap.create();

	/**
	 * Registration is only allowed before the first query, which builds eventByLinkId once, so
	 * later registrations would not be indexed.
	 */
	private boolean initDone = false;

	private final Map<String, Element> eventByLinkId = Maps.newHashMap();

	/**
	 * Register the source event and the results resulting of its handling by
	 * the global select
	 *
	 * @param pEvent
	 *            an event bound to the global select
	 * @param pFlow
	 *            the flow that originated from the event
	 */
	void register(Element pEvent, Element pFlow) {
		assert !initDone;

		Element page = getParentPage(pEvent);
		Preconditions.checkNotNull(page);

		fEventFlowInfoByTopLevelPage.put(page, EventFlowInfo.of(pEvent, pFlow));
	}

	/**
	 * Walks upward. MasterContainer and ContentModuleDefinition are always top level, while a Page
	 * counts only when directly inside a SiteView, Area or HybridModuleDefinition, so nested pages
	 * keep climbing.
	 */
	private static Element getParentPage(Element pIfmlElement) {
		if (pIfmlElement == null) {
			return null;
		}
		String qName = pIfmlElement.getQualifiedName();
		if ("MasterContainer".equals(qName)) {
			return pIfmlElement;
		}
		if ("ContentModuleDefinition".equals(qName)) {
			return pIfmlElement;
		}
		Element parentElement = pIfmlElement.getParent();
		if ("Page".equals(qName)) {
			String parentQName = parentElement.getQualifiedName();
			if ("SiteView".equals(parentQName) || "Area".equals(parentQName) || "HybridModuleDefinition".equals(parentQName)) {
				return pIfmlElement;
			}
		}
		return getParentPage(parentElement);
	}

	private void init() {
		for (EventFlowInfo eventFlowInfo : fEventFlowInfoByTopLevelPage.values()) {
			String linkId = eventFlowInfo.flow.attributeValue("id");
			assert !Strings.isNullOrEmpty(linkId);
			// Flow ids must be unique across all pages; with assertions off, a duplicate replaces
			// the earlier event.
			assert !eventByLinkId.containsKey(linkId);

			eventByLinkId.put(linkId, eventFlowInfo.event);
		}

		initDone = true;
	}

	/**
	 * Returns the set of modified top level pages
	 */
	public Collection<Element> getPages() {
		if (!initDone) {
			init();
		}
		assert initDone;

		return fEventFlowInfoByTopLevelPage.keySet();
	}

	/**
	 * Returns the source in the WebML model of the link represented by linkId
	 *
	 * @param pLinkId
	 *            the generated link id in IFML
	 *
	 * @return the event
	 *
	 * @throws NullPointerException
	 *             when the event for linkId is not found in the report
	 */
	public Element getEventFromFlowId(String pLinkId) {
		if (!initDone) {
			init();
		}
		assert initDone;

		// A null or empty id fails with IllegalStateException.
		Preconditions.checkState(!Strings.isNullOrEmpty(pLinkId));
		Element event = eventByLinkId.get(pLinkId);
		// An unknown id fails with NullPointerException; isLinkId can test for it first.
		Preconditions.checkNotNull(event, "Event id not found for link id %s", pLinkId);
		return event;
	}

	public boolean isLinkId(String pLinkId) {
		if (!initDone) {
			init();
		}
		assert initDone;

		assert !Strings.isNullOrEmpty(pLinkId);
		return eventByLinkId.containsKey(pLinkId);
	}
}
