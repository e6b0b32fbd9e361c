package stubs.engine;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the native sound engine (libwave2 / libwave3), a host program that is not rebuilt
 * here. stubs/native/engine_stub.c forwards every JNI method of EngineLinkGLSL and AppEngine to
 * the static methods below. No sound is made: the stand-in keeps the values it is sent and answers
 * what the Java code waits for (protocol in shared/engine.md). Replies are queued and handed to
 * EngineLinkGLSL.onShellWrapperResponse when the "*" poll arrives (the main thread). Each command
 * is printed on one line ("engine: ...") and kept for tests to read (received()); the "*" poll
 * itself is neither printed nor kept. Its fixed data (effect controls, demo songs, keyboard range)
 * is engine-data.json beside this file.
 */
public final class EngineStandIn {
    private static final ConcurrentLinkedQueue<String> replies = new ConcurrentLinkedQueue<String>();
    private static final List<String> received = new ArrayList<String>();
    private static JSONObject data;
    private static String contentDir;
    private static int[] values;
    private static int[] full;
    private static int selectedVariation;

    private EngineStandIn() {
    }

    public static synchronized void command(Object link, String command) {
        if ("*".equals(command)) {
            // Only the replies queued so far go out, so replies to commands sent while they are
            // handled wait for the next poll.
            for (int n = replies.size(); n > 0; n--) {
                deliver(link, replies.poll());
            }
            return;
        }
        System.out.println("engine: " + command);
        received.add(command);
        String[] f = command.split(";", 4);
        int id = Integer.parseInt(f[0]);
        int v1 = f.length > 1 ? number(f[1]) : 0;
        int v2 = f.length > 2 ? number(f[2]) : 0;
        String text = f.length > 3 ? f[3] : "";
        try {
            load();
            answer(id, v1, v2, text);
        } catch (JSONException e) {
            throw new IllegalStateException("engine: bad data for " + command, e);
        }
    }

    private static void answer(int id, int v1, int v2, String text) throws JSONException {
        switch (id) {
            case 101:
                contentDir = text;
                break;
            case 110:
            case 201:
                reply(204, v1, 0);
                break;
            case 111:
            case 200:
                reply(203, v1, v2);
                break;
            case 208:
                replyText(210, new JSONObject().put("demosongs", data.getJSONArray("demosongs")).toString());
                break;
            case 211:
                reply(214, v1, 0);
                break;
            case 212:
                reply(215, v1, 0);
                break;
            case 220:
                reply(221, v1, 0);
                break;
            case 300:
                for (int i = 0; i < full.length; i++) {
                    reply(301, i, full[i]);
                }
                reply(303, selectedVariation, 0);
                break;
            case 302:
                selectedVariation = v1;
                reply(303, v1, 0);
                break;
            case 304:
                full[v1] = 1;
                reply(301, v1, 1);
                break;
            case 305:
                full[v1] = 0;
                reply(301, v1, 0);
                break;
            case 400:
                replyText(401, catalogue().toString());
                break;
            case 402:
                loadInstrument(v1);
                break;
            case 500:
                replyText(501, new JSONObject().put("controlslist", data.getJSONArray("controlslist")).toString());
                break;
            case 502:
                for (int i = 0; i < values.length; i++) {
                    reply(503, i, values[i]);
                }
                break;
            case 504:
                values[v1] = v2;
                reply(503, v1, v2);
                break;
            case 600:
                reply(601, 0, data.getJSONObject("keyboard").getInt("lowest"));
                reply(601, 1, data.getJSONObject("keyboard").getInt("highest"));
                break;
            case 701:
                reply(702, v1, -1);
                break;
            default:
                break;
        }
    }

    /** The commands received so far, in order ("*" polls left out), for tests to read. */
    public static synchronized List<String> received() {
        return new ArrayList<String>(received);
    }

    public static String requestString(Object link, String request) {
        System.out.println("engine: request " + request);
        return "{\"validconfiguration\":0}";
    }

    public static void postMidi(Object link, int channel, int note, boolean onOff) {
        System.out.println("engine: midi " + channel + ";" + note + ";" + onOff);
    }

    public static int requestData(Object link, String request, int param, byte[] buffer, int size) {
        System.out.println("engine: request data " + request + ";" + param + ";" + size);
        return 0;
    }

    public static float requestValue(Object link, int id) {
        System.out.println("engine: request value " + id);
        return 0f;
    }

