import java.util.Vector;

public class IniParser
{
	private Vector sectionNames;
	private Vector sectionOffsets;
	private String content;
	/**
	 * decodeUtf8 drops the first decoded character, so content begins at the data's second
	 * character.
	 */
	public IniParser(byte[] dataBits,int fileStartIndex,int fileLength)
	{
		this.content = TextUtil.decodeUtf8(dataBits,fileStartIndex,fileLength);
		this.indexSections();
	}
	private void indexSections()
	{
		this.sectionNames = new Vector();
		this.sectionOffsets = new Vector();
		
		int sectionStart = -1;
		for(int i = 0; i < this.content.length(); i++)
		{
			/* a section header starts a line; brackets inside a value are part of the value */
			if(this.content.charAt(i) == '[' && (i == 0 || this.content.charAt(i - 1) == '\n'))
			{
				sectionStart = i;
			}
			// A ']' with no open header is ignored.
			if(this.content.charAt(i) == ']' && sectionStart >= 0)
			{
				String sectionName = content.substring(sectionStart + 1,i);
				sectionNames.addElement(sectionName);
				
				Integer sectionOffset = new Integer(sectionStart);
				sectionOffsets.addElement(sectionOffset);
				sectionStart = -1;
			}
		}
		/* this adds the last offset because otherwise there is no way to know where the last section ended */
		Integer lastOffset = new Integer(this.content.length());
		// sectionOffsets holds one more element than sectionNames, so offset id + 1 always exists.
		sectionOffsets.addElement(lastOffset);
	}
	private String findValue(String sectionName,String keyName)
	{
		/* this function returns the value of a key as a string in the desired section 
		 * if the key does not exist then null is returned */
		int sectionID = -1;

		// There is no break, so with duplicate section names the last one wins.
		for(int i = 0;i < sectionNames.size();i++)
		{
			/* find the section requested in the array of sectionIDs */
			if(((String)sectionNames.elementAt(i)).compareTo(sectionName) == 0)
			{
				sectionID = i;
			}
		}
		if(sectionID == -1)
		{
			/* if the section does not exist, return null*/
			return null;
		}
		else
		{
			/* if the section does exist in the INI string, extract the section into a string */
			int sectionStartCharIndex,sectionEndCharIndex;
			// With CRLF line endings the skipped character is the '\r', which leaves the '\n' at
			// the start of section.
			sectionStartCharIndex = ((Integer)sectionOffsets.elementAt(sectionID)).intValue() +/* the start of the string at the [ */
				((String)sectionNames.elementAt(sectionID)).length() + /* the length of the string */
					3; /* the [ ] and the character after them */
			// The Math.min below gives an empty section when the header runs to the end of
			// content.
			sectionEndCharIndex = ((Integer)sectionOffsets.elementAt(sectionID + 1)).intValue();
			/* the start of the next section */
			
			String section = content.substring(Math.min(sectionStartCharIndex,sectionEndCharIndex),sectionEndCharIndex);	
			/* find the key of the keyname at the start of a line and if found, return the characters after the equals sign */
			int keyIndex = ("\n" + section).indexOf("\n" + keyName + "=");
			if(keyIndex >= 0)
			{
				/* the key found ends with its equals sign, so the value starts right after it */
				int startEqualsSignIndex = keyIndex + keyName.length() + 1;
				/* find the ending of the string */
				int endIndex = section.length();
				for(int i = startEqualsSignIndex;i < section.length();i++)
				{
					if(section.charAt(i) == '\r' || section.charAt(i) == '\n')
					{
						/* the value ends at the end of its line or of the section */
						endIndex = i;
						break;
					}
				}
				return section.substring(startEqualsSignIndex,endIndex);
			}
			else
			{
				return null;
			}
		}		
	}
	public int getInt(String sectionName, String keyName,int defaultValue)
	{
		int retval = 0;
		/* the first step is to get the key value */
		String value = findValue(sectionName,keyName);
		// A non-numeric value makes parseIntOrZero throw NumberFormatException.
		if(value == null || value.trim().compareTo("") == 0)
		{
			/* if null or an empty value is returned from findValue, the default is used */
			retval = defaultValue;
		}
		else
		{
			/* otherwise the key pair does exist and the value is the returned value */
			retval = TextUtil.parseIntOrZero(value);
		}
		return retval;
	}
	public String getString(String sectionName,String keyName,String defaultValue)
	{
		String rawContent = null;
		
		rawContent = this.findValue(sectionName,keyName);
		
		// An empty but present value returns "" rather than the default.
		if(rawContent == null)
		{
			/* then the key did not exist, and the default value is returned */
			return defaultValue;
		}
		return rawContent.trim();
	}
	public boolean getBoolean(String sectionName,String keyName,boolean defaultValue)
	{
		boolean retval = true;
		/* if the returned value is null, then the default must be returned */
		String value = this.findValue(sectionName,keyName);
		
		// Only a value reading FALSE in any case gives false. Any other present value, including
		// an empty one, gives true.
		if(value == null)
		{
			retval = defaultValue;
		}
		else if(value.trim().toUpperCase().compareTo("FALSE") == 0)
		{
			retval = false;
		}
		else
		{
			retval = true;
		}
		return retval;
	}
}
