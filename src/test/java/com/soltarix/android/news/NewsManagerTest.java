package com.soltarix.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.soltarix.android.app.AppConfig;
import com.soltarix.android.utils.ServerRequest;
import com.soltarix.android.utils.config.Preferences;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NewsManagerTest {

    private static final String NEWS = "[{\"entryId\":7,\"tag\":\"OPENREG\",\"title\":\"Register your app\",\"body\":\"appevent://account\"},"
            + "{\"entryId\":8,\"tag\":\"news\",\"title\":\"New sounds\",\"body\":\"https://news.example/sounds.html\"}]";

    @Test
    public void newsListIsParsedAndMarkSeenDropsAnEntry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.instance = new AppConfig(context);
        Preferences prefs = new Preferences(context) {};
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ServerRequest.init(context);
        ServerRequest.setPreferences(prefs);

        // a local server answers the news request in place of the shop server
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = NEWS.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Field baseUrl = ServerRequest.class.getDeclaredField("baseUrl");
        baseUrl.setAccessible(true);
        Object shopUrl = baseUrl.get(null);
        baseUrl.set(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/ai/ir.php");
        try {
            NewsManager.init(context);
            NewsManager news = NewsManager.getInstance();
            news.setStorage(prefs);
            news.fetchNews();
            for (int i = 0; i < 300 && news.entries.size() < 2; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }

            assertEquals("Register your app", news.entries.get("7").title);
            assertEquals("https://news.example/sounds.html", news.entries.get("8").body);
            assertEquals(NEWS, prefs.getOldNewsXml());

            news.markSeen(7);
            assertFalse(news.entries.containsKey("7"));
            assertTrue(news.isSeen(7));
            assertFalse(news.isSeen(8));
        } finally {
            baseUrl.set(null, shopUrl);
            server.stop(0);
        }
    }
}
