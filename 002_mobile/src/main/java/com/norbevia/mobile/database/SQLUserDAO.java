/*
 * Reads and writes user rows in MOB_USERS through the injected ISQLDatabase. Each user is
 * identified by a generated USER_ID, and its search path is stored in the CAM_ID column. Adding a
 * user inserts a row and returns a User built from the generated id. Lookups by search path or by
 * id return the first matching row or null. Other methods list all users, format a user's
 * LAST_UPDATED timestamp and change its unique id. Every database failure is logged and rethrown
 * as a CMException with a numeric code.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper2;
import com.norbevia.mobile.model.data.User;
import com.norbevia.mobile.vm.VM;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SQLUserDAO implements IUserDAO {
	private static final String SQL_LIST_ALL_USERS = "SELECT CAM_ID, USER_ID, UNIQUE_USER_ID FROM MOB_USERS";
	/**
	 * ORDER BY USER_ID, together with the accumulator stopping after one row, means that when
	 * several rows share a search path, the one with the lowest USER_ID is returned.
	 */
	private static final String SQL_GET_USER = "SELECT USER_ID, UNIQUE_USER_ID FROM MOB_USERS WHERE CAM_ID=? ORDER BY USER_ID";
	private static final String SQL_GET_USER_BY_ID = "SELECT CAM_ID, UNIQUE_USER_ID FROM MOB_USERS WHERE USER_ID=?";
	/**
	 * LAST_UPDATED is not set here, so whatever it holds for a new row comes from the table
	 * definition.
	 */
	private static final String SQL_INSERT_USER = "INSERT INTO MOB_USERS(CAM_ID, DEVICE_ID, UNIQUE_USER_ID) VALUES( ?, ?, ? )";
	private static final String SQL_GET_LASTUPDATED_TIME = "SELECT LAST_UPDATED FROM MOB_USERS WHERE USER_ID=?";
	private static final String SQL_UPDATE_UNIQUE_USER_ID = "UPDATE MOB_USERS SET UNIQUE_USER_ID=? WHERE USER_ID=?";

	private static final Class CLASS = SQLUserDAO.class;
	
	private final ISQLDatabase database;

	public SQLUserDAO(ISQLDatabase database) {
		this.database = database;
	}
	
	/**
	 * Delegates with a null unique id, which is bound to UNIQUE_USER_ID as given.
	 */
	@Override
	public User addUser(String searchPath) throws CMException {
		return addUser(searchPath, null);
	}

	/**
	 * The int returned by executeUpdate, given the table and key column, becomes the User's id;
	 * nothing checks for an existing row with the same search path.
	 */
	@Override
	public User addUser(final String searchPath, final String uniqueUserId) throws CMException {
		try {
			int id = database.executeUpdate(SQL_INSERT_USER, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setString(i++, searchPath);
					// DEVICE_ID is always stored as an empty string by this method.
					statement.setString(i++, "");
					statement.setString(i++, uniqueUserId);
					return false;
				}
			}, "MOB_USERS", "USER_ID");
			return new User(searchPath, id, uniqueUserId);
		}
		catch (Exception ex) {
			String details = "error inserting user";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1141, details, ex);
		}
	}
	
	/**
	 * Returns null when no row has this CAM_ID; the User keeps the argument as its search path
	 * rather than reading it back.
	 */
	@Override
	public User getUser(final String searchPath) throws CMException {
		final List l = new ArrayList(1);
		try {
			database.executeQuery(SQL_GET_USER, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setString(i++, searchPath);
					return false;
				}
			}, new IResultSetAccumulator() {
				@Override
				public Action accumulate(ResultSet resultSet) throws Exception {
					int i = 1;
					l.add(new User(searchPath, resultSet.getInt(i++), resultSet.getString(i++)));
					return IResultSetAccumulator.STOP;
				}
			});
			if (l.size() == 0)
				return null;
	
			return (User) l.get(0);
		}
		catch (Exception ex) {
			String details = "error loading user record";
			VM.log(CLASS, 0, details,ex);
			throw new CMException(1139, details, ex);
		}
	}
	
	/**
	 * Builds the User from CAM_ID and UNIQUE_USER_ID, reusing the argument as the id; returns null
	 * when no row matches.
	 */
	@Override
	public User getUser(final int id) throws CMException {
		final List l = new ArrayList(1);
		try {
			database.executeQuery(SQL_GET_USER_BY_ID, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setInt(i++, id);
					return false;
				}
			}, new IResultSetAccumulator() {
				@Override
				public Action accumulate(ResultSet resultSet) throws Exception {
					int i = 1;
					l.add(new User(resultSet.getString(i++), id, resultSet.getString(i++)));
					return IResultSetAccumulator.STOP;
				}
			});
			if (l.size() == 0)
				return null;
	
			return (User) l.get(0);
		}
		catch (Exception ex) {
			String details = "error loading user record";
			VM.log(CLASS, 0, details,ex);
			throw new CMException(1139, details, ex);
		}		
	}
	
	/**
	 * Returns the list that was filled, which is empty when the table has no rows; each row's
	 * columns are read by position in the order CAM_ID, USER_ID, UNIQUE_USER_ID.
	 */
	@Override
	public List listAllUsers() throws CMException {
		final List l = new ArrayList();
		IResultSetAccumulator accumulator = new IResultSetAccumulator() {
			@Override
			public Action accumulate(ResultSet resultSet) throws Exception {
				int i = 1; 
				l.add(new User(resultSet.getString(i++), resultSet.getInt(i++), resultSet.getString(i++)));
				return IResultSetAccumulator.CONTINUE;
			}
		};
		
		try {
			// The two-argument executeQuery is used because the statement has no parameters to
			// bind.
			database.executeQuery(SQL_LIST_ALL_USERS, accumulator);
			return l;
		}
		catch (Exception ex) {
			String details = "error loading user record";
			VM.log(CLASS, 0, details,ex);
			throw new CMException(1139, details, ex);
		}
	}

	/**
	 * Returns null when the user row is missing; otherwise the first LAST_UPDATED timestamp,
	 * formatted to milliseconds by CMStringHelper2.
	 */
	@Override
	public String getLastUpdated(final int userID) throws CMException {
		final List l = new ArrayList(1);
		try {
			database.executeQuery(SQL_GET_LASTUPDATED_TIME, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setInt(i++, userID);
					return false;
				}
			}, new IResultSetAccumulator() {
				@Override
				public Action accumulate(ResultSet resultSet) throws Exception {
					l.add(resultSet.getTimestamp(1));
					return IResultSetAccumulator.STOP;
				}
			});
			if(l.size() == 0) {
				return null;
			}
			else {
				return CMStringHelper2.formatDateTimeWithMiliSeconds((Date) l.get(0));
			}
		}
		catch (Exception ex) {
			String details = "error loading sync time record";
			VM.log(CLASS, 0, details,ex);
			throw new CMException(1120, details, ex);
		}
	}
	
	/**
	 * The number of rows updated is not checked, so an unknown userID leaves the table unchanged
	 * without an error from this code.
	 */
	@Override
	public void setUniqueUserId(final int userID, final String uniqueUserId) throws CMException {
		try {
			database.executeUpdate(SQL_UPDATE_UNIQUE_USER_ID, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setString(i++, uniqueUserId);
					statement.setInt(i++, userID);
					return false;
				}
			}, null, null);
		}
		catch (Exception ex) {
			String details = "error updating unique user id";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1121, details, ex);
		}
	}
}
