package com.elrivik.andersen.patternbook.content;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle;
import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle.LifecycleState;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.folioview.controller.WindowLocation;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class is responsible for managing the memory that is currently in use by
 * the application. Objects create an estimation on the size of their memory impact
 * in accordance with the lifecycle state of the contents and they add, or discount,
 * that amount from their container's memory estimation. If the final estimate is too
 * large then it is rejected and the object will try again under a different lifecycle
 * state (ideally one with a smaller memory footprint).
 * <p/>
 * MemoryManager is not responsible for actually managing the memory. This means it does
 * not close opened files, de-allocate memory. It is merely responsible for taking
 * estimates of the cost of using memory and then ensuring that the current cost
 * is not above a maximum value.
 * <p/>
 * How to use:
 * <p/>
 * 1. Start a memory pass by calling {@link #startMemoryPass()}. This clears the current
 * estimate.
 * 2. Then execute {@link #addContent(IContent, WindowLocation, IContentLifecycle.LifecycleState)} as objects add their content
 * to the manager. If true is returned then the content fits within memory and with the supplied
 * lifecycle state. If false is returned then the object should try again with a different lifecycle
 * state.
 * 3. Finally complete the pass by calling {@link #endMemoryPass()}. This unlocks
 * the memory manager so that a new pass can be started.
 */
@Singleton
public class MemoryManager {
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    ThreadUtils _threadUtils;
    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;

    // Don't allocate more than memBudgetPerc percentage of the available memory for in-view content (40%)
    private static final float memBudgetPerc = 0.4f;

    private boolean _memoryUpdateActive = false;
    private boolean _loadWindowsDecreased = false;
    private int _reservedMemory = 0;
    private boolean _inViewContentCanFit = true;

    private final int _maxDeviceMemory;
    private final int _maxReservedMemory;
    private final Set<Object> _outOfMemoryContent = new HashSet<Object>();

    @Inject
    public MemoryManager(SignalFactory signalFactory) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _invalidateReservedMemorySignal = signalFactory.createSignal();

        _maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;
        _maxReservedMemory = (int) (_maxDeviceMemory * memBudgetPerc);
    }

    public Signal<Void> getInvalidateReservedMemorySignal() {
        return _invalidateReservedMemorySignal;
    }

    public synchronized void startMemoryPass() {
        if (_memoryUpdateActive) {
            throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");

        _reservedMemory = 0;
        _inViewContentCanFit = true;
        _memoryUpdateActive = true;
    }

    public boolean addContent(IContent content, WindowLocation location, LifecycleState lifecycleState) {
        if (!_inViewContentCanFit && lifecycleState != LifecycleState.IN_VIEW) {
            throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
        }

        final int estimate = content.getMemoryEstimate(lifecycleState);
        _reservedMemory += estimate;
        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, location, lifecycleState, content.getClass().getSimpleName(), estimate);

        if (_reservedMemory > _maxReservedMemory) {
            if (lifecycleState == LifecycleState.IN_VIEW) {
                _inViewContentCanFit = false;
            }

            return false;
        }

        return true;
    }

    public void removeContent(IContent content, WindowLocation location, LifecycleState lifecycleState) {
        final int estimate = content.getMemoryEstimate(lifecycleState);
        _reservedMemory -= estimate;
        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, location, lifecycleState, content.getClass().getSimpleName(), estimate);
    }

    public synchronized void endMemoryPass() {
        if (!_memoryUpdateActive) {
            throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);
        _memoryUpdateActive = false;
    }

    public synchronized boolean isMemoryPassActive() {
        return _memoryUpdateActive;
    }

    public synchronized void onOutOfMemory(Object itemOutOfMemory, LifecycleState lifecycleStateAtTimeOfOOM) {
        if (_outOfMemoryContent.contains(itemOutOfMemory)) {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", lifecycleStateAtTimeOfOOM, itemOutOfMemory);
            return;
        }

        _outOfMemoryContent.add(itemOutOfMemory);

        if (!_loadWindowsDecreased) {
            _loadWindowsDecreased = true;
            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", lifecycleStateAtTimeOfOOM, itemOutOfMemory);

            for (WindowLocation l : WindowLocation.values()) {
                if (l != WindowLocation.IN_VIEW) {
                    l.setLifecycleState(LifecycleState.OUTSIDE);
                }
            }
            _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0L, true);

        } else if (lifecycleStateAtTimeOfOOM == LifecycleState.IN_VIEW) {
            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", lifecycleStateAtTimeOfOOM, itemOutOfMemory.getClass().getSimpleName(), 3000);
            _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 3000L, true);
        } else {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", lifecycleStateAtTimeOfOOM, itemOutOfMemory);
        }
    }

    public synchronized void onLifecycleWindowsInvalidated() {
        for (WindowLocation l : WindowLocation.values()) {
            l.reset();
        }

        _loadWindowsDecreased = false;
        _outOfMemoryContent.clear();
        _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0L, true);
    }

    private final Runnable _invalidateReservedMemoryRunnable = new Runnable() {
        @Override
        public void run() {
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };
}
