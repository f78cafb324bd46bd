// Stands in for Oracle Spatial's SQL functions (MDSYS) inside the H2 database stand-in (H2 2.3.232
// in Oracle mode), with only the functions the project's SQL calls; /db/spatial.sql registers them.
// Own code. An SDO_GEOMETRY is an H2 ROW(SDO_GTYPE INTEGER, SDO_SRID INTEGER, SDO_POINT ROW(X
// NUMBER, Y NUMBER, Z NUMBER), SDO_ELEM_INFO INTEGER ARRAY, SDO_ORDINATES NUMBER ARRAY). Answers
// are computed from the geometries given, in the plane (x, y); for SRID 8307/4326 (longitude,
// latitude) distances are in meters, over a local equirectangular projection.
package db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;
import org.h2.command.CommandInterface;
import org.h2.jdbc.JdbcConnection;
import org.h2.result.ResultInterface;
import org.h2.value.ExtTypeInfoRow;
import org.h2.value.TypeInfo;
import org.h2.value.Value;
import org.h2.value.ValueArray;
import org.h2.value.ValueCollectionBase;
import org.h2.value.ValueDouble;
import org.h2.value.ValueInteger;
import org.h2.value.ValueNull;
import org.h2.value.ValueRow;

public final class Spatial {
  private static final double EPS = 1e-9, METERS_PER_DEGREE = Math.PI / 180 * 6371000;
  private static final TypeInfo NUM = TypeInfo.getTypeInfo(Value.DECFLOAT, 40, -1, null); // NUMBER
  private static final TypeInfo INT = TypeInfo.TYPE_INTEGER;
  private static final TypeInfo POINT = row("X", NUM, "Y", NUM, "Z", NUM);
  private static final TypeInfo GEOMETRY = row("SDO_GTYPE", INT, "SDO_SRID", INT,
      "SDO_POINT", POINT, "SDO_ELEM_INFO", TypeInfo.getTypeInfo(Value.ARRAY, -1, -1, INT),
      "SDO_ORDINATES", TypeInfo.getTypeInfo(Value.ARRAY, -1, -1, NUM));

  /** A geometry as segments {x1, y1, x2, y2} (a point: one of length 0): all, those of its polygon
   *  rings (their area is even-odd), and the end points of its open lines. */
  private record Geom(int srid, List<double[]> segs, List<double[]> rings, List<double[]> ends) {}

  /** MDSYS.SDO_POINT_TYPE(x, y, z). */
  public static Value pointType(Value x, Value y, Value z) {
    return ValueRow.get(POINT, new Value[] {to(x, NUM), to(y, NUM), to(z, NUM)});
  }

  /** MDSYS.SDO_GEOMETRY(gtype, srid, point, elem_info, ordinates). */
  public static Value geometry(Value gtype, Value srid, Value point, Value elemInfo,
      Value ordinates) {
    Value[] p = list(point);
    return ValueRow.get(GEOMETRY, new Value[] {to(gtype, INT), to(srid, INT),
        p == null ? ValueNull.INSTANCE : pointType(p[0], p[1], p.length > 2 ? p[2] : null),
        array(INT, list(elemInfo)), array(NUM, list(ordinates))});
  }

  /** SDO_KEYWORDARRAY(word, ...) and MDSYS.SDO_KEYWORDARRAY(word, ...). */
  public static String[] keywordArray(String... words) {
    return words;
  }

  /** SDO_GEOM.SDO_MIN_MBR_ORDINATE(geom, dim). */
  public static Double minMbrOrdinate(Value geom, int dim) {
    return mbr(geom, dim, -1);
  }

  /** SDO_GEOM.SDO_MAX_MBR_ORDINATE(geom, dim). */
  public static Double maxMbrOrdinate(Value geom, int dim) {
    return mbr(geom, dim, 1);
  }

