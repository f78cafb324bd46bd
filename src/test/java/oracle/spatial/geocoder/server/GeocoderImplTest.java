package oracle.spatial.geocoder.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.MatchMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The admin calls of a geocoder made from a copy of the web application's config file.
 */
public class GeocoderImplTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static String street(GeocoderImpl gc, String street) throws Exception
  {
    GeocoderAddress addr = new GeocoderAddress();
    addr.unformattedAddressLines = new String[] {street, "San Francisco CA"};
    addr.matchMode = new MatchMode("DEFAULT");
    ArrayList ret = gc.geocode(addr);
    String s = ((GeocoderAddress)ret.get(0)).street;
    return s == null ? "" : s;
  }

  @Test
  public void statusConfigSetConfigAndReload() throws Exception
  {
    Path file = tmp.getRoot().toPath().resolve("geocodercfg.xml");
    String cfg = Files.readString(Path.of("src/main/webapp/WEB-INF/config/geocodercfg.xml"));
    Files.writeString(file, cfg);
    GeocoderImpl gc = new GeocoderImpl(new GeocoderConfigList(file.toFile(), new File("src/main/webapp").getAbsolutePath() + File.separator));

    int n = gc.getStatus().totalRequests;
    assertEquals("MAIN ST", street(gc, "150 Mains St"));
    assertEquals(n + 1, gc.getStatus().totalRequests);
    assertTrue(gc.getConfig(), gc.getConfig().contains("jdbc_sid=\"gcdemo\""));

    // five leading characters must match: MAINS no longer finds MAIN ST
    String strict = cfg.replace("cache_postal_code=\"true\"", "cache_postal_code=\"true\" fuzzy_leading_chars=\"5\"");
    gc.setConfig(strict);
    assertEquals(strict, Files.readString(file));
    assertEquals("", street(gc, "150 Mains St"));

    // back to the web application's config, which the web server's tests in this JVM share
    Files.writeString(file, cfg);
    gc.reload();
    assertEquals("MAIN ST", street(gc, "150 Mains St"));

    try
    {
      gc.setConfig("<GeocoderConfig>");
      fail();
    }
    catch (GeocoderException e)
    {
      assertTrue(e.description, e.description.startsWith("XML parse error"));
    }
    // a config that does not parse leaves the file as it was
    assertEquals(cfg, Files.readString(file));
  }

  @Test
  public void releaseClosesAPooledConnection() throws Exception
  {
    ConnectionManager cm = new ConnectionManager();
    Connection conn = cm.getConnection("localhost", "1521", "gcdemo", "scott", "tiger", "thin");
    cm.release(conn);
    assertTrue(conn.isClosed());
  }
}
