// Script served to report pages as mobileService/mobile_interface.js (MobileJSInterfaceHandler).
// The server adds onload="mobAPI.frameloaded('<id>')" to each iframe of a page it rewrites; the
// ids of the frames that have finished loading are kept in mobAPI.loadedFrames.
var mobAPI = mobAPI || {
    loadedFrames: [],
    frameloaded: function (id) {
        mobAPI.loadedFrames.push(id);
    }
};
