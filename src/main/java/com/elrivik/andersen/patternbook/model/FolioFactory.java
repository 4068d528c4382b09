/*
 * Creates model objects that need both constructor arguments and injected fields. Each create
 * method calls the matching constructor, has the application ObjectGraph inject the new object's
 * fields, and then calls postConstruct. Because of that order, postConstruct can rely on the
 * injected dependencies. A Folio is handed this factory itself, and a single factory is shared as
 * a singleton.
 */
package com.elrivik.andersen.patternbook.model;

import com.elrivik.andersen.patternbook.model.vo.ArticleDescriptor;
import com.elrivik.andersen.patternbook.model.vo.FolioDescriptor;
import com.elrivik.andersen.patternbook.model.vo.SectionDescriptor;
import com.elrivik.andersen.patternbook.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioFactory
{
    // ///////////////////////////////////////////////////////////////////////////
    // Dependency injected fields
    // ///////////////////////////////////////////////////////////////////////////
    @Inject ObjectGraph applicationGraph;

    // ///////////////////////////////////////////////////////////////////////////
    // Factory creation methods
    // ///////////////////////////////////////////////////////////////////////////

    @Inject public FolioFactory()
    {
    }

    public Folio createFolio(FolioDescriptor folioDescriptor)
    {
        Folio folio = new Folio(folioDescriptor, this);
        // Injection must come before postConstruct; in the reverse order, setup would run while
        // the injected fields are still null.
        applicationGraph.inject(folio);
        folio.postConstruct();
        return folio;
    }

    public Article createArticle(ArticleDescriptor articleDescriptor, Folio folio)
    {
        // The article is tied to the parent folio passed in, not to one found through the
        // descriptor.
        Article article = new Article(articleDescriptor, folio);
        applicationGraph.inject(article);
        article.postConstruct();
        return article;
    }

    /**
     * Takes the same ArticleDescriptor as createArticle but returns an OtherFolioPart, so the
     * caller chooses which kind to build.
     */
    public OtherFolioPart createOtherFolioPart(ArticleDescriptor articleDescriptor, Folio folio)
    {
        OtherFolioPart otherFolioPart = new OtherFolioPart(articleDescriptor, folio);
        applicationGraph.inject(otherFolioPart);
        otherFolioPart.postConstruct();
        return otherFolioPart;
    }

    public Section createSection(SectionDescriptor sectionDescriptor, Folio folio)
    {
        Section section = new Section(sectionDescriptor, folio);
        applicationGraph.inject(section);
        section.postConstruct();
        return section;
    }

    public Subscription createSubscription(Receipt receipt)
    {
        // A subscription is built from a purchase receipt and has no parent folio.
        Subscription subscription = new Subscription(receipt);
        applicationGraph.inject(subscription);
        subscription.postConstruct();
        return subscription;
    }
}
