package com.dortatix.framework.services.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import testing.MediaStoreProvider;
import testing.Phone;
import testing.PhoneParts;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneParts.StatsByUid.class)
public class StorageTest {

    @Test
    public void contentListCountsAndSumsEachKindOnEachStorage() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        MediaStoreProvider media = MediaStoreProvider.registered();
        media.add("images", "/storage/emulated/0/DCIM/a.jpg", 100, "external_primary");
        media.add("images", "/storage/emulated/0/DCIM/b.jpg", 200, "external_primary");
        media.add("images", "/storage/1234-5678/DCIM/c.jpg", 400, "1234-5678");
        media.add("file", "/storage/emulated/0/Download/d.pdf", 50, "external_primary");
        JSONObject kinds = new JSONObject().put("storageTypes", new JSONArray().put(0).put(1)).put("contentTypes", new JSONArray().put(1).put(3));
        // Android 13 and later read the storage with all-files access: the storage permission can't be had there.
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AppOpsManager appOps = phone.app.getSystemService(AppOpsManager.class);
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, phone.app.getApplicationInfo().uid, phone.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertEquals("missingPermission", phone.call("storage", IPC.request.GET_STORAGE_CONTENT_LIST, kinds).result());

        shadowOf(phone.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, phone.app.getApplicationInfo().uid, phone.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        JSONObject list = (JSONObject) phone.call("storage", IPC.request.GET_STORAGE_CONTENT_LIST, kinds).result();
        assertEquals(2, list.getJSONObject("0").getJSONObject("1").getInt("quantity"));
        assertEquals(300, list.getJSONObject("0").getJSONObject("1").getLong("size"));
        assertEquals(1, list.getJSONObject("0").getJSONObject("3").getInt("quantity"));
        assertEquals(400, list.getJSONObject("1").getJSONObject("1").getLong("size"));
        assertEquals(0, list.getJSONObject("1").getJSONObject("3").getInt("quantity"));
        media.db.close();
    }

    @Test
    public void lastUsedAppsCarryLabelTimeAndSize() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        PhoneParts.installApp("com.acme.notes", 10123, 30);
        long used = System.currentTimeMillis() - 60000;
        shadowOf((UsageStatsManager) phone.app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.acme.notes")
                        .setFirstTimeStamp(used - 1000).setLastTimeStamp(used).setLastTimeUsed(used).build());
        JSONArray apps = (JSONArray) phone.call("storage", IPC.request.GET_LAST_USED_APPS_LIST, null).result();
        JSONObject notes = apps.getJSONObject(0);
        assertEquals("com.acme.notes", notes.getString("packageName"));
        assertEquals(used, notes.getLong("lastUsed"));
        assertEquals(1230, notes.getLong("size"));
    }

    @Test
    public void cacheSizeIsListedForEachApp() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        PhoneParts.installApp("com.acme.notes", 10123, 30);
        JSONArray caches = (JSONArray) phone.call("storage", IPC.request.GET_CACHE_SIZE, null).result();
        boolean found = false;
        for (int i = 0; i < caches.length(); i++) {
            if ("com.acme.notes".equals(caches.getJSONObject(i).getString("packageName"))) {
                assertEquals(30, caches.getJSONObject(i).getLong("cacheSize"));
                found = true;
            }
        }
        assertTrue(found);
    }

    @Test
    public void sdCardIsSeenOnceARemovableCardIsMounted() {
        Phone phone = Phone.start().waitForBoot();
        assertEquals(false, phone.call("storage", IPC.request.IS_SDCARD_INSERTED, null).result());
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        assertEquals(true, phone.call("storage", IPC.request.IS_SDCARD_INSERTED, null).result());
    }

    @Test
    public void galleryAndFileManagersOpenAndAnswerOnReturn() throws Exception {
        List<String> lines = new ArrayList<>();
        Phone phone = Phone.start(lines::add).waitForBoot();
        assertEquals("error", phone.call("storage", IPC.request.OPEN_DEVICE_FILE_MANAGER, null).end.getString("type"));
        PhoneParts.otherApps();
        for (int command : new int[]{IPC.request.OPEN_DEVICE_GALLERY, IPC.request.OPEN_DEVICE_FILE_MANAGER, IPC.request.OPEN_DEVICE_FILE_MANAGER_AUDIO}) {
            assertTrue(phone.call("storage", command, null).done());
        }
        assertTrue(lines.contains("phone: org.example.gallery answers 0"));
        assertEquals(2, lines.stream().filter("phone: org.example.files answers 0"::equals).count());
    }

    @Test
    public void aTextFileOnTheSdCardIsNoDocumentOfTheInternalStorage() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        MediaStoreProvider media = MediaStoreProvider.registered();
        media.add("file", "/storage/1234-5678/Documents/notes.txt", 20, "1234-5678");
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        JSONObject list = (JSONObject) phone.call("storage", IPC.request.GET_STORAGE_CONTENT_LIST,
                new JSONObject().put("storageTypes", new JSONArray().put(0).put(1)).put("contentTypes", new JSONArray().put(3))).result();
        assertEquals(0, list.getJSONObject("0").getJSONObject("3").getInt("quantity"));
        assertEquals(1, list.getJSONObject("1").getJSONObject("3").getInt("quantity"));
        media.db.close();
    }
}
