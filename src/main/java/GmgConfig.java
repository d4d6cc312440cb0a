import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GmgConfig 
{
	public static boolean loaded = false;
	/**
	 * buffer for reading and writing data
	 */
	public static byte[] buffer;
	
	/**
	 * keeping track of the recordstore
	 */
	private static RecordStore recordStore = null; 
	
	public static final String[] languages = { "en", "fr", "it", "de", "es",
        "pt", "br" };
	
	/**
	 * readInt(buffer,pos)
	 * 
	 * read an integer from the data buffer
	 * @param buffer
	 * @param pos
	 * @return
	 */
	private static int readInt(byte[] buffer,int pos)
	{
		// Big-endian: the byte at pos is the most significant, matching writeInt.
		return (buffer[pos++] & 0xFF) << 24 | (buffer[pos++] & 0xFF) << 16 | (buffer[pos++] & 0xFF) << 8 | (buffer[pos++] & 0xFF);
	}
	
	/**
	 * writeInt(val,buffer,pos)
	 * 
	 * write an integer to the buffer
	 * @param val
	 * @param buffer
	 * @param pos
	 * @return
	 */
	private static int writeInt(int val,byte[] buffer, int pos)
	{
		buffer[pos++] = (byte)((val >> 24) & 0xFF);
		buffer[pos++] = (byte)((val >> 16) & 0xFF);
		buffer[pos++] = (byte)((val >> 8) & 0xFF);
		buffer[pos] = (byte)(val & 0xFF);
	    // Always returns 4 so callers can advance their position with pos += writeInt(...).
	    return 4;
	}
	
	/**
	 * deleteStore(name)
	 * 
	 * delete the record store
	 * @param name
	 * @return
	 */
	public static boolean deleteStore(String name)
	{
		// Opening with create=true then deleting means a missing store is created and removed
		// rather than failing.
		recordStore = null;
		
    	try 
    	{
    		recordStore = RecordStore.openRecordStore(name, true);
    		AppFlow.lastFrameTime = System.currentTimeMillis();
    		if (recordStore != null) 
    		{
    			recordStore.closeRecordStore();
    			RecordStore.deleteRecordStore(name);
    			recordStore = null;
    		}
    	}
    	catch (RecordStoreException re)
    	{
    		// A record store failure is reported as success, so writeRecord still goes on to
    		// create the store.
    		return true;
    	}
    	catch (Exception e)
    	{
    		return false;
    	}
    	
    	AppFlow.lastFrameTime = System.currentTimeMillis();
    	return true;
	}
	
	/**
	 * readRecord(name)
	 * 
	 * Load setting data from the record store
	 * @param name
	 * @return
	 */
	private static byte[] readRecord(String name)
	{
		byte[] bfr = null;
		recordStore = null;
		Buzz.midlet.getAppProperty("MIDlet-Version");
		
		try 
		{				
			AppFlow.lastFrameTime = System.currentTimeMillis();
			
			recordStore = RecordStore.openRecordStore(name, false);
			AppFlow.lastFrameTime = System.currentTimeMillis();
			
			int num = recordStore.getNumRecords();
			
			// An empty store is removed so a later write starts from nothing.
			if (num == 0)
			{
				deleteStore(name);
				return null;
			}
			
			AppFlow.lastFrameTime = System.currentTimeMillis();
			
			for(int i = 0;i < num; i++)
			{
				// Only the last record survives this loop; writeRecord always stores a single
				// record, so that is the one read back.
				bfr = recordStore.getRecord(i+1);
			}
			
			recordStore.closeRecordStore();
			
			AppFlow.lastFrameTime = System.currentTimeMillis();
		} 
		catch (Exception e)
		{					
			// Any read failure, including a missing store, deletes the store and returns null,
			// leaving the current settings untouched.
			deleteStore(name);
			return null;
		}
		
		AppFlow.lastFrameTime = System.currentTimeMillis();
		return bfr;
	}
	
	/**
	 * writeRecord(name,int)
	 * 
	 * write data to the recordstore
	 * @param name
	 * @param length
	 */
	private static void writeRecord(String name, int length)
	{
		if (deleteStore(name)) 
		{
			recordStore = null;
			AppFlow.lastFrameTime = System.currentTimeMillis();
			
    		try 
    		{ 
    			recordStore = RecordStore.openRecordStore(name, true);
    			AppFlow.lastFrameTime = System.currentTimeMillis();
    			
    			// If the data does not fit, the store is left empty after the earlier delete.
    			if (length > recordStore.getSizeAvailable())
    			{
    				recordStore.closeRecordStore();
    				return;
    			}
    			
				recordStore.addRecord(buffer, 0, length);
				
				AppFlow.lastFrameTime = System.currentTimeMillis();
				recordStore.closeRecordStore();
    		} 
    		catch (Exception e)
    		{
    			deleteStore(name);
    		}
		}
	  AppFlow.lastFrameTime = System.currentTimeMillis();
	}
	
	/**
	 * loadSettings(mode)
	 * 
	 * Load settings data from the record store
	 * @param mode
	 */
	public static void loadSettings(int mode)
	{
	  int pos = 0;
	  char nameChars[] = new char[4]; 
	  AppFlow.lastFrameTime = System.currentTimeMillis();
	  
		if (mode == 0)
		{
			AppFlow.lastFrameTime = System.currentTimeMillis();
			byte[] data = readRecord("BZP");
			AppFlow.lastFrameTime = System.currentTimeMillis();
			
			if (data != null) 
			{		
				// The first 4 bytes hold the version string written by saveSettings; it is not
				// checked on load.
				pos+=4; //skip version			
				AppFlow.lastFrameTime = System.currentTimeMillis();
				MenuData.askRemember = data[pos++] != 0;
				SettingsData.savedLevelIndex = readInt(data,pos);pos+=4;
				SettingsData.savedSessionScore = readInt(data,pos);pos+=4;
				SettingsData.savedNameIndex = readInt(data,pos);pos+=4;	
				AppFlow.lastFrameTime = System.currentTimeMillis();
				
				for (int i = 0;i < 4;i++)
				{
					nameChars[i] = (char)data[pos++];
				}
				AppFlow.lastFrameTime = System.currentTimeMillis();
				
				// Names are padded with spaces to 4 bytes on save; trim removes the padding.
				SettingsData.savedName = new String(nameChars).trim();
				
				// The field order and array sizes here must match saveSettings mode 0 exactly,
				// since no lengths are stored.
				for (int i = 0;i < SettingsData.levelStars.length;i++)
				{
					SettingsData.levelStars[i] = data[pos++];
				}
				AppFlow.lastFrameTime = System.currentTimeMillis();
				
				for (int i = 0;i < SettingsData.cardDrawn.length;i++)
				{
					for (int j = 0;j < SettingsData.cardDrawn[i].length;j++)
					{
						SettingsData.cardDrawn[i][j] = readInt(data,pos);pos+=4;	
					}
					SettingsData.drawCounts[i] = readInt(data,pos);pos+=4;	
				}
				AppFlow.lastFrameTime = System.currentTimeMillis();
				
			}
		}
		else if (mode == 1)
		{
			AppFlow.lastFrameTime = System.currentTimeMillis();
			byte[] data = readRecord("BZR");
			AppFlow.lastFrameTime = System.currentTimeMillis();
			
			if (data != null) 
			{			
				AppFlow.lastFrameTime = System.currentTimeMillis();
				
				// Layout per entry is 4 name bytes and three ints, 16 bytes, for 6 x 3 entries,
				// 288 bytes before the unlocked flags.
				for (int i = 0;i < 6;i++)
				{
					for (int j = 0;j < 3;j++)
					{
						for (int k = 0;k < 4;k++)
						{
							nameChars[k] = (char)data[pos++];
						}
						// The name is kept untrimmed, with its space padding.
						MenuData.recordNames[i][j] = new String(nameChars);
						MenuData.recordScores[i][j] = readInt(data,pos);pos+=4;
						MenuData.recordMarks[i][j] = readInt(data,pos);pos+=4;
						MenuData.recordValues[i][j] = readInt(data,pos);pos+=4;
					}
				}
				AppFlow.lastFrameTime = System.currentTimeMillis();
				
				for (int i = 0;i < MenuData.levelUnlocked.length;i++)
				{
					MenuData.levelUnlocked[i] = data[pos++] != 0;
				}
				AppFlow.lastFrameTime = System.currentTimeMillis();
				
			}
		}
		else if (mode == 2)
		{
			AppFlow.lastFrameTime = System.currentTimeMillis();
			byte[] data = readRecord("BZS");
			AppFlow.lastFrameTime = System.currentTimeMillis();
			if (data != null)
			{
				OptionsData.vibrateOn = data[pos] == 1;	
			}
		}
		
		AppFlow.lastFrameTime = System.currentTimeMillis();
	}
	
	/**
	 * saveSettings(mode)
	 * 
	 * Save settings data to the record store
	 * @param mode
	 */
	public static void saveSettings(int mode)
	{
	  int pos = 0;
	  if (mode == 0)
	  {			
		AppFlow.lastFrameTime = System.currentTimeMillis();
		// 200 bytes must hold 17 header bytes, the stars, and 4 bytes per word of the drawn-card
		// bitsets and per draw count; overflowing throws into the empty catch and nothing is saved.
		buffer = new byte[200];	
		AppFlow.lastFrameTime = System.currentTimeMillis();
		
    	try
    	{		
    		// The version text is written one byte per char; its length must stay at 4 because
    		// loadSettings skips exactly 4 bytes.
    		String ver = "0.40";
    		
    		char[] vb = ver.toCharArray();
    		AppFlow.lastFrameTime = System.currentTimeMillis();
    		for (int i = 0;i < vb.length;i++)
    		{
    			buffer[pos++] = (byte)vb[i];
    		}			
    		AppFlow.lastFrameTime = System.currentTimeMillis();
			
    		buffer[pos++] = (byte)(MenuData.askRemember ? 1 : 0);			
    		pos += writeInt(SettingsData.savedLevelIndex,buffer,pos);
    		pos += writeInt(SettingsData.savedSessionScore,buffer,pos);
    		pos += writeInt(SettingsData.savedNameIndex,buffer,pos);
    		AppFlow.lastFrameTime = System.currentTimeMillis();
			
    		for (int i = 0;i < 4;i++)
    		{
    			if (i < SettingsData.savedName.length())
    			{
    				// Chars are cut to their low 8 bits, so names round-trip only for Latin-1
    				// characters.
    				buffer[pos++] = (byte)SettingsData.savedName.charAt(i);
    			}
    			else
    			{
    				buffer[pos++] = 32;
    			}
    		}
    		AppFlow.lastFrameTime = System.currentTimeMillis();
			
    		for (int i = 0;i < SettingsData.levelStars.length;i++)
    		{
    			buffer[pos++] = SettingsData.levelStars[i];
    		}
    		AppFlow.lastFrameTime = System.currentTimeMillis();
			
    		for (int i = 0; i < SettingsData.cardDrawn.length;i++)
    		{
    			for (int j = 0; j < SettingsData.cardDrawn[i].length;j++)
    			{
    				pos += writeInt(SettingsData.cardDrawn[i][j],buffer,pos);
    			}
    			pos += writeInt(SettingsData.drawCounts[i],buffer,pos);
    		}
    		AppFlow.lastFrameTime = System.currentTimeMillis();
		
			writeRecord("BZP",pos);
			AppFlow.lastFrameTime = System.currentTimeMillis();
      	}
		catch (Exception e)
		{					

		}
		
		// The shared buffer is released after each save; writeRecord reads it, so it must be
		// filled before that call.
		buffer = null;
	  }
	  else if (mode == 1)
	  { 
		AppFlow.lastFrameTime = System.currentTimeMillis();
		// 288 bytes go to the record table, leaving 12 bytes for unlocked flags before the buffer
		// overflows.
		buffer = new byte[300];
		
		try
		{			
			AppFlow.lastFrameTime = System.currentTimeMillis();
			for (int i = 0; i < 6; i++)
			{
				for (int j = 0; j < 3;j++)
				{
					for (int k = 0; k < 4;k++)
					{
						if (k < MenuData.recordNames[i][j].length())
						{
							buffer[pos++] = (byte)MenuData.recordNames[i][j].charAt(k);
						}
						else
						{
							buffer[pos++] = 32;
						}
					}
	   				pos += writeInt(MenuData.recordScores[i][j],buffer,pos);
	    			pos += writeInt(MenuData.recordMarks[i][j],buffer,pos);
	    			pos += writeInt(MenuData.recordValues[i][j],buffer,pos);
				}
				  AppFlow.lastFrameTime = System.currentTimeMillis();
			}
			  AppFlow.lastFrameTime = System.currentTimeMillis();
			
	  		for (int i = 0; i < MenuData.levelUnlocked.length;i++)
	  		{
	  			buffer[pos++] = (byte)(MenuData.levelUnlocked[i] ? 1 : 0);
	  		}
	  		  AppFlow.lastFrameTime = System.currentTimeMillis();
			
	  		writeRecord("BZR",pos); 		
		}
	 	catch (Exception e)
		{					

		}
			
		buffer = null;
	  }
	  else if (mode == 2)
	  {
		buffer = new byte[10];
			
		try
		{
			AppFlow.lastFrameTime = System.currentTimeMillis();
			
			buffer[0] = (byte)(OptionsData.vibrateOn ? 1 : 0);			
			writeRecord("BZS",1);
			
			AppFlow.lastFrameTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{					

		}
		
		buffer = null;
	  }
	  
	  AppFlow.lastFrameTime = System.currentTimeMillis();
	}
	
	/**
	 * readStrings(index,strings,wantedIndices)
	 * 
	 * Read string data from a file
	 * @param index
	 * @param strings
	 * @param wantedIndices
	 */
	public static void readStrings(int index,String[] strings,short[] wantedIndices)
	{
    	int[] lengths = null;
    	char[] buffer = null;
    	int enc = 0;
		int i = 0;
    	int pos = 0;
    	
    	System.gc();
    	
        try 
        {
        	AppFlow.lastFrameTime = System.currentTimeMillis();
        	
        	InputStream is = (Buzz.midlet).getClass().getResourceAsStream(AppFlow.resourcePaths[index]);
        	DataInputStream dis = new DataInputStream(is);
        	
        	AppFlow.lastFrameTime = System.currentTimeMillis();
        	if (index < 3)
        	{
        		dis.skip(index*4);        	
        		// The first int at offset index*4 is read after skipping index*4 bytes, so a
        		// further skip of value-index*4-4 lands exactly at that absolute offset; e.g.
        		// index 1 with value 40 skips 4, reads 4, then skips 32.
        		dis.skip(dis.readInt()-index*4-4);  
        	}
        	else
        	{
        		dis.skip(4);
        	}
        	
        	//read header
        	lengths = new int[dis.readShort()];
        	buffer = new char[dis.readShort()];
        	
        	//read string lengths, 7 bits per byte with a continuation bit
        	
        	for (i = 0; i < lengths.length; i++)
        	{
        		byte firstByte = dis.readByte();
        		lengths[i] = firstByte;
       
        		// A length byte with the high bit set is continued by a second byte supplying bits
        		// 7 and up; e.g. 0x85 then 0x02 gives 5 | 2<<7 = 261. A single byte is used as is,
        		// so it must be below 0x80.
        		if ((firstByte&0x80) != 0)
        		{
        			int secondByte = dis.readByte();
        			// The second byte is sign-extended, so a continuation byte of 0x80 or more
        			// yields a negative length.
        			lengths[i] = (firstByte&0x7F) | (secondByte << 7);
        		}
        	}
        	
        	for (pos = 0; pos < lengths.length; pos++) 
        	{
        		for (i = 0; i < lengths[pos]; i++)
        		{
        			enc = dis.readByte();
        			// Bytes are signed in Java; adding 256 maps -1..-128 to 255..128 so each byte
        			// becomes one Latin-1 char.
        			if (enc < 0)
        			{
        				enc = enc + 256;
        			}
        			// The char buffer is reused for every string, so its size from the header must
        			// be at least the longest length or the read fails into the empty catch.
        			buffer[i] = (char)enc;
        		}
        		
	  	    if (wantedIndices == null)
	  	    {
	  	    	strings[pos] = new String(buffer,0,lengths[pos]);
	  	    }
	  	    else
	  	    {
	  	    	// With a filter given, a string is kept only if its index appears in wantedIndices; all
	  	    	// others are still read past but stored as null.
	  	    	for (i = 0;i < wantedIndices.length;i++)
	  	    	{	 	    		
	  	    		if (wantedIndices[i] == pos)
	  	    		{
	  	    			break;
	  	    		}
	  	    	}
	  	    	
	  	    	if (i < wantedIndices.length)
	  	    	{
	  	    		strings[pos] = new String(buffer,0,lengths[pos]);
	  	    	}
	  	    	else
	  	    	{
	  	    		strings[pos] = null;
	  	    	}
	  	    }
        	}
        	
        	dis.close();
    		AppFlow.lastFrameTime = System.currentTimeMillis();
        } 
        catch (Exception e)
        {
        }
        
        System.gc();
        AppFlow.lastFrameTime = System.currentTimeMillis();
    }
	
	//Load modes presented from descriptor
	public static boolean hasImage;
	public static int mode;
	public static int appState;
	public static int type;
	public static int location;
	public static String[] urls;
	public static String promptText;
	public static String messageText;
	public static String closeText;
	public static String menuText;
	public static String[] labels = new String[5];
	  
	/**
	 * loadAppProperties()
	 * 
	 * Read properties from the application descriptor
	 */
	public static void loadAppProperties()
	{
		mode = 0;   
		// GMG-Modes takes precedence; GMG-Mode is used only when it is absent. Unknown values
		// leave mode 0.
		String value = Buzz.midlet.getAppProperty("GMG-Modes");
		  
		if (value == null)
		{
			value = Buzz.midlet.getAppProperty("GMG-Mode");
		}
			
		if (value != null)
		{
			if (value.equals("Off"))
			{
				mode = 0;
			}
			else if (value.equals("On"))
			{
				mode = 1;
			}
			else if (value.equals("Slideshow"))
			{
				mode = 2;
			}
		}
	  
		if (mode == 0)
		{
			return;
		}
	  
		value = Buzz.midlet.getAppProperty("GMG-AppState");
		if (value != null)
		{
			if (value.equals("Open"))
			{
				appState = 1;
			}
			else if (value.equals("Close"))
			{
				appState = 0;
			}	
		}
		else
		{
			appState = 0;
		}
			
		value = Buzz.midlet.getAppProperty("GMG-Type");
		// A missing type counts as WAP; any value other than WAP or Static leaves type unchanged.
		if (value == null || value.equals("WAP"))
		{
			type = 0;
		}
		else if (value.equals("Static"))
		{
			type = 1;
		}
		  
	
		urls = new String[4];
		urls[0] = Buzz.midlet.getAppProperty("GMG-URL1");
		urls[1] = Buzz.midlet.getAppProperty("GMG-URL2");
		urls[2] = Buzz.midlet.getAppProperty("GMG-URL3");
		  
		urls[3] = Buzz.midlet.getAppProperty("GMG-URLT");
		  
		if (urls[3] != null)
		{
			labels[4] = urls[3];
		}
		  
		// WAP needs all three URLs; mode 1 with Static needs the URLT entry. Otherwise the feature
		// is turned off.
		if ((type == 0 && 
			 (urls[0] == null || urls[1] == null || urls[2] == null)) ||
			((mode == 1 && type == 1) && urls[3] == null))
		{
	    		
			mode = 0;
		

			return;
		}
		
		AppFlow.lastFrameTime = System.currentTimeMillis();
		
		value = Buzz.midlet.getAppProperty("GMG-Location");
		if (value != null)
		{
			if (value.equals("Exit"))
			{
				location = 2;
			}		
			else if (value.equals("Menu"))
			{
				location = 1;
			}
			else if (value.equals("Boot"))
			{
				location = 0;
			}	
			
	    	try
	    	{
	    		//read image file
				InputStream is;
				
	    		AppFlow.lastFrameTime = System.currentTimeMillis();
				is = OptionsData.instance.getClass().getResourceAsStream("/GMG/imgt.png");
				AppFlow.lastFrameTime = System.currentTimeMillis();
					
				if (is == null)
				{
					hasImage = false;
				}
				else
				{
					hasImage = true;
				}
			}
			catch (Exception e)
			{					
				hasImage = false;
			}
			
			AppFlow.lastFrameTime = System.currentTimeMillis();
			return;
		}
		  
		// Without a location property, location defaults to 1 and the image check is skipped.
		location = 1;
	}
	
	/**
	 * loadSettingsFile()
	 * 
	 * Load settings data from file
	 */
	public static void loadSettingsFile()
	{
		try
		{
			Vector vector;
			InputStream is;
			StringBuffer sb;
			int b;
			char c;


			AppFlow.lastFrameTime = System.currentTimeMillis();
			is = (Buzz.midlet).getClass().getResourceAsStream("/GMG/GMG_settings.txt");
			AppFlow.lastFrameTime = System.currentTimeMillis();

			sb = new StringBuffer();
			vector = new Vector();

			// A missing file gives no lines, so the descriptor's text is used below.
			while(is != null && (b=is.read()) != -1) 
			{
				// A CR ends a line and LF is dropped, so CRLF, CR-only files split correctly, but
				// LF-only files yield one line.
				if ((c = (char)b) == '\r') 
				{
					vector.addElement(sb.toString());
					sb.delete(0, sb.length());
				}
				else if (c != '\n') 
				{
					sb.append(c);
				}
			}

			AppFlow.lastFrameTime = System.currentTimeMillis();
			// The text after the last CR is kept as a final line.
			vector.addElement(sb.toString());
			AppFlow.lastFrameTime = System.currentTimeMillis();
			
			if (is != null) is.close();
			
			parseLabels(vector);

			if (menuText == null) 
			{
				menuText = unescapeUnicode(Buzz.midlet.getAppProperty("GMG-Menu-gn"));
				labels[1] = menuText;
			}

			// With neither the file nor the descriptor giving a menu text, the feature is turned
			// off.
			if (menuText == null) 
			{
				mode = 0;
			}
		}
		catch (IOException e) 
		{
			mode = 0;
		}
		
		AppFlow.lastFrameTime = System.currentTimeMillis();
	}
	
	/**
	 * parseLabels(data)
	 * 
	 * Parse label data from string data
	 * @param data
	 */
	private static void parseLabels(Vector data)
	{
		int len = data.size();
		for (int i = 0; i < len; i++) 
		{
			String line;
			
			AppFlow.lastFrameTime = System.currentTimeMillis();
			line = (String)data.elementAt(i);
			if (line.equals("")) 
			{
				continue;
			}
			
			if (line.startsWith("[GMG-Prompt-"+languages[AppFlow.languageIndex]+"]")) 
			{
				// 15 is the length of a "[GMG-Prompt-xx]" tag; the other substrings use their tag
				// lengths the same way, which assumes two-letter language codes.
				promptText = unescapeUnicode(line.substring(15));
				if (promptText != null) labels[0] = promptText;
			}
			else if (line.startsWith("[GMG-Prompt-gn]") && promptText == null) 
			{
				promptText = unescapeUnicode(line.substring(15));
				if (promptText != null) labels[0] = promptText;
			}
			else if (line.startsWith("[GMG-Menu-"+languages[AppFlow.languageIndex]+"]")) 
			{
				menuText = unescapeUnicode(line.substring(13));
				if (menuText != null) labels[1] = menuText;
			}
			else if (line.startsWith("[GMG-Message-"+languages[AppFlow.languageIndex]+"]")) 
			{
				messageText = unescapeUnicode(line.substring(16));
				if (messageText != null) labels[3] = messageText;
			}
			else if (line.startsWith("[GMG-Close-"+languages[AppFlow.languageIndex]+"]")) 
			{
				closeText = unescapeUnicode(line.substring(14));
				if (closeText != null) labels[2] = closeText;
			}
		}
	}
	
	/**
	 * unescapeUnicode(in)
	 * 
	 * Remove unicode escaping from input
	 * @param in
	 * @return
	 */
	private static String unescapeUnicode(String in)
	{
		  
		AppFlow.lastFrameTime = System.currentTimeMillis();
		
		if (in == null) 
		{
			return null;
		}
		  
		int i = 0;
		int len = in.length();
		StringBuffer ret = new StringBuffer();
		  
		while (i < len)
		{
			char c = in.charAt(i);
			if (c == '\\' && i + 6 <= len && in.charAt(i+1) == 'u')
			{
				ret.append((char)Integer.parseInt(in.substring(i + 2, i + 6), 16));
				i += 6;
			}
			else
			{
				ret.append(c);
				i++;
			}
		}
		  
		AppFlow.lastFrameTime = System.currentTimeMillis();
		return ret.toString();
	}
	
	/**
	 * openLink(uri)
	 * 
	 * Open a uri through the platform
	 * @param uri
	 */
	public static void openLink(String uri)
	{
		try 
		{
			Buzz.midlet.platformRequest(uri);
		}
		catch (Exception e) 
		{

		}
		
		// After the platform request the app exits when appState is 0, otherwise it moves to state
		// 79, even if the request failed.
		if (appState == 0)
		{
			AppFlow.exitGame();
		}
		else
		{
			AppFlow.requestScreen(79);
		}  	
		
		AppFlow.lastFrameTime = System.currentTimeMillis();
	}
}
