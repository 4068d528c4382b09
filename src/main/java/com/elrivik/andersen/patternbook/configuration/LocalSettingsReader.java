/*
 * Reads the bundled application-settings XML resource into a map of setting names to values. Only
 * the Android section is loaded. Its nested tags become slash-separated keys holding their trimmed
 * text. Rendition elements under SupportedRenditions are collected into a list of TargetDimension
 * stored under "SupportedRenditions". A store tag inside Marketplace is recorded under
 * "Marketplace". Read or parse failures are logged, and whatever was collected before the failure
 * is still returned.
 */
package com.elrivik.andersen.patternbook.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.TargetDimension;
import com.elrivik.andersen.patternbook.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class LocalSettingsReader {

    private Context _context;
    
    @Inject
    public LocalSettingsReader(Context context) {
    	_context = context;
    }
    
    /**
     * Never returns null. Values are Strings except the "SupportedRenditions" entry, which is a
     * Collection of TargetDimension.
     */
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<String, Object>();
        
        try {
            InputStream in = _context.getResources().openRawResource(R.raw.application_settings);
            // The parser fills the map passed in, so entries added before an exception stay in the
            // returned map.
            LocalSettingsReader.AppSettingsXmlParser.parseAppSettingsXml(in, settings);
		} catch (Resources.NotFoundException e) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e);
		} catch (XmlPullParserException e) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
		}
        
        return settings;
    }
    
    private static class AppSettingsXmlParser extends BaseXmlParser {
    	public static void parseAppSettingsXml(InputStream in, Map<String, Object> settings) throws XmlPullParserException, IOException {
    		XmlPullParser parser = createParser(in);
    		// Moves to the root start tag. The loop below starts from that event rather than
    		// calling next first.
    		parser.nextTag();
    		try {
        		// Ends at the first end tag met at this level, which is the closing tag of the
        		// root when the nested handlers consume their own elements.
        		for (int type = parser.getEventType(); type != XmlPullParser.END_TAG; type = parser.next()) {
        		    if (parser.getEventType() != XmlPullParser.START_TAG)
        		    	continue;
        		    
        		    String tagName = parser.getName();
        	        // Settings is neither handled nor skipped, so the next call to next() walks
        	        // into its children and reaches Android.
        	        if ("Settings".equals(tagName)) {
        	        	// ignore this tag
        	        } else if ("Android".equals(tagName)) {
        	        	processAndroidTag(parser, settings);
        	        } else {
        	        	skipTag(parser);
        	        }
        		}
    		} finally {
    			if (in != null)
    	            try {
    	                in.close();
    	            } catch (Exception ex) {
    	                //Ignore
    	            }
    		}    		
    	}

		/**
		 * Steps off the Android start tag so that processSubTag's loop runs over Android's
		 * children and stops at Android's end tag.
		 */
		private static void processAndroidTag(XmlPullParser parser, Map<String, Object> settings) throws XmlPullParserException, IOException {		
			parser.next();
			processSubTag(parser, settings, "");		
		}
		
		/**
		 * nameSpace is the slash-terminated path of enclosing tags below Android, starting as "".
		 * Example: text "x" in Name inside Store is stored as "Store/Name" mapped to "x".
		 */
		private static void processSubTag(XmlPullParser parser, Map<String, Object> settings, String nameSpace) throws XmlPullParserException, IOException {
			for (int type = parser.getEventType(); type != XmlPullParser.END_TAG; type = parser.next()) {
			    if (parser.getEventType() != XmlPullParser.START_TAG)
			    	continue;
			    
			    String tagName = parser.getName();

		    	// Rendition attributes are read before the element's text, while the parser is
		    	// still on the start tag where getAttributeValue works.
		    	if (nameSpace.startsWith("SupportedRenditions") && tagName.equals("Rendition")) {
					processRenditionTag(parser, settings);
				}

			    String value = readXmlTextNoFail(parser).trim();

			    // Record the store named by a tag inside Marketplace.
			    if((nameSpace.startsWith("Marketplace")) && 
			       ((tagName.equals("GooglePlay")) ||
			    	(tagName.equals("Amazon")) ||
			    	(tagName.equals("Samsung")))) {
			    	settings.put("Marketplace", tagName);
			    }
			    // A tag with non-empty trimmed text is a leaf. An empty one is read as a
			    // container, and its children get the longer prefix.
			    if (!Strings.isNullOrEmpty(value)) {
					settings.put(nameSpace.concat(tagName), value);
				} else {
					processSubTag(parser, settings, nameSpace.concat(tagName + "/"));
				}
			}			
		}
		
		/**
		 * Adds one TargetDimension built from the ShortEdge and LongEdge attributes, ignoring
		 * elements where either is missing or not an integer.
		 */
		private static void processRenditionTag(XmlPullParser parser, Map<String, Object> settings) {
			String short_edge = parser.getAttributeValue(null, "ShortEdge");
			String long_edge = parser.getAttributeValue(null, "LongEdge");
			
			if (short_edge == null || long_edge == null) { return; }
			
			// Ints.tryParse returns null instead of throwing, so non-numeric text falls into the
			// early return below.
			Integer short_edge_i = Ints.tryParse(short_edge);
			Integer long_edge_i = Ints.tryParse(long_edge);
			
			if (short_edge_i == null || long_edge_i == null) { return; }
			
			@SuppressWarnings("unchecked")
			Collection<TargetDimension> rendition_list = (Collection<TargetDimension>) settings.get("SupportedRenditions");
						
			// The list is created lazily on the first valid rendition and then shared across calls
			// through the map.
			if (rendition_list == null) {
				rendition_list = new ArrayList<TargetDimension>();
				settings.put("SupportedRenditions", rendition_list);
			}
			
			try {
				// The constructor takes the long edge first. Example: ShortEdge 768 and LongEdge
				// 1024 become TargetDimension(1024, 768). A rejected pair is logged and skipped.
				rendition_list.add(new TargetDimension(long_edge_i, short_edge_i));
			} catch (IllegalArgumentException iax) {
				DpsLog.e(DpsLogCategory.SETTINGS, iax);
			}			
		}
    }
}
