/*
 * Turns XML bodies from the entitlement service into response objects, and turns error bodies into
 * typed exceptions. Every parse follows one pull-parser pattern: move to the root start tag, loop
 * over child events until the matching end tag, pick a field by element name, and pass unknown
 * elements to skipTag so nesting stays balanced. Nested helpers start on their own start tag and
 * return after consuming its end tag. The throw methods read the body through parseError, try
 * codes specific to their endpoint, then the generic table, then an UNKNOWN_ERROR fallback, so
 * they never return normally. Every public method closes the stream it receives, even on failure.
 */
package com.elrivik.andersen.patternbook.entitlement;

import com.elrivik.andersen.patternbook.ViewerExceptionCode;
import com.elrivik.andersen.patternbook.entitlement.exceptions.EntitlementException;
import com.elrivik.andersen.patternbook.entitlement.exceptions.EntitlementsRetrievalException;
import com.elrivik.andersen.patternbook.entitlement.exceptions.ReceiptRegistrationException;
import com.elrivik.andersen.patternbook.logging.LoggingService;
import com.elrivik.andersen.patternbook.logging.LoggingServiceParameterBuilder;
import com.elrivik.andersen.patternbook.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class EntitlementXmlParser extends BaseXmlParser
{
   
   /**
    * Set once by the constructor and used to send rejection events before some exceptions are
    * thrown.
    */
   private LoggingService _loggingService = null;
   
   @Inject
   public EntitlementXmlParser(LoggingService loggingService)
   {
      _loggingService = loggingService;
   }
   
	/**
	 * Returns a TicketResponse whose fields keep their defaults when the matching elements are
	 * missing. A repeated element overwrites the earlier value.
	 */
	public TicketResponse parseTicketResponse(InputStream inputStream) throws EntitlementParserException
	{
		TicketResponse response = new TicketResponse();
		
		try
		{
			XmlPullParser parser = createParser(inputStream);
			// nextTag skips whitespace before the root. require throws unless the root is
			// <response>, and that error comes out as EntitlementParserException.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "response");
	        // The END_TAG seen here can only be the root's own end, because each child element is
	        // consumed completely by a reader or by skipTag. Text and other events between
	        // children fall through to continue.
	        while (parser.next() != XmlPullParser.END_TAG) 
	        {
	            if (parser.getEventType() != XmlPullParser.START_TAG) 
	            {
	                continue;
	            }
	            String name = parser.getName();
	        	if (name.equals("ticket")) 
	        	{
	        		response.ticket = readXmlTextNoFail(parser);
	        	} 
	        	else if (name.equals("isLoggedIn")) 
	        	{
	        		response.isLoggedIn =  readTextAsBoolean(parser, false);
	           	} 
	        	else 
	        	{
	        		// Consumes the unknown element and all of its descendants, so its inner end
	        		// tags never reach the loop test.
	        		skipTag(parser);
	        	}
	        }
		}
		catch (IOException e)
		{
			throw new EntitlementParserException(e);
		} 
		catch (XmlPullParserException e) 
		{
			throw new EntitlementParserException(e);
		}
		finally
		{
			// Runs on success and on failure. Errors from close are swallowed so they cannot
			// replace the parse result or the parse exception.
			try { if (inputStream != null) inputStream.close(); } catch (Exception e) {}
		}

		return response;
	}
	
	/**
	 * The root must be <entitlementsDetailsResponse>. The nested TicketResponse is created before
	 * parsing, so it is never null. entitlements and integrators stay null when their elements are
	 * absent, which lets callers tell "absent" apart from an empty list.
	 */
	public EntitlementsResponse parseEntitlementsResponse(InputStream inputStream) throws EntitlementParserException
	{
		EntitlementsResponse response = new EntitlementsResponse();
		response.ticketResponse = new TicketResponse();
		
		try
		{
			XmlPullParser parser = createParser(inputStream);
			parser.nextTag();
			
			parser.require(XmlPullParser.START_TAG, null, "entitlementsDetailsResponse");
	        while (parser.next() != XmlPullParser.END_TAG) 
	        {
	            if (parser.getEventType() != XmlPullParser.START_TAG) 
	            {
	                continue;
	            }
	            String name = parser.getName();
	        	if (name.equals("ticket")) 
	        	{
	        		response.ticketResponse.ticket =  readXmlTextNoFail(parser);
	        	} 
	        	else if (name.equals("isLoggedIn")) 
	        	{
	        		response.ticketResponse.isLoggedIn =  readTextAsBoolean(parser, false);
	           	} 
	        	else if (name.equals("entitlements")) 
	        	{
	        		// The parser is on the <entitlements> start tag here, and the helper returns
	        		// after that element's end tag, so the loop goes on with the next sibling.
	        		response.entitlements = parseEntitlements(parser);
	        	} 
	           	else if (name.equals("integrators")) 
	        	{
	        		response.integrators = parseIntegrators(parser);
	        	} 
	        	else 
	        	{
	        		skipTag(parser);
	        	}
	        }
		}
		catch (IOException e)
		{
			throw new EntitlementParserException(e);
		} 
		catch (XmlPullParserException e) 
		{
			throw new EntitlementParserException(e);
		}
		finally
		{
			try { if (inputStream != null) inputStream.close(); } catch (Exception e) {}
		}

		return response;
	}

    /**
     * Declared as Object but holding String values, so equals against errorCode still compares the
     * text.
     */
    private static final Object VERIFICATION_FAILED = "VERIFICATION_FAILED";
    private static final Object PUBLICATION_CONFIGURATION = "PUBLICATION_CONFIGURATION";

	/**
	 * Always throws. Example: httpStatus 400 with errorCode INVALID_BROKER logs the INVALID_BROKER
	 * reason and throws ReceiptRegistrationException INVALID_BROKER. Status 400 with
	 * INVALID_TICKET drops to the generic table and throws EntitlementException INVALID_TICKET.
	 * Status 409 matches nothing and reaches the UNKNOWN_ERROR throw at the end.
	 */
	public void throwReceiptRegistrationError(InputStream inputStream) throws EntitlementException
	{
		ResponseError responseError = parseError(inputStream);
       LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
       payload.httpStatusCode = String.valueOf(responseError.responseCode);
	    
	    // The builder is prepared for every call but only sent inside a branch that calls send().
	    // Paths that reach the generic table build their own.
	    LoggingServiceParameterBuilder logBuilder = _loggingService.createLogBuilder()
		    .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
		    .setClientEventErrorType(LoggingService.ClientEventErrorType.ENTITLEMENT)
		    .setPayload(payload);

		switch (responseError.responseCode)
		{
			case 400:
				if ("INVALID_PURCHASE".equals(responseError.errorCode))
                {
                    logBuilder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.INVALID_PURCHASE).send();
                    throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_PURCHASE, responseError.errorMessage, true);
                }
				else if ("INVALID_BROKER".equals(responseError.errorCode))
				{
                    logBuilder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.INVALID_BROKER).send();
                    throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_BROKER, responseError.errorMessage, true);
				}
                else if (PUBLICATION_CONFIGURATION.equals(responseError.errorCode))
                {
                    logBuilder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.PUBLICATION_CONFIGURATION).send();
                    throw new ReceiptRegistrationException(ViewerExceptionCode.PUBLICATION_CONFIGURATION, responseError.errorMessage, true);
                }
				// An unrecognised 400 code falls through to the generic table, which handles
				// INVALID_TICKET and INVALID_ARGUMENTS.
				break;
			case 503:
				if ("STORE_DOWN".equals(responseError.errorCode))
				{
                    logBuilder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_CONTACT_STORE).send();
                    throw new ReceiptRegistrationException(ViewerExceptionCode.STORE_DOWN, responseError.errorMessage, true);
				}
				break;
		}
		
		throwGenericEntitlementError(responseError);
		
		// Reached only when no table matched. It uses the constructor without the third argument,
		// unlike the specific cases.
		throw new ReceiptRegistrationException(ViewerExceptionCode.UNKNOWN_ERROR, responseError.errorMessage);
	}

	/**
	 * The only endpoint-specific case is 503 with VERIFICATION_FAILED, which throws without
	 * sending a log event. A 503 with any other code drops to the generic table and is logged as
	 * service unavailable.
	 */
	public void throwEntitlementsRetrievalError(InputStream inputStream) throws EntitlementException
	{
		ResponseError responseError = parseError(inputStream);
		
		switch (responseError.responseCode)
		{
			case 503:
				if (VERIFICATION_FAILED.equals(responseError.errorCode))
				{
					throw new EntitlementsRetrievalException(ViewerExceptionCode.VERIFICATION_FAILED, responseError.errorMessage, true);
				}
				break;
		}
		
		throwGenericEntitlementError(responseError);
		
		throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, responseError.errorMessage);
	}

	/**
	 * Has no codes of its own, so only the generic table or the UNKNOWN_ERROR fallback can throw.
	 */
	public void throwTicketParseError(InputStream inputStream) throws EntitlementException
	{
		ResponseError responseError = parseError(inputStream);
		
		throwGenericEntitlementError(responseError);
		
		throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, responseError.errorMessage);
	}

	/**
	 * Returns normally when nothing matches: a 400 with another code, or any status besides 400,
	 * 401, 404, 500 and 503, including 0 from a missing httpStatus. Callers must throw afterwards.
	 * 401 is the only case that passes false as the third argument. The 400 cases throw without
	 * logging.
	 */
	private void throwGenericEntitlementError(ResponseError responseError) throws EntitlementException
	{
       LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
       payload.httpStatusCode = String.valueOf(responseError.responseCode);
       LoggingServiceParameterBuilder logBuilder = _loggingService.createLogBuilder()
		    .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
		    .setClientEventErrorType(LoggingService.ClientEventErrorType.ENTITLEMENT)
           .setPayload(payload);
		switch (responseError.responseCode)
		{
			case 400:
				if ("INVALID_TICKET".equals(responseError.errorCode))
				{
					throw new EntitlementException(ViewerExceptionCode.INVALID_TICKET, responseError.errorMessage, true);
				}
				else if ("INVALID_ARGUMENTS".equals(responseError.errorCode))
				{
					throw new EntitlementException(ViewerExceptionCode.INVALID_ARGUMENTS, responseError.errorMessage, true);
				}
				break;
			case 401:
				logBuilder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.USER_NOT_SIGNED_IN).send();
				throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, responseError.errorMessage, false);
			case 404:
				logBuilder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE).send();
				throw new EntitlementException(ViewerExceptionCode.NOT_FOUND, responseError.errorMessage, true);
			case 500:
				logBuilder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE).send();
				throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, responseError.errorMessage, true);
			case 503:
				logBuilder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE).send();
				throw new EntitlementException(ViewerExceptionCode.SERVICE_UNAVAILABLE, responseError.errorMessage, true);
		}
	}
	

    
    
    /**
     * Unlike the success parsers, it does not check the root element's name. httpStatus must hold
     * decimal text, because Integer.parseInt throws NumberFormatException otherwise, and that
     * exception is not among the ones caught here.
     */
    private ResponseError parseError(InputStream inputStream) throws EntitlementException
    {
    	ResponseError responseError = new ResponseError();
    	
		try
		{
			XmlPullParser parser = createParser(inputStream);
			parser.nextTag();
			while (parser.next() != XmlPullParser.END_TAG) 
			{
	            if (parser.getEventType() != XmlPullParser.START_TAG) 
	            {
	                continue;
	            }
	            String name = parser.getName();
	        	if (name.equals("httpStatus")) 
	        	{
	        		String responseCode = readXmlTextNoFail(parser);
		            responseError.responseCode = Integer.parseInt(responseCode);
	        	} 
	        	else if (name.equals("errorCode")) 
	        	{
	        		responseError.errorCode = readXmlTextNoFail(parser);
	           	} 
	        	else if (name.equals("errorMessage")) 
	        	{
	        		responseError.errorMessage = readXmlTextNoFail(parser);
	           	} 
	        	else 
	        	{
	        		skipTag(parser);
	        	}
            }
		}
		catch (XmlPullParserException e)
		{
			// Parser and I/O failures both become UNKNOWN_ERROR with a fixed message, so callers
			// see the same exception type they would get from a parsed error.
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Unable to parse server error message");
		}
		catch (IOException e)
		{
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Trouble reading server error message");
		}
		finally
		{
			try { if (inputStream != null) inputStream.close(); } catch (Exception e) {}
		}
		
		return responseError;
    }
    
	/**
	 * A missing element leaves responseCode at 0 and the strings empty, so the equals checks in
	 * callers see "" rather than an unset value.
	 */
	private class ResponseError
	{
		public int responseCode = 0;
		public String errorCode = "";
		public String errorMessage = "";
	}
	
    /**
     * Collects the <entitlement> children in document order and skips anything else. An empty
     * <entitlements/> yields an empty list.
     */
    private List<Entitlement> parseEntitlements(XmlPullParser parser) throws XmlPullParserException, IOException 
    {
        parser.require(XmlPullParser.START_TAG, null, "entitlements");
        List<Entitlement> entitlements = new ArrayList<Entitlement>();

        while (parser.next() != XmlPullParser.END_TAG) 
        {
            if (parser.getEventType() != XmlPullParser.START_TAG) 
            {
                continue;
            }
            String name = parser.getName();
            if (name.equals("entitlement")) 
            {
                entitlements.add(parseEntitlement(parser));
            } 
        	else 
        	{
        		skipTag(parser);
        	}
        }  
        return entitlements;
    }
    
    /**
     * The source element is stored in the type field. subscriberInfo is written straight into this
     * same entitlement.
     */
    private Entitlement parseEntitlement(XmlPullParser parser) throws XmlPullParserException, IOException 
    {
        parser.require(XmlPullParser.START_TAG, null, "entitlement");
        Entitlement entitlement = new Entitlement();
        
    	while (parser.next() != XmlPullParser.END_TAG) 
    	{
            if (parser.getEventType() != XmlPullParser.START_TAG) 
            {
                continue;
            }
            String name = parser.getName();
            if (name.equals("productId")) 
            {
                entitlement.productId = readXmlTextNoFail(parser);
            } 
        	else if (name.equals("source"))
        	{
        		entitlement.type = readXmlTextNoFail(parser);
        	}
        	else if (name.equals("subscriberInfo")) 
        	{
        		parseSubscriberInfo(entitlement, parser);
        	} 
        	else 
        	{
        		skipTag(parser);
        	}
        }   
        return entitlement;
    }
    
    /**
     * Keeps <integratorDetails> children in document order. Other children are skipped, and an
     * empty element gives an empty list.
     */
    private List<IntegratorDetails> parseIntegrators(XmlPullParser parser) throws XmlPullParserException, IOException
    {
    	LinkedList<IntegratorDetails> integrators = new LinkedList<IntegratorDetails>();
    	
    	parser.require(XmlPullParser.START_TAG, null, "integrators");
    	while (parser.next() != XmlPullParser.END_TAG)
    	{
    		if (parser.getEventType() != XmlPullParser.START_TAG)
    		{
    			continue;
    		}
    		
    		String name = parser.getName();
    		if (name.equals("integratorDetails"))
    		{
    			integrators.add(parseIntegratorDetails(parser));
    	
    		}
    		else
    		{
    			skipTag(parser);
    		}
    	}
    		
    	return integrators;		
    }

    
    /**
     * Missing integratorId or authToken leaves that field null.
     */
    private IntegratorDetails parseIntegratorDetails(XmlPullParser parser) throws XmlPullParserException, IOException
    {
    	parser.require(XmlPullParser.START_TAG, null, "integratorDetails");
    	IntegratorDetails integratorDetails = new IntegratorDetails();
    	while (parser.next() != XmlPullParser.END_TAG)
    	{
    		if (parser.getEventType() != XmlPullParser.START_TAG)
    		{
    			continue;
    		}
    		
    		String name = parser.getName();
    		if (name.equals("integratorId"))
    		{
    			integratorDetails.id = readXmlTextNoFail(parser);
    		}
    		else if (name.equals("authToken"))
    		{
    			integratorDetails.authToken = readXmlTextNoFail(parser);
    		}
    		else
    		{
    			skipTag(parser);
    		}
    	}
    	
    	return integratorDetails;
    }

    
    /**
     * Fills the entitlement passed in instead of returning a value. A second subscriberInfo
     * overwrites subscriberId and subscriberType from the first.
     */
    private void parseSubscriberInfo(Entitlement entitlement, XmlPullParser parser) throws XmlPullParserException, IOException 
    {
        parser.require(XmlPullParser.START_TAG, null, "subscriberInfo");

        while (parser.next() != XmlPullParser.END_TAG) 
        {
            if (parser.getEventType() != XmlPullParser.START_TAG) 
            {
                continue;
            }
            String name = parser.getName();
            if (name.equals("id")) 
            {
            	entitlement.subscriberId = readXmlTextNoFail(parser);
            } 
        	else if (name.equals("type"))
        	{
        		entitlement.subscriberType = readXmlTextNoFail(parser);
        	}
        	else 
        	{
        		skipTag(parser);
        	}
        }  
    }
}
