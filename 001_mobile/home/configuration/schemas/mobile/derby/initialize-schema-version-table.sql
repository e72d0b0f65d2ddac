-- Creates the schema version table of a new database with its one row at version 00-000;
-- SchemaUpgrader then runs the upgrade-* steps from there. On an existing database the CREATE
-- fails and the script stops before the INSERT, which SchemaUpgrader tolerates.
CREATE TABLE MOB_SCHEMA_VERSION (
	MAJOR INTEGER NOT NULL,
	MINOR INTEGER NOT NULL,
	SUBMINOR VARCHAR(10)
);
INSERT INTO MOB_SCHEMA_VERSION (MAJOR, MINOR, SUBMINOR) VALUES (0, 0, '');
