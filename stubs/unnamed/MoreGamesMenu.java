// Stand-in for the cross-promotion ("more games") pop-up: a plain list of the /moregames entries.
package unnamed;

import com.ea.nfs10.MonkeyApp;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * /moregames holds UTF-8 lines "name|url"; blank lines and lines starting with '#' are skipped.
 * isOpen means there is something to show; open starts the list, and isRunning stays true until
 * an entry is picked (its URL goes to MonkeyApp.launchUrl) or the list is closed.
 */
public final class MoreGamesMenu {

    private int width;

    private int height;

    private final Vector names = new Vector();

    private final Vector urls = new Vector();

    private boolean running;

    public MoreGamesMenu(int width, int height) {
        setSize(width, height);
    }

    /**
     * The game's font handles; this stand-in draws with the system font instead.
     */
    public void addItems(Object[] fonts) {
    }

    public void setData(byte[] data) {
        names.removeAllElements();
        urls.removeAllElements();
        if (data == null) {
            return;
        }
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            text = new String(data);
        }
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            int bar = line.indexOf('|');
            if (bar > 0 && !line.startsWith("#")) {
                names.addElement(line.substring(0, bar).trim());
                urls.addElement(line.substring(bar + 1).trim());
            }
            start = end + 1;
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isOpen() {
        return names.size() > 0;
    }

    public void open(String name) {
        running = isOpen();
    }

    public boolean isRunning() {
        return running;
    }

    public void update() {
    }

    public void paint(Graphics g) {
        Font font = Font.getDefaultFont();
        int row = rowHeight();
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawString("More games", width / 2, 3, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < names.size(); i++) {
            g.drawString((String) names.elementAt(i), 6, row * (i + 1) + 3, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString("Back", width / 2, height - row + 3, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The soft keys close.
     */
    public void handleKey(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            running = false;
        }
    }

    /**
     * A tap on an entry picks it; a tap anywhere else closes the list.
     */
    public void handlePointer(int x, int y) {
        int index = y / rowHeight() - 1;
        if (index >= 0 && index < names.size() && y < height - rowHeight()) {
            pick(index);
        } else {
            running = false;
        }
    }

    private void pick(int index) {
        MonkeyApp.launchUrl = (String) urls.elementAt(index);
        running = false;
    }

    private static int rowHeight() {
        return Font.getDefaultFont().getHeight() + 6;
    }
}