  /** SDO_TUNE.EXTENT_OF(table, column, use_index): the rectangle around the column's geometries. */
  public static Value extentOf(Connection conn, String table, String column, String useIndex)
      throws SQLException {
    if (!(table + "." + column).matches("[A-Za-z_][\\w$#]*(\\.[A-Za-z_][\\w$#]*){1,2}")) {
      throw new SQLException("Not a table and column name: " + table + ", " + column, "42000");
    }
    String sql = "SELECT " + column + " FROM " + table;
    double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    Value srid = ValueNull.INSTANCE;
    try (CommandInterface c = conn.unwrap(JdbcConnection.class).getSession().prepareCommand(sql, 0);
        ResultInterface r = c.executeQuery(0, false)) {
      while (r.next()) {
        Value g = r.currentRow()[0];
        for (int i = 0; i < 4; i++) {
          Double v = mbr(g, i % 2 + 1, i < 2 ? -1 : 1);
          box[i] = v == null ? box[i] : i < 2 ? Math.min(box[i], v) : Math.max(box[i], v);
        }
        srid = srid == ValueNull.INSTANCE && list(g) != null ? list(g)[1] : srid;
      }
    }
    return box[0] > box[2] ? ValueNull.INSTANCE : geometry(ValueInteger.get(2003), srid, null,
        array(INT, ValueInteger.get(1), ValueInteger.get(1003), ValueInteger.get(3)),
        array(NUM, Arrays.stream(box).mapToObj(ValueDouble::get).toArray(Value[]::new)));
  }

  /** SDO_RELATE(geom1, geom2, 'mask=M1+M2'): 'TRUE' if one of them holds for geom1 to geom2. */
  public static String relate(Value geom1, Value geom2, String params) {
    Geom a = geom(geom1, null), b = geom(geom2, null);
    boolean hit = false;
    for (String m : param(params, "mask", null).toUpperCase(Locale.ROOT).split("[+ ]+")) {
      hit |= a != null && b != null && switch (m) {
        case "ANYINTERACT" -> intersects(a, b);
        case "EQUAL" -> covers(a, b) && covers(b, a);
        case "CONTAINS" -> inside(b, a, false);
        case "COVERS" -> inside(b, a, true);
        case "INSIDE" -> inside(a, b, false);
        case "COVEREDBY" -> inside(a, b, true);
        default -> throw new IllegalArgumentException("SDO_RELATE mask not supported: " + m);
      };
    }
    return hit ? "TRUE" : "FALSE";
  }

  /** SDO_GEOM.SDO_DISTANCE(geom1, geom2, tolerance, 'unit=M'). */
  public static Double distance(Value geom1, Value geom2, double tolerance, String params) {
    Geom a = geom(geom1, null), b = geom(geom2, null);
    if (a == null || b == null || a.segs.isEmpty() || b.segs.isEmpty()) {
      return null;
    } else if (a.srid != 8307 && a.srid != 4326) {
      return distance(a, b);
    }
    String unit = param(params, "unit", "M").toUpperCase(Locale.ROOT);
    double meters = switch (unit) {
      case "M", "METER" -> 1;
      case "KM", "KILOMETER" -> 1000;
      case "MILE" -> 1609.344;
      default -> throw new IllegalArgumentException("SDO_DISTANCE unit not supported: " + unit);
    };
    double[] origin = {a.segs.get(0)[0], a.segs.get(0)[1]};
    return distance(geom(geom1, origin), geom(geom2, origin)) / meters;
  }

  /** SDO_WITHIN_DISTANCE(geom1, geom2, 'distance=D unit=M'): 'TRUE' if SDO_DISTANCE <= D. */
  public static String withinDistance(Value geom1, Value geom2, String params) {
    Double d = distance(geom1, geom2, 0, params);
    return d != null && d <= Double.parseDouble(param(params, "distance", null)) ? "TRUE" : "FALSE";
  }

  // --- H2 values

  private static TypeInfo row(Object... namesAndTypes) {
    LinkedHashMap<String, TypeInfo> fields = new LinkedHashMap<>();
    for (int i = 0; i < namesAndTypes.length; i += 2) {
      fields.put((String) namesAndTypes[i], (TypeInfo) namesAndTypes[i + 1]);
    }
    return TypeInfo.getTypeInfo(Value.ROW, -1, -1, new ExtTypeInfoRow(fields));
  }

  private static Value to(Value v, TypeInfo type) {
    return v == null || v == ValueNull.INSTANCE ? ValueNull.INSTANCE : v.convertTo(type);
  }