    public static void requestValueArray(Object link, int type) {
        System.out.println("engine: request value array " + type);
    }

    /** The stand-in's content format is plain, so the listing "decode" is a copy. */
    public static void tweakData1(String src, String dst) {
        System.out.println("engine: TweakData1 " + src + " -> " + dst);
        copy(src, dst);
    }

    /** The stand-in's content format is plain, so the content file "decode" is a copy. */
    public static void tweakData2(String src, String dst) {
        System.out.println("engine: TweakData2 " + src + " -> " + dst);
        copy(src, dst);
    }

    public static void tweakPath(String external, String phone, boolean initialize) {
        System.out.println("engine: TweakPath " + external + " " + phone + " " + initialize);
    }

    public static void tweakSapa(String path) {
        System.out.println("engine: TweakSapa " + path);
    }

    /** 404 when the instrument's file is installed, else 405 with the file name to download. */
    private static void loadInstrument(int index) throws JSONException {
        JSONArray instruments = installedInstruments();
        if (index < 0 || index >= instruments.length()) {
            reply(404, -1, 0);
            return;
        }
        String orig = instruments.getJSONObject(index).getString("orig");
        if (new File(contentDir + "inst/" + orig).exists()) {
            reply(404, index, 0);
        } else {
            replyText(405, orig);
        }
    }

    /** Catalogue 401: the inst entries of the installed listing, in listing order. */
    private static JSONObject catalogue() throws JSONException {
        JSONArray instruments = installedInstruments();
        JSONArray list = new JSONArray();
        for (int i = 0; i < instruments.length(); i++) {
            JSONObject entry = instruments.getJSONObject(i);
            String orig = entry.getString("orig");
            String title = orig.lastIndexOf('.') > 0 ? orig.substring(0, orig.lastIndexOf('.')) : orig;
            list.put(new JSONObject()
                    .put("index", i)
                    .put("title", title)
                    .put("image", title.toLowerCase().replace(' ', '_'))
                    .put("pack", entry.optString("pack")));
        }
        return new JSONObject().put("instruments", list);
    }

    /** The listing's entries of fold "inst"; empty while no listing is installed. */
    private static JSONArray installedInstruments() {
        JSONArray instruments = new JSONArray();
        if (contentDir == null || !new File(contentDir + "listing.txt").exists()) {
            return instruments;
        }
        File listing = new File(contentDir + "listing.txt");
        try {
            JSONArray entries = new JSONObject(new String(Files.readAllBytes(listing.toPath()), StandardCharsets.UTF_8)).getJSONArray("list");
            for (int i = 0; i < entries.length(); i++) {
                if ("inst".equals(entries.getJSONObject(i).getString("fold"))) {
                    instruments.put(entries.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("engine: unreadable listing " + listing, e);
        }
        return instruments;
    }

    private static void load() throws JSONException {
        if (data != null) {
            return;
        }
        try (InputStream in = EngineStandIn.class.getResourceAsStream("engine-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("engine: engine-data.json not found beside the stand-in", e);
        }
        JSONArray v = data.getJSONArray("values");
        values = new int[v.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = v.getInt(i);
        }
        JSONArray f = data.getJSONObject("variations").getJSONArray("full");
        full = new int[f.length()];
        for (int i = 0; i < full.length; i++) {
            full[i] = f.getInt(i);
        }
        selectedVariation = data.getJSONObject("variations").getInt("selected");
    }

    /** Values arrive as "5" from the int overloads and "5.0" from the float one. */
    private static int number(String s) {
        return Math.round(Float.parseFloat(s));
    }

    private static void reply(int id, int v1, int v2) {
        replies.add(id + ";" + v1 + ";" + v2);
    }

    private static void replyText(int id, String text) {
        replies.add(id + ";0;0;" + text);
    }

    private static void deliver(Object link, String reply) {
        try {
            Method m = link.getClass().getDeclaredMethod("onShellWrapperResponse", String.class);
            m.setAccessible(true);
            m.invoke(link, reply);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copy(String src, String dst) {
        try {
            File target = new File(dst);
            target.getParentFile().mkdirs();
            Files.copy(new File(src).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // Like a failed decode in the engine: reported, and the target is left missing.
            System.out.println("engine: copy failed " + src + " -> " + dst + ": " + e);
        }
    }
}
