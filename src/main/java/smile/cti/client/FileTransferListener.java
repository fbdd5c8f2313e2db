package smile.cti.client;

/**
 * Told by a FileInfo when its upload or download starts, moves on and ends.
 */
public interface FileTransferListener
{
  public void transferStarted(FileInfo fileInfo);

  public void transferProgress(FileInfo fileInfo);

  public void transferEnded(FileInfo fileInfo);
}
