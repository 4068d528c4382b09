/*
 * Builds SettingsService for Dagger's object graph. attach asks the Linker for the bindings of the
 * four constructor dependencies, getDependencies reports them so the graph can link and check
 * them, and get resolves each one and passes the results to the SettingsService constructor.
 * attach must run before get, because the binding fields stay null until then.
 */
package com.elrivik.andersen.patternbook.configuration;

import com.elrivik.andersen.patternbook.utils.NetworkUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs {@link SettingsService} from its injected dependencies.
 */
public  final class SettingsService$$InjectAdapter
 extends Binding<SettingsService>
 implements Provider<SettingsService>
{
    private Binding<ConfigService>				configService;
    private Binding<LocalSettingsReader>		localSettingsReader;
    private Binding<BackgroundExecutor>			backgroundExecutor;
    private Binding<NetworkUtils>				networkUtils;

    public SettingsService$$InjectAdapter()
	{
        // The two keys are the provide key and the members key, and true marks the binding as a
        // singleton, matching the @Singleton annotation on SettingsService.
        super("com.elrivik.andersen.patternbook.configuration.SettingsService", "members/com.elrivik.andersen.patternbook.configuration.SettingsService", true, SettingsService.class);
    }

	/* ------------------------------------------------------------ */
    @Override
    public void attach(Linker linker)
	{
        // Each request is keyed by the dependency's fully qualified class name, and
        // SettingsService.class is passed as the class that needs it. The cast is unchecked
        // because the Linker returns a wildcard-typed binding.
        configService = (Binding<ConfigService>) linker.requestBinding("com.elrivik.andersen.patternbook.configuration.ConfigService", SettingsService.class);
        localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("com.elrivik.andersen.patternbook.configuration.LocalSettingsReader", SettingsService.class);
        backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", SettingsService.class);
        networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.NetworkUtils", SettingsService.class);
    }

	/* ------------------------------------------------------------ */
    @Override
    public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings)
	{
        // Only constructor dependencies are reported, so injectMembersBindings stays untouched.
        bindings.add(configService);
        bindings.add(localSettingsReader);
        bindings.add(backgroundExecutor);
        bindings.add(networkUtils);
    }

	/* ------------------------------------------------------------ */
	/** Return a {@link SettingsService} instance.
	 * @return New {@link SettingsService} instance
	 */
	@Override
	public SettingsService get()
	{
		// The argument order must match the SettingsService constructor: config service, local
		// settings reader, executor, network utilities.
		SettingsService result = new SettingsService(configService.get(), localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get());
		return result;
	}
}
