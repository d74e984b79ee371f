/*
 * Draws a vertical menu of icon and label rows on a canvas, highlights the selected row and moves
 * the selection with the up and down keys. Pressing fire reports List.SELECT_COMMAND to the
 * listener given through setCommandListener.
 */
import java.io.IOException;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class MainMenu extends BaseCanvas
{
    /**
     * Index into labels and icons; key handling keeps it within 0..labels.length - 1.
     */
    int selectedIndex;

    private final String[] labels;
    private final Image[] icons;
    private final Image highlight;
    private final Font font;
    private final int rowHeight;
    private CommandListener listener;

    public MainMenu(Display display, String[] labels, String[] iconPaths,
            String highlightPath, Font font) throws IOException
    {
        this.labels = labels;
        this.font = (font == null) ? Font.getDefaultFont() : font;
        // iconPaths needs at least as many entries as labels, because paint uses icons[i] for
        // every label.
        icons = new Image[iconPaths.length];
        int height = this.font.getHeight();

        for (int i = 0; i < icons.length; i++)
        {
            icons[i] = Image.createImage(iconPaths[i]);
            height = Math.max(height, icons[i].getHeight());
        }

        highlight = Image.createImage(highlightPath);
        // Rows are as tall as the font or the tallest icon, plus 4 pixels of padding.
        rowHeight = height + 4;
    }

    public void setCommandListener(CommandListener listener)
    {
        super.setCommandListener(listener);
        // A reference of its own lets keyPressed deliver the fire action directly.
        this.listener = listener;
    }

    protected void paint(Graphics g)
    {
        g.setColor(Theme.backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);

        for (int i = 0; i < labels.length; i++)
        {
            int y = i * rowHeight;
            // Reset for each row because the selected row switches to the selected text colour.
            g.setColor(Theme.textColor);

            if (i == selectedIndex)
            {
                g.setColor(Theme.highlightColor);
                g.fillRect(0, y, getWidth(), rowHeight);
                g.drawImage(highlight, 0, y, Graphics.TOP | Graphics.LEFT);
                g.setColor(Theme.selectedTextColor);
            }

            g.drawImage(icons[i], 2, y + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
            g.drawString(labels[i], icons[i].getWidth() + 6, y + (rowHeight - font.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void keyPressed(int keyCode)
    {
        switch (getGameAction(keyCode))
        {
            case UP:
                // Adding length - 1 instead of subtracting 1 keeps the index non-negative, so up
                // from 0 wraps to the last row.
                selectedIndex = (selectedIndex + labels.length - 1) % labels.length;
                break;

            case DOWN:
                selectedIndex = (selectedIndex + 1) % labels.length;
                break;

            case FIRE:
                // Fire returns without repainting; keys other than up, down and fire are ignored.
                listener.commandAction(List.SELECT_COMMAND, this);
                return;

            default:
                return;
        }

        repaint();
    }
}
