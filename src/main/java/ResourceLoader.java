import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads the jar's images (/<id>.png, kept until released) and data streams (/<type>_<id>.bin).
 */
public final class ResourceLoader {

    /**
     * Image of the resource load screen (canvas state 4); nothing loads one.
     */
    public static Image loadingImage;

    private final Hashtable images = new Hashtable();

    /**
     * Cached per id; a missing or unreadable image throws instead of returning null, and the image
     * stays cached until release.
     */
    public final Image getImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            try {
                image = Image.createImage("/" + id + ".png");
            } catch (IOException e) {
                throw new RuntimeException("/" + id + ".png: " + e);
            }
            images.put(key, image);
        }
        return image;
    }

    public final DataInputStream openStream(int type, int id) {
        String name = "/" + type + "_" + id + ".bin";
        InputStream in = getClass().getResourceAsStream(name);
        // getResourceAsStream gives null for a missing resource; this turns it into an exception
        // naming the path. The caller closes the stream.
        if (in == null) {
            throw new RuntimeException(name + " not found");
        }
        return new DataInputStream(in);
    }

    /**
     * Type 1 drops a cached image; streams (type 5) are not cached.
     */
    public final void release(int type, int id) {
        // Other types are ignored.
        if (type == 1) {
            images.remove(new Integer(id));
        }
    }
}
