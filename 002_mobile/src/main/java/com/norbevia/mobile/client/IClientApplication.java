/*
 * Declares what each platform client must supply to the shared mobile code. This covers
 * dispatching work onto the UI thread and raising or clearing alerts, and callbacks for logon,
 * logoff, close and disposal. It also covers device and platform identity, creating caches,
 * painters, inbox sources and location providers, showing renders, and asking the user questions
 * or composing email.
 */
package com.norbevia.mobile.client;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.ITimer;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.inbox.IInboxSource;
import com.norbevia.mobile.location.ILocationProvider;
import com.norbevia.mobile.task.Callable;
import com.norbevia.mobile.vm.IVMCache;
import com.norbevia.mobile.vm.IVMPainter;
import com.norbevia.mobile.vm.VMPoint;
import com.norbevia.mobile.vm.VMRender;
import com.norbevia.mobile.vm.render.SceneManagerStack;

public interface IClientApplication
{

    /**
     * Interface fields are implicitly public static final; these give the names YES and NO to the
     * values 1 and 0.
     */
    static final int YES = 1;
    static final int NO = 0;

    public ITimer getTimer();

    public void dispose() throws CMException;

    /**
     * IThreadPool.execute*
     * (new CallableWrapper(new ExceptionalRunner(this, r))) Called in
     * EventListener.eventPerformed methods to inject a notification into the
     * UIThread.
     * 
     * @param c
     */
    public abstract void invokeOnUIThread(Callable c);

    /**
     * Use this thread to invoke the actual Alert/Toast.
     * 
     * IClientApplication.invokeOnUIThread(Callable c)
     * {
     * triggerAlert
     * }
     * 
     */
    public abstract void triggerNewRendersAlert();

    /**
     * Use this thread to invoke the actual Toast.
     * 
     * IClientApplication.invokeOnUIThread(Callable c)
     * {
     * toastTrigger();
     * }
     */
    public abstract void triggerInboxRefreshedAlert();

    /**
     * Use this thread to cancel the actual Alert/Toast
     */
    public abstract void untriggerNewRendersAlert();

    public abstract IInboxSource createInboxSource(String id, IVMCache cache) throws CMException;

    /**
     * ExceptionalRunner calls this with its own toString text as msg and whatever Throwable its
     * task raised, Errors included.
     */
    public abstract void onException(String msg, Throwable t);

    public abstract void onLogon() throws CMException;

    public abstract void onLogoff() throws CMException;

    public abstract void onClose() throws CMException;

    public abstract String getDeviceID();

    public abstract String getSupportedSyncMethods();

    public abstract void onCall(String number);

    public abstract void onLookUp(String location);

    /**
     * Builds an IVMCache from a type name and raw bytes; failures surface as CMException.
     */
    public abstract IVMCache createCache(String type, byte[] data) throws CMException;

    public abstract IVMPainter getPainter(VMRender r, IVMCache cache);

    public abstract VMPoint getScreenDimensions();

    public abstract void showRender(SceneManagerStack root) throws CMException;

    public abstract void removeRender() throws CMException;

    public abstract String getPlatformID();

    public abstract boolean locationServicesAreSupported();

    public abstract ILocationProvider createLocationProvider(IConfiguration cfg) throws CMException;

    /**
     * Returns an int rather than a boolean, which callers can compare with YES and NO.
     */
    public abstract int askYesNoQuestion(String question, String details);

    public abstract void composeEmail(String address, String subject);

    public abstract void dump(StringBuffer buffer);

}
