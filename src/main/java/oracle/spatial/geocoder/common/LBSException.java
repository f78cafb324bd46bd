package oracle.spatial.geocoder.common;

/**
 * The exception of the location based services components.
 * Most callers fill the public fields after construction, so the message
 * is built from them when it is read.
 */
public class LBSException extends Exception
{
  /** the component that failed, 1 = geocoder */
  public int componentId = 0;
  /** 100 and above is fatal: a batch stops */
  public int severityLevel = 0;
  /** where it happened */
  public String subComponent = null;
  /** what happened */
  public String description = null;

  public LBSException()
  {
    super();
  }

  public LBSException(String message)
  {
    super(message);
    description = message;
  }

  public LBSException(String message, Exception cause)
  {
    super(message, cause);
    description = message;
  }

  public LBSException(int componentId, String message)
  {
    this(message);
    this.componentId = componentId;
  }

  public LBSException(int componentId, String message, Exception cause)
  {
    this(message, cause);
    this.componentId = componentId;
  }

  public String getMessage()
  {
    if (subComponent == null)
      return description;
    return subComponent + ": " + description;
  }
}
