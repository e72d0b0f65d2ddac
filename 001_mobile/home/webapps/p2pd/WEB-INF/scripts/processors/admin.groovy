// Answers /mobileService/admin/<processor>/...; run by MobileController for each matching
// request. "cm/<search path>" queries the content store (props: property names, fmt=raw: the
// unsimplified reply), "sessions" lists the cached sessions and "sessions/~" describes the
// caller's own session with its namespaces. The processor gets the path segments after "admin";
// a repeated parameter reaches it as the list of its values. Callers without the mobile
// administration capability get error 1182, checked as SkinsHandler checks it.
import com.norbevia.mobile.c8.C8ContentManagerQueryCommand
import com.norbevia.mobile.c8.ContentManagerBridge
import com.norbevia.mobile.common.CMException
import com.norbevia.mobile.server.handler.admin.CMRequestProcessor
import com.norbevia.mobile.server.handler.admin.SessionRequestProcessor
import com.norbevia.mobile.server.handler.admin.XMLRenderer

def queryCommand = new C8ContentManagerQueryCommand('~~')
queryCommand.addQueryPropertyName('userCapabilities')
def header = request.createDownstreamRequestHeader()
header.selectSingleNode(".//*[local-name()='userCapabilityCache']")?.detach()
queryCommand.setBIBusHeader(header)
ContentManagerBridge.getInstance().executeCommand(queryCommand)
if (!queryCommand.responseEnvelope.biBusHeader.userCapabilityCache.hasItem('canUseMobileAdministration'))
    throw new CMException(1182)

request.requestEnvelope.formFieldValues.groupBy { it.name }.each { name, fields ->
    if (fields.size() > 1) args[name] = fields*.value
}

String[] segments = path.substring('/admin/'.length()).split('/')
def renderer = new XMLRenderer(database, request)
def processor
switch (segments[0]) {
    case 'cm':
        processor = new CMRequestProcessor(renderer, scconfig, database, isf, c8config, tmp)
        break
    case 'sessions':
        processor = new SessionRequestProcessor(sessionCache, renderer, scconfig, database, isf, c8config, tmp)
        break
    default:
        throw new UnsupportedOperationException('Invalid resource path: ' + path)
}
return processor.service(method, segments, args, body, session, request)
