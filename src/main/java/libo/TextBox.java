/*
 * Extends the library text box with a clipboard history shared by every instance through the
 * static list, which cinitclone fills from the record store at class load. The constructor makes
 * the box its own listener, and setCommandListener only stores the outside listener, so clipboard
 * commands are handled here and all others are forwarded. The list and record store stay in the
 * same order, newest first, because each addCut is paired with list.insert(0, ...) and each
 * updateCut with a list delete or set.
 */
package libo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.List;

import unnamed.Static;

/**
* 	包名: libo
*/
public class TextBox extends lib.TextBox implements CommandListener{
	/** 类名static: TextBox */
	static{
		Static.regClass(11);
		cinitclone();
	}
	
	/**
	 * Receives the commands this class does not handle; while null they are dropped.
	 */
	private CommandListener listener;
	public static List list;
	
	
	
	private static Command clipboardCommand;
	private static Command backCommand;
	private static Command pasteCommand;
	private static Command modifyCommand;
	private static Command saveCommand;
	private static Command cancelCommand;
	private static Command addItemCommand;
	private static Command copyCommand;
	private static Command deleteCommand;
	private static Command emptyCommand;
	public TextBox(String title, String t, int maxSize, int type) {
		super(title, t, maxSize, type);
		// Registers with the superclass directly, because the override below would only store the
		// listener.
		super.setCommandListener(this);
		super.addCommand(clipboardCommand);
		super.addCommand(copyCommand);
		super.addCommand(emptyCommand);
	}
	public void setCommandListener(CommandListener l){
		listener = l;
	}
	public void commandAction(Command cmd, Displayable d){
		if(cmd == emptyCommand){
			setString("");
		} else if (cmd == clipboardCommand) {
			// The list is shared, so its listener is pointed at this box each time, making Paste
			// and Back return to the box that opened it.
			list.setCommandListener(this);
			MIDlet.display.setCurrent(list);
		} else if (cmd == pasteCommand) {
			if (list.size() > 0 && list.getSelectedIndex()>=0) {
				try {
					// Inserts the selected entry at the caret; any exception from the insert is
					// ignored.
					insert(
							list.getString(list.getSelectedIndex()),
							getCaretPosition()
							);
				} catch (Exception e) {
				}

			}
			MIDlet.display.setCurrent(this);
		} else if (cmd == deleteCommand) {
			if (list.size() > 0) {
				int index = list.getSelectedIndex();
				if (index>=0) {
					// Every stored entry equal to the selected text is removed from the record,
					// while only the selected row leaves the list.
					MIDlet.updateCut(list.getString(index), null);
					list.delete(index);
				}
			}
		} else if (cmd == backCommand) {
			MIDlet.display.setCurrent(this);
		} else if (cmd == copyCommand) {
			String temp = getString();
			MIDlet.addCut(temp);
			list.insert(0, temp, null);
		} else if (cmd == modifyCommand) {
			if (list.size() > 0) {
				int index = list.getSelectedIndex();
				if (index > -1) {
					String temp = list.getString(index);
					// The capacity is the text length plus 4096.
					lib.TextBox box = new lib.TextBox("Modify", temp, temp.length()+4096, TextField.ANY);
					box.addCommand(saveCommand);
					box.addCommand(cancelCommand);
					box.addCommand(addItemCommand);
					// The editor is a plain library box, so its commands arrive here directly with
					// d as the editor.
					box.setCommandListener(this);
					MIDlet.display.setCurrent(box);
				}
			}
		} else if (cmd == saveCommand) {
			// Uses the list selection still set from Modify; unchanged text skips rewriting the
			// store.
			int index = list.getSelectedIndex();
			String temp = ((lib.TextBox) d).getString();
			if (!list.getString(index).equals(temp)) {
				MIDlet.updateCut(list.getString(index), temp);
				list.set(index, temp, null);
			}
			MIDlet.display.setCurrent(list);
		} else if (cmd == addItemCommand) {
			String temp = ((lib.TextBox) d).getString();
			// Add keeps the original row and stores the edited text as a new newest entry.
			MIDlet.addCut(temp);
			list.insert(0, temp, null);
			MIDlet.display.setCurrent(list);
		} else if (cmd == cancelCommand) {
			MIDlet.display.setCurrent(list);
		} else if(listener != null){
			listener.commandAction(cmd, d);
		}
	}
	public static void cinitclone(){
		list = new List("Clipboard", List.IMPLICIT);
		clipboardCommand = new Command("Clipboard", Command.OK, 1);
		backCommand = new Command("Back", Command.BACK, 1);
		pasteCommand = new Command("Paste", Command.EXIT, 1);
		modifyCommand = new Command("Modify", Command.OK, 1);
		saveCommand = new Command("Save", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 1);
		addItemCommand = new Command("Add", Command.OK, 1);
		copyCommand = new Command("Copy", Command.OK, 1);
		deleteCommand = new Command("Delete", Command.SCREEN, 1);
		emptyCommand = new Command("Empty", Command.CANCEL, 1);
		// The history is loaded once per class initialization, before any box exists.
		MIDlet.loadCut(list);
		list.addCommand(pasteCommand);
		// Selecting a row acts as Paste.
		list.setSelectCommand(pasteCommand);
		list.addCommand(deleteCommand);
		list.addCommand(modifyCommand);
		list.addCommand(backCommand);
	}
	public static void clears(){
		list = null;
		clipboardCommand = null;
		backCommand = null;
		pasteCommand = null;
		modifyCommand = null;
		saveCommand = null;
		cancelCommand = null;
		addItemCommand = null;
		copyCommand = null;
		deleteCommand = null;
		emptyCommand = null;
	}
}
