/*
 * Keeps a per-user inbox of render pages, mapping each render ID to its downloaded pages' metadata
 * and cache file names, and serves it through IInboxSource. On construction a background task
 * scans the cache for .db and .dbz files whose names carry the current user ID and loads them into
 * the map. setInbox cancels the previous sync and queues a SyncInboxRunnable, which drops renders
 * missing from the new ID set, deletes their cache files, then fetches missing pages through
 * downloadRender. It posts progress events and notifies the listener along the way. Most reads and
 * writes of the inbox map and the in-progress set happen under the shared lock object, and query
 * methods copy results out under it.
 */
package com.norbevia.mobile.inbox;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.common.CMIntSet;
import com.norbevia.mobile.common.IResourceManager;
import com.norbevia.mobile.common.IntMap;
import com.norbevia.mobile.common.MobileServiceProxy;
import com.norbevia.mobile.event.Event;
import com.norbevia.mobile.event.IEventManager;
import com.norbevia.mobile.jzlib.ZInputStream;
import com.norbevia.mobile.model.data.Render;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.vm.ClientMemDatabase;
import com.norbevia.mobile.vm.IVMCache;
import com.norbevia.mobile.vm.IVMReader;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMOptions;
import com.norbevia.mobile.vm.VMRender;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

public class S2Inbox implements IInboxSource
{
    /**
     * Passed as the source class to every VM.log call in this file.
     */
    private static final Class CLASS = S2Inbox.class;

    private final MobileServiceProxy mobileServiceProxy;
    private final IThreadPool threadPool;
    /**
     * Guards the inbox map, the inProgress set and the constructor scan's snapshot of the
     * listener.
     */
    private final Object lock = new Object();
    private final IVMCache cache;
    private final IEventManager eventManager;
    private final IResourceManager resourceManager;
    private final VMOptions options;
    
    /**
     * One page of a render, either downloaded or loaded from the cache. The compressed flag
     * decides how cache.readDB opens the file, and filename is the cache key used both to read the
     * page back and to delete it.
     */
    private static class InboxEntry
    {
        public Render meta;
        public boolean marked;
        public boolean compressed;
        public String filename;
    }

    /**
     * Two-level map from render ID to an IntMap of page index to InboxEntry, plus a separate table
     * of known page counts per render. size, keys, contains and remove work on renders, not on
     * pages.
     */
    private static class EntryMap{
        protected IntMap subitems;
        protected Hashtable pageCounts;

        EntryMap(){
            subitems = new IntMap();
            pageCounts = new Hashtable();
        }
        
        public void put(int renderID, IntMap entry){
            subitems.put(renderID, entry);
        }
        
        /**
         * Set page count for render.
         */
        public void setPageCountOfRender( int renderID, int pageCount ){
            // Hashtable needs objects, so both values are boxed; a later call for the same render
            // overwrites the stored count.
            pageCounts.put( new Integer(renderID), new Integer( pageCount ) );
        }
        
        /**
         * get page count for render, 1 if not found.
         */
        public int getPageCountOfRender( int renderID ){
            Integer pageCount = (Integer)pageCounts.get( new Integer(renderID) );
            if( pageCount != null ){
                return pageCount.intValue();                       
            }else{
                // Treats a render with no recorded count as single-page, so
                // isRenderCompletelyDownloaded then checks page 0 only. Entries loaded from the
                // cache at startup never get a count recorded here.
                return 1;
            }
        }

        /**
         * The page map is created on the first page of a render; putting it back into subitems is
         * required for a new map and harmless for an existing one. Putting the same page index
         * twice replaces the earlier entry.
         */
        public void put(int renderID, int pageIndex, InboxEntry entry){
            IntMap entryMap = (IntMap) subitems.get(renderID);
            if(null == entryMap){
                entryMap=new IntMap();
            } 
            entryMap.put(pageIndex, entry);
            subitems.put(renderID, entryMap);
        }

        public IntMap get(int renderID){
            return (IntMap) subitems.get(renderID);
        }

