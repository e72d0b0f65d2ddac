/*
 * Appends a posted body string to a temporary storage record owned by the calling user, and
 * replies with the record's id and total stored length so later chunks can name that id. A new
 * record is created when no id is given, the id is not found, or the record's name differs from
 * the caller's user id. A static main round-trips a file: it compresses and Base64-encodes it,
 * splits it into URL-encoded pieces of CHUNK_SIZE characters, then joins, decodes and decompresses
 * them and prints the text.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.common.CMBase64;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.common.CompressionHelper;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.TempStorageObject;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.standardedition.InputStreamFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Accumulates a request body that is posted in several chunks
 * into a temporary storage object.
 */
public class ChunkedRequestHandler 
	implements IHandler 
{
    private final IMobileDatabase database;
    /**
     * Read only by main, where it sets the piece length in characters.
     */
    private static final int CHUNK_SIZE = 1800; 
    public ChunkedRequestHandler(IMobileDatabase database)
	{
        this.database = database;
	}
	
	@Override
	public String getName() 
	{
		return "chunked request";
	}
		
	@Override
	public SCResponse handleRequest(SCUserSession session, ISCRequest request) 
		throws Exception
	{
	 
		// A value of -1 means no record was named, so the lookup below is skipped.
		int id = request.getIntParameter(CMUrlConstants.PARAM_RESOURCE,-1);
		String method = request.getStringParameter(CMUrlConstants.PARAM_METHOD,"POST");
		String body = request.getStringParameter(CMUrlConstants.PARAM_CONTENT_BODY,null);
		
		TempStorageObject tso = null;
		// the record's name holds the id of the user who created it; only that user adds to it
		String owner = String.valueOf( session.getUserId() );
		
		if ( id != -1 ) {
		    tso = database.findTempStorageById(id);
		}
		
		// A caller that names another user's record gets a fresh empty record with a new id
		// instead of appending to it.
		if( tso == null || !owner.equals( tso.getTempName() ) ) {
		    tso = database.createTempStorage();
		    tso.setTempName( owner );
		    // The record is stored before any append, so it has an id even when nothing is posted.
		    database.updateTempStorage( tso );
		}
		
		// Any other method, or a missing body, leaves the record unchanged and only reports its
		// current state.
		if ( method.equalsIgnoreCase("POST") && body != null ) {
            // The body's bytes come from the platform default charset.
            byte[] b = body.getBytes();
            byte[] content = tso.getContent();
            
            if( content == null ) {
                content = new byte[]{};
            }
            
            if( b == null ) {
                b = new byte[]{};
            }
            
            // Stored content goes first and the new bytes after it; for example, 1800 stored plus
            // 1800 posted gives 3600.
            ByteArrayOutputStream baos = new ByteArrayOutputStream( content.length + b.length );
            baos.write( content );
            baos.write( b );
            baos.close();
            
            tso.setContent( baos.toByteArray() );
		    database.updateTempStorage( tso );
		}
	    
		return SCResponse.fromXml("<chunkedRequest id=\"" + tso.getId() + "\" length=\"" + tso.getContent().length + "\"/>");
	}
	
	
	public static void main(String[] args) 
		throws Exception {
	    InputStream f = new FileInputStream("c:/Program Files/norbevia/c8.4.18.13/logs/mob.log");
	    byte[] data = InputStreamFactory.slurpStream(f);
	    byte[] compressedData = CompressionHelper.compress(data);
	    String encoded = CMBase64.encodeBytes(compressedData,8);
	    
	    // For 4000 characters, this gives 2 full pieces and a remainder of 400, so the array has 3
	    // slots.
	    int chunks = encoded.length() / CHUNK_SIZE;
	    int remainder = encoded.length() % CHUNK_SIZE;

	    String[] result; 
	    if( remainder > 0 ) {
	        result = new String[chunks + 1];
	    } else {
	        result = new String[chunks];
	    }
	    
	    int i;
	    for( i=0; i<chunks; i++ ){
	        result[i] = CMUrlHelper.encodeUrl(encoded.substring(i*CHUNK_SIZE,(i*CHUNK_SIZE)+CHUNK_SIZE));
	    }
	    
	    if ( remainder > 0 ) {
	        // After the loop, i equals chunks, so the remainder fills the last slot, here
	        // characters 3600 to 4000.
	        result[i] = CMUrlHelper.encodeUrl(encoded.substring(i*CHUNK_SIZE,(i*CHUNK_SIZE)+remainder));
	    }
	    
	    ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
	    for(int j=0;j<result.length;j++){
	        baos2.write(result[j].getBytes());
	    }
	    baos2.flush();
	    baos2.close();
	    
	    byte[] b = baos2.toByteArray();
	    
	    String urlEncodedText = new String(b,"UTF-8");
	    
	    // The joined text is decoded as one string, not piece by piece.
	    String base64Text = CMUrlHelper.decodeUrl(urlEncodedText);
	    
	    byte[] compressed = CMBase64.decode(base64Text);
	    
	    byte[] decompressed = CompressionHelper.decompress(compressed);
	    
	    String text = new String(decompressed,"UTF-8");
	    
	    System.out.println(text);
	}
}
