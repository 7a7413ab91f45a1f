/*
 * Stand-in for the phone's SMS billing dialog (ActivationDialog), which can't be had here. It only
 * shows the purchase text on a plain screen and always answers unpaid: either soft key hands the
 * handback to listener.onCancelled. Nothing in it pays: lookup returns what store put, in memory,
 * and count stays 0, so only a test's own store("zhengban", 1) and count = 1 set the paid state.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ActivationDialog extends Canvas {

    private static final Hashtable stored = new Hashtable();

    public RacingCanvas listener;
    public int count = 0;
    public int mode;
    public String title;
    public String message;
    public String contact;

    private Display display;
    private int softLeft;
    private int softRight;
    private Object handback;

    /** The size and the last flag belong to the phone's dialog; the stand-in fills the screen. */
    public static ActivationDialog create(int width, int height, int softLeft, int softRight, boolean flag,
            Display display) {
        ActivationDialog dialog = new ActivationDialog();
        dialog.setFullScreenMode(true);
        dialog.softLeft = softLeft;
        dialog.softRight = softRight;
        dialog.display = display;
        return dialog;
    }

    public static int lookup(String name) {
        Integer value = (Integer) stored.get(name);
        return (value == null) ? 0 : value.intValue();
    }

    public static void store(String name, int value) {
        stored.put(name, new Integer(value));
    }

    public void show(Object handback) {
        this.handback = handback;
        display.setCurrent(this);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == softLeft || keyCode == softRight) {
            listener.onCancelled(handback);
        }
    }

    /** Title, message and contact, one after the other, wrapped to the screen's width. */
    protected void paint(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.setFont(font);
        String text = title + "\n" + message + "\n" + contact;
        int y = 0;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n'
                    || font.substringWidth(text, start, i - start + 1) > getWidth()) {
                g.drawString(text.substring(start, i), 0, y, Graphics.TOP | Graphics.LEFT);
                y += font.getHeight();
                start = (i < text.length() && text.charAt(i) == '\n') ? i + 1 : i;
            }
        }
    }
}
