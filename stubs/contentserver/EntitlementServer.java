// Stand-in for the sign-in / entitlement service that EntitlementService and DirectEntitlementService
// call in publisher mode (a sign-in service is not rebuilt): ContentServer routes /direct and
// /entitlement to it. Its accounts, their passwords and the product ids each one owns come from a
// small data file; it refuses wrong credentials. A device ticket is signed in to an account by the
// authToken that SignInWithCredentials gives, and is entitled to its account's products while signed
// in and to the products of the store receipts registered with it.
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class EntitlementServer
{
    private final Properties _accounts = new Properties();
    /** authToken to emailAddress */
    private final Map<String, String> _authTokens = new ConcurrentHashMap<>();
    /** device ticket to the emailAddress it is signed in as, "" while signed out */
    private final Map<String, String> _tickets = new ConcurrentHashMap<>();
    /** device ticket to the product ids of its registered receipts and their source */
    private final Map<String, Map<String, String>> _receipts = new ConcurrentHashMap<>();

    /** @param accounts properties file of emailAddress=password lines, the password followed by the product ids the account owns */
    public EntitlementServer(File accounts) throws IOException
    {
        if (accounts.isFile())
        {
            try (InputStream in = new FileInputStream(accounts))
            {
                _accounts.load(in);
            }
        }
    }

    /** Whether the ticket may download the product (ContentServer asks before it serves a sold folio). */
    public boolean isEntitled(String ticket, String productId)
    {
        return ticket != null && _tickets.containsKey(ticket) && entitlements(ticket).containsKey(productId);
    }

    void handle(HttpExchange ex)
    {
        try
        {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = ContentServer.parseForm(ex.getRequestURI().getRawQuery());
            if (!path.endsWith("/SignInWithCredentials"))
                q.putAll(ContentServer.parseForm(new String(body, StandardCharsets.UTF_8)));
            String ticket = q.get("ticket");

            if (path.endsWith("/SignInWithCredentials"))
                signIn(ex, q, body);
            else if (path.endsWith("/ticket"))
                sendTicket(ex, ticket != null && _tickets.containsKey(ticket) ? ticket : newTicket());
            else if (ticket == null || !_tickets.containsKey(ticket))
                sendError(ex, 400, "INVALID_TICKET", "unknown ticket");
            else if (path.matches(".*/integrators/[^/]+/accounts/[^/]+/tickets"))
            {
                String account = _authTokens.get(String.valueOf(q.get("authToken")));
                if (account == null)
                {
                    sendError(ex, 401, "UNAUTHORIZED", "unknown authToken");
                    return;
                }
                _tickets.put(ticket, account);
                sendTicket(ex, ticket);
            }
            else if (path.endsWith("/user/logout"))
            {
                _tickets.put(ticket, "");
                sendTicket(ex, ticket);
            }
            else if (path.matches(".*/accounts/[^/]+(/issues/[^/]+)?/receipt"))
                registerReceipt(ex, ticket, q.get("receipt"), path.contains("/issues/") ? "receipt" : "subscription");
            else if (path.matches(".*/accounts/[^/]+"))
                sendEntitlements(ex, ticket, new String(body, StandardCharsets.UTF_8));
            else
                sendError(ex, 404, "NOT_FOUND", "not found");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                if (ex.getResponseCode() == -1)
                    sendError(ex, 500, "UNKNOWN_ERROR", e.toString());
            }
            catch (IOException ignored)
            {
            }
        }
        finally
        {
            ex.close();
        }
    }

    /** Version 1 sends the credentials as parameters, version 2 as an XML body. */
    private void signIn(HttpExchange ex, Map<String, String> q, byte[] body) throws Exception
    {
        String emailAddress = q.get("emailAddress");
        String password = q.get("password");
        if (body.length > 0)
        {
            Element credentials = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getDocumentElement();
            emailAddress = ContentServer.text(credentials, "emailAddress");
            password = ContentServer.text(credentials, "password");
        }
        String[] account = _accounts.getProperty(String.valueOf(emailAddress), "").split("\\s+");
        if (password == null || password.isEmpty() || !password.equals(account[0]))
        {
            ContentServer.sendXml(ex, 401, "<result httpResponseCode=\"401\" errorCode=\"INVALID_CREDENTIALS\"/>");
            return;
        }
        String authToken = UUID.randomUUID().toString();
        _authTokens.put(authToken, emailAddress);
        ContentServer.sendXml(ex, 200, "<result httpResponseCode=\"200\"><authToken>" + authToken + "</authToken></result>");
    }

    /** Records the product that a purchased store receipt names; an unreadable or unpurchased one is an invalid purchase. */
    private void registerReceipt(HttpExchange ex, String ticket, String receipt, String source) throws IOException
    {
        String productId = "";
        try
        {
            JSONObject purchase = new JSONObject(new JSONObject(String.valueOf(receipt)).getString("signedData"));
            productId = purchase.optInt("purchaseState") == 0 ? purchase.optString("productId") : "";
        }
        catch (JSONException unreadable)
        {
        }
        if (productId.isEmpty())
        {
            sendError(ex, 400, "INVALID_PURCHASE", "no purchase in the receipt");
            return;
        }
        _receipts.computeIfAbsent(ticket, t -> new ConcurrentHashMap<>()).put(productId, source);
        sendTicket(ex, ticket);
    }

    /** The ticket's entitlements, only those of the asked product ids when some are asked. */
    private void sendEntitlements(HttpExchange ex, String ticket, String body) throws IOException
    {
        Set<String> asked = new HashSet<>();
        for (String pair : body.split("&"))
        {
            if (pair.startsWith("productId="))
                asked.add(URLDecoder.decode(pair.substring(10), StandardCharsets.UTF_8));
        }
        StringBuilder x = new StringBuilder("<entitlementsDetailsResponse>");
        ticketElements(x, ticket).append("<entitlements>");
        for (Map.Entry<String, String> entitlement : entitlements(ticket).entrySet())
        {
            if (asked.isEmpty() || asked.contains(entitlement.getKey()))
            {
                x.append("<entitlement>");
                ContentServer.elements(x, "productId", entitlement.getKey(), "source", entitlement.getValue());
                x.append("</entitlement>");
            }
        }
        ContentServer.sendXml(ex, 200, x.append("</entitlements></entitlementsDetailsResponse>").toString());
    }

    /** Product id to source: the signed-in account's products, then the ticket's receipts. */
    private Map<String, String> entitlements(String ticket)
    {
        Map<String, String> entitlements = new LinkedHashMap<>();
        String[] account = _accounts.getProperty(_tickets.get(ticket), "").split("\\s+");
        for (String productId : Arrays.asList(account).subList(Math.min(1, account.length), account.length))
        {
            entitlements.put(productId, "integrator");
        }
        entitlements.putAll(_receipts.getOrDefault(ticket, Collections.<String, String>emptyMap()));
        return entitlements;
    }

    private String newTicket()
    {
        String ticket = UUID.randomUUID().toString();
        _tickets.put(ticket, "");
        return ticket;
    }

    private void sendTicket(HttpExchange ex, String ticket) throws IOException
    {
        ContentServer.sendXml(ex, 200, ticketElements(new StringBuilder("<response>"), ticket).append("</response>").toString());
    }

    private StringBuilder ticketElements(StringBuilder x, String ticket)
    {
        ContentServer.elements(x, "ticket", ticket, "isLoggedIn", String.valueOf(!_tickets.get(ticket).isEmpty()));
        return x;
    }

    /** The error body that EntitlementXmlParser reads. */
    private static void sendError(HttpExchange ex, int code, String errorCode, String message) throws IOException
    {
        StringBuilder x = new StringBuilder("<error>");
        ContentServer.elements(x, "httpStatus", String.valueOf(code), "errorCode", errorCode, "errorMessage", message);
        ContentServer.sendXml(ex, code, x.append("</error>").toString());
    }
}
