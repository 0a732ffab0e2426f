/*
 * Feeds a fixed int array to one ImageConsumer as a single complete ARGB frame. It does this when
 * a consumer attaches and again on each deliverPixels call, so an Image built on it can be
 * refreshed after the array changes.
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

class PixelProducer implements ImageProducer {

    /**
     * Only one consumer is kept, and a new addConsumer replaces the previous one.
     */
    private ImageConsumer consumer;
    private int width;
    private int height;
    private int pixels[];
    private Hashtable properties;

    public PixelProducer(int w, int h, int data[]) {
        consumer = null;
        width = w;
        height = h;
        pixels = data;
        properties = new Hashtable();
    }

    public void addConsumer(ImageConsumer ic) {
        consumer = ic;
        try {
            // A failure during delivery is reported to the consumer as IMAGEERROR instead of
            // propagating.
            deliverPixels();
        } catch(Exception exception) {
            if(consumer != null)
                consumer.imageComplete(ImageConsumer.IMAGEERROR);
        }
    }

    public boolean isConsumer(ImageConsumer ic) {
        return ic == consumer;
    }

    public void deliverPixels() {
        if(consumer != null) {
            consumer.setDimensions(width, height);
            consumer.setProperties(properties);
            consumer.setColorModel(ColorModel.getRGBdefault());
            // The hints promise whole scanlines, top to bottom, in one pass, which matches the
            // single setPixels call.
            consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS);
            consumer.setPixels(0, 0, width, height, ColorModel.getRGBdefault(), pixels, 0, width);
            // The consumer stays attached for later deliveries.
            consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
        }
    }

    public void removeConsumer(ImageConsumer ic) {
        if(ic == consumer)
            consumer = null;
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
    }

    public void startProduction(ImageConsumer ic) {
        addConsumer(ic);
    }
}
