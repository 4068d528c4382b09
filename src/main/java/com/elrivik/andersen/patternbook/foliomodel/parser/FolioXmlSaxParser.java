/*
 * Turns folio XML into the app's model with a streaming SAX parse. One entry point reads a root
 * folio file into a FolioDescriptor with one ArticleDescriptor per content stack. The other reads
 * an article file into a ContentStack with its assets, overlays, bindings and metadata. Both build
 * a parser with namespace processing on and external entities off, feed the stream to a handler,
 * wrap checked failures in FolioReaderException and close the stream. The handlers share
 * BaseHandler, which buffers element text in one reusable CharBuffer, hides skipped subtrees and
 * offers lenient converters; each subclass is a state machine in which an element either changes
 * the state, is skipped, or is one whose end tag the current state expects to see.
 */
package com.elrivik.andersen.patternbook.foliomodel.parser;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import com.google.common.base.Strings;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.AdOverlay;
import com.elrivik.andersen.patternbook.foliomodel.Asset;
import com.elrivik.andersen.patternbook.foliomodel.AudioOverlay;
import com.elrivik.andersen.patternbook.foliomodel.BaseOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.BindableOverlay;
import com.elrivik.andersen.patternbook.foliomodel.ButtonOverlay;
import com.elrivik.andersen.patternbook.foliomodel.ChangeStateOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.foliomodel.HorizontalJustification;
import com.elrivik.andersen.patternbook.foliomodel.HyperlinkOverlay;
import com.elrivik.andersen.patternbook.foliomodel.IOverlayActionContainer;
import com.elrivik.andersen.patternbook.foliomodel.ImageOverlay;
import com.elrivik.andersen.patternbook.foliomodel.ImagePanOverlay;
import com.elrivik.andersen.patternbook.foliomodel.ImageSequenceOverlay;
import com.elrivik.andersen.patternbook.foliomodel.LayoutType;
import com.elrivik.andersen.patternbook.foliomodel.MatchOverlayBinding;
import com.elrivik.andersen.patternbook.foliomodel.NextStateOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.OnEventOverlayBinding;
import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.foliomodel.OverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.OverlayActionGroup;
import com.elrivik.andersen.patternbook.foliomodel.OverlayEvent;
import com.elrivik.andersen.patternbook.foliomodel.PanoramaOverlay;
import com.elrivik.andersen.patternbook.foliomodel.PauseOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.PdfAsset;
import com.elrivik.andersen.patternbook.foliomodel.PlaySlideshowOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.RasterAsset;
import com.elrivik.andersen.patternbook.foliomodel.ResetOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.ScalingBehavior;
import com.elrivik.andersen.patternbook.foliomodel.SetPropertyOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.SleepOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.StartOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.StopOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.SupportedOrientations;
import com.elrivik.andersen.patternbook.foliomodel.TargetDimension;
import com.elrivik.andersen.patternbook.foliomodel.VerticalJustification;
import com.elrivik.andersen.patternbook.foliomodel.VideoOverlay;
import com.elrivik.andersen.patternbook.foliomodel.WebviewOverlay;
import com.elrivik.andersen.patternbook.model.vo.ArticleDescriptor;
import com.elrivik.andersen.patternbook.model.vo.FolioDescriptor;
import com.elrivik.andersen.patternbook.utils.BaseXmlParser;
import com.elrivik.andersen.patternbook.utils.UriUtils;
import com.elrivik.andersen.patternbook.utils.Version;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Methods for parsing Folio XML using the Java SAX API
 *
 */
final class FolioXmlSaxParser {

  /**
   * Create a new SAX parser with any custom configuration necessary for parsing our XML.
   *
   * @return SAX parser suited for respective XML content
   */
  private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException {
    // Namespace processing is requested because both handlers dispatch on localName, which SAX may
    // leave empty when namespace processing is off; if the feature cannot be set, the parser keeps
    // its default setting.
    final SAXParserFactory factory = SAXParserFactory.newInstance();
    try {
      factory.setFeature("http://xml.org/sax/features/namespaces", true);
    } catch (SAXException e) {
      // This just means that namespace processing isn't available (not a big deal).  Ignore.
    }
    // Each entity feature is set in turn; if the factory rejects one, the rest of the block is
    // abandoned and the parser is still created with whatever was already applied.
    try {
      // Never resolve external entities from the parsed documents
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (SAXException e) {
      // Not supported by this parser implementation.  Ignore.
    } catch (ParserConfigurationException e) {
      // Not supported by this parser implementation.  Ignore.
    }
    // Each call builds a new factory and parser, so no parser state is shared between parses.
    return factory.newSAXParser();
  }

  /**
   * Parses a root folio file. Every checked failure surfaces as FolioReaderException, and the
   * stream is closed in all cases, so callers must not reuse it. The root directory is set from
   * rootUri's path only after a successful parse.
   */
  static FolioDescriptor parseFolioXmlToInternalModel(InputStream input, Uri rootUri) throws FolioReaderException {
    try {
      SAXParser parser = instantiateParser();
      // A fresh handler per call: its state machine starts at WANT_FOLIO_TAG and its descriptor
      // collects the result.
      FolioHandler handler = new FolioHandler();
      parser.parse(input, handler);
      // The root is not read from the XML; it comes from the rootUri argument.
      handler._fd.root = new File(rootUri.getPath());
      return handler._fd;
    } catch (ParserConfigurationException e) {
      throw new FolioReaderException(e);
    } catch (SAXException e) {
      throw new FolioReaderException(e);
    } catch (IOException e) {
      throw new FolioReaderException(e);
    } finally {
      // Closing errors are swallowed so they never replace the parse result or an exception
      // already in flight.
      if (input != null) {
        try {
          input.close();
        } catch (Exception ex) {
          // Ignore
        }
      }
    }
  }

  /**
   * Parses one article file into a ContentStack. rootUri goes to the handler so relative asset
   * sources are resolved while parsing, rather than being stored as a root afterwards as the folio
   * entry point does.
   */
  static ContentStack parseArticleFolioXmlToInternalModel(InputStream input, Uri rootUri) throws FolioReaderException {
    try {
      SAXParser parser = instantiateParser();
      ArticleHandler handler = new ArticleHandler(rootUri);
      parser.parse(input, handler);
      return handler._cs;
    } catch (ParserConfigurationException e) {
      throw new FolioReaderException(e);
    } catch (SAXException e) {
      throw new FolioReaderException(e);
    } catch (IOException e) {
      throw new FolioReaderException(e);
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (Exception ex) {
          // Ignore
        }
      }
    }
  }

  /**
   * Base handler class for parsing the root folio XML and the article folio XML
   */
  abstract static class BaseHandler extends DefaultHandler {
    /**
     * Depth of the subtree being skipped: 0 means normal dispatch. skipTag sets it to 1 for the
     * current element, each nested start adds 1 and each end subtracts 1. For <foo><bar/></foo>
     * with foo skipped, the depth goes 1, 2, 1, 0, and neither bar nor foo's end tag reaches
     * onEndElement.
     */
    protected int _skippedTagDepth = 0;
    /**
     * Text collected since the last unskipped start tag. It is created in startDocument and
     * released in endDocument, so it is null outside a parse.
     */
    protected CharBuffer _charData;

    @Override
    public void startDocument() {
      _charData = new CharBuffer();
    }

    @Override
    public void startElement(String namespaceUri, String localName, String elementName, Attributes atts) throws SAXException {
      // Skipped subtrees only move the depth counter. The buffer is cleared just before an
      // unskipped start, so onEndElement sees the text gathered since the most recent unskipped
      // start tag, which for a leaf element is its own content.
      if (_skippedTagDepth > 0) {
        _skippedTagDepth++;
      } else {
        _charData.clear();
        onBeginElement(localName, atts);
      }
    }

    /**
     * Handle the start tag of an unskipped element.
     *
     * @param localName Name of the tag
     * @param atts XML attributes associated with the tag
     */
    protected abstract void onBeginElement(String localName, Attributes atts) throws SAXException;

    @Override
    public void characters(char[] ch, int start, int length) {
      // SAX may deliver an element's text in several chunks. A chunk made only of spaces, tabs and
      // line breaks is dropped; a chunk with any other character is appended whole, whitespace
      // included, so stored text is not trimmed. The chunks "\n  " and " Title " add just " Title
      // ".
      if (length > 0 && _skippedTagDepth == 0) {
        int end = start + length;
        for (int i = start; i < end; i++) {
          char c = ch[i];
          switch (c) {
            case ' ':
            case '\n':
            case '\t':
            case '\r':
              continue;
            default:
              _charData.append(ch, start, length);
              return;
          }
        }
      }
    }

    @Override
    public void endElement(String namespaceUri, String localName, String elementName) throws SAXException {
      // The end tag of the element that started the skip also lands here, bringing the depth back
      // to 0 without calling onEndElement, so subclasses never see either tag of a skipped
      // element.
      if (_skippedTagDepth > 0) {
        _skippedTagDepth--;
      } else {
        // The buffer itself is passed, not a copy. Handlers that keep a value call toString,
        // because the same buffer is cleared and refilled at the next start tag.
        onEndElement(localName, _charData.toString());
      }
    }

    /**
     * Handle the end tag of an unskipped element.
     *
     * @param localName Name of the tag
     * @param charData Concatenated character data for the tag
     */
    protected abstract void onEndElement(String localName, CharSequence charData) throws SAXException;

    @Override
    public void endDocument() {
      // Drops the buffer; a handler reused for another document gets a new one from startDocument.
      _charData.clear();
      _charData = null;
    }

    /**
     * Only a null string falls back to the default; a present but malformed string is handed to
     * Version.fromString as is.
     */
    protected static Version safeParseVersion(String versionString, Version defaultVal) {
      return versionString != null ? Version.fromString(versionString) : defaultVal;
    }

    protected static final boolean convertToBoolean(CharSequence v) {
      return convertToBoolean(v, false);
    }

    protected static final boolean convertToBoolean(CharSequence v, boolean defaultValue) {
      // Only the exact, case-sensitive text "true" yields true, so "True", "1" or " true" are
      // false; only null uses the default.
      return (v != null) ? "true".contentEquals(v) : defaultValue;
    }

    protected static final int convertToInt(CharSequence v) {
      return convertToInt(v, 0);
    }

    /**
     * A lenient decimal parser. Null returns the default and an empty value throws
     * NumberFormatException. Otherwise an optional leading '-' is taken and digits are read up to
     * the first non-digit: "-42" gives -42, "12px" gives 12, "+5" and "abc" give 0, and "-" alone
     * gives 0.
     */
    protected static final int convertToInt(CharSequence v, int defaultValue) {
      if (v != null) {
        final int len = v.length();
        if (len <= 0) {
          throw new NumberFormatException("Bad integer");
        }
        final boolean negative = v.charAt(0) == '-';
        int result = 0;
        for (int i = negative ? 1 : 0; i < len; i++) {
          final char c = v.charAt(i);
          if (c < '0' || c > '9') break;
          int digit = c - '0';
          result = result * 10 + digit;
        }
        return negative ? -result : result;
      }
      return defaultValue;
    }

    /**
     * Reads hexadecimal digits after an optional 0x or 0X prefix, stopping at the first non-hex
     * character, and takes only the red, green and blue bytes; alpha always comes from
     * previousColor. For "0xFF8000" with a previous alpha of 0x80 the result is alpha 128, red
     * 255, green 128, blue 0. Null keeps previousColor.
     */
    final static int convertColor(CharSequence v, int previousColor) {
      if (v != null) {
        final int len = v.length();
        int offset = 0;
        // offset briefly holds the second character for the prefix test and is then set to the
        // index where digits start. The prefix needs at least one more character after it, so "0x"
        // alone is read from index 0: '0', then a stop at 'x', giving RGB zero.
        if (len > 2 && v.charAt(0) == '0' && ((offset = v.charAt(1)) == 'x' || offset == 'X')) {
          // If there is a 0x prefix, skip over it
          offset = 2;
        } else {
          offset = 0;
        }

        // Construct an RGB value from the hexadecimal digits of the remainder of the string
        int color = 0;
        // Digits beyond six only push earlier digits out of the low 24 bits that Color.red, green
        // and blue read, so for "AABBCCDD" the channels come from BB, CC and DD.
        for (int i = offset; i < len; i++) {
          final char c = v.charAt(i);
          if (c >= '0' && c <= '9') {
            color = color * 16 + c - '0';
          } else if (c >= 'a' && c <= 'f') {
            color = color * 16 + c - 'a' + 10;
          } else if (c >= 'A' && c <= 'F') {
            color = color * 16 + c - 'A' + 10;
          } else break;
        }
        // Inherit the already-specified (or default) alpha value
        return Color.argb(Color.alpha(previousColor),
                Color.red(color),
                Color.green(color),
                Color.blue(color));
      }
      return previousColor;
    }

