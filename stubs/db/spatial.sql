-- Registers the stand-ins for Oracle Spatial's SQL functions (Java class db.Spatial) in the H2
-- database stand-in; run as SA by /db/init.sql. Unqualified Oracle names go to PUBLIC, which is on
-- every data user's schema search path. DETERMINISTIC lets H2 fold a call with constant arguments
-- into a constant: for the constructors a typed ROW, usable like a column value ((g).SDO_POINT.X).
CREATE SCHEMA IF NOT EXISTS MDSYS;
CREATE SCHEMA IF NOT EXISTS SDO_GEOM;
CREATE SCHEMA IF NOT EXISTS SDO_TUNE;

CREATE ALIAS IF NOT EXISTS MDSYS.SDO_POINT_TYPE DETERMINISTIC FOR 'db.Spatial.pointType';
CREATE ALIAS IF NOT EXISTS MDSYS.SDO_GEOMETRY DETERMINISTIC FOR 'db.Spatial.geometry';
CREATE ALIAS IF NOT EXISTS MDSYS.SDO_KEYWORDARRAY DETERMINISTIC FOR 'db.Spatial.keywordArray';
CREATE ALIAS IF NOT EXISTS PUBLIC.SDO_KEYWORDARRAY DETERMINISTIC FOR 'db.Spatial.keywordArray';
CREATE ALIAS IF NOT EXISTS PUBLIC.SDO_RELATE DETERMINISTIC FOR 'db.Spatial.relate';
CREATE ALIAS IF NOT EXISTS PUBLIC.SDO_WITHIN_DISTANCE DETERMINISTIC FOR 'db.Spatial.withinDistance';
CREATE ALIAS IF NOT EXISTS SDO_GEOM.SDO_DISTANCE DETERMINISTIC FOR 'db.Spatial.distance';
CREATE ALIAS IF NOT EXISTS SDO_GEOM.SDO_MIN_MBR_ORDINATE DETERMINISTIC FOR 'db.Spatial.minMbrOrdinate';
CREATE ALIAS IF NOT EXISTS SDO_GEOM.SDO_MAX_MBR_ORDINATE DETERMINISTIC FOR 'db.Spatial.maxMbrOrdinate';
CREATE ALIAS IF NOT EXISTS SDO_TUNE.EXTENT_OF FOR 'db.Spatial.extentOf';
