/*
 * Holds the pages of Prompts in one prompt conversation and renders them all as one promptAnswers
 * document. The id comes from the first page. A later page is appended by add only when its
 * conversation id matches, and the prompts it repeats are first taken off older pages.
 */
package com.norbevia.mobile.prompts;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Conversation {
    private final Vector prompts;
    
    private final String id;
    private final Prompts starter;
    
    public Conversation(Prompts p) {
        if (p.getConversationId() != null)
            id = p.getConversationId();
        else
            id = null;
        
        starter = p;
        prompts = new Vector();
        prompts.addElement(p);
    }
    
    public final String getId() {
        return id;
    }
    
    /**
     * Maps each existing Prompt to its page using Prompt's equals and hashCode. It then removes
     * every item of p already present from that page and drops pages left empty, even when p is
     * not appended. For example, pages A [x, y] and B [z] plus a new page C [z] leave A [x, y],
     * then C [z] if C's id matches.
     */
    public void add(Prompts p) {
        Hashtable consolidator = new Hashtable();
        for (int i = 0; i < prompts.size(); i++) {
            Prompts oldPrompts = (Prompts)prompts.elementAt(i);
            Prompt[] oldItems = oldPrompts.listPromptItems();
            for (int j = 0; j < oldItems.length; j++) {
                consolidator.put(oldItems[j], oldPrompts);
            }
        }
        
        Prompt[] newItems = p.listPromptItems();
        for (int i = 0; i < newItems.length; i++) {
            if (consolidator.containsKey(newItems[i])) {
                Prompts oldPrompts = (Prompts)consolidator.get(newItems[i]);
                oldPrompts.remove(newItems[i]);
                
                if (oldPrompts.listPromptItems().length == 0)
                    prompts.removeElement(oldPrompts);
            }
        }
        
        if (id != null && id.equals(p.getConversationId()))
            prompts.addElement(p);
    }
    
    public void replace(int page, Prompts p) {
        prompts.removeElementAt(page);
        prompts.insertElementAt(p, page);
    }
    
    public Prompts getPage(int page) {
        return (Prompts)prompts.elementAt(page);
    }
    
    public final String asPromptAnswers() {
        StringBuffer buff = new StringBuffer("<promptAnswers xmlns=\"http://developer.norbevia.com/schemas/rds/types/2\">");
        
        Enumeration en = prompts.elements();
        while (en.hasMoreElements()) {
            Prompts p = (Prompts)en.nextElement();
            buff.append(p.asPromptAnswers());
        }
        
        if (id != null)
            buff.append("<conversationID>" + id + "</conversationID>");
        
        buff.append("</promptAnswers>");
        return buff.toString();
    }
}
