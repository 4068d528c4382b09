/*
 * Turns XML responses from the distribution server into FolioDescriptor and ArticleDescriptor
 * objects, using an XmlPullParser created by BaseXmlParser. Each public entry point builds a
 * parser over the stream and moves to the root element. All of them except parseManifestResponse
 * then require a "results" root whose status is "success" before walking its children. Every
 * private helper starts with parser.require on its own start tag and loops until the matching
 * END_TAG, handing known child tags to deeper helpers and passing the rest to skipTag. Because of
 * this, each helper returns with the parser on its closing tag, so the caller's loop can simply
 * call next() again. The entry points that declare DistributionParserException close the input
 * stream in a finally block and wrap IOException and XmlPullParserException in that exception.
 */
package com.elrivik.andersen.patternbook.distribution;

import com.google.common.base.Strings;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.LayoutType;
import com.elrivik.andersen.patternbook.foliomodel.SupportedOrientations;
import com.elrivik.andersen.patternbook.foliomodel.TargetDimension;
import com.elrivik.andersen.patternbook.model.DistributionState;
import com.elrivik.andersen.patternbook.model.vo.ArticleDescriptor;
import com.elrivik.andersen.patternbook.model.vo.DownloadPriority;
import com.elrivik.andersen.patternbook.model.vo.FolioDescriptor;
import com.elrivik.andersen.patternbook.utils.BaseXmlParser;
import com.elrivik.andersen.patternbook.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds only static methods; the private constructor stops instances from being made.
 */
public class DistributionXmlParser extends BaseXmlParser {

    /**
     * Names of article child elements that parseMetadataArticle passes to parseContentElement; any
     * other child is logged as unexpected and skipped. Every name here needs a matching branch in
     * parseContentElement, because a listed element with no branch would be left unconsumed and
     * its inner events would reach the article loop.
     */
    private static Set<String> CONTENT_TAGS = new HashSet<String>();

    /**
     * Used by parseIssueTag when an issue has no formatVersion attribute; parseCatalogIssue leaves
     * formatVersion untouched in that case instead.
     */
    protected static final Version DEFAULT_FORMAT_VERSION = new Version(1, 0, 0);

    static {
        CONTENT_TAGS.add("author");
        CONTENT_TAGS.add("description");
        CONTENT_TAGS.add("hasAudio");
        CONTENT_TAGS.add("hasPhoto");
        CONTENT_TAGS.add("hasSlideshow");
        CONTENT_TAGS.add("hasVideo");
        CONTENT_TAGS.add("hideFromTOC");
        CONTENT_TAGS.add("isAdvertisement");
        CONTENT_TAGS.add("kicker");
        CONTENT_TAGS.add("landscapeAssets");
        CONTENT_TAGS.add("layout");
        CONTENT_TAGS.add("orientation");
        CONTENT_TAGS.add("portraitAssets");
        CONTENT_TAGS.add("section");
        CONTENT_TAGS.add("smoothScrolling");
        CONTENT_TAGS.add("title");
        CONTENT_TAGS.add("isTrustedContent");
    }

    private DistributionXmlParser() {
    }

