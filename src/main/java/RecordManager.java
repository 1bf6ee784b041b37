/*
 * Wraps a single RMS record store that holds one string per record. open must run before the other
 * instance methods. Every method swallows exceptions: a failure leaves the store unopened, and the
 * reads and writes return 0 or null. addString stores each string in writeUTF form, with a
 * two-byte length prefix, and readString reads that form back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/* this class simplifies record management */
public class RecordManager
{
	private RecordStore store;
	private String storeName;
	public RecordManager()
	{}
	public static void deleteStore(String recordStoreName)
	{
		try
		{
			RecordStore.deleteRecordStore(recordStoreName);
		}
		catch(Exception e)
		{}
	}
	/**
	 * The true flag creates the store if it does not exist yet.
	 */
	public void open(String storeName)
	{
		this.storeName = storeName;
		try
		{
			store = RecordStore.openRecordStore(this.storeName,true);
			/* record name, create true */
		}
		catch(Exception e)
		{}
	}
	public void close()
	{
		try
		{
			store.closeRecordStore();
		}
		catch(Exception e)
		{}
	}
	public int getRecordCount()
	{
		int retval = 0;
		try
		{
			retval = store.getNumRecords();
		}
		catch(Exception e)
		{}
		return retval;
	}
	/**
	 * Returns 0 on failure; RMS record IDs start at 1, so 0 never names a real record.
	 */
	public int addString(String string)
	{
		int recordID = 0;
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream(byteOutput);
		try
		{
			dataOutput.writeUTF(string);
			byte[] rawUTFData = byteOutput.toByteArray(); 
			recordID = store.addRecord(rawUTFData,0,rawUTFData.length);
		}
		catch(Exception e)
		{
			
		}
		return recordID;
	}
	
	/**
	 * Returns null if the ID is missing or the record was not written by addString.
	 */
	public String readString(int recordID)
	{
		String retval = null;
		try
		{
			byte[] rawUTFData = store.getRecord(recordID);
			ByteArrayInputStream byteInput = new ByteArrayInputStream(rawUTFData);
			DataInputStream dataInput = new DataInputStream(byteInput);
			retval = dataInput.readUTF();
		}
		catch(Exception e)
		{
			
		}
		return retval;
	}
	
}
