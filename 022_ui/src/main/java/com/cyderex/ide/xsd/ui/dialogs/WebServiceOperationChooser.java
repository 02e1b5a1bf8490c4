/*
 * Builds a tree dialog that lists the web services of a provider's description and their
 * operations, for choosing exactly one operation. createDialog resolves a resource locator from
 * the workspace file of the provider's root element and loads the description. It wraps the
 * description in a TreeContentProvider and preselects the operation with the given id. Failures
 * are reported to the user and give a null dialog instead of an exception.
 */
package com.cyderex.ide.xsd.ui.dialogs;

import com.google.common.base.Joiner;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.xsd.ui.UnavailableResourcesException;
import com.cyderex.ide.xsd.ui.WebServiceProviderHelper;
import com.cyderex.ide.xsd.ui.WorkspaceCachedResourceLocator;
import com.cyderex.ide.xsd.ui.wiewers.XsdLabelProvider;
import com.cyderex.ws.WebService;
import com.cyderex.ws.WebServiceOperation;
import com.cyderex.ws.WebServicesDescription;
import com.cyderex.xsd.resources.IResourceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.PlatformUI;

public class WebServiceOperationChooser {

  public static NavigateTreeSelectionDialog createDialog(final IWebServiceProvider wsProvider, String operationId) {
    try {
      IResourceLocator resourceLocator = getResourceLocator(wsProvider.getRootElement());
      WebServicesDescription wsDescr = WebServiceProviderHelper.getDescription(wsProvider, resourceLocator);
      TreeContentProvider contentProvider = new TreeContentProvider(wsDescr, resourceLocator);
      // buildDialog preselects something only when this lookup gives a non-null operation.
      WebServiceOperation wsOperation = wsDescr.getOperationById(operationId);
      return buildDialog(contentProvider, wsDescr, wsOperation);
    } catch (final UnavailableResourcesException e) {
      // The message lists each unavailable resource on its own line. It is shown through
      // asyncExec, so the error dialog opens later on the UI thread rather than inside this call.
      StringBuilder sb = new StringBuilder();
      sb.append("Unable to read the web-services description:\n\n");
      sb.append(Joiner.on("\n").join(e.getResources()));
      sb.append("\n\nSee the Error Log view for more details about invalid resources.");
      PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
        @Override
        public void run() {
          MessageDialog.openError(Workbenches.getActiveShell(), "Web Services Description Problem", sb.toString());
        }
      });
    } catch (Throwable e) {
      ExceptionDialog.openException(Workbenches.getActiveShell(), "Web Services Description Problem",
          "Unable to read the web-services defintion", e);
    }
    // Reached only after a failure, so callers must handle a null dialog.
    return null;
  }

  private static NavigateTreeSelectionDialog buildDialog(TreeContentProvider contentProvider,
      WebServicesDescription description, WebServiceOperation currentOp) {
    // The operation's service is added ahead of the operation itself in the initial selection.
    List<Object> selection = new ArrayList<Object>();
    if (currentOp != null) {
      selection.add(contentProvider.getParent(currentOp));
      selection.add(currentOp);
    }
    NavigateTreeSelectionDialog dialog = new NavigateTreeSelectionDialog(Workbenches.getActiveShell(),
        "Operation Selection", "Choose an operation:", XsdLabelProvider.INSTANCE, contentProvider, description, selection) {
      @Override
      protected boolean validateSelection(ISelection selection) {
        if (selection instanceof IStructuredSelection) {
          IStructuredSelection sel = (IStructuredSelection) selection;
          if (sel != null && sel.size() == 1 && sel.getFirstElement() instanceof WebServiceOperation) {
            return true;
          }
        }
        return false;
      }
    };
    // For example, this gives "com.cyderex.ide.xsd.ui.WebServiceOperationChooserDialog".
    dialog.setHelpContextId("com.cyderex.ide.xsd.ui." + WebServiceOperationChooser.class.getSimpleName() + "Dialog");
    dialog.setWidthChars(80);
    dialog.setAutoExpandLevel(true);
    return dialog;
  }

  /**
   * Returns null when the root element has no workspace file, and that null is passed on to
   * WebServiceProviderHelper.getDescription.
   */
  private static IResourceLocator getResourceLocator(IMFRootElement rootElement) throws CoreException {
    IFile file = MFPlugin.getDefault().getFile(rootElement);
    if (file != null) {
      return WorkspaceCachedResourceLocator.create(rootElement, file.getProject());
    }
    return null;
  }

  /**
   * Two-level tree content with the description's services at the top and their operations below,
   * both sorted by name ignoring case. The lookup maps are filled once in the constructor, so the
   * tree does not follow later changes to the description.
   */
  private static final class TreeContentProvider implements ITreeContentProvider {

    private WebServicesDescription wsDescr;
    private List<WebService> webServices = new ArrayList<>();
    private Map<WebServiceOperation, WebService> webServicesByOperation = new HashMap<>();
    private Map<WebService, List<WebServiceOperation>> operationsByWebService = new HashMap<>();

    public TreeContentProvider(WebServicesDescription wsDescr, IResourceLocator resourceLocator) {
      this.wsDescr = wsDescr;
      for (WebService webService : wsDescr.getServices()) {
        List<WebServiceOperation> operations = new ArrayList<>();
        for (WebServiceOperation ws : webService.getOperations()) {
          operations.add(ws);
          // If two services report equal operations, the later service overwrites the parent
          // recorded for that operation.
          webServicesByOperation.put(ws, webService);
        }
        // Services without operations are left out of both the top level and
        // operationsByWebService.
        if (!operations.isEmpty()) {
          webServices.add(webService);
          operationsByWebService.put(webService, operations);
        }
        // Sorting after the list has been stored still affects the map, because the map holds this
        // same list object.
        Collections.sort(operations, new Comparator<WebServiceOperation>() {
          @Override
          public int compare(WebServiceOperation o1, WebServiceOperation o2) {
            return o1.getName().compareToIgnoreCase(o2.getName());
          }
        });
      }
      Collections.sort(webServices, new Comparator<WebService>() {
        @Override
        public int compare(WebService o1, WebService o2) {
          return o1.getName().compareToIgnoreCase(o2.getName());
        }
      });
    }

    public Object[] getChildren(Object parentElement) {
      if (parentElement instanceof WebServicesDescription) {
        return webServices.toArray();
      } else if (parentElement instanceof WebService) {
        // Only services that passed the non-empty check have an entry; the others are never shown,
        // so they are never asked for children.
        return operationsByWebService.get(parentElement).toArray();
      }
      return new Object[0];
    }

    public Object getParent(Object element) {
      if (element instanceof WebService) {
        return wsDescr;
      } else if (element instanceof WebServiceOperation) {
        // The parent is the owning WebService, which is how buildDialog finds the service to
        // select ahead of the operation.
        return webServicesByOperation.get(element);
      }
      return null;
    }

    /**
     * Works by building the child array; operations and unknown elements give an empty array and
     * so have no children.
     */
    public boolean hasChildren(Object element) {
      Object[] children = getChildren(element);
      if (children != null && children.length > 0) {
        return true;
      }
      return false;
    }

    /**
     * The dialog's input is the description, so the root elements are the sorted services.
     */
    public Object[] getElements(Object inputElement) {
      return getChildren(inputElement);
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
  }
}
