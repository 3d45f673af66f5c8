/*
 * Supplies the application base that adds a download manager, a cookie table, a clipboard history,
 * a settings screen and a backup and restore of every record store. The static initializer runs
 * cinitclone to create the commands and cookie table. The constructor then publishes the instance
 * in m and the display, and loadSettings fills the download paths, the menu key and the cookies
 * from record stores. One commandAction serves every screen built here, telling them apart by
 * displayable, command type and priority. Settings, cookies and clipboard entries each live in
 * record 1 of their own store as consecutive writeUTF strings; the settings record ends with an
 * int.
 */
package libo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import lib.Connector;
import lib.Display;
import lib.Form;
import lib.List;

import unnamed.Static;

/**
* 	包名: libo
*/
public abstract class MIDlet extends lib.MIDlet implements CommandListener{
	/** 类名static: MIDlet */
	static{
		Static.regClass(9);
		cinitclone();
	}
	
	/**
	 * The single instance, set by the constructor; the static screen builders register it as
	 * command listener, so an instance must exist before they run.
	 */
	public static MIDlet m;
	
	//下载管理界面
	static Form dloadForm;
	//删除下载项命令
	static Command removeCommand;
	//查看下载项命令
	static Command detailsCommand;
	//继续下载命令
	static Command resumeCommand;
	//暂停下载命令
	static Command pauseCommand;
	
