package com.dortatix.framework.services.packagemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.Phone;
import testing.PhoneParts;

@RunWith(RobolectricTestRunner.class)
public class PackageManagerTest {
    private static final String SHOP = "{\"name\":\"shop\",\"main\":\"index.html\",\"version\":\"%s\"}";

    /** Installs the web-app package "shop" (version 1.0, with old.js) as it lies on the phone before the app starts. */
    private static File installShop() throws Exception {
        File shop = new File(RuntimeEnvironment.getApplication().getFilesDir(), "applications/shop");
        shop.mkdirs();
        Files.write(new File(shop, "package.json").toPath(), String.format(SHOP, "1.0").getBytes());
        Files.write(new File(shop, PackageManager.MCE_PACKAGE_DESC_FILENAME).toPath(), "{\"title\":\"Shop\"}".getBytes());
        Files.write(new File(shop, "old.js").toPath(), "old".getBytes());
        return shop;
    }

    /** A package zip: package.json of version, a descriptor, then the given name/content pairs. */
    private static byte[] zip(String name, String version, String... files) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("package.json"));
            out.write(String.format(SHOP.replace("shop", name), version).getBytes());
            out.putNextEntry(new ZipEntry(PackageManager.MCE_PACKAGE_DESC_FILENAME));
            out.write(("{\"title\":\"" + name + " " + version + "\"}").getBytes());
            for (int i = 0; i < files.length; i += 2) {
                out.putNextEntry(new ZipEntry(files[i]));
                out.write(files[i + 1].getBytes());
            }
        }
        return zip.toByteArray();
    }

    private static JSONObject shop() throws Exception {
        return new JSONObject().put("packageName", "shop");
    }

    /** An Android app that the phone has installed. */
    private static void installAndroidApp(String packageName, int flags) {
        android.content.pm.PackageInfo app = new android.content.pm.PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        app.applicationInfo.flags = flags;
        app.applicationInfo.nonLocalizedLabel = packageName + " app";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    @Test
    public void webAppPackagesAreListedWithTheirInfoAndDescriptor() throws Exception {
        File shop = installShop();
        Phone phone = Phone.start().waitForBoot();

        JSONObject listed = ((JSONObject) phone.call("packageManager", IPC.protocol.request.LIST_APPS, null).result()).getJSONArray("installedApps").getJSONObject(0);
        assertEquals("shop 1.0 " + shop + "/index.html", listed.getString("name") + " " + listed.getString("version") + " " + listed.getString("entryPath"));
        assertEquals("{\"packageInfo\":{\"entry\":\"index.html\"}}", phone.call("packageManager", IPC.protocol.request.GET_PACKAGE_INFO, shop()).result().toString());
        assertEquals("{\"descriptor\":{\"title\":\"Shop\"}}", phone.call("packageManager", IPC.protocol.request.GET_DESCRIPTOR, shop()).result().toString());
        assertEquals(phone.app.getPackageName(), phone.call("packageManager", IPC.protocol.request.GET_PACKAGE_NAME, null).result());

        JSONObject unknown = new JSONObject().put("packageName", "mail");
        assertFalse(phone.call("packageManager", IPC.protocol.request.GET_PACKAGE_INFO, unknown).done());
        assertFalse(phone.call("packageManager", IPC.protocol.request.GET_DESCRIPTOR, unknown).done());
    }

    @Test
    public void appsFromTheServerAreInstalled() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        for (String app : new String[]{"mail 2.0", "maps 3.1"}) {
            String[] nameVersion = app.split(" ");
            String path = Phone.server.publish(nameVersion[0] + ".zip", zip(nameVersion[0], nameVersion[1], "index.html", app));
            assertEquals(true, phone.call("packageManager", IPC.protocol.request.INSTALL_APP, new JSONObject().put("appName", nameVersion[0]).put("appPath", path)).result());
        }
        JSONArray listed = ((JSONObject) phone.call("packageManager", IPC.protocol.request.LIST_APPS, null).result()).getJSONArray("installedApps");
        assertEquals("[mail 2.0, maps 3.1]", IntStream.range(0, listed.length()).mapToObj(listed::optJSONObject)
                .map(app -> app.optString("name") + " " + app.optString("version")).sorted().collect(Collectors.toList()).toString());
        assertEquals("{\"descriptor\":{\"title\":\"maps 3.1\"}}", phone.call("packageManager", IPC.protocol.request.GET_DESCRIPTOR, new JSONObject().put("packageName", "maps")).result().toString());
        assertEquals("[index.html, mcepackagedesc, package.json]", Arrays.toString(Arrays.stream(new File(phone.app.getFilesDir(), "applications/mail").list()).sorted().toArray()));

        assertEquals(false, phone.call("packageManager", IPC.protocol.request.INSTALL_APP, new JSONObject().put("appName", "news").put("appPath", Phone.server.url() + "/downloads/none.zip")).result());
        String broken = Phone.server.publish("news.zip", "not a zip".getBytes());
        assertFalse(phone.call("packageManager", IPC.protocol.request.INSTALL_APP, new JSONObject().put("appName", "news").put("appPath", broken)).done());
        byte[] damaged = zip("blog", "1.0", "app.js", "let page = 1;");
        // the last entry's data starts with an invalid deflate block
        damaged[new String(damaged, "ISO-8859-1").indexOf("app.js") + "app.js".length()] = (byte) 0xFF;
        assertFalse(phone.call("packageManager", IPC.protocol.request.INSTALL_APP, new JSONObject().put("appName", "blog")
                .put("appPath", Phone.server.publish("blog.zip", damaged))).done());
    }

    @Test
    public void changesFromTheUpdateServerAreApplied() throws Exception {
        File shop = installShop();
        Phone phone = Phone.start().waitForBoot();
        String update = Phone.server.publish("shop-1.1.zip", zip("shop", "1.1", "js/new.js", "new"));

        Phone.Call apply = phone.call("packageManager", IPC.protocol.request.APPLY_CHANGES, shop().put("updatePath", update)
                .put("deleteList", new JSONArray().put("old.js").put("../../configuration/services_host.json"))
                .put("packageDescriptor", new JSONObject().put("title", "Shop 1.1")));
        assertEquals("{\"result\":true}", apply.result().toString());
        assertEquals("[js, mcepackagedesc, package.json]", Arrays.toString(Arrays.stream(shop.list()).sorted().toArray()));
        assertTrue(new File(phone.app.getFilesDir(), "configuration/services_host.json").exists());
        assertFalse(new File(phone.app.getFilesDir(), "applications/shop-1.1.zip").exists());
        JSONObject listed = ((JSONObject) phone.call("packageManager", IPC.protocol.request.LIST_APPS, null).result()).getJSONArray("installedApps").getJSONObject(0);
        assertEquals("1.1", listed.getString("version"));
        assertEquals("{\"descriptor\":{\"title\":\"Shop 1.1\"}}", phone.call("packageManager", IPC.protocol.request.GET_DESCRIPTOR, shop()).result().toString());

        Phone.Call unknown = phone.call("packageManager", IPC.protocol.request.APPLY_CHANGES, shop().put("packageName", "mail").put("updatePath", update)
                .put("deleteList", new JSONArray()).put("packageDescriptor", new JSONObject()));
        assertFalse(unknown.done());
        String outside = Phone.server.publish("update.zip", zip("shop", "1.2"));
        assertEquals("error", phone.call("packageManager", IPC.protocol.request.APPLY_CHANGES, shop().put("updatePath", outside)
                .put("deleteList", new JSONArray()).put("packageDescriptor", new JSONObject())).end.getString("type"));
    }

    @Test
    public void checkForUpdatesSyncsTheInstalledPackagesConfiguration() throws Exception {
        installShop();
        Phone phone = Phone.start().waitForBoot();
        Phone.server.publishDomain("shop", new JSONObject().put("banner", "Sale"));

        assertTrue(phone.call("packageManager", IPC.protocol.request.CHECK_FOR_UPDATES, null).done());
        assertEquals("{\"value\":\"Sale\"}", phone.call("configuration", 0, new JSONObject()
                .put("configurationStoreName", "shop").put("configurationStoreKey", "banner")).result().toString());
    }

    @Test
    public void androidAppsAreQueriedAndClosed() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        installAndroidApp("com.acme.mail", 0);
        installAndroidApp("com.acme.clock", ApplicationInfo.FLAG_SYSTEM);
        shadowOf(phone.app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo("com.acme.mail", 7, new String[]{"com.acme.mail"})));
        shadowOf(phone.app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName("com.acme.mail", "com.acme.mail.Admin"));
        shadowOf(phone.app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);

        assertEquals(false, phone.call("packageManager", IPC.protocol.request.IS_SYSTEM_APP, new JSONObject().put("packageName", "com.acme.mail")).result());
        assertEquals(true, phone.call("packageManager", IPC.protocol.request.IS_SYSTEM_APP, new JSONObject().put("packageName", "com.acme.clock")).result());
        assertEquals(true, phone.call("packageManager", IPC.protocol.request.IS_ADMIN_ENABLED, new JSONObject().put("packageName", "com.acme.mail")).result());
        assertEquals(false, phone.call("packageManager", IPC.protocol.request.IS_ADMIN_ENABLED, new JSONObject().put("packageName", "com.acme.clock")).result());
        assertEquals(true, phone.call("packageManager", IPC.protocol.request.IS_DEVICE_SECURED, null).result());
        assertEquals("[{\"packageName\":\"com.acme.mail\",\"appLabel\":\"com.acme.mail app\",\"isSystemApp\":false}]",
                phone.call("packageManager", IPC.protocol.request.GET_RUNNING_SERVICES, null).result().toString());
        assertTrue(phone.call("packageManager", IPC.protocol.request.FORCE_CLOSE_APP, new JSONObject().put("packageName", "com.acme.mail")).done());

        byte[] icon = Base64.decode((String) phone.call("packageManager", IPC.protocol.request.GET_APP_ICON, new JSONObject().put("packageName", "com.acme.mail")).result(), 0);
        assertEquals("\u0089PNG", new String(icon, 0, 4, "ISO-8859-1"));
        assertFalse(phone.call("packageManager", IPC.protocol.request.GET_APP_ICON, new JSONObject().put("packageName", "com.acme.none")).done());
    }

    @Test
    public void deleteAppAsksTheUninstallerWhenAllowed() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        JSONObject mail = new JSONObject().put("packageName", "com.acme.mail");
        assertEquals("missingPermission", phone.call("packageManager", IPC.protocol.request.DELETE_APP, mail).result());

        shadowOf(phone.app).grantPermissions(Manifest.permission.REQUEST_DELETE_PACKAGES);
        installAndroidApp("com.acme.mail", 0);
        PhoneParts.otherApps();
        assertEquals(true, phone.call("packageManager", IPC.protocol.request.DELETE_APP, mail).result());
        assertTrue(phone.app.getPackageManager().getInstalledApplications(0).stream().noneMatch(app -> app.packageName.equals("com.acme.mail")));
    }
}