    /**
     * Reads a collection response: after the status check, the folios come from the "issues"
     * child. With no issues element the result is an empty list; with several, each one replaces
     * the list, so the last one wins.
     */
    public static List<FolioDescriptor> parseFolioCollectionXml(InputStream is) throws DistributionParserException {
        List<FolioDescriptor> folios = new ArrayList<FolioDescriptor>();
        try {
            XmlPullParser parser = createParser(is);

            // go to the root tag
            parser.nextTag();
            // checkStatus throws IOException for a non-success status, and the catch below turns
            // it into DistributionParserException.
            checkStatus(parser);

            // Nested end tags are consumed by the helpers and by skipTag, so the first END_TAG
            // seen at this level is the root's own closing tag. Text and other events between
            // children are skipped by the continue.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if (parser.getName().equals("issues")) {
                    folios = parseIssuesTag(parser);

                } else {
                    skipTag(parser);
                }
            }

        } catch (IOException e) {
            throw new DistributionParserException(e);
        } catch (XmlPullParserException e) {
            throw new DistributionParserException(e);
        } finally {
            // Errors from close are swallowed, so they can neither hide the parse result nor
            // replace an exception already being thrown.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }

        return folios;
    }

    /**
     * Returns one FolioDescriptor per "issue" child, in document order; an empty issues element
     * gives an empty list.
     */
    private static List<FolioDescriptor> parseIssuesTag(XmlPullParser parser) throws XmlPullParserException, IOException,
            DistributionParserException {
        List<FolioDescriptor> folios = new ArrayList<FolioDescriptor>();
        parser.require(XmlPullParser.START_TAG, null, "issues");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("issue")) {
                folios.add(parseIssueTag(parser));

            } else {
                skipTag(parser);
            }
        }
        return folios;
    }

    /**
     * All attributes are read first, while the parser is still on the issue start tag, because the
     * child loop moves the parser away from it.
     */
    private static FolioDescriptor parseIssueTag(XmlPullParser parser) throws XmlPullParserException, IOException,
            DistributionParserException {
        FolioDescriptor folio = new FolioDescriptor();

        parser.require(XmlPullParser.START_TAG, null, "issue");
        folio.id = parser.getAttributeValue(null, "id");
        folio.productId = parser.getAttributeValue(null, "productId");
        String formatVersionAsString = parser.getAttributeValue(null, "formatVersion");
        folio.formatVersion = formatVersionAsString != null ? Version.fromString(formatVersionAsString) : DEFAULT_FORMAT_VERSION;

        folio.hasSections = convertToBoolean(parser.getAttributeValue(null, "hasSections"));

        String targetVersionString = parser.getAttributeValue(null, "targetViewer");
        // A missing targetViewer attribute gives null, not a default version.
        folio.targetViewerVersion = targetVersionString != null ? Version.fromString(targetVersionString) : null;

        // The version attribute must be present and numeric: a null or non-numeric value makes
        // Integer.parseInt throw NumberFormatException, and none of the catch clauses here or in
        // the entry point handle that exception.
        folio.serverVersion = Integer.parseInt(parser.getAttributeValue(null, "version"));
        folio.subpath = parser.getAttributeValue(null, "subpath");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("filter")) {
                folio.filter = readXmlTextNoFail(parser);

            } else if (name.equals("magazineTitle")) {
                folio.magazineTitle = readXmlTextNoFail(parser);

            } else if (name.equals("issueTitle")) {
                folio.issueTitle = readXmlTextNoFail(parser);

            } else if (name.equals("issueNumber")) {
                folio.folioNumber = readXmlTextNoFail(parser);

            } else if (name.equals("publicationDate")) {
                // A bad date is logged as a warning and leaves the field unset, so one malformed
                // date does not reject the whole folio.
                try {
                    folio.date = parseDateString(readXmlTextNoFail(parser));
                } catch (ParseException e) {
                    DpsLog.w(DpsLogCategory.DISTRIBUTION, e);
                }

            } else if (name.equals("coverDate")) {
                try {
                    folio.coverDate = parseDateString(readXmlTextNoFail(parser));
                } catch (ParseException e) {
                    DpsLog.w(DpsLogCategory.DISTRIBUTION, e);
                }

            } else if (name.equals("targetDimensions")) {
                folio.targetDimensions = parseTargetDimensionsTag(parser);

            } else if (name.equals("description")) {
                folio.description = readXmlTextNoFail(parser);

            } else if (name.equals("manifestXRef")) {
                folio.issueId = readXmlTextNoFail(parser);

            } else if (name.equals("state")) {
                folio.distributionState = DistributionState.fromString(readXmlTextNoFail(parser));

            } else if (name.equals("libraryPreviewUrl")) {
                // Both preview versions come from attributes, with 0 passed as the fallback. A
                // non-numeric value is rethrown as DistributionParserException.
                try {
                    folio.landscapePreviewVersion = convertToInt(parser.getAttributeValue(null, "landscapeVersion"), 0);
                    folio.portraitPreviewVersion = convertToInt(parser.getAttributeValue(null, "portraitVersion"), 0);
                } catch (NumberFormatException e) {
                    throw new DistributionParserException(e);
                }
                // Reading the text moves the parser to this element's end tag, which is why the
                // attributes above must be read before this call.
                readXmlText(parser);

            } else if (name.equals("brokers")) {
                folio.isFree = parseBrokersTag(parser);

            } else {
                skipTag(parser);
            }
        }
        return folio;
    }

    /**
     * Only the first "broker" child decides the result: true only if its text is exactly
     * "noChargeStore". For example, brokers holding "storeA" and then "noChargeStore" gives false.
     * An empty brokers element also gives false.
     */
    private static boolean parseBrokersTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "brokers");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("broker")) {
                String broker = readXmlTextNoFail(parser);
                // Skips the remaining siblings up to </brokers>, so returning early still leaves
                // the parser on the brokers closing tag, as the caller's loop expects.
                while (parser.nextTag() != XmlPullParser.END_TAG) {
                    skipTag(parser);
                }
                return "noChargeStore".equals(broker);
            }
            skipTag(parser);
        }
        return false;
    }

    /**
     * Takes the first "targetDimension" child's text through TargetDimension.fromString and
     * ignores any later ones. The result is null when there are none.
     */
    private static TargetDimension parseTargetDimensionsTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        TargetDimension result = null;
        parser.require(XmlPullParser.START_TAG, null, "targetDimensions");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("targetDimension")) {
                String dimension = readXmlTextNoFail(parser);
                while (parser.nextTag() != XmlPullParser.END_TAG) {
                    skipTag(parser);
                }
                result = TargetDimension.fromString(dimension);
                // The inner loop has already reached </targetDimensions>, so the outer loop must
                // stop here rather than call next() past the closing tag.
                break;
            }
            skipTag(parser);
        }
        return result;
    }

    /**
     * Returns true only when the root is "results" with status "success". It reads nothing beyond
     * the root, and it logs IO and parser errors and returns false instead of throwing.
     */
    public static boolean parseStatusResponse(InputStream is) {
        boolean success = false;

        try {
            XmlPullParser parser = createParser(is);

            // go to the root tag
            parser.nextTag();
            checkStatus(parser);
            success = true;
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }

        return success;
    }

    /**
     * Returns the response built from the last "issue" child under results, or null if there is
     * none.
     */
    public static EntitlementVerificationResponse parseEntitlementVerificationResponse(InputStream is) throws DistributionParserException {
        EntitlementVerificationResponse descriptor = null;
        try {
            XmlPullParser parser = createParser(is);

            // go to the root tag
            parser.nextTag();
            checkStatus(parser);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if (parser.getName().equals("issue")) {
                    descriptor = parseCatalogIssue(parser);

                } else {
                    skipTag(parser);
                }
            }

        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            throw new DistributionParserException("parseEntitlementVerificationResponse failed" + e.getMessage());
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            throw new DistributionParserException("parseEntitlementVerificationResponse failed" + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                }
            }
        }
        return descriptor;
    }

    /**
     * Returns a descriptor flagged updateOnly that holds only the article metadata. The articles
     * are parsed in metadata form, with child elements, not the attribute-only catalog form.
     */
    public static FolioDescriptor parseMetadataResponse(InputStream is) throws DistributionParserException {
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.updateOnly = true;
        try {
            XmlPullParser parser = createParser(is);

            // go to the root tag
            parser.nextTag();
            checkStatus(parser);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if (parser.getName().equals("articles")) {
                    descriptor.articleDescriptors = parseArticles(parser, false);

                } else {
                    skipTag(parser);
                }
            }

        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            throw new DistributionParserException(e);
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            throw new DistributionParserException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }

        return descriptor;
    }

    /**
     * Returns the text of the last "ticket" child, or null when the response has none.
     */
    public static String parseTicketResponse(InputStream is) throws DistributionParserException {
        String ticket = null;

        try {
            XmlPullParser parser = createParser(is);

            // go to the root tag
            parser.nextTag();
            checkStatus(parser);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if (parser.getName().equals("ticket")) {
                    ticket = readXmlTextNoFail(parser);

                } else {
                    skipTag(parser);
                }
            }

        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            throw new DistributionParserException(e);
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            throw new DistributionParserException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }

        return ticket;
    }

    /**
     * Skips checkStatus: a manifest's root is expected to be "folio", and parseManifestFolio
     * enforces that with require.
     */
    public static FolioDescriptor parseManifestResponse(InputStream is) throws DistributionParserException {
        FolioDescriptor folioDescriptor = null;
        try {
            XmlPullParser parser = createParser(is);
            // go to the root tag
            parser.next();
            folioDescriptor = parseManifestFolio(parser);
            // Marks the result as an update holding only what the manifest supplies: binding
            // direction and article ids with their order.
            folioDescriptor.updateOnly = true;
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            throw new DistributionParserException("parseManifestResponse failed" + e.getMessage());
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            throw new DistributionParserException("parseManifestResponse failed" + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                }
            }
        }
        return folioDescriptor;
    }

    /**
     * Requires the current event to be a "results" start tag. The status comparison ignores case,
     * so "SUCCESS" passes, while a missing status throws with the message "Server response not
     * success: null:<message>". Using IOException lets callers handle a rejected status through
     * their existing IO error paths.
     */
    protected static void checkStatus(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "results");
        String status = parser.getAttributeValue(null, "status");
        String message = parser.getAttributeValue(null, "message");

        if ((status == null) || (!status.equalsIgnoreCase("success"))) {
            throw new IOException(String.format("Server response not success: %s:%s", status, message));
        }

    }

    /**
     * Unlike parseIssueTag, the product id comes from "productID" (capital D), free status from a
     * single "broker" attribute rather than a brokers element, and downloadSize and version fall
     * back to 0. The nonce goes on the response, not on the descriptor.
     */
    private static EntitlementVerificationResponse parseCatalogIssue(XmlPullParser parser) throws XmlPullParserException,
            IOException,
            DistributionParserException {

        EntitlementVerificationResponse response = new EntitlementVerificationResponse();
        FolioDescriptor descriptor = new FolioDescriptor();
        response.folioDescriptor = descriptor;

        parser.require(XmlPullParser.START_TAG, null, "issue");
        descriptor.id = parser.getAttributeValue(null, "id");
        descriptor.downloadSize = convertToLong(parser.getAttributeValue(null, "downloadSize"), 0L);
        descriptor.serverVersion = convertToInt(parser.getAttributeValue(null, "version"), 0);
        descriptor.productId = parser.getAttributeValue(null, "productID");
        descriptor.distributionState = DistributionState.fromString(parser.getAttributeValue(null, "state"));
        descriptor.isFree = "noChargeStore".equals(parser.getAttributeValue(null, "broker"));
        response.downloadCompleteNonce = parser.getAttributeValue(null, "downloadCompleteNonce");

        String formatVersionString = parser.getAttributeValue(null, "formatVersion");
        if (formatVersionString != null) {
            descriptor.formatVersion = Version.fromString(formatVersionString);
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("articles")) {
                descriptor.articleDescriptors = parseArticles(parser, true);

            } else {
                skipTag(parser);
            }

        }
        return response;
    }

    /**
     * isCatalog chooses the article form: catalog articles carry only attributes, while metadata
     * articles carry content child elements.
     */
    private static List<ArticleDescriptor> parseArticles(XmlPullParser parser, boolean isCatalog) throws XmlPullParserException,
            IOException,
            DistributionParserException {
        List<ArticleDescriptor> list = new ArrayList<ArticleDescriptor>();

        parser.require(XmlPullParser.START_TAG, null, "articles");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("article")) {
                list.add(isCatalog ? parseCatalogArticle(parser) : parseMetadataArticle(parser));

            } else {
                skipTag(parser);
            }
        }
        return list;
    }

    /**
     * The server's "id" becomes serverId, and "manifestXref" becomes id, which links the article
     * to its manifest content stack.
     */
    private static ArticleDescriptor parseCatalogArticle(XmlPullParser parser) throws XmlPullParserException, IOException,
            DistributionParserException {
        ArticleDescriptor descriptor = new ArticleDescriptor();

        parser.require(XmlPullParser.START_TAG, null, "article");
        descriptor.serverId = parser.getAttributeValue(null, "id");
        descriptor.downloadSize = convertToLong(parser.getAttributeValue(null, "downloadSize"), -1L);
        // -1 serves as a sentinel so that a missing downloadSize ends up null rather than 0. An
        // explicit "-1" attribute also becomes null.
        if (descriptor.downloadSize.longValue() == -1L) {
            descriptor.downloadSize = null;
        }
        if (parser.getAttributeValue(null, "downloadPriority") != null) {
            descriptor.downloadPriority = DownloadPriority.fromString(parser.getAttributeValue(null, "downloadPriority"));
        }
        descriptor.md5 = parser.getAttributeValue(null, "md5");
        descriptor.id = parser.getAttributeValue(null, "manifestXref");
        descriptor.serverVersion = convertToInt(parser.getAttributeValue(null, "version"), 0);
        // Consumes the whole article element, including any children. This is why every attribute
        // is read before this line.
        skipTag(parser);

        // This check runs after skipTag, so when it throws, the parser is already past the article
        // element.
        if ((descriptor.id == null) || (descriptor.serverVersion == null) || (descriptor.serverId == null)) {
            throw new DistributionParserException("Missing required attributes");
        }
        return descriptor;
    }

    /**
     * A missing or empty version attribute leaves serverVersion unset. Only id is required, and it
     * is checked after all children have been read.
     */
    private static ArticleDescriptor parseMetadataArticle(XmlPullParser parser) throws XmlPullParserException, IOException,
            DistributionParserException {
        ArticleDescriptor descriptor = new ArticleDescriptor();

        parser.require(XmlPullParser.START_TAG, null, "article");
        descriptor.id = parser.getAttributeValue(null, "id");
        String versionAsString = parser.getAttributeValue(null, "version");
        if (!Strings.isNullOrEmpty(versionAsString)) {
            descriptor.serverVersion = convertToInt(versionAsString, 0);
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (CONTENT_TAGS.contains(name)) {
                parseContentElement(descriptor, parser);
            } else {
                DpsLog.w(DpsLogCategory.DISTRIBUTION, "Parser encountered unexpected child tag [%s] of article in metadata.", name);
                skipTag(parser);
            }
        }

        if (descriptor.id == null) {
            throw new DistributionParserException("Missing required attributes");
        }
        return descriptor;
    }

    /**
     * Each branch reads its element's text, which also consumes the element up to its end tag. An
     * unrecognised layout or smoothScrolling value reads the text but leaves the fields as they
     * were.
     */
    private static void parseContentElement(ArticleDescriptor descriptor, XmlPullParser parser) throws XmlPullParserException, IOException {
        String tag = parser.getName();

        if ("layout".equals(tag)) {
            String value = readXmlTextNoFail(parser);
            if ("vertical".equals(value)) {
                descriptor.portraitLayoutPolicy = LayoutType.VERTICAL;
                descriptor.landscapeLayoutPolicy = LayoutType.VERTICAL;
            } else if ("horizontal".equals(value)) {
                descriptor.portraitLayoutPolicy = LayoutType.HORIZONTAL;
                descriptor.landscapeLayoutPolicy = LayoutType.HORIZONTAL;
            }
        } else if ("smoothScrolling".equals(tag)) {
            String value = readXmlTextNoFail(parser);
            // These map one setting onto two orientation flags, for example "landscape" gives
            // portrait off and landscape on.
            if ("never".equals(value)) {
                descriptor.isPortraitSmoothscrolling = false;
                descriptor.isLandscapeSmoothscrolling = false;
            } else if ("landscape".equals(value)) {
                descriptor.isPortraitSmoothscrolling = false;
                descriptor.isLandscapeSmoothscrolling = true;
            } else if ("portrait".equals(value)) {
                descriptor.isPortraitSmoothscrolling = true;
                descriptor.isLandscapeSmoothscrolling = false;
            } else if ("always".equals(value)) {
                descriptor.isPortraitSmoothscrolling = true;
                descriptor.isLandscapeSmoothscrolling = true;
            }
        } else if ("author".equals(tag)) {
            descriptor.author = readXmlTextNoFail(parser);
        } else if ("description".equals(tag)) {
            descriptor.description = readXmlTextNoFail(parser);
        } else if ("hasAudio".equals(tag)) {
            descriptor.hasAudio = readTextAsBoolean(parser);
        } else if ("hasPhoto".equals(tag)) {
            descriptor.hasPhoto = readTextAsBoolean(parser);
        } else if ("hasSlideshow".equals(tag)) {
            descriptor.hasSlideshow = readTextAsBoolean(parser);
        } else if ("hasVideo".equals(tag)) {
            descriptor.hasVideo = readTextAsBoolean(parser);
        } else if ("hideFromTOC".equals(tag)) {
            descriptor.hideFromToc = readTextAsBoolean(parser);
        } else if ("isAdvertisement".equals(tag)) {
            descriptor.isAdvertisement = readTextAsBoolean(parser);
        } else if ("kicker".equals(tag)) {
            descriptor.kicker = readXmlTextNoFail(parser);
        } else if ("orientation".equals(tag)) {
            try {
                descriptor.orientations = SupportedOrientations.fromString(readXmlTextNoFail(parser));
            } catch (IllegalArgumentException e) {
                // An orientation value that SupportedOrientations cannot parse falls back to BOTH.
                descriptor.orientations = SupportedOrientations.BOTH;
            }
        } else if ("section".equals(tag)) {
            descriptor.section = readXmlTextNoFail(parser);
        } else if ("title".equals(tag)) {
            descriptor.title = readXmlTextNoFail(parser);
        } else if ("landscapeAssets".equals(tag)) {
            descriptor.landscapePages = readTextAsInt(parser);
        } else if ("portraitAssets".equals(tag)) {
            descriptor.portraitPages = readTextAsInt(parser);
        } else if ("isTrustedContent".equals(tag)) {
            descriptor.isTrustedContent = readTextAsBoolean(parser);
        }
    }

    /**
     * Only "right" sets isRightBinding to true; any other bindingDirection sets it to false, and a
     * missing attribute leaves the default. Only the contentStacks child is read.
     */
    private static FolioDescriptor parseManifestFolio(XmlPullParser parser) throws XmlPullParserException, IOException,
            DistributionParserException {
        FolioDescriptor folio = new FolioDescriptor();
        parser.require(XmlPullParser.START_TAG, null, "folio");

        String textDir = parser.getAttributeValue(null, "bindingDirection");
        if (textDir != null) {
            if (textDir.equals("right")) {
                folio.isRightBinding = textDir.equals("right");
            } else {
                folio.isRightBinding = false;
            }
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("contentStacks")) {
                folio.articleDescriptors = parseContentStacks(parser);

            } else {
                skipTag(parser);
            }
        }
        return folio;
    }

    /**
     * Indexes count only "contentStack" elements, starting at 0, so other skipped siblings leave
     * no gaps: three stacks get 0, 1 and 2.
     */
    private static List<ArticleDescriptor> parseContentStacks(XmlPullParser parser) throws XmlPullParserException, IOException,
            DistributionParserException {
        List<ArticleDescriptor> list = new ArrayList<ArticleDescriptor>();

        parser.require(XmlPullParser.START_TAG, null, "contentStacks");
        int index = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("contentStack")) {
                ArticleDescriptor contentStackDes = parseContentStack(parser);
                contentStackDes.index = index++;
                list.add(contentStackDes);

            } else {
                skipTag(parser);
            }
        }
        return list;
    }

    /**
     * Keeps only the id attribute; skipTag then consumes the stack element and all of its
     * children.
     */
    private static ArticleDescriptor parseContentStack(XmlPullParser parser) throws XmlPullParserException, IOException,
            DistributionParserException {
        parser.require(XmlPullParser.START_TAG, null, "contentStack");
        ArticleDescriptor descriptor = new ArticleDescriptor();
        descriptor.id = parser.getAttributeValue(null, "id");
        skipTag(parser);
        return descriptor;
    }

}