        public InboxEntry get(int renderID, int pageIndex){
            IntMap entryMap = (IntMap) subitems.get(renderID);
            if(null == entryMap){
                return null;
            }else{
                return (InboxEntry) entryMap.get(pageIndex);
            }
        }

        /**
         * Builds a new top-level map and copies each page map with IntMap.copy. The copy's
         * page-count table starts empty, so getPageCountOfRender on the copy returns 1.
         */
        public EntryMap copy(){
            EntryMap copyMap= new EntryMap();
            for(IntMap.IntEnumeration e=subitems.keys();e.hasMoreElements();)
            {
                int key = e.nextElement();
                IntMap value = (IntMap) subitems.get(key);
                if (value != null)
                {
                    copyMap.subitems.put(key, value.copy());
                }
            }
            
            return copyMap;
        }

        /**
         * A render counts as complete only if it has a page map and every index from 0 to count-1
         * is present. Example: with a count of 3 and pages 0 and 2 stored, the loop finds page 1
         * missing and returns false.
         */
        public boolean isRenderCompletelyDownloaded(int renderID)
        {
            if( !subitems.contains( renderID ) ){
                return false;
            }

            int count = getPageCountOfRender( renderID );

            for( int i = 0; i < count ; i++)
            {
                if( get( renderID, i ) ==  null )
                {
                    return false;
                }
            }

            return true;
        }
        
        public boolean contains(int renderID){
            return subitems.contains(renderID);
        }
        
        public int size(){
            return subitems.size();
        }

        public void remove(int renderID){
            subitems.remove(renderID);
        }

        public IntMap.IntEnumeration keys(){
            return subitems.keys();
        }
    } 

    /**
     * Live inbox state shared by the sync task, the startup scan and the query methods.
     */
    private final EntryMap inbox = new EntryMap();
    /**
     * Holds render IDs the sync task is currently working on; an ID is added before its download
     * and removed in the finally block.
     */
    private final CMIntSet inProgress = new CMIntSet( 10 );
    
    /**
     * Null until setListener is called. It gets inboxChanged(true) after additions,
     * inboxChanged(false) after removals, and inboxIsAccurate at the end of a sync.
     */
    private IInboxSource.Listener inboxListener = null;
    /**
     * A value of -1 means no render status has been requested; the background refresh reads this
     * to decide whether to keep the status it fetches.
     */
    private int requestedRenderID = -1;
    private int requestedRenderStatus = 0;

    /**
     * One sync pass against a new set of render IDs. The cancel flag is checked between steps, so
     * a cancelled pass returns early and leaves its work partly done.
     */
    private class SyncInboxRunnable implements Runnable
    {
        private final CMIntSet newInboxItems;
        private boolean cancel;

        public SyncInboxRunnable(CMIntSet newInboxItems)
        {
            this.newInboxItems = newInboxItems;
        }

        public void cancel()
        {
            cancel = true;
        }

