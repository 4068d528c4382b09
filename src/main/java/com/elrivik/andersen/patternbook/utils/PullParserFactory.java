/*
 * Hands out XML pull parsers from one shared instance created on first use. getInstance() builds
 * it under a lock, and the constructor creates the XmlPullParserFactory used as a fallback.
 * buildParser() prefers the platform parser from android.util.Xml and uses that factory only when
 * the platform call throws AssertionError. Checked parser exceptions are rethrown wrapped in
 * RuntimeException.
 */
package com.elrivik.andersen.patternbook.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory
{
    //--------------------------------------------------
    // MEMBERS
    //--------------------------------------------------
    private static PullParserFactory _instance = null;

    private XmlPullParserFactory _factory = null;

    //--------------------------------------------------
    // SINGLETON
    //--------------------------------------------------
    private PullParserFactory()
    {
        try
        {
            _factory = XmlPullParserFactory.newInstance();
        }
        catch (XmlPullParserException e)
        {
            // If creation fails, _instance stays null, so the next getInstance() call tries again.
            throw new RuntimeException(e);
        }
    }

    public static synchronized PullParserFactory getInstance()
    {
        if(_instance == null)
        {
            _instance = new PullParserFactory();
        }

        return _instance;
    }

    //--------------------------------------------------
    // PUBLIC API
    //--------------------------------------------------
    public XmlPullParser buildParser()
    {
        XmlPullParser parser = null;

        try
        {
            try
            {
                parser = Xml.newPullParser();
            }
            catch (AssertionError ae)
            {
                // fall through to the factory parser below
            }

            if (parser == null)
            {
                // Each call returns a new parser, never one shared with another caller.
                parser = _factory.newPullParser();
            }
        }
        catch (XmlPullParserException e)
        {
            throw new RuntimeException(e);
        }

        return parser;
    }
}
