// Answers /mobileService/admin/<processor>/...; run by MobileController for each matching
// request. "cm/<search path>" queries the content store (props: property names, fmt=raw: the
// unsimplified reply), "sessions" lists the cached sessions and "sessions/~" describes the
// caller's own session with its namespaces. The processor gets the path segments after "admin".
import com.norbevia.mobile.server.handler.admin.CMRequestProcessor
import com.norbevia.mobile.server.handler.admin.SessionRequestProcessor
import com.norbevia.mobile.server.handler.admin.XMLRenderer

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
