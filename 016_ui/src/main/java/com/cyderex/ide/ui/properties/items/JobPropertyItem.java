/*
 * Lets the user set an attribute that refers to a job by its id, and can fill that attribute in by
 * itself when the choice is unambiguous. retrieveAvailableJobs groups the project's jobs by
 * service view, and both fill and the edit dialog work from that map. The dialog is a two-level
 * tree: the map is the root, service views are its children and jobs are the leaves. A choice is
 * written back through the property section only when the id changes. An extra "Go to Job" link is
 * added at hyperlink index 1 when the superclass supplies none there.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.GoToJobAction;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

@SuppressWarnings({"unchecked"})
public class JobPropertyItem extends WebMLIdRefPropertyItem {

    // Passes the fixed dialog prompt "Choose a job:" to the superclass, together with the
    // attribute name, label and count of external editors.
    public JobPropertyItem(String attrName, String label, int externalEditorsCount) {
        super(attrName, label, "Choose a job:", false, externalEditorsCount);
    }

    // Builds one entry per service view that has at least one job, so fill's count and the dialog
    // tree only see views that offer a choice. Each view's jobs go into a HashSet, so duplicate
    // entries collapse and neither views nor jobs have a fixed order.
    private static final Map<IServiceView, Set<IJob>> retrieveAvailableJobs(IWebProject webPrj) {
        Map<IServiceView, Set<IJob>> map = new HashMap<IServiceView, Set<IJob>>();
        for (IServiceView serviceView : webPrj.getServiceViewList()) {
            Set<IJob> set = new HashSet<IJob>(serviceView.getJobList());
            if (!set.isEmpty()) {
                map.put(serviceView, set);
            }
        }
        return map;
    }

    public void fill(IMFElement element) {
        // A non-empty attribute value is never overwritten; only a blank or missing reference gets
        // a default.
        if (!Strings.isNullOrEmpty(element.valueOf('@' + getAttributeName()))) {
            // attribute already set, nothing to fill
            return;
        }
        Map<IServiceView, Set<IJob>> availableJobs = retrieveAvailableJobs(((IWebMLElement) element).getWebProject());
        // For example, two service views with jobs give a size of 2 and nothing is filled. One
        // view with three jobs passes here but fails the next check.
        if (availableJobs == null || availableJobs.entrySet().size() != 1) {
            return;
        }

        Map.Entry<IServiceView, Set<IJob>> entry = availableJobs.entrySet().iterator().next();
        Set<IJob> jobs = entry.getValue();
        // Only a single job in the single view counts as unambiguous, and only then is its id
        // written.
        if (jobs != null && jobs.size() == 1) {
            IJob job = jobs.iterator().next();
            String value = job.valueOf("@id");
            // A job without an id throws IllegalArgumentException here instead of storing an empty
            // reference.
            Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
            ((MFElement) element).setAttribute(getAttributeName(), value);
        }
    }

    @Override
    protected void editLinkActivated(final MFPropertySection propSection) {
        IWebMLElement elem = (IWebMLElement) propSection.getSingleModel();
        if (elem == null)
            return;
        IJob currentJob = null;
        String oldIdRef = elem.valueOf('@' + getAttributeName());
        // A blank reference skips the lookup, and an id that resolves to anything other than a job
        // leaves currentJob null, so no initial selection is made.
        IMFElement temp = (StringUtils.isBlank(oldIdRef)) ? null : elem.getElementById(oldIdRef);
        if (temp instanceof IJob) {
            currentJob = (IJob) temp;
        }

        final Map<IServiceView, Set<IJob>> availableJobs = retrieveAvailableJobs(elem.getWebProject());
        ITreeContentProvider contentProvider = new ITreeContentProvider() {
            @Override
            public Object[] getChildren(Object parentElement) {
                Object[] res = null;
                // Compares by identity with the captured map, so only that exact instance, the
                // dialog input, acts as the root.
                if (parentElement == availableJobs) {
                    return new ArrayList<IServiceView>(availableJobs.keySet()).toArray(new IServiceView[0]);
                } else if (parentElement instanceof IServiceView) {
                    // Jobs come from the set gathered by retrieveAvailableJobs, so the tree shows
                    // exactly the jobs counted there.
                    return new ArrayList<IJob>(availableJobs.get(parentElement)).toArray(new IJob[0]);
                }
                return res;
            }

            @Override
            public Object getParent(Object element) {
                if (element instanceof IServiceView) {
                    return availableJobs;
                } else if (element instanceof IJob) {
                    // A job's parent is its model parent element, which is later cast to
                    // IServiceView to build the initial selection path.
                    return ((IJob) element).getParentElement();
                }
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                // Computes the full child array just to test it. Jobs get null from getChildren,
                // so they report no children and show as leaves.
                Object[] children = getChildren(element);
                if (children == null || children.length <= 0) {
                    return false;
                }
                return true;
            }

            @Override
            public Object[] getElements(Object inputElement) {
                // With the map as input, the top-level elements are the service views.
                return getChildren(inputElement);
            }

            @Override
            public void dispose() {
            }

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }
        };

        // The path runs from the service view to the job so the dialog can expand to the current
        // job and select it. It stays empty when there is no current job.
        List<IWebMLElement> initialSelectionPath = new ArrayList<IWebMLElement>();
        if (currentJob != null) {
            IServiceView currentServiceView = (IServiceView) contentProvider.getParent(currentJob);
            if (currentServiceView != null) {
                initialSelectionPath.add(currentServiceView);
                initialSelectionPath.add(currentJob);
            }
        }
        NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(Workbenches.getActiveShell(),
            getTitleDialog(), getDescriptionDialog(), WebMLElementLabelProvider.INSTANCE, contentProvider,
            availableJobs, initialSelectionPath);
        // For this class the id becomes "com.cyderex.ide.ui.JobPropertyItemDialog".
        selDialog.setHelpContextId("com.cyderex.ide.ui." + this.getClass().getSimpleName() + "Dialog");
        selDialog.setWidthChars(50);
        selDialog.setAutoExpandLevel(true);

        // OK is allowed only for a selection of exactly one job. A service view, several items or
        // an empty selection all fail.
        selDialog.setSelectionValidation(new Predicate() {

            @Override
            public boolean evaluate(Object object) {
                if (object instanceof IStructuredSelection) {
                    IStructuredSelection sSel = (IStructuredSelection) object;
                    if (sSel != null && sSel.size() == 1 && sSel.getFirstElement() instanceof IJob) {
                        return true;
                    }
                }
                return false;
            }

        });

        if (selDialog.open() == Window.OK) {
            Object[] res = selDialog.getResult();
            // Only the first result is used. It is accepted only when it is a job.
            if (res != null && res.length > 0 && res[0] instanceof IJob) {
                String newIdRef = ((IWebMLElement) res[0]).valueOf("@id");
                // Choosing the same job again records no change. Otherwise the id is submitted
                // with the label "Change <label text>".
                if (!oldIdRef.equals(newIdRef)) {
                    propSection.valueChanged(getAttributeName(), newIdRef, "Change " + getLabelText());
                }
            }
        }
    }

    @Override
    protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
        ImageHyperlink hyperlink = super.createImageHyperlink(parent, propSection, index);

        // The superclass link takes precedence. This item adds its own link only when the
        // superclass returns none for index 1.
        if (hyperlink == null && index == 1) {
            final IWebMLElement element = (IWebMLElement) propSection.getSingleModel();
            // With no single model, for example under a multi-selection, no link is created.
            if (element == null) {
                return null;
            }
            hyperlink = createImageHyperlink(parent, propSection, "Go to Job", WebMLImages.JOB.get(),
                MFImages.BROWSE.getDisabled());
            hyperlink.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                public void linkActivated(HyperlinkEvent e) {
                    // The action uses the element captured when the link was built, not the
                    // selection at the time of the click.
                    GoToJobAction action = new GoToJobAction(propSection.getPart(), element);
                    action.run();
                }
            });
        }
        return hyperlink;
    }

}
