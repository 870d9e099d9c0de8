/*
 * Holds one advertising banner read from a JSON object: description, action and url come from its
 * keys, the CDN domain is set afterwards, and the image bytes are filled in by
 * PortalBanners.downloadImage.
 */
package unnamed;

import org.json.JSONObject;

/**
 * 广告banner的数据
 */
public class Banner {
    private String description;
    private String action;
    private String url;
    private String cdnDomain;
    /**
     * Stays null until a download succeeds; PortalBanners keeps a banner only when this holds at
     * least one byte.
     */
    byte[] image;

    public Banner(final JSONObject object) {
        this.description = "";
        this.action = "";
        this.url = "";
        // optString gives an empty string for a missing key, so these three fields are never null
        // after construction.
        this.description = object.optString("description");
        this.action = object.optString("action");
        this.url = object.optString("url");
    }

    public String getDescription() {
        return this.description;
    }

    public void setCdnDomain(final String cdnDomain) {
        this.cdnDomain = cdnDomain;
    }

    public String getAction() {
        return this.action;
    }

    public String getCdnDomain() {
        return this.cdnDomain;
    }

    public String getUrl() {
        return this.url;
    }
}
