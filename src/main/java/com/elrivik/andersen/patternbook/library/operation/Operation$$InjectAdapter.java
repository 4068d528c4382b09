/*
 * Lets Dagger both create and field-inject Operation. attach resolves bindings for
 * OperationManager, SignalFactory and BackgroundExecutor, and getDependencies reports them as
 * member-injection dependencies. get builds a new Operation with the no-argument constructor and
 * injects it, and injectMembers assigns the three fields. Subclass adapters, such as
 * LoadPreview's, reach injectMembers through their supertype binding.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Operation$$InjectAdapter extends Binding<Operation> implements MembersInjector<Operation>, Provider<Operation>
{
	private Binding<OperationManager> _operationManager;
	private Binding<SignalFactory>    _signalFactory;
    private Binding<BackgroundExecutor> _executor;

	public Operation$$InjectAdapter()
	{
		// Unlike the LoadPreview binding, this has a provider key as well as a members key, so
		// Operation itself can be requested; false marks it as not a singleton, so each get
		// returns a new instance.
		super("com.elrivik.andersen.patternbook.library.operation.Operation<T>", "members/com.elrivik.andersen.patternbook.library.operation.Operation", false, Operation.class);
	}

	@Override
	public void attach(Linker linker)
	{
		_operationManager = (Binding<OperationManager>) linker.requestBinding(
				"com.elrivik.andersen.patternbook.library.operation.OperationManager", Operation.class);
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory", Operation.class);
		_executor      = (Binding<BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", Operation.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_operationManager);
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(_executor);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Operation get()
	{
		Operation result = new Operation();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(Operation object)
	{
		object._operationManager = _operationManager.get();
		object._signalFactory = _signalFactory.get();
		object._executor      = _executor.get();
	}

}
