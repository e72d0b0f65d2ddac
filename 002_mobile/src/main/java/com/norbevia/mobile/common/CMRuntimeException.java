/*
 * An unchecked error that carries a numeric error code and optional string parameters. Its message
 * comes from CMException.buildMessage, built from the code, the parameters and the details. Every
 * constructor funnels into the four-argument one. The (int, Object) constructor then also stores
 * an argument, and setAttachedArgument can add a second object after construction.
 * getLocalizedMessage looks up the code as a resource key and falls back to a generic unknown-code
 * entry.
 */
package com.norbevia.mobile.common;

public class CMRuntimeException extends RuntimeException implements MobileException
{
  private static final long serialVersionUID = 5888824832718785939L;
  private int               m_errorCode;
  private String[]          m_params;
  /**
   * Neither object takes part in the message. arg is set only by the (int, Object) constructor,
   * and attachedArg only by setAttachedArgument.
   */
  private Object            arg, attachedArg;

  public CMRuntimeException( int errorCode, Object arg )
  {
    this( errorCode, (String[])null, null, null );
    this.arg = arg;
  }

  public CMRuntimeException( int errorCode )
  {
    this( errorCode, (String[])null, null, null );
  }

  public CMRuntimeException( int errorCode, String[] params )
  {
    this( errorCode, params, null, null );
  }

  public CMRuntimeException( int errorCode, String details )
  {
    this( errorCode, (String[])null, details, null );
  }

  public CMRuntimeException( int errorCode, String[] params, String details )
  {
    this( errorCode, params, details, null );
  }

  public CMRuntimeException( int errorCode, Throwable ex )
  {
    this( errorCode, (String[])null, null, ex );
  }

  public CMRuntimeException( int errorCode, String[] params, Throwable ex )
  {
    this( errorCode, params, null, ex );
  }

  public CMRuntimeException( int errorCode, String details, Throwable t )
  {
    this( errorCode, (String[])null, details, t );
  }

  public CMRuntimeException( int errorCode, String[] params, String details, Throwable t )
  {
    super( CMException.buildMessage( errorCode, params, details ), t );

    m_errorCode = errorCode;
    // details only feeds the message and is not stored, so only the code and the parameter array
    // can be read back.
    m_params = params;
  }

  @Override
  public int getErrorCode()
  {
    return m_errorCode;
  }

  @Override
  public String[] getErrorParams()
  {
    return m_params;
  }

  public final Object getArgument()
  {
    return arg;
  }

  public final void setAttachedArgument( Object obj )
  {
    this.attachedArg = obj;
  }

  public final Object getAttachedArgument()
  {
    return attachedArg;
  }

  public String getLocalizedMessage( IResourceManager resourceManager )
  {
    // The code's decimal text is the resource key: code 42 looks up "42" and formats it with
    // m_params. A null or empty result switches to the UNKNOWN_ERROR_CODE entry, formatted with
    // that same text.
    String message = resourceManager.formatString( Integer.toString( m_errorCode ), m_params );
    if( message == null || message.length() == 0 )
      message = resourceManager.formatString( CMIDs.UNKNOWN_ERROR_CODE, Integer.toString( m_errorCode ) );
    return message;
  }

}
