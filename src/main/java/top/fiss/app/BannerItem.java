/*
 * Immutable pair of an image URL and a link for one banner.
 */
package top.fiss.app;

public final class BannerItem {
    public final String img;
    public final String link;

    public BannerItem(String img, String link) {
        this.img = img;
        this.link = link;
    }
}
