package com.norbevia.mobile.assembler;

/**
 * Simple tokenizer.
 * 
 */
public class ASMTokenizer
{
  private final static char CHAR_QUOTE = '"';
  private final static char CHAR_COMMENT = ';';
  private final static char CHAR_BACKSLASH = '\\';
  
  private String m_string = null;
  private int m_currentChar = 0;
  
  /**
   * Set the string to tokenize.
   * 
   * @param string The string.
   */
  public void setString(String string)
  {
    m_string = string;
    m_currentChar = 0;
  }
  
  /**
   * @return The next token or null if there are no more.
   */
  public String getNextToken()
  {
    if (m_string == null)
    {
      return null;
    }
    
    if (m_currentChar >= m_string.length())
    {
      return null;
    }
    
    String token = readNextToken();
    
    return token;
  }
  
  /**
   * Read the next token.
   * 
   * @return The next token or null if there are no more.
   */
  private String readNextToken()
  {
    char ch;
    boolean quote = false;
    StringBuffer token = new StringBuffer();
    
    // Skip past whitespace
    while ((m_currentChar < m_string.length()) && (Character.isWhitespace(m_string.charAt(m_currentChar))))
    {
      m_currentChar++;
    }

    // Quote and backslash handling run before the delimiter check, so a quoted section can contain
    // spaces and ';' without ending the token.
    while (m_currentChar < m_string.length())
    {
      ch = m_string.charAt(m_currentChar);
      
      if (ch == CHAR_QUOTE)
      {
        // The quote character is kept in the token, so a quoted operand comes back with its quotes
        // around it.
        quote = !quote;
        token.append(CHAR_QUOTE);
      }
      else if (ch == CHAR_BACKSLASH)
      {
        // A trailing backslash at the end of the string appends nothing and is dropped.
        if (m_currentChar < (m_string.length()-1))
        {
          token.append(m_string.charAt(m_currentChar+1));
        }
        // Skips the escaped character; together with the increment at the loop end this moves two
        // positions.
        m_currentChar++;    
      }
      else if (quote)
      {
        token.append(ch);
      }
      else if (Character.isWhitespace(ch) || (ch == CHAR_COMMENT))
      {
        break;
      }
      else
      {
        token.append(ch);
      }
      
      m_currentChar++;
    }
    
    // A line that is only whitespace or starts with ';' gives an empty token, reported as null,
    // the same as end of input.
    if (token.length()  == 0)
    {
      return null;
    }
    
    return token.toString();
  }
}
