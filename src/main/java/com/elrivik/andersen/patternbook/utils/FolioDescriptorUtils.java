package com.elrivik.andersen.patternbook.utils;

import com.google.common.base.Strings;
import com.elrivik.andersen.patternbook.foliomodel.SupportedOrientations;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.vo.ArticleDescriptor;
import com.elrivik.andersen.patternbook.model.vo.FolioDescriptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioDescriptorUtils
{
    @Inject LibraryModel _libraryModel;

    @Inject
    public FolioDescriptorUtils()
    {
    }

    /**
     * Figures out the supported orientations of this collection by combining the supported
     * orientations of its articles, where the least-permissive orientation supported by the articles
     * is considered to be the supported orientation of the collection, e.g., if the folio has two
     * articles that support different orientations, the folio only supports orientations that meet
     * the requirements of both articles.
     * 
     * @return The overall supported orientation of this collection's articles, or null if it has
     *         no articles.
     */
    public SupportedOrientations evaluateSupportedOrientations(FolioDescriptor folio)
    {
        // Figure out what we support at the start and refine it down as we iterate
        SupportedOrientations possibleOrientation = null;
        if (!folio.articleDescriptors.isEmpty())
        {
            possibleOrientation = folio.articleDescriptors.get(0).orientations;
            for (ArticleDescriptor descriptor : folio.articleDescriptors)
            {
                // Make sure to ignore articles for which we don't have orientations (can be null)
                if (descriptor.orientations != null)
                {
                    possibleOrientation =
                            SupportedOrientations.lowestCommonSupportedOrientation(
                                    possibleOrientation, descriptor.orientations);

                    // Bail early if there are no common supported orientations
                    if (possibleOrientation == SupportedOrientations.NONE)
                    {
                        break;
                    }
                }
            }
        }

        return possibleOrientation;
    }

    public boolean isViewable(FolioDescriptor folio)
    {
        Folio libraryFolio = _libraryModel.getFolios().get(folio.id);
        return libraryFolio != null && libraryFolio.isViewable();
    }

    public boolean isStage(FolioDescriptor folio)
    {
        // Stage folios have nonempty subpaths
        return !Strings.isNullOrEmpty(folio.subpath);
    }

}