        public void run()
        {
            try
            {
                // Skips the whole pass if setInbox already replaced this task before it started.
                if (cancel) return;
                
                // make a local copy of our current inbox, and delete old
                // items
                // from the actual inbox
                boolean needToSignalInboxListener = false;
                
                EntryMap entriesToDelete;
                
                // obtain the lock in order to do our map-subtraction
                synchronized (lock)
                {
                    // Copies the inbox and removes every ID in the new set, so only renders absent
                    // from the new set are left. Example: inbox {5, 7, 9} and new set {7, 9, 11}
                    // leave {5}, which is then removed from the live inbox.
                    entriesToDelete = inbox.copy();

                    for (int i = 0; i < newInboxItems.getCount(); ++i)
                    {
                        entriesToDelete.remove(newInboxItems.get(i));
                    }

                    // now that we have a map containing only items not in our
                    // new
                    // inbox, remove these items from the actual inbox too!
                    IntMap.IntEnumeration e = entriesToDelete.keys();
                    while (e.hasMoreElements())
                    {
                        needToSignalInboxListener = true;     
                        // Removes from the live map while enumerating the copy, so the enumeration
                        // is not disturbed.
                        inbox.remove(e.nextElement());
                    }
                }
                
                if (cancel) return;
                
                // The listener is called outside the lock, after removals are done.
                if (needToSignalInboxListener && inboxListener != null)
                {
                    inboxListener.inboxChanged( false ); 
                }
                
                if (cancel) return;
                
                // go through our inbox and delete all of the local
                // cache files for the items that have been removed

                for (IntMap.IntEnumeration it = entriesToDelete.keys();
                	it.hasMoreElements();)
                {
                	// Each value of the removed map is a render's page map; each page's cache file
                	// is deleted, and a failed delete is logged without stopping the loop.
                	IntMap im = (IntMap) it.nextValue();
                	for (IntMap.IntEnumeration it2 = im.keys();
                    	it2.hasMoreElements();)
                	{
                		if (cancel) return;
                
                		InboxEntry ie = (InboxEntry) it2.nextValue();
                    	try
                    	{
                    		cache.delete(ie.filename);
                    	}
                    	catch (Throwable t)
                    	{
                    		VM.log(CLASS, 2, "error deleting render '"
                    				+ ie.filename + "'", t);
                    	}
                	}
                }
                

                if (cancel) return;

                boolean needToPostFinalSynchronizedToolip = false;

                // Post the initial progress tool tip
                if (newInboxItems.getCount() != inbox.size())
                {
                    String detail = resourceManager.formatString(
                            CMIDs.SYNC_DOWNLOADING_X_PERCENT_COMPLETE,
                            new String[] { Integer.toString( Math.min((inbox
                                    .size() * 100) / newInboxItems.getCount(),
                                    100) ) });

                    eventManager
                            .postEvent(new Event(this, 14, detail));

                    VM.log(CLASS, 0, detail);

                    // The closing "synchronized" message is shown only if this starting message
                    // was shown and no download later failed, since both catch blocks reset the
                    // flag.
                    needToPostFinalSynchronizedToolip = true;
                }

                for(int i = 0;i < newInboxItems.getCount();i++){

                    int renderID = newInboxItems.get(i);

                    if (cancel) return;

                    boolean needToDownload = false;

                    synchronized (lock)
                    {
                    	// If this render is not completely downloaded, we need to download it
                        needToDownload = !inbox.isRenderCompletelyDownloaded( renderID );
                        if (cancel) return;
                        inProgress.add(renderID);
                    }

                    int pageCount = 0;

                    if(needToDownload){

                        try{

                            if (cancel) return;

                            // First check if this is a render we already have
                            // metadata for.  If so, we don't need to re-download it.
                            if(inbox.get( renderID, 0 ) != null)
                            {
                                pageCount = inbox.getPageCountOfRender( renderID );
                            }
                            else
                            {
                                pageCount = downloadRender( renderID, 0, newInboxItems );
                                inbox.setPageCountOfRender( renderID, pageCount );
                            }

                            // A count of zero or less skips the page loop. Otherwise pages 1 to
                            // pageCount-1 are fetched if missing; for example, a count of 3
                            // fetches pages 1 and 2.
                            if( pageCount > 0 ){

                                for(int j = 1; j < pageCount ; j++)
                                {
                                    if (cancel) return;

                                    if( inbox.get( renderID, j ) ==  null ){
                                        downloadRender( renderID, j, newInboxItems );
                                    }
                                }
                            }

                        }catch( CMException cme ){
                            // A CMException is reported as its localized message with the render
                            // ID appended, both logged and posted as an event; later renders in
                            // the set are still processed.
                            if (cancel) return;

                            String msg= cme.getLocalizedMessage(resourceManager) +
                            " (" + renderID + ")";

                            VM.log(CLASS, 2, msg);

                            eventManager.postEvent(new Event(this, 14,
                                msg));

                            needToPostFinalSynchronizedToolip = false;
                        }catch(Throwable t){

                            if (cancel) return;

                            // Any other failure is reported through resource string 2031, filled
                            // with the render ID and the exception text.
                            String msg= resourceManager.formatString(
                                    Integer.toString(2031), new String[] {
                                    Integer.toString(renderID), t.toString() });

                            VM.log(CLASS, 3, msg);

                            eventManager.postEvent(new Event(this, 14,
                                msg));

                            needToPostFinalSynchronizedToolip = false;
                        }finally{

                            if (cancel) return;

                            synchronized( lock ){
                                // Runs whether the download succeeded or failed, and is done under
                                // the lock like the matching add.
                                inProgress.remove(renderID);
                            }
                        }

                    }
                }

                if (cancel) return;
                
                // Reached only after every ID in the new set has been handled, and tells the
                // listener that the inbox now matches that set.
                inboxListener.inboxIsAccurate(); // set inbox to be 'accurate'

                if (cancel) return;

                if( needToPostFinalSynchronizedToolip ){

                    String detail = resourceManager.loadString(CMIDs.SYNC_SYNCHRONIZED);
                    eventManager.postEvent(new Event(this, 14, detail));
                    VM.log(CLASS, 0, detail);
                }

            }catch (Throwable t){
                // An unexpected error ends the pass with a log entry only; no event is posted.
                VM.log(CLASS, 3,
                "unexpected error while processing new inbox", t);

            }
        }
    }