	/**
	 * Maps host to cookie text; created in cinitclone, filled by loadSettings and written back
	 * only by saveCookies.
	 */
	private static Hashtable cookies;
	private List cookieList;
	private static Command backCommand;
	/** 正在修改的cookie序号，新建时为-1 */
	private int editIndex;
	/**
	 * The canvas to return to when a screen closes; set by setSys and showDLoad.
	 */
	static Panel panel;
	static Display display;
	
	
	/** 获得cookie */
	static String getCookie(String s){
		// Exact host-string lookup; yields null when no cookie was stored for that host.
		return (String)cookies.get(s);
	}
	/** 保存cookies */
	private static void saveCookies(){
		try{
			// The whole table is stored as alternating host and value strings in record 1,
			// replacing its earlier content.
			RecordStore r = RecordStore.openRecordStore("chen_cookie_rms", true);
			// With no cookies left, record 1 is emptied; if the store has no records yet, the loop
			// writes nothing and an empty record 1 is added below.
			if(cookies.isEmpty() && r.getNumRecords()>0){
				r.setRecord(1, new byte[0], 0, 0);
				r.closeRecordStore();
				return;
			}
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			Enumeration hosts = cookies.keys();
			while(hosts.hasMoreElements()){
				String n = (String)hosts.nextElement();
				String v = (String)cookies.get(n);
				d.writeUTF(n);
				d.writeUTF(v);
			}
			d.flush();
			d.close();
			byte[] bytes = b.toByteArray();
			if(r.getNumRecords()>0)
				r.setRecord(1, bytes, 0, bytes.length);
			else 
				r.addRecord(bytes, 0, bytes.length);
			r.closeRecordStore();
		}catch(Exception e){}
	}
	/** 显示设置界面 */
	public static void setSys(Panel p){
		panel = p;
		// Field order matters: the OK branch of commandAction reads these three fields back by
		// index 0, 1 and 2.
		Form f = new Form("Settings");
		f.setCommandListener(m);
		f.addCommand(new Command("Save", Command.OK, 1));
		f.addCommand(backCommand);
		// This is the only HELP command on the form, which routes it to the cookie-list branch of
		// commandAction.
		f.addCommand(new Command("Manage Cookies", Command.HELP, 1));
		f.append(new TextField("Save Path", Download.path, 256, TextField.ANY));
		f.append(new TextField("Path", Download.savepath, 256, TextField.ANY));
		f.append(new TextField("Menu Key", String.valueOf(Panel.key), 10, TextField.ANY));
		display.setCurrent(f);
	}
	/** 读取剪贴板记录到列表 */
	static void loadCut(List l){
		try{
			// Opens without creating, so with no clipboard store yet the exception is swallowed
			// and the list keeps its entries.
			RecordStore r = RecordStore.openRecordStore("chen_cut_rms", false);
			byte[] bytes = r.getRecord(1);
			if(bytes != null){
				DataInputStream d = new DataInputStream(new ByteArrayInputStream(bytes));
				// The list is cleared only once a record exists; entries are then appended until
				// readUTF runs past the end and throws.
				l.deleteAll();
				try{
					while(true)
						l.append(d.readUTF(), null);
				}catch(Exception e){d.close();}
			}
			r.closeRecordStore();
		}catch(Exception e){}
	}
	/** 在剪贴板记录最前面添加一条 */
	static void addCut(String s){
		if(s ==null || s.length()<1)
			return;
		try{
			RecordStore r = RecordStore.openRecordStore("chen_cut_rms", true);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			// The new string goes first and the old entries after it, so index 0 holds the latest
			// entry, matching the list.insert(0, ...) calls in TextBox.
			d.writeUTF(s);
			// An existing store has its record 1 rewritten; an empty store gets its first record
			// added instead.
			if(r.getNumRecords()>0){
				byte[] bytes = r.getRecord(1);
				if(bytes != null){
					DataInputStream dr = new DataInputStream(new ByteArrayInputStream(bytes));
					try{
						while(true){
							d.writeUTF(dr.readUTF());
						}
					}catch(Exception e){dr.close();}
				}
				d.flush();
				d.close();
				r.setRecord(1, b.toByteArray(), 0, b.size());
			}else{
				d.flush();
				d.close();
				r.addRecord(b.toByteArray(), 0, b.size());
			}
			r.closeRecordStore();
		}catch(Exception e){}
	}
	/** 把剪贴板记录s替换为t，t为null时删除 */
	static void updateCut(String s, String t){
		if(s ==null || s.length()<1)
			return;
		try{
			RecordStore r = RecordStore.openRecordStore("chen_cut_rms", false);
			if(r.getNumRecords()>0){
				byte[] bytes = r.getRecord(1);
				if(bytes == null){
					r.closeRecordStore();
					return;
				}
				DataInputStream d = new DataInputStream(new ByteArrayInputStream(bytes));
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream dr = new DataOutputStream(b);
				// Every entry equal to s is replaced by t, or dropped when t is null; entries a,
				// b, a with s = a and t = c become c, b, c.
				try{
					while(true){
						String str = d.readUTF();
						if(!s.equals(str))
							dr.writeUTF(str);
						else if(t != null)
							dr.writeUTF(t);
					}
				}catch(Exception e){
					d.close();
					dr.close();
					// The record is rewritten only from this handler, which is reached when
					// readUTF runs past the last entry.
					r.setRecord(1, b.toByteArray(), 0, b.size());
				}
			}
			r.closeRecordStore();
		}catch(Exception e){}
	}
	/** 显示下载管理界面 */
	static void showDLoad(Panel p){
		panel = p;
		// The form and its commands are built once; the items are rebuilt from Download.downloads on
		// every show.
		if(dloadForm==null){
			dloadForm = new Form("D-Load by tlarsen");
			dloadForm.addCommand(backCommand);
			dloadForm.addCommand(removeCommand);
			dloadForm.addCommand(detailsCommand);
			dloadForm.addCommand(pauseCommand);
			dloadForm.addCommand(resumeCommand);
			dloadForm.addCommand(new Command("New", Command.STOP, 1));
			dloadForm.setCommandListener(m);
		}
		dloadForm.deleteAll();
		// Each Download contributes its item in the order of Download.downloads.
		Vector v = Download.downloads;
		for(int i=0; i<v.size(); i++)
			dloadForm.append(((Download)v.elementAt(i)).item);
		display.setCurrent(dloadForm);
	}
	/**
	 * Branch order matters: the download form uses HELP, OK, CANCEL and ITEM commands, so it is
	 * tested first and those types reach the settings and cookie branches only from other screens.
	 */
	public void commandAction(Command c, Displayable d){
		if(d==dloadForm){
			if(c.getCommandType() == Command.BACK){
				display.setCurrent(panel);
			}else if(c.getCommandType() == Command.STOP){
				// This package's TextBox handles its own clipboard commands and forwards the rest
				// here, where they land in the instanceof branch below.
				TextBox t = new TextBox("Enter URL", "", 1024, TextField.ANY);
				t.setCommandListener(m);
				t.addCommand(backCommand);
				t.addCommand(new Command("Download", Command.SCREEN, 1));
				display.setCurrent(t);
			}else{
				// Remove, Details, Pause and Resume go to whatever DownLoadItem.current() returns, and
				// are ignored when it is null.
				DownLoadItem item = DownLoadItem.current();
				if(item != null)
					item.commandAction(c, item);
			}
		}else if(d instanceof TextBox){
			if(c != backCommand){
				String s = ((TextBox)d).getString();
				if(s != null){
					if(!s.startsWith("http"))
						s = "http://" + s;
					new Download(s).start();
				}
			}
			display.setCurrent(dloadForm);
		}else if(c.getCommandType() == Command.HELP){
			//列出所有cookie，各命令以优先级区分
			cookieList = new List("Manage Cookies", List.IMPLICIT);
			cookieList.setCommandListener(this);
			cookieList.addCommand(new Command("Added", Command.SCREEN, 18));
			Command editCommand = new Command("Edit", Command.SCREEN, 20);
			cookieList.addCommand(editCommand);
			cookieList.setSelectCommand(editCommand);
			cookieList.addCommand(new Command("Delete", Command.SCREEN, 19));
			cookieList.addCommand(new Command("Save", Command.SCREEN, 21));
			cookieList.addCommand(backCommand);
			Enumeration e = cookies.keys();
			while(e.hasMoreElements())
				cookieList.append((String)e.nextElement(), null);
			display.setCurrent(cookieList);
		}else if (c.getCommandType() == Command.SCREEN) {
			// Only the cookie list's SCREEN commands reach here, so d is that list; priorities 18
			// to 21 mean Added, Delete, Edit and Save.
			List list = (List)d;
			switch (c.getPriority()) {
			case 18:
				editIndex = -1;
				showEditCookie("", "");
				break;
			case 19:
				try {
					// Delete changes the table and list but stores nothing until Save runs
					// saveCookies; with no selection the index is -1 and the exception is
					// swallowed.
					cookies.remove(list.getString(list.getSelectedIndex()));
					cookieList.delete(list.getSelectedIndex());
				} catch (Exception ex) {
				}
				break;
			case 20:
				try {
					editIndex = list.getSelectedIndex();
					showEditCookie(list.getString(editIndex), (String) cookies.get(list.getString(editIndex)));
				} catch (Exception ex) {
				}
				break;
			case 21:
				saveCookies();
			default:
				break;
			}
		}else if(c.getCommandType()==Command.ITEM){
			// Only the cookie editor's ITEM commands reach here: Confirm (22) applies the edit,
			// Cancel (23) skips the switch, and both return to the cookie list.
			Form fr = (Form)d;
			switch(c.getPriority()){
			case 22: //save cookie EDIT
				String host = ((TextField) fr.get(0)).getString();
				String cookieAVP = ((TextField) fr.get(1)).getString();
				// When editing, the old host key is dropped and the row renamed, so changing host
				// a to b leaves only b, holding the new value.
				if (editIndex >= 0) {//editor
					cookies.remove(cookieList.getString(editIndex));
					cookieList.set(editIndex, host, null);
				} else if (!cookies.containsKey(host))//new cookie; a known host only gets the new value
					cookieList.append(host, null);
				cookies.put(host, cookieAVP);
			}
			display.setCurrent(cookieList);
		}else if(c.getCommandType() == Command.OK){
			// The settings form's Save is the OK command arriving here; fields are read in the
			// order setSys appended them.
			Form fr = (Form)d;
			Download.path = ((TextField) fr.get(0)).getString();
			Download.savepath = ((TextField) fr.get(1)).getString();
			// A menu key that is not a number keeps the current key; the paths are still saved.
			try{
				Panel.key = Integer.parseInt(((TextField)fr.get(2)).getString());
			}catch(NumberFormatException e){}
			try{
				// Written as two strings then an int, the order loadSettings reads them back.
				RecordStore r = RecordStore.openRecordStore("chen_set_rms", true);
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream dout = new DataOutputStream(b);
				dout.writeUTF(Download.path);
				dout.writeUTF(Download.savepath);
				dout.writeInt(Panel.key);
				dout.close();
				byte[] bytes = b.toByteArray();
				if(r.getNumRecords()>0)
					r.setRecord(1, bytes, 0, bytes.length);
				else 
					r.addRecord(bytes, 0, bytes.length);
				r.closeRecordStore();
			}catch(Exception e){}
			display.setCurrent(panel);
		}else
			display.setCurrent(panel);
	}
	/**
	 * Builds the editor whose two fields Confirm reads by index 0 and 1; Added passes empty
	 * strings for a blank new entry.
	 */
	private void showEditCookie(String host, String cookieAVP) {
		Form fr = new Form("Edit Cookie");
		fr.append(new TextField("Host：", host, 512, TextField.ANY));
		fr.append(new TextField("Cookie：", cookieAVP, 512, TextField.ANY));
		fr.setCommandListener(this);
		fr.addCommand(new Command("Confirm", Command.ITEM, 22));
		fr.addCommand(new Command("Cancel", Command.ITEM, 23));
		display.setCurrent(fr);
	}
	/**
	 * m and display are set before loadSettings, whose fallback reads the menukey application
	 * property through m.
	 */
	protected MIDlet(){
		m = this;
		display = Display.getDisplay(this);
		loadSettings();
	}
	/** http地址交给下载管理，并抛出异常告知调用方 */
	public final boolean qlatformRequest(String url){
		try{
			if(url.startsWith("http://")){
				new Download(url).start();
				throw new Exception();
			}
			return platformRequest(url);
		}catch(Throwable t){
			// Failures from platformRequest, checked ones included, are rethrown unchanged as
			// well.
			throw sneakyThrow(t);
		}
	}
	/** 不声明地抛出任意异常 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T{
		// The cast is unchecked and erased, so t is thrown as it is without a throws clause for
		// checked types.
		throw (T)t;
	}
	/** 加载所有设置 */
	private static void loadSettings(){
		//读取设置
		try{
			// A missing store or short record throws, and then only the menu key gets a fallback:
			// the menukey property, else the code of the 0 character, 48.
			RecordStore r = RecordStore.openRecordStore("chen_set_rms", false);
			byte[] bytes = r.getRecord(1);
			if(bytes != null){
				DataInputStream d = new DataInputStream(new ByteArrayInputStream(bytes));
				Download.path = d.readUTF();
				Download.savepath = d.readUTF();
				Panel.key = d.readInt();
				d.close();
			}
			r.closeRecordStore();
		}catch(Exception e){
			try{
				Panel.key = Integer.parseInt(m.getAppProperty("menukey"));
			}catch(Exception e1){
				Panel.key = '0';
			}
		}
		//读取cookie
		try{
			RecordStore r = RecordStore.openRecordStore("chen_cookie_rms", false);
			byte[] bytes = r.getRecord(1);
			if(bytes != null){
				DataInputStream d = new DataInputStream(new ByteArrayInputStream(bytes));
				try{
					while(true){
						// Pairs are read host then value until the record runs out; both reads
						// finish before put, so a trailing host without a value is dropped.
						cookies.put(d.readUTF(), d.readUTF());
					}
				}catch(Exception e){d.close();}
			}
			r.closeRecordStore();
		}catch(Exception e){}
		// Defaults fill in whatever was not loaded, however the reads failed.
		if(Download.path==null)
			Download.path = "file:///E:/opera5.rms";
	
		if(Download.savepath==null)
			Download.savepath = "file:///E:/";
	}
	/** 把所有RMS备份到文件 */
	static void backup(){
		FileConnection file = null;
		try{
			// Download.path names the backup file; an existing file is emptied, otherwise a new
			// one is created.
			file = (FileConnection)Connector.open(Download.path, javax.microedition.io.Connector.WRITE);
			try{
				file.truncate(0);
			}catch(Exception ex){
				file.create();
			}
		}catch(Throwable t){}
		DataOutputStream output = null;
		try{
			// If opening or creating failed, file may be null and this throws, so the method
			// returns having written nothing.
			output = file.openDataOutputStream();
		}catch(Exception e){
			try{file.close();}catch(Exception ex){}
			return;
		}
		try{
			// Per store the output is its name, then for each record its id, length and bytes
			// (length 0 for empty records), then id 0 as end marker; record ids start at 1, so 0
			// cannot clash.
			String[] storeNames = RecordStore.listRecordStores();
			int i;
			if((i=storeNames.length)>0){
				for(int j=0; j<i; j++){
					String n = storeNames[j];
					output.writeUTF(n);
					RecordStore r = RecordStore.openRecordStore(n, false);
					RecordEnumeration re = r.enumerateRecords(null, null, false);
					while(re.hasNextElement()){
						int id = re.nextRecordId();
						byte[] bytes = r.getRecord(id);
						output.writeInt(id);
						if(bytes != null && bytes.length>0){
							output.writeInt(bytes.length);
							output.write(bytes);
							output.flush();
						}else
							output.writeInt(0);
					}
					//记录号0表示该RMS结束
					output.writeInt(0);
					r.closeRecordStore();
				}
			}
		}catch(Throwable t){return;}finally{
			// Closing runs even when a store fails midway, leaving a partial backup in the file.
			try{
				output.flush();
				output.close();
				file.close();
			}catch(Exception ex){}
		}
	}
	/** 从备份文件恢复RMS */
	static void restore(){
		FileConnection file = null;
		DataInputStream input = null;
		try{
			// Reads the file that backup wrote to Download.path; a missing file returns silently.
			file = (FileConnection)Connector.open(Download.path, javax.microedition.io.Connector.READ);
		}catch(Throwable t){return;}
		try{
			InputStream in = file.openInputStream();
			// The whole file is read into memory; each read count is subtracted until len bytes
			// have arrived.
			int len = (int)file.fileSize();
			byte[] data  = new byte[len];
			int i = len;
			while(i>0){
				i -= in.read(data, len-i, i);
			}
			in.close();
			file.close();
			input = new DataInputStream(new ByteArrayInputStream(data));
			String storeName;
			byte[] bytes = new byte[0];
			while(true){
				try{
					// The end of the data is found when readUTF fails where the next store name
					// would start.
					storeName = input.readUTF();
				}catch(Exception e){
					input.close();
					break;
				}
				RecordStore r = RecordStore.openRecordStore(storeName, true);
				do{
					// Here len holds the record id and i the byte count, in the order backup wrote
					// them; id 0 ends this store.
					len = input.readInt();
					if(len>0){
						i = input.readInt();
						// Empty records are added until the id exists, so restoring id 3 into a
						// fresh store adds records 1, 2 and 3; records saved with length 0 stay
						// empty placeholders.
						while(r.getNextRecordID()<=len)
							r.addRecord(bytes, 0, 0);
						if(i>0){
							bytes = new byte[i];
							input.readFully(bytes);
							r.setRecord(len, bytes, 0, bytes.length);
						}
					}else{
						break;
					}
				}while(true);
				r.closeRecordStore();
			}
		}catch(Throwable t){return;}
	}
	/**
	 * Runs from the static initializer, so the cookie table exists before the constructor's
	 * loadSettings; the download-form commands are told apart only by type.
	 */
	public static void cinitclone(){
		backCommand = new Command("Back", Command.BACK, 1);
		cookies = new Hashtable();
		removeCommand = new Command("Remove", Command.CANCEL, 1);
		detailsCommand = new Command("Details", Command.HELP, 1);
		resumeCommand = new Command("Resume", Command.ITEM, 1);
		pauseCommand = new Command("Pause", Command.OK, 1);
	}
	/**
	 * Drops every static reference set by cinitclone and the constructor.
	 */
	public static void clears(){
		m = null;
		panel = null;
		display = null;
		backCommand = null;
		cookies = null;
		dloadForm = null;
		removeCommand = null;
		detailsCommand = null;
		resumeCommand = null;
		pauseCommand = null;
	}
}
