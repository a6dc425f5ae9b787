/*
 * Stand-in for the 9292 back end the app talks to (SOAP stop areas and departures, the ovsummary.asp /
 * ovtravel.asp planner, the delays feed, the train station list, the OV map points), with plain stand-ins
 * for the ad server and the sign-in and sharing service: not the real service.
 *
 * One small JDK-only HTTP server (com.sun.net.httpserver) on the loopback address, at the port of Globals'
 * URLs (system property ov9292.port, else the port of ov9292.server, else 9292). It computes every answer
 * from the request and the small data set beside it (resources ov9292/server/*.csv). It lives on the test
 * classpath only: tests call start(), a developer can run main().
 */
package ov9292.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;
import org.xml.sax.InputSource;

public final class StandInServer {

    // ---------------------------------------------------------------- data

    static final class Area { String code, name, town, type, natNo; double lat, lon; final Set<String> lines = new LinkedHashSet<>(); }
    static final class Line {
        String id, mode, number, formula, operator, modeId, remark; Area[] stops;
        int headway, offset, speed, lateEvery, lateMin, cancelEvery, platformEvery;
        final String[] dest = new String[2], platform = new String[2];
    }
    /** One direction of a line: its stops in running order and the minutes from the first stop. */
    static final class Dir {
        Line line; int dir; Area[] stops; int[] cum;
        /**
         * Departures come from no timetable. Run k of a direction leaves its first stop at start()
         * + k × headway, and direction 1 runs half a headway after direction 0. With headway 30
         * and offset 5, direction 1 leaves at 20, 50, 80 … minutes after EPOCH.
         */
        long start() { return line.offset + (dir == 1 ? line.headway / 2 : 0); }
        long time(long k, int p) { return start() + k * line.headway + cum[p]; }
        long firstRun(long t, int p) { return Math.floorDiv(t - start() - cum[p] + line.headway - 1, line.headway); }
        int index(Area a) { for (int i = 0; i < stops.length; i++) if (stops[i] == a) return i; return -1; }
        /**
         * Cancellations, delays and platform changes follow fixed run numbers, not any live data.
         * The last run of every cancelEvery runs falls out. Every lateEvery-th run is lateMin
         * late. Run 1 of every platformEvery uses the other direction's platform.
         */
        boolean cancelled(long k) { return line.cancelEvery > 0 && Math.floorMod(k, line.cancelEvery) == line.cancelEvery - 1; }
        int late(long k) { return line.lateEvery > 0 && Math.floorMod(k, line.lateEvery) == 0 ? line.lateMin : 0; }
        String platform(long k) { return line.platformEvery > 0 && Math.floorMod(k, line.platformEvery) == 1 ? line.platform[1 - dir] : line.platform[dir]; }
    }
    record Station(String name, String code, double lat, double lon) { }
    record Item(String id, int hoursAgo, String title, String html) { }
    record Place(String kind, String name, double lat, double lon, String html) { }

    // index = transportTypeId = the planner's Geen code
    static final List<String> MODES = List.of("", "train", "bus", "metro", "tram", "ferry");
    static final String[] MODE_NAME = { "", "Trein", "Bus", "Metro", "Tram", "Veerboot" };
    static final String[] SIDE_TYPE = { "", "spoor", "halte", "perron", "halte", "steiger" };
    static final double END_RADIUS = 2000, TRANSFER_RADIUS = 600;
    static final int WALK = 0, RIDE = 1;

    static final List<Area> areas = new ArrayList<>();
    static final List<Dir> dirs = new ArrayList<>();
    static final List<Station> stations = new ArrayList<>();
    static final List<Item> items = new ArrayList<>();
    static final List<Place> places = new ArrayList<>();
    static String stationsVersion = "";
    static byte[] bannerPng;
    static final Map<String, String> shared = new ConcurrentHashMap<>();
    static HttpServer server;
    static boolean started;

