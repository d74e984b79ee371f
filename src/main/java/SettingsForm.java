/*
 * Builds an editable preferences screen for a temporary-file folder, JPEG quantization table and
 * quality, and PNG type and filter, and keeps these values in a three-record RMS store. The
 * constructor lays out the widgets and loads record 1 (UTF-8 folder path), record 2 (table,
 * quality) and record 3 (PNG type, filter), and writes defaults when the store does not hold
 * exactly three records. saveSettings copies widget state into the fields and writes them back,
 * and refreshFields copies the fields into the widgets. Folder choice runs from the hyperlink
 * through a help form and a file browser, and returns here through the listener callbacks.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsForm extends Form implements FileBrowserListener,
		CommandListener, ItemCommandListener {
	private Display display;

	private RecordStore settingsStore;

	private String folderPath = "c:/other/";

	private StringItem folderItem = new StringItem("Folder File sementara",
			folderPath);

	private StringItem selectItem = new StringItem(null, "Memilih",
			Item.HYPERLINK);

	private int tableIndex = 0;

	private int jpegQuality = 50;

	private static final String[] jpegTableNames = { "Sony Ericsson K850",
			"Sony DSC-W35" };

	private StringItem jpegHeader = new StringItem("Preferensi JPEG", null);

	private ChoiceGroup quantTablesChoice = new ChoiceGroup(
			"Tables quantization", Choice.POPUP, jpegTableNames, null);

	private TextField qualityField = new TextField("Kualitas standar", String
			.valueOf(jpegQuality), 2, TextField.DECIMAL);

	private int pngType = 0;

	private int pngFilter = 0;

	private static final String[] pngTypeNames = { "Aslinya (default)",
			"Hanya normal", "Hanya interlaced" };

	private static final String[] pngFilterNames = { "Otomatis", "Tidak",
			"Sub", "Up", "Rata-rata", "Paeth" };

	private StringItem pngHeader = new StringItem("Preferensi PNG", null);

	private ChoiceGroup pngTypeChoice = new ChoiceGroup("Tipe",
			Choice.EXCLUSIVE, pngTypeNames, null);

	private ChoiceGroup pngFilterChoice = new ChoiceGroup("Filter",
			Choice.EXCLUSIVE, pngFilterNames, null);

	private Form helpForm = new Form("Perhatian!");

	private Alert invalidPathAlert = new Alert("Salah jalan", "Folder dari file-file sementara dapat dibuat dalam direktori root drive atau memiliki telepon, Pilih Folder yg ada pada setiap drive.", null,
			AlertType.ERROR);

	/**
	 * The browser reports back to this form through onCommand and onClose.
	 */
	private FileBrowserCanvas folderBrowser = new FileBrowserCanvas(
			"Memilih folder", FileStructure.getInstance(), this,
			FileBrowserCanvas.menuCommands, false, true, true);

	static final Command saveCommand = new Command("Simpan", Command.OK, 1);

	private Command selectCommand = new Command("Pilih. etc.", Command.ITEM, 2);

	private Command continueCommand = new Command("Melanjutkan", Command.OK,
			1);

	private Command backCommand = new Command("Kembali", Command.BACK, 2);

	public SettingsForm(Display d) throws RecordStoreException {
		super("Preferensi");

		display = d;

		append(folderItem);

		selectItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
		selectItem.setDefaultCommand(selectCommand);
		selectItem.setItemCommandListener(this);

		append(selectItem);

		// These selections use the field defaults, because the store has not been read yet; loaded
		// values reach the widgets only when refreshFields runs.
		quantTablesChoice.setSelectedIndex(tableIndex, true);

		append(jpegHeader);
		append(quantTablesChoice);
		append(qualityField);

		pngTypeChoice.setSelectedIndex(pngType, true);

		pngFilterChoice.setSelectedIndex(pngFilter, true);

		append(pngHeader);
		append(pngTypeChoice);
		append(pngFilterChoice);

		helpForm
				.append("Folder file sementara untuk menyimpan file yg terjadi selama Program. Program ini memerlukan sekitar 20 MB dalam mengedit foto dari 5 Mp, jadi harus ditempatkan pada disk, dimana sebagian besar ruang. Ubah hanya jika memori selama perjalanan (Default C) tidak cukup!");
		helpForm.addCommand(continueCommand);
		helpForm.addCommand(backCommand);
		helpForm.setCommandListener(this);

		settingsStore = RecordStore.openRecordStore("Morpher settings store",
				true);

		// A store without exactly three records is rewritten with the defaults
		if (settingsStore.getNumRecords() != 3) {
			settingsStore.closeRecordStore();

			// saveSettings reads the widgets, which still hold the defaults, so a fresh or
			// malformed store ends up holding the default settings.
			saveSettings();
			return;
		}

		byte[] record = settingsStore.getRecord(1);

		try {
			folderPath = new String(record, "UTF8");
		} catch (UnsupportedEncodingException e) {
			folderPath = new String(record);
		}

		record = settingsStore.getRecord(2);

		// Each setting is one signed byte, so it comes back exactly as long as it is within
		// -128..127; quality is at most two digits, so it fits.
		tableIndex = record[0];
		jpegQuality = record[1];

		record = settingsStore.getRecord(3);

		pngType = record[0];
		pngFilter = record[1];

		settingsStore.closeRecordStore();
	}

	public final void saveSettings() throws RecordStoreException {
		settingsStore = RecordStore.openRecordStore("Morpher settings store",
				true);

		// The folder typed or picked on the item becomes the saved path only here, after
		// normalization.
		folderPath = normalizeFolderPath(folderItem.getText());

		tableIndex = quantTablesChoice.getSelectedIndex();

		try {
			// Text that is not a number keeps the previous quality rather than failing the save.
			jpegQuality = Integer.parseInt(qualityField.getString());
		} catch (NumberFormatException e) {
		}

		pngType = pngTypeChoice.getSelectedIndex();
		pngFilter = pngFilterChoice.getSelectedIndex();

		byte[] stringData = toUtf8Bytes(folderPath);

		byte[] jpegSettings = new byte[2], pngSettings = new byte[2];

		jpegSettings[0] = (byte) tableIndex;
		jpegSettings[1] = (byte) jpegQuality;

		pngSettings[0] = (byte) pngType;
		pngSettings[1] = (byte) pngFilter;

		// Record IDs in a new store start at 1, so the three adds here produce IDs 1 to 3, which
		// case 3 and the constructor rely on.
		switch (settingsStore.getNumRecords()) {
		default:
			// Unexpected layout: recreate the store and fall through to add
			settingsStore.closeRecordStore();

			RecordStore.deleteRecordStore("Morpher settings store");

			settingsStore = RecordStore.openRecordStore(
					"Morpher settings store", true);
		// Reached either for an empty store or after the default branch has recreated the store.
		case 0:
			settingsStore.addRecord(stringData, 0, stringData.length);
			settingsStore.addRecord(jpegSettings, 0, jpegSettings.length);
			settingsStore.addRecord(pngSettings, 0, pngSettings.length);
			break;
		case 3:
			settingsStore
					.setRecord(1, stringData, 0, stringData.length);
			settingsStore.setRecord(2, jpegSettings, 0,
					jpegSettings.length);
			settingsStore.setRecord(3, pngSettings, 0, pngSettings.length);
			break;
		}

		settingsStore.closeRecordStore();
	}

	public final void refreshFields() {
		// Normalizing again lets a raw loaded path display in the same form in which it is saved.
		folderItem.setText(normalizeFolderPath(folderPath));

		quantTablesChoice.setSelectedIndex(tableIndex, true);
		qualityField.setString(String.valueOf(jpegQuality));

		pngTypeChoice.setSelectedIndex(pngType, true);
		pngFilterChoice.setSelectedIndex(pngFilter, true);
	}

	/**
	 * Falls back to the platform encoding if the runtime rejects the UTF8 name; the constructor
	 * decodes the same way.
	 */
	private static byte[] toUtf8Bytes(String string) {
		try {
			return string.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			return string.getBytes();
		}
	}

	/**
	 * For example, "  /c:/other " trims to "/c:/other", gains a trailing "/", then loses its
	 * leading slashes, giving "c:/other/". An all-blank input becomes "/" and then "".
	 */
	private static String normalizeFolderPath(String path) {
		String string = path.trim();

		if (!string.endsWith("/"))
			string = string.concat("/");

		while (string.startsWith("/"))
			string = string.substring(1);

		return string;
	}

	public final String getFolderPath() {
		return folderPath;
	}

	public final int getTableIndex() {
		return tableIndex;
	}

	public final int getJpegQuality() {
		return jpegQuality;
	}

	// The first choice means "keep the default" and maps to -1
	public final int getPngType() {
		// For example, choice index 2 maps to 1 and index 1 maps to 0.
		switch (pngType) {
		case 1:
			return 0;
		case 2:
			return 1;
		default:
			return -1;
		}
	}

	// The first choice means "automatic" and maps to -1
	public final int getPngFilter() {
		// Choice indexes 1 to 5 shift down by one to 0 to 4.
		switch (pngFilter) {
		case 1:
			return 0;
		case 2:
			return 1;
		case 3:
			return 2;
		case 4:
			return 3;
		case 5:
			return 4;
		default:
			return -1;
		}
	}

	public final void commandAction(Command c, Item item) {
		// The hyperlink shows the help text first; its continue command then opens the browser.
		if (item == selectItem)
			display.setCurrent(helpForm);
	}

	public final void commandAction(Command c, Displayable d) {
		if (d == helpForm) {
			// On the help form, back returns to this form and any other command except continue is
			// ignored.
			if (c != continueCommand) {
				if (c == backCommand)
					display.setCurrent(this);
				return;
			}
		} else {
			if (!(d instanceof FolderNameForm))
				return;

			// Only OK creates the folder, but any command from the name form then returns to the
			// browser.
			if (c == FolderNameForm.okCommand)
				((FolderNameForm) d).createFolder(folderBrowser);
		}

		display.setCurrent(folderBrowser);
	}

	public final void onCommand(Displayable browser, Command c,
			String[] names) {
		if (c == FileBrowserCanvas.newFolderCommand) {
			// The name form reports to this object, so its OK and other commands arrive in
			// commandAction.
			display.setCurrent(new FolderNameForm("Folder Baru", this));
			return;
		}

		// Browsing normally needs depth 2 or more; the explicit folder-select command accepts
		// depth 1. A shallower position shows the error alert and then goes back to the browser.
		int minDepth = 2;

		if (c == FileBrowserCanvas.selectFolderCommand)
			minDepth--;

		if (this.folderBrowser.getDepth() < minDepth) {
			display.setCurrent(invalidPathAlert, this.folderBrowser);
			return;
		}

		// Only the displayed item changes; folderPath and the store update when saveSettings runs.
		folderItem.setText(this.folderBrowser.getSelectedPath().substring(8));

		display.setCurrent(this);
	}

	public final void onClose() {
		// Closing the browser without a choice returns to this form and leaves the folder text as
		// it was.
		display.setCurrent(this);
	}
}
