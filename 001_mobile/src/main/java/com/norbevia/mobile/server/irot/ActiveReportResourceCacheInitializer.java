package com.norbevia.mobile.server.irot;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CompressionHelper;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.database.RenderState;
import com.norbevia.mobile.database.ResourceRow;
import com.norbevia.mobile.server.core.ReportResourceHelper;
import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Initializes and populates the active report resource hash cache.
 * If a render for the current active report resources does not exist then
 * a new render is created and populated with the resources found in the
 * template directory.
 */

public class ActiveReportResourceCacheInitializer implements IActiveReportResourceCacheInitializer {
    private final URI templatePath;
    private final IMobileDatabase database;
    private final String irotVersion;
    private ActiveReportResourceCache cache;
    private IRenderRow arResourceRender;

    /**
     * The constructor sets up path to be searched via the templatesPath
     * variable and the irot version that must be found/created.
     */
    public ActiveReportResourceCacheInitializer(String irotVersion, String templatesPath,
            IMobileDatabase database) {
        this.templatePath = new File(templatesPath).toURI();
        this.database = database;
        this.irotVersion = irotVersion;
    }

    @Override
    public void initializeCache() throws CMException {
        VM.log(getClass(), 1, "Active Report Cache Initializer initializeCache begin"); //$NON-NLS-1$
        // Each call replaces the cache instance, but the data lives in the shared static map.
        cache = new ActiveReportResourceCache();
        boolean newRender = checkForARResourceRender();

        if (newRender) {
            // If an existing render wasn't found then the resources need to be
            // walked on the file system to populate the render.
            populateCacheFromTemplateFiles();
            // The render is marked complete only after files are stored; files that failed are
            // only logged and do not stop completion.
            completeRender();
        }
        else {
            populateCacheFromRender();
        }

        VM.log(getClass(), 1, "Active Report Cache Initializer initializeCache finished"); //$NON-NLS-1$
    }

    /**
     * Queries the database to see if an existing render has already been created for
     * the current version of active report resources. If a matching render can't be
     * found then a new one is created. If extraneous renders with different irot versions
     * are found they are cleaned up. In case of creating a new render a flag is returned
     * to signal that the render needs to be populated with active report resources
     * found on disk.
     *
     * @return a boolean indicating if a new render that requires resources to be
     * populated was created.
     *
     * @throws CMException
     */
    private boolean checkForARResourceRender() throws CMException {

        boolean newRender = false;
        IRenderRow[] arResourceRenders = null;

        try {
            // Source code 6 identifies active report resource renders, and createARResourceRender
            // uses the same value.
            arResourceRenders = database.getRendersBySource(6);
        }
        catch (CMException cme) {
            throw new CMException(cme.getErrorCode(), "error retrieving current AR resource renders", cme); //$NON-NLS-1$
        }

        if (arResourceRenders != null && arResourceRenders.length > 0) {
            arResourceRender = getExistingVersionRender(arResourceRenders);

            if (arResourceRender == null) {
                try {
                    arResourceRender = createARResourceRender();
                    newRender = true;
                }
                catch (CMException cme) {
                    throw new CMException(cme.getErrorCode(), "error creating new AR resource render", cme); //$NON-NLS-1$
                }
            }

            // Runs after the matching render was nulled out of the array, so only renders with
            // other versions are deleted.
            cleanExtraResourceRenders(arResourceRenders);
        }
        else {
            try {
                arResourceRender = createARResourceRender();
                newRender = true;
            }
            catch (CMException cme) {
                throw new CMException(cme.getErrorCode(), "error creating new AR resource render", cme); //$NON-NLS-1$
            }
        }
        return newRender;
    }

    /**
     * Given an array of renders determines if a render with the current IROT version
     * exists. The matching render is removed from the array.
     *
     * @param arResourceRenders
     * @return The render iff it exists. Null iff not found.
     */
    private IRenderRow getExistingVersionRender(IRenderRow[] arResourceRenders) {
        IRenderRow render = null;

        for (int i = 0; i < arResourceRenders.length; i++) {
            // Only the first render with a matching label is kept and nulled out; later duplicates
            // stay in the array and are deleted.
            if (irotVersion.equals(arResourceRenders[i].getStringField(RenderRow.RenderField.LABEL))) {
                if (render == null) {
                    render = arResourceRenders[i];
                    arResourceRenders[i] = null;
                }
            }
        }

        return render;
    }

