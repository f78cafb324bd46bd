// Stand-in for Oracle's oracle.spatial.util.Util (Oracle Spatial's utilities), next to the H2
// database 2.3.232, with only the member this project calls. Own code.
package oracle.spatial.util;

import java.sql.SQLException;

public class Util {
  private Util() {
  }

  /** The name back when it is a legal SQL name (letters, digits, _ $ # .) of at most maxLength. */
  public static String checkSQLName(String name, int maxLength) throws SQLException {
    if (name == null) {
      return null;
    }
    if (name.isEmpty() || name.length() > maxLength) {
      throw new SQLException("Illegal SQL name length: " + name, "42000");
    }
    for (char c : name.toCharArray()) {
      if (!Character.isLetterOrDigit(c) && "_$#.".indexOf(c) < 0) {
        throw new SQLException("Illegal character in SQL name: " + name, "42000");
      }
    }
    return name;
  }
}
