package com.cyderex.ide.store.core;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.base.ListenerList;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.ide.store.core.model.IStore;

import java.io.IOException;
import java.util.List;

import org.dom4j.DocumentException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The model that updates the list of items from the CydeRex Store. Model
 * listeners are notified when the list of items is retrieved.
 */
public final class StoreModel {
  private final StoreClient client;
  private IStatus status;
  private List<IStore> stores;

  /**
   * True while a LoadStoresThread is running; it keeps a second load from starting. A null status
   * means no load has finished yet.
   */
  private boolean loading;
  private ListenerList<IStoreModelListener> listeners = new ListenerList<IStoreModelListener>();

  /**
   * The CydeRex Store client
   * 
   * @param client
   */
  public StoreModel(StoreClient client) {
    this.client = client;
  }

  /**
   * Gets the state of the model.
   * 
   * @return {@code STARTED} when the model is initialized but no call has yet
   *         been made, {@code LOADING} if a call has been made but the service
   *         has yet to reply, {@code DONE} if a call has already been made and
   *         it has provided the results successfully, {@code FAILED} if a call
   *         has already been made but the service has not provided the results
   *         due to an error
   * @see StoreModel#getStores()
   * @see StoreModel#getErrorStatus()
   */
  public synchronized State getState() {
    if (loading) {
      return State.LOADING;
    } else if (status == null) {
      return State.STARTED;
    } else if (status.isOK()) {
      return State.DONE;
    } else {
      return State.FAILED;
    }
  }

  /**
   * Gets the list of items currently in the model.
   * 
   * @return a possibly empty list if the model has not been loaded yet or an
   *         error occurred.
   * @see StoreModel#getState()
   * @see StoreModel#getErrorStatus()
   */
  public synchronized List<IStore> getStores() {
    // Stores are exposed only in DONE. After a failure the last successful list is kept but
    // hidden.
    switch (getState()) {
    case STARTED:
    case LOADING:
    case FAILED:
      return ImmutableList.of();
    default:
      return stores;
    }
  }

  /**
   * Gets the error status of the last model load.
   * 
   * @return {@code null} if the model has not been loaded yet, is currently
   *         loading or if it has been already loaded successfully. A not-null
   *         status otherwise
   * @see StoreModel#getState()
   * @see StoreModel#getStores()
   */
  public synchronized IStatus getErrorStatus() {
    switch (getState()) {
    case FAILED:
      return status;
    default:
      return null;
    }
  }

  /**
   * Loads the model asynchronously.
   * <p>
   * This method returns immediately and model listeners will be notified
   * when the load is complete. Take care that {@link StoreModel#getState()} may
   * change before the current thread can retrieve the outcome, as the call is
   * asynchronous.
   * 
   * @see StoreModel#getState()
   */
  public synchronized void loadStores() {
    // A call made while a load is in progress is ignored; listeners still receive that load's
    // outcome.
    if (loading) {
      return;
    }
    loading = true;
    new LoadStoresThread().start();
  }

  /**
   * Adds a model listener that will be notified when the model state changes.
   * 
   * @param listener
   */
  public synchronized void addListener(IStoreModelListener listener) {
    Preconditions.checkNotNull(listener);
    listeners.add(listener);
  }

  /**
   * Removes a previously added model listener. Has no effect if the listener
   * was not added first.
   * 
   * @param listener
   */
  public synchronized void removeListener(IStoreModelListener listener) {    
    listeners.remove(listener);
  }

  /**
   * Runs on the loader thread without holding the monitor, so listeners are called on that thread.
   * Each getter takes the lock separately.
   */
  private void notifyListeners() {
    for (IStoreModelListener listener : listeners) {
      listener.modelChanged(getState(), getStores(), getErrorStatus());
    }
  }

  /**
   * The model state.
   */
  public static enum State {
    STARTED, LOADING, DONE, FAILED
  }

  /**
   * Listeners are notified once when loading starts and again after loading is cleared, even if
   * doRun throws unchecked. In that case status keeps its previous value.
   */
  private final class LoadStoresThread extends Thread {

    @Override
    public void run() {
      try {
        notifyListeners();
        IStatus result = doRun();
        synchronized (StoreModel.this) {
          status = result;
        }
      } finally {
        synchronized (StoreModel.this) {
          loading = false;
        }
        notifyListeners();
      }
    }

    /**
     * I/O, parse and core failures give a WARNING status, a StoreException gives an ERROR. Neither
     * is OK, so the state becomes FAILED either way.
     */
    private IStatus doRun() {
      try {
        IStore store = client.getItems();
        synchronized (StoreModel.this) {
          stores = ImmutableList.of(store);
        }
      } catch (IOException e) {
        return Statuses.getWarningStatus(e, "Unable to load add-ons", StoreCore.getDefault()
            .getBundle());
      } catch (DocumentException e) {
        return Statuses.getWarningStatus(e, "Unable to load add-ons", StoreCore.getDefault()
            .getBundle());
      } catch (CoreException e) {
        return Statuses.getWarningStatus(e, "Unable to load add-ons", StoreCore.getDefault()
            .getBundle());
      } catch (StoreException e) {
        return Statuses.getErrorStatus(e, "Unable to load add-ons", StoreCore
            .getDefault().getBundle());
      }

      return Status.OK_STATUS;

    }
  }

}
