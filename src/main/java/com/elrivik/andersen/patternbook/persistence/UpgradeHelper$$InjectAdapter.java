/*
 * Dagger binding that builds UpgradeHelper and fills its four injected fields. The linker calls
 * attach first, which looks up each dependency's binding by its class-name key. getDependencies
 * reports those bindings to the graph, and get creates the object and then calls injectMembers,
 * which copies each binding's current instance into the matching field. attach must run before get
 * or injectMembers, or the binding fields are still null.
 */
package com.elrivik.andersen.patternbook.persistence;

import com.elrivik.andersen.patternbook.entitlement.EntitlementService;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.SharedPreferencesFactory;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for {@link UpgradeHelper}.
 */
public final class UpgradeHelper$$InjectAdapter
        extends Binding<UpgradeHelper>
        implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
    private Binding<EntitlementService> _entitlementService;
    private Binding<FileUtils> _fileUtils;
    private Binding<BackgroundExecutor> _backgroundExecutor;

    public UpgradeHelper$$InjectAdapter() {
        // The arguments are the provide key, the members-injection key, a singleton flag set to
        // true to match the @Singleton annotation on UpgradeHelper, and the class that requires
        // the binding.
        super("com.elrivik.andersen.patternbook.persistence.UpgradeHelper", "members/com.elrivik.andersen.patternbook.persistence.UpgradeHelper", true, UpgradeHelper.class);
    }

    @Override
    public void attach(Linker linker) {
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.SharedPreferencesFactory", UpgradeHelper.class);
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elrivik.andersen.patternbook.entitlement.EntitlementService", UpgradeHelper.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.FileUtils", UpgradeHelper.class);
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", UpgradeHelper.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four are field dependencies and the constructor takes no arguments, so nothing goes
        // into getBindings.
        injectMembersBindings.add(_sharedPreferencesFactory);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_backgroundExecutor);
    }

    @Override
    public UpgradeHelper get() {
        // The new instance's injected fields stay null until injectMembers returns.
        UpgradeHelper result = new UpgradeHelper();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(UpgradeHelper object) {
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
        object._entitlementService = _entitlementService.get();
        object._fileUtils = _fileUtils.get();
        object._backgroundExecutor = _backgroundExecutor.get();
    }
}
