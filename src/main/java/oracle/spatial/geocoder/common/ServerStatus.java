package oracle.spatial.geocoder.common;

import java.io.Serializable;

/**
 * Status of a running geocoder server.
 */
public class ServerStatus implements Serializable
{
  /** KB */
  public int totalMemory = 0;
  /** KB */
  public int freeMemory = 0;
  /** ms */
  public int averageResponseTime = 0;
  /** seconds since start */
  public int uptime = 0;
  public int totalRequests = 0;
}
