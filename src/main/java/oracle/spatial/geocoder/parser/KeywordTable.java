package oracle.spatial.geocoder.parser;

import java.util.Hashtable;

/**
Represents a two dimensional <code>String</code> and provides functionality
to return a column of a keyword corresponding to it.
*/

public class KeywordTable{

String[][] table = null;
/**
 * Maps each indexed keyword, upper-cased, to its row in table, so lookups ignore case.
 */
Hashtable hash = new Hashtable();
int keywordMaxLength = 0;

/**
  Constructor
  @param table
  @param columnNumber First column whose keywords are indexed
*/
public KeywordTable(String[][] table, int columnNumber){
  // A null table leaves the instance empty: every keyword lookup returns null and isEmpty is true.
  if(table == null)
    return;
  this.table = table;
  for(int i = 0; i < this.table.length; i++){
    // Columns before columnNumber are not searchable but can still be returned by getKeyword.
    for(int j = columnNumber; j < this.table[i].length; j++){
      // A keyword repeated in several rows maps to the last of them, since later puts replace
      // earlier ones.
      hash.put(this.table[i][j].toUpperCase(), new Integer(i));
      int numberOfWords = getNumberOfWords(this.table[i][j]);
      if( numberOfWords > this.keywordMaxLength )
        this.keywordMaxLength = numberOfWords;
    }
  }
}

/**
  Constructor. Entirely used as one table.
  @param table
*/
public KeywordTable(String[] table){
  if(table == null)
    return;
  // The array becomes row 0, so every keyword here maps to row 0, which getKeyword(int) reads
  // from.
  this.table = new String[1][];
  this.table[0] = table;
  for(int i = 0; i < this.table.length; i++){
    for(int j = 0; j < this.table[i].length; j++){
      hash.put(this.table[i][j].toUpperCase(), new Integer(i));
      int numberOfWords = getNumberOfWords(this.table[i][j]);
      if( numberOfWords > this.keywordMaxLength )
        this.keywordMaxLength = numberOfWords;
    }
  }
}

/**
  Constructor. Can be used to take entirely into account.
  @param table
*/
public KeywordTable(String[][] table){
  if(table == null)
    return;
  this.table = table;
  for(int i = 0; i < this.table.length; i++){
    for(int j = 0; j < this.table[i].length; j++){
      hash.put(this.table[i][j].toUpperCase(), new Integer(i));
      int numberOfWords = getNumberOfWords(this.table[i][j]);
      if( numberOfWords > this.keywordMaxLength )
        this.keywordMaxLength = numberOfWords;
    }
  }
}

/**
  Search a given keyword and returns the value of a given column of
  that keyword in upper case
  @param keyword Keyword to be searched
  @param columnNumber Columnd number for value to be returned
  @return keyword value in upper case
*/
public String getKeyword(String keyword, int columnNumber){
  if( table == null || keyword == null )
    return null;
  Integer index = (Integer)hash.get(keyword.toUpperCase());
  if( index == null )
    return null;
  else
    return table[index.intValue()][columnNumber].toUpperCase();
}

/**
  Search a given keyword and returns the value of the first column
  (column 0) in upper case
  @param keyword Keyword to be searched
  @return keyword value in upper case
*/
public String getKeyword(String keyword){
  return getKeyword(keyword,0);
}

/**
  Returns the keyword at a given row and column
  @param rowNumber Row number
  @param columnNumber Column number
  @return keyword value
*/
public String getKeyword(int rowNumber, int columnNumber){
  return table[rowNumber][columnNumber].toUpperCase();
}

/**
  Returns the keyword at a given column of row 0
  @param columnNumber Column number
  @return keyword value
*/
public String getKeyword(int columnNumber){
  return table[0][columnNumber].toUpperCase();
}

/**
  Returns table contents.
  @return keyword table
*/
public String[][] getTable(){
  return table;
}

/**
  Checks whether keywordtable is defined or not.
  @return <code>true</code> if keyword table is empty.
          <code>false</code> if keyword table is defined.
*/
public boolean isEmpty(){
  // A table whose rows yield no indexed keyword, such as one built with a columnNumber beyond
  // every row, also counts as empty.
  if( table == null || hash.size() == 0 )
    return true;
  return false;
}

/**
  Returns the word count of the largest keyword in the table.
  @return Word count of the largest keyword.
*/
public int getMaxLengthOfKeyword(){
  return keywordMaxLength;
}

/**
  Returns the word count of a given String.
  @return Word count of the String.
*/
private int getNumberOfWords(String string) {
  // Counts spaces plus one, the same rule FormatExpression uses for format words.
  int numberOfWords = 1;    // At least one word.
  for(int i = 0; i < string.length(); i++){
    if( string.charAt(i) == ' ' )
      numberOfWords++;
  }
  return numberOfWords;
}

}
