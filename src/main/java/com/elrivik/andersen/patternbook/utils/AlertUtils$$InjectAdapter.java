/*
 * Builds the single AlertUtils by field injection. attach asks the linker for the
 * PreferencesService, NetworkUtils and ThreadUtils bindings. get calls the no-argument constructor
 * and then injectMembers, which copies each binding's instance into the matching package-private
 * field. attach must run before get or injectMembers, because the binding fields start null.
 */
package com.elrivik.andersen.patternbook.utils;

import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils> implements
        MembersInjector<AlertUtils>, Provider<AlertUtils>
{

    private Binding<PreferencesService> _preferencesService;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ThreadUtils> _threadUtils;

    public AlertUtils$$InjectAdapter()
    {

        // The true argument marks the binding as a singleton.
        super("com.elrivik.andersen.patternbook.utils.AlertUtils",
                "members/com.elrivik.andersen.patternbook.utils.AlertUtils", true, AlertUtils.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {

        _preferencesService = (Binding<PreferencesService>)
                linker.requestBinding("com.elrivik.andersen.patternbook.utils.PreferencesService",
                        AlertUtils.class);

        _networkUtils = (Binding<NetworkUtils>)
                linker.requestBinding("com.elrivik.andersen.patternbook.utils.NetworkUtils",
                        AlertUtils.class);

        _threadUtils = (Binding<ThreadUtils>)
                linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils",
                        AlertUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injections, Set<Binding<?>> dependencies)
    {

        // All three go in the second set because injectMembers consumes them, not the constructor;
        // the first set stays empty since the constructor takes no arguments.
        dependencies.add(_preferencesService);
        dependencies.add(_networkUtils);
        dependencies.add(_threadUtils);
    }

    @Override
    public AlertUtils get()
    {

        AlertUtils result = new AlertUtils();
        // Until this call the new instance's three fields are null, so it must not be handed out
        // before injection.
        injectMembers(result);

        return result;
    }

    @Override
    public void injectMembers(AlertUtils alertUtils)
    {

        alertUtils._preferencesService = _preferencesService.get();
        alertUtils._networkUtils = _networkUtils.get();
        alertUtils._threadUtils = _threadUtils.get();
    }
}
