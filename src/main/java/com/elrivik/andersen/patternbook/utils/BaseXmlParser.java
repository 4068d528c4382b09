package com.elrivik.andersen.patternbook.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base parser; it includes various methods to make reading from `XmlPullParser`s easier.
 */
public class BaseXmlParser
{
    private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) {
        @Override public Date parse(String string, ParsePosition position) {
            if (string.endsWith("Z"))
                return super.parse(string.substring(0, string.length() - 1) + "GMT", position);
            else
                return super.parse(string.replaceFirst(":(?=[0-9]{2}$)", ""), position);
        }
    };

    /**
     * Creates an `XmlPullParser` with namespaces disabled.
     *
     * @throws XmlPullParserException if no parser could be created
     */
    protected static XmlPullParser createParser(InputStream inputStream) throws XmlPullParserException
    {
        XmlPullParser xmlPullParser = PullParserFactory.getInstance().buildParser();
        xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        xmlPullParser.setInput(inputStream, null);
        return xmlPullParser;
    }

    /**
     * Returns the text of the current element.

     * Advances the parser; if the next event is TEXT, the text is returned and the parser is moved
     * on to the following tag.

     * Otherwise it just returns null.
     *
     * @param parser  the parser to be used.
     * @return The String containing the element's text. This will be null if the next event was
     *   not TEXT.
     * @throws XmlPullParserException
     * @throws IOException
     */
    protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String result = null;
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * `readXmlText` but guaranteed not to return null.
     *
     * @param parser  the parser to be used.
     * @return The String containing the element's text.
     * @throws XmlPullParserException
     * @throws IOException
     */
    protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String result = readXmlText(parser);
        return result == null ? "" : result;
    }

    /**
     * Returns the text of the current element as an int.
     *
     * See `readXmlText` for details.
     *
     * @param parser  the parser to be used.
     * @return the element's text as an int. Returns 0 if the element had no text.
     * @throws XmlPullParserException
     * @throws IOException
     */
    protected static int readTextAsInt(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        return convertToInt(readXmlText(parser));
    }

    /**
     * Returns the text of the current element as a boolean.
     *
     * See `readXmlText` for details.
     *
     * @param parser  the parser to be used.
     * @return the element's text as a boolean. Returns false if the element had no text.
     * @throws XmlPullParserException
     * @throws IOException
     */
    protected static boolean readTextAsBoolean(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        return convertToBoolean(readXmlText(parser));
    }

    /**
     * Returns the text of the current element as a boolean. If it was not found, it defaults to `defaultValue`.
     *
     * See `readXmlText` for details.
     *
     * @param parser  the parser to be used.
     * @param defaultValue  the value to use if the element has no text.
     * @return the element's text as a boolean. Returns `defaultValue` if the element had no text.
     * @throws XmlPullParserException
     * @throws IOException
     */
    protected static boolean readTextAsBoolean(XmlPullParser parser, boolean defaultValue) throws XmlPullParserException,
            IOException
    {
        return convertToBoolean(readXmlText(parser), defaultValue);
    }

    /**
     * Ignores the contents of this tag and skips to the matching end tag.
     *
     * For example, if we have an XML document like this:

     *     <one>
     *       <two>
     *         from <em>the</em> wilderness
     *       </two>
     *       <three>
     *         look <em>like</em> a god
     *       </three>
     *     </one>
     *     <four>
     *       I hate swimming
     *     </four>

     * and we are currently pointing at the `<one>` tag when we call this function, we will skip ahead to the END_TAG
     * of the `<one>` tag.
     *
     * @param  parser  the parser to be used.
     */
    protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        int counter = 1;
        while (counter != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_DOCUMENT:
                case XmlPullParser.END_DOCUMENT:
                case XmlPullParser.TEXT:
                case XmlPullParser.CDSECT:
                case XmlPullParser.ENTITY_REF:
                case XmlPullParser.IGNORABLE_WHITESPACE:
                case XmlPullParser.PROCESSING_INSTRUCTION:
                case XmlPullParser.COMMENT:
                case XmlPullParser.DOCDECL:
                default:
                    break;
                case XmlPullParser.START_TAG:
                    ++counter;
                    break;
                case XmlPullParser.END_TAG:
                    --counter;
                    break;
            }
        }
    }

    /**
     * Converts the string to a long.
     *
     * @param value string to be converted; may be null
     * @param defaultValue returned if the string was null
     * @return the string as a long, or `defaultValue` if the string was null
     */
    public static long convertToLong(String value, long defaultValue)
    {
        return value != null ? Long.parseLong(value) : defaultValue;
    }

    /**
     * Converts the string to an int.
     *
     * @param value string to be converted; may be null
     * @param defaultValue returned if the string was null
     * @return the string as an int, or `defaultValue` if the string was null
     */
    public static int convertToInt(String value, int defaultValue)
    {
        return value != null ? Integer.parseInt(value) : defaultValue;
    }

    /**
     * Converts the string to an int.
     *
     * @param value string to be converted; may be null
     * @return the string as an int, or 0 if the string was null
     */
    public static int convertToInt(String value)
    {
        return convertToInt(value, 0);
    }

    /**
     * Converts the string to a boolean.
     *
     * @param value string to be converted; may be null
     * @return the string as a boolean. Returns false if `value` is null
     */
    public static boolean convertToBoolean(String value)
    {
        return convertToBoolean(value, false);
    }

    /**
     * Converts the string to a boolean.
     *
     * @param value string to be converted; may be null
     * @param defaultValue returned if the string was null
     * @return the string as a boolean, or `defaultValue` if the string was null
     */
    public static boolean convertToBoolean(String value, boolean defaultValue)
    {
        return value != null ? value.equals("true") : defaultValue;
    }

    /**
     * Converts a string (in ISO 8601 format) to a date.
     *
     * The string must end with either "Z" or a time zone offset, with or without a colon, for
     * example, "2008-07-31T00:00:00Z" or "2008-07-31T00:00:00-07:00".
     *
     * @return date as a `Date`, or null if the string was null or empty
     * @throws ParseException if the string is not in ISO 8601 format
     */
    public static Date parseDateString(String value) throws ParseException
    {
        synchronized (_dateParser) {
            return value != null && !value.isEmpty() ? _dateParser.parse(value) : null;
        }
    }
}
