package com.dortatix.framework.services.keystore;

import android.util.Base64;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.configuration.Configuration;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * Keystore returns keys for requested services
 * The encrypted keys are read from the Configuration service
 * Keystore service is responsible for decrypting
 */
public class Keystore extends Service {
    /**
     * Name of this service's store in Configuration.
     */
    public final String SERVICE_STORE_NAME = "services_keystore";
    /**
     * An AES-128 key and IV, generated once for this app; both values are Base64 text, decoded on
     * every decrypt call.
     */
    public String decryptionKey = "r0tKxzYsnu1BP3WEgdobwg==";
    public String iv = "u4L7mj8Y+nCOcwU7s0PDuA==";

    /**
     * Decrypt using the AES key and initialization vector
     *
     * @param encryptedData {string} Data to be decrypted
     */

    public String decrypt(String encryptedData)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A null key fails before any decoding; the iv is not checked the same way.
        if (decryptionKey == null) {
            throw new InvalidKeyException();
        }
        // trim removes surrounding whitespace or newlines before Base64 decoding of the key.
        SecretKeySpec key = new SecretKeySpec(Base64.decode(decryptionKey.trim().getBytes(), Base64.DEFAULT), "AES");
        IvParameterSpec ivParamSpec = new IvParameterSpec(Base64.decode(iv.trim().getBytes(), Base64.DEFAULT));
        // CBC with PKCS7 padding; a wrong key or iv typically shows up as BadPaddingException at
        // doFinal.
        Cipher decryptionCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        decryptionCipher.init(Cipher.DECRYPT_MODE, key, ivParamSpec);
        // The ciphertext arrives as Base64 text, not raw bytes.
        byte[] utf8EncryptedData = Base64.decode(encryptedData, Base64.DEFAULT);
        byte[] encryptedBytes = decryptionCipher.doFinal(utf8EncryptedData);
        // Decrypted bytes are read as UTF-8 text.
        String plainTextEncoded = new String(encryptedBytes, "UTF8");

        return plainTextEncoded;
    }

    /**
     * Return keys for requested services in format
     * {
     *     service_keyOne: service_key,
     *     service_keyTwo: service_key 2,
     * }
     *
     * @param domain   {string} - domain
     * @param services {JSONArray} - List of requested service names
     */
    public Promise getKeysForServices(String domain, final JSONArray services) {
        final Promise promise = new Promise();
        Configuration configService = (Configuration) ServiceManager.getService("configuration");
        // Reads the encrypted keys blob under this key from the store named by the caller's
        // domain.
        configService.getPreferenceStoreValue(domain, "@services_keystore\\keys").addListener(
                new Promise.TriggerListener() {
                    @Override
                    public void onTrigger(Object o) {
                        try {
                            // A missing entry makes o null, which fails in the try below and
                            // resolves null.
                            JSONObject encryptedKeystring = (JSONObject) o;
                            String decryptedString = decrypt((String) encryptedKeystring.get("value"));
                            JSONObject requiredServices = new JSONObject();
                            // The decrypted text must be a JSON object mapping service names to
                            // keys.
                            JSONObject keystore = new JSONObject(decryptedString);
                            // Only requested names present in the keystore are copied; unknown
                            // names are silently skipped, so the result may be empty.
                            for (int i = 0; i < services.length(); i++) {
                                String serviceName = (String) services.get(i);
                                if (keystore.has(serviceName)) {
                                    requiredServices.put(serviceName, keystore.get(serviceName));
                                }
                            }
                            promise.resolve(requiredServices);
                        } catch (Exception e) {
                            Logger.log(MessageFormatter.appendErrorAndBuild(e, MessageFormatter.newBuilder("[Keystore] Exception: ")));
                            promise.resolve(null);
                        }
                    }
                });
        return promise;
    }


    @Override
    public Promise internalServiceInitialize() {
        final Promise initPromise = new Promise();
        // Nothing to load at start; keys are read and decrypted per request.
        initPromise.resolve(null);
        return initPromise;
    }

    /**
     * Service specific implementation callback for settings service methods
     * Here service should put its methods into mServiceMethodsMap using
     * appropriate method name constants
     */
    @Override
    public void setServiceMethodsMap() {
        mServiceMethodsMap.put(IPC.protocol.request.GET_KEYS_FOR_SERVICES, "getKeysForServices");
        mNativeMethodParamNames.put("getKeysForServices", new String[]{"domain", "services"});
        // Types follow the order of the parameter names above: domain, then services.
        mNativeMethodParamTypes.put("getKeysForServices", new Class[]{String.class, JSONArray.class});
    }

    /**
     * Service specific name setter
     */
    @Override
    public void setServiceName() {
        mServiceName = "keystore";
    }
}
