/*
 * Dagger binding for MemoryManager. The SignalFactory binding feeds the constructor, while
 * DeviceUtils and ThreadUtils are assigned as fields after construction.
 */
package com.elrivik.andersen.patternbook.content;

import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates {@link MemoryManager} instances and injects their members.
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
    private Binding<SignalFactory> _signalFactoryBinding;
    private Binding<DeviceUtils> _deviceUtilsBinding;
    private Binding<ThreadUtils> _threadUtilsBinding;

    public MemoryManager$$InjectAdapter() {
        super("com.elrivik.andersen.patternbook.content.MemoryManager", "members/com.elrivik.andersen.patternbook.content.MemoryManager", true, MemoryManager.class);
    }


    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory", MemoryManager.class);
        _deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.DeviceUtils", MemoryManager.class);
        _threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils", MemoryManager.class);
    }


    /**
     * SignalFactory is listed under getBindings because it is a constructor argument. The other
     * two are members-only dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(_signalFactoryBinding);
        injectMembersBindings.add(_deviceUtilsBinding);
        injectMembersBindings.add(_threadUtilsBinding);
    }


    /**
     * MemoryManager's constructor already injects itself through the application graph and reads
     * _deviceUtils there to size its budget. injectMembers then assigns the two fields again from
     * these bindings.
     */
    @Override
    public MemoryManager get() {
        MemoryManager result = new MemoryManager(_signalFactoryBinding.get());
        injectMembers(result);
        return result;
    }


    /**
     * These direct field writes need the DeviceUtils and ThreadUtils fields to stay non-private
     * and in the same package.
     */
    @Override
    public void injectMembers(MemoryManager object) {
        object._deviceUtils = _deviceUtilsBinding.get();
        object._threadUtils = _threadUtilsBinding.get();
    }

}
