import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * A canvas that keeps one current directory, its entry lists, the focus and scroll window,
 * mark-mode ticks and the menu animation state, all drawn by paint.
 */
public final class FileBrowserCanvas extends BaseCanvas {

    private FileBrowserListener listener;
    /**
     * Commands offered in the menu. In multi-select mode the last two slots are reserved: the
     * second-to-last holds the mark or confirm command and the last holds mark-all or clear-all,
     * and later code swaps them by index.
     */
    private Command[] commands;
    /**
     * Parallel to commands, one flag per slot. It is null whenever commands is null.
     */
    private boolean[] enabled;
    private boolean markingEnabled;
    private String title;
    private Command markCommand;
    private Command markAllCommand;
    private Command clearAllCommand;
    private Command doneCommand;
    private Command confirmCommand;
    /**
     * Public so callers can include it in their command arrays. handleCommand and the menu painter
     * test for it by identity.
     */
    public static final Command selectFolderCommand = new Command("Memilih folder", Command.ITEM, 1);
    private static Command selectPathCommand = new Command("Memilih jalur", Command.SCREEN, 2);
    public static final Command newFolderCommand = new Command("Folder Baru", Command.SCREEN, 2);
    private static Command deleteCommand;
    /**
     * Passing this exact array to the constructor sets usingDefaultCommands. The test is by
     * reference, so a copy with the same contents does not count.
     */
    public static Command[] menuCommands;
    /**
     * When true, dispatchCommand also records selectedPath for getSelectedPath.
     */
    private boolean usingDefaultCommands;
    private final int screenWidth;
    private final int screenHeight;
    private static String pathSeparator;
    private static String parentDirName;
    /**
     * Index into entryNames and entryLabels of the highlighted row. The move methods wrap it
     * around at both ends.
     */
    private int focusIndex;
    private int menuIndex;
    private int visibleRows;
    /**
     * firstVisible and endVisible bound the half-open window of entry indices that paint draws.
     * The move methods keep them visibleRows apart when the list is longer than the screen.
     */
    private int firstVisible;
    private int endVisible;
    private String currentPath;
    private String displayPath;
    private String selectedPath;
    private int depth;
    /**
     * Raw names as enumerated; folder names keep their trailing separator. entryLabels holds the
     * display text at the same index.
     */
    private Vector entryNames;
    private Vector entryLabels;
    /**
     * The first folderCount entries are folders, counting ".." when present. Every index at or
     * above it is a file.
     */
    private int folderCount;
    private int[] sortOrder;
    /**
     * selectStart and selectEnd bound the half-open run of selectable entries that mark mode,
     * select-all, clear-all and icon lookup work over. They are equal when nothing is selectable.
     */
    private int selectStart;
    private int selectEnd;
    /**
     * One tick per entry, indexed like entryNames. Only indices inside the select range are ever
     * set.
     */
    private boolean[] checked;
    /**
     * Kept in step with checked so paint can grey out the confirm command without scanning the
     * array.
     */
    private boolean noneChecked;
    private boolean multiSelect;
    private boolean allowFolders;
    private boolean allowDelete;
    private Image folderIcon;
    private Image fileIcon;
    private Image downArrowIcon;
    private Image upArrowIcon;
    private Image highlightImage;
    private Image menuHighlightImage;
    private Image traversingIcon;
    private Image tickIcon;
    private Image phoneIcon;
    private Image memoryStickIcon;
    /**
     * 0 while browsing and 1 while marking entries. Only setMode switches it between the two, and
     * setEntries resets it to 0.
     */
    private int mode;
    private Font smallFont;
    private Font font;
    private int titleHeight;
    private int rowHeight;
    private int menuY;
    private int menuWidth;
    /**
     * Y coordinate where the fully opened menu begins. It is derived from the command count in
     * setCommands.
     */
    private int menuTop;
    private int menuFullWidth;
    /**
     * Top edge of the bottom soft-key bar. The menu grows upward from here.
     */
    private int bottomY;
    // -1 menu hidden, 1 opening, 2 closing, -2 fully open
    private volatile int animState;
    /**
     * Set by any change that needs a fresh directory listing. showNotify clears it and reloads,
     * and keyRepeated ignores repeats while it is set.
     */
    private boolean dirty;
    private boolean traversing;
    private boolean showingNotice;
    private boolean currentSelectable;
    private FileIndex fileIndex;
    private String[] extensions;
    private boolean hasIndexIcons;
    private Image[] entryIcons;
    private FileStructure fileStructure;

