/*
 * Thin facade that builds a SQLUserDAO over the given database and forwards each user call to it
 * unchanged. The calls cover adding a user by search path with an optional unique id, looking a
 * user up by search path or numeric id, listing all users, reading the last-updated string and
 * setting the unique id. Any CMException from the DAO propagates as is.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.model.data.User;

import java.util.List;

public class UserManager {

    private final IUserDAO userDAO;

    public UserManager(ISQLDatabase database) {
        userDAO = new SQLUserDAO(database);
    }

    public User addUser(String searchPath) throws CMException {
        return userDAO.addUser(searchPath);
    }

    public User addUser(String searchPath, String uniqueUserId) throws CMException {
        return userDAO.addUser(searchPath, uniqueUserId);
    }

    public User getUser(String searchPath) throws CMException {
        return userDAO.getUser(searchPath);
    }

    public User getUser(int id) throws CMException {
        return userDAO.getUser(id);
    }

    public List listAllUsers() throws CMException {
        return userDAO.listAllUsers();
    }

    public String getLastUpdated(int userID) throws CMException {
        return userDAO.getLastUpdated(userID);
    }

    public void setUniqueUserId(int userID, String uniqueUserId) throws CMException {
        userDAO.setUniqueUserId(userID, uniqueUserId);
    }
}
