package com.cyderex.ide.ui.viewers;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnitSubElement;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;

import java.io.InputStream;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.osgi.framework.Bundle;

/**
 * Provides the team labels of the model elements of a project.
 */
public interface ITeamLabelManager
{
   /**
    * Loads the team labels of the given project.
    * @param project The WebProject to be used
    */
   void opening(IProject project);

   /**
    * Called before the project is saved.
    * @param project The WebProject to be used
    */
   void aboutToSave(IProject project);
   
   /**
    * Called after the project has been saved.
    * @param modelFiles A set of model files that have been saved
    * @param project The WebProject to be used
    */
   void saved(Set<IFile> modelFiles, IProject project);

   /**
    * Gets the team label associated to a given model element file.
    * @param elementFile The model element file to be used
    * @return The {@link TeamLabel} object associated to the model element file
    */
   TeamLabel getTeamLabel(IFile elementFile);

   /**
    * Gets the team label associated to a given model element id.
    * @param elementId The model element id to be used
    * @param project The WebProject associated with the model element, to be used
    * @return The {@link TeamLabel} object associated to the model element
    */
   TeamLabel getTeamLabel(String elementId, IProject project);

   /**
    * Reads model element files into dom4j trees.
    */
   public final class Helper {
      static final Supplier<SAXReader> SAX_READER_SUPPLIER = Documents.newSaxReaderSupplier();

      /**
       * Returns the root element of the parsed file. Returns null when parsing fails outside the
       * project root or any other error occurs; those failures are logged.
       */
      static final Element readElementFile (IFile elementFile) {
         Element dom4jRootElement = null;
         InputStream inStream = null;
         try {
            SAXReader xmlReader = SAX_READER_SUPPLIER.get();
            // The file is refreshed first, so contents changed on disk outside the workspace are
            // read rather than rejected as out of sync.
            elementFile.refreshLocal(IResource.DEPTH_ZERO,null);
            inStream = elementFile.getContents();
            Document doc  = xmlReader.read(inStream);
            dom4jRootElement = doc.getRootElement();
         } catch (DocumentException de) {
            if(!(elementFile.getParent() instanceof IProject)){
               Logs.logError(de, "Error parsing file "+elementFile,WRUIPlugin.getDefault().getBundle());
            }else{
               // A file directly under the project that cannot be parsed yields a new empty
               // WebProject root instead of null, and is not logged.
               return DocumentHelper.createDocument().addElement("WebProject");
            }
         } catch (Throwable e) {
            Logs.logError(e, "Error parsing file "+elementFile,WRUIPlugin.getDefault().getBundle());
         } finally {
            // The stream is closed on every path, including when it was never opened.
            IOUtils.closeQuietly(inStream);
         }
         return dom4jRootElement;
     }      
   }

   /**
    * Team Label data object information
    */
   public final class TeamLabel {
     /**
      * The null arguments turn into empty id and label. The type cannot be loaded, so publicType
      * stays null.
      */
     public static final TeamLabel EMPTY = new TeamLabel(null, null, null);

     final String id;
     public final String label;
     private ImageDescriptor imageDescriptor;
     private Class<? extends IWebMLElement> publicType;

     TeamLabel(String id, String label, String publicTypeString) {
       this.id = Strings.nullToEmpty(id);
       this.label = Strings.nullToEmpty(label);
       // The type is loaded from the core bundle by name. Any failure is ignored and leaves
       // publicType null.
       try{
          Bundle bundle = Platform.getBundle("com.cyderex.ide.core");
          publicType = (Class<? extends IWebMLElement>) bundle.loadClass(publicTypeString);
       }catch(Throwable e){}
     }

     /**
      * The descriptor is created on first use. A null result is recomputed on every call.
      */
     public ImageDescriptor getImageDescriptor() {
        if(imageDescriptor==null){
           imageDescriptor = createImageDescriptor(publicType);
        }
        return imageDescriptor;
     }

     private static ImageDescriptor createImageDescriptor(Class<? extends IWebMLElement> publicType) {
        return WebMLElementLabelProvider.INSTANCE.getImageDescriptorByPublicType(publicType);
     }

   }

   /**
    * Team Label Manager helper class for model element information
    */
   public final class TeamLabelInfo {
      final String id;
      public final Class<? extends IMFElement> publicType;
      public final Element modelRootElement;
      public final Element modelElement;
      public final IProject project;

      /**
       * Captures an element, its document root, its public type and its project. Root and project
       * must not be null.
       */
      TeamLabelInfo(Element modelElement, IProject project) throws Throwable {
         this.id = Strings.nullToEmpty(computeModelElementId(modelElement));

         this.modelElement = modelElement;
         Preconditions.checkNotNull(modelElement,"Element cannot be null");

         this.modelRootElement = modelElement.getDocument().getRootElement();
         Preconditions.checkNotNull(this.modelRootElement,"Root element cannot be null");

         this.publicType =  computePublicType(modelElement);

         this.project = project;
         Preconditions.checkNotNull(project,"Project cannot be null");
      }

      /**
       * Computes the model element Id from a given model element
       * @param modelElement
       * @return
       */
      private static final String computeModelElementId(Element modelElement) {
         // The three top-level tags use their own tag name as id. Every other element uses its id
         // attribute, which becomes the empty string when absent.
         String tag = modelElement.getQualifiedName();
         return (
               "WebProject".equals(tag) || "DomainModel".equals(tag) || "WebModel".equals(tag)
         ) ? tag : modelElement.attributeValue("id");
      }

      /**
       * Computes the public type of a given model element
       * @param modelElement
       * @return
       */
      private static final Class<? extends IMFElement> computePublicType(Element modelElement) {
         // Resolves the registered webml type for the tag. Unregistered elements fall back by
         // parent: ViewComponents gives IViewComponent, Operations gives IOperation, an element
         // with an id gives ISubUnit, and anything else gives IUnitSubElement.
         String tag = modelElement.getQualifiedName();
         Element parentModelElement = modelElement.getParent();

         MFFactory modelFactory = MFRegistry.getModelFactory("webml");
         Class<? extends IMFElement> publicType = modelFactory.getPublicTypeByQualifiedName(tag);

         if(publicType==null && parentModelElement!=null){
            //No registered type for the tag, so fall back to a default one
            String parentTag = parentModelElement.getQualifiedName();
            if("ViewComponents".equals(parentTag)){
               return IViewComponent.class;
            }else if("Operations".equals(parentTag)){
               return IOperation.class;
            }else if(!Strings.isNullOrEmpty(modelElement.attributeValue("id"))){
               return ISubUnit.class;
            }else{
               return IUnitSubElement.class;
            }
         }
         // Reached for an unregistered element without a parent, such as a document root.
         if(publicType==null){
            publicType = IWebMLElement.class;
         }
         return publicType;
      }
   }
}
