/*
 * Tracks this device's standing with a remote entitlement server: a device ticket, a logged-in
 * flag, a login token and user name, and three queued-action flags (logout, authenticate,
 * re-register). Each is cached in a field and mirrored in the "EntitlementPrefs" shared
 * preferences, so state survives restarts. getTicket is the hub: it loads or registers the ticket,
 * then replays whichever queued actions still apply. Every server call posts under the
 * "Endpoints/EntitlementOrigin" setting and passes the parsed TicketResponse to
 * updateFromTicketResponse, which refreshes the ticket and logged-in flag. Changes to the flag and
 * the token are broadcast to listeners through two signals.
 */
package com.elrivik.andersen.patternbook.entitlement;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.common.base.Strings;
import com.elrivik.andersen.patternbook.ViewerExceptionCode;
import com.elrivik.andersen.patternbook.auth.AuthenticationProvider;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.entitlement.exceptions.EntitlementException;
import com.elrivik.andersen.patternbook.entitlement.exceptions.EntitlementsRetrievalException;
import com.elrivik.andersen.patternbook.library.model.Marketplace;
import com.elrivik.andersen.patternbook.logging.LoggingService;
import com.elrivik.andersen.patternbook.logging.LoggingService.ClientEvent;
import com.elrivik.andersen.patternbook.logging.LoggingService.ClientEventErrorType;
import com.elrivik.andersen.patternbook.logging.LoggingService.ClientEventPayload;
import com.elrivik.andersen.patternbook.logging.LoggingService.ClientEventUnderlyingReason;
import com.elrivik.andersen.patternbook.purchasing.Receipt;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.HttpUtils;
import com.elrivik.andersen.patternbook.utils.SharedPreferencesFactory;
import com.elrivik.andersen.patternbook.utils.UriUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * One injected instance holds the cached state, so every caller reads and writes the same fields
 * and preference keys.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {

	@Inject
	HttpUtils _httpUtils;

	@Inject
	SettingsService _settingsService;

	@Inject
	EntitlementXmlParser _xmlParser;

	@Inject
	DeviceUtils _deviceUtils;
	
	@Inject
	LoggingService _loggingService;
	
	@Inject
	DirectEntitlementService _directEntitlementService;

    /**
     * Cached device ticket; null means it has not yet been read from preferences or no
     * registration has succeeded, and getTicket fills it.
     */
    private String _ticket = null;

    /**
     * Null means "not yet read from preferences"; isLogoutQueued loads it on first use, and
     * setLogoutQueued writes both the field and the preference.
     */
    private Boolean _logoutQueued = null;

    /**
     * Same lazy null-until-read pattern as _logoutQueued, backed by the
     * "entitlementAuthenticateQueued" key.
     */
    private Boolean _authenticateQueued = null;

    /**
     * Same lazy pattern, backed by "entitlementReregisterQueued"; registerDevice clears it once a
     * ticket comes back.
     */
    private Boolean _reregisterQueued = null;

    /**
     * Null until seeded from "entitlementLoggedIn", either by the background task started in the
     * constructor or by the first isAuthenticated call.
     */
    private Boolean _isAuthenticated = null;

    /**
     * Fired by setAuthenticationValue with the new value, and only when the value actually
     * changes.
     */
    private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;

    /**
     * Fired by setToken with the new token whenever the cached token changes, including a change
     * to null.
     */
    private SignalFactory.SignalImpl<String> _tokenChangedSignal = null;
    
    private String _token = null;
    
    private String _userName = null;

    /**
     * These three are set in the constructor rather than by field injection because the
     * constructor uses them right away.
     */
    SharedPreferencesFactory _sharedPreferencesFactory;
    SignalFactory _signalFactory;
    BackgroundExecutor _backgroundExecutor;

    @Inject
    public EntitlementService(SignalFactory signalFactory, BackgroundExecutor backgroundExecutor, SharedPreferencesFactory sharedPreferencesFactory) {

        _sharedPreferencesFactory = sharedPreferencesFactory;
        _signalFactory = signalFactory;
        _backgroundExecutor = backgroundExecutor;
        // The signals are created before the seeding task is queued, so they exist before any
        // setter can dispatch on them.
        _authenticationChangedSignal = _signalFactory.createSignal();
        _tokenChangedSignal = _signalFactory.createSignal();
        // Reads the stored logged-in flag off the calling thread; if isAuthenticated runs first,
        // it seeds the same preference synchronously.
        _backgroundExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                seedAuthenticationValue();
            }
        });
    }

    /**
     * Order matters: load the ticket, register or re-register, then replay a queued logout, then a
     * queued authenticate, since both replays need a ticket. This may make blocking network calls
     * on the caller's thread, and it is re-entered through logout, which calls getTicket itself.
     */
    public synchronized String getTicket() {
        //update from shared prefs
        if (_ticket == null) {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                    Activity.MODE_PRIVATE);
            _ticket = prefs.getString("entitlementTicket", null);
        }
        if (_ticket == null) {
            try {
                // registerDevice returns null on failure, and setTicket rejects null while no
                // ticket is held, so _ticket stays null and the next call tries registering again.
                setTicket(registerDevice(null));
            } catch (IllegalArgumentException iae) {
                _ticket = null;
            }
        }
        else {
            // Re-registration sends the current ticket along so the server can renew it instead of
            // issuing an unrelated one.
            if (isReregisterQueued()) {
                //Try and re-register if we missed earlier
                setTicket(registerDevice(_ticket));
            }
        }
        if (isLogoutQueued()) {
            //logout now that we have a ticket
            if (_ticket != null) {
                // logout clears the queued flag before it calls getTicket again, so this nested
                // call does not reach logout a second time.
                logout();
            }
            else {
                // Without a ticket the logout request cannot be made, so the queued logout is
                // dropped.
                setLogoutQueued(false);
            }
        }
        // While a re-register is pending, a queued authenticate stays queued. If the stored flag
        // says logged out, it is dropped, because there is no session to re-establish.
        if (isAuthenticateQueued() && !isReregisterQueued()) {
            if (isAuthenticated()) {
                try {
                    // The private authenticate sees the queued flag and uses _ticket directly,
                    // which avoids re-entering this method.
                    authenticate(getToken());
                } catch (Exception e) {
					// Exceptions are swallowed here. The queued flag is cleared only at the end of
					// a completed authenticate, so it stays set and this is retried on the next
					// getTicket.
					e.printStackTrace();
				}
            }
            else {
                setAuthenticateQueued(false);
            }
        }

        return _ticket;
    }
    
    /**
     * A null cached value counts as changed, so setToken(null) with nothing cached still writes
     * the preference and dispatches null. A repeated identical non-null token does neither.
     */
    private void setToken(String token)
    {
    	if (_token == null || !_token.equals(token)) {
    		_token = token;
    		SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                    Activity.MODE_PRIVATE);
    		Editor prefsEditor = prefs.edit();
    		prefsEditor.putString("entitlementToken", token);
    		prefsEditor.apply();
    		_tokenChangedSignal.dispatch(_token);
    	}
    }
    
    /**
     * Same change test as setToken, but no signal is fired for user-name changes.
     */
    private void setUserName(String userName)
    {
    	if (_userName == null || !_userName.equals(userName)) {
    		_userName = userName;
    		SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                    Activity.MODE_PRIVATE);
    		Editor prefsEditor = prefs.edit();
    		prefsEditor.putString("entitlementLoginName", _userName);
    		prefsEditor.apply();
    	}
    }
    
    /**
     * Returns null whenever not logged in, even if a token is still stored. Otherwise it loads the
     * token from preferences on first use.
     */
    public String getToken()
    {
    	String token = null;
    	if (isAuthenticated()) {
	    	if (_token == null) {
		    	SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
	                   Activity.MODE_PRIVATE);
		    	_token = prefs.getString("entitlementToken", null);
	    	}
	    	token = _token;
    	}
    	return token;
    }
    
    /**
     * Like getToken: null unless logged in, otherwise loaded lazily from "entitlementLoginName".
     */
    public String getUserName()
    {
    	String userName = null;
    	if (isAuthenticated()) {
	    	if (_userName == null) {
		    	SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
	                   Activity.MODE_PRIVATE);
		    	_userName = prefs.getString("entitlementLoginName", null);
	    	}
	    	userName = _userName;
    	}
    	return userName;
    }

    /**
     * Posts the receipt to origin/accounts/<AccountId>/issues/<issue id>/receipt, with the ticket
     * in the query and the receipt text as a form field. On success, the returned ticket state is
     * applied. Parse failures are logged and reported as a client event instead of being thrown.
     * IOExceptions propagate, and a null connection makes the call a silent no-op.
     */
    public void registerReceipt(String amazonKindleIssueId, Receipt receipt) throws EntitlementException, IOException{

        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        List<NameValuePair> formParams = new ArrayList<>();
        // getTicket may register the device and replay queued actions before this request is
        // built.
        queryParams.add(new BasicNameValuePair("ticket", getTicket()));
        formParams.add(new BasicNameValuePair("receipt", receipt.toString()));
        HttpURLConnection urlConnection = null;
        try {
            String baseUri = _settingsService.getString("Endpoints/EntitlementOrigin");
            String accountsUri = "/accounts/";
            // With issue id "X1", the resulting path ends in
            // /accounts/<AccountId>/issues/X1/receipt.
            String uri = UriUtils.combinePathParts(baseUri, accountsUri);
            uri = uri + _settingsService.getString("AccountId");
            uri += "/issues/";
            uri += amazonKindleIssueId;
            uri += "/receipt";
            urlConnection = _httpUtils.createConnection(uri, queryParams, formParams, "POST");
            if (urlConnection != null) {
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                if (HttpUtils.isHttpSuccessful(responseCode)) {
                    TicketResponse ticketResponse = _xmlParser.parseTicketResponse(urlConnection.getInputStream());
                    updateFromTicketResponse(ticketResponse);
                } else {
                    // A non-2xx reply is handed to the parser's receipt-registration error
                    // handler, which reads the error stream.
                    _xmlParser.throwReceiptRegistrationError(urlConnection.getErrorStream());
                }
            }
        } catch(EntitlementParserException epe) {
        	DpsLog.e(DpsLogCategory.ENTITLEMENT, epe);
	        LoggingService.ClientEventPayload payload = new ClientEventPayload();
	        payload.message = epe.getMessage();
	        // This calls getTicket again, which can repeat registration or queued replays while
	        // the failure is being reported.
	        payload.entitlementTicket = this.getTicket();
	        _loggingService.createLogBuilder()
	        	.setClientEvent(ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
	        	.setClientEventErrorType(ClientEventErrorType.XML_PARSE)
	        	.setClientEventUnderlyingReason(ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
				.setPayload(payload)
				.send();
	    } finally {
            // Disconnecting in finally releases the connection on success, on error replies and on
            // exceptions alike.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
    
    /**
     * Same flow as registerReceipt, but posted to the account-level /receipt path with no issue
     * id. A parse failure is only logged, with no client event.
     */
    public void registerSubscriptionReceipt(Receipt receipt) throws EntitlementException, IOException{

        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        List<NameValuePair> formParams = new ArrayList<>();
        queryParams.add(new BasicNameValuePair("ticket", getTicket()));
        formParams.add(new BasicNameValuePair("receipt", receipt.toString()));
        HttpURLConnection urlConnection = null;
        try {
            String baseUri = _settingsService.getString("Endpoints/EntitlementOrigin");
            String accountsUri = "/accounts/";
            String uri = UriUtils.combinePathParts(baseUri, accountsUri);
            uri = uri + _settingsService.getString("AccountId");
            uri += "/receipt";
            urlConnection = _httpUtils.createConnection(uri, queryParams, formParams, "POST");
            if (urlConnection != null) {
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                if (HttpUtils.isHttpSuccessful(responseCode)) {
                    TicketResponse ticketResponse = _xmlParser.parseTicketResponse(urlConnection.getInputStream());
                    updateFromTicketResponse(ticketResponse);
                } else {
                    _xmlParser.throwReceiptRegistrationError(urlConnection.getErrorStream());
                }
            }
        } catch(EntitlementParserException epe) {
        	DpsLog.e(DpsLogCategory.ENTITLEMENT, epe);
	    } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Passing an empty id list sends no productId fields, which asks for every entitlement of the
     * account.
     */
    public List<Entitlement> getEntitlements() throws EntitlementException {
        List<String> kindleIds = new ArrayList<String>();
        return _getEntitlements(kindleIds);
    }

    /**
     * An empty list returns an empty result without any request, so it does not mean "all" here,
     * unlike the no-argument overload.
     */
    public List<Entitlement> getEntitlements( List<String> amazonKindleIds) throws EntitlementException {
        if (amazonKindleIds.isEmpty()) {
            return new ArrayList<Entitlement>();
        }
        return _getEntitlements(amazonKindleIds);
    }

	/**
	 * Seeds lazily if the constructor's background task has not run yet. Both paths read the same
	 * preference with a default of false.
	 */
	@Override
	public boolean isAuthenticated() {
        if (_isAuthenticated == null) {
            seedAuthenticationValue();
        }
        return _isAuthenticated ;
	}

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal() {

        return _authenticationChangedSignal; 
    }
    
    public Signal<String> getTokenChangedChangedSignal() {
        
        return _tokenChangedSignal;
    }

	/**
	 * Runs only if logged in or a logout is pending. Local state (flag, token, user name) is
	 * cleared before the request, so listeners see the logout even if the server call fails.
	 */
	@Override
	public void logout() {
        HttpURLConnection urlConnection = null;
        if (isAuthenticated() || isLogoutQueued()) {
        	setAuthenticationValue(false);
        	setToken(null);
        	setUserName(null);
            // The queued flag must be cleared before getTicket below, which otherwise would call
            // logout again.
            setLogoutQueued(false);
            
            List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
            queryParams.add(new BasicNameValuePair("ticket", getTicket()));
            try {
                String baseUri = _settingsService.getString("Endpoints/EntitlementOrigin");
                String logoutUri = "/user/logout";
                baseUri = UriUtils.combinePathParts(baseUri, logoutUri);
                urlConnection = _httpUtils.createConnection(baseUri, queryParams, null, "POST");
                if (urlConnection != null) {
                    urlConnection.connect();
                    int responseCode = urlConnection.getResponseCode();
                    if (HttpUtils.isHttpSuccessful(responseCode)) {
                        TicketResponse ticketResponse = _xmlParser.parseTicketResponse(urlConnection.getInputStream());
                        // The server's reply decides the final state: a reply with isLoggedIn
                        // false also keeps the logout queue cleared.
                        updateFromTicketResponse(ticketResponse);
                    } else {
                        _xmlParser.throwTicketParseError(urlConnection.getErrorStream());
                    }

                }
            }
            catch (Exception e) {
                // Any failure re-queues the logout, so the next getTicket retries the server call.
                // The local state is already logged out.
                setLogoutQueued(true);
                if (e instanceof IOException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while authenticating.");
                } else if (e instanceof EntitlementParserException){
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while parsing authentication response.");
                } else if (e instanceof EntitlementException){
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Unsuccessful response from the entitlement server.");
                }

            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
	}

	/**
	 * Needs either a token or both username and password. Example: username "a", password "" and
	 * token null throws INVALID_CREDENTIALS, while "a", "b" and "" first fetches a token through
	 * the direct service. The result is the logged-in flag after the server exchange.
	 */
	@Override
	public boolean authenticate(String username, String password, String token) throws Exception {
		if (Strings.isNullOrEmpty(token) && (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password))) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password and token was null or empty");
			throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Empty username or password with empty token", false);
		}
		
		if (Strings.isNullOrEmpty(token)) {
			DirectEntitlementResponse directEntitlementResponse = _directEntitlementService.getToken(username, password);
			// Success requires a 2xx status and a non-empty token. Anything else is reported as
			// bad credentials.
			if (HttpUtils.isHttpSuccessful(directEntitlementResponse.httpResponseCode) && !Strings.isNullOrEmpty(directEntitlementResponse.token)) {
				setUserName(username);
				setToken(directEntitlementResponse.token);
				token = directEntitlementResponse.token;
			}
			else {
				throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Invalid username and/or password", false);
			}
		}

		// If the token came from the direct service, setToken already stored it above, so this
		// repeat does nothing.
		setToken(token);
		// The private overload's return value is ignored; the stored flag it updated is read
		// instead.
		this.authenticate(token);
		return this.isAuthenticated();
	}
	
	/**
	 * Only sets the flag; the actual re-registration happens on the next getTicket call.
	 */
	public void queueReregisterDevice() {
        setReregisterQueued(true);
    }
	
	/**
	 * Only sets the flag; getTicket replays authentication later if the user is still marked
	 * logged in.
	 */
	public void queueAuthenticate() {
		setAuthenticateQueued(true);
	}
	
	/**
	 * Storing the same ticket again does nothing. Any other value must be non-empty: when _ticket
	 * is null, even a null argument fails the equality test and reaches the empty check.
	 */
	protected synchronized void setTicket (String newTicket) {
		if (_ticket == null || !_ticket.equals(newTicket)) {
			if (Strings.isNullOrEmpty(newTicket)) {
                throw new IllegalArgumentException("Ticket must be non-empty. Ticket passed in was: " + newTicket);
            }
			_ticket = newTicket;
			SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                    Activity.MODE_PRIVATE);
			Editor prefsEditor = prefs.edit();
			prefsEditor.putString("entitlementTicket", _ticket);
			prefsEditor.apply();
		}
	}
	
	/**
	 * Sends store, deviceId and targetDimension (plus the old ticket when renewing) to
	 * origin/ticket, and returns the ticket from the reply. Any failure, whether a non-2xx reply,
	 * an IOException or a parse error, is logged and yields null rather than throwing.
	 */
	protected String registerDevice(String ticket){
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();

        // "android" is the default, so every marketplace other than AMAZON and SAMSUNG is sent as
        // android.
        String marketplaceString = "android";
        if (_settingsService.getMarketplace() == Marketplace.AMAZON)
        {
            marketplaceString = "amazon";
        }
        else if (_settingsService.getMarketplace() == Marketplace.SAMSUNG)
        {
            marketplaceString = "samsung";
        }
        queryParams.add(new BasicNameValuePair("store", marketplaceString));

        queryParams.add(new BasicNameValuePair("deviceId", _deviceUtils.getDeviceId()));

        // target dimension(s)
        String stringRep = _settingsService.getSupportedRenditionsAsServerString();
        // With no supported-renditions string, the device asks for "all" target dimensions.
        if (stringRep != null) {
            queryParams.add( new BasicNameValuePair("targetDimension", stringRep) );
        } else {
            queryParams.add( new BasicNameValuePair("targetDimension", "all") );
        }

        // The old ticket is included only when renewing, as in getTicket's re-register path. First
        // registration passes null.
        if(!Strings.isNullOrEmpty(ticket)) {
            queryParams.add(new BasicNameValuePair("ticket", ticket));
        }
        HttpURLConnection urlConnection = null;
        String returnValue = null;
        try {
			String endpoint = _settingsService.getString("Endpoints/EntitlementOrigin");
			String entitlementUri = "/ticket";
			endpoint = UriUtils.combinePathParts(endpoint, entitlementUri);
            urlConnection = _httpUtils.createConnection(endpoint, queryParams);
            if (urlConnection != null) {
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                if (HttpUtils.isHttpSuccessful(responseCode)) {
                    TicketResponse ticketResponse = _xmlParser.parseTicketResponse(urlConnection.getInputStream());
                    returnValue = updateFromTicketResponse(ticketResponse);
                } else {
                	LoggingService.ClientEventPayload payload = new ClientEventPayload();
                	payload.httpStatusCode = Integer.toString(urlConnection.getResponseCode());
        	        _loggingService.createLogBuilder()
        	        	.setClientEvent(ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
        	        	.setClientEventErrorType(ClientEventErrorType.REGISTER_DEVICE)
        	        	.setClientEventUnderlyingReason(ClientEventUnderlyingReason.REQUEST_FAILED)
        				.setPayload(payload)
        				.send();
                }
            }
        } catch(IOException ioe) {
	        _loggingService.createLogBuilder()
	        	.setClientEvent(ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
	        	.setClientEventErrorType(ClientEventErrorType.REGISTER_DEVICE)
	        	.setClientEventUnderlyingReason(ClientEventUnderlyingReason.REQUEST_FAILED)
				.send();
        	DpsLog.e(DpsLogCategory.ENTITLEMENT, ioe, "Error while registering the device.");
        } catch(EntitlementParserException epe) {
            _loggingService.createLogBuilder()
                    .setClientEvent(ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                    .setClientEventErrorType(ClientEventErrorType.REGISTER_DEVICE)
                    .setClientEventUnderlyingReason(ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
                    .send();
            DpsLog.e(DpsLogCategory.ENTITLEMENT, epe);
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // if we were able to register a ticket then we can toggle off reregister.
        if (returnValue != null) {
            setReregisterQueued(false);
        }
        return returnValue;
    }
	
	/**
	 * Applies a server reply: a logged-out reply cancels any pending logout, since nothing remains
	 * to log out. The logged-in flag always follows the reply, but the ticket changes only when
	 * the reply carries one. The return value may be null.
	 */
	protected String updateFromTicketResponse(TicketResponse ticketResponse) {
        if (!ticketResponse.isLoggedIn) {
            setLogoutQueued(false);
        }
        setAuthenticationValue(ticketResponse.isLoggedIn);
		// Skipping a null ticket keeps setTicket from rejecting it and keeps the current ticket.
		if (ticketResponse.ticket != null) {
			setTicket(ticketResponse.ticket);
		}
        return ticketResponse.ticket;
	}

	/**
	 * Only the first integrator's token is used, and a null or empty token leaves the stored token
	 * unchanged.
	 */
	protected void updateFromIntegratorDetailsResponse(List<IntegratorDetails> integrators) {
        if(integrators != null && integrators.size() > 0) {
            IntegratorDetails details = integrators.get(0);
            String authToken = details.authToken;
            
            if(!Strings.isNullOrEmpty(authToken)) {
                setToken(authToken);
            }
        }
	}
	
	/**
	 * A missing "entitlementLoggedIn" key seeds false.
	 */
	private void seedAuthenticationValue() {
		// update from shared pref
		SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                Activity.MODE_PRIVATE);
		_isAuthenticated = prefs.getBoolean("entitlementLoggedIn", false);
	}

    private void setAuthenticationValue(boolean value) {
        // Comparing through isAuthenticated seeds the field first, so the comparison never unboxes
        // null. Writing and dispatching happen only on a real change.
        if (value != isAuthenticated()) {
            _isAuthenticated = value;
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                    Activity.MODE_PRIVATE);
            Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean("entitlementLoggedIn", _isAuthenticated);
            prefsEditor.apply();
            _authenticationChangedSignal.dispatch(_isAuthenticated);
        }
    }

    /**
     * The lazy getter and setter pairs below share one pattern: read the preference once into the
     * Boolean field (default false), and write back only when the value changes.
     */
    private boolean isLogoutQueued() {
        if (_logoutQueued == null){
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                    Activity.MODE_PRIVATE);
            _logoutQueued = prefs.getBoolean("entitlementLogoutQueued", false);
        }
        return _logoutQueued;
    }

    private void setLogoutQueued(boolean queued) {

        if (queued != isLogoutQueued()) {
            _logoutQueued = queued;
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Activity.MODE_PRIVATE);
            Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean("entitlementLogoutQueued", _logoutQueued);
            prefsEditor.apply();
        }
    }

    private boolean isAuthenticateQueued() {
        if (_authenticateQueued == null) {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Activity.MODE_PRIVATE);
            _authenticateQueued = prefs.getBoolean("entitlementAuthenticateQueued", false);
        }
        return _authenticateQueued;
    }

    private void setAuthenticateQueued(boolean queued) {
        if (queued != isAuthenticateQueued()) {
            _authenticateQueued = queued;
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Activity.MODE_PRIVATE);
            Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean("entitlementAuthenticateQueued", _authenticateQueued);
            prefsEditor.apply();
        }
    }

    private boolean isReregisterQueued() {
        if (_reregisterQueued == null) {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Activity.MODE_PRIVATE);
            _reregisterQueued = prefs.getBoolean("entitlementReregisterQueued", false);
        }
        return _reregisterQueued;
    }

    private void setReregisterQueued(boolean queued) {
        if (queued != isReregisterQueued()) {
            _reregisterQueued = queued;
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Activity.MODE_PRIVATE);
            Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean("entitlementReregisterQueued", _reregisterQueued);
            prefsEditor.apply();
        }
    }

    /**
     * Posts to origin/accounts/<AccountId> with an API version header, the ticket in the query and
     * one productId form field per id. On success it applies the ticket state and integrator token
     * and returns the list. Parse and I/O failures are rethrown as EntitlementsRetrievalException,
     * and a null connection returns null.
     */
    private List<Entitlement> _getEntitlements(List<String> amazonKindleIds) throws EntitlementException {
        List<Entitlement> resp = null;
        HttpURLConnection urlConnection = null;
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        List<NameValuePair> productParams = new ArrayList<NameValuePair>();

        queryParams.add(new BasicNameValuePair("ticket", getTicket()));
        for (String kindleId : amazonKindleIds) {
            productParams.add( new BasicNameValuePair("productId", kindleId) );
        }
        try {
            LinkedList<Header> headers = new LinkedList<>();
            // The version header is a fixed value; it is the only request in this class that sends
            // extra headers.
            headers.add(new BasicHeader("x-api-version", "201402"));
            String baseUri = _settingsService.getString("Endpoints/EntitlementOrigin");
            String accountsUri = "/accounts/";
            String uri = UriUtils.combinePathParts(baseUri, accountsUri);
            uri = uri + _settingsService.getString("AccountId");
			
            urlConnection = _httpUtils.createConnection(uri, queryParams, productParams, headers, "POST");
            //make the call
            if (urlConnection != null) {
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                if (HttpUtils.isHttpSuccessful(responseCode)) {
                    EntitlementsResponse entitlementsResponse = _xmlParser.parseEntitlementsResponse(urlConnection.getInputStream());
                    updateFromTicketResponse(entitlementsResponse.ticketResponse);
                    // The ticket state is applied first, so the logged-in flag is current before a
                    // token from the integrators list is stored.
                    updateFromIntegratorDetailsResponse(entitlementsResponse.integrators);
                    resp = entitlementsResponse.entitlements;
                    DpsLog.d(DpsLogCategory.ENTITLEMENT, "Got entitlements %s", resp);
                } else {
                    // A non-2xx reply is handed to the parser's entitlements-retrieval error
                    // handler with the error stream. If that handler returns, the result stays
                    // null.
                    _xmlParser.throwEntitlementsRetrievalError(urlConnection.getErrorStream());
                }
            }
        } catch (EntitlementParserException epe) {
        	throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "unable to parse entitlements response.", epe);
        } catch (IOException ioe) {
        	throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "IOException while trying to connect to communicate with entitlement server.", ioe);
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return resp;
    }
	
	/**
	 * A null or empty token returns false with no request. Otherwise it posts the token, app id
	 * and marketing version to origin/integrators/<IntegratorId>/accounts/<AccountId>/tickets.
	 * Failures while building or connecting are wrapped in EntitlementException; later I/O and
	 * parse exceptions propagate unchanged.
	 */
	private boolean authenticate(String authToken) throws Exception {
        boolean returnValue = false;
        
        if (Strings.isNullOrEmpty(authToken)) {
        	DpsLog.e(DpsLogCategory.ENTITLEMENT, "authToken was null or empty");
        	return false;
        }
        
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        
        if (this.isAuthenticateQueued()) {
            // if we're running postAuthenticateQueue, use the stored ticket.
            queryParams.add(new BasicNameValuePair("ticket", _ticket)); 
        }
        else {
            queryParams.add(new BasicNameValuePair("ticket", getTicket()));
        }
        
        formParams.add(new BasicNameValuePair("authToken", authToken));
        formParams.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
        formParams.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
        HttpURLConnection connection = null;
        try {
        	String endpoint = _settingsService.getString("Endpoints/EntitlementOrigin");
			String entitlementUri = "/integrators/"; 
			endpoint = UriUtils.combinePathParts(endpoint, entitlementUri);
			
        	endpoint = endpoint + _settingsService.getString("IntegratorId");
        	
        	connection = _httpUtils.createConnection(endpoint + "/accounts/" + _settingsService.getString("AccountId") + "/tickets", queryParams, formParams, "POST");
        } catch (Exception e) {
            throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
        }
        try {
            if (connection != null) {
                try {
                    connection.connect();
                } catch (Exception e) {
                    throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
                }
                int responseCode = connection.getResponseCode();
                if (HttpUtils.isHttpSuccessful(responseCode)) {
                    TicketResponse ticketResponse = _xmlParser.parseTicketResponse(connection.getInputStream());
                    updateFromTicketResponse(ticketResponse);
                } else {
                    _xmlParser.throwTicketParseError(connection.getErrorStream());
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        
        // The queue is cleared only when the exchange completes without an exception, so a failed
        // replay stays queued for the next getTicket.
        if (this.isAuthenticateQueued()) {
            this.setAuthenticateQueued(false);
        }
        
        // The result is whatever updateFromTicketResponse stored, or the unchanged previous flag
        // if the connection was null.
        returnValue = this.isAuthenticated();
		
		return returnValue;
	}
}
