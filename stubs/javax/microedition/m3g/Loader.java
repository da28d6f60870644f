// Stand-in for the JSR-184 class Loader (renderer not rebuilt): reads only the M3G subset below.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads JSR-184 (M3G 1.0) files with uncompressed sections holding only Header (type 0),
 * Group (9), Image2D (10, RGB/RGBA family without palette) and World (22) objects. Objects may
 * not carry animation tracks, node alignment, an active camera or a background. Anything else is
 * an IOException. All values are little-endian; object index 0 is null, 1 is the header.
 */
public class Loader {

    private static final byte[] IDENTIFIER = {
            (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A };

    private final byte[] data;

    private final int start;

    private int pos;

    private int fileEnd;

    /** Index 0 (null) and 1 (the header) hold null. */
    private final Vector objects = new Vector();

    private final Vector referenced = new Vector();

    private Loader(byte[] data, int offset) {
        this.data = data;
        start = offset;
        pos = offset;
        fileEnd = data.length;
    }

    /** Loads a resource by absolute name, e.g. "/objects.m3g". */
    public static Object3D[] load(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException();
        }
        // Only class-path resources are read: a relative name resolves against this class's
        // package. Unlike JSR-184, a URI naming a remote file is not fetched.
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("M3G resource not found: " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return load(out.toByteArray(), 0);
        } finally {
            in.close();
        }
    }

    /** Returns the objects that no other object references, in file order. */
    public static Object3D[] load(byte[] data, int offset) throws IOException {
        if (data == null) {
            throw new NullPointerException();
        }
        if (offset < 0 || offset >= data.length) {
            throw new IndexOutOfBoundsException();
        }
        return new Loader(data, offset).read();
    }

