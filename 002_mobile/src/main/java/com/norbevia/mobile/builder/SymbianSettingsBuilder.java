package com.norbevia.mobile.builder;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.standardedition.FileHelper;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class SymbianSettingsBuilder extends SettingsBuilder {
    
    private static final String BUILD_JAD_NAME = "norbevia_mobile.jad"; 
    
    private static final String[] MANDATORY_FILES = new String[] {
        "/webcontent/mobile/symbian/norbevia_mobile.jad",
        "/webcontent/mobile/symbian/norbevia_mobile.jar",
    };

    /**
     * Returns platform-specific label (name of platform this builder instance targets.)
     */
    @Override
    public final String getPlatform()
    {
        return "Symbian";
    }  
    
    /**
     * Adds the given settings to the jad file.
     * @param settings The settings to write into the jad.
     * @return null since there is no file name generated.
     */
    @Override
    public String buildSettings(Hashtable settings) throws Exception {
    	
        this.log("\nConfiguring the Symbian client...\n");

        String buildPath = null;
            
        // check for the files requested by the base settings builder
        BuilderHelper.checkForMandatoryFiles(this.getC8Dir(), MANDATORY_FILES);
       
        this.log("Creating temporary directories...");
        String tempDir = this.makeDirectories();  
        
        String tempJadPath = tempDir + "/" + BUILD_JAD_NAME;

        // Start by deleting any existing files in temp
        FileHelper.deleteFiles(tempJadPath);
        
        // Copies the template jad into temp and then edits it there, so the installed template is
        // never changed.
        FileHelper.copyFileToDir(this.getC8Dir() + MANDATORY_FILES[0], tempDir, null);
     

        // Slurp in the template jad
        Map jad = loadJad(tempJadPath); 
        
        
        // Settings override template keys that have the same name.
        for (Iterator it = settings.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            jad.put(key, settings.get(key));
		}
	    
        // "keys" lists the setting names, so the names written can be told apart from the
        // template's own attributes.
        jad.put("keys", CMStringHelper.join(settings.keySet().toArray(), ", "));
	    
        PrintStream out = new PrintStream(new FileOutputStream(tempJadPath, false));
	    saveAsProperties(jad, out, ": ");
	    out.close();
		
        FileHelper.copyFileToDir(tempJadPath, this.getC8Dir() + "/configuration/mobile", null);
        buildPath = this.getC8Dir() + "/configuration/mobile/";
        
        this.log("\nSuccessfully updated the Symbian jad file:\n" + buildPath + 
            BUILD_JAD_NAME + "\n\n");
        return null;		
	
    }

}
