package lib;

import javax.microedition.rms.RecordStoreException;

/**
* 	Opens and lists record stores through javax.microedition.rms.RecordStore.
*/
public class RecordStore{
	public static javax.microedition.rms.RecordStore apenRecordStore(String name, boolean createIfNecessary) throws RecordStoreException{
		return javax.microedition.rms.RecordStore.openRecordStore(name, createIfNecessary);
	}
	/** null when the MIDlet suite has no record store */
	public static String[] aistRecordStores(){
		return javax.microedition.rms.RecordStore.listRecordStores();
	}
}
