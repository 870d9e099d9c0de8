/*
 * Chooses, once when the class loads, between two sets of base URLs for account, cloud-service and
 * device endpoints, depending on whether a marker file exists on the device. Every URL constant
 * below is a static final derived from the single preview flag, so the choice is fixed for the
 * life of the process and a change to the file only takes effect after a restart.
 */
package miui.cloud;

import java.io.File;

public class CloudUrls {
    /**
     * Static fields are initialised in textual order, so this flag must stay above every URL field
     * that reads it.
     */
    public static final boolean preview = new File("/data/system/account_preview").exists();

    /**
     * In every pair, the preview URL uses plain http and the other uses https.
     */
    public static final String accountPassUrl = preview ? "http://account.preview.example/pass" : "https://account.example/pass";
    public static final String accountApiUrl = preview ? "http://api.account.preview.example/pass" : "https://api.account.example/pass";
    public static final String accountApiV2Url = preview ? "http://api.account.preview.example/pass/v2" : "https://api.account.example/pass/v2";
    public static final String accountSafeApiUrl = preview ? "http://api.account.preview.example/pass/v2/safe" : "https://api.account.example/pass/v2/safe";

    public static final String fileApiUrl = preview ? "http://api.cloud.preview.example" : "https://fileapi.cloud.example";
    /**
     * In preview mode the contact, sms, gallery, find, wifi, note, phone-call and wifi-sharing
     * constants all resolve to the same host string.
     */
    public static final String contactApiUrl = preview ? "http://cloud.preview.example" : "https://contactapi.cloud.example";
    public static final String smsApiUrl = preview ? "http://cloud.preview.example" : "https://smsapi.cloud.example";
    public static final String galleryApiUrl = preview ? "http://cloud.preview.example" : "https://galleryapi.cloud.example";
    public static final String findApiUrl = preview ? "http://cloud.preview.example" : "https://findapi.cloud.example";
    public static final String wifiApiUrl = preview ? "http://cloud.preview.example" : "https://wifiapi.cloud.example";
    public static final String noteApiUrl = preview ? "http://cloud.preview.example" : "https://noteapi.cloud.example";
    public static final String phoneCallApiUrl = preview ? "http://cloud.preview.example" : "https://phonecallapi.cloud.example";
    public static final String wifiSharingApiUrl = preview ? "http://cloud.preview.example" : "https://wifisharingapi.cloud.example";

    public static final String deviceApiUrl = preview ? "http://api.device.preview.example" : "https://api.device.example";
}
