import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * All tables are static, so a second instance replaces the index every caller uses.
 */
public class PackedResources 
{
	public static byte[] data;
	private static short[] entryOffsets;
	private static byte[] nameLengths;
	private static short[] entrySizes;
	public static int[] dataOffsets;
	public static short[] entryLengths;
	public PackedResources(String resourcePath,int size)
	{
		// An IOException leaves the index unparsed.
		try
		{
			InputStream stream = getClass().getResourceAsStream(resourcePath);
			data = new byte[size];
			int offset = 0;
			int count;
			// Once the buffer is full the requested length is zero and read returns 0, which ends
			// the loop. Bytes past size are never read, and a shorter resource leaves zeros at the
			// end.
			while((count = stream.read(data,offset,data.length - offset)) > 0)
			{
				offset += count;
			}
			stream.close();
			stream = null;
			System.gc();
			this.parseIndex();
		}
		catch(IOException exception)
		{}
	}
	public Image loadImage(String name)
	{
		Image retval = null;
		int entryIndex;
		
		entryIndex = this.findEntry(name);
		
		try
		{
			// An unknown name gives index -1, so the access throws inside the try and null is
			// returned.
			retval = Image.createImage(data,dataOffsets[entryIndex],entryLengths[entryIndex]);
		}
		catch(Exception e)
		{
			retval = null;
		}
		return retval;
	}
	public byte[] loadBytes(String name)
	{
		int entryIndex;
		byte[] retval;
		
		entryIndex = this.findEntry(name);
		
		// Unlike loadImage, an unknown name throws here.
		retval = new byte[entryLengths[entryIndex]];
		this.readData(retval,dataOffsets[entryIndex],retval.length);
		return retval;
	}
	/**
	 * Names are stored encoded, so the key is encoded the same way before comparing. Returns -1
	 * when nothing matches.
	 */
	public int findEntry(String name)
	{
		byte[] encodedKey = name.getBytes();
		this.encode(encodedKey);
		for(int i = 0;i < entryOffsets.length;i++)
		{
			if(this.matchesEntry(i,encodedKey) == true)
			{
				return i;
			}
		}
		return -1;
	}
	private boolean matchesEntry(int entryIndex,byte[] desiredNameData)
	{
		/* gets the current entry name data from the resource file and compares it against the passed data
		 * to determine if the current entry index has a name matching the desired name */
		boolean identical = true;
		byte[] entryNameData = new byte[this.nameLengths[entryIndex]];
		// Name bytes are read only when the lengths agree.
		if(entryNameData.length == desiredNameData.length)
		{
			this.readData(entryNameData,entryOffsets[entryIndex],this.nameLengths[entryIndex]);
			for(int i = 0;i < entryNameData.length;i++)
			{
				if(entryNameData[i] != desiredNameData[i])
				{
					identical = false;
					break;
				}
			}
		}
		else
		{
			identical = false;
		}
		return identical;	
	}
	private void readData(byte[] buffer,int initialIndex,int readSize)
	{
		/* copies readSize bytes of the resource data, starting at initialIndex,
		 * into the passed buffer one byte at a time */
		for(int i = initialIndex;i < initialIndex + readSize;i++)
		{
			buffer[i - initialIndex] = this.data[i];
		}
	}
	/**
	 * Adding 127 undoes encode's subtraction modulo 256, since byte arithmetic wraps.
	 */
	private void decode(byte[] data)
	{
		for(int i = 0; i < data.length; i++)
		{
			data[i] += 127;
		}
	}
	private void encode(byte[] data)
	{
		for(int i = 0; i < data.length; i++)
		{
			data[i] -= 127;
		}
	}
	private void parseIndex()
	{
		int indexSize = 0;
		byte[] header;
		String indexData;
		header = new byte[20];
		this.readData(header,0,header.length);
		this.decode(header);
		int endline = 0;
		for(int i = 0; i < header.length;i++)
		{
			if(header[i] == '\r')
			{
				endline = i;
				break;
			}
		}
		// After decoding, the index size is the digits from header position 15 up to the first
		// '\r' in the first 20 bytes.
		indexSize = TextUtil.parseIntOrZero(new String(header).substring(15,endline));

		/* read just the portion of the file which is the index */
		byte[] rawFileIndex = new byte[indexSize];
		// The index is read from the start of data, so it includes the header line.
		this.readData(rawFileIndex,0,rawFileIndex.length);
		this.decode(rawFileIndex);
		
		/* convert the index to a readable string and prepare to chunk it */
		int previousBreak = 0;
		char dividingCharacter = '\r';
		Vector indexSections = new Vector();
		indexData = new String(rawFileIndex);
		
		/* chunk the index into name/size entries */
		for(int i = 0; i < indexData.length(); i++)
		{
			if(indexData.charAt(i) == dividingCharacter || i == indexData.length() - 1)
			{
				/* this code is necessary because substring is noninclusive */
				int end;
				if(i == indexData.length() - 1)
				{
					/* add the full length of the string because the substring will not include the last
					 * character otherwise */
					end = 1;
				}
				else
				{
					end = 0;
				}
				indexSections.addElement(new StringBuffer(indexData.substring(previousBreak,i + end).trim()).append(",").toString());
				previousBreak = i + 1;
			}
		}
		
		/* allocate a working set of arrays that will contain the translation information for fields */
		entryOffsets = new short[indexSections.size()];
		// Name lengths are stored as byte and sizes as short, so values above 127 and 32767 wrap.
		nameLengths = new byte[indexSections.size()];
		entrySizes = new short[indexSections.size()];
		dataOffsets = new int[indexSections.size()];
		entryLengths = new short[indexSections.size()];
		String record = "";
		// Each step adds the trimmed line, its appended comma and one more byte. For "a.png,120"
		// that is 10 + 1 = 11, which matches a line ending in CRLF.
		int currentOffset = 1;
		/* now translate these strings into arrays */
		for(int i = 0; i < indexSections.size(); i++)
		{
			record = (String)indexSections.elementAt(i);
			/* add the location of the key */
			entryOffsets[i] = (short)currentOffset;
			/* advance the offset by the length of the key (to produce offset of next key) */
			currentOffset += record.length() + 1;
			/* find the length of the name by getting the first substring of the field and finding its length */
			nameLengths[i] = (byte)TextUtil.getField(record,1,",").length();
			/* find the size of the associated data as converting field 2 to a number */
			entrySizes[i] = (short)TextUtil.parseIntOrZero(TextUtil.getField(record,2,","));
			/* the data offset is the sum of the sizes of the preceding entries */
			
			int dataOffset = 0;
			// Entry i starts at the sum of the earlier sizes, so with sizes 100 and 250 the third
			// entry starts at 350.
			for(int j = 0; j < i; j++)
			{
				dataOffset += entrySizes[j];
			}
			dataOffsets[i] = dataOffset;
			entryLengths[i] = entrySizes[i];
		}
	}
}
