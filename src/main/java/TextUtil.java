import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* PURPOSE: allows easy text handling 
*/
public class TextUtil
{
	/**
	 * Uses the same small bold system font as wrapText, so measurements agree with its line
	 * breaks.
	 */
	public static int measureSmall(String text)
	{
		int retval = 0;
		Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
		
		for(int i = 0; i < text.length(); i++)
		{
			retval += font.charWidth(text.charAt(i));
		}
		return retval;
	}
	public static int measureLarge(String text)
	{
		int retval = 0;
		Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE);
		
		for(int i = 0; i < text.length(); i++)
		{
			retval += font.charWidth(text.charAt(i));
		}
		return retval;	
	}
	/**
	 * Fields are 1-based. With fewer than n - 1 dividers the whole source comes back, so
	 * getField("a,b",3,",") is "a,b". getField("a,b",2,",") is "b", because a missing nth divider
	 * ends the field at the source length.
	 */
	public static String getField(String source, int n, String divider)
	{
		/* getField is used to get a token from a string, so getField("1,2,3,",2,",") returns 2*/
		
		int startIndex = findNthEnd(source,n,divider);
		/* this function returns the character index after the (n - 1)th dividing character */
		
		if(startIndex == -1)
		{
			/* this only happens when n < 1 or there are fewer than n - 1 dividing characters,
			so in this case the whole source is returned */
			return source;
		}
		else
		{
			int endIndex = findNthStart(source,n,divider);
			/* this function returns the character index of the nth dividing character */
			
			return source.substring(startIndex,endIndex);
		}
	}
	public static int findNthEnd(String source,int n,String divider)
	{
		/* this function returns the character position just after the (n - 1)th divide, or -1 */
		
		if(n < 1)
		{
			/* the function only acts on positive valid ns */
			return -1;
		}
		else if(n == 1)
		{
			/* this is necessary because the first token is a special case */
			return 0;
		}
		else
		{
			/* these are the default cases */
			
			int startSearch = 0;
			/* to search, a start position must always be initialized */
			
			int count = 1;
			/* count informs this function when to change the n, we initialize at 1 */
			
			while(true)
			{
				int savedIndex = source.indexOf(divider,startSearch);
				/* this grabs the index of the current dividingCharacter */
				
				
				count += 1;
				/* this marks the number of the current dividingCharacter */
				
				if(savedIndex == -1)
				{
					/* if the index can't be found then there are no more dividing characters */
					return -1;
				}
				else
				{
					if(count == n)
					{
						/* this is the (n - 1)th dividing character so right now savedIndex is needed */
						return savedIndex + divider.length();
					}
					else
					{
						/* this is a previous dividing character so set up for next divider */
						startSearch = savedIndex + divider.length();
					}
				}
			}
		}	
	}
	public static int findNthStart(String source,int n,String divider)
	{
		/* this function returns the character position of the nth divide, or the source length if there is none */

		if(n < 1)
		{
			/* the function only acts on positive valid ns */
			return -1;
		}
		else
		{
			/* these are the default cases */
			
			int startSearch = 0;
			/* to search, a start position must always be initialized */
			
			int count = 0;
			/* count informs this function when to change the n, we initialize at 0 */
			
			while(true)
			{
				int savedIndex = source.indexOf(divider,startSearch);
				/* this grabs the index of the current dividingCharacter */
					
				count += 1;
				
				/* this marks the number of the current dividingCharacter */
				if(savedIndex == -1)
				{
					/* if the index can't be found then there are no more dividing characters */
					return source.length();
				}
				else
				{
					if(count == n)
					{
						/* this is the nth dividing character so right now savedIndex is needed */
						return (savedIndex);
					}
					else
					{
						/* this is the n - 1 or previous dividing character so set up for next divider */
						startSearch = savedIndex + divider.length();
					}
				}
			}
		}	
	}
	/**
	 * Blank or whitespace-only text gives 0. Other non-numeric text makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public static int parseIntOrZero(String string)
	{
		if(string.trim().length()==0)
		{
			return 0;
		}
		else
		{
			return Integer.valueOf(string.trim()).intValue();
		}
	}
	/**
	 * A lead byte with bit 0x20 set is read as three bytes, otherwise as two. For E2 82 AC the
	 * result is (2 << 12) + (2 << 6) + 0x2C = 0x20AC.
	 */
	public static String decodeUtf8(byte[] source, int start, int length)
	{
		/* this function decodes utf8 bytes into characters; the first decoded character is skipped */
		int t = 0;
		// Each byte yields at most one character, so length * 2 always has room.
		char[] s = new char[length*2];
		int count = 0;
		while(t < length)
		{
			try
			{
				if((source[t + start] & 0x80) != 0)
				{
					if((source[t + start] & 0x20) != 0)
					{
						s[count] = (char)(((source[t + start] & 0xf) << 12) + ((source[t + 1 + start] & 0x3f) << 6) + (source[t + 2 + start] & 0x3f));
						
						t += 3;
					}
					else
					{
						s[count] = (char)(((source[t + start] & 0x1f) << 6) + (source[t+1 + start] & 0x3f));
						t += 2;
					}
				}
				else
				{
					s[count] = (char)source[t + start];
					t++;
				}
				count++;
			}
			catch(Exception e)
			{
				/* a character cut off at the end of the data is dropped */
				t++;
			}
		}
		// Drops the first character. With nothing decoded, count - 1 is -1 and the String
		// constructor throws.
		return new String(s,1,count - 1);
	}
	private TextUtil(){}
	public static void drawImageTopLeft(Graphics g,Image image,int x,int y)
	{
		g.drawImage(image,x,y,Graphics.TOP|Graphics.LEFT);
	}
	/**
	 * The buffer mirrors source character for character, with '|' shown as ',', so indices into
	 * source and buffer stay aligned.
	 */
	public static String[] wrapText(String source,int width)/* because this is used in drawing small text this is small text */
	{
		int wrapIndex,segmentEnd,characterWidth,j,previousWrapIndex;
		wrapIndex = segmentEnd = characterWidth = j = previousWrapIndex = 0;
		StringBuffer buffer;
		Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
		Vector retval = new Vector();
		buffer = new StringBuffer(source.length());
		buffer.delete(0,source.length());
		
		for(int i = 0; i < source.length(); i++)
		{
			/* if the writing on the current segment exceeds the length of the box
			 * kick it out again */
			characterWidth += font.charWidth(source.charAt(i));
			if(source.charAt(i) != '|')
			{
				buffer.append(source.charAt(i));
			}
			else
			{
				buffer.append(',');
			}
			/* find the next segment end */
			if(source.charAt(i) == ' ')
			{
				segmentEnd = 0;
				for(j = i+1; j < source.length(); j++)
				{
				
					if(source.charAt(j) == ' ')
					{
						segmentEnd = j;
						break;
					}
				}	
			/* only do this part if you know there is another space in the string */
			if(segmentEnd > 0)
			{
				System.out.println(segmentEnd - i);
				// Breaks before a word when the width so far plus the next word would pass width.
				// The break is taken at the space, so the next line starts with that space.
				if(measureSmall(source.substring(i,segmentEnd)) + characterWidth > width)
				{
					wrapIndex = i;
					retval.addElement(buffer.toString().substring(previousWrapIndex,wrapIndex));
					
					previousWrapIndex = i;
					if(buffer.charAt(i) == '\n')
					{
						previousWrapIndex++;
					}
					
					characterWidth = 0;
				}
			}
			}
			// This is a hard break at width or at '\n', and the newline itself is skipped at the
			// start of the next line.
			if(characterWidth >= width || buffer.charAt(i) == '\n')
			{
				wrapIndex = i;
				retval.addElement(buffer.toString().substring(previousWrapIndex,wrapIndex));
				
				previousWrapIndex = i;
				if(buffer.charAt(i) == '\n')
				{
					previousWrapIndex++;
				}
				
				characterWidth = 0;
			}
		}
		// Adds the text after the last break as the final line.
		if(wrapIndex < source.length())/* if there is still some writing left */
		{
			for(int i = wrapIndex; i < source.length(); i++)
			{
				if(source.charAt(i) != '|')
				{
					buffer.append(source.charAt(i));
				}
				else
				{
					buffer.append(',');
				}
			}
			retval.addElement(buffer.toString().substring(previousWrapIndex,source.length()));
		}
		String[] ret = new String[retval.size()];
		for(int i = 0; i < retval.size(); i++)
		{
			ret[i] = (String)retval.elementAt(i);
		}
		return ret;
	}
	/**
	 * The four one-pixel offsets draw the border, and the text is drawn last so it sits on top.
	 */
	public static void drawOutlinedText(Graphics g,String text,int x,int y,int borderR,int borderG,int borderB,int textR,int textG,int textB)
	{
		g.setColor(borderR,borderG,borderB);
        g.drawString(text,x - 1,y,Graphics.TOP|Graphics.LEFT);
        g.drawString(text,x + 1,y,Graphics.TOP|Graphics.LEFT);
        g.drawString(text,x,y - 1,Graphics.TOP|Graphics.LEFT);
        g.drawString(text,x,y + 1,Graphics.TOP|Graphics.LEFT);
        g.setColor(textR,textG,textB);	
        g.drawString(text,x,y,Graphics.TOP|Graphics.LEFT);
	}
}
