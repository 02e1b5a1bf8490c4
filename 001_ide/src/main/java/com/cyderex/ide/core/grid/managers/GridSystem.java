/*
 * Implements the "grid" layout system: it reads a grid's column count from the layout model
 * explorer, checks whether a page's grids, rows, cells and custom locations fit the grid rules,
 * and records where a copied element sat inside its parent cell. Column counts come from the
 * "column-count" layout parameter, which is registered once in the static block and resolved
 * through the ColumnCount constants. Page validation walks each custom location, then each grid,
 * its rows and their cells, then the page's main grid, and returns the first problem it finds.
 * Copy support builds a ParentCellBounds for each copied element and hands it to the clipboard
 * contributor.
 */
package com.cyderex.ide.core.grid.managers;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.ide.core.WRContext;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridSystemFixerHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.operations.AbstractGenericPagePostUpdateStrategy;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.ICustomLocationContainer;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.ILayoutItem;
import com.cyderex.ide.model.ILayoutLocation;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.ILayoutParameterDeclaration;
import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.styles.core.IStyleModelElement;
import com.cyderex.model.query.AbstractLayoutModelExplorer;
import com.cyderex.model.query.StylingProfile;
import com.cyderex.model.query.layout.LayoutManagerInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

final public class GridSystem extends AbstractLayoutSystem {

   
   
   
   /**
    * Set the first time a page of a mobile-nature project is validated with warnings enabled, so
    * that the missing-explorer warning is logged only once for the life of the class.
    */
   private static boolean TEMP = false;
   
   
   /**
    * Keys into the ParentCellBounds data map built while copying a nested grid: the first maps to
    * the parent cell's attributes by qualified name, the second to a list of copied DOM children
    * of that cell.
    */
   public static final String ATTRIBUTES_TO_CLONE_FROM_PARENT_CELL = "ATTRIBUTES_TO_CLONE_FROM_PARENT_CELL";
   public static final String CHILDREN_TO_CLONE_FROM_PARENT_CELL = "CHILDREN_TO_CLONE_FROM_PARENT_CELL";
   
   /**
    * The two custom-template results are CONVERTABLE_MANUALLY and are returned only when warnings
    * are not ignored; the three structural results below are CONVERTABLE_AUTOMATICALLY and are
    * checked on every validation.
    */
   private static final PageValidation USED_CUSTOM_TEMPLATES_FOR_CUSTOM_LOCATION = new PageValidation(PageValidation.PageValidationType.CONVERTABLE_MANUALLY, "Location with custom template may alter final page rendering", 2); 
   private static final PageValidation USED_CUSTOM_TEMPLATES_FOR_GRID = new PageValidation(PageValidation.PageValidationType.CONVERTABLE_MANUALLY, "Grid with custom template may cause generation errors", 4); 
   private static final PageValidation INVALID_MAIN_GRID = new PageValidation(PageValidation.PageValidationType.CONVERTABLE_AUTOMATICALLY, "Invalid main grid", 0); 
   private static final PageValidation INVALID_CUSTOM_LOCATION_GRID = new PageValidation(PageValidation.PageValidationType.CONVERTABLE_AUTOMATICALLY, "Invalid Custom Location Grid", 0);
   private static final PageValidation INVALID_COLUMN_COUNT = new PageValidation(PageValidation.PageValidationType.CONVERTABLE_AUTOMATICALLY, "Invalid column count", 0);
   
   /**
    * Grid system name
    */
   public static final String NAME = "grid";
   
   public GridSystem() {
      super(NAME, "Grid System", null);
   }

   /**
    * Returns only the numeric count, so a missing, empty or unknown parameter value gives 12
    * through the default in readGridColumnCount.
    */
   @Override
   public final int getGridColumnCount(IMFElement columnCountOwner) {
      final ColumnCount columnCount = readGridColumnCount(columnCountOwner);
      return columnCount.count;
   }
   