    /**
     * Initialises defaults before the layout math, because setCommands and setPath read the font
     * heights and screen size. For example, a 320-pixel-high screen with a 20-pixel title font and
     * 16-pixel rows gives visibleRows = (320 - 60) / 16 = 16. If an icon fails to load, the
     * IOException is only printed and the icons after it stay null.
     */
    public FileBrowserCanvas(String title, FileStructure fileStructure,
            FileBrowserListener listener, Command[] commands, boolean allowFolders,
            boolean multiSelect, boolean allowDelete) {
        this.markingEnabled = true;
        this.markCommand = new Command("Tandai", Command.SCREEN, 1);
        this.markAllCommand = new Command("Tandai Semua", Command.SCREEN, 2);
        this.clearAllCommand = new Command("Hapus semua", Command.SCREEN, 3);
        this.doneCommand = new Command("Selesai", Command.OK, 3);
        this.confirmCommand = doneCommand;
        this.usingDefaultCommands = false;
        this.focusIndex = 0;
        this.menuIndex = 0;
        this.currentPath = "/";
        this.displayPath = "/";
        this.depth = 0;
        this.entryNames = new Vector();
        this.entryLabels = new Vector();
        this.folderCount = 0;
        this.noneChecked = true;
        this.mode = 0;
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.titleHeight = this.font.getHeight();
        this.rowHeight = this.smallFont.getHeight();
        this.animState = -1;
        this.dirty = true;
        this.traversing = false;
        this.showingNotice = false;
        this.currentSelectable = false;
        this.fileIndex = new FileIndex(null);

        this.fileStructure = fileStructure;
        this.listener = listener;
        this.title = title;
        this.multiSelect = multiSelect;
        this.allowFolders = allowFolders;
        this.allowDelete = allowDelete;
        // Full-screen mode has to be set before getWidth and getHeight are read, so that the
        // stored dimensions cover the whole display.
        setFullScreenMode(true);
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();

        setCommands(commands);
        setPath(null);

        this.visibleRows = (this.screenHeight - (3 * this.titleHeight)) / this.rowHeight;
        this.firstVisible = 0;
        this.endVisible = this.visibleRows;
        this.bottomY = this.screenHeight - this.titleHeight;
        this.menuFullWidth = 3 * this.screenWidth / 4;
        this.menuWidth = 0;
        this.menuY = this.bottomY;
        try {
            this.folderIcon = Image.createImage("/res/folder.png");
            this.fileIcon = Image.createImage("/res/file.png");
            this.downArrowIcon = Image.createImage("/res/downArrow.png");
            this.upArrowIcon = Image.createImage("/res/upArrow.png");
            this.traversingIcon = Image.createImage("/res/traversing.png");
            this.tickIcon = Image.createImage("/res/tick.png");
            this.phoneIcon = Image.createImage("/res/phone.png");
            this.memoryStickIcon = Image.createImage("/res/ms.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Runs after setCommands, because the menu highlight image is only built when commands
        // exist.
        loadHighlights();
    }

    /**
     * Rebuilds the highlight bitmaps from the current Theme.highlightColor, for example after the
     * theme has changed.
     */
    public final void reloadImages() {
        loadHighlights();
    }

    /**
     * In multi-select mode it copies the caller's commands and appends mark and mark-all, giving a
     * two-slot tail that later code swaps by index. The menu height allows one row per command
     * plus one. For example, 3 commands with a 20-pixel title font on a 320-pixel screen gives
     * menuTop = 320 - 4 * 18 = 248.
     */
    private void setCommands(Command[] commands) {
        usingDefaultCommands = commands == menuCommands;
        if (this.multiSelect) {
            this.commands = null;
            if (commands == null) {
                this.commands = new Command[2];
                this.commands[0] = this.markCommand;
                this.commands[1] = this.markAllCommand;
            } else {
                this.commands = new Command[commands.length + 2];
                System.arraycopy(commands, 0, this.commands, 0, commands.length);
                this.commands[commands.length] = this.markCommand;
                this.commands[commands.length + 1] = this.markAllCommand;
            }
        } else {
            this.commands = commands;
        }
        this.enabled = null;
        if (this.commands != null) {
            this.enabled = new boolean[this.commands.length];
            for (int i = 0; i < this.commands.length; i++) {
                this.enabled[i] = true;
            }
        }
        if (this.commands != null) {
            this.menuTop = this.screenHeight - ((this.commands.length + 1) * (this.titleHeight - 2));
        }
        this.dirty = true;
    }

    /**
     * Replaces the file index. Its extensions decide which files are selectable and how files are
     * sorted, and hasIcons enables per-entry icons. The change only shows after the next reload.
     */
    public final void setFileInfos(FileInfo[] fileInfos) {
        this.fileIndex = null;
        this.extensions = null;
        this.fileIndex = new FileIndex(fileInfos);
        this.extensions = this.fileIndex.extensions;
        this.hasIndexIcons = this.fileIndex.hasIcons;
        this.dirty = true;
    }

    public final FileIndex getFileIndex() {
        return this.fileIndex;
    }

    /**
     * Normalises the path to start and end with the separator. For example, "music" becomes
     * "/music/", and both null and "" become "/". It then recounts depth, and the listing is
     * reloaded on the next showNotify.
     */
    public final void setPath(String path) {
        if (path == null) {
            this.currentPath = pathSeparator;
        } else {
            this.currentPath = path;
            if (this.currentPath.length() == 0 || this.currentPath.charAt(0) != pathSeparator.charAt(0)) {
                this.currentPath = pathSeparator + this.currentPath;
            }
            if (!this.currentPath.endsWith(pathSeparator)) {
                this.currentPath += pathSeparator;
            }
        }
        updateDepth();
        this.dirty = true;
    }

    /**
     * Drops the leading separator: "/music/" gives "music/".
     */
    public final String getRelativePath() {
        return this.currentPath.substring(1);
    }

    public final int getDepth() {
        return this.depth;
    }

    public final String getSelectedPath() {
        return this.selectedPath;
    }

    public final void invalidate() {
        this.dirty = true;
    }

    /**
     * Highlight bars are prebuilt bitmaps sized to one list row and one menu row. A rebuild is
     * needed whenever the theme colour changes.
     */
    private void loadHighlights() {
        this.highlightImage = null;
        this.menuHighlightImage = null;
        this.highlightImage = ImageFactory.createHighlight(Theme.highlightColor, this.screenWidth, this.rowHeight);
        if (this.commands != null) {
            this.menuHighlightImage = ImageFactory.createHighlight(Theme.highlightColor, this.menuFullWidth, this.titleHeight);
        }
    }

    /**
     * Depth is the separator count minus one, so "/" gives 0 and "/a/b/" gives 2.
     */
    private void updateDepth() {
        int depth = 0;
        int pos = this.currentPath.length() - 1;
        while (pos >= 0) {
            if (this.currentPath.charAt(pos) == pathSeparator.charAt(0)) {
                depth++;
            }
            pos--;
        }
        this.depth = depth - 1;
    }

    /**
     * Draws either the permission notice box or the browser: title bar, soft-key labels, visible
     * rows, scroll arrows and the menu. Each call while the menu animates also advances the
     * animation one step, so the menu only moves when repaints occur.
     */
    public final void paint(Graphics g) {
        // The notice box is inset by an eighth of the screen on each side, with corner arcs a
        // sixteenth of the screen size.
        if (this.showingNotice) {
            int x = this.screenWidth / 8;
            int y = this.screenHeight / 8;
            int width = this.screenWidth - (this.screenWidth / 4);
            int height = this.screenHeight - (this.screenHeight / 4);
            int arcWidth = this.screenWidth / 16;
            int arcHeight = this.screenHeight / 16;

            g.setColor(Theme.textColor);
            g.drawRoundRect(x - 1, y - 1, width + 1, height + 1, arcWidth, arcHeight);
            g.setColor(Theme.backgroundColor);
            g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
            String text = "Program belum menerima izin yg diperlukan untuk mengakses dan tidak dapat melanjutkan untuk melanjutkan pekerjaannya. Ketika meminta izin untuk memberikan akses (Mungkin perlu restart).";

            int textX = x + arcWidth / 4;
            int textY = y + arcHeight / 4;
            int maxWidth = width - arcWidth / 4;
            g.setColor(Theme.textColor);
            g.setFont(this.smallFont);
            // word-wrap the notice into lines that fit the box
            Vector out = new Vector();
            StringBuffer buffer = new StringBuffer(text);
            String lastLine = null;

            // Scans for spaces. At each space, or at the last character, the text before that
            // point is a candidate line. Once a candidate is too wide, the last candidate that
            // fitted is emitted and removed from the buffer along with its space, and the scan
            // restarts. A first word that is wider than the box throws.
            for (int pos = 0; buffer.length() > 0; pos++) {
                char ch = buffer.charAt(pos);
                if (ch == ' ' || pos == buffer.length() - 1) {
                    char[] chars = new char[pos];
                    buffer.getChars(0, pos, chars, 0);
                    String line = new String(chars);
                    if (this.smallFont.stringWidth(line) > maxWidth) {
                        if (lastLine == null) {
                            throw new IllegalArgumentException("Text has such long words that they don't fit");
                        }

                        out.addElement(lastLine);
                        buffer.delete(0, lastLine.length() + 1);
                        line = line.substring(lastLine.length() + 1);
                        pos = -1;
                        lastLine = line;
                        if (pos == buffer.length() - 1) {
                            out.addElement(buffer.toString());
                            break;
                        }
                    } else {
                        // When the candidate ending at the last character fits, the whole
                        // remaining buffer becomes the final line.
                        if (pos == buffer.length() - 1) {
                            out.addElement(buffer.toString());
                            break;
                        }
                        lastLine = line;
                    }
                }
            }

            Enumeration elements = out.elements();

            while (elements.hasMoreElements()) {
                g.drawString((String) elements.nextElement(), textX, textY, 0);
                textY += this.smallFont.getHeight();
            }

        } else {
            g.setColor(Theme.backgroundColor);
            g.fillRect(0, 0, this.screenWidth, this.titleHeight);
            g.fillRect(0, this.screenHeight - this.titleHeight, this.screenWidth, this.titleHeight);
            g.setColor(Theme.titleColor);
            g.setFont(this.font);
            g.drawString(this.title == null ? this.displayPath : this.title, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(Theme.borderColor);
            g.drawLine(0, this.screenHeight - this.titleHeight, this.screenWidth, this.screenHeight - this.titleHeight);
            g.setColor(Theme.textColor);
            // While the menu is fully open, the centre key shows a tick and the right key reads
            // "Kembali", taking the place of the normal labels.
            if (this.animState == -2) {
                g.drawImage(this.tickIcon, this.screenWidth / 2, this.screenHeight - (this.titleHeight / 2), Graphics.HCENTER | Graphics.VCENTER);
                g.drawString("Kembali", this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                // The left label is hidden mid-animation. A single command shows its own label
                // because the left key runs it directly instead of opening the menu.
                if (!isAnimating() && this.commands != null) {
                    g.drawString(this.commands.length == 1 ? this.commands[0].getLabel() : "Pilihan", 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                }

                g.drawString(this.mode == 1 ? "Batal" : "Tutup", this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                // The centre indicator only appears when the focused entry can be selected,
                // marking is on and the list is not empty.
                if (this.currentSelectable && this.markingEnabled && !this.entryNames.isEmpty()) {
                    if (this.confirmCommand != this.doneCommand && this.mode != 1 && this.focusIndex >= this.folderCount) {
                        g.setFont(this.font);
                        g.drawString(this.confirmCommand.getLabel(), this.screenWidth / 2, this.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        g.drawImage(this.tickIcon, this.screenWidth / 2, this.screenHeight - (this.titleHeight / 2), Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }

            g.setColor(Theme.backgroundColor);
            g.fillRect(0, this.titleHeight, this.screenWidth, this.screenHeight - 2 * this.titleHeight);
            g.setFont(this.smallFont);
            g.setColor(Theme.textColor);
            int count = 1;

            // Rows start one rowHeight below the title bar, because count starts at 1. The loop
            // end is clamped to the list size, since endVisible can exceed a short list.
            for (int i = this.firstVisible, end = Math.min(this.endVisible, this.entryNames.size()); i < end; ++i) {
                int y = this.titleHeight + count * this.rowHeight;
                if (this.focusIndex == i) {
                    g.setColor(Theme.selectedTextColor);
                    g.drawImage(this.highlightImage, 0, y, Graphics.TOP | Graphics.LEFT);
                }

                String text = (String) this.entryLabels.elementAt(i);
                g.drawString(text, this.folderIcon.getWidth() + 2, y, Graphics.TOP | Graphics.LEFT);
                g.setColor(Theme.textColor);
                Image icon = this.fileIcon;
                // Folders named "c:" and "e:" get the phone and memory-stick icons. Files use
                // their index icon when one was found and the generic file icon otherwise.
                if (i < this.folderCount) {
                    icon = text.equals("c:") ? this.phoneIcon : (text.equals("e:") ? this.memoryStickIcon : this.folderIcon);
                } else if (this.entryIcons != null) {
                    icon = this.entryIcons[i] == null ? this.fileIcon : this.entryIcons[i];
                }

                g.drawImage(icon, 0, y + this.rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                // Ticks only show in mark mode, drawn against the right edge of the row.
                if (this.mode == 1 && this.checked != null && this.checked[i]) {
                    g.drawImage(this.tickIcon, this.screenWidth, y + this.rowHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
                }

                ++count;
            }

            if (this.endVisible < this.entryNames.size()) {
                g.drawImage(this.downArrowIcon, this.screenWidth - 20, this.screenHeight - this.titleHeight - 20, Graphics.TOP | Graphics.LEFT);
            }

            if (this.firstVisible > 0) {
                g.drawImage(this.upArrowIcon, this.screenWidth - 20, this.titleHeight, Graphics.TOP | Graphics.LEFT);
            }

            if (this.traversing) {
                g.drawImage(this.traversingIcon, this.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
            }

            // Advances the menu by 2 pixels up and 4 pixels wide per paint. Opening reaches state
            // -2 and resets menuIndex once both the top and the width limits are met. Closing
            // returns to -1 once back at bottomY with zero width.
            switch (this.animState) {
                case 1:
                    if (this.menuY <= this.menuTop && this.menuWidth >= this.menuFullWidth) {
                        this.menuIndex = 0;
                        this.animState = -2;
                    } else {
                        if (this.menuY > this.menuTop) {
                            this.menuY -= 2;
                        }

                        if (this.menuWidth < this.menuFullWidth) {
                            this.menuWidth += 4;
                        }
                    }
                    break;
                case 2:
                    if (this.menuY >= this.bottomY && this.menuWidth <= 0) {
                        this.animState = -1;
                    } else {
                        if (this.menuY < this.bottomY) {
                            this.menuY += 2;
                        }

                        if (this.menuWidth > 0) {
                            this.menuWidth -= 4;
                        }
                    }
            }

            if (this.animState != -1) {
                g.setColor(Theme.backgroundColor);
                g.fillRect(0, this.menuY, this.menuWidth, this.bottomY - this.menuY);
                g.setColor(Theme.borderColor);
                g.drawRect(0, this.menuY, this.menuWidth, this.bottomY - this.menuY);
                if (this.animState == -2) {
                    g.setColor(Theme.textColor);
                    g.setFont(this.font);
                    // Menu rows sit at menuTop plus i rows. A command is greyed when its flag is
                    // off, when it is the folder-select command and the focus is not a folder, or
                    // when it is the confirm command and marking is off or nothing is ticked.
                    for (int i = this.commands.length - 1; i >= 0; --i) {
                        int y = this.menuTop + i * this.rowHeight;
                        if (this.menuIndex == i) {
                            g.setColor(Theme.selectedTextColor);
                            g.drawImage(this.menuHighlightImage, 0, y, Graphics.TOP | Graphics.LEFT);
                        }

                        if (this.enabled != null && !this.enabled[i]
                                || this.commands[i] == selectFolderCommand && !((String) this.entryNames.elementAt(this.focusIndex)).endsWith(pathSeparator)
                                || this.commands[i] == this.confirmCommand && (!this.markingEnabled || this.noneChecked)) {
                            g.setColor(Theme.disabledTextColor);
                        }

                        g.drawString(this.commands[i].getLabel(), 1, y, Graphics.TOP | Graphics.LEFT);
                        g.setColor(Theme.textColor);
                    }
                }

            }
        }
    }

    /**
     * Any key first dismisses a shown notice and notifies onClose, then continues to the normal
     * key handling below.
     */
    public final void keyPressed(int keyCode) {
        if (this.showingNotice) {
            clearNotice();
            this.listener.onClose();
        }

        // During the open or close animation only -11 and -7 get through. -7 can then reverse or
        // cut short the animation.
        if (keyCode != -11 && keyCode != -7 && isAnimating()) {
            return;
        }

        switch (keyCode) {
            // These codes move the focus, or the menu highlight while the menu is open.
            case -37:
            case -2:
            case '8':
                moveDown();
                return;
            case -36:
            case '2':
            case -1:
                moveUp();
                return;
            // Code -8 sends the delete command for the focused or ticked entries only when
            // deletion was allowed.
            case -8:
                if (this.allowDelete) {
                    dispatchCommand(deleteCommand);
                    return;
                }
                break;
            case -7:
            case '#':
                // Backing out goes in steps. It first closes an open menu, then snaps shut a menu
                // that is still opening. Otherwise it leaves mark mode, and only when none of
                // these applies does it close the browser.
                switch (this.animState) {
                    case -2:
                        startAnimation();
                        return;
                    case 1:
                        resetMenu();
                        return;
                    default:
                        if (this.mode == 1) {
                            setMode(false);
                            return;
                        }
                        clearNotice();
                        this.listener.onClose();
                        return;
                }
            case -6:
            case '*':
                // With a single command the key runs it at once. With several it toggles the menu.
                if (this.commands != null) {
                    if (this.commands.length == 1) {
                        handleCommand(this.commands[0]);
                        return;
                    }
                    startAnimation();
                    return;
                }
                break;
            case -5:
            case '5':
                // With the menu open, the highlighted command runs only if its flag is set, and
                // the menu then snaps shut.
                if (this.animState == -2) {
                    if (this.enabled[this.menuIndex]) {
                        handleCommand(this.commands[this.menuIndex]);
                        resetMenu();
                        return;
                    }
                    break;
                }
                // Folders are entered only outside mark mode. The traversing icon is painted
                // synchronously through serviceRepaints, so it shows before the listing starts
                // loading.
                if (this.focusIndex < this.folderCount && this.mode != 1) {
                    this.traversing = true;
                    repaint();
                    serviceRepaints();
                    String folder = (String) this.entryNames.elementAt(this.focusIndex);
                    if (folder.equals(parentDirName)) {
                        // Searching from length - 2 skips the trailing separator, so "/a/b/" finds
                        // the '/' at index 2 and becomes "/a/".
                        int idx = this.currentPath.lastIndexOf(pathSeparator.charAt(0), this.currentPath.length() - 2);
                        if (idx != -1) {
                            this.currentPath = this.currentPath.substring(0, idx + 1);
                        } else {
                            this.currentPath = "/";
                        }

                        --this.depth;
                    } else if (this.focusIndex < this.folderCount) {
                        // Folder names end with the separator, so appending keeps currentPath in
                        // its trailing-separator form.
                        this.currentPath = this.currentPath + folder;
                        ++this.depth;
                    }

                    String path = this.currentPath;
                    // A path too wide for the title keeps its first 4 characters, then "...", then
                    // the last segment with its leading separator. For example,
                    // "/storage/music/rock/" becomes "/sto.../rock/".
                    if (this.font.stringWidth(path) > this.screenWidth) {
                        path = path.substring(0, 4);
                        path = path.concat("...");
                        path = path.concat(this.currentPath.substring(this.currentPath.lastIndexOf(pathSeparator.charAt(0), this.currentPath.length() - 2)));
                    }

                    this.displayPath = path;
                    loadEntries();
                    return;
                }

                if (!this.currentSelectable) {
                    return;
                }

                // In mark mode the key toggles the focused tick. After an untick it rescans the
                // file indices to see whether any tick is left.
                if (this.mode == 1) {
                    if (this.checked[this.focusIndex]) {
                        this.checked[this.focusIndex] = false;
                        this.noneChecked = true;

                        for (int i = this.folderCount, end = this.checked.length; i < end; ++i) {
                            if (this.checked[i]) {
                                this.noneChecked = false;
                                break;
                            }
                        }
                    } else {
                        this.checked[this.focusIndex] = true;
                        this.noneChecked = false;
                    }

                    repaint();
                    return;
                }

                // Outside mark mode, confirming on a selectable entry goes through confirmCommand,
                // which handleCommand maps to List.SELECT_COMMAND when it is the done command.
                handleCommand(this.confirmCommand);
                return;
        }

    }

    /**
     * Closes the menu at once with no animation. It repaints only when the canvas is on screen.
     */
    private void resetMenu() {
        this.menuY = this.bottomY;
        this.menuWidth = 0;
        this.animState = -1;
        this.menuIndex = 0;
        if (this.isShown()) {
            repaint();
        }

    }

    /**
     * Repeats are ignored while dirty, that is, while a reload is pending and the entry lists may
     * be about to change.
     */
    public final void keyRepeated(int keyCode) {
        if (!this.dirty) {
            switch (keyCode) {
                case -37:
                case -2:
                case '8':
                    moveDown();
                    break;
                case -36:
                case -1:
                case '2':
                    moveUp();
            }

        }
    }

    /**
     * Mark and mark-all manage mark mode locally. Clear-all unticks the range and restores the
     * mark-all slot. Done becomes List.SELECT_COMMAND, folder-select is dropped unless the focus
     * is a folder, and everything else goes straight to dispatchCommand.
     */
    private void handleCommand(Command c) {
        if (c == this.markCommand) {
            setMode(false);
        } else {
            if (c == this.markAllCommand) {
                // Mark-all from browsing enters mark mode with everything ticked. Inside mark mode
                // it re-ticks the whole range.
                switch (this.mode) {
                    case 0:
                        setMode(true);
                        return;
                    case 1:
                        selectAll();
                    default:
                        return;
                }
            } else if (c == this.clearAllCommand) {
                for (int i = this.selectStart; i < this.selectEnd; ++i) {
                    this.checked[i] = false;
                }

                this.noneChecked = true;
                this.commands[this.commands.length - 1] = this.markAllCommand;
                repaint();
            } else if (c == this.doneCommand) {
                dispatchCommand(List.SELECT_COMMAND);
            } else if (c == selectFolderCommand) {
                if (!((String) this.entryNames.elementAt(this.focusIndex)).endsWith(pathSeparator)) {
                    return;
                }

                dispatchCommand(c);
            } else {
                dispatchCommand(c);
            }

        }
    }

    /**
     * Toggles between browse and mark mode and swaps the second-to-last command slot between
     * markCommand and confirmCommand. This relies on the multi-select tail that setCommands
     * appends.
     */
    private void setMode(boolean selectAll) {
        switch (this.mode) {
            case 0:
                this.commands[this.commands.length - 2] = this.confirmCommand;
                this.mode = 1;
                if (selectAll) {
                    selectAll();
                    return;
                }

                return;
            case 1:
                this.commands[this.commands.length - 2] = this.markCommand;
                this.mode = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Reverses or starts the menu direction, then starts a ScrollThread for the animation. A new
     * thread is started on every call.
     */
    private void startAnimation() {
        switch (this.animState) {
            case -2:
            case 1:
                this.animState = 2;
                break;
            case -1:
            case 2:
                this.animState = 1;
        }

        (new ScrollThread(this, this.screenWidth, this.screenHeight)).start();
    }

    /**
     * Ticks the whole select range and turns the last menu slot into clear-all, so the same menu
     * row now undoes the selection.
     */
    private void selectAll() {
        for (int i = this.selectStart; i < this.selectEnd; ++i) {
            this.checked[i] = true;
        }

        this.noneChecked = false;
        this.commands[this.commands.length - 1] = this.clearAllCommand;
        this.repaint();
    }

    /**
     * Moving up from the first entry wraps to the last and pins the window to the end. For
     * example, with 25 entries and 10 visible rows, focus 0 becomes 24 with the window at [15,
     * 25). Otherwise the window scrolls up once the focus comes within 2 rows of its top.
     */
    private void moveUp() {
        if (this.animState == -2) {
            if (this.menuIndex == 0) {
                this.menuIndex = this.commands.length - 1;
            } else {
                --this.menuIndex;
            }
        } else {
            if (this.entryNames.size() == 0) {
                return;
            }

            if (this.focusIndex == 0) {
                this.focusIndex = this.entryNames.size() - 1;
                if (this.entryNames.size() > this.visibleRows) {
                    this.endVisible = this.entryNames.size();
                    this.firstVisible = this.endVisible - this.visibleRows;
                }
            } else {
                --this.focusIndex;
                if (this.firstVisible != 0 && this.focusIndex - this.firstVisible < 2) {
                    --this.firstVisible;
                    --this.endVisible;
                }
            }

            this.currentSelectable = this.isSelectable((String) this.entryNames.elementAt(this.focusIndex));
        }

        this.repaint();
    }

    /**
     * Moving down from the last entry wraps to the first and resets the window to [0,
     * visibleRows). Otherwise the window slides down once the focus comes within 3 rows of
     * endVisible, while more entries remain below it.
     */
    private void moveDown() {
        if (this.animState == -2) {
            if (this.menuIndex >= this.commands.length - 1) {
                this.menuIndex = 0;
            } else {
                ++this.menuIndex;
            }
        } else {
            if (this.entryNames.size() == 0) {
                return;
            }

            if (this.focusIndex >= this.entryNames.size() - 1) {
                this.focusIndex = 0;
                if (this.entryNames.size() > this.visibleRows) {
                    this.endVisible = this.visibleRows;
                    this.firstVisible = 0;
                }
            } else {
                ++this.focusIndex;
                if (this.endVisible < this.entryNames.size() && this.endVisible - this.focusIndex < 3) {
                    ++this.endVisible;
                    ++this.firstVisible;
                }
            }

            this.currentSelectable = this.isSelectable((String) this.entryNames.elementAt(this.focusIndex));
        }

        this.repaint();
    }

    /**
     * Rebuilds every list from a directory enumeration in which folder names end with the
     * separator. It resets the focus, the window, the ticks and mark mode. A null enumeration
     * leaves the previous listing in place.
     */
    public final void setEntries(Enumeration entriesEnum) {
        if (entriesEnum == null) {
            return;
        }
        this.entryNames.removeAllElements();
        this.entryLabels.removeAllElements();
        this.folderCount = 0;
        this.firstVisible = 0;
        this.endVisible = this.visibleRows;
        this.focusIndex = 0;
        this.selectStart = 0;
        this.selectEnd = 0;
        Vector files = new Vector();
        // Every directory except the root gets a ".." entry at index 0, counted as a folder.
        if (!this.currentPath.equals(pathSeparator)) {
            this.entryNames.addElement(parentDirName);
            this.entryLabels.addElement(parentDirName);
            ++this.folderCount;
        }

        // folders first, files are sorted and appended after them
        while (entriesEnum.hasMoreElements()) {
            String entry = (String) entriesEnum.nextElement();
            if (entry.endsWith(pathSeparator)) {
                this.entryNames.addElement(entry);
                this.entryLabels.addElement(this.truncateLabel(entry.substring(0, entry.length() - 1)));
                ++this.folderCount;
            } else {
                files.addElement(entry);
            }
        }

        // Without extensions the files are sorted by EntrySorter.sort. With extensions the order
        // comes from sortByExtensions, and the returned sortOrder is adjusted by folderCount
        // through SortIndexer.offset.
        if (this.extensions == null) {
            EntrySorter.sort(files);
        } else {
            this.sortOrder = EntrySorter.sortByExtensions(files, this.extensions, true);
            SortIndexer.offset(this.sortOrder, this.folderCount);
        }

        entriesEnum = files.elements();

        while (entriesEnum.hasMoreElements()) {
            String name = (String) entriesEnum.nextElement();
            this.entryNames.addElement(name);
            this.entryLabels.addElement(this.truncateLabel(name));
        }

        this.checked = null;
        this.currentSelectable = false;
        if (this.entryNames.size() > 0) {
            this.currentSelectable = this.isSelectable((String) this.entryNames.elementAt(this.focusIndex));

            // selectStart becomes the first selectable index and selectEnd the first
            // non-selectable index after it, so the range covers one contiguous run. If nothing is
            // selectable, both stay 0. For example, with "..", "a/", "x.mp3", "y.mp3", "z.txt",
            // only ".mp3" allowed and folders not allowed, the range is [2, 4).
            for (int i = this.selectStart; i < this.entryNames.size(); ++i) {
                if (this.isSelectable((String) this.entryNames.elementAt(i))) {
                    this.selectStart = i;
                    break;
                }
            }

            this.selectEnd = this.entryNames.size();

            for (int i = this.selectStart; i < this.entryNames.size(); ++i) {
                if (!this.isSelectable((String) this.entryNames.elementAt(i))) {
                    this.selectEnd = i;
                    break;
                }
            }

            this.checked = new boolean[this.entryNames.size()];
            // Icons are looked up in the file index only for entries inside the select range.
            // Entries that are not found keep a null slot, and paint draws those with the generic
            // icon.
            if (this.hasIndexIcons) {
                this.entryIcons = null;
                this.entryIcons = new Image[this.entryNames.size()];

                for (int i = this.selectStart; i < this.selectEnd; ++i) {
                    FileInfo file = this.fileIndex.find((String) this.entryNames.elementAt(i));
                    if (file != null) {
                        this.entryIcons[i] = file.icon;
                    }
                }
            }
        }

        this.noneChecked = true;
        this.mode = 0;
        // Restores the mark and mark-all slots and enables them only when the select range is
        // non-empty.
        if (this.multiSelect) {
            this.commands[this.commands.length - 1] = this.markAllCommand;
            this.commands[this.commands.length - 2] = this.markCommand;
            this.enabled[this.commands.length - 1] = this.enabled[this.commands.length - 2] = this.selectStart < this.selectEnd;
        }

        this.traversing = false;
        this.repaint();
    }

    /**
     * Loading runs on an EntryLoader thread so that listing a directory does not block key
     * handling.
     */
    private void loadEntries() {
        (new EntryLoader(this)).start();
    }

    /**
     * Switches paint to the notice box. The next key press clears it and notifies onClose.
     */
    final void showPermissionNotice() {
        this.showingNotice = true;
        this.repaint();
    }

    /**
     * overflow is the excess width after "..." is added. The loop stops at the smallest count of
     * trailing characters wider than the overflow. If the extension is at least that long, the cut
     * is made at dotIndex - 1. For example, cutting 3 from "song.mp3" (dot at index 4) yields
     * "son...". Otherwise the cut drops that many trailing characters.
     */
    private String truncateLabel(String name) {
        int dotsWidth = this.smallFont.stringWidth("...");
        // In mark mode the width budget also reserves room for the tick at the right end of the
        // row.
        int maxWidth = this.mode == 1 ? this.screenWidth - (2 * (this.folderIcon.getWidth() + 2)) : this.screenWidth - this.folderIcon.getWidth() + 2;
        int nameWidth = this.smallFont.stringWidth(name);
        if (nameWidth > maxWidth) {
            nameWidth += dotsWidth;
            int cutCount = 1;
            int overflow = nameWidth - maxWidth;
            int j = name.length() - 1;
            // count how many trailing characters must go to make room
            while (j > 0 && this.smallFont.substringWidth(name, j, cutCount) <= overflow) {
                ++cutCount;
                --j;
            }

            int dotIndex = name.lastIndexOf('.');
            String subName;
            if (dotIndex != -1 && name.length() - dotIndex >= cutCount) {
                subName = name.substring(0, dotIndex - 1);
            } else {
                subName = name.substring(0, name.length() - cutCount);
            }

            name = subName.concat("...");
        }

        return name;
    }

    /**
     * ".." is never selectable, folders follow allowFolders, and files need an allowed extension.
     * Without extensions, no file is selectable.
     */
    private boolean isSelectable(String name) {
        if (name.equals(parentDirName)) {
            return false;
        }

        if (name.endsWith(pathSeparator)) {
            return this.allowFolders;
        }

        if (this.extensions == null) {
            return false;
        }
        for (int i = 0; i < this.extensions.length; i++) {
            // The name is matched both lowercased and uppercased, so an extension listed in either
            // case matches any casing of the file name.
            if (name.toLowerCase().endsWith(this.extensions[i]) || name.toUpperCase().endsWith(this.extensions[i])) {
                return true;
            }
        }

        return false;
    }

    private boolean isAnimating() {
        return this.animState == 1 || this.animState == 2;
    }

    private void dispatchCommand(Command c) {
        String[] files = null;
        switch (this.mode) {
            case 0:
                files = new String[1];
                if (this.entryNames.size() > 0) {
                    files[0] = "file://" + this.currentPath + this.entryNames.elementAt(this.focusIndex);
                }

                // With the default command set, the path-select command records the current
                // directory's URL, and any other command records the focused entry's URL.
                if (this.usingDefaultCommands) {
                    this.selectedPath = c == selectPathCommand ? "file://" + this.currentPath : files[0];
                }
                break;
            case 1:
                if (this.entryNames.size() <= 0) {
                    files = null;
                    break;
                }

                Vector paths = new Vector();

                for (int i = this.selectStart; i < this.selectEnd; ++i) {
                    if (this.checked[i]) {
                        paths.addElement("file://" + this.currentPath + this.entryNames.elementAt(i));
                    }
                }

                if (paths.size() == 0) {
                    files = null;
                    break;
                }

                files = new String[paths.size()];
                paths.copyInto(files);
        }

        this.listener.onCommand(this, c, files);
        this.clearNotice();
    }

    /**
     * Only re-applies full-screen mode. The stored screen size and layout values are final and are
     * not recomputed.
     */
    protected final void sizeChanged(int w, int h) {
        setFullScreenMode(true);
    }

    /**
     * Showing the canvas triggers a reload only when something marked it dirty. The flag is
     * cleared before loading starts.
     */
    protected final void showNotify() {
        if (this.fileStructure == null) {
            throw new IllegalStateException("Cannot run whithout file structure");
        }

        if (this.dirty) {
            this.dirty = false;
            this.repaint();
            this.loadEntries();
        }
    }

    /**
     * Clearing the notice also sets dirty and leaves mark mode. Because it runs after every
     * dispatch, each command sends the browser back to browse mode.
     */
    private void clearNotice() {
        this.showingNotice = false;
        this.dirty = true;
        if (this.mode == 1) {
            this.setMode(false);
        }
    }

    /**
     * Static accessors that give code outside the class read-only access to the current path and
     * the menu animation state.
     */
    static String pathOf(FileBrowserCanvas fileBrowserCanvas) {
        return fileBrowserCanvas.currentPath;
    }

    static boolean animatingOf(FileBrowserCanvas f) {
        return f.isAnimating();
    }

    static int animStateOf(FileBrowserCanvas f) {
        return f.animState;
    }

    static int menuYOf(FileBrowserCanvas f) {
        return f.menuY;
    }

    static int menuWidthOf(FileBrowserCanvas f) {
        return f.menuWidth;
    }

    static {
        // Delete is sent only through key code -8 and never appears in the menu.
        deleteCommand = new Command("Hapus", Command.ITEM, 4);
        // default command set; selecting with it records the chosen path
        menuCommands = new Command[]{newFolderCommand, selectPathCommand, selectFolderCommand};
        // The separator must stay a single character, because path scans compare against its first
        // character only.
        pathSeparator = "/";
        parentDirName = "..";
    }
}
