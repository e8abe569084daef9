/*
 * Holds an app version as three strings: the version, the URI to download it from and its
 * description.
 */
package readtv.ghs.tv.model;

public class Version {

    private String version;
    private String download_uri;
    private String description;

    public String getVersion() {
        return version;
    }

    public String getDownload_uri() {
        return download_uri;
    }

    public String getDescription() {
        return description;
    }
}
