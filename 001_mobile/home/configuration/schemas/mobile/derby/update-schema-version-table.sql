-- Adds the SUBMINOR column to a schema version table that has only MAJOR and MINOR (read by
-- SchemaUpgrader as subminor "NEW").
ALTER TABLE MOB_SCHEMA_VERSION ADD COLUMN SUBMINOR VARCHAR(10);
