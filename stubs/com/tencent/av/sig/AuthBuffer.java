// Stand-in for the voice SDK's auth buffer: the app id, room and user in plain text, then their HMAC-SHA256
// under the app key, so that the room's stand-in can read which app and room it names.
package com.tencent.av.sig;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AuthBuffer {

    private static final AuthBuffer sInstance = new AuthBuffer();

    public static AuthBuffer getInstance() {
        return sInstance;
    }

    public byte[] genAuthBuffer(int appId, String roomId, String openId, String key) {
        String names = appId + "\n" + roomId + "\n" + openId + "\n";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sign = mac.doFinal(names.getBytes(StandardCharsets.UTF_8));
            return (names + Base64.getEncoder().encodeToString(sign)).getBytes(StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