    /**
     * Downloads one page of a render into the cache and adds it to the inbox.
     * 
     * @return The number of pages in the db.  
     */
    private int downloadRender(int renderID, int pageIndex
        , CMIntSet newInboxItems) throws CMException, Throwable{

        // Holds the page count read from the downloaded page's metadata, which the caller records
        // when pageIndex is 0.
        int pageCount = 0;

        VM.log(CLASS, 3, "don't have render "+ renderID +
            ", page " + pageIndex + "; getting it");

        byte[] bytes;

        // download the db
        int[] totalLength = new int[1];

        // The first call fills totalLength[0] with the full size and returns the first chunk; the
        // chunk may be shorter than the full size.
        bytes = mobileServiceProxy.downloadDB(renderID, pageIndex
        		, totalLength, true , ITaskMonitor.NULL);

        // On a short first response, a buffer of the full size is allocated and the received
        // prefix is copied into it, then the remaining chunks are fetched at increasing offsets.
        if(bytes.length != totalLength[0]) {

            VM.log(CLASS, 3, "partial response; rcvd " +
                bytes.length + "/" + totalLength[0] + " bytes");

            // create a new copy of the response of the right size
            int offset = bytes.length;
            byte[] temp = new byte[totalLength[0]];
            System.arraycopy(bytes, 0, temp, 0, bytes.length); 
            bytes = temp;

            // download remaining response chunks until we have the whole file
            while (offset < totalLength[0]) {
                // notify the user of the progress

                String detail = resourceManager.formatString(
                    CMIDs.SYNC_DOWNLOADING_X_PERCENT_COMPLETE, new String[] {
                    Integer.toString( Math.min(
                        (((inbox.size() * 100) + (offset * 50 / totalLength[0]))
                        / newInboxItems.getCount()), 100 ) ) });

                // During chunked downloads the current page adds up to half a render's share:
                // (inbox.size()*100 + offset*50/total) / count. Example: 2 stored of 4, 300 of
                // 1000 bytes read gives (200+15)/4 = 53.
                eventManager.postEvent(new Event(this, 14, detail));

                VM.log(CLASS, 3, "downloading render "
                    + renderID + ", page " + pageIndex + " at offset "
                    + offset + "; " + detail);

                // This overload writes directly into bytes at offset and returns how many bytes it
                // added.
                int read = mobileServiceProxy.downloadDB(renderID, pageIndex,
                    bytes, offset, true, ITaskMonitor.NULL);

                offset += read;

                VM.log(CLASS, 3, "partial response; have "
                    + offset + "/" + totalLength[0] + " bytes");
            }
        }


        VM.log(CLASS, 3, "downloaded render "
            + renderID + ", page " + pageIndex);

        // notify the user of the progress (downloading completely) 

        String detail = resourceManager.formatString(
            CMIDs.SYNC_DOWNLOADING_X_PERCENT_COMPLETE
            , new String[] { Integer.toString( Math.min((
            (inbox.size() * 100 + 50) / newInboxItems.getCount()), 100 ))
            });

        // After the download the current page counts as half a render: (inbox.size()*100 + 50) /
        // count, so 2 stored of 4 gives 62.
        eventManager.postEvent(new Event(this, 14, detail));

        VM.log(CLASS, 0, detail);

        // add the new entry to the inbox
        InboxEntry entry = new InboxEntry();

        // Name format is renderID.userID.pageIndex.dbz, the same layout the startup scan parses.
        // Example: render 42, user 7, page 1 gives "42.7.1.dbz".
        entry.filename = Integer.toString(renderID)
            + "." + options.getUserID()+ "."
            + pageIndex + ".dbz";

        // copy the compressed render to our cache
        cache.writeDB(entry.filename, bytes);                    

        IVMReader db = ClientMemDatabase.fromInputStream(
            new ZInputStream(new ByteArrayInputStream(bytes)));

        VMRender render = new VMRender();

        render.openRender(renderID, db);

        entry.compressed = true;
        entry.meta = render.getMeta();
        // The metadata's size is replaced with the total downloaded byte count, which is the
        // compressed length.
        entry.meta.size = totalLength[0];

        pageCount = ( render.getMeta() == null) ? -1
            : render.getMeta().pageCount;

        synchronized (lock)
        {
            // Adding page 0 of a new render grows inbox.size() by one; adding later pages leaves
            // it unchanged.
            inbox.put(renderID, pageIndex, entry);
        }

        // we just added to the inbox, so we need to notify the next
        // layer up
        if (inboxListener != null)
        {
            VM.log(CLASS, 0, "notifying inbox of render " +
                renderID);
            
            inboxListener.inboxChanged(true);


        }

        VM.log(CLASS, 0, "done background task for render " +
            renderID);

        // Final percentage after the put: inbox.size()*100 / count. Example: going from 2 to 3
        // stored renders of 4 gives 75.
        detail = resourceManager.formatString(
            CMIDs.SYNC_DOWNLOADING_X_PERCENT_COMPLETE,
            new String[] { Integer.toString( Math.min((inbox.size() * 100) /
            newInboxItems.getCount(), 100 ) ) });

        // notify the user of the progress (caching complete) 

        eventManager.postEvent(new Event(this, 14, detail));

        VM.log(CLASS, 0, detail);

        return pageCount;
    }

