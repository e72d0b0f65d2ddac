// Stand-in for the BI bus SDK bean BaseClass: the base of every content store object.
package com.norbevia.developer.schemas.bibus._3;

public class BaseClass implements java.io.Serializable {
    private TokenProp defaultName;
    private DateTimeProp modificationTime;
    private ClassEnumProp objectClass;
    private NmtokenArrayProp permissions;
    private StringProp searchPath;
    private GuidProp storeID;

    public BaseClass() { }

    public TokenProp getDefaultName() { return defaultName; }
    public void setDefaultName(TokenProp defaultName) { this.defaultName = defaultName; }

    public DateTimeProp getModificationTime() { return modificationTime; }
    public void setModificationTime(DateTimeProp modificationTime) { this.modificationTime = modificationTime; }

    public ClassEnumProp getObjectClass() { return objectClass; }
    public void setObjectClass(ClassEnumProp objectClass) { this.objectClass = objectClass; }

    public NmtokenArrayProp getPermissions() { return permissions; }
    public void setPermissions(NmtokenArrayProp permissions) { this.permissions = permissions; }

    public StringProp getSearchPath() { return searchPath; }
    public void setSearchPath(StringProp searchPath) { this.searchPath = searchPath; }

    public GuidProp getStoreID() { return storeID; }
    public void setStoreID(GuidProp storeID) { this.storeID = storeID; }
}
