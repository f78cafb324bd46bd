package oracle.spatial.geocoder.parser;

/**
This is an <code>Exception</code> thrown when
an incorrect parsing profile is input.
*/

public class ProfileValidatorException extends Exception{
  public ProfileValidatorException(){
    super();
  }

  public ProfileValidatorException(String s){
    super(s);
  }

  public ProfileValidatorException(String s, int lineNumber,
    String previousLine, String currentLine){
    // Wraps the message in asterisk lines and adds the line number and the previous and current
    // profile lines for locating the error.
    super("\n*****\n"+
          s + "\n"+
          "Line " + lineNumber + "\n" +
          "Previous line = " + previousLine + "\n" +
          "Current line = " + currentLine + "\n" +
          "*****\n");
  }
}
