/*
 * Declares the calls a location based server offers: liveness and status checks, reading,
 * replacing and reloading its XML configuration, single and batch geocoding that return lists of
 * results, and closing its database connections.
 */
package oracle.spatial.geocoder.common;

import java.rmi.RemoteException;
import java.util.ArrayList;

import oracle.xml.parser.v2.XMLDocument;

/**
 * Administration and geocoding calls of a location based server.
 */
public interface LBServer
{
  public String ping() throws RemoteException;

  public boolean reset() throws Exception;

  public boolean reload() throws Exception;

  public ServerStatus getStatus() throws RemoteException;

  public XMLDocument getConfigXML() throws RemoteException;

  public String getConfig() throws RemoteException;

  public void setConfig(String xmlConfigDoc) throws Exception;

  public ArrayList geocode(GeocoderAddress addr) throws LBSException;

  public ArrayList batchGeocode(ArrayList addrs) throws LBSException;

  public void closeConnections();
}
