package com.elrivik.andersen.patternbook.library.operation;

import com.elrivik.andersen.patternbook.auth.AuthenticationProvider;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.entitlement.EntitlementService;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.persistence.PersistenceManager;
import com.elrivik.andersen.patternbook.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} implementation which can inject members of a given object, as well as provide
 * instances of the type.
 * NOTE: This is a generated class. Any modifications will be overwritten during compile time.
 */
public final class SignOut$$InjectAdapter extends Binding<SignOut> implements MembersInjector<SignOut>,
        Provider<SignOut> {
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<EntitlementService> _entitlementService;
    private Binding<LibraryModel> _libraryModel;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<SettingsService> _settingsService;
    private Binding<Operation> supertype;

    public SignOut$$InjectAdapter() {
        super("com.elrivik.andersen.patternbook.library.operation.SignOut", "members/com.elrivik.andersen.patternbook.library.operation.SignOut", false, SignOut.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        _authenticationProvider = (Binding<AuthenticationProvider>)linker.requestBinding("com.elrivik.andersen.patternbook.auth.AuthenticationProvider", SignOut.class);
        _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.elrivik.andersen.patternbook.entitlement.EntitlementService", SignOut.class);
        _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.elrivik.andersen.patternbook.library.model.LibraryModel", SignOut.class);
        _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.elrivik.andersen.patternbook.utils.NetworkUtils", SignOut.class);
        _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.elrivik.andersen.patternbook.persistence.PersistenceManager", SignOut.class);
        _settingsService = (Binding<SettingsService>)linker.requestBinding("com.elrivik.andersen.patternbook.configuration.SettingsService", SignOut.class);
        supertype = (Binding<Operation>)linker.requestBinding("members/com.elrivik.andersen.patternbook.library.operation.Operation", SignOut.class, false, true);
    }

    /**
     * Used internally obtain dependency information, such as for cyclical graphs.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns a fully-injected instance of this binding.
     */
    @Override
    public SignOut get() {
        SignOut result = new SignOut();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@literal @}Inject annotated fields in the given instance,
     * satisfying its dependencies.
     */
    @Override
    public void injectMembers(SignOut object) {
        object._authenticationProvider = _authenticationProvider.get();
        object._entitlementService = _entitlementService.get();
        object._libraryModel = _libraryModel.get();
        object._networkUtils = _networkUtils.get();
        object._persistenceManager = _persistenceManager.get();
        object._settingsService = _settingsService.get();
        supertype.injectMembers(object);
    }
}
