package com.norbevia.mobile.prompts;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Stores a collection of prompt controls and validates them on request.
 * <p>
 * Validate the properties using the model method isAcceptable and 
 * propagate the validations to the model value once peered prompt values signal itself 
 * back to the control.
 */
public final class PromptsProcessor
{
	private final static Class CLASS = PromptsProcessor.class;

	private final Prompts prompts;
	private final Vector controls = new Vector();
	private final Prompts.IValuableFactory valuableFactory;
	private CMException[] results;
	
		
	public PromptsProcessor(final Prompts prompts, final Prompts.IValuableFactory valuableFactory)
	{	
		this.prompts = prompts;
		this.valuableFactory = valuableFactory;

		// add controls
		final Prompt [] items = prompts.listPromptItems();	
		// One control is created per prompt item the factory accepts; items for which it returns
		// null get no control and are never validated.
		for (int i=0; i<items.length; i++)
			add(items[i]);
	}
	
	/**
	 * Process all the prompts and records validation results
	 * 
	 * @return 0 on success, 2 if validation failed or a value could not be saved
	 */
	public int processPrompts()
	{
		// Cleared first so results from an earlier run never survive into this one.
		results = null;
		
		// save each control's value into the model
		Vector validationResults = new Vector();
		for (Enumeration it=controls.elements(); it.hasMoreElements();)
		{
			final PromptControl control = (PromptControl)it.nextElement();
			VM.log(CLASS, 0, "control: "+control);
			try
			{
				VM.log(CLASS, 0, "control prompt: "+control.getPrompt ());
				VM.log(CLASS, 0, "control name: "+control.getPrompt ().getName());
				VM.log(CLASS, 0, "control value: "+control.value());
				
				// save control. throws CMException if invalid
			    //
				if(control.getPrompt().isAcceptable(control.value()))
					prompts.setValue(control.getPrompt().getName(), control.value());
			}
			catch (CMException cme)
			{
				// validation errors and any other error that left the value unsaved are collected
				cme.setAttachedArgument (control);
				validationResults.addElement(cme);
			}
		}
		
		// collect any errors
		//
		if (validationResults.size() > 0)
		{
			reportExceptions(validationResults);
			results = new CMException[validationResults.size()];
			
			Enumeration en = validationResults.elements();
			int i = 0;
			while(en.hasMoreElements())
				results[i++] =  (CMException)en.nextElement();
			
			// The error count is not returned; callers read it through getValidationResults.
			return 2;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * provide the validation provided by processPrompts
	 * 
	 * @return validation results
	 */
	public CMException[] getValidationResults()
	{	
		// Before any run, or after a run with no errors, callers get an empty array rather than
		// null.
		if (results == null) return new CMException[0];
		return results;
	}
	
	/**
	 * Hook for attaching validation results onto controls; currently does nothing.
	 * 
	 * @param e the validation results
	 */
	private void reportExceptions(Vector e)
	{
	}

	private void add(Prompt item)
	{
		// Returns nothing, so a null from the factory simply leaves the item out.
		final Prompts.IValuable control = valuableFactory.create(item);
		if (control != null)
			controls.addElement(new PromptControl(item, control));
	}

}
