/*
 * Folio descriptor for a content stack: an id, portrait and landscape asset and overlay lists,
 * layout and scrolling options, and article metadata such as title, author, tags and content
 * flags. The constructor gives the strings empty values and the tag, intent and metadata holders
 * empty collections. It leaves contentId, subFolio, toc and the four asset and overlay lists null,
 * so code that reads them must check for null.
 */
package com.elrivik.andersen.patternbook.foliomodel.parser;

import android.net.Uri;

import com.elrivik.andersen.patternbook.foliomodel.LayoutType;
import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.foliomodel.SupportedOrientations;
import com.elrivik.andersen.patternbook.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Model for a simple folio.
 */
class ContentStack extends FolioDescriptor
{
    /**
     * A fixed serial version keeps serialized instances compatible while the fields stay
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    public String contentId;
    public String subFolio;
    public SupportedOrientations smoothScrolling;
    public List<ContentStackAsset> portraitAssets;
    public List<ContentStackAsset> landscapeAssets;
    public List<Overlay> portraitOverlays;
    public List<Overlay> landscapeOverlays;
    public LayoutType layout;
    public boolean alwaysDisplayOverlays;
    public boolean enableZooming;

    /*
     * Metadata members.
     */

    public String title;
    public String description;
    public String author;
    public String kicker;
    public ArrayList<String> tags;
    public ArrayList<String> intents;
    public boolean hasPhoto;
    public boolean hasVideo;
    public boolean hasAudio;
    public boolean hasSlideshow;
    public boolean isAdvertisement;
    public boolean hideFromToc;
    public HashMap<String, String> otherMetadata;
    public Uri toc;
    public String section;
    public boolean isTrustedContent;

    /*
     * Constructors.
     */

    public ContentStack()
    {
        // Defaults are no smooth-scrolling orientation, vertical layout, overlays always shown and
        // zooming off.
        smoothScrolling = SupportedOrientations.NONE;
        layout = LayoutType.VERTICAL;
        alwaysDisplayOverlays = true;
        enableZooming = false;
        title = "";
        description = "";
        author = "";
        kicker = "";
        tags = new ArrayList<>();
        intents = new ArrayList<>();
        hasPhoto = false;
        hasVideo = false;
        hasAudio = false;
        hasSlideshow = false;
        isAdvertisement = false;
        hideFromToc = false;
        otherMetadata = new HashMap<>();
        section = "";
        isTrustedContent = false;
    }
}