    private Object3D[] read() throws IOException {
        // Unlike JSR-184 Loader, which also accepts PNG data and returns an Image2D, anything
        // without this identifier fails here as "not an M3G file".
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (u8() != (IDENTIFIER[i] & 0xff)) {
                throw new IOException("not an M3G file");
            }
        }
        objects.addElement(null);
        while (pos < fileEnd) {
            readSection();
        }
        if (objects.size() < 2) {
            throw new IOException("M3G file has no header");
        }
        Vector roots = new Vector();
        for (int i = 2; i < objects.size(); i++) {
            if (!referenced.contains(objects.elementAt(i))) {
                roots.addElement(objects.elementAt(i));
            }
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private void readSection() throws IOException {
        int sectionStart = pos;
        if (u8() != 0) {
            throw new IOException("compressed M3G sections are not supported");
        }
        int totalLength = u32();
        int objectsLength = u32();
        int end = sectionStart + totalLength - 4;
        if (objectsLength < 0 || totalLength != objectsLength + 13 || end + 4 > fileEnd) {
            throw new IOException("bad M3G section length");
        }
        int a = 1;
        int b = 0;
        for (int i = sectionStart; i < end; i++) {
            a = (a + (data[i] & 0xff)) % 65521;
            b = (b + a) % 65521;
        }
        pos = end;
        if (u32() != (b << 16 | a)) {
            throw new IOException("bad M3G section checksum");
        }
        pos = sectionStart + 9;
        while (pos < end) {
            int type = u8();
            int length = u32();
            int objectEnd = pos + length;
            if (length < 0 || objectEnd > end) {
                throw new IOException("bad M3G object length");
            }
            readObject(type);
            if (pos != objectEnd) {
                throw new IOException("M3G object of type " + type + " has a wrong length");
            }
        }
        pos = end + 4;
    }

    private void readObject(int type) throws IOException {
        if (type == 0) {
            if (objects.size() != 1 || u8() != 1 || u8() != 0) {
                throw new IOException("bad M3G header");
            }
            if (bool()) {
                throw new IOException("M3G external references are not supported");
            }
            fileEnd = start + u32();
            if (fileEnd > data.length || fileEnd < pos) {
                throw new IOException("bad M3G file size");
            }
            u32();
            while (u8() != 0) {
                // authoring field, a null-terminated string
            }
            objects.addElement(null);
            return;
        }
        if (objects.size() < 2) {
            throw new IOException("M3G file does not start with a header");
        }
        Object3D object;
        if (type == 9 || type == 22) {
            Group group = type == 9 ? new Group() : new World();
            readNode(group);
            for (int count = u32(); count > 0; count--) {
                Object3D child = ref();
                if (!(child instanceof Node)) {
                    throw new IOException("M3G group child is not a node");
                }
                group.addChild((Node) child);
            }
            if (type == 22 && (ref() != null || ref() != null)) {
                throw new IOException("M3G world camera and background are not supported");
            }
            object = group;
        } else if (type == 10) {
            object = readImage2D();
        } else {
            throw new IOException("M3G object type " + type + " is not supported");
        }
        objects.addElement(object);
    }

    /** Reads the Object3D part and returns its user ID; user parameters are skipped. */
    private int readObject3D() throws IOException {
        int userID = u32();
        if (u32() != 0) {
            throw new IOException("M3G animation tracks are not supported");
        }
        // JSR-184 keeps these parameters in a Hashtable as the object's user object; here each
        // value is passed over by its length.
        for (int count = u32(); count > 0; count--) {
            u32();
            pos += u32();
        }
        return userID;
    }

    private void readNode(Node node) throws IOException {
        node.setUserID(readObject3D());
        if (bool()) {
            node.setTranslation(f32(), f32(), f32());
            node.setScale(f32(), f32(), f32());
            node.setOrientation(f32(), f32(), f32(), f32());
        }
        if (bool()) {
            float[] matrix = new float[16];
            for (int i = 0; i < 16; i++) {
                matrix[i] = f32();
            }
            Transform transform = new Transform();
            transform.set(matrix);
            node.setTransform(transform);
        }
        node.setRenderingEnable(bool());
        // The picking-enable flag is read and dropped; this Node stub has no setPickingEnable.
        bool();
        node.setAlphaFactor(u8() / 255.0f);
        // The node's scope is read and dropped; JSR-184 would apply it with setScope.
        u32();
        if (bool()) {
            throw new IOException("M3G node alignment is not supported");
        }
    }

    private Image2D readImage2D() throws IOException {
        int userID = readObject3D();
        int format = u8();
        boolean mutable = bool();
        int width = u32();
        int height = u32();
        Image2D image;
        if (mutable) {
            image = new Image2D(format, width, height);
        } else {
            image = new Image2D(format, width, height, false);
            if (u32() != 0) {
                throw new IOException("M3G palettised images are not supported");
            }
            int length = u32();
            if (length != width * height * Image2D.bytesPerPixel(format) || pos + length > data.length) {
                throw new IOException("bad M3G image size");
            }
            image.pixels = new byte[length];
            System.arraycopy(data, pos, image.pixels, 0, length);
            pos += length;
        }
        image.setUserID(userID);
        return image;
    }

    private Object3D ref() throws IOException {
        int index = u32();
        if (index == 0) {
            return null;
        }
        if (index < 0 || index >= objects.size() || objects.elementAt(index) == null) {
            throw new IOException("bad M3G object reference " + index);
        }
        Object3D object = (Object3D) objects.elementAt(index);
        referenced.addElement(object);
        return object;
    }

    private int u8() throws IOException {
        if (pos < start || pos >= data.length) {
            throw new IOException("M3G data ends early");
        }
        return data[pos++] & 0xff;
    }

    private int u32() throws IOException {
        return u8() | u8() << 8 | u8() << 16 | u8() << 24;
    }

    private float f32() throws IOException {
        return Float.intBitsToFloat(u32());
    }

    private boolean bool() throws IOException {
        int value = u8();
        if (value > 1) {
            throw new IOException("bad M3G boolean");
        }
        return value == 1;
    }
}
