package com.dortatix.framework.services.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.dortatix.framework.kernel.ServiceManager;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class KeystoreTest {

    @Test
    public void keysForServicesAreDecryptedWithTheConfiguredKey() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        byte[] key = "0123456789abcdef0123456789abcdef".getBytes();
        byte[] iv = "fedcba9876543210".getBytes();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        String keys = Base64.encodeToString(cipher.doFinal("{\"maps\":\"k1\",\"mail\":\"k2\"}".getBytes()), Base64.NO_WRAP);
        phone.call("configuration", 1, new JSONObject().put("configurationStoreName", "shop")
                .put("configurationStoreKey", "@services_keystore\\keys").put("configurationStoreValue", keys).put("updateWebService", false));
        JSONObject request = new JSONObject().put("domain", "shop").put("services", new JSONArray().put("maps").put("weather"));

        Phone.Call placeholder = phone.call("keystore", IPC.protocol.request.GET_KEYS_FOR_SERVICES, request);
        assertTrue(placeholder.done());
        assertEquals("", placeholder.result());

        Keystore keystore = (Keystore) ServiceManager.getService("keystore");
        keystore.decryptionKey = Base64.encodeToString(key, Base64.NO_WRAP);
        keystore.iv = Base64.encodeToString(iv, Base64.NO_WRAP);
        assertEquals("{\"maps\":\"k1\"}", phone.call("keystore", IPC.protocol.request.GET_KEYS_FOR_SERVICES, request).result().toString());
    }
}
