-- Stand-in for the catalog of the database server, which cannot be had here: the parts that DESCRIBE
-- reads, added to a plain PostgreSQL (tried on 15). Loaded into database edb by start-postgres.sh.

-- pg_namespace with the column nspparent (0 for every schema); found first by unqualified names through
-- the search_path below
CREATE SCHEMA sys;
CREATE VIEW sys.pg_namespace AS SELECT n.*, 0::oid AS nspparent FROM pg_catalog.pg_namespace n;

-- a superuser may change pg_catalog for this session only: DESCRIBE also names pg_catalog.pg_namespace's
-- nspparent; schemas made later may hold NULL there, which only the empty package part reads
SET allow_system_table_mods = on;
CREATE TABLE pg_catalog.edb_package (pkgname name, pkgnamespace oid);
CREATE TABLE pg_catalog.pg_synonym (synname name, synobjschema name, synobjname name);
ALTER TABLE pg_catalog.pg_namespace ADD COLUMN nspparent oid NOT NULL DEFAULT 0;
RESET allow_system_table_mods;

ALTER DATABASE edb SET search_path = "$user", public, sys, pg_catalog;