    /**
     * Creates render in the database to cache AR resources.
     *
     * @return The render that was created.
     * @throws CMException
     */
    private IRenderRow createARResourceRender() throws CMException {
        // The portal item label is the IROT version, which getExistingVersionRender later matches
        // against.
        int ppID = database.insertPortalItem(irotVersion, null, null, null, null,
                50);
        IRenderRow renderRow = new RenderRow();
        renderRow.setField(RenderRow.RenderField.PORTALITEM_ID, ppID);
        renderRow.setField(RenderRow.RenderField.SOURCECODE, 6);
        renderRow = database.insertRender(renderRow);
        return renderRow;
    }

    /**
     * Deletes every render still left in the given array.
     *
     * @param arResourceRenders
     * @throws CMException
     */
    private void cleanExtraResourceRenders(IRenderRow[] arResourceRenders) throws CMException {
        for (int i = 0; i < arResourceRenders.length; i++) {
            if (arResourceRenders[i] != null) {
                VM.log(getClass(), 1, "Active Report Cache Initializer cleanExtraResourceRenders renderID: " //$NON-NLS-1$
                        + arResourceRenders[i].getIntField(RenderRow.RenderField.RENDERID));
                // The -1 argument is passed for every deletion here.
                database.deleteRender(arResourceRenders[i].getIntField(RenderRow.RenderField.RENDERID), -1);
            }
        }
    }

    /**
     * Walk all resources in template directory and populate the render with them as well as
     * the in memory cache with their hash values.
     */
    private void populateCacheFromTemplateFiles() {
        ArrayList<File> files = new ArrayList<File>();
        // An unreadable or missing directory yields no files, so the new render is completed
        // empty.
        listAllFilesUnderDir(new File(templatePath), files);

        for (File file : files) {
            // Keys are paths relative to the template directory with '/' separators, as URI paths
            // are.
            String key = getRelativePath(file);
            try {
                String hash = processResource(file, key);
                cache.cacheHashValue(key, hash);
            }
            catch (Exception e) {
                VM.log(getClass(), 0, "Failed to cache IROT resource:" + key + " - " + e.getMessage());
            }
        }
    }

    /**
     * Find all resource files that need to be cached at start up
     *
     * @param dir -
     *                directory to search under
     * @param files -
     *                all found files in the directory
     */
    private void listAllFilesUnderDir(File dir, ArrayList<File> files) {
        File[] fl = dir.listFiles();
        if (fl != null) {
            for (int i = 0; i < fl.length; i++) {
                if (fl[i].isDirectory()) {
                    listAllFilesUnderDir(fl[i].getAbsoluteFile(), files);
                }
                else {
                    files.add(fl[i]);
                }
            }
        }
    }

    /**
     * Get the relative path of the given file from the current template path
     */
    private String getRelativePath(File aFile) {
        String relative = templatePath.relativize(aFile.toURI()).getPath();
        return relative;
    }

    /**
     * Compress file and add it to the IROT render
     */
    private String processResource(File file, String path) throws IOException, CMException {
        String hashValue = null;
        byte[] compressedBytes = null;
        InputStream is = new FileInputStream(file);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // The stream is closed in finally even when copying fails.
            ReportResourceHelper.copyContent(is, baos);
        }
        finally {
            is.close();
        }

        compressedBytes = CompressionHelper.compress(baos.toByteArray());
        // The hash is taken over the compressed bytes, so it changes if the compression output
        // changes.
        hashValue = DigestUtils.md5Hex(compressedBytes);
        database.insertResource(arResourceRender.getIntField(RenderRow.RenderField.RENDERID), path, hashValue,
                compressedBytes, 16, -1, -1, -1, -1, -1);

        return hashValue;
    }
    /**
     * Iterate over DB resources and cache path and hash value to memory
     *
     * @throws CMException
     */
    private void populateCacheFromRender() throws CMException {
        // Only resources stored with format 16 are loaded.
        int[] arPlumbingFormat = {16};
        ResourceRow[] resources = database.getResourceList(arResourceRender.getIntField(RenderRow.RenderField.RENDERID),
                arPlumbingFormat);
        for (ResourceRow resource : resources) {
            cache.cacheHashValue(resource.getPath(), resource.getHash());
        }
    }

    /*
     * Sets state column to complete
     */
    private void completeRender() throws CMException {
        // The update row carries only the status and the render id.
        database.updateRenderRow(new RenderRow().setField(RenderRow.RenderField.STATUS, RenderState.COMPLETE.getCode()).setField(
                RenderRow.RenderField.RENDERID, arResourceRender.getIntField(RenderRow.RenderField.RENDERID)));
    }
}
