/*
 * Thin wrapper around the ADMS_Measurement tracker. Every method passes its arguments unchanged to
 * one tracker instance and adds no checks or state of its own. The setters only stage values such
 * as products, events, eVars and props, and a later track or trackLink call reports them. Set the
 * values first, then call track or trackLink.
 */
package com.elrivik.andersen.patternbook.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.Hashtable;

public class CustomAppMeasurement {
    /**
     * Fixed when the object is constructed; every method acts on this one tracker.
     */
    private final ADMS_Measurement _tracker;

    public CustomAppMeasurement(Context context)
    {
        _tracker = ADMS_Measurement.sharedInstance(context);
    }

    /**
     * Sets the activity to be measured
     */
    public void startActivity(Activity activity)
    {
        // Pairs with stopActivity, which takes no argument and ends whichever activity was passed
        // in here.
        _tracker.startActivity(activity);
    }

    /**
     * Stops tracking activity that is set in startActivity
     */
    public void stopActivity()
    {
    	_tracker.stopActivity();
    }
    
    /**
     * Sets product strings using SiteCatalyst product syntax
     * For example: p.products = "Category;product name;quantity;price"
     */
    public void setProducts(String products)
    {
        // The string is passed on as is; its syntax is not checked here.
        _tracker.setProducts(products);
    }
    
    /**
     * Use to measure application state.
     */
    public void setAppState(String appState)
    {
        _tracker.setAppState(appState);
    }
    
    /**
     * Sets event strings using comma separated representation
     * For example: s.events = "event3=10.0,scCheckout"
     */    
    public void setEvents(String events)
    {
    	_tracker.setEvents(events);
    }

    /**
     * Sets string value of an eVar
     * @param eVarNumber Number of the eVar
     * @param eVarString String value for eVar
     */
    public void setEvar(int eVarNumber, String eVarString)
    {
        // eVarNumber is passed on unchanged; this wrapper does no range check.
        _tracker.setEvar(eVarNumber, eVarString);
    }
    
    /**
     * Sets string value of a prop
     */
    public void setProp(int propNumber, String propString)
    {
        // propNumber is also passed on unchanged, with no range check here.
        _tracker.setProp(propNumber, propString);
    }

    /**
     * Sets the visitor Id from outside. 
     */
    public void setVisitorId(String visitorId)
    {
        _tracker.setVisitorID(visitorId);
    }

    /**
     * Configure the tracking system with reportSuiteID and trackingServer
     */
    public void configureMeasurement(String reportSuiteID, String trackingServer)
    {
        // Both values go straight to the tracker; nothing here validates them or checks their
        // order against other calls.
        _tracker.configureMeasurement(reportSuiteID, trackingServer);
    }

    /**
     * Sets the character set like UTF-8, ISO-8859-1 etc
     */
    public void setCharSet(String charSet)
    {
        _tracker.setCharSet(charSet);
    }

    /**
     * Sets the currency code for this track call
     */
    public void setCurrencyCode(String currencyCode)
    {
        _tracker.setCurrencyCode(currencyCode);
    }

    /**
     * Turns on/off Caching for offline Tracking.
     *
     * @param enabled    If true, turns on caching of tracking calls, else turns it off.
     */
    public void setOfflineTrackingEnabled(boolean enabled) {
        // Only switches the tracker's setting; nothing in this class queues or resends calls.
        _tracker.setOfflineTrackingEnabled(enabled);
    }
    /**
     * Tracks the current state of app including Products, EVARs, PROPS, Events and other info
     */
    public void track()
    {
        _tracker.track();
    }
    
    /**
     * Tracks the current state of the application including the Products, EVARs,
     * PROPS, events and other info (pageName, URl, types of links)
     *  
     * @param variables Object containing EVARs and PROPS. 
     * @param contextDataVars Object containing values for the name that you have created for the EVARs and PROPS
     */
    public void trackLink(String url, String name, String type, Hashtable<String, Object> variables, Hashtable<String, Object> contextDataVars)
    {
    	// All five arguments go straight through, so null strings or tables reach the tracker
    	// unchanged.
    	_tracker.trackLink(url, name, type, variables, contextDataVars);
    }

}