    /**
     * The most recent sync task; setInbox replaces it and cancels the previous one.
     */
    private SyncInboxRunnable syncer;

    /**
     * Cancelling only sets a flag, so the old task can still run until its next cancel check while
     * the new one starts.
     */
    public void setInbox(CMIntSet newInboxItems)
    {
        VM.log(CLASS, 0, "received new inbox items");

        // cancel the previous synchronization task, if there was one
        cancelSync();

        // start a new one

        syncer = new SyncInboxRunnable(newInboxItems);

        threadPool.executeBackground(syncer);

    }

    private void cancelSync()
    {
        if (syncer != null) syncer.cancel();
    }

    /**
     * Stores the collaborators, then queues the cache scan in the background, so the constructor
     * returns before the inbox is filled.
     */
    public S2Inbox(MobileServiceProxy mobileServiceProxy, IThreadPool threadPool
        , IVMCache cache, IEventManager eventManager
        , IResourceManager resourceManager, VMOptions options) throws CMException
    {
    	this.mobileServiceProxy = mobileServiceProxy;
        this.threadPool = threadPool;
        this.cache = cache;
        this.eventManager = eventManager;
        this.resourceManager = resourceManager;
        this.options = options;

        threadPool.executeBackground(new Runnable()
        {
            public void run()
            {
                // read the cache
                // initialize the inbox

                boolean successful = true;

                try
                {
                    IVMCache.Entry[] entries = cache.list();

                    for (int i = 0; i < entries.length; ++i)
                    {
                        try
                        {
                            boolean isDB = false;
                            boolean isCompressed = false;

                            // Files ending in .db are read as uncompressed and files ending in
                            // .dbz as compressed; any other file is skipped.
                            if (entries[i].filename.endsWith(".db"))
                            {
                                isDB = true;
                                isCompressed = false;
                            }
                            else if (entries[i].filename.endsWith(".dbz"))
                            {
                                isDB = true;
                                isCompressed = true;
                            }

                            if (isDB)
                            {
                                VM.log(CLASS, 0, "reading cache entry '"
                                    + entries[i].filename + "'");

                                int userID = -1 ;
                                int pageIndex = 0 ;

                                // Parses renderID.userID.pageIndex.ext. Each later dot is searched
                                // from two characters past the previous one, so every field is at
                                // least one character. Example: "42.7.1.dbz" gives user "7" and
                                // page "1"; "42.7.db" has no third dot, so the page stays 0.
                                int dot1 = entries[i].filename.indexOf('.');

                                if( dot1 >= 0) {

                                    int dot2 = entries[i].filename.indexOf('.', dot1 + 2);

                                    if( dot2 >= (dot1 + 2 ) ){

                                        userID = Integer.parseInt(entries[i].filename.substring( dot1 + 1, dot2));

                                        int dot3 = entries[i].filename.indexOf( '.', dot2 + 2);

                                        if( dot3 >= ( dot2 +2 ) ){

                                            pageIndex = Integer.parseInt( entries[i].filename.substring( dot2 + 1, dot3 ));
                                        }
                                    }

                                }

                                // Only cache entries belonging to the current user are loaded.
                                if( options.getUserID() != null && options.getUserID().equalsIgnoreCase( String.valueOf(userID ))){

                                    int renderID = Integer.parseInt(entries[i].filename.substring(0, dot1));

                                    // The compressed flag from the extension tells readDB whether
                                    // to decompress; a null result skips the entry.
                                    IVMReader db = cache.readDB(entries[i].filename, isCompressed);

                                    if (db != null)
                                    {
                                        VMRender render = new VMRender();
                                        render.openRender(renderID, db);

                                        IInboxSource.Listener listener = null;

                                        InboxEntry entry = new InboxEntry();
                                        // overwrite size info from RENDER_META
                                        // with physical size on disk
                                        // (so you don't have to look at the .meta
                                        // file to get the size info)
                                        entry.meta = render.getMeta();
                                        // Uses the file's size on disk in place of the size stored
                                        // in the metadata.
                                        entry.meta.size = entries[i].size;
                                        entry.filename = entries[i].filename;
                                        entry.compressed = isCompressed;

                                        synchronized (lock)
                                        {
                                            inbox.put(renderID, pageIndex, entry);
                                            // The listener is read under the lock but called after
                                            // the lock is released.
                                            listener = inboxListener;
                                        }

                                        if (listener != null)
                                        {
                                            listener.inboxChanged(true);
                                        }
                                    }
                                }
                            }
                        }
                        catch (Throwable t)
                        {
                            String msg= resourceManager.formatString(
                                    Integer.toString(2031), new String[] {
                                    entries[i].filename, t.toString()});

                            VM.log(CLASS, 3, msg);

                            eventManager.postEvent(new Event(this, 14,
                                msg));

                            // A failure on one file is reported and marks the scan as
                            // unsuccessful, but the loop goes on to the next file.
                            successful = false;
                        }
                    }
                }
                catch (Throwable t)
                {
                    VM.log(CLASS, 2, "unexpected error while reading cache", t);

                    successful = false;
                }finally{

                    // One summary event is posted either way, choosing the success or the problem
                    // message.
                    if (successful)
                    {
                        eventManager.postEvent(new Event(this, 14,
                            resourceManager.loadString(CMIDs.INBOX_SUCCESSFULLY_REFRESHED_REPORTS)));
                    }
                    else
                    {
                        eventManager.postEvent(new Event(this, 14,
                            resourceManager.loadString(CMIDs.INBOX_PROBLEM_REFRESHING_REPORTS)));
                    }
                }
             }
        });
    }

