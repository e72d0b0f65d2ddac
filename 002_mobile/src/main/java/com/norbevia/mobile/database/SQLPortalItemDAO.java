/*
 * Manages MOB_PORTALITEMS rows: it inserts them with a generated PORTALITEM_ID, deletes them by
 * ID, and loads them by ID, by store ID, CM path or source path, or through a user's favourites
 * link table. The favourite methods build on insertPortalItem, listFavourites and deletePortalItem
 * instead of issuing SQL of their own. Every query goes through the shared ISQLDatabase, binding
 * values positionally and collecting PortalItemRow objects in an accumulator. Most methods log
 * failures and rethrow them as CMException with a numeric code. The three user portal item methods
 * at the end perform no work.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper2;
import com.norbevia.mobile.vm.VM;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class SQLPortalItemDAO implements IPortalItemDAO
{
	private static final Class CLASS = SQLPortalItemDAO.class;
	
	/**
	 * Limit handed to CMStringHelper2.utf8Truncate for the stored DESCRIPTION.
	 */
	private static final int MAX_DESCRIPTION_SIZE = 500;
	
	private static final String SQL_INSERT_PORTALITEM = "INSERT INTO MOB_PORTALITEMS (LABEL, STORE_ID, CM_PATH, SOURCE_PATH, DESCRIPTION, PORTALITEM_TYPE) VALUES(?, ?, ?, ?, ?, ?)";
	private static final String SQL_DELETE_PORTALITEM = "DELETE FROM MOB_PORTALITEMS WHERE PORTALITEM_ID=?";
	private static final String SQL_GET_PORTALITEM_BY_ID = "SELECT PORTALITEM_ID, LABEL, STORE_ID, CM_PATH, SOURCE_PATH, DESCRIPTION, PORTALITEM_TYPE FROM MOB_PORTALITEMS WHERE (PORTALITEM_ID = ?)";
	/**
	 * Despite its name, this prefix ends at WHERE and is completed by getPortalItem with a
	 * condition on STORE_ID, CM_PATH or SOURCE_PATH.
	 */
	private static final String SQL_GET_PORTALITEM_BY_STOREID = "SELECT PORTALITEM_ID, LABEL, STORE_ID, CM_PATH, SOURCE_PATH, DESCRIPTION, PORTALITEM_TYPE FROM MOB_PORTALITEMS WHERE ";
	private static final String SQL_PORTALITEM_LABEL = "SELECT LABEL FROM MOB_PORTALITEMS WHERE (STORE_ID = ?)";
	/**
	 * Ends with a space so that the ORDER BY clause can be appended directly.
	 */
	private static final String SQL_GETUSERPORTALITEMS = "SELECT r.PORTALITEM_ID, r.LABEL, r.STORE_ID, r.CM_PATH, r.SOURCE_PATH, r.DESCRIPTION, r.PORTALITEM_TYPE FROM MOB_PORTALITEMS r, MOB_USER_PORTALITEM ur WHERE (ur.PORTALITEM_ID=r.PORTALITEM_ID) AND (ur.USER_ID=?) AND (ur.USER_PORTALITEM_TYPE=?) ";
	private static final String SQL_GETUSERPORTALITEMS_ORDER_CLAUSE = "ORDER BY r.PORTALITEM_ID DESC";

	private final ISQLDatabase database;
	
	
	public SQLPortalItemDAO(ISQLDatabase database)
	{
		this.database = database;
	}
	
	
	@Override
	public PortalItemRow addFavourite(int userId, C8.PortalItem item) throws CMException
	{		
		// Only these three item type codes are accepted; any other type throws
		// IllegalArgumentException before anything is written.
		if ((item.itemType != 51) && (item.itemType != 57) && (item.itemType != 56))
		{
			throw new IllegalArgumentException("The item to be set as a favourite must be a report.");
		}
		
		int portalItemID = insertPortalItem(item.defaultName, item.storeID, item.cmPath, item.sourcePath, item.defaultDescription, item.itemType);
		// The row is built from the caller's values, not re-read. Its description is therefore the
		// untruncated item.defaultDescription, which may be null, while the stored value is "" or
		// cut to MAX_DESCRIPTION_SIZE.
		PortalItemRow portalItem = new PortalItemRow(portalItemID, item.defaultName, item.storeID, item.cmPath, item.sourcePath, item.defaultDescription, item.itemType);
		
		return portalItem;
	}

	
	@Override
	public void deleteFavourites(int userId) throws CMException
	{
		// Items are deleted one at a time, in the PORTALITEM_ID-descending order that
		// listFavourites returns. An exception ends the loop, so later items are not attempted.
		PortalItemRow[] pi = listFavourites(userId);
		
		for (int i = 0; i < pi.length; i++)
			deleteFavourite(userId, pi[i]);
	}

	
	@Override
	public void deleteFavourite(int userId, PortalItemRow pi) throws CMException
	{
		// Deletes by PORTALITEM_ID alone; userId does not narrow which row is removed.
		deletePortalItem(pi.getPortalItemID());
	}
	
	
	@Override
	public void deletePortalItem(final int id) throws CMException
	{
		try
		{
			database.executeCommittedUpdate(SQL_DELETE_PORTALITEM, new DefaultPreparedStatementParameterizer()
			{
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception
				{
					int i = 1;
					
					statement.setInt(i++, id);
					
					return false;
				}
			}, null, null);
		}
		catch(Exception ex)
		{
			String details = "Error deleting";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1121, details, ex);
		}		
	}
	
	
	@Override
	public PortalItemRow[] listFavourites(final int userId) throws CMException
	{
		final List favs = new ArrayList();

		// The second parameter binds USER_PORTALITEM_TYPE to 1. This method has no catch block, so
		// whatever executeQuery throws reaches the caller unwrapped.
		database.executeQuery(SQL_GETUSERPORTALITEMS + SQL_GETUSERPORTALITEMS_ORDER_CLAUSE, new DefaultPreparedStatementParameterizer()
		{
			@Override
			public boolean parameterize(PreparedStatement statement) throws Exception
			{
				int i = 1;
				
				statement.setInt(i++, userId);
				statement.setInt(i++, 1);
				
				return false;
			}
		}, 
		new IResultSetAccumulator()
		{
			@Override
			public IResultSetAccumulator.Action accumulate(ResultSet rs) throws Exception
			{
				PortalItemRow pi = new PortalItemRow(rs);
				
				favs.add(pi);
				
				return IResultSetAccumulator.CONTINUE;
			}
		});		
		
		// Returns an empty array, never null, when the user has no linked items.
		return (PortalItemRow[]) favs.toArray(new PortalItemRow[favs.size()]);
	}

	
	@Override
	public int insertPortalItem(final String label, final String storeID, final String cmPath, final String sourcePath, final String description, final int portalItemType)
		throws CMException
	{
		try
		{
			int id = database.executeUpdate(SQL_INSERT_PORTALITEM, new DefaultPreparedStatementParameterizer()
			{
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception
				{
					int i = 1;
					
					// A null description is stored as an empty string. Any other description is
					// cut by utf8Truncate to MAX_DESCRIPTION_SIZE before it is bound.
					String desc = ((description!=null)?CMStringHelper2.utf8Truncate(description, MAX_DESCRIPTION_SIZE):"");
					
					statement.setString(i++, label);
					statement.setString(i++, storeID);
					statement.setString(i++, cmPath);
					statement.setString(i++, sourcePath);
					statement.setString(i++, desc);
					statement.setInt(i++, portalItemType);
					
					return false;
				}
			}, "MOB_PORTALITEMS", "PORTALITEM_ID");
			
			return id;
		}
		catch(Exception ex)
		{
			String details = "error inserting portal item";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1123, details, ex);
		}
	}
	
	
	@Override
	public PortalItemRow getPortalItem(final int portalItemID)
		throws CMException
	{
		try
		{
			final List portalItems = new ArrayList(1);

			database.executeQuery(SQL_GET_PORTALITEM_BY_ID, new DefaultPreparedStatementParameterizer()
			{
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception
				{
					int i = 1;
					
					statement.setInt(i++, portalItemID);
					
					return false;
				}
			}, 
			new IResultSetAccumulator()
			{
				@Override
				public IResultSetAccumulator.Action accumulate(ResultSet rs) throws Exception
				{
					PortalItemRow pi = new PortalItemRow(rs);
					
					portalItems.add(pi);
					
					// Returning STOP after the first row means at most one PortalItemRow is built.
					return IResultSetAccumulator.STOP;
				}
			});	
			
			if (portalItems.size() == 0)
				return null;
			
			return (PortalItemRow) portalItems.get(0);
		}
		catch(Exception ex)
		{
			String details = "error loading portal item";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1128, details, ex);
		}
	}
		
	
	@Override
	public PortalItemRow getPortalItem(final String storeID, final String cmPath, final String sourcePath)
		throws CMException
	{

		String sqlStatement = null; 
		// Declared final and assigned in every branch that reaches the query, so the anonymous
		// parameterizer can capture it.
		final String whereValue; 
		
		try
		{
			final List portalItems = new ArrayList(1);
			
			// Uses the first non-null, non-empty key in the order storeID, cmPath, sourcePath. For
			// example, storeID "" with cmPath "/a" queries "... WHERE CM_PATH = ?" bound to "/a".
			if (storeID != null && !storeID.equals(""))
			{
				sqlStatement = "STORE_ID = ?";
				whereValue = storeID;
			}
			else if(cmPath != null && !cmPath.equals(""))
			{
				sqlStatement = "CM_PATH = ?";
				whereValue = cmPath;
			}
			else if(sourcePath != null && !sourcePath.equals(""))
			{
				sqlStatement = "SOURCE_PATH = ?";
				whereValue = sourcePath;
			}
			else
			{
				// With no usable key, null is returned without querying the database.
				return null;
			}

			// Only a fixed column name is appended to the SQL; the caller's value is always bound
			// as a parameter.
			database.executeQuery(SQL_GET_PORTALITEM_BY_STOREID + sqlStatement, new DefaultPreparedStatementParameterizer()
			{
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception
				{
					int i = 1;
					
					statement.setString(i++, whereValue);
					
					return false;
				}
			}, 
			new IResultSetAccumulator()
			{
				@Override
				public IResultSetAccumulator.Action accumulate(ResultSet rs) throws Exception
				{
					PortalItemRow pi = new PortalItemRow(rs);
					
					portalItems.add(pi);
					
					return IResultSetAccumulator.STOP;
				}
			});	
			
			if (portalItems.size() == 0)
				return null;
			else
				return (PortalItemRow) portalItems.get(0);
			
		}
		catch(Exception ex)
		{
			String details = "error loading portal item";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1128, details, ex);
		}
	}
	
	
	@Override
	public String getPortalItemLabel(final String storeID) throws CMException
	{
		try
		{			
			// A one-element array lets the anonymous accumulator set the label. If no row matches,
			// the method returns "". A matching row whose LABEL is SQL NULL yields null.
			final String[] label = { "" };

			database.executeQuery(SQL_PORTALITEM_LABEL, new DefaultPreparedStatementParameterizer()
			{
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception
				{
					int i = 1;
					
					statement.setString(i++, storeID);
					
					return false;
				}
			}, 
			new IResultSetAccumulator()
			{
				@Override
				public IResultSetAccumulator.Action accumulate(ResultSet rs) throws Exception
				{
					// Only the first matching row's LABEL is read before STOP.
					label[0] = rs.getString(1);
					
					return IResultSetAccumulator.STOP;
				}
			});	

			return label[0];
		}
		catch(Exception ex)
		{
			String details = "Error querying for portal item label";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1128, details, ex);
		}
	}
	
	
	/**
	 * Performs no database work, so favourites are never linked to a user by this class.
	 */
	@Override
	public void insertUserPortalItem(int userID, int portalItemID, int portalItemType)
		throws CMException
	{
		//Empty stub
	}	
	
	
	public void removeUserPortalItem(int userID, int portalItemID, int portalItemType)
		throws CMException
	{
		//Empty stub
	}
	
	
	public void updateUserPortalItem(int userID, int portalItemID, int portalItemType)
		throws CMException
	{
		//Empty stub
	}
}
