package readtv.ghs.tv.model;

/**
 * The QR campaign answer. left, top, width and height are fractions of the screen; result 1 means
 * the draw was won.
 */
public class QrRewardInfo {

    private String qr_url;
    private String bg_url;
    private int result;
    private float left;
    private float top;
    private float width;
    private float height;

    public String getQr_url() {
        return qr_url;
    }

    public String getBg_url() {
        return bg_url;
    }

    public int getResult() {
        return result;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
