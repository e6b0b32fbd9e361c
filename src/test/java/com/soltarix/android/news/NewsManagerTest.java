package com.soltarix.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.soltarix.android.app.AppConfig;
import com.soltarix.android.utils.ServerRequest;
import com.soltarix.android.utils.config.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.ShopServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NewsManagerTest {

    @Test
    public void newsListIsParsedAndMarkSeenDropsAnEntry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.instance = new AppConfig(context);
        Preferences prefs = new Preferences(context) {};
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ServerRequest.init(context);
        ServerRequest.setPreferences(prefs);

        // the shop server stand-in answers with the news list it holds
        ShopServer.start();
        String held = new String(Files.readAllBytes(new File(ShopServer.data, "ir/GIAPPMSG_NEWS.json").toPath()), StandardCharsets.UTF_8);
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
            assertEquals(com.google.gson.JsonParser.parseString(held), com.google.gson.JsonParser.parseString(prefs.getOldNewsXml()));

            news.markSeen(7);
            assertFalse(news.entries.containsKey("7"));
            assertTrue(news.isSeen(7));
            assertFalse(news.isSeen(8));
        } finally {
            ShopServer.stop();
        }
    }
}
