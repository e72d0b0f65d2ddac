/*
 * Describes one schema upgrade step: the version it starts from, the version it leads to, and an
 * execute method that applies it through a database and a transaction connection.
 */
package com.norbevia.mobile.database.internal.schemaupgraders;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.ISQLDatabase;
import com.norbevia.mobile.database.SchemaVersion;

import java.sql.Connection;

/**
 * Interface that represents steps to upgrade schema
 */
public interface UpgraderStep
{

    public abstract SchemaVersion getFromSchemaVersion();

    public abstract SchemaVersion getToSchemaVersion();

    public void execute(ISQLDatabase database, Connection transactionConnection) throws CMException;

}
