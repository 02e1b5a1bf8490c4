/*
 * Records which resources a conversion has produced and logs messages at three levels. The nested
 * base class prefixes each message with its level and passes the text and any exception to
 * subclass hooks. It ends both an error with an exception and a second conversion of the same
 * resource by throwing an unchecked exception.
 */
package com.cyderex.ide.model.transform;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.eclipse.core.resources.IResource;

public interface IProjectConverterHandler {

    void notifyConverted(IResource resource);

    List<IResource> getConvertedResources();

    void dispose();

    void logInfo(String message);

    void logWarning(String message, Throwable ex);

    void logError(String message, Throwable ex);

    public abstract class AbstractProjectConverterHandler
        implements IProjectConverterHandler {

        /**
         * Kept in conversion order; the contains check before each add keeps it free of
         * duplicates.
         */
        private final List<IResource> fConvertedResources = Lists
                                                     .<IResource> newArrayList();

        public void logInfo(String message) {
            doLog("INFO", message, null);
        }

        public void logWarning(String message, Throwable ex) {
            doLog("WARNING", message, ex);
        }

        public void logError(String message, Throwable ex) {
            doLog("ERROR", message, ex);
            if (ex != null) {
                // The exception is rethrown after subclasses have handled it: an unchecked one as
                // is, a checked one wrapped in RuntimeException. An error without an exception
                // does not throw.
                Throwables.propagate(ex);
            }
        }

        protected final void doLog(String prefix,
                                      String message,
                                      Throwable ex) {
            // Example: logInfo("done") passes "INFO:done" to doLogMessage; any exception goes to
            // handleException after the text.
            doLogMessage(prefix + ":" + message);
            if (ex != null) {
                handleException(ex);
            }
        }

        public final void notifyConverted(IResource resource) {
            // A resource seen before is not added again; logError gets a RuntimeException and
            // rethrows it, so this call fails.
            if (this.fConvertedResources.contains(resource)) {
                final Exception exc = new RuntimeException(
                        "The following resource has been already converted: "
                                + resource);
                logError(exc.getLocalizedMessage(), exc);
            } else {
                logInfo("Converted resource: " + resource);
                this.fConvertedResources.add(resource);
            }
        }

        public final void dispose() {
            // The list is cleared before the subclass hook runs, so doDispose sees no converted
            // resources.
            this.fConvertedResources.clear();
            doDispose();
        }

        protected void doDispose() {
        }

        public final List<IResource> getConvertedResources() {
            // Snapshot copy; later conversions do not change a list already returned.
            return ImmutableList.copyOf(this.fConvertedResources);
        }

        public abstract void handleException(Throwable exc);

        public abstract void doLogMessage(String message);

    }

}
