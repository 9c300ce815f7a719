/*
 * Stand-in for the sticker server (categories, packs, artist and shared packs, share
 * uploads, the list of Telegram bots, images) and for the sticker-set methods of the Telegram Bot
 * API. Neither can be had here. Categories, packs and bots come from stubs/server/data.json, in
 * which "{server}" stands for this server's own URL; shared packs and sticker sets are kept in
 * memory; every image the data names is a placeholder PNG drawn at start.
 *
 *   GET  /categories               the categories, each with its packs (without stickers)
 *   GET  /packs/{id}               one pack with its stickers
 *   GET  /artist-packs/{shareId}   {id, is_artist} for an artist pack or a shared pack
 *   POST /shared-packs             stores an uploaded pack: {share_id, share_url}
 *   GET  /shared-packs/{shareId}   an uploaded pack
 *   GET  /telegram-bots            [{base_url, bot_name, user_id}]
 *   GET  /images/{name}            a placeholder image
 *   /telegram/bot{token}/{method}  createNewStickerSet, addStickerToSet, getStickerSet,
 *                                  deleteStickerFromSet
 *
 * Start: StickerServer.start(port) (0 = any free port) or main with a port (default 8089).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StickerServer {
    private final HttpServer http;
    private final String url;
    private final JsonObject data;
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, JsonObject> sharedPacks = new HashMap<>();
    private final Map<String, JsonObject> stickerSets = new HashMap<>();
    private int fileCount;

    private StickerServer(HttpServer http) throws IOException {
        this.http = http;
        url = "http://localhost:" + http.getAddress().getPort() + "/";
        String text = new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8).replace("{server}", url);
        data = JsonParser.parseString(text).getAsJsonObject();
        Matcher m = Pattern.compile(Pattern.quote(url) + "images/([\\w.-]+)").matcher(text);
        while (m.find()) {
            if (!images.containsKey(m.group(1))) images.put(m.group(1), drawImage(m.group(1), images.size()));
        }
        // No executor: requests are handled one at a time, so the maps need no locking.
        http.createContext("/", this::handle);
        http.start();
    }

    public static StickerServer start(int port) throws IOException {
        return new StickerServer(HttpServer.create(new InetSocketAddress("localhost", port), 0));
    }

    public String url() {
        return url;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StickerServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Sticker server stand-in at " + server.url());
    }

    /** A solid shape in its own colour: 96x96 for names starting with "tray", else 512x512. */
    private static byte[] drawImage(String name, int index) throws IOException {
        int size = name.startsWith("tray") ? 96 : 512, m = size / 8, d = size - 2 * m;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((index * 0.618f) % 1f, 0.8f, 0.9f));
        switch (index % 3) {
            case 0: g.fillOval(m, m, d, d); break;
            case 1: g.fillRect(m, m, d, d); break;
            default: g.fillPolygon(new int[]{size / 2, size - m, m}, new int[]{m, size - m, size - m}, 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String[] path = ex.getRequestURI().getPath().substring(1).split("/");
        boolean post = ex.getRequestMethod().equals("POST");
        try {
            switch (path[0]) {
                case "categories": send(ex, 200, categories()); return;
                case "packs": sendOrNotFound(ex, find(data.getAsJsonArray("packs"), "id", path[1])); return;
                case "artist-packs": sendOrNotFound(ex, artistPack(path[1])); return;
                case "shared-packs":
                    if (post) send(ex, 200, share(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()));
                    else sendOrNotFound(ex, sharedPacks.get(path[1]));
                    return;
                case "telegram-bots": send(ex, 200, bots()); return;
                case "images":
                    if (images.containsKey(path[1])) send(ex, 200, "image/png", images.get(path[1]));
                    else sendOrNotFound(ex, null);
                    return;
                case "telegram":
                    if (path.length == 3) {
                        telegram(ex, path[1].substring(3), path[2], params(ex, body));
                        return;
                    }
            }
            sendOrNotFound(ex, null);
        } catch (Exception e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e));
            send(ex, 400, error);
        }
    }

    private JsonArray categories() {
        JsonArray result = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject category = e.getAsJsonObject().deepCopy();
            JsonArray packs = new JsonArray();
            for (JsonElement id : category.remove("pack_ids").getAsJsonArray()) {
                JsonObject pack = find(data.getAsJsonArray("packs"), "id", id.getAsString()).deepCopy();
                pack.remove("stickers");
                packs.add(pack);
            }
            JsonObject page = new JsonObject();
            page.addProperty("page", 1);
            page.addProperty("number_of_pages", 1);
            page.add("packs", packs);
            category.add("sticker_packs", page);
            result.add(category);
        }
        return result;
    }

    private JsonObject artistPack(String shareId) {
        JsonObject pack = find(data.getAsJsonArray("packs"), "share_id", shareId);
        if (pack == null && !sharedPacks.containsKey(shareId)) return null;
        JsonObject result = new JsonObject();
        result.addProperty("id", pack != null ? pack.get("id").getAsInt() : 0);
        result.addProperty("is_artist", pack != null && pack.has("artist"));
        return result;
    }

    /** A pack uploaded again with the share_id it got before keeps that id and link; any other gets a new one. */
    private JsonObject share(JsonObject pack) {
        JsonElement previous = pack.get("share_id");
        String shareId = previous != null && previous.isJsonPrimitive() && sharedPacks.containsKey(previous.getAsString())
                ? previous.getAsString() : UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        pack.addProperty("share_id", shareId);
        pack.addProperty("share_url", url + "share/" + shareId);
        sharedPacks.put(shareId, pack);
        JsonObject result = new JsonObject();
        result.add("share_id", pack.get("share_id"));
        result.add("share_url", pack.get("share_url"));
        return result;
    }

    private JsonArray bots() {
        JsonArray result = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("bots")) {
            JsonObject bot = e.getAsJsonObject();
            JsonObject entry = new JsonObject();
            entry.addProperty("base_url", url + "telegram/bot" + bot.get("token").getAsString());
            entry.add("bot_name", bot.get("bot_name"));
            entry.add("user_id", bot.get("user_id"));
            result.add(entry);
        }
        return result;
    }

    /** The Bot API's sticker-set methods; answers {"ok": true, "result": ...} or an error as Telegram does. */
    private void telegram(HttpExchange ex, String token, String method, Map<String, byte[]> params) throws IOException {
        JsonObject bot = find(data.getAsJsonArray("bots"), "token", token);
        if (bot == null) {
            telegramError(ex, 401, "Unauthorized");
            return;
        }
        String name = text(params, "name");
        JsonObject set = name == null ? null : stickerSets.get(name);
        JsonElement result = null;
        String error = null;
        switch (method) {
            // Only the "_by_" plus bot name suffix of the name is checked here; Telegram also
            // requires a name of 1 to 64 letters, digits and underscores beginning with a letter.
            // The user_id that Telegram requires is never read, and a missing title is stored as
            // null.
            case "createNewStickerSet":
                if (set != null) error = "Bad Request: sticker set name is already occupied";
                else if (name == null || !name.endsWith("_by_" + bot.get("bot_name").getAsString())) error = "Bad Request: invalid sticker set name is specified";
                else {
                    set = new JsonObject();
                    set.addProperty("name", name);
                    set.addProperty("title", text(params, "title"));
                    set.addProperty("is_animated", false);
                    set.addProperty("contains_masks", false);
                    set.add("stickers", new JsonArray());
                    error = addSticker(set, params);
                    if (error == null) stickerSets.put(name, set);
                }
                break;
            case "addStickerToSet":
                // Any known bot token may add to any stored set here, while Telegram only lets a
                // bot add to sets that bot created. As with createNewStickerSet, user_id is not
                // read.
                error = set == null ? "Bad Request: STICKERSET_INVALID" : addSticker(set, params);
                break;
            case "getStickerSet":
                if (set == null) error = "Bad Request: STICKERSET_INVALID";
                result = set;
                break;
            case "deleteStickerFromSet":
                // Every stored set is searched whatever bot is asking, so a bot can delete from
                // another bot's set here, unlike Telegram, which allows this only for sets the
                // calling bot created.
                error = "Bad Request: STICKER_INVALID";
                for (JsonObject s : stickerSets.values()) {
                    JsonArray stickers = s.getAsJsonArray("stickers");
                    for (int i = 0; i < stickers.size(); i++) {
                        if (stickers.get(i).getAsJsonObject().get("file_id").getAsString().equals(text(params, "sticker"))) {
                            stickers.remove(i);
                            error = null;
                            break;
                        }
                    }
                }
                break;
            default:
                telegramError(ex, 404, "Not Found");
                return;
        }
        if (error != null) {
            telegramError(ex, 400, error);
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", true);
        if (result != null) answer.add("result", result);
        else answer.addProperty("result", true);
        send(ex, 200, answer);
    }

    /** Adds png_sticker (a PNG with a 512 px side) and its emojis to the set; returns an error or null. */
    private String addSticker(JsonObject set, Map<String, byte[]> params) throws IOException {
        // Only uploaded PNG bytes are accepted here: a file_id or an HTTP URL passed as a string,
        // which Telegram also takes, is decoded as image data and fails as STICKER_PNG_INVALID.
        // Telegram's 512 KB size limit is not checked. Missing emojis are not rejected, and the
        // sticker is then stored with a null emoji.
        byte[] png = params.get("png_sticker");
        BufferedImage img = png == null ? null : ImageIO.read(new ByteArrayInputStream(png));
        if (img == null) return "Bad Request: STICKER_PNG_INVALID";
        if (Math.max(img.getWidth(), img.getHeight()) != 512) return "Bad Request: STICKER_PNG_DIMENSIONS";
        JsonObject sticker = new JsonObject();
        fileCount++;
        sticker.addProperty("file_id", "sticker-file-" + fileCount);
        sticker.addProperty("file_unique_id", "u" + fileCount);
        sticker.addProperty("width", img.getWidth());
        sticker.addProperty("height", img.getHeight());
        sticker.addProperty("is_animated", false);
        sticker.addProperty("emoji", text(params, "emojis"));
        sticker.addProperty("set_name", set.get("name").getAsString());
        set.getAsJsonArray("stickers").add(sticker);
        return null;
    }

    private void telegramError(HttpExchange ex, int code, String description) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", false);
        answer.addProperty("error_code", code);
        answer.addProperty("description", description);
        send(ex, code, answer);
    }

    /** Parameters from the query string, a url-encoded form or a multipart form (raw bytes). */
    private static Map<String, byte[]> params(HttpExchange ex, byte[] body) {
        Map<String, byte[]> params = new HashMap<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String form = ex.getRequestURI().getRawQuery() + "&" + (type.startsWith("application/x-www-form-urlencoded") ? new String(body, StandardCharsets.UTF_8) : "");
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
        }
        if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
                if (name.find()) params.put(name.group(1), part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return params;
    }

    private static String text(Map<String, byte[]> params, String key) {
        return params.containsKey(key) ? new String(params.get(key), StandardCharsets.UTF_8) : null;
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && o.get(key).getAsString().equals(value)) return o;
        }
        return null;
    }

    private static void sendOrNotFound(HttpExchange ex, JsonElement json) throws IOException {
        if (json != null) {
            send(ex, 200, json);
        } else {
            JsonObject error = new JsonObject();
            error.addProperty("error", "not found");
            send(ex, 404, error);
        }
    }

    private static void send(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
