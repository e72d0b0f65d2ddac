/*
 * Reads and writes device rows in MOB_DEVICES, keyed by USER_ID and DEVICE_ID, through the
 * ISQLDatabase given to the constructor. Each method hands the database an anonymous parameterizer
 * that binds its arguments in the SQL's placeholder order. Queries add an accumulator that copies
 * rows into a local list, stopping after one row for single lookups. Push IDs, registration times
 * and last-sync times set here drive the two bulk deletes. Every failure is logged through VM.log
 * and rethrown as CMException: 1121 for writes, 1120 or 1174 for reads.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.model.data.Device;
import com.norbevia.mobile.vm.VM;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SQLDeviceDAO implements IDeviceDAO {
	private static final String SQL_INSERT_DEVICE = "INSERT INTO MOB_DEVICES(DEVICE_ID, USER_ID, PUSH_ID, REGISTERED, KEY_BYTES, SYNC_METHOD) " + "VALUES( ?, ?, ?, ?, ?, ? )";
	private static final String SQL_UPDATE_DEVICE = "UPDATE MOB_DEVICES " + "SET SYNC_METHOD=?, PUSH_ID=?, REGISTERED=? " + "WHERE USER_ID=? AND DEVICE_ID=?";
	private static final String SQL_UPDATE_KEY = "UPDATE MOB_DEVICES SET KEY_TYPE=?, KEY_BYTES=? WHERE USER_ID=? AND DEVICE_ID=?";
	private static final String SQL_UPDATE_SYNC_METHOD = "UPDATE MOB_DEVICES SET SYNC_METHOD=? " + "WHERE USER_ID=? AND DEVICE_ID=?";
	private static final String SQL_UPDATE_LAST_SYNCED_TIME = "UPDATE MOB_DEVICES SET LAST_SYNCED=? " + "WHERE USER_ID=? AND DEVICE_ID=?";
	private static final String SQL_GET_LAST_SYNCED_TIME = "SELECT LAST_SYNCED FROM MOB_DEVICES " + "WHERE USER_ID=? AND DEVICE_ID=?";
	/**
	 * The column order is the order getDevice reads by index, and it matches the Device
	 * constructor arguments after deviceID and userID; moving a column means changing both places.
	 */
	private static final String SQL_GET_DEVICE = "SELECT DEVICE_PROFILE, KEY_TYPE, KEY_BYTES, SYNC_METHOD, PUSH_ID, REGISTERED, LAST_SYNCED " + "FROM MOB_DEVICES " + "WHERE USER_ID=? AND DEVICE_ID=?";
	/**
	 * Starts from CAM_ID in MOB_USERS, so every device of every user with that CAM_ID comes back.
	 * DEVICE_ID and USER_ID lead the list because no argument supplies them here.
	 */
	private static final String SQL_GET_DEVICES_BY_CAM = "SELECT d.DEVICE_ID, d.USER_ID, d.DEVICE_PROFILE, d.KEY_TYPE, d.KEY_BYTES, d.SYNC_METHOD, d.PUSH_ID, d.REGISTERED, d.LAST_SYNCED "
			+ "FROM MOB_USERS u INNER JOIN MOB_DEVICES d ON d.USER_ID = u.USER_ID " + "WHERE u.CAM_ID=?";
	// records whose REGISTERED is NULL are deleted as well
	private static final String SQL_DELETE_REGISTERED_BEFORE = "DELETE FROM MOB_DEVICES " + "WHERE PUSH_ID=? AND (REGISTERED < ? OR REGISTERED IS NULL)";
	private static final String SQL_UPDATE_PUSHID = "UPDATE MOB_DEVICES SET PUSH_ID=?, REGISTERED=? " + "WHERE USER_ID=? AND DEVICE_ID=?";
	/**
	 * A NULL LAST_SYNCED never satisfies LAST_SYNCED < ?, so devices that have never synced
	 * survive this delete.
	 */
	private static final String SQL_DELETE_DEVICES_NOT_SYNCED_SINCE = "DELETE FROM MOB_DEVICES " + "WHERE LAST_SYNCED < ?";
	/**
	 * Matches on DEVICE_ID alone, so the push ID is cleared for that device under every user.
	 */
	private static final String SQL_RESET_PUSHID_FOR_DEVICE = "UPDATE MOB_DEVICES SET PUSH_ID=NULL WHERE DEVICE_ID=?";

	/**
	 * Class passed to VM.log as the logging source; it is SQLUserDAO.class.
	 */
	private static final Class CLASS = SQLUserDAO.class;

	private final ISQLDatabase database;

	public SQLDeviceDAO(final ISQLDatabase database) {
		this.database = database;
	}

	/**
	 * Binds KEY_TYPE, then the whole key array as a blob through database.setBlobSpecial, then
	 * USER_ID and DEVICE_ID. A null key fails at key.length inside parameterize and, like any
	 * failure, is logged and rethrown as CMException 1121.
	 */
	@Override
	public void setKey(final String deviceID, final int userID, final String keyType, final byte[] key) throws CMException {
		try {
			database.executeUpdate(SQL_UPDATE_KEY, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(final PreparedStatement statement) throws Exception {
					// JDBC parameters are 1-based; each set call advances the counter, so the
					// binding order must follow the ? order in the SQL.
					int i = 1;
					statement.setString(i++, keyType);
					database.setBlobSpecial(statement, i++, key, 0, key.length, null);
					statement.setInt(i++, userID);
					statement.setString(i++, deviceID);
					return false;
				}
			}, null, null);
		} catch (final Exception ex) {
			final String details = "error updating key";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1121, details, ex);
		}
	}

	/**
	 * Inserts a row with an empty key blob and REGISTERED set to now, then builds the returned
	 * Device from the same values without reading the row back. One Date instance feeds both the
	 * column and the returned object so their times agree.
	 */
	@Override
	public Device addDevice(final String deviceID, final int userID, final String pushID, final String syncMethod) throws CMException {
		try {
			final Date now = new Date();
			database.executeUpdate(SQL_INSERT_DEVICE, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(final PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setString(i++, deviceID);
					statement.setInt(i++, userID);
					statement.setString(i++, pushID);
					statement.setTimestamp(i++, new Timestamp(now.getTime()));
					database.setBlobSpecial(statement, i++, new byte[0], 0, 0, null);
					statement.setString(i++, syncMethod);
					return false;
				}
			}, null, null);
			// DEVICE_PROFILE, KEY_TYPE and LAST_SYNCED are not in the INSERT, so the row takes the
			// table's defaults while the returned Device carries "", "" and null.
			return new Device(deviceID, userID, "", "", new byte[0], syncMethod, pushID, now, null);
		} catch (final Exception ex) {
			final String details = "error updating deviceID";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1121, details, ex);
		}
	}

	/**
	 * Overwrites sync method and push ID and refreshes REGISTERED to now for the one (USER_ID,
	 * DEVICE_ID) row. The argument order here is syncMethod before pushID, the reverse of
	 * addDevice.
	 */
	@Override
	public void updateDevice(final String deviceID, final int userID, final String syncMethod, final String pushID) throws CMException {
		try {
			final Date now = new Date();
			database.executeUpdate(SQL_UPDATE_DEVICE, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(final PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setString(i++, syncMethod);
					statement.setString(i++, pushID);
					statement.setTimestamp(i++, new Timestamp(now.getTime()));
					statement.setInt(i++, userID);
					statement.setString(i++, deviceID);
					return false;
				}
			}, null, null);
		} catch (final Exception ex) {
			final String details = "error updating updateDevice";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1121, details, ex);
		}
	}

	@Override
	public void resetPushIdsForDevice(final String deviceID) throws CMException {
		try {
			database.executeUpdate(SQL_RESET_PUSHID_FOR_DEVICE, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(final PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setString(i++, deviceID);
					return false;
				}
			}, null, null);
		} catch (final Exception ex) {
			final String details = "error updating resetPushIdsForDevice";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1121, details, ex);
		}
	}

	@Override
	public void setSyncMethod(final String deviceID, final int userID, final String syncMethod) throws CMException {
		try {
			database.executeUpdate(SQL_UPDATE_SYNC_METHOD, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(final PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setString(i++, syncMethod);
					statement.setInt(i++, userID);
					statement.setString(i++, deviceID);
					return false;
				}
			}, null, null);
		} catch (final Exception ex) {
			final String details = "error updating syncMethod";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1121, details, ex);
		}
	}

	/**
	 * updateTime must be non-null; its millisecond value becomes LAST_SYNCED, which getLastSynced
	 * reads back and deleteExpiredDevices compares against.
	 */
	@Override
	public void setLastSynced(final String deviceID, final int userID, final Date updateTime) throws CMException {
		try {
			database.executeUpdate(SQL_UPDATE_LAST_SYNCED_TIME, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(final PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setTimestamp(i++, new Timestamp(updateTime.getTime()));
					statement.setInt(i++, userID);
					statement.setString(i++, deviceID);
					return false;
				}
			}, null, null);
		} catch (final Exception ex) {
			final String details = "error updating sycronization time";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1121, details, ex);
		}
	}

	@Override
	public Date getLastSynced(final String deviceID, final int userID) throws CMException {
		// Anonymous classes may capture only effectively final locals, so the single result leaves
		// the accumulator through this one-slot list.
		final List<Timestamp> l = new ArrayList<Timestamp>(1);
		try {
			database.executeQuery(SQL_GET_LAST_SYNCED_TIME, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(final PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setInt(i++, userID);
					statement.setString(i++, deviceID);
					return false;
				}
			}, new IResultSetAccumulator() {
				@Override
				public Action accumulate(final ResultSet resultSet) throws Exception {
					l.add(resultSet.getTimestamp(1));
					// STOP ends reading after the first row, so if several rows matched only the
					// first would be used.
					return STOP;
				}
			});
			// no record, or a device that has never synced
			if (l.size() == 0 || l.get(0) == null)
				return null;
			// Copied into a plain java.util.Date so callers do not receive the Timestamp subclass.
			return new Date(l.get(0).getTime());
		} catch (final Exception ex) {
			final String details = "error loading sync time record";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1120, details, ex);
		}
	}

	/**
	 * Returns null when no row matches. deviceID and userID in the result come from the arguments,
	 * not the row; read failures use code 1174.
	 */
	@Override
	public Device getDevice(final String deviceID, final int userID) throws CMException {
		final List<Device> l = new ArrayList<Device>(1);
		try {
			database.executeQuery(SQL_GET_DEVICE, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(final PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setInt(i++, userID);
					statement.setString(i++, deviceID);
					return false;
				}
			}, new IResultSetAccumulator() {
				@Override
				public Action accumulate(final ResultSet resultSet) throws Exception {
					int i = 1;
					// Columns are read by position in SQL_GET_DEVICE order; KEY_BYTES goes through
					// database.getBlobBytes rather than the ResultSet directly.
					l.add(new Device(deviceID, userID, resultSet.getString(i++), resultSet.getString(i++), database.getBlobBytes(resultSet, i++), resultSet.getString(i++), resultSet
							.getString(i++), resultSet.getTimestamp(i++), resultSet.getTimestamp(i++)));
					return STOP;
				}
			});
			if (l.size() == 0)
				return null;
			return l.get(0);
		} catch (final Exception ex) {
			final String details = "error loading user record";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1174, details, ex);
		}
	}

	/**
	 * CONTINUE keeps the accumulator running over every row; no match yields an empty list, never
	 * null.
	 */
	@Override
	public List<Device> getDevicesByCamID(final String camID) throws CMException {
		final List<Device> l = new ArrayList<Device>();
		try {
			database.executeQuery(SQL_GET_DEVICES_BY_CAM, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(final PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setString(i++, camID);
					return false;
				}
			}, new IResultSetAccumulator() {
				@Override
				public Action accumulate(final ResultSet resultSet) throws Exception {
					int i = 1;
					l.add(new Device(resultSet.getString(i++), resultSet.getInt(i++), resultSet.getString(i++), resultSet.getString(i++), database.getBlobBytes(resultSet, i++), resultSet
							.getString(i++), resultSet.getString(i++), resultSet.getTimestamp(i++), resultSet.getTimestamp(i++)));
					return CONTINUE;
				}
			});
		} catch (final Exception ex) {
			final String details = "error loading user record";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1174, details, ex);
		}
		return l;
	}

	/**
	 * Deletes every row carrying this push ID, whatever its user or device, whose REGISTERED is
	 * strictly earlier than date. A row registered one millisecond before date goes; one
	 * registered exactly at date stays. A null pushID matches nothing, since PUSH_ID = NULL is
	 * never true in SQL.
	 */
	@Override
	public void removeDeviceRegisteredBefore(final String pushID, final Date date) throws CMException {
		try {
			database.executeUpdate(SQL_DELETE_REGISTERED_BEFORE, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(final PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setString(i++, pushID);
					statement.setTimestamp(i++, new Timestamp(date.getTime()));
					return false;
				}
			}, null, null);
		} catch (final Exception ex) {
			final String details = "error deleting record for pushID before date";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1121, details, ex);
		}
	}

	/**
	 * Leaves SYNC_METHOD untouched, unlike updateDevice. REGISTERED is stamped with the time
	 * parameterize runs, which moves the row's cutoff for removeDeviceRegisteredBefore.
	 */
	@Override
	public void setPushID(final String deviceID, final int userID, final String pushID) throws CMException {
		try {
			database.executeUpdate(SQL_UPDATE_PUSHID, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(final PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setString(i++, pushID);
					statement.setTimestamp(i++, new Timestamp(new Date().getTime()));
					statement.setInt(i++, userID);
					statement.setString(i++, deviceID);
					return false;
				}
			}, null, null);
		} catch (final Exception ex) {
			final String details = "error updating pushID";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1121, details, ex);
		}
	}

	@Override
	public void deleteExpiredDevices(final long expiryAgeInDays) throws CMException {
		// 1000 * 60 * 60 * 24 = 86,400,000 fits in int arithmetic; the multiplication by the long
		// expiryAgeInDays below is done in long.
		final long millisecondsPerDay = 1000 * 60 * 60 * 24;
		// For 30 days the cutoff is now minus 2,592,000,000 ms; 0 days deletes every device last
		// synced before now.
		final Long expiryTime = System.currentTimeMillis() - (expiryAgeInDays * millisecondsPerDay);
		try {
			database.executeUpdate(SQL_DELETE_DEVICES_NOT_SYNCED_SINCE, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(final PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setTimestamp(i++, new Timestamp(expiryTime));
					return false;
				}
			}, null, null);
		} catch (final Exception ex) {
			final String details = "error deleting expired devices";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1121, details, ex);
		}
	}
}
