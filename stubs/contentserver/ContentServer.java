// Stand-in for the content (fulfilment) server that DistributionService and LoggingService call:
// serves the folios in a folder (one folder per folio: a root Folio.xml and one folder per article,
// each with its Folio.xml) and computes every answer from them. Loopback only; any base path.
// A folio is free unless its root metadata names another broker (the store that sells it): a sold
// folio is served to an entitlement ticket that EntitlementServer, on /direct and /entitlement, entitles,
// and is listed only in publisher mode (accountId): a viewer-mode ticket is listed the free folios it reads.
// It also answers the remote configuration that SettingsService asks, naming itself at each endpoint.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContentServer
{
    private static final Pattern ISSUE_PATH = Pattern.compile(".*/issues/([^/.][^/]*)/(.+)");
    private static final Pattern PART_PATH = Pattern.compile("articles/([^/]+)/\\d+");
    /** The article metadata tags DistributionXmlParser reads. */
    private static final List<String> METADATA_TAGS = Arrays.asList("title", "author", "kicker", "description",
            "section", "hasAudio", "hasPhoto", "hasSlideshow", "hasVideo", "hideFromTOC", "isAdvertisement", "isTrustedContent");
    /** Fixed entry time so that an article always zips to the same bytes (and md5). */
    private static final long ZIP_ENTRY_TIME = 946684800000L;

    private final File _folios;
    private final int _port;
    private final Properties _accounts = new Properties();
    private final Set<String> _tickets = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, String> _nonces = new ConcurrentHashMap<>();
    private final EntitlementServer _entitlements;
    private HttpServer _server;
    private ExecutorService _executor;

    /** Reads the viewer-mode accounts from contentserver/accounts.properties beside the folios folder. */
    public ContentServer(File folios, int port) throws IOException
    {
        this(folios, new File(folios.getParentFile(), "contentserver/accounts.properties"), port);
    }

    /** @param accounts properties file of emailAddress=password lines; entitlements.properties beside it holds the publisher's */
    public ContentServer(File folios, File accounts, int port) throws IOException
    {
        _folios = folios;
        _port = port;
        _entitlements = new EntitlementServer(new File(accounts.getParentFile(), "entitlements.properties"));
        if (accounts.isFile())
        {
            try (InputStream in = new FileInputStream(accounts))
            {
                _accounts.load(in);
            }
        }
    }

    public void start() throws IOException
    {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", _port), 0);
        _executor = Executors.newFixedThreadPool(4);
        _server.setExecutor(_executor);
        _server.createContext("/", this::handle);
        _server.createContext("/direct", _entitlements::handle);
        _server.createContext("/entitlement", _entitlements::handle);
        _server.start();
    }

    public void stop()
    {
        _server.stop(0);
        _executor.shutdownNow();
    }

    private void handle(HttpExchange ex)
    {
        try
        {
            String path = ex.getRequestURI().getPath();
            String last = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod()))
                q.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String ticket = q.get("ticket");
            boolean signedIn = q.get("accountId") != null || ticket != null;
            Matcher m = ISSUE_PATH.matcher(path);

            if (last.equals("logClientEvent"))
                sendStatus(ex, 200, null);
            else if (path.matches(".*/1(/accounts/[^/]+)?") && "viewer".equals(q.get("role")))
                sendConfiguration(ex);
            else if (last.equals("signInWithCredentials"))
                sendTicket(ex, q.get("password") != null && q.get("password").equals(_accounts.getProperty(String.valueOf(q.get("emailAddress")))));
            else if (last.equals("renewTicket"))
                sendTicket(ex, ticket != null && _tickets.contains(ticket));
            else if (ticket != null && !_tickets.contains(ticket))
                sendStatus(ex, 401, "unknown ticket");
            else if (last.equals("verifyPurchaseAllowed"))
                sendStatus(ex, q.get("accountId") != null ? 200 : 400, null);
            else if ((last.equals("issues") || last.equals("folios")) && !signedIn)
                sendStatus(ex, 401, "accountId or ticket required");
            else if (last.equals("issues") || last.equals("folios"))
                sendCatalogue(ex, q, last.equals("folios"));
            else if (m.matches() && new File(_folios, m.group(1) + "/Folio.xml").isFile())
                sendIssuePart(ex, q, new Issue(new File(_folios, m.group(1))), m.group(2), signedIn);
            else
                sendStatus(ex, 404, "not found");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                if (ex.getResponseCode() == -1)
                    sendStatus(ex, 500, e.toString());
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

    private void sendTicket(HttpExchange ex, boolean accepted) throws IOException
    {
        String ticket = UUID.randomUUID().toString();
        if (accepted)
            _tickets.add(ticket);
        sendXml(ex, accepted ? 200 : 401, accepted ? "<results status=\"success\"><ticket>" + ticket + "</ticket></results>"
                : "<results status=\"failure\" message=\"not signed in\"/>");
    }

    private void sendCatalogue(HttpExchange ex, Map<String, String> q, boolean byProductId) throws Exception
    {
        long newest;
        try (Stream<Path> walk = Files.walk(_folios.toPath()))
        {
            newest = walk.mapToLong(p -> p.toFile().lastModified()).max().orElse(0) / 1000;
        }
        long since = Long.MIN_VALUE;
        try
        {
            since = ZonedDateTime.parse(ex.getRequestHeaders().getFirst("If-Modified-Since"), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
        }
        catch (RuntimeException absentOrMalformed)
        {
        }
        if (!byProductId && newest <= since)
        {
            ex.sendResponseHeaders(304, -1);
            return;
        }
        String dimensions = q.getOrDefault("targetDimension", "all");
        StringBuilder x = new StringBuilder("<results status=\"success\"><issues>");
        File[] dirs = _folios.listFiles(dir -> new File(dir, "Folio.xml").isFile());
        Arrays.sort(dirs);
        for (File dir : dirs)
        {
            Issue issue = new Issue(dir);
            Element folio = issue.root;
            Element target = first(folio, "targetDimension");
            String dimension = target == null ? "" : target.getAttribute("wideDimension") + "x" + target.getAttribute("narrowDimension");
            if ((byProductId && !folio.getAttribute("id").equals(q.get("productId")))
                    || (!dimensions.equals("all") && !Arrays.asList(dimensions.split(",")).contains(dimension))
                    || (q.get("accountId") == null && !issue.broker.equals("noChargeStore")))
            {
                continue;
            }
            x.append("<issue");
            attrs(x, "id", issue.id, "productId", folio.getAttribute("id"), "formatVersion", folio.getAttribute("version"),
                    "version", String.valueOf(issue.version), "targetViewer", folio.getAttribute("targetViewer"));
            x.append(">");
            Element metadata = first(folio, "metadata");
            elements(x, "magazineTitle", text(metadata, "magazineTitle"), "issueNumber", text(metadata, "folioNumber"),
                    "description", text(metadata, "description"), "publicationDate", folio.getAttribute("date"),
                    "coverDate", folio.getAttribute("date"), "manifestXRef", folio.getAttribute("id"), "state", "production");
            x.append("<targetDimensions>");
            elements(x, "targetDimension", dimension);
            x.append("</targetDimensions><libraryPreviewUrl");
            attrs(x, "landscapeVersion", String.valueOf(previewVersion(issue, true)), "portraitVersion", String.valueOf(previewVersion(issue, false)));
            x.append("/><brokers>");
            elements(x, "broker", issue.broker);
            x.append("</brokers></issue>");
        }
        ex.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochSecond(newest).atZone(ZoneOffset.UTC)));
        sendXml(ex, 200, x.append("</issues></results>").toString());
    }

    private void sendIssuePart(HttpExchange ex, Map<String, String> q, Issue issue, String rest, boolean signedIn) throws Exception
    {
        Matcher part = PART_PATH.matcher(rest);
        if (rest.matches("libraryPreview/(landscape|portrait)(/.*)?"))
        {
            File image = preview(issue, rest.startsWith("libraryPreview/landscape"));
            if (image == null)
                sendStatus(ex, 404, "no preview image");
            else
                send(ex, 200, image.getName().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(image.toPath()));
        }
        else if (rest.matches("manifest/\\d+"))
        {
            StringBuilder x = new StringBuilder("<folio");
            String binding = issue.root.getAttribute("bindingDirection");
            attrs(x, "bindingDirection", binding.isEmpty() ? "left" : binding);
            x.append("><contentStacks>");
            for (String article : issue.articles.keySet())
            {
                attrs(x.append("<contentStack"), "id", article).append("/>");
            }
            sendXml(ex, 200, x.append("</contentStacks></folio>").toString());
        }
        else if (rest.matches("\\d+/articles/metadata"))
        {
            StringBuilder x = new StringBuilder("<results status=\"success\"><articles>");
            for (String article : issue.articles.keySet())
            {
                appendMetadata(x, article, new File(issue.dir, article), issue.versionOf(article));
            }
            sendXml(ex, 200, x.append("</articles></results>").toString());
        }
        else if (part.matches() && issue.articles.containsKey(part.group(1)))
        {
            sendRange(ex, issue.articles.get(part.group(1)));
        }
        else if (rest.matches("catalog/v2/\\d+") && "POST".equals(ex.getRequestMethod()))
        {
            boolean free = issue.broker.equals("noChargeStore");
            if (free ? !signedIn || !"noChargeStore".equals(q.get("broker"))
                    : !_entitlements.isEntitled(q.get("entitlementTicket"), issue.root.getAttribute("id")))
            {
                sendStatus(ex, 403, "not entitled");
                return;
            }
            String nonce = UUID.randomUUID().toString();
            _nonces.put(nonce, issue.id);
            StringBuilder x = new StringBuilder("<results status=\"success\"><issue");
            attrs(x, "id", issue.id, "productID", issue.root.getAttribute("id"), "version", String.valueOf(issue.version),
                    "downloadSize", String.valueOf(issue.size), "state", "production", "broker", issue.broker,
                    "downloadCompleteNonce", nonce, "formatVersion", issue.root.getAttribute("version"));
            x.append("><articles>");
            for (Map.Entry<String, byte[]> article : issue.articles.entrySet())
            {
                x.append("<article");
                attrs(x, "id", article.getKey(), "downloadSize", String.valueOf(article.getValue().length),
                        "md5", md5(article.getValue()), "manifestXref", article.getKey(),
                        "version", String.valueOf(issue.versionOf(article.getKey()))).append("/>");
            }
            sendXml(ex, 200, x.append("</articles></issue></results>").toString());
        }
        else if (rest.equals("issueDownloadComplete"))
        {
            boolean known = issue.id.equals(_nonces.get(String.valueOf(q.get("nonce"))));
            sendStatus(ex, known ? 200 : 400, known ? null : "unknown nonce");
        }
        else
        {
            sendStatus(ex, 404, "not found");
        }
    }

    private static void appendMetadata(StringBuilder x, String id, File dir, int version) throws Exception
    {
        Element folio = parse(new File(dir, "Folio.xml"));
        Element stack = first(folio, "contentStack");
        Element region = first(folio, "region");
        Element metadata = region == null ? null : first(region, "metadata");
        attrs(x.append("<article"), "id", id, "version", String.valueOf(version)).append(">");
        for (Node child = metadata == null ? null : metadata.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (METADATA_TAGS.contains(child.getNodeName()))
                elements(x, child.getNodeName(), child.getTextContent().trim());
        }
        int landscape = 0;
        NodeList assets = folio.getElementsByTagName("asset");
        for (int i = 0; i < assets.getLength(); i++)
        {
            landscape += "true".equals(((Element) assets.item(i)).getAttribute("landscape")) ? 1 : 0;
        }
        String smoothScrolling = stack == null ? "" : stack.getAttribute("smoothScrolling").replace("both", "always").replace("none", "never");
        elements(x, "landscapeAssets", String.valueOf(landscape), "portraitAssets", String.valueOf(assets.getLength() - landscape),
                "layout", stack == null ? "" : stack.getAttribute("layout"), "smoothScrolling", smoothScrolling,
                "orientation", folio.getAttribute("orientation"));
        x.append("</article>");
    }

    /**
     * The remote configuration (ConfigXmlParser): every endpoint and the sign-in api are this server,
     * at the address the request came to; the client adds each local setting's path to them.
     */
    private static void sendConfiguration(HttpExchange ex) throws IOException
    {
        String self = "http://" + ex.getRequestHeaders().getFirst("Host");
        StringBuilder x = new StringBuilder("<result><endpoints>");
        elements(x, "edge", self, "origin", self, "entitlement", self, "logging", self);
        x.append("</endpoints><apis><api version=\"2\">");
        elements(x, "serviceAuthURL", self);
        sendXml(ex, 200, x.append("</api></apis></result>").toString());
    }

    /** Answers "Range: bytes=N-" with 206 and the rest of the zip, no range with the whole zip. */
    private static void sendRange(HttpExchange ex, byte[] zip) throws IOException
    {
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null)
        {
            send(ex, 200, "application/zip", zip);
            return;
        }
        // Only the open-ended form "bytes=N-" is served in this stub: a closed range such as
        // "bytes=0-99", a suffix range such as "bytes=-100" or a list of ranges falls to -1 and
        // gets a 416. A standard HTTP server serves such ranges, or ignores the header and sends
        // the whole body with 200.
        int from = range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : -1;
        if (from < 0 || from >= zip.length)
        {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
            sendStatus(ex, 416, "unsatisfiable range");
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
        send(ex, 206, "application/zip", Arrays.copyOfRange(zip, from, zip.length));
    }

    /**
     * The first image rendition in the first article, one of the asked orientation if there is one,
     * else its toc preview.
     */
    private static File preview(Issue issue, boolean landscape) throws Exception
    {
        if (issue.articles.isEmpty())
            return null;
        File dir = new File(issue.dir, issue.articles.keySet().iterator().next());
        Element folio = parse(new File(dir, "Folio.xml"));
        File any = null;
        NodeList renditions = folio.getElementsByTagName("assetRendition");
        for (int i = 0; i < renditions.getLength(); i++)
        {
            Element rendition = (Element) renditions.item(i);
            File file = new File(dir, rendition.getAttribute("source").replaceFirst("#.*", ""));
            if (file.isFile() && file.getName().matches("(?i).*\\.(png|jpe?g)"))
            {
                if (landscape == "true".equals(((Element) rendition.getParentNode()).getAttribute("landscape")))
                    return file;
                any = any == null ? file : any;
            }
        }
        File toc = new File(dir, text(folio, "toc"));
        return any != null ? any : (toc.isFile() ? toc : null);
    }

    private static int previewVersion(Issue issue, boolean landscape) throws Exception
    {
        File image = preview(issue, landscape);
        return image == null ? 0 : version(md5(Files.readAllBytes(image.toPath())));
    }

    /** One folio folder, its articles zipped (in contentStack order), and the versions derived from them. */
    private static class Issue
    {
        final String id;
        final File dir;
        final Element root;
        final Map<String, byte[]> articles = new LinkedHashMap<>();
        final int version;
        final String broker;
        long size;

        Issue(File dir) throws Exception
        {
            this.dir = dir;
            id = dir.getName();
            root = parse(new File(dir, "Folio.xml"));
            String seller = text(first(root, "metadata"), "broker");
            broker = seller.isEmpty() ? "noChargeStore" : seller;
            StringBuilder digest = new StringBuilder(new String(Files.readAllBytes(new File(dir, "Folio.xml").toPath()), StandardCharsets.UTF_8));
            NodeList stacks = root.getElementsByTagName("contentStack");
            for (int i = 0; i < stacks.getLength(); i++)
            {
                String article = ((Element) stacks.item(i)).getAttribute("id");
                if (new File(dir, article + "/Folio.xml").isFile())
                {
                    byte[] zip = zip(new File(dir, article));
                    articles.put(article, zip);
                    size += zip.length;
                    digest.append(md5(zip));
                }
            }
            version = version(md5(digest.toString().getBytes(StandardCharsets.UTF_8)));
        }

        int versionOf(String article) throws NoSuchAlgorithmException
        {
            return version(md5(articles.get(article)));
        }
    }

    /** The article folder's files, relative to the folder, sorted, with fixed entry times. */
    private static byte[] zip(File dir) throws IOException
    {
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(dir.toPath()))
        {
            paths = walk.sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for (Path path : paths.subList(1, paths.size()))
            {
                boolean isDirectory = Files.isDirectory(path);
                ZipEntry entry = new ZipEntry(dir.toPath().relativize(path).toString().replace(File.separatorChar, '/') + (isDirectory ? "/" : ""));
                entry.setTime(ZIP_ENTRY_TIME);
                zip.putNextEntry(entry);
                if (!isDirectory)
                    Files.copy(path, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] bytes) throws NoSuchAlgorithmException
    {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    }

    /** A positive version number that changes whenever the content (its md5) changes. */
    private static int version(String md5)
    {
        return Integer.parseInt(md5.substring(0, 7), 16) + 1;
    }

    private static Element parse(File xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
    }

    private static Element first(Element parent, String name)
    {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    static String text(Element parent, String name)
    {
        Element element = parent == null ? null : first(parent, name);
        return element == null ? "" : element.getTextContent().trim();
    }

    /** Appends name="value" for each pair with a non-empty value. */
    private static StringBuilder attrs(StringBuilder x, String... pairs)
    {
        for (int i = 0; i < pairs.length; i += 2)
        {
            if (!pairs[i + 1].isEmpty())
                x.append(' ').append(pairs[i]).append("=\"").append(escape(pairs[i + 1])).append('"');
        }
        return x;
    }

    /** Appends a text-only element for each pair with a non-empty value. */
    static void elements(StringBuilder x, String... pairs)
    {
        for (int i = 0; i < pairs.length; i += 2)
        {
            if (!pairs[i + 1].isEmpty())
                x.append('<').append(pairs[i]).append('>').append(escape(pairs[i + 1])).append("</").append(pairs[i]).append('>');
        }
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, String> parseForm(String form)
    {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&"))
        {
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void sendStatus(HttpExchange ex, int code, String message) throws IOException
    {
        StringBuilder x = new StringBuilder("<results");
        attrs(x, "status", code < 300 ? "success" : "failure", "message", message == null ? "" : message);
        sendXml(ex, code, x.append("/>").toString());
    }

    static void sendXml(HttpExchange ex, int code, String xml) throws IOException
    {
        send(ex, code, "application/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