    /**
     * Scales a 0-to-1 opacity string to a 0-255 alpha, truncating and clamping, and keeps the RGB
     * of previousColor: "0.5" gives 127, "1.5" gives 255 and "-1" gives 0. Null or unparseable
     * text keeps previousColor. Since convertColor keeps the old alpha and this keeps the old RGB,
     * a color tag and an alpha tag combine in either order.
     */
    static final int applyAlphaToColor(CharSequence v, int previousColor) {
      if (v != null) {
        try {
          final float alphaFactor = Float.parseFloat(v.toString());
          final int newAlpha = Math.min(Math.max((int) (alphaFactor * 255), 0), 255);
          return Color.argb(newAlpha,
                  Color.red(previousColor),
                  Color.green(previousColor),
                  Color.blue(previousColor));
        } catch (NumberFormatException e) {
          // Ignore
        }
      }
      return previousColor;
    }

    /**
     * Unlike convertColor and applyAlphaToColor, non-numeric text is not absorbed here:
     * Float.parseFloat throws NumberFormatException, which propagates out of the handler. Only
     * null falls back to the default.
     */
    protected static final float convertToFloat(CharSequence v, float defaultValue) {
      return (v != null) ? Float.parseFloat(v.toString()) : defaultValue;
    }

    protected static final float convertToFloat(CharSequence v) {
      return convertToFloat(v, 0);
    }

    /**
     * Fills the descriptor from the <folio> tag's attributes and throws SAXException when the
     * format version is older than MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION. An
     * unrecognised orientation leaves BOTH, and unparseable dates are logged and left unset.
     */
    protected static void parseFolioAttributes(Attributes atts, FolioDescriptor fd) throws SAXException {
      fd.id = atts.getValue("id");
      fd.formatVersion = Version.fromString(atts.getValue("version"));
      if (fd.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0)
        throw new SAXException("Folio version is no longer supported.");
      // Fall back to the default target viewer version if none is specified
      fd.targetViewerVersion = safeParseVersion(atts.getValue("targetViewer"), FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION);

      final String orientation = atts.getValue("orientation");
      fd.orientation = SupportedOrientations.BOTH;
      if (orientation != null) {
        try {
          fd.orientation = SupportedOrientations.fromString(orientation);
        } catch (IllegalArgumentException e) {
          // Ignore
        }
      }

      final String dateString = atts.getValue("date");
      final String lastUpdatedDateString = atts.getValue("lastUpdated");

      // Date failures are logged as warnings instead of aborting, so a bad date costs only that
      // field.
      if (dateString != null) {
        try {
          fd.date = BaseXmlParser.parseDateString(dateString);
        } catch (ParseException e) {
          DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
        }
      }
      if (lastUpdatedDateString != null) {
        try {
          fd.lastUpdated = BaseXmlParser.parseDateString(lastUpdatedDateString);
        } catch (ParseException e) {
          DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
        }
      }

      String bindingDirectionString = atts.getValue("bindingDirection");
      if (bindingDirectionString != null) {
        // equals is case-sensitive, so any value other than exactly "right", such as "Right",
        // means left binding.
        fd.isRightBinding = bindingDirectionString.equals("right");
      } else {
        fd.isRightBinding = false;
      }
    }

    /**
     * Both attributes go through Integer.parseInt before the duplicate check, so a missing or
     * non-numeric value raises NumberFormatException. Only one targetDimension is accepted per
     * descriptor; a second raises SAXException in either handler.
     */
    protected static void parseTargetDimensionAttributes(Attributes atts, FolioDescriptor fd) throws SAXException {
      final int wide = Integer.parseInt(atts.getValue("wideDimension"));
      final int narrow = Integer.parseInt(atts.getValue("narrowDimension"));
      if (fd.targetDimensions != null) {
        throw new SAXException("Multiple target dimensions not supported in article folios");
      }
      fd.targetDimensions = new TargetDimension(wide, narrow);
    }

    /**
     * Serves both handlers with different outcomes. For a ContentStack the tag's attributes
     * configure the stack itself. For a plain FolioDescriptor each <contentStack> appends an
     * ArticleDescriptor whose index is its position, so three tags give indexes 0, 1 and 2 in
     * document order.
     */
    protected static void parseContentStackAttributes(Attributes atts, FolioDescriptor fd) {
      final String id = atts.getValue("id");
      if (fd instanceof ContentStack) {
        ContentStack cs = (ContentStack) fd;
        cs.contentId = id;
        String smoothScrollingString = atts.getValue("smoothScrolling");
        // An absent smoothScrolling leaves the field as constructed, while an unrecognised value
        // is stored as NONE.
        if (smoothScrollingString != null) {
          try {
            cs.smoothScrolling = SupportedOrientations.fromString(smoothScrollingString);
          } catch (IllegalArgumentException e) {
            cs.smoothScrolling = SupportedOrientations.NONE;
          }
        }
        String layoutString = atts.getValue("layout");
        if (layoutString != null) {
          cs.layout = LayoutType.fromString(layoutString);
        }
        // The defaults differ: enableZooming is false when absent, alwaysDisplayOverlays is true
        // when absent.
        cs.enableZooming = convertToBoolean(atts.getValue("enableZooming"));
        cs.alwaysDisplayOverlays = convertToBoolean(atts.getValue("alwaysDisplayOverlays"), true);
      } else {
        ArticleDescriptor article = new ArticleDescriptor();
        article.id = id;
        article.index = fd.articleDescriptors.size();
        fd.articleDescriptors.add(article);
      }
    }

    /**
     * Start skipping the current tag depth.  Skipped elements and the characters inside them will not
     * be included in calls to startElement / endElement / character.
     *
     * @param localName Name of the tag causing the skip
     */
    protected void skipTag(String localName) {
      // Start skipping mode
      _skippedTagDepth++;
    }
  }

  /**
   * SAX handler for folio-xml root file
   */
  private static final class FolioHandler extends BaseHandler {
    /**
     * Only the folio, metadata, targetDimensions and contentStacks levels have states; deeper
     * elements are read from their attributes or text without a state of their own, or are
     * skipped.
     */
    private enum State {
      WANT_FOLIO_TAG,
      INSIDE_FOLIO_TAG,
      INSIDE_FOLIO_METADATA_TAG,
      INSIDE_TARGET_DIMENSIONS_TAG,
      INSIDE_CONTENT_STACKS_TAG,
    }

    private State _state = State.WANT_FOLIO_TAG;
    /**
     * Read by parseFolioXmlToInternalModel after the parse, which also sets its root.
     */
    FolioDescriptor _fd = new FolioDescriptor();

