/*
 * Supplies RendererFactory instances to the dependency-injection graph in two steps. attach() must
 * run first to look up a binding for each of the six dependencies by class-name key. get() then
 * builds the factory with the executor as its constructor argument and calls injectMembers() to
 * fill the five remaining fields. getDependencies() reports the executor as a construction
 * dependency and the other five as member dependencies, so the graph can order and validate them.
 */
package com.elrivik.andersen.patternbook.content;

import com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils;
import com.elrivik.andersen.patternbook.image.BitmapFactory;
import com.elrivik.andersen.patternbook.pdf.PdfManager;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of the members and classes annotated with
 * javax.inject annotations If the constructors of those classes are annotated
 * with &#064;Inject, this adapter will inject the constructed instances with
 * values of those annotated members.
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory>
        implements MembersInjector<RendererFactory>, Provider<RendererFactory>
{
    /**
     * Only this binding feeds the constructor; the other five feed fields set in injectMembers().
     */
    private Binding<BackgroundExecutor> executorBinding;
    private Binding<PdfManager> pdfManagerBinding;
    private Binding<FolioViewUtils> folioViewUtilsBinding;
    private Binding<BitmapFactory> bitmapFactoryBinding;
    private Binding<ThreadUtils> threadUtilsBinding;
    private Binding<FileUtils> fileUtilsBinding;

    public RendererFactory$$InjectAdapter()
    {
        // Passes the key for providing the type, the key for injecting its members, the singleton
        // flag and the class that requires the binding.
        super("com.elrivik.andersen.patternbook.content.RendererFactory",
				"members/com.elrivik.andersen.patternbook.content.RendererFactory", true,
				RendererFactory.class);
	}

	
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		// Each request is keyed by fully qualified class name and tagged with RendererFactory as
		// the requester; the casts are unchecked because the linker returns wildcard bindings.
		executorBinding = (Binding<BackgroundExecutor>) linker
				.requestBinding(
						"com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor",
						RendererFactory.class);
		pdfManagerBinding = (Binding<PdfManager>) linker.requestBinding(
				"com.elrivik.andersen.patternbook.pdf.PdfManager",
				RendererFactory.class);
		folioViewUtilsBinding = (Binding<FolioViewUtils>) linker
				.requestBinding(
						"com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils",
						RendererFactory.class);
		bitmapFactoryBinding = (Binding<BitmapFactory>) linker
				.requestBinding(
						"com.elrivik.andersen.patternbook.image.BitmapFactory",
						RendererFactory.class);
		threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding(
				"com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils",
				RendererFactory.class);
		fileUtilsBinding = (Binding<FileUtils>) linker
        .requestBinding("com.elrivik.andersen.patternbook.utils.FileUtils", RendererFactory.class);
  }

	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		// The constructor dependency goes into getBindings, and the field dependencies go into
		// injectMembersBindings.
		getBindings.add(executorBinding);
		injectMembersBindings.add(pdfManagerBinding);
		injectMembersBindings.add(folioViewUtilsBinding);
		injectMembersBindings.add(bitmapFactoryBinding);
		injectMembersBindings.add(threadUtilsBinding);
		injectMembersBindings.add(fileUtilsBinding);
	}

    @Override 
	public RendererFactory get() {
		// The constructor builds both schedulers from this executor, so the executor must be
		// resolved before any field is set.
		RendererFactory newBinder = new RendererFactory(executorBinding.get());
		injectMembers(newBinder);
        return newBinder;
    }
 
    @Override 
	public void injectMembers(RendererFactory rendererFactory)
    {
        // Fields are assigned directly after construction, so they need package access in
        // RendererFactory, and its constructor cannot rely on them.
        rendererFactory._pdfManager = pdfManagerBinding.get();
        rendererFactory._folioViewUtils = folioViewUtilsBinding.get();
        rendererFactory._bitmapFactory = bitmapFactoryBinding.get();
        rendererFactory._threadUtils = threadUtilsBinding.get();
        rendererFactory._fileUtils = fileUtilsBinding.get();
  }
}
