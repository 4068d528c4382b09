/*
 * Dagger binding that builds and injects StorageUtils. The linker first calls attach to look up
 * one binding per dependency by its key string. getDependencies then reports which of those
 * bindings feed the constructor and which feed fields. Later, get constructs the object from the
 * four constructor bindings and fills the three @Inject fields through injectMembers. attach must
 * run before get or injectMembers, since until then every binding field is null.
 */
package com.elrivik.andersen.patternbook.utils;

import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manual binding between the binding key com.elrivik.andersen.patternbook.utils.StorageUtils and a
 * JIT Binding.
 */
public final class StorageUtils$$InjectAdapter
    extends Binding<StorageUtils>
    implements MembersInjector<StorageUtils>, Provider<StorageUtils> {
    /**
     * Dependency bindings; they are assigned only in attach and read in get and injectMembers.
     */
    private Binding<DeviceUtils> deviceUtilsBinding;
    private Binding<FileUtils> fileUtilsBinding;
    private Binding<StorageLocationFactory> storageLocationFactoryBinding;
    private Binding<ActivityLifecycleService> activityLifecycleServiceBinding;
    private Binding<BackgroundExecutor> backgroundExecutorBinding;
    private Binding<SharedPreferencesFactory> sharedPreferencesFactoryBinding;
    private Binding<SignalFactory> signalFactoryBinding;

    public StorageUtils$$InjectAdapter() {
        // The first key provides StorageUtils and the "members/" key identifies its field
        // injection. The true flag matches the class's @Singleton annotation.
        super("com.elrivik.andersen.patternbook.utils.StorageUtils", "members/com.elrivik.andersen.patternbook.utils.StorageUtils", true, StorageUtils.class);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each key is the dependency's fully qualified class name, and StorageUtils.class is
        // passed as the requester of every binding.
        sharedPreferencesFactoryBinding = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.SharedPreferencesFactory", StorageUtils.class);
        backgroundExecutorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", StorageUtils.class);
        signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory", StorageUtils.class);
        activityLifecycleServiceBinding = (Binding<ActivityLifecycleService>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.ActivityLifecycleService", StorageUtils.class);
        deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.DeviceUtils", StorageUtils.class);
        fileUtilsBinding = (Binding<FileUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.FileUtils", StorageUtils.class);
        storageLocationFactoryBinding = (Binding<StorageLocationFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.StorageLocationFactory", StorageUtils.class);
    }
    
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The four types that StorageUtils' constructor takes go into getBindings; the three field
        // dependencies go into injectMembersBindings.
        getBindings.add(sharedPreferencesFactoryBinding);
        getBindings.add(backgroundExecutorBinding);
        getBindings.add(signalFactoryBinding);
        getBindings.add(activityLifecycleServiceBinding);
        injectMembersBindings.add(deviceUtilsBinding);
        injectMembersBindings.add(fileUtilsBinding);
        injectMembersBindings.add(storageLocationFactoryBinding);
    }
    
    @Override
    public StorageUtils get() {
        // Arguments follow the constructor's parameter order. Fields are injected only after the
        // constructor returns, so the constructor body cannot use _deviceUtils, _fileUtils or
        // _storageLocationFactory.
        StorageUtils result = new StorageUtils(sharedPreferencesFactoryBinding.get(), backgroundExecutorBinding.get(), signalFactoryBinding.get(), activityLifecycleServiceBinding.get());
        injectMembers(result);
        return result;
    }
    
    @Override
    public void injectMembers(StorageUtils object) {
        object._deviceUtils = deviceUtilsBinding.get();
        object._fileUtils = fileUtilsBinding.get();
        object._storageLocationFactory = storageLocationFactoryBinding.get();
    }
}
