/*
 * Checks that RenderContext finds raw data by table index and that it matches the same resources
 * read from the classpath, that sound ids go through SoundResources.ids, and that M3G models,
 * nodes and images load, are found and are released. resource() reads a classpath file whole and
 * gives the reference bytes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;

import org.junit.Test;

public class RenderContextTest {
    private static byte[] resource(String path) throws Exception {
        InputStream in = RenderContextTest.class.getResourceAsStream(path);
        // The buffer starts one byte over available(), so a stream that reports its full size is
        // read without growing: 3 bytes reported gives a 4-byte buffer, one read of 3, then -1
        // ends the loop.
        byte[] data = new byte[in.available() + 1];
        int n = 0;
        for (int r; (r = in.read(data, n, data.length - n)) > 0; n += r) {
            // A read that fills the buffer doubles it first, so the next read has room and the
            // loop only ends at the stream's end.
            if (n + r == data.length) {
                byte[] grown = new byte[data.length * 2];
                System.arraycopy(data, 0, grown, 0, data.length);
                data = grown;
            }
        }
        // The spare tail is cut off, leaving exactly the bytes read.
        byte[] out = new byte[n];
        System.arraycopy(data, 0, out, 0, n);
        return out;
    }

    @Test
    public void resourcesAreFoundByTheirTableIndex() throws Exception {
        RenderContext context = new RenderContext();
        assertArrayEquals(resource("/hdr"), context.loadData(141));
        assertArrayEquals(resource("/events.bin"), context.loadData(53));
        DataInputStream flow = new DataInputStream(context.openStream(56));
        // Only the first byte is compared; the stream is opened, not read whole.
        assertEquals(resource("/flow.bin")[0], flow.readByte());
    }

    @Test
    public void soundIdsGoThroughTheSoundTable() throws Exception {
        RenderContext context = new RenderContext();
        assertArrayEquals(context.loadData(SoundResources.ids[6]), context.getData(6));
        // Index 0 and the index one past the table's end give no data.
        assertNull(context.getData(0));
        assertNull(context.getData(SoundResources.ids.length));
    }

    @Test
    public void modelsAreLoadedIntoGroupsAndFoundByUserId() throws Exception {
        Emulator.start();
        RenderContext context = new RenderContext();
        context.applyModel(85, 2);
        assertEquals(1293, context.findNode(1293).getUserID());
        Group rig = (Group) context.loadNode(4);
        assertEquals(13, rig.find(13).getUserID());
        Image2D texture = context.loadImage2D(101);
        assertEquals(1, texture.getWidth());
        // Releasing group 2 drops the model loaded into it, so its node can no longer be found.
        context.releaseGroup(2);
        assertNull(context.findNode(1293));
        // Two loads of image 71 return the same object, so loaded images are cached.
        assertSame(RenderContext.loadImage(71), RenderContext.loadImage(71));
    }
}
