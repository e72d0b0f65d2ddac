/*
 * Holds the metadata of one rendered report, which fromRenderObject copies from a VMRender's meta
 * and timestamp. The source code constants fit in the low four bits that SOURCE_CODE_MASK keeps,
 * while PROMPTED_REPORT_FLAG sits at bit 4. For example, a prompted drillthrough is 16|2 = 18, and
 * 18 & 0xF = 2, which is SOURCE_CODE_DRILLTHROUGH.
 */
package com.norbevia.mobile.model.data;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.vm.VMRender;

import java.util.Date;

public final class Render {

    public static final int SOURCE_CODE_ADHOC = 0;
    public static final int SOURCE_CODE_SCHEDULED = 1;
    public static final int SOURCE_CODE_DRILLTHROUGH = 2;
    public static final int SOURCE_CODE_DRILL_UP_DOWN = 3;

    /**
     * The PROMPTED_REPORT_FLAG indicates that the source is a prompted report.
     */
    public static final int PROMPTED_REPORT_FLAG = 1 << 4;

    /**
     * The source code of the report must be masked with 0xF.
     */
    public static final int SOURCE_CODE_MASK = 0xF;

    public String storeID;
    public int renderID;
    public String label;
    public String cmPath;
    public String sourcePath;
    public String identifier;
    public Date renderTime;
    public int size;
    /**
     * Starts as an empty string, not null, and fromRenderObject leaves it that way.
     */
    public String drillParamsStr = "";
    public int status;
    public int flags;
    public int pageCount;
    public int sourceCode;
    public byte[] smallThumbnailImage;
    public byte[] dashboardImage;
    public String description;
    public String burstValue;
    /**
     * Never null: the in-progress handlers fill it in place.
     */
    public InProgressObject inProgress = new InProgressObject();

    public static Render fromRenderObject(VMRender renderObject) {
        Render renderMeta = new Render();
        renderMeta.storeID = renderObject.getMeta().storeID;
        renderMeta.renderID = renderObject.getMeta().renderID;
        renderMeta.label = renderObject.getMeta().label;
        renderMeta.cmPath = renderObject.getMeta().cmPath;
        // Falls back to the label when the meta has no path, so cmPath and sourcePath are non-null
        // whenever the label is.
        if (renderMeta.cmPath == null)
        	renderMeta.cmPath = renderMeta.label;
        renderMeta.sourcePath = renderObject.getMeta().sourcePath;
        if (renderMeta.sourcePath == null)
        	renderMeta.sourcePath = renderMeta.label;
        renderMeta.identifier = renderObject.getMeta().identifier;
        // A missing timestamp becomes the current time instead of being parsed.
        if (renderObject.getTimestamp() == null)
        	renderMeta.renderTime = new Date();
        else
        	renderMeta.renderTime = CMStringHelper.parseDateTime(renderObject.getTimestamp());
        // Only some meta fields are copied: size, status, flags, burstValue and drillParamsStr
        // keep their defaults.
        renderMeta.sourceCode = renderObject.getMeta().sourceCode;
        renderMeta.smallThumbnailImage = renderObject.getMeta().smallThumbnailImage;
        renderMeta.dashboardImage = renderObject.getMeta().dashboardImage;
        renderMeta.description = renderObject.getMeta().description;
        renderMeta.pageCount = renderObject.getMeta().pageCount;

        return renderMeta;
    }

}
