package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * One request to a content server through HttpURLConnection, which goes through the JVM's
 * http.proxyHost/http.proxyPort when they are set. The parameters, after the common device
 * parameters, go form-encoded in the body of a POST or in the query of a GET. A signed request also
 * sends "signature": the MD5 of its parameters sorted by name as "k=v" joined by "&amp;", followed by
 * SIGN_KEY. An encrypted request sends them all as the one parameter "p" (AES with ENCRYPT_KEY,
 * then TextCodec) and gets its reply in the same form.
 */
public class ApiRequest {

    public enum ResponseStatus {
        OK, NETWORK_ERROR, SERVER_ERROR, RESULT_ERROR, UNKNOWN_ERROR
    }

    public static final String SIGN_KEY = "SIGN_SALT_PLACEHOLDER";
    public static final String ENCRYPT_KEY = "YOUR_ENCRYPTION_KEY";

    private final String url;
    private final TreeMap<String, String> params = new TreeMap<String, String>();
    private boolean post = true;
    private boolean signed;
    private boolean encrypted;
    private boolean cacheEnabled = true;
    private boolean overwrite;
    private JSONObject result;

    public ApiRequest(String url) {
        this.url = url;
    }

    public void setPost(boolean post) {
        this.post = post;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * Without it downloadTo keeps a file that is already there.
     */
    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    /**
     * Sends the request and keeps the reply as the JSON that getResult returns.
     */
    public ResponseStatus execute() {
        addCommonParams(params);
        if (signed) {
            params.put("signature", Md5Util.encode(joinParams(params, false) + SIGN_KEY));
        }
        String query = joinParams(params, true);
        String text;
        try {
            if (encrypted) {
                query = "p=" + URLEncoder.encode(TextCodec.encode(AesCrypto.encryptAes(query, ENCRYPT_KEY)), "UTF-8");
            }
            HttpURLConnection conn = connect(query, null);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ResponseStatus.SERVER_ERROR;
            }
            text = new String(readAll(conn.getInputStream()), "UTF-8");
        } catch (IOException e) {
            return ResponseStatus.NETWORK_ERROR;
        } catch (Exception e) {
            return ResponseStatus.UNKNOWN_ERROR;
        }
        if (encrypted) {
            text = decodeResponse(text);
        }
        try {
            result = new JSONObject(text);
            return ResponseStatus.OK;
        } catch (Exception e) {
            return ResponseStatus.RESULT_ERROR;
        }
    }

    public JSONObject getResult() {
        return result;
    }

    /**
     * Stores the body of a GET or POST of the URL in file; a failed transfer leaves no file.
     */
    public ResponseStatus downloadTo(File file) throws FileNotFoundException {
        if (file.exists() && !overwrite) {
            return ResponseStatus.OK;
        }
        InputStream in;
        try {
            HttpURLConnection conn = connect(joinParams(params, true), null);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ResponseStatus.SERVER_ERROR;
            }
            in = conn.getInputStream();
        } catch (IOException e) {
            return ResponseStatus.NETWORK_ERROR;
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return ResponseStatus.OK;
        } catch (IOException e) {
            file.delete();
            return ResponseStatus.NETWORK_ERROR;
        } finally {
            try {
                in.close();
                out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * POSTs the JSON encrypted as the whole body, with the given request headers (may be null);
     * returns the reply body as it came (see decodeResponse), or null when the request failed.
     */
    public String postJson(JSONObject json, Map<String, String> headers) {
        try {
            HttpURLConnection conn = connect(TextCodec.encode(AesCrypto.encryptAes(json.toString(), ENCRYPT_KEY)), headers);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return new String(readAll(conn.getInputStream()), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The plain text of an encrypted reply, or null when it does not decrypt.
     */
    public static String decodeResponse(String response) {
        try {
            return new String(AesCrypto.decryptAes(TextCodec.decode(response.trim()), ENCRYPT_KEY), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The device parameters every request carries.
     */
    public static void addCommonParams(Map<String, String> params) {
        params.put("imei", AppConstants.IMEI);
        params.put("vn", AppConstants.VERSION_NAME);
        params.put("versionCode", String.valueOf(AppConstants.versionCode));
        params.put("clientId", AppConstants.CLIENT_ID);
        params.put("device", AppConstants.DEVICE);
        params.put("ua", DeviceInfo.getDeviceInfo());
        params.put("la", Locale.getDefault().getLanguage());
    }

    private HttpURLConnection connect(String body, Map<String, String> headers) throws IOException {
        String target = url;
        if (!post && body.length() > 0) {
            target += url.indexOf('?') < 0 ? "?" : (url.endsWith("?") || url.endsWith("&") ? "" : "&");
            target += body;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setUseCaches(cacheEnabled);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (post) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        return conn;
    }

    private static String joinParams(Map<String, String> params, boolean urlEncode) {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                String value = param.getValue() == null ? "" : param.getValue();
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(param.getKey()).append('=').append(urlEncode ? URLEncoder.encode(value, "UTF-8") : value);
            }
        } catch (UnsupportedEncodingException e) {
        }
        return builder.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        in.close();
        return out.toByteArray();
    }
}
