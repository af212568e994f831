/*
 * Stand-in for the app's HTTP service, which can't be had here: a small working replacement on the
 * JDK's HTTP server. It loads its data (locations, menus, users, coins, coupons, ...) from one JSON
 * file at start, keeps what changes (orders, coins spent, coupons used, cards, messages) in memory,
 * and answers each request from the request and that data, in the shapes that the app reads.
 *
 *   POST /service?action=NAME&IDLocation=..&IDLang=..   the app's actions (form fields)
 *   POST /admin/stripesyf/public/testStripe.php          saved cards and card payments (never paid)
 *   GET  /admin/qrcode/NAME.png                          the QR codes that getQRCode makes
 *   GET  /PATH                                           images and pages under public/, else 404
 *
 * Start: mvn -q -f stubs/server/pom.xml exec:java  (settings: -Dservice.port, default 8787;
 * -Dservice.data, default data.json beside the pom; public/ lies beside the data file).
 */
package server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public final class StandInService {
    private static final DateTimeFormatter IT_DATE_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");
    private static final String[] STATI = {"", "Ricevuto", "In Lavorazione", "In Arrivo", "", "Annullato", "Consegnato", "Confermato", "Pronto"};

    private final HttpServer http;
    private final JSONObject data;
    private final Path publicDir;
    private final Map<String, byte[]> qrCodes = new HashMap<>();
    private final List<JSONObject> couponUses = new ArrayList<>();
    private final java.util.Random random = new java.util.Random();
    private int nextId = 1000;

    private StandInService(int port, Path dataFile, Path publicDir) throws IOException, JSONException {
        data = new JSONObject(Files.readString(dataFile));
        this.publicDir = publicDir.toAbsolutePath();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the service on this machine's loopback address, with a fresh copy of the data file. */
    public static StandInService start(int port, Path dataFile, Path publicDir) throws IOException, JSONException {
        return new StandInService(port, dataFile, publicDir);
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException, JSONException {
        int port = Integer.getInteger("service.port", 8787);
        Path dataFile = Path.of(System.getProperty("service.data", "data.json"));
        start(port, dataFile, dataFile.toAbsolutePath().getParent().resolve("public"));
        System.out.println("Stand-in service on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> p = params(exchange);
            byte[] body;
            String type = "application/json; charset=utf-8";
            synchronized (this) {
                if (path.equals("/service")) {
                    body = action(p).toString().getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/admin/stripesyf/public/testStripe.php")) {
                    body = stripe(p).toString().getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/admin/qrcode/")) {
                    body = qrCodes.get(path.substring("/admin/qrcode/".length()));
                    type = "image/png";
                } else {
                    Path file = publicDir.resolve(path.substring(1)).normalize();
                    body = file.startsWith(publicDir) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
                    type = Files.probeContentType(file);
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            // org.json's JSONException is checked on Android and unchecked elsewhere: both compile
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The query's fields and the form's, the form's first. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), p);
        decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void decode(String form, Map<String, String> p) {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private Object action(Map<String, String> p) throws JSONException {
        String action = p.getOrDefault("action", "");
        JSONObject loc = data.getJSONObject("locations").optJSONObject(p.getOrDefault("IDLocation", ""));
        JSONObject user = user(p.get("token"));
        switch (action) {
            case "getPopups":
                return loc == null ? new JSONArray() : loc.getJSONArray("Popups");
            case "getAllTipiPagamento":
                return loc == null ? new JSONArray() : loc.getJSONArray("TipiPagamento");
            case "getTipiMenu":
                return loc == null ? new JSONArray() : loc.getJSONArray("TipiMenu");
            case "getSettings":
                return getSettings(loc, p.getOrDefault("IDLocation", ""));
            case "getLabels":
                return getLabels(loc, p.getOrDefault("IDLang", ""));
            case "login":
                return login(p);
            case "registrati":
                return registrati(p);
            case "recuperaPassword":
                return recuperaPassword(p.getOrDefault("email", ""));
            case "registraDevice":
                return registraDevice(user, p.getOrDefault("deviceToken", ""));
            case "prenotaTavolo":
                return prenotaTavolo(loc, user, p);
            case "getTags":
                return data.getJSONArray("tags");
            case "getNotificationCount":
                return getNotificationCount(user);
            case "getMessaggi":
                return getMessaggi(user);
            case "getMyConvenzione":
                return getMyConvenzione(loc, user);
            case "getLocationByMarketplace":
                return getLocationByMarketplace(p);
            case "getStories":
                return getStories(loc, p.getOrDefault("IDStoriesType", ""));
            case "getResource":
                return getResource(loc, p.getOrDefault("IDResource", ""));
            case "getResourceList":
                return getResourceList(loc, p);
            case "getTipiAlimenti":
                return sections(loc, p.getOrDefault("Codice", ""));
            case "getSezioniCrosselling":
                return getSezioniCrosselling(loc, csv(p.get("codiciProdotti")));
            case "getIngredienti":
                return getIngredienti(loc, p.getOrDefault("IDResource", ""));
            case "verificaDispoProdotti":
                return verificaDispoProdotti(loc, csv(p.get("prodotti")), csv(p.get("variazioni")));
            case "getCoupon":
                return getCoupon(loc, user, p.getOrDefault("Codice", ""));
            case "getAllMyCoupon":
                return getAllMyCoupon(loc, user);
            case "getAllTempiConsegna":
                return getAllTempiConsegna(loc, p.getOrDefault("TipoConsegna", ""));
            case "checkProduzioneSezioni":
                return checkProduzioneSezioni(loc, csv(p.get("idsSezioni")), p.getOrDefault("IDTempoConsegna", ""));
            case "checkGeofence":
                return checkGeofence(loc, p);
            case "joinUserLocation":
                return joinUserLocation(user, p.getOrDefault("IDLocation", ""));
            case "newOrdine":
                return newOrdine(loc, user, p);
            case "getOrdini":
                return user == null ? new JSONArray() : filter(data.getJSONArray("orders"), "IDPerson", user.getString("IDPerson"));
            case "updateStatoOrdine":
                return updateStatoOrdine(user, p);
            case "getUser":
                return getUser(user, p);
            case "updateUser":
                return updateUser(user, p);
            case "cambiaPassword":
                return cambiaPassword(user, p);
            case "getLocaliByAdminUser":
                return getLocaliByAdminUser(user);
            case "updateServizioAttivo":
                return updateServizioAttivo(user, p);
            case "getOperazioniCredito":
                return getOperazioniCredito(user, p.getOrDefault("IDLocation", ""));
            case "getPremi":
                return loc == null ? new JSONArray() : filter(loc.getJSONArray("Premi"), "TipoGioco", p.getOrDefault("TipoGioco", ""));
            case "updateCoins":
                return updateCoins(loc, user, p.getOrDefault("IDLocation", ""), p.getOrDefault("idpremio", ""));
            case "spinWheel":
                return spinWheel(loc, user, p.getOrDefault("IDLocation", ""));
            case "getQRCode":
                return getQRCode(user, p.getOrDefault("IDLocation", ""));
            case "checkQrCode":
                return checkQrCode(p.getOrDefault("tokenString", ""), p.getOrDefault("IDLocation", ""));
            default:
                return new JSONObject().put("error", "unknown action " + action);
        }
    }

    // ---- the location's settings and labels ----

    /** The settings that the app starts with: the location's own, its stories counted, its modules, languages and delivery points. */
    private JSONArray getSettings(JSONObject loc, String id) throws JSONException {
        if (loc == null) {
            return new JSONArray();
        }
        JSONObject settings = new JSONObject(loc.getJSONObject("Settings").toString());
        for (String key : new String[] {"Name", "Indirizzo", "ImageUrl", "ServizioAttivo", "ImportoMinimo", "Lat", "Lon", "Moduli", "Lingue", "PuntiConsegna"}) {
            settings.put(key, loc.get(key));
        }
        return array(settings.put("IDLocation", id).put("TotStories", loc.getJSONArray("Stories").length()));
    }

    /** The location's labels in the language asked (its Labels by language code), none for a language it lacks. */
    private JSONArray getLabels(JSONObject loc, String lang) throws JSONException {
        JSONArray labels = new JSONArray();
        JSONObject values = loc == null || !loc.getJSONObject("Labels").has(lang) ? new JSONObject() : loc.getJSONObject("Labels").getJSONObject(lang);
        for (java.util.Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            labels.put(new JSONObject().put("Chiave", key).put("Valore", values.getString(key)));
        }
        return labels;
    }

    // ---- users, messages, coins and credit ----

    /** A login with email and password, or (loginType FACEBOOK) with the Facebook account, which a first login signs up. */
    private JSONArray login(Map<String, String> p) throws JSONException {
        JSONObject found = null;
        boolean facebook = "FACEBOOK".equals(p.get("loginType"));
        for (JSONObject u : list(data.getJSONArray("users"))) {
            if (facebook ? p.getOrDefault("extId", "").equals(u.optString("FacebookID")) || p.getOrDefault("extEmail", "").equalsIgnoreCase(u.getString("Email"))
                    : u.getString("Email").equalsIgnoreCase(p.getOrDefault("email", "")) && u.getString("Password").equals(p.get("password"))) {
                found = u;
            }
        }
        if (found == null && facebook && !p.getOrDefault("extId", "").isEmpty()) {
            found = newUser(p.getOrDefault("nome", ""), p.getOrDefault("cognome", ""), p.getOrDefault("extEmail", ""), "", p.getOrDefault("phone", ""), "");
        }
        if (found == null) {
            return array(ko("login"));
        }
        if (facebook) {
            found.put("FacebookID", p.getOrDefault("extId", ""));
        }
        JSONObject row = ok();
        for (String key : new String[] {"IDPerson", "Nome", "Cognome", "Email", "Token", "Role", "Phone", "Indirizzo", "DataNascita", "CodiceConvenzione"}) {
            row.put(key, found.getString(key));
        }
        return array(row.put("IDPuntoConsegna", found.optString("IDPuntoConsegna")).put("PuntoConsegna", found.optString("PuntoConsegna")));
    }

    private JSONObject newUser(String nome, String cognome, String email, String password, String phone, String birth) throws JSONException {
        String id = String.valueOf(nextId++);
        JSONObject u = new JSONObject().put("IDPerson", id).put("Email", email).put("Password", password).put("Token", "tok-" + id + "-" + Long.toHexString(System.nanoTime()))
                .put("Nome", nome).put("Cognome", cognome).put("Phone", phone).put("DataNascita", birth).put("Indirizzo", "").put("Role", "user")
                .put("CodiceConvenzione", "").put("Locations", new JSONArray()).put("AdminLocations", new JSONArray());
        data.getJSONArray("users").put(u);
        return u;
    }

    private JSONArray registrati(Map<String, String> p) throws JSONException {
        String email = p.getOrDefault("email", "").trim();
        if (!email.contains("@") || p.getOrDefault("password", "").length() < 6) {
            return array(ko("ERRFIELDVUOTI"));
        }
        for (JSONObject u : list(data.getJSONArray("users"))) {
            if (u.getString("Email").equalsIgnoreCase(email)) {
                return array(ko("EMAILGIAREGISTRATA"));
            }
        }
        newUser(p.getOrDefault("nome", ""), p.getOrDefault("cognome", ""), email, p.get("password"), p.getOrDefault("phone", ""), p.getOrDefault("DataNascita", ""));
        return array(ok());
    }

    /** A reminder goes to a known email: it is kept among the user's messages. */
    private JSONArray recuperaPassword(String email) throws JSONException {
        for (JSONObject u : list(data.getJSONArray("users"))) {
            if (u.getString("Email").equalsIgnoreCase(email)) {
                data.getJSONArray("messages").put(new JSONObject().put("IDMessaggio", String.valueOf(nextId++)).put("IDPerson", u.getString("IDPerson"))
                        .put("Titolo", "Password").put("Testo", "Promemoria password inviato a " + email).put("DataIT", LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))).put("Letto", "0"));
            }
        }
        return array(ok());
    }

    private JSONArray registraDevice(JSONObject user, String deviceToken) throws JSONException {
        if (user == null || deviceToken.isEmpty()) {
            return array(ko("token"));
        }
        user.put("DeviceToken", deviceToken);
        return array(ok());
    }

    /** A table for a date, a time and a number of people, within the location's seats for that day. */
    private JSONArray prenotaTavolo(JSONObject loc, JSONObject user, Map<String, String> p) throws JSONException {
        int people;
        try {
            people = Integer.parseInt(p.getOrDefault("Persone", ""));
        } catch (NumberFormatException e) {
            return array(ko("PERSONENONVALIDE"));
        }
        if (loc == null || people < 1) {
            return array(ko("PERSONENONVALIDE"));
        }
        String day = p.getOrDefault("Data", "");
        int taken = 0;
        JSONArray bookings = data.getJSONArray("bookings");
        for (JSONObject booking : list(bookings)) {
            taken += booking.getString("Data").equals(day) && booking.getString("IDLocation").equals(p.get("IDLocation")) ? booking.getInt("Persone") : 0;
        }
        if (taken + people > loc.getJSONObject("Settings").getInt("PostiTavoli")) {
            return array(ko("TAVOLINONDISPONIBILI"));
        }
        String id = String.valueOf(nextId++);
        bookings.put(new JSONObject().put("IDPrenotazione", id).put("IDLocation", p.get("IDLocation")).put("IDPerson", user == null ? "" : user.getString("IDPerson"))
                .put("Data", day).put("Ora", p.getOrDefault("Ora", "")).put("Persone", people));
        return array(ok().put("msg", "Prenotazione " + id + ": " + people + " persone, " + day + " " + p.getOrDefault("Ora", "")));
    }

    private JSONObject user(String token) throws JSONException {
        if (token == null || token.isEmpty()) {
            return null;
        }
        for (JSONObject u : list(data.getJSONArray("users"))) {
            if (u.getString("Token").equals(token)) {
                return u;
            }
        }
        return null;
    }

    private JSONArray getNotificationCount(JSONObject user) throws JSONException {
        if (user == null) {
            return array(ko("token"));
        }
        int unread = 0;
        for (JSONObject m : list(data.getJSONArray("messages"))) {
            if (m.getString("IDPerson").equals(user.getString("IDPerson")) && m.getString("Letto").equals("0")) {
                unread++;
            }
        }
        return array(ok().put("msg", String.valueOf(unread)));
    }

    /** The user's messages, newest first, as they were; from now on they count as seen. */
    private JSONArray getMessaggi(JSONObject user) throws JSONException {
        List<JSONObject> answer = new ArrayList<>();
        if (user != null) {
            for (JSONObject m : list(data.getJSONArray("messages"))) {
                if (m.getString("IDPerson").equals(user.getString("IDPerson"))) {
                    answer.add(0, new JSONObject(m.toString()));
                    m.put("Letto", "1");
                }
            }
        }
        return new JSONArray(answer);
    }

    /** TotCoins sums every coin operation of the user; TotCredito the credit at a location, if named, and unexpired where asked. */
    private JSONArray getUser(JSONObject user, Map<String, String> p) throws JSONException {
        if (user == null) {
            return new JSONArray();
        }
        String location = p.getOrDefault("IDLocation", "");
        boolean unexpired = "1".equals(p.get("usaScadenzaCredito"));
        long coins = 0;
        double credit = 0;
        for (JSONObject op : operations(user)) {
            coins += op.getLong("Coins");
            if ((location.isEmpty() || op.getString("IDLocation").equals(location))
                    && !(unexpired && LocalDate.parse(op.getString("Scadenza")).isBefore(LocalDate.now()))) {
                credit += op.getDouble("Credito");
            }
        }
        JSONObject answer = new JSONObject();
        for (String key : new String[] {"IDPerson", "Nome", "Cognome", "Email", "Phone", "DataNascita", "Indirizzo", "Role", "CodiceConvenzione"}) {
            answer.put(key, user.getString(key));
        }
        return array(answer.put("TotCoins", String.valueOf(coins)).put("TotCredito", String.format(Locale.ROOT, "%.2f", credit)));
    }

    private List<JSONObject> operations(JSONObject user) throws JSONException {
        List<JSONObject> ops = new ArrayList<>();
        for (JSONObject op : list(data.getJSONArray("operazioni"))) {
            if (op.getString("IDPerson").equals(user.getString("IDPerson"))) {
                ops.add(op);
            }
        }
        return ops;
    }

    private void addOperation(JSONObject user, String location, String description, long coins, double credit) throws JSONException {
        data.getJSONArray("operazioni").put(new JSONObject().put("IDOperazione", String.valueOf(nextId++))
                .put("IDPerson", user.getString("IDPerson")).put("IDLocation", location)
                .put("DataIT", LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
                .put("Scadenza", LocalDate.now().plusYears(1).toString()).put("Descrizione", description)
                .put("Coins", coins).put("Credito", credit));
    }

    private JSONArray getOperazioniCredito(JSONObject user, String location) throws JSONException {
        JSONArray answer = new JSONArray();
        if (user != null) {
            for (JSONObject op : operations(user)) {
                if (op.getDouble("Credito") != 0 && (location.isEmpty() || op.getString("IDLocation").equals(location))) {
                    answer.put(op);
                }
            }
        }
        return answer;
    }

    private JSONArray updateUser(JSONObject user, Map<String, String> p) throws JSONException {
        if (user == null) {
            return array(ko("token"));
        }
        user.put("Phone", p.getOrDefault("Phone", user.getString("Phone")));
        user.put("DataNascita", p.getOrDefault("DataNascita", user.getString("DataNascita")));
        user.put("Indirizzo", p.getOrDefault("Indirizzo", user.getString("Indirizzo")));
        return array(ok());
    }

    private JSONArray cambiaPassword(JSONObject user, Map<String, String> p) throws JSONException {
        if (user == null || !user.getString("IDPerson").equals(p.get("id"))) {
            return array(ko("token"));
        }
        if (!user.getString("Password").equals(p.get("old"))) {
            return array(ko("password"));
        }
        user.put("Password", p.getOrDefault("new", ""));
        return array(ok());
    }

    private JSONArray joinUserLocation(JSONObject user, String location) throws JSONException {
        if (user == null || !data.getJSONObject("locations").has(location)) {
            return array(ko("token"));
        }
        if (!contains(user.getJSONArray("Locations"), location)) {
            user.getJSONArray("Locations").put(location);
        }
        return array(ok());
    }

    private JSONArray getMyConvenzione(JSONObject loc, JSONObject user) throws JSONException {
        if (loc != null && user != null) {
            for (JSONObject c : list(loc.getJSONArray("Convenzioni"))) {
                if (c.getString("Codice").equals(user.getString("CodiceConvenzione"))) {
                    return array(ok().put("msg", "").put("Nome", c.getString("Nome")).put("Codice", c.getString("Codice")).put("Indirizzo", c.getString("Indirizzo")));
                }
            }
        }
        return new JSONArray();
    }

    // ---- locations ----

    private JSONArray getLocationByMarketplace(Map<String, String> p) throws JSONException {
        JSONArray ids = data.getJSONObject("marketplaces").optJSONArray(p.getOrDefault("IDMarketplace", ""));
        List<String> tags = csv(p.get("IDSTag"));
        String search = p.getOrDefault("searchString", "").toLowerCase(Locale.ROOT);
        String lat = p.getOrDefault("Lat", "");
        String lon = p.getOrDefault("Lon", "");
        List<JSONObject> found = new ArrayList<>();
        Map<JSONObject, Double> distances = new HashMap<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject loc = data.getJSONObject("locations").getJSONObject(ids.getString(i));
            boolean tagged = tags.isEmpty();
            for (String tag : tags) {
                tagged |= contains(loc.getJSONArray("IDTags"), tag);
            }
            if (!tagged || !loc.getString("Name").toLowerCase(Locale.ROOT).contains(search)) {
                continue;
            }
            JSONObject row = new JSONObject().put("IDLocation", ids.getString(i));
            for (String key : new String[] {"Name", "Indirizzo", "ImageUrl", "ImageCopertina", "Tags", "ServizioAttivo", "ImportoMinimo", "Moduli", "PuntiConsegna", "Lingue"}) {
                row.put(key, loc.get(key));
            }
            if (loc.has("distanzaConsegna")) {
                row.put("distanzaConsegna", loc.get("distanzaConsegna"));
            }
            double distance = lat.isEmpty() || lon.isEmpty() ? 0 : km(Double.parseDouble(lat), Double.parseDouble(lon), loc.getDouble("Lat"), loc.getDouble("Lon"));
            row.put("distance", lat.isEmpty() || lon.isEmpty() ? "" : String.format(Locale.ROOT, "%.2f", distance));
            distances.put(row, distance);
            found.add(row);
        }
        // nearer first, unless another order is asked
        if (!lat.isEmpty() && !lon.isEmpty() && p.getOrDefault("orderBy", "").isEmpty() || p.getOrDefault("orderBy", "").equals("distance")) {
            found.sort((a, b) -> Double.compare(distances.get(a), distances.get(b)));
        }
        return new JSONArray(found);
    }

    private JSONArray getLocaliByAdminUser(JSONObject user) throws JSONException {
        JSONArray answer = new JSONArray();
        if (user != null) {
            for (int i = 0; i < user.getJSONArray("AdminLocations").length(); i++) {
                String id = user.getJSONArray("AdminLocations").getString(i);
                JSONObject loc = data.getJSONObject("locations").getJSONObject(id);
                answer.put(new JSONObject().put("IDLocation", id).put("Name", loc.getString("Name")).put("ServizioAttivo", loc.getString("ServizioAttivo")));
            }
        }
        return answer;
    }

    private JSONArray updateServizioAttivo(JSONObject user, Map<String, String> p) throws JSONException {
        String id = p.getOrDefault("IDLocation", "");
        if (user == null || !contains(user.getJSONArray("AdminLocations"), id)) {
            return array(ko("admin"));
        }
        data.getJSONObject("locations").getJSONObject(id).put("ServizioAttivo", p.getOrDefault("newVal", "0"));
        return array(ok());
    }

    /** The zone whose radius holds the point: the route's km where the app sends them, else the straight line's. */
    private JSONArray checkGeofence(JSONObject loc, Map<String, String> p) throws JSONException {
        if (loc == null) {
            return new JSONArray();
        }
        String route = p.getOrDefault("distanza", "");
        double distance = route.isEmpty()
                ? km(loc.getDouble("Lat"), loc.getDouble("Lon"), Double.parseDouble(p.getOrDefault("Lat", "0")), Double.parseDouble(p.getOrDefault("Lon", "0")))
                : Double.parseDouble(route);
        JSONObject nearest = null;
        for (JSONObject zone : list(loc.getJSONArray("Zone"))) {
            if (distance <= zone.getDouble("MaxKm") && (nearest == null || zone.getDouble("MaxKm") < nearest.getDouble("MaxKm"))) {
                nearest = zone;
            }
        }
        return nearest == null ? new JSONArray() : array(nearest);
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- menu ----

    private JSONArray getStories(JSONObject loc, String type) throws JSONException {
        return loc == null ? new JSONArray() : type.isEmpty() ? loc.getJSONArray("Stories") : filter(loc.getJSONArray("Stories"), "IDStoriesType", type);
    }

    private JSONObject product(JSONObject loc, String id) throws JSONException {
        for (JSONObject product : list(loc.getJSONArray("Prodotti"))) {
            if (product.getString("IDResource").equals(id)) {
                return product;
            }
        }
        return null;
    }

    private JSONObject section(JSONObject loc, String id) throws JSONException {
        for (JSONObject section : list(loc.getJSONArray("Sezioni"))) {
            if (section.getString("IDService").equals(id)) {
                return section;
            }
        }
        return null;
    }

    /** A product as the app reads it: with its section's name and, for a composite one, its parts. */
    private JSONObject productRow(JSONObject loc, JSONObject product) throws JSONException {
        JSONObject row = new JSONObject(product.toString());
        row.put("ServiceName", section(loc, product.getString("IDService")).getString("Title"));
        if (product.has("Composizione")) {
            JSONArray parts = new JSONArray();
            for (int i = 0; i < product.getJSONArray("Composizione").length(); i++) {
                parts.put(productRow(loc, product(loc, product.getJSONArray("Composizione").getString(i))));
            }
            row.put("Composizione", parts);
        }
        return row;
    }

    private JSONArray getResource(JSONObject loc, String id) throws JSONException {
        JSONObject product = loc == null ? null : product(loc, id);
        return product == null ? new JSONArray() : array(productRow(loc, product));
    }

    /** The sections of a menu code; "CROSSSELLING" names the sections offered beside the cart. */
    private JSONArray sections(JSONObject loc, String code) throws JSONException {
        JSONArray answer = new JSONArray();
        if (loc != null) {
            for (JSONObject section : list(loc.getJSONArray("Sezioni"))) {
                if (code.equals("CROSSSELLING") ? section.getString("Crosselling").equals("1") : code.isEmpty() || contains(section.getJSONArray("Codici"), code)) {
                    answer.put(section);
                }
            }
        }
        return answer;
    }

    /** The products of a section (or of every section of the menu code), matching the search text, section by section. */
    private JSONArray getResourceList(JSONObject loc, Map<String, String> p) throws JSONException {
        JSONArray answer = new JSONArray();
        if (loc == null) {
            return answer;
        }
        String sectionId = p.getOrDefault("IDService", "");
        String query = p.getOrDefault("searchQuery", "").toLowerCase(Locale.ROOT);
        int start = Integer.parseInt(p.getOrDefault("start", "0"));
        int limit = Integer.parseInt(p.getOrDefault("limit", "1000"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject section : list(sections(loc, p.getOrDefault("Codice", "")))) {
            if (!sectionId.isEmpty() && !section.getString("IDService").equals(sectionId)) {
                continue;
            }
            for (JSONObject product : list(loc.getJSONArray("Prodotti"))) {
                if (product.getString("IDService").equals(section.getString("IDService"))
                        && (product.getString("Title") + " " + product.getString("Summary")).toLowerCase(Locale.ROOT).contains(query)) {
                    rows.add(productRow(loc, product));
                }
            }
        }
        for (int i = start; i < rows.size() && i < start + limit; i++) {
            answer.put(rows.get(i));
        }
        return answer;
    }

    /** The cross-selling sections that the cart has nothing from yet. */
    private JSONArray getSezioniCrosselling(JSONObject loc, List<String> cart) throws JSONException {
        JSONArray answer = new JSONArray();
        for (JSONObject section : list(sections(loc, "CROSSSELLING"))) {
            boolean inCart = false;
            for (String id : cart) {
                JSONObject product = product(loc, id);
                inCart |= product != null && product.getString("IDService").equals(section.getString("IDService"));
            }
            if (!inCart) {
                answer.put(section);
            }
        }
        return answer;
    }

    /** The dish's base ingredients (DiBase "1", included in its price) and the extras it can take. */
    private JSONArray getIngredienti(JSONObject loc, String id) throws JSONException {
        JSONArray answer = new JSONArray();
        JSONObject product = loc == null ? null : product(loc, id);
        if (product != null) {
            for (String kind : new String[] {"Ingredienti", "Extra"}) {
                for (int i = 0; i < product.getJSONArray(kind).length(); i++) {
                    JSONObject ingredient = new JSONObject(ingredient(loc, product.getJSONArray(kind).getString(i)).toString());
                    answer.put(ingredient.put("DiBase", kind.equals("Ingredienti") ? "1" : "0"));
                }
            }
        }
        return answer;
    }

    private JSONObject ingredient(JSONObject loc, String id) throws JSONException {
        for (JSONObject ingredient : list(loc.getJSONArray("Ingredienti"))) {
            if (ingredient.getString("IDIngrediente").equals(id)) {
                return ingredient;
            }
        }
        return null;
    }

    /** Names the products (sold out or gone) and the ingredients (sold out or gone) that can't be ordered. */
    private JSONArray verificaDispoProdotti(JSONObject loc, List<String> products, List<String> ingredients) throws JSONException {
        List<String> productIds = new ArrayList<>();
        List<String> productNames = new ArrayList<>();
        List<String> ingredientIds = new ArrayList<>();
        List<String> ingredientNames = new ArrayList<>();
        for (String id : products) {
            JSONObject product = loc == null ? null : product(loc, id);
            if (product == null || product.getString("Esaurito").equals("1")) {
                productIds.add(id);
                productNames.add(product == null ? id : product.getString("Title"));
            }
        }
        for (String id : ingredients) {
            JSONObject ingredient = loc == null ? null : ingredient(loc, id);
            if (ingredient == null || ingredient.getString("Esaurito").equals("1")) {
                ingredientIds.add(id);
                ingredientNames.add(ingredient == null ? id : ingredient.getString("Nome"));
            }
        }
        return array(new JSONObject().put("IDprodottiNonDispo", String.join(",", productIds)).put("prodottiNonDispo", String.join(", ", productNames))
                .put("IDingNonDispo", String.join(",", ingredientIds)).put("ingNonDispo", String.join(", ", ingredientNames)));
    }

    // ---- coupons ----

    /** Why the user can't use the coupon now, or null. */
    private String couponRefusal(JSONObject coupon, JSONObject user) throws JSONException {
        if (LocalDateTime.parse(coupon.getString("DataClose").replace(' ', 'T')).isBefore(LocalDateTime.now())) {
            return "expired";
        }
        int uses = 0;
        int userUses = 0;
        for (JSONObject use : couponUses) {
            if (use.getString("IDCoupon").equals(coupon.getString("IDCoupon"))) {
                uses++;
                userUses += user != null && use.getString("IDPerson").equals(user.getString("IDPerson")) ? 1 : 0;
            }
        }
        if (!coupon.getString("maxDispo").isEmpty() && uses >= Integer.parseInt(coupon.getString("maxDispo"))) {
            return "sold out";
        }
        if (!coupon.getString("maxDispoPersona").isEmpty() && (user == null || userUses >= Integer.parseInt(coupon.getString("maxDispoPersona")))) {
            return user == null ? "login required" : "already used";
        }
        return null;
    }

    private JSONObject coupon(JSONObject loc, String code) throws JSONException {
        for (JSONObject coupon : list(loc.getJSONArray("Coupons"))) {
            if (coupon.getString("Codice").equalsIgnoreCase(code)) {
                return coupon;
            }
        }
        return null;
    }

    /** A code's coupon ({"error":..} when it can't be used), or without a code the user's own usable coupons. */
    private Object getCoupon(JSONObject loc, JSONObject user, String code) throws JSONException {
        if (loc == null) {
            return new JSONObject().put("error", "location");
        }
        if (code.isEmpty()) {
            JSONArray own = new JSONArray();
            for (JSONObject coupon : list(loc.getJSONArray("Coupons"))) {
                if (user != null && coupon.optString("IDPerson").equals(user.getString("IDPerson")) && couponRefusal(coupon, user) == null) {
                    own.put(coupon);
                }
            }
            return own;
        }
        JSONObject coupon = coupon(loc, code);
        String refusal = coupon == null ? "unknown code" : couponRefusal(coupon, user);
        return refusal == null ? array(coupon) : new JSONObject().put("error", refusal);
    }

    private JSONArray getAllMyCoupon(JSONObject loc, JSONObject user) throws JSONException {
        JSONArray answer = new JSONArray();
        for (JSONObject coupon : loc == null || user == null ? List.<JSONObject>of() : list(loc.getJSONArray("Coupons"))) {
            boolean mine = coupon.optString("IDPerson").isEmpty() ? coupon.getString("Pubblico").equals("1") : coupon.getString("IDPerson").equals(user.getString("IDPerson"));
            if (mine && couponRefusal(coupon, user) == null) {
                answer.put(coupon);
            }
        }
        return answer;
    }

    // ---- slots ----

    /** The next slots of the day for the order type that still have room, every Intervallo minutes from now. */
    private JSONArray getAllTempiConsegna(JSONObject loc, String type) throws JSONException {
        JSONArray answer = new JSONArray();
        if (loc == null) {
            return answer;
        }
        for (JSONObject slots : list(loc.getJSONArray("Orari"))) {
            if (!type.isEmpty() && !slots.getString("TipoConsegna").equals(type)) {
                continue;
            }
            int step = slots.getInt("Intervallo");
            LocalTime time = LocalTime.now().withSecond(0).withNano(0);
            time = time.plusMinutes(step - time.getMinute() % step);
            for (int n = 0; n < 8 && !time.isBefore(LocalTime.now()); n++, time = time.plusMinutes(step)) {
                String id = slots.getString("TipoConsegna").charAt(0) + time.format(DateTimeFormatter.ofPattern("HHmm"));
                if (ordersIn(id).size() < slots.getInt("MaxOrdini")) {
                    answer.put(new JSONObject().put("IDTempoConsegna", id).put("Ora", time.format(HOUR)).put("TipoConsegna", slots.getString("TipoConsegna"))
                            .put("TypeSconto", slots.getString("TypeSconto")).put("CouponSconto", slots.getString("CouponSconto")));
                }
            }
        }
        return answer;
    }

    /** Today's orders in a slot, cancelled ones aside. */
    private List<JSONObject> ordersIn(String slot) throws JSONException {
        List<JSONObject> orders = new ArrayList<>();
        for (JSONObject order : list(data.getJSONArray("orders"))) {
            if (order.getString("IDTempoConsegna").equals(slot) && !order.getString("IDStato").equals("5")
                    && order.getString("DataOraOrdineIT").startsWith(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))) {
                orders.add(order);
            }
        }
        return orders;
    }

    /** A section with MaxPerSlot takes that many of its dishes in a slot at most. */
    private JSONArray checkProduzioneSezioni(JSONObject loc, List<String> sectionIds, String slot) throws JSONException {
        for (String id : sectionIds) {
            JSONObject section = loc == null ? null : section(loc, id);
            if (section == null || section.getInt("MaxPerSlot") == 0) {
                continue;
            }
            int dishes = 0;
            for (JSONObject order : ordersIn(slot)) {
                for (JSONObject line : list(order.getJSONArray("Resources"))) {
                    JSONObject product = product(loc, line.getString("IDResource"));
                    dishes += product != null && product.getString("IDService").equals(id) ? Integer.parseInt(line.getString("Quantita")) : 0;
                }
            }
            if (dishes >= section.getInt("MaxPerSlot")) {
                return array(ko("full").put("nomeService", section.getString("Title")));
            }
        }
        return array(ok().put("nomeService", ""));
    }

    // ---- orders ----

    private JSONArray newOrdine(JSONObject loc, JSONObject user, Map<String, String> p) throws JSONException {
        if (loc == null) {
            return array(ko("location"));
        }
        if (user == null && !(p.getOrDefault("token", "").isEmpty() && "QRCODE".equals(p.get("typeOrdine")))) {
            return array(ko("Utente non riconosciuto"));
        }
        JSONObject payment = null;
        for (JSONObject type : list(loc.getJSONArray("TipiPagamento"))) {
            if (type.getString("IDTipoPagamento").equals(p.get("IDTipoPagamento")) && type.getString("Abilitato").equals("1")) {
                payment = type;
            }
        }
        if (payment == null) {
            return array(ko("Tipo di pagamento non valido"));
        }
        JSONArray lines = new JSONArray();
        double total = 0;
        JSONArray items = new JSONArray(p.getOrDefault("Resources", "[]"));
        if (items.length() == 0) {
            return array(ko("Ordine vuoto"));
        }
        for (JSONObject item : list(items)) {
            JSONObject product = product(loc, item.getString("IDResource"));
            if (product == null || product.getString("Esaurito").equals("1")) {
                return array(ko("Prodotto non disponibile: " + (product == null ? item.getString("IDResource") : product.getString("Title"))));
            }
            int quantity = item.getInt("Qta");
            double unit = product.getDouble("Prezzo");
            JSONArray addons = new JSONArray();
            for (JSONObject addon : list(item.optJSONArray("Addons") == null ? new JSONArray() : item.getJSONArray("Addons"))) {
                JSONObject ingredient = ingredient(loc, addon.getString("IDIngrediente"));
                if (ingredient == null || ingredient.getString("Esaurito").equals("1")) {
                    return array(ko("Ingrediente non disponibile: " + (ingredient == null ? addon.getString("IDIngrediente") : ingredient.getString("Nome"))));
                }
                boolean added = addon.getString("Piumeno").equals("1");
                unit += added ? ingredient.getDouble("Prezzo") : 0;
                addons.put(new JSONObject().put("NomeIngrediente", ingredient.getString("Nome")).put("IDIngrediente", ingredient.getString("IDIngrediente"))
                        .put("Prezzo", String.valueOf(added ? ingredient.getDouble("Prezzo") : 0)).put("Piumeno", addon.getString("Piumeno")));
            }
            // a weighed product's quantity is in UnitMisQta, its price for UnitMisMoltiplica of them
            total += unit * quantity / product.getInt("UnitMisMoltiplica");
            lines.put(new JSONObject().put("IDResource", product.getString("IDResource")).put("Quantita", String.valueOf(quantity))
                    .put("PrezzoUnit", String.valueOf(product.getDouble("Prezzo"))).put("Title", product.getString("Title")).put("UnitMisQta", product.getString("UnitMisQta"))
                    .put("UnitMisPrezzo", product.getString("UnitMisPrezzo")).put("UnitMisMoltiplica", String.valueOf(product.getInt("UnitMisMoltiplica")))
                    .put("RichiedePesata", product.getString("RichiedePesata")).put("Ingredienti", "").put("Summary", product.getString("Summary")).put("Addons", addons));
        }
        JSONObject zone = null;
        for (JSONObject z : list(loc.getJSONArray("Zone"))) {
            zone = z.getString("IDZona").equals(p.get("Zona")) ? z : zone;
        }
        // the delivery fee of a delivery point: with GEOFENCE the zone's takes the point's place
        boolean geofence = false;
        for (JSONObject module : list(loc.getJSONArray("Moduli"))) {
            geofence |= module.getString("Name").equals("GEOFENCE");
        }
        String pointId = p.getOrDefault("IDPuntoConsegna", "");
        double fee = geofence && zone != null ? zone.getDouble("Extra") : 0;
        for (JSONObject point : list(loc.getJSONArray("PuntiConsegna"))) {
            fee = !geofence && point.getString("IDPuntoConsegna").equals(pointId) ? point.getDouble("Prezzo") : fee;
        }
        JSONObject coupon = null;
        if (p.containsKey("CodiceCoupon")) {
            coupon = coupon(loc, p.get("CodiceCoupon"));
            String refusal = coupon == null ? "unknown code" : couponRefusal(coupon, user);
            if (refusal == null && total < coupon.getDouble("SogliaPrezzo")) {
                refusal = "below threshold";
            }
            if (refusal != null) {
                return array(ko("Coupon non valido: " + refusal));
            }
            // as the app prices it: the coupon comes off the dishes, not below 0
            total = Math.max(0, total - (coupon.getString("Tipo").equals("PERC") ? total * coupon.getDouble("Valore") / 100 : coupon.getString("Tipo").equals("EURO") ? coupon.getDouble("Valore") : 0));
        }
        boolean byCredit = payment.getString("Contanti").equals("2");
        if (byCredit || "1".equals(p.get("usaCredito"))) {
            double credit = user == null ? 0 : Double.parseDouble(getUser(user, Map.of("IDLocation", p.getOrDefault("IDLocation", ""), "usaScadenzaCredito", "1")).getJSONObject(0).getString("TotCredito"));
            // an order takes at most the location's MaxCashbackCredito of it
            credit = Math.min(credit, loc.getJSONObject("Settings").getDouble("MaxCashbackCredito"));
            if (byCredit && credit < total) {
                return array(ko("Credito insufficiente"));
            }
            double used = Math.min(credit, total);
            if (used > 0) {
                addOperation(user, p.get("IDLocation"), "Credito usato", 0, -used);
            }
            // as the app prices it: the credit comes off the dishes, not below 0
            total = credit > 0 ? Math.max(0, total - credit) : total;
        }
        // then the payment type's extra, and a delivery point's fee for a payment type with delivery
        total += payment.getDouble("PrezzoExtra") + (payment.getString("Delivery").equals("1") && !pointId.isEmpty() ? fee : 0);
        total = Math.round(total * 100) / 100.0;
        String id = String.valueOf(nextId++);
        long coins = user == null ? 0 : (long) Math.floor(total * loc.optDouble("CoinsPerEuro", 0));
        String slot = p.getOrDefault("IDTempoConsegna", "");
        JSONObject order = new JSONObject().put("IDOrdine", id).put("DataOraOrdineIT", LocalDateTime.now().format(IT_DATE_TIME))
                .put("PrezzoTotale", String.format(Locale.ROOT, "%.2f", total)).put("Pagato", byCredit ? "1" : "0").put("IDStato", "1").put("Stato", STATI[1])
                .put("PagatoStatus", byCredit ? "Pagato" : "Da pagare").put("Coins", String.valueOf(coins))
                .put("IDTipoPagamento", payment.getString("IDTipoPagamento")).put("TipoPagamento", payment.getString("TipoPagamento"))
                .put("PrezzoExtra", String.valueOf(payment.getDouble("PrezzoExtra"))).put("Contanti", payment.getString("Contanti"))
                .put("Link", "").put("IDTempoConsegna", slot).put("TempoConsegna", slot.length() == 5 ? slot.substring(1, 3) + ":" + slot.substring(3) : "")
                .put("NameLocation", loc.getString("Name")).put("IDLocation", p.get("IDLocation"))
                .put("IDPerson", user == null ? "" : user.getString("IDPerson"))
                .put("Nominativo", user == null ? p.getOrDefault("noteOrdine", "") : user.getString("Nome") + " " + user.getString("Cognome"))
                .put("Indirizzo", p.getOrDefault("Indirizzo", "")).put("Note", p.getOrDefault("noteOrdine", "")).put("Phone", user == null ? "" : user.getString("Phone"))
                .put("Resources", lines).put("OraConsegnaIT", slot.length() == 5 ? slot.substring(1, 3) + ":" + slot.substring(3) : "")
                .put("Delivery", zone != null || p.containsKey("IDPuntoConsegna") ? "1" : "0").put("IDZona", zone == null ? "" : zone.getString("IDZona")).put("typeOrdine", p.getOrDefault("typeOrdine", ""));
        if ("1".equals(p.get("richiediFattura"))) {
            JSONObject invoice = new JSONObject();
            for (String key : new String[] {"ragioneSociale", "indirizzoFattura", "partitaIva", "pec", "codFisc", "codiceUnivoco"}) {
                invoice.put(key, p.getOrDefault(key, ""));
            }
            order.put("Fattura", invoice);
        }
        data.getJSONArray("orders").put(order);
        if (coupon != null) {
            couponUses.add(new JSONObject().put("IDCoupon", coupon.getString("IDCoupon")).put("IDPerson", user == null ? "" : user.getString("IDPerson")));
        }
        if (coins > 0) {
            addOperation(user, p.get("IDLocation"), "Coins ordine " + id, coins, 0);
        }
        return array(ok().put("data", id));
    }

    /** An admin of the order's location, or the customer who placed it, changes its status. */
    private JSONArray updateStatoOrdine(JSONObject user, Map<String, String> p) throws JSONException {
        for (JSONObject order : list(data.getJSONArray("orders"))) {
            if (order.getString("IDOrdine").equals(p.get("IDOrdine"))) {
                if (user == null || !(contains(user.getJSONArray("AdminLocations"), order.getString("IDLocation")) || order.getString("IDPerson").equals(user.getString("IDPerson")))) {
                    return array(ko("token"));
                }
                int state = Integer.parseInt(p.getOrDefault("IDStato", "1"));
                order.put("IDStato", String.valueOf(state)).put("Stato", STATI[state]);
                return array(ok());
            }
        }
        return array(ko("order"));
    }

    // ---- prizes and QR codes ----

    /** Redeems a prize: its own coins come off, if the user has that many. */
    private JSONArray updateCoins(JSONObject loc, JSONObject user, String location, String prizeId) throws JSONException {
        JSONObject prize = null;
        for (JSONObject candidate : loc == null ? List.<JSONObject>of() : list(loc.getJSONArray("Premi"))) {
            prize = candidate.getString("IDPremio").equals(prizeId) ? candidate : prize;
        }
        if (user == null || prize == null) {
            return array(ko("premio"));
        }
        long coins = Long.parseLong(getUser(user, Map.of()).getJSONObject(0).getString("TotCoins"));
        if (coins < prize.getLong("Coins")) {
            return array(ko("coins"));
        }
        addOperation(user, location, "Premio " + prize.getString("Nome"), -prize.getLong("Coins"), 0);
        return array(ok());
    }

    /** A spin costs the location's CostoSpinWheel coins and wins the coins of one of its SPINWHEEL prizes, drawn at random. */
    private JSONArray spinWheel(JSONObject loc, JSONObject user, String location) throws JSONException {
        List<JSONObject> prizes = loc == null ? List.of() : list(filter(loc.getJSONArray("Premi"), "TipoGioco", "SPINWHEEL"));
        if (user == null || prizes.isEmpty()) {
            return array(ko("SPINWHEELNONDISPONIBILE"));
        }
        long cost = loc.getJSONObject("Settings").getLong("CostoSpinWheel");
        if (Long.parseLong(getUser(user, Map.of()).getJSONObject(0).getString("TotCoins")) < cost) {
            return array(ko("COINSINSUFFICIENTI"));
        }
        JSONObject prize = prizes.get(random.nextInt(prizes.size()));
        addOperation(user, location, "Spin Wheel: " + prize.getString("Nome"), prize.getLong("Coins") - cost, 0);
        return array(ok().put("Premio", prize.getString("Nome")).put("Coins", String.valueOf(prize.getLong("Coins")))
                .put("TotCoins", getUser(user, Map.of()).getJSONObject(0).getString("TotCoins")));
    }

    /** A PNG QR code of "<token>_<location>", served under admin/qrcode/. */
    private JSONArray getQRCode(JSONObject user, String location) throws JSONException {
        if (user == null) {
            return new JSONArray();
        }
        String text = user.getString("Token") + "_" + location;
        String name = "qr_" + user.getString("IDPerson") + "_" + location + ".png";
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            qrCodes.put(name, png.toByteArray());
        } catch (WriterException | IOException e) {
            return array(ko("qrcode"));
        }
        return array(ok().put("msg", name));
    }

    /** A kiosk reads "<token>_<location>": the token must be a user's, the location the kiosk's. */
    private JSONArray checkQrCode(String scanned, String location) throws JSONException {
        int cut = scanned.lastIndexOf('_');
        JSONObject user = cut < 0 ? null : user(scanned.substring(0, cut));
        if (user == null || !scanned.substring(cut + 1).equals(location)) {
            return array(ko("qrcode"));
        }
        return array(ok().put("nome", user.getString("Nome")).put("token", user.getString("Token")));
    }

    // ---- cards ----

    private JSONArray stripe(Map<String, String> p) throws JSONException {
        String person = p.getOrDefault("IDPerson", "");
        JSONArray cards = data.getJSONArray("cards");
        switch (p.getOrDefault("action", "")) {
            case "getCardInfo":
                return filter(cards, "IDPerson", person);
            case "deletePayment":
                for (int i = cards.length() - 1; i >= 0; i--) {
                    if (cards.getJSONObject(i).getString("IDPerson").equals(person) && cards.getJSONObject(i).getString("id").equals(p.get("IDPersonExt"))) {
                        cards.remove(i);
                    }
                }
                return array(ok());
            case "doPayment":
                // a card payment is a billing service: the stand-in never takes one
                return array(ko("payment not available"));
            default:
                return array(ko("action"));
        }
    }

    // ---- helpers ----

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("res", "OK");
    }

    private static JSONObject ko(String reason) throws JSONException {
        return new JSONObject().put("res", "KO|" + reason);
    }

    private static JSONArray array(JSONObject row) throws JSONException {
        return new JSONArray().put(row);
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            rows.add(array.getJSONObject(i));
        }
        return rows;
    }

    private static JSONArray filter(JSONArray rows, String key, String value) throws JSONException {
        JSONArray answer = new JSONArray();
        for (JSONObject row : list(rows)) {
            if (row.optString(key).equals(value)) {
                answer.put(row);
            }
        }
        return answer;
    }

    private static boolean contains(JSONArray values, String value) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            if (values.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> csv(String value) {
        List<String> items = new ArrayList<>();
        for (String item : value == null ? new String[0] : value.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