  private static Value array(TypeInfo type, Value... elements) {
    return elements == null ? ValueNull.INSTANCE : ValueArray.get(type,
        Arrays.stream(elements).map(e -> to(e, type)).toArray(Value[]::new), null);
  }

  private static Value[] list(Value v) { // the fields of a ROW, the elements of an ARRAY, or null
    return v == null || v == ValueNull.INSTANCE ? null : ((ValueCollectionBase) v).getList();
  }

  private static double[] numbers(Value v) { // NULL elements: NaN
    Value[] l = list(v);
    return l == null ? new double[0] : Arrays.stream(l).mapToDouble(e -> e == ValueNull.INSTANCE
        ? Double.NaN : e.getDouble()).toArray();
  }

  private static int integer(Value v) {
    return v == ValueNull.INSTANCE ? 0 : v.getInt();
  }

  /** The least (sign -1) or greatest (1) ordinate dim (1: x, 2: y) of the geometry. */
  private static Double mbr(Value geom, int dim, int sign) {
    Geom g = geom(geom, null);
    return g == null || g.segs.isEmpty() ? null : sign * g.segs.stream()
        .flatMapToDouble(s -> DoubleStream.of(sign * s[dim - 1], sign * s[dim + 1])).max()
        .orElse(0);
  }

  /** The geometry's points, lines and polygon rings (x, y) as segments, null for NULL; with an
   *  origin (longitude, latitude), in meters east and north of it. */
  private static Geom geom(Value g, double[] origin) {
    Value[] f = list(g);
    if (f == null) {
      return null;
    }
    Geom r = new Geom(integer(f[1]), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    int gtype = integer(f[0]), dims = Math.max(2, gtype / 1000);
    double[] o = numbers(f[4]), e = numbers(f[3]);
    if (o.length == 0) { // the point, if any
      o = numbers(f[2]);
      e = o.length == 0 ? o : new double[] {1, 1, 1};
      dims = 3;
    } else if (e.length == 0) {
      e = new double[] {1, gtype % 10 == 3 ? 1003 : gtype % 10 == 2 ? 2 : 1, 1};
    }
    for (int i = 0; i + 2 < e.length; i += 3) { // element triplets: offset, etype, interpretation
      int from = (int) e[i] - 1, to = i + 5 < e.length ? (int) e[i + 3] - 1 : o.length;
      int etype = (int) e[i + 1] % 1000; // 1003 outer ring, 2003 inner ring: 3
      double[] c = new double[(to - from) / dims * 2];
      for (int k = 0; k < c.length; k++) {
        c[k] = o[from + k / 2 * dims + k % 2];
        c[k] = origin == null ? c[k] : k % 2 == 1 ? (c[k] - origin[1]) * METERS_PER_DEGREE
            : Math.IEEEremainder(c[k] - origin[0], 360) * Math.cos(Math.toRadians(origin[1]))
            * METERS_PER_DEGREE;
      }
      if (etype == 3 && e[i + 2] == 3 && c.length == 4) { // rectangle given by two corners
        c = new double[] {c[0], c[1], c[2], c[1], c[2], c[3], c[0], c[3], c[0], c[1]};
      }
      add(r, etype, c);
    }
    return r;
  }

  private static void add(Geom g, int etype, double[] c) { // etype 1 point(s), 2 line, 3 ring
    int n = c.length;
    for (int i = 0; i + (etype == 1 ? 1 : 3) < n && etype <= 3; i += 2) {
      double[] s = etype == 1 ? new double[] {c[i], c[i + 1], c[i], c[i + 1]}
          : Arrays.copyOfRange(c, i, i + 4);
      g.segs.add(s);
      if (etype == 3) {
        g.rings.add(s);
      }
    }
    if (etype == 2 && n >= 4 && (c[0] != c[n - 2] || c[1] != c[n - 1])) {
      g.ends.add(new double[] {c[0], c[1], c[0], c[1]});
      g.ends.add(new double[] {c[n - 2], c[n - 1], c[n - 2], c[n - 1]});
    }
  }

  // --- plane geometry

  private static double pointToSegment(double x, double y, double[] s) {
    double dx = s[2] - s[0], dy = s[3] - s[1], l2 = dx * dx + dy * dy;
    double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - s[0]) * dx + (y - s[1]) * dy) / l2));
    return Math.hypot(x - s[0] - t * dx, y - s[1] - t * dy);
  }

  private static double side(double[] s, double x, double y) { // signed distance from s's line
    double l = Math.hypot(s[2] - s[0], s[3] - s[1]);
    double d = l == 0 ? 0 : ((s[2] - s[0]) * (y - s[1]) - (s[3] - s[1]) * (x - s[0])) / l;
    return Math.abs(d) <= EPS ? 0 : d;
  }

  private static boolean crosses(double[] s, double[] r) { // in one point inside both
    return side(s, r[0], r[1]) * side(s, r[2], r[3]) < 0
        && side(r, s[0], s[1]) * side(r, s[2], s[3]) < 0;
  }

  private static double gap(double[] s, double[] r) { // least distance of an end to the other
    return Math.min(Math.min(pointToSegment(s[0], s[1], r), pointToSegment(s[2], s[3], r)),
        Math.min(pointToSegment(r[0], r[1], s), pointToSegment(r[2], r[3], s)));
  }

  private static boolean meet(double[] s, double[] r) {
    return crosses(s, r) || gap(s, r) <= EPS;
  }

  private static boolean on(List<double[]> segs, double[] p) {
    return segs.stream().anyMatch(s -> pointToSegment(p[0], p[1], s) <= EPS);
  }

  private static boolean inRings(Geom g, double[] p) {
    return g.rings.stream().filter(s -> (s[1] > p[1]) != (s[3] > p[1])
        && p[0] < s[0] + (p[1] - s[1]) * (s[2] - s[0]) / (s[3] - s[1])).count() % 2 == 1;
  }

  private static boolean interior(Geom g, double[] p) {
    return !on(g.rings, p) && (inRings(g, p) || on(g.segs, p) && !on(g.ends, p));
  }

  private static List<double[]> samples(List<double[]> segs) { // vertices and midpoints
    return segs.stream().flatMap(s -> Stream.of(s, new double[] {s[2], s[3]},
        new double[] {(s[0] + s[2]) / 2, (s[1] + s[3]) / 2})).toList();
  }

  private static boolean intersects(Geom a, Geom b) {
    return a.segs.stream().anyMatch(s -> inRings(b, s) || b.segs.stream().anyMatch(r -> meet(s, r)))
        || b.segs.stream().anyMatch(s -> inRings(a, s));
  }

  private static boolean covers(Geom a, Geom b) { // b lies in a's interior and boundary
    return samples(b.segs).stream().allMatch(p -> on(a.segs, p) || inRings(a, p))
        && b.segs.stream().noneMatch(s -> a.rings.stream().anyMatch(r -> crosses(s, r)))
        && samples(a.rings).stream().noneMatch(p -> inRings(b, p) && !on(b.rings, p));
  }

  /** b in a, not equal, interiors meet, b touching a's boundary (COVERS) or not (CONTAINS). */
  private static boolean inside(Geom b, Geom a, boolean touching) {
    boolean boundary = b.segs.stream()
        .anyMatch(s -> Stream.concat(a.rings.stream(), a.ends.stream()).anyMatch(r -> meet(s, r)));
    return boundary == touching && covers(a, b) && !covers(b, a)
        && samples(b.segs).stream().anyMatch(p -> interior(a, p));
  }

  private static double distance(Geom a, Geom b) {
    return intersects(a, b) ? 0 : a.segs.stream()
        .flatMapToDouble(s -> b.segs.stream().mapToDouble(r -> gap(s, r))).min().orElse(0);
  }

  private static String param(String params, String key, String dflt) { // key=value in params
    Matcher m = Pattern.compile("(?i)(?<![\\w$#])" + key + "\\s*=\\s*([^\\s,]+)")
        .matcher(params == null ? "" : params);
    if (m.find()) {
      return m.group(1);
    } else if (dflt == null) {
      throw new IllegalArgumentException("No " + key + "= in '" + params + "'");
    }
    return dflt;
  }
}
