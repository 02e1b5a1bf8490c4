/*
 * Clones a WebModel project into a new sub-project of an enterprise project. clone first creates
 * the target and gets its id, then copies workspace files except model and team data, and loads
 * the source model. It then rewrites every id prefixed with the source project id to the target id
 * in the serialized XML, and replaces the target model's root content with the result before
 * saving it as Model.wr. Each step runs under a share of one SubMonitor and checks for
 * cancellation before and after, throwing OperationCanceledException. The steps must run in this
 * order, since each uses ids or files produced by the one before.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.CharSource;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.resources.WorkspaceCopier;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ModelAccessException;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.resources.ResourceHelper;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.model.Constants;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public final class WebModelProjectCloner {
    /**
     * Wraps the copied DOM children into model elements when the cloned root is rebuilt.
     */
    private static final MFFactory MODEL_FACTORY = MFRegistry.getModelFactory("webml");

    private WebModelProjectCloner() {
        super();
    }

    /**
     * Cancellation is checked before the step's name is shown, so a cancelled run announces no
     * further step.
     */
    static private final void startSubTask(final SubMonitor subMonitor, final String stepName) {
        checkCancelledMonitor(subMonitor);
        subMonitor.subTask(stepName);
    }

    /**
     * Reports progress first and then checks cancellation, so a cancel during the step stops the
     * run right after it.
     */
    static private final void subTaskDone(IProgressMonitor monitor, int n) {
        monitor.worked(n);
        checkCancelledMonitor(monitor);
    }

    static private void checkCancelledMonitor(IProgressMonitor monitor) {
        if (monitor.isCanceled()) {
            throw new OperationCanceledException("Operation Canceled");
        }
    }

    /**
     * Requires non-null source and target projects and an owner that resolves to an
     * IEnterpriseProject that knows the source project's id. A null monitor is replaced with a
     * NullProgressMonitor.
     */
    static public void clone(IProject sourceProject, IProject targetProject,
                             IProject ownerEnterpriseProject, IProgressMonitor monitor)
        throws MFException, CoreException, IOException, DocumentException {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        // Four units of work are allotted. Creation reports one through subTaskDone, and each
        // later block consumes a child of one unit.
        SubMonitor sub = SubMonitor.convert(monitor, 4);
        try {
            sub.setTaskName("Cloning project...");
            Long t = null;
            if ("".equals("x")) {
                t = System.currentTimeMillis();
            }
            int cnt = 0;
            startSubTask(sub, "Create new WebModel project " + targetProject.getName());
            final String sourceProjectID;
            final String targetProjectID;
            try {
                Preconditions.checkNotNull(sourceProject);
                Preconditions.checkNotNull(targetProject);
                IEnterpriseProject enterpriseProject =
                    (IEnterpriseProject)EnterpriseCore.getDefault().getEPSubProject(ownerEnterpriseProject);
                Preconditions.checkNotNull(enterpriseProject);
                // The source id is looked up by project name in the enterprise project; a null or
                // empty id fails the checkState below.
                sourceProjectID = enterpriseProject.getUsedProjectId(sourceProject.getName());
                Preconditions.checkState(!Strings.isNullOrEmpty(sourceProjectID));
                targetProjectID =
                        EnterpriseSubProjectCreator.create(ownerEnterpriseProject, //
                                                           "com.cyderex.ide.WebModelNature", //
                                                           targetProject.getName(), //
                                                           null);
                Preconditions.checkState(!Strings.isNullOrEmpty(targetProjectID));
            } catch (Throwable t1) {
                throw new RuntimeException(new StringBuilder().append("Cannot create WebModel project ")
                                                              .append(
                                                                      targetProject.getName())
                                                              .toString(), t1);
            }
            if (t != null) {
                t = MFDebugHelper.printOutDeltaT("Delta1" + (cnt++), t);
            }
            subTaskDone(sub, 1);

            // Returns false to skip a file in these cases: anything under a top-level Model or
            // .Temp~ folder, any file directly inside a folder whose name is a reserved team
            // folder, and the top-level Model.wr and .project files. Non-file resources return
            // true, so the copier still descends into folders.
            Predicate<IResource> excludeFilePredicate = new Predicate<IResource>() {
                @Override
                public boolean apply(IResource input) {
                    if (input instanceof IFile) {
                        IFile file = (IFile)input;
                        String firstSegment = file.getProjectRelativePath().segment(0);
                        if ("Model".equals(firstSegment) || ".Temp~".equals(firstSegment)) {
                            return false;
                        }

                        IContainer parent = file.getParent();
                        if (parent instanceof IFolder &&
                            ResourceHelper.RESERVED_TEAM_FOLDER_NAMES.contains(parent.getName())) {
                            return false;
                        }

                        String name = input.getName();
                        if (input.getParent() instanceof IProject && input instanceof IFile &&
                            (("Model.wr".equals(name)) || (".project".equals(name)))) {
                            return false;
                        }
                        if ("".equals("x")) {
                            System.out.println(input);
                        }
                        return true;
                    }
                    return true;
                }
            };
            {
                startSubTask(sub, "Copy Resources");
                SubMonitor subMonitor1 = sub.newChild(1);
                try {
                    WorkspaceCopier.fromWorkspace(sourceProject).recurse().filter(excludeFilePredicate).copyTo(targetProject,
                                                                                                                subMonitor1);
                } finally {
                    // Runs even when the copy throws. If the monitor was cancelled, the
                    // OperationCanceledException raised here replaces the pending exception.
                    checkCancelledMonitor(subMonitor1);
                }
            }
            final IWebProject srcRootElement;
            {
                startSubTask(sub, "Load source model");
                SubMonitor subMonitor1 = sub.newChild(1);
                try {
                    srcRootElement = EnterpriseProjectWizardsHelper.readModel(sourceProject,
                                                                              subMonitor1);
                    Preconditions.checkNotNull(srcRootElement);
                    // The loaded source model must not be bound to a workspace file, and its root
                    // id attribute must equal the id the enterprise project reports for the
                    // source.
                    Preconditions.checkState(MFPlugin.getDefault().getFile(srcRootElement) == null);
                    Preconditions.checkState(sourceProjectID.equals(srcRootElement.valueOf(
                            "@" + "id")));
                    if (t != null) {
                        t = MFDebugHelper.printOutDeltaT("Delta2" + (cnt++), t);
                    }
                } finally {
                    checkCancelledMonitor(subMonitor1);
                }
            }
            MFElement newRootElement;
            {
                startSubTask(sub, "Configure project id");
                SubMonitor subMonitor1 = sub.newChild(1);
                try {
                    ((MFElement)srcRootElement).setAttribute("id", targetProjectID);
                    String xml = ((MFElement) srcRootElement).getDOMElement().asXML();
                    String sourceIdPath = sourceProjectID + Constants.ID_SEPARATOR_PATH;
                    String targetIdPath = targetProjectID + Constants.ID_SEPARATOR_PATH;
                    // The lookbehind matches the source id followed by the id path separator only
                    // where no word character comes before it. With source id "wp1" and target
                    // "wp2", "wp1" + separator + "page3" becomes "wp2" + separator + "page3",
                    // while "xwp1" + separator + "page3" is left alone. quoteReplacement keeps any
                    // $ or backslash in the target id literal.
                    Pattern sourceIdPattern = Pattern.compile("(?<!\\w)" + Pattern.quote(sourceIdPath));
                    String newStr = sourceIdPattern.matcher(xml).replaceAll(Matcher.quoteReplacement(targetIdPath));
                    // Any standalone reference to the source id prefix still present aborts the clone.
                    Preconditions.checkState(!sourceIdPattern.matcher(newStr).find());
                    Element element = Documents.parse(CharSource.wrap(newStr),
                                                      MFRegistry.getDocumentFactory("webml")).getRootElement();

                    // The target's own model is read and emptied in place rather than replaced,
                    // then refilled from the parsed element. The attribute and child lists are
                    // copied first because they are modified while being iterated.
                    newRootElement =
                            (MFElement)EnterpriseProjectWizardsHelper.readModel(targetProject,
                                                                                subMonitor1);
                    Preconditions.checkNotNull(newRootElement);

                    for (Attribute attribute : Lists.newArrayList(Elements.attributes(newRootElement.getDOMElement()))) {
                        newRootElement.setAttribute(attribute.getQualifiedName(), null);
                    }
                    for (IMFElement child : Lists.<IMFElement>newArrayList(newRootElement.selectElements("*"))) {
                        newRootElement.removeChild(child);
                    }

                    for (Attribute attribute : Elements.attributes(element)) {
                        newRootElement.setAttribute(attribute.getQualifiedName(),
                                                    attribute.getValue());
                    }
                    // Each child is copied with the target model id and wrapped by the webml
                    // factory before being added. A ModelAccessException is rethrown as an
                    // IllegalStateException.
                    for (Element child : Elements.elements(element)) {
                        child = MFElementHelper.createCopy(child, newRootElement.getModelId());
                        IMFElement newChild = MODEL_FACTORY.createElement(child);
                        try {
                            newRootElement.addChild(newChild, null);
                        } catch (ModelAccessException ex) {
                            throw new IllegalStateException("Cannot add copied element to the cloned model", ex);
                        }
                    }
                } finally {
                    checkCancelledMonitor(subMonitor1);
                }
            }
            {
                startSubTask(sub, "Configure project id");
                SubMonitor subMonitor1 = sub.newChild(1);
                try {
                    // Writes the rebuilt model into the target's Model.wr, the file the resource
                    // copy skipped.
                    EnterpriseSubProjectCreator.saveProject((IMFRootElement)newRootElement, targetProject.getFile("Model.wr"));
                    if (t != null) {
                        t = MFDebugHelper.printOutDeltaT("Delta3" + (cnt++), t);
                    }
                } finally {
                    checkCancelledMonitor(subMonitor1);
                }
            }
        } finally {
            if (sub != null) {
                sub.done();
            }
        }
    }
}
