/*
 * Local placeholder for a cloud resource: name, size and writability come from fields set by the
 * client, not from the disk. A file's local path is "owner-fname" under a root, exists needs a
 * non-empty local copy, and setTimestamp can create an empty placeholder.
 */
package smile.cti.client;

import java.io.File;

public class CloudFile extends File{
  private long size;
  private boolean canwrite;
  private String name;
  private String owner;  
  public static final File ROOT = new CloudFile("Cloud");
  
  protected CloudFile(String localfileroot) {
    super(localfileroot);
    name = localfileroot;
  }

  protected CloudFile(File localfileroot, String owner) {
    super(localfileroot, owner);
    name = owner;
    this.owner = owner;
  }
  
  protected CloudFile(File localfileroot, String fname, String owner, boolean canwrite) {
    // Example: fname "a.txt" and owner "u1" give the local file "u1-a.txt", the same string
    // getResourceName returns.
    super(localfileroot, owner+"-"+fname);
    name = fname;
    this.owner = owner;
    this.canwrite = canwrite;
  }

  public String getOwner() {
    return owner;
  }
  
  public String getResourceName() {
    return owner+"-"+name;
  }
  
  /**
   * Sets the local modified time to time minus 1001 ms, but on an existing file only when it is
   * more than 1001 ms older; with time 10000 and lastModified 5000 it becomes 8999. A missing file
   * is created empty first.
   */
  protected void setTimestamp(long time) {
    if (super.exists()) {
      if((time - lastModified()) > 1001)
        setLastModified(time-1001);
    }
    else {
      try {
        createNewFile();
        setLastModified(time-1001);
      } catch (Exception e) {
        System.out.println(getPath()+" - "+e.toString());
      }
    }
  }

  protected void setSize(long s) {
    size = s;
  }
  
  public boolean canWrite() {
    return canwrite;
  }
  
  @Override
  public boolean exists() {
    // An empty local file counts as absent, so a placeholder made by setTimestamp does not exist
    // until content is written.
    return super.exists()&&super.length()>0;
  }
  
  @Override
  public String getName() {
    return name;
  }
  
  @Override
  public long length() {
    // Returns the size stored through setSize, not the size on disk.
    return size;
  }
  
  public boolean equals(Object o) {
    // Equal only when the paths match and both report the same length.
    return super.equals(o)&&size==((File) o).length();
  }
  
  public String toString() {
    return name;
  }
}
