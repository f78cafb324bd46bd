package oracle.spatial.geocoder.parser;

import java.util.Vector;

/**
 * Address Tokenizer
 */
public class AddressTokenizer
{
	/**
	 * Get Address Tokens
	 * @param aLines
	 * @param addressFormatProfile
	 * @return the tokens of each line; the extra last row holds a found country name
	 */
	public static String[][] getAddressTokens(String[] aLines, AddressFormat addressFormatProfile) 
	{
		if (aLines == null || aLines.length == 0)
			return null;
		
    	// The extra last row is reserved for a country name and stays null when none is found.
    	String[][] aLineUnits = new String[aLines.length+1][];
   	    String unit_seperator_list = addressFormatProfile.getUnitSeperators();
	    String unitStr = null;
        StringBuffer unitBuffer = new StringBuffer();
	    int unitNumber = 0;
	    Vector unitVector = new Vector();	

        // parse the AddressLines object
        // each AddressLine(string) is expected to be parsed into parts(unitStr)
        boolean lastCharDelimiter = false;
        //Loop through the AddressLines array
        for (int i=0; i< aLines.length ; i++)
        {
			// A null or all-delimiter line yields a null row, so callers must check each row.
			if (aLines[i] == null)
			{
				aLineUnits[i] = null;
        		continue;
			}
			unitVector.clear();
			unitBuffer.delete(0,unitBuffer.length());
			lastCharDelimiter = false;

            // upper case the string
        	String aLine=null;
        	aLine = aLines[i].toUpperCase().trim();
			unitNumber=0;
			
            //loop through the address line
            for (int k=0; k<aLine.length(); k++)
            {
            	char c = aLine.charAt(k);
				// classify the character as whitespace, separator or other;
				// a delimiter directly following another delimiter is ignored
				boolean bSpace = false;
				boolean bSeperator = false;
				// 160 is the non-breaking space, which Character.isWhitespace does not report.
				if (Character.isWhitespace(c) || c == 160)
				{
				    bSpace = true;
				    bSeperator = false;
				}
				else if (unit_seperator_list.indexOf(c) > -1)
				{
				    bSpace = false;
					bSeperator = true;
				} 
				else
				{
				    bSpace = false;
					bSeperator = false;
				}
				if (bSpace)
				{
					// Only a space after text ends a unit. For example, "12 MAIN, ST" gives "12",
					// "MAIN", ",", "ST".
					if (!lastCharDelimiter)
					{
					    lastCharDelimiter = true;
						unitStr = new String(unitBuffer);
						unitBuffer.delete(0,unitBuffer.length());
						unitVector.add(unitNumber++, unitStr);
					}
				}
				else if (bSeperator)
				{
					if (!lastCharDelimiter)
					{
					    lastCharDelimiter = true;
						// A separator is kept only when text comes right before it. A separator
						// after a space or another delimiter is dropped: "MAIN , ST" gives "MAIN",
						// "ST".
						if (unitBuffer.length() > 0)
    		            {
							unitStr = new String(unitBuffer);
    						unitVector.add(unitNumber++, unitStr);
						    unitStr = ""+c;
							unitVector.add(unitNumber++, unitStr);
							unitBuffer.delete(0,unitBuffer.length());
						}
				    }
				}
				else
				{
					// process non-whitespace or non seperator case
					// turn off the flag
					lastCharDelimiter = false;
					unitBuffer.append(c);
				}				 
            }
			// Flushes the last unit, because a line need not end with a delimiter.
			if (unitBuffer.length() > 0)
			{
			    unitStr = new String(unitBuffer);
			    unitVector.add(unitNumber++, unitStr);	
				unitBuffer.delete(0,unitBuffer.length());
            }
			
			
			if (unitVector.size() == 0)
			{
				aLineUnits[i] = null;
				continue;
			} 
			else
			{
				aLineUnits[i]= new String[unitVector.size()];
                for (int k=0; k<unitVector.size(); k++)
                    aLineUnits[i][k] = (String)unitVector.get(k);
			}
        }
        
        //Post Processing
		//if a country name is found, extract it out into the last row
		if (aLineUnits != null)
		{
			for (int i=0;  i<aLines.length; i++)
			{
				if(aLineUnits[i] == null) continue;

				for (int j=0; j<aLineUnits[i].length; j++)
				{
					if (unit_seperator_list.indexOf(aLineUnits[i][j])>=0)
						continue;
					String curToken = "";
					int start = j;
					// Joins the whole run of tokens between separators, so "UNITED", "STATES" is
					// tested as "UNITED STATES"; part of a run is never matched. The loop leaves j
					// on the separator, and the outer j++ skips it.
					while ((j<aLineUnits[i].length) && (unit_seperator_list.indexOf(aLineUnits[i][j])<0))
					{
						curToken = curToken + " " + aLineUnits[i][j];
						j++;
					}
					//Try to see if it is country name
					if (addressFormatProfile.isCountryName(curToken.trim()))
					{
						// Matched tokens are blanked rather than removed, so row lengths do not
						// change. If several runs match, the last one found fills the country row.
						for (int k=start; k<j; k++)
						{
							//find a place for the country name
							aLineUnits[aLines.length] = new String[1];
							aLineUnits[aLines.length][0] = curToken.trim();
							aLineUnits[i][k] = "";
						}
					}
				}
			}
		}

			return aLineUnits;	    
	}
}
