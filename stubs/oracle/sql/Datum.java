// Stand-in for Oracle's oracle.sql.Datum (the driver), over the H2 database 2.3.232, with only the
// members this project calls: a holder of one SQL value. Own code.
package oracle.sql;

import java.math.BigDecimal;
import java.sql.SQLException;

public class Datum {
  private final Object value;

  public Datum(Object value) {
    this.value = value;
  }

  public String stringValue() throws SQLException {
    return value == null ? null : value.toString();
  }

  public long longValue() throws SQLException {
    return number().longValue();
  }

  public int intValue() throws SQLException {
    return number().intValue();
  }

  public double doubleValue() throws SQLException {
    return number().doubleValue();
  }

  private Number number() throws SQLException {
    if (value instanceof Number) {
      return (Number) value;
    }
    try {
      return new BigDecimal(String.valueOf(value).trim());
    } catch (NumberFormatException e) {
      throw new SQLException("Not a number: " + value, "22018", e);
    }
  }
}