    // IInboxSource methods

    public Render getMetadata(int renderID)
    {
        // Metadata is always taken from page 0 of the render.
        Render result = null;

        synchronized (lock)
        {
            InboxEntry entry = inbox.get(renderID, 0);
            result = (entry == null) ? null : entry.meta;
        }

        return result;
    }

    public VMRender getRender(int renderID, ITaskMonitor taskMonitor) 
    throws CMException
    {
        return getRender( renderID, 0, taskMonitor );
    }

    /**
     * Reports whether a specific page is stored, without opening the cache file.
     */
    public boolean checkIfRenderExists( int renderID, int pageIndex )
    {
        InboxEntry entry = null;
        boolean checkPassed = false;

        synchronized (lock){
            entry = inbox.get(renderID, pageIndex);
            checkPassed = (entry != null);
        }

        return checkPassed;
    }

    public VMRender getRender(int renderID, int pageIndex
    	, ITaskMonitor taskMonitor)
    throws CMException
    {
        InboxEntry entry = null;

        synchronized (lock){
            entry = inbox.get(renderID, pageIndex);
        }

        // Returns null both when the page is not in the inbox and when its cache file cannot be
        // read.
        if (entry == null) return null;

        IVMReader db = cache.readDB(entry.filename, entry.compressed);

        if (db == null) return null;

        VMRender render = new VMRender();
        render.openRender(renderID, db);

        return render;
    }