    @Override
    protected void onBeginElement(String localName, Attributes atts) throws SAXException {
      // There is no INSIDE_FOLIO_METADATA_TAG case: metadata children neither change state nor get
      // skipped, so their text and end tags reach onEndElement in the metadata state, where they
      // are matched by name.
      switch (_state) {
        case WANT_FOLIO_TAG:
          // The document element must be <folio>; anything else aborts the parse.
          if (!localName.equals("folio")) throw new SAXException("Expected folio tag");
          parseFolioAttributes(atts, _fd);
          _state = State.INSIDE_FOLIO_TAG;
          break;
        case INSIDE_FOLIO_TAG:
          if (localName.equals("metadata")) {
            _state = State.INSIDE_FOLIO_METADATA_TAG;
          } else if (localName.equals("targetDimensions")) {
            _state = State.INSIDE_TARGET_DIMENSIONS_TAG;
          } else if (localName.equals("contentStacks")) {
            _state = State.INSIDE_CONTENT_STACKS_TAG;
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_CONTENT_STACKS_TAG:
          // contentStack gets no state of its own, so its children are judged in this state and
          // skipped, and its end tag reaches onEndElement here, where only </contentStacks>
          // changes state.
          if (localName.equals("contentStack")) {
            parseContentStackAttributes(atts, _fd);
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_TARGET_DIMENSIONS_TAG:
          if (localName.equals("targetDimension")) {
            parseTargetDimensionAttributes(atts, _fd);
          } else {
            skipTag(localName);
          }
          break;
      }
    }

    @Override
    protected void onEndElement(String localName, CharSequence charData) throws SAXException {
      switch (_state) {
        // Reached only by </folio>, since every child of folio either moved to another state or
        // was skipped.
        case INSIDE_FOLIO_TAG:
          _state = State.WANT_FOLIO_TAG;
          break;
        case INSIDE_FOLIO_METADATA_TAG:
          // Text of other metadata children is dropped; only these three fields are kept.
          if (localName.equals("metadata")) {
            _state = State.INSIDE_FOLIO_TAG;
          } else if (localName.equals("description")) _fd.description = charData.toString();
          else if (localName.equals("magazineTitle")) _fd.magazineTitle = charData.toString();
          else if (localName.equals("folioNumber")) _fd.folioNumber = charData.toString();
          break;
        case INSIDE_TARGET_DIMENSIONS_TAG:
          // targetDimension tags stay in this state, so their end tags arrive here too and are
          // ignored until </targetDimensions>.
          if (localName.equals("targetDimensions")) {
            _state = State.INSIDE_FOLIO_TAG;
          }
          break;
        case INSIDE_CONTENT_STACKS_TAG:
          if (localName.equals("contentStacks")) {
            _state = State.INSIDE_FOLIO_TAG;
          }
          break;
      }
    }
  }

  /**
   * SAX handler for article-xml files
   */
  private static final class ArticleHandler extends BaseHandler {
    /**
     * Each state names the innermost element being read, from the folio tag down to slideshow
     * button bounds. Moves inward happen in onBeginElement or the per-overlay start helpers, and
     * moves outward in onEndElement, usually only when the matching end tag name arrives.
     */
    private enum State {
      WANT_FOLIO_TAG,
      INSIDE_FOLIO_TAG,
      INSIDE_FOLIO_METADATA_TAG,
      INSIDE_TARGET_DIMENSIONS_TAG,
      INSIDE_CONTENT_STACKS_TAG,
      INSIDE_CONTENT_STACK_TAG,
      INSIDE_CONTENT_TAG,
      INSIDE_PREVIEWS_TAG,
      INSIDE_REGIONS_TAG,
      INSIDE_REGION_TAG,
      INSIDE_ASSETS_TAG,
      INSIDE_ASSET_TAG,
      INSIDE_OVERLAYS_TAG,
      INSIDE_OVERLAY_TAG,
      INSIDE_OVERLAY_DATA_TAG,
      INSIDE_OVERLAY_PORTRAIT_BOUNDS_TAG,
      INSIDE_OVERLAY_LANDSCAPE_BOUNDS_TAG,
      INSIDE_TOC_TAG,
      INSIDE_REGION_METADATA_TAG,
      INSIDE_CONTAINER_STATES_TAG,
      INSIDE_CONTAINER_STATE_TAG,
      INSIDE_CONTAINER_EVENTHANDLING_TAG,
      INSIDE_CONTAINER_CHILDREN_TAG,
      INSIDE_BINDINGS_TAG,
      INSIDE_ONEVENT_TAG,
      INSIDE_IMAGEPAN_INITVIEWPORT_TAG,
      INSIDE_IMAGEPAN_PORTRAITBOUNDS_TAG,
      INSIDE_IMAGEPAN_LANDSCAPEBOUNDS_TAG,
      INSIDE_IMAGEPAN_ANCHORPOINT_TAG,
      INSIDE_SLIDESHOW_LAYOUT_TAG,
      INSIDE_SLIDESHOW_BOUNDS_TAG,
      INSIDE_SLIDESHOW_BUTTONS_TAG,
      INSIDE_SLIDESHOW_BUTTON_TAG,
      INSIDE_SLIDESHOW_BUTTON_BOUNDS_TAG,
    }

    private State _state = State.WANT_FOLIO_TAG;
    /**
     * Base against which relative sources in the article are resolved.
     */
    private Uri _rootUri;
    /**
     * The result returned by parseArticleFolioXmlToInternalModel. The folio tag's attributes and
     * metadata also land on it, as ContentStack is a FolioDescriptor.
     */
    private ContentStack _cs = new ContentStack();

    /**
     * Asset descriptor for the current Asset
     */
    private ContentStackAsset _asset;

    /**
     * Whether _asset should be added to the landscape asset pool
     */
    private boolean _assetIsLandscape;

    /**
     * Pairs an overlay with the type read from its tag, so the data handlers can cast the overlay
     * on top of _overlays by type.
     */
    private static final class OverlayAndType {
      Overlay _overlay;
      OverlayType _type;

      OverlayAndType(Overlay overlay, OverlayType type) {
        _overlay = overlay;
        _type = type;
      }
    }

    /**
     * Overlays currently being parsed, innermost on top
     */
    private Stack<OverlayAndType> _overlays = new Stack<>();

    /**
     * Overlay asset being parsed
     */
    private OverlayAsset _overlayAsset;

    /**
     * Counter for number of overlay assets we've parsed for the current panorama overlay
     */
    private int _panoramaLandscapeAssetCount = 0;

    /**
     * Counter for number of overlay assets we've parsed for the current panorama overlay
     */
    private int _panoramaPortraitAssetCount = 0;

    /**
     * Current slideshow layout
     */
    private SlideshowOverlay.Layout _slideshowLayout;

    /**
     * Action binding being parsed
     */
    private OnEventOverlayBinding _onEventBinding;

    /**
     * Containers for the actions currently being parsed, innermost on top
     */
    private Stack<IOverlayActionContainer> _bindingActionContainers = new Stack<>();

    /**
     * Current container overlay state
     */
    private String _containerState;

    ArticleHandler(Uri root) {
      _rootUri = root;
    }

    /**
     * Used for every asset source, the TOC and the media URLs; the hyperlink target is the one URL
     * parsed without it.
     */
    private Uri resolveAssetUri(String sourceUriString) {
      return UriUtils.resolveUri(_rootUri, sourceUriString);
    }

    /**
     * Builds an Android Rect from x, y, width and height, each 0 when absent: x=10, y=20,
     * width=100, height=50 gives left 10, top 20, right 110, bottom 70. convertToInt applies, so
     * "10.5" is read as 10.
     */
    private Rect parseRectangleAttributes(Attributes atts) {
      final int x = convertToInt(atts.getValue("x"));
      final int y = convertToInt(atts.getValue("y"));
      final int width = convertToInt(atts.getValue("width"));
      final int height = convertToInt(atts.getValue("height"));
      return new Rect(x, y, x + width, y + height);
    }

    /**
     * Adds one rendition to the asset opened by the enclosing <asset> tag. role picks the slot:
     * absent or "content" fills content, "scrubber" and "thumbnail" fill theirs, each at most
     * once, and any other role builds the rendition and discards it.
     */
    private void parseAssetRenditionAttributes(Attributes atts) throws SAXException {
      // _asset is set only between the <asset> start and end tags, so reaching here without it
      // means the states and the document disagree.
      if (_asset == null) {
        throw new UnsupportedOperationException("Cannot parse <assetRendition> attributes without current asset");
      } else {
        AssetRendition rendition = new AssetRendition();

        rendition.type = AssetType.fromString(atts.getValue("type"));
        rendition.source = resolveAssetUri(atts.getValue("source"));
        if (rendition.source == null) {
          throw new SAXException("Missing source attribute for asset rendition");
        }
        rendition.includesOverlays = convertToBoolean(atts.getValue("includesOverlays"));
        rendition.size = new Dimension(convertToInt(atts.getValue("width")), convertToInt(atts.getValue("height")));
        rendition.paginated = convertToBoolean(atts.getValue("paginated"));

        String role = atts.getValue("role");
        if (role == null || role.equals("content")) {
          if (_asset.content != null) throw new SAXException("Duplicate content rendition in asset tag");
          _asset.content = rendition;
        } else if (role.equals("scrubber")) {
          if (_asset.scrubber != null) throw new SAXException("Duplicate scrubber rendition in asset tag");
          _asset.scrubber = rendition;
        } else if (role.equals("thumbnail")) {
          if (_asset.thumbnail != null) throw new SAXException("Duplicate thumbnail rendition in asset tag");
          _asset.thumbnail = rendition;
        }
      }
    }

    /**
     * Creates the overlay object for an <overlay> tag and pushes it with its type, so the tag's
     * children work on it until its end tag pops it. Overlays nested in a container's children are
     * pushed on top of their parent.
     */
    private void parseOverlayAttributes(Attributes atts) throws SAXException {
      Overlay overlay = null;

      String id = atts.getValue("id");

      // Any type without a case here aborts the parse through the default branch.
      OverlayType type = OverlayType.fromString(atts.getValue("type"));
      switch (type) {
        case AD:
          AdOverlay adOverlay = new AdOverlay(id);
          overlay = adOverlay;

          adOverlay.provider = atts.getValue("provider");
          break;
        case AUDIO:
          overlay = new AudioOverlay(id);
          break;
        case BUTTON:
          overlay = new ButtonOverlay(id);
          break;
        case CONTAINER:
          overlay = new ContainerOverlay(id);
          break;
        case HYPERLINK:
          overlay = new HyperlinkOverlay(id);
          break;
        case IMAGE:
          overlay = new ImageOverlay(id);
          break;
        case IMAGE_PAN:
          overlay = new ImagePanOverlay(id);
          break;
        case IMAGE_SEQUENCE:
          overlay = new ImageSequenceOverlay(id);
          break;
        case PANORAMA:
          overlay = new PanoramaOverlay(id);
          // Panorama assets fill indexed slots, so the per-orientation counters restart with each
          // panorama overlay.
          _panoramaLandscapeAssetCount = 0;
          _panoramaPortraitAssetCount = 0;
          break;
        case SLIDESHOW:
          overlay = new SlideshowOverlay(id);
          break;
        case VIDEO:
          overlay = new VideoOverlay(id);
          break;
        case WEBVIEW:
          overlay = new WebviewOverlay(id);
          break;
        default:
          throw new SAXException("Unexpected overlay type");
      }
      overlay.id = id;
      // Pushed before any child is read; the overlay stays on top until its end tag in
      // INSIDE_OVERLAY_TAG pops it.
      _overlays.push(new OverlayAndType(overlay, type));
    }

    /**
     * Reads attributes of the overlay's <data> tag; only image sequences use one. clockwise is
     * negated into reverseImageOrder, so an absent attribute gives reverseImageOrder true. A later
     * <reverseImageOrder> child overrides it, because data children are handled after this.
     */
    private void parseDataAttributes(Attributes atts) {
      OverlayType type = _overlays.peek()._type;

      switch (type) {
        case IMAGE_SEQUENCE:
          ImageSequenceOverlay o = (ImageSequenceOverlay) _overlays.peek()._overlay;
          String clockwiseRawValue = atts.getValue("clockwise");
          boolean clockwise = convertToBoolean(clockwiseRawValue);
          o.reverseImageOrder = !clockwise;
          break;

      }
    }

    /**
     * Start-tag dispatch on the current state. In every state an element is recognised (changing
     * state or reading attributes), left to fall through for its text, or skipped, which keeps
     * onEndElement's transitions paired with their start tags.
     */
    @Override
    protected void onBeginElement(String localName, Attributes atts) throws SAXException {
      switch (_state) {
        case WANT_FOLIO_TAG:
          if (!localName.equals("folio")) throw new SAXException("Expected folio tag");
          // The same folio-attribute parsing as for the root file, stored on the ContentStack.
          parseFolioAttributes(atts, _cs);
          _state = State.INSIDE_FOLIO_TAG;
          break;
        case INSIDE_FOLIO_TAG:
          if (localName.equals("metadata")) {
            _state = State.INSIDE_FOLIO_METADATA_TAG;
          } else if (localName.equals("targetDimensions")) {
            _state = State.INSIDE_TARGET_DIMENSIONS_TAG;
          } else if (localName.equals("contentStacks")) {
            _state = State.INSIDE_CONTENT_STACKS_TAG;
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_TARGET_DIMENSIONS_TAG:
          if (localName.equals("targetDimension")) {
            parseTargetDimensionAttributes(atts, _cs);
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_CONTENT_STACKS_TAG:
          if (localName.equals("contentStack")) {
            // Unlike the root handler, this level has its own state so the stack's children can be
            // walked.
            parseContentStackAttributes(atts, _cs);
            _state = State.INSIDE_CONTENT_STACK_TAG;
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_CONTENT_STACK_TAG:
          if (localName.equals("content")) {
            _state = State.INSIDE_CONTENT_TAG;
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_CONTENT_TAG:
          if (localName.equals("previews")) {
            _state = State.INSIDE_PREVIEWS_TAG;
          } else if (localName.equals("regions")) {
            _state = State.INSIDE_REGIONS_TAG;
          } else if (localName.equals("assets")) {
            _state = State.INSIDE_ASSETS_TAG;
          } else if (localName.equals("overlays")) {
            _state = State.INSIDE_OVERLAYS_TAG;
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_ASSETS_TAG:
          if (localName.equals("asset")) {
            // A fresh asset per <asset> tag; it collects renditions until </asset> files it into
            // the landscape or portrait list.
            _asset = new ContentStackAsset();
            // landscape must be exactly "true"; absent or anything else files the asset as
            // portrait.
            _assetIsLandscape = convertToBoolean(atts.getValue("landscape"));
            _state = State.INSIDE_ASSET_TAG;
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_ASSET_TAG:
          if (localName.equals("assetRendition")) {
            parseAssetRenditionAttributes(atts);
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_OVERLAYS_TAG:
          if (localName.equals("overlay")) {
            // Top-level overlays start here; nested ones enter through
            // INSIDE_CONTAINER_CHILDREN_TAG with the same call and state.
            parseOverlayAttributes(atts);
            _state = State.INSIDE_OVERLAY_TAG;
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_PREVIEWS_TAG:
          if (localName.equals("toc")) {
            _state = State.INSIDE_TOC_TAG;
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_REGIONS_TAG:
          if (localName.equals("region")) {
            _state = State.INSIDE_REGION_TAG;
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_REGION_TAG:
          if (localName.equals("metadata")) {
            _state = State.INSIDE_REGION_METADATA_TAG;
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_OVERLAY_TAG:
          if (localName.equals("portraitBounds")) {
            _state = State.INSIDE_OVERLAY_PORTRAIT_BOUNDS_TAG;
          } else if (localName.equals("landscapeBounds")) {
            _state = State.INSIDE_OVERLAY_LANDSCAPE_BOUNDS_TAG;
          } else if (localName.equals("data")) {
            parseDataAttributes(atts);
            _state = State.INSIDE_OVERLAY_DATA_TAG;
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_OVERLAY_DATA_TAG:
          // The automation alt-text element is common to every overlay type, so it is neither
          // dispatched nor skipped here and its text is taken in onEndElement.
          if (!localName.equals("DPSInternal_AltTextForAutomation")) {
            OverlayType type = _overlays.peek()._type;

            // Hyperlink, video and webview overlays have no start helper: their data children are
            // never skipped and all reach their end-tag handlers, which ignore names they don't
            // know.
            switch (type) {
              case AD:
                handleAdDataStartTag(localName, atts, (AdOverlay) _overlays.peek()._overlay);
                break;

              case AUDIO:
                handleAudioDataStartTag(localName, atts, (AudioOverlay) _overlays.peek()._overlay);
                break;
              case BUTTON:
                handleButtonDataStartTag(localName, atts, (ButtonOverlay) _overlays.peek()._overlay);
                break;
              case CONTAINER:
                handleContainerDataStartTag(localName, atts, (ContainerOverlay) _overlays.peek()._overlay);
                break;
              case IMAGE:
                handleImageDataStartTag(localName, atts, (ImageOverlay) _overlays.peek()._overlay);
                break;
              case IMAGE_PAN:
                handleImagePanDataStartTag(localName, atts, (ImagePanOverlay) _overlays.peek()._overlay);
                break;
              case IMAGE_SEQUENCE:
                handleImageSequenceDataStartTag(localName, atts, (ImageSequenceOverlay) _overlays.peek()._overlay);
                break;
              case PANORAMA:
                handlePanoramaDataStartTag(localName, atts, (PanoramaOverlay) _overlays.peek()._overlay);
                break;
              case SLIDESHOW:
                handleSlideshowDataStartTag(localName, atts, (SlideshowOverlay) _overlays.peek()._overlay);
                break;
            }
          }
          break;
        case INSIDE_OVERLAY_LANDSCAPE_BOUNDS_TAG:
        case INSIDE_OVERLAY_PORTRAIT_BOUNDS_TAG:
          // Bounds also decide membership: at its end tag an overlay joins the portrait or
          // landscape lists only if the matching rectangle was set here.
          if (localName.equals("rectangle")) {
            OverlayAndType o = _overlays.peek();

            Rect rect = parseRectangleAttributes(atts);
            // One state serves both bounds tags; the state value tells which field to fill, and a
            // second rectangle in the same orientation aborts.
            if (_state == State.INSIDE_OVERLAY_PORTRAIT_BOUNDS_TAG) {
              if (o._overlay.portraitBounds != null) throw new SAXException("Duplicate portrait bounds");
              o._overlay.portraitBounds = rect;
            } else {
              if (o._overlay.landscapeBounds != null) throw new SAXException("Duplicate landscape bounds");
              o._overlay.landscapeBounds = rect;
            }
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_CONTAINER_STATES_TAG:
          if (localName.equals("state")) {
            // The state id is remembered so the <item> tags that follow are grouped under it.
            _containerState = atts.getValue("id");
            if (_containerState == null) {
              throw new SAXException("ID attribute is required in container overlay state items");
            }
            _state = State.INSIDE_CONTAINER_STATE_TAG;
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_CONTAINER_STATE_TAG:
          // Item ids are grouped per state in a set created on first use, so an id repeated in one
          // state is stored once; an item without an id adds null.
          if (localName.equals("item")) {
            ContainerOverlay overlay = (ContainerOverlay) _overlays.peek()._overlay;

            String id = atts.getValue("id");
            Set<String> s = overlay.overlayStates.get(_containerState);
            if (s == null) {
              s = new HashSet<String>();
              overlay.overlayStates.put(_containerState, s);
            }
            s.add(id);
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_BINDINGS_TAG:
          // A match binding needs non-empty attr and set attributes and present value and to
          // attributes; target and else are optional and may stay null. An empty value or to
          // string is accepted.
          if (localName.equals("match")) {
            BindableOverlay overlay = (BindableOverlay) _overlays.peek()._overlay;
            MatchOverlayBinding binding = new MatchOverlayBinding();
            binding.target = atts.getValue("target");
            binding.attributeToMatch = atts.getValue("attr");
            binding.valueToMatch = atts.getValue("value");
            binding.attributeToSet = atts.getValue("set");
            binding.valueToSetIfMatch = atts.getValue("to");
            binding.valueToSetIfNoMatch = atts.getValue("else");
            if (Strings.isNullOrEmpty(binding.attributeToMatch) ||
                    Strings.isNullOrEmpty(binding.attributeToSet) ||
                    binding.valueToMatch == null ||
                    binding.valueToSetIfMatch == null) {
              throw new SAXException("Missing required attribute on match binding");
            }
            overlay.bindings.add(binding);
          } else if (localName.equals("onevent")) {
            // An onevent binding starts a fresh container stack with the binding at the bottom;
            // its actions and groups are collected until </onevent> adds the binding to the
            // overlay.
            String type = atts.getValue("name");
            if (type == null) {
              throw new SAXException("Missing name attribute for onevent binding");
            }
            OnEventOverlayBinding.Type bindingType = OnEventOverlayBinding.Type.fromString(type);
            _onEventBinding = new OnEventOverlayBinding(bindingType);
            _onEventBinding.target = atts.getValue("target");
            _bindingActionContainers.clear();
            _bindingActionContainers.push(_onEventBinding);
            _state = State.INSIDE_ONEVENT_TAG;
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_CONTAINER_CHILDREN_TAG:
          if (localName.equals("overlay")) {
            parseOverlayAttributes(atts);
            _state = State.INSIDE_OVERLAY_TAG;
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_CONTAINER_EVENTHANDLING_TAG:
          if (localName.equals("event")) {
            // Each <event> is appended in document order, with type, handler and reverseDirection
            // taken from its attributes.
            ContainerOverlay overlay = (ContainerOverlay) _overlays.peek()._overlay;
            OverlayEvent event = new OverlayEvent();
            event.type = OverlayEvent.Type.fromString(atts.getValue("type"));
            event.handler = OverlayEvent.Handler.fromString(atts.getValue("handler"));
            event.reverseDirection = convertToBoolean(atts.getValue("reverseDirection"));
            overlay.overlayEvents.add(event);
          } else {
            // Ignore any tags besides <event>
            skipTag(localName);
          }
          break;
        case INSIDE_ONEVENT_TAG:
          // <action> tags get no state of their own, so their end tags reach onEndElement here and
          // are ignored; <actiongroup> pushes a container that later actions join until its end
          // tag.
          if (localName.equals("action")) {
            handleActionTagAttributes(atts);
          } else if (localName.equals("actiongroup")) {
            handleActionGroupTagAttributes(atts);
          } else {
            skipTag(localName);
          }
          break;
        //////////////////////////////////////////////////////////////////////////////////
        // Overlay-specific parsing

        case INSIDE_IMAGEPAN_INITVIEWPORT_TAG:
          // initialViewport reuses the bounds pattern with separate states, so its rectangles go
          // to the image-pan viewport fields rather than the overlay's own bounds.
          if (localName.equals("portraitBounds")) {
            _state = State.INSIDE_IMAGEPAN_PORTRAITBOUNDS_TAG;
          } else if (localName.equals("landscapeBounds")) {
            _state = State.INSIDE_IMAGEPAN_LANDSCAPEBOUNDS_TAG;
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_IMAGEPAN_LANDSCAPEBOUNDS_TAG:
        case INSIDE_IMAGEPAN_PORTRAITBOUNDS_TAG:
          if (localName.equals("rectangle")) {
            ImagePanOverlay overlay = (ImagePanOverlay) _overlays.peek()._overlay;
            Rect rect = parseRectangleAttributes(atts);
            if (_state == State.INSIDE_IMAGEPAN_PORTRAITBOUNDS_TAG) {
              if (overlay.portraitInitialViewport != null) throw new SAXException("Duplicate portrait bounds");
              overlay.portraitInitialViewport = rect;
            } else {
              if (overlay.landscapeInitialViewport != null) throw new SAXException("Duplicate landscape bounds");
              overlay.landscapeInitialViewport = rect;
            }
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_IMAGEPAN_ANCHORPOINT_TAG:
          // point stays in this state; a repeated point replaces the anchor, and a missing x or y
          // becomes 0.
          if (localName.equals("point")) {
            ImagePanOverlay overlay = (ImagePanOverlay) _overlays.peek()._overlay;
            float x = convertToFloat(atts.getValue("x"));
            float y = convertToFloat(atts.getValue("y"));
            overlay.anchorPoint = new PointF(x, y);
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_SLIDESHOW_LAYOUT_TAG:
          // _slideshowLayout was created by the portraitLayout or landscapeLayout start tag and
          // collects display bounds and buttons.
          if (localName.equals("displayBounds")) {
            _state = State.INSIDE_SLIDESHOW_BOUNDS_TAG;
          } else if (localName.equals("buttons")) {
            _state = State.INSIDE_SLIDESHOW_BUTTONS_TAG;
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_SLIDESHOW_BOUNDS_TAG:
          if (localName.equals("rectangle")) {
            if (_slideshowLayout.displayBounds != null) {
              throw new SAXException("Duplicate bounds for slideshow layout");
            }
            _slideshowLayout.displayBounds = parseRectangleAttributes(atts);
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_SLIDESHOW_BUTTONS_TAG:
          if (localName.equals("button")) {
            // The button is appended here, so the bounds rectangle read later applies to the last
            // button in the list.
            handleSlideshowButtonStartTag(localName, atts);
            _state = State.INSIDE_SLIDESHOW_BUTTON_TAG;
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_SLIDESHOW_BUTTON_TAG:
          if (localName.equals("bounds")) {
            _state = State.INSIDE_SLIDESHOW_BUTTON_BOUNDS_TAG;
          } else {
            skipTag(localName);
          }
          break;
        case INSIDE_SLIDESHOW_BUTTON_BOUNDS_TAG:
          if (localName.equals("rectangle")) {
            List<SlideshowOverlay.Button> buttons = _slideshowLayout.buttons;
            // This state is reached only through a <button>, which appends to the list, so an
            // empty list would mean the states are out of step.
            if (buttons == null || _slideshowLayout.buttons.isEmpty()) {
              throw new SAXException("Internal error: parsing button bounds without current button?");
            }
            SlideshowOverlay.Button button = buttons.get(_slideshowLayout.buttons.size() - 1);
            if (button.bounds != null) {
              throw new SAXException("Duplicate bounds for slideshow button");
            }
            button.bounds = parseRectangleAttributes(atts);
          } else {
            skipTag(localName);
          }
          break;
      }
    }

    @Override
    protected void onEndElement(String localName, CharSequence charData) throws SAXException {
      // End-tag dispatch. Many states move outward on any end tag, which holds only because every
      // child in those states either moved to another state or was skipped, so the first end tag
      // seen there is the state's own element.
      switch (_state) {
        case INSIDE_FOLIO_TAG:
          _state = State.WANT_FOLIO_TAG;
          break;
        case INSIDE_FOLIO_METADATA_TAG:
          if (localName.equals("metadata")) {
            _state = State.INSIDE_FOLIO_TAG;
          } else if (localName.equals("description")) _cs.description = charData.toString();
          else if (localName.equals("magazineTitle")) _cs.magazineTitle = charData.toString();
          else if (localName.equals("folioNumber")) _cs.folioNumber = charData.toString();
          break;
        case INSIDE_TARGET_DIMENSIONS_TAG:
          if (localName.equals("targetDimensions")) {
            _state = State.INSIDE_FOLIO_TAG;
          }
          break;
        case INSIDE_ASSETS_TAG:
        case INSIDE_OVERLAYS_TAG:
        case INSIDE_PREVIEWS_TAG:
        case INSIDE_REGIONS_TAG:
          // Each child of these list tags opens its own state, so the end tag seen here is the
          // list tag itself.
          _state = State.INSIDE_CONTENT_TAG;
          break;
        case INSIDE_CONTENT_TAG:
          _state = State.INSIDE_CONTENT_STACK_TAG;
          break;
        case INSIDE_CONTENT_STACK_TAG:
          _state = State.INSIDE_CONTENT_STACKS_TAG;
          break;
        case INSIDE_CONTENT_STACKS_TAG:
          _state = State.INSIDE_FOLIO_TAG;
          break;
        case INSIDE_ASSET_TAG:
          // Only </asset> closes the asset; assetRendition end tags arrive in this state and are
          // ignored. A content rendition is mandatory, scrubber and thumbnail are optional, and
          // the lists are created on first use, so an orientation without assets keeps null.
          if (localName.equals("asset")) {
            if (_asset == null || _asset.content == null) {
              throw new SAXException("Missing content asset rendition in asset");
            } else {
              if (_assetIsLandscape) {
                if (_cs.landscapeAssets == null) {
                  _cs.landscapeAssets = new ArrayList<>();
                }
                _cs.landscapeAssets.add(_asset);
              } else {
                if (_cs.portraitAssets == null) {
                  _cs.portraitAssets = new ArrayList<>();
                }
                _cs.portraitAssets.add(_asset);
              }
              _asset = null;
              _state = State.INSIDE_ASSETS_TAG;
            }
          }
          break;
        case INSIDE_REGION_TAG:
          _state = State.INSIDE_REGIONS_TAG;
          break;
        case INSIDE_TOC_TAG:
          // The TOC text is resolved against the article root like an asset path.
          _cs.toc = resolveAssetUri(charData.toString());
          _state = State.INSIDE_PREVIEWS_TAG;
          break;
        case INSIDE_REGION_METADATA_TAG:
          if (localName.equals("metadata")) {
            _state = State.INSIDE_REGION_TAG;
          } else if (localName.equals("title")) {
            _cs.title = charData.toString();
          } else if (localName.equals("author")) {
            _cs.author = charData.toString();
          } else if (localName.equals("kicker")) {
            _cs.kicker = charData.toString();
          } else if (localName.equals("description")) {
            _cs.description = charData.toString();
          } else if (localName.equals("tags")) {
            // Tags are split on commas without trimming: "news, sport" becomes "news" and "
            // sport", and an empty element gives one empty tag.
            _cs.tags = new ArrayList<String>(Arrays.asList(charData.toString().split(",")));
          } else if (localName.equals("hasPhoto")) {
            _cs.hasPhoto = convertToBoolean(charData);
          } else if (localName.equals("hasVideo")) {
            _cs.hasVideo = convertToBoolean(charData);
          } else if (localName.equals("hasAudio")) {
            _cs.hasAudio = convertToBoolean(charData);
          } else if (localName.equals("hasSlideshow")) {
            _cs.hasSlideshow = convertToBoolean(charData);
          } else if (localName.equals("isAdvertisement")) {
            _cs.isAdvertisement = convertToBoolean(charData);
          } else if (localName.equals("hideFromTOC")) {
            _cs.hideFromToc = convertToBoolean(charData);
          } else if (localName.equals("section")) {
            _cs.section = charData.toString();
          } else if (localName.equals("isTrustedContent")) {
            _cs.isTrustedContent = convertToBoolean(charData);
          } else {
            // Other region metadata is kept by element name in a map created on first use; a
            // repeated name keeps its last value.
            if (_cs.otherMetadata == null) {
              _cs.otherMetadata = new HashMap<>();
            }
            _cs.otherMetadata.put(localName, charData.toString());
          }
          break;
        case INSIDE_CONTAINER_CHILDREN_TAG:
          // </children> returns to the container's data so its remaining data elements are read.
          _state = State.INSIDE_OVERLAY_DATA_TAG;
          break;
        case INSIDE_OVERLAY_TAG:
          if (_overlays.isEmpty()) {
            throw new SAXException("Internal error: Parsed an overlay tag but didn't create an overlay?!");
          }
          // Popping first leaves the parent container, if any, on top; an empty stack afterwards
          // means this was a top-level overlay.
          Overlay o = _overlays.pop()._overlay;

          // An overlay can belong to both orientations; one with neither bounds set is added to no
          // list.
          boolean overlayIsInPortraitOrientation = (o.portraitBounds != null);
          boolean overlayIsInLandscapeOrientation = (o.landscapeBounds != null);

          if (_overlays.isEmpty()) {
            // Top-level overlay appearing in content stack view, not container child
            if (overlayIsInPortraitOrientation) {
              if (_cs.portraitOverlays == null) {
                _cs.portraitOverlays = new ArrayList<>();
              }
              _cs.portraitOverlays.add(o);
            }
            if (overlayIsInLandscapeOrientation) {
              if (_cs.landscapeOverlays == null) {
                _cs.landscapeOverlays = new ArrayList<>();
              }
              _cs.landscapeOverlays.add(o);
            }

            // Top-level overlays return to the overlays list state and nested ones to the parent's
            // children state, mirroring how each was entered.
            _state = State.INSIDE_OVERLAYS_TAG;
          } else {
            // Overlay is inside a parent container
            if (!(_overlays.peek()._overlay instanceof ContainerOverlay)) {
              // Only containers open a children state, so any other overlay under the popped one
              // means the stack and states disagree.
              throw new SAXException("Internal error: Expected container overlay with nested overlay");
            }
            ContainerOverlay parent = (ContainerOverlay) _overlays.peek()._overlay;
            if (overlayIsInPortraitOrientation) {
              parent.portraitChildren.add(o);
            }
            if (overlayIsInLandscapeOrientation) {
              parent.landscapeChildren.add(o);
            }

            _state = State.INSIDE_CONTAINER_CHILDREN_TAG;
          }
          break;
        case INSIDE_OVERLAY_PORTRAIT_BOUNDS_TAG:
          // Rectangle end tags arrive in this state too; only the bounds tag itself returns to the
          // overlay.
          if (localName.equals("portraitBounds")) {
            _state = State.INSIDE_OVERLAY_TAG;
          }
          break;
        case INSIDE_OVERLAY_LANDSCAPE_BOUNDS_TAG:
          if (localName.equals("landscapeBounds")) {
            _state = State.INSIDE_OVERLAY_TAG;
          }
          break;

        case INSIDE_OVERLAY_DATA_TAG:
          // </data> returns to the overlay; any other end tag here is a data child whose text goes
          // to the per-type handler.
          if (localName.equals("data")) {
            _state = State.INSIDE_OVERLAY_TAG;
          } else {
            OverlayAndType ot = _overlays.peek();
            // Handle arbitrary internal properties appearing in each type of overlay before other scope-specific parsing
            if (localName.equals("DPSInternal_AltTextForAutomation")) {
              // Alt text applies to every overlay type and is taken before the per-type dispatch.
              ot._overlay.contentDescriptionForAutomation = charData.toString();
            } else {
              switch (ot._type) {
                case AD:
                  // no ad overlay properties yet
                  break;
                case AUDIO:
                  handleAudioDataEndTag(localName, charData, (AudioOverlay) ot._overlay);
                  break;
                case BUTTON:
                  handleButtonDataEndTag(localName, charData, (ButtonOverlay) ot._overlay);
                  break;
                case CONTAINER:
                  handleContainerDataEndTag(localName, charData, (ContainerOverlay) ot._overlay);
                  break;
                case HYPERLINK:
                  handleHyperlinkDataEndTag(localName, charData, (HyperlinkOverlay) ot._overlay);
                  break;
                case IMAGE:
                  handleImageDataEndTag(localName, charData, (ImageOverlay) ot._overlay);
                  break;
                case IMAGE_PAN:
                  handleImagePanDataEndTag(localName, charData, (ImagePanOverlay) ot._overlay);
                  break;
                case IMAGE_SEQUENCE:
                  handleImageSequenceDataEndTag(localName, charData, (ImageSequenceOverlay) ot._overlay);
                  break;
                case PANORAMA:
                  handlePanoramaDataEndTag(localName, charData, (PanoramaOverlay) ot._overlay);
                  break;
                case SLIDESHOW:
                  handleSlideshowDataEndTag(localName, charData, (SlideshowOverlay) ot._overlay);
                  break;
                case VIDEO:
                  handleVideoDataEndTag(localName, charData, (VideoOverlay) ot._overlay);
                  break;
                case WEBVIEW:
                  handleWebviewDataEndTag(localName, charData, (WebviewOverlay) ot._overlay);
                  break;
              }
            }
          }
          break;
        case INSIDE_CONTAINER_STATES_TAG:
          if (localName.equals("states")) {
            _state = State.INSIDE_OVERLAY_DATA_TAG;
          }
          break;
        case INSIDE_CONTAINER_STATE_TAG:
          // item tags stay in this state, so only </state> moves back out.
          if (localName.equals("state")) {
            _state = State.INSIDE_CONTAINER_STATES_TAG;
          }
          break;
        case INSIDE_BINDINGS_TAG:
          // match elements stay in this state, so their end tags arrive here and are ignored; only
          // </bindings> returns to the overlay data.
          if (localName.equals("bindings")) {
            _state = State.INSIDE_OVERLAY_DATA_TAG;
          }
          break;
        case INSIDE_CONTAINER_EVENTHANDLING_TAG:
          // event tags stay in this state; only </eventHandling> returns to the container's data.
          if (localName.equals("eventHandling")) {
            _state = State.INSIDE_OVERLAY_DATA_TAG;
          }
          break;
        case INSIDE_ONEVENT_TAG:
          if (localName.equals("onevent")) {
            // The binding joins the top overlay only at its end, after all its actions were
            // attached; clearing the stack ends this binding's container scope.
            _bindingActionContainers.clear();
            ((BindableOverlay) _overlays.peek()._overlay).bindings.add(_onEventBinding);
            _state = State.INSIDE_BINDINGS_TAG;
          } else if (localName.equals("actiongroup")) {
            // Closing a group pops it and attaches it to the container below, the binding or an
            // outer group, so groups nest to any depth. For
            // <onevent><actiongroup><action/><action/></actiongroup></onevent> the binding ends
            // with one action: the group holding two.
            OverlayActionGroup group = (OverlayActionGroup) _bindingActionContainers.pop();
            IOverlayActionContainer parent = _bindingActionContainers.peek();
            addActionToContainer(group, parent);
          }
          break;
        //////////////////////////////////////////////////////////////////////////////////
        // Overlay-specific parsing

        case INSIDE_IMAGEPAN_INITVIEWPORT_TAG:
          // Reached only by </initialViewport>, since its children change state or are skipped.
          _state = State.INSIDE_OVERLAY_DATA_TAG;
          break;
        case INSIDE_IMAGEPAN_LANDSCAPEBOUNDS_TAG:
        case INSIDE_IMAGEPAN_PORTRAITBOUNDS_TAG:
          // Either bounds end tag returns to the viewport state; rectangle end tags also arrive
          // here and are ignored.
          if (localName.equals("portraitBounds") || localName.equals("landscapeBounds")) {
            _state = State.INSIDE_IMAGEPAN_INITVIEWPORT_TAG;
          }
          break;
        case INSIDE_IMAGEPAN_ANCHORPOINT_TAG:
          // point end tags also arrive here and are ignored.
          if (localName.equals("anchorPoint")) {
            _state = State.INSIDE_OVERLAY_DATA_TAG;
          }
          break;
        case INSIDE_SLIDESHOW_LAYOUT_TAG:
          // The finished layout goes to the field named by the end tag, and _slideshowLayout is
          // cleared for the next layout.
          if (localName.equals("landscapeLayout")) {
            SlideshowOverlay overlay = (SlideshowOverlay) _overlays.peek()._overlay;
            overlay.landscapeLayout = _slideshowLayout;
            _slideshowLayout = null;
            _state = State.INSIDE_OVERLAY_DATA_TAG;
          } else if (localName.equals("portraitLayout")) {
            SlideshowOverlay overlay = (SlideshowOverlay) _overlays.peek()._overlay;
            overlay.portraitLayout = _slideshowLayout;
            _slideshowLayout = null;
            _state = State.INSIDE_OVERLAY_DATA_TAG;
          }
          break;
        case INSIDE_SLIDESHOW_BOUNDS_TAG:
          if (localName.equals("displayBounds")) {
            _state = State.INSIDE_SLIDESHOW_LAYOUT_TAG;
          }
          break;
        case INSIDE_SLIDESHOW_BUTTONS_TAG:
          // Only </buttons> arrives here, because each <button> moves to its own state.
          _state = State.INSIDE_SLIDESHOW_LAYOUT_TAG;
          break;
        case INSIDE_SLIDESHOW_BUTTON_TAG:
          _state = State.INSIDE_SLIDESHOW_BUTTONS_TAG;
          break;
        case INSIDE_SLIDESHOW_BUTTON_BOUNDS_TAG:
          if (localName.equals("bounds")) {
            _state = State.INSIDE_SLIDESHOW_BUTTON_TAG;
          }
          break;
      }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // META OVERLAY PROPERTIES PARSING

    private void handleContainerDataStartTag(String localName, Attributes atts, ContainerOverlay overlay) {
      // Container data children either open a sub-state (states, eventHandling, children,
      // bindings) or are scalar settings left unskipped so their text reaches
      // handleContainerDataEndTag.
      if (localName.equals("states")) {
        overlay.defaultState = atts.getValue("default");
        _state = State.INSIDE_CONTAINER_STATES_TAG;
      } else if (localName.equals("eventHandling")) {
        _state = State.INSIDE_CONTAINER_EVENTHANDLING_TAG;
      } else if (localName.equals("children")) {
        _state = State.INSIDE_CONTAINER_CHILDREN_TAG;
      } else if (localName.equals("bindings")) {
        _state = State.INSIDE_BINDINGS_TAG;
      } else if (localName.equals("layoutPolicy") ||
              localName.equals("hiddenUntilTriggered") ||
              localName.equals("allowCircularSwiping") ||
              localName.equals("stateTransitionDuration") ||
              localName.equals("showScrollIndicators")) {
        // Let this fall through to character data handling
      } else {
        skipTag(localName);
      }
    }

    /**
     * Applies container settings from text. stateTransitionDuration is given in seconds and stored
     * as truncated milliseconds: "0.25" gives 250, "0.0004" gives 0, and a negative value aborts
     * the parse.
     */
    private void handleContainerDataEndTag(String localName, CharSequence charData, ContainerOverlay overlay) throws SAXException {
      if (localName.equals("layoutPolicy")) {
        overlay.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(charData);
      } else if (localName.equals("hiddenUntilTriggered")) {
        overlay.hiddenUntilTriggered = convertToBoolean(charData);
      } else if (localName.equals("allowCircularSwiping")) {
        overlay.circularViewEnabled = convertToBoolean(charData);
      } else if (localName.equals("stateTransitionDuration")) {
        float seconds = convertToFloat(charData);
        overlay.stateTransitionDuration = (int) (seconds * 1000f);
        if (overlay.stateTransitionDuration < 0) {
          throw new SAXException("Invalid state transition duration");
        }
      } else if (localName.equals("showScrollIndicators")) {
        overlay.showScrollIndicators = convertToBoolean(charData);
      }
    }

    /**
     * Every ad data child other than the alt-text element, including ones that would be skipped,
     * first requires the provider attribute to equal the one supported value, or the parse aborts.
     * Recognised children all need an id: slot name, keywords, blocking keywords and key-value
     * pairs, whose value may be null.
     */
    private void handleAdDataStartTag(String localName, Attributes atts, AdOverlay overlay) throws SAXException {
      if (overlay.provider == null || !overlay.provider.equals("medialets")) {
        throw new SAXException("Unsupported ad provider");
      }

      String id = atts.getValue("id");
      if (localName.equals("slotname")) {
        if (id == null) throw new SAXException("Missing id attribute in ad overlay");
        overlay.slotName = id;
      } else if (localName.equals("keyword")) {
        if (id == null) throw new SAXException("Missing id attribute in ad overlay");
        overlay.keywords.add(id);
      } else if (localName.equals("blockingKeyword")) {
        if (id == null) throw new SAXException("Missing id attribute in ad overlay");
        overlay.blockingKeywords.add(id);
      } else if (localName.equals("keyValuePair")) {
        if (id == null) throw new SAXException("Missing id attribute in ad overlay");
        String value = atts.getValue("value");
        overlay.keyValues.put(id, value);
      } else {
        skipTag(localName);
      }
    }

    /**
     * Only overlayAsset reads attributes at the start; its text, the source, is taken at the end
     * tag. The other known children are left unskipped for their text.
     */
    private void handleAudioDataStartTag(String localName, Attributes atts, AudioOverlay overlay) {
      if (localName.equals("overlayAsset")) {
        _overlayAsset = parseOverlayAssetAttributes(atts);
      } else if (localName.equals("audioUrl") ||
              localName.equals("autoStart") ||
              localName.equals("autoStartDelay") ||
              localName.equals("continuePlayingInBackground")) {
        // Let these fall through to character data handling
      } else {
        skipTag(localName);
      }
    }

    /**
     * Builds a raster asset from the pending overlay asset and files it by tag and orientation:
     * "play" and "pause" fill lists created on first use, and a missing or other tag aborts.
     * autoStartDelay is seconds stored as truncated milliseconds, with negatives rejected.
     */
    private void handleAudioDataEndTag(String localName, CharSequence charData, AudioOverlay overlay) throws SAXException {
      if (localName.equals("overlayAsset")) {
        // The element text is the asset source; parseOverlayAssetText rejects empty text before
        // any asset is built.
        parseOverlayAssetText(charData, _overlayAsset);
        String tag = _overlayAsset.tag;
        RasterAsset asset;
        if (_overlayAsset.type == AssetType.RASTER) {
          asset = new RasterAsset(resolveAssetUri(_overlayAsset.source), _overlayAsset.size);
        } else {
          throw new SAXException("Audio overlays only support raster assets");
        }
        if (tag == null) {
          throw new SAXException("Audio overlay assets require a tag");
        } else if (tag.equals("play")) {
          if (_overlayAsset.isLandscape) {
            if (overlay.landscapePlayAssets == null) {
              overlay.landscapePlayAssets = new ArrayList<>();
            }
            overlay.landscapePlayAssets.add(asset);
          } else {
            if (overlay.portraitPlayAssets == null) {
              overlay.portraitPlayAssets = new ArrayList<>();
            }
            overlay.portraitPlayAssets.add(asset);
          }
        } else if (tag.equals("pause")) {
          if (_overlayAsset.isLandscape) {
            if (overlay.landscapePauseAssets == null) {
              overlay.landscapePauseAssets = new ArrayList<>();
            }
            overlay.landscapePauseAssets.add(asset);
          } else {
            if (overlay.portraitPauseAssets == null) {
              overlay.portraitPauseAssets = new ArrayList<>();
            }
            overlay.portraitPauseAssets.add(asset);
          }
        } else {
          throw new SAXException("Unsupported tag for audio overlay asset " + tag);
        }
      } else if (localName.equals("audioUrl")) {
        overlay.uri = resolveAssetUri(charData.toString());
      } else if (localName.equals("autoStart")) {
        overlay.autoStart = convertToBoolean(charData);
      } else if (localName.equals("autoStartDelay")) {
        float seconds = convertToFloat(charData);
        overlay.autoStartDelay = (int) (seconds * 1000f);
        if (overlay.autoStartDelay < 0) {
          throw new SAXException("Invalid autostart delay");
        }
      } else if (localName.equals("continuePlayingInBackground")) {
        overlay.continuePlayingInBackground = convertToBoolean(charData);
      }
    }

    /**
     * bindings opens the shared bindings state, where match and onevent bindings are read for this
     * button.
     */
    private void handleButtonDataStartTag(String localName, Attributes atts, ButtonOverlay overlay) {
      if (localName.equals("bindings")) {
        _state = State.INSIDE_BINDINGS_TAG;
      } else if (localName.equals("overlayAsset")) {
        _overlayAsset = parseOverlayAssetAttributes(atts);
      } else if (localName.equals("stateTransitionDuration")) {
        // Let this fall through to character data handling
      } else {
        skipTag(localName);
      }
    }

    /**
     * Each of the tags normal, down, selected and disabled sets one field per orientation, so a
     * repeat replaces the earlier asset; any other non-null tag builds the asset and drops it. The
     * pending asset is cleared afterwards.
     */
    private void handleButtonDataEndTag(String localName, CharSequence charData, ButtonOverlay overlay) throws SAXException {
      if (localName.equals("overlayAsset")) {
        parseOverlayAssetText(charData, _overlayAsset);
        RasterAsset asset;
        if (_overlayAsset.type == AssetType.RASTER) {
          asset = new RasterAsset(resolveAssetUri(_overlayAsset.source), _overlayAsset.size);
        } else {
          throw new SAXException("Button overlays only support raster assets");
        }

        String tag = _overlayAsset.tag;
        if (tag == null) {
          throw new SAXException("Audio overlay assets require a tag");
        } else if (tag.equals("normal")) {
          if (_overlayAsset.isLandscape) {
            overlay.landscapeNormalAsset = asset;
          } else {
            overlay.portraitNormalAsset = asset;
          }
        } else if (tag.equals("down")) {
          if (_overlayAsset.isLandscape) {
            overlay.landscapeDownAsset = asset;
          } else {
            overlay.portraitDownAsset = asset;
          }
        } else if (tag.equals("selected")) {
          if (_overlayAsset.isLandscape) {
            overlay.landscapeSelectedAsset = asset;
          } else {
            overlay.portraitSelectedAsset = asset;
          }
        } else if (tag.equals("disabled")) {
          if (_overlayAsset.isLandscape) {
            overlay.landscapeDisabledAsset = asset;
          } else {
            overlay.portraitDisabledAsset = asset;
          }
        }
        _overlayAsset = null;
      } else if (localName.equals("stateTransitionDuration")) {
        float seconds = convertToFloat(charData);
        overlay.stateTransitionDuration = (int) (seconds * 1000f);
        if (overlay.stateTransitionDuration < 0) {
          throw new SAXException("Invalid state transition duration");
        }
      }
    }

    /**
     * pdfThumbnail reuses the overlay-asset attribute parsing; the end tag decides the result is a
     * thumbnail rather than the main asset.
     */
    private void handleImageDataStartTag(String localName, Attributes atts, ImageOverlay overlay) {
      if (localName.equals("overlayAsset")) {
        _overlayAsset = parseOverlayAssetAttributes(atts);
      } else if (localName.equals("pdfThumbnail")) {
        _overlayAsset = parseOverlayAssetAttributes(atts);
      } else if (localName.equals("backgroundColor") ||
              localName.equals("backgroundAlpha") ||
              localName.equals("pdfBackgroundColor") ||
              localName.equals("pdfBackgroundAlpha") ||
              localName.equals("scalingBehavior") ||
              localName.equals("verticalJustification") ||
              localName.equals("horizontalJustification") ||
              localName.equals("stateTransitionDuration")) {
        // Let these fall through to character data handling
      } else {
        skipTag(localName);
      }
    }

    /**
     * Image overlays take one main asset per orientation, raster or PDF, a second in the same
     * orientation aborting, plus optional PDF thumbnails and color, scaling and justification
     * settings from text.
     */
    private void handleImageDataEndTag(String localName, CharSequence charData, ImageOverlay overlay) throws SAXException {
      if (localName.equals("overlayAsset")) {
        parseOverlayAssetText(charData, _overlayAsset);
        Asset asset;
        if (_overlayAsset.type == AssetType.RASTER) {
          asset = new RasterAsset(resolveAssetUri(_overlayAsset.source), _overlayAsset.size);
        } else if (_overlayAsset.type == AssetType.PDF) {
          Uri uri = resolveAssetUri(_overlayAsset.source);
          // The PDF page comes from the URI fragment and is 1 without one: "file.pdf#3" gives page
          // 3, while "#0", "#-2" or a non-numeric fragment such as "#p", read as 0, abort the
          // parse.
          int pageIndex = convertToInt(uri.getFragment(), 1);
          if (pageIndex <= 0) {
            throw new SAXException("Invalid page index for PDF asset");
          }
          asset = new PdfAsset(uri, pageIndex, _overlayAsset.size);
        } else {
          throw new SAXException("Unsupported asset type for image overlay");
        }
        if (_overlayAsset.isLandscape) {
          if (overlay.landscapeAsset != null) {
            throw new SAXException("Only a single asset in each orientation is supported for image overlays");
          }
          overlay.landscapeAsset = asset;
        } else {
          if (overlay.portraitAsset != null) {
            throw new SAXException("Only a single asset in each orientation is supported for image overlays");
          }
          overlay.portraitAsset = asset;
        }
        _overlayAsset = null;
      } else if (localName.equals("pdfThumbnail")) {
        parseOverlayAssetText(charData, _overlayAsset);
        if (_overlayAsset.isLandscape) {
          overlay.landscapePdfThumbnail = new RasterAsset(resolveAssetUri(_overlayAsset.source), _overlayAsset.size);
        } else {
          overlay.portraitPdfThumbnail = new RasterAsset(resolveAssetUri(_overlayAsset.source), _overlayAsset.size);
        }
        _overlayAsset = null;
      } else if (localName.equals("backgroundColor")) {
        overlay.backgroundColor = convertColor(charData, overlay.backgroundColor);
      } else if (localName.equals("backgroundAlpha")) {
        overlay.backgroundColor = applyAlphaToColor(charData, overlay.backgroundColor);
      } else if (localName.equals("pdfBackgroundColor")) {
        overlay.pdfBackgroundColor = convertColor(charData, overlay.pdfBackgroundColor);
      } else if (localName.equals("pdfBackgroundAlpha")) {
        overlay.pdfBackgroundColor = applyAlphaToColor(charData, overlay.pdfBackgroundColor);
      } else if (localName.equals("scalingBehavior")) {
        overlay.scalingBehavior = ScalingBehavior.fromString(charData);
      } else if (localName.equals("verticalJustification")) {
        overlay.verticalJustification = VerticalJustification.fromString(charData);
      } else if (localName.equals("horizontalJustification")) {
        overlay.horizontalJustification = HorizontalJustification.fromString(charData);
      }
    }

    /**
     * initialViewport and anchorPoint open their own states for nested rectangles and points; only
     * overlayAsset is read here directly.
     */
    private void handleImagePanDataStartTag(String localName, Attributes atts, ImagePanOverlay overlay) {
      if (localName.equals("overlayAsset")) {
        _overlayAsset = parseOverlayAssetAttributes(atts);
      } else if (localName.equals("initialViewport")) {
        _state = State.INSIDE_IMAGEPAN_INITVIEWPORT_TAG;
      } else if (localName.equals("anchorPoint")) {
        _state = State.INSIDE_IMAGEPAN_ANCHORPOINT_TAG;
      } else {
        skipTag(localName);
      }
    }

    /**
     * One raster asset per orientation; a second in the same orientation aborts.
     */
    private void handleImagePanDataEndTag(String localName, CharSequence charData, ImagePanOverlay overlay) throws SAXException {
      if (localName.equals("overlayAsset")) {
        parseOverlayAssetText(charData, _overlayAsset);
        RasterAsset asset;
        if (_overlayAsset.type == AssetType.RASTER) {
          asset = new RasterAsset(resolveAssetUri(_overlayAsset.source), _overlayAsset.size);
        } else {
          throw new SAXException("Unsupported asset type for imagepan overlay");
        }
        if (_overlayAsset.isLandscape) {
          if (overlay.landscapeAsset != null) {
            throw new SAXException("Only a single asset in each orientation is supported for imagepan overlays");
          }
          overlay.landscapeAsset = asset;
        } else {
          if (overlay.portraitAsset != null) {
            throw new SAXException("Only a single asset in each orientation is supported for imagepan overlays");
          }
          overlay.portraitAsset = asset;
        }
      }
    }

    /**
     * Hyperlink data has no start helper, so each child's text arrives here; the target URL is
     * parsed as given, while the up and down state images resolve against the article root.
     */
    private void handleHyperlinkDataEndTag(String localName, CharSequence charData, HyperlinkOverlay overlay) {
      if (localName.equals("url")) {
        // Don't resolve the URI to the resources folder
        overlay.uri = Uri.parse(charData.toString());
      } else if (localName.equals("urlDescription")) {
        overlay.uriDescription = charData.toString();
      } else if (localName.equals("downStateURL")) {
        overlay.downStateAssetUri = resolveAssetUri(charData.toString());
      } else if (localName.equals("upStateURL")) {
        overlay.upStateAssetUri = resolveAssetUri(charData.toString());
      } else if (localName.equals("reqNavConfirm")) {
        overlay.requestNavigationConfirmation = convertToBoolean(charData);
      } else if (localName.equals("openInApp")) {
        overlay.openInApplication = convertToBoolean(charData);
      }
    }

    private void handleImageSequenceDataStartTag(String localName, Attributes atts, ImageSequenceOverlay overlay) {
      if (localName.equals("overlayAsset")) {
        _overlayAsset = parseOverlayAssetAttributes(atts);
      } else if (localName.equals("stateTransitionDuration") ||
              localName.equals("circularViewEnabled") ||
              localName.equals("swipeEnabled") ||
              localName.equals("tapEnabled") ||
              localName.equals("framesPerSecond") ||
              localName.equals("autoStart") ||
              localName.equals("autoStartDelay") ||
              localName.equals("loopCount") ||
              localName.equals("autoPlayStopAtLast") ||
              localName.equals("reverseImageOrder")) {
        // Let these fall through to character data handling
      } else {
        skipTag(localName);
      }
    }

    /**
     * Frames accumulate per orientation in document order, in lists created on first use.
     * loopCount uses the lenient integer parse, so "3x" gives 3 and an empty element throws
     * NumberFormatException; autoStartDelay becomes truncated milliseconds.
     */
    private void handleImageSequenceDataEndTag(String localName, CharSequence charData, ImageSequenceOverlay overlay) throws SAXException {
      if (localName.equals("overlayAsset")) {
        parseOverlayAssetText(charData, _overlayAsset);

        RasterAsset asset;
        if (_overlayAsset.type == AssetType.RASTER) {
          asset = new RasterAsset(resolveAssetUri(_overlayAsset.source), _overlayAsset.size);
        } else {
          throw new SAXException("Image sequence overlays only support raster assets");
        }

        if (_overlayAsset.isLandscape) {
          if (overlay.landscapeAssets == null) {
            overlay.landscapeAssets = new ArrayList<>();
          }
          overlay.landscapeAssets.add(asset);
        } else {
          if (overlay.portraitAssets == null) {
            overlay.portraitAssets = new ArrayList<>();
          }
          overlay.portraitAssets.add(asset);
        }
      } else if (localName.equals("circularViewEnabled")) {
        overlay.circularViewEnabled = convertToBoolean(charData);
      } else if (localName.equals("swipeEnabled")) {
        overlay.swipeEnabled = convertToBoolean(charData);
      } else if (localName.equals("tapEnabled")) {
        overlay.tapEnabled = convertToBoolean(charData);
      } else if (localName.equals("framesPerSecond")) {
        overlay.framesPerSecond = convertToFloat(charData, overlay.framesPerSecond);
      } else if (localName.equals("autoStart")) {
        overlay.autoStart = convertToBoolean(charData);
      } else if (localName.equals("autoStartDelay")) {
        float seconds = convertToFloat(charData);
        overlay.autoStartDelay = (int) (seconds * 1000f);
        if (overlay.autoStartDelay < 0) {
          throw new SAXException("Invalid autostart delay");
        }
      } else if (localName.equals("loopCount")) {
        overlay.loopCount = convertToInt(charData);
      } else if (localName.equals("autoPlayStopAtLast")) {
        overlay.autoPlayStopAtLast = convertToBoolean(charData);
      } else if (localName.equals("reverseImageOrder")) {
        overlay.reverseImageOrder = convertToBoolean(charData);
      }
    }

    /**
     * videoUrl resolves against the article root, and autoStartDelay is seconds stored as
     * truncated milliseconds, with negatives rejected.
     */
    private void handleVideoDataEndTag(String localName, CharSequence charData, VideoOverlay overlay) throws SAXException {
      if (localName.equals("videoUrl")) {
        overlay.uri = resolveAssetUri(charData.toString());
      } else if (localName.equals("autoStart")) {
        overlay.autoStart = convertToBoolean(charData);
      } else if (localName.equals("autoStartDelay")) {
        float seconds = convertToFloat(charData);
        overlay.autoStartDelay = (int) (seconds * 1000f);
        if (overlay.autoStartDelay < 0) {
          throw new SAXException("Invalid autostart delay");
        }
      } else if (localName.equals("playInContext")) {
        overlay.playInContext = convertToBoolean(charData);
      } else if (localName.equals("showControlsByDefault")) {
        overlay.showControlsByDefault = convertToBoolean(charData);
      } else if (localName.equals("hideWhenFinishedPlaying")) {
        overlay.hideWhenFinishedPlaying = convertToBoolean(charData);
      } else if (localName.equals("allowPause")) {
        overlay.allowPause = convertToBoolean(charData);
      }
    }

    /**
     * webViewUrl resolves against the article root like the other media URLs; the delay handling
     * matches the video overlay's.
     */
    private void handleWebviewDataEndTag(String localName, CharSequence charData, WebviewOverlay overlay) throws SAXException {
      if (localName.equals("webViewUrl")) {
        overlay.uri = resolveAssetUri(charData.toString());
      } else if (localName.equals("autoStart")) {
        overlay.autoStart = convertToBoolean(charData);
      } else if (localName.equals("autoStartDelay")) {
        float seconds = convertToFloat(charData);
        overlay.autoStartDelay = (int) (seconds * 1000f);
        if (overlay.autoStartDelay < 0) {
          throw new SAXException("Invalid autostart delay");
        }
      } else if (localName.equals("hasSoftBottom")) {
        overlay.hasSoftBottom = convertToBoolean(charData);
      } else if (localName.equals("useTransparentBackground")) {
        overlay.useTransparentBackground = convertToBoolean(charData);
      } else if (localName.equals("userInteractionEnabled")) {
        overlay.userInteractionEnabled = convertToBoolean(charData);
      } else if (localName.equals("scaleContentToFit")) {
        overlay.scaleContentToFit = convertToBoolean(charData);
      } else if (localName.equals("isTrustedContent")) {
        overlay.isTrustedContent = convertToBoolean(charData);
      }
    }

    private void handlePanoramaDataStartTag(String localName, Attributes atts, PanoramaOverlay overlay) {
      if (localName.equals("overlayAsset")) {
        _overlayAsset = parseOverlayAssetAttributes(atts);
      } else if (localName.equals("leftLimit") ||
              localName.equals("rightLimit") ||
              localName.equals("downLimit") ||
              localName.equals("upLimit") ||
              localName.equals("rotX") ||
              localName.equals("rotY") ||
              localName.equals("fov") ||
              localName.equals("fovMin") ||
              localName.equals("fovMax") ||
              localName.equals("rfov")) {
        // Let these fall through to character data handling
      } else {
        skipTag(localName);
      }
    }

    /**
     * Panorama assets fill array slots in arrival order per orientation. The counter is checked
     * before each store, so an asset arriving when the counter already exceeds 6 aborts. Limits,
     * rotations and fields of view are floats from text.
     */
    private void handlePanoramaDataEndTag(String localName, CharSequence charData, PanoramaOverlay overlay) throws SAXException {
      if (localName.equals("overlayAsset")) {
        parseOverlayAssetText(charData, _overlayAsset);
        RasterAsset asset;
        if (_overlayAsset.type == AssetType.RASTER) {
          asset = new RasterAsset(resolveAssetUri(_overlayAsset.source), _overlayAsset.size);
        } else {
          throw new SAXException("Panorama overlays only support raster assets");
        }
        if (_overlayAsset.isLandscape) {
          if (_panoramaLandscapeAssetCount > 6) {
            throw new SAXException("Unexpected number of landscape panorama overlay assets");
          }
          overlay.landscapeAssets[_panoramaLandscapeAssetCount] = asset;
          _panoramaLandscapeAssetCount++;
        } else {
          if (_panoramaPortraitAssetCount > 6) {
            throw new SAXException("Unexpected number of portrait panorama overlay assets");
          }
          overlay.portraitAssets[_panoramaPortraitAssetCount] = asset;
          _panoramaPortraitAssetCount++;
        }
      } else if (localName.equals("leftLimit")) {
        overlay.leftLimit = convertToFloat(charData);
      } else if (localName.equals("rightLimit")) {
        overlay.rightLimit = convertToFloat(charData);
      } else if (localName.equals("downLimit")) {
        overlay.downLimit = convertToFloat(charData);
      } else if (localName.equals("upLimit")) {
        overlay.upLimit = convertToFloat(charData);
      } else if (localName.equals("rotX")) {
        overlay.rotX = convertToFloat(charData);
      } else if (localName.equals("rotY")) {
        overlay.rotY = convertToFloat(charData);
      } else if (localName.equals("fov")) {
        overlay.initialFieldOfView = convertToFloat(charData);
      } else if (localName.equals("fovMin")) {
        overlay.minFieldOfView = convertToFloat(charData);
      } else if (localName.equals("fovMax")) {
        overlay.maxFieldOfView = convertToFloat(charData);
      } else if (localName.equals("rfov")) {
        overlay.useRectilinearFieldOfView = convertToBoolean(charData);
      }
    }

    /**
     * portraitLayout and landscapeLayout each start a fresh layout; the matching end tag in
     * INSIDE_SLIDESHOW_LAYOUT_TAG decides where it is stored.
     */
    private void handleSlideshowDataStartTag(String localName, Attributes atts, SlideshowOverlay overlay) {
      if (localName.equals("overlayAsset")) {
        _overlayAsset = parseOverlayAssetAttributes(atts);
      } else if (localName.equals("portraitLayout")) {
        _state = State.INSIDE_SLIDESHOW_LAYOUT_TAG;
        _slideshowLayout = new SlideshowOverlay.Layout();
      } else if (localName.equals("landscapeLayout")) {
        _state = State.INSIDE_SLIDESHOW_LAYOUT_TAG;
        _slideshowLayout = new SlideshowOverlay.Layout();
      } else if (localName.equals("crossFadeImages") ||
              localName.equals("crossFadeImagesDelay") ||
              localName.equals("defaultSelected") ||
              localName.equals("autoStart") ||
              localName.equals("autoStartDelay") ||
              localName.equals("loopCount") ||
              localName.equals("reverseImageOrder") ||
              localName.equals("tapEnabled") ||
              localName.equals("swipeEnabled") ||
              localName.equals("swipeStop") ||
              localName.equals("autoTransitionDuration") ||
              localName.equals("autoPlayStopAtLast") ||
              localName.equals("overlayAsset")) {
        // Let these fall through to character data handling
      } else {
        skipTag(localName);
      }
    }

    /**
     * crossFadeImagesDelay, autoStartDelay and autoTransitionDuration are stored as the float text
     * values, without the millisecond conversion the other overlays apply.
     */
    private void handleSlideshowDataEndTag(String localName, CharSequence charData, SlideshowOverlay overlay) throws SAXException {
      if (localName.equals("crossFadeImages")) {
        overlay.crossFadeImages = convertToBoolean(charData);
      } else if (localName.equals("crossFadeImagesDelay")) {
        overlay.crossFadeImageDelay = convertToFloat(charData);
      } else if (localName.equals("defaultSelected")) {
        overlay.defaultSelected = convertToBoolean(charData);
      } else if (localName.equals("autoStart")) {
        overlay.autoStart = convertToBoolean(charData);
      } else if (localName.equals("autoStartDelay")) {
        overlay.autoStartDelay = convertToFloat(charData);
      } else if (localName.equals("loopCount")) {
        overlay.loopCount = convertToInt(charData);
      } else if (localName.equals("reverseImageOrder")) {
        overlay.reverseImageOrder = convertToBoolean(charData);
      } else if (localName.equals("tapEnabled")) {
        overlay.tapEnabled = convertToBoolean(charData);
      } else if (localName.equals("swipeEnabled")) {
        overlay.swipeEnabled = convertToBoolean(charData);
      } else if (localName.equals("swipeStop")) {
        overlay.swipeStop = convertToBoolean(charData);
      } else if (localName.equals("autoTransitionDuration")) {
        overlay.autoTransitionDuration = convertToFloat(charData);
      } else if (localName.equals("autoPlayStopAtLast")) {
        overlay.autoPlayStopAtLast = convertToBoolean(charData);
      } else if (localName.equals("overlayAsset")) {
        parseOverlayAssetText(charData, _overlayAsset);
        RasterAsset asset;
        if (_overlayAsset.type == AssetType.RASTER) {
          asset = new RasterAsset(resolveAssetUri(_overlayAsset.source), _overlayAsset.size);
        } else {
          throw new SAXException("Slideshow overlays only support raster assets");
        }
        // Assets are keyed by id in insertion-ordered maps, so document order is kept; a repeated
        // id replaces the asset but keeps its first position.
        if (_overlayAsset.isLandscape) {
          if (overlay.landscapeAssets == null) {
            overlay.landscapeAssets = new LinkedHashMap<>();
          }
          overlay.landscapeAssets.put(_overlayAsset.id, asset);
        } else {
          if (overlay.portraitAssets == null) {
            overlay.portraitAssets = new LinkedHashMap<>();
          }
          overlay.portraitAssets.put(_overlayAsset.id, asset);
        }
      }
    }

    /**
     * Builds a button from targetID, defaultID, selectedID and stopEnabled and appends it to the
     * current layout; only targetID is required, and the list is created before that check.
     */
    private void handleSlideshowButtonStartTag(String localName, Attributes atts) throws SAXException {
      SlideshowOverlay.Button button = new SlideshowOverlay.Button();
      button.targetId = atts.getValue("targetID");
      button.defaultId = atts.getValue("defaultID");
      button.selectedId = atts.getValue("selectedID");
      button.stopEnabled = convertToBoolean(atts.getValue("stopEnabled"));
      if (_slideshowLayout.buttons == null) _slideshowLayout.buttons = new ArrayList<>();
      if (button.targetId == null) {
        throw new SAXException("Missing required property on slideshow button");
      }
      _slideshowLayout.buttons.add(button);
    }

    /**
     * Builds one action from an <action> tag's selector and attaches it to the container on top of
     * _bindingActionContainers. Each selector reads its own attributes; target and loopCount are
     * common to all, loopCount being 1 when absent.
     */
    private void handleActionTagAttributes(Attributes atts) throws SAXException {
      OverlayAction action = null;

      String selector = atts.getValue("selector");
      if (selector == null) {
        throw new SAXException("Missing selector for action");
      }

      if (selector.equals("changestate")) {
        ChangeStateOverlayAction changeStateAction = new ChangeStateOverlayAction();
        action = changeStateAction;

        String state = atts.getValue("state");
        if (state == null) throw new SAXException("Missing state for changestate action");
        changeStateAction.state = state;
      } else if (selector.equals("nextstate") || selector.equals("prevstate")) {
        // nextstate goes forward and prevstate backward, and reverseDirection="true" flips either,
        // so prevstate with reverseDirection="true" moves forward.
        boolean forward = selector.equals("nextstate");

        String reverseDirectionString = atts.getValue("reverseDirection");
        if (reverseDirectionString != null) {
          boolean reverseDirection = convertToBoolean(reverseDirectionString);
          if (reverseDirection) {
            forward = !forward;
          }
        }

        NextStateOverlayAction nextStateAction = new NextStateOverlayAction(forward);
        action = nextStateAction;
        // When stopAtEnd is absent the action keeps its current field value.
        nextStateAction.stopAtEnd = convertToBoolean(atts.getValue("stopAtEnd"), nextStateAction.stopAtEnd);
      } else if (selector.equals("start")) {
        StartOverlayAction startAction = new StartOverlayAction();
        action = startAction;
        startAction.stopAtEnd = convertToBoolean(atts.getValue("stopAtEnd"), startAction.stopAtEnd);
      } else if (selector.equals("stop")) {
        StopOverlayAction stopAction = new StopOverlayAction();
        action = stopAction;
      } else if (selector.equals("pause")) {
        PauseOverlayAction pauseAction = new PauseOverlayAction();
        action = pauseAction;
      } else if (selector.equals("set")) {
        SetPropertyOverlayAction setAction = new SetPropertyOverlayAction();
        action = setAction;

        setAction.propertyName = atts.getValue("attr");
        if (setAction.propertyName == null) {
          throw new SAXException("Missing property name for set action");
        }
        setAction.propertyValue = atts.getValue("value");
      } else if (selector.equals("reset")) {
        ResetOverlayAction resetAction = new ResetOverlayAction();
        action = resetAction;
      } else if (selector.equals("sleep")) {
        SleepOverlayAction sleepAction = new SleepOverlayAction();
        action = sleepAction;

        String time = atts.getValue("time");
        // A missing time converts to 0, and seconds become truncated milliseconds: "1.5" gives
        // 1500.
        float seconds = convertToFloat(time);
        sleepAction.timeInMs = (int) (seconds * 1000);
      } else if (selector.equals("playslideshow")) {
        PlaySlideshowOverlayAction slideshowAction = new PlaySlideshowOverlayAction();
        action = slideshowAction;
        slideshowAction.stopAtEnd = convertToBoolean(atts.getValue("stopAtEnd"), slideshowAction.stopAtEnd);
        slideshowAction.reverseDirection = convertToBoolean(atts.getValue("reverseDirection"), slideshowAction.reverseDirection);
        slideshowAction.toggle = convertToBoolean(atts.getValue("toggle"), slideshowAction.toggle);
        String delay = atts.getValue("delay");
        if (delay != null) {
          // delay and stateTransitionDuration overwrite the fields only when present, as truncated
          // milliseconds: "0.3" gives 300.
          slideshowAction.delayInMs = (int) (convertToFloat(delay) * 1000f);
        }
        String stateTransitionDuration = atts.getValue("stateTransitionDuration");
        if (stateTransitionDuration != null) {
          slideshowAction.stateTransitionDurationInMs = (int) (convertToFloat(stateTransitionDuration) * 1000f);
        }
      }
      // Any selector not matched above leaves action null and aborts the parse.
      if (action == null) {
        throw new SAXException("Unrecognized selector for action");
      }
      action.target = atts.getValue("target");
      // A present but empty loopCount throws NumberFormatException, and text such as "2x" reads as
      // 2.
      action.loopCount = convertToInt(atts.getValue("loopCount"), 1);

      addActionToContainer(action, _bindingActionContainers.peek());
    }

    /**
     * The group is pushed as a container; actions parsed until </actiongroup> join it, and it is
     * attached to its parent only when it closes.
     */
    private void handleActionGroupTagAttributes(Attributes atts) {
      final String typeString = atts.getValue("type");
      OverlayActionGroup actionGroup = new OverlayActionGroup(OverlayActionGroup.Type.fromString(typeString));
      actionGroup.loopCount = convertToInt(atts.getValue("loopCount"), 1);
      _bindingActionContainers.push(actionGroup);
    }

    /**
     * An onevent binding holds a single action, so a second direct child aborts and several
     * actions must be wrapped in a group; a group keeps any number in document order.
     */
    private static void addActionToContainer(BaseOverlayAction action, IOverlayActionContainer parent) throws SAXException {
      if (parent instanceof OnEventOverlayBinding) {
        OnEventOverlayBinding binding = (OnEventOverlayBinding) parent;
        if (binding.action != null) {
          throw new SAXException("OnEvent bindings only support a single action");
        }
        binding.action = action;
      } else if (parent instanceof OverlayActionGroup) {
        OverlayActionGroup group = (OverlayActionGroup) parent;
        if (group.actions == null) {
          group.actions = new ArrayList<>();
        }
        group.actions.add(action);
      } else {
        throw new SAXException("Internal error: invalid overlay binding container");
      }
    }

    /**
     * Reads the attributes shared by every overlay asset. width and height go through
     * Integer.parseInt, so a missing or non-numeric value throws NumberFormatException, and type
     * is assigned only when present.
     */
    private static OverlayAsset parseOverlayAssetAttributes(Attributes atts) {
      OverlayAsset asset = new OverlayAsset();
      asset.id = atts.getValue("id");
      asset.size = new Dimension(Integer.parseInt(atts.getValue("width")),
              Integer.parseInt(atts.getValue("height")));
      asset.isLandscape = convertToBoolean(atts.getValue("landscape"));
      asset.tag = atts.getValue("tag");
      String type = atts.getValue("type");
      if (type != null) {
        asset.type = AssetType.fromString(type);
      }
      return asset;
    }

    /**
     * The element text is the source path; it is copied out of the shared buffer and must be
     * non-empty. Resolution against the root happens later, when the asset is built.
     */
    private static void parseOverlayAssetText(CharSequence characterData, OverlayAsset asset) throws SAXException {
      if (asset == null) throw new SAXException("Internal error: expected to have a current overlay asset");
      asset.source = characterData.toString();
      if (asset.source == null || asset.source.isEmpty()) {
        throw new SAXException("Source URI is required for overlay assets");
      }
    }

  }

  /**
   * One instance is reused for every element of a parse: clear only resets the length and keeps
   * the array, and the CharSequence view lets the converters read it directly.
   */
  private static final class CharBuffer implements CharSequence {
    private char[] _data;
    private int _size = 0;

    void clear() {
      _size = 0;
    }

    void append(char[] ch, int start, int length) {
      if (length > 0) {
        // Capacity grows to twice the needed size: an empty buffer given 5 chars gets room for 10,
        // and a further 7 needing 12 reallocates to 24 and copies the first 5.
        if (_data == null || _data.length < _size + length) {
          char[] oldData = _data;
          _data = new char[(_size + length) * 2];
          if (oldData != null && _size > 0) {
            System.arraycopy(oldData, 0, _data, 0, _size);
          }
        }

        System.arraycopy(ch, start, _data, _size, length);
        _size += length;
      }
    }

    @Override
    public String toString() {
      // An empty buffer returns "" without touching _data, which is still null before the first
      // append.
      return (_size == 0) ? "" : new String(_data, 0, _size);
    }

    @Override
    public int length() {
      return _size;
    }

    @Override
    public char charAt(int index) {
      // Bounds are checked against the used length, not the array, so characters left from before
      // a clear are never read.
      if (index < 0 || index >= _size) throw new IndexOutOfBoundsException();
      return _data[index];
    }

    @Override
    public CharSequence subSequence(int start, int end) {
      // Returns a String copy, so the result stays valid after the buffer is cleared.
      if (start < 0 || end < 0 || start > end || start > _size || end > _size) {
        throw new IndexOutOfBoundsException();
      }
      return (_data != null) ? new String(_data, start, end - start) : "";
    }
  }
}
