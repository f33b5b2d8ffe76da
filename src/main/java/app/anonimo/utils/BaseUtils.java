package app.anonimo.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import app.anonimo.utils.api.DataAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BaseUtils {
    private Context context;

    public BaseUtils(Context context) {
        this.context = context;
    }

    /**
     * A new API token from the server (DataAPI.getToken stores it in the configuration); null
     * when none could be had.
     */
    public String getToken() {
        return new DataAPI(context).getToken();
    }

    /**
     * The stream's text, each line ended by a line break.
     */
    public String convertStreamToString(InputStream inputStream) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }

    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The proof sent with the device id when asking for a token: Base64 of the HMAC-SHA256 of the
     * value keyed with the salt.
     */
    public static String encrypt(String salt, String value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.encodeToString(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }
}
