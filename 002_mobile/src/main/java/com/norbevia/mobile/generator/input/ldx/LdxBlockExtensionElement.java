/*
 * Handles a block extension section by copying recorded text into the column name of the prompt
 * tied to the handler's current element. The prompt is looked up once, at construction, so this
 * must be pushed while the block's element is current; with no prompt, the text events are
 * ignored.
 */
package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.prompts.Prompt;

public class LdxBlockExtensionElement extends LdxElement
{
  private Prompt prompt;
  
  public LdxBlockExtensionElement(LdxSourceHandler handler)
  {
    super(handler);
    
    findPromptBox();
  }
  
  @Override
  public void processEvent( int evt )
  {
    switch( evt )
    {
      case 130051:
        handler.popFsm();
        break;
        
      case 1400025:
        if(prompt != null)
          recordText(true);
        break;
        
      case 1400026:
        if(prompt != null)
          prompt.setColumnName(getText());
        break;
                  
      default:
        super.processEvent(evt);
    }
  }
  
  /**
   * Find and store the Prompt object associated with the current element.
   */
  private void findPromptBox()
  {
    prompt = handler.getDocument().findPromptBox(handler.getCurrentElement());
  }
}
