package com.elrivik.andersen.patternbook.content;

import com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.image.BitmapFactory;
import com.elrivik.andersen.patternbook.pdf.PdfManager;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} implementation for ContentFactory.
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements MembersInjector<ContentFactory>, Provider<ContentFactory>
{
    private Binding<RendererFactory> _rendererFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<PdfManager> _pdfManager;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<SignalFactory> _signalFactory;
    private Binding<ActivityLifecycleService> _activityLifecycleService;

    /**
     * Create a new <code>ContentFactory$$InjectAdapter</code> binding.
     * <p/>
     * You shouldn't need to normally call this constructor.
     */
    public ContentFactory$$InjectAdapter()
    {
        super("com.elrivik.andersen.patternbook.content.ContentFactory", "members/com.elrivik.andersen.patternbook.content.ContentFactory", true, ContentFactory.class);

    }

    /**
     * Linkage resolution.
     * <p/>
     * You shouldn't need to normally call this method.
     *
     * @param linker Used to help link the necessary dependencies
     */
    @Override
    public void attach(Linker linker)
    {
        _rendererFactory = (Binding<RendererFactory>)linker.requestBinding("com.elrivik.andersen.patternbook.content.RendererFactory", ContentFactory.class);
        _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils", ContentFactory.class);
        _bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("com.elrivik.andersen.patternbook.image.BitmapFactory", ContentFactory.class);
        _pdfManager = (Binding<PdfManager>)linker.requestBinding("com.elrivik.andersen.patternbook.pdf.PdfManager", ContentFactory.class);
        _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("com.elrivik.andersen.patternbook.folioview.model.FolioViewModel", ContentFactory.class);
        _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory", ContentFactory.class);
        _activityLifecycleService = (Binding<ActivityLifecycleService>)linker.requestBinding("com.elrivik.andersen.patternbook.utils.ActivityLifecycleService", ContentFactory.class);
    }

    /**
     * Return the bindings of the transitive dependencies.
     *
     * @param getBindings         A collection to contain the dependency bindings.
     * @param injectMembersBindings A collection to contain the injectMembers
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_rendererFactory);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_pdfManager);
        injectMembersBindings.add(_folioViewModel);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_activityLifecycleService);
    }

    /**
     * Returns the fully provisioned instance satisfying the contract for
     * {@code Provider<ContentFactory>}.
     *
     * @return The fully provisioned instance.
     */
    @Override
    public ContentFactory get()
    {
        ContentFactory result = new ContentFactory();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * satisfying the contract for {@code MembersInjector<ContentFactory>}.
     *
     * @param object An instance of ContentFactory
     */
    @Override
    public void injectMembers(ContentFactory object)
    {
        object._rendererFactory = _rendererFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._pdfManager = _pdfManager.get();
        object._folioViewModel = _folioViewModel.get();
        object._signalFactory = _signalFactory.get();
        object._activityLifecycleService = _activityLifecycleService.get();
    }
}
