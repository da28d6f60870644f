package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;

/**
 * Loads resources by their ResourceTable index. Images are cached statically. Loaded .m3g files
 * are kept in numbered cache groups: a group holds at most its setCache size of files (oldest
 * dropped first; a negative or unset size means no limit) until releaseGroup empties it.
 */
public final class RenderContext implements SoundDataSource, ResourceTable {

    /**
     * Static, so every RenderContext shares one image cache; entries stay until releaseImage drops
     * them.
     */
    private static final Hashtable images = new Hashtable();

    /** Integer group -> Vector of Object[]{Integer id, Object3D[] roots}. */
    private final Hashtable groups = new Hashtable();

    /**
     * Integer group -> Integer maximum file count, set by setCache and read by load when a file is
     * added.
     */
    private final Hashtable limits = new Hashtable();

    public RenderContext() {
    }

    /**
     * Returns null if the image is missing or cannot be decoded.
     */
    public static Image loadImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            try {
                // A failed load is not cached, so each later call tries the file again.
                image = Image.createImage(resourcePaths[id]);
                images.put(key, image);
            } catch (IOException e) {
                System.out.println("missing image " + resourcePaths[id]);
            }
        }
        return image;
    }

    static void releaseImage(int id) {
        images.remove(new Integer(id));
    }

    /**
     * A missing resource gives an empty stream, so readers fail with an EOFException.
     */
    public InputStream openStream(int id) {
        InputStream stream = getClass().getResourceAsStream(resourcePaths[id]);
        if (stream == null) {
            System.out.println("missing resource " + resourcePaths[id]);
            return new ByteArrayInputStream(new byte[0]);
        }
        return stream;
    }

    /**
     * The bytes of the sound that SoundResources.ids names for sound id, or null for none.
     */
    public byte[] getData(int id) {
        // Out-of-range ids and -1 entries give null without touching any resource.
        return id < 0 || id >= SoundResources.ids.length || SoundResources.ids[id] < 0 ? null : loadData(SoundResources.ids[id]);
    }

    /**
     * Reads the whole resource, or returns null if it is missing or unreadable.
     */
    public byte[] loadData(int id) {
        InputStream stream = getClass().getResourceAsStream(resourcePaths[id]);
        if (stream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {}
        }
    }

    public Image2D loadImage2D(int id) {
        // The group is only used if the file is not cached yet.
        Object3D[] roots = load(id, groupOf(id));
        for (int i = 0; roots != null && i < roots.length; i++) {
            if (roots[i] instanceof Image2D) {
                return (Image2D) roots[i];
            }
        }
        return null;
    }

    public Node loadNode(int id) {
        Object3D[] roots = load(id, groupOf(id));
        for (int i = 0; roots != null && i < roots.length; i++) {
            if (roots[i] instanceof Node) {
                // The cached node is duplicated, so callers can change or attach the copy without
                // altering the cached roots; loadImage2D returns the cached object itself.
                return (Node) roots[i].duplicate();
            }
        }
        return null;
    }

    public void applyModel(int id, int group) {
        load(id, group);
    }

    /**
     * Searches every cached file for an object with the user ID; null if none is a Node.
     */
    public Node findNode(int userId) {
        for (Enumeration e = groups.elements(); e.hasMoreElements();) {
            Vector files = (Vector) e.nextElement();
            for (int i = 0; i < files.size(); i++) {
                Object3D[] roots = (Object3D[]) ((Object[]) files.elementAt(i))[1];
                for (int j = 0; j < roots.length; j++) {
                    Object3D found = roots[j].find(userId);
                    if (found instanceof Node) {
                        return (Node) found;
                    }
                }
            }
        }
        return null;
    }

    public void releaseGroup(int group) {
        groups.remove(new Integer(group));
    }

    public void setCache(int group, int size) {
        limits.put(new Integer(group), new Integer(size));
    }

    private static int groupOf(int id) {
        GameCanvas canvas = GameCanvas.getInstance();
        // With no canvas, files go into group 5.
        return canvas == null ? 5 : canvas.classifyKey(id);
    }

    private Object3D[] load(int id, int group) {
        Integer key = new Integer(id);
        // Every group is searched, so a file cached under one group is returned for any group and
        // is not moved.
        for (Enumeration e = groups.elements(); e.hasMoreElements();) {
            Vector files = (Vector) e.nextElement();
            for (int i = 0; i < files.size(); i++) {
                Object[] entry = (Object[]) files.elementAt(i);
                if (key.equals(entry[0])) {
                    return (Object3D[]) entry[1];
                }
            }
        }
        byte[] data = loadData(id);
        Object3D[] roots;
        try {
            // A parse exception is handled like missing data: the failure is logged and nothing is
            // cached.
            roots = data == null ? null : Loader.load(data, 0);
        } catch (Exception e) {
            roots = null;
        }
        if (roots == null) {
            System.out.println("cannot load " + resourcePaths[id]);
            return null;
        }
        Integer groupKey = new Integer(group);
        Vector files = (Vector) groups.get(groupKey);
        if (files == null) {
            files = new Vector();
            groups.put(groupKey, files);
        }
        Integer limit = (Integer) limits.get(groupKey);
        if (limit != null && limit.intValue() >= 0) {
            // Drops the oldest files until one slot is free. Example: limit 2 with 2 files drops
            // 1, and the new file makes 2 again.
            while (files.size() > 0 && files.size() >= limit.intValue()) {
                files.removeElementAt(0);
            }
            // Limit 0 loads without caching, so every request parses the file again.
            if (limit.intValue() == 0) {
                return roots;
            }
        }
        // Appended last, so index 0 is always the oldest file.
        files.addElement(new Object[]{key, roots});
        return roots;
    }
}
