-- Registers the stand-ins for the call specs of Oracle Spatial's PL/SQL package SDO_GCDR in the H2
-- database stand-in; run as SA by /db/init.sql. BATCH_GEOCODE is the project's own Java stored
-- procedure; the others go through the adapters of db.Gcdr (H2 can't pass oracle.sql.ARRAY or
-- SQLParserStub[] to a Java function).
CREATE SCHEMA IF NOT EXISTS SDO_GCDR;

CREATE ALIAS IF NOT EXISTS SDO_GCDR.BATCH_GEOCODE
  FOR 'oracle.spatial.geocoder.SQLGeocoderStub.batchGeocodeAddress';
CREATE ALIAS IF NOT EXISTS SDO_GCDR.GEOCODE FOR 'db.Gcdr.geocode';
CREATE ALIAS IF NOT EXISTS SDO_GCDR.REVERSE_GEOCODE FOR 'db.Gcdr.reverseGeocode';
CREATE ALIAS IF NOT EXISTS SDO_GCDR.PARSE_ADDRESS FOR 'db.Gcdr.parseAddress';
