/*
 * Counts elements across the whole web project XML and shows the counts in a statistics property
 * section. refresh takes the dom4j element of the selected model's root and calls
 * computeProjectStatistics to build a separate ProjectStatistics element with one child per count.
 * It then reads each child back through readValueAsString into the matching text field.
 * computeProjectStatistics is public and static; it also adds a UnitTypes element with per-tag
 * counts of view components and operations, which refresh does not display. Any failure during the
 * computation is logged, and the partly filled element is still returned, so counts that were
 * never added show as 0.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.properties.items.StatisticsPropertyItem;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.mutable.MutableInt;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class WebProjectStatisticsPropertySection
  extends AbstractStatisticsPropertySection
{
  private TextFieldPropertyItem entityCountItem;
  private TextFieldPropertyItem attributesCountItem;
  private TextFieldPropertyItem relCountItem;
  private TextFieldPropertyItem pageCountItem;
  private TextFieldPropertyItem siteViewCountItem;
  private TextFieldPropertyItem areaCountItem;
  private TextFieldPropertyItem contextParameterCountItem;
  private TextFieldPropertyItem serviceViewCountItem;
  private TextFieldPropertyItem portCountItem;
  private TextFieldPropertyItem viewComponentCountItem;
  private TextFieldPropertyItem operationCountItem;
  private TextFieldPropertyItem totalUnitCountItem;
  private StatisticsPropertyItem moreInformationItem;
  
  public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage)
  {
    super.createControls(parent, aTabbedPropertySheetPage);
    int externalEditorsCount = 1;
    Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
    // The IDs such as "entityCount" are not read back from the model; refresh fills each field
    // directly with setText instead of calling the item's refresh.
    this.entityCountItem = new TextFieldPropertyItem("entityCount", "Nr. of Entities", true, externalEditorsCount);
    this.entityCountItem.createControls(gridComposite, this);
    
    this.attributesCountItem = new TextFieldPropertyItem("attributesCount", "Nr. of Attributes", true, externalEditorsCount);
    this.attributesCountItem.createControls(gridComposite, this);
    
    this.relCountItem = new TextFieldPropertyItem("relCount", "Nr. of Relationships", true, externalEditorsCount);
    this.relCountItem.createControls(gridComposite, this);
    
    // Creation order sets the display order, so Site Views and Areas appear before Pages even
    // though the fields are declared in a different order.
    this.siteViewCountItem = new TextFieldPropertyItem("siteViewCount", "Nr. of Site Views", true, externalEditorsCount);
    this.siteViewCountItem.createControls(gridComposite, this);
    
    this.areaCountItem = new TextFieldPropertyItem("areaCount", "Nr. of Areas", true, externalEditorsCount);
    this.areaCountItem.createControls(gridComposite, this);
    
    this.pageCountItem = new TextFieldPropertyItem("pageCount", "Nr. of Pages", true, externalEditorsCount);
    this.pageCountItem.createControls(gridComposite, this);
    
    this.contextParameterCountItem = new TextFieldPropertyItem("contextParamCount", "Nr. of Context Parameters", true, externalEditorsCount);
    this.contextParameterCountItem.createControls(gridComposite, this);
    
    this.serviceViewCountItem = new TextFieldPropertyItem("serviceViewCount", "Nr. of Service Views", true, externalEditorsCount);
    this.serviceViewCountItem.createControls(gridComposite, this);
    
    this.portCountItem = new TextFieldPropertyItem("portCount", "Nr. of Ports", true, externalEditorsCount);
    this.portCountItem.createControls(gridComposite, this);
    
    this.totalUnitCountItem = new TextFieldPropertyItem("totalUnitCount", "Total Nr. of Components", true, externalEditorsCount);
    this.totalUnitCountItem.createControls(gridComposite, this);
    
    // The "contentUnitCount" field is labelled as view components and is filled from the
    // ContentUnitsCount child.
    this.viewComponentCountItem = new TextFieldPropertyItem("contentUnitCount", "Nr. of View Components", true, externalEditorsCount);
    this.viewComponentCountItem.createControls(gridComposite, this);
    
    this.operationCountItem = new TextFieldPropertyItem("operationUnitCount", "Nr. of Operations", true, externalEditorsCount);
    this.operationCountItem.createControls(gridComposite, this);
    
    // This item is never refreshed in this section; refresh only makes it non-editable for
    // non-editable projects.
    this.moreInformationItem = new StatisticsPropertyItem("More Statistics", externalEditorsCount);
    this.moreInformationItem.createControls(gridComposite, this);
  }
  
  protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects)
  {
    // The cast to MFElement exposes the dom4j element; a root of another IMFElement implementation
    // would throw ClassCastException. Because the root is used, the statistics always cover the
    // whole project, whichever element is selected.
    Element webProjectDom4jElement = ((MFElement)model.getRootElement()).getDOMElement();
    // The statistics are recomputed on every refresh, so each refresh runs all the XPath queries
    // over the full project document.
    Element projectStatistics = computeProjectStatistics(webProjectDom4jElement);
    
    // Example: 10 entities, of which 2 are derived and 1 is volatile, give "10 [2 derived] [1
    // volatile]".
    String entityCount = readValueAsString(projectStatistics.selectSingleNode("EntitiesCount")) + " [" + readValueAsString(projectStatistics.selectSingleNode("DerivedEntitiesCount")) + " derived] [" + readValueAsString(projectStatistics.selectSingleNode("VolatileEntitiesCount")) + " volatile]";
    
    this.entityCountItem.setText(entityCount);
    
    String attributesCount = readValueAsString(projectStatistics.selectSingleNode("AttributesCount")) + " [" + readValueAsString(projectStatistics.selectSingleNode("DerivedAttributesCount")) + " derived]";
    
    this.attributesCountItem.setText(attributesCount);
    
    // readValueAsString returns an int, so these are numbers that get concatenated into the string
    // below, e.g. 5 and 2 give "5 [2 derived]".
    int relNum = readValueAsString(projectStatistics.selectSingleNode("RelationshipsCount"));
    int derivedRelNum = readValueAsString(projectStatistics.selectSingleNode("DerivedRelationshipsCount"));
    
    String relsCount = relNum + " [" + derivedRelNum + " derived]";
    
    this.relCountItem.setText(relsCount);
    // A missing child node reads as 0, so the field shows "0" rather than staying blank.
    this.siteViewCountItem.setText(Integer.toString(readValueAsString(projectStatistics.selectSingleNode("SiteViewsCount"))));
    
    this.areaCountItem.setText(Integer.toString(readValueAsString(projectStatistics.selectSingleNode("AreasCount"))));
    
    this.pageCountItem.setText(Integer.toString(readValueAsString(projectStatistics.selectSingleNode("PagesCount"))));
    
    this.contextParameterCountItem.setText(Integer.toString(readValueAsString(projectStatistics.selectSingleNode("ContextParametersCount"))));
    
    this.serviceViewCountItem.setText(Integer.toString(readValueAsString(projectStatistics.selectSingleNode("ServiceViewsCount"))));
    
    this.portCountItem.setText(Integer.toString(readValueAsString(projectStatistics.selectSingleNode("PortsCount"))));
    
    this.totalUnitCountItem.setText(Integer.toString(readValueAsString(projectStatistics.selectSingleNode("UnitsCount"))));
    
    this.viewComponentCountItem.setText(Integer.toString(readValueAsString(projectStatistics.selectSingleNode("ContentUnitsCount"))));
    
    this.operationCountItem.setText(Integer.toString(readValueAsString(projectStatistics.selectSingleNode("OperationUnitsCount"))));
    if (!isEditableProject)
    {
      this.entityCountItem.setReadOnly(true);
      this.attributesCountItem.setReadOnly(true);
      this.relCountItem.setReadOnly(true);
      this.siteViewCountItem.setReadOnly(true);
      this.areaCountItem.setReadOnly(true);
      this.pageCountItem.setReadOnly(true);
      this.contextParameterCountItem.setReadOnly(true);
      this.serviceViewCountItem.setReadOnly(true);
      this.portCountItem.setReadOnly(true);
      this.totalUnitCountItem.setReadOnly(true);
      this.viewComponentCountItem.setReadOnly(true);
      this.operationCountItem.setReadOnly(true);
      this.moreInformationItem.setEditable(false);
    }
  }
  
  /**
   * Returns 0 when the node is absent (a null from selectSingleNode fails the instanceof check) or
   * when its text is empty. Otherwise the text is parsed as a decimal int, and a non-integer text
   * makes Integer.parseInt throw NumberFormatException, which refresh does not catch.
   */
  private static final int readValueAsString(Node node)
  {
    if (!(node instanceof Element)) {
      return 0;
    }
    // valueOf(".") yields the element's string value, which is the count text set by
    // computeProjectStatistics.
    String value = ((Element)node).valueOf(".").toString();
    if (!Strings.isNullOrEmpty(value)) {
      return Integer.parseInt(value);
    }
    return 0;
  }
  
  public static final Element computeProjectStatistics(Element webProjectDom4jElement)
  {
    // Each call creates a fresh document, so the statistics element is detached from the project
    // model and rebuilt from scratch every time.
    Element rootElement = DocumentFactory.getInstance().createDocument().addElement("ProjectStatistics");
    try
    {
      // The // step counts Entity elements at any depth under DomainModel, not only its direct
      // children.
      rootElement.addElement("EntitiesCount").setText(webProjectDom4jElement.valueOf("count(/WebProject/DomainModel//Entity)"));
      // An entity counts as derived only when its derivationQuery attribute exists and is
      // non-empty; in XPath, comparing a missing attribute with != '' is false, so entities
      // without the attribute are skipped.
      rootElement.addElement("DerivedEntitiesCount").setText(webProjectDom4jElement.valueOf("count(/WebProject/DomainModel//Entity[@derivationQuery != ''])"));
      rootElement.addElement("VolatileEntitiesCount").setText(webProjectDom4jElement.valueOf("count(/WebProject/DomainModel//Entity[@duration = 'volatile'])"));
      // Only Attribute elements that are direct children of an Entity are counted.
      rootElement.addElement("AttributesCount").setText(webProjectDom4jElement.valueOf("count(/WebProject/DomainModel//Entity/Attribute)"));
      rootElement.addElement("DerivedAttributesCount").setText(webProjectDom4jElement.valueOf("count(/WebProject/DomainModel//Entity/Attribute[@derivationQuery != ''])"));
      
      int relNum = 0;
      int derivedRelNum = 0;
      // Only Association elements that are direct children of DomainModel are counted, unlike the
      // // entity paths above.
      for (Object obj : webProjectDom4jElement.selectNodes("/WebProject/DomainModel/Association"))
      {
        Element rel = (Element)obj;
        
        relNum++;
        // A relationship is derived only when both roles carry a non-empty derivationQuery.
        // Example: 5 associations, 2 with both roles derived and 1 with only one role derived,
        // give RelationshipsCount 5 and DerivedRelationshipsCount 2.
        if ((!Strings.isNullOrEmpty(rel.valueOf("AssociationRole1/@derivationQuery"))) && (!Strings.isNullOrEmpty(rel.valueOf("AssociationRole2/@derivationQuery")))) {
          derivedRelNum++;
        }
      }
      rootElement.addElement("RelationshipsCount").setText(Integer.toString(relNum));
      rootElement.addElement("DerivedRelationshipsCount").setText(Integer.toString(derivedRelNum));
      rootElement.addElement("SiteViewsCount").setText(webProjectDom4jElement.valueOf("count(/WebProject/WebModel/SiteView)"));
      
      rootElement.addElement("AreasCount").setText(webProjectDom4jElement.valueOf("count(/WebProject/WebModel//Area)"));
      // Pages whose parent is a Page, an Alternative or a MasterContainer are excluded; a Page
      // directly inside an Area or a SiteView is counted.
      rootElement.addElement("PagesCount").setText(webProjectDom4jElement.valueOf("count(/WebProject/WebModel//Page[not(parent::Page) and not(parent::Alternative) and not(parent::MasterContainer)])"));
      
      rootElement.addElement("ContextParametersCount").setText(webProjectDom4jElement.valueOf("count(/WebProject/WebModel/ContextParameter)"));
      rootElement.addElement("ServiceViewsCount").setText(webProjectDom4jElement.valueOf("count(/WebProject/WebModel/ServiceView)"));
      // Ports are counted at any depth with //, while ContextParameter and ServiceView above count
      // only direct WebModel children.
      rootElement.addElement("PortsCount").setText(webProjectDom4jElement.valueOf("count(/WebProject/WebModel//ServicePort)"));
      
      // Counter per unit tag name, created on first access
      LoadingCache<String, MutableInt> unitTypesCache = CacheBuilder.newBuilder().build(new CacheLoader<String, MutableInt>()
      {
        // Each new counter is a MutableInt starting at 0, so the first increment in countUnitTypes
        // brings it to 1.
        public MutableInt load(String qualifiedName)
          throws Exception
        {
          return new MutableInt();
        }
      });
      // These paths are relative to the project root element; every child element of any
      // ViewComponents or Operations element counts as one unit.
      List<?> contentUnits = webProjectDom4jElement.selectNodes(".//ViewComponents/*");
      List<?> operationUnits = webProjectDom4jElement.selectNodes(".//Operations/*");
      // Both lists share one cache, so a tag name found under both kinds of container gets one
      // combined count.
      countUnitTypes(unitTypesCache, contentUnits);
      countUnitTypes(unitTypesCache, operationUnits);
      int contentUnitsCount = contentUnits.size();
      int operationUnitsCount = operationUnits.size();
      rootElement.addElement("ContentUnitsCount").setText(Integer.toString(contentUnitsCount));
      rootElement.addElement("OperationUnitsCount").setText(Integer.toString(operationUnitsCount));
      // Example: 12 view components and 8 operations give UnitsCount 20.
      rootElement.addElement("UnitsCount").setText(Integer.toString(contentUnitsCount + operationUnitsCount));
      
      // The names are sorted so the UnitTypes children come out in alphabetical tag order rather
      // than in the cache map's order.
      List<String> unitTypeNames = Lists.newArrayList(unitTypesCache.asMap().keySet());
      Collections.sort(unitTypeNames);
      Element unitTypesElement = rootElement.addElement("UnitTypes");
      for (String tagName : unitTypeNames) {
        // Each tag name becomes a child element name, and getUnchecked only reads existing
        // counters here because every key comes from the map itself.
        unitTypesElement.addElement(tagName).setText(Integer.toString(unitTypesCache.getUnchecked(tagName).intValue()));
      }
    }
    catch (Throwable exception)
    {
      // Catching Throwable also covers XPath and element-creation errors; children added before
      // the failure remain, and the missing ones read as 0 in refresh.
      Logs.logError(exception, "Cannot compute project statistics", WRUIPlugin.getDefault().getBundle());
    }
    return rootElement;
  }
  
  /**
   * Increments the counter for each unit's qualified tag name, creating it on first sight; a null
   * or empty list leaves the cache unchanged. Example: two elements tagged A and one tagged B give
   * A=2 and B=1.
   */
  private static void countUnitTypes(LoadingCache<String, MutableInt> unitTypesCache, List<?> units)
  {
    if ((units == null) || (units.isEmpty())) {
      return;
    }
    for (Object obj : units)
    {
      Element unit = (Element)obj;
      String tag = unit.getQualifiedName();
      unitTypesCache.getUnchecked(tag).increment();
    }
  }
}