    /** The data lines of a file, cut at ';' into at most cols fields (the last one, HTML for instance, may hold ';'). */
    static List<String[]> rows(String file, int cols) throws IOException {
        List<String[]> out = new ArrayList<>();
        InputStream in = StandInServer.class.getResourceAsStream("/ov9292/server/" + file);
        if (in == null) throw new IOException("data file ov9292/server/" + file + " not on the classpath");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; )
                if (!l.isBlank() && !l.startsWith("#")) out.add(l.split(";", cols));
        }
        return out;
    }

    static Area area(String code) {
        for (Area a : areas) if (a.code.equals(code)) return a;
        throw new IllegalArgumentException("unknown stop area " + code);
    }

    static void load() throws IOException {
        for (String[] r : rows("stopareas.csv", 7)) {
            Area a = new Area();
            a.code = r[0]; a.name = r[1]; a.town = r[2]; a.type = r[3]; a.lat = num(r[4]); a.lon = num(r[5]); a.natNo = r[6];
            areas.add(a);
        }
        for (String[] r : rows("lines.csv", 19)) {
            Line l = new Line();
            l.id = r[0]; l.mode = r[1]; l.number = r[2]; l.formula = r[3]; l.operator = r[4]; l.modeId = r[5];
            l.headway = Integer.parseInt(r[6]); l.offset = Integer.parseInt(r[7]); l.speed = Integer.parseInt(r[8]);
            String[] codes = r[9].trim().split("\\s+");
            l.stops = new Area[codes.length];
            for (int i = 0; i < codes.length; i++) l.stops[i] = area(codes[i]);
            l.dest[0] = r[10]; l.dest[1] = r[11]; l.platform[0] = r[12]; l.platform[1] = r[13];
            l.lateEvery = Integer.parseInt(r[14]); l.lateMin = Integer.parseInt(r[15]);
            l.cancelEvery = Integer.parseInt(r[16]); l.platformEvery = Integer.parseInt(r[17]); l.remark = r[18];
            for (int d = 0; d < 2; d++) {
                Dir x = new Dir();
                x.line = l; x.dir = d; x.stops = l.stops.clone();
                if (d == 1) Collections.reverse(Arrays.asList(x.stops));
                x.cum = new int[x.stops.length];
                for (int i = 1; i < x.stops.length; i++) // 1.25: track or road is longer than the straight line
                    x.cum[i] = x.cum[i - 1] + Math.max(1, (int) Math.round(dist(x.stops[i - 1], x.stops[i]) * 1.25 / (l.speed * 1000 / 60.0)));
                dirs.add(x);
            }
            for (Area a : l.stops) a.lines.add(l.mode.equals("train") ? l.formula : l.number);
        }
        for (String[] r : rows("stations.csv", 4)) {
            if (r[0].equals("version")) stationsVersion = r[1];
            else stations.add(new Station(r[0], r[1], num(r[2]), num(r[3])));
        }
        stations.sort(Comparator.comparing(Station::name, String.CASE_INSENSITIVE_ORDER));
        for (String[] r : rows("disruptions.csv", 4)) items.add(new Item(r[0], Integer.parseInt(r[1]), r[2], r[3]));
        for (String[] r : rows("ovpoints.csv", 5)) places.add(new Place(r[0], r[1], num(r[2]), num(r[3]), r[4]));
        BufferedImage img = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
        // Every ad gets the same plain orange 320 by 50 banner, whatever site, page or type is
        // asked for. No real advertisement lies behind it.
        for (int x = 0; x < 320; x++) for (int y = 0; y < 50; y++) img.setRGB(x, y, 0xFFB74D);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        bannerPng = png.toByteArray();
    }

    // ---------------------------------------------------------------- server

    /** Starts the stand-in once per JVM, on the loopback address; later calls do nothing. */
    public static synchronized void start() {
        if (started) return;
        int port = port();
        try {
            if (areas.isEmpty()) load();
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
            s.createContext("/", StandInServer::handle);
            s.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "ov9292-stand-in"); t.setDaemon(true); return t; }));
            Thread starter = new Thread(s::start); // a daemon starter makes the dispatcher thread a daemon too
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            started = true;
        } catch (BindException e) {
            if (!answering(port)) throw new UncheckedIOException("port " + port + " is taken by something else", e);
            System.err.println("ov9292 stand-in: already running on port " + port + " (another process); using that one");
            started = true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("ov9292 stand-in (not the real 9292 service) on http://localhost:" + port() + "/");
        Thread.currentThread().join();
    }

    static int port() {
        String p = System.getProperty("ov9292.port");
        if (p != null && !p.isBlank()) return Integer.parseInt(p.trim());
        try { int q = URI.create(System.getProperty("ov9292.server", "")).getPort(); if (q > 0) return q; } catch (RuntimeException ignored) { }
        return 9292;
    }

    static boolean answering(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/trainstations/version").openConnection();
            c.setConnectTimeout(2000); c.setReadTimeout(2000);
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<Date>");
        } catch (IOException e) { return false; }
    }

    static final Pattern OVMAP = Pattern.compile("(.*)/ovmap/(chip|fiets|taxiid)"), OAUTH = Pattern.compile("(.*)/oauth/(\\w+)(/(\\w+))?/?"),
            DELAY = Pattern.compile("(.*)/delays/(\\w+)");

    static void handle(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String host = "http://" + (ex.getRequestHeaders().getFirst("Host") != null ? ex.getRequestHeaders().getFirst("Host") : "localhost:" + port());
            Matcher m;
            if (path.endsWith("/soap")) soap(ex, body);
            else if (path.endsWith("/ov/ovsummary.asp")) send(ex, 200, "text/xml", summary(q));
            else if (path.endsWith("/ov/ovtravel.asp")) travel(ex, q);
            else if (path.endsWith("/delays.rss")) send(ex, 200, "application/rss+xml", rss(host + cut(path, "/delays.rss")));
            else if ((m = DELAY.matcher(path)).matches()) delayPage(ex, m.group(2));
            else if (path.endsWith("/trainstations/version")) send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><TrainStationsVersion><Date>" + esc(stationsVersion) + "</Date><Count>" + stations.size() + "</Count></TrainStationsVersion>");
            else if (path.endsWith("/trainstations")) send(ex, 200, "text/xml", stationList());
            else if (path.endsWith("/geocodestation")) send(ex, 200, "text/xml", geocode(q.getOrDefault("station", "")));
            else if ((m = OVMAP.matcher(path)).matches()) send(ex, 200, "application/vnd.google-earth.kml+xml", kml(m.group(2), q));
            else if (path.endsWith("/ads")) send(ex, 200, "text/xml", ad(host + cut(path, "/ads"), body));
            else if (path.endsWith("/ads/banner.png")) send(ex, 200, "image/png", bannerPng);
            else if (path.endsWith("/ads/click")) send(ex, 200, "text/html", html("Advertentie", "<p>Stand-in advertisement for site " + esc(q.getOrDefault("site", "")) + ", page " + esc(q.getOrDefault("page", "")) + ".</p>"));
            else if ((m = OAUTH.matcher(path)).matches()) oauth(ex, host + m.group(1), m.group(2), m.group(4), q, body);
            else if (path.endsWith("/tmc")) send(ex, 200, "text/html", html("TMC", "<p>Traffic information (stand-in): " + items.size() + " disruptions in the delays feed.</p>"));
            else send(ex, 404, "text/plain", "ov9292 stand-in: nothing at " + path);
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", "ov9292 stand-in: " + e); } catch (IOException ignored) { }
        }
    }

    static String cut(String path, String suffix) { return path.substring(0, path.length() - suffix.length()); }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); // the app sends FromLat and Tolat, ToLat and Tolat
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.putIfAbsent(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
        }
        return q;
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    // ---------------------------------------------------------------- helpers

    static double num(String s) { return Double.parseDouble(s.trim().replace(',', '.')); }
    static Double numOrNull(String s) { try { return s == null ? null : num(s); } catch (NumberFormatException e) { return null; } }

    static double dist(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }
    static double dist(Area a, Area b) { return dist(a.lat, a.lon, b.lat, b.lon); }
    static int walk(double metres) { return metres < 30 ? 0 : (int) Math.max(1, Math.ceil(metres * 1.2 / 80)); }

    /** WGS84 to Rijksdriehoek, the usual approximation. */
    static long[] rd(double lat, double lon) {
        double p = 0.36 * (lat - 52.15517440), l = 0.36 * (lon - 5.38720621);
        double x = 155000 + 190094.945 * l - 11832.228 * p * l - 114.221 * p * p * l - 32.391 * l * l * l - 0.705 * p - 2.340 * p * p * p * l - 0.608 * p * l * l * l + 0.008 * l * l + 0.148 * p * p * l * l * l;
        double y = 463000 + 309056.544 * p + 3638.893 * l * l + 73.077 * p * p - 157.984 * p * l * l + 59.788 * p * p * p + 0.433 * l - 6.439 * p * p * l * l - 0.032 * p * l + 0.092 * l * l * l * l - 0.054 * p * l * l * l * l;
        return new long[] { Math.round(x), Math.round(y) };
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    static void tag(StringBuilder b, String name, Object value) {
        String v = value == null ? "" : value.toString();
        if (v.isEmpty()) b.append('<').append(name).append("/>");
        else b.append('<').append(name).append('>').append(esc(v)).append("</").append(name).append('>');
    }
    static String fmt(double d) { return String.format(Locale.ROOT, "%.5f", d); }
    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body
                + "<p><small>Stand-in for the 9292 back end: not the real service.</small></p></body></html>";
    }

    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm"), DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy"),
            DAY_TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss"), ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
            DATUM = DateTimeFormatter.ofPattern("ddMMyyyy");
    static final LocalDateTime EPOCH = LocalDateTime.of(2000, 1, 1, 0, 0);
    static long minutes(LocalDateTime t) { return (t.toEpochSecond(ZoneOffset.UTC) - EPOCH.toEpochSecond(ZoneOffset.UTC)) / 60; }
    static LocalDateTime time(long minutes) { return EPOCH.plusMinutes(minutes); }

    static int modeIndex(String mode) { return Math.max(0, MODES.indexOf(mode)); }
    static String areaMode(Area a) { return a.type.equals("trainstation") ? "train" : a.type; }
    static String shortName(Area a) {
        String n = a.name.startsWith(a.town) ? a.name.substring(a.town.length()).replaceFirst("^[,\\s]+", "") : a.name;
        return n.isEmpty() ? a.name : n;
    }

    // ---------------------------------------------------------------- SOAP: GetStopAreas, GetDeparturesFromStopArea

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true); // elements are found by local name, whatever prefix the client uses
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
    static String text(Document d, String tag) {
        NodeList nl = d.getElementsByTagNameNS("*", tag);
        return nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
    }
    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
    }
    static void fault(HttpExchange ex, String message) throws IOException {
        send(ex, 500, "text/xml", envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + esc(message) + "</faultstring><detail><Exception>" + esc(message) + "</Exception></detail></soap:Fault>"));
    }

    static void soap(HttpExchange ex, String body) throws IOException {
        Document d;
        try { d = parse(body); } catch (Exception e) { fault(ex, "malformed SOAP request: " + e.getMessage()); return; }
        String action = "";
        NodeList bodies = d.getElementsByTagNameNS("*", "Body");
        if (bodies.getLength() > 0)
            for (Node n = bodies.item(0).getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) { action = n.getLocalName(); break; }
        try {
            String result = switch (action) {
                case "GetStopAreas" -> stopAreas(d);
                case "GetDeparturesFromStopArea" -> departures(d);
                default -> throw new IllegalArgumentException("unknown SOAP action '" + action + "'");
            };
            send(ex, 200, "text/xml", envelope("<" + action + "Response xmlns=\"http://www.services.example/\"><" + action + "Result>" + result + "</" + action + "Result></" + action + "Response>"));
        } catch (RuntimeException e) {
            fault(ex, e.getMessage());
        }
    }

    static void areaXml(StringBuilder b, Area a, Double fromLat, Double fromLon) {
        long[] xy = rd(a.lat, a.lon);
        int m = modeIndex(areaMode(a));
        b.append("<StopArea>");
        tag(b, "Code", a.code); tag(b, "NationalNumber", a.natNo); tag(b, "Name", a.name); tag(b, "LongName", a.name.startsWith(a.town) ? a.name : a.town + ", " + a.name);
        tag(b, "Town", a.town); tag(b, "TransportTypeId", m); tag(b, "TransportType", a.type); tag(b, "Lines", String.join(", ", a.lines));
        tag(b, "Lat", fmt(a.lat)); tag(b, "Lon", fmt(a.lon)); tag(b, "X", xy[0]); tag(b, "Y", xy[1]);
        if (fromLat != null) {
            double d = dist(fromLat, fromLon, a.lat, a.lon);
            tag(b, "Distance", Math.round(d)); tag(b, "WalkTime", walk(d)); tag(b, "WalkTimeDisplay", walk(d) + " min");
        }
        tag(b, "InService", "true");
        b.append("</StopArea>");
    }

    static String stopAreas(Document d) {
        Double lat = numOrNull(text(d, "lat1")), lon = numOrNull(text(d, "lon1"));
        if (lat == null || lon == null) throw new IllegalArgumentException("lat1 and lon1 are needed");
        Double radius = numOrNull(text(d, "radius"));
        Double max = numOrNull(text(d, "maxcount"));
        double r = radius == null ? 1000 : radius;
        StringBuilder b = new StringBuilder();
        areas.stream().filter(a -> dist(lat, lon, a.lat, a.lon) <= r)
                .sorted(Comparator.comparingDouble(a -> dist(lat, lon, a.lat, a.lon)))
                .limit(max == null ? 10 : Math.max(0, max.longValue()))
                .forEach(a -> areaXml(b, a, lat, lon));
        return b.toString();
    }

    static LocalDateTime xsdTime(String s, String what) {
        if (s == null || s.length() < 19) throw new IllegalArgumentException(what + " must look like yyyy-MM-ddTHH:mm:ss");
        return LocalDateTime.parse(s.substring(0, 19), ISO);
    }

    static String departures(Document d) {
        LocalDateTime from = xsdTime(text(d, "from"), "from"), to = xsdTime(text(d, "to"), "to");
        if (to.isBefore(from)) throw new IllegalArgumentException("to is before from");
        if (to.isAfter(from.plusDays(1))) to = from.plusDays(1);
        Double max = numOrNull(text(d, "maximumRows"));
        boolean nl = !"EN".equalsIgnoreCase(text(d, "language"));
        long a = minutes(from) + (from.getSecond() > 0 ? 1 : 0), z = minutes(to);
        StringBuilder sa = new StringBuilder();
        record Dep(Dir dir, int p, long k, long t) { }
        List<Dep> deps = new ArrayList<>();
        NodeList codes = d.getElementsByTagNameNS("*", "string");
        for (int i = 0; i < codes.getLength(); i++) {
            String code = codes.item(i).getTextContent().trim();
            Area area = areas.stream().filter(x -> x.code.equals(code)).findFirst().orElse(null);
            if (area == null) continue; // unknown codes get nothing back
            areaXml(sa, area, null, null);
            for (Dir x : dirs) {
                int p = x.index(area);
                if (p < 0 || p == x.stops.length - 1) continue; // nothing departs from the terminus
                for (long k = x.firstRun(a, p); x.time(k, p) <= z; k++) deps.add(new Dep(x, p, k, x.time(k, p)));
            }
        }
        deps.sort(Comparator.comparingLong(Dep::t).thenComparing(x -> x.dir().line.id));
        StringBuilder b = new StringBuilder("<StopAreas>").append(sa).append("</StopAreas><Departures>");
        deps.stream().limit(max == null ? 20 : Math.max(0, max.longValue())).forEach(x -> {
            Line l = x.dir().line;
            int late = x.dir().late(x.k()), m = modeIndex(l.mode);
            boolean cancelled = x.dir().cancelled(x.k());
            String planned = l.platform[x.dir().dir], actual = x.dir().platform(x.k());
            List<String> via = new ArrayList<>();
            for (int q = x.p() + 1; q < x.dir().stops.length - 1 && via.size() < 2; q++) via.add(x.dir().stops[q].type.equals("trainstation") ? x.dir().stops[q].name : shortName(x.dir().stops[q]));
            String status = cancelled ? (nl ? "vervalt" : "cancelled") : late > 0 ? "+" + late + " min" : (nl ? "op tijd" : "on time");
            String change = cancelled ? (nl ? "Deze rit vervalt" : "This run is cancelled")
                    : late > 0 ? (nl ? "Vertraging: " + late + " minuten" : "Delayed by " + late + " minutes")
                    : !actual.equals(planned) ? (nl ? "Let op: gewijzigd " + SIDE_TYPE[m] + " " + actual : "Changed platform: " + actual) : "";
            b.append("<Departure>");
            tag(b, "NationalNumber", x.dir().stops[x.p()].natNo);
            tag(b, "DepartureTime", time(x.t()).format(HM));
            tag(b, "DepartureDateTime", time(x.t()).format(ISO));
            tag(b, "ExpectedDepartureDateTime", time(x.t() + late).format(ISO));
            tag(b, "OnTime", !cancelled && late == 0); tag(b, "Cancelled", cancelled); tag(b, "Signal", false);
            tag(b, "EarlyDeparture", false); tag(b, "NoBoarding", cancelled);
            tag(b, "StatusText", status); tag(b, "Destination", l.dest[x.dir().dir]);
            tag(b, "DestinationDetail", via.isEmpty() ? "" : "via " + String.join(", ", via));
            if (!l.mode.equals("train")) tag(b, "Line", l.number); // trains go by their type: the app falls back to transportType
            tag(b, "SideCodePlanned", planned); tag(b, "SideCodeChanged", actual); tag(b, "SideCodeType", SIDE_TYPE[m]);
            tag(b, "ProductFormula", l.formula); tag(b, "transportTypeId", m); tag(b, "transportType", MODE_NAME[m]);
            tag(b, "Operator", l.operator); tag(b, "TextPlanned", l.remark); tag(b, "TextChanged", change);
            b.append("</Departure>");
        });
        return b.append("</Departures>").toString();
    }

    // ---------------------------------------------------------------- planner

    static final class Leg {
        Leg prev; int kind, rides; Area from, to; long dep, arr; double metres; Dir dir; int p, q; long k;
        Leg(Leg prev, int kind, Area from, Area to, long dep, long arr, double metres) {
            this.prev = prev; this.kind = kind; this.from = from; this.to = to; this.dep = dep; this.arr = arr; this.metres = metres;
            this.rides = (prev == null ? 0 : prev.rides) + (kind == RIDE ? 1 : 0);
        }
        boolean better(Leg o) { return o == null || arr < o.arr || arr == o.arr && rides < o.rides; }
    }
    static int mins(Leg walk) { return (int) (walk.arr - walk.dep); }
    record Plan(List<Leg> legs, long dep, long arr, int rides) {
        List<Leg> rideLegs() { return legs.stream().filter(l -> l.kind == RIDE).toList(); }
    }
    /** The ends of a plan request: points, the stop areas nearest them, the modes left out. */
    record Ends(double fLat, double fLon, double tLat, double tLon, Area start, Area end, Area via, Set<String> excluded) { }

    static Plan plan(Ends e, long t0) {
        if (e.via() == null) return search(e.start(), e.fLat(), e.fLon(), e.end(), e.tLat(), e.tLon(), t0, e.excluded());
        Plan a = search(e.start(), e.fLat(), e.fLon(), e.via(), e.via().lat, e.via().lon, t0, e.excluded());
        if (a == null) return null;
        Plan b = search(e.via(), e.via().lat, e.via().lon, e.end(), e.tLat(), e.tLon(), a.arr() + 2, e.excluded());
        if (b == null) return null;
        List<Leg> legs = new ArrayList<>(a.legs().subList(0, a.legs().size() - 1)); // without a's walk to the via point
        legs.addAll(b.legs().subList(1, b.legs().size()));
        return new Plan(legs, a.dep(), b.arr(), a.rides() + b.rides());
    }

    /** Earliest arrival from a point through start (walking there) to end (riding there), then to the point beyond end. */
    static Plan search(Area start, double fLat, double fLon, Area end, double tLat, double tLon, long t0, Set<String> excluded) {
        int n = areas.size(), s = areas.indexOf(start);
        Leg[][] best = new Leg[2][n]; // reached on foot, reached by a ride
        boolean[][] done = new boolean[2][n];
        double d0 = dist(fLat, fLon, start.lat, start.lon);
        best[WALK][s] = new Leg(null, WALK, null, start, t0, t0 + walk(d0), d0);
        while (true) {
            int bk = -1, bi = -1;
            for (int k = 0; k < 2; k++)
                for (int i = 0; i < n; i++)
                    if (!done[k][i] && best[k][i] != null && (bi < 0 || best[k][i].better(best[bk][bi]))) { bk = k; bi = i; }
            if (bi < 0) break;
            done[bk][bi] = true;
            Leg at = best[bk][bi];
            Area u = areas.get(bi);
            boolean first = bk == WALK && bi == s; // from the start stop one may walk on, as part of the first walk
            if (bk == RIDE || first)
                for (int j = 0; j < n; j++) {
                    double d = dist(u, areas.get(j));
                    Leg w = first ? new Leg(null, WALK, null, areas.get(j), t0, at.arr + walk(d), at.metres + d)
                            : new Leg(at, WALK, u, areas.get(j), at.arr, at.arr + walk(d), d);
                    if (j != bi && d <= TRANSFER_RADIUS && !done[WALK][j] && w.better(best[WALK][j])) best[WALK][j] = w;
                }
            for (Dir x : dirs) {
                int p = x.index(u);
                if (p < 0 || p == x.stops.length - 1 || excluded.contains(x.line.mode)) continue;
                long k = x.firstRun(at.arr + (bk == RIDE ? 2 : 0), p); // two minutes to change at the same stop
                while (x.cancelled(k)) k++;
                for (int q = p + 1; q < x.stops.length; q++) {
                    int j = areas.indexOf(x.stops[q]);
                    Leg r = new Leg(at, RIDE, u, x.stops[q], x.time(k, p), x.time(k, q), 0);
                    r.dir = x; r.p = p; r.q = q; r.k = k;
                    for (int i = p; i < q; i++) r.metres += dist(x.stops[i], x.stops[i + 1]);
                    if (!done[RIDE][j] && r.better(best[RIDE][j])) best[RIDE][j] = r;
                }
            }
        }
        Leg last = best[RIDE][areas.indexOf(end)];
        if (last == null) return null;
        double d1 = dist(end.lat, end.lon, tLat, tLon);
        Leg fin = new Leg(last, WALK, end, null, last.arr, last.arr + walk(d1), d1);
        List<Leg> legs = new ArrayList<>();
        for (Leg l = fin; l != null; l = l.prev) legs.add(0, l);
        return new Plan(legs, legs.get(1).dep - mins(legs.get(0)), fin.arr, fin.rides);
    }

    /** The stop area nearest a point that one of the modes left in serves, within END_RADIUS. */
    static Area nearest(double lat, double lon, Set<String> excluded) {
        return areas.stream().filter(a -> dist(lat, lon, a.lat, a.lon) <= END_RADIUS)
                .filter(a -> dirs.stream().anyMatch(x -> x.index(a) >= 0 && !excluded.contains(x.line.mode)))
                .min(Comparator.comparingDouble(a -> dist(lat, lon, a.lat, a.lon))).orElse(null);
    }

    static Ends ends(Map<String, String> q) {
        Double fLat = numOrNull(q.get("FromLat")), fLon = numOrNull(q.get("Fromlon")), tLat = numOrNull(q.get("ToLat")), tLon = numOrNull(q.get("Tolon"));
        Double vLat = numOrNull(q.get("ViaLat")), vLon = numOrNull(q.get("Vialon"));
        if (fLat == null || fLon == null || tLat == null || tLon == null) return null;
        Set<String> excluded = new HashSet<>();
        for (char c : q.getOrDefault("Geen", "").toCharArray()) // Geen: the modes the traveller switched off (1 train .. 5 ferry)
            if (c >= '1' && c <= '5') excluded.add(MODES.get(c - '0'));
        Area start = nearest(fLat, fLon, excluded), end = nearest(tLat, tLon, excluded);
        Area via = vLat == null || vLon == null ? null : nearest(vLat, vLon, excluded);
        if (start == null || end == null || start == end || (vLat != null && vLon != null && via == null)) return null;
        if (via == start || via == end) via = null;
        return new Ends(fLat, fLon, tLat, tLon, start, end, via, excluded);
    }

    static LocalDateTime requestTime(Map<String, String> q) {
        LocalDate day;
        try { day = LocalDate.parse(q.getOrDefault("Datum", ""), DATUM); } catch (RuntimeException e) { day = LocalDate.now(); }
        String t = q.getOrDefault("Tijd", "").replaceAll("\\D", "");
        if (t.isEmpty()) return day.atTime(LocalTime.now().withSecond(0).withNano(0));
        int hhmm = Integer.parseInt(t.length() > 4 ? t.substring(0, 4) : t);
        return day.atTime(Math.min(23, hhmm / 100), Math.min(59, hhmm % 100));
    }

    /** Up to n options: departing at or after t (arrive false), or the last ones arriving at or before t (arrive true). */
    static List<Plan> options(Ends e, long t, boolean arrive, int n) {
        List<Plan> out = new ArrayList<>();
        long s = arrive ? t - 180 : t;
        for (int guard = 0; guard < 200 && (arrive || out.size() < n); guard++) {
            Plan p = plan(e, s);
            if (p == null || arrive && p.arr() > t) break;
            if (!out.isEmpty() && out.get(out.size() - 1).arr() >= p.arr()) out.remove(out.size() - 1); // departs later, arrives no later
            out.add(p);
            s = p.dep() + 1;
        }
        return arrive && out.size() > n ? out.subList(out.size() - n, out.size()) : out;
    }

    static String modes(Plan p) {
        Set<String> m = new LinkedHashSet<>();
        for (Leg l : p.rideLegs()) m.add(MODE_NAME[modeIndex(l.dir.line.mode)]);
        return String.join(", ", m);
    }

    static String summary(Map<String, String> q) {
        LocalDateTime t = requestTime(q);
        Ends e = ends(q);
        int n = 5;
        try { n = Math.max(1, Math.min(5, Integer.parseInt(q.getOrDefault("Aantal", "5").trim()))); } catch (NumberFormatException ignored) { }
        List<Plan> plans = e == null ? List.of() : options(e, minutes(t), "A".equalsIgnoreCase(q.get("Vraagtype")), n);
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><ovsummary>");
        if (e != null) { tag(b, "fromplace", e.start().town); tag(b, "fromstreet", shortName(e.start())); tag(b, "toplace", e.end().town); tag(b, "tostreet", shortName(e.end())); }
        tag(b, "date", t.format(DATUM));
        if (plans.isEmpty()) tag(b, "error", NO_ROUTE + (e == null ? ": no two stop areas to travel between near the ends" : ": no connection"));
        for (Plan p : plans) {
            long mins = p.arr() - p.dep();
            b.append("<ov>");
            tag(b, "departuretime", time(p.dep()).format(DAY_TIME)); tag(b, "arrivaltime", time(p.arr()).format(DAY_TIME));
            tag(b, "interchanges", p.rides() - 1); tag(b, "traveltime", mins / 60 + ":" + String.format("%02d", mins % 60)); tag(b, "modes", modes(p));
            b.append("</ov>");
        }
        return b.append("</ovsummary>").toString();
    }

    static final String NO_ROUTE = "geen reisadvies"; // as Globals.ERROR_NO_ROUTE

    static void travel(HttpExchange ex, Map<String, String> q) throws IOException {
        LocalDateTime t = requestTime(q);
        Ends e = ends(q);
        List<Plan> plans = e == null ? List.of() : options(e, minutes(t), false, 5);
        if (plans.isEmpty()) { // an advise without a solution: AdviceScreen shows "no route"
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><ovtravel><advise>");
            for (String k : new String[] { "FromLat", "Fromlon", "ToLat", "Tolon" }) tag(b, k.toLowerCase(Locale.ROOT), q.get(k));
            tag(b, "date", t.format(DATUM)); tag(b, "error", NO_ROUTE + (e == null ? ": no two stop areas to travel between near the ends" : ": no connection"));
            send(ex, 200, "text/xml", b.append("</advise></ovtravel>").toString());
            return;
        }
        String changes = q.getOrDefault("changes", "").trim();
        Plan p = plans.stream().filter(x -> x.dep() == minutes(t) && String.valueOf(x.rides() - 1).equals(changes)).findFirst()
                .orElse(plans.stream().filter(x -> x.dep() == minutes(t)).findFirst().orElse(plans.get(0)));
        send(ex, 200, "text/xml", advise(e, p));
    }

    static void stopXml(StringBuilder b, String type, String place, String name, String id, String arr, String dep, String platform,
                        String mode, Leg ride, String walk, double lat, double lon) {
        b.append("<stop>");
        tag(b, "type", type); tag(b, "stopplace", place); tag(b, "stopname", name); tag(b, "stopid", id);
        tag(b, "arrivaltime", arr); tag(b, "departuretime", dep); tag(b, "platform", platform); tag(b, "mode", mode);
        if (ride != null) {
            Line l = ride.dir.line;
            tag(b, "modeid", l.modeId); tag(b, "companyname", l.operator);
            tag(b, "servicename", (l.mode.equals("train") ? l.formula + " " : "") + l.dest[ride.dir.dir]);
            tag(b, "serviceid", l.number);
        }
        tag(b, "walktime", walk); tag(b, "stopLat", fmt(lat)); tag(b, "stopLon", fmt(lon));
        b.append("</stop>");
    }

    static String advise(Ends e, Plan p) {
        List<Leg> legs = p.legs(), rides = p.rideLegs();
        Leg first = rides.get(0), lastRide = rides.get(rides.size() - 1);
        long[] to = rd(e.tLat(), e.tLon()), fs = rd(first.from.lat, first.from.lon), ts = rd(lastRide.to.lat, lastRide.to.lon);
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><ovtravel><advise>");
        tag(b, "fromplace", e.start().town); tag(b, "fromstreet", shortName(e.start())); tag(b, "fromhouse", "");
        tag(b, "toplace", e.end().town); tag(b, "tostreet", shortName(e.end())); tag(b, "tohouse", "");
        tag(b, "fromlat", fmt(e.fLat())); tag(b, "fromlon", fmt(e.fLon())); tag(b, "tolat", fmt(e.tLat())); tag(b, "tolon", fmt(e.tLon()));
        tag(b, "tox", to[0]); tag(b, "toy", to[1]); tag(b, "date", time(p.dep()).format(DATUM));
        b.append("<solution>");
        tag(b, "departuredate", time(p.dep()).format(DAY)); tag(b, "departuretime", time(p.dep()).format(HM));
        tag(b, "arrivaldate", time(p.arr()).format(DAY)); tag(b, "arrivaltime", time(p.arr()).format(HM));
        tag(b, "interchanges", p.rides() - 1);
        tag(b, "fromstopname", first.from.name); tag(b, "fromstoplat", fmt(first.from.lat)); tag(b, "fromstoplon", fmt(first.from.lon));
        tag(b, "fromstopx", fs[0]); tag(b, "fromstopy", fs[1]);
        tag(b, "tostopname", lastRide.to.name); tag(b, "tostoplat", fmt(lastRide.to.lat)); tag(b, "tostoplon", fmt(lastRide.to.lon));
        tag(b, "tostopx", ts[0]); tag(b, "tostopy", ts[1]);
        b.append("<modes>");
        for (String m : modes(p).split(", ")) tag(b, "mode", m);
        b.append("</modes><route>");
        if (mins(legs.get(0)) > 0)
            stopXml(b, "departure", e.start().town, "", "", "", time(p.dep()).format(HM), "", "Lopen", null, String.valueOf(mins(legs.get(0))), e.fLat(), e.fLon());
        for (int i = 0; i < legs.size(); i++) {
            Leg r = legs.get(i);
            if (r.kind != RIDE) continue;
            String mode = MODE_NAME[modeIndex(r.dir.line.mode)];
            Leg next = i + 1 < legs.size() ? legs.get(i + 1) : null;
            int after = next != null && next.kind == WALK ? mins(next) : 0;
            stopXml(b, "departure", r.from.town, shortName(r.from), r.from.code, "", time(r.dep).format(HM), r.dir.platform(r.k), mode, r, "", r.from.lat, r.from.lon);
            for (int s = r.p + 1; s < r.q; s++) {
                Area a = r.dir.stops[s];
                String hm = time(r.dir.time(r.k, s)).format(HM);
                stopXml(b, "stop", a.town, shortName(a), a.code, hm, hm, r.dir.platform(r.k), "", null, "", a.lat, a.lon);
            }
            stopXml(b, "arrival", r.to.town, shortName(r.to), r.to.code, time(r.arr).format(HM), "", r.dir.platform(r.k), "", null, after > 0 ? String.valueOf(after) : "", r.to.lat, r.to.lon);
        }
        if (mins(legs.get(legs.size() - 1)) > 0) // the destination itself: no stopplace, so AdviceScreen shows no line for it
            stopXml(b, "arrival", "", e.end().town, "", time(p.arr()).format(HM), "", "", "Lopen", null, "", e.tLat(), e.tLon());
        b.append("</route><fares>");
        for (Leg r : rides) fare(b, r);
        return b.append("</fares></solution></advise></ovtravel>").toString();
    }

    /** Fares from the distance ridden: NS-like for trains, an OV-chipkaart boarding rate and a rate per km for the rest. */
    static void fare(StringBuilder b, Leg r) {
        // Prices are not looked up in any fare table. They come from the straight-line metres ×
        // 1.25. A 10 km straight-line train ride counts as 12.5 km and costs round(2.60 + 0.18 ×
        // 12.5) to 0.10, which is 4,90. Its low price is 2,94.
        double km = r.metres * 1.25 / 1000;
        boolean train = r.dir.line.mode.equals("train"), ferry = r.dir.line.mode.equals("ferry");
        double price = ferry ? 0 : train ? Math.round((2.60 + 0.18 * km) * 10) / 10.0 : Math.round((1.08 + 0.20 * km) * 100) / 100.0;
        double low = Math.round(price * (train ? 0.6 : 0.66) * 100) / 100.0;
        b.append("<fare>");
        tag(b, "departureplace", r.from.town); tag(b, "departurename", fareName(r.from)); tag(b, "arrivalplace", r.to.town); tag(b, "arrivalname", fareName(r.to));
        tag(b, "number", (long) Math.ceil(km)); tag(b, "type", train ? "Enkele reis 2e klas" : "OV-chipkaart");
        tag(b, "price", money(price)); tag(b, "return", train ? money(2 * price) : ""); tag(b, "pricelow", money(low)); tag(b, "returnlow", train ? money(2 * low) : "");
        tag(b, "remark", ferry ? "Gratis veerpont" : train ? "" : "Instaptarief + " + money(0.20) + " per km");
        b.append("</fare>");
    }
    /** A fare names a stop without its town, as the back end does: a train station named like its town is its "treinstation". */
    static String fareName(Area a) {
        String n = shortName(a);
        return n.equals(a.town) && a.type.equals("trainstation") ? "treinstation" : n;
    }
    static String money(double d) { return String.format(Locale.ROOT, "%.2f", d).replace('.', ','); }

    // ---------------------------------------------------------------- delays, stations, OV map

    static String rss(String base) {
        ZonedDateTime now = ZonedDateTime.now();
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\"><channel>");
        tag(b, "title", "Storingen (stand-in)"); tag(b, "link", base + "/delays.rss"); tag(b, "description", "Disruptions of the stand-in for the 9292 back end");
        items.stream().sorted(Comparator.comparingInt(Item::hoursAgo)).forEach(i -> {
            b.append("<item>");
            tag(b, "title", i.title()); tag(b, "link", base + "/delays/" + i.id()); tag(b, "guid", base + "/delays/" + i.id());
            // Items carry no fixed date. pubDate is the current time minus hoursAgo, cut to the
            // whole hour, so the feed looks fresh on every request.
            tag(b, "pubDate", now.minusHours(i.hoursAgo()).withMinute(0).withSecond(0).withNano(0).format(DateTimeFormatter.RFC_1123_DATE_TIME));
            tag(b, "description", i.html()); // tag() entity-escapes the HTML, as Html.replaceHtmlEntities expects
            b.append("</item>");
        });
        return b.append("</channel></rss>").toString();
    }

    static void delayPage(HttpExchange ex, String id) throws IOException {
        Item i = items.stream().filter(x -> x.id().equals(id)).findFirst().orElse(null);
        if (i == null) send(ex, 404, "text/plain", "no disruption " + id);
        else send(ex, 200, "text/html", html(i.title(), i.html()));
    }

    static String stationList() {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><TrainStations>");
        for (Station s : stations) {
            b.append("<Station>"); tag(b, "Name", s.name()); tag(b, "Code", s.code()); tag(b, "Lat", fmt(s.lat())); tag(b, "Lon", fmt(s.lon())); b.append("</Station>");
        }
        return b.append("</TrainStations>").toString();
    }

    /** Stations matching the name: whole name first, then names starting with it, then names holding all its words. */
    static String geocode(String name) {
        String n = name.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><locations>");
        if (!n.isEmpty())
            stations.stream().filter(s -> matchRank(s, n) < 3).sorted(Comparator.comparingInt(s -> matchRank(s, n))).limit(5).forEach(s -> {
                b.append("<location>"); tag(b, "name", s.name()); tag(b, "id", s.code()); tag(b, "type", "station");
                tag(b, "Lat", fmt(s.lat())); tag(b, "Lon", fmt(s.lon())); b.append("</location>");
            });
        return b.append("</locations>").toString();
    }
    static int matchRank(Station s, String n) {
        String name = s.name().toLowerCase(Locale.ROOT);
        if (name.equals(n) || s.code().equalsIgnoreCase(n)) return 0;
        if (name.startsWith(n)) return 1;
        for (String w : n.split(" ")) if (!name.contains(w)) return 3;
        return 2;
    }

    static String kml(String kind, Map<String, String> q) {
        Double lat = numOrNull(q.get("lat")), lon = numOrNull(q.get("lon"));
        String title = switch (kind) { case "chip" -> "OV-chipkaart"; case "fiets" -> "OV-fiets"; default -> "TaxiID"; };
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>");
        tag(b, "name", title + " (stand-in)");
        if (lat != null && lon != null)
            places.stream().filter(p -> p.kind().equals(kind) && dist(lat, lon, p.lat(), p.lon()) <= 10000)
                    .sorted(Comparator.comparingDouble(p -> dist(lat, lon, p.lat(), p.lon()))).limit(25).forEach(p -> {
                        b.append("<Placemark>"); tag(b, "name", p.name());
                        tag(b, "description", p.html() + "<p>" + title + ", " + Math.round(dist(lat, lon, p.lat(), p.lon())) + " m</p>");
                        b.append("<Point><coordinates>").append(fmt(p.lon())).append(',').append(fmt(p.lat())).append(",0</coordinates></Point></Placemark>");
                    });
        return b.append("</Document></kml>").toString();
    }

    // ---------------------------------------------------------------- plain stand-ins: ad server, sign-in and sharing

    static String between(String s, String tag) {
        int a = s.indexOf("<" + tag + ">"), z = s.indexOf("</" + tag + ">");
        return a < 0 || z < a ? "" : s.substring(a + tag.length() + 2, z).trim();
    }

    static String ad(String base, String body) {
        String site = between(body, "SITEID"), page = between(body, "PAGEID");
        String qs = "?site=" + URLEncoder.encode(site, StandardCharsets.UTF_8) + "&page=" + URLEncoder.encode(page, StandardCharsets.UTF_8);
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><XADS><XAD ID=\"" + esc(site + "-" + page) + "\" IMAGE=\"" + esc(base + "/ads/banner.png" + qs)
                + "\" URL=\"" + esc(base + "/ads/click" + qs) + "\" WIDTH=\"320\" HEIGHT=\"50\" TYPE=\"" + esc(between(body, "TYPE")) + "\"/></XADS>";
    }

    static void oauth(HttpExchange ex, String base, String network, String step, Map<String, String> q, String body) throws IOException {
        String root = base + "/oauth/" + network;
        if (step == null) { // DelenOAuth posts message=... and reads url and the failed, success, activityOn and allowed lists
            String message = query(body).getOrDefault("message", "");
            // Shares live only in this process's memory. A token is the hex hash of network,
            // message and nanoTime.
            String token = Integer.toHexString((network + "\n" + message + "\n" + System.nanoTime()).hashCode());
            shared.put(token, message);
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><oauth>");
            tag(b, "network", network); tag(b, "url", root + "/authorize?token=" + token);
            b.append("<failed>"); tag(b, "item", "/oauth/" + network + "/denied"); b.append("</failed>");
            b.append("<success>"); tag(b, "item", "/oauth/" + network + "/done"); b.append("</success>");
            b.append("<activityOn>"); tag(b, "item", "/oauth/" + network + "/send"); b.append("</activityOn>");
            b.append("<allowed>"); tag(b, "item", "/oauth/" + network + "/"); b.append("</allowed>");
            send(ex, 200, "text/xml", b.append("</oauth>").toString());
            return;
        }
        String token = q.getOrDefault("token", "");
        switch (step) {
            case "authorize" -> send(ex, shared.containsKey(token) ? 200 : 404, "text/html", html("Sign in to " + network,
                    shared.containsKey(token) ? "<p>Share this message?</p><blockquote>" + esc(shared.get(token)) + "</blockquote><p><a href=\"" + esc(root + "/send?token=" + token)
                            + "\">Allow</a> | <a href=\"" + esc(root + "/denied?error=" + URLEncoder.encode("Not shared", StandardCharsets.UTF_8)) + "\">Deny</a></p>" : "<p>Unknown or used token.</p>"));
            // Nothing is posted to any network. send only removes the token, so each token shares
            // once, and echoes the message in the redirect to done.
            case "send" -> {
                String message = shared.remove(token);
                ex.getResponseHeaders().set("Location", message == null ? root + "/denied?error=" + URLEncoder.encode("Unknown token", StandardCharsets.UTF_8)
                        : root + "/done?error=" + URLEncoder.encode("Shared on " + network + ": " + message, StandardCharsets.UTF_8));
                send(ex, 302, "text/plain", "");
            }
            case "done", "denied" -> send(ex, 200, "text/html", html(network, "<p>" + esc(q.getOrDefault("error", step)) + "</p>"));
            default -> send(ex, 404, "text/plain", "no step " + step);
        }
    }
}
