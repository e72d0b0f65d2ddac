package com.norbevia.mobile.database.internal.schemaupgraders;

import com.norbevia.mobile.database.SchemaVersion;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Internal utility to select next step for upgrade
 */
class SchemaUpgradeStepSelector
{
    /**
     * The candidate steps; the list is shared with the caller and never modified here.
     */
    private ArrayList<UpgraderStep> steps;
    
    public SchemaUpgradeStepSelector(ArrayList<UpgraderStep> upgraderSteps)
    {
        steps = upgraderSteps;
    }
    
    // selects, among the steps starting at the current version, the one to execute next.
    public UpgraderStep getNextUpgradeScript(SchemaVersion currentVersion)
    {
        UpgraderStep nextScript = null;
        
        // get all matching upgrade scripts
        ListIterator<UpgraderStep> scriptIterator = steps.listIterator();
        ArrayList<UpgraderStep> fromMatches = new ArrayList<UpgraderStep>();
        while(scriptIterator.hasNext())
        {
            UpgraderStep candidate = scriptIterator.next();
            // Only exact matches on the current version count, so a gap between a 'to' version and
            // every 'from' version leaves no match and yields null.
            if(currentVersion.equals(candidate.getFromSchemaVersion()))
            {
                fromMatches.add(candidate);
            }
        }
         
        // now choose the best one from the matches.  best is select by the following criterion: 
        // get the major version step first
        // then the oldest minor version step of those that remain  
        scriptIterator = fromMatches.listIterator();
        while(scriptIterator.hasNext())
        {
            UpgraderStep nextCandidate = scriptIterator.next();
            // If there are no matches the loop never runs and null is returned, which the caller
            // reports as a missing upgrade path.
            if(nextScript == null)
            {
                // first one to the from list is always the default
                nextScript = nextCandidate;
            } 
            else if(nextScript.getToSchemaVersion().getMajor() < nextCandidate.getToSchemaVersion().getMajor())
            {
                // if the major version jumps up, take it
                nextScript = nextCandidate;                        
            }
            else
            {
                // take the lower 'to' version
                if(nextScript.getToSchemaVersion().getMajor() == nextCandidate.getToSchemaVersion().getMajor()
                        && nextScript.getToSchemaVersion().compareTo(nextCandidate.getToSchemaVersion()) == 1)
                {
                    // A higher major version always wins over the current pick; only among
                    // equal majors does the smaller 'to' version win.
                    nextScript = nextCandidate;
                }
            }            
        }
        
        return nextScript;
    }
}
