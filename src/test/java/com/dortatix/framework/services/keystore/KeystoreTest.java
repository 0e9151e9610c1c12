package com.dortatix.framework.services.keystore;

import static org.junit.Assert.assertEquals;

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
    public void keysForServicesAreDecryptedWithTheAppsKey() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        Keystore keystore = (Keystore) ServiceManager.getService("keystore");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(keystore.decryptionKey, 0), "AES"), new IvParameterSpec(Base64.decode(keystore.iv, 0)));
        String keys = Base64.encodeToString(cipher.doFinal("{\"maps\":\"k1\",\"mail\":\"k2\"}".getBytes()), Base64.NO_WRAP);
        phone.call("configuration", 1, new JSONObject().put("configurationStoreName", "shop")
                .put("configurationStoreKey", "@services_keystore\\keys").put("configurationStoreValue", keys).put("updateWebService", false));
        JSONObject request = new JSONObject().put("domain", "shop").put("services", new JSONArray().put("maps").put("weather"));

        assertEquals("{\"maps\":\"k1\"}", phone.call("keystore", IPC.protocol.request.GET_KEYS_FOR_SERVICES, request).result().toString());
    }
}
