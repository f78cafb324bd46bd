// Stands in for the PL/SQL call specs of Oracle Spatial's package SDO_GCDR (the wrappers around the
// geocoder's Java stored procedures) inside the H2 database stand-in; /db/sdo_gcdr.sql registers
// them. Own code. H2 can't pass an oracle.sql.ARRAY or the SQLParserStub[] OUT parameter to a Java
// function, so each call spec here takes the SQL values, calls the procedure as the PL/SQL wrapper
// does (a one-element array holding a new SQLParserStub) and returns what the procedure wrote into
// it as an SDO_GEO_ADDR: an H2 ROW of the values SQLParserStub.writeSQL writes.
package db;

import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.SQLOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import oracle.spatial.geocoder.SQLGeocoderStub;
import oracle.spatial.geocoder.SQLParserStub;
import oracle.sql.ARRAY;
import org.h2.value.ExtTypeInfoRow;
import org.h2.value.TypeInfo;
import org.h2.value.Value;
import org.h2.value.ValueArray;
import org.h2.value.ValueCollectionBase;
import org.h2.value.ValueRow;
import org.h2.value.ValueToObjectConverter;

public final class Gcdr {
  /** The attributes of SDO_GEO_ADDR, in the order SQLParserStub.writeSQL writes them. */
  private static final String[] GEO_ADDR = ("ID ADDRESSLINES PLACENAME STREETNAME INTERSECTSTREET"
      + " SECUNIT SETTLEMENT MUNICIPALITY REGION COUNTRY POSTALCODE POSTALADDONCODE FULLPOSTALCODE"
      + " POBOX HOUSENUMBER BASENAME STREETTYPE STREETTYPEBEFORE STREETTYPEATTACHED STREETPREFIX"
      + " STREETSUFFIX SIDE PERCENT EDGEID ERRORMESSAGE MATCHCODE MATCHMODE LONGITUDE LATITUDE"
      + " MATCHVECTOR SRID").split(" ");
  private static final TypeInfo KEYWORDS = TypeInfo.getTypeInfo(Value.ARRAY, -1, -1,
      TypeInfo.TYPE_VARCHAR); // MDSYS.SDO_KEYWORDARRAY
  private static final Map<String, TypeInfo> TYPES = Map.of("writeString", TypeInfo.TYPE_VARCHAR,
      "writeInt", TypeInfo.TYPE_INTEGER, "writeLong", TypeInfo.TYPE_BIGINT,
      "writeDouble", TypeInfo.TYPE_DOUBLE, "writeArray", KEYWORDS);

  /** SDO_GCDR.GEOCODE(username, addr_lines, country, match_mode): the first match. */
  public static Value geocode(String username, Array addrLines, String country, String matchMode)
      throws Exception {
    SQLParserStub[] result = {new SQLParserStub()};
    SQLGeocoderStub.geocodeAddress(new ARRAY(addrLines), country, username, matchMode, result, 0);
    return geoAddr(result[0]);
  }

  /** SDO_GCDR.GEOCODE(username, address): one address in the ;-delimited record form. */
  public static Value geocode(String username, String address) throws Exception {
    SQLParserStub[] result = {new SQLParserStub()};
    SQLGeocoderStub.geocodeAddress(address, username, result, 0);
    return geoAddr(result[0]);
  }

  /** SDO_GCDR.REVERSE_GEOCODE(username, location, country): location an SDO_GEOMETRY point. */
  public static Value reverseGeocode(String username, Value location, String country)
      throws Exception {
    Value[] geometry = ((ValueCollectionBase) location).getList();
    Value[] point = ((ValueCollectionBase) geometry[2]).getList();
    SQLParserStub[] result = {new SQLParserStub()};
    SQLGeocoderStub.reverseGeocodeAddress(username, point[0].getDouble(), point[1].getDouble(),
        geometry[1].getInt(), country, result);
    return geoAddr(result[0]);
  }

  /** SDO_GCDR.PARSE_ADDRESS(username, address, country): address lines (an SDO_KEYWORDARRAY) or
   *  a geocode_request XML document; username names the schema of the parser profile tables. */
  public static Value parseAddress(String username, Value address, String country)
      throws Exception {
    SQLParserStub[] result = {new SQLParserStub()};
    if (address instanceof ValueArray) {
      String[] lines = Arrays.stream(((ValueArray) address).getList()).map(Value::getString)
          .toArray(String[]::new);
      SQLParserStub.parseAddress(new ARRAY(null, null, lines), country, username, result);
    } else {
      SQLParserStub.parseAddress(address.getString(), country, username, result);
    }
    return geoAddr(result[0]);
  }

  /** The SDO_GEO_ADDR row of what writeSQL writes, typed by the SQLOutput method written with. */
  private static Value geoAddr(SQLParserStub address) throws Exception {
    List<Value> values = new ArrayList<>();
    LinkedHashMap<String, TypeInfo> fields = new LinkedHashMap<>();
    SQLOutput out = (SQLOutput) Proxy.newProxyInstance(Gcdr.class.getClassLoader(),
        new Class<?>[] {SQLOutput.class}, (proxy, method, args) -> {
          Object x = args[0] instanceof Array ? ((Array) args[0]).getArray() : args[0];
          TypeInfo type = TYPES.get(method.getName());
          fields.put(GEO_ADDR[values.size()], type);
          values.add(ValueToObjectConverter.objectToValue(null, x, Value.UNKNOWN).convertTo(type));
          return null;
        });
    address.writeSQL(out);
    return ValueRow.get(TypeInfo.getTypeInfo(Value.ROW, -1, -1, new ExtTypeInfoRow(fields)),
        values.toArray(new Value[0]));
  }
}
