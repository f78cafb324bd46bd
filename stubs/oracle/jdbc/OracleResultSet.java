// Stand-in for Oracle's oracle.jdbc.OracleResultSet (the driver), over the H2 database 2.3.232:
// the project only casts result sets to it and then calls java.sql.ResultSet methods, so it adds
// nothing. Result sets of the stand-in's connections implement it. Own code.
package oracle.jdbc;

import java.sql.ResultSet;

public interface OracleResultSet extends ResultSet {
}