   /**
    * Never fails: an empty or absent value returns DEFAULT, and an unknown value (for example
    * "13", where getByValue yields null) throws inside the try, is logged and also gives DEFAULT.
    * A value of "16" gives C_16.
    */
   public final ColumnCount readGridColumnCount(IMFElement columnCountOwner) {
      // The catch takes Throwable, so a failure inside the layout explorer also falls back to the
      // default instead of reaching the caller.
      try {
         final Map<String , String> params = getCurrentParameters(columnCountOwner);
         final String value = params.get(COLUMN_COUNT_LAYOUT_PARAMETER_DECLARATION.name);
         if (!Strings.isNullOrEmpty(value)){
            final ColumnCount cc = ColumnCount.getByValue(value);
            if (cc==null){
               throw new RuntimeException("Column count not found for " + columnCountOwner);
            }
            return cc;
         }
         
      } catch (Throwable  e) {
         Logs.logError(e, e.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
      }
      

      return ColumnCount.DEFAULT;
   }
   
   
   /**
    * A CELL-type grid is always treated as a single column and never reads the parameter; any grid
    * type other than CELL or GRID is rejected with an exception.
    */
   public final ColumnCount readCurrentColumnCount(IGrid grid){
      final GridType gridType  = GridType.getType(grid);
      
      if (GridType.CELL==gridType){
         return ColumnCount.C_01;
      }
      
      if (GridType.GRID==gridType){
         return readGridColumnCount(grid);
      }
      
      
      throw new RuntimeException("Invalid grid:\n" + grid);
   }

   
   @Override
   public boolean supportUserTemplate(IElementLayout.Type type, IMFElement model) {
      // Only the GRID layout type is restricted; every other layout type accepts a user template
      // for any model element.
      if (IElementLayout.Type.GRID!=type) return true;

      // For GRID layouts a user template is allowed only on these six container element types; any
      // other element, including a null model, gets false.
      if (model instanceof IArea){
         return true;
      }

      if (model instanceof IWebProject){
         return true;
      }

      if (model instanceof IWebModel){
         return true;
      }
      
      if (model instanceof ISiteView){
         return true;
      }
      
      if (model instanceof IAppView){
         return true;
      }
      if (model instanceof IHybridModuleDefinition){
         return true;
      }
      
      return false;
   }

   @Override
   public Map<String, String> getCurrentParameters(IMFElement model) {
      // An element that is not yet attached to a root element has no layout context, so it gets an
      // empty mutable map rather than an error.
      Preconditions.checkNotNull(model);
      if (model.getRootElement()==null){
         return  Maps.newHashMap();
      }
      WRContext context = new WRContext(model.getRootElement());
      AbstractLayoutModelExplorer<?> layoutModelXP = context.getExplorer().layoutModel();
      
      // The cast assumes every model element passed here is backed by an MFElement, since the
      // explorer works on the underlying DOM element.
      final LayoutManagerInfo layoutManager = layoutModelXP.getLayoutManager(((MFElement)model).getDOMElement());
      return layoutManager.getParameters();
   }
   
   /**
    * Assigned once in the static block below; getGridColumnCount and readGridColumnCount use its
    * name as the parameter key.
    */
   private static final _LayoutParameterDeclaration COLUMN_COUNT_LAYOUT_PARAMETER_DECLARATION;
   
   static {
      
      // Collects each declaration that register creates, so it can later be wrapped as the
      // read-only lookup table.
      final Map<String, ILayoutParameterDeclaration> map = Maps.newHashMap(); 
      
      final List<String> ccValues = Lists.newArrayList();
      
      // Only 12, 16 and 24 are offered as choices; C_01 is left out. The default "12" has to be
      // among them or the declaration constructor rejects it.
      for (ColumnCount cc : new ColumnCount[]{
            ColumnCount.C_12, 
            ColumnCount.C_16,
            ColumnCount.C_24
      }){
         ccValues.add(cc.layoutParameterValue);
      }
      final String values[]=ccValues.toArray(new String[0]);
      COLUMN_COUNT_LAYOUT_PARAMETER_DECLARATION = _LayoutParameterDeclaration.register("column-count", "Column Count", values , ColumnCount.DEFAULT.layoutParameterValue, "Column Count", ILayoutParameterDeclaration.Type.ENUM, map);
      
      // A static initializer may assign this field before its textual declaration, because it only
      // writes to it. The map is wrapped unmodifiable, so no declaration can be added after class
      // initialization.
      LAYOUT_PARAMETER_DECLARATIONS=Collections.unmodifiableMap(map);
   }
   
   /**
    * Lookup table from parameter name to declaration; with the current static block it holds the
    * single "column-count" entry.
    */
   private static final Map<String,ILayoutParameterDeclaration> LAYOUT_PARAMETER_DECLARATIONS;
   
   /**
    * Standalone parameter declaration that belongs to no style model and has no parent element;
    * both getters return null.
    */
   private static final class _LayoutParameterDeclaration implements  ILayoutParameterDeclaration{

      /**
       * Creates the declaration and adds it to the given map under its name. A name already
       * present fails with IllegalStateException, so each parameter can be registered only once
       * per map.
       */
      static final _LayoutParameterDeclaration register(
            String name, 
            String label, 
            String[] valuesArray, 
            String defaultValue, 
            String description, 
            Type type, 
            Map<String, ILayoutParameterDeclaration> map
      ){
            final _LayoutParameterDeclaration serviceArrayParameter = new _LayoutParameterDeclaration(
            name, 
            label, 
            valuesArray, 
            defaultValue, 
            description, 
            type
         );
         Preconditions.checkState(!map.containsKey(serviceArrayParameter.getName()));
         map.put(serviceArrayParameter.getName(), serviceArrayParameter);
         return serviceArrayParameter;
      }
      
      
      private final String name, label, values, defaultValue, description;
      private final Type type;
      private final String[] valuesArray;
      
      private _LayoutParameterDeclaration(
         String name, 
         String label, 
         String[] valuesArray, 
         String defaultValue, 
         String description, 
         Type type
         )
      {
         this.name = name;
         this.label = label;
         this.valuesArray = valuesArray;
         this.defaultValue = defaultValue;
         this.description = description;
         this.type = type;
         // Validation runs after the fields are set, so a bad argument throws
         // IllegalArgumentException or NullPointerException from the constructor and no instance
         // escapes. The default must be one of the allowed values.
         Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
         Preconditions.checkArgument(!Strings.isNullOrEmpty(label));
         Preconditions.checkArgument(!Strings.isNullOrEmpty(defaultValue));
         Preconditions.checkNotNull(valuesArray);
         Preconditions.checkArgument( ArrayUtils.contains(valuesArray, defaultValue));
         Preconditions.checkArgument(!Strings.isNullOrEmpty(description));
         Preconditions.checkNotNull(type);
         // Pipe-joined form of the allowed values; for column count this gives "12|16|24".
         values = Joiner.on("|").join(valuesArray);
      }

      @Override
      public IStyleModel getStyleModel() {
         return null;
      }

      @Override
      public IStyleModelElement getParent() { return null;}

      @Override
      public String getLabel() { return label;}

      @Override
      public String getName() { return name; }

      @Override
      public String getDescription() { return description;}

      @Override
      public Type getType() { return type;}

      @Override
      public String getValues() { return values;}

      @Override
      public String[] getValuesArray() { return valuesArray;}

      @Override
      public String getDefault() { return defaultValue;}

   }

   @Override
   public ILayoutParameterDeclaration getLayoutParameterDeclaration(String layoutParameterName) {
      return LAYOUT_PARAMETER_DECLARATIONS.get(layoutParameterName);
   }

   @Override
   public boolean supportLayoutParameterName(String name) {
      // True only for names registered in the static block, which is "column-count" alone at
      // present.
      return LAYOUT_PARAMETER_DECLARATIONS.containsKey(name);
   }

   @Override
   public boolean supportGridAttribute(String name) {
      // Every grid attribute name is accepted, in contrast to the single supported layout
      // parameter.
      return true;
   }
   
   
   private void debugGetPageValidation(boolean x){
      
   }

   @Override
   public final PageValidation getPageValidation(GridHelper gridHelper, final boolean ignoreWarnings) {


      // The page is taken from the helper's field, so the null check guards a helper built without
      // a page.
      final IGenericPanelLike page =gridHelper.genericPageLike;
     
      Preconditions.checkNotNull(page);

      // A page that has no root element has nothing to inspect and is reported as ready.
      if (page.getRootElement()==null){ return PageValidation.READY;}

      
      // Lazy per-call caches, so the custom location list and the ".//layout:Grid" selection are
      // computed once and then reused by both the template pass and the structural pass below.
      final LoadingCache<IGenericPanelLike, Collection<ICustomLocation>> customLocations = CacheBuilder.newBuilder().build(new CacheLoader<IGenericPanelLike, Collection<ICustomLocation>>() {
         
         @Override
         public Collection<ICustomLocation> load(IGenericPanelLike input) throws Exception {
            
            // Only pages that hold custom locations have any; every other page gets an empty set,
            // which skips both custom location loops.
            if (input instanceof ICustomLocationContainer){
               return ((ICustomLocationContainer)input).getCustomLocationList();
            }
            return Collections.emptySet();
         }
      });
      
      final LoadingCache<IGenericPanelLike, Collection<IMFElement>> allGrids =CacheBuilder.newBuilder().build(new CacheLoader<IGenericPanelLike, Collection<IMFElement>>() {
         @Override
         public Collection<IMFElement> load(IGenericPanelLike input) throws Exception {
            return input.selectElements(".//layout:Grid");
         }
      });
  
      
      // The template checks are the only warnings, and they run before the structural checks. A
      // page that uses a custom template on a non-mobile project is reported as such even if its
      // grids are also malformed.
      if (!ignoreWarnings) {
         
         final IMFRootElement rootElement = page.getRootElement();
         final IFile modelFile = MFPlugin.getDefault().getFile(rootElement);
         final IProject prj = modelFile.getProject();
         
         
         // Mobile-nature projects skip the template checks entirely; only the one-time warning is
         // logged for them.
         if (!ProjectNatures.hasNature(prj, "com.cyderex.ide.MobileNature")) {

            final AbstractLayoutModelExplorer<?> layoutHelper = new WRContext(rootElement).getExplorer().layoutModel();

            // Custom locations are checked before grids, so a page with both kinds of custom
            // template reports the custom location result.
            for (ICustomLocation customLocation  : customLocations.getUnchecked(page)) {
               if (hasUserTemplate(customLocation, layoutHelper, prj)) {
                  debugGetPageValidation(false);
                  return USED_CUSTOM_TEMPLATES_FOR_CUSTOM_LOCATION;
               }
            }
            
            for (IMFElement grid : allGrids.getUnchecked(page)){
               if (hasUserTemplate(grid, layoutHelper, prj)) {
                  debugGetPageValidation(false);
                  return USED_CUSTOM_TEMPLATES_FOR_GRID;
               }
            }
            
         }else{
            
            if (!TEMP){
               Logs.logWarning("Missing LayoutModelExplorer for Mobile projects", WRCorePlugin.getDefault().getBundle());
               TEMP=true;
            }
         }
      }
      
      
      // Each custom location has to own exactly one resolvable grid; a missing grid is reported
      // before that location is checked against the GRID rules.
      for (ICustomLocation customLocation  : customLocations.getUnchecked(page)) {
         final IGrid grid=GridHelper.getSingleGrid(customLocation, false);
         if (grid==null){
            debugGetPageValidation(true);
            return INVALID_CUSTOM_LOCATION_GRID;
         }
         PageValidation pgv=GridType.GRID.evaluate(customLocation);
         if (pgv!=null){
            debugGetPageValidation(false);
            return pgv;
         }
         
      }
      
      // Each grid selected from the page is cast to IGrid; the type check requires GridType to
      // recognize it, and the type's own rules run first.
      for (IMFElement gridElement : allGrids.getUnchecked(page)) {
         final IGrid grid = (IGrid) gridElement;
         
         final GridType gridType=GridType.getType(grid);
         Preconditions.checkNotNull(gridType);
         
         final PageValidation gridValidation = gridType.evaluate(grid);
         if (gridValidation!=null){
            debugGetPageValidation(true);
            return gridValidation;
         }
         
         
         // Only GRID-type grids have a required column count; for CELL-type grids it stays null,
         // so their rows may hold any number of cells.
         final Integer requiredColumnCount;
         if (GridType.GRID==gridType){
            requiredColumnCount = getGridColumnCount(grid);
         }else{
            requiredColumnCount = null;
         }
         
         
         for (final IRow row:grid.getRowList()){
            
            final List<ICell> cells = row.getCellList();
            
            // The check counts cells, not spans: with a 12-column grid, a row of 11 cells fails
            // even if one of them spans two columns.
            if (requiredColumnCount!=null && cells.size()!=requiredColumnCount){
               debugGetPageValidation(true);
               return INVALID_COLUMN_COUNT;
            }
            
            // Cells are checked against the rules of their grid's type, and the first failing cell
            // ends the validation.
            for (ICell cell : cells){
               PageValidation cellValidation=gridType.evaluate(cell);
               if (cellValidation!=null){
                  debugGetPageValidation(true);
                  return cellValidation;
               } 
            }

         }

      }

      if (page instanceof IGridContainer){
         final boolean isRequired=AbstractGenericPagePostUpdateStrategy.isMainGridMandatory((IGridContainer)page);
            
         // Parsed as (grid is null) == isRequired, so the result is invalid both when a required
         // main grid is missing and when a main grid exists although none is required.
         if (
            GridHelper.getSingleGrid((IGridContainer)page, false)==null == isRequired
         ){
            debugGetPageValidation(true);
            return INVALID_MAIN_GRID; 
         }

      }
      
      return PageValidation.READY;
      
        

   }

   @Override
   public final IGrid createGrid(IMFElement gridOwner, int preferredRowCount, int requestedNumberOfColumns) {
      // The owner and preferred row count are not used; the new grid always has one row layout
      // decided by the helper, with the requested number of columns and GRID type.
      return GridSystemFixerHelper.createDefaultGrid(requestedNumberOfColumns, true, GridType.GRID);
   }

   @Override
   public final  ILayoutLocation getOrCreateFirstFreeLocation(IMFElement newSibling, IMFElement fellow, IMFElement gridOwner, List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, IMFRootElement grsysModel) {
      // Delegates unchanged; any model changes made to find or create the location are recorded in
      // the given undo and redo lists.
      return GridSystemFixerHelper.getOrCreateFirstFreeLocation(
         newSibling, 
         fellow, 
         gridOwner, 
         undoOperations, 
         redoOperations, 
         grsysModel
      );
   }

   /**
    * Reports whether an element uses a layout the user chose, rather than one of the styling
    * profile's built-in layouts. For a custom location the simple and framed stack cell layouts
    * count as built-in. For a grid an empty path or the tabular grid layout does. Any other
    * element type gives false.
    */
   private static boolean hasUserTemplate(IMFElement element, AbstractLayoutModelExplorer<?> layoutHelper, IProject project) {
      if (element == null) return false;


      if( element instanceof ICustomLocation){

         StylingProfile stylingProfile = StylesPlugin.getStylingProfile(CydeRexNatures.getSupportedStyleProjectNature(project));

         String path = layoutHelper.getLayout(((MFElement)element).getDOMElement(), IElementLayout.Type.CELL.type).getPath();
         if (stylingProfile.isSimpleStackCellLayout(path)){
            return false;
         }
         if (stylingProfile.isFramedStackCellLayout(path)){
            return false;
         }
         // The path alone does not show where the layout came from, so the element and its
         // ancestors are searched for an explicit layout attribute with that path.
         return testMadeByTheUser( path, IElementLayout.Type.CELL, element);

      }else if( element instanceof IGrid){

         StylingProfile stylingProfile = StylesPlugin.getStylingProfile(CydeRexNatures.getSupportedStyleProjectNature(project));

         String path = layoutHelper.getLayout(((MFElement)element).getDOMElement(), IElementLayout.Type.GRID.type).getPath();
         if (Strings.isNullOrEmpty(path)) return false;
         if (stylingProfile.isTabularGridLayout(path)){
            return false;
         }
         return testMadeByTheUser( path, IElementLayout.Type.GRID, element);

      }

      return false;
   }

   /**
    * Walks upward from the element through its parents and returns true as soon as one sets the
    * layout attribute for the given type to exactly this path. The walk ends at the first element
    * that has a ViewComponents child; that element itself is not checked. It also ends after the
    * root, when the parent is null.
    */
   private static final boolean testMadeByTheUser(String v, IElementLayout.Type type, IMFElement e){
      while(e!=null && e.selectSingleElement("ViewComponents")==null){
         if (v.equals(e.valueOf("@layout:"+type.attributeName))){ 
            return true;
         }
         e=e.getParentElement();
      }
      return false;
   }
   
   
   @Override
   public final boolean canCutCell(ICell cell) {
      // Only cells of a CELL-type grid can be cut; cells of a GRID-type grid hold fixed positions
      // in a row and give false.
      if (GridType.CELL==GridType.getParentGridType(cell)){
         return true;
      }
      return false;
   }

   
   /**
    * Position and span of the cell that held a copied element, with the type of that cell's grid,
    * plus a free-form data map for extra copy details. Indices must be zero or more and spans one
    * or more, so a -1 returned by a failed indexOf is rejected in the constructor.
    */
   public static final class ParentCellBounds{
      
      public final GridType gridType;
      public final int rowIndex;
      public final int columnIndex;
      public final int rowSpan;
      public final int columnSpan;
      
      /**
       * Built lazily in toString and kept, which works because every field it uses is final.
       */
      private String asString;
      
      private final Map<String, Object> data = Maps.newHashMap();

      
      private ParentCellBounds(int rowIndex, int columnIndex,  int rowSpan, int columnSpan, GridType gridType){
         this.gridType=gridType;
         this.rowIndex=rowIndex;
         this.columnIndex=columnIndex;
         this.rowSpan=rowSpan;
         this.columnSpan=columnSpan;
         Preconditions.checkNotNull(gridType);
         Preconditions.checkArgument(
            rowIndex>=0, "Invalid row index %s", rowIndex);
         Preconditions.checkArgument(
            columnIndex>=0, "Invalid column index %s", columnIndex);
         Preconditions.checkArgument(
            rowSpan>0, "Invalid row span %s", rowSpan);
         Preconditions.checkArgument(
            columnSpan>0, "Invalid column span %s", columnSpan);
      }
      
      public void setData(String key, Object object){
         data.put(key, object);
      }
      
      public Object getData(String key){
         return data.get(key);
      }
      
      /**
       * A null map is ignored; entries with keys that already exist are overwritten.
       */
      public void addDataMap(Map<String, Object> map){
         if (map==null) return;
         data.putAll(map);
      }
      
      
      @Override
      public String toString() {
         if (asString==null){
            // For row 2, column 1, span 1 by 3 in a GRID grid this gives "ParentCellBounds ( r=2 ,
            // c=1 ) = [ h=1  x  w=3] Type=GRID".
            asString=ParentCellBounds.class.getSimpleName() + " ( " + "r=" +rowIndex +" , c=" + columnIndex+" ) = " + "[ " +
                  "h="+ rowSpan+"  x  "+
                  "w="+ columnSpan+
               "] Type=" +gridType;
         }
         return asString;
      }
   }




   @SuppressWarnings("unchecked")
   public final void contributeToCopyInfoContributor(ClipboardElementSet.CopyInfoContributor copyInfoContributor, IMFElement elem, ClipboardElement clipboardElement) {
      Preconditions.checkNotNull(elem);
      Preconditions.checkNotNull(copyInfoContributor);
      Preconditions.checkNotNull(clipboardElement);
      
      final Map<String, Object> data=Maps.newHashMap(); 

      final IMFElement placedElement;

      // Copying a single cell is supported only inside a CELL-type grid; the whole grid is then
      // what gets placed.
      if (elem instanceof ICell){
         final IGrid fooGrid = GridHelper.getParentGrid(elem);
         
         if (GridType.CELL!=GridType.getType(fooGrid)){
            Logs.logError("Unsupported state coping " + elem, WRCorePlugin.getDefault().getBundle());
            return;
         }
         placedElement = fooGrid;
         
      }else if (elem instanceof IGrid) {
         IGrid grid = 
            (IGrid) elem;
         if (GridType.GRID!=GridType.getType(grid)){
            Logs.logError("Unsupported state coping " + elem, WRCorePlugin.getDefault().getBundle());
            return;
         }
         
         final IMFElement parent  = elem.getParentElement();
         final IGrid parentGrid = GridHelper.getParentGrid(elem);
         
         
         // Captures the parent cell's content so it can be recreated around the pasted grid. Empty
         // values and the rowspan, colspan and containerType attributes are left out, and children
         // that are layout items (the copied grid among them) are skipped, the rest being
         // deep-copied as DOM elements.
         if (parent instanceof ICell && GridType.GRID==GridType.getType(parentGrid)){
            final Map<String, String> attributes = Maps.newHashMap();
            final MFElement parentCell = (MFElement) parent;
            for (Object obj : parentCell.getDOMElement().attributes()) {
               final Attribute attr = (Attribute)obj; 
               final String value =attr.getValue();
               if (Strings.isNullOrEmpty(value)){
                  continue;
               }
               final String attrName = attr.getQualifiedName();
               if ("rowspan".equals(attrName) || "colspan".equals(attrName) || "containerType".equals(attrName)) {
                  continue;
               }
               attributes.put(attrName, value);
            }
            final List<Element> children = Lists.newArrayList();
            for (IMFElement child :(Iterable<IMFElement>)(parentCell.selectElements("*"))){
               if (child instanceof ILayoutItem){
                  continue;
               }
               final org.dom4j.Element srcChild = ((MFElement)child).getDOMElement();
               final org.dom4j.Element newChild =MFElementHelper.createCopy(srcChild,"webml");
               children.add(newChild);
            }
            data.put(ATTRIBUTES_TO_CLONE_FROM_PARENT_CELL, attributes);
            data.put(CHILDREN_TO_CLONE_FROM_PARENT_CELL, children);
         }
         placedElement = elem;
      }else{
         placedElement=elem;
      }
      
      // After the branches above a cell has always been replaced by its grid, so the placed
      // element is never a cell.
      Preconditions.checkState(!(placedElement instanceof ICell));
      
      
      final GridType ptp;
      final ICell parentCell ;
      
      // An element outside any cell is treated as sitting at the top left of a GRID-type grid.
      if (placedElement.getParentElement() instanceof ICell){
         parentCell = (ICell) placedElement.getParentElement();
         ptp = GridType.getParentGridType(parentCell);
      }else{
         parentCell = null;
         ptp=GridType.GRID;
      }
      
      
      final int rowSpan;
      final int columnSpan;
      final int columnIndex;
      final int rowIndex;
      
      if (parentCell==null){
         rowSpan=1;
         columnSpan=1;
         columnIndex=0;
         rowIndex=0;
      }else if (GridType.CELL==ptp){
         rowSpan=1;
         columnSpan=1;
         columnIndex=0;
         rowIndex=parentCell.getLayoutItemList().indexOf(placedElement);
      }else{
         
         // In a GRID-type grid the spans come from the cell itself, the column index from the
         // cell's position in its row, and the row index from the row's position in the grid.
         rowSpan= GridCell.getSpan(parentCell, true);
         columnSpan= GridCell.getSpan(parentCell, false);
         IRow row =
            (IRow) parentCell.getParentElement();
         Preconditions.checkNotNull(row);
         
         columnIndex=row.getCellList().indexOf(parentCell);
         
         IGrid grid = (IGrid) row.getParentElement();
         Preconditions.checkNotNull(grid);
         rowIndex=grid.getRowList().indexOf(row);
      }
      
      final ParentCellBounds parentCellBounds;
      // If the element or cell is not found in its list, indexOf gives -1 and the constructor
      // throws. The error is caught and logged, and the contributor receives nothing.
      try {
         
         parentCellBounds = new ParentCellBounds(rowIndex, columnIndex, rowSpan, columnSpan, ptp);

         parentCellBounds.addDataMap(data);

         
      } catch (Throwable e) {
         Logs.logError(e, "element not found: "+ elem, WRCorePlugin.getDefault().getBundle());
         return;
      }

      copyInfoContributor.add(clipboardElement, parentCellBounds);

   }
   
   /**
    * Fixed set of column counts. Each constant registers itself by its decimal string in the
    * lookup map as it is constructed. C_01 is marked reserved and is the count used for CELL-type
    * grids; the others are the values offered by the layout parameter.
    */
   public static final class ColumnCount{
      
      /**
       * Has to stay declared before the constants, because their constructors put into this map
       * during class initialization; if it came after them it would still be null and the first
       * constant would throw.
       */
      private static final Map<String, ColumnCount> COLUMN_COUNT_BY_VALUE = Maps.newHashMap();
      
      public static final ColumnCount C_01 = new ColumnCount(1, true); 
      public static final ColumnCount C_12 = new ColumnCount(12, false); 
      public static final ColumnCount C_16 = new ColumnCount(16, false); 
      public static final ColumnCount C_24 = new ColumnCount(24, false); 
      
      public static final ColumnCount DEFAULT = C_12;
      
      public final int count;
      public final boolean isReserved;
   
      private final String layoutParameterValue;
      
      private final String asString;
      
      private ColumnCount(int count, boolean isReserved) {
         this.isReserved = isReserved;
         this.count = count;
         // The parameter value is just the decimal count, so "1", "12", "16" and "24" are the only
         // keys getByValue recognizes.
         this.layoutParameterValue=Integer.toString(count);
         COLUMN_COUNT_BY_VALUE.put(layoutParameterValue, this);
         this.asString= ColumnCount.class.getSimpleName() + "." + count;
      }
      
      
      @Override
      public String toString() {
         return asString;
      }
      
      /**
       * Returns null for any string that is not one of the registered counts, including padded
       * forms such as " 12".
       */
      public static ColumnCount getByValue(final String value){
         return COLUMN_COUNT_BY_VALUE.get(value);
      }
      
      /**
       * The view is read-only and covers all four constants, reserved C_01 included, in no defined
       * order.
       */
      public static final Collection<ColumnCount> getAllColumnCountSet(){
         return Collections.unmodifiableCollection(COLUMN_COUNT_BY_VALUE.values());
      }
   }
}
