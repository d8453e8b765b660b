/*
 * Delivers batches of added, updated and deleted objects to registered listeners, each listener
 * getting only the elements its optional filter accepts. reportChanges puts a batch on a
 * concurrent queue and starts a new thread, and processChangeQueue, synchronized on the agent,
 * drains the queue in arrival order. For each batch processPendingBatch holds the listener-list
 * lock while it builds a filtered copy per listener and calls it. Listeners are therefore called
 * on a background thread, and register or unregister calls wait while a batch is being dispatched.
 */
package com.melrator.viira_android.view;

import com.melrator.viira_android.model.AbstractViiraObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This agent serves to dispatch data changes throughout the application
 *
 */
public class DataChangeAgent {

    /**
     * Operation codes passed to DataMatchFilter.isMatch, so one filter can treat adds, updates and
     * deletes differently.
     */
    public static int OPERATION_ADD = 1;
    public static int OPERATION_UPDATE = 2;
    public static int OPERATION_DELETE = 3;

    public interface DataChangeListener {
        public void onDataChanged(DataChangeBatch changeBatch);
    }

    public interface DataMatchFilter {
        public boolean isMatch(int operation, AbstractViiraObject object);
    }

    /**
     * Every shown access locks this list's own monitor; listeners are called in registration
     * order.
     */
    private ArrayList<RegisteredListener> _registeredListeners;
    /**
     * A concurrent queue lets reportChanges enqueue from any thread without taking the agent's
     * lock.
     */
    private ConcurrentLinkedQueue<DataChangeBatch> _dataChangeQueue;


    public DataChangeAgent() {
        _registeredListeners = new ArrayList<>();
        _dataChangeQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * The listener will only receive those changed elements that match the relevant filter
     * (filter can be null, in which case all changed elements are received)
     *
     */
    public void registerListener(DataChangeListener listener, DataMatchFilter dataFilter, boolean uniqueListenerClass) {
        if (uniqueListenerClass) {
            synchronized (_registeredListeners) {
                // The index runs backward so a removal does not shift entries not yet checked;
                // getClass is compared exactly, so a subclass instance is kept.
                for (int i = _registeredListeners.size()-1;i>=0;i--) {
                    if (_registeredListeners.get(i)._listener.getClass() == listener.getClass())
                        _registeredListeners.remove(i); // remove duplicates of the same class
                }
            }
        }

        synchronized (_registeredListeners) {
            _registeredListeners.add(new RegisteredListener(listener, dataFilter));
        }
    }

    public void unregisterListener(DataChangeListener listener) {
        synchronized (_registeredListeners) {
            for (int i = _registeredListeners.size() - 1; i >= 0; i--) {
                // Compared by identity, not equals, and every registration of that instance is
                // removed.
                if (_registeredListeners.get(i)._listener == listener)
                    _registeredListeners.remove(i);
            }
        }
    }

    public void reportChanges(DataChangeBatch changeBatch) {
        // The batch is queued before the thread starts. Each call starts its own thread, but only
        // one drains at a time, and a thread that gets the lock after the queue is empty simply
        // returns.
        _dataChangeQueue.add(changeBatch);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                processChangeQueue();
            }
        });

        thread.start();
    }

    // One thread at a time drains the queue, so batches are dispatched one after another
    protected synchronized void processChangeQueue() {
        // Batches queued while draining are picked up by this loop; every poll shown runs under
        // this lock, so poll after a non-empty check returns a batch.
        while (!_dataChangeQueue.isEmpty()) {
            DataChangeBatch changeBatch = _dataChangeQueue.poll();
            processPendingBatch(changeBatch);
        }
    }

    private void processPendingBatch(DataChangeBatch changeBatch) {
        // dispatch batches
        synchronized (_registeredListeners) {
            for (int j=0;j< _registeredListeners.size();j++) { // iterate through registered listeners
                RegisteredListener registeredListener = _registeredListeners.get(j);
                // Each listener gets fresh lists, so changes one listener makes to its batch are
                // not seen by the next. A filter accepting only OPERATION_DELETE turns a batch of
                // 2 adds and 1 delete into 0 adds, 0 updates and 1 delete.
                List adds = filterElements(OPERATION_ADD, changeBatch.getAdds(), registeredListener._filter);
                List updates = filterElements(OPERATION_UPDATE, changeBatch.getUpdates(), registeredListener._filter);
                List deletes = filterElements(OPERATION_DELETE, changeBatch.getDeletes(), registeredListener._filter);
                DataChangeBatch filteredBatch = new DataChangeBatch(adds, updates, deletes);
                // Called even when all three filtered lists are empty.
                registeredListener._listener.onDataChanged(filteredBatch);
            }
        }
    }

    private List filterElements(int operation, List<AbstractViiraObject> objectList, DataMatchFilter filter) {
        List filteredList;

        // A null filter passes a copy of the whole list.
        if (filter == null)
            filteredList = new ArrayList<>(objectList);
        else {
            filteredList = new ArrayList<AbstractViiraObject>();
            for (AbstractViiraObject obj: objectList) {
                if (filter.isMatch(operation, obj))
                    filteredList.add(obj);
            }
        }

        return filteredList;
    }

    public void notifyListners() {
    }

    /**
     * Pairs a listener with its filter, which may be null.
     */
    private static class RegisteredListener {
        public RegisteredListener(DataChangeListener listener, DataMatchFilter dataFilter) {
            _listener = listener;
            _filter = dataFilter;
        }

        public DataChangeListener _listener;
        public DataMatchFilter _filter;
    }

    public static class DataChangeBatch {
        private List<AbstractViiraObject> _adds, _updates, _deletes;

        /**
         * Starts with empty lists for callers to fill with the insert methods before
         * reportChanges.
         */
        public DataChangeBatch() {
            _adds = new ArrayList<>();
            _updates = new ArrayList<>();
            _deletes = new ArrayList<>();
        }

        /**
         * Keeps the given lists as they are, without copying; processPendingBatch passes it
         * freshly built lists.
         */
        public DataChangeBatch(List<AbstractViiraObject> adds, List<AbstractViiraObject> updates, List<AbstractViiraObject> deletes) {
            _adds = adds;
            _updates = updates;
            _deletes = deletes;
        }

        public List<AbstractViiraObject> getAdds() {
            return _adds;
        }

        public List<AbstractViiraObject> getUpdates() {
            return _updates;
        }

        public List<AbstractViiraObject> getDeletes() {
            return _deletes;
        }

        public void insertAdd(AbstractViiraObject object) {
            _adds.add(object);
        }

        public void insertUpdate(AbstractViiraObject object) {
            _updates.add(object);
        }

        public void insertDelete(AbstractViiraObject object) {
            _deletes.add(object);
        }
    }
}
