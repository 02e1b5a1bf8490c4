/*
 * Turns validation events from a WorkspaceChangeObserver into calls of the subclass's
 * update(IFile) on a background executor. The constructor registers a listener with the observer,
 * and each notifier owns one listener and one executor. The listener drops an event when more than
 * one task is still pending, so at most one task runs and one waits. Each task runs update for the
 * event's file, logs any Throwable it throws, and writes timing messages only when the observer's
 * debugger is enabled.
 */
package com.cyderex.ide.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.cyderex.commons.eclipse.core.runtime.IDebug;
import com.cyderex.commons.eclipse.core.runtime.Logs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IFile;

abstract class WorkspaceChangeNotifier {

    private final IDebug fDebugger;
    
    /**
     * Shares the observer's debugger, read from its package-visible field, so debug output follows
     * the observer's debug switch.
     */
    WorkspaceChangeNotifier(final WorkspaceChangeObserver<?> baseObserver) {
      Preconditions.checkNotNull(baseObserver);
      fDebugger = baseObserver.fDebugger;
      Preconditions.checkNotNull(fDebugger);
      
      baseObserver.addValidationListener(new _ValidationListener(this));
    }
    
    
    /**
     * Called on the executor's worker thread, not on the thread that fired the event, and only one
     * call runs at a time per notifier.
     */
    protected abstract void update(final IFile file);
    
    
    private static final class _ValidationListener implements WorkspaceChangeObserver.IValidationListener {
      
      /**
       * With an unbounded queue the pool never grows past its one core thread, so tasks run one at
       * a time in submission order.
       */
      private final ThreadPoolExecutor tpe = new ThreadPoolExecutor(1, 2, 1, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
      /**
       * Tasks check this before running. This supplier returns false, so tasks scheduled through
       * this listener always reach update.
       */
      private final Supplier<Boolean> isShuttindDownSupplier = new Supplier<Boolean>() {
        public Boolean get() {
          return Boolean.valueOf(false);
        }
      };
      
      private final WorkspaceChangeNotifier fSource;
      
      private _ValidationListener(final WorkspaceChangeNotifier source){
        // Lets the single worker thread end after 1 ms idle, so an idle notifier holds no thread;
        // a new task starts a new one.
        tpe.allowCoreThreadTimeOut(true);
        fSource = source;
        Preconditions.checkNotNull(fSource);
      }
      
      @Override
      public void invalidated(@Nonnull final WorkspaceChangeObserver.ValidationEvent validationEvent) {
        // getTaskCount and getCompletedTaskCount are approximate per the ThreadPoolExecutor
        // contract, so the pending count is a close estimate, not an exact figure.
        final long totalTasks = tpe.getTaskCount();
        final long completedTasks = tpe.getCompletedTaskCount();
        // Counts the running task plus queued ones. For example, 7 submitted and 5 completed gives
        // 2 pending, one running and one waiting, so this event is dropped and its file is not
        // passed to update.
        final long pendingTasks = totalTasks - completedTasks;

        // Skip new invocations while more than one task is pending
        if (pendingTasks > 1L) {
          if (fSource.fDebugger.isEnabled()) {
            fSource.fDebugger.debug("");
            fSource.fDebugger.debug("[%s] T.---> Already scheduled task", _ValidationListener.class);
            fSource.fDebugger.debug("");
          }
          return;
        }
        
        // The id "T" plus the task count so far only labels the debug messages; it is not used for
        // scheduling.
        final _Runnable task = new _Runnable("T" + totalTasks, validationEvent.file, isShuttindDownSupplier, fSource); // $NON-NLS-1$
        tpe.execute(task);
      }
    }
    
    
    private static final class _Runnable implements Runnable {

      private final DateFormat df = new SimpleDateFormat("HH:mm:ss:SSS"); // $NON-NLS-1$
      /**
       * Set only when debugging is enabled. The Start message resets it to the start time
       * before printing.
       */
      private final Date d = new Date();
      
      private final String id;
      private final Supplier<Boolean> isShuttindDownSupplier;
      private final IFile fEventFile;
      
      private final WorkspaceChangeNotifier fSource;
      
      
      /**
       * Fails fast on a null supplier, file or source, so run() can use them without further
       * checks.
       */
      public _Runnable(final String id, final IFile fEventFile, final Supplier<Boolean> isShuttindDownSupplier, final WorkspaceChangeNotifier source) {
        this.id = id;
        
        this.isShuttindDownSupplier = isShuttindDownSupplier;
        Preconditions.checkNotNull(this.isShuttindDownSupplier);
        
        this.fEventFile = fEventFile;
        Preconditions.checkNotNull(this.fEventFile);
        
        this.fSource = source;
        Preconditions.checkNotNull(this.fSource);
        
        if (this.fSource.fDebugger.isEnabled()) {
          this.d.setTime(System.currentTimeMillis());
          this.fSource.fDebugger.debug("");
          this.fSource.fDebugger.debug("[%s] T.---> Schedule new task %s at %s", 
              _ValidationListener.class,                     // Class
              this.id,                                       // Id
              df.format(this.d)                              // Time
          );
          this.fSource.fDebugger.debug("");
        }
      }
      
      @Override
      public final void run() {
        // Taken before the shutdown check so the Skip, Start and End messages and the elapsed time
        // all share one start instant.
        final long startTime = System.currentTimeMillis();

        // Skip invocation after shut down
        if (this.isShuttindDownSupplier.get()) {
          if (this.fSource.fDebugger.isEnabled()) {
            d.setTime(startTime);
            fSource.fDebugger.debug("");
            this.fSource.fDebugger.debug("[%s] T.---> Skip task %s at %s", 
                _ValidationListener.class,                     // Class
                this.id,                                       // Id
                df.format(this.d)                              // Time
            );
            this.fSource.fDebugger.debug("");
          }
          return;
        }

        if (this.fSource.fDebugger.isEnabled()) {
          this.d.setTime(startTime);
          this.fSource.fDebugger.debug("");
          this.fSource.fDebugger.debug("[%s] T.---> Start task %s at %s", 
              _ValidationListener.class,                     // Class
              this.id,                                       // Id
              df.format(this.d)                              // Time
          );
        }
        
        // Catching Throwable keeps one failing update from escaping run(), and the error is logged
        // against the core plugin's bundle. The End debug message is still written afterwards.
        try {
          this.fSource.update(this.fEventFile);
        }
        catch(final Throwable exception) {
          Logs.logError(exception, exception.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
        }

        if (this.fSource.fDebugger.isEnabled()) {
          final long endTime = System.currentTimeMillis();
          this.d.setTime(endTime);
          // Elapsed time is end minus start in milliseconds, for example 1200 to 1450 reports 250
          // [ms].
          this.fSource.fDebugger.debug("[%s] T.---> End task %s at %s after %s [ms]", 
              _ValidationListener.class,                         // Class
              this.id,                                           // Id
              df.format(this.d),                                 // Time
              endTime - startTime                                // Elapsed Time
          );
          this.fSource.fDebugger.debug("");
          this.fSource.fDebugger.debug("");
          this.fSource.fDebugger.debug("");
        }
      }
    }
}
