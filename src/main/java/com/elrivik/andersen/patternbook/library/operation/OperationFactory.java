/*
 * Builds each kind of library operation in one fixed sequence: construct it with its arguments,
 * optionally set the caller's id, inject members from the application object graph, call
 * postConstruct, and, for folio- and section-based downloads, updates and archives, attach the
 * target afterwards through a setter. Every create method returns a fresh instance. Apart from the
 * graph reference the factory holds no state, so the one singleton can serve any caller. The
 * overloads without an id pass null and leave the id unset; OperationManager.registerOperation
 * replaces a null id with a generated one.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.FolioPart;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.model.Section;
import com.elrivik.andersen.patternbook.purchasing.PurchasingActivity;
import com.elrivik.andersen.patternbook.purchasing.PurchasingService;
import com.elrivik.andersen.patternbook.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationFactory
{
    /**
     * Filled by the injector before any create method may run; every create method dereferences
     * it, so an instance built with plain new throws NullPointerException on its first create
     * call.
     */
    @Inject
    ObjectGraph _applicationGraph;

    @Inject
    public OperationFactory()
    {

    }

    /**
     * Injection comes before postConstruct so the operation's injected fields are already set when
     * postConstruct runs.
     */
    public LibraryUpdate createUpdate(String id, LibraryModel model)
    {
        LibraryUpdate result = new LibraryUpdate(model);
        result.setId(id);

        _applicationGraph.inject(result);
        result.postConstruct();

        return result;
    }

    public GetFolioInfo createGetFolioInfo(String id, String folioId, LibraryModel libraryModel)
    {
        GetFolioInfo result = new GetFolioInfo(libraryModel, folioId);
        result.setId(id);

        _applicationGraph.inject(result);
        result.postConstruct();

        return result;
    }

    public LibraryUpdate createUpdate(LibraryModel model)
    {
        // Delegates with a null id, so the id stays unset until something else assigns one.
        return createUpdate(null, model);
    }

    public SignIn createSignIn(String id, String username, String password, String code)
    {
        SignIn result = new SignIn(username, password, code);
        result.setId(id);

        _applicationGraph.inject(result);
        result.postConstruct();

        return result;
    }

    public SignIn createSignIn(String username, String password, String code)
    {
        return createSignIn(null, username, password, code);
    }

    public SignOut createSignOut(String id)
    {
        SignOut result = new SignOut();
        result.setId(id);

        _applicationGraph.inject(result);
        result.postConstruct();

        return result;
    }

    public SignOut createSignOut()
    {
        return createSignOut(null);
    }

    /**
     * RegisterReceipt, the section operations, PartDownload and the parse operations take no id,
     * so setId is never called for them and their id is whatever their own constructor leaves.
     */
    public Subscribe createSubscribe(String id,
                                       LibraryModel libraryModel,
                                       String productId,
                                       PurchasingService.PurchaseResponse purchaseResponse)
    {
        Subscribe result = new Subscribe(libraryModel, productId, purchaseResponse);
        result.setId(id);

        _applicationGraph.inject(result);
        result.postConstruct();

        return result;
    }

    public Subscribe createSubscribe(LibraryModel libraryModel,
                                       String productId,
                                       PurchasingService.PurchaseResponse purchaseResponse)
    {
        return createSubscribe(null, libraryModel, productId, purchaseResponse);
    }

    public FolioDownload createFolioDownload(String id, Folio folio)
    {
        FolioDownload result = new FolioDownload();
        result.setId(id);

        _applicationGraph.inject(result);
        result.postConstruct();

        // The folio is set only after postConstruct, so postConstruct runs before this operation
        // knows its folio; FolioUpdate, FolioArchive and both section operations follow the same
        // order.
        result.setFolio(folio);

        return result;
    }

    public FolioDownload createFolioDownload(Folio folio)
    {
        return createFolioDownload(null, folio);
    }

    public FolioUpdate createFolioUpdate(Folio folio)
    {
        return createFolioUpdate(null, folio);
    }

    public FolioUpdate createFolioUpdate(String id, Folio folio)
    {
        FolioUpdate result = new FolioUpdate();
        result.setId(id);

        _applicationGraph.inject(result);
        result.postConstruct();

        result.setFolio(folio);

        return result;
    }

    public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity purchaser)
    {
        return createFolioPurchase(null, folio, purchaser);
    }

    public FolioPurchase createFolioPurchase(
            String id,
            Folio folio,
            PurchasingActivity purchaser)
    {
        FolioPurchase result = new FolioPurchase(folio, purchaser);
        result.setId(id);

        _applicationGraph.inject(result);
        result.postConstruct();

        return result;
    }

    /**
     * No id is set here; folio and receipt both reach the constructor, so
     * RegisterReceipt.postConstruct can already use the folio as owner.
     */
    public RegisterReceipt createRegisterReceipt(Folio folio, Receipt receipt)
    {
        RegisterReceipt result = new RegisterReceipt(folio, receipt);

        _applicationGraph.inject(result);
        result.postConstruct();

        return result;
    }

    public FolioArchive createFolioArchive(Folio folio)
    {
        return createFolioArchive(null, folio);
    }

    public FolioArchive createFolioArchive(String id, Folio folio)
    {
        FolioArchive result = new FolioArchive();
        result.setId(id);

        _applicationGraph.inject(result);
        result.postConstruct();

        result.setFolio(folio);

        return result;
    }

    /**
     * Width and height are forwarded unchanged; this method neither checks nor scales them.
     */
    public LoadPreview createLoadPreview(
            String id,
            Folio folio,
            Orientation orientation,
            int width,
            int height)
    {
        LoadPreview result = new LoadPreview(folio, orientation, width, height);
        result.setId(id);

        _applicationGraph.inject(result);
        result.postConstruct();

        return result;
    }

    public ViewFolio createViewFolio(String id, Folio folio)
    {
        ViewFolio result = new ViewFolio(folio);
        result.setId(id);

        _applicationGraph.inject(result);
        result.postConstruct();

        return result;
    }

    public SectionDownload createSectionDownload(Section section)
    {
        SectionDownload result = new SectionDownload();

        _applicationGraph.inject(result);
        result.postConstruct();

        result.setSection(section);

        return result;
    }

    public SectionUpdate createSectionUpdate(Section section)
    {
        SectionUpdate result = new SectionUpdate();

        _applicationGraph.inject(result);
        result.postConstruct();

        result.setSection(section);

        return result;
    }

    /**
     * FolioPart<?> accepts a part of any content type; the part goes to the constructor rather
     * than a setter, so it is in place before injection and postConstruct.
     */
    public PartDownload createPartDownload(FolioPart<?> part)
    {
        PartDownload result = new PartDownload(part);

        _applicationGraph.inject(result);
        result.postConstruct();

        return result;
    }

    /**
     * The int filter is passed through as is, with no check here.
     */
    public FolioParse createFolioParse(Folio folio, int filter)
    {
        FolioParse result = new FolioParse(folio, filter);

        _applicationGraph.inject(result);
        result.postConstruct();

        return result;
    }

    /**
     * populateRelationships is forwarded to ArticleParse unchanged.
     */
    public ArticleParse createArticleParse(Article article, boolean populateRelationships)
    {
        ArticleParse result = new ArticleParse(article, populateRelationships);

        _applicationGraph.inject(result);
        result.postConstruct();

        return result;
    }
}
