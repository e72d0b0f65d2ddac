-- The table SchemaUpgrader locks in exclusive mode while it upgrades the schema (run for
-- DB2 z/OS only).
CREATE TABLE LOCK_FOR_UPGRADE (
	LOCK_ID INTEGER
);