    public String getSyncMethod()
    {
        // Fixed sync method identifier reported by this source.
        return "2";
    }

    public int[] listRenders()
    {
        int[] renders;

        synchronized (lock)
        {
            // The array is sized and filled under the same lock, so its length matches the
            // enumerated keys; it holds render IDs, not pages.
            renders = new int[inbox.size()];

            int i = 0;

            for (IntMap.IntEnumeration e = inbox.keys();
                e.hasMoreElements();) {
                renders[i++] = e.nextElement();
            }
        }

        return renders;
    }

    public void refresh(ITaskMonitor taskMonitor) throws CMException
    {
        // Without a task monitor, the status query runs in the background and is kept only when a
        // render ID has been requested; with a monitor, getAbout runs synchronously instead.
        if( taskMonitor == null ){
            threadPool.executeBackground( new Runnable(){
                public void run(){
                    try{
                        if( requestedRenderID != -1 ){
                            requestedRenderStatus
                            	= mobileServiceProxy.getRenderStatus(
                            			null, false
                            			, requestedRenderID);
                        }else{
                            mobileServiceProxy.getRenderStatus( null
                            	, false
                            	, requestedRenderID );
                        }
                    }catch( CMException cme ){
                        VM.log( CLASS, 3, "couldn't refresh", cme );
                    }
                }
            });
        }else{
            mobileServiceProxy.getAbout( taskMonitor, false );
        }
        
        // Logged as soon as the method returns, even if the background query has not yet run.
        VM.log( CLASS, 0, "refreshed" );
    }
    
    public void setListener(IInboxSource.Listener listener)
    {
        this.inboxListener = listener;
    }
    
    public boolean enforceLeases()
    {
        return true;        
    }
    
    public int getRequestedRenderStatus( int renderID )
    {
        // Records the ID for the next background refresh and returns whatever status the last
        // refresh stored, which may belong to an earlier requested ID.
        this.requestedRenderID = renderID;
        return requestedRenderStatus;
    }
    
    public void clearRequestedRenderStatus()
    {
        // Resets the requested ID to none and the status to 0, so later background refreshes
        // discard their result.
        requestedRenderID = -1;
        requestedRenderStatus = 0;
    }

}
